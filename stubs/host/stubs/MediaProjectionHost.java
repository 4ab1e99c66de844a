package stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's media projection service and its consent screen, which Robolectric
 * lacks. consent() is the consent screen's answer when the user grants: the data of a RESULT_OK
 * result, carrying this projection's binder, from which MediaProjectionManager.getMediaProjection
 * builds a MediaProjection. The projection keeps its callbacks, calls their onStop when it is
 * stopped and, when told to, their onCapturedContentResize.
 */
public class MediaProjectionHost extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    public Intent consent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The recorded content changes size, as when a shared window is resized. */
    public void resizeContent(int width, int height) throws RemoteException {
        for (IMediaProjectionCallback callback : callbacks) {
            callback.onCapturedContentResize(width, height);
        }
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : callbacks) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
