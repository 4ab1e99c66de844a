package stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's part of ParcelFileDescriptor.detachFd, which needs libcore's descriptor
 * ownership that the JVM lacks: it hands on the open descriptor's number, which the caller then
 * owns.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor detached;

    @Implementation
    protected int detachFd() {
        // Closed for this object, so neither it nor its finalizer closes the caller's descriptor.
        ReflectionHelpers.setField(detached, "mClosed", true);
        ReflectionHelpers.<CloseGuard>getField(detached, "mGuard").close();
        return getFd();
    }
}
