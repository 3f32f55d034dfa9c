// Stand-in for the framework's XML data loader (com.adventnet.persistence.xml.Xml2DoConverter): each element under the root is a row of the table it names, its attributes the columns.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml2DoConverter {

    /** The rows of the XML file at that path. */
    public static DataObject transform(String filePath) throws Exception {
        return transform(new InputSource(new java.io.File(filePath).toURI().toString()));
    }

    public static DataObject transform(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(source);
        DataObject dobj = new WritableDataObject();
        NodeList rows = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            Node node = rows.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Row row = new Row(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                row.set(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            dobj.addRow(row);
        }
        return dobj;
    }
}
