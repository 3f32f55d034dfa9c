/*
 * Handles the admin page for request-closing rules. When a save button value is posted, it
 * validates the form, writes the request-aging and close-on-denial settings into GlobalConfig
 * rows, and sets the close form's per-field mandatory flags in Form_Customizer. It also stores the
 * parent-request and dependent-request options, then records an audit summary. Otherwise it copies
 * stored options into the form for display. execute calls updateRequestAgingConf and then
 * updateCloseOnDenialConf; both wrap any exception in a RuntimeException, so execute's catch block
 * reports the failure.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.CloseRequestFilterForm;
import com.adventnet.servicedesk.setup.form.Filter;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts shares Action instances across requests, so this class keeps no per-request fields; all
 * state travels in locals, the form bean and request attributes.
 */
public class CloseRequestFilterAction extends Action {

    /**
     * FINE messages trace form values and row handling, while INFO records the close-on-denial
     * values on every save.
     */
    private static Logger logger = Logger.getLogger(CloseRequestFilterAction.class.getName());
    /**
     * msg gathers a readable summary of every saved value, and it reaches the system log only if
     * success becomes true at the very end of the save path. Any exception from either path lands
     * in the catch block, which adds a failure message and sets operationState instead.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
        try {
            CloseRequestFilterForm aform = (CloseRequestFilterForm) form;
            StringBuffer msg = new StringBuffer();
            boolean success= false;
            // A non-null save button value marks a submission; null means the page is just being
            // opened, so the else branch fills the form from stored settings.
            String saved=aform.getSaveButton();
            logger.log(Level.FINE, "saved :"+saved);
            if(saved!=null){
                String requestAging=aform.getRequestAge();
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a null
                // or any other text counts as false.
                Boolean autoClose=Boolean.parseBoolean(aform.getAutoClose());
                logger.log(Level.FINE, "requestAge : "+requestAging + "  autoClose : "+autoClose);
                // Turning auto close off forces the age to "0", which updateRequestAgingConf
                // treats as removal: autoClose "false" with age "15" passes "0", and the aging row
                // is deleted.
                if(autoClose.equals(Boolean.FALSE)){
                    requestAging = "0";
                }
                msg.append("Request Closing Details - \n");
                msg.append("AutoClose: \""+autoClose+"\"Age: \""+requestAging+"\"");
                // Runs before any close-on-denial value is parsed or checked, so the aging write
                // is attempted first.
                updateRequestAgingConf(requestAging);
                // Only the exact value "denial" enables the option; null or any other text yields
                // "false".
                String enableCloseOnDenial = "denial".equals(aform.getEnableCloseOnDenial()) ? "true" : "false";
                String daysStr = aform.getCloseOnDenialDays();
                String hoursStr = aform.getCloseOnDenialHours();
                // Integer.parseInt throws NumberFormatException on null or non-numeric text, which
                // goes to the catch block like the range errors. Days must be 0 to 10 and hours 0
                // to 23, so days "11" or hours "24" is rejected.
                int days = Integer.parseInt(daysStr);
                if(days < 0 || days > 10){
                    throw new Exception("Invalid days");
                }
                int hours = Integer.parseInt(hoursStr);
                if(hours < 0 || hours > 23){
                    throw new Exception("Invalid hours");
                }
                // Converting the parsed ints back to strings normalizes the stored text, so "05"
                // is saved as "5".
                String closeOnDenialDays = String.valueOf(days);
                String closeOnDenialHours = String.valueOf(hours);
                String closeOnDenialCode = aform.getCloseOnDenialCode();
                // A non-empty closure code must parse as a long, or NumberFormatException ends the
                // save; the parsed id is then looked up through WorkOrderUtil.
                if(closeOnDenialCode != null && !closeOnDenialCode.isEmpty()){
                    Long id = Long.parseLong(closeOnDenialCode);
                    WorkOrderUtil.getInstance().getClosureCode(id);
                }
                String closeOnDenialComments = aform.getCloseOnDenialComments();
                String closeOnDenialResolution = aform.getCloseOnDenialResolution();
                // An unchecked box posts nothing, so null becomes "false"; any posted value is
                // kept as it is.
                String deleteTasksOnClose = aform.getDeleteTasksOnClose() == null ? "false" : aform.getDeleteTasksOnClose();
                String closeOnDenialTaskStatus = aform.getCloseOnDenialTaskStatus();
                // A given task status must parse as a long and resolve to a non-empty name; the
                // lookup gets an empty string as its second argument, and an empty result raises
                // "Invalid status".
                if(closeOnDenialTaskStatus != null && !closeOnDenialTaskStatus.isEmpty()){
                    String taskStatus = SDUtil.getStatusName(Long.parseLong(closeOnDenialTaskStatus),"");
                    if("".equals(taskStatus)){
                        throw new Exception("Invalid status");
                    }
                }
                logger.log(Level.INFO, "enableCloseOnDenial : "+enableCloseOnDenial + 
                                " closeOnDenialDays : "+closeOnDenialDays +
                                " closeOnDenialHours : "+closeOnDenialHours + "  closeOnDenialCode : "+closeOnDenialCode +
                                " closeOnDenialComments : "+closeOnDenialComments + 
                                " closeOnDenialResolution : "+closeOnDenialResolution + 
                                " deleteTasksOnClose : "+deleteTasksOnClose + 
                                " closeOnDenialTaskStatus : " + closeOnDenialTaskStatus);            
                // A null days value is the signal updateCloseOnDenialConf uses to delete the whole
                // CLOSE_REQUEST_ON_DENIAL group; the other values are still passed but go unused
                // then.
                if("false".equals(enableCloseOnDenial)){
                    closeOnDenialDays = null;
                }
                // Comments are cut to at most 250 characters and resolution to 500: a
                // 300-character comment keeps its first 250, and shorter text is unchanged.
                int commentsLength = closeOnDenialComments.length() < 250 ? closeOnDenialComments.length() : 250;
                closeOnDenialComments = closeOnDenialComments.substring(0, commentsLength);
                int resolutionLength = closeOnDenialResolution.length() < 500 ? closeOnDenialResolution.length() : 500;
                closeOnDenialResolution = closeOnDenialResolution.substring(0, resolutionLength);
                msg.append("\nClose requests automatically if approval is denied: \""+enableCloseOnDenial+"\" " + 
                                        "Days: \""+closeOnDenialDays+"\" " +
                                        "Hours: \""+closeOnDenialHours+"\" "+
                                        "Closure code: \""+closeOnDenialCode+"\"" +
                                        " Delete pending tasks: \""+deleteTasksOnClose+"\"" + 
                                        " Change status of pending tasks to: \""+closeOnDenialTaskStatus+"\"");
                // Reached only after every denial value has passed validation, so a rejected value
                // never reaches the GlobalConfig rows.
                updateCloseOnDenialConf(closeOnDenialDays, closeOnDenialHours, closeOnDenialCode,closeOnDenialComments,closeOnDenialResolution,deleteTasksOnClose,closeOnDenialTaskStatus);
                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                // dobj collects brand-new Form_Customizer rows, while crDO holds the form's
                // existing rows and is edited in place; both are persisted only after the loop.
                DataObject dobj = rUtil.constructDataObject(); // The Row to be added
                Iterator iter = aform.getCloseFilter().getFilters().iterator();
                String formName = aform.getCloseFilter().getFormName();//setting the Close Form 
                // Whatever form name the filter carries, rows are read and written under
                // "CloseRequest".
                formName = "CloseRequest";
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
                // All of the form's Form_Customizer rows are loaded in one query, so each field
                // lookup in the loop searches memory rather than the database.
                DataObject crDO = rUtil.get("Form_Customizer", closeReqCrit);
                while(iter.hasNext())
                {
                    Filter fl = (Filter)iter.next();
                    Row searchRow = null; Criteria searchCriteria = null;
                    String fName = fl.getFieldName();
                    Boolean mandatoryForClose = fl.getMandatory().booleanValue();
                    logger.log(Level.FINE, "field name : {0}  mandatoryForClose : {1}", new Object[]{fName, mandatoryForClose});
                    searchCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fName, QueryConstants.EQUAL);
                    searchRow = crDO.getRow("Form_Customizer", searchCriteria);
                    // A field without a row gets a new one with MANDATORY from the form and EDIT
                    // and VIEWABLE false. An existing row changes only MANDATORY, and its other
                    // columns stay as they were.
                    if(searchRow == null){
                         searchRow = new Row("Form_Customizer") ;
                         searchRow.set("FORM_NAME", formName);
                         searchRow.set("FIELD_NAME", fName);
                         searchRow.set("MANDATORY", mandatoryForClose);
                         searchRow.set("EDIT", false);
                         searchRow.set("VIEWABLE", false);
                         logger.log(Level.FINE, "Adding new row");
                         dobj.addRow(searchRow);
                    }else {
                        searchRow.set("MANDATORY", mandatoryForClose);
                        logger.log(Level.FINE, "Updating existing row");
                        crDO.updateRow(searchRow);
                    }
                    msg.append("\nField: \""+fName+"\", MandatoryClose: \""+mandatoryForClose+"\",");
                    
               }
                
                
                
                // A separate update covers the row with FORM_NAME "CloseRequest_Opt" and
                // FIELD_NAME "CloseComment". Its MANDATORY flag comes from the raw request
                // parameter, not from the form bean.
                UpdateQueryImpl uql=new UpdateQueryImpl("Form_Customizer");
                Criteria crit=new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"CloseRequest_Opt",QueryConstants.EQUAL);
                crit=crit.and(new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME") , "CloseComment" , QueryConstants.EQUAL));
                uql.setCriteria(crit);
                
                String closeComment=request.getParameter("CloseComment");
                
                // A ticked HTML checkbox posts "on" and an unticked one posts nothing, so a
                // missing parameter (null) stores false.
                if("on".equals(closeComment)){
                    System.out.println("hii iam inside==="+request.getParameter("CloseComment"));
                    uql.setUpdateColumn("MANDATORY",new Boolean(true));
                }else{
                    System.out.println("hii iam 2inside==="+request.getParameter("CloseComment"));
                    uql.setUpdateColumn("MANDATORY",new Boolean(false));
                }
                
                msg.append("\nCloseComment:\""+closeComment+"\""); 
                
                // Writes happen in this order: the CloseComment update query, then the add of new
                // rows, then the update of existing rows. dobj is reassigned to the result of add,
                // which is what gets logged.
                ResourcesUtil.getInstance().update(uql);
                dobj = rUtil.add(dobj); // Adding the datObjects
                rUtil.update(crDO); // Updating the datObjects
                logger.log(Level.FINE,"updating DO : "+dobj+crDO);
                
                // Presence alone decides: any posted value stores "true", and absence stores
                // "false".
                String closeParentRequest = aform.getCloseParentRequest() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLOSEPARENTREQUEST", "Task", closeParentRequest);
                String closeRequestStatus = aform.getCloseRequestStatus();
                // The status is stored as received, then parsed as a Long only to fetch its
                // display name for the audit text. A non-numeric value makes that parse throw, and
                // the page reports failure.
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLOSEREQUESTSTATUS", "Task", closeRequestStatus);
                msg.append("\nClose parent request when all tasks are closed : \""+closeParentRequest+"\", Request status : \""+
                                                        CommonUtil.getInstance().getDispStatusName(new Long(closeRequestStatus))+"\"");
                String closeDependentRequest = aform.getCloseDependentRequest() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CloseDependentRequests", "RequestFeatures", closeDependentRequest);
                msg.append("\nRequest should be completed only if its dependency requests are completed: \""+closeDependentRequest+"\"");
                // Set as the last step of the save path, so an exception anywhere earlier skips
                // the success message and the audit entry.
                success= true;
            }else {
                // On the load path each stored value is copied into the form only when present, so
                // keys that were never saved leave the form's own values untouched.
                String closeParentRequest = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task");
                if(closeParentRequest != null)
                    aform.setCloseParentRequest(closeParentRequest);
                String closeRequestStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task");
                if(closeRequestStatus != null)
                    aform.setCloseRequestStatus(closeRequestStatus);
                String closeDependentRequest = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests", "RequestFeatures");
                if(closeDependentRequest != null)
                    aform.setCloseDependentRequest(closeDependentRequest);
                // Only the existence of a CLOSE_DELAY_DAYS row is checked. Saving with the option
                // off deletes the whole group, so an existing row means the option is on; the
                // stored days value is not copied into the form here.
                String closeOnDenialDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL");
                if(closeOnDenialDays != null){
                    aform.setEnableCloseOnDenial("true");
                }
            }
            if(success){
                HdServiceDeskUtil.getInstance().addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.request.close.rule.update.success.msg"));
                // Writes the accumulated msg summary as one system log entry under the "Request
                // Closing Rule" heading.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Closing Rule",msg.toString(),"",2,2);
                request.setAttribute("success","true");
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            }
        } catch (Exception e) {
            // Only the exception's toString is logged here; the two helpers log the full stack
            // trace themselves before rethrowing.
            logger.log(Level.SEVERE, "CloseRequestFilterAction: in exception block #######\n"+e);
            HdServiceDeskUtil.getInstance().addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.request.close.rule.update.failure.msg"), false);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Closing Rule","Error while updating Request Closing Rule",e.toString(),1,3);
            request.setAttribute("operationState", "failed");
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // Both outcomes return the same forward; the page tells them apart by the success or
            // operationState request attribute.
            return mapping.findForward("closerequestfilter");
        }
        return mapping.findForward("closerequestfilter");
    }


    //Request Aging Configuration
    private void updateRequestAgingConf(String requestAge)
    {
        // Applies the aging setting. "0" disables it, and any other value is stored as the aging
        // days. Failures are logged and rethrown, so the caller reports failure.
        logger.log(Level.FINE,"in updateRequestAgingConf:  requestAge="+requestAge);
        try{
            // The criteria pick out the aging row by its category and parameter names.
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequestAgingConfiguration",QueryConstants.LIKE);
            cr = cr.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"AgingDays",QueryConstants.LIKE));
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig",cr);
            // containsTable tells whether the fetch returned anything, so true means an aging row
            // already exists.
            if(dobj.containsTable("GlobalConfig")){
                Row gbcRow = dobj.getRow("GlobalConfig");
                // With an existing row, "0" deletes it and suspends the aging schedule if that
                // schedule is enabled. Any other value overwrites PARAMVALUE instead.
                if(requestAge.equals("0"))
                {
                    logger.log(Level.FINE,"deleting Global config row for RequestAgingConfiguration");
                    ResourcesUtil.getInstance().delete(gbcRow);

                    if(AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate")){
                            AdminUtil.getInstance().suspendTask("RequestAgingTemplate");
                    }
                }
                else 
                {
                    gbcRow.set("PARAMVALUE",requestAge);
                    dobj.updateRow(gbcRow);    logger.log(Level.FINE,"aging configuration DO to be updated"+dobj);
                    // The DataObject returned by the notification change is merged into dobj, so
                    // one update call saves both the new age and the notification status.
                    DataObject notDO = HdNotificationUtil.getInstance().updateNotificationStatus("RequestResolved_E-Mail",true,false,null);
                    dobj.merge(notDO);  
                    ResourcesUtil.getInstance().update(dobj);
                }
            }
            else if(!requestAge.equals("0"))
            {
                Row gbcRow = new Row("GlobalConfig");
                gbcRow.set("CATEGORY","RequestAgingConfiguration");
                gbcRow.set("PARAMETER","AgingDays");
                gbcRow.set("PARAMVALUE",requestAge);
                dobj.addRow(gbcRow);
                logger.log(Level.FINE,"aging configuration DO to be added "+dobj);
                ResourcesUtil.getInstance().add(dobj);
                
                
                // resume the scheduler for request aging
                AdminUtil instance = AdminUtil.getInstance();
                // Resumes the schedule without first checking isScheduleEnabled, unlike the
                // close-on-denial helper below.
                instance.resumeTask("RequestAgingTemplate", null, null);

                
                HdNotificationUtil.getInstance().updateNotificationStatus("RequestResolved_E-Mail",true,true,null);
            } 
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"exception while updating Request Aging Configuration",exp);
            // Wrapping in RuntimeException lets the exception pass through the void signature to
            // execute's catch block.
            throw new RuntimeException(exp);
        }
    }
    //Request Aging Configuration ends
    
    private void updateCloseOnDenialConf(String days, String hours, String code,String comments,String resolution,String deleteTasks,String taskStatus)
    {
        // Saves the seven close-on-denial parameters as a group. A null days value removes them
        // all. Exceptions are logged and rethrown.
        logger.log(Level.INFO,"in updateCloseOnDenialConf");
        try{
            // Loads every row in the CLOSE_REQUEST_ON_DENIAL category, since the seven parameters
            // are stored and removed as one group.
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CLOSE_REQUEST_ON_DENIAL",QueryConstants.LIKE);
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig",cr);
            if(dobj.containsTable("GlobalConfig")){
                Row gbcRow = null;
                // delete(cr) removes every row matching the category criteria in one call. It then
                // suspends the same RequestAgingTemplate schedule that updateRequestAgingConf
                // resumes, even if aging is still configured.
                if(days == null)
                {
                    logger.log(Level.FINE,"deleting Global config rows for CLOSE_REQUEST_ON_DENIAL");
                    ResourcesUtil.getInstance().delete(cr);
                    if(AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate")){
                            AdminUtil.getInstance().suspendTask("RequestAgingTemplate");
                    }
                }
                else 
                {
                    // Each parameter is found in the loaded group by its PARAMETER name and
                    // overwritten. This branch expects all seven rows to be present, and the add
                    // branch below creates all seven together.
                    Criteria searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_DAYS", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", days);
                    dobj.updateRow(gbcRow); 
                    //hours
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_HOURS", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", hours);
                    dobj.updateRow(gbcRow);
                    //code
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_CODE", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", code);
                    dobj.updateRow(gbcRow);
                    //comments
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_COMMENTS", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", comments);
                    dobj.updateRow(gbcRow);
                    //resolution
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_RESOLUTION", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", resolution);
                    dobj.updateRow(gbcRow);
                    //delete task choice
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_DELETE_TASKS", QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", deleteTasks);
                    dobj.updateRow(gbcRow);
                    //status for tasks
                    searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_TASK_STATUS",QueryConstants.LIKE);
                    gbcRow = dobj.getRow("GlobalConfig", searchCriteria);
                    gbcRow.set("PARAMVALUE", taskStatus);
                    dobj.updateRow(gbcRow);                
                    logger.log(Level.INFO,"DO to be updated"+dobj);
                    // A single update persists all seven changed rows, and the schedule is resumed
                    // only when it is not already enabled.
                    ResourcesUtil.getInstance().update(dobj);
                    if(!AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate")){
                            AdminUtil.getInstance().resumeTask("RequestAgingTemplate",null,null);
                    }
                }
            }
            else if(days != null)
            {
                Row daysRow = new Row("GlobalConfig");
                daysRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                daysRow.set("PARAMETER","CLOSE_DELAY_DAYS");
                daysRow.set("PARAMVALUE", days);
                daysRow.set("DESCRIPTION", "No. of days after which the request should be closed");
                dobj.addRow(daysRow);
                //hours
                Row hoursRow = new Row("GlobalConfig");
                hoursRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                hoursRow.set("PARAMETER","CLOSE_DELAY_HOURS");
                hoursRow.set("PARAMVALUE", hours);
                hoursRow.set("DESCRIPTION", "No. of hours after which the request should be closed");
                dobj.addRow(hoursRow);
                //code
                Row codeRow = new Row("GlobalConfig");
                codeRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                codeRow.set("PARAMETER","CLOSURE_CODE");
                codeRow.set("PARAMVALUE", code);
                codeRow.set("DESCRIPTION", "Request Closure Code to be set while closing request on denial");
                dobj.addRow(codeRow);
                //comments
                Row commentsRow = new Row("GlobalConfig");
                commentsRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                commentsRow.set("PARAMETER","CLOSURE_COMMENTS");
                commentsRow.set("PARAMVALUE", comments);
                commentsRow.set("DESCRIPTION", "Request Closure Comments to be set while closing request on denial");
                dobj.addRow(commentsRow);
                //resolution
                Row resRow = new Row("GlobalConfig");
                resRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                resRow.set("PARAMETER","CLOSURE_RESOLUTION");
                resRow.set("PARAMVALUE", resolution);
                resRow.set("DESCRIPTION", "Request Resolution to be set while closing request on denial");
                dobj.addRow(resRow);
                //delete task choice
                Row tasksRow = new Row("GlobalConfig");
                tasksRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                tasksRow.set("PARAMETER","CLOSURE_DELETE_TASKS");
                tasksRow.set("PARAMVALUE", deleteTasks);
                tasksRow.set("DESCRIPTION", "When request is closed on denial - if this param is true, tasks will be deleted; if false, status of tasks will be changed");
                dobj.addRow(tasksRow);
                //status for closed tasks
                Row taskStatusRow = new Row("GlobalConfig");
                taskStatusRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                taskStatusRow.set("PARAMETER","CLOSURE_TASK_STATUS");
                taskStatusRow.set("PARAMVALUE", taskStatus);
                taskStatusRow.set("DESCRIPTION", "The status to which tasks should be changed to when request is closed on denial");
                dobj.addRow(taskStatusRow);
                
                logger.log(Level.INFO,"DO to be added "+dobj);
                // One add call inserts all seven rows from the same DataObject.
                ResourcesUtil.getInstance().add(dobj);
                if(!AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate")){
                        AdminUtil.getInstance().resumeTask("RequestAgingTemplate",null,null);
                }
            } 
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"exception while updating close request on denial configuration",exp);
            throw new RuntimeException(exp);
        }
    }
    
}
