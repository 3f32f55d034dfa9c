// Stand-in for the SQL library's set operation (com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause):
// UNION [ALL], INTERSECT or EXCEPT and the query after it.
package com.adventnet.swissqlapi.sql.statement.select;

public class SetOperatorClause {
    private String setClause;
    private SelectQueryStatement selectQueryStatement;

    public String getSetClause() {
        return setClause;
    }

    public void setSetClause(String setClause) {
        this.setClause = setClause;
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }

    public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement) {
        this.selectQueryStatement = selectQueryStatement;
    }

    @Override
    public String toString() {
        return setClause + " " + selectQueryStatement;
    }
}
