// Stand-in for the framework's data dictionary writer (com.adventnet.db.persistence.metadata.generator.DDXMLGenerator):
// a dictionary's tables as XML, <data-dictionary name><table name><columns><column name data-type max-size nullable
// uvg/>, <primary-key name><primary-key-column>, <foreign-keys><foreign-key name reference-table-name><fk-column
// local-column reference-column/>; DataDictionaryParser reads it back.
package com.adventnet.db.persistence.metadata.generator;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DDXMLGenerator {

    public static void generateDD(DataDictionary dictionary, OutputStream out) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("data-dictionary");
        root.setAttribute("name", dictionary.getName());
        doc.appendChild(root);
        for (TableDefinition table : dictionary.getTableDefinitions()) {
            Element tableElement = doc.createElement("table");
            tableElement.setAttribute("name", table.getTableName());
            root.appendChild(tableElement);
            Element columns = doc.createElement("columns");
            tableElement.appendChild(columns);
            for (ColumnDefinition column : table.getColumnList()) {
                Element columnElement = doc.createElement("column");
                columnElement.setAttribute("name", column.getColumnName());
                columnElement.setAttribute("data-type", column.getDataType());
                columnElement.setAttribute("max-size", String.valueOf(column.getMaxLength()));
                columnElement.setAttribute("nullable", String.valueOf(column.isNullable()));
                if (column.getUniqueValueGeneration() != null) {
                    columnElement.setAttribute("uvg", column.getUniqueValueGeneration().getGeneratorName());
                }
                columns.appendChild(columnElement);
            }
            if (table.getPrimaryKey() != null && !table.getPrimaryKey().getColumnList().isEmpty()) {
                Element pk = doc.createElement("primary-key");
                pk.setAttribute("name", table.getPrimaryKey().getName());
                for (String column : table.getPrimaryKey().getColumnList()) {
                    Element pkColumn = doc.createElement("primary-key-column");
                    pkColumn.setTextContent(column);
                    pk.appendChild(pkColumn);
                }
                tableElement.appendChild(pk);
            }
            Element fks = doc.createElement("foreign-keys");
            tableElement.appendChild(fks);
            for (ForeignKeyDefinition fk : table.getForeignKeyList()) {
                Element fkElement = doc.createElement("foreign-key");
                fkElement.setAttribute("name", fk.getName());
                fkElement.setAttribute("reference-table-name", fk.getMasterTableName());
                fkElement.setAttribute("constraints", String.valueOf(fk.getConstraints()));
                for (ForeignKeyColumnDefinition fkColumn : fk.getForeignKeyColumns()) {
                    Element columnElement = doc.createElement("fk-column");
                    columnElement.setAttribute("local-column", fkColumn.getLocalColumnDefinition().getColumnName());
                    columnElement.setAttribute("reference-column", fkColumn.getReferencedColumnDefinition().getColumnName());
                    fkElement.appendChild(columnElement);
                }
                fks.appendChild(fkElement);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "data-dictionary.dtd");
        try {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } finally {
            out.close();
        }
    }
}
