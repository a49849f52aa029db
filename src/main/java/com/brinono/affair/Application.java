package com.brinono.affair;

import android.content.Context;

/**
 * The app's Application; gives code without a Context of its own the application context.
 */
public class Application extends android.app.Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
