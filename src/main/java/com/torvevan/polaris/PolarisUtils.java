package com.torvevan.polaris;

/**
 * JNI bridge to the polaris utilities of the native Qt side.
 */
public class PolarisUtils {
    /**
     * Implemented in native code; the insets arrive in density-independent pixels.
     */
    public static native void notifyQtAboutInsets(int left, int top, int right, int bottom);
}
