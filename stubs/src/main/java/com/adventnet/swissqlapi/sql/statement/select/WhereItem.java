// Stand-in for the SQL library's predicate (com.adventnet.swissqlapi.sql.statement.select.WhereItem): left
// operand, operator (=, IN, IS NOT, LIKE, BETWEEN, EXISTS ...) and right operand or subquery.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;

public class WhereItem {
    private WhereColumn leftWhereExp;
    private String operator;
    private WhereColumn rightWhereExp;
    private SelectQueryStatement rightWhereSubQuery;

    public WhereColumn getLeftWhereExp() {
        return leftWhereExp;
    }

    public void setLeftWhereExp(WhereColumn leftWhereExp) {
        this.leftWhereExp = leftWhereExp;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public WhereColumn getRightWhereExp() {
        return rightWhereExp;
    }

    public void setRightWhereExp(WhereColumn rightWhereExp) {
        this.rightWhereExp = rightWhereExp;
    }

    public SelectQueryStatement getRightWhereSubQuery() {
        return rightWhereSubQuery;
    }

    public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
        this.rightWhereSubQuery = rightWhereSubQuery;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add(leftWhereExp);
        parts.add(operator);
        parts.add(rightWhereExp);
        if (rightWhereSubQuery != null) {
            parts.add("(" + rightWhereSubQuery + ")");
        }
        return SQLText.join(parts);
    }
}
