// Stand-in for the AD framework's connection check (com.calvodex.ads.fw.util.jumpto.JumpToHandler): the host
// answers at its port (PROTOCOL, HOST, PORT).
package com.calvodex.ads.fw.util.jumpto;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class JumpToHandler {

    public static boolean testConnection(JSONObject connection, boolean verbose) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(connection.getString("HOST"), Integer.parseInt(connection.getString("PORT"))), 10000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
