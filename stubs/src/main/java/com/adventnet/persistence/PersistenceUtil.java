// Stand-in for the framework's persistence helpers (com.adventnet.persistence.PersistenceUtil): tables in
// the order their foreign keys need, data objects to and from JSON, random passwords.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistenceUtil {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private PersistenceUtil() {
    }

    /** The tables, each after the tables its foreign keys refer to. */
    public static List sortTables(List tableNames) throws MetaDataException {
        List<String> sorted = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        for (Object t : tableNames) {
            pending.add((String) t);
        }
        while (!pending.isEmpty()) {
            boolean moved = false;
            for (Iterator<String> it = pending.iterator(); it.hasNext();) {
                String t = it.next();
                boolean ready = true;
                for (String master : MetaDataUtil.getMasterTableNames(t)) {
                    ready &= master.equalsIgnoreCase(t) || !pending.contains(master);
                }
                if (ready) {
                    sorted.add(t);
                    it.remove();
                    moved = true;
                }
            }
            if (!moved) {
                sorted.addAll(pending);
                pending.clear();
            }
        }
        return sorted;
    }

    public static String generateRandomValue(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return s.toString();
    }

    public static String generateRandomPassword() {
        return generateRandomValue(12);
    }

    /** Adds a new row to the data object (its generated and referring values are filled when it is written). */
    public static void addChildRowIntoDO(DataObject dataObject, Row row) throws DataAccessException {
        dataObject.addRow(row);
    }

    /** {"TableName": [{"COLUMN": value, ...}, ...], ...} */
    public static JSONObject serializeAsJson(DataObject dataObject) throws DataAccessException {
        JSONObject json = new JSONObject();
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            Iterator<Row> it = dataObject.getRows(table);
            while (it.hasNext()) {
                rows.put(it.next().getAsJSON());
            }
            json.put(table, rows);
        }
        return json;
    }

    /** The rows of serializeAsJson's form, as new rows to add, or as rows already written. */
    public static DataObject deserializeJson(JSONObject json, boolean asNewRows) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        for (String table : json.keySet()) {
            JSONArray rows = json.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject values = rows.getJSONObject(i);
                Row row = new Row(table);
                for (String column : values.keySet()) {
                    row.set(column, values.isNull(column) ? null : values.get(column));
                }
                if (asNewRows) {
                    dobj.addRow(row);
                } else {
                    row.markWritten();
                    dobj.addReadRow(row);
                }
            }
        }
        return dobj;
    }

    /** Deletes the slave table's rows whose foreign key refers to no row of the master table; returns how many. */
    public static int removeOrphanRows(ForeignKeyDefinition fk) throws Exception {
        List<String> local = fk.getFkColumns();
        List<String> referred = fk.getFkRefColumns();
        StringBuilder notNull = new StringBuilder();
        StringBuilder match = new StringBuilder();
        for (int i = 0; i < local.size(); i++) {
            notNull.append(i == 0 ? "" : " AND ").append("c.").append(local.get(i)).append(" IS NOT NULL");
            match.append(i == 0 ? "" : " AND ").append("m.").append(referred.get(i)).append(" = c.").append(local.get(i));
        }
        String sql = "DELETE FROM " + fk.getSlaveTableName() + " c WHERE " + notNull + " AND NOT EXISTS (SELECT 1 FROM "
                + fk.getMasterTableName() + " m WHERE " + match + ")";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            return st.executeUpdate(sql);
        }
    }
}
