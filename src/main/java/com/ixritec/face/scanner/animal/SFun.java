/*
 * Stores string values by name in the app's private "sfun" preferences file. A name never set
 * reads as an empty string, and writes are applied in the background.
 */
package com.ixritec.face.scanner.animal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the app's preferences across starts.
 */
public class SFun {

    private SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("sfun", Context.MODE_PRIVATE);
    }

    public String getVar(String name) {
        return prefs.getString(name, "");
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }
}
