package ru.dortaro.taxi;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.DriverStandIn;

/** The driver service stand-in for the tests, once a run, and the app's statics put back. */
final class Stand {
    static DriverStandIn service;

    /**
     * Synchronized so that tests on parallel threads still build the service only once.
     */
    static synchronized DriverStandIn up() throws Exception {
        if (service == null) service = Device.service(0, Duration.ofMinutes(10));
        reset();
        Device.install(RuntimeEnvironment.getApplication());
        return service;
    }

    static void reset() throws Exception {
        set(MobileApi.class, null, "token", "");
        set(MobileApi.class, null, "poz", "");
        set(MobileApi.class, null, "refresh", "");
        set(Gnss.class, null, "instance", null);
        set(Updater.class, null, "askedVersion", 0);
        set(Updater.class, null, "pendingVersion", 0);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // Only fields declared by type itself are found, not inherited ones. A wrong name throws
        // NoSuchFieldException, and a null target works only for static fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
