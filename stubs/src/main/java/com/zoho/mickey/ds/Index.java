// Stand-in for the framework's record store index (com.zoho.mickey.ds.Index): a column, unique or not.
package com.zoho.mickey.ds;

import java.io.Serializable;

public class Index implements Serializable {
    private final String column;
    private final boolean unique;

    Index(String column, boolean unique) {
        this.column = column;
        this.unique = unique;
    }
}
