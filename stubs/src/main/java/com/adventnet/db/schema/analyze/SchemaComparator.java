// Stand-in for the framework's schema comparator (com.adventnet.db.schema.analyze): what a comparison sets
// side by side.
package com.adventnet.db.schema.analyze;

public class SchemaComparator {

    public enum ComparatorType { METADATA_VS_DATABASE }
}
