// Stand-in for the framework's SQL functions (com.adventnet.ds.query.Function): the column that
// Column.createFunction makes; a reserved parameter is written into the function call as it is, not as a value.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Function extends Column {
    Function() {
    }

    /** The function's arguments: columns, values or reserved parameters. */
    public Object[] getFunctionArguments() {
        return arguments;
    }

    public static class ReservedParameter implements Serializable {
        private final String parameter;

        public ReservedParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getParameter() {
            return parameter;
        }

        @Override
        public String toString() {
            return parameter;
        }
    }
}
