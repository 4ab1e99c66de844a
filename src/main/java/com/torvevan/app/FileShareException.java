/*
 * An IOException that also carries a FileShareError category, which callers read back as a plain
 * integer.
 */
package com.torvevan.app;

import java.io.IOException;

public class FileShareException extends IOException {
    private final FileShareError error;

    public FileShareException(FileShareError error, String message) {
        super(message);
        this.error = error;
    }

    public FileShareException(FileShareError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /**
     * The category is returned as its declaration index: GENERIC 0, INSUFFICIENT_STORAGE 1,
     * FILE_LIMIT_EXCEEDED 2. Reordering the enum changes these numbers.
     */
    public int getErrorOrdinal() {
        return error.ordinal();
    }
}
