package com.adventnet.servicedesk.server.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The installation's settings: the web server's port, that of the first Connector of
 * conf/server.xml.
 */
public class SDInstallUtil {

	public static int getWebServerPort() {
		try {
			return Integer.parseInt(ResourcesUtil.getWebServerPort());
		} catch (Exception e) {
			throw new IllegalStateException("The web server's port is not read", e);
		}
	}

	public static int getWebServerPort(String serverXmlPath) throws Exception {
		NodeList connectors = SecurityUtil.getDocumentBuilder().parse(new File(serverXmlPath)).getElementsByTagName("Connector");
		if (connectors.getLength() == 0) {
			throw new IllegalStateException("No Connector in " + serverXmlPath);
		}
		return Integer.parseInt(((Element) connectors.item(0)).getAttribute("port"));
	}
}
