/*
 * Declares the static JNI entry points shared with native code. Getters return user-facing text
 * for file errors and for the service notification. Callbacks report web launches, file picker
 * results, communication device changes, screen capture frames and stops, the back key and
 * background restriction to the native side.
 */
package com.torvevan.app;

public class NativeFunctions {
    public static native String getNoAppForFileMessage();
    public static native String getFileNotFoundMessage();
    public static native String getFileOpenErrorMessage();
    public static native void onWebLaunchReceived(String link);
    public static native void onFilePickerResult(String[] files, int requestCode);
    public static native void onCommunicationDeviceChanged(CommunicationDeviceType deviceType);
    public static native void onCommunicationDeviceListUpdate(CommunicationDeviceType[] deviceTypes);
    public static native void onScreenCaptureStopped(ScreenCaptureStopReason reason);
    public static native void onScreenFrame(ScreenFrame screenFrame);
    public static native void onBackKeyReleased();
    public static native void onBackgroundRestricted();
    public static native String getServiceContentTitle();
    public static native String getServiceContentText();

    /**
     * Reported as USER_DENIED when the permission result isn't RESULT_OK, STOPPED when the
     * projection or service connection ends, and INTERNAL_ERROR when requesting or starting
     * capture throws.
     */
    public enum ScreenCaptureStopReason {
        USER_DENIED,
        STOPPED,
        INTERNAL_ERROR
    }
}
