package com.torvevan.app;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// Android Service used to ensure a foreground service is always running when a call is ongoing.
// It can be used to prioritize interactions with the current application.
// It wraps and monitors the app behavior through a localized foreground service + notification.
public class TorvevanService  extends Service {

    private static final String TAG = "TorvevanService";

    IBinder binder = new ServiceBinder();

    // Keep the service running until it is explicitly stopped
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    // Basic service implementation without timeout checks and/or
    // run-time process lifecycle monitoring
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Notification notification = new ServiceNotification().createDefaultNotification(this);

        try {
            // The notification id must be nonzero. The service stays in the foreground while this
            // notification is shown.
            startForeground(ServiceNotification.DEFAULT_NOTIFICATION_ID, notification);
        } catch (Throwable t) {
            // Catch the exception on Android 12 and above when we request to launch the service when the app is in background.
            // We cannot bind to the service to receive callbacks when this happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    t instanceof ForegroundServiceStartNotAllowedException) {
                // The SDK check runs first, so ForegroundServiceStartNotAllowedException (API 31)
                // is referenced only on Android 12 and above. Every other failure is rethrown.
                Log.e(TAG, "Unexpected request to start service", t);
            } else {
                throw t;
            }
        }
    }

    public class ServiceBinder extends Binder {
        public TorvevanService getTorvevanService() {
            // This returns the service instance itself, which only works for callers in the same
            // process.
            return TorvevanService.this;
        }
    }

}
