/*
 * Turns a granted MediaProjection into a throttled stream of downscaled RGBA bitmaps for native
 * code. start() creates a capture thread, registers projection and orientation callbacks, and
 * points a virtual display at an ImageReader whose listener runs on that thread. The listener
 * keeps at most about 15 frames per second, copies each kept image into a Bitmap and posts it to a
 * main-looper handler, which passes it to NativeFunctions.onScreenFrame. Rotation or content-size
 * changes swap in a new ImageReader and resize the display. stop() only asks the projection to
 * stop; teardown happens in the projection's onStop callback.
 */
package com.torvevan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import androidx.annotation.NonNull;
import androidx.window.layout.WindowMetricsCalculator;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Uses a {@link MediaProjection} instance to establish a best-effort frame screen capture pipeline
 * and control the frame rate and resolution of the captured content. When finished, sends the
 * captured {@link ScreenFrame} instance to the main thread.
 */
public class ScreenCapture {
    private static final String TAG = ScreenCapture.class.getName();
    private static final String SCREENCAP_NAME = "screenCapture";
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Bounding box for the virtual display: a size exceeding it in either dimension is scaled down
     * to fit.
     */
    private static final Size MAX_SIZE = new Size(960, 960);
    /**
     * Images the reader can hold at once. Each must be closed before the reader can deliver more,
     * and acquireLatestImage needs room for at least two.
     */
    private static final int MAX_IMAGES = 2;
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * Reader and bitmap formats both use four bytes per pixel in the same byte order, so
     * copyPixelsFromBuffer can take the plane's bytes unchanged.
     */
    private static final int PIXEL_FORMAT = PixelFormat.RGBA_8888;

    /**
     * Frame consumer bound to one ImageReader. A fresh instance is made for every reader, so the
     * throttle state and the one-time error flag restart after each resize.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private boolean _errorLoggedOnce;
        /**
         * Set by close() from the projection callback and read on the capture thread, so a reader
         * that is being replaced or torn down stops producing bitmaps.
         */
        private volatile boolean _closed;
        /**
         * Second and millisecond of the last accepted frame, taken from image timestamps and
         * compared in skipFrame.
         */
        private long _currentTimestampSeconds;
        private long _currentTimestampMs;
        private static final int MAX_FPS = 15;
        private static final int FRAME_TIME_MS = 1000 / MAX_FPS; // every 66 ms, process a frame.

        public void close() {
            _closed = true;
        }

        @Override
        public void onImageAvailable(final ImageReader reader) {
            if(reader == null || _closed) {
                return;
            }

            // acquireLatestImage drops older queued images and returns the newest.
            // Try-with-resources closes it on every path, so the reader's two slots never stay
            // full.
            try(Image image = reader.acquireLatestImage()) {
                if(image == null) {
                    Log.e(TAG, "captured image is null.");
                    return;
                }

                if(skipFrame(image.getTimestamp())) {
                    return;
                }

                // A null frame means the image had no planes, so nothing is sent.
                final ScreenFrame screenFrame = toScreenFrame(image);
                if(screenFrame == null) {
                    return;
                }

                // The frame is handed to the main-looper handler, and this thread keeps no
                // reference to it.
                final Message msg = _mainThreadHandler.obtainMessage();
                msg.obj = screenFrame;
                _mainThreadHandler.sendMessage(msg);
            } catch (Exception e) {
                // Only the first failure per listener is logged, so an error repeating on every
                // frame doesn't flood the log.
                if(!_errorLoggedOnce) {
                    _errorLoggedOnce = true;
                    Log.e(TAG, "processing captured image failed", e);
                }
            }
        }

        /**
         * Throttles by image timestamp in nanoseconds. Within one whole second, a frame is kept
         * only if FRAME_TIME_MS (1000 / 15 = 66) has passed since the last kept frame, and the
         * first frame of a new second is always kept. Example: keep 1000 ms, skip 1030 (30 < 66),
         * keep 1070; after 1990, 2010 is kept because the second changed.
         */
        boolean skipFrame(long timestamp) {
            final long currentTimeMs = timestamp / 1000000; // convert ns to ms.
            final long currentTimeSeconds = currentTimeMs / 1000; // convert ms to seconds.

            if(_currentTimestampSeconds != currentTimeSeconds) {
                _currentTimestampSeconds = currentTimeSeconds;
            } else {
                long timeDiff = currentTimeMs - _currentTimestampMs;
                if(timeDiff < FRAME_TIME_MS) {
                    return true;
                }
            }

            // Only kept frames move the reference time, so skipped frames never delay the next
            // acceptance.
            _currentTimestampMs = currentTimeMs;
            return false;
        }
    }

    /**
     * Invoked on the looper of the thread that called start(), since it is registered with a null
     * handler.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onCapturedContentResize(int width, int height) {
            final Size contentSize = new Size(width, height);
            // Repeated reports of the same size are ignored, so no reader is recreated needlessly.
            if(_currentContentSize.equals(contentSize)) {
                return;
            }

            // Stop processing frames of the current reader
            _imageAvailableListener.close();

            // The size is stored before downscaling, so later reports are compared with what the
            // system reported, not with the scaled display size.
            _currentContentSize = contentSize;
            resizeVirtualDisplay(contentSize);
        }

        @Override
        public void onStop() {
            Log.i(TAG, "media projection stopped.");

            // Orientation events are disabled first, so no rotation-driven resize touches the
            // display released next.
            if (_orientationChangeCallback != null) {
                _orientationChangeCallback.disable();
            }

            if (_virtualDisplay != null) {
                _virtualDisplay.release();
                _virtualDisplay = null;
            }

            if (_imageAvailableListener != null) {
                _imageAvailableListener.close();
            }

            if (_imageReader != null) {
                _imageReader.close();
                _imageReader = null;
            }

            // The looper quits through a posted task, so earlier queued work such as old-reader
            // closes runs first.
            _captureThreadHandler.post(() -> {
                final Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quitSafely();
                }
            });

            // Clearing the handler turns a later stop() into a no-op.
            _captureThread = null;
            _captureThreadHandler = null;
            _mediaProjection.unregisterCallback(this);
            NativeFunctions.onScreenCaptureStopped(NativeFunctions.ScreenCaptureStopReason.STOPPED);
        }
    }

    /**
     * Ignores the degree value and compares the display rotation, so work happens only when the
     * rotation constant actually changes.
     */
    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            final int rotation = _display.getRotation();
            if (_rotation != rotation) {
                _rotation = rotation;
                Log.i(TAG, "rotation changed to " + _rotation);
                // Below API 34 the virtual display is resized to the new window size on rotation.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // computeMaximumWindowSize reads the just-updated _rotation to decide whether
                    // to swap width and height.
                    final Size size = computeMaximumWindowSize();
                    resizeVirtualDisplay(size);
                }
            }
        }
    }

    /**
     * Holds whether the package manager reports the system feature checked in the constructor; it
     * inverts the orientation test in adjustOrientationIfNecessary.
     */
    private final boolean _chromiumOS;
    private final MediaProjection _mediaProjection;
    private final Display _display;
    private final Context _context;
    private final Handler _mainThreadHandler;
    /**
     * Set by start() and cleared by onStop; stop() uses its presence to tell whether a capture is
     * running.
     */
    private Handler _captureThreadHandler;
    private Thread _captureThread;
    private volatile int _rotation;
    /**
     * Read once in start() and reused for every create and resize.
     */
    private int _density;
    /**
     * Replaced on each create or resize together with _imageAvailableListener; the previous reader
     * is closed on the capture thread.
     */
    private ImageReader _imageReader;
    private VirtualDisplay _virtualDisplay;
    private OrientationChangeCallback _orientationChangeCallback;
    private ImageAvailableListener _imageAvailableListener;
    /**
     * Last reported content size before downscaling, used to ignore duplicate resize reports.
     */
    private volatile Size _currentContentSize = new Size(0, 0);

    public ScreenCapture(final MediaProjection mediaProjection, final Display display, final Context context) {
        _mediaProjection = mediaProjection;
        _display = display;
        _context = context;
        // Runs on the main looper, where each message's ScreenFrame goes to native code. A failing
        // native call is only logged, so later frames still get through.
        _mainThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final ScreenFrame screenFrame = (ScreenFrame) msg.obj;
                if(screenFrame != null) {
                    try {
                        NativeFunctions.onScreenFrame(screenFrame);
                    } catch (Exception e) {
                        Log.w(TAG, "failed to make the native call onScreenFrame.");
                        e.printStackTrace();
                    }
                }
            }
        };

        _chromiumOS = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Creates a {@link ScreenFrame} instance from the captured {@link Image}.
     *
     * @param image the captured image
     * @return a new {@link ScreenFrame} instance
     */
    private static ScreenFrame toScreenFrame(final Image image) {
        // An image without planes yields null and is dropped by the listener.
        final Image.Plane[] planes = image.getPlanes();
        if(planes.length == 0) {
            Log.w(TAG, "couldn't get image planes");
            return null;
        }

        final ByteBuffer buffer = planes[0].getBuffer();
        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        // Rows may be padded, so the bitmap is as wide as a whole row. Example: width 540, row
        // stride 2176 bytes and pixel stride 4 give a 544-pixel-wide bitmap that
        // copyPixelsFromBuffer fills row for row.
        final int bitmapWidth = rowStride / pixelStride; // bitmap width accounts for the row padding.
        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, image.getHeight(), BITMAP_CONFIG);

        bitmap.copyPixelsFromBuffer(buffer);

        // The image's own width travels with the padded bitmap, so columns past it can be told
        // apart.
        return new ScreenFrame(bitmap, image.getWidth());
    }

    public void start() {
        Log.i(TAG, "starting media projection.");

        // getLooper waits until the thread's looper runs, so the handler is set before a reader or
        // stop() uses it.
        final HandlerThread captureThread = new HandlerThread(SCREENCAP_NAME);
        captureThread.start();
        _captureThread = captureThread;
        _captureThreadHandler = new Handler(captureThread.getLooper());

        // Rotation and density must be set before computeMaximumWindowSize and
        // createVirtualDisplay, which read them.
        _rotation = _display.getRotation();
        _density = _context.getResources().getDisplayMetrics().densityDpi;

        // Registered before the virtual display is created, because from API 34 on
        // createVirtualDisplay throws if no callback is registered.
        _mediaProjection.registerCallback(new MediaProjectionCallback(), null);

        _orientationChangeCallback = new OrientationChangeCallback(_context);
        // Without orientation detection, rotation never triggers a resize below API 34.
        if (_orientationChangeCallback.canDetectOrientation()) {
            _orientationChangeCallback.enable();
        }

        _currentContentSize = computeMaximumWindowSize();
        createVirtualDisplay(_currentContentSize);
    }

    /**
     * Only requests the stop; cleanup and the native STOPPED notice come from
     * MediaProjectionCallback.onStop. Before start() or after teardown, the handler is null and
     * nothing happens.
     */
    public void stop() {
        if(_captureThreadHandler != null) {
            Log.i(TAG, "stopping media projection. " + _captureThread.getState());
            if(_mediaProjection != null) {
                _mediaProjection.stop();
            }
        }
    }

    /**
     * Creates a virtual display instance.
     *
     * @param size content size
     */
    private void createVirtualDisplay(final Size size) {
        // Reader and display share the downscaled size, and the display renders into the reader's
        // surface.
        final Size downscaledSize = downscaleIfNecessary(size);
        _imageReader = newImageReader(downscaledSize);
        _virtualDisplay = _mediaProjection.createVirtualDisplay(
                SCREENCAP_NAME, downscaledSize.width, downscaledSize.height,
                _density, VIRTUAL_DISPLAY_FLAGS,
                _imageReader.getSurface(), null, _captureThreadHandler);
    }

    /**
     * Resizes the existing virtual display with the given {@link Size}.
     *
     * @param size new size of the virtual display
     */
    private void resizeVirtualDisplay(final Size size) {
        final Size downscaledSize = downscaleIfNecessary(size);
        // The old reader is kept so it can be closed after the display has switched to the new
        // surface.
        final ImageReader oldReader = _imageReader;
        try {
            _imageReader = newImageReader(downscaledSize);
            _virtualDisplay.resize(downscaledSize.width, downscaledSize.height, _density);
            _virtualDisplay.setSurface(_imageReader.getSurface()); // the new surface is set after the resize.
        } finally {
            // Closing is posted to the capture thread, where the old reader's listener also runs,
            // so it can't cut into a callback in progress. The finally block makes this happen
            // even if the resize throws.
            _captureThreadHandler.post(oldReader::close);
        }
    }

    private ImageReader newImageReader(final Size size) {
        final ImageReader reader = ImageReader.newInstance(size.width, size.height, PIXEL_FORMAT, MAX_IMAGES);
        // Each reader gets a new listener, which also replaces the field, so a later close()
        // reaches only the newest listener.
        reader.setOnImageAvailableListener(_imageAvailableListener = new ImageAvailableListener(), _captureThreadHandler);
        return reader;
    }

    /**
     * Computes the width and height of current window in pixels.
     *
     * @return size of the window
     */
    private Size computeMaximumWindowSize() {
        final Rect bounds =  WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(_context).getBounds();
        return adjustOrientationIfNecessary(bounds.width(), bounds.height());
    }

    /**
     * Swaps width and height if they don't match the current display rotation.
     *
     * @param width screen width
     * @param height screen height
     * @return adjusted screen sizes
     */
    private Size adjustOrientationIfNecessary(final int width, final int height) {
        // Rotations 0 and 180 (values 0 and 2) count as portrait. Example: rotation 1 with bounds
        // 1080x2340 is portrait content under a landscape rotation, so 2340x1080 is returned.
        // Square bounds are neither portrait nor landscape and take the swap, which changes
        // nothing.
        final boolean isPortraitRotation = _rotation % 2 == 0;
        final boolean isPortrait = height > width;
        final boolean isLandscape = width > height;
        final boolean normalSize = isPortraitRotation && isPortrait || !isPortraitRotation && isLandscape;
        // On the flagged system the expectation is inverted: a portrait rotation expects landscape
        // bounds.
        final boolean isOrientationCorrected = _chromiumOS ? isPortraitRotation && isLandscape || !isPortraitRotation && isPortrait : normalSize;

        if(isOrientationCorrected) {
            return new Size(width, height);
        } else {
            Log.i(TAG, "fixing width and height.");
            return new Size(height, width);
        }
    }

    /**
     * Downscales the given {@link Size} by keeping the aspect ratio to fit the {@link #MAX_SIZE}
     * if the original size is larger than the {@link #MAX_SIZE}, otherwise returns the original size.
     *
     * @param size original size
     * @return downscaled size
     */
    private Size downscaleIfNecessary(final Size size) {
        // A size is scaled if either side exceeds 960; 960x960 and smaller pass unchanged.
        if(!size.isLargerThan(MAX_SIZE)) {
            return size;
        }

        // downscale the original size while keeping the aspect ratio.
        final double scale = Math.min((double) MAX_SIZE.width / size.width, (double) MAX_SIZE.height / size.height);
        final int newWidth = (int) (size.width * scale);
        final int newHeight = (int) (size.height * scale);
        return new Size(newWidth & ~1, newHeight & ~1); // make the width and height even.
    }

    private static class Size {
        final int width;
        final int height;

        Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * True when either side exceeds, not only when both do.
         */
        public boolean isLargerThan(final Size size) {
            return this.width > size.width || this.height > size.height;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }

            if(!(o instanceof Size)) {
                return false;
            }

            final Size size = (Size) o;
            return width == size.width && height == size.height;
        }

        @Override
        public int hashCode() {
            return Objects.hash(width, height);
        }

        @NonNull
        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
