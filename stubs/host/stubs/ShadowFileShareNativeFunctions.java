/*
 * Each message here is a fixed text, not one from native code.
 */
package stubs;

import com.torvevan.app.FileShareNativeFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side's file-share messages: the same display texts as
 * ShadowNativeFunctions gives.
 */
@Implements(FileShareNativeFunctions.class)
public class ShadowFileShareNativeFunctions {
    @Implementation
    protected static String getNoAppForFileMessage() {
        return ShadowNativeFunctions.NO_APP_FOR_FILE;
    }

    @Implementation
    protected static String getFileNotFoundMessage() {
        return ShadowNativeFunctions.FILE_NOT_FOUND;
    }

    @Implementation
    protected static String getFileOpenErrorMessage() {
        return ShadowNativeFunctions.FILE_OPEN_ERROR;
    }
}
