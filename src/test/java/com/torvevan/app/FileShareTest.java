/*
 * Robolectric tests of FileShare, the helper the native side builds with the activity as its
 * context. The tests cover copying cache files into the Downloads collection, MIME types by
 * extension, failed copies, free-space checks, opening files through a delayed chooser with toasts
 * and fallbacks, opening the Downloads folder, and reading content URIs. setUp resets the
 * native-call shadow, clears FileProvider's cached roots, registers the media store host and
 * grants the three runtime permissions, and only then builds the activity, so each test starts
 * with a fresh provider and store. The helpers write cache files, build provider URIs for them,
 * advance the main looper before taking the next started activity, and make an intent resolvable.
 */
package com.torvevan.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaStoreHost;
import stubs.ShadowNativeFunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    private TorvevanActivity activity;
    private FileShare fileShare;
    private MediaStoreHost mediaStore;

    @Before
    public void setUp() {
        ShadowNativeFunctions.reset();
        // FileProvider keeps each authority's roots in a static cache, which would hold an
        // earlier test's data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Media store rows inserted during a test are read back through this host.
        mediaStore = MediaStoreHost.register();
        // Granted before the activity starts, because on launch the activity requests whichever of
        // these three are missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(TorvevanActivity.class).setup().get();
        // The native side creates it with the activity as its context.
        fileShare = new FileShare(activity);
    }

    private File cached(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Uri providerUri(File file) {
        // This must be the same authority FileShare uses, since the tests compare its URIs with
        // the ones built here.
        return FileProvider.getUriForFile(activity, "com.torvevan.app.qtprovider", file);
    }

    /**
     * Advances the main looper by the given time and then returns the next started activity, or
     * null if none. With openFile's 200 ms delay, 199 ms gives null and one more millisecond gives
     * the chooser.
     */
    private Intent startedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * Makes the intent resolvable by the package manager. Once checkActivities(true) is on,
     * starting this intent succeeds while starting an unresolvable one fails.
     */
    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void copyToDownloadsPublishesEntryAndDeletesCacheFile() throws Exception {
        File source = cached("notes.md", "# notes");
        Uri uri = fileShare.copyToDownloadsExact(source.getPath(), "notes.md");

        // The cache file is moved rather than copied: it is gone once the entry is published.
        assertFalse(source.exists());
        assertEquals("text/markdown", activity.getContentResolver().getType(uri));
        // IS_PENDING back at 0 shows the entry was finished and made visible.
        assertEquals(0, (int) mediaStore.rows().get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Download/", mediaStore.rows().get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals("# notes".getBytes(StandardCharsets.UTF_8),
                activity.getContentResolver().openInputStream(uri).readAllBytes());
        assertTrue(fileShare.fileExistsInDownloads("notes.md"));
        assertFalse(fileShare.fileExistsInDownloads("other.md"));
        // Empty and null names both give false rather than throwing.
        assertFalse(fileShare.fileExistsInDownloads(""));
        assertFalse(fileShare.fileExistsInDownloads(null));
    }

    @Test
    public void mimeTypeComesFromTheExtension() throws Exception {
        // The extension is matched regardless of case, and a name with no extension falls back to
        // application/octet-stream; c[0] is the assertion message, so a failure names its case.
        String[][] cases = {{"a.md", "text/markdown"}, {"a.PDF", "application/pdf"},
                {"README", "application/octet-stream"}};
        for (String[] c : cases) {
            Uri uri = fileShare.copyToDownloadsExact(cached(c[0], "x").getPath(), c[0]);
            assertEquals(c[0], c[1], activity.getContentResolver().getType(uri));
        }
    }

    @Test
    public void failedCopiesThrowGenericAndLeaveNoEntry() throws Exception {
        // A missing source fails with the GENERIC error ordinal.
        FileShareException missing = assertThrows(FileShareException.class,
                () -> fileShare.copyToDownloadsExact("/no/such/file.txt", "file.txt"));
        assertEquals(FileShareError.GENERIC.ordinal(), missing.getErrorOrdinal());

        // A folder exists but cannot be read as a file, so the copy itself fails.
        File folder = new File(activity.getCacheDir(), "folder.txt");
        assertTrue(folder.mkdir());
        FileShareException failed = assertThrows(FileShareException.class,
                () -> fileShare.copyToDownloadsExact(folder.getPath(), "folder.txt"));
        assertEquals(FileShareError.GENERIC.ordinal(), failed.getErrorOrdinal());
        // Neither failure leaves a media store row behind, and the folder used as a source is not
        // deleted.
        assertTrue(mediaStore.rows().isEmpty());
        assertTrue(folder.exists());
    }

    @Test
    public void storageCheckNeedsBytesPlusPercentFree() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The required size is 200 MiB, and registerStats takes block counts, so 220 MiB is
        // converted to blocks. With 220 MiB available out of 440 MiB the check passes, and with
        // one block less it throws INSUFFICIENT_STORAGE. These numbers fit a threshold of required
        // plus 10 percent of it, 200 + 20 = 220 MiB, met inclusively.
        long required = 200L * 1024 * 1024;
        int blocksFor220Mb = (int) (220L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(downloads, blocksFor220Mb * 2, blocksFor220Mb, blocksFor220Mb);
        assertTrue(fileShare.hasAvailableStorageForDownload(required, 10));

        ShadowStatFs.registerStats(downloads, blocksFor220Mb * 2, blocksFor220Mb - 1, blocksFor220Mb - 1);
        FileShareException short1 = assertThrows(FileShareException.class,
                () -> fileShare.hasAvailableStorageForDownload(required, 10));
        assertEquals(FileShareError.INSUFFICIENT_STORAGE.ordinal(), short1.getErrorOrdinal());
        // With nothing required the threshold is 0, so even the short stats pass.
        assertTrue(fileShare.hasAvailableStorageForDownload(0, 10));
    }

    @Test
    public void openFileStartsChooserAfterDelay() throws Exception {
        File file = cached("report.pdf", "%PDF");
        fileShare.openFile(file.getPath());
        // Nothing is started before 200 ms have passed.
        assertNull(startedAfter(199));

        Intent chooser = startedAfter(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent, which carries the provider URI both as its data and
        // in its ClipData, together with the read grant flag.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(providerUri(file), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ClipData clip = view.getClipData();
        assertEquals(providerUri(file), clip.getItemAt(0).getUri());
    }

    @Test
    public void openFileTakesTypeFromNameWhenProviderHasNone() {
        // The row has only a display name, so the resolver gives no MIME type and openFile must
        // take it from the .mp4 name.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        Uri uri = activity.getContentResolver().insert(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        fileShare.openFile(uri);
        Intent view = startedAfter(200).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void openFileWithoutFileOrAppShowsToasts() throws Exception {
        // An empty path shows the file-not-found toast; idling first runs the work posted to the
        // main looper.
        fileShare.openFile("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowNativeFunctions.FILE_NOT_FOUND, ShadowToast.getTextOfLatestToast());
        // A path to a file that does not exist starts nothing and shows a second toast.
        fileShare.openFile(new File(activity.getCacheDir(), "gone.pdf").getPath());
        assertNull(startedAfter(200));
        assertEquals(2, ShadowToast.shownToastCount());

        // From here on only resolvable intents can start, and VIEW_DOWNLOADS is the one made
        // resolvable.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent downloads = new Intent("android.intent.action.VIEW_DOWNLOADS");
        handle(downloads);
        // No app handles the .xyz file, so a toast is shown and the Downloads view is started
        // instead.
        fileShare.openFile(providerUri(cached("song.xyz", "x")));
        Intent started = startedAfter(200);
        assertEquals(ShadowNativeFunctions.NO_APP_FOR_FILE, ShadowToast.getTextOfLatestToast());
        assertEquals(downloads.getAction(), started.getAction());
    }

    @Test
    public void openDownloadsFolderFallsBackToDownloadsCollection() {
        // With activity checks off, the first choice, VIEW_DOWNLOADS with FLAG_ACTIVITY_NEW_TASK,
        // starts at once without idling the looper.
        fileShare.openDownloadsFolder();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once only the VIEW intent for the Downloads collection resolves, openDownloadsFolder
        // falls back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent collection = new Intent(Intent.ACTION_VIEW).setDataAndType(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), "vnd.android.cursor.dir/download");
        handle(collection);
        fileShare.openDownloadsFolder();
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(collection.getData(), started.getData());
    }

    @Test
    public void contentUriMetadataAndDescriptor() throws Exception {
        Uri uri = providerUri(cached("upload.txt", "hello"));
        // The metadata is JSON with the display name and the byte size, here 5 for "hello"; a file
        // URI gives null.
        assertEquals("{\"filename\":\"upload.txt\",\"size\":5}", fileShare.getContentUriMetadata(uri.toString()));
        assertNull(fileShare.getContentUriMetadata("file:///sdcard/upload.txt"));

        // The returned descriptor can be read through /proc/self/fd; a provider URI for a missing
        // file gives -1.
        int fd = fileShare.openContentUriFd(uri.toString());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Path.of("/proc/self/fd/" + fd)));
        assertEquals(-1, fileShare.openContentUriFd("content://com.torvevan.app.qtprovider/cache/none.txt"));
    }
}
