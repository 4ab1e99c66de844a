package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.Robolectric;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks:
 * only what FileShare reaches through the ContentResolver. It keeps each row (display name,
 * relative path, MIME type, pending flag) and its bytes in a file. Collection queries take a
 * selection of "column=?" terms joined by AND, and leave pending rows out, as MediaStore does.
 */
public class MediaStoreHost extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** Registers the stand-in for the "media" authority, the host's part. */
    public static MediaStoreHost register() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows, pending ones included, as the provider keeps them. */
    public synchronized List<ContentValues> rows() {
        return new ArrayList<>(rows.values());
    }

    private File bytesOf(long id) {
        return new File(getContext().getDir("mediastore", 0), Long.toString(id));
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private synchronized List<Long> matching(Uri uri, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        if (isItem(uri)) {
            long id = ContentUris.parseId(uri);
            if (rows.containsKey(id)) {
                ids.add(id);
            }
            return ids;
        }
        String[] terms = selection == null ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            boolean matches = !Objects.equals(row.getValue().getAsInteger(MediaStore.MediaColumns.IS_PENDING), 1);
            for (int i = 0; i < terms.length && matches; i++) {
                String column = terms[i].replace("=?", "").trim();
                matches = Objects.equals(row.getValue().getAsString(column), args[i]);
            }
            if (matches) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        // Only _ID is added to the caller's values, whereas MediaStore also fills in columns such
        // as the date added.
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection, which MediaStore answers with every column, fails here at
        // projection.length.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : matching(uri, selection, args)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = OpenableColumns.SIZE.equals(projection[i])
                        ? bytesOf(id).length() : rows.get(id).get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Long> ids = matching(uri, selection, args);
        for (long id : ids) {
            rows.get(id).putAll(values);
        }
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Long> ids = matching(uri, selection, args);
        for (long id : ids) {
            rows.remove(id);
            bytesOf(id).delete();
        }
        return ids.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Long> ids = isItem(uri) ? matching(uri, null, null) : List.of();
        return ids.isEmpty() ? null : rows.get(ids.get(0)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matching(uri, null, null).isEmpty()) {
            throw new FileNotFoundException("no such item: " + uri);
        }
        return ParcelFileDescriptor.open(bytesOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
