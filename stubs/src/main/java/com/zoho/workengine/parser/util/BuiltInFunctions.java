// Stand-in for the workflow engine's type names (com.zoho.workengine.parser.util.BuiltInFunctions): the engine's
// type for a type the product declares (string, number, decimal, date, date-time, boolean, map, list).
package com.zoho.workengine.parser.util;

import java.util.Map;

public class BuiltInFunctions {
    private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("STRING", "STRING"), Map.entry("TEXT", "STRING"),
            Map.entry("INT", "BIGINT"), Map.entry("NUMBER", "BIGINT"), Map.entry("LONG", "BIGINT"), Map.entry("BIGINT", "BIGINT"),
            Map.entry("DECIMAL", "DECIMAL"), Map.entry("FLOAT", "DECIMAL"), Map.entry("DOUBLE", "DECIMAL"),
            Map.entry("DATE", "DATE"), Map.entry("DATETIME", "TIMESTAMP"), Map.entry("DATE-TIME", "TIMESTAMP"),
            Map.entry("TIMESTAMP", "TIMESTAMP"), Map.entry("BOOL", "BOOLEAN"), Map.entry("BOOLEAN", "BOOLEAN"),
            Map.entry("MAP", "MAP"), Map.entry("KEY-VALUE", "MAP"), Map.entry("LIST", "LIST"));

    public static String getDelugeReturnType(String type) {
        return TYPES.getOrDefault(type.trim().toUpperCase(), type.trim().toUpperCase());
    }

    public static String getDelugeArgType(String type) {
        return getDelugeReturnType(type);
    }
}
