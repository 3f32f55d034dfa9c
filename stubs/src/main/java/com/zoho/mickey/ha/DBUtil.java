// Stand-in for the framework's high-availability helper (com.zoho.mickey.ha.DBUtil): the nodes recorded in FOSNodeDetails.
package com.zoho.mickey.ha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DBUtil {
    public static DataObject getHADetails(Criteria criteria) throws Exception {
        return DataAccess.get("FOSNodeDetails", criteria);
    }
}
