package stubs;

import com.torvevan.polaris.PolarisUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native polaris utilities: records the insets that reach the Qt side. */
@Implements(PolarisUtils.class)
public class ShadowPolarisUtils {
    @Implementation
    protected static void notifyQtAboutInsets(int left, int top, int right, int bottom) {
        ShadowNativeFunctions.record("notifyQtAboutInsets", left, top, right, bottom);
    }
}
