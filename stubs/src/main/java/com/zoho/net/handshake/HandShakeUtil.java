// Stand-in for the framework's running-server check (com.zoho.net.handshake.HandShakeUtil): whether a server
// answers on the web port of conf/server.xml on this machine.
package com.zoho.net.handshake;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class HandShakeUtil {
    private static final int TIMEOUT_MILLIS = 2000;

    /** A conf/server.xml that cannot be read is a setup fault, reported unchecked as the backup tool expects. */
    public static boolean isServerListening() {
        File serverXml = new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml");
        Element connector;
        try {
            connector = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                    .getElementsByTagName("Connector").item(0);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + serverXml, e);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(connector.getAttribute("port"))), TIMEOUT_MILLIS);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
