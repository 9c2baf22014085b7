/*
 * Application subclass whose start-up only runs the platform's default initialization.
 */
package com.example.mtj;

import android.app.Application;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
