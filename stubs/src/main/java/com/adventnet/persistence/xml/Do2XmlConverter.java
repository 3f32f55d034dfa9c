// Stand-in for the framework's XML data writer (com.adventnet.persistence.xml.Do2XmlConverter): each row becomes an element under the root, named by its table, its columns the attributes (what Xml2DoConverter reads back).
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Do2XmlConverter {

    /** Writes the rows under a root element of that name; indented when asked. Null columns are left out. */
    public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean indent) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        for (String table : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Element element = doc.createElement(table);
                for (String column : row.getColumns()) {
                    Object value = row.get(column);
                    if (value != null) {
                        element.setAttribute(column, value.toString());
                    }
                }
                root.appendChild(element);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        out.flush();
    }

    /** Writes the rows into the file, under a root element "data". */
    public static void transform(DataObject dataObject, String filePath, boolean indent) throws Exception {
        try (OutputStream out = new FileOutputStream(filePath)) {
            transform(dataObject, out, "data", indent);
        }
    }
}
