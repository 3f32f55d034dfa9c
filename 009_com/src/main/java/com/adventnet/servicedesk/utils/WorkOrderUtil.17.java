package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(
            WorkOrderUtil.class.getName());

    public void openRequest(String requestID) throws Exception {
        logger.log(Level.FINE, "in openRequest WOID:" + requestID);
        try {
            Long statOpen = sdUtil.getStatusID("Open");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestID, 0);
            sqImpl.setCriteria(criteria);
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            if (woDO.containsTable("WorkOrderStates")) { //request exists

                Row wosRow = woDO.getRow("WorkOrderStates");
                wosRow.set("STATUSID", statOpen);

                woDO.updateRow(wosRow);
                ResourcesUtil.getInstance().update(woDO);
            }
        } catch (Exception cre) {
            throw cre;
        }
    }

    public Boolean closeRequest(String requestID, HttpServletRequest request) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String protocol = request.getScheme();
        return closeRequest(requestID, userID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol) throws Exception {
        return closeRequest(requestID, loggedUserID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription) throws Exception {
        return closeRequest(requestID, loggedUserID, protocol, closeDescription, "null", "null", "null", "null", "null");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, Hashtable closeParams) throws Exception {
        return closeRequest(requestID, loggedUserID, protocol, closeParams, false);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, Hashtable closeParams, boolean skip_updateCT) throws Exception {

        String closeDescription = "";
        String closeAccepted = "";
        String closeComment = "";
        String userClosed = "";

        String closureCode = "";
        String closureComment = "";

        closeDescription = (String) closeParams.get("CLOSEDESCRIPTION");
        closeAccepted = (String) closeParams.get("CLOSEACCEPTED");
        closeComment = (String) closeParams.get("CLOSECOMMENT");
        userClosed = (String) closeParams.get("ISCLOSEDBYUSER");

        closureCode = (String) closeParams.get("CLOSURECODE");
        closureComment = (String) closeParams.get("CLOSURECOMMENT");
        String fcrStatus = (String) closeParams.get("markFCR");
        Boolean markFCR = getBooleanValue(fcrStatus);
        if ("null".equals(closureCode)) {
            closureCode = null;
        }
        return closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted,
                closeComment, userClosed, closureCode, closureComment, markFCR, closeParams.containsKey("FROMAUTOCLOSE"), closeParams.containsKey("FROMCLOSEONDENIAL"), skip_updateCT);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription, String closeAccepted, String closeComment,
            String userClosed, String closureCode, String closureComment) throws Exception {
        return closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted, closeComment, userClosed, closureCode, closureComment, null);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription, String closeAccepted, String closeComment,
            String userClosed, String closureCode, String closureComment, Boolean markFCR) throws Exception {

        return closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted, closeComment,
                userClosed, closureCode, closureComment, markFCR, false, false, false);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription, String closeAccepted, String closeComment,
            String userClosed, String closureCode, String closureComment, Boolean markFCR, boolean fromCloseSchedule) throws Exception {

        return closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted, closeComment,
                userClosed, closureCode, closureComment, markFCR, fromCloseSchedule, false, false);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID,
            String protocol, String closeDescription, String closeAccepted,
            String closeComment, String userClosed, String closureCode,
            String closureComment, Boolean markFCR, boolean fromCloseSchedule,
            boolean fromCloseOnDenial, boolean skip_updateCT) throws Exception {
        logger.log(Level.FINE, "WorkOrderUtil >> closeRequest");
        try {
            Long statClosed = sdUtil.getStatusID("Closed");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statClosed, 1));
            sqImpl.setCriteria(criteria);
            String[] baseColumns = {"WORKORDERID"};
            String[] refColumns = {"WORKORDERID"};
            Join j = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 2);
            Join joinReqCallback = new Join("WorkOrder", "WORKORDER_CALLBACK", baseColumns, baseColumns, 1); // No I18N
            String[] queueColumns = {"WORKORDERID"};
            Join joinQueue = new Join("WorkOrder", "WorkOrder_Queue", baseColumns, queueColumns, 1); // No I18N
            String[] woFieldsRefColumns = {"WORKORDERID"};
            Join joinWOFields = new Join("WorkOrder", "WorkOrder_Fields", baseColumns, woFieldsRefColumns, 1); // No I18N
            Join wotociJoin = new Join("WorkOrder", "WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1); // No I18N
            Join multiUDFJoin = new Join("WorkOrder", "WorkOrder_Multi_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
               sqImpl.addJoin(multiUDFJoin);
            sqImpl.addJoin(j);
            sqImpl.addJoin(joinReqCallback);
            sqImpl.addJoin(joinQueue);
            sqImpl.addJoin(joinWOFields);
            sqImpl.addJoin(wotociJoin);
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));

            logger.log(Level.FINE, "in CloseRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));

            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            DataObject OLDWODATAOBJECT = (DataObject) woDO.clone();

            if (woDO.containsTable("WorkOrder")) { //request exists
                Row woRow = woDO.getRow("WorkOrder");
                Row wosRow = woDO.getRow("WorkOrderStates");
                Long status = (Long) wosRow.get("STATUSID");
                String statusID = ((Long) wosRow.get("STATUSID")).toString();
                //Before closing, check if it has dependency and checks whether dependency requests are completed
                if (!fromCloseOnDenial) {
                    Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                    if (hasDependency) {
                        checkDependencyRequestsCompleted(new Long(requestID));
                    }
                }

                if (sdUtil.getStatusStopClock(new Long(statusID))) { //stopClock set
                    requestHoldOperation(woDO, "unhold", null, statClosed.toString());
                }
                //stop timers and mark request as completed from Pending

                if (sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())) { //request pending or resolved


                    long createdTime = woRow.get("CREATEDTIME") == null ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();
                    long compTime = woRow.get("COMPLETEDTIME") == null ? -1 : ((Long) woRow.get("COMPLETEDTIME")).longValue();

                    if ((compTime == 0) || (compTime == -1)) {
                        compTime = System.currentTimeMillis();
                    }
                    woRow.set("COMPLETEDTIME", new Long(compTime));

                    Long resolvedID = sdUtil.getStatusID("Resolved");
                    if (!status.equals(resolvedID)) {
                        long resolveTime = woRow.get("RESOLVEDTIME") == null ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                        if ((resolveTime == 0) || (resolveTime == -1)) {
                            resolveTime = compTime;
                        }
                        woRow.set("RESOLVEDTIME", new Long(resolveTime));
                    }
                    Long timeSpent = ((Long) woRow.get("TIMESPENTONREQ")).longValue();

                    if ((timeSpent == 0) || (timeSpent < 1000)) {
                        Long siteId = (Long) woRow.get("SITEID");
                        Long slaID = (Long) woRow.get("SLAID");
                        long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, compTime, new Long(requestID), siteId, slaID);
                        logger.log(Level.FINE, "timeSpentOnReq " + timeSpentOnReq);
                        woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                    }
                }

                wosRow.set("STATUSID", statClosed); // No I18N

                DataObject histDO = updateClosureDetails(wosRow, loggedUserID, closeDescription, closeComment, closeAccepted, closureCode, closureComment, markFCR, "CLOSE", fromCloseSchedule);

                String reqUserType = ServiceDeskUtil.getInstance().getUserType();

                boolean notifyEditCancelled = false;
                Long previousEditor = (Long) wosRow.get("EDITORID");
                Boolean catalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                if (catalogTemplate) {
                    Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
                    if (editingStatus != null && editingStatus.equals(1)) {
                        notifyEditCancelled = true;
                        wosRow.set("EDITING_STATUS", 2);
                        woDO.updateRow(wosRow);
                    }
                }
                Long workorderID = new Long(requestID);
                DataObject woDoForNotification = getRequestNotificationDO(workorderID, null, null);
                if (notifyEditCancelled && previousEditor != null) {
                    NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor, "Auto_IM_RequestWaiting_EditorCancelled");
                }
                Long closedID = new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());

                wosRow.set("STATUSID", statClosed); //mark as completed
                woDO.updateRow(wosRow);
                if ((reqUserType != null) && reqUserType.equals("Requester") && ((closeComment != null) && !closeComment.trim().equals(""))) {
                    addStatusCommentInfo(closeComment);
                } else if ((closureComment != null) && (!closureComment.trim().equals(""))) {
                    addStatusCommentInfo(closureComment);
                }

                if (fromCloseOnDenial) {
                    woRow.set("AUTOCLOSETIME", null);
                }

                woDO.updateRow(woRow);
                ResourcesUtil.getInstance().update(woDO);
                logger.log(Level.INFO, "Request {0} closed Successfully ", requestID); // No I18N

                //Set the status as closed for threaded Requests
                updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, statClosed.toString());

                logger.log(Level.FINE, "userClosed is {0}", userClosed); // No I18N
                Long oboID = (Long) woRow.get("OBOID");


                if ((userClosed != null) && userClosed.equals("true")) {
                    if (((userClosed != null) && !userClosed.equals("OnBehalfOf")) && (oboID != null)) {
                        notifyOnRequest((Long) woRow.get("WORKORDERID"), oboID, "RequesterInfo", null);
                    }
                } else {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterInfo", null);
                    if ((oboID != null) && ((userClosed == null) || !userClosed.equals("OnBehalfOf"))) {
                        notifyOnRequest((Long) woRow.get("WORKORDERID"), oboID, "RequesterInfo", null);
                    }
                }

                invokeActionExecutor(woDO,  getModifiedProperties(histDO), "Edit");
                if (!skip_updateCT) {
                    DataObject clonedWODO = (DataObject) woDO.clone();
                    invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, (Long)woRow.get("WORKORDERID"), "Edit", null);
                }
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "RequestCloseTechNotify", null); //sendnotification technician, copytechnician

                ServiceDeskUtil serviceDeskUti = ServiceDeskUtil.getInstance();
                if (ServiceDeskUtil.isMSPLicense() && (checkNotifyEnabled("RequesterInfo", "E-Mail", (Long) woRow.get("WORKORDERID")) || (userClosed == null || !userClosed.equals("true")))) {
                    logger.log(Level.INFO, "Request update notification not sent as close notification is already sent");
                } else {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterUpdate", null);
                    if (oboID != null) {
                        notifyOnRequest((Long) woRow.get("WORKORDERID"), oboID, "RequesterUpdate", null);
                    }
                }
                //notify the group members when the request in their group is updated
                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if (woQRow != null) {
                    try {
                        QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                    } catch (Exception ex) {
                        String msg = "Exception while trying to send notification to group members, when request is updated in the group";
                        logger.log(Level.SEVERE, msg, ex);
                        try {
                            sdUtil.populateErrorLog("Helpdesk", msg, "");
                        } catch (Exception se) {
                            logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.", se);
                        }
                    }
                }

                SurveyUtil.getInstance().sendTicketSurvey((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"));
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "EmailCCUsers_ReqClosed", null);
                //invoke the callback URL registered for the request, if any
                if (woDO.containsTable("WORKORDER_CALLBACK")) {
                    Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                    String callbackURL = (String) woCallbackRow.get("CALLBACKURL");
                    invokeCallbackURL(requestID, callbackURL);
                }
                if (sdUtil.getIsPending(new Long(statusID))) {
                    updateCMDB("CloseRequest", woDO);
                }
            } else {
                //request is already closed
                logger.log(Level.INFO, "request ID {0} already seems to be closed or is in inconsistant state ", requestID);
            }

        } catch (Exception cre) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while closing the request ", cre);
            throw cre;
        }
        //if this statement is reached, then it is success
        return true;
    }

    public HashMap getClosureCodeDetailsForResolvedStatus(HttpServletRequest request) throws Exception {
        HashMap closureDetails = new HashMap();
        try {
            if (isAgingEnabled()) {
                closureDetails.put("CLOSURECOMMENT", request.getParameter("requestclosurecomment"));

                String closureCode = request.getParameter("closurecode");
                if (closureCode == null) {
                    closureCode = request.getParameter("closureCode");
                }
                closureDetails.put("CLOSURECODE", closureCode);

                String markFCRStr = request.getParameter("checkFCR");
                if (markFCRStr == null) {
                    markFCRStr = request.getParameter("markFCR");
                }
                Boolean markFCR = getBooleanValue(markFCRStr);
                closureDetails.put("FCR", markFCR);
            }
        } catch (Exception e) {
        }
        return closureDetails;
    }

    private Boolean getBooleanValue(String stringValue) {
        //returns null for anything other than true/false, so that unset values stay distinct
        Boolean booleanValue = null;
        if (stringValue != null && ("true".equalsIgnoreCase(stringValue) || "false".equalsIgnoreCase(stringValue))) {
            booleanValue = Boolean.valueOf(stringValue);
        }
        return booleanValue;
    }

    private boolean isNotNullAndIsEmpty(String value) {
        if (value != null && !"null".equalsIgnoreCase(value) && !"".equals(value.trim())) {
            return true;
        }
        return false;
    }

    public void updateClosureDetails(Row wosRow, Long loggedUserID, HashMap closureDetails) {
        if (closureDetails == null || closureDetails.isEmpty()) {
            return;
        }
        updateClosureDetails(wosRow, loggedUserID, null, null, null, (String) closureDetails.get("CLOSURECODE"),
                (String) closureDetails.get("CLOSURECOMMENT"), (Boolean) closureDetails.get("FCR"),
                "RESOLVED", false);
    }

    public DataObject updateClosureDetails(Row wosRow, Long loggedUserID, String closeDescription, String closeComment, String closeAccepted,
            String closureCode, String closureComment, Boolean markFCR, String operation, boolean fromCloseSchedule) {

        if (isNotNullAndIsEmpty(closeAccepted)) {
            wosRow.set("CLOSEACCEPTED", closeAccepted.toUpperCase());
        } else {
            wosRow.set("CLOSEACCEPTED", "NO");
        }
        if (isNotNullAndIsEmpty(closeComment)) {
            wosRow.set("CLOSE_COMMENTS", closeComment);
        }
        if (!fromCloseSchedule) {
            if (isNotNullAndIsEmpty(closureCode)) {
                wosRow.set("CLOSURECODEID", new Long(closureCode));
            } else {
                wosRow.set("CLOSURECODEID", null);
            }
            if (isNotNullAndIsEmpty(closureComment)) {
                wosRow.set("CLOSURECOMMENTS", closureComment);
            } else {
                wosRow.set("CLOSURECOMMENTS", null);
            }
        }
        if (markFCR != null) {
            wosRow.set("ISFCR", markFCR);
        }
        DataObject histDO = createClosureHistory(wosRow, loggedUserID, operation, closeDescription, closureCode, closureComment, markFCR);
        return histDO;
    }

    public void invokeCallbackURL(String reqID, String callbackURL) {
        try {
            logger.log(Level.FINE, "Request ID " + reqID + " is closed. Invoking callback URL "+callbackURL);
            URL urlObj = new URL(callbackURL);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(1000);
            conn.connect();
            int respCode = conn.getResponseCode();
            logger.log(Level.FINE, "Response code for callback URL invocation = "+respCode);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
        }
    }

}
