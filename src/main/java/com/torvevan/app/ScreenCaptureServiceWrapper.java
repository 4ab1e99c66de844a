/*
 * Drives the screen share permission and service lifecycle for the activity. requestPermission
 * locks the orientation and opens the system capture consent screen. The activity result then goes
 * to startService, which restores the orientation and binds ScreenCaptureService on RESULT_OK.
 * Binding is asynchronous, so the result code and data are stored and only handed to the service's
 * binder in onServiceConnected. Denials and thrown exceptions are reported to native code with a
 * ScreenCaptureStopReason.
 */
package com.torvevan.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

public class ScreenCaptureServiceWrapper {
    static final String TAG = ScreenCaptureServiceWrapper.class.getSimpleName();
    private final TorvevanActivity _activity;
    /**
     * Kept for onServiceConnected, which runs after startService returns; a later reconnection
     * reuses the same values.
     */
    private Intent _lastData;
    private int _lastResultCode;
    private ScreenCaptureService.ScreenCaptureServiceBinder _serviceBinder;
    /**
     * True only after bindService succeeded, so unbinding happens at most once per successful
     * bind.
     */
    private boolean _serviceBound;
    private int _prevScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private final ServiceConnection _serviceConnection;

    public ScreenCaptureServiceWrapper(final TorvevanActivity activity) {
        _activity = activity;
        // Taken from the activity, so an unlock before any lock restores the orientation it had
        // when this wrapper was built.
        _prevScreenOrientation = activity.getRequestedOrientation();
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the local binder type is accepted; any other IBinder is ignored and capture
                // doesn't start.
                if(service instanceof ScreenCaptureService.ScreenCaptureServiceBinder) {
                    _serviceBinder = (ScreenCaptureService.ScreenCaptureServiceBinder) service;
                    Log.i(TAG, "screen capture service successfully connected.");
                    _serviceBinder.startScreenCapture(_lastResultCode, _lastData); // start a media projection instance.
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _serviceBinder = null;
                Log.i(TAG, "screen capture service disconnected.");
                // Losing the connection is reported to native code as STOPPED.
                NativeFunctions.onScreenCaptureStopped(NativeFunctions.ScreenCaptureStopReason.STOPPED);
            }
        };
    }

    public void requestPermission(int requestCode) {
        try {
            final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) _activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if(mediaProjectionManager == null) {
                throw new RuntimeException("failed to get a project manager instance.");
            }

            /* The user's answer is delivered as an Activity result with the result code and data intent
             * for the given request code.
             */
            lockCurrentScreenOrientation();
            final Intent screenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
            _activity.startActivityForResult(screenCaptureIntent, requestCode);
        } catch (Exception e) {
            // A failure after locking still restores the previous orientation before
            // INTERNAL_ERROR is reported.
            unlockScreenOrientation();
            Log.e(TAG, "requesting screen share permission failed", e);
            NativeFunctions.onScreenCaptureStopped(NativeFunctions.ScreenCaptureStopReason.INTERNAL_ERROR);
        }
    }

    public void startService(int resultCode, Intent data) {
        try {
            // Stored even when denied; the values are only used once a bind succeeds.
            _lastData = data;
            _lastResultCode = resultCode;
            if(resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "user denied screen sharing permission.");
                NativeFunctions.onScreenCaptureStopped(NativeFunctions.ScreenCaptureStopReason.USER_DENIED); // user denied or did not grant permission
                return;
            }
            bindService();
        } catch (Exception e) {
            Log.e(TAG, "starting screen share service failed", e);
            NativeFunctions.onScreenCaptureStopped(NativeFunctions.ScreenCaptureStopReason.INTERNAL_ERROR);
        } finally {
            // The lock from requestPermission is released on every outcome: denial, bind or
            // exception.
            unlockScreenOrientation();
        }
    }

    /**
     * Calling this again repeats only the stop request, because unbindService checks
     * _serviceBound.
     */
    public void stopService() {
        if (_serviceBinder != null) {
            _serviceBinder.stopScreenCapture();
        }
        unbindService();
    }

    private void bindService() {
        final Intent bindIntent = new Intent(_activity, ScreenCaptureService.class);
        // BIND_AUTO_CREATE creates the service if needed; capture starts later, in
        // onServiceConnected.
        if(_activity.bindService(bindIntent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
            _serviceBound = true;
        }
    }

    private void unbindService() {
        if(!_serviceBound) {
            return;
        }

        _activity.unbindService(_serviceConnection);
        _serviceBound = false;
    }

    private void lockCurrentScreenOrientation() {
        // Saved on each lock, so unlocking returns to whatever was requested just before the
        // consent screen.
        _prevScreenOrientation = _activity.getRequestedOrientation();
        _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockScreenOrientation() {
        _activity.setRequestedOrientation(_prevScreenOrientation);
    }
}
