// Stand-in for the SQL library's FROM item (com.adventnet.swissqlapi.sql.statement.select.FromTable): a table
// name or a subquery, its alias, and how it joins: the join clause, ON or USING, and the join conditions.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;
import com.adventnet.swissqlapi.sql.statement.CommentClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FromTable {
    private Object tableName;
    private String aliasName;
    private String joinClause;
    private String onOrUsingJoin;
    private Vector joinExpression;
    private CommentClass commentClass;

    public Object getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTableName(SelectQueryStatement subQuery) {
        this.tableName = subQuery;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getJoinClause() {
        return joinClause;
    }

    public void setJoinClause(String joinClause) {
        this.joinClause = joinClause;
    }

    public String getOnOrUsingJoin() {
        return onOrUsingJoin;
    }

    public void setOnOrUsingJoin(String onOrUsingJoin) {
        this.onOrUsingJoin = onOrUsingJoin;
    }

    public Vector getJoinExpression() {
        return joinExpression;
    }

    public void setJoinExpression(Vector joinExpression) {
        this.joinExpression = joinExpression;
    }

    public CommentClass getCommentClass() {
        return commentClass;
    }

    public void setCommentClass(CommentClass commentClass) {
        this.commentClass = commentClass;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add(joinClause);
        parts.add(tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : tableName);
        parts.add(aliasName);
        parts.add(commentClass);
        if (joinExpression != null && !joinExpression.isEmpty()) {
            parts.add(onOrUsingJoin == null ? "ON" : onOrUsingJoin);
            parts.add(joinExpression);
        }
        return SQLText.join(parts);
    }
}
