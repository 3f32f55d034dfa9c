// Stand-in for the framework start's server details file reader (com.adventnet.start.TrayIconInfoParser): the
// attributes of the file's elements, such as WebPort and RequestScheme; none when there is no file.
package com.adventnet.start;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TrayIconInfoParser {
    private final File file;

    public TrayIconInfoParser(String path) {
        this.file = new File(path);
    }

    public Properties getSystemInfo() throws Exception {
        Properties info = new Properties();
        if (file.exists()) {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    info.setProperty(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
            }
        }
        return info;
    }
}
