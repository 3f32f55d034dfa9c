// Stand-in for the script engine's function parameter (com.zoho.deluge.v2.function.DelugeFunctionParam).
package com.zoho.deluge.v2.function;

public class DelugeFunctionParam {
    private final String name;
    private final String type;

    public DelugeFunctionParam(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
