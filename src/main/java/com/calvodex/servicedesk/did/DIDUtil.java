package com.calvodex.servicedesk.did;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation's DID: the GlobalConfig row of PARAMETER "DID" (no category), kept in the cache
 * under CacheUtil.PRODUCT_DID, with CacheUtil.IS_DID_AVAILABLE telling whether there is one.
 */
public class DIDUtil {

    private static Logger logger = Logger.getLogger(DIDUtil.class.getName());

    public static void loadDID() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DID", QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("GlobalConfig", criteria);
            String did = null;
            if (!dobj.isEmpty()) {
                did = (String) dobj.getFirstValue("GlobalConfig", "PARAMVALUE");
            }
            ArrayList tables = new ArrayList(Arrays.asList("GlobalConfig"));
            CacheUtil.addToCache(CacheUtil.IS_DID_AVAILABLE, Boolean.valueOf(did != null && !did.isEmpty()), tables);
            if (did != null) {
                CacheUtil.addToCache(CacheUtil.PRODUCT_DID, did, tables);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading the DID", e);
        }
    }
}
