// Stand-in for the framework's schema comparison builder (com.adventnet.db.schema.analyze).
package com.adventnet.db.schema.analyze;

import javax.sql.DataSource;

public class SchemaComparatorBuilder {

    private final SchemaComparatorObject object = new SchemaComparatorObject();

    public static SchemaComparatorBuilder config() {
        return new SchemaComparatorBuilder();
    }

    public SchemaComparatorBuilder setSrcDataSource(DataSource dataSource) {
        object.srcDataSource = dataSource;
        return this;
    }

    public SchemaComparatorBuilder setSrcDBAdapter(Object dbAdapter) {
        object.srcDBAdapter = dbAdapter;
        return this;
    }

    public SchemaComparatorBuilder withSrcDBType(SchemaAnalyzerUtil.DBType dbType) {
        object.srcDBType = dbType;
        return this;
    }

    public SchemaComparatorBuilder usingSchemaComparatorHandler(SchemaComparatorHandler handler) {
        object.handler = handler;
        return this;
    }

    public SchemaComparatorBuilder withComparatorType(SchemaComparator.ComparatorType type) {
        object.comparatorType = type;
        return this;
    }

    public SchemaComparatorObject build() {
        return object;
    }
}
