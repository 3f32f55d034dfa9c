// Stand-in for the framework's schema comparator settings (com.adventnet.db.schema.analyze): the handler
// that a comparison reports to.
package com.adventnet.db.schema.analyze;

public class SchemaComparatorConfiguration {

    public SchemaComparatorHandler getSchemaComparatorHandler() {
        return new SchemaComparatorHandler();
    }
}
