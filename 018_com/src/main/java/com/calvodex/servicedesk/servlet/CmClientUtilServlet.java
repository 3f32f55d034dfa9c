/*
 * Serves the AJAX calls of the change-management screens. Each request carries a command name,
 * which doPost turns into a case number through the queries table and hands to one handler method.
 * Before that, doPost checks that the change module is licensed and resolves the acting user into
 * the shared userIDL field, which most handlers then read; doPost is synchronized, so one request
 * at a time passes through this instance. Handlers read parameters, call the AccessTheChange and
 * ChangeManagementUtil singletons, and print a reply. Most replies are single-quoted
 * JavaScript-style objects whose text values are URL-encoded, with '+' turned into %20.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

/**
 * One instance answers every command. The constructor fetches the two helper singletons and init
 * builds the command table, so both are in place before the first request reaches doPost.
 */
public class CmClientUtilServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(CmClientUtilServlet.class.getName());

    /**
     * Maps each accepted command string to its case label in doPost's switch. It is filled once in
     * init and only read afterwards. A command with no entry looks up as null, and doPost then
     * writes nothing.
     */
    private Map queries;
    /**
     * Access-layer singleton behind almost every read and write in the handlers: change analysis,
     * downtimes, closure, statuses, workflows and permissions.
     */
    private AccessTheChange cmAcc = null;
    private ChangeManagementUtil cmUtil = null;
    /**
     * User of the request being handled, set by doPost before dispatch and read by the handlers
     * instead of a parameter. It is null when neither the session nor any user-id parameter
     * supplies one, and handlers that call toString on it or parse String.valueOf of it then
     * throw.
     */
    private Long userIDL = 0L;

    /**
     * Declaring Exception lets a failure to obtain either singleton stop the servlet from being
     * created, instead of leaving null helpers behind.
     */
    public CmClientUtilServlet() throws Exception {
        cmAcc = AccessTheChange.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
    }

    /**
     * Each number must equal a case label in doPost. A new command therefore needs an entry here
     * and a matching case there, or the request gets an empty reply.
     */
    public void init() throws ServletException {
        super.init();
        queries = new HashMap();

        queries.put("updateChangeStatus", 1);
        queries.put("saveChangeAnalysisInfo", 2);
        queries.put("editChangeAnalysisInfo", 3);
        queries.put("addAttachmentInfo", 4);
        queries.put("saveDownTimeInfo", 5);
        queries.put("deleteDownTimeInfo", 6);
        queries.put("editDownTimeInfo", 7);
        queries.put("updateDownTimeInfo", 8);
        queries.put("deleteAnalysisAttachment", 9);
        queries.put("deleteApprover", 10);
        queries.put("recommendOrRejectChange", 11);
        queries.put("getInfoForCommonList", 12);
        queries.put("getWFStatusInfo", 13);
        queries.put("saveWFStatusInfo", 14);
        queries.put("getStatusInfo", 15);
        queries.put("saveStatusInfo", 16);
        queries.put("getDefaultStatus_TemplateInfo", 17);
        queries.put("saveStatus_TemplateInfo", 18);
        queries.put("getStatus_TemplateInfo", 19);
        queries.put("updateRoles", 20);
        queries.put("saveChangeClosureInfo", 21);
        queries.put("editChangeClosureInfo", 22);
        queries.put("enterClosureDetails", 25);
        queries.put("viewStatusComments", 26);
        queries.put("viewProgressUIComments", 27);
        queries.put("saveAsWorkflow", 28);
        queries.put("getDefaultWFName", 29);
        queries.put("closeChangeAnalysisInfo", 30);
        queries.put("saveMigrateStatus", 31);
        queries.put("addNewStatusForOldStatus", 32);
        queries.put("downtimespotedit", 33);
        queries.put("deleteChangeWfAttachment", 34);
        queries.put("copychange", 35);
        queries.put("getworkflow", 36);
        queries.put("updateCloseMandFields", 37);

    }

    /**
     * GET and POST share one dispatch path, so every command reads its parameters the same way
     * whichever method the client uses.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Checks the licence, resolves the user, then switches on the command's number to one handler
     * that writes the whole reply. A NumberFormatException that escapes produces a generic failure
     * reply. Any other exception is only logged, so the client keeps whatever the handler had
     * already printed.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PrintWriter out = null;
        ResourceBundle bnd = null;
        try {
            // The bundle is fetched before anything else so that the licence branch and the
            // NumberFormatException handler below can localise their messages.
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            out = response.getWriter();
            // Without the change module, the reply is the localised licence error and no command
            // runs. The finally block still closes the writer; a second close of a PrintWriter has
            // no effect.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                String message = bnd.getString("sdp.change.license.error");
                out.print("{status :'failure',msg:'" + message + "'}");
                out.close();
                return;
            }
            String commandStr = request.getParameter("command");
            logger.log(Level.INFO, "in CmClientUtilServlet doPost command: " + commandStr);

            // Holds the boxed case number, or null when the command parameter is missing or
            // unknown.
            Object test = queries.get(commandStr);
            response.setCharacterEncoding("UTF-8");
            // The session's userID attribute comes first, and the cast expects a Long there. The
            // request parameters below are read only when the session holds none.
            userIDL = (Long) request.getSession().getAttribute("userID");

            // Four spellings are tried in turn (USERID, userID, userId, userid), moving on when
            // one is absent or holds the text 'null'. For example, ?userId=42 with no session user
            // gives 42. ?USERID=abc throws NumberFormatException here, and the first catch turns
            // it into the failure reply.
            if (userIDL == null) {
                String userIDStr = null;
                userIDStr = request.getParameter("USERID");
                if (userIDStr == null || userIDStr.equalsIgnoreCase("null")) {
                    userIDStr = request.getParameter("userID");
                    if (userIDStr == null || userIDStr.equalsIgnoreCase("null")) {
                        userIDStr = request.getParameter("userId");
                        if (userIDStr == null || userIDStr.equalsIgnoreCase("null")) {
                            userIDStr = request.getParameter("userid");
                        }
                    }
                }
                if (userIDStr != null && !userIDStr.equals("") && !userIDStr.equalsIgnoreCase("null")) {
                    userIDL = Long.parseLong(userIDStr);
                } else {
                    // An empty or 'null' value leaves userIDL null rather than zero, so handlers
                    // see no user at all.
                    userIDL = null;
                }
            }
            if (test != null) {
                int testCase = (Integer.parseInt(test.toString()));
                logger.log(Level.FINE, "testCase is " + testCase);
                // Each case only delegates. The handler sets its own content type and prints the
                // complete reply body.
                switch (testCase) {
                    case 1:
                        updateChangeStatus(request, response);
                        break;
                    case 2:
                        saveChangeAnalysisInfo(request, response);
                        break;
                    case 3:
                        editChangeAnalysisInfo(request, response);
                        break;
                    case 4:
                        addAttachmentInfo(request, response);
                        break;
                    case 5:
                        saveDownTimeInfo(request, response);
                        break;
                    case 6:
                        deleteDownTimeInfo(request, response);
                        break;
                    case 7:
                        editDownTimeInfo(request, response);
                        break;
                    case 8:
                        updateDownTimeInfo(request, response);
                        break;
                    case 9:
                        deleteAnalysisAttachment(request, response);
                        break;
                    case 10:
                        deleteApprover(request, response);
                        break;
                    case 11:
                        recommendOrRejectChange(request, response);
                        break;
                    case 12:
                        getInfoForCommonList(request, response);
                        break;
                    case 13:
                        getWFStatusInfo(request, response);
                        break;
                    case 14:
                        saveWFStatusInfo(request, response);
                        break;
                    case 15:
                        getStatusInfo(request, response);
                        break;
                    case 16:
                        saveStatusInfo(request, response);
                        break;
                    case 17:
                        getDefaultStatus_TemplateInfo(request, response);
                        break;
                    case 18:
                        saveStatus_TemplateInfo(request, response);
                        break;
                    case 19:
                        getStatus_TemplateInfo(request, response);
                        break;
                    case 20:
                        updateRoles(request, response);
                        break;
                    case 21:
                        saveChangeClosureInfo(request, response);
                        break;
                    case 22:
                        editChangeClosureInfo(request, response);
                        break;
                    case 25:
                        enterClosureDetails(request, response);
                        break;
                    case 26:
                        viewStatusComments(request, response);
                        break;
                    case 28:
                        saveAsWorkflow(request, response);
                        break;
                    case 29:
                        getDefaultWFName(request, response);
                        break;
                    case 30:
                        closeChangeAnalysisInfo(request, response);
                        break;
                    case 31:
                        saveMigrateStatus(request, response);
                        break;
                    case 32:
                        addNewStatusForOldStatus(request, response);
                        break;
                    case 33:
                        downTimeSpotEdit(request, response);
                        break;
                    case 34:
                        deleteChangeWfAttachment(request, response);
                        break;
                    case 35:
                        copychange(request, response);
                        break;
                    case 36:
                        getworkflow(request, response);
                        break;
                    case 37:
                        updateCloseMandFields(request, response);
                        break;
                }
            }
        } catch (NumberFormatException e) {
            String failureMsg = bnd.getString("sdp.common.unexpectederror");
            failureMsg = URLEncoder.encode(failureMsg, "UTF-8");
            try {
                failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception occured.", e);
            }
            logger.log(Level.SEVERE, "Exception occured.", e);
            out.print("{status: 'failure', message:'" + failureMsg + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occurred.", e);
        } finally {
            // Handlers that already closed the writer are not affected here, because closing a
            // PrintWriter again does nothing.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Moves a change to a new stage status, or records an approval, through the access layer. It
     * replies with a URL-encoded real JSON object, not the single-quoted form used elsewhere. The
     * user comes from the userID parameter rather than userIDL, and the auth key is passed through
     * and echoed back in the success reply.
     */
    private void updateChangeStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(request);
        PrintWriter out = response.getWriter();
        JSONObject resJSON = null;
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        String changeID = request.getParameter("changeID");
        String stageID = request.getParameter("stageID");
        String statusID = request.getParameter("statusID");
        String wfID = request.getParameter("wfID");
        String userID = request.getParameter("userID");
        String authKey = request.getParameter("key");
        String comments = request.getParameter("comments");
        String actionName = request.getParameter("operation");
        String operation = "edit";
        // Only the exact operation value 'approve' switches the mode. A missing or any other value
        // keeps 'edit'.
        if (actionName != null && actionName.equals("approve")) {
            operation = "approve";
        }
        logger.log(Level.INFO, "udateChangeStatus(): changeID:" + changeID + " stageID:" + stageID + " statusID:" + statusID + " wfID:" + wfID + " userID:" + userID + " comments:" + comments + " actionname:" + actionName + " operation:" + operation);

        try {
            // An empty map means the user may not perform this operation on the stage. It is
            // reported with status 'emptymap' and a localised message, not as a failure.
            HashMap stMap = cmAcc.updateChangeStatusDetails(authKey, changeID, stageID, userID, operation, statusID, wfID, comments);
            logger.log(Level.FINE, "udateChangeStatus(): changeID:" + changeID + " result data:" + stMap);
            if (stMap.size() == 0) {
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.stage.nopermission.foroperation");
                resJSON = new JSONObject();
                resJSON.put("status", "emptymap");
                resJSON.put("msg", message);
                message = URLEncoder.encode(resJSON.toString(), "UTF-8");
                message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
                out.print(message);
            } else {
                // The returned status details are sent back whole, with status and key added, so
                // the client gets every field the access layer produced.
                stMap.put("status", "success");
                stMap.put("key", authKey);
                resJSON = new JSONObject(stMap);
                // URLEncoder writes spaces as '+', and the replacement turns them into %20. For
                // example, the text a b'c becomes a+b%27c and then a%20b%27c, and the apostrophe
                // stays escaped as well.
                String res = URLEncoder.encode(resJSON.toString(), "UTF-8");
                res = StringUtil.getInstance().replaceSomeString(res, "+", "%20");
                logger.log(Level.FINE, "udateChangeStatus(): changeID:" + changeID + " returning json object :" + res);
                out.print(res);
            }
        } catch (ServiceDeskException sdpex) {
            String message = null;
            // This error code picks the localised message for empty status comments. Every other
            // ServiceDeskException is handled as missing closure fields.
            if (sdpex.getErrorCode() == 50001) {
                message = bnd.getString("sdp.change.status.comments.empty");
                logger.log(Level.WARNING, sdpex.getMessage());
            } else {
                // list the mandatory closure fields still missing, stage by stage
                StringBuilder builder = new StringBuilder("");
                // The missing closure fields are taken from the utility's thread-local and cleared
                // straight away, so the next request served by this thread starts without them.
                JSONObject closeMandFields = cmUtil.getCloseMandFieldsFromThreadLocal();
                cmUtil.resetCloseMandFieldsInThreadLocal();
                Boolean isClosing = (Boolean) closeMandFields.get("isclose_by_workflow");
                JSONObject closureList = closeMandFields.getJSONObject("close_mand_fields");
                logger.log(Level.FINE, "udateChangeStatus() :: Closure Mandatory fiels: " + closureList);
                String stageName = "";
                // Builds one 'stage: fields' run per stage. For example, {s1:{stage_name:Approval,
                // fields:{UDF_CHAR1:Cost, impact:<bundle key>}}} yields 'Approval: Cost,
                // <localised impact>, '. Names containing UDF_ are shown as given, and all other
                // display names are resolved as bundle keys.
                for (Iterator<String> outerKeys = closureList.keys(); outerKeys.hasNext();) {
                    String key = outerKeys.next();
                    JSONObject stageWiseList = closureList.getJSONObject(key);
                    stageName = stageWiseList.getString("stage_name");
                    builder.append(stageName + ": ");
                    JSONObject fieldsList = stageWiseList.getJSONObject("fields");
                    for(Iterator<String> fieldsItr = fieldsList.keys(); fieldsItr.hasNext();){
                        String fldName = fieldsItr.next();
                        String displayname = fieldsList.getString(fldName);
                        if(fldName.indexOf("UDF_") < 0){
                            displayname = bnd.getString(displayname);
                        }
                        builder.append(displayname + ", ");
                    }
                }
                // Drops the final comma, and trim removes the space after it. For example,
                // 'Approval: Cost, Risk, ' becomes 'Approval: Cost, Risk'.
                builder.deleteCharAt(builder.lastIndexOf(","));
                message = builder.toString().trim();
                // For a closing workflow the list alone goes into the message. Otherwise
                // stageName, which holds the last stage read in the loop, is named alongside it.
                if(isClosing){
                    message = bnd.getString("sdp.change.close.byworkflow.error", new Object[]{message});
                }else{
                    message = bnd.getString("sdp.change.stage.byworkflow.error", new Object[]{stageName,message});
                }
            }
            // The message is also stored on the request as a failure message, besides being sent
            // in the reply.
            ServiceDeskUtil.addFailureMessage(request, message, true);
            resJSON = new JSONObject();
            resJSON.put("status", "failure");
            resJSON.put("msg", message);
            message = URLEncoder.encode(resJSON.toString(), "UTF-8");
            message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
            out.print(message);
        } catch (Exception e) {
            // When the exception carries a message, that text replaces the localised default and
            // is also stored on the request. Without one, only the default is returned.
            logger.log(Level.SEVERE, "Exception updating the change status" + e.getMessage());
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.exception.msg");
            if (e.getMessage() != null) {
                message = e.getMessage();
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }
            resJSON = new JSONObject();
            resJSON.put("status", "failure");
            resJSON.put("msg", message);
            message = URLEncoder.encode(resJSON.toString(), "UTF-8");
            message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
            out.print(message);
        }

    }

    /**
     * Returns an HTML fragment listing the status comments of a change, optionally limited to one
     * stage, wrapped in a single-quoted reply. Comment text goes through HTML encoding, and the
     * whole fragment is URL-encoded before it is printed.
     */
    private void viewStatusComments(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        String changeId = request.getParameter("changeID");
        String stageId = null;
        if (request.getParameter("stageID") != null) {
            stageId = request.getParameter("stageID");
        }
        logger.log(Level.FINE, "viewStatusComments(): input args; changeId:" + changeId + " stageId:" + stageId + " userID:" + userIDL);
        // The map is read by integer position from 0 to size minus 1. Each value carries
        // commentedon, comments, statusname and commentedby.
        LinkedHashMap commentsMap = cmAcc.getStatusCommentsForStage(changeId, stageId, userIDL);
        logger.log(Level.FINE, "viewStatusComments(): data commentsMap:" + commentsMap);
        StringBuffer sb = new StringBuffer();
        SDResourceBundle bnd = new SDResourceBundle(request);
        if (commentsMap.size() > 0) {
            for (int i = 0; i < commentsMap.size(); i++) {
                LinkedHashMap innerMap = (LinkedHashMap) commentsMap.get(i);
                String comments = "";
                String commentedOn = (String) innerMap.get("commentedon");
                // A null comment shows the localised default. Two marker values stand for
                // workflow-rule and pre-approval changes and are replaced by their localised
                // wording. The markers are plain letters, so HTML encoding does not alter them
                // before the comparison.
                if (innerMap.get("comments") == null) {
                    comments = bnd.getString("sdp.change.status.comments.default");
                } else {
                    comments = IAMEncoder.encodeHTML(innerMap.get("comments").toString());
                    if (comments.equals("bywfrule")) {
                        comments = bnd.getString("sdp.changedetails.comment.byworkflow");
                    } else if (comments.equals("preapp")) {
                        comments = bnd.getString("sdp.changedetails.comment.bypreapproval");
                    }
                }
                // Rows alternate shading: positions 0, 2, 4 get the plain row class and 1, 3, 5
                // the gray one.
                if (i % 2 == 0) {
                    sb.append("<div class='rowData'>");
                } else {
                    sb.append("<div class='rowData formListBgGray'>");
                }
                sb.append("<div class='grayBorderBotton-e7 pbottom2'>");
                sb.append(bnd.getString("sdp.changedetails.status.comments.setby.on", new Object[]{innerMap.get("statusname"), innerMap.get("commentedby"), commentedOn}));
                sb.append("</div><span>");
                sb.append(comments);
                sb.append("</span></div>");
            }
        } else {
            sb.append("<div align='center' class='rowData'>");
            sb.append("<b class='fontGray'>");
            sb.append(bnd.getString("sdp.changedetails.comments.nocomments"));
            sb.append("</b></div>");
        }
        logger.log(Level.FINE, "viewStatusComments(): variable: sb" + sb);
        // The fragment is full of single quotes, so it is URL-encoded to keep it from ending the
        // single-quoted value in the reply.
        String content = URLEncoder.encode(sb.toString(), "UTF-8");
        content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
        PrintWriter out = response.getWriter();
        logger.log(Level.FINE, "viewStatusComments(): returning content:" + content);
        out.print("{status: 'success',comments: '" + content + "'}");
        out.close();
    }

    /**
     * Stores one analysis section of a change (text, inline images, review date) inside a user
     * transaction. It then reads the section and its attachments back and replies with the stored
     * text, author, time and an HTML attachment table. Any exception prints failure and rolls
     * back.
     */
    public void saveChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);

            // The transaction is begun before the first write and committed only after the reply
            // is printed, so the store and the read-back form one unit.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            String changeid = request.getParameter("changeid");
            String type = request.getParameter("type");
            // A single comma-joined value is split into names. For example,
            // inlineimages=a.png,b.png gives [a.png, b.png]. When the first value has no comma,
            // all submitted values are used as they are.
            String[] images = request.getParameterValues("inlineimages");
            if (images != null && request.getParameterValues("inlineimages")[0].toString().contains(",")) {
                images = request.getParameterValues("inlineimages")[0].toString().split(",");
            }
            String mode = request.getParameter("mode");

            String path = request.getParameter("path");

            String desc = request.getParameter("desc");
            // A missing userid parameter throws here, which sends the request to the failure reply
            // and the rollback.
            Long userid = Long.parseLong(request.getParameter("userid"));

            String review_date = request.getParameter("review_date");
            request.getParameter("na");
            Long dateL = 0L;
            // The review date is parsed with pattern yyyy-MM-dd,hh:mm:ss, where hh is the 12-hour
            // field. It stays 0 when blank.
            if (review_date != null && !review_date.equals("")) {
                dateL = DateTime.dateInLong(review_date, "yyyy-MM-dd,hh:mm:ss");
            }

            if (images != null) {
                logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:" + changeid + " type:" + type + " images:" + Arrays.asList(images) + " mode:" + mode + " path:" + path + " desc:" + desc + " userid:" + userid + "  review_date:" + dateL);
            } else {
                logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:" + changeid + " type:" + type + " images:" + images + " mode:" + mode + " path:" + path + " desc:" + desc + " userid:" + userid + "  review_date:" + dateL);
            }

            // After the write, the section is read back. The text lives under the type name, the
            // author under type_BY and the time under type_ON, so the reply shows stored values,
            // not the raw input.
            cmAcc.addChangeAnalysisValue(Long.parseLong(changeid), type, desc, images, mode, path, dateL);
            HashMap resDetails = cmAcc.getChangeAnalysisMap(Long.parseLong(changeid), userIDL);

            LinkedHashMap attDetails = cmAcc.getChangeAnalysis_attachmentDetails(type, Long.valueOf(Long.parseLong(changeid)), request, userIDL);

            String on = (String) resDetails.get(type + "_ON");
            String reviewDate = "";
            String hrs = "";
            String mins = "";
            String[] date = null;
            // The next review time is formatted for the current user only when it is present and
            // non-zero. Otherwise reviewDate stays empty.
            if (resDetails.get("NEXT_REVIEW_ON") != null && (Long) resDetails.get("NEXT_REVIEW_ON") != 0) {
                reviewDate = cmUtil.getTimeAsString(userIDL, (Long) resDetails.get("NEXT_REVIEW_ON"));
            }
            logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:" + changeid + " reviewDate:" + reviewDate + " hrs:" + hrs + " mins:" + mins);

            desc = URLEncoder.encode((String) resDetails.get(type), "UTF-8");
            desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");

            HashMap attClasses = cmAcc.getAttClasses();
            StringBuffer sb = new StringBuffer();
            if (attDetails.size() != 0) {
                // Attachment entries are keyed by position from 1 to size.
                for (int c = 1; c <= attDetails.size(); c++) {
                    LinkedHashMap attMap = (LinkedHashMap) attDetails.get(c);
                    Long attid = (Long) attMap.get("id");
                    String attName = (String) attMap.get("name");
                    String key = (String) attMap.get("key");
                    // The extension is everything after the last dot, so report.pdf gives pdf. A
                    // name without a dot gives lastIndexOf -1, and the whole name is used.
                    int mid = attName.lastIndexOf(".");
                    String ext = attName.substring(mid + 1, attName.length());
                    String imgClass = "attachicon-common";
                    // attClasses maps an extension to an icon CSS class. Extensions it does not
                    // list keep the generic icon.
                    if (attClasses.get(ext) != null) {
                        imgClass = attClasses.get(ext).toString();
                    }
                    String id1 = "att_" + attMap.get("id");

                    sb.append("<table width='100%'>");
                    sb.append("<tr class='change-cnt-attach-filerow' id='" + id1 + "'>");
                    sb.append("<td width='40' valign='top' nowrap='nowrap'>");
                    sb.append("<a class='change-cnt-attachlnk' href='javascript:void(0)'  onClick='deleteAnalysisAttachment(\"att\",\"" + attid + "\")'");
                    sb.append("target='ChangeFrame'><img src='images/spacer.gif' id='del_anal_att_" + attid + "' class='servicecat-delete-visible' border='0' vspace='5'></a></td>");
                    sb.append("<td width='22' valign='top' nowrap='nowrap'><img src='images/spacer.gif' style='cursor:pointer' class='" + imgClass + "' border='0' id='change_dload_image_" + attid + "' onClick='fileDownload(\"" + type + "\",\"" + attid + "\",\"" + key + "\")'></td>");
                    sb.append("<td width='98%' valign='top'><span class='change-cnt-filelist-fix'><a href='javascript:void(0)' id='change_dload_link_" + attid + "' onClick='fileDownload(\"" + type + "\",\"" + attid + "\")' class='change-cnt-fileattach'>");
                    sb.append(attMap.get("name"));
                    sb.append("</a><span class='font-gray-7d'>&nbsp;(");
                    sb.append(attMap.get("size"));
                    sb.append("&nbsp;");
                    sb.append(attMap.get("units"));
                    sb.append(")&nbsp;&nbsp;");
                    sb.append(bnd.getString("sdp.login.by"));
                    sb.append("&nbsp;</span>");
                    sb.append(attMap.get("by"));
                    sb.append("<span class='font-gray-7d'>&nbsp;");
                    sb.append(bnd.getString("sdp.request.view.details.requestedbyon"));
                    sb.append(attMap.get("on"));
                    sb.append("</span></span><span class='font-gray-7d'>");
                    sb.append(attMap.get("desc"));
                    sb.append("</span></td></tr></table>");
                }
            }

            String content = URLEncoder.encode(sb.toString(), "UTF-8");
            content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
            String contentEnteredBy = URLEncoder.encode((String) resDetails.get(type + "_BY"), "UTF-8");
            contentEnteredBy = StringUtil.getInstance().replaceSomeString(contentEnteredBy, "+", "%20");
            logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:" + changeid + " content:" + content + " desc:" + desc + " on:" + on + " resDetails:" + resDetails);

            // reviewDate starts as an empty string, so every REVIEW section gets a review_date
            // key, which is empty when no review time is set.
            if (type != null && type.equals("REVIEW") && reviewDate != null) {
                out.print("{status :'success',desc: '" + desc + "', on:'" + on + "', by:'" + contentEnteredBy + "', attachment:'" + content + "', review_date:'" + reviewDate + "'}");
            } else {
                out.print("{status :'success',desc: '" + desc + "', on:'" + on + "', by:'" + contentEnteredBy + "', attachment:'" + content + "'}");
            }

            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
            ServiceDeskUtil.rollback("Exception while rolling back transaction, save analysis info.");
        }
    }

    /**
     * Re-renders the attachment list of one analysis section as div rows without changing
     * anything, and replies with it URL-encoded. No transaction is used because nothing is
     * written.
     */
    public void closeChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            String changeid = request.getParameter("changeid");
            String type = request.getParameter("type");

            // Attachments are read for the current userIDL. The position keys run from 1 to size,
            // as in saveChangeAnalysisInfo.
            LinkedHashMap attDetails = cmAcc.getChangeAnalysis_attachmentDetails(type, Long.valueOf(Long.parseLong(changeid)), request, userIDL);
            logger.log(Level.FINE, "closeChangeAnalysisInfo(): input params: changeid:" + changeid + " type:" + type);
            HashMap attClasses = cmAcc.getAttClasses();
            StringBuffer sb = new StringBuffer();
            if (attDetails.size() != 0) {
                for (int c = 1; c <= attDetails.size(); c++) {
                    LinkedHashMap attMap = (LinkedHashMap) attDetails.get(c);
                    Long attid = (Long) attMap.get("id");
                    String attName = (String) attMap.get("name");
                    int mid = attName.lastIndexOf(".");
                    String ext = attName.substring(mid + 1, attName.length());
                    String imgClass = "attachicon-common";
                    if (attClasses.get(ext) != null) {
                        imgClass = attClasses.get(ext).toString();
                    }
                    String id1 = "att_" + attMap.get("id");
                    sb.append("<div class='change-cnt-attach-filerow' id='" + id1 + "'>");
                    sb.append("<a class='change-cnt-attachlnk' href='javascript:void(0)' onClick='deleteAnalysisAttachment(\"att\",\"" + attid + "\")'");
                    sb.append("target='ChangeFrame'><img src='images/spacer.gif' class='servicecat-delete-visible' border='0' vspace='5'></a>");
                    sb.append("<img src='images/spacer.gif' class='" + imgClass + "' border='0' hspace='12' onClick='fileDownload(\"" + type + "\",\"" + attid + "\")'>");
                    sb.append("<span class='change-cnt-filelist-fix'>");
                    sb.append("<a href='javascript:void(0)' onClick='fileDownload(\"" + type + "\",\"" + attid + "\")' class='change-cnt-fileattach'>");
                    sb.append(attMap.get("name"));
                    sb.append("</a><span class='font-gray-7d'>&nbsp;(");
                    sb.append(attMap.get("size"));
                    sb.append("&nbsp;");
                    sb.append(attMap.get("units"));
                    sb.append(")&nbsp;&nbsp;");
                    sb.append(bnd.getString("sdp.login.by"));
                    sb.append("&nbsp;</span>");
                    sb.append(attMap.get("by"));
                    sb.append("<span class='font-gray-7d'>&nbsp;");
                    sb.append(bnd.getString("sdp.request.view.details.requestedbyon"));
                    sb.append(attMap.get("on"));
                    sb.append("</span><br><span class='font-gray-7d'>");
                    sb.append(attMap.get("desc"));
                    sb.append("</span></span></div>");
                }
            }
            String content = URLEncoder.encode(sb.toString(), "UTF-8");
            content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
            logger.log(Level.FINE, "closeChangeAnalysisInfo(): changeid:" + changeid + " type:" + type + " returning content: " + content);

            out.print("{status :'success',attachment:'" + content + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    /**
     * Returns the stored text, time and author of one analysis section for the edit form. For the
     * REVIEW section it also splits the next review time into date, hours and minutes.
     */
    public void editChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        new SDResourceBundle(request);

        try {
            String changeid = request.getParameter("changeid");
            String type = request.getParameter("type");
            HashMap resDetails = cmAcc.getChangeAnalysisMap(Long.parseLong(changeid), userIDL);
            String content = URLEncoder.encode((String) resDetails.get(type), "UTF-8");
            String contentEnteredBy = URLEncoder.encode((String) resDetails.get(type + "_BY"), "UTF-8");
            contentEnteredBy = StringUtil.getInstance().replaceSomeString(contentEnteredBy, "+", "%20");
            content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
            String reviewDate = "";
            String hrs = "";
            String mins = "";
            String[] date = null;
            // The stored time is formatted as yyyy-MM-dd,HH:mm:ss in 24-hour form. Splitting at
            // the comma separates date from time, and splitting the time at colons gives hours and
            // minutes, so a time part of 14:05:00 yields hrs 14 and mins 05.
            if (resDetails.get("NEXT_REVIEW_ON") != null && ((Long) resDetails.get("NEXT_REVIEW_ON")) != 0 && resDetails.get("NEXT_REVIEW_ON") != "") {
                reviewDate = DateTime.longdateToString((Long) resDetails.get("NEXT_REVIEW_ON"), "yyyy-MM-dd,HH:mm:ss");
                date = reviewDate.split(",");
                String[] hours = date[1].split(":");
                if (hours != null && !hours.equals("")) {
                    hrs = hours[0].trim();
                    mins = hours[1].trim();
                }
            }
            if (date != null) {
                logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:" + changeid + " returning: type:" + type + " content:" + content + " date:" + date[0] + " hrs:" + hrs + " mins:" + mins + " resDetails:" + resDetails);
            } else {
                logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:" + changeid + " returning: type:" + type + " content:" + content + " resDetails:" + resDetails);
            }

            // Only the REVIEW section with a set review time returns the extra date fields. Every
            // other case returns content, on and by alone.
            if (type != null && type.equals("REVIEW") && date != null) {
                out.print("{status :'success', content: '" + content + "',on: '" + resDetails.get(type + "_ON") + "',by: '" + contentEnteredBy + "',review_date: '" + date[0] + "',hours: '" + hrs + "',mins: '" + mins + "'}");
            } else {
                out.print("{status :'success', content: '" + content + "',on: '" + resDetails.get(type + "_ON") + "',by: '" + contentEnteredBy + "' }");
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status :'failure'}");
        }
    }

    /**
     * Accepts a multipart upload with Apache Commons FileUpload. The file is written under
     * Attachments/<TYPE>/<user>/ relative to the working directory and recorded with
     * AttachmentUtil. The reply is limitexceeded, success or failure.
     */
    public void addAttachmentInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            // These defaults apply when the form leaves out the CHANGEID or TYPE fields.
            String changeId = "1";
            String operation = "Change_IMPACTDESC";
            String userID = String.valueOf(userIDL);
            boolean isMultipart = true;
            // The configured limit is read as whole megabytes. A value of 5 gives 5 x 1024 x 1024
            // = 5242880 bytes, and with no setting the limit is 10485760 bytes.
            String maxMbSize = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
            long maxSize = 10 * 1024 * 1024;
            if (maxMbSize != null) {
                maxSize = Integer.parseInt(maxMbSize);
                maxSize = maxSize * 1024 * 1024;
            } else {
                maxMbSize = "10";
            }
            boolean limitExceeded = true;
            String fileName = null;
            String sizeInBytes = null;
            String filePath = null;
            if (isMultipart) {
                FileItemFactory factory = new DiskFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(factory);
                List items = upload.parseRequest(request);
                Iterator iter = items.iterator();
                String description = "";
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();

                    // Items are handled in the order they arrive. TYPE must come before the file
                    // part, or the file is written under the default folder, because operation is
                    // read at write time.
                    if (item.isFormField()) {

                        String name = item.getFieldName();
                        String value = item.getString("utf-8");

                        if (name.equals("CHANGEID")) {
                            changeId = value;
                        } else if (name.equals("TYPE")) {
                            // Slashes, backslashes and '..' become underscores, so a TYPE of ../x
                            // becomes __x and stays a single folder name.
                            operation = value.replaceAll("[\\\\/]|\\.\\.", "_");
                        } else if (name.equals("TITLE")) {
                            description = value;
                        }
                        logger.log(Level.FINE, "addAttachmentInfo() : Uploaded file details: input args: name:" + name + " value:" + value);
                    } else {
                        try {
                            String fieldName = item.getFieldName();
                            // File.getName strips path parts for the server's own separator. The
                            // extra check also cuts Windows-style paths, so C:\docs\a.txt gives
                            // a.txt on any server.
                            fileName = new File(item.getName()).getName();
                            if (fileName.indexOf("\\") >= 0) {
                                int idx = fileName.lastIndexOf("\\");
                                fileName = fileName.substring(idx + 1, fileName.length());
                            }
                            logger.log(Level.FINE, "addAttachmentInfo() : Uploaded file details : input args: fieldName:" + fieldName + " fileName:" + fileName + " size:" + sizeInBytes);
                            // Commas, quotes and ampersands become underscores. For example, R&D,
                            // 'v2'.doc becomes R_D_ _v2_.doc.
                            fileName = fileName.replaceAll(",", "_");
                            fileName = fileName.replaceAll("'", "_");
                            fileName = fileName.replaceAll("\"", "_");
                            fileName = fileName.replaceAll("&", "_");
                            sizeInBytes = item.getSize() + "";
                            String filSep = System.getProperty("file.separator");
                            long sizeOfFile = new Long(sizeInBytes).longValue();
                            // Only a file strictly smaller than the limit is written, so a file of
                            // exactly the limit counts as exceeded. mkdirs creates any missing
                            // folders of the path.
                            if (sizeOfFile < maxSize) {
                                limitExceeded = false;
                                filePath = "Attachments" + filSep + operation + filSep + userID + filSep;
                                File mkdir = new File(filePath);
                                mkdir.mkdirs();
                                File uploadedFile = new File(filePath + filSep + fileName);
                                item.write(uploadedFile);
                                logger.log(Level.FINE, "addAttachmentInfo() : Uploaded file details : input args: uploadedFile:" + uploadedFile);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
                }
                if (description.equals("")) {
                    description = "&nbsp;";
                }
                // limitExceeded becomes false once a file part fits. fileName and sizeInBytes are
                // overwritten by every file part, so the stored record describes the last file
                // part read.
                if (limitExceeded) {
                    out.print("{status :'limitexceeded'}");
                } else {
                    // userID comes from String.valueOf(userIDL). With no user it is 'null',
                    // parseLong throws, and the reply is failure.
                    AttachmentUtil.getInstance().addAttachments(fileName, sizeInBytes + "", operation, Long.valueOf(Long.parseLong(userID)), new Long(changeId), System.currentTimeMillis(), description);
                    out.print("{status:'success'}");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    /**
     * Saves one or more downtime windows for a change from parallel arrays of descriptions, start
     * times and end times, in a user transaction. It replies with the JSON the access layer
     * returns. Any failure prints failed and rolls back.
     */
    public void saveDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            LinkedHashMap innerMap = new LinkedHashMap();
            LinkedHashMap outerMap = new LinkedHashMap();
            String changeid = request.getParameter("changeid");
            String[] desc = request.getParameterValues("downtimedesc");
            String[] start = request.getParameterValues("StartTimeHid");
            String[] end = request.getParameterValues("EndTimeHid");
            if (desc != null) {
                logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:" + changeid + " desc:" + Arrays.asList(desc) + " start:" + Arrays.asList(start) + " end:" + Arrays.asList(end));
            } else {
                logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:" + changeid + " desc:" + desc + " start:" + start + " end:" + end);
            }
            // Entry i of each array belongs to the same window, so start and end need at least as
            // many entries as desc. A blank time is stored as 0 (unset); for example, start ''
            // with end 1700 gives start 0 and end 1700.
            for (int i = 0; i < desc.length; i++) {
                long sttime = new Long("0");
                long etime = new Long("0");
                if (!start[i].trim().equals("")) {
                    sttime = new Long(start[i]);
                } else {
                    start[i] = "-";
                }
                if (!end[i].trim().equals("")) {
                    etime = new Long(end[i]);
                } else {
                    end[i] = "-";
                }
                // outerMap is new for this request, so the lookup is always empty and each index
                // gets a fresh inner map, keyed by the index.
                innerMap = (LinkedHashMap) outerMap.get(i);
                if (innerMap == null) {
                    innerMap = new LinkedHashMap();
                }
                innerMap.put("changeid", changeid);
                innerMap.put("desc", desc[i]);
                innerMap.put("start", sttime);
                innerMap.put("end", etime);
                outerMap.put(i, innerMap);
            }
            JSONObject dtjson1 = cmAcc.saveDownTime(outerMap, changeid);
            logger.log(Level.FINE, "saveDownTimeInfo(): returning content:" + dtjson1);
            // length is the number of top-level keys in the returned JSON object.
            out.print("{status:'success', content: '" + dtjson1 + "', length:'" + dtjson1.length() + "'}");

            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failed'}");
            ServiceDeskUtil.rollback("Exception while rolling back transaction, save downtime");
        }
    }

    public void deleteDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            String changeid = request.getParameter("changeid");
            String dtid = request.getParameter("dtid");
            logger.log(Level.FINE, "deleteDownTimeInfo(): changeid:" + changeid + " downtimeid:" + dtid);
            // Deletion is done purely by the change and downtime ids in the request. Any exception
            // becomes a failed reply.
            cmAcc.deleteDownTime(changeid, dtid);
            out.print("{status:'success'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * Loads one downtime window for editing and replies with its description URL-encoded, its
     * start and end formatted for the current user, and the raw millisecond values.
     */
    public void editDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            logger.log(Level.FINE, "editDownTimeInfo(): ");
            String changeid = request.getParameter("changeid");
            String dtid = request.getParameter("dtid");
            logger.log(Level.FINE, "editDownTimeInfo(): input params: changeid:" + changeid + " downtimeid:" + dtid);
            Hashtable ht = cmAcc.getSingleDownTimeInfo(changeid, dtid);
            String desc = ht.get("desc").toString();

            desc = URLEncoder.encode(desc, "UTF-8");
            desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");

            Long startL = new Long("0");
            Long endL = new Long("0");
            String start = "";
            new SDResourceBundle(request);
            // A stored 0 means the time is unset. It is returned as an empty display string with a
            // raw value of 0 and is not formatted.
            if (!ht.get("start").toString().equals("0")) {
                start = cmUtil.getTimeAsString(userIDL, (Long) ht.get("start"));
                startL = (Long) ht.get("start");
            }
            String end = "";
            if (!ht.get("end").toString().equals("0")) {
                end = cmUtil.getTimeAsString(userIDL, (Long) ht.get("end"));
                endL = (Long) ht.get("end");
            }
            logger.log(Level.FINE, "editDownTimeInfo(): changeid:" + changeid + " returing:" + desc + " start:" + start + " end:" + end);

            out.print("{status:'success', desc: '" + desc + "',start:'" + start + "',end:'" + end + "',startL:'" + startL + "',endL:'" + endL + "'}");

        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * Saves the edited window with the raw start and end strings first. It then replaces blanks
     * with the localised N/A text and formats the remaining values, read as milliseconds, for
     * display in the reply.
     */
    public void updateDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            String changeid = request.getParameter("changeid");
            String dtid = request.getParameter("dtid");
            String desc = request.getParameter("desc");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            SDResourceBundle bnd = new SDResourceBundle(request);
            logger.log(Level.FINE, "updateDownTimeInfo(): input params: changeid:" + changeid + " downtimeid:" + dtid + " desc:" + desc + " start:" + start + " end:" + end);

            cmAcc.updateSingleDownTimeInfo(changeid, dtid, desc, start, end);
            String naStr = bnd.getString("sdp.common.na");
            if (start == null || start.trim().equals("")) {
                start = naStr;
            }
            if (end == null || end.trim().equals("")) {
                end = naStr;
            }

            // Only values other than N/A are parsed, because the N/A text is not a number.
            if (!start.equals(naStr)) {
                start = cmUtil.getTimeAsString(userIDL, new Long(start).longValue());
            }
            if (!end.equals(naStr)) {
                end = cmUtil.getTimeAsString(userIDL, new Long(end).longValue());
            }

            desc = URLEncoder.encode(desc, "UTF-8");
            desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
            logger.log(Level.FINE, "updateDownTimeInfo(): returning: changeid:" + changeid + " desc:" + desc + " start:" + start + " end:" + end);

            out.print("{status:'success', desc: '" + desc + "',start:'" + start + "',end:'" + end + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * The attachment sub-module is 'Change_' plus the operation, so IMPACTDESC gives
     * Change_IMPACTDESC, the same form as addAttachmentInfo's default TYPE.
     */
    public void deleteAnalysisAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            String changeid = request.getParameter("changeid");
            String attid = request.getParameter("attid");
            String operation = request.getParameter("operation");
            String subModule = "Change_" + operation;
            String attName = request.getParameter("attname");
            logger.log(Level.FINE, "deleteAnalysisAttachment(): input params: changeid:" + changeid + " attid:" + attid);
            cmAcc.deleteAnalysisAttachment(attid, changeid, subModule, attName);
            out.print("{status:'success'}");
        } catch (Exception e1) {
            e1.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * Removes an approver from a change only when the current user has edit permission on the
     * Approval stage and both ids are present. On success the approver's non-login keys for that
     * change are deleted as well. Every other path, including exceptions, replies failed.
     */
    public void deleteApprover(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try {
            String changeId = request.getParameter("changeid");
            String apprvrId = request.getParameter("userid");
            logger.log(Level.INFO, "deletApprover(): ChangeID: " + changeId + "  approver ID: " + apprvrId);
            // userIDL.toString() throws when no user was resolved, and that lands in the catch
            // with a failed reply.
            if (cmAcc.isUserHasSpecificPermission(null, changeId, cmAcc.getStageId("Approval").toString(), userIDL.toString(), "edit")) {
                if (changeId != null && !changeId.equals("") && apprvrId != null && !apprvrId.equals("")) {
                    if (cmAcc.deleteApproverInfo(new Long(changeId), new Long(apprvrId), userIDL)) {
                        ArrayList<Long> delList = new ArrayList<Long>();
                        delList.add(new Long(apprvrId));
                        // Only the single removed approver is passed, so the keys of other
                        // approvers on the change stay.
                        cmUtil.deleteNonLoginKeys(new Long(changeId), delList);
                        out.print("{status:'success'}");
                    } else {
                        out.print("{status:'failed'}");
                    }
                } else {
                    out.print("{status:'failed'}");
                }
            } else {
                logger.log(Level.SEVERE, "deletApprover(): ChangeID : " + changeId + " Approver ID : " + apprvrId + " - Permission Denied ");
                out.print("{status:'failed'}");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * Records an approve or reject decision through ApprovalUtil, which reads its inputs from the
     * request itself. The permission check passes the KEY parameter as the non-login key, together
     * with the Approval stage and the current user.
     */
    public void recommendOrRejectChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        String changeId = request.getParameter("ITEMID");
        String nonLoginKey = request.getParameter("KEY");
        logger.log(Level.FINE, "recommendOrRejectchange(): input params: changeId:" + changeId + " userId:" + userIDL);
        try {
            if (cmAcc.isUserHasSpecificPermission(nonLoginKey, changeId, cmAcc.getStageId("Approval").toString(), userIDL.toString(), "edit") == false) {
                logger.log(Level.SEVERE, "ECODE-004:RecommendChange:User does not have sufficient permission");
                out.print("{status:'failed'}");
            } else {
                if (changeId != null && !changeId.equals("") && userIDL != null && !userIDL.equals("")) {
                    if (ApprovalUtil.getInstance().updateApprovalDetails(request, "Change")) {
                        logger.log(Level.FINE, "recommendOrRejectchange(): approval operation success for user " + userIDL);
                        out.print("{status:'success'}");
                    } else {
                        logger.log(Level.FINE, "recommendOrRejectchange(): approval operation failed for user " + userIDL);
                        out.print("{status:'failed'}");
                    }
                } else {
                    logger.log(Level.FINE, "recommendOrRejectchange(): approval operation failed for user " + userIDL);
                    out.print("{status:'failed'}");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            out.print("{status:'failed'}");
        }
    }

    /**
     * Saves a single edited downtime time field and replies with the new value formatted for the
     * current user. A blank modifiedDate is stored as 0.
     */
    private void downTimeSpotEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        new SDResourceBundle(request);
        try {
            // Both ids are parsed at once, so a missing or non-numeric id fails before anything is
            // saved.
            Long changeId = new Long(request.getParameter("changeId"));
            Long dtId = new Long(request.getParameter("dtId"));
            String newDate = request.getParameter("modifiedDate");
            Long modifiedDate = new Long(0L);
            if (!newDate.trim().equals("")) {
                modifiedDate = new Long(newDate);
            }
            String field = request.getParameter("field");
            logger.log(Level.FINE, "downTimeSpotEdit(): input args: changeId:" + changeId + " dtId:" + dtId + " modifiedDate" + modifiedDate + " field" + field);
            cmAcc.saveDTSpotEdit(changeId, dtId, modifiedDate, field);
            String dispVal = cmUtil.getTimeAsString(userIDL, modifiedDate);
            logger.log(Level.FINE, "downTimeSpotEdit(): returing vals: dispVal" + dispVal);
            out.print("{status:'success',dispVal:'" + dispVal + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    /**
     * Saves the closure code, comments and inline images of a change. It then reads the closure
     * back and replies with the code, closure name, comments, closing time, closer and the
     * change's asset string. Values are URL-encoded where they may hold free text.
     */
    public void saveChangeClosureInfo(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PrintWriter out = response.getWriter();
        try {
            String changeid = request.getParameter("changeid");
            String comments = request.getParameter("comments");
            Long closureCode = Long.parseLong(request.getParameter("closeCode"));
            String authKey = request.getParameter("KEY");
            String[] images = request.getParameterValues("inlineimages");
            // The same comma-split rule as in saveChangeAnalysisInfo: a single joined first value
            // becomes one name per element.
            if (images != null && request.getParameterValues("inlineimages")[0].toString().contains(",")) {
                images = request.getParameterValues("inlineimages")[0].toString().split(",");
            }
            String mode = request.getParameter("mode");
            String path = request.getParameter("path");
            if (images != null) {
                logger.log(Level.FINE, "saveChangeClosueInfo() : input args: changeid:" + changeid + " comments:" + comments + " closureCode:" + closureCode + " userId:" + userIDL + " mode:" + mode + " path:" + path + " images:" + Arrays.asList(images));
            } else {
                logger.log(Level.FINE, "saveChangeClosueInfo() : input args: changeid:" + changeid + " comments:" + comments + " closureCode:" + closureCode + " userId:" + userIDL + " mode:" + mode + " path:" + path + " images:" + images);
            }
            cmAcc.saveChangeClosureDtls(Long.parseLong(changeid), closureCode, comments, userIDL, authKey, images, mode, path);
            HashMap clsDetails = cmAcc.getChangeClosureDtls(Long.parseLong(changeid), userIDL);
            String on = cmUtil.getTimeAsString(userIDL, (Long) clsDetails.get("CLOSED_ON"));
            response.setContentType("text/html");
            // Without stored comments the reply reuses the raw comments parameter, which is not
            // encoded.
            if (clsDetails.get("COMMENTS") != null) {
                comments = URLEncoder.encode((String) clsDetails.get("COMMENTS"), "UTF-8");
                comments = StringUtil.getInstance().replaceSomeString(comments, "+", "%20");
            }

            String clsName = clsDetails.get("NAME").toString();
            clsName = URLEncoder.encode(clsName, "UTF-8");
            clsName = StringUtil.getInstance().replaceSomeString(clsName, "+", "%20");
            String closedBy = (String) clsDetails.get("CLOSED_BY");
            closedBy = URLEncoder.encode(closedBy, "UTF-8");
            closedBy = StringUtil.getInstance().replaceSomeString(closedBy, "+", "%20");
            // The asset string from getChangeAssets is passed through unchanged in the wsId field.
            String wsId = ProblemAndChangeUtil.getInstance().getChangeAssets(new Long(changeid));
            logger.log(Level.FINE, "saveChangeClosueInfo() : returning closecode:" + closureCode + " clName:" + clsName + " comments:" + comments + " on:" + on + " by:" + clsDetails.get("CLOSED_BY") + " wsId:" + wsId);
            out.print("{status :'success', closecode: '" + closureCode + "',name:'" + clsName + "', comments: '" + comments + "', on:'" + on + "', by:'" + closedBy + "',wsId:'" + wsId + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status: 'failure'}");
        }
    }

    /**
     * Returns the stored closure code, comments, closing time and closer for the edit form. On an
     * exception it only logs, so the reply body stays empty.
     */
    public void editChangeClosureInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String changeid = request.getParameter("changeid");
            HashMap clsDetails = cmAcc.getChangeClosureDtls(Long.parseLong(changeid), userIDL);
            PrintWriter out = response.getWriter();
            String comments = "";
            if (clsDetails.get("COMMENTS") != null) {
                comments = URLEncoder.encode((String) clsDetails.get("COMMENTS"), "UTF-8");
            }
            Long closureCode = (Long) clsDetails.get("ID");
            comments = StringUtil.getInstance().replaceSomeString(comments, "+", "%20");
            logger.log(Level.FINE, " editChangeClosureInfo() returing: closecode:" + closureCode + " comments:" + comments + " on:" + clsDetails.get("CLOSED_ON") + " by:" + clsDetails.get("CLOSED_BY"));
            // CLOSED_ON and CLOSED_BY go out as stored, without user-time formatting or
            // URL-encoding.
            out.print("{status :'success', closecode:'" + closureCode + "',comments: '" + comments + "',on: '" + clsDetails.get("CLOSED_ON") + "',by: '" + clsDetails.get("CLOSED_BY") + "' }");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the client which closure panels to toggle. With a stored closure it hides the details
     * panel and passes the encoded comments; without one it hides the content panel. The CLOSE
     * hidden panel is named to be shown in both cases.
     */
    private void enterClosureDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        String changeId = request.getParameter("changeid");
        HashMap mp = cmAcc.getChangeClosureDtls(new Long(changeId), userIDL);
        String toBeHidden = "";
        String toBeShown = "hiddendiv_CLOSE";
        String value = "";
        if (mp != null && mp.size() > 0) {
            if (mp.get("COMMENTS") != null) {
                value = URLEncoder.encode((String) mp.get("COMMENTS"), "UTF-8");
            }
            toBeHidden = "detailsdiv_CLOSE";
        } else {
            toBeHidden = "detailswithcontent_CLOSE";
        }
        PrintWriter out = response.getWriter();
        logger.log(Level.FINE, "enterClosureDetails() input args:changeId" + changeId + " data: mp:" + mp + " returning toBeHidden:" + toBeHidden + " toBeShown:" + toBeShown + " value:" + value);
        out.print("{status: 'success',toBeHidden: '" + toBeHidden + "',toBeShown:'" + toBeShown + "',value:'" + value + "'}");
        out.close();
    }

    /**
     * Returns name, description and deleted flag of one row from the admin list table named by
     * tableName. Workflow and role tables get extra fields. Any exception replies failure.
     */
    private void getInfoForCommonList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            String id = request.getParameter("commonid");
            String tableName = request.getParameter("tableName");
            Row row = cmAcc.getInfoForCommonList(id, tableName);
            String nameVal = row.get("NAME").toString();
            // Roles and stage definitions show their DISPLAYNAME. Other tables show NAME.
            if (tableName.equals("ChangeRoles") || tableName.equals("Change_StageDefinition")) {
                nameVal = row.get("DISPLAYNAME").toString();
            }
            nameVal = URLEncoder.encode(nameVal, "UTF-8");
            nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");
            String descVal = row.get("DESCRIPTION").toString();
            descVal = URLEncoder.encode(descVal, "UTF-8");
            descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");
            Boolean isDeleted = (Boolean) row.get("ISDELETED");
            logger.log(Level.FINE, "getInfoForCommonList(): id:" + id + " tableName:" + tableName);
            // Workflows add emergency and default flags, the default workflow's name and message,
            // and the workflow's attachment if it has one.
            if (tableName != null && tableName.equals("ChangeWF_Definition")) {
                Boolean isEmergency = (Boolean) row.get("ISEMERGENCY");
                Boolean isDefault = (Boolean) row.get("ISDEFAULT");
                String defWF = cmAcc.getDefaultWFName();
                String defaultmsg = bnd.getString("sdp.admin.change.listview.default.msg", new Object[]{defWF});
                defaultmsg = URLEncoder.encode(defaultmsg, "UTF-8");
                defaultmsg = StringUtil.getInstance().replaceSomeString(defaultmsg, "+", "%20");

                defWF = URLEncoder.encode(defWF, "UTF-8");
                defWF = StringUtil.getInstance().replaceSomeString(defWF, "+", "%20");
                Map attmap = cmAcc.getChangeWFAttachmentMap();
                String attName = null;
                HashMap attDet = (HashMap) attmap.get(new Long(id));
                Long attId = null;
                String attKey = null;
                // An empty attachment map leaves the three attachment values null, and they print
                // as the text 'null' in the reply.
                if (!attDet.isEmpty()) {
                    attName = attDet.get("attname").toString();
                    attId = (Long) attDet.get("attid");
                    attKey = (String) attDet.get("key");
                }
                logger.log(Level.FINE, "getInfoForCommonList() For WF: returning values: defWF:" + defWF + " id" + id + " nameVal:" + nameVal + " descVal:" + descVal + " isemergency:" + isEmergency + " isdefault:" + isDefault + " isDeleted:" + isDeleted + " defaultmsg: " + defaultmsg + " attName:" + attName + " attId:" + attId + " attKey:" + attKey);
                out.print("{status: 'success', defWF: '" + defWF + "', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "', isemergency: '" + isEmergency + "',isdefault: '" + isDefault + "',isdeleted:'" + isDeleted + "',defaultmsg:'" + defaultmsg + "',attName:'" + attName + "',attId:'" + attId + "',attKey:'" + attKey + "' }");
            } else if (tableName != null && tableName.equals("ChangeRoles")) {
                String userType = row.get("USERTYPE").toString();
                String internalName = row.get("NAME").toString();
                internalName = URLEncoder.encode(internalName, "UTF-8");
                internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");
                JSONObject permissionModel = cmAcc.getPermissionEnabledForRoles(id);
                logger.log(Level.FINE, "getInfoForCommonList() For ChangeRoles: returning values: id:" + id + " name:" + nameVal + " desc:" + descVal + " permissionmodel:" + permissionModel + " isdeleted:" + isDeleted + "' usertype:" + userType + " internalName:" + internalName);
                out.print("{status: 'success', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "', permissionmodel: '" + permissionModel + "',isdeleted:'" + isDeleted + "',usertype:'" + userType + "',internalName:'" + internalName + "' }");
            } else {
                logger.log(Level.FINE, "getInfoForCommonList() For other case: returning values: id:" + id + " nameVal:" + nameVal + " desc:" + descVal + " isdeleted:" + isDeleted);
                out.print("{status: 'success', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "',isdeleted:'" + isDeleted + "' }");
            }

        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
        out.close();
    }

    /**
     * Replies with the display name of the stage in the first part of val plus the status-to-roles
     * model. For example, val=3,7 looks up stage 3. A stage id missing from the map throws, so no
     * reply is written.
     */
    private void updateRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        String stagestatus = request.getParameter("val");
        logger.log(Level.FINE, "updateRoles() input args: stagestatus:" + stagestatus);
        String[] st = stagestatus.split(",");
        TreeMap stagedetails = cmAcc.getStageDetails();
        String stageName = stagedetails.get(Long.parseLong(st[0])).toString();
        stageName = URLEncoder.encode(stageName, "UTF-8");
        stageName = StringUtil.getInstance().replaceSomeString(stageName, "+", "%20");
        PrintWriter out = response.getWriter();
        JSONObject statustorolesmodel = cmAcc.getStatusToRolesModel();
        logger.log(Level.FINE, "updateRoles() stageDetails:" + stagedetails + " stageName:" + stageName + " statusrolesmodel:" + statustorolesmodel);
        out.print("{status: 'success',stagename: '" + stageName + "', statustorolesmodel: '" + statustorolesmodel + "'}");
        out.close();
    }

    /**
     * Returns the transition set for one status in a workflow: action name, next stage and status,
     * and the statuses whose notifications fire. An optional stage narrows the lookup.
     */
    private void getWFStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Long statusid = Long.parseLong(request.getParameter("statusid"));
        Long stageid = null;
        // A missing stageid or the text 'null' leaves it null for the lookup.
        if (request.getParameter("stageid") != null && !request.getParameter("stageid").equals("null")) {
            stageid = Long.parseLong(request.getParameter("stageid"));
        }
        Long wfid = Long.parseLong(request.getParameter("wfid"));
        logger.log(Level.FINE, "getWFStatusInfo() input args: statusid: " + statusid + " stageid:" + stageid + " wfid:" + wfid);
        TreeMap detailsMap = cmAcc.getWorkflowConfigurationDetails(wfid, stageid, false);
        TreeMap detailstable = (TreeMap) detailsMap.get(statusid);
        String actionname = "";
        String notify_current = "";
        // These defaults go out when the workflow defines no next step for the status: stage
        // Submission, status Requested and ids 0.
        String nextstagename = "Submission";
        Long nextstageid = new Long("0");
        String nextstatusname = "Requested";
        Long nextstatusid = new Long("0");
        String notify_next = "";
        String notify_currentstatusid = "";
        String notify_nextstatusid = "";
        if (detailstable.get("actionname") != null) {
            actionname = (String) detailstable.get("actionname");
            actionname = URLEncoder.encode(actionname, "UTF-8");
            actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
        }
        if (detailstable.get("nextstatusname") != null) {
            nextstatusname = (String) detailstable.get("nextstatusname");
            nextstatusname = URLEncoder.encode(nextstatusname, "UTF-8");
            nextstatusname = StringUtil.getInstance().replaceSomeString(nextstatusname, "+", "%20");
        }
        if (detailstable.get("nextstatusid") != null) {
            nextstatusid = (Long) detailstable.get("nextstatusid");
        }
        if (detailstable.get("nextstagename") != null) {
            nextstagename = (String) detailstable.get("nextstagename");
            nextstagename = URLEncoder.encode(nextstagename);
            nextstagename = StringUtil.getInstance().replaceSomeString(nextstagename, "+", "%20");
        }
        if (detailstable.get("nextstageid") != null) {
            nextstageid = (Long) detailstable.get("nextstageid");
        }
        if (detailstable.get("notify_currentstatusname") != null) {
            notify_current = (String) detailstable.get("notify_currentstatusname");
            notify_current = URLEncoder.encode(notify_current);
            notify_current = StringUtil.getInstance().replaceSomeString(notify_current, "+", "%20");
        }
        if (detailstable.get("notify_nextstatusname") != null) {
            notify_next = (String) detailstable.get("notify_nextstatusname");
            notify_next = URLEncoder.encode(notify_next);
            notify_next = StringUtil.getInstance().replaceSomeString(notify_next, "+", "%20");
        }
        if (detailstable.get("notify_currentstatusid") != null) {
            notify_currentstatusid = detailstable.get("notify_currentstatusid").toString();
        }
        if (detailstable.get("notify_nextstatusid") != null) {
            notify_nextstatusid = detailstable.get("notify_nextstatusid").toString();
        }
        JSONObject statustorolesmodel = cmAcc.getStatusToRolesModel();
        logger.log(Level.FINE, " getWFStatusInfo() actionname: " + actionname + " nextstagename:" + nextstagename + " nextstatusname: '" + nextstatusname + " nextstatusid:" + nextstatusid + " nextstageid:" + nextstageid + " notify_current:" + notify_current + " notify_next:" + notify_next + " notify_currentid:" + notify_currentstatusid + " notify_nextid:" + notify_nextstatusid + " statustorolesmodel:" + statustorolesmodel);
        out.print("{status: 'success', actionname: '" + actionname + "', nextstagename: '" + nextstagename + "',nextstatusname: '" + nextstatusname + "',nextstatusid: '" + nextstatusid + "', nextstageid: '" + nextstageid + "',notify_current: '" + notify_current + "', notify_next: '" + notify_next + "' ,notify_currentid: '" + notify_currentstatusid + "' ,notify_nextid: '" + notify_nextstatusid + "', statustorolesmodel: '" + statustorolesmodel + "'}");
        out.close();
    }

    /**
     * Stores the next stage and status of one workflow status, taken from stagestatus as
     * 'stageId,statusId'. The reply carries both display names, looked up by id before the save.
     */
    private void saveWFStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        String wfid = request.getParameter("wfid");
        String statusid = request.getParameter("statusid");
        String stagestatus = request.getParameter("stagestatus");
        String notify_current = request.getParameter("notify_current");
        String notify_next = request.getParameter("notify_next");
        String[] st = stagestatus.split(",");
        logger.log(Level.FINE, "saveWFStatusInfo() input args: wfid:" + wfid + " statusid:" + statusid + " stagestatus:" + stagestatus + " notify_current:" + notify_current + " notify_next:" + notify_next);
        // For example, stagestatus=3,7 looks up display names for stage 3 and status 7. A name
        // that is not found stays null and prints as 'null'.
        Criteria stagecri = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), st[0], QueryConstants.EQUAL);
        String nextstage = (String) DBUtilities.getInstance().getResultObject("Change_StageDefinition", stagecri, "DISPLAYNAME");
        if (nextstage != null) {
            nextstage = URLEncoder.encode(nextstage, "UTF-8");
            nextstage = StringUtil.getInstance().replaceSomeString(nextstage, "+", "%20");
        }

        Criteria statuscri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), st[1], QueryConstants.EQUAL);
        String nextstatus = (String) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", statuscri, "STATUSDISPLAYNAME");
        if (nextstatus != null) {
            nextstatus = URLEncoder.encode(nextstatus, "UTF-8");
            nextstatus = StringUtil.getInstance().replaceSomeString(nextstatus, "+", "%20");
        }
        Boolean status = false;
        status = cmAcc.saveWFStatusDetails(wfid, statusid, st[0], st[1], notify_current, notify_next);
        logger.log(Level.FINE, "saveWFStatusInfo()  returning values nextstage:" + nextstage + " nextstatus:" + nextstatus);
        if (status) {
            out.print("{status: 'success',nextstage: '" + nextstage + "',nextstatus: '" + nextstatus + "'}");
        } else {
            out.print("{status :'failure'}");
        }
        out.close();
    }

    /**
     * Returns the settings of one status, found under the key 'stageId_statusId' (stage 3, status
     * 7 gives 3_7), with its notification template subject and text when a template id is set.
     */
    private void getStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        String statusid = request.getParameter("statusid");
        String stageid = request.getParameter("stageid");
        String id = stageid + "_" + statusid;
        logger.log(Level.FINE, "getStatusInfo() input args: statusid:" + statusid + " stageid:" + stageid);
        TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
        TreeMap statusdetails = (TreeMap) detailsMap.get(id);
        // The map stays empty when no template is linked, so subject and notify_desc stay empty
        // strings.
        ReadOnlyMap<String, String> notifyMap = new ReadOnlyMap();
        if (statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "") {
            long notifyId = new Long(statusdetails.get("notifyid").toString());
            notifyMap = cmAcc.getNotificationTemplateInfo(notifyId);
            logger.log(Level.FINE, "getStatusInfo() notifyMap for notifid:" + notifyId + " -notifyMap:" + notifyMap);
        }
        String statusname = "";
        String actionname = "";
        String description = "";
        String notify_id = "";
        String notify_name = "";
        String subject = "";
        String notify_desc = "";
        String isprominent = statusdetails.get("isprominent").toString();
        String isdeleted = statusdetails.get("isdeleted").toString();
        if (statusdetails.get("actionname") != null) {
            actionname = (String) statusdetails.get("actionname");
            actionname = URLEncoder.encode(actionname, "UTF-8");
            actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
        }
        if (statusdetails.get("currentstatusdispname") != null) {
            statusname = (String) statusdetails.get("currentstatusdispname");
            statusname = URLEncoder.encode(statusname, "UTF-8");
            statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20");
        }
        if (statusdetails.get("description") != null) {
            description = (String) statusdetails.get("description");
            description = URLEncoder.encode(description, "UTF-8");
            description = StringUtil.getInstance().replaceSomeString(description, "+", "%20");
        }
        if (statusdetails.get("notify_currentstatusid") != null && statusdetails.get("notify_currentstatusid") != "-") {
            notify_id = statusdetails.get("notify_currentstatusid").toString();
        }
        if (statusdetails.get("notify_currentstatusname") != null) {
            notify_name = (String) statusdetails.get("notify_currentstatusname");
            notify_name = URLEncoder.encode(notify_name, "UTF-8");
            notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
        }
        if (notifyMap.get("subject") != null) {
            subject = (String) notifyMap.get("subject");
            subject = URLEncoder.encode(subject, "UTF-8");
            subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
        }
        if (notifyMap.get("desc") != null) {
            notify_desc = (String) notifyMap.get("desc");
            notify_desc = URLEncoder.encode(notify_desc, "UTF-8");
            notify_desc = StringUtil.getInstance().replaceSomeString(notify_desc, "+", "%20");
        }
        logger.log(Level.FINE, "getStatusInfo() return vals: actionname:" + actionname + " statusname:" + statusname + " description:" + description + " notify_id:" + notify_id + " notify_name:" + notify_name + " subject:" + subject + " notify_desc:" + notify_desc + " isprominent:" + isprominent + " isdeleted:" + isdeleted);
        out.print("{status: 'success', actionname: '" + actionname + "', statusname: '" + statusname + "', description: '" + description + "',notify_id: '" + notify_id + "', notify_name: '" + notify_name + "',subject: '" + subject + "',notify_desc: '" + notify_desc + "', isprominent: '" + isprominent + "',isdeleted:'" + isdeleted + "'}");
        out.close();
    }

    /**
     * Saves an edited status with its action, description, notification targets and template, then
     * replies with encoded values and a success message. A DataAccessException is reported as
     * alreadyexists.
     */
    private void saveStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            String mode = request.getParameter("mode");
            String statusid = request.getParameter("statusid");
            String stageid = request.getParameter("stageid");
            String statusname = request.getParameter("statusname");
            String actionname = null;
            if (request.getParameter("actionname") != null && !request.getParameter("actionname").trim().equals("")) {
                actionname = request.getParameter("actionname");
            }
            String description = " ";
            if (request.getParameter("description") != null && !request.getParameter("description").equals("")) {
                description = request.getParameter("description");
            }
            String notify_name = " ";
            // Blank description and notify_name become a single space. Selected names lose their
            // ', None' entries, so 'Requester, None, Technician' becomes 'Requester, Technician'.
            if (request.getParameter("notify_name") != null && !request.getParameter("notify_name").equals("")) {
                notify_name = request.getParameter("notify_name");
                // drop ", None" entries from the selected names
                notify_name = notify_name.replaceAll(", None", "");
            }
            String notify_to = request.getParameter("notify_id");
            String subject = request.getParameter("subject");
            String message = request.getParameter("message");
            // The template text is cleaned by the helper, and &quot; entities are turned back into
            // quotes before storing.
            message = StringUtil.removeJunkInNotification(message);
            message = message.replace("&quot;", "\"");
            Boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
            logger.log(Level.FINE, "saveStatusInfo() input args: mode:" + mode + " statusid:" + statusid + " stageid:" + stageid + " statusname:" + statusname + " actionname:" + actionname + " description:" + description + " notifyname:" + notify_name + " notify_to:" + notify_to + " subject:" + subject + " message:" + message + " isdeleted:" + isdeleted);
            Long contentid = null;
            // Only mode 'edit' writes. Any other mode leaves contentid null but still replies
            // success.
            if (mode.equals("edit")) {
                contentid = cmAcc.updateStatusInfo(stageid, statusid, statusname, actionname, description, subject, message, notify_to, isdeleted);
            }
            String succMsg = bnd.getString("sdp.admin.change.statusupdated.successmsg", new Object[]{statusname});
            succMsg = URLEncoder.encode(succMsg, "UTF-8");
            succMsg = StringUtil.getInstance().replaceSomeString(succMsg, "+", "%20");
            statusname = URLEncoder.encode(statusname, "UTF-8");
            statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20");
            if (actionname != null) {
                actionname = URLEncoder.encode(actionname, "UTF-8");
                actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
            }
            description = URLEncoder.encode(description, "UTF-8");
            description = StringUtil.getInstance().replaceSomeString(description, "+", "%20");
            notify_name = URLEncoder.encode(notify_name, "UTF-8");
            notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
            // A lone 'None' passes URL-encoding unchanged and is shown as '-'.
            if (notify_name.equals("None")) {
                notify_name = "-";
            }
            // The status is read back to report its prominent flag. Requested is always reported
            // as prominent.
            String id = stageid + "_" + statusid;
            TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
            TreeMap statusdetails = (TreeMap) detailsMap.get(id);
            String isprominent = statusdetails.get("isprominent").toString();
            String currentStatusName = statusdetails.get("currentstatusname").toString();
            if (currentStatusName.equals("Requested")) {
                isprominent = "true";
            }
            logger.log(Level.FINE, "saveStatusInfo() return vals: statusname: '" + statusname + " actionname:" + actionname + " desc:" + description + " notify_name:" + notify_name + " contentid:" + contentid + " isdeleted:" + isdeleted + " isprominent" + isprominent + " successMsg:" + succMsg);
            out.print("{status: 'success',statusname: '" + statusname + "',actionname: '" + actionname + "',desc:'" + description + "',notify_name:'" + notify_name + "',contentid:'" + contentid + "',isdeleted:'" + isdeleted + "',isprominent:'" + isprominent + "',successMsg:'" + succMsg + "'}");
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            out.print("{status:'alreadyexists'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status :'failure'}");
        }
        out.close();
    }

    /**
     * Returns the default notification template's subject and message, each URL-encoded.
     */
    private void getDefaultStatus_TemplateInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {

            ReadOnlyMap<String, String> defaultTemplate = cmAcc.getDefaultTemplateContent();
            String subject = (String) defaultTemplate.get("subject").toString();
            subject = URLEncoder.encode(subject, "UTF-8");
            subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
            String message = (String) defaultTemplate.get("message").toString();
            message = URLEncoder.encode(message, "UTF-8");
            message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
            logger.log(Level.FINE, "getDefaultStatus_TemplateInfo() returning vals: subject:" + subject + " message:" + message);
            out.print("{status: 'success', subject: '" + subject + "',message: '" + message + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    /**
     * Returns a status's template subject, text and prominent flag. Without a linked template id
     * it asks for template 0.
     */
    private void getStatus_TemplateInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
            String statusid = request.getParameter("statusid");
            String stageid = request.getParameter("stageid");
            String name = request.getParameter("statusname");
            logger.log(Level.FINE, "getStatus_TemplateInfo() - stageid:" + stageid + " name:" + name);
            String id = stageid + "_" + statusid;
            TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
            TreeMap statusdetails = (TreeMap) detailsMap.get(id);
            long notifyId = new Long("0");
            if (statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "") {
                notifyId = new Long(statusdetails.get("notifyid").toString());
            }
            ReadOnlyMap<String, String> templateContent = cmAcc.getNotificationTemplateInfo(notifyId);
            logger.log(Level.FINE, "getStatus_TemplateInfo() data variables: detailsMap:" + detailsMap + " statusdetails:" + statusdetails);
            String subject = (String) templateContent.get("subject").toString();
            subject = URLEncoder.encode(subject, "UTF-8");
            subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
            String message = (String) templateContent.get("desc").toString();
            message = URLEncoder.encode(message, "UTF-8");
            message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
            String isprominent = statusdetails.get("isprominent").toString();
            logger.log(Level.FINE, "getStatus_TemplateInfo() returning vals: subject:" + subject + " message:" + message + " isprominent:" + isprominent);
            out.print("{status: 'success', subject: '" + subject + "',message: '" + message + "',isprominent: '" + isprominent + "'}");

        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    /**
     * Saves the subject and message of a status's template. The reply carries the new content id
     * and a localised success message, or a localised error message on failure.
     */
    private void saveStatus_TemplateInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            String statusid = request.getParameter("statusid");
            String stageid = request.getParameter("stageid");
            String subject = request.getParameter("subject");
            String name = request.getParameter("name");
            String message = request.getParameter("message");
            logger.log(Level.FINE, "saveStatus_TemplateInfo() input args: stageid:" + stageid + "statusid:" + statusid + " subject:" + subject + " name:" + name + " message:" + message);
            Long contentid = cmAcc.updateStatus_TemplateInfo(stageid, statusid, subject, message);
            String succMsg = bnd.getString("sdp.change.commonlistview.successmsg.edit", new Object[]{name});
            succMsg = URLEncoder.encode(succMsg, "UTF-8");
            succMsg = StringUtil.getInstance().replaceSomeString(succMsg, "+", "%20");
            logger.log(Level.FINE, "saveStatus_TemplateInfo() retrun vals contentid:" + contentid + " successMsg:" + succMsg);
            out.print("{status: 'success',contentid:'" + contentid + "',successMsg:'" + succMsg + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            String msg = bnd.getString("sdp.change.commonlistview.errormsg.edit");
            msg = URLEncoder.encode(msg, "UTF-8");
            msg = StringUtil.getInstance().replaceSomeString(msg, "+", "%20");
            out.print("{status :'failure',failedMsg:'" + msg + "'}");
        }
        out.close();
    }

    /**
     * Copies a workflow under a new name, description and emergency flag, and replies with the
     * copy's id. A DataAccessException is reported as duplicate.
     */
    private void saveAsWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
            String wfId = request.getParameter("wfID");
            String wfname = request.getParameter("wfname");
            String desc = request.getParameter("desc");
            Boolean isemergency = Boolean.valueOf(request.getParameter("isemergency"));
            logger.log(Level.FINE, "saveAsWorkflow() input args : wfId:" + wfId + " wfname:" + wfname + " desc:" + desc + " isemergency:" + isemergency);
            String dupId = cmAcc.duplicateWorkflow(wfId, wfname, desc, isemergency);
            logger.log(Level.FINE, "saveAsWorkflow() returning dupId:" + dupId);
            out.print("{status: 'success',dupid:'" + dupId + "'}");
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            out.print("{status: 'duplicate'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status: 'failure'}");
        }
        out.close();

    }

    /**
     * Maps each old status id to the new stage-status the form picked, from parameter
     * stageStatusDisplayID_<id>; id 4 reads stageStatusDisplayID_4. The mapping is saved and then
     * used to migrate changes to the new statuses.
     */
    private void saveMigrateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        LinkedHashMap newStatusMap = new LinkedHashMap();
        try {
            LinkedHashMap statusMap = cmAcc.getOldStatusDetails();
            logger.log(Level.FINE, "saveMigrateStatus(): data: statusMap:" + statusMap);
            Set stSet = statusMap.keySet();
            Iterator itr = stSet.iterator();
            while (itr.hasNext()) {
                Long oldId = (Long) itr.next();
                // A status with no matching parameter maps to null.
                newStatusMap.put(oldId, request.getParameter("stageStatusDisplayID_" + oldId));
            }
            logger.log(Level.FINE, "saveMigrateStatus(): to save and migrate: newStatusMap:" + newStatusMap);
            cmAcc.saveMigrateStatus(newStatusMap);
            ChangeAdminUtil.getInstance().migratetoNewStatus(newStatusMap);
            out.print("{status: 'success'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status: 'failed'}");
        }
        out.close();

    }

    /**
     * Creates a new status in the given stage for the migration screen. It replies with the new
     * status id and the stage's display name. A DataAccessException is reported as alreadyexists
     * with a localised duplicate message.
     */
    private void addNewStatusForOldStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);
        PrintWriter out = response.getWriter();
        try {
            String newStageId = request.getParameter("newstageid");
            String newStageName = cmAcc.getStageDisplayName(new Long(newStageId), true);
            newStageName = URLEncoder.encode(newStageName, "UTF-8");
            newStageName = StringUtil.getInstance().replaceSomeString(newStageName, "+", "%20");
            String newStatusName = request.getParameter("newstatusname");
            String newStatusId = cmAcc.saveNewStatusForOldStatus(newStageId, newStatusName);
            logger.log(Level.FINE, "addNewStatusForOldStatus() input args: newStageId:" + newStageId + " newStatusName:" + newStatusName + " returning: newStageName:" + newStageName + " newStatusId:" + newStatusId);
            out.print("{status:'success',newstatusid:'" + newStatusId + "',newstagename:'" + newStageName + "'}");
        } catch (DataAccessException dae) {
            String task = bnd.getString("sdp.tasks.Status");
            String msg = bnd.getString("sdp.admin.common.failure.duplicate", new Object[]{task});
            dae.printStackTrace();
            out.print("{status:'alreadyexists',msg:'" + msg + "'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status :'failure'}");
        }
    }

    private void deleteChangeWfAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
            String attId = request.getParameter("attid");
            logger.log(Level.FINE, "deleteChangeWfAttachment() input args: to delete: attId:" + attId);
            // Only the attachment id is needed. Any exception becomes a failure reply.
            cmAcc.deleteChangeWFAttchment(attId);
            out.print("{status:'success'}");
        } catch (Exception e) {
            e.printStackTrace();
            out.print("{status:'failure'}");
        }
    }

    private void getDefaultWFName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
            // The default workflow name is URL-encoded with spaces as %20. A failure replies
            // failure without logging.
            String defaultname = cmAcc.getDefaultWFName();
            defaultname = URLEncoder.encode(defaultname, "UTF-8");
            defaultname = StringUtil.getInstance().replaceSomeString(defaultname, "+", "%20");
            logger.log(Level.FINE, " getDefaultWFName() returning defaultname:" + defaultname);
            out.print("{status: 'success',defaultname:'" + defaultname + "'}");
        } catch (Exception e) {
            out.print("{status: 'failure'}");
        }
        out.close();
    }

    /**
     * Copies a change for the current user and replies with the new change id in msg. When the
     * copy skipped mandatory fields, it also returns that flag.
     */
    private void copychange(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            String changeId = request.getParameter("CHANGEID");
            Long chgIdL = new Long(changeId);
            String userID = String.valueOf(userIDL);
            logger.log(Level.INFO, "in CmClientUtilServlet Copy process for changeid" + chgIdL);
            // userIDL is turned into a String and parsed back, so a missing user throws here and
            // reaches the failure reply.
            HashMap newchange = cmAcc.copyChange(chgIdL.longValue(), Long.valueOf(userID));
            Long newId = (Long) newchange.get("CHANGEID");
            if (newchange.containsKey("MANDATORYSKIPPED")) {
                Boolean status = (Boolean) newchange.get("MANDATORYSKIPPED");
                out.print("{status:'success',msg:'" + newId + "',mandatorySkipped:'" + status + "'}");
            } else {
                out.print("{status:'success',msg:'" + newId + "'}");
            }
            logger.log(Level.INFO, "in CmClientUtilServlet,after Copy process resultant id" + newId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying a change" + e.getMessage());
            String eMessage = e.getMessage();
            e.printStackTrace();

            // The exception message goes into the reply unencoded.
            out.print("{status :'failure','message':'" + eMessage + "'}");
        }
        
        out.close();
    }

    /**
     * Replies with the whole configuration of a workflow as plain JSON, not URL-encoded. A failure
     * is only logged, and the body stays empty.
     */
    private void getworkflow(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = null;
        try {
            String wfID = request.getParameter("wfid");
            Long wfIDL = Long.parseLong(wfID);
            out = response.getWriter();
            TreeMap wfConfig = cmAcc.getWorkflowConfigurationDetails(wfIDL, null, true);
            JSONObject wfConfigJson = new JSONObject(wfConfig);
            out.print(wfConfigJson.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting workflow " + e.getMessage());
        }
        if (out != null) {
            out.close();
        }
    }
    
    /**
     * Stores the closure-rule configuration sent as JSON in closure_rules and replies with real
     * JSON carrying a localised message. A failure also sets HTTP 500, so the client can tell the
     * outcome from the status code.
     */
    private void updateCloseMandFields(HttpServletRequest request, HttpServletResponse response) throws Exception{
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject responseText = new JSONObject();
        try{
            String closureFields = request.getParameter("closure_rules");
            // A missing or malformed closure_rules parameter makes the JSON parse throw, which
            // produces the failure reply.
            JSONObject newClosureRulesConfig = new JSONObject(closureFields);
            logger.log(Level.INFO,"updateCloseMandFields():: Closure Fields configuration when updating from Admin: "+newClosureRulesConfig);
            cmAcc.updateCloseMandFields(newClosureRulesConfig);
            responseText.put("message", bnd.getString("sdp.setup.closerules.success"));
            response.getWriter().print(responseText.toString());
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating Change Closure Rules "+e.getMessage());
            responseText.put("message", bnd.getString("sdp.setup.closerules.failure"));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().print(responseText.toString());
        }
    }
}
