/*
 * Stops itself as soon as it is started, asks not to be restarted, and refuses every bind by
 * returning null.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started at boot. It has no work of its own beyond running, so it stops itself.
 */
public class SystemProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
