/*
 * Robolectric tests of the whole app, run through the Phone driver. Each test starts the activity
 * with cameras, a sensor and the permission set up, then plays steps such as taps, faces, tilts
 * and waits. It then checks which views show and what the camera does, and what was started, saved
 * or logged. The helpers keep these checks short, and game() leaves the app on the result screen,
 * where most tests go on. Each test instance gets its own fresh Phone.
 */
package com.ixritec.face.scanner.animal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();

    /**
     * isShown is true only when the view and all its parents are visible and attached, so a view
     * under a hidden parent counts as hidden.
     */
    private boolean shows(int id) {
        return phone.activity.findViewById(id).isShown();
    }

    private void steps(String... steps) throws Exception {
        for (String step : steps) phone.step(step);
    }

    // a game from the menu to its result, then the given steps
    private void game(String... then) throws Exception {
        // The 5000 ms wait lets the analysis run on to the result screen.
        steps("tap button1_start", "face", "tap start_anal", "wait 5000");
        steps(then);
    }

    // the resource that the view's picture was made from
    private int image(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call removes the most recently started intent, so repeated calls read the starts in
     * reverse order.
     */
    private Intent started() {
        return shadowOf(phone.activity).getNextStartedActivity();
    }

    @Test
    public void withoutCameraThePermissionScreenAsksAndAGrantBuildsTheMainScreen() throws Exception {
        phone.start(false);
        // 108 is the request code that the grant step in Phone answers with.
        assertEquals(108, shadowOf(phone.activity).getLastRequestedPermission().requestCode);
        assertTrue(shows(R.id.allow_but));
        steps("grant");
        assertTrue(shows(R.id.menu));
        assertTrue(shadowOf(phone.camera()).isPreviewing());
    }

    @Test
    public void mainScreenShowsATipSizedMenuAndStageImageWithTheFrontCameraPreview() {
        phone.start(true);
        String tip = ((TextView) phone.activity.findViewById(R.id.tip)).getText().toString();
        assertTrue(Arrays.asList(phone.activity.getResources().getStringArray(R.array.tips)).contains(tip));
        int height = phone.activity.getResources().getDisplayMetrics().heightPixels;
        View start = phone.activity.findViewById(R.id.button1_start);
        // The start button is as wide as 0.4 of the screen height and keeps a 400 by 120 shape; on
        // a screen 800 pixels high that is 320 by 96.
        assertEquals((int) (height * 0.4), start.getLayoutParams().width);
        assertEquals((int) (height * 0.4 * 120 / 400), start.getLayoutParams().height);
        assertEquals(R.mipmap.button3_3, image(phone.activity, R.id.button3_more));
        // Camera 1 is the front camera that Phone registers.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(phone.camera()).isPreviewing());
    }

    @Test
    public void moreGamesOpensTheStorePage() throws Exception {
        phone.start(true);
        steps("tap button2_more");
        assertEquals(Uri.parse("market://developer?id=ExampleDeveloper"), started().getData());
    }

    @Test
    public void aSeenFaceShowsUprightAndMirroredAndALostFaceTurnsBack() throws Exception {
        phone.start(true);
        steps("tap button1_start", "tap start_anal");
        // Tapping start_anal before any face is seen does not bring up the analysis.
        assertFalse(shows(R.id.anal));
        steps("face");
        assertTrue(shows(R.id.start_anal));
        // an 800 by 800 face of a 640x480 frame is 256x192, turned upright 192x256
        Bitmap face = ((BitmapDrawable) ((ImageView) phone.activity.findViewById(R.id.iv)).getDrawable()).getBitmap();
        assertEquals(192, face.getWidth());
        assertEquals(256, face.getHeight());
        steps("noface");
        // An empty face event clears the face, so start_anal and the face picture hide and the
        // info text comes back.
        assertTrue(shows(R.id.info_anal));
        assertTrue(!shows(R.id.start_anal) && !shows(R.id.iv));
    }

    @Test
    public void switchingPreviewsTheOtherCameraAndKeepsDetecting() throws Exception {
        phone.start(true);
        Camera front = phone.camera();
        steps("tap button1_start", "tap useOtherCamera", "face");
        // The front camera is released and camera 0, the back one, is opened. The face step still
        // reaches it because detection was restarted on the new camera.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(phone.camera()).isPreviewing());
        assertTrue(shows(R.id.start_anal));
    }

    @Test
    public void pauseReleasesTheCameraAndResumePreviewsAgain() {
        phone.start(true);
        Camera before = phone.camera();
        phone.controller.pause();
        assertTrue(shadowOf(before).isReleased());
        assertNull(phone.camera());
        phone.controller.resume();
        phone.idle(600);
        assertTrue(shadowOf(phone.camera()).isPreviewing());
    }

    @Test
    public void aShotAnalysesTheFaceAndShowsTheResultFromTheUnlockedPool() throws Exception {
        phone.start(true);
        phone.activity.findViewById(R.id.button1_start).performClick();
        // A second tap while the menu fades out must not start a second game, so countGames stays
        // 1.
        phone.activity.findViewById(R.id.button1_start).performClick();
        steps("face", "tap start_anal");
        assertEquals(1, (int) ReflectionHelpers.getField(phone.activity, "countGames"));
        assertTrue(shows(R.id.anal) && shows(R.id.cutface_anal));
        steps("wait 5000");
        for (int id : new int[]{R.id.repeat, R.id.save, R.id.vk, R.id.in, R.id.share}) assertTrue(shows(id));
        assertFalse(shows(R.id.anal));
        Bitmap shared = ReflectionHelpers.getField(phone.activity, "bitmap_sh");
        // The shared picture is rendered at the width of the share_inner view.
        assertEquals(phone.activity.findViewById(R.id.share_inner).getWidth(), shared.getWidth());
        String result = ((TextView) phone.activity.findViewById(R.id.tresult_bottom)).getText().toString();
        int a = Arrays.asList(phone.activity.getResources().getStringArray(R.array.q)).indexOf(result);
        // With no stage unlocked, only the first three answers can come up, and the picture comes
        // from res_images at the same index.
        assertTrue(a >= 0 && a < 3);
        String image = phone.activity.getResources().getStringArray(R.array.res_images)[a];
        assertEquals(phone.activity.getResources().getIdentifier(image, "drawable", phone.activity.getPackageName()),
                image(phone.activity, R.id.catimg));
    }

    @Test
    public void repeatBackButtonAndBackKeyReturnToTheMenu() throws Exception {
        phone.start(true);
        // The repeat button, the screen's back button and the back key are tried one after
        // another, each after a full game.
        for (String back : new String[]{"tap repeat", "tap back", "back"}) {
            game(back);
            assertTrue(back, shows(R.id.menu) && shows(R.id.tip) && !shows(R.id.repeat));
            // Going back to the menu also stops the camera's face detection.
            assertFalse((boolean) ReflectionHelpers.getField(phone.camera(), "mFaceDetectionRunning"));
        }
        // Back during the analysis stops it, so the result buttons never appear, even after its
        // time has run out.
        steps("tap button1_start", "face", "tap start_anal", "tap back", "wait 5000");
        assertEquals(View.INVISIBLE, phone.activity.findViewById(R.id.repeat).getVisibility());
        steps("back");
        // Back on the menu closes the activity.
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void aTiltWhileScanningShowsReset() throws Exception {
        phone.start(true);
        // A sideways reading of 7 on the x axis during the scan shows reset, and a reading of -2
        // hides it; on the menu, a tilt shows nothing.
        steps("tap button1_start", "tilt 7");
        assertTrue(shows(R.id.reset));
        steps("tilt -2");
        assertFalse(shows(R.id.reset));
        steps("tap back", "tilt 7");
        assertFalse(shows(R.id.reset));
    }

    @Test
    public void eachShareButtonSendsOrSavesThePicture() throws Exception {
        phone.start(true);
        game("tap vk", "tap in", "tap share", "tap save");
        String text = ReflectionHelpers.getField(phone.activity, "sharerText");
        // Read back from the newest: first the chooser from share, which wraps its intent in
        // EXTRA_INTENT, then Instagram, then VK. Save started nothing.
        for (String app : new String[]{null, "com.instagram.android", "com.vkontakte.android"}) {
            Intent sent = started();
            if (app == null) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(app, sent.getPackage());
            assertEquals("image/*", sent.getType());
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
            assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertEquals(phone.activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // One image store insert per button, save included.
        assertEquals(4, shadowOf(phone.activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void withoutTheAppItsStorePageOpens() throws Exception {
        phone.start(true);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. So the VK send fails, while the store intent resolves to the
        // added entry.
        shadowOf(phone.activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vkontakte.android"));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        shadowOf(phone.activity.getPackageManager()).addResolveInfoForIntent(store, market);
        game("tap vk");
        assertEquals(store.getData(), started().getData());
    }

    @Test
    public void aWatchedVideoUnlocksTheNextStageKeptAcrossStarts() throws Exception {
        phone.start(true);
        // Cancel closes the offer with nothing shown; confirming it the second time shows the
        // popup.
        steps("tap button3_more", "cancel", "tap button3_more", "ok");
        assertTrue(shows(R.id.popup));
        assertEquals("1", new SFun(phone.activity).getVar("animals"));
        phone.activity.onVideoCompleted("video", true);
        phone.activity.onHide();
        // The stored stage count reads 1 both before and after the video ends.
        assertEquals("1", new SFun(phone.activity).getVar("animals"));
        Phone again = new Phone();
        again.start(true);
        // A second Phone starts the activity again over the same preferences and shows button3_2.
        assertEquals(R.mipmap.button3_2, image(again.activity, R.id.button3_more));
        new SFun(again.activity).setVar("animals", "3");
        again.step("tap button3_more");
        // With animals set to 3, the tap opens no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adsShowAfterEverySecondGameWazzFirst() throws Exception {
        phone.start(true);
        game("tap repeat");
        // After the first game no ad is logged. After the second, the Wazz ad comes first, and the
        // Google interstitial follows on repeat.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        game();
        assertEquals("Wazz ad shown in MainActivity", ShadowLog.getLogsForTag("Ads").get(0).msg);
        steps("tap repeat");
        assertTrue(ShadowLog.getLogsForTag("Ads").get(1).msg.startsWith("Google interstitial"));
    }
}
