package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

public class ProblemAndChangeUtil {
    
    /**
     * Builds the field choices for the close-rule setup screen, keyed by field name. Each value is
     * {table, localized label, client-side onchange call}. The map keeps insertion order, so
     * reordering these puts changes the order the fields are listed in.
     */
    public LinkedHashMap getFieldsForCloseSetUp(String module,String from,HttpServletRequest request) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        LinkedHashMap fields =  new LinkedHashMap();
        String tableName="Problem";
        String assMapTable="ProblemToAsset";
        String servMapTable="ProblemToService";
            // Any module other than "Change" falls back to the Problem tables. The custom-field
            // table below is built from the module name itself, though, so "Change" gives
            // "Change_Fields".
            if("Change".equals(module)){
                tableName="ChangeDetails";
                assMapTable="ChangeToAsset";
                servMapTable="ChangeToService";
            }
            // The category, subcategory and item entries pass arrays naming the other levels of
            // that hierarchy to the client-side handler. Keep the three consistent when changing
            // any one.
            fields.put("CATEGORYID",new String[]{tableName,bnd.getString("sdp.requests.common.category"),"changeNotificationSelection('CATEGORYID', null, new Array('ITEMID', 'SUBCATEGORYID'))"});
            fields.put("SUBCATEGORYID",new String[]{tableName,bnd.getString("sdp.common.subcategory"),"changeNotificationSelection('SUBCATEGORYID', new Array('CATEGORYID'), new Array('ITEMID'))"});
            fields.put("ITEMID",new String[]{tableName,bnd.getString("sdp.common.item"),"changeNotificationSelection('ITEMID', new Array('CATEGORYID', 'SUBCATEGORYID'))"});
            if("Problem".equals(module)){
                
                fields.put("RESOLUTION",new String[]{"ProblemResolution",bnd.getString("sdp.problem.resolutiontab"),"changeNotificationSelection('RESOLUTION')"});
                fields.put("ROOTCAUSE",new String[]{"ProblemResolution",bnd.getString("sdp.problem.rootcause"),"changeNotificationSelection('ROOTCAUSE')"});
            
            }
            if("Change".equals(module)){
                fields.put("REVIEW",new String[]{"ChangeResolution",bnd.getString("sdp.change.review"),"changeNotificationSelection('REVIEW')"});
                fields.put("ROLLOUTPLAN",new String[]{"ChangeResolution",bnd.getString("sdp.change.rollout"),"changeNotificationSelection('ROLLOUTPLAN')"});
                fields.put("BACKOUTPLAN",new String[]{"ChangeResolution",bnd.getString("sdp.change.backout"),"changeNotificationSelection('BACKOUTPLAN')"});
                fields.put("CHANGETYPEID",new String[]{tableName,bnd.getString("sdp.home.globalview.changetype"),"changeNotificationSelection('CHANGETYPEID')"});
            }
            fields.put("URGENCYID",new String[]{tableName,bnd.getString("sdp.itil.common.urgency"),"changeNotificationSelection('URGENCYID')"});
            fields.put("PRIORITYID",new String[]{tableName,bnd.getString("sdp.requests.common.priority"),"changeNotificationSelection('PRIORITYID')"});
            fields.put("IMPACTID",new String[]{tableName,bnd.getString("sdp.problem.impact"),"changeNotificationSelection('IMPACTID')"});
            fields.put("SERVICEID",new String[]{servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeNotificationSelection('SERVICEID')"});
            // The asset field is offered only while the Assets module is enabled. checkManFields
            // still honours an ASSETID rule already stored.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                fields.put("ASSETID",new String[]{assMapTable,bnd.getString("sdp.header.asset"),"changeNotificationSelection('ASSETID')"});
            }
            // Task and worklog conditions apply only to the close form. Other callers never see
            // them.
            if("Close".equals(from)){                
                fields.put("TASKS",new String[]{"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeNotificationSelection('TASKS')"});
                fields.put("WORKLOG",new String[]{"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeNotificationSelection('WORKLOG')"});
            }            
            HashMap map = getInstance().getUDFFieldNames(module);
            Iterator keys = map.keySet().iterator();
            while(keys.hasNext()){
                String key = (String)keys.next();
                // Custom fields go in last, keyed by their column name and labelled with the name
                // returned by getUDFFieldNames.
                fields.put(key,new String[]{module+"_Fields",(String)map.get(key),"changeNotificationSelection('"+key+"')"});
            }            
            return fields;
    }
    
     public ArrayList checkManFields(String module,DataObject doab,HttpServletRequest request) throws Exception{
         SDResourceBundle bnd = new SDResourceBundle(request);
         return checkManFields(module, doab, bnd);
     }
    
    /**
     * Returns the labels of fields marked mandatory in the CloseProblem_Man or CloseChange_Man
     * rules that are still empty on doab. An empty list means closing may proceed. doab must carry
     * the main Problem or ChangeDetails row, because its id drives the resolution, task and
     * worklog lookups.
     */
    public ArrayList checkManFields(String module,DataObject doab,SDResourceBundle bnd) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
            sql.addSelectColumn(Column.getColumn("Form_Customizer","*"));
            String tableName="Problem";
            String assMapTable="ProblemToAsset";
            String servMapTable="ProblemToService";
            String formNameMan="CloseProblem_Man";
            String pkColName="PROBLEMID";
            String udfName="Problem";
            String udfTable="Problem_Fields";
            if("Change".equals(module)){
                tableName="ChangeDetails";
                assMapTable="ChangeToAsset";
                servMapTable="ChangeToService";
                formNameMan="CloseChange_Man";
                pkColName="CHANGEID";
                udfName="Change";
                udfTable="Change_Fields";
            }
            Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),formNameMan,QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
            Row idRow  = doab.getRow(tableName);
            Long Id = (Long)idRow.get(pkColName);
            Iterator iter = manDo.getRows("Form_Customizer");
            ArrayList<String> list = new ArrayList<String>();
            // Custom-field labels are fetched once here, outside the loop, and reused for every
            // UDF rule.
            HashMap<String, String> udfFields = getInstance().getUDFFieldNames(udfName);
            while(iter.hasNext()){
                Row curRow = (Row)iter.next();
                String fieldName = (String)curRow.get("FIELD_NAME");
                // MANDATORY is unboxed directly, so a rule row with a null flag throws instead of
                // being skipped.
                boolean selected = (Boolean)curRow.get("MANDATORY");
                if(selected){

                    if("Problem".equals(module)){
                        if(fieldName.equals("RESOLUTION")){
                            // A missing solution map and a blank description both count as a
                            // missing resolution.
                            HashMap resolMap = ProblemManagementUtil.getInstance().getSolDetails("Solution", Id);
                            if(resolMap != null){
                                String res = (String)resolMap.get("DESCRIPTION");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.problem.resolutiontab"));
                                }
                            }
                            else{
                                 list.add(bnd.getString("sdp.problem.resolutiontab"));
                            }
                        }
                        else if(fieldName.equals("ROOTCAUSE")){
                            if(doab.containsTable("ProblemResolution")){
                                String res = (String)doab.getFirstValue("ProblemResolution","ROOTCAUSE");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.problem.rootcause"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.problem.rootcause"));
                            }
                        }

                        else if(fieldName.equals("IMPACTID")){
                            if(doab.containsTable("ProblemResolution")){
                                if(doab.getFirstValue("ProblemResolution","IMPACTID") == null){
                                    list.add(bnd.getString("sdp.change.impact"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.impact"));
                            }
                        }

                    }
                    if("Change".equals(module)){
                        if(fieldName.equals("REVIEW")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","REVIEW");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.review"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.review"));
                            }
                        }
                        else if(fieldName.equals("ROLLOUTPLAN")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","ROLLOUTPLAN");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.rollout"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.rollout"));
                            }
                        }
                        else if(fieldName.equals("BACKOUTPLAN")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","BACKOUTPLAN");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.backout"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.backout"));
                            }
                            }
                        else if (fieldName.equals("IMPACTID")){
                            if(doab.getFirstValue(tableName,"IMPACTID") == null){
                                list.add(bnd.getString("sdp.problem.impact"));
                            }
                        }
                    }
                    // This chain checks only for a value being present. ID columns count as
                    // missing only when null. The time columns below also treat values of 0 or
                    // less as unset, matching the 0 that getUDFValues substitutes for empty dates.
                    if(fieldName.equals("CATEGORYID")){
                        if(doab.getFirstValue(tableName,"CATEGORYID") == null){
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    }
                    else if(fieldName.equals("SUBCATEGORYID")){
                        if(doab.getFirstValue(tableName,"SUBCATEGORYID") == null){
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    }
                    else if(fieldName.equals("ITEMID")){
                        if(doab.getFirstValue(tableName,"ITEMID") == null){
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    }
                    else if(fieldName.equals("STATUSID")){
                        if(doab.getFirstValue(tableName,"STATUSID") == null){
                            list.add(bnd.getString("sdp.itil.common.status"));
                        }
                    }
                    else if(fieldName.equals("PRIORITYID")){
                        if(doab.getFirstValue(tableName,"PRIORITYID") == null){
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    }
                    else if(fieldName.equals("URGENCYID")){
                        if(doab.getFirstValue(tableName,"URGENCYID") == null){
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    }
                    else if(fieldName.equals("STAGEID")){
                        if(doab.getFirstValue(tableName,"STAGEID") == null){
                            // Several labels in this method are fixed English text or raw keys
                            // rather than bundle lookups, so the returned list is not uniformly
                            // localized.
                            list.add("Stage");
                        }
                    }
                    else if(fieldName.equals("CHANGETYPEID")){
                        if(doab.getFirstValue(tableName,"CHANGETYPEID") == null){
                            list.add(bnd.getString("sdp.itil.common.changetype"));
                        }
                    }
                    else if(fieldName.equals("DUEBYTIME")){
                        if(doab.getFirstValue(tableName,"DUEBYTIME") == null || (Long)doab.getFirstValue(tableName,"DUEBYTIME") <= 0 ){
                            list.add("Due by Time");
                        }
                    }
                    else if(fieldName.equals("CLOSEDTIME")){

                        if(doab.getFirstValue(tableName,"DUEBYTIME") == null || (Long)doab.getFirstValue(tableName,"DUEBYTIME") <= 0 ){
                            list.add("Due by Time");
                        }
                    }
                    else if(fieldName.equals("SCHEDULEDSTARTTIME")){
                        if(doab.getFirstValue(tableName,"SCHEDULEDSTARTTIME") == null || (Long)doab.getFirstValue(tableName,"SCHEDULEDSTARTTIME") <=0 ){
                            list.add("ScheduledStartTime");
                        }
                    }
                    else if(fieldName.equals("SCHEDULEDENDTIME")){
                        if(doab.getFirstValue(tableName,"SCHEDULEDENDTIME") == null || (Long)doab.getFirstValue(tableName,"SCHEDULEDENDTIME") <=0 ){
                            list.add("ScheduledEndTime");
                        }
                    }
                    else if(fieldName.equals("COMPLETEDTIME")){
                        if(doab.getFirstValue(tableName,"COMPLETEDTIME") == null || (Long)doab.getFirstValue(tableName,"COMPLETEDTIME") <=0 ){
                            list.add("Completed Time");
                        }
                    }
                    // Asset and service rules pass when at least one mapping row is present in
                    // doab. The mapping contents are not inspected.
                    if(fieldName.equals("ASSETID")){
                        if(!doab.containsTable(assMapTable)){
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    // This starts a new if-chain. The task, worklog and custom-field checks below
                    // are therefore reached even for field names handled above. Give a new field
                    // name a branch in only one chain, or it may be reported twice.
                    if(fieldName.equals("SERVICEID")){
                        if(!doab.containsTable(servMapTable)){
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    }
                    else if(fieldName.equals("TASKS")){
                        String taskTableName="ProblemToTaskDetails";
                        if("Change".equals(module)){
                            taskTableName="ChangeToTaskDetails";
                        }
                        // Loads the module's tasks for this id that match the task-summary
                        // criteria. Any matching TaskDetails row adds "Tasks".
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails","*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName,"*"));
                        Join jn = new Join("TaskDetails",taskTableName,new String[] {"TASKID"}, new String[] {"TASKID"},2);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName,pkColName),Id,QueryConstants.EQUAL);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);                        
                        if(tasksDO.containsTable("TaskDetails")){
                            list.add("Tasks");
                        }                    
                    }
                    else if(fieldName.equals("WORKLOG")){
                            boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                            if(!isWorkLogAdded){
                                list.add("WORKLOG");
                            }
                    } 
                    else if(fieldName.indexOf("UDF_CHAR")>=0){
                        if(doab.containsTable(udfTable)){
                            String val = (String)doab.getFirstValue(udfTable, fieldName);
                            if(val == null || val.equals("")){
                                list.add(udfFields.get(fieldName));
                            }
                        }
                        else{
                            list.add(udfFields.get(fieldName));
                        }
                    }  
                    else if(fieldName.indexOf("UDF_DATE")>=0){
                        // Date custom fields follow the same rule as the built-in times: null or a
                        // value of 0 or less is missing.
                        if(doab.getFirstValue(udfTable, fieldName) == null || (Long)doab.getFirstValue(udfTable, fieldName) <=0 ){
                            list.add(udfFields.get(fieldName));
                        }                        
                    }    
                    else if(fieldName.indexOf("UDF_LONG")>=0){
                        if(doab.getFirstValue(udfTable, fieldName) == null){
                            list.add(udfFields.get(fieldName));
                        }                        
                    }
                }
            }
            return list;
    }
    
    /**
     * Returns the optional close actions switched on in the CloseProblem_Opt or CloseChange_Opt
     * rules, mapped to fixed English descriptions. Here the MANDATORY column marks an action as
     * selected. Only the four names below produce entries, whatever the module.
     */
    public HashMap checkOptFields(String module,DataObject doab) throws Exception{
            String formNameOpt="CloseProblem_Opt";
            if("Change".equals(module)){
                formNameOpt="CloseChange_Opt";
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
            sql.addSelectColumn(Column.getColumn("Form_Customizer","*"));
            Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),formNameOpt,QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject optDO = DataAccessUtil.getInstance().get(sql);
            Iterator opts = optDO.getRows("Form_Customizer");
            HashMap optList = new HashMap();
            while(opts.hasNext()){
                Row curRow = (Row)opts.next();
                String fieldName = (String)curRow.get("FIELD_NAME");
                boolean selected = (Boolean)curRow.get("MANDATORY");
                if(selected){
                    if(fieldName.equals("PR_NOT_TECH")){
                            optList.put("PR_NOT_TECH","Email technicians working on incidents associated with this problem.");
                    }
                    else if(fieldName.equals("PR_NOT_REQ")){
                            optList.put("PR_NOT_REQ","Email all requesters affected by this problem.");
                    }
                    else if(fieldName.equals("CopyResolution")){
                            optList.put("CopyResolution","Copy problem resolution to all associated incidents");
                    }
                    else if(fieldName.equals("CloseIncidents")){
                            optList.put("CloseIncidents","Close all associated Incidents.");
                    }
                    
                }
            }
            
            return optList;
    }
    
    /**
     * Returns one list per custom field: [alias name, value, column name, field type], plus a list
     * of options for pick lists. module must not be null. dataObject may be null, in which case
     * the defaults are used.
     */
    public ArrayList getUDFValues(String module,  DataObject dataObject,HttpServletRequest request) throws Exception{
            String mappingTable="Problem_Fields";
            if(module.equals("Change")){
                mappingTable="Change_Fields";
            }
            DataObject obj =  getColumnAliases(mappingTable);
            Row udfRow=null;
            if(dataObject != null){
                udfRow = dataObject.getRow(mappingTable);
            }
        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while(iter.hasNext()){
            Row current = (Row)iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String)current.get("COLUMNNAME");
            String type = (String)current.get("FIELD_TYPE"); 
            Object val = current.get("DEFAULT_VALUE");
            // Once a custom-field row exists, its value wins even when null. DEFAULT_VALUE is used
            // only when dataObject has no row for the table.
            if(udfRow != null){
                if(udfRow.get(columnName) != null){
                    val=udfRow.get(columnName);
                }
                else{
                    val = null;
                }
            }
            // Empty values get display placeholders: 0 for dates, "-" for everything else. A date
            // of 0 is therefore indistinguishable from an unset one.
            if(val == null){
                if(type.equals("Date/Time Field")){
                            val = new Long(0);
                }
                else if(type.equals("Numeric Field")){
                       val = "-"; //No I18N
                }
                else{
                        val = "-";
                }
            }
            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);           
            if(type.equals("Pick List")){
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName,QueryConstants.EQUAL);
                // Pick-list options come from the same DataObject returned by getColumnAliases,
                // filtered to this column.
                Iterator vals = obj.getRows("UDF_PickListValues",crit);
                ArrayList list = new ArrayList();
                while(vals.hasNext()){
                    Row vl = (Row)vals.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String)vl.get("VALUE"));
                    // The option value serves as both the display name and the id, so stored
                    // pick-list values are the option text itself.
                    listForm.setId((String)vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);            
        }
        return udfFields;
    }
}
