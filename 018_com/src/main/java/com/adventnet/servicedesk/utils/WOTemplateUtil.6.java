package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Request template Utility
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WOTemplateUtil.class.getName());
    private static SDAuthorizationUtil sdAuthUtil = null;


  
    /**
     * Removes the fields removedFields from all the requests that belong to the template with given templateID
     *
     * @param templateID The String containing id of template .
     * @param removedFields ArrayList of fields to be removed.
     */
    public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception {
        logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : "+removedFields);
        ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
        // Ids are reset in batches of 100. The capacity of 101 leaves room so the list never grows
        // before it is cleared at 100.
        ArrayList<Long> processList = new ArrayList<Long>(101);//processed and cleared every 100 woids
        int cnt = 0;
        int size = woIDs.size();
        int loops = 0;
        long t1 = System.currentTimeMillis();
        logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
        while(size > 0){
            for(; cnt < size; cnt++){
                Long woID = woIDs.get(cnt);
                processList.add(woID);
                if(processList.size() == 100){
                    //No of woIDs to be processed is reached. resetting template
                    logger.log(Level.FINE,"processList size is "+processList.size()+" processList first is "+processList.get(0));
                    long t2 = System.currentTimeMillis();
                    resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
                    logger.log(Level.FINE,"resetRemovedTemplateFields took "+(System.currentTimeMillis() - t2));
                    processList.clear();
                    loops++;
                }
            }
            // A count that is a multiple of 100 may mean the fetch hit its 50000 cap, so another
            // fetch is made. With 250 ids, two full batches run in the loop, the remaining 50 are
            // flushed below, and the method exits. With exactly 300 ids, a refetch happens, and
            // the loop ends if it returns no ids.
            if(size % 100 == 0){
                //If size % 100 is 0 then there may be more items
                logger.log(Level.FINE,"batchResetRemovedFields :: get next lot of data");
                // The refetch starts again at the first matching row. Progress therefore depends
                // on processed work orders no longer matching the query built from removedFields.
                woIDs = getWoidsToChange(templateID, removedFields);
                size = woIDs.size();
                logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
                cnt = 0;
            }else{
                //No more woIDS
                logger.log(Level.FINE,"batchResetRemovedFields >> not divisible by 100");
                // A trailing batch of fewer than 100 ids is reset only here. The loops count
                // covers full batches only.
                if(processList.size() > 0){
                    resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
                }
                logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. All data processed");
                break;
            }
        }
        logger.log(Level.INFO,"batchResetRemovedFields took "+(System.currentTimeMillis() - t1)+" in "+loops+" loops");
        logger.log(Level.FINE,"batchResetRemovedFields >> processList last batch size is "+processList.size());
        woIDs = null;
    }

    private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
        logger.log(Level.FINE,"in getWoidsToChange");
        long t1 = System.currentTimeMillis();
        //Fetches at most FETCH_SIZE ids per call
        int FETCH_SIZE = 50000;        
        SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
        // Only the first 50000 matching ids are read per call. The caller fetches again for the
        // rest.
        Range range = new Range(0, FETCH_SIZE);
        woSql.setRange(range);
        CVTableModel mdl = (CVTableModel)HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);
        long t4 = System.currentTimeMillis();
        long totalCnt = mdl.getTotalRecordsCount();
        boolean allFetched = false;
        int loop = 0;
        ArrayList<Long> woIDs = new ArrayList<Long>(FETCH_SIZE);
        int cnt = 0;
        logger.log(Level.FINE,"range is "+range);
        long t2 = System.currentTimeMillis();
        // Reading stops at the first null id, which happens when fewer than FETCH_SIZE rows came
        // back.
        for(; cnt < FETCH_SIZE; cnt++){
            Long id = ((Long)mdl.getValueAt(cnt, 0));
            if(id == null){
                logger.log(Level.INFO,"id is null breaking loop at "+cnt);
                break;
            }
            woIDs.add(id);
        }
        logger.log(Level.INFO,"added "+((loop* FETCH_SIZE)+ cnt)+" wo till now to list in "+(System.currentTimeMillis() - t2)+" ms");
        allFetched = (((loop * FETCH_SIZE) + cnt) >= totalCnt);
        logger.log(Level.FINE,"time taken set list of length :"+((loop* FETCH_SIZE)+ cnt)+" time: "+(System.currentTimeMillis() - t1));
        logger.log(Level.FINE,"first data set fetched in "+(t4 - t1)+" ms");
        logger.log(Level.FINE," all data fetched in "+loop+" loops. ");
        logger.log(Level.INFO," woids to change "+woIDs.size());        
        return woIDs;
    }
    private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception{
        SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria crit = null;
        Join joinWos = new Join ("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOQ_inner = new Join ("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOQ_left = new Join ("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        // With one removed field, inner joins are used. A work order lacking the joined row cannot
        // hold a value for that field, so dropping it loses nothing.
        if(removedFields.size() == 1){
            //A single removed field uses inner joins
            if(removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") || removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician") || removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency") || removedFields.contains("requesttype")) {
                woSql.addJoin(joinWos);
                String colName = null;
                if(removedFields.contains("category")) {colName = "CATEGORYID";}
                if(removedFields.contains("subcategory")) {colName = "SUBCATEGORYID";}
                if(removedFields.contains("item")) {colName = "ITEMID";}
                if(removedFields.contains("priority")) {colName = "PRIORITYID";}
                if(removedFields.contains("level")) {colName = "LEVELID";}
                if(removedFields.contains("technician")) {colName = "OWNERID";}
                if(removedFields.contains("impact")) {colName = "IMPACTID";}
                if(removedFields.contains("impactdetails")) {colName = "IMPACTDETAILS";}
                if(removedFields.contains("urgency")) {colName = "URGENCYID";}
                if(removedFields.contains("requesttype")) {colName = "REQUESTTYPEID";}
                crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null, 1);
            }else if(removedFields.contains("mode")){
                crit =  new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
            }else if(removedFields.contains("group")){
                woSql.addJoin(joinWOQ_inner);
            }
        }else{
            // With several fields, the per-field tests are OR-ed. WorkOrder_Queue is left-joined
            // so that a work order with no queue row can still match through another field.
            woSql.addJoin(joinWos);
            if(removedFields.contains("group")){
                woSql.addJoin(joinWOQ_left);
                if(crit == null){
                    crit = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
                }else{
                    crit = crit.or(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
                }
            }
            if(removedFields.contains("mode")){
                if(crit == null){
                    crit =  new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
                }else{
                    crit = crit.or(Column.getColumn("WorkOrder","MODEID"), null, 1);
                }
            }
            Iterator iter = removedFields.iterator();
            while(iter.hasNext()){
                String fldName = (String)iter.next();
                // Names not in this mapping keep an empty colName and add no test here. "group"
                // and "mode" are handled above, and UDF aliases are handled in
                // addUDFQuerytoFetchList.
                String colName="";
                if(fldName.equals("category")) {colName = "CATEGORYID";}
                if(fldName.equals("subcategory")) {colName = "SUBCATEGORYID";}
                if(fldName.equals("item")) {colName = "ITEMID";}
                if(fldName.equals("priority")) {colName = "PRIORITYID";}
                if(fldName.equals("level")) {colName = "LEVELID";}
                if(fldName.equals("technician")) {colName = "OWNERID";}
                if(fldName.equals("impact")) {colName = "IMPACTID";}
                if(fldName.equals("impactdetails")) {colName = "IMPACTDETAILS";}
                if(fldName.equals("urgency")) {colName = "URGENCYID";}
                if(fldName.equals("requesttype")) {colName = "REQUESTTYPEID";}
                logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : "+fldName+" colName : "+colName);
                if(!colName.equals("")){
                    if(crit == null){
                        crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null, 1);
                    }else{
                        crit = crit.or(Column.getColumn("WorkOrderStates",colName), null, 1);
                    }
                }
            }
        }
        //UDF Query
        crit = addUDFQuerytoFetchList(removedFields, woSql, crit);
        // Every OR-ed removed-field test is AND-ed with TEMPLATEID equality. If no test was added,
        // every work order of the template is fetched. A non-numeric templateID makes new Long
        // throw NumberFormatException.
        Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder","TEMPLATEID"),new Long(templateID),0);
        if(crit != null){
            logger.log(Level.FINE,"1112224344 criteria is "+crit);
            finalCrit = finalCrit.and(crit);
        }
        woSql.setCriteria(finalCrit);
        // The SQL string is built only for the log line below.
        String query = RelationalAPI.getInstance().getSelectSQL(woSql);
        logger.log(Level.FINE,"optimized select obj "+woSql);
        logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query "+query);
        return woSql;
    }
    /**
     * Keys that differ only in case collapse to one entry. Which value survives depends on HashMap
     * iteration order.
     */
    private Map getUdfInLowerCase(Map udfMap) {
         Map newMap = new HashMap();
         Set keySet = udfMap.keySet();
         Iterator iter = keySet.iterator();
         while(iter.hasNext()){
             String key = (String)iter.next();
             Object value = (Object)udfMap.get(key);
             key = key.toLowerCase();
             newMap.put(key,value);
         }
         return newMap;
    }
       
    /*
    * Query for getting FETCH LIST. Only the REMOVED FIELDS are checked For NOT NULL
    */
    protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql, Criteria crit) throws Exception{
        Join joinWOF_inner = new Join ("WorkOrder", "WorkOrder_Fields", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOF_left = new Join ("WorkOrder", "WorkOrder_Fields", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
        // Keys are lowercased so that the lowercase removed-field names match UDF aliases
        // regardless of their case.
        udfMap = getUdfInLowerCase(udfMap);
        if(removedFields.size() == 1){
            woSql.addJoin(joinWOF_inner);
            String aliasName = (String)removedFields.get(0);
            String colName = (String)udfMap.get(aliasName);
            if(colName != null){
                if(crit == null) {
                    crit = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                }
                else {
                    Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                    crit = crit.or(crit1);
                }
            }
        }else{
            // A left join keeps work orders with no WorkOrder_Fields row, because they may still
            // match a non-UDF test OR-ed into crit.
            woSql.addJoin(joinWOF_left);
            Iterator fnIter = removedFields.iterator();
            while(fnIter.hasNext()){
                String aliasName = (String)fnIter.next();
                String colName = (String)udfMap.get(aliasName);
                if(colName != null){
                    if(crit == null)
                        crit = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                    else
                        crit = crit.or(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                }
            }
        }
        logger.log(Level.FINE,"addUDFQuerytoFetchList >> criteria is "+crit);
        logger.log(Level.FINE,"addUDFQuerytoFetchList >> SQL is "+woSql);
        return crit;
    }
    /*
    * Return Request Bulk Edit Form Fields
    *
    * @param None
    * @return Collection FieldDetail Bulk Edit Form Fields
    * @throws Exception
    */
    public ArrayList getWOBulkEditFields() throws Exception{
        return getWOBulkEditFields(null);
    }

    public ArrayList getWOBulkEditFields( HttpServletRequest request)  throws Exception{
        ArrayList fields = getDefaultFields();
        String baseFLId[] = null;
        sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
        if(HdServiceDeskUtil.getInstance().getAllSite().size() > 0)
        {
            baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "SITEID", "SUBCATEGORYID", "GROUPID", "ITEMID", "TECHNICIANID", "SERVICE"};

        }
        else
        {
            if(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
                 baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID", "SERVICE"};
                else
                   baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID"};

        }

        HashMap hash = new HashMap();

        for(int i =0; i < baseFLId.length; i++){
            hash.put(baseFLId[i], new Integer(i));
        }

        // Removals go to a clone so that iterating fields does not throw
        // ConcurrentModificationException. The clone is shallow, so setPosition below also changes
        // the FieldDetail objects held in posFields.
        ArrayList posFields = (ArrayList)fields.clone();

        Iterator fdIter = fields.iterator();
        int strLength = baseFLId.length;
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            if(fd.getName().equals("STATUSID")){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
            }
            String fieldName = fd.getName();
            // These text fields are dropped from the bulk-edit result but still pass through the
            // checks below.
            if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName)||"REQUESTERDETAILS".equals(fieldName)
                    ||"EMAILCC".equals(fieldName))
                posFields.remove(fd);
            else
            {
                // The position is the index in baseFLId. With sites configured, SITEID is 9 and
                // GROUPID is 11, which places SITEID ahead of SUBCATEGORYID after sorting.
                fd.setPosition((Integer)(hash.get(fieldName)));
            }
            // SERVICE stays only when the Assets module is enabled. With sites configured but
            // Assets off, it gets position 14 and is then removed here.
            if("SERVICE".equals(fieldName) && !(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
                posFields.remove(fd);
            if(fd.getName().equals("SITEID"))
            {
                Map sites = WorkOrderUtil.getInstance().siteDefinition();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            }
            if(fd.getName().equals("TECHNICIANID") || fd.getName().equals("GROUPID"))
            {
                addSGTAllowedValuesForFeildDetails(fd);
            }

        }
        Collections.sort(posFields,FieldDetail.FIELD_POSITION_ASC);


        // UDF positions continue after the built-in ones, skipping one value. With 13 base ids,
        // built-ins take 0 to 12 and UDFs take 14, 15, and so on.
        fields = getUDFFields();
        ArrayList posFields1 = (ArrayList)fields.clone();
        fdIter = fields.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            strLength++;
            fd.setPosition(strLength);
        }
        // UDFs are ordered by field type, not by the positions just assigned. They always follow
        // all built-in fields.
        Collections.sort(posFields1,FieldDetail.UDF_FIELD_TYPE_ASC);


        posFields.addAll(posFields1);
        return posFields;
    }

    public Boolean templateColRenderable( String templateID, String fieldName ) throws Exception {
        String userType = HdServiceDeskUtil.getInstance().getUserType();

        return templateColRenderable( templateID, fieldName, userType );
    }

    public Boolean templateColRenderable( String templateID, String fieldName, String userType )
            throws Exception {
        Set allFieldSet = getAllTemplateFieldSet();

        //Get templateFieldSet
        String templateName = getTemplateName( new Long( templateID ) );
        Set templateFieldSet = getTemplateFieldSet( templateName, userType );

        //check allFieldSet
        if ( allFieldSet.contains( fieldName.toLowerCase() ) || fieldName.indexOf( "UDF" ) >= 0 ) {
            // UDF column names are mapped to their alias first, because the template set holds
            // lowercase alias names.
            if( fieldName.indexOf( "UDF" ) >= 0 ) {
                Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap( false );
                fieldName = udfMap.get( fieldName ).toString();
            }

            //check templateFieldSet
            fieldName = fieldName.toLowerCase();
            if ( !templateFieldSet.contains( fieldName ) ) {
                return false;
            }
            return true;
        }

        return true;
    }
    protected void createTemplate(DataObject rtDO, RequestTemplateForm form) throws Exception{
        String templateName = form.getTemplateName();
        String comment = form.getTempComments();
        // CREATEDBY stays null when the form has no creator id. A non-numeric id throws
        // NumberFormatException.
        Long createdByID = (form.getCreatedByID() != null ? new Long(form.getCreatedByID()) : null);
        Boolean showToRequester = form.getShowToRequester();
        long tempCreatedTime = System.currentTimeMillis();
        logger.log(Level.INFO, "in addRequestTemplate\n templateName: "+templateName+"\n showToRequester: "+showToRequester );
        Row rtlist = new Row("RequestTemplate_List");
        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("CREATEDBY", createdByID);
        rtlist.set("CREATEDTIME", tempCreatedTime);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        // HAS_USER_GROUP is set only when user groups were selected. Otherwise the row keeps its
        // default.
        if(form.getSelectedUserGroupsId() != null) {
        rtlist.set("HAS_USER_GROUP", true);
        }
        rtDO.addRow(rtlist);
        logger.log(Level.FINE,"createTemplate >> rtDO is "+rtDO);
    }
    protected void setTemplateConfiguration(DataObject rtDO, ArrayList fieldList) throws Exception{
        logger.log(Level.FINE,"no of fields : {0}",fieldList.size());
        Row rtlist = rtDO.getRow("RequestTemplate_List");
        String templateName = (String)rtlist.get("TEMPLATENAME");
        Long parentService = (Long)rtlist.get("PARENT_SERVICE");
        // One RequestTemplate_Fields row collects every field through setRTF4FieldDetail. It is
        // added once, after the loop.
        Row rtfield = new Row("RequestTemplate_Fields");
        rtfield.set("TEMPLATEID",rtlist.get("TEMPLATEID"));
        // A parent service of 0 is treated like none, and SERVICEID is left unset.
        if(parentService != null && parentService.longValue() != 0 ){
            rtfield.set("SERVICEID",parentService);
        }
        Iterator fields = fieldList.iterator();
        while(fields.hasNext()){
            FieldDetail fd = (FieldDetail)fields.next();
            setRTF4FieldDetail(rtfield,fd);

            // Form_Customizer rows are keyed by "WorkOrder_" plus the template name.
            String formName="WorkOrder_".concat(templateName);
            try{
                String fieldName=null;

                if (fd.getIsUDF()){
                    fieldName = fd.getDisplayName().toLowerCase();
                }else{
                    fieldName = fd.getName().toLowerCase();
                }
                // Built-in names are cut at the first "id", so "CATEGORYID" becomes "category" and
                // "TECHNICIANID" becomes "technician". UDF display names are kept whole.
                int idx= fieldName.indexOf("id");
                if(idx >= 0 && !fd.getIsUDF()){
                    fieldName = fieldName.substring(0,idx);
                }
                Row fcRow = new Row("Form_Customizer");
                fcRow.set("FORM_NAME",formName);
                fcRow.set("FIELD_NAME",fieldName);
                fcRow.set("MANDATORY",fd.getMandatory());
                fcRow.set("EDIT",fd.getEditable());
                fcRow.set("VIEWABLE",fd.getViewable());
                fcRow.set("INDEX_TECH",fd.getPosition());
                // INDEX_REQ is written only for editable fields. INDEX_TECH is always written.
                if(fd.getEditable()){
                    fcRow.set("INDEX_REQ",fd.getPosition());
                }
                if(fd.getIsUDF()){
                    // CHAR UDFs take their value as-is, including null. DATE and other UDFs skip
                    // null, the text "null" and empty values.
                    if(fd.getName().indexOf("CHAR")>=0){
                        fcRow.set("DEFAULT_VALUE",(String)fd.getValue());
                    }
                    else if(fd.getName().indexOf("DATE")>=0){
                        if(fd.getValue()!=null && !(fd.getValue().toString()).equals("null") && !(fd.getValue()).equals("")){
                            // A date default is stored as the string form of the long from
                            // DateTime.dateInLong.
                            Long dateLong = new Long( DateTime.dateInLong( fd.getValue().toString() ) );
                            logger.log(Level.FINE, "["+fd.getName()+":"+":"+fd.getValue()+":"+dateLong+"]");
                            fcRow.set("DEFAULT_VALUE",dateLong.toString());
                        }
                    }else{
                        if(fd.getValue()!=null && !(fd.getValue().toString()).equals("null") && !(fd.getValue()).equals(""))
                            fcRow.set("DEFAULT_VALUE",fd.getValue().toString());
                    }
                }
                rtDO.addRow(fcRow);
            }catch(Exception fe){
                logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+" in form "+formName, fe);
                // The first failing field aborts the whole configuration. Form_Customizer rows
                // already added stay in rtDO, and rtfield is never added.
                throw fe;
            }
        }
        rtDO.addRow(rtfield);
        logger.log(Level.FINE,"setTemplateConfiguration >> operations are " + rtDO.getOperations());
    }

}
