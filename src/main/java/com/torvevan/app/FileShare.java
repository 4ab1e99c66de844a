package com.torvevan.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FileShare {
    private static final String TAG = "FileShare";
    /**
     * Size of the single buffer copyStream allocates per copy; 128 KiB means a 1 MiB file needs 8
     * read and write rounds.
     */
    private static final int COPY_BUFFER_BYTES = 128 * 1024;

    private final Context context;
    /**
     * Bound to the main looper so chooser launches and toasts run on the UI thread, whatever
     * thread calls the public methods.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final int MAX_DUPLICATE_ATTEMPTS = 10000;

    public FileShare(Context context) {
        this.context = context;
    }

    /**
     * Reports whether a file with exactly this name is present in Downloads, returning false at
     * once for null or empty names. On Android 10 and later it asks MediaStore, where a failed
     * query counts as present. Earlier versions check for the file in the public directory.
     */
    public boolean fileExistsInDownloads(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore stores RELATIVE_PATH with a trailing slash, so the value must be the
            // directory name plus "/" to match rows exactly.
            String expectedPath = Environment.DIRECTORY_DOWNLOADS + "/";
            return existsInDownloadsQ(context.getContentResolver(), fileName, expectedPath);
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) {
            return false;
        }
        File candidate = new File(downloads, fileName);
        return candidate.exists();
    }

    /**
     * Copies a cached file to Downloads under the exact given name and returns the new URI. That
     * is a MediaStore URI on Android 10 and later and a FileProvider URI before that.
     * FileShareExceptions from the helpers pass through unchanged, and any other exception is
     * logged and wrapped as GENERIC with the source path in the message.
     */
    public Uri copyToDownloadsExact(String cachedFilePath, String fileName) throws IOException {
        Uri fileUri = null;
        try {
            File sourceFile = new File(cachedFilePath);
            if (!sourceFile.exists()) {
                throw new FileShareException(FileShareError.GENERIC,
                    "Source file does not exist: " + cachedFilePath);
            }

            // The MIME type comes from the destination name, not the cache file, so "report.pdf"
            // gets application/pdf even if the cache file has no extension.
            String mimeType = getMimeType(fileName);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fileUri = copyToDownloadsExact_QPlus(sourceFile, fileName, mimeType);
            } else {
                fileUri = copyToDownloadsExact_Legacy(sourceFile, fileName, mimeType);
            }

            // Both branches either return a URI or throw, so the cache file is deleted only after
            // a successful copy; on any failure it stays where it was.
            if (fileUri != null) {
                boolean deleted = sourceFile.delete();
                if (!deleted) {
                    Log.w(TAG, "Failed to delete cache file: " + cachedFilePath);
                }
            }

            return fileUri;
        } catch (FileShareException e) {
            Log.e(TAG, "Failed to copy file to Downloads: " + cachedFilePath, e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy file to Downloads: " + cachedFilePath, e);
            throw new FileShareException(FileShareError.GENERIC,
                "Failed to copy file to Downloads: " + cachedFilePath, e);
        }
    }

    /**
     * Prefers the primary external volume and falls back to the combined external volume if
     * building that URI throws.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private Uri getDownloadsCollectionQ() {
        try {
            return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } catch (Exception ignored) {
            return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private boolean existsInDownloadsQ(ContentResolver resolver, String fileName, String expectedRelativePath) {
        Uri collection = getDownloadsCollectionQ();
        String[] projection = new String[] { MediaStore.MediaColumns._ID };
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
                MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        String[] args = new String[] { fileName, expectedRelativePath };
        try (Cursor cursor = resolver.query(collection, projection, selection, args, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "existsInDownloadsQ query failed; assuming name exists", e);
            return true;
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private Uri copyToDownloadsExact_QPlus(File sourceFile, String actualName, String mimeType) throws IOException {
        String expectedRelativePath = Environment.DIRECTORY_DOWNLOADS + "/";
        return copyToMediaStoreDownloads(sourceFile, actualName, mimeType, expectedRelativePath);
    }

    /**
     * On older versions the target is a plain File in the public Downloads directory. Because the
     * output stream is opened with default options, an existing file of the same name is truncated
     * and overwritten.
     */
    private Uri copyToDownloadsExact_Legacy(File sourceFile, String actualName, String mimeType) throws IOException {
        File downloads = requireDownloadsDir();
        File target = new File(downloads, actualName);
        return copyToFileAndReturnUri(sourceFile, target, mimeType);
    }

    public void openDownloadsFolder() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            // NEW_TASK lets this start from a non-activity Context such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "ACTION_VIEW_DOWNLOADS not handled", e);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri downloadsUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(downloadsUri, "vnd.android.cursor.dir/download");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    try {
                        Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(downloadsUri, "vnd.android.cursor.dir/download");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException contentException) {
                        // Fallback: try file:// URI
                        Log.d(TAG, "content:// URI not supported on this device, trying file:// fallback");
                        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (downloads != null && downloads.exists()) {
                            Uri fileUri = Uri.fromFile(downloads);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, "vnd.android.document/directory");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            } catch (Exception fallbackException) {
                Log.e(TAG, "Error opening Downloads folder", fallbackException);
            }
        }
    }

    /**
     * Resolves a MIME type, then asks the user to pick a viewer through a chooser. A null URI only
     * shows the not-found toast. The type comes from the resolver, then from the file name's
     * extension, then application/octet-stream.
     */
    public void openFile(Uri fileUri) {
        if (fileUri == null) {
            Log.e(TAG, "openFile: fileUri is null");
            showFileNotFoundToast();
            return;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(fileUri);
            if (mimeType == null) {
                mimeType = getMimeTypeFallback(fileUri);
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
            }
            Log.d(TAG, "Opening file with MIME type: " + mimeType + ", Uri: " + fileUri);

            // Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK, so
            // both intents add it only in that case.
            boolean isActivity = context instanceof Activity;

            Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(fileUri, mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (!isActivity) {
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // ClipData carries the URI alongside the data field so the read grant can follow it
            // through the chooser to the app the user picks.
            viewIntent.setClipData(ClipData.newRawUri("file", fileUri));

            Intent chooserIntent = Intent.createChooser(viewIntent, null);
            if (!isActivity) {
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The chooser starts 200 ms later on the main thread, so exceptions from startActivity
            // are handled inside the runnable. The outer catch covers only building the intents.
            mainHandler.postDelayed(() -> {
                try {
                    context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException err) {
                    // When nothing can view this type, a toast explains it and the Downloads view
                    // opens, so the user can still reach the file.
                    Log.i(TAG, "No app found to open this file type, opening Downloads folder", err);
                    showNoAppFoundToastWithFallback();

                    openDownloadsFolder();
                } catch (Exception err) {
                    Log.e(TAG, "Error starting chooser", err);
                    showFileProviderErrorToast();
                }
            }, 200);
        } catch (Exception e) {
            Log.e(TAG, "Error preparing openFile", e);
            showFileProviderErrorToast();
        }
    }

    /**
     * Fallback for when resolver.getType(uri) returns null: get display name from ContentResolver
     * or last path segment from URI, then MIME type from its extension.
     */
    private String getMimeTypeFallback(Uri fileUri) {
        // Asks the provider for a display name first, since content URI paths often carry no file
        // name. For example, a path of /a/b/report.pdf would only be used if that query gives
        // nothing, yielding report.pdf.
        String displayName = null;
        try (Cursor cursor = context.getContentResolver().query(fileUri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception ignored) {
            // Provider may not support display name query
        }
        if (displayName == null) {
            String path = fileUri.getPath();
            if (path != null) {
                int lastSlash = path.lastIndexOf('/');
                displayName = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
            }
        }
        // An empty name, for example from a path ending in "/", gives null so openFile falls back
        // to application/octet-stream.
        if (displayName == null || displayName.isEmpty()) {
            return null;
        }
        return getMimeType(displayName);
    }

    public void openFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            Log.w(TAG, "openFile: empty path");
            showFileNotFoundToast();
            return;
        }

        // Handle content:// URIs directly
        if (path.startsWith("content://")) {
            openFile(Uri.parse(path));
            return;
        }

        // Handle file paths
        File file = new File(path);
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: " + path);
            showFileNotFoundToast();
            return;
        }

        try {
            String authority = context.getPackageName() + ".qtprovider";
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for that authority; that case shows the open-error toast.
            Uri fileUri = FileProvider.getUriForFile(context, authority, file);
            openFile(fileUri);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to create FileProvider Uri", e);
            showFileProviderErrorToast();
        }
    }

    /**
     * Holds the name and byte size read from a content URI; size stays 0 when the provider reports
     * none.
     */
    private static class ContentUriMetadata {
        String filename;
        long size;
    }

    /**
     * Query metadata from a content:// URI.
     * Returns metadata object with filename and size.
     */
    private ContentUriMetadata queryContentUriMetadata(String contentUri) {
        if (contentUri == null || !contentUri.startsWith("content://")) {
            Log.e(TAG, "Invalid content URI: " + contentUri);
            return null;
        }

        final Uri uri = Uri.parse(contentUri);
        final ContentResolver resolver = context.getContentResolver();

        String displayName = null;
        long fileSize = 0;

        // Query metadata from ContentResolver
        try (Cursor cursor = resolver.query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query content URI metadata: " + contentUri, e);
            return null;
        }

        // If we couldn't get the display name, generate a fallback
        String filename;
        // A missing or empty display name becomes "upload_" followed by the current epoch
        // milliseconds, so callers always get a non-empty name.
        if (displayName == null || displayName.isEmpty()) {
            filename = "upload_" + System.currentTimeMillis();
        } else {
            filename = displayName;
        }

        ContentUriMetadata metadata = new ContentUriMetadata();
        metadata.filename = filename;
        metadata.size = fileSize;

        return metadata;
    }

    /**
     * Get content URI metadata as a JSON string: {"filename":"...","size":123}
     */
    public String getContentUriMetadata(String contentUri) {
        ContentUriMetadata metadata = queryContentUriMetadata(contentUri);
        if (metadata == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("filename", metadata.filename);
            json.put("size", metadata.size);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create JSON response", e);
            return null;
        }
    }

    /**
     * Open a content:// URI and return a detached file descriptor.
     * Returns -1 on failure.
     * The caller takes ownership of the FD and must close it.
     */
    public int openContentUriFd(String contentUri) {
        Uri uri = Uri.parse(contentUri);
        ContentResolver resolver = context.getContentResolver();

        try {
            // Opened read-only; a null descriptor and any exception both map to -1, so callers
            // test for -1 rather than catching.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
            if (pfd == null) {
                return -1;
            }
            // Detach the FD so it is no longer owned by pfd
            return pfd.detachFd();
        } catch (Exception e) {
            Log.d(TAG, "openContentUriFd failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Copies until read returns -1 and writes only the bytes actually read, so a short final read
     * of 10 bytes writes just 10. Neither stream is closed here; the callers' try-with-resources
     * do that.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[COPY_BUFFER_BYTES];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the public Downloads directory, creating it if missing, and throws GENERIC when it
     * is unavailable or cannot be created.
     */
    private File requireDownloadsDir() throws FileShareException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) {
            throw new FileShareException(FileShareError.GENERIC, "Downloads directory is not available");
        }
        if (!downloads.exists() && !downloads.mkdirs()) {
            throw new FileShareException(FileShareError.GENERIC,
                "Failed to create Downloads directory: " + downloads.getAbsolutePath());
        }
        return downloads;
    }

    private Uri copyToFileAndReturnUri(File sourceFile, File targetFile, String mimeType) throws IOException {
        // Set only after both streams opened, so a failure to open the source or target never
        // deletes a file this call did not write.
        boolean targetOpened = false;
        try (InputStream in = Files.newInputStream(sourceFile.toPath());
             OutputStream out = Files.newOutputStream(targetFile.toPath())) {
            targetOpened = true;
            copyStream(in, out);
        } catch (IOException e) {
            // As with the MediaStore row, no partial file stays in Downloads.
            if (targetOpened) {
                targetFile.delete();
            }
            // The partial file is removed before the error is classified, so an out-of-space
            // failure is reported as INSUFFICIENT_STORAGE and anything else as GENERIC.
            if (isInsufficientStorageError(e)) {
                throw new FileShareException(FileShareError.INSUFFICIENT_STORAGE,
                    "Insufficient storage copying to Downloads", e);
            }
            throw new FileShareException(FileShareError.GENERIC, "Failed to copy file to Downloads", e);
        }

        // Asks the media scanner to index the new file with the given type; the null callback
        // means nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(
                context,
                new String[] { targetFile.getAbsolutePath() },
                new String[] { mimeType },
                null
        );

        String authority = context.getPackageName() + ".qtprovider";
        return FileProvider.getUriForFile(context, authority, targetFile);
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private Uri copyToMediaStoreDownloads(File sourceFile, String actualName, String mimeType, String expectedRelativePath) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = getDownloadsCollectionQ();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, actualName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, expectedRelativePath);
        // IS_PENDING 1 keeps the half-written entry hidden from other apps until the finally block
        // sets it to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri targetUri = resolver.insert(collection, values);
        if (targetUri == null) {
            throw new FileShareException(FileShareError.GENERIC,
                "Failed to create file in MediaStore Downloads");
        }
        // Publish the entry once the data is copied; otherwise remove it again
        boolean copied = false;
        try (InputStream in = Files.newInputStream(sourceFile.toPath());
             OutputStream out = resolver.openOutputStream(targetUri, "w")) {
            // A null output stream throws inside the try, so it also reaches the finally block and
            // removes the row.
            if (out == null) {
                throw new FileShareException(FileShareError.GENERIC,
                    "Failed to open output stream for: " + targetUri);
            }
            copyStream(in, out);
            copied = true;
        } catch (FileShareException e) {
            throw e;
        } catch (IOException e) {
            if (isInsufficientStorageError(e)) {
                throw new FileShareException(FileShareError.INSUFFICIENT_STORAGE,
                    "Insufficient storage copying to MediaStore Downloads", e);
            }
            throw new FileShareException(FileShareError.GENERIC,
                "Failed to copy file to MediaStore Downloads", e);
        } finally {
            if (copied) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(targetUri, done, null, null);
            } else {
                try {
                    resolver.delete(targetUri, null, null);
                } catch (Exception ignored) {}
            }
        }

        return targetUri;
    }

    /**
     * Returns null when there is no dot or the dot is last, as in "archive.". A name starting with
     * a dot still yields a type: ".bashrc" gives the extension bashrc.
     */
    private String getMimeType(String filename) {
        if (filename == null) return null;
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == filename.length() - 1) return null;

        // Lower-cased with a fixed locale so "Notes.MD" looks up "md" on every device language.
        String extension = filename.substring(dotIndex + 1).toLowerCase(Locale.US);

        // Try MimeTypeMap first
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }

        // Fallback for common file types not in MimeTypeMap
        switch (extension) {

            case "md":   return "text/markdown";
            case "csv":  return "text/csv";
            case "json": return "application/json";

            default:     return null;
        }
    }

    /**
     * Toasts must be shown on a looper thread, so each helper posts to the main handler and takes
     * its text from FileShareNativeFunctions.
     */
    private void showNoAppFoundToastWithFallback() {
        mainHandler.post(() -> {
            Toast.makeText(context, FileShareNativeFunctions.getNoAppForFileMessage(), Toast.LENGTH_LONG).show();
        });
    }

    private void showFileNotFoundToast() {
        mainHandler.post(() -> {
            Toast.makeText(context, FileShareNativeFunctions.getFileNotFoundMessage(), Toast.LENGTH_LONG).show();
        });
    }

    private void showFileProviderErrorToast() {
        mainHandler.post(() -> {
            Toast.makeText(context, FileShareNativeFunctions.getFileOpenErrorMessage(), Toast.LENGTH_LONG).show();
        });
    }

    // Storage Check

    public boolean hasAvailableStorageForDownload(long requiredBytes, int bufferPercent) throws FileShareException {
        if (requiredBytes <= 0) {
            return true;
        }

        long bufferBytes = (requiredBytes * bufferPercent) / 100;
        long totalRequiredBytes = requiredBytes + bufferBytes;

        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir == null) {
                throw new FileShareException(FileShareError.GENERIC, "Downloads directory not available");
            }

            StatFs stat = new StatFs(downloadsDir.getAbsolutePath());
            // getAvailableBytes counts only space usable by the app, not reserved blocks.
            long availableBytes = stat.getAvailableBytes();

            boolean sufficient = availableBytes >= totalRequiredBytes;


            if (!sufficient) {
                // Sizes are reported in MiB with one decimal, for example available=52.3 MB,
                // required=110.0 MB.
                String msg = String.format(Locale.US,
                    "Insufficient storage: available=%.1f MB, required=%.1f MB",
                    availableBytes / (1024.0 * 1024.0),
                    totalRequiredBytes / (1024.0 * 1024.0));
                Log.e(TAG, msg);
                throw new FileShareException(FileShareError.INSUFFICIENT_STORAGE, msg);
            }

            return true;
        } catch (FileShareException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed to check available storage", e);
            throw new FileShareException(FileShareError.GENERIC, "Failed to check available storage", e);
        }
    }

    /**
     * Returns true when the failure means the disk is full. It first walks the whole cause chain
     * for an ErrnoException with ENOSPC. Failing that, it matches a few known phrases in the
     * top-level message, compared in lower case, so a message such as "write failed: ENOSPC (No
     * space left on device)" matches either way.
     */
    private boolean isInsufficientStorageError(Exception e) {
        if (!(e instanceof IOException)) {
            return false;
        }

        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ErrnoException) {
                ErrnoException errno = (ErrnoException) cause;
                if (errno.errno == OsConstants.ENOSPC) {
                    return true;
                }
            }
            cause = cause.getCause();
        }

        String message = e.getMessage();
        if (message == null) {
            return false;
        }

        String lowerMessage = message.toLowerCase(Locale.US);
        return lowerMessage.contains("no space left") ||
               lowerMessage.contains("enospc") ||
               lowerMessage.contains("not enough space") ||
               lowerMessage.contains("insufficient space");
    }

}
