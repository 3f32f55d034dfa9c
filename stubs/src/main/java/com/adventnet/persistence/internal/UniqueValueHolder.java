// Stand-in for the framework's generated-value placeholder (com.adventnet.persistence.internal.UniqueValueHolder):
// what a new row holds in a generated column until the value is drawn from the column's sequence. Other
// new rows may hold the same placeholder as a reference; the persistence layer puts the value in its place.
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UniqueValueHolder implements Serializable {
    private final String tableName;
    private final String columnName;
    private final String generatorName;
    private Long value;

    public UniqueValueHolder(String tableName, String columnName, String generatorName) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.generatorName = generatorName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public synchronized boolean isGenerated() {
        return value != null;
    }

    /** The generated value, drawn from the sequence on first use. */
    public synchronized Object getValue() {
        if (value == null) {
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                value = nextValue(conn);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot generate " + tableName + "." + columnName + ": " + e.getMessage(), e);
            }
        }
        return value;
    }

    private Long nextValue(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(generatorName != null ? "SELECT nextval(?)"
                : "SELECT nextval(pg_get_serial_sequence(?, ?))")) {
            if (generatorName != null) {
                ps.setString(1, generatorName);
            } else {
                ps.setString(1, tableName.toLowerCase());
                ps.setString(2, columnName.toLowerCase());
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder:" + tableName + "." + columnName;
    }
}
