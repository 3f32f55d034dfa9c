// Stand-in for the SQL library's column reference (com.adventnet.swissqlapi.sql.statement.select.TableColumn):
// a column name with the table or alias that qualifies it, both as written (quotes kept).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.statement.CommentClass;

public class TableColumn {
    private String tableName;
    private String columnName;
    private CommentClass commentClass;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public CommentClass getCommentClass() {
        return commentClass;
    }

    public void setCommentClass(CommentClass commentClass) {
        this.commentClass = commentClass;
    }

    @Override
    public String toString() {
        String sql = tableName == null ? columnName : tableName + "." + columnName;
        return commentClass == null ? sql : sql + " " + commentClass;
    }
}
