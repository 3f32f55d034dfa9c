// Stand-in for the SQL library's condition (com.adventnet.swissqlapi.sql.statement.select.WhereExpression):
// predicates and nested conditions joined by AND/OR operators, in braces when written so, NOT when negated.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WhereExpression {
    private Vector whereItems = new Vector();
    private Vector operators = new Vector();
    private String openBrace;
    private String closeBrace;
    private boolean negated;

    public Vector getWhereItems() {
        return whereItems;
    }

    public void setWhereItem(Vector whereItems) {
        this.whereItems = whereItems;
    }

    public void setOperator(Vector operators) {
        this.operators = operators;
    }

    public void addOperator(String operator) {
        operators.add(operator);
    }

    public void setOpenBrace(String openBrace) {
        this.openBrace = openBrace;
    }

    public void setCloseBrace(String closeBrace) {
        this.closeBrace = closeBrace;
    }

    void setNegated(boolean negated) {
        this.negated = negated;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add(negated ? "NOT" : null);
        parts.add(openBrace);
        for (int i = 0; i < whereItems.size(); i++) {
            if (i > 0) {
                parts.add(i - 1 < operators.size() ? operators.get(i - 1) : "AND");
            }
            parts.add(whereItems.get(i));
        }
        parts.add(closeBrace);
        return SQLText.join(parts);
    }
}
