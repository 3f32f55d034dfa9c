// Stand-in for the framework's population of the modules' data files (conf/<module>/*-conf.xml, noted in ConfFile
// by their URL from "conf" on): each element under the root is a row of the table it names, its attributes the
// columns. A value "<Table>:<column>:<name>" in that table's own column is a unique value that the loader generates
// (the column's sequence, else one past its largest value) and notes in UVHValues under the file; in any other
// column it stands for the value generated under that pattern. The start loads the files each time: a row whose
// pattern is noted, or that its table holds already, is not written again (one that the program deleted stays so).
package com.adventnet.mfw;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ConfFilePopulator {

    private static final Logger LOGGER = Logger.getLogger(ConfFilePopulator.class.getName());

    private ConfFilePopulator() {
    }

    /** Loads the data files of every module folder under the home's conf, in the order of their names. */
    static void populate(File home, Connection conn) throws Exception {
        File[] modules = new File(home, "conf").listFiles(File::isDirectory);
        if (modules == null) {
            return;
        }
        Arrays.sort(modules);
        for (File module : modules) {
            File[] files = module.listFiles((dir, name) -> name.endsWith("-conf.xml"));
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    populate(conn, "conf/" + module.getName() + "/" + file.getName(), file);
                }
            }
        }
    }

    private static void populate(Connection conn, String url, File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(file);
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            long fileId = fileId(conn, url);
            Map<String, Object> generated = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT PATTERN, GENVALUES FROM UVHValues WHERE FILEID = ?")) {
                ps.setLong(1, fileId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        generated.put(rs.getString(1), rs.getLong(2));
                    }
                }
            }
            int added = 0;
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String table = name(node.getNodeName());
                Map<String, Object> values = new LinkedHashMap<>();
                String pattern = null;
                String column = null;
                NamedNodeMap attrs = node.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    String name = name(attrs.item(j).getNodeName());
                    String value = attrs.item(j).getNodeValue();
                    String[] parts = value.split(":", 3);
                    if (parts.length == 3 && parts[0].equalsIgnoreCase(table) && parts[1].equalsIgnoreCase(name)) {
                        pattern = value;
                        column = name;
                    } else {
                        values.put(name, generated.containsKey(value) ? generated.get(value) : value);
                    }
                }
                if (pattern != null && generated.containsKey(pattern)) {
                    continue;
                }
                Object existing = values.isEmpty() ? null : find(conn, table, values, column);
                if (pattern == null) {
                    if (existing == null) {
                        insert(conn, table, values, null);
                        added++;
                    }
                    continue;
                }
                Object value = existing;
                if (value == null) {
                    value = insert(conn, table, values, column);
                    added++;
                }
                generated.put(pattern, value);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES, FILEID) VALUES (?, ?, ?, ?, ?)")) {
                    String[] parts = pattern.split(":", 3);
                    ps.setString(1, parts[0]);
                    ps.setString(2, parts[1]);
                    ps.setString(3, pattern);
                    ps.setLong(4, ((Number) value).longValue());
                    ps.setLong(5, fileId);
                    ps.executeUpdate();
                }
            }
            conn.commit();
            LOGGER.log(Level.INFO, "Populated {0}: {1} rows added", new Object[] { url, added });
        } catch (Exception e) {
            conn.rollback();
            throw new Exception("Unable to populate " + url, e);
        } finally {
            conn.setAutoCommit(autoCommit);
        }
    }

    /** The file's id in ConfFile, noted there the first time. */
    private static long fileId(Connection conn, String url) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT FILEID FROM ConfFile WHERE URL = ?")) {
            ps.setString(1, url);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO ConfFile (URL, FILEID) SELECT ?, COALESCE(MAX(FILEID), 0) + 1 FROM ConfFile RETURNING FILEID")) {
            ps.setString(1, url);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** The generated column's value of a row of the table holding these values (true where none is asked), or null. */
    private static Object find(Connection conn, String table, Map<String, Object> values, String column) throws Exception {
        List<String> conditions = new ArrayList<>();
        for (String name : values.keySet()) {
            conditions.add(name + " = ?");
        }
        String sql = "SELECT " + (column == null ? "1" : column) + " FROM " + table + " WHERE " + String.join(" AND ", conditions);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                return !rs.next() ? null : column == null ? Boolean.TRUE : rs.getObject(1);
            }
        }
    }

    /** Writes the row, generating the column's value where one is asked for, and returns that value. */
    private static Object insert(Connection conn, String table, Map<String, Object> values, String column) throws Exception {
        if (column != null && !hasDefault(conn, table, column)) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                values.put(column, rs.getLong(1));
            }
        }
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            marks.add("?");
        }
        String sql = "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (" + String.join(", ", marks) + ")"
                + (column == null ? "" : " RETURNING " + column);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, values);
            if (column == null) {
                ps.executeUpdate();
                return null;
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }

    private static boolean hasDefault(Connection conn, String table, String column) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT column_default FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = ? AND column_name = ?")) {
            ps.setString(1, table.toLowerCase());
            ps.setString(2, column.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null;
            }
        }
    }

    /** The file's text is sent untyped, so that the database takes it as the column's type. */
    private static void bind(PreparedStatement ps, Map<String, Object> values) throws Exception {
        int index = 1;
        for (Object value : values.values()) {
            if (value instanceof String) {
                ps.setObject(index++, value, Types.OTHER);
            } else {
                ps.setObject(index++, value);
            }
        }
    }

    /** A table or column name as the file gives it: letters, digits and underscores only. */
    private static String name(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a table or column name: " + name);
        }
        return name;
    }
}
