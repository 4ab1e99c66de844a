package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torvevan.app.TorvevanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start: what the app's Qt/C++ library and Android do when the app is opened. It
 * launches TorvevanActivity from the manifest's launcher intent (a link given as -Dlink becomes
 * the VIEW intent that launched it), then does the native runtime's part at start, calling
 * onNativeRuntimeLoaded, and no more. The lines printed show what reached the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class TorvevanRunner {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
        }
        System.out.println("host: launching " + intent);
        TorvevanActivity activity = Robolectric.buildActivity(TorvevanActivity.class, intent)
                .setup().get();
        System.out.println("host: native runtime loaded");
        activity.onNativeRuntimeLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("host: started " + activity.getComponentName().flattenToShortString());
    }
}
