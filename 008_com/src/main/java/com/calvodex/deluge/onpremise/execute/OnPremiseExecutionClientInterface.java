/*
 * Extends the work engine's execution client interface with fixed answers. Both feature flags
 * report false, and every lookup, from user IDs, user names and hashes to integration details and
 * admin scope, returns null whatever the input.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.workengine.message.ClientInterfaceImpl;

import java.util.Map;

public class OnPremiseExecutionClientInterface extends ClientInterfaceImpl {
    public boolean isNestedMapEnabled() {
        return false;
    }

    public boolean isNewLinePropertyEnabled() {
        return false;
    }

    public Long getUserIdFromMailID(String mail) {
        return null;
    }

    /**
     * Returns null for any input instead of a digest, so callers always receive no hash.
     */
    public String sha(String fileValue) {
        return null;
    }

    @Override
    public String getUserName(Long loginId) throws Exception
    {
        return null;
    }

    @Override
    public Map<String, String> getIntegrationExtraDetails()
    {
        return null;
    }

    @Override
    public Map<String, Object> getIntegrationObjects()
    {
        return null;
    }

    @Override
    public Long getAdminScope() {
        return null;
    }

    @Override
    public Map<String, Map> getServiceTeamIntegrationDetails() {
        return null;
    }
}
