// Stand-in for the script runtime's connection store (com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil):
// the runtime keeps no connections of its own here, so a connection has no authentication.
package com.zoho.dre.onpremise.util.connection;

import org.json.JSONObject;

public class ConnectionOnpremiseUtil {
    public static JSONObject getConnectionAuthentication(String connectionLinkName) throws Exception {
        throw new Exception("No connection named " + connectionLinkName);
    }
}
