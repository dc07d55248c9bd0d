package kd.bos.service;

import java.util.Map;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.StoreScheduleManager;

/**
 * Stand-in of the host platform's service registry: the services the stand-in provides.
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(ScheduleManager.class, new StoreScheduleManager());

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("no service " + type.getName());
        }
        return service;
    }
}
