/*
 * Application subclass whose create and terminate hooks add no behaviour of their own.
 */
package com.quanolor.android;

import android.app.Application;

public class SimpleApplication extends Application {
    // Gets called on app create:
    @Override
    public void onCreate() {

    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
