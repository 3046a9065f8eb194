// Stand-in for Urban Airship's PushManager (push notifications, not served). There is no push
// service here: notificationOpened() plays the part of the user opening a notification and
// sends the opened-notification intent to the registered receiver.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.urbanairship.UAirship;

public class PushManager {

    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

    private static final PushManager sharedManager = new PushManager();

    private static boolean pushEnabled;

    private Class<? extends BroadcastReceiver> intentReceiver;

    public static void enablePush() {
        pushEnabled = true;
    }

    public static PushManager shared() {
        return sharedManager;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    /**
     * Sends the opened-notification intent to the registered receiver. Nothing is sent while
     * push is disabled or no receiver is registered.
     */
    public void notificationOpened() {
        if (!pushEnabled || intentReceiver == null) {
            return;
        }
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
        intent.setClass(UAirship.getApplicationContext(), intentReceiver);
        UAirship.getApplicationContext().sendBroadcast(intent);
    }
}
