/*
 * Handles the admin screens for web hooks: execute reads the mode request parameter and adds,
 * saves, edits, deletes, enables or disables WebHookDefinition records, then forwards to the popup
 * view when isFromCT is "true" and to the success view otherwise. A save stores the definition row
 * first, then replaces its header and parameter rows. For web hooks not flagged isFromCT it also
 * stores the select query and regenerates the hook's entries in OperationHandler.xml,
 * Observers.xml and WebHookObserver.xml under the server.home conf directory. The tables and
 * columns written there come from "$"-prefixed placeholders in the API format and parameter
 * values, or from stored criteria rows, resolved through the static lookup maps. After the XML
 * files change on save or delete, OperationsHandleInterceptor is re-instantiated by reflection.
 */
package com.calvodex.servicedesk.webhooks.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.webhook.WebHookUtil;
import com.calvodex.servicedesk.webhooks.form.WebHookConfigurationForm;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The lookup maps below are filled only in the static block and afterwards only read, so every
 * request shares them; getColumnNameFromString hands out a copy of the list it looks up.
 */
public class WebHookConfigurationAction extends Action {

    /**
     * Delimiter for placeholder scanning; getTableColumnsListFromString asks the tokenizer to
     * return it as its own token so the text right after each "$" can be told apart from plain
     * text.
     */
    private static String tokenizerString = "$";
    private static Element rootElement = null;
    private static String rootFilePath = null;
    private Logger logger = Logger.getLogger(WebHookConfigurationAction.class.getName());

    /**
     * Values passed to setDivToShow: execute starts each request on LISTVIEW and switches to
     * DETVIEW for add, a successful edit, or a save that fails with DataAccessException.
     */
    private static final String LISTVIEW = "listView";
    private static final String DETVIEW = "detView";

    private static ResourceBundle bnd = null;

    /**
     * Maps each request placeholder to a three-item list: index 0 is the resource bundle key for
     * the autocomplete label, index 1 the column and index 2 the table it belongs to. For example
     * $Status gives STATUSID in WorkOrderStates, so a format using it makes that table a SubModule
     * in OperationHandler.xml.
     */
    private static Map<String, List> considerColumnTableMap = new HashMap();

    /**
     * Same three-item layout for task placeholders, and every entry here points at TaskDetails.
     * $Site, $Status and $Priority share keys with the request map but resolve to TaskDetails
     * instead of the request tables.
     */
    private static Map<String, List> taskConsiderColumnTableMap = new HashMap();

    /**
     * Operation string copied verbatim into the operation attribute of the Module element when the
     * table is WorkOrder or TaskDetails.
     */
    private static Map<String, String> moduleOperationMap = new HashMap();

    /**
     * Operation string copied into the operation attribute of a SubModule element for the other
     * tables; an empty entry still produces the attribute, with an empty value.
     */
    private static Map<String, String> subModuleOperationMap = new HashMap();
    
    /**
     * Per-table attributes copied onto the Table elements of WebHookObserver.xml, keyed by
     * attribute name; tables absent here get only a name attribute. Only WorkOrder and TaskDetails
     * carry isPrimary, and ChargesTable also names a join table and its two columns.
     */
    private static HashMap<String, HashMap<String, String>> tableReferMap = new HashMap();

    static {
        considerColumnTableMap.put("$RequestId", Arrays.asList("sdp.requests.common.requestid", "WORKORDERID", "WorkOrder"));
        considerColumnTableMap.put("$CreatedDate", Arrays.asList("sdp.requests.common.createddate", "CREATEDTIME", "WorkOrder"));
        considerColumnTableMap.put("$Title", Arrays.asList("sdp.requests.common.title", "TITLE", "WorkOrder"));
        considerColumnTableMap.put("$Description", Arrays.asList("sdp.requests.common.desc", "DESCRIPTION", "WorkOrder"));
        considerColumnTableMap.put("$Status", Arrays.asList("sdp.requests.common.status", "STATUSID", "WorkOrderStates"));
        considerColumnTableMap.put("$Priority", Arrays.asList("sdp.requests.common.priority", "PRIORITYID", "WorkOrderStates"));
        considerColumnTableMap.put("$Mode", Arrays.asList("sdp.requests.common.mode", "MODEID", "WorkOrder"));
        considerColumnTableMap.put("$Level", Arrays.asList("sdp.requests.common.level", "LEVELID", "WorkOrderStates"));
        considerColumnTableMap.put("$Category", Arrays.asList("sdp.requests.common.category", "CATEGORYID", "WorkOrderStates"));
        considerColumnTableMap.put("$SubCategory", Arrays.asList("sdp.common.subcategory", "SUBCATEGORYID", "WorkOrderStates"));
        considerColumnTableMap.put("$Item", Arrays.asList("sdp.common.item", "ITEMID", "WorkOrderStates"));
        considerColumnTableMap.put("$Group", Arrays.asList("sdp.requests.common.queue", "QUEUEID", "WorkOrder_Queue"));
        considerColumnTableMap.put("$RequesterName", Arrays.asList("sdp.requests.common.reqname", "REQUESTERID", "WorkOrder"));
        considerColumnTableMap.put("$Urgency", Arrays.asList("sdp.itil.common.urgency", "URGENCYID", "WorkOrderStates"));
        considerColumnTableMap.put("$Impact", Arrays.asList("sdp.problem.impact", "IMPACTID", "WorkOrderStates"));
        considerColumnTableMap.put("$ImpactDetails", Arrays.asList("sdp.problem.impactdetails", "IMPACTDETAILS", "WorkOrderStates"));
        considerColumnTableMap.put("$RequestType", Arrays.asList("sdp.requests.common.requesttype", "REQUESTTYPEID", "WorkOrderStates"));
        considerColumnTableMap.put("$Site", Arrays.asList("sdp.requests.common.site", "SITEID", "WorkOrder"));
        considerColumnTableMap.put("$RequestTemplate", Arrays.asList("sdp.msp.admin.billrule.criteria.requestemplates", "TEMPLATEID", "WorkOrder"));
        considerColumnTableMap.put("$ApprovalStatus", Arrays.asList("sdp.approve.apprstatus", "APPR_STATUSID", "WorkOrderStates"));
        
        taskConsiderColumnTableMap.put("$TaskId", Arrays.asList("sdp.common.worklogattribute.taskid", "TASKID", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskTitle", Arrays.asList("sdp.msp.integ.qb.worklog.taskTitle", "TITLE", "TaskDetails"));
        taskConsiderColumnTableMap.put("$Site", Arrays.asList("sdp.requests.common.site", "SITEID", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskOwner", Arrays.asList("sdp.inventory.detailAsset.ownerName", "OWNERID", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskCreatedDate", Arrays.asList("sdp.reports.tasks.createddate","CREATEDDATE", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskScheduledStart", Arrays.asList("sdp.tasks.ScheduledStartTime","SCHEDULEDSTARTTIME", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskScheduledEnd", Arrays.asList("sdp.tasks.ScheduledEndTime","SCHEDULEDENDTIME", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskActualStart", Arrays.asList("sdp.tasks.ActualStartTime","ACTUALSTARTTIME", "TaskDetails"));
        taskConsiderColumnTableMap.put("$TaskActualEnd", Arrays.asList("sdp.tasks.ActualEndTime","ACTUALENDTIME", "TaskDetails"));
        taskConsiderColumnTableMap.put("$Module", Arrays.asList("sdp.reports.tasks.module","MODULE", "TaskDetails"));
        taskConsiderColumnTableMap.put("$Status", Arrays.asList("sdp.requests.common.status","STATUSID", "TaskDetails"));
        taskConsiderColumnTableMap.put("$Priority", Arrays.asList("sdp.requests.common.priority","PRIORITYID", "TaskDetails"));
        
        moduleOperationMap.put("WorkOrder", "C,U,D");
        moduleOperationMap.put("TaskDetails", "C,U,D");
        
        subModuleOperationMap.put("WorkOrderStates", "U");
        subModuleOperationMap.put("WorkOrder_Queue", "U");
        subModuleOperationMap.put("Notes", "C,U");
        subModuleOperationMap.put("Conversation", "C,D");
        subModuleOperationMap.put("ChargesTable", "C,U,D");
        subModuleOperationMap.put("RequestResolution", "");
        subModuleOperationMap.put("AccountDefinition", "C,U,D");
        subModuleOperationMap.put("Resources", "");
        
        tableReferMap.put("WorkOrder", new HashMap(){{put("entity_column","WORKORDERID");put("isPrimary","true");}});
        tableReferMap.put("WorkOrderStates", new HashMap(){{put("entity_column","WORKORDERID");}});
        tableReferMap.put("WorkOrder_Queue",new HashMap(){{put("entity_column","WORKORDERID");}});
        tableReferMap.put("Notes", new HashMap(){{put("entity_column","WORKORDERID");}});
        tableReferMap.put("ChargesTable", new HashMap(){{put("entity_column","WORKORDERID");put("refer_table","WorkOrderToCharge");put("referTo_column","CHARGEID");put("referFrom_column","CHARGEID");}});
        tableReferMap.put("TaskDetails",new HashMap(){{put("entity_column","TASKID");put("isPrimary","true");}});
    }

    /**
     * Dispatches on mode; an unknown or missing mode skips every branch and forwards to the list
     * view with only the autocomplete options set.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        WebHookConfigurationForm webHookForm = (WebHookConfigurationForm)form;

        // Held in a local variable, so each request uses the bundle for its own locale.
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        String mode = request.getParameter("mode");
        // module defaults to "request" and only selects which placeholder map feeds the
        // autocomplete list; the save path scans placeholders with the request map whatever this
        // value is.
        String module = "request";
        String isFromCT = request.getParameter("isFromCT");
        // webHookRuleId is not read here, only echoed into the request for the popup after a save.
        String webHookRuleId = new String();
        
        if(request.getParameter("module")!=null){
        	module = request.getParameter("module");
        }
        
        if(request.getParameter("webHookRuleId")!=null){
        	webHookRuleId = request.getParameter("webHookRuleId");
       }
        webHookForm.setDivToShow(LISTVIEW);
        
        
        // Only technician users get the admin tab label set on the request.
        if(ServiceDeskUtil.getInstance().getUserType().equals("Technician"))
        {
        	request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
        }
        
        logger.log(Level.INFO, "Inside WebHookAction... mode:" + mode);

        String id = request.getParameter("webHookId");
        Long idLong = null;
        // The literal string "null" is treated like a missing id, so idLong stays null and a save
        // inserts a new row. Any other non-numeric text makes parseLong throw a
        // NumberFormatException out of execute.
        if (id != null && !"null".equals(id)) {
            idLong = Long.parseLong(id);
        }
        // Built before the mode dispatch, so columnNames is on the request whichever branch runs;
        // for a module other than request or task it is built from an empty map.
        ArrayList list = getAutoCompleteOptions(request, module);
        request.setAttribute("columnNames", list);
        // add only clears the form and opens the editor; nothing is stored until a later addNew or
        // update request.
        if ("add".equals(mode)) {
            setFormValueNull(webHookForm, module);
            webHookForm.setDivToShow(DETVIEW);
            if(isFromCT != null && "true".equals(isFromCT)){
                return mapping.findForward("popup");
            }
            return mapping.findForward("success");
        }
        else if ("addNew".equals(mode) || "update".equals(mode)) {
            try {
                // The save runs only when the form carries the add or update button value; without
                // either, nothing is saved, the success message below is still added, and idLong
                // keeps the id from the request.
                if (webHookForm.getAddButton() != null || webHookForm.getUpdateButton() != null) {
                    idLong = saveWebHookDetails(idLong, webHookForm);
                }
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("msp.admin.webHook.msg.created"));
            }
            catch (DataAccessException dae) {
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", bnd.getString("msp.admin.webHook.error.duplicate"));
                ht.put("Default_Message", bnd.getString("msp.admin.webHook.error.create"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding WebHook details ", dae);
                webHookForm.setDivToShow(DETVIEW);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding/updating WebHook:", e);
                // Any other exception gets only the generic failure message, and the list view
                // stays selected.
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.webHook.error.create"), false);
            }
        }
        else if ("edit".equals(mode)) {
            // A null idLong is passed straight to getWebHookDetails; a null or empty result resets
            // the form and reports that no web hook exists.
            try {
                DataObject webHookDO = WebHookUtil.getInstance().getWebHookDetails(idLong);
                if (webHookDO == null || webHookDO.isEmpty()) {
                    setFormValueNull(webHookForm);
                    logger.log(Level.SEVERE, "No WebHook exists with ID:" + id);
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.webHook.error.nowebhook"), false);
                }else{
                	
                	fillWebHookDetailsInForm(webHookForm, webHookDO);
                	setHeaderJSONObjectInReq(idLong,request);
                	setParameterJSONObjectInReq(idLong, request);
                	request.setAttribute("webHookId", idLong);
                	request.setAttribute("isEditMode", true);
                	request.setAttribute("module", "Request");
                	
                	// Popup edits skip loading the select query details, matching
                	// saveWebHookDetails, which persists a select query only for web hooks not
                	// from CT.
                	if(isFromCT != null && "true".equals(isFromCT)){
                		request.setAttribute("isFromCT", "true");
                	}
                	else{
                		WebHookUtil.getInstance().fillWebHookSelectQueryDetails(webHookForm, request);
                		
                	}
                	webHookForm.setDivToShow(DETVIEW);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching WebHook Details for ID:" + id + "\n", e);
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.webHook.error.fetch"), false);

            }
        }
        else if ("delete".equals(mode)) {
            // Each checked id is deleted in its own try, so one failure does not stop the rest.
            // deletedWebHooks collects only ids that got through every step, and any failure
            // switches to the error message and skips the system log entry.
            String[] webHookIds = request.getParameterValues("checkbox");
            ArrayList<String> deletedWebHooks = new ArrayList<String>();
            boolean deleteFailed = false;
            if (webHookIds != null) {
                for (int i = 0; i < webHookIds.length; i++) {
                    try {
                        Criteria cr = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOKID"), webHookIds[i], QueryConstants.EQUAL);
                        DataObject webDO = ResourcesUtil.getInstance().get("WebHookDefinition", cr);
                        // The name is read before the row is deleted because the XML entries are
                        // keyed by web hook name, not by id.
                        String webHookName = (String)webDO.getFirstValue("WebHookDefinition", "WEBHOOK_NAME");
                        ResourcesUtil.getInstance().delete(cr);
                        removeElementFromAllXML(webHookName);
                        // Runs once per deleted id, so deleting n web hooks constructs the
                        // interceptor n times.
                        reinitializeStaticMaps();
                        deletedWebHooks.add(webHookIds[i]);
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to delete WebHook", e);
                        deleteFailed = true;
                    }
                }
                if (deleteFailed) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.webHook.error.delete"), false);
                }
                else {
                    logger.log(Level.INFO, "WebHooks Deleted:" + webHookIds);
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("msp.admin.webHook.msg.deleted"));
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "WebHook", "WebHooks " + deletedWebHooks + " deleted.", "", 2, 3);
                }
            }
        }
        else if ("enable".equals(mode) || "disable".equals(mode)) {

            // enable and disable differ only in the value written to ISENABLED; the XML files are
            // not touched, so a disabled hook keeps its entries there.
            Boolean enableValue = Boolean.TRUE;
            if ("disable".equals(mode)) {
                enableValue = Boolean.FALSE;
            }

            String[] webHookIds = request.getParameterValues("checkbox");
            boolean modifyFailed = false;
            if (webHookIds != null) {
                try {
                    UpdateQueryImpl query = new UpdateQueryImpl("WebHookDefinition");
                    // All checked ids go through a single update call with an IN criteria, so one
                    // exception marks the whole batch as failed and only one message is shown.
                    Criteria crit = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOKID"), webHookIds, QueryConstants.IN);
                    query.setCriteria(crit);
                    query.setUpdateColumn("ISENABLED", enableValue);
                    ResourcesUtil.getInstance().update(query);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to modify WebHook", e);
                    modifyFailed = true;
                }
                if (modifyFailed) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.webHook.error.modify"), false);
                }
                else {
                    logger.log(Level.INFO, "WebHooks Modified:" + webHookIds);
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("msp.admin.webHook.msg.modified"));
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "WebHook", "WebHooks " + Arrays.asList(webHookIds) + " modified.", "", 2, 3);
                }
            }

        }

        // After addNew or update from CT, idLong holds the id saveWebHookDetails returned, or the
        // request's id when no button was pressed, so webHookJSON describes that row; other modes
        // forward to the popup without it.
        if(isFromCT != null && "true".equals(isFromCT)){
            if("addNew".equals(mode) || "update".equals(mode)){//No I18N
                JSONObject webHookJSON = WebHookUtil.getInstance().getWebHookJSON(idLong,request);
                request.setAttribute("webHookJSON", webHookJSON);
                request.setAttribute("webHookRuleId", webHookRuleId);
            }

            return mapping.findForward("popup");
        }
        return mapping.findForward("success");
    }

    
    /**
     * Builds a map from table name to comma-joined column names the web hook watches. When stored
     * criteria rows exist they alone decide the tables; otherwise each qualifying parameter value
     * and then the API format are scanned for placeholders. For the request module a missing
     * WorkOrder key is added with an empty column list, so the primary table is always present.
     * Example: apiFormat "$Title-$Status" with no parameters gives {WorkOrder=TITLE,
     * WorkOrderStates=STATUSID}.
     */
    private HashMap getModuleDetailsFromAPIFormat(DataObject selectQueryDO,String apiFormat,String webHookModule,WebHookConfigurationForm webHookForm) throws Exception {

        HashMap<String, String> moduleDetails = new HashMap(1);
        int parameterSize;
        String defaultTableName = "WorkOrder";
        if("task".equals(webHookModule)){
            defaultTableName = "TaskDetails";
        }
        Criteria criteria = null;
        if (selectQueryDO != null && !selectQueryDO.isEmpty()) {
            getTableDetailsFromCriteria(selectQueryDO, moduleDetails);
            if (!moduleDetails.containsKey("WorkOrder")) {
                moduleDetails.put(defaultTableName, new String());
            }
        }
        else {

            // The value array is read with the name array's indexes, so it must be at least as
            // long; only pairs whose trimmed name and value are both non-blank count, and only the
            // value is scanned.
            String[] parameterNames = webHookForm.getParameterName();
            String parameterValues[] = webHookForm.getParameterValue();
            parameterSize = parameterNames.length;
            for (int i = 0; i < parameterSize; i++) {
                String parameterName = parameterNames[i];
                String parameterValue = parameterValues[i];
                if (parameterName != null && !"".equals(parameterName = parameterName.trim()) && parameterValue != null && !"".equals(parameterValue = parameterValue.trim())) {
                    getTableColumnsListFromString(parameterValue,webHookModule,moduleDetails);
                }
            }

            if (apiFormat != null) {
                getTableColumnsListFromString(apiFormat,webHookModule,moduleDetails);
            }

            // An empty column list makes parseFormatAndGenerateXML leave out the consider-columns
            // attribute for that table.
            if (!moduleDetails.containsKey("WorkOrder")) {
                moduleDetails.put(defaultTableName, new String());
            }
        }

        if (moduleDetails.isEmpty()) {
            moduleDetails.put(defaultTableName, new String());
        }
        return moduleDetails;
    }


    // Collects the columns referenced by "$"-prefixed placeholders, grouped by table
    private void getTableColumnsListFromString(String stringContent,String webHookModule,Map moduleDetails) throws Exception {
        // With returnDelims true, "$" comes back as its own token; the token right after one is
        // resolved as a placeholder, everything else is plain text. Example:
        // "id=$RequestId&s=$Status" yields id=, $, RequestId&s=, $, Status, which adds WORKORDERID
        // under WorkOrder and STATUSID under WorkOrderStates.
        StringTokenizer st = new StringTokenizer(stringContent, tokenizerString, true); // No I18N
        String token = null;
        if (st.hasMoreTokens()) {
            boolean isPreviousToken = false;

            while (st.hasMoreTokens()) {
                token = st.nextToken();

                logger.log(Level.INFO, "Token : {0} ", new Object[] { token });

                // A trailing "$" with nothing after it ends the scan, and "$$" simply sets the
                // flag again for the token after the second one.
                if (token.equals(tokenizerString)) {
                    if (st.hasMoreTokens()) {
                        isPreviousToken = true;
                    }
                    else
                        break;
                }
                else if (isPreviousToken) {
                    // Unrecognised names return null and are skipped; the flag is cleared either
                    // way, so only the single token directly after a "$" is ever resolved.
                    List columnTableList = getColumnNameFromString(token,webHookModule);
                    if (columnTableList != null) {
                        String columnName = (String)columnTableList.get(1);
                        String tableName = (String)columnTableList.get(2);
                        // Columns for a table already seen are appended after a comma without
                        // removing repeats: $Status used twice gives STATUSID,STATUSID.
                        if (!moduleDetails.isEmpty() && moduleDetails.containsKey(tableName)) {
                            String columnList = (String)moduleDetails.get(tableName);
                            columnList += "," + columnName;
                            moduleDetails.put(tableName, columnList);
                        }
                        else {
                            moduleDetails.put(tableName, columnName);
                        }
                    }
                    isPreviousToken = false;
                }
            }
        }
    }

    /**
     * Reads each RelationalCriteria row of the stored select query and groups COLUMNNAME values by
     * TABLEALIAS in the same comma-joined form as placeholder scanning, so the alias is what ends
     * up as the table name in the XML files.
     */
    private void getTableDetailsFromCriteria(DataObject selectQueryDO, HashMap<String, String> moduleDetails) throws Exception {
        Iterator iter = selectQueryDO.getRows("RelationalCriteria");
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            String columnName = (String)row.get("COLUMNNAME");
            String tableName = (String)row.get("TABLEALIAS");
            if (!moduleDetails.isEmpty() && moduleDetails.containsKey(tableName)) {
                String columnList = moduleDetails.get(tableName);
                columnList += "," + columnName;
                moduleDetails.put(tableName, columnList);
            }
            else {
                moduleDetails.put(tableName, columnName);
            }
        }
    }

    /**
     * Inserts a new WebHookDefinition row or updates the existing one, then replaces headers and
     * parameters. For non-popup web hooks it also stores the select query and rewrites the XML
     * files. A failure saving the definition is rethrown. The later stages each have their own
     * try/catch, so a failure there is only logged and the stages after it still run, which can
     * leave a partial save.
     */
    private Long saveWebHookDetails(Long webHookId, WebHookConfigurationForm webHookForm) throws Exception {

        DataObject webHookDO = null;
        boolean isUpdate = false;
        String oldName = null;
        
        boolean isFromCT = false;

        

        // An id missing from the request falls back to the one held in the form; a still-null id,
        // or one with no stored row, leads to an insert.
        if (webHookId == null)
            webHookId = webHookForm.getWebHookId();
        if (webHookId != null) {
            webHookDO = WebHookUtil.getInstance().getWebHookDetails(webHookId);
        }

        try {
            String name = webHookForm.getWebHookName();
            String description = webHookForm.getWebHookDesc();
            String url = webHookForm.getWebHookUrl();
            String apiFormat= webHookForm.getApiFormat();
            Long methodType = webHookForm.getMethodType();
            isFromCT = webHookForm.getIsFromCT();

            Row webHookRow = null;

            // oldName is kept so a rename can be detected once the row is saved.
            if (webHookDO != null && !webHookDO.isEmpty()) {
                webHookRow = webHookDO.getFirstRow("WebHookDefinition");
                oldName = (String)webHookRow.get("WEBHOOK_NAME");
            }
            else {
                webHookRow = new Row("WebHookDefinition");
            }

            // Blank or missing fields are not written, so on update the stored value stays, and on
            // insert the column is left unset.
            if (name != null && !"".equals(name = name.trim())) {
                webHookRow.set("WEBHOOK_NAME", name);
            }

            if (description != null && !"".equals(description = description.trim())) {
                webHookRow.set("DESCRIPTION", description);
            }

            if (url != null && !"".equals(url = url.trim())) {
                webHookRow.set("CALLBACK_URL", url);
            }

            if (apiFormat != null && !"".equals(apiFormat = apiFormat.trim())) {
                webHookRow.set("API_FORMAT", apiFormat);
            }

            // A missing method type defaults to 1, the same value setFormValueNull puts into a
            // fresh form.
            if (methodType!=null) {
                webHookRow.set("METHOD_TYPE", methodType);
            }
            else {
                webHookRow.set("METHOD_TYPE", 1L);
            }
            if(isFromCT){
                webHookRow.set("ISFROMCT", Boolean.TRUE);
            }
            else{
                 webHookRow.set("ISFROMCT", Boolean.FALSE);
            }

            // Every save marks the web hook enabled, including an update of one that was disabled.
            webHookRow.set("ISENABLED", Boolean.TRUE);

            // On update the old select query is deleted here; a new one is stored later only when
            // the hook is not from CT, so a hook saved as CT ends up with none.
            if (webHookDO != null && !webHookDO.isEmpty()) {
                webHookDO.updateRow(webHookRow);
                ResourcesUtil.getInstance().update(webHookDO);
                isUpdate = true;
                WebHookUtil.getInstance().deleteWebHookSelectQuery(webHookId);
            }
            else {
                // The DataObject returned by add carries the generated WEBHOOKID, which the
                // header, parameter and select query stages need as their key.
                webHookDO = ResourcesUtil.getInstance().constructDataObject();
                webHookDO.addRow(webHookRow);
                webHookDO = ResourcesUtil.getInstance().add(webHookDO);
                webHookId = (Long)webHookDO.getFirstValue("WebHookDefinition", "WEBHOOKID");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving webhook configuration.", e);
            e.printStackTrace();
            throw e;
        }
        // Runs only after the definition was saved, so a new web hook's id is set here.
        try {
            addWebHookHeaders(webHookId, webHookForm);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving webhook header details.", ex.getMessage());
            ex.printStackTrace();
        }
        try {
            addWebHookParameters(webHookId, webHookForm);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving webhook parameter details.", ex.getMessage());
            ex.printStackTrace();
        }
        try {
            // The select query and the XML files apply only to web hooks not from CT.
            if(!isFromCT){
                DataObject selectQueryDO = WebHookUtil.getInstance().persistWebHookSelectQuery(webHookId, webHookForm);
                // When the saved name differs from oldName, the old name's entries are removed
                // from all three XML files and isUpdate is cleared, so parseFormatAndGenerateXML
                // treats the hook as new and appends the new name to Observers.xml instead of
                // removing entries under a name the files do not hold.
                if (isUpdate && oldName != null && !oldName.equals(webHookDO.getFirstValue("WebHookDefinition", "WEBHOOK_NAME"))) {
                    removeElementFromAllXML(oldName);
                    isUpdate = false;
                }
                parseFormatAndGenerateXML(webHookDO, isUpdate, selectQueryDO,webHookForm);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving webhook criteria details.", ex.getMessage());
            ex.printStackTrace();
        }
        return webHookId;
    }

    /**
     * Rewrites the three XML files for one web hook. OperationHandler.xml gets a Module naming the
     * primary table, its operation and consider-columns, with a SubModule child per other table;
     * Observers.xml gets the name appended only when update is false; WebHookObserver.xml gets a
     * Module with one Table child per table. With update true the old Module elements are removed
     * first so each name appears once. Each block catches only parser and transformer errors, so
     * an I/O or parse failure leaves the method and skips the files after it.
     */
    private void parseFormatAndGenerateXML(DataObject webHookDO, boolean update, DataObject selectQueryDO,WebHookConfigurationForm webHookForm) throws Exception {

        // Existence of each file is checked once here, before any removal, and decides whether a
        // new document with a fresh root is built or the file is parsed.
        String confDir = System.getProperty("server.home") + File.separator + "conf" + File.separator;
        String operationXmlFilePath = confDir + "OperationHandler.xml";
        String observerFilePath = confDir + "Observers.xml";
        String webHookObserverFilePath = confDir + "WebHookObserver.xml";

        boolean operationFileExist = new File(operationXmlFilePath).exists();
        boolean observerFileExist = new File(observerFilePath).exists();
        boolean webHookFileExist = new File(webHookObserverFilePath).exists();

        String webHookName = (String)webHookDO.getFirstValue("WebHookDefinition", "WEBHOOK_NAME");
        String webHookURL = (String)webHookDO.getFirstValue("WebHookDefinition", "CALLBACK_URL");
        String apiFormat = (String)webHookDO.getFirstValue("WebHookDefinition", "API_FORMAT");
        Long webHookId = (Long)webHookDO.getFirstValue("WebHookDefinition", "WEBHOOKID");

        // The module is fixed to "request", so placeholders are resolved through the request map
        // on this path.
        HashMap moduleDetails = getModuleDetailsFromAPIFormat(selectQueryDO, apiFormat,"request",webHookForm);

        FileInputStream fileStream = null;
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document;
            Element root;

            // Removal must come before the parse below: removeElementFromXML rewrites the file,
            // and the parse then reads the version without the old Module.
            if(update){
                removeElementFromXML("OperationHandler", webHookName);
            }
            if (!operationFileExist) {
                document = documentBuilder.newDocument();
                root = document.createElement("OperationHandler"); // No I18N
                document.appendChild(root);
            }
            else {
                fileStream = new FileInputStream(operationXmlFilePath);
                document = documentBuilder.parse(fileStream);
                root = document.getDocumentElement();

            }

            // Worked example: with {WorkOrder=TITLE, WorkOrderStates=STATUSID} this writes a
            // Module with the web hook name, table="WorkOrder", operation="C,U,D" and
            // consider-columns="TITLE", holding one SubModule with table="WorkOrderStates",
            // operation="U" and consider-columns="STATUSID".
            Element webHookElement = document.createElement("Module"); // No I18N
            root.appendChild(webHookElement);

            Attr webHookNameAttr = document.createAttribute("name"); // No I18N
            webHookNameAttr.setValue(webHookName);
            webHookElement.setAttributeNode(webHookNameAttr);

            Iterator moduleIterator = moduleDetails.keySet().iterator();
            while (moduleIterator.hasNext()) {
                String tableName = (String)moduleIterator.next();
                String considerColumnList = (String)moduleDetails.get(tableName);
                // The primary table's details go on the Module element itself; if both WorkOrder
                // and TaskDetails are keys, the one iterated last overwrites the attributes set by
                // the other.
                if("WorkOrder".equals(tableName) || "TaskDetails".equals(tableName)){

                    Attr tableAttr = document.createAttribute("table"); // No I18N
                    tableAttr.setValue(tableName);
                    webHookElement.setAttributeNode(tableAttr);

                    String operation = moduleOperationMap.get(tableName);

                    Attr operationAttr = document.createAttribute("operation"); // No I18N
                    operationAttr.setValue(operation);
                    webHookElement.setAttributeNode(operationAttr);

                    if(considerColumnList!=null && !"".equals(considerColumnList)){
                        Attr columnAttr = document.createAttribute("consider-columns"); // No I18N
                        columnAttr.setValue(considerColumnList);
                        webHookElement.setAttributeNode(columnAttr);
                    }
                }

                else{

                    Element subModuleElement = document.createElement("SubModule"); // No I18N

                    Attr tableAttr = document.createAttribute("table"); // No I18N
                    tableAttr.setValue(tableName);
                    subModuleElement.setAttributeNode(tableAttr);

                    String operation = subModuleOperationMap.get(tableName);

                    Attr operationAttr = document.createAttribute("operation"); // No I18N
                    operationAttr.setValue(operation);
                    subModuleElement.setAttributeNode(operationAttr);

                    if(considerColumnList!=null && !"".equals(considerColumnList)){
                        Attr columnAttr = document.createAttribute("consider-columns"); // No I18N
                        columnAttr.setValue(considerColumnList);
                        subModuleElement.setAttributeNode(columnAttr);
                    }

                    webHookElement.appendChild(subModuleElement);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = null;

            // Both cases write to the same path, replacing the file's contents with the serialized
            // document.
            if (!operationFileExist) {
                File operationFile = new File(operationXmlFilePath);

                streamResult = new StreamResult(operationFile);
            }
            else {
                streamResult = new StreamResult(operationXmlFilePath);
            }

            transformer.transform(domSource, streamResult);
        }
        catch (ParserConfigurationException pce) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", pce.getMessage());
            pce.printStackTrace();
        }
        catch (TransformerException tfe) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", tfe.getMessage());
            tfe.printStackTrace();
        }
        finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing xml FileStream", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        try {
            // Observers.xml changes only for new or renamed hooks, since an update under the same
            // name is already listed there.
            if(!update){

                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document document;
                // A missing Observers.xml gets a new root with a single Observer for the
                // WebHookObserver class, listing just this name.
                if (!observerFileExist) {
                    document = documentBuilder.newDocument();
                    Element root = document.createElement("Observers"); // No I18N
                    document.appendChild(root);

                    Element observerElement = document.createElement("Observer"); // No I18N
                    root.appendChild(observerElement);

                    Attr classAttr = document.createAttribute("class"); // No I18N
                    classAttr.setValue("com.calvodex.servicedesk.service.WebHookObserver");
                    observerElement.setAttributeNode(classAttr);

                    Attr modulesAttr = document.createAttribute("modules"); // No I18N
                    modulesAttr.setValue(webHookName);
                    observerElement.setAttributeNode(modulesAttr);

                }
                else {
                        fileStream = new FileInputStream(observerFilePath);
                        document = documentBuilder.parse(fileStream);
                        Element root = document.getDocumentElement();
                        NodeList observerList = root.getElementsByTagName("Observer"); // No I18N
                        // Only the first Observer element is edited, by appending ",name" to its
                        // modules attribute: modules "HookA" becomes "HookA,HookB" when HookB is
                        // saved.
                        if (observerList.getLength() > 0) {
                            Node moduleValue = observerList.item(0).getAttributes().getNamedItem("modules"); // No I18N
                            String existingModules = moduleValue.getNodeValue();
                            existingModules += "," + webHookName;
                            moduleValue.setNodeValue(existingModules);
                        }
                    }

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(document);
                StreamResult streamResult = null;

                if (!observerFileExist) {
                    File operationFile = new File(observerFilePath);

                    streamResult = new StreamResult(operationFile);
                }
                else {
                    streamResult = new StreamResult(observerFilePath);
                }

                transformer.transform(domSource, streamResult);
            }
        }
        catch (ParserConfigurationException pce) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", pce.getMessage());
            pce.printStackTrace();
        }
        catch (TransformerException tfe) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", tfe.getMessage());
            tfe.printStackTrace();
        }
        finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing xml FileStream", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }


        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document;
            Element root;
            // Same remove-then-parse order as for OperationHandler.xml, for the same reason.
            if(update){
                removeElementFromXML("WebHookObserver", webHookName);
            }
            if (!webHookFileExist) {
                document = documentBuilder.newDocument();
                root = document.createElement("Modules"); // No I18N
                document.appendChild(root);
            }
            else {
                fileStream = new FileInputStream(webHookObserverFilePath);
                document = documentBuilder.parse(fileStream);
                root = document.getDocumentElement();

            }

            Element moduleElement = document.createElement("Module"); // No I18N
            root.appendChild(moduleElement);

            Attr moduleNameAttr = document.createAttribute("name"); // No I18N
            moduleNameAttr.setValue(webHookName);
            moduleElement.setAttributeNode(moduleNameAttr);

            Iterator moduleIterator = moduleDetails.keySet().iterator();
            while (moduleIterator.hasNext()) {
                String tableName = (String)moduleIterator.next();
                Element tableElement = document.createElement("Table"); // No I18N
                moduleElement.appendChild(tableElement);
                Attr nameAttr = document.createAttribute("name"); // No I18N
                nameAttr.setValue(tableName);
                tableElement.setAttributeNode(nameAttr);
                // Attributes come from tableReferMap: for ChargesTable the Table element gets
                // entity_column, refer_table, referTo_column and referFrom_column, while a table
                // missing from the map keeps only its name.
                HashMap map = tableReferMap.get(tableName);
                if(map != null && !map.isEmpty()){
                    Iterator iter = map.keySet().iterator();
                    while(iter.hasNext()){
                        String key = (String)iter.next();
                        String value = (String) map.get(key);
                        Attr referAttr = document.createAttribute(key);
                        referAttr.setValue(value);
                        tableElement.setAttributeNode(referAttr);

                    }
                }

            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = null;

            if (!webHookFileExist) {
                File webHookObserverFile = new File(webHookObserverFilePath);

                streamResult = new StreamResult(webHookObserverFile);
            }
            else {
                streamResult = new StreamResult(webHookObserverFilePath);
            }

            transformer.transform(domSource, streamResult);
        }
        catch (ParserConfigurationException pce) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", pce.getMessage());
            pce.printStackTrace();
        }
        catch (TransformerException tfe) {
            logger.log(Level.SEVERE, "Exception in creating xml for webhook", tfe.getMessage());
            tfe.printStackTrace();
        }
        finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing xml FileStream", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
       
        // Reached only when all three file blocks finished without an exception escaping them.
        reinitializeStaticMaps();
    }

    /**
     * Loads OperationsHandleInterceptor by name and calls its public no-argument constructor; the
     * new instance itself is discarded. Any failure, from a missing class to an exception inside
     * the constructor, is logged as a warning and swallowed, so callers carry on.
     */
    private void reinitializeStaticMaps() throws Exception
    {
    	// To reinitialize static maps
        try {
			Class operationsClass = Class.forName("com.calvodex.servicedesk.service.OperationsHandleInterceptor");
			Constructor operationConstructor = operationsClass.getConstructor();
			operationConstructor.newInstance();
		} 
        catch (Exception e) {
			logger.log(Level.WARNING, "Error in initializing integrations."+e.getMessage());
			e.printStackTrace();
		}
    }
    /**
     * Builds the autocomplete entries as placeholder mapped to its label from the bundle for this
     * request's locale. For request, "$Diff_JSON" is added with a fixed label that is not looked
     * up in the bundle. If converting the map fails, the error is printed and the empty list
     * created at the start is returned.
     */
    private ArrayList getAutoCompleteOptions(HttpServletRequest request, String module) throws Exception {

        ArrayList list = new ArrayList();

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        HashMap map = new HashMap();

        if("request".equals(module)){
            Iterator considerColumnIter = considerColumnTableMap.keySet().iterator();
            while (considerColumnIter.hasNext()) {
                Object tokenString = considerColumnIter.next();
                String displayString = (String)considerColumnTableMap.get(tokenString).get(0);
                map.put(tokenString, bnd.getString(displayString));
            }
            map.put("$Diff_JSON", "Diff_JSON");
        }
        else if("task".equals(module)){
            Iterator taskColumnIter = taskConsiderColumnTableMap.keySet().iterator();
            while (taskColumnIter.hasNext()) {
                Object tokenString = taskColumnIter.next();
                String displayString = (String)taskConsiderColumnTableMap.get(tokenString).get(0);
                map.put(tokenString, bnd.getString(displayString));
            }
        }

        try {
            list = ServiceDeskUtil.getAsArrayList(map);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Maps the text after a "$" to its entry by prefix: each branch sets i to the length of the
     * placeholder name, and the first i characters are looked up with "$" in front. Example:
     * "RequestId&s=" matches RequestId, i is 9, and "$RequestId" returns the WORKORDERID entry for
     * WorkOrder. Unrecognised text, or a module other than request or task, returns null;
     * otherwise the result is a fresh copy of the map's list.
     */
    private List getColumnNameFromString(String token,String webHookModule) throws Exception {

        String column = null;
        List columnTableList = null;
        int i = 0;
        // Order matters where one name starts another: ImpactDetails is tested inside the Impact
        // branch so that "ImpactDetails" does not resolve to IMPACTID. Names such as Status or
        // Site resolve through whichever map webHookModule selects.
        if (token.startsWith("RequestId"))
            i = 9;
        else if (token.startsWith("CreatedDate"))
            i = 11;
        else if (token.startsWith("Title"))
            i = 5;
        else if (token.startsWith("Description"))
            i = 11;
        else if (token.startsWith("Status"))
            i = 6;
        else if (token.startsWith("Priority"))
            i = 8;
        else if (token.startsWith("Mode"))
            i = 4;
        else if (token.startsWith("Level"))
            i = 5;
        else if (token.startsWith("Category"))
            i = 8;
        else if (token.startsWith("SubCategory"))
            i = 11;
        else if (token.startsWith("Item"))
            i = 4;
        else if (token.startsWith("Group"))
            i = 5;
        else if (token.startsWith("RequesterName"))
            i = 13;
        else if(token.startsWith("Urgency"))
            i = 7;
        else if (token.startsWith("Impact")){
            if(token.startsWith("ImpactDetails")){
            i = 13;
            }else{
            i = 6;
            }
        }
        else if(token.startsWith("RequestType")){
            i = 11;
        }
        else if(token.startsWith("Site")){
            i = 4;
        }
        else if(token.startsWith("RequestTemplate")){
            i = 15;
        }
        else if (token.startsWith("ApprovalStatus"))
            i = 14;
        else if (token.startsWith("TaskActualStart"))
            i = 15;
        else if (token.startsWith("TaskActualEnd"))
            i = 13;

        else if(token.startsWith("TaskId")){
            i = 6;
        }
        else if (token.startsWith("TaskTitle"))
            i = 9;
        else if (token.startsWith("TaskOwner"))
            i = 9;
        else if (token.startsWith("TaskCreatedDate"))
            i = 15;
        else if (token.startsWith("TaskScheduledStart"))
            i = 18;
        else if (token.startsWith("TaskScheduledEnd"))
            i = 16;
        else if (token.startsWith("Module"))
            i = 6;
        
        if (i != 0) {
            column = token.substring(0, i);
            if("request".equals(webHookModule)){
                columnTableList = new ArrayList(considerColumnTableMap.get("$" + column));
            }
            else if("task".equals(webHookModule)){
                columnTableList = new ArrayList(taskConsiderColumnTableMap.get("$" + column));
            }
        }
        return columnTableList;

    }

    /**
     * Removes a web hook's name from OperationHandler.xml, Observers.xml and WebHookObserver.xml
     * in that order; an exception from one call leaves the files after it unchanged.
     */
    private void removeElementFromAllXML(String webHookName) throws Exception {
        removeElementFromXML("OperationHandler", webHookName);
        removeElementFromXML("Observer", webHookName);
        removeElementFromXML("WebHookObserver", webHookName);
    }

    /**
     * Any xmlType other than WebHookObserver or Observer selects OperationHandler.xml. The file is
     * opened and parsed before the try, so a missing or unreadable file throws to the caller,
     * while errors after parsing are logged and swallowed.
     */
    private void removeElementFromXML(String xmlType, String webHookName) throws Exception {
        String confDir = System.getProperty("server.home") + File.separator + "conf" + File.separator;
        String filePath = confDir + "OperationHandler.xml";
        if("WebHookObserver".equals(xmlType)){
            filePath = confDir + "WebHookObserver.xml";
        }else if ("Observer".equals(xmlType)){
            filePath = confDir + "Observers.xml";
        }
        FileInputStream fileStream = new FileInputStream(filePath);
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(fileStream);
        Element rootElement = document.getDocumentElement();
        try {

            // Each Module whose name attribute equals webHookName is removed from the root:
            // removing HookB from a root holding Modules HookA and HookB leaves only HookA.
            if ("OperationHandler".equals(xmlType) || "WebHookObserver".equals(xmlType)) {
                NodeList webHookList = rootElement.getElementsByTagName("Module"); // No I18N
                if (webHookList.getLength() > 0) {
                    for (int i = 0; i < webHookList.getLength(); i++) {
                        Element oldWebHookElement = (Element)webHookList.item(i);
                        String name = oldWebHookElement.getAttribute("name"); // No I18N
                        if (webHookName.equals(name))
                            rootElement.removeChild(oldWebHookElement);
                    }
                }
            }
            else if ("Observer".equals(xmlType)) {
                // Observers.xml keeps the names as one comma-separated modules attribute on the
                // first Observer, so the name is dropped from that split list and the rest is
                // rejoined through StringUtil.makeString.
                NodeList observerList = rootElement.getElementsByTagName("Observer"); // No I18N
                if (observerList.getLength() > 0) {
                    Node moduleValue = observerList.item(0).getAttributes().getNamedItem("modules"); // No I18N
                    String existingModules = moduleValue.getNodeValue();
                    String[] moduleArr = existingModules.split(",");
                    moduleArr = StringUtil.getInstance().removeStrFromArray(moduleArr, webHookName);
                    existingModules = StringUtil.getInstance().makeString(moduleArr);
                    moduleValue.setNodeValue(existingModules);
                }
            }
            // Each call in this class passes a non-empty xmlType, so the edited document is
            // written back to the same file.
            if (xmlType != null && !"".equals(xmlType)) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(document);
                StreamResult streamResult = new StreamResult(filePath);
                transformer.transform(domSource, streamResult);
            }

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removing element from xml", e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing xml FileStream", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies id, name, description, method type, URL and API format from the first
     * WebHookDefinition row into the form; ISFROMCT and ISENABLED are not copied. A null or empty
     * DataObject resets the form instead.
     */
    private void fillWebHookDetailsInForm(WebHookConfigurationForm webHookForm, DataObject webHookDO) throws Exception {
        if (webHookDO == null || webHookDO.isEmpty()) {
            setFormValueNull(webHookForm);
            return;
        }

        webHookForm.setWebHookId((Long)webHookDO.getFirstValue("WebHookDefinition", "WEBHOOKID"));
        webHookForm.setWebHookName((String)webHookDO.getFirstValue("WebHookDefinition", "WEBHOOK_NAME"));
        webHookForm.setWebHookDesc((String)webHookDO.getFirstValue("WebHookDefinition", "DESCRIPTION"));
        webHookForm.setMethodType((Long)webHookDO.getFirstValue("WebHookDefinition", "METHOD_TYPE"));
        webHookForm.setWebHookUrl((String)webHookDO.getFirstValue("WebHookDefinition", "CALLBACK_URL"));
        webHookForm.setApiFormat((String)webHookDO.getFirstValue("WebHookDefinition", "API_FORMAT"));
    }

    /**
     * Resets the form using the request module.
     */
    private void setFormValueNull(WebHookConfigurationForm webHookForm) throws Exception {
        setFormValueNull(webHookForm, "request");
    }

    /**
     * Clears the editable fields and sets method type to 1, the default saveWebHookDetails writes
     * when none is given; the id, headers and parameters held in the form are not touched.
     */
    private void setFormValueNull(WebHookConfigurationForm webHookForm, String module) throws Exception {
        webHookForm.setWebHookName(null);
        webHookForm.setWebHookDesc(null);
        webHookForm.setMethodType(1l);
        webHookForm.setWebHookUrl(null);
        webHookForm.setApiFormat(null);
    }

    /**
     * Stores vrList as a JSON array string under JSON_ARRAY, with one entry per inner list; an
     * empty vrList gives "[]".
     */
    public void setJSONObjectInReq(List<List> vrList, HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();
        for (List list : vrList) {
            jsonArray.put(list.toArray());
        }
        logger.log(Level.INFO,"jsonArray: "+jsonArray);
        request.setAttribute("JSON_ARRAY", jsonArray.toString());
    }

    /**
     * Each header becomes a two-element array of single-key objects: header X-Key with value abc
     * gives [{"headerName":"X-Key"},{"headerValue":"abc"}]. The attribute is set only when headers
     * exist, so a web hook without headers leaves HEADER_JSON_ARRAY unset. Entry order follows the
     * map returned by getWebHookHeaders.
     */
    public void setHeaderJSONObjectInReq( Long webHookId,HttpServletRequest request) throws Exception {
        Map<String,String> headers = WebHookUtil.getInstance().getWebHookHeaders(webHookId);
        if(headers!=null && !headers.isEmpty()){
            JSONArray arrayJSON = new JSONArray();
            Iterator itr= headers.keySet().iterator();
            while(itr.hasNext()){
                String headerName = (String)itr.next();
                String headerValue = headers.get(headerName);
            JSONObject headerNameJSON = new JSONObject();
            headerNameJSON.put("headerName", headerName);
            JSONObject headerValueJSON = new JSONObject();
            headerValueJSON.put("headerValue", headerValue);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(headerNameJSON);
                jsonArray.put(headerValueJSON);
                arrayJSON.put(jsonArray);
            }
            request.setAttribute("HEADER_JSON_ARRAY", arrayJSON.toString());
        }
}

    /**
     * Same shape as the header JSON, stored under PARAMETER_JSON_ARRAY with parameterName and
     * parameterValue keys, and likewise set only when parameters exist.
     */
    public void setParameterJSONObjectInReq( Long webHookId,HttpServletRequest request) throws Exception {
        Map<String,String> parameters = WebHookUtil.getInstance().getWebHookParameters(webHookId);
        if(parameters!=null && !parameters.isEmpty()){
            JSONArray arrayJSON = new JSONArray();
            Iterator itr= parameters.keySet().iterator();
            while(itr.hasNext()){
                String parameterName = (String)itr.next();
                String parameterValue = parameters.get(parameterName);
                JSONObject parameterNameJSON = new JSONObject();
                parameterNameJSON.put("parameterName", parameterName);
                JSONObject parameterValueJSON = new JSONObject();
                parameterValueJSON.put("parameterValue", parameterValue);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(parameterNameJSON);
                jsonArray.put(parameterValueJSON);
                arrayJSON.put(jsonArray);
            }
            request.setAttribute("PARAMETER_JSON_ARRAY", arrayJSON.toString());
        }
    }

    /**
     * Replaces all header rows of the web hook: the old ones are deleted first, then one row is
     * added per index where the trimmed name and value are both non-blank, reading the value array
     * with the name array's indexes. If no pair qualifies nothing is added, so clearing every
     * field removes all headers.
     */
    public void addWebHookHeaders(Long webHookId, WebHookConfigurationForm webHookForm) throws Exception {
        WebHookUtil.getInstance().deletePreviousEntries(webHookId,"WebHook_Headers");
        DataObject headerDO = ResourcesUtil.getInstance().constructDataObject();
        Row headerRow = null;
        String[] headerNames = webHookForm.getHeaderName();
        String[] headerValues = webHookForm.getHeaderValue();
        int headerSize = headerNames.length;
        for (int i = 0; i < headerSize; i++) {
            String headerName = headerNames[i];
            String headerValue = headerValues[i];
            if (headerName != null && !"".equals(headerName = headerName.trim()) && headerValue != null && !"".equals(headerValue = headerValue.trim())) {
                headerRow = new Row("WebHook_Headers");
                headerRow.set("WEBHOOKID", webHookId);
                headerRow.set("HEADER_NAME", headerName);
                headerRow.set("HEADER_VALUE", headerValue);
                headerDO.addRow(headerRow);
            }
        }
        if (!headerDO.isEmpty()) {
            headerDO = ResourcesUtil.getInstance().add(headerDO);
        }
    }
    /**
     * Same delete-then-insert steps as addWebHookHeaders, for WebHook_Parameters rows with
     * PARAM_NAME and PARAM_VALUE; the same form values are scanned for placeholders in
     * getModuleDetailsFromAPIFormat.
     */
    public void addWebHookParameters(Long webHookId, WebHookConfigurationForm webHookForm) throws Exception {
        WebHookUtil.getInstance().deletePreviousEntries(webHookId,"WebHook_Parameters");
        DataObject parameterDO = ResourcesUtil.getInstance().constructDataObject();
        Row parameterRow = null;
        String[] parameterNames = webHookForm.getParameterName();
        String[] parameterValues = webHookForm.getParameterValue();
        int parameterSize = parameterNames.length;
        for (int i = 0; i < parameterSize; i++) {
            String parameterName = parameterNames[i];
            String parameterValue = parameterValues[i];
            if (parameterName != null && !"".equals(parameterName = parameterName.trim()) && parameterValue != null && !"".equals(parameterValue = parameterValue.trim())) {
                parameterRow = new Row("WebHook_Parameters");
                parameterRow.set("WEBHOOKID", webHookId);
                parameterRow.set("PARAM_NAME", parameterName);
                parameterRow.set("PARAM_VALUE", parameterValue);
                parameterDO.addRow(parameterRow);
            }
        }
        if (!parameterDO.isEmpty()) {
            parameterDO = ResourcesUtil.getInstance().add(parameterDO);

        }

    }

}
