// Stand-in for the framework's generated-value placeholder (com.adventnet.persistence.internal.UniqueValueHolder):
// what a new row holds in a generated column until the value is drawn from the column's sequence (past the batch end
// that the sequence state, SeqGenState, records for it). Other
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

    /**
     * The sequence's next value, past the batch end that the framework's sequence state (SeqGenState) records for it:
     * an instance import keeps the ids it wrote there.
     */
    private Long nextValue(Connection conn) throws SQLException {
        String sequence = generatorName;
        if (sequence == null) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
                ps.setString(1, tableName.toLowerCase());
                ps.setString(2, columnName.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    sequence = rs.getString(1);
                }
            }
            sequence = sequence.substring(sequence.indexOf('.') + 1);
        }
        long next;
        try (PreparedStatement ps = conn.prepareStatement("SELECT nextval(?)")) {
            ps.setString(1, sequence);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                next = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(CURRENTBATCHEND) FROM SeqGenState WHERE SEQNAME = ?")) {
            ps.setString(1, sequence);
            try (ResultSet rs = ps.executeQuery()) {
                long batchEnd = rs.next() ? rs.getLong(1) : 0;
                if (batchEnd >= next) {
                    try (PreparedStatement set = conn.prepareStatement("SELECT setval(?, ?)")) {
                        set.setString(1, sequence);
                        set.setLong(2, batchEnd + 1);
                        set.executeQuery().close();
                    }
                    next = batchEnd + 1;
                }
            }
        }
        return next;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder:" + tableName + "." + columnName;
    }
}
