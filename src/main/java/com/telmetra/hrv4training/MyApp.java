/*
 * Installs multidex when the base context attaches, records itself in a static field during
 * onCreate, and hands that field out through getInstance, which returns null until onCreate has
 * run.
 */
package com.telmetra.hrv4training;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telmetra.hrv4training.utilities.TrainingFormatter;

public class MyApp extends Application {
    private static MyApp instance;
    SharedPreferences preferences = null;
    final int baseCode = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load from then
        // on.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if(TrainingFormatter.debugLogging){
            Log.i("APP", "Start");
        }

    }

    public MyApp() {
    }


    public static synchronized MyApp getInstance() {
        return instance;
    }

}
