/*
 * Channel configuration shared by LDAP channels. It holds a reference to the LDAP server entry and
 * an optional named credential reference. It reports both references to a scenario's reference
 * lists and copies them onto another configuration. `addConnectParameters` is an empty hook that
 * `LDAPChannel` calls after filling its JNDI environment, so subclasses can add or replace
 * entries.
 */
package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.impl.modell.AliasResolver;

import java.util.Hashtable;
import java.util.List;

public abstract class LDAPChannelConfig extends Channel {
    
    private Reference<LDAPData> serverReference;
    
    private NamedReference<Credential> userRef;

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // The server reference is added even when it is null.
        referenceList.add(serverReference);
        // The credential reference goes through `AliasResolver` instead of being added directly,
        // so what ends up in the list depends on that resolver.
        AliasResolver.resolveAlias(scenario, Credential.class, userRef, referenceList);
    }
    
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
        
        // Only the credential is reported as a named reference, and nothing is added when it is
        // unset.
        if (userRef != null) {
            referenceList.add(userRef);
        }
    }
    
    public void addConnectParameters(Hashtable<String,String> env) {
      
    }
    
    public LDAPChannelConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }
    
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // `target` must be an `LDAPChannelConfig`, or this throws `ClassCastException`. Both
        // references are assigned to the target as they stand, not duplicated.
        LDAPChannelConfig targetConfig = (LDAPChannelConfig) target;
        super.copyState(scenario, targetConfig);
        targetConfig.serverReference = serverReference;
        targetConfig.userRef = userRef;
    }
    
    public Reference<LDAPData> getServerReference() {
        return serverReference;
    }
    
    public void setServerReference(Reference<LDAPData> serverReference) throws EpiBaseException {
        this.serverReference = serverReference;
    }
    
    public NamedReference<Credential> getUserRef() {
        return userRef;
    }
    public void setUserRef(NamedReference<Credential> userRef) {
        this.userRef = userRef;
    }
}
