package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Changes the web server's port and scheme: the first Connector of conf/server.xml, which the
 * server listens on from its next start. An https connector carries scheme="https",
 * secure="true" and SSLEnabled="true" (its keystore is set by the SSL certificate import).
 */
public class ChangeWebPort {

	private static final Logger LOGGER = Logger.getLogger(ChangeWebPort.class.getName());

	/** The connector on the port, over https when the server is on SSL or SSL is being turned on. */
	public static void sslSupport(boolean isSSL, String port, boolean enableSSL) throws Exception {
		changePortAndScheme(port, isSSL || enableSSL);
	}

	public static void changePortAndScheme(String port, boolean isSSL) throws Exception {
		File serverXML = new File(SDDataManager.getInstance().getConfDir(), "server.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = factory.newDocumentBuilder().parse(serverXML);
		NodeList connectors = document.getDocumentElement().getElementsByTagName("Connector");
		if (connectors.getLength() == 0) {
			throw new IllegalStateException("No Connector in " + serverXML);
		}
		Element connector = (Element) connectors.item(0);
		connector.setAttribute("port", port);
		if (isSSL) {
			connector.setAttribute("scheme", "https");
			connector.setAttribute("secure", "true");
			connector.setAttribute("SSLEnabled", "true");
		} else {
			connector.removeAttribute("scheme");
			connector.removeAttribute("secure");
			connector.removeAttribute("SSLEnabled");
		}
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(serverXML));
		LOGGER.log(Level.INFO, "Web server set to port {0} over {1}", new Object[] {port, isSSL ? "https" : "http"});
	}
}
