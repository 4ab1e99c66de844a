package com.torvevan.app;

/**
 * JNI bridge for the file-share messages.
 */
public class FileShareNativeFunctions {
    /**
     * Implemented in native code; the message texts come from there.
     */
    public static native String getNoAppForFileMessage();
    public static native String getFileNotFoundMessage();
    public static native String getFileOpenErrorMessage();
}
