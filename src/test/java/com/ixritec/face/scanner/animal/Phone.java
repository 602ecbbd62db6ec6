/*
 * Emulates the device around MainActivity under Robolectric and drives it step by step. start()
 * registers a back and a front camera, an accelerometer and short sounds, builds the activity and
 * creates its camera surface by hand. step() then turns text commands into taps, dialog answers,
 * preview frames with face events, tilts, back keys, a permission grant or waits. Each step is
 * followed by idle(), which runs the app's scheduled work on a controlled clock. run() plays steps
 * taken from system properties, prints what shows after each one and saves a picture of the final
 * screen.
 */
package com.ixritec.face.scanner.animal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Plays the phone for the app under Robolectric: a back and a front camera, an accelerometer,
 * the sounds and the user's taps. The start command runs it:
 * mvn -q test -Dtest=Phone -Dsteps="tap button1_start;face;tap start_anal" [-Dcamera=deny]
 * Tests use the same set-up through start() and the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /**
     * Kept so tests can pause and resume the activity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * The last toast printed, and below it the count of ad log lines already printed, so show()
     * prints only new ones.
     */
    private Object toast;
    private int logs;

    @Test
    public void run() throws Exception {
        // The camera permission is granted unless the camera property is deny.
        start(!"deny".equals(System.getProperty("camera")));
        show("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) show(step(step.trim()));
        }
        View root = activity.getWindow().getDecorView();
        // Animations are drawn as at this moment, as the phone's own frame would.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public MainActivity start(boolean grant) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // back, then front
            // Camera 0 faces back with orientation 90 and camera 1 faces front with orientation
            // 270, so a face cut on the front camera is turned 270 degrees and mirrored.
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every sound reports a 300 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Granted before the activity is built, so its first permission check passes.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() runs create, start, resume and visibility.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return started();
    }

    // the window of the activity that runs now, with its camera surface made
    private MainActivity started() {
        activity = controller.get();
        View camera = activity.findViewById(R.id.camera);
        if (camera != null) {
            SurfaceHolder holder = ((CameraView) camera).getHolder();
            // Robolectric makes no real surface, so the holder callbacks are called by hand; this
            // is what lets CameraView start its preview.
            for (SurfaceHolder.Callback cb : shadowOf((android.view.SurfaceView) camera).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, 0, camera.getWidth(), camera.getHeight());
            }
        }
        // Runs what is already due before the caller goes on.
        idle(0);
        return activity;
    }

    /**
     * Runs the app's work for ms of the clock, one task at a time: Robolectric's own idle would
     * run the endless pulse of the analysis screen, and the clock with it, until it hides.
     */
    public void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        // The loop goes on while some task is due now or scheduled, and the next one falls due by
        // end; an overdue task counts as due now. The clock is then moved to end. For example,
        // idle(500) at 1000 ms runs the tasks due by 1500 and leaves the clock at 1500.
        for (Duration next = looper.getNextScheduledTaskTime(); (!looper.isIdle() || !next.isZero())
                && Math.max(next.toMillis(), SystemClock.uptimeMillis()) <= end; next = looper.getNextScheduledTaskTime()) {
            looper.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    public Camera camera() {
        // CameraView's private camera field, which is null while the activity is paused.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "camera");
    }

    /**
     * Runs one step and says what it did.
     */
    public String step(String step) throws Exception {
        // The command word comes first and the rest, if any, is its argument, as in "wait 5000" or
        // "tilt -2".
        String[] w = step.split(" ", 2);
        switch (w[0]) {
            case "tap":
                return tap(w[1]);
            case "ok":
            case "cancel":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // An answer given when no dialog is showing is reported, not failed.
                if (dialog == null || !dialog.isShowing()) return step + ": no dialog shows";
                ((AlertDialog) dialog).getButton(w[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "face":
                // face takes an optional image path; without one, the frame is a single plain
                // colour.
                face(w.length > 1 ? ImageIO.read(new File(w[1])) : null);
                break;
            case "noface":
                faces(new Camera.Face[0]);
                break;
            case "tilt":
                SensorManager sm = activity.getSystemService(SensorManager.class);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{Float.parseFloat(w[1]), 9.8f, 0}).build());
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "grant":
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                // The result is handed over with request code 108, the code the activity asked
                // with. started() then makes the surface of the newly built camera view.
                activity.onRequestPermissionsResult(108, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
                idle(0);
                started();
                break;
            case "wait":
                idle(Long.parseLong(w[1]));
                // wait returns here to skip the extra idle below, so it advances exactly its own
                // time.
                return step;
            default:
                return step + ": no such step";
        }
        // Half a second after each step covers the 300 ms fades; a tap step thus lasts about a
        // second, 500 ms inside tap and 500 here.
        idle(500);
        return step;
    }

    // a finger on the middle of the view, when it shows
    private String tap(String name) {
        View v = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        // A hidden or unknown view gives a message instead of a click, so a script goes on.
        if (v == null || !v.isShown()) return "tap " + name + ": it is not on screen";
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms later at the same point, which the root dispatches as a click on
        // whatever view is there.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        return "tap " + name;
    }

    /**
     * One preview frame (the picture scaled to it, else plain skin colour), then one face in
     * the middle of it.
     */
    public void face(BufferedImage picture) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21 holds w*h luma bytes plus half as many chroma bytes, so 640x480 needs 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The picture is sampled nearest-neighbour to the frame size.
                int c = picture == null ? 0xe0ac69 : picture.getRGB(x * picture.getWidth() / w, y * picture.getHeight() / h);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // BT.601 luma, and chroma with a 128 offset; CameraView.toBitmap turns these back
                // into colours.
                nv21[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                // Each 2x2 block shares one V,U pair, so the pair is written four times and the
                // block's bottom-right pixel wins.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                nv21[uv] = (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
                nv21[uv + 1] = (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
            }
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
        Camera.Face face = new Camera.Face();
        // The middle 40 percent each way of the -1000..1000 face space, which is 256x192 of a
        // 640x480 frame.
        face.rect = new Rect(-400, -400, 400, 400);
        face.score = 100;
        faces(new Camera.Face[]{face});
    }

    public void faces(Camera.Face[] faces) {
        // The listener that CameraView last set on the camera; before any detection has started
        // there is none, and nothing happens.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera(), "mFaceListener");
        if (listener != null) listener.onFaceDetection(faces, camera());
    }

    // what a user sees now
    private void show(String step) {
        System.out.println("== " + step);
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        // Toasts are compared by identity, so the same toast is not printed twice.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        // logs carries across calls, so each ad line is printed once.
        for (; logs < ads.size(); logs++) System.out.println("ad: " + ads.get(logs).msg);
        // Drains every started intent, newest first.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(i));
        }
        if (activity.isFinishing()) System.out.println("the activity has finished");
    }

    private void print(View v) {
        if (!v.isShown()) return;
        // Only ids whose top byte is 0x7f, the app package's own resources, get a line. Views
        // without an id (-1) are skipped, but their children are still walked.
        if (v.getId() >>> 24 == 0x7f) {
            String line = activity.getResources().getResourceEntryName(v.getId());
            if (v instanceof TextView) line += ": " + ((TextView) v).getText();
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                // A drawable made from a resource shows that resource's name; a picture made in
                // code, such as the face cut, shows as picture.
                line += res > 0 ? " [" + activity.getResources().getResourceEntryName(res) + "]" : " [picture]";
            }
            System.out.println("  " + line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static String describe(Intent i) {
        String s = i.getAction() + " package=" + i.getPackage() + " data=" + i.getData() + " type=" + i.getType();
        if (i.getExtras() != null) {
            for (String key : i.getExtras().keySet()) {
                Object value = i.getExtras().get(key);
                // A chooser's wrapped intent is described inside braces.
                s += " " + key + "=" + (value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
        }
        return s;
    }
}
