// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.baseservices;

import java.util.HashMap;
import java.util.Map;

/** The host's registry of service instances, by name. */
public class ServiceRegistry {
    private static final Map<String, Object> services = new HashMap<String, Object>();

    public static void register(String name, Object service) {
        services.put(name, service);
    }

    public static Object getServiceInstance(String name, Class<?> serviceClass) {
        return serviceClass.cast(services.get(name));
    }
}
