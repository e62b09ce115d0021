package com.alriza.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads the signed-in user as the app's login stores it. */
public class AuthManager {
    private final SharedPreferences prefs;

    public AuthManager(Context context) {
        prefs = context.getSharedPreferences("alriza_auth", Context.MODE_PRIVATE);
    }

    public int getUserId() {
        return prefs.getInt("user_id", 0);
    }
}
