/*
 * Robolectric tests of TorvevanActivity as seen from the native side, whose callbacks are recorded
 * by the native-function shadow and read back with calls and lastArg. They cover launch
 * (edge-to-edge window and permission request), insets sent to Qt in dp, link delivery that waits
 * for onNativeRuntimeLoaded, the back key, background restriction on resume, the call's foreground
 * service, audio routing, accessibility announcements, orientation and rotation, and system bar
 * icon colours. Private methods that the native side reaches through JNI are called by reflection
 * through nativeCall. setUp clears the recorded calls before each test.
 */
package com.torvevan.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.WindowCompat;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ServiceHost;
import stubs.ShadowNativeFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowNativeFunctions.calls;

@RunWith(RobolectricTestRunner.class)
public class TorvevanActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowNativeFunctions.reset();
    }

    private static ActivityController<TorvevanActivity> launch(Intent intent) {
        // setup drives the activity through create, start and resume until it is visible, so each
        // test gets a running activity.
        return Robolectric.buildActivity(TorvevanActivity.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The native side reaches private members through JNI.
    private static void nativeCall(TorvevanActivity activity, String method, Class<?> type, Object value) {
        ReflectionHelpers.callInstanceMethod(activity, method, ClassParameter.from(type, value));
    }

    private static Object lastArg(String name) {
        List<Object[]> found = calls(name);
        // Returns the first argument of the latest call with that name, or null if none was
        // recorded.
        return found.isEmpty() ? null : found.get(found.size() - 1)[0];
    }

    @Test
    public void startDrawsEdgeToEdgeAndRequestsMissingPermissions() {
        TorvevanActivity activity = launch(null).get();
        // The decor no longer fits system windows, so content draws behind the transparent bars.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity.getWindow(), "mDecorFitsSystemWindows"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        var request = shadowOf(activity).getLastRequestedPermission();
        // The missing permissions are requested together under request code 4097.
        assertEquals(4097, request.requestCode);
        assertEquals(Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS), Set.of(request.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Once all three are granted, a new launch requests nothing.
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void insetsReachQtInDpRoundedUpAndOrientationChangeAsksAgain() {
        ActivityController<TorvevanActivity> controller = launch(null);
        var decor = controller.get().getWindow().getDecorView();
        // At 420 dpi the density is 420/160 = 2.625. The top inset of 64 px is 24.38 dp and rounds
        // up to 25, while the bottom inset of 63 px is exactly 24 dp and stays 24.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 64, 0, 63)).build());
        // The arguments are left, top, right and bottom, checked on the latest call.
        assertEquals(List.of(0, 25, 0, 24), List.of(calls("notifyQtAboutInsets").get(
                calls("notifyQtAboutInsets").size() - 1)));

        int before = calls("notifyQtAboutInsets").size();
        Configuration other = new Configuration(controller.get().getResources().getConfiguration());
        // A configuration change other than orientation, here the font scale, sends no new insets
        // within 100 ms.
        other.fontScale = 1.5f;
        controller.configurationChange(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(before, calls("notifyQtAboutInsets").size());

        Configuration turned = new Configuration(other);
        // A change of orientation makes the activity send insets again within 100 ms.
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(calls("notifyQtAboutInsets").size() > before);
    }

    @Test
    public void linksReachNativeSideOnceItIsLoaded() {
        TorvevanActivity activity =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("torvevan://call/42"))).get();
        // The launch link is held until the native runtime reports that it is loaded.
        assertTrue(calls("onWebLaunchReceived").isEmpty());
        activity.onNativeRuntimeLoaded();
        assertEquals("torvevan://call/42", lastArg("onWebLaunchReceived"));

        // Later VIEW intents are delivered straight away, while a SEND intent and an empty one are
        // ignored, leaving two deliveries in all.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torvevan://call/7")));
        assertEquals("torvevan://call/7", lastArg("onWebLaunchReceived"));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND, Uri.parse("torvevan://call/8")));
        activity.onNewIntent(new Intent());
        assertEquals(2, calls("onWebLaunchReceived").size());
    }

    @Test
    public void backKeyPressIsConsumedAndReleaseReachesNativeSide() {
        TorvevanActivity activity = launch(null).get();
        // The press is consumed without a native call; only the release reaches the native side,
        // and the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(calls("onBackKeyReleased").isEmpty());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, calls("onBackKeyReleased").size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumeReportsBackgroundRestrictionOnlyWhenRestricted() {
        ActivityController<TorvevanActivity> controller = launch(null);
        // The app is unrestricted at launch, so nothing is reported; after restriction is set, the
        // next resume reports it once.
        assertTrue(calls("onBackgroundRestricted").isEmpty());
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        controller.pause().resume();
        assertEquals(1, calls("onBackgroundRestricted").size());
    }

    @Test
    public void callServiceRunsInForegroundUntilStopped() {
        ServiceHost<TorvevanService> host = new ServiceHost<>(TorvevanService.class);
        TorvevanActivity activity = launch(null).get();
        activity.startForegroundService();
        TorvevanService service = host.connect();
        // The foreground notification uses id 101 with the call's title and text.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Torvevan call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A call is in progress", notification.extras.getString(Notification.EXTRA_TEXT));

        // A second start while the service is running adds no second binding.
        activity.startForegroundService();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        // Stopping unbinds and stops the service, and a later start binds it again.
        activity.stopForegroundService();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(TorvevanService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        activity.startForegroundService();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    // An output device as the system reports it.
    private static AudioDeviceInfo sink(int type) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The built device gets the sink role set on its port by reflection, which marks it as an
        // output.
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mRole", AudioPort.ROLE_SINK);
        return info;
    }

    @Test
    public void audioRouteFollowsRequestsAndAutoConnectsBluetooth() {
        AudioDeviceInfo speaker = sink(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo earpiece = sink(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        audio.setAvailableCommunicationDevices(List.of(speaker, earpiece));
        TorvevanActivity activity = launch(null).get();
        activity.onNativeRuntimeLoaded();
        // Once the runtime is loaded, the native side gets the available devices plus DEFAULT,
        // with DEFAULT as the current device.
        assertEquals(Set.of(CommunicationDeviceType.SPEAKER, CommunicationDeviceType.EARPIECE,
                CommunicationDeviceType.DEFAULT), Set.of((CommunicationDeviceType[]) lastArg("onCommunicationDeviceListUpdate")));
        assertEquals(CommunicationDeviceType.DEFAULT, lastArg("onCommunicationDeviceChanged"));

        // Asking for the speaker reports nothing new until the system's listener announces the
        // device and the looper runs.
        nativeCall(activity, "switchToCommunicationDeviceType", int.class, CommunicationDeviceType.SPEAKER.ordinal());
        assertEquals(CommunicationDeviceType.DEFAULT, lastArg("onCommunicationDeviceChanged"));
        audio.callOnCommunicationDeviceChangedListeners(speaker);
        idle();
        assertEquals(CommunicationDeviceType.SPEAKER, lastArg("onCommunicationDeviceChanged"));

        // USB_HEADSET is not among the available devices, so the route stays on the speaker, which
        // by this point has been reported twice.
        nativeCall(activity, "switchToCommunicationDeviceType", int.class, CommunicationDeviceType.USB_HEADSET.ordinal());
        assertEquals(CommunicationDeviceType.SPEAKER, lastArg("onCommunicationDeviceChanged"));
        assertEquals(2, calls("onCommunicationDeviceChanged").stream()
                .filter(a -> a[0] == CommunicationDeviceType.SPEAKER).count());

        // With auto-connect on, a Bluetooth SCO headset that appears is not taken at once; it
        // becomes the communication device within the next second.
        nativeCall(activity, "enableCommunicationDeviceAutoConnect", boolean.class, true);
        AudioDeviceInfo headset = sink(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        audio.addAvailableCommunicationDevice(headset, true);
        idle();
        assertEquals(speaker, app.getSystemService(AudioManager.class).getCommunicationDevice());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(headset, app.getSystemService(AudioManager.class).getCommunicationDevice());
    }

    @Test
    public void announcementIsSentOnlyWhileAccessibilityIsOn() {
        TorvevanActivity activity = launch(null).get();
        var accessibility = shadowOf(app.getSystemService(AccessibilityManager.class));
        nativeCall(activity, "accessibilityAnnouncement", String.class, "muted");
        // With accessibility off no event is sent; once it is on, the text goes out as a
        // TYPE_ANNOUNCEMENT event.
        assertTrue(accessibility.getSentAccessibilityEvents().isEmpty());
        accessibility.setEnabled(true);
        nativeCall(activity, "accessibilityAnnouncement", String.class, "unmuted");
        AccessibilityEvent event = accessibility.getSentAccessibilityEvents().get(0);
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, event.getEventType());
        assertEquals("unmuted", event.getText().get(0).toString());
    }

    @Test
    public void orientationLocksAndRotationReadsInDegrees() {
        TorvevanActivity activity = launch(null).get();
        nativeCall(activity, "lockScreenOrientation", int.class, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Each rotation constant maps to degrees: ROTATION_0 to 0, ROTATION_90 to 90, ROTATION_180
        // to 180 and ROTATION_270 to 270.
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(i * 90, (int) ReflectionHelpers.callInstanceMethod(activity, "getSurfaceRotation"));
        }
    }

    @Test
    public void darkThemeGetsLightBarIconsAndLightThemeDarkOnes() {
        TorvevanActivity activity = launch(null).get();
        var bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // A dark background gets light bar icons, so both light-appearance flags are false, and a
        // light background gets the reverse.
        nativeCall(activity, "polaris_utils_onThemeHasDarkBackgroundChanged", boolean.class, true);
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        nativeCall(activity, "polaris_utils_onThemeHasDarkBackgroundChanged", boolean.class, false);
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }
}
