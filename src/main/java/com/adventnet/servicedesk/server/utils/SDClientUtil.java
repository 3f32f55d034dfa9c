package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * What a client of the server reads from conf/server.xml: whether the server is up on its web port,
 * and the scheme it answers on.
 */
public class SDClientUtil {
	private static final Logger LOGGER = Logger.getLogger(SDClientUtil.class.getName());

	private static Element getConnector() throws Exception {
		File serverXml = new File(SDDataManager.getInstance().getRootDir(), "conf" + File.separator + "server.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return (Element) factory.newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector").item(0);
	}

	/**
	 * Whether something answers on the web port of this machine.
	 */
	public boolean isServerAlreadyRunning() throws Exception {
		int port = Integer.parseInt(getConnector().getAttribute("port"));
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * "https" when the web connector has SSL enabled, else "http".
	 */
	public static String getRequestScheme() {
		try {
			Element connector = getConnector();
			return "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme")) ? "https" : "http";
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the web connector", e);
			return "http";
		}
	}
}
