// Stand-in for the SQL library's select item (com.adventnet.swissqlapi.sql.statement.select.SelectColumn):
// an expression, as a vector of its parts, and its alias.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.Vector;

public class SelectColumn {
    private Vector columnExpression = new Vector();
    private String aliasName;

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public String toString() {
        String sql = SQLText.join(columnExpression);
        return aliasName == null ? sql : sql + " AS " + aliasName;
    }
}
