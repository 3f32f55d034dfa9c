/*
 * Serves the admin screens for automatic actions through Struts DispatchAction, where each public
 * method is one endpoint picked by the dispatch parameter configured on the mapping. Most
 * endpoints write JSON or a plain-text status straight to the response and return null, so Struts
 * renders nothing further; loadActionListPage and organizeActions instead forward to a named page.
 * Reading, deleting, toggling, reordering and criteria lookups are delegated to the
 * RequestActionExecutionUtil singleton. saveAutoAction does more itself: it validates the
 * criteria, rejects a duplicate name, then adds or updates the action inside one user transaction
 * and writes a system-log entry.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestExternalAutoAction extends DispatchAction {

    /**
     * One static logger shared by every request this action handles.
     */
    private static Logger logger = Logger.getLogger(RequestExternalAutoAction.class.getName());

    /**
     * Answers only SDAdmin users; anyone else gets an empty body that still carries the JSON
     * content type, and any exception is only printed, leaving the response as it stood.
     */
    public ActionForward getAutoActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
                String actionList = actionListObj.toString();               
                // The regex matches a backslash followed by an apostrophe and drops the backslash,
                // so a name serialized as O\'Neil reaches the browser as O'Neil; the other
                // endpoints that do this work the same way.
                actionList = actionList.replaceAll("\\\\'", "'");
                PrintWriter out = response.getWriter();
                out.print(actionList);
                // Closing the writer ends the body; the null return then tells Struts there is no
                // page to forward to.
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward editAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
          
            // The utility reads from the request which action to load; the whole edit object is
            // then logged at INFO before it is written out.
            JSONObject actionObj = RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request);
            logger.log(Level.INFO, "getAutoActionEditObj:::::::::" + actionObj);
            PrintWriter out = response.getWriter();
            String actionList = actionObj.toString();
            actionList = actionList.replaceAll("\\\\'", "'");
            out.print(actionList);
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Answers in plain text with one of four tokens: sitecriteriainvalid, samename, success, or
     * false when parsing or saving fails. The two rejection tokens return early, before any
     * database write.
     */
    public ActionForward saveAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String respValue = "false";
        String actionName = "";
        // A missing, empty or literal "null" value means a new action is being added; any other
        // value must parse as a Long.
        String actionIDStr = request.getParameter("action_id");
        ServiceDeskUtil serviceDesk = ServiceDeskUtil.getInstance();
        // Stays 1 for an add and becomes 2 on the update path; the same value is passed to the
        // error log, so a failure before that point is logged with 1.
        int sysLogOperation = 1;
        String cause = "Not Defined";

        try {
            // Starts as an empty data object for the add path; the update path replaces it with
            // the rows loaded for the existing action, so createActionDefDO then edits those rows.
            DataObject action_DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            boolean isUpdate = false;
            boolean isSameName = false;
            Long oldQueryId = null;
            Boolean isValidData = false;

            String jsonString = request.getParameter("items");
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            // The validator returns a map whose isValid entry decides acceptance and whose
            // optional data entry is passed on to getJsonMap.
            Map validMap = CustomTriggerConfig.isValidData(catArr);

            isValidData = (Boolean) validMap.get("isValid");
            JSONObject data = new JSONObject();

            if (validMap.containsKey("data")) {
                data = (JSONObject) validMap.get("data");
            }
            // Invalid criteria stop the save here, before any query or transaction.
            if (!isValidData) {

                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print("sitecriteriainvalid");
                out.close();
                return mapping.findForward(null);
            }

            try {
                HashMap jsonMap = RequestActionExecutionUtil.getInstance().getJsonMap(request, data);
                String module = request.getParameter("module");
                // Example: action_id=42 takes this branch, loads action 42 and marks the save as
                // an update.
                if (actionIDStr != null && !"".equals(actionIDStr) && !"null".equals(actionIDStr)) {
                    Long actionId = new Long(actionIDStr);
                    SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createActionSelectQuery(actionId);
                    action_DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqiRule);
                    if (action_DO.containsTable("AutoActions")) {
                        // The old query id is kept so that, once the update is written, the
                        // SelectQuery row it points to can be deleted.
                        oldQueryId = (Long) action_DO.getFirstValue("AutoActions", "QUERYID");
                        StringBuilder delBuf = new StringBuilder();
                        String userName = (String) request.getSession().getAttribute("loginName");
                        String aName = (String) action_DO.getFirstValue("AutoActions", "ACTION_NAME");
                        String comm = (String) action_DO.getFirstValue("AutoActions", "DESCRIPTION");
                        delBuf.append("User:").append(userName).append(" Trying to Update Auto Action\n");
                        delBuf.append("ActionName:").append(aName).append("  Description:").append(comm).append("\n");
                        logger.log(java.util.logging.Level.INFO, "Trying to update Auto Action by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                    }
                    // isUpdate is set even when the loaded object has no AutoActions rows, so the
                    // save still goes through update.
                    isUpdate = true;
                }

                HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
                actionName = detailsMap.get("name");

                //check duplicate
                if (isUpdate) {
                    // On update the current id is passed so the check can tell the action apart
                    // from others; on add null is passed. Both calls scope the check to the
                    // request's module.
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplitaceActionName(actionName, actionIDStr, "AutoActions", "ACTION_NAME", "ACTION_ID", module);
                } else {
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplitaceActionName(actionName, null, "AutoActions", "ACTION_NAME", "ACTION_ID", module);
                }

                // Returning here needs no rollback because the transaction begins only after this
                // check.
                if (isSameName) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.print("samename");
                    out.close();
                    return mapping.findForward(null);
                }

                // save the object 
                ResourcesUtil.getInstance().getUserTransaction().begin();

                // Runs inside the transaction just begun; the stored name is read back from the
                // built object so the log shows what was actually saved.
                action_DO = RequestActionExecutionUtil.getInstance().createActionDefDO(action_DO, request, jsonMap);
                String action_Name = (String) action_DO.getFirstValue("AutoActions", "ACTION_NAME");
                String logMessage = "Action --> " + action_Name + " added";
                if (isUpdate) {
                    logMessage = "Action --> " + action_Name + " updated";
                    sysLogOperation = 2;
                    // Updating and then deleting the old SelectQuery row share one transaction, so
                    // both commit or both roll back.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(action_DO);
                    if (oldQueryId != null) {
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), oldQueryId, 0));
                    }
                } else {
                    ResourcesUtil.getInstance().getPersistenceRemote().add(action_DO);
                }
                // respValue becomes success only after the commit. The log title uses the module
                // in upper case, so module "request" gives "REQUEST Custom Action Triggers".
                ResourcesUtil.getInstance().getUserTransaction().commit();
                respValue = "success";
                serviceDesk = ServiceDeskUtil.getInstance();
                String logTitle = module.toUpperCase() + " Custom Action Triggers";
                serviceDesk.populateSystemLog("Admin", logTitle, logMessage, null, 2, sysLogOperation);
            } catch (Exception e) {
                // The inner catch rolls back, logs the failure and rethrows so the outer catch
                // still writes a response.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new action.");
                logger.log(java.util.logging.Level.INFO, "Exception while adding Auto Action");
                serviceDesk = ServiceDeskUtil.getInstance();
                String errorDetails = e.toString();
                serviceDesk.populateSystemLog("Admin", "Custom Action Triggers", "Error while adding/updating menu", errorDetails, 1, sysLogOperation);
                throw e;
            }
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
        } catch (Exception ex) {
            // Writes respValue, which is still false for a parse or save failure but already
            // success if the failure came after the commit, for example while writing the system
            // log.
            ex.printStackTrace();
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
        }
        return null;
    }

    /**
     * Replies success, or false when deletion throws; the nested try keeps a failure while writing
     * that fallback from escaping the method.
     */
    public ActionForward deleteAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String respVal = "false";
        try {
            RequestActionExecutionUtil.getInstance().deleteAutoAction(request);

            PrintWriter out = response.getWriter();
            out.print("success");
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                PrintWriter out = response.getWriter();
                out.print(respVal);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes whatever status string the utility returns; if it throws, nothing is written.
     */
    public ActionForward enableDisableAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String respVal = "false";
        try {
            respVal = RequestActionExecutionUtil.getInstance().enableDisableAction(request);

            PrintWriter out = response.getWriter();
            out.print(respVal);
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Puts the localized admin header label in the request as tabName and forwards to the success
     * page.
     */
    public ActionForward loadActionListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        return mapping.findForward("success");
    }

    /**
     * Builds a map from action id to action name for the reorder page. There is no catch, so any
     * failure here reaches Struts.
     */
    public ActionForward organizeActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
        JSONArray detailsArray = (JSONArray) actionListObj.get("ACTIIONS");
        JSONObject listObj = new JSONObject();
        int len = detailsArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject obj = ((JSONObject) detailsArray.get(i));
            Long actionId = (Long) obj.get("ACTIONID");
            String actionName = (String) obj.get("ACTION_NAME");
            // The id becomes a string key; if two entries shared an id, the later name would
            // overwrite the earlier.
            listObj.put(actionId.toString(),actionName);                         
        }
        request.setAttribute("listObj", listObj);
        return mapping.findForward("organizeActions");
    }

    /**
     * Writes the utility's result string, or nothing if it throws.
     */
    public ActionForward saveReOrderActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String respVal = "";
        try {
            respVal = RequestActionExecutionUtil.getInstance().saveReOrderActions(request);

            PrintWriter out = response.getWriter();
            out.print(respVal);
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getAutoActionCritVals(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            	// The "ForAdd" argument is handed to the utility to select which criteria values
            	// to build.
            	JSONObject actionCritObj=RequestActionExecutionUtil.getInstance().getAutoAuctionCritValues(request, "ForAdd");  	
            	logger.log(Level.FINE, "Custom Trigger : criteria values" + actionCritObj);               
                PrintWriter out = response.getWriter();
                String actionCritObjStr = actionCritObj.toString();
                actionCritObjStr = actionCritObjStr.replaceAll("\\\\'", "'");
                out.print(actionCritObjStr);
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public ActionForward getTriggerActionData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            	JSONObject actionCritObj=RequestActionExecutionUtil.getInstance().getOperationValues(request);
            	logger.log(Level.FINE, "Custom Trigger : operation values" + actionCritObj);
                PrintWriter out = response.getWriter();
                // Unlike the other JSON endpoints, this output is written without undoing
                // backslash-apostrophe pairs.
                String actionCritObjStr = actionCritObj.toString();               
                out.print(actionCritObjStr);
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
}
