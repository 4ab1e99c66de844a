/*
 * Foreground service that owns the screen capture session. On creation it goes foreground with the
 * default notification. Clients in the same process then use the returned binder to start a
 * ScreenCapture from a projection permission result and later to stop it.
 */
package com.torvevan.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class ScreenCaptureService extends Service {
    private static final String TAG = ScreenCaptureService.class.getName();
    /**
     * Replaced by each successful startScreenCapture and null until the first one, which makes
     * stopScreenCapture a no-op before then.
     */
    private ScreenCapture _screenCapture;
    private final IBinder _binder = new ScreenCaptureServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // ask the system to re-create the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Runs before onBind, so the service is already in the foreground when a binder call
        // starts a projection.
        startForeground(ServiceNotification.DEFAULT_NOTIFICATION_ID, new ServiceNotification().createDefaultNotification(this));
    }

    /**
     * A null data intent, projection or display is logged and returns without creating a
     * ScreenCapture or notifying native code.
     */
    public void startScreenCapture(int resultCode, Intent data) {
        if(data == null) {
            Log.e(TAG, "cannot start screen capture because passed data is null.");
            return;
        }

        final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        if(mediaProjection == null) {
            Log.e(TAG, "failed to get a media projection instance.");
            return;
        }

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display == null) {
            Log.e(TAG, "failed to get a display instance.");
            return;
        }

        _screenCapture = new ScreenCapture(mediaProjection, display,this);
        // Any ScreenCapture from an earlier call is dropped from the field without being stopped
        // here.
        _screenCapture.start();
    }

    public void stopScreenCapture() {
        if(_screenCapture == null) {
            return;
        }

        _screenCapture.stop();
    }

    /**
     * Local binder: the wrapper casts to this class, so it works only within the same process, and
     * its calls run on the caller's thread.
     */
    public class ScreenCaptureServiceBinder extends Binder {
        public void startScreenCapture(int resultCode, Intent data) {
            ScreenCaptureService.this.startScreenCapture(resultCode, data);
        }

        public void stopScreenCapture() {
            ScreenCaptureService.this.stopScreenCapture();
        }
    }
}
