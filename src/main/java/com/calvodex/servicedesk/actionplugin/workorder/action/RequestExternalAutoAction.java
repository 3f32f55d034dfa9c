/*
 * Struts endpoints for the admin screens of custom action triggers, called auto actions here:
 * listing, editing, saving, deleting, enabling or disabling, reordering, and fetching criteria and
 * operation values. Each endpoint hands the real work to the RequestActionExecutionUtil singleton
 * and either writes JSON or plain text straight to the response and returns null, or sets request
 * attributes and forwards to a named mapping. Saving is the only multi-step flow: it validates the
 * license, the name and the criteria first, then opens a user transaction, writes the rule,
 * commits and records a system log entry.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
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

/**
 * As a DispatchAction, the method that runs is chosen by the value of the request parameter
 * configured in the Struts mapping, so each public method below is a separate endpoint with the
 * same signature.
 */
public class RequestExternalAutoAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(RequestExternalAutoAction.class.getName());

    /**
     * Returns every action's details as JSON, but only for users with the SDAdmin role; other
     * users get an empty JSON-typed body. Any exception is printed and swallowed, and null is
     * returned because the response is already written.
     */
    public ActionForward getAutoActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
                String actionList = actionListObj.toString();
                PrintWriter out = response.getWriter();
                out.print(actionList);
                out.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the JSON edit object built by the util from the request parameters and logs it at
     * INFO. Unlike the listing endpoints, this method makes no role check, and despite its throws
     * clause every failure is swallowed.
     */
    public ActionForward editAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            JSONObject actionObj = RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request);
            logger.log(Level.INFO, "getAutoActionEditObj:::::::::" + actionObj);
            PrintWriter out = response.getWriter();
            String actionList = actionObj.toString();
            out.print(actionList);
            out.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return null;
    }

    /**
     * Answers with one plain-text token: "samename" for a duplicate name, "empty_crit_not_allowed"
     * when a request trigger has no criteria and that is not permitted, "success" after commit,
     * and otherwise "false".
     */
    public ActionForward saveAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This stays "false" unless the transaction has committed, so any early failure reports
        // "false".
        String respValue = "false";
        String actionName = "";
        String actionIDStr = request.getParameter("action_id");
        // Passed to the system log as the operation code: 1 for an add, switched to 2 for an
        // update.
        int sysLogOperation = 1;
        String cause = "Not Defined";
        try {
            String module = request.getParameter("module");
            Long siteID = null;
            String type = "POST";
            // The module is matched case-insensitively here. The exception reaches the outer
            // catch, so the client receives "false".
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            	throw new Exception("License Error : Change module is not enabled");
            }
            // On an add, this empty DataObject is filled by createActionDefDO; on an update, it is
            // replaced below by the stored rule so the same object is updated in place.
            DataObject action_DO = ResourcesUtil.getInstance().constructDataObject();
            boolean isUpdate = false;
            boolean isSameName = false;
            Long oldQueryId = null;
            String jsonString = request.getParameter("items");
            // A missing or malformed items parameter throws here, before any database work, and
            // the client gets "false".
            JSONObject jsonObject = new JSONObject(jsonString);
            // Fails early when the submitted items carry no criteria array
            jsonObject.getJSONArray("criteria");
            JSONObject data = new JSONObject();
            // Any failure in this block is rolled back, logged to the system log and rethrown, so
            // the outer catch writes the response.
            try {
                // The returned map carries at least the "detailsMap" and "critSql" entries read
                // below.
                HashMap jsonMap = RequestActionExecutionUtil.getInstance().getJsonMap(request, data);
                // An update is assumed only when action_id is non-empty and not the literal text
                // "null"; a non-numeric value fails in the Long constructor.
                if ((actionIDStr != null) && (!"".equals(actionIDStr)) && (!"null".equals(actionIDStr))) {
                    Long actionId = new Long(actionIDStr);
                    SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(actionId);
                    action_DO = ResourcesUtil.getInstance().get(sqiRule);
                    if (action_DO.containsTable("RuleDefinition")) {
                        // The rule's previous query id is kept so that the superseded SelectQuery
                        // row can be deleted after the update.
                        oldQueryId = (Long) action_DO.getFirstValue("Rule_SelectQuery", "QUERYID");
                        StringBuilder delBuf = new StringBuilder();
                        String userName = (String) request.getSession().getAttribute("loginName");
                        String aName = (String) action_DO.getFirstValue("RuleDefinition", "RULENAME");
                        String comm = (String) action_DO.getFirstValue("RuleDefinition", "COMMENTS");
                        delBuf.append("User:").append(userName).append(" Trying to Update Auto Action\n");
                        delBuf.append("ActionName:").append(aName).append("  Description:").append(comm).append("\n");
                        logger.log(Level.INFO, "Trying to update Auto Action by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                    }
                    // This is set whenever a usable id was given, even if no RuleDefinition row
                    // was found for it.
                    isUpdate = true;
                }
                HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
                actionName = detailsMap.get("name");
                if (detailsMap.containsKey("type")) {
                    type = detailsMap.get("type");
                }
                // A site value that is not numeric throws NumberFormatException and takes the
                // rollback path.
                if ((detailsMap.containsKey("site")) && (detailsMap.get("site") != null)) {
                    siteID = Long.parseLong(detailsMap.get("site"));
                }
                // On an update, the rule's own id is passed so that keeping an unchanged name does
                // not count as a duplicate.
                if (isUpdate) {
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplicateRuleName(actionName, new Long(actionIDStr), module, type, siteID);
                } else {
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplicateRuleName(actionName, null, module, type, siteID);
                }
                if (isSameName) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.print("samename");
                    out.close();
                    // Returns early before the transaction starts, so nothing needs rolling back.
                    return mapping.findForward(null);
                }
                // Unlike the license check, this comparison is exact and case-sensitive. The
                // empty-criteria check applies only when the module is exactly "request" and
                // getJsonMap produced no criteria query.
                if ("request".equals(module)) {
                    SelectQueryImpl critSql = (SelectQueryImpl) jsonMap.get("critSql");
                    if (critSql == null) {
                        Long actionId = null;
                        if (isUpdate) {
                            actionId = new Long(actionIDStr);
                        }
                        boolean is_empty_crit_action_allowed = RequestActionExecutionUtil.getInstance().checkEmptyCritTriggerAllowed(jsonMap, actionId);
                        if (!is_empty_crit_action_allowed) {
                            response.setCharacterEncoding("UTF-8");
                            response.setContentType("text/plain");
                            PrintWriter out = response.getWriter();
                            out.print("empty_crit_not_allowed");
                            out.close();
                            return mapping.findForward(null);
                        }
                    }
                }
                // The transaction opens only after all validation has passed, so each early return
                // leaves no open transaction.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                action_DO = RequestActionExecutionUtil.getInstance().createActionDefDO(action_DO, request, jsonMap);
                String action_Name = (String) action_DO.getFirstValue("RuleDefinition", "RULENAME");
                String logMessage = "Action --> " + action_Name + " added";
                if (isUpdate) {
                    logMessage = "Action --> " + action_Name + " updated";
                    sysLogOperation = 2;
                    ResourcesUtil.getInstance().update(action_DO);
                    // The old query is removed only after the updated rule is written, and inside
                    // the same transaction, so a failure undoes both steps.
                    if (oldQueryId != null) {
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), oldQueryId, QueryConstants.EQUAL));
                    }
                } else {
                    ResourcesUtil.getInstance().add(action_DO);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                respValue = "success";
                // The log category is built from the module, for example "request" becomes
                // "REQUEST Custom Action Triggers". If this call fails after the commit, respValue
                // is already "success", and the outer catch prints that.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase() + " Custom Action Triggers", logMessage, null, 2, sysLogOperation);
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new action.");
                logger.log(Level.INFO, "Exception while adding Auto Action");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Action Triggers", "Error while adding/updating menu", e.toString(), 1, sysLogOperation);
                throw e;
            }
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
        }
        return null;
    }

    /**
     * Writes "success" after the util deletes the action named by the request, or "false" on
     * failure. The inner try guards against getWriter failing a second time.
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
     * Prints the status string returned by the util. If an exception occurs, nothing is written
     * and the body stays empty.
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
     * Prepares the list page: the localized admin tab name and the execution-time note, with the
     * configured trigger execution time substituted into the bundle message's first MessageFormat
     * placeholder.
     */
    public ActionForward loadActionListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("execution_time_msg", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.externalaction.customtrigger.executiontime.note"), new Object[]{RequestActionExecutionUtil.getInstance().getCustomTriggerExecutionTime()}));
        return mapping.findForward("success");
    }

    /**
     * Builds the reorder page's list in the util's stored order as single-entry objects keyed by
     * the id, for example id 12 named Notify gives {"12":"Notify"}. There is no catch here, so
     * failures propagate to Struts.
     */
    public ActionForward organizeActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
        JSONArray detailsArray = (JSONArray) actionListObj.get("ACTIIONS");
        JSONArray listArr = new JSONArray();
        int len = detailsArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject listObj = new JSONObject();
            JSONObject obj = (JSONObject) detailsArray.get(i);
            // These casts require the util to store ACTIONID as a Long and ACTION_NAME as a
            // String; anything else throws ClassCastException.
            Long actionId = (Long) obj.get("ACTIONID");
            String actionName = (String) obj.get("ACTION_NAME");
            listObj.put(actionId.toString(), actionName);
            listArr.put(listObj);
        }
        request.setAttribute("listArr", listArr);
        return mapping.findForward("organizeActions");
    }

    /**
     * Prints the result string from the util, which saves the new order taken from the request. If
     * an exception occurs, nothing is written.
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

    /**
     * Only SDAdmin users receive the criteria values, fetched in the "ForAdd" mode, as JSON. The
     * values are logged at FINE only.
     */
    public ActionForward getAutoActionCritVals(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                JSONObject actionCritObj = RequestActionExecutionUtil.getInstance().getAutoAuctionCritValues(request, "ForAdd");
                logger.log(Level.FINE, "Custom Trigger : criteria values" + actionCritObj);
                PrintWriter out = response.getWriter();
                String actionCritObjStr = actionCritObj.toString();
                out.print(actionCritObjStr);
                out.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return null;
    }

    /**
     * Only SDAdmin users receive the operation values for the trigger form as JSON; as elsewhere,
     * exceptions are printed and an empty body is left.
     */
    public ActionForward getTriggerActionData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                JSONObject actionCritObj = RequestActionExecutionUtil.getInstance().getOperationValues(request);
                logger.log(Level.FINE, "Custom Trigger : operation values" + actionCritObj);
                PrintWriter out = response.getWriter();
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
