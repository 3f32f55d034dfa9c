// Stand-in for the sign-in framework's database helper (com.calvodex.ads.fw.common.db.DBUtil).
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class DBUtil {
    /**
     * The first row of the table that meets the criteria (any row for null); null when none.
     */
    public static Row getRowFromTable(String tableName, Criteria criteria) throws Exception {
        DataObject dobj = DataAccess.get(tableName, criteria);
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
    }
}
