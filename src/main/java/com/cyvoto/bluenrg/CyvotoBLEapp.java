/*
 * Application subclass that adds no behavior beyond the default startup.
 */
package com.cyvoto.bluenrg;

import android.app.Application;

public class CyvotoBLEapp extends Application {
    public CyvotoBLEapp() {
        // Required empty public constructor
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }
}
