package stubs;

import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the screen that a media projection records, which Robolectric cannot draw. show()
 * posts one frame of a known picture, a solid colour, into the surface of the newest virtual
 * display, and each image that a reader acquires from it gets its pixel plane: RGBA rows, four
 * bytes a pixel, each row padded to a multiple of 64 pixels as hardware buffers are, and the
 * frame's timestamp. Robolectric's ImageReader gives an image no plane of its own.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ScreenHost extends ShadowImageReader.ShadowSurfaceImage {
    private static volatile VirtualDisplay display;
    private static volatile int color;
    private static volatile long timestampNanos;

    private Image.Plane[] planes;

    /** The virtual display that the screen is recorded into, or null. */
    public static VirtualDisplay display() {
        return display;
    }

    // Robolectric's reader behind the display's surface.
    private static ShadowImageReader reader() {
        return ReflectionHelpers.getField(display.getSurface(), "this$0");
    }

    /** Whether the reader that the display draws into is still open. */
    public static boolean readerOpen() {
        return ReflectionHelpers.<AtomicBoolean>getField(reader(), "readerValid").get();
    }

    /** Shows one frame of that colour at that time, and waits until the reader has handled it. */
    public static void show(int argb, long timestampMillis) {
        color = argb;
        timestampNanos = timestampMillis * 1_000_000L;
        Surface surface = display.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(argb);
        surface.unlockCanvasAndPost(canvas);
        ImageReader reader = ReflectionHelpers.getField(reader(), "imageReader");
        Handler handler = ReflectionHelpers.getField(reader, "mListenerHandler");
        if (handler != null) {
            shadowOf(handler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void setTimeStamp(long count) {
        super.setTimeStamp(timestampNanos);
        int width = getWidth();
        int rowStride = (width + 63) / 64 * 64 * 4;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * getHeight()).order(ByteOrder.nativeOrder());
        while (pixels.hasRemaining()) {
            pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        }
        pixels.rewind();
        planes = new Image.Plane[] {new Plane(rowStride, pixels)};
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        return planes;
    }

    private static class Plane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        Plane(int rowStride, ByteBuffer buffer) {
            this.rowStride = rowStride;
            this.buffer = buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 4;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** Keeps the newest virtual display, whose surface the screen is drawn into. */
    @Implements(VirtualDisplay.class)
    public static class ShadowRecordedDisplay {
        @RealObject
        private VirtualDisplay realDisplay;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display shown,
                IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, realDisplay,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, shown),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            display = realDisplay;
        }
    }
}
