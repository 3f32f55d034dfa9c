// Stand-in for the workflow engine's execution client (com.adventnet.workengine.message.ClientInterfaceImpl):
// what the product tells the engine while a script runs.
package com.adventnet.workengine.message;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.SystemProperties;
import java.util.List;
import java.util.Map;

public abstract class ClientInterfaceImpl {
    public abstract Map<String, String> getIntegrationExtraDetails();

    public abstract Map<String, Map> getServiceTeamIntegrationDetails();

    public abstract Long getUserIdFromMailID(String mailId);

    public abstract String getUserName(Long loginId) throws Exception;

    public abstract boolean isNestedMapEnabled();

    public abstract boolean isTryCatchMapEnabled();

    public abstract boolean isNewLinePropertyEnabled();

    public abstract String sha(String plainText);

    public abstract SystemProperties getSystemProperties();

    public abstract boolean isParseEscapeCharactersPropertyEnabled();

    public abstract Long getAdminScope();

    public abstract List<Map<String, String>> getWhitelistedURLs() throws ExecutionException;

    public abstract String getRemoteUserIP();

    public abstract String getRemoteServiceIP();

    public abstract Map<String, Object> getIntegrationObjects();

    public abstract String getCurrentServiceName();
}

