// Stand-in for the framework's SQL error classifier (com.adventnet.db.adapter.BaseExceptionSorter).
package com.adventnet.db.adapter;

import java.sql.SQLException;

public class BaseExceptionSorter {
    /**
     * Whether the database answered: SQL state class 08 is a connection failure.
     */
    public boolean isDBAlive(SQLException e) {
        String state = e.getSQLState();
        return state == null || !state.startsWith("08");
    }
}
