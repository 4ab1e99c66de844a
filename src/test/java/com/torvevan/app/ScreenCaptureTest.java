/*
 * Robolectric tests of screen sharing as the native side drives it: TorvevanActivity asks for
 * consent, ScreenCaptureService runs in the foreground, and frames and stop reasons reach the
 * native side as recorded calls. The screen is 1920×1080 dp at mdpi, which is 1920×1080 pixels.
 * setUp locks the activity to portrait, so each test can check that the orientation is locked
 * while consent is pending and restored afterwards. startWithConsent starts capture and answers
 * the consent request, the service host then connects the service, MediaProjectionHost plays the
 * projection and ScreenHost plays the captured screen.
 */
package com.torvevan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.torvevan.app.NativeFunctions.ScreenCaptureStopReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.MediaProjectionHost;
import stubs.ScreenHost;
import stubs.ServiceHost;
import stubs.ShadowNativeFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowNativeFunctions.calls;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ScreenCaptureTest {
    private TorvevanActivity activity;
    private ServiceHost<ScreenCaptureService> serviceHost;
    private final MediaProjectionHost projection = new MediaProjectionHost();

    @Before
    public void setUp() {
        ShadowNativeFunctions.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        serviceHost = new ServiceHost<>(ScreenCaptureService.class);
        activity = Robolectric.buildActivity(TorvevanActivity.class).setup().get();
        // Portrait is the orientation each test expects back once consent is answered.
        ReflectionHelpers.callInstanceMethod(activity, "lockScreenOrientation",
                ClassParameter.from(int.class, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    // The native side asks for screen sharing; the consent screen answers.
    private void startWithConsent(int resultCode, Intent data) {
        // The method is private, so it is called by reflection; while the consent request is
        // pending, the orientation is LOCKED.
        ReflectionHelpers.callInstanceMethod(activity, "startScreenCapture");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // The consent screen is started for a result, and receiveResult delivers the answer as if
        // the user had chosen.
        Intent consentRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consentRequest, resultCode, data);
    }

    private ScreenFrame lastFrame() {
        // Returns the first argument of the most recent onScreenFrame call.
        var frames = calls("onScreenFrame");
        return (ScreenFrame) frames.get(frames.size() - 1)[0];
    }

    @Test
    public void grantedCaptureSendsDownscaledFramesToNativeSide() {
        startWithConsent(Activity.RESULT_OK, projection.consent());
        ScreenCaptureService service = serviceHost.connect();
        // The service runs in the foreground under the default notification id, and the
        // orientation is back to portrait once consent was given.
        assertEquals(ServiceNotification.DEFAULT_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The reader hands its images to the capture thread, not to the main thread.
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "_screenCapture"), "_imageReader");
        assertNotSame(android.os.Looper.getMainLooper(), ReflectionHelpers.<Handler>getField(reader, "mListenerHandler").getLooper());

        // Robolectric's bitmap reads the RGBA bytes as whole ints, swapping red and blue, so the
        // picture's colour has both alike.
        ScreenHost.show(Color.rgb(200, 40, 200), 1000);
        // The 1920×1080 screen arrives halved to 960×540 with its pixel colour kept; the second
        // argument of show is the frame's time.
        ScreenFrame frame = lastFrame();
        assertEquals(960, frame.getWidth());
        assertEquals(540, frame.getFrame().getHeight());
        assertEquals(Color.rgb(200, 40, 200), frame.getFrame().getPixel(5, 5));
    }

    @Test
    public void framesCloserThanFrameTimeInOneSecondAreDropped() {
        startWithConsent(Activity.RESULT_OK, projection.consent());
        serviceHost.connect();
        // Five frames at these times give four onScreenFrame calls, so exactly one is dropped.
        long[] times = {1000, 1030, 1070, 1990, 2001};
        for (long time : times) {
            ScreenHost.show(Color.BLUE, time);
        }
        assertEquals(4, calls("onScreenFrame").size());
    }

    @Test
    public void deniedCaptureReportsAndRestoresOrientation() {
        startWithConsent(Activity.RESULT_CANCELED, null);
        // Denied consent reports USER_DENIED, binds no service and restores portrait.
        assertEquals(ScreenCaptureStopReason.USER_DENIED, calls("onScreenCaptureStopped").get(0)[0]);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void stopReleasesDisplayAndReportsStopped() {
        startWithConsent(Activity.RESULT_OK, projection.consent());
        serviceHost.connect();
        ReflectionHelpers.callInstanceMethod(activity, "stopScreenCapture");
        // Work posted by the stop runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Stopping stops the projection, clears the virtual display's token, reports STOPPED,
        // unbinds the service once and closes the reader.
        assertTrue(projection.isStopped());
        assertNull(ScreenHost.display().getToken());
        assertEquals(ScreenCaptureStopReason.STOPPED, calls("onScreenCaptureStopped").get(0)[0]);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(ScreenHost.readerOpen());
    }

    @Test
    public void contentResizeGivesFramesOfTheNewSize() throws Exception {
        startWithConsent(Activity.RESULT_OK, projection.consent());
        serviceHost.connect();
        // The content shrinks to 700×500, and frames follow at that size rather than being halved.
        projection.resizeContent(700, 500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Surface resized = ScreenHost.display().getSurface();
        ScreenHost.show(Color.GREEN, 1000);
        assertEquals(700, lastFrame().getWidth());
        // The bitmap is 704 wide while the frame reports 700, so the frame's own width, not the
        // bitmap's, gives the picture width.
        assertEquals(704, lastFrame().getFrame().getWidth());
        assertEquals(500, lastFrame().getFrame().getHeight());

        // A resize to the size already in use keeps the same surface.
        projection.resizeContent(700, 500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(resized, ScreenHost.display().getSurface());
    }

    @Test
    public void otherActivityResultsDoNotStartCapture() {
        // Neither result is taken as a capture answer, so no stop is reported. 4097 is the code
        // the activity uses for its permission request, and here it is logged as an unknown
        // request code.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 4095),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 4097),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        assertTrue(calls("onScreenCaptureStopped").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TorvevanActivity").stream()
                .anyMatch(log -> log.msg.equals("unknown request code: 4097")));
    }
}
