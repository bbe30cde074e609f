package org.welririx.shipbox;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part of Android for the app under Robolectric: runs the main looper and the services the app starts or binds. */
public class Host {
    private static final Map<ServiceConnection, Service> s_served = new IdentityHashMap<ServiceConnection, Service>();
    private static int s_unbound = 0;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts a screen, runs the main looper until its main layout (the web view) is up, and runs its services. */
    public static <T extends Activity> ActivityController<T> start(final Class<T> screen) throws Exception {
        for (Service service : s_served.values()) { // what an earlier test left bound ends, as with its process
            service.onUnbind(null);
        }
        s_served.clear();
        s_unbound = 0;
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        await(() -> controller.get().findViewById(R.id.webview) != null);
        runServices();
        return controller;
    }

    /** Creates and starts each service asked for, hands bound ones' binders to their connections, and unbinds. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.util.List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        for (; s_unbound < unbound.size(); s_unbound++) {
            Service service = s_served.remove(unbound.get(s_unbound));
            if (service != null) {
                service.onUnbind(null);
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            IBinder binder = service.onBind(intent);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                if (binder != null && !s_served.containsKey(connection)) {
                    s_served.put(connection, service);
                    connection.onServiceConnected(intent.getComponent(), binder);
                }
            }
        }
        idle();
    }
}
