// Stand-in for the framework's data dictionary reader (com.adventnet.db.persistence.metadata.parser.DataDictionaryParser):
// the XML that DDXMLGenerator writes, read into a dictionary of table definitions (its DTD is not fetched).
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        Element root;
        try (InputStream in = url.openStream()) {
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataDictionary dictionary = new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int t = 0; t < tables.getLength(); t++) {
            Element tableElement = (Element) tables.item(t);
            TableDefinition table = new TableDefinition();
            table.setTableName(tableElement.getAttribute("name"));
            NodeList columns = tableElement.getElementsByTagName("column");
            for (int c = 0; c < columns.getLength(); c++) {
                Element columnElement = (Element) columns.item(c);
                ColumnDefinition column = new ColumnDefinition();
                column.setTableName(table.getTableName());
                column.setColumnName(columnElement.getAttribute("name"));
                column.setDataType(columnElement.getAttribute("data-type"));
                column.setMaxLength(Integer.parseInt(columnElement.getAttribute("max-size")));
                column.setNullable(Boolean.parseBoolean(columnElement.getAttribute("nullable")));
                if (columnElement.hasAttribute("uvg")) {
                    UniqueValueGeneration uvg = new UniqueValueGeneration();
                    uvg.setGeneratorName(columnElement.getAttribute("uvg"));
                    column.setUniqueValueGeneration(uvg);
                }
                table.addColumnDefinition(column);
            }
            NodeList pks = tableElement.getElementsByTagName("primary-key");
            if (pks.getLength() > 0) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(((Element) pks.item(0)).getAttribute("name"));
                pk.setTableName(table.getTableName());
                NodeList pkColumns = ((Element) pks.item(0)).getElementsByTagName("primary-key-column");
                for (int c = 0; c < pkColumns.getLength(); c++) {
                    pk.addColumnName(pkColumns.item(c).getTextContent());
                }
                table.setPrimaryKey(pk);
            }
            NodeList fks = tableElement.getElementsByTagName("foreign-key");
            for (int f = 0; f < fks.getLength(); f++) {
                Element fkElement = (Element) fks.item(f);
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(fkElement.getAttribute("name"));
                fk.setSlaveTableName(table.getTableName());
                fk.setMasterTableName(fkElement.getAttribute("reference-table-name"));
                fk.setConstraints(Integer.parseInt(fkElement.getAttribute("constraints")));
                NodeList fkColumns = fkElement.getElementsByTagName("fk-column");
                for (int c = 0; c < fkColumns.getLength(); c++) {
                    Element columnElement = (Element) fkColumns.item(c);
                    ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
                    fkColumn.setLocalColumnDefinition(table.getColumnDefinitionByName(columnElement.getAttribute("local-column")));
                    ColumnDefinition referenced = new ColumnDefinition();
                    referenced.setTableName(fk.getMasterTableName());
                    referenced.setColumnName(columnElement.getAttribute("reference-column"));
                    fkColumn.setReferencedColumnDefinition(referenced);
                    fk.addForeignKeyColumns(fkColumn);
                }
                table.addForeignKey(fk);
            }
            dictionary.addTableDefinition(table);
        }
        return dictionary;
    }
}
