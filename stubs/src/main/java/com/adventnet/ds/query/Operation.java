// Stand-in for the framework's column arithmetic (com.adventnet.ds.query.Operation): the operators of
// Column.createOperation.
package com.adventnet.ds.query;

public class Operation {
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        final String sign;

        operationType(String sign) {
            this.sign = sign;
        }
    }
}
