// Stand-in for the framework's data-source file reader (com.adventnet.ds.util.DSPropScanner): the settings of a <db>-ds.xml.
package com.adventnet.ds.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DSPropScanner {
    /**
     * ConnectionURL, DriverClass, UserName, Password, and the connection-property elements as
     * "name=value" lines under ConnectionProperties (each also under its own name).
     */
    public Map<String, String> parseDS(String fileName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new File(fileName));
        Map<String, String> props = new HashMap<>();
        put(props, doc, "connection-url", "ConnectionURL");
        put(props, doc, "driver-class", "DriverClass");
        put(props, doc, "user-name", "UserName");
        put(props, doc, "password", "Password");
        NodeList properties = doc.getElementsByTagName("connection-property");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            String name = property.getAttribute("name");
            String value = property.getTextContent().trim();
            props.put(name, value);
            lines.append(lines.length() > 0 ? "\n" : "").append(name).append('=').append(value);
        }
        if (lines.length() > 0) {
            props.put("ConnectionProperties", lines.toString());
        }
        return props;
    }

    private static void put(Map<String, String> props, Document doc, String tag, String key) {
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes.getLength() > 0) {
            props.put(key, nodes.item(0).getTextContent().trim());
        }
    }
}
