// Stand-in for the framework's settings reader (com.adventnet.persistence.ConfigurationParser): reads
// conf/Persistence/persistence-configurations.xml, whose <configuration name=".." value=".."/> elements
// are values and whose <configuration name=".."> elements with <property name=".." value=".."/> are property sets.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    private final HashMap<String, String> values = new HashMap<>();
    private final HashMap<String, Properties> props = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList confs = factory.newDocumentBuilder().parse(file).getElementsByTagName("configuration");
        for (int i = 0; i < confs.getLength(); i++) {
            Element conf = (Element) confs.item(i);
            NodeList properties = conf.getElementsByTagName("property");
            if (properties.getLength() == 0) {
                values.put(conf.getAttribute("name"), conf.getAttribute("value"));
                continue;
            }
            Properties p = new Properties();
            for (int j = 0; j < properties.getLength(); j++) {
                Element prop = (Element) properties.item(j);
                p.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
            }
            props.put(conf.getAttribute("name"), p);
        }
    }

    public HashMap<String, String> getConfigurationValues() {
        return values;
    }

    public HashMap<String, Properties> getConfigurationProps() {
        return props;
    }
}
