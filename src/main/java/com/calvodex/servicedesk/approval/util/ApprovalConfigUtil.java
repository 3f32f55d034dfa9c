/*
 * Reads and writes rows of the ApprovalConfigurations table, each identified by a category and
 * parameter pair. Reads go through one cached DataObject that holds the table and is kept under
 * the key APPROVAL_CONFIGURATIONS, while writes go straight to the database through ResourcesUtil.
 * addOrUpdateApprovalConfig checks the cached copy to choose between inserting a row and updating
 * PARAMVALUE. Callers reach the shared instance through getInstance.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.did.DIDUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalConfigUtil {

    private static Logger logger=Logger.getLogger(ApprovalConfigUtil.class.getName());
    private static ApprovalConfigUtil approvalConfigUtil=null;

    /**
     * Synchronized so that concurrent first calls create only one instance; DIDUtil.loadDID runs
     * only when that instance is first created.
     */
    public static synchronized ApprovalConfigUtil getInstance(){

        if(approvalConfigUtil==null){
            approvalConfigUtil=new ApprovalConfigUtil();
            DIDUtil.loadDID();
        }
        return  approvalConfigUtil;

    }

    /**
     * Gives PARAMVALUE from the cached row that matches, or null when no row matches.
     */
    public String getApprovalConfigValue(String parameter, String category)throws Exception{

        String returnValue=null;

        // getApprovalConfigRow takes its arguments the other way round, category first and then
        // parameter.
        Row approvalConfigRow = getApprovalConfigRow(category, parameter);

        if(approvalConfigRow != null){
            returnValue = (String)approvalConfigRow.get("PARAMVALUE");
        }

        return returnValue;

    }

    public Row getApprovalConfigRow(String category, String parameter) throws Exception {

        DataObject approvalConfigDO = getApprovalConfigCache();

        // A null category or parameter drops that condition from the criteria, so the lookup then
        // matches on the remaining column only.
        return approvalConfigDO.getRow("ApprovalConfigurations", getApprovalConfigCriteria(parameter, category));

    }

    /**
     * Falls back to defaultValue only on null, that is, when no row matches or PARAMVALUE is null;
     * a stored empty string is returned as it is.
     */
    public String getApprovalConfigValue(String parameter, String category,String defaultValue)throws Exception{

        String returnValue=getApprovalConfigValue(parameter,category);

        if(returnValue==null){
            return  defaultValue;
        }

        return returnValue;

    }

    public void updateApprovalConfigValue(String parameter, String category,String value)throws Exception{
        updateApprovalConfigValue(parameter,category,value,null);
    }

    /**
     * With a null helpdeskID the update reaches every row for the pair, whatever its HELPDESKID;
     * with a value it reaches only that helpdesk's row.
     */
    public void updateApprovalConfigValue(String parameter, String category,String value,Long helpdeskID)throws Exception{

        UpdateQuery updateQuery= null;
        updateQuery = new UpdateQueryImpl("ApprovalConfigurations");
        Criteria approvalConfigCrit=getApprovalConfigCriteria(parameter,category);
        updateQuery.setUpdateColumn("PARAMVALUE",value);
        if(helpdeskID != null){
            approvalConfigCrit = approvalConfigCrit.and(new Criteria(Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskID,QueryConstants.EQUAL));
        }
        updateQuery.setCriteria(approvalConfigCrit);

        ResourcesUtil.getInstance().update(updateQuery);

        logger.log(Level.FINE, "Updated for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});

    }

    public void addOrUpdateApprovalConfig(String parameter, String category,String value)throws Exception{
        addOrUpdateApprovalConfig(parameter,category,value,null,null);
    }

    public void addOrUpdateApprovalConfig(String parameter, String category,String value,String description)throws Exception{
        addOrUpdateApprovalConfig(parameter,category,value,description,null);
    }

    public void addOrUpdateApprovalConfig(String parameter, String category,String value,String description,Long helpdeskID)throws Exception{

        DataObject dataObject= getApprovalConfigCache();
        String rowValue=null;
        DataObject approvalDO= null;
        Row approvalRow=null;
        // This lookup ignores helpdeskID, so any existing row for the pair leads to an update
        // rather than an insert.
        Row requiredRow=dataObject.getRow("ApprovalConfigurations",getApprovalConfigCriteria(parameter,category));
        if(requiredRow==null) {

            approvalDO = DataAccessUtil.getInstance().constructDataObject();
            approvalRow=new Row("ApprovalConfigurations");
            approvalRow.set("CATEGORY", category);
            approvalRow.set("PARAMETER", parameter);
            approvalRow.set("PARAMVALUE", value);
            if(description!= null){
                approvalRow.set("DESCRIPTION",description);
            }
            if(helpdeskID!=null){
                approvalRow.set("HELPDESKID",helpdeskID);
            }
            approvalDO.addRow(approvalRow);

            ResourcesUtil.getInstance().add(approvalDO);

            logger.log(Level.FINE, "Added for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});

        } else {
            rowValue=(String)requiredRow.get("PARAMVALUE");
            // The comparison ignores case, so a change such as "true" to "TRUE" is not written.
            if(rowValue==null || !rowValue.equalsIgnoreCase(value)) {

                if(helpdeskID!=null)
                    updateApprovalConfigValue(parameter,category,value,helpdeskID);
                else
                    updateApprovalConfigValue(parameter, category, value);
            }
        }

    }

    // Loads the whole ApprovalConfigurations table into the cache when it is missing or empty
    private DataObject getApprovalConfigCache() throws Exception {
        DataObject approvalConfigDO=(DataObject)CacheUtil.getFromCache("APPROVAL_CONFIGURATIONS");

        // An empty object counts as a miss, so an empty table is fetched again from the database
        // on every call.
        if(approvalConfigDO==null || approvalConfigDO.isEmpty()){

            approvalConfigDO=DataAccessUtil.getInstance().get("ApprovalConfigurations",(Criteria)null);
            // The table name is registered together with the cached object under the same key.
            ArrayList cacheTableNames=new ArrayList(1);
            cacheTableNames.add("ApprovalConfigurations");
            CacheUtil.addToCache("APPROVAL_CONFIGURATIONS",approvalConfigDO,cacheTableNames);
        }
        return approvalConfigDO;
    }

    /**
     * Joins the non-null conditions with AND and returns null when both arguments are null; for
     * example (null, "X") gives only CATEGORY = X.
     */
    public Criteria getApprovalConfigCriteria(String parameter, String category) throws Exception {

        Criteria returnCriteria=null;

        if(category!=null){

            returnCriteria=new Criteria(Column.getColumn("ApprovalConfigurations","CATEGORY"),category,QueryConstants.EQUAL,false);

        }

        if(parameter!=null){
            if(returnCriteria!=null){
                returnCriteria=returnCriteria.and(new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,QueryConstants.EQUAL,false));
            } else {
                returnCriteria=new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,QueryConstants.EQUAL,false);
            }
        }

        return returnCriteria;

    }

    /**
     * Works like the two-argument form with an added HELPDESKID condition; any subset of the three
     * values may be given, and passing all null gives null.
     */
    public Criteria getApprovalConfigCriteria(String parameter, String category, Long helpdeskId) throws Exception {

        Criteria returnCriteria=null;

        if(category!=null){

            returnCriteria=new Criteria(Column.getColumn("ApprovalConfigurations","CATEGORY"),category,QueryConstants.EQUAL,false);

        }

        if(parameter!=null){
            if(returnCriteria!=null){
                returnCriteria=returnCriteria.and(new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,QueryConstants.EQUAL,false));
            } else {
                returnCriteria=new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"),parameter,QueryConstants.EQUAL,false);
            }
        }

        if(helpdeskId!=null){
            if(returnCriteria!=null){
                returnCriteria=returnCriteria.and(new Criteria(Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskId,QueryConstants.EQUAL,false));
            } else {
                returnCriteria=new Criteria(Column.getColumn("ApprovalConfigurations","HELPDESKID"),helpdeskId,QueryConstants.EQUAL,false);
            }
        }

        return returnCriteria;

    }

    /**
     * Any exception is logged at SEVERE and not rethrown, so the caller cannot tell whether the
     * delete succeeded.
     */
    public void deleteApprovalconfigRow(String parameter, String category){

        try {
            ResourcesUtil.getInstance().delete(getApprovalConfigCriteria(parameter,category));

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is geting while deleting a ApprovalConfig table row {0}", ex);
        }
    }
}
