// Stand-in for the SQL library's CASE branch (com.adventnet.swissqlapi.sql.statement.select.WhenStatement).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.Arrays;

public class WhenStatement {
    private String whenClause = "WHEN";
    private WhereExpression whenCondition;
    private String thenClause = "THEN";
    private SelectColumn thenStatement;

    public void setWhenClause(String whenClause) {
        this.whenClause = whenClause;
    }

    public WhereExpression getWhenCondition() {
        return whenCondition;
    }

    public void setWhenCondition(WhereExpression whenCondition) {
        this.whenCondition = whenCondition;
    }

    public void setThenClause(String thenClause) {
        this.thenClause = thenClause;
    }

    public SelectColumn getThenStatement() {
        return thenStatement;
    }

    public void setThenStatement(SelectColumn thenStatement) {
        this.thenStatement = thenStatement;
    }

    @Override
    public String toString() {
        return SQLText.join(Arrays.asList(whenClause, whenCondition, thenClause, thenStatement));
    }
}
