package com.zoho.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The high-availability settings kept in HAConfig (CATEGORY, PARAMVALUE).
 */
public class SDPHAUtil {
    private static final SDPHAUtil INSTANCE = new SDPHAUtil();

    public static SDPHAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the category, e.g. "HAMODE" gives "Enabled" or "Disabled"; "Disabled" when
     * none is stored.
     */
    public String getHAConfigValue(String category) throws Exception {
        DataObject dobj = DataAccess.get("HAConfig", new Criteria(Column.getColumn("HAConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            return "Disabled";
        }
        return (String) dobj.getFirstRow("HAConfig").get("PARAMVALUE");
    }
}
