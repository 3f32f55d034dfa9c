// Stand-in for the framework's schema analyser settings (com.adventnet.db.schema.analyze): the database
// types it knows and its configuration.
package com.adventnet.db.schema.analyze;

public class SchemaAnalyzerUtil {

    public enum DBType { POSTGRES, OTHERS }

    public static SchemaComparatorConfiguration getConfiguration() {
        return new SchemaComparatorConfiguration();
    }

    public static DBType getDBType(String dbName) {
        return dbName != null && dbName.toLowerCase().startsWith("postgres") ? DBType.POSTGRES : DBType.OTHERS;
    }
}
