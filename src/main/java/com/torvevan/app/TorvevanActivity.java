package com.torvevan.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torvevan.polaris.PolarisUtils;

import java.util.HashSet;
import java.util.Set;

import org.qtproject.qt.android.bindings.QtActivity;

// Main activity that coordinates Android services with native Qt UI
public class TorvevanActivity extends QtActivity {
    // Log tag
    private static final String TAG = "TorvevanActivity";

    // Developer Flags
    // These flags should always be committed as false
    private static final boolean DEVELOPER_MODE = false;

    // Launched service
    private TorvevanService _service = null;
    private boolean _serviceBound = false;

    // Audio management utilities
    private final CommunicationDeviceListenerWrapper _communicationDeviceListener =
            CommunicationDeviceListenerWrapper.create();

    // Screen capture utilities
    private final ScreenCaptureServiceWrapper _screenCapture = new ScreenCaptureServiceWrapper(this);

    // Request code for initial permission request
    private static final int INITIAL_REQUEST_CODE = 1 << 12;

    // Request code for screen capture request result
    private static final int REQUEST_CODE_SCREEN_CAPTURE = INITIAL_REQUEST_CODE;

    // Request code for standard permissions request
    private static final int REQUEST_CODE_PERMISSIONS = INITIAL_REQUEST_CODE + 1;

    // Previous configuration
    private Configuration _prevConfig;

    @Override
    public void onNewIntent(Intent intent) {
        // The link is handled from the argument. setIntent afterwards makes getIntent return the
        // newest intent for later readers such as onNativeRuntimeLoaded.
        super.onNewIntent(intent);

        // If the application was open, only notify the application.
        checkWebLaunch(intent);

        // Update the current intent.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save current configuration
        _prevConfig = new Configuration(getResources().getConfiguration());

        // Enable edge-to-edge mode
        enableEdgeToEdgeMode();

        // Register notification emitter to process insets
        configureWindowInsetsListener();

        // Request the permissions that are not granted yet
        Set<String> permToRequest = getPermissionsToCheck();
        // Only ask when something is missing, so a fully granted app starts without a permission
        // dialog.
        if (!permToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permToRequest.toArray(new String[0]),
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a switch between portrait and landscape re-registers the listener and forces a new
        // inset pass. Other configuration changes keep the current insets.
        if (newConfig.orientation != _prevConfig.orientation) {
            // Update insets on orientation change.
            configureWindowInsetsListener();
            ViewCompat.requestApplyInsets(getWindow().getDecorView());
        }

        // Keep a copy rather than the passed object, so the next comparison sees this change's
        // orientation.
        _prevConfig = new Configuration(newConfig);
    }

    // Configure edge-to-edge mode to allow app content to draw behind system bars.
    private void enableEdgeToEdgeMode() {
        Window window = getWindow();

        // Draw app content behind system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For Android 11 and above, the system automatically handles the contrast for navigation bars,
            // but we need to ensure they are allowed to draw behind the system gestures area.
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            // For Android 10 and below, explicitly allow drawing behind the navigation bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set the background to be transparent.
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(0x33000000); // 20% black
        }
    }

    // Receive insets from the window decor view to process.
    // This includes the cutouts, status bar, and navigation bar.
    private void configureWindowInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            // Retrieve insets from the appropriate types.
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.systemBars());

            // Convert to DP and notify Qt about the new insets.
            var density = getResources().getDisplayMetrics().density;
            // Insets arrive in pixels and Qt gets density-independent units. Rounding up keeps
            // content clear of the bars: 64 px at density 2.625 is 24.38 and becomes 25 dp, while
            // 63 px is exactly 24 dp.
            PolarisUtils.notifyQtAboutInsets(
                    (int) Math.ceil(barInsets.left / density),
                    (int) Math.ceil(barInsets.top / density),
                    (int) Math.ceil(barInsets.right / density),
                    (int) Math.ceil(barInsets.bottom / density)
            );

            // Returning CONSUMED stops the insets from reaching child views, so only the values
            // passed to Qt decide the padding.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // Returns the set of permissions that the app does not have yet.
    private Set<String> getPermissionsToCheck() {
        var permissions = new HashSet<String>();

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        // WRITE_EXTERNAL_STORAGE is requested only up to Android 9 (API 28).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Filter out what the app has.
        permissions.removeIf(perm ->
                ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
        );

        return permissions;
    }

    // callback called from native code
    public void onNativeRuntimeLoaded() {
        // and start listener for communication device
        _communicationDeviceListener.start(this);
        // check if we were launched by a link
        checkWebLaunch(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so native code is told each time the app returns while
        // background activity is restricted.
        if (isBackgroundRestricted()) {
            NativeFunctions.onBackgroundRestricted();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the press keeps the back key from closing the activity. Native code acts only
        // on the release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable processing the value so it will be reported on the release event.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runOnUiThread(NativeFunctions::onBackKeyReleased);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable processing the value so it will be reported on the release event.
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the request to the parent Qt activity to handle.
        if (requestCode < INITIAL_REQUEST_CODE) {
            // Codes below 1 << 12 (4096) belong to the Qt base activity and go back to it
            // untouched. This activity's own codes start at 4096, so the screen-capture result
            // (4096) is handled below and never forwarded.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Handle the request code.
        switch (requestCode) {
            // The result code and data from the system consent screen go to the capture service as
            // they are. A cancelled request also arrives here with its result code.
            case REQUEST_CODE_SCREEN_CAPTURE:
                _screenCapture.startService(resultCode, data);
                break;
            default:
                Log.e(TAG, "unknown request code: " + requestCode);
                break;
        }
    }

    // Caller for service interface: Description provided in native code
    // when client requests an audio or video call.
    // Additional info can be found in body of service.
    public void startForegroundService() {
        // This runs on the UI thread so the service fields are read and written from one thread.
        // _service is set only once onServiceConnected runs. A second call before that passes this
        // check and is then stopped by the _serviceBound guard in bindService.
        runOnUiThread(() -> {
            // a service has already been started
            if (_service != null) {
                Log.e(TAG, "there is already an torvevan service running.");
                return;
            }
            // get notification data from the native
            ServiceNotification.NOTIFICATION_TITLE = NativeFunctions.getServiceContentTitle();
            // The notification text is assigned before binding, so it is in place before the
            // service can be created.
            ServiceNotification.NOTIFICATION_TEXT = NativeFunctions.getServiceContentText();
            // bind service
            bindService();
        });
    }

    // Caller for service interface: Description provided in native code
    // when the client has an ongoing audio or video call and it's terminated.
    // Additional info can be found in body of service.
    public void stopForegroundService() {
        runOnUiThread(() -> {
            if (_service == null) {
                Log.e(TAG, "there is not an torvevan service running.");
                return;
            }
            // stop the service
            unbindService();
            // Both steps are needed. A bound service keeps running after stopService, and a
            // started one keeps running after an unbind.
            stopService(new Intent(this.getBaseContext(), TorvevanService.class ));
            // Clearing the reference lets the next startForegroundService bind again.
            _service = null;
        });
    }

    // Binds the foreground service, creating it if needed
    private void bindService() {
        if (_serviceBound) {
            Log.e(TAG, "service is already bound.");
            return;
        }
        // _serviceBound is set only when the system accepted the bind. A failed bind can be
        // retried and is never unbound.
        if (bindService(
                new Intent(this.getBaseContext(), TorvevanService.class),
                _serviceConnection, Context.BIND_AUTO_CREATE)) {
            _serviceBound = true;
        }
    }

    // unbind service if bound
    private void unbindService() {
        if (!_serviceBound) {
            return;
        }
        unbindService(_serviceConnection);
        _serviceBound = false;
    }

    //SERVICE CALLBACK METHODS
    ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "torvevan service is connected.");
            // The cast holds only for a binder from the same process, which is what
            // TorvevanService.onBind returns.
            var binder = (TorvevanService.ServiceBinder) service;
            if (binder == null) {
                Log.e(TAG, "failed to get the service binder instance.");
                return;
            }
            _service = binder.getTorvevanService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "torvevan service was disconnected unexpectedly.");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.w(TAG, "torvevan service binding died.");
        }
    };

    private void checkWebLaunch(Intent intent) {
        if (intent == null) {
            return;
        }

        var action = intent.getAction();
        if (action == null) {
            return;
        }

        // The standard android.intent.action.VIEW is matched by suffix. An intent with no action
        // returns silently; any other action is logged and dropped.
        if (!action.endsWith("intent.action.VIEW")) {
            Log.e(TAG, "unknown intent action: " + action);
            return;
        }

        // getDataString can be null for a VIEW intent without data, and that null is passed on
        // unchanged.
        NativeFunctions.onWebLaunchReceived(intent.getDataString());
    }

    private boolean isBackgroundRestricted() {
        var activityManager = (ActivityManager) getBaseContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // ActivityManager.isBackgroundRestricted exists from API 28.
        return activityManager.isBackgroundRestricted();
    }

    private void startScreenCapture() {
        runOnUiThread(() -> _screenCapture.requestPermission(REQUEST_CODE_SCREEN_CAPTURE));
    }

    private void stopScreenCapture() {
        runOnUiThread(_screenCapture::stopService);
    }

    // Useful for accessibility purposes:Broadcast message to TalkBack service to read loud
    private void accessibilityAnnouncement(String msg) {
        var accessibilityManager = (AccessibilityManager)
                getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // sendAccessibilityEvent throws when accessibility is off, so the announcement is built
        // only while it is enabled.
        if (accessibilityManager.isEnabled()) {
            var accessibilityEvent =
                    AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.getText().add(msg);
            accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    private void switchToCommunicationDeviceType(int value) {
        // value must be an ordinal of CommunicationDeviceType. Anything outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        var type = CommunicationDeviceType.values()[value];
        _communicationDeviceListener.switchToDeviceType(type);
    }

    private void enableCommunicationDeviceAutoConnect(boolean isEnabled) {
        _communicationDeviceListener.enableAutoConnect(isEnabled);
    }

    private void lockScreenOrientation(int orientation) {
        // The value is passed straight through, so the caller must send an
        // ActivityInfo.SCREEN_ORIENTATION_* constant.
        setRequestedOrientation(orientation);
    }

    private int getSurfaceRotation() {
        Display display = getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();
        switch(displayRotation){
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            // Any rotation other than the three above, which leaves ROTATION_270, maps to 270
            // degrees.
            default:
                return 270;
        }
    }

    // polaris native callbacks

    private void polaris_utils_onThemeHasDarkBackgroundChanged(boolean isColorDark) {
        // Get the window and its insets controller.
        var window = getWindow();
        var insetsController = WindowCompat.getInsetsController(window, window.getDecorView());

        // Individually set the status bar and navigation bar appearance.
        insetsController.setAppearanceLightStatusBars(!isColorDark);
        // A dark background needs light icons, so the "light bars" appearance (dark icons) is set
        // to the inverse of isColorDark.
        insetsController.setAppearanceLightNavigationBars(!isColorDark);
    }
}
