// Stand-in for the framework's record store indexes (com.zoho.mickey.ds.Indexes).
package com.zoho.mickey.ds;

public class Indexes {
    public static Index createNonUniqueIndex(String column) {
        return new Index(column, false);
    }
}
