// Stand-in for the framework's SQL functions (com.adventnet.ds.query.Function): a reserved parameter
// is written into the function call as it is, not as a value.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Function {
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
