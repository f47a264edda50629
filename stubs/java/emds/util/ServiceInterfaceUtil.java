// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;

import java.util.List;

/** Creates and prepares the service interfaces of channels in a scenario. */
public class ServiceInterfaceUtil {
    private final ProcessScenario scenario;

    public ServiceInterfaceUtil(ProcessScenario scenario) {
        this.scenario = scenario;
    }

    public Reference<ServiceInterface> createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern,
            String name, boolean transactional, Object description) {
        ServiceInterface serviceInterface = new ServiceInterface();
        serviceInterface.setName(name);
        Reference<ServiceInterface> reference = scenario.add(serviceInterface);
        channel.setDefaultOperation(reference);
        return reference;
    }

    public void prepareInterface(Reference<ServiceInterface> operation, List<Parameter> parameters) {
        scenario.load(operation).setParameters(parameters);
    }
}
