package net.mivorio.dev260045.app790948;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the helpers that are called without one
 * (NetworkUtils.isOnline, AudioCacheMap.getDirectory).
 */
public class RadioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The field stays null until onCreate runs, so getContext() returns null before then.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
