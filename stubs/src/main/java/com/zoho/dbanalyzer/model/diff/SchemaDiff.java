// Stand-in for the database analyzer's schema difference (com.zoho.dbanalyzer.model.diff.SchemaDiff).
package com.zoho.dbanalyzer.model.diff;

public class SchemaDiff {
    private final String module;
    private final String table;
    private final String diffType;
    private final String name;
    private final String source;
    private final String destination;

    public SchemaDiff(String module, String table, String diffType, String name, String source, String destination) {
        this.module = module;
        this.table = table;
        this.diffType = diffType;
        this.name = name;
        this.source = source;
        this.destination = destination;
    }

    public String getModule() {
        return module;
    }

    public String getTable() {
        return table;
    }

    public String getDiffType() {
        return diffType;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }
}
