// Stand-in for the framework's schema comparator handler (com.adventnet.db.schema.analyze): a plain one,
// as the program hands it on without calling it.
package com.adventnet.db.schema.analyze;

public class SchemaComparatorHandler {
}
