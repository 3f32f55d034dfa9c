// Stand-in for the SQL library's SELECT statement (com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement):
// its clauses, written back as SQL by toString.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.Arrays;

public class SelectQueryStatement {
    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private GroupByStatement groupByStatement;
    private HavingStatement havingStatement;
    private OrderByStatement orderByStatement;
    private String limitClause;
    private SetOperatorClause setOperatorClause;

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(SelectStatement selectStatement) {
        this.selectStatement = selectStatement;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(WhereExpression whereExpression) {
        this.whereExpression = whereExpression;
    }

    public GroupByStatement getGroupByStatement() {
        return groupByStatement;
    }

    public void setGroupByStatement(GroupByStatement groupByStatement) {
        this.groupByStatement = groupByStatement;
    }

    public HavingStatement getHavingStatement() {
        return havingStatement;
    }

    public void setHavingStatement(HavingStatement havingStatement) {
        this.havingStatement = havingStatement;
    }

    public OrderByStatement getOrderByStatement() {
        return orderByStatement;
    }

    public void setOrderByStatement(OrderByStatement orderByStatement) {
        this.orderByStatement = orderByStatement;
    }

    /** LIMIT and OFFSET as written. */
    public void setLimitClause(String limitClause) {
        this.limitClause = limitClause;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    @Override
    public String toString() {
        return SQLText.join(Arrays.asList(selectStatement, fromClause,
                whereExpression == null ? null : "WHERE " + whereExpression, groupByStatement, havingStatement,
                orderByStatement, limitClause, setOperatorClause));
    }
}
