// Stand-in for the platform type: calls another application's service, kd.<cloud>.<app>.mservice.<Service>Impl,
// in this process by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = service.length() > 1 && service.charAt(0) == 'I' && Character.isUpperCase(service.charAt(1))
                ? service.substring(1) : service;
        String className = "kd." + cloud + "." + app + ".mservice." + name + "Impl";
        try {
            Class<?> type = Class.forName(className);
            Object target = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalStateException("no method " + method + " on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + className + " not available", e);
        }
    }
}
