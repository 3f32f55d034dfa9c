/*
 * Reads and updates parameter values in the StabilityGlobalConfig table, where rows are matched by
 * category and parameter. One read goes to the database on every call, while another serves from a
 * cached copy of the whole table. Updates write PARAMVALUE through ResourcesUtil. All three
 * operations build their filter with getGlobalConfigCriteria.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StabilityGlobalConfigUtil {
    
    private static Logger logger  = Logger.getLogger(StabilityGlobalConfigUtil.class.getName());
    
    private static StabilityGlobalConfigUtil stabilityGlobalConfigUtil = null;
    
     /**
      * Synchronized, so concurrent first calls still create only one instance.
      */
     public static synchronized StabilityGlobalConfigUtil getInstance() {
        if (stabilityGlobalConfigUtil == null) {
            stabilityGlobalConfigUtil = new StabilityGlobalConfigUtil();
        }
        return stabilityGlobalConfigUtil;
    }
    
    /**
     * Returns PARAMVALUE of the first matching row, or null when nothing matches.
     */
    public String getStabilityConfigValue(String parameter, String category) throws Exception {
        String value = null;
        Criteria crit = getGlobalConfigCriteria(parameter, category);
        DataObject dObj = DataAccessUtil.getInstance().get("StabilityGlobalConfig", crit);
        if (dObj.containsTable("StabilityGlobalConfig")) {
            Row configRow=dObj.getFirstRow("StabilityGlobalConfig");
            if(configRow!=null){
                value=(String)configRow.get("PARAMVALUE");
            }
        }
        return value;
    }
    
     public String getStabilityConfigValueFromCache(String parameter, String category) throws Exception {
        String value = null;
        Criteria crit = getGlobalConfigCriteria(parameter, category);
        DataObject sgDO = (DataObject) CacheUtil.getFromCache("STABILITYGLOBALCONFIG");
        // Loads every row of the table once and caches it against that table. An empty table
        // counts as a miss, so it is reread on each call.
        if(sgDO == null || sgDO.isEmpty()){
            sgDO = DataAccessUtil.getInstance().get("StabilityGlobalConfig", (Criteria) null);
            List tableLst = new ArrayList(1);
            tableLst.add("StabilityGlobalConfig");
            CacheUtil.addToCache("STABILITYGLOBALCONFIG", sgDO, tableLst);
        }
        if (sgDO != null && sgDO.containsTable("StabilityGlobalConfig")) {
            // Matching is done in memory on the cached rows, using the same criteria as the direct
            // read.
            value = (String) sgDO.getValue("StabilityGlobalConfig","PARAMVALUE",crit);
        }
        return value;
    }

    /**
     * Changes PARAMVALUE on every matching row; no row is inserted when none match.
     */
    public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("StabilityGlobalConfig");
        updateQuery.setCriteria(getGlobalConfigCriteria(parameter, category));
        updateQuery.setUpdateColumn("PARAMVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.FINE, "Updated for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});
    }
    /**
     * Joins category and parameter with AND when both are given, uses whichever one is given
     * alone, and returns null when both are null.
     */
    private Criteria getGlobalConfigCriteria(String parameter, String category) throws Exception{
        Criteria crit = null;
        if(category!=null){
            crit = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL,false);
        }
        if(parameter!=null){
            if(crit!=null){
                crit=crit.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL,false));
            }else{
                crit = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL,false);
            }
        }
        return crit;
    }
}
