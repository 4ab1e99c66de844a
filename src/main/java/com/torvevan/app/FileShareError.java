/*
 * Failure categories carried by FileShareException; declaration order fixes each ordinal.
 */
package com.torvevan.app;

public enum FileShareError {
    GENERIC,
    INSUFFICIENT_STORAGE,
    FILE_LIMIT_EXCEEDED
}
