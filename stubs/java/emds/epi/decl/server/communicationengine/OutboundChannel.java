// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

import javax.xml.namespace.QName;

/** A channel that the host's server runs and calls. */
public interface OutboundChannel {
    void setName(QName name);

    void init(Channel channel) throws EpiBaseException;

    void reConfigure(Channel channel) throws EpiBaseException;

    void start() throws EpiBaseException;

    void stop() throws EpiBaseException;

    Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();
}
