// Stand-in for the framework's settings reader (com.adventnet.persistence.ConfigurationParser): reads
// conf/Persistence/persistence-configurations.xml, whose <configuration name=".." value=".."/> elements
// are values and whose <configuration name=".."> elements with <property name=".." value=".."/> are property sets;
// writes the extended configurations (conf/customer-config.xml) in the same form.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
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

    /**
     * Writes the values and property sets as the extended configurations: into the file at that path, else the home's
     * conf/customer-config.xml; the comment, when given, heads it.
     */
    public static void writeExtendedPersistenceConfFile(Map<String, String> values, Map<String, Properties> props, String fileName, String comment)
            throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (comment != null) {
            doc.appendChild(doc.createComment(comment));
        }
        Element root = doc.createElement("extended-configurations");
        doc.appendChild(root);
        for (Map.Entry<String, String> value : values == null ? new HashMap<String, String>().entrySet() : values.entrySet()) {
            Element conf = doc.createElement("configuration");
            conf.setAttribute("name", value.getKey());
            conf.setAttribute("value", value.getValue());
            root.appendChild(conf);
        }
        for (Map.Entry<String, Properties> set : props == null ? new HashMap<String, Properties>().entrySet() : props.entrySet()) {
            Element conf = doc.createElement("configuration");
            conf.setAttribute("name", set.getKey());
            for (String name : set.getValue().stringPropertyNames()) {
                Element prop = doc.createElement("property");
                prop.setAttribute("name", name);
                prop.setAttribute("value", set.getValue().getProperty(name));
                conf.appendChild(prop);
            }
            root.appendChild(conf);
        }
        File file = fileName != null ? new File(fileName)
                : new File(System.getProperty("server.home", "."), "conf" + File.separator + "customer-config.xml");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
