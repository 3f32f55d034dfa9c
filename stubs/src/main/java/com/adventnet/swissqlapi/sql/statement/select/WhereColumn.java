// Stand-in for the SQL library's condition operand (com.adventnet.swissqlapi.sql.statement.select.WhereColumn):
// an expression as a vector of its parts.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.Vector;

public class WhereColumn {
    private Vector columnExpression = new Vector();

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return SQLText.join(columnExpression);
    }
}
