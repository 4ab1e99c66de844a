package stubs;

import com.torvevan.app.CommunicationDeviceType;
import com.torvevan.app.NativeFunctions;
import com.torvevan.app.NativeFunctions.ScreenCaptureStopReason;
import com.torvevan.app.ScreenFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's Qt/C++ library, the host that implements NativeFunctions' native
 * methods. The get* methods answer with the native side's display texts; every other call is
 * recorded with its arguments and printed as one line, so a run or a test reads what reached the
 * native side.
 */
@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {
    public static final String NO_APP_FOR_FILE = "No app can open this file";
    public static final String FILE_NOT_FOUND = "File not found";
    public static final String FILE_OPEN_ERROR = "The file could not be opened";

    private static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    /** Records a call that reached the native side: its name, then its arguments. */
    public static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        String text = Arrays.deepToString(args);
        System.out.println("native: " + name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    /** The arguments of each recorded call of that name, oldest first. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    found.add(Arrays.copyOfRange(call, 1, call.length));
                }
            }
        }
        return found;
    }

    /** Forgets the recorded calls; a test starts with this. */
    public static void reset() {
        calls.clear();
    }

    @Implementation
    protected static String getNoAppForFileMessage() {
        return NO_APP_FOR_FILE;
    }

    @Implementation
    protected static String getFileNotFoundMessage() {
        return FILE_NOT_FOUND;
    }

    @Implementation
    protected static String getFileOpenErrorMessage() {
        return FILE_OPEN_ERROR;
    }

    @Implementation
    protected static String getServiceContentTitle() {
        return "Torvevan call";
    }

    @Implementation
    protected static String getServiceContentText() {
        return "A call is in progress";
    }

    @Implementation
    protected static void onWebLaunchReceived(String link) {
        record("onWebLaunchReceived", link);
    }

    @Implementation
    protected static void onFilePickerResult(String[] files, int requestCode) {
        record("onFilePickerResult", files, requestCode);
    }

    @Implementation
    protected static void onCommunicationDeviceChanged(CommunicationDeviceType deviceType) {
        record("onCommunicationDeviceChanged", deviceType);
    }

    @Implementation
    protected static void onCommunicationDeviceListUpdate(CommunicationDeviceType[] deviceTypes) {
        record("onCommunicationDeviceListUpdate", (Object) deviceTypes);
    }

    @Implementation
    protected static void onScreenCaptureStopped(ScreenCaptureStopReason reason) {
        record("onScreenCaptureStopped", reason);
    }

    @Implementation
    protected static void onScreenFrame(ScreenFrame screenFrame) {
        record("onScreenFrame", screenFrame);
    }

    @Implementation
    protected static void onBackKeyReleased() {
        record("onBackKeyReleased");
    }

    @Implementation
    protected static void onBackgroundRestricted() {
        record("onBackgroundRestricted");
    }
}
