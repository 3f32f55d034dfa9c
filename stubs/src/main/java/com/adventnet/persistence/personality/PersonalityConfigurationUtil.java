// Stand-in for the framework's personalities (com.adventnet.persistence.personality.PersonalityConfigurationUtil): the
// schema defines no personalities, so every table is its own dominant table, and none has a personality index
// (<table>_PIDX) table.
package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccessException;

public class PersonalityConfigurationUtil {

    private PersonalityConfigurationUtil() {
    }

    /** The dominant table of the personality that holds the table: the table itself. */
    public static String getDominantTable(String tableName) throws DataAccessException {
        return tableName;
    }

    /** Whether the dominant table has a personality index table: no table has one. */
    public static boolean isIndexed(String dominantTable) throws DataAccessException {
        return false;
    }
}
