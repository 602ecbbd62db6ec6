/*
 * Runs a camera game in which a detected face is photographed and then "scanned" for five seconds
 * before a random picture and caption are shown with share actions. Taps are gated by three flags:
 * yesClick blocks input while a GameState start, repeat or finish transition runs, and its end
 * callbacks turn it back on; needScan and checkPhoto limit each game to one shot. The shot flows
 * from CameraView to OnShot, which starts the scan animation and posts shotUpdater to finish the
 * game, and GameState's finish callback then captures the share card. Unity video ads unlock more
 * result entries through a stage string stored by SFun under "animals", and an interstitial
 * appears on every second game. Without the camera permission only a request screen is shown, and
 * the other fields stay null.
 */
package com.ixritec.face.scanner.animal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Random;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

/**
 * Listens to CameraView for faces and shots, to the accelerometer, to Unity Ads video events and
 * to GameState transition ends; getActivityName comes from WazzTrackedActivity.
 */
public class MainActivity extends ActionBarActivity implements WazzTrackedActivity, CameraView.CameraViewCallback, SensorEventListener, IUnityAdsListener, GameState.GameStateCallback{

    private String TAG = "MainActivity";

    /**
     * Card captured in onFinishGameEnd; it stays null until the first game finishes, and the share
     * handlers pass it as it is.
     */
    private Bitmap bitmap_sh = null;

    private String share_link = "";

    private int displayW;
    private int displayH;

    private GAdv adV;
    private SFun sFun;
    private Share shareAll;

    private CameraView camera;
    private String sharerText;
    private WazzAdvertising wazzAdvertising;

    // simple game state manager
    private GameState gameState;

    /**
     * False from the moment a GameState transition is requested until its end callback runs; every
     * guarded handler returns at once while it is false.
     */
    private boolean yesClick = true;
    /**
     * True from onStartClick until the shot is taken or repeat runs; onSensorChanged also reads it
     * to decide whether the tilt hint may show.
     */
    private boolean needScan = false;
    /**
     * False from the shot until OnShot delivers its bitmap, so a second tap cannot trigger another
     * shot in the meantime.
     */
    private boolean checkPhoto = true;
    /**
     * Set by onVideoCompleted and read by onHide; true means no reward is waiting.
     */
    private boolean skipVideo = true;
    private boolean showAdv= false;

    private MediaPlayer end;
    private MediaPlayer cameraClick;

    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    /**
     * results and rImages are indexed by the same random number in onStartAnalClick.
     */
    private String[] results;
    /**
     * Raised once per started game; its parity decides when interstitials are shown.
     */
    private int countGames=0;
    private ArrayList<Integer> rImages;

    private AlphaAnimation flashAnim;
    /**
     * Built with no looper argument while the activity is created on the main thread, so
     * shotUpdater runs there and may change views.
     */
    final Handler shotHdl = new Handler();

    /**
     * This runs WAITING ms after OnShot, unless repeat or onDestroy removes it first. countGames
     * was raised in onStartClick, so the ad shows after the 2nd, 4th, 6th game and so on.
     * sharerText is only built here, so sharing before the first finish sends whatever it held
     * before.
     */
    final Runnable shotUpdater = new Runnable() {
        @Override
        public void run() {
            // The same player is reused every game, so it is paused and rewound, which restarts
            // the sound even if it is still playing.
            if (end.isPlaying()) end.pause();

            end.seekTo(0);
            end.start();

            if (countGames % 2 == 0) {
                if (wazzAdvertising.isAdReady()) {
                    wazzAdvertising.showAd();
                } else adV.showAD(0);
            }
            // GameState later calls onFinishGameEnd, which reopens input and captures the share
            // card.
            gameState.finishGame();

            sharerText = getString(R.string.iplay) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name)+ " " +
                    getString(R.string.hash) + " " + share_link;
        }
    };

    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without the permission, onCreate shows the request layout and returns before any later
        // field is set. senSensorManager, camera, shareAll and both players therefore stay null,
        // and onPause, onResume and onDestroy test them to skip their work.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA }, 108);

            setContentView(R.layout.activity_must);

            findViewById(R.id.allow_but).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each tap asks again; the answer comes back through
                    // onRequestPermissionsResult under the same code 108.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 108);
                }
            });
            return;
        }
        // Screen-on is set only on the game path, after the permission check.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // setTip needs the tip view from activity_main, so it runs after setContentView.
        setTip();

        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Start state: the scan button waits for a detected face, the hint is shown, and the
        // result actions stay hidden.
        findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        findViewById(R.id.repeat).setVisibility(View.INVISIBLE);
        findViewById(R.id.save).setVisibility(View.INVISIBLE);
        findViewById(R.id.vk).setVisibility(View.INVISIBLE);
        findViewById(R.id.in).setVisibility(View.INVISIBLE);
        findViewById(R.id.share).setVisibility(View.INVISIBLE);

        share_link = this.getResources().getString(R.string.share_link);

        // Loaded up front; isAdReady is checked on every second game, and GAdv's showAD(0) is used
        // when it is false.
        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        shareAll = new Share(this);

        adV = new GAdv(this);
        sFun = new SFun(this);

        // next lines are required to initialize simple game state manager
        gameState = new GameState(this);
        gameState.setCallback(this);

        // onResume attaches this activity again with changeActivity and setListener.
        UnityAds.init(this, "UNITY_GAME_ID", this);
        UnityAds.setListener(this);

        // checkAnimals sizes its button from displayH, so setSizes has to run first.
        setSizes();

        checkAnimals();

        // The analyzing label fades from half to full opacity over one second and back, with no
        // end.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 1f);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setDuration(1000);
        findViewById(R.id.analyzing).startAnimation(aa);

        // A 200 ms fade-out; fillAfter keeps it transparent, and the listener also hides the view
        // once the fade ends.
        flashAnim = new AlphaAnimation(1f, 0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        });

        // Both players serve every game and are released in onDestroy.
        end = MediaPlayer.create(this, R.raw.ok);
        cameraClick = MediaPlayer.create(this, R.raw.camera_click);

        results = getResources().getStringArray(R.array.q);

        rImages = new ArrayList<Integer>();

        // Names are resolved to drawable ids at run time. getIdentifier returns 0 for an unknown
        // name and that entry is dropped, so later images move down one index against results.
        String[] res_images = getResources().getStringArray(R.array.res_images);
        for (String res_image : res_images) {
            int result = getResources().getIdentifier(res_image, "drawable", getPackageName());
            if (result != 0)
                rImages.add(result);
        }

        // An empty listener makes the view clickable, so taps on it are consumed and do not reach
        // the views beneath.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // openAnimals shows this popup; a tap on it hides it again.
        findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.INVISIBLE);
            }
        });

        camera = (CameraView) findViewById(R.id.camera);
        camera.setCallback(this);
        camera.open();


        ImageView useOtherCamera = (ImageView)findViewById(R.id.useOtherCamera);
        // With only one camera the switch icon is hidden and the camera stays as opened; otherwise
        // the game starts on the front camera.
        if (Camera.getNumberOfCameras() == 1) {
            Log.d(TAG, "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            camera.setFrontCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 108: {
                // grantResults can be empty when the request is interrupted. On a grant, recreate
                // runs onCreate again, and this time it gets past the check; a denial leaves the
                // request screen in place.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                }
                break;
            }
            case 109: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
            }
        }
    }

    /**
     * Maps the stored stage to the button image: "" gives button3_3, "1" gives button3_2, "2"
     * gives button3_1, and any other value gives button3. The width is 40% of the display height
     * and the height follows the image's aspect ratio. For example, on a 1920 px tall display the
     * button is 768 px wide, and a 400×100 image makes it 192 px tall.
     */
    private void checkAnimals() {
        if (sFun.getVar("animals").equals("")) {
            ((ImageView) findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3_3);
            BitmapDrawable bd3 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button3_3);
            float ratio3 = (float)(bd3.getBitmap().getHeight()) / (float)(bd3.getBitmap().getWidth());
            findViewById(R.id.button3_more).getLayoutParams().width = (int)(displayH * 0.4);
            findViewById(R.id.button3_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio3);
        } else if (sFun.getVar("animals").equals("1")) {
            ((ImageView) findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3_2);
            BitmapDrawable bd3 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button3_2);
            float ratio3 = (float)(bd3.getBitmap().getHeight()) / (float)(bd3.getBitmap().getWidth());
            findViewById(R.id.button3_more).getLayoutParams().width = (int)(displayH * 0.4);
            findViewById(R.id.button3_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio3);
        } else if (sFun.getVar("animals").equals("2")) {
            ((ImageView) findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3_1);
            BitmapDrawable bd3 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button3_1);
            float ratio3 = (float)(bd3.getBitmap().getHeight()) / (float)(bd3.getBitmap().getWidth());
            findViewById(R.id.button3_more).getLayoutParams().width = (int)(displayH * 0.4);
            findViewById(R.id.button3_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio3);
        } else {
            ((ImageView) findViewById(R.id.button3_more)).setImageResource(R.mipmap.button3);
            BitmapDrawable bd3 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button3);
            float ratio3 = (float)(bd3.getBitmap().getHeight()) / (float)(bd3.getBitmap().getWidth());
            findViewById(R.id.button3_more).getLayoutParams().width = (int)(displayH * 0.4);
            findViewById(R.id.button3_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio3);
        }
    }

    /**
     * Advances the stage by one, from "" to "3". At "3" the value stays the same, but the popup is
     * still shown and the button is refreshed.
     */
    private void openAnimals() {
        if (sFun.getVar("animals").equals("")) {
            sFun.setVar("animals","1");
        } else if (sFun.getVar("animals").equals("1")) {
            sFun.setVar("animals","2");
        } else if (sFun.getVar("animals").equals("2")) {
            sFun.setVar("animals","3");
        }
        findViewById(R.id.popup).setVisibility(View.VISIBLE);
        checkAnimals();
    }

    /**
     * All sizes are fractions of the display: the buttons use 0.4 of its height, and the share
     * card is a square 0.9 of its width. On a 1080 px wide display the card is 972 px, the top
     * text is 68.04 px, the bottom text is 77.76 px, the image margins are 48 px (0.05·972 = 48.6,
     * truncated) and the bottom text margin is 68 px.
     */
    private void setSizes() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;
        Log.d("display", String.valueOf(displayW) + " " + String.valueOf(displayH));

        BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button1);
        float ratio1 = (float)(bd1.getBitmap().getHeight()) / (float)(bd1.getBitmap().getWidth());
        BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button2);
        float ratio2 = (float)(bd2.getBitmap().getHeight()) / (float)(bd2.getBitmap().getWidth());
        BitmapDrawable bd3 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button3_3);
        float ratio3 = (float)(bd3.getBitmap().getHeight()) / (float)(bd3.getBitmap().getWidth());

        findViewById(R.id.button1_start).getLayoutParams().width = (int)(displayH * 0.4);
        findViewById(R.id.button1_start).getLayoutParams().height = (int)(displayH * 0.4 * ratio1);
        findViewById(R.id.button2_more).getLayoutParams().width = (int)(displayH * 0.4);
        findViewById(R.id.button2_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio2);
        findViewById(R.id.button3_more).getLayoutParams().width = (int)(displayH * 0.4);
        findViewById(R.id.button3_more).getLayoutParams().height = (int)(displayH * 0.4 * ratio3);

        int share_size = (int)(displayW * 0.9);
        findViewById(R.id.share_inner).getLayoutParams().width = share_size;
        findViewById(R.id.share_inner).getLayoutParams().height = share_size;

        ((TextView) findViewById(R.id.tresult_top)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(share_size*0.07));
        ((TextView) findViewById(R.id.tresult_bottom)).setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(share_size*0.08));

        RelativeLayout.LayoutParams share_innerTop = (RelativeLayout.LayoutParams)findViewById(R.id.tresult_top).getLayoutParams();
        share_innerTop.topMargin = (int)(share_size*0.05);
        findViewById(R.id.tresult_top).setLayoutParams(share_innerTop);

        RelativeLayout.LayoutParams share_innerBottom = (RelativeLayout.LayoutParams)findViewById(R.id.tresult_bottom).getLayoutParams();
        share_innerBottom.bottomMargin = (int)(share_size*0.07);
        findViewById(R.id.tresult_bottom).setLayoutParams(share_innerBottom);

        RelativeLayout.LayoutParams cutfaceMask = (RelativeLayout.LayoutParams)findViewById(R.id.catimg).getLayoutParams();
        cutfaceMask.topMargin = (int)(share_size*0.05);
        cutfaceMask.leftMargin = (int)(share_size*0.05);
        cutfaceMask.rightMargin = (int)(share_size*0.05);
        cutfaceMask.bottomMargin = (int)(share_size*0.05);
        findViewById(R.id.catimg).setLayoutParams(cutfaceMask);
    }

    public void onToggleCam(View v) {
        camera.toggleCamera();
    }

    /**
     * Returns unless a game is running and no shot is pending; both flags then close until OnShot
     * and the next onStartClick.
     */
    public void onStartAnalClick(View v) {
        if (!needScan)
            return;

        if (!checkPhoto)
            return;

        needScan = false;
        checkPhoto = false;
        Random r = new Random();
        int limit;
        // Lower stages hide entries at the end of results: "" leaves out the last 9, "1" the last
        // 6, "2" the last 3, and any other value uses all of them. With 30 entries at stage "1",
        // the limit is 24 and a falls in 0 to 23. nextInt throws when the limit is 0 or below, so
        // results needs more than 9 entries.
        if (sFun.getVar("animals").equals("")) {
            limit = results.length - 9;
        } else if (sFun.getVar("animals").equals("1")) {
            limit = results.length - 6;
        } else if (sFun.getVar("animals").equals("2")) {
            limit = results.length - 3;
        } else {
            limit = results.length;
        }

        int a = r.nextInt(limit);
        // making changes in UI. must be in main thread
        if (rImages.size() > a) {
            ((ImageView)findViewById(R.id.catimg)).setImageResource(rImages.get(a));
        }
        // The two lists are checked separately because rImages can be shorter than results; when
        // an index has no image, the picture from the previous game stays on screen.
        if (results.length > a) {
            ((TextView)findViewById(R.id.tresult_bottom)).setText(results[a]);
        }
        // The click sound is rewound so that it restarts from the beginning on every shot.
        if (cameraClick.isPlaying()) cameraClick.pause();
        cameraClick.seekTo(0);
        cameraClick.start();

        // clearAnimation cancels any flash still fading, so each shot starts the fade again from
        // full opacity.
        ImageView flash = (ImageView)findViewById(R.id.flash);
        flash.setVisibility(View.VISIBLE);
        flash.clearAnimation();
        flash.startAnimation(flashAnim);

        // The captured frame comes back through OnShot.
        camera.shot();
    }


    /**
     * The permission is checked again because it can be revoked while the activity lives; a grant
     * through code 108 recreates the activity.
     */
    public void onStartClick(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA }, 108);
            return;
        }
        if (!yesClick) return;
        yesClick = false;
        // yesClick stays false until onStartGameEnd. countGames is raised here, so the first game
        // is 1, and the ads in shotUpdater and repeat fire on even counts only.
        gameState.startGame();
        camera.resumeCamera();
        needScan = true;
        camera.startFaceDetection(true);
        countGames++;

    }


    /**
     * Only stages below "3" offer the video; the stage advances later, in onHide, and only after a
     * video that was not skipped.
     */
    public void onMoreAnimalsClick(View v) {
        if (!yesClick) return;
        if (sFun.getVar("animals").equals("") || sFun.getVar("animals").equals("1") || sFun.getVar("animals").equals("2")){
            showUnityAd();
        }
    }

    public void onBackClick(View v) {
        repeat();
    }

    public void onVkClick(View v) {
        if (!yesClick) return;
        // Share receives the captured card, the text built in shotUpdater, and a key for the
        // target: "vk", "share", "in" or "save".
        shareAll.shareButtons(bitmap_sh, "vk", sharerText);
    }

    public void onShareClick(View v) {
        if (!yesClick) return;
        shareAll.shareButtons(bitmap_sh,"share", sharerText);
    }

    public void onInstaClick(View v) {
        if (!yesClick) return;
        shareAll.shareButtons(bitmap_sh,"in", sharerText);
    }

    public void onSaveClick(View v) {
        if (!yesClick) return;
        shareAll.shareButtons(bitmap_sh,"save", sharerText);
    }

    public void onRepeatClick(View v) {
        repeat();
    }

    // opens dev page at market
    public void onMoreGamesClick(View v) {
        if (!yesClick) return;
        try {
            // The market scheme is tried first; when no app handles it, ActivityNotFoundException
            // leads to the web page of the same developer listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleDeveloper")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper")));
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG,"onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onSPause");
        super.onPause();
        // senSensorManager is null only when onCreate stopped at the permission check, so the
        // whole block is skipped then.
        if (senSensorManager != null) {
            senSensorManager.unregisterListener(this);
            if (camera != null) camera.onPause();
            shareAll.pauseVK();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This mirrors onPause: the sensor listener is registered again, Unity Ads is pointed back
        // at this activity, and resumeCamera is called 500 ms after camera.onResume.
        if (senSensorManager != null) {
            senSensorManager.registerListener(this, senAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            UnityAds.changeActivity(this);
            UnityAds.setListener(this);
            if (camera != null) camera.onResume();
            shareAll.resumeVK();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    camera.resumeCamera();
                }
            }, 500);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareAll != null)
            shareAll.destroyVK();
        // The players, like shareAll, are null when onCreate stopped at the permission check. A
        // pending shotUpdater would play a released player, so it goes first.
        shotHdl.removeCallbacks(shotUpdater);
        if (end != null) end.release();
        if (cameraClick != null) cameraClick.release();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The menu key is reported as handled, so nothing else receives it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When the menu is hidden, back repeats the game rather than leaving; when it is shown,
        // the default back runs; when no menu view is found, back does nothing.
        if (findViewById(R.id.menu) != null) {
            if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
                repeat();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * values[0] is acceleration along the screen's horizontal axis in m/s². With the device held
     * still, gravity (about 9.81) pushes it past 5 only when the device leans sideways by more
     * than about 31 degrees, and only then is the reset hint shown during a scan.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        if (needScan) {

            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));

                if (Math.abs(x) > 5)
                    findViewById(R.id.reset).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.reset).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Gated by yesClick like the other actions; GameState reopens input in onRepeatGameEnd. An
     * even countGames shows an ad here as well, so a finished even game followed by a repeat shows
     * two.
     */
    private void repeat() {
        if (!yesClick) return;
        yesClick = false;
        // A scan left before its end must not finish the game later.
        shotHdl.removeCallbacks(shotUpdater);
        gameState.repeatGame();
        setTip();
        camera.startFaceDetection(false);
        findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        if (countGames % 2 == 0) {
            if (wazzAdvertising.isAdReady()) {
                wazzAdvertising.showAd();
            } else adV.showAD(0);
        }
        needScan = false;
    }

    /**
     * tips must not be empty, because nextInt(0) throws.
     */
    private void setTip() {
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView) findViewById(R.id.tip)).
                setText(tips[rnd.nextInt(tips.length)]);
    }


    //ACTIVITY FOR RESULT AFTER VK
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Every result is passed to Share's activityResultVK, whatever the request code.
        shareAll.activityResultVK(requestCode, resultCode, data);
    }

    /* ALL CALLBACKS METHODS */

    @Override
    public void OnShot(Bitmap b) {
        // The same bitmap fills the scan preview and the cutface view on the share layout.
        ImageView start_scan = (ImageView) findViewById(R.id.cutface_anal);
        start_scan.setImageBitmap(b);

        // The size comes from the view's last layout pass and is 0 if it has not yet been laid
        // out.
        int ssh = start_scan.getHeight();
        int ssw = start_scan.getWidth();

        int WAITING = 5000;

        findViewById(R.id.anal_line).clearAnimation();
        findViewById(R.id.linear_anal).requestLayout();
        findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
        findViewById(R.id.linear_anal).getLayoutParams().width = ssw;

        findViewById(R.id.anal_line).requestLayout();
        findViewById(R.id.anal_line).getLayoutParams().width = ssw;

        // The line slides down to 30 px above the bottom over WAITING; in an 800 px tall view it
        // moves 770 px in 5 s, and fillAfter keeps it there.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, (ssh-30));
        ta.setDuration(WAITING);
        ta.setFillAfter(true);
        findViewById(R.id.anal_line).startAnimation(ta);

        findViewById(R.id.anal).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.cutface)).setImageBitmap(b);
        findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.iv).setVisibility(View.INVISIBLE);
        // Posting with the same WAITING makes the game finish just as the line stops.
        shotHdl.postDelayed(shotUpdater, WAITING);
        // checkPhoto opens again, but needScan stays false, so the next shot needs a new
        // onStartClick.
        checkPhoto = true;
        camera.startFaceDetection(false);
    }

    @Override
    public void OnFaceDetect(Bitmap frame) {
        // A non-null frame means a face is in view, so the scan button and preview appear; null
        // returns to the hint.
        if (frame != null) {
            findViewById(R.id.start_anal).setVisibility(View.VISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv)).setImageBitmap(frame);
        } else {
            findViewById(R.id.start_anal).setVisibility(View.INVISIBLE);
            findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
            findViewById(R.id.iv).setVisibility(View.INVISIBLE);
        }
    }

    /* CALLBACKS FROM GAME STATE LIB with theirs Implementation */
    @Override
    public void onRepeatGameEnd() {
        // Input reopens, and the result layout is hidden for the next game.
        yesClick = true;
        findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFinishGameEnd() {
        // The frame is switched to ramka_share only while the drawing cache is built, so the
        // captured card shows it while the screen returns to ramka.
        yesClick = true;
        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.mipmap.ramka_share);
        findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
        bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
        findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.mipmap.ramka);
    }

    @Override
    public void onStartGameEnd() {
        yesClick = true;
    }


    /**
     * OK shows a video only when both canShow and canShowAds are true, and otherwise shows a
     * toast; Cancel dismisses the dialog. The reward arrives through onVideoCompleted and onHide.
     */
    public void showUnityAd() {
        String message = getString(R.string.video);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(message);
        builder2.setCancelable(true);

        builder2.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (UnityAds.canShow() && UnityAds.canShowAds()) {
                            UnityAds.show();
                        } else {
                            Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);
                            toast_text.show();
                        }
                    }
                });

        builder2.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert12 = builder2.create();
        alert12.show();
        Button b = alert12.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button b2 = alert12.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setBackgroundColor(Color.parseColor("#ff796a"));
        }
        b.setTextColor(Color.parseColor("#ffffff"));
        b.setTypeface(null, Typeface.BOLD);
        b.setTextSize(15);
        if (b2 != null) {
            b2.setBackgroundColor(Color.parseColor("#95dc72"));
        }
        b2.setTextColor(Color.parseColor("#ffffff"));
        b2.setTypeface(null, Typeface.BOLD);
        b2.setTextSize(15);

        yesClick = true;
    }
    
    /**
     * A stage is unlocked only when the last video was reported as not skipped, once for each
     * such report.
     */
    @Override
    public void onHide() {
        if (!skipVideo) {
            skipVideo = true;
            openAnimals();
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // Only the skipped flag is kept; onHide reads it when the video closes.
        if (skipped) {
            Log.d("skipped","Video was skipped!");
            skipVideo = true;
        } else {
            Log.d("skipped","Video not skipped!");
            skipVideo = false;
        }
    }

    @Override
    public void onFetchCompleted() {

    }

    @Override
    public void onFetchFailed() {

    }

}
