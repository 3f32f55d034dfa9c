// Stand-in for the SQL library's function call (com.adventnet.swissqlapi.sql.functions.FunctionCalls): the
// function's name as a column reference, its arguments (each a SelectColumn), and what follows the call
// (an OVER window, as written).
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.SQLText;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FunctionCalls {
    private TableColumn functionName;
    private String argumentQualifier;
    private Vector functionArguments = new Vector();
    private String over;

    public TableColumn getFunctionName() {
        return functionName;
    }

    public void setFunctionName(TableColumn functionName) {
        this.functionName = functionName;
    }

    public void setArgumentQualifier(String argumentQualifier) {
        this.argumentQualifier = argumentQualifier;
    }

    public Vector getFunctionArguments() {
        return functionArguments;
    }

    public void setFunctionArguments(Vector functionArguments) {
        this.functionArguments = functionArguments;
    }

    public void setOver(String over) {
        this.over = over;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add(argumentQualifier);
        for (int i = 0; i < functionArguments.size(); i++) {
            if (i > 0) {
                parts.add(",");
            }
            parts.add(functionArguments.get(i));
        }
        String call = functionName + "(" + SQLText.join(parts) + ")";
        return over == null ? call : call + " " + over;
    }
}
