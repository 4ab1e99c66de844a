package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's part in binding one of the app's services, which Robolectric leaves
 * to the run: the service's own binder is offered for its component before the app binds, and
 * connect() creates the service and delivers the connection, as BIND_AUTO_CREATE does.
 */
public final class ServiceHost<T extends Service> {
    private final ServiceController<T> controller;

    public ServiceHost(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
    }

    /** Creates the service the app asked to bind and hands it the connection. */
    public T connect() {
        controller.create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
