// Stand-in for the framework's schema browser (com.adventnet.persistence.SchemaBrowserUtil): the data
// dictionaries of the live schema (one module).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class SchemaBrowserUtil {
    private SchemaBrowserUtil() {
    }

    /** Reads the schema again. */
    public static void loadAllDDs() {
        MetaDataUtil.schemaChanged();
    }

    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        return MetaDataUtil.getDataDictionary(moduleName);
    }
}
