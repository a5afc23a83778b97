/*
 * Stand-in for the system's service binding: Robolectric connects nothing to a bindService call
 * unless told. serve() creates the real service and hands its binder to every
 * bindService(new Intent(app, cls)) of the app, as the system would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ServiceHost {
    /** Creates and binds the service; returns the running instance. */
    public static <T extends Service> T serve(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
        return service;
    }
}
