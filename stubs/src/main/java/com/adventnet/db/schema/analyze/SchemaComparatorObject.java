// Stand-in for the framework's schema comparison (com.adventnet.db.schema.analyze): the source database and
// what it is compared with, as SchemaComparatorBuilder sets them.
package com.adventnet.db.schema.analyze;

import javax.sql.DataSource;

public class SchemaComparatorObject {

    DataSource srcDataSource;
    Object srcDBAdapter;
    SchemaAnalyzerUtil.DBType srcDBType;
    SchemaComparatorHandler handler;
    SchemaComparator.ComparatorType comparatorType;

    public DataSource getSrcDataSource() {
        return srcDataSource;
    }

    public SchemaComparator.ComparatorType getComparatorType() {
        return comparatorType;
    }
}
