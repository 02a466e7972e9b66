/*
 * Stand-in for the host platform's service dispatcher: calls the public method of the given name
 * on the object registered under cloudId/appId/serviceName, in this process. The AI platform's
 * services (cloud ai, app gai), which a real host reaches remotely, are the stand-ins in ai.gai.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ai.gai.GaiPromptService;
import ai.gai.GaiService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("ai", "gai", "GaiPromptService", new GaiPromptService());
        register("ai", "gai", "GaiService", new GaiService());
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service registered: " + cloudId + "/" + appId + "/" + serviceName);
        }
        Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == params.length)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no method " + methodName + " on " + serviceName));
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
