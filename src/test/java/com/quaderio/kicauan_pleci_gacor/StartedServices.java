package com.quaderio.kicauan_pleci_gacor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers the intents that the app passed to startService, as Android would: one instance of
 * each service class, created on its first intent, gets every intent for that class.
 */
final class StartedServices {
    private final Application app;
    /**
     * Keyed by class name, the same name that a started intent's component carries.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and incremented before use, so the first start id is 1.
     */
    private int startId;

    StartedServices(Application app) {
        this.app = app;
    }

    /**
     * Creates the service and hands its binder to whoever binds to it, as Android does for a
     * bound service; the started intents for its class go to the same instance.
     */
    <T extends Service> T bind(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        // Registered here, so deliver() sends started intents to this bound instance instead of
        // creating a second one.
        running.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /** Starts every service intent sent so far; returns how many there were. */
    int deliver() {
        int count = 0;
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started intent must name its component explicitly; an implicit one has no
            // component and throws here.
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(className);
            if(controller == null) {
                try {
                    // Built with the first intent for its class; later intents reuse this
                    // instance.
                    controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
                } catch(ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(className, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
            count++;
        }
        return count;
    }

    /** Destroys every service started here, and the extra ones given. */
    void destroyAll(ServiceController<?>... others) {
        for(ServiceController<?> controller : running.values()) controller.destroy();
        for(ServiceController<?> controller : others) controller.destroy();
        // Cleared, so a later deliver() creates fresh instances.
        running.clear();
    }
}
