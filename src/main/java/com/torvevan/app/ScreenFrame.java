package com.torvevan.app;

import android.graphics.Bitmap;

/**
 * The bitmap may be wider than width because of row padding; only the first width columns hold
 * screen pixels.
 */
public class ScreenFrame {
    private final Bitmap bitmap;
    private final int width;

    public ScreenFrame(final Bitmap bitmap, final int width) {
        this.bitmap = bitmap;
        this.width = width;
    }

    public Bitmap getFrame() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }
}
