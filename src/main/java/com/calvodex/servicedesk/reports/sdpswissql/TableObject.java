/*
 * Holds an alias and a column name as a value whose equality ignores surrounding quotes, for use
 * as a map key or set element.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.Objects;

public class TableObject {
    public String aliasName;
    public String columnName;

    public TableObject(String aliasName, String columnName) {
        this.aliasName = aliasName;
        this.columnName = columnName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableObject that = (TableObject) o;
        return QueryTransformer.equalsIgnoreQuotes(aliasName, that.aliasName) &&
                QueryTransformer.equalsIgnoreQuotes(columnName, that.columnName);
    }

    @Override
    public int hashCode() {
        // Hashes the lowercased, unquoted names, so "A" and a give the same hash; both fields must
        // be non-null here.
        return Objects.hash(QueryTransformer.removeQuotes(aliasName.toLowerCase()), QueryTransformer.removeQuotes(columnName.toLowerCase()));
    }
}
