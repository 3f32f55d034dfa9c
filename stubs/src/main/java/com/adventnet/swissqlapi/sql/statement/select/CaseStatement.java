// Stand-in for the SQL library's CASE expression (com.adventnet.swissqlapi.sql.statement.select.CaseStatement):
// the operand of a simple CASE, its WHEN branches and ELSE.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CaseStatement {
    private String caseClause = "CASE";
    private SelectColumn caseCondition;
    private Vector whenStatementList = new Vector();
    private String elseClause = "ELSE";
    private SelectColumn elseStatement;
    private String endClause = "END";

    public void setCaseClause(String caseClause) {
        this.caseClause = caseClause;
    }

    public SelectColumn getCaseCondition() {
        return caseCondition;
    }

    public void setCaseCondition(SelectColumn caseCondition) {
        this.caseCondition = caseCondition;
    }

    public Vector getWhenClauseList() {
        return whenStatementList;
    }

    public void setWhenStatementList(Vector whenStatementList) {
        this.whenStatementList = whenStatementList;
    }

    public void setElseClause(String elseClause) {
        this.elseClause = elseClause;
    }

    public SelectColumn getElseStatement() {
        return elseStatement;
    }

    public void setElseStatement(SelectColumn elseStatement) {
        this.elseStatement = elseStatement;
    }

    public void setEndClause(String endClause) {
        this.endClause = endClause;
    }

    /** A CASE written in SQL stands for no function call. */
    public FunctionCalls getFunctionCall() {
        return null;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add(caseClause);
        parts.add(caseCondition);
        parts.addAll(whenStatementList);
        if (elseStatement != null) {
            parts.add(elseClause);
            parts.add(elseStatement);
        }
        parts.add(endClause);
        return SQLText.join(parts);
    }
}
