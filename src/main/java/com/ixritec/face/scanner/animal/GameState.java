/*
 * Moves the activity between its menu, analysis and result views, one call per move. Each move
 * fades a view in or out and toggles the result buttons, then fires its callback only after the
 * 300 ms fade ends, so callers continue from there. setCallback has to come before the first move
 * ends.
 */
package com.ixritec.face.scanner.animal;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Simple game state manager: moves the screen between the menu, the scan and the result, and
 * reports the end of each move to its callback.
 */
public class GameState {

    public interface GameStateCallback {
        void onStartGameEnd();

        void onFinishGameEnd();

        void onRepeatGameEnd();
    }

    /**
     * The views shown together with the result and hidden again by repeatGame.
     */
    private static final int[] RESULT_BUTTONS = {R.id.repeat, R.id.save, R.id.vk, R.id.in, R.id.share};

    private Activity activity;
    private GameStateCallback callback;

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    // the menu leaves
    public void startGame() {
        fade(R.id.menu, View.INVISIBLE, new Runnable() {
            @Override
            public void run() {
                callback.onStartGameEnd();
            }
        });
    }

    // the analysis leaves and the result buttons appear
    public void finishGame() {
        // The buttons appear at once, while the analysis view is still fading out.
        setResultButtons(View.VISIBLE);
        fade(R.id.anal, View.INVISIBLE, new Runnable() {
            @Override
            public void run() {
                callback.onFinishGameEnd();
            }
        });
    }

    // the result goes and the menu comes back
    public void repeatGame() {
        setResultButtons(View.INVISIBLE);
        // The analysis view is hidden without a fade, so only the menu animates back.
        activity.findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        fade(R.id.menu, View.VISIBLE, new Runnable() {
            @Override
            public void run() {
                callback.onRepeatGameEnd();
            }
        });
    }

    private void setResultButtons(int visibility) {
        for (int id : RESULT_BUTTONS) {
            activity.findViewById(id).setVisibility(visibility);
        }
    }

    /**
     * Fades the view in or out over 300 ms, then gives it the visibility and runs end.
     */
    private void fade(int id, final int visibility, final Runnable end) {
        final View view = activity.findViewById(id);
        AlphaAnimation anim = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final visibility is set only when the animation ends, so a view fading out
                // stays shown, and still takes touches, for the 300 ms.
                view.setVisibility(visibility);
                end.run();
            }
        });
        // Made visible first so that a view fading in from INVISIBLE is drawn during its
        // animation.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }
}
