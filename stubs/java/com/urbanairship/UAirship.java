// Stand-in for Urban Airship's UAirship (the push service library's entry point, not served):
// takeOff keeps the application, which the push stand-in uses to deliver its intents.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

    private static Application application;

    public static void takeOff(Application app) {
        application = app;
    }

    public static Context getApplicationContext() {
        return application;
    }
}
