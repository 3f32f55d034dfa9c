// Stand-in for the script engine's function name (com.zoho.deluge.v2.core.engine.function.FunctionIdentifier):
// the name within its namespace.
package com.zoho.deluge.v2.core.engine.function;

import java.util.Objects;

public class FunctionIdentifier {
    private final String namespace;
    private final String name;

    public FunctionIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getFullName() {
        return namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FunctionIdentifier && getFullName().equals(((FunctionIdentifier) other).getFullName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFullName());
    }
}
