/*
 * Every request first puts the picture into the device's image store. It then either just confirms
 * the save, or sends that stored image with the text through a chooser or straight to one app's
 * package, falling back to the store page when that app is missing.
 */
package com.ixritec.face.scanner.animal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Saves the result picture to the gallery or sends it, with a text, to VK, Instagram or any app.
 */
public class Share {

    private Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    /**
     * kind is "save", "share", "vk" or "in".
     */
    public void shareButtons(Bitmap picture, String kind, String text) {
        // Done for every kind, so each save or send adds a new gallery entry; the returned content
        // URI is what the send intents carry.
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), picture,
                activity.getString(R.string.app_name), text);
        if (kind.equals("save")) {
            Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SEND with a generic image type, so any app that takes images can answer.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (kind.equals("share")) {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
            return;
        }
        // Any kind other than save, share and vk is sent to Instagram.
        String app = kind.equals("vk") ? "com.vkontakte.android" : "com.instagram.android";
        send.setPackage(app);
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            // Without the app, its store page opens, in the store app or else on the web.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
            }
        }
    }

    // The VK app takes the picture through the intent, so these hooks have nothing to hold.
    public void pauseVK() {
    }

    public void resumeVK() {
    }

    public void destroyVK() {
    }

    public void activityResultVK(int requestCode, int resultCode, Intent data) {
    }
}
