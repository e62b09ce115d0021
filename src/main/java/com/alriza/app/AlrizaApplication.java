/*
 * Keeps a static reference to the running Application, set in onCreate, so getInstance returns
 * null before that call.
 */
package com.alriza.app;

import android.app.Application;

public class AlrizaApplication extends Application {
    private static AlrizaApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AlrizaApplication getInstance() {
        return instance;
    }
}
