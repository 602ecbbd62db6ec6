/*
 * Runs one hardware camera through the old Camera API. open() picks a camera by facing, and
 * resumeCamera() starts the preview once both the camera and the surface exist, whichever comes
 * last. onPreviewFrame keeps the newest NV21 frame. Each face event from the camera cuts the first
 * face out of that frame, turns it upright and passes it to OnFaceDetect, and shot() later posts
 * the last cut to OnShot. onPause stops detection, releases the camera and drops the frame; open()
 * or a camera switch builds it all again.
 */
package com.ixritec.face.scanner.animal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview on a surface, the camera's own face detection and the shot of the face.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.FaceDetectionListener {

    public interface CameraViewCallback {
        void OnShot(Bitmap b);

        /**
         * Called on every face event with the upright face picture, or with null when there is no
         * face, no frame or an empty rect.
         */
        void OnFaceDetect(Bitmap frame);
    }

    private String TAG = "CameraView";

    private CameraViewCallback callback;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // the angle that the camera's picture turns clockwise to stand upright
    private int orientation;
    private boolean surfaceReady = false;
    private boolean detecting = false;

    /**
     * The newest preview buffer as delivered, not copied; frameW and frameH are its size, read
     * from the preview parameters in resumeCamera.
     */
    private byte[] frame;
    private int frameW;
    private int frameH;
    private Bitmap face;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the camera that faces the chosen way, or the first one when none does.
     */
    public void open() {
        if (camera != null) return;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Counting down leaves id at the lowest index whose facing matches. With no match, id
        // stays 0 and facing is then taken from camera 0, so after open() it holds the facing
        // actually opened.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        Camera.getCameraInfo(id, info);
        facing = info.facing;
        // orientation is also kept for turning the cut faces upright. For example, a front camera
        // at 270 gets a display rotation of (360 - 270) % 360 = 90, while a back camera at 90
        // keeps 90.
        orientation = info.orientation;
        camera = Camera.open(id);
        // In portrait, the front camera's preview turns the other way, since it is mirrored.
        camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - orientation) % 360 : orientation);
        resumeCamera();
    }

    public void setFrontCamera() {
        useCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public void toggleCamera() {
        useCamera(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // reopens the preview, and the detection that ran, on the camera that faces that way
    private void useCamera(int newFacing) {
        // Read before onPause, because onPause turns detection off and so clears the flag.
        boolean detected = detecting;
        onPause();
        facing = newFacing;
        open();
        startFaceDetection(detected);
    }

    public void onPause() {
        if (camera == null) return;
        startFaceDetection(false);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Dropping the frame keeps a later face event from cutting a buffer whose size belongs to
        // the released camera.
        frame = null;
    }

    public void onResume() {
        open();
    }

    /**
     * Starts the preview on the surface, once both the camera and the surface are there.
     */
    public void resumeCamera() {
        // Returns quietly until both are there, so whichever of open() and surfaceCreated comes
        // second starts the preview.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "No preview display", e);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameW = size.width;
        frameH = size.height;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void startFaceDetection(boolean start) {
        // Calls that repeat the current state, or come with no camera, do nothing; with no camera
        // the flag is left as it was.
        if (camera == null || start == detecting) return;
        detecting = start;
        if (start) {
            camera.setFaceDetectionListener(this);
            camera.startFaceDetection();
        } else {
            camera.stopFaceDetection();
        }
    }

    /**
     * Hands the latest face picture to OnShot on the main thread.
     */
    public void shot() {
        // Taken now, so a face event between this call and the posted run cannot change which
        // picture is handed over; it may be null.
        final Bitmap b = face;
        post(new Runnable() {
            @Override
            public void run() {
                callback.OnShot(b);
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        frame = data;
    }

    /**
     * Face rects run from -1000 to 1000 over the camera's own picture, as the preview frames
     * are. The first face is cut out of the latest frame and turned upright.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera c) {
        if (faces.length == 0 || frame == null) {
            face = null;
        } else {
            Rect r = faces[0].rect;
            // Example: a rect from -400 to 400 on a 640x480 frame maps to x 192..448 and y
            // 144..336, a 256x192 cut. The max and min calls keep the cut inside the frame.
            int left = Math.max(0, (r.left + 1000) * frameW / 2000);
            int top = Math.max(0, (r.top + 1000) * frameH / 2000);
            int right = Math.min(frameW, (r.right + 1000) * frameW / 2000);
            int bottom = Math.min(frameH, (r.bottom + 1000) * frameH / 2000);
            // A rect lying wholly outside the frame, or of zero size, leaves nothing to cut.
            if (right <= left || bottom <= top) {
                face = null;
            } else {
                Bitmap cut = toBitmap(frame, frameW, frameH, left, top, right - left, bottom - top);
                Matrix m = new Matrix();
                // Rotating by the sensor orientation stands the cut upright, and the front
                // camera's picture is then flipped back; at 270 degrees the 256x192 cut becomes
                // 192x256.
                m.postRotate(orientation);
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) m.postScale(-1, 1);
                face = Bitmap.createBitmap(cut, 0, 0, cut.getWidth(), cut.getHeight(), m, true);
            }
        }
        callback.OnFaceDetect(face);
    }

    /**
     * Turns a part of an NV21 frame (the Y plane, then V and U bytes in turn for each 2x2
     * block) into an ARGB bitmap.
     */
    static Bitmap toBitmap(byte[] nv21, int w, int h, int left, int top, int cw, int ch) {
        int[] argb = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int px = left + x;
                int py = top + y;
                int lum = nv21[py * w + px] & 0xff;
                // Chroma starts after the w*h luma bytes, with one chroma row per two pixel rows
                // and one V,U pair per two columns. For example, px 5 and py 3 at 640x480 read
                // index 307200 + 640 + 4 = 307844.
                int uv = w * h + (py >> 1) * w + (px & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int red = clamp(lum + 1.402f * v);
                int green = clamp(lum - 0.344f * u - 0.714f * v);
                int blue = clamp(lum + 1.772f * u);
                argb[y * cw + x] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(argb, cw, ch, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        // Values out of range are pinned to 0 or 255; the others are truncated, so 12.9 gives 12.
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        resumeCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }
}
