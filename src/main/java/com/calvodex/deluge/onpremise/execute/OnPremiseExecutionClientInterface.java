/*
 * Supplies the execution-side client interface, whose only real data is the system properties
 * passed to the constructor. getSystemProperties returns that same object on every call, so limit
 * counters kept by it are shared across an execution. Escape-character parsing is switched on. The
 * nested-map, try-catch-map and new-line options are switched off. The other lookups return null.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.workengine.message.ClientInterfaceImpl;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.SystemProperties;

import java.util.List;
import java.util.Map;

public class OnPremiseExecutionClientInterface extends ClientInterfaceImpl {

    /**
     * Set once by the constructor and never replaced; if null is passed in, getSystemProperties
     * returns null.
     */
    private OnPremiseSystemPropertiesImpl systemProps = null;
    
    public OnPremiseExecutionClientInterface(OnPremiseSystemPropertiesImpl systemProps) {
        this.systemProps = systemProps;
    }

    @Override
    public Map<String, String> getIntegrationExtraDetails() {
        return null;
    }

    @Override
    public Map<String, Map> getServiceTeamIntegrationDetails() {
        return null;
    }

    @Override
    public Long getUserIdFromMailID(String arg0) {
        return null;
    }

    @Override
    public String getUserName(Long arg0) throws Exception {
        return null;
    }

    @Override
    public boolean isNestedMapEnabled() {
        return false;
    }

    @Override
    public boolean isTryCatchMapEnabled() {
        return false;
    }

    @Override
    public boolean isNewLinePropertyEnabled() {
        return false;
    }

    @Override
    public String sha(String plainText) {
        // No hash is computed; every input, including null, gives null.
        return null;
    }

    @Override
    public SystemProperties getSystemProperties() {
        // Returns the injected instance rather than a new one, so its user execution details, and
        // the task counts they hold, last across calls.
        return systemProps;
    }

    @Override
    public boolean isParseEscapeCharactersPropertyEnabled() {
        // The only feature flag that returns true, so escape sequences in Deluge strings are
        // parsed during execution.
        return true;
    }

    @Override
    public Long getAdminScope() {
        return null;
    }

    @Override
    public List<Map<String, String>> getWhitelistedURLs() throws ExecutionException {
        // Null, not an empty list, is returned, and the declared ExecutionException is never
        // thrown.
        return null;
    }

    @Override
    public String getRemoteUserIP() {
        return null;
    }

    @Override
    public String getRemoteServiceIP() {
        return null;
    }

    @Override
    public Map<String, Object> getIntegrationObjects() {
        return null;
    }

    @Override
    public String getCurrentServiceName() {
        return null;
    }
}
