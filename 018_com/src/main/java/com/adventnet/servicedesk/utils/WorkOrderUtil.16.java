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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private HdServiceDeskUtil sdUtil = null;

    public Boolean resolveRequest(String requestID, Long loggedUserID, String protocol,String resolveComment) throws Exception {
        logger.log(Level.FINE, "in resolveRequest WOID:" + requestID);
        try {
            Long statResolved = sdUtil.getStatusID("Resolved");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statResolved, 1));
            sqImpl.setCriteria(criteria);
            String[] baseColumns = {"WORKORDERID"};
            String[] refColumns = {"WORKORDERID"};
            Join j = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 2);
            sqImpl.addJoin(j);
            logger.log(Level.FINE, "in resolveRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                Row wosRow = woDO.getRow("WorkOrderStates");
                Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                if (hasDependency) {
                    checkDependencyRequestsCompleted(new Long(requestID));
                }
                String statusID = ((Long) wosRow.get("STATUSID")).toString();
                logger.log(Level.FINE, "status before hold check : " + statusID);
                if (!sdUtil.getStatusStopClock(new Long(statusID))) {
                    requestHoldOperation(woDO, "hold", null, statResolved.toString());
                }

                // Auto-close time is derived from the configured aging days
                Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
                cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
                DataObject ageDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
                if (ageDO.containsTable("GlobalConfig")) {
                    Row ageRow = ageDO.getRow("GlobalConfig");
                    Long now = System.currentTimeMillis();
                    Integer days = Integer.parseInt(ageRow.get("PARAMVALUE").toString());
                    Long age = (days * 24 * 60 * 60 * 1000L);
                    Long ctime = now + age;
                    woRow.set("AUTOCLOSETIME", ctime);
                } else {
                    woRow.set("AUTOCLOSETIME", null);
                }
                if (sdUtil.getIsPending(new Long(statusID))) {

                    long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();
                    long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                    if ((resolveTime == 0 || resolveTime == -1)) {
                        resolveTime = System.currentTimeMillis();
                    }
                    woRow.set("RESOLVEDTIME", new Long(resolveTime));

                    Long siteId = (Long) woRow.get("SITEID");
                    Long slaID = (Long) woRow.get("SLAID");
                    long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, resolveTime, new Long(requestID), siteId, slaID);
                    logger.log(Level.FINE, "timeSpentOnReq " + timeSpentOnReq);
                    woRow.set("TIMESPENTONREQ", new Long((timeSpentOnReq)));
                }
                woDO.updateRow(woRow);
                if ((resolveComment != null) && (!resolveComment.trim().equals(""))) {
                    addStatusCommentInfo(resolveComment);
                }
                logger.log(Level.FINE, "Updating DB {0}", woDO);
                Long resstatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString());
                DataObject histDO = createHistory(woDO, loggedUserID, "RESOLVED", resstatusId, resolveComment);
                wosRow.set("STATUSID", statResolved);
                woDO.updateRow(wosRow);
                update(woDO);
                if (histDO != null) {
                    ResourcesUtil.getInstance().add(histDO);
                } else {
                    logger.log(Level.FINE, "History data object is null.  No history addded");
                }
                updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, statResolved.toString());
                ServiceDeskUtil.getInstance().getUserId();
                notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequestResolved", null);
                if (woRow.get("OBOID") != null) {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("OBOID"), "RequestResolved", null);
                }
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "EmailCCUsers_ReqResolved", null);

            } else {
                logger.log(Level.WARNING, "DO does not contain WORKORDER");
            }
        } catch (Exception cre) {
            logger.logp(Level.SEVERE, "WorkOrderUtil", "resolveRequest", "Exception occured while Resolving the request ", cre);
            throw cre;
        }
        return true;
    }

    public void openRequest(String requestID) throws Exception {
        logger.log(Level.FINE, "in openRequest WOID:" + requestID);
        try {
            Long statOpen = sdUtil.getStatusID("Open");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestID, 0);
            sqImpl.setCriteria(criteria);
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            if (woDO.containsTable("WorkOrderStates")) {
                Row wosRow = woDO.getRow("WorkOrderStates");
                wosRow.set("STATUSID", statOpen);
                woDO.updateRow(wosRow);
                DataAccessUtil.getInstance().update(woDO);
            }
            return;
        } catch (Exception cre) {
            throw cre;
        }
    }

    public Boolean closeRequest(String requestID, HttpServletRequest request) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String protocol = request.getScheme();
        return this.closeRequest(requestID, userID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol) throws Exception {
        return this.closeRequest(requestID, loggedUserID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription) throws Exception {
        return this.closeRequest(requestID, loggedUserID, protocol, closeDescription, "null", "null", "null", "null", "null");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, Hashtable closeParams) throws Exception {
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
        if ("null".equals(closureCode)) {
            closureCode = null;
        }
        return this.closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted, closeComment, userClosed, closureCode, closureComment);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription, String closeAccepted, String closeComment, String userClosed, String closureCode, String closureComment) throws Exception {
        logger.log(Level.FINE, "WorkOrderUtil >> closeRequest");
        try {
            Long statClosed = sdUtil.getStatusID("Closed");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statClosed, 1));
            sqImpl.setCriteria(criteria);
            String[] baseColumns = {"WORKORDERID"};
            String[] refColumns = {"WORKORDERID"};
            Join j = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 2);
            Join joinReqCallback = new Join("WorkOrder", "WORKORDER_CALLBACK", baseColumns, baseColumns, 1);
            String[] queueColumns={"WORKORDERID"};
            Join joinQueue=new Join("WorkOrder", "WorkOrder_Queue", baseColumns, queueColumns, 1);
            String[] woFieldsRefColumns = {"WORKORDERID"};
            Join joinWOFields = new Join("WorkOrder", "WorkOrder_Fields", baseColumns, woFieldsRefColumns, 1);
            Join wotociJoin = new Join("WorkOrder", "WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j);
            sqImpl.addJoin(joinReqCallback);
            sqImpl.addJoin(joinQueue);
            sqImpl.addJoin(joinWOFields);
            sqImpl.addJoin(wotociJoin);
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
            
            logger.log(Level.FINE, "in CloseRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            DataObject OLDWODATAOBJECT = (DataObject) woDO.clone();
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                Row wosRow = woDO.getRow("WorkOrderStates");
                Long status = (Long) wosRow.get("STATUSID");
                String statusID = ((Long) wosRow.get("STATUSID")).toString();
                Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                if (hasDependency) {
                    checkDependencyRequestsCompleted(new Long(requestID));
                }
                if (sdUtil.getStatusStopClock(new Long(statusID))) {
                    requestHoldOperation(woDO, "unhold", null, statClosed.toString());
                }

                if (sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())) {

                    long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();


                    long compTime = (woRow.get("COMPLETEDTIME") == null) ? -1 : ((Long) woRow.get("COMPLETEDTIME")).longValue();
                    if ((compTime == 0) || (compTime == -1)) {
                        compTime = System.currentTimeMillis();
                    }
                    woRow.set("COMPLETEDTIME", new Long(compTime));

                    Long resolvedID = sdUtil.getStatusID("Resolved");
                    if (!status.equals(resolvedID)) {
                        long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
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
                wosRow.set("STATUSID", statClosed);
                if ((closeAccepted != null) && (!closeAccepted.equalsIgnoreCase("null")) && (!closeAccepted.equals(""))) {
                    wosRow.set("CLOSEACCEPTED", closeAccepted.toUpperCase());
                } else {
                    wosRow.set("CLOSEACCEPTED", "NO");
                }

                if ((closeComment != null) && (!closeComment.equalsIgnoreCase("null")) && (!closeComment.equals(""))) {
                    wosRow.set("CLOSE_COMMENTS", closeComment);

                }
                if ((closureCode != null) && (!closureCode.equalsIgnoreCase("null")) && (!closureCode.equals(""))) {
                    wosRow.set("CLOSURECODEID", new Long(closureCode));
                } else {
                    wosRow.set("CLOSURECODEID", null);
                }
                if ((closureComment != null) && (!closureComment.equalsIgnoreCase("null")) && (!closureComment.equals(""))) {
                    wosRow.set("CLOSURECOMMENTS", closureComment);
                } else {
                    wosRow.set("CLOSURECOMMENTS", null);
                }
                boolean notifyEditCancelled = false;
                Long previousEditor = (Long) wosRow.get("EDITORID");
                Boolean catalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                if (catalogTemplate) {
                    Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
                    if (editingStatus != null && editingStatus.equals(1)) {
                        notifyEditCancelled = true;
                        wosRow.set("EDITING_STATUS", Integer.valueOf(2));
                        woDO.updateRow(wosRow);
                    }
                }
                Long workorderID = new Long(requestID);
                DataObject woDoForNotification = getRequestNotificationDO(workorderID, null, null);
                if (notifyEditCancelled && previousEditor != null) {
                    NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor,
                            "Auto_IM_RequestWaiting_EditorCancelled");
                }
                Long closedstatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());
                DataObject histDO = createClosureHistory(woDO, loggedUserID, "CLOSE", closedstatusId, closeDescription, closureCode, closureComment);
                wosRow.set("STATUSID", statClosed);
                woDO.updateRow(wosRow);
                String reqUserType = ServiceDeskUtil.getInstance().getUserType();
                if ((reqUserType != null) && (reqUserType.equals("Requester")) && (closeComment != null)
                        && (!closeComment.trim().equals(""))) {
                    addStatusCommentInfo(closeComment);
                } else if ((closureComment != null) && (!closureComment.trim().equals(""))) {
                    addStatusCommentInfo(closureComment);
                }
                ResourcesUtil.getInstance().update(woDO);
                logger.log(Level.INFO, "Request {0} closed Successfully ", requestID);
                if (histDO != null) {
                    ResourcesUtil.getInstance().add(histDO);
                } else {
                    logger.log(Level.FINE, "History data object is null.  No history addded");
                }

                updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, statClosed.toString());
                logger.log(Level.FINE, "userClosed is {0}", userClosed);
                Long oboID = (Long) woRow.get("OBOID");
                if (userClosed != null && userClosed.equals("true")) {
                    if ((userClosed != null) && (!userClosed.equals("OnBehalfOf"))) {
                        if (oboID != null) {
                            notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterInfo", null);
                        }
                    }
                } else {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterInfo", null);
                    if (oboID != null) {
                        if ((userClosed == null) || (!userClosed.equals("OnBehalfOf"))) {
                            notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterInfo", null);
                        }
                    }
                }
                invokeActionExecutor(woDO, getModifiedProperties(histDO), "Edit");
                DataObject clonedWODO = (DataObject) woDO.clone();
                invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, (Long) woRow.get("WORKORDERID"), "Edit", null);
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "RequestCloseTechNotify", null);
                notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterUpdate", null);
                if (oboID != null) {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterUpdate", null);
                }
                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if (woQRow != null) {
                    try {
                         QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                    }catch(Exception ex) {
                        String msg="Exception while trying to send notification to group members, when request is updated in the group";
                        logger.log(Level.SEVERE, msg, ex);
                        try {
                            sdUtil.populateErrorLog("Helpdesk", msg, "");
                        }catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.", se);
                        }    
                    }
                }
                sendUserSurvey((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), protocol);
                if (oboID != null) {
                    sendUserSurvey((Long) woRow.get("WORKORDERID"), oboID, protocol, true);
                }

                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "EmailCCUsers_ReqClosed", null);
                if (woDO.containsTable("WORKORDER_CALLBACK")) {
                    Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                    String callbackURL = (String) woCallbackRow.get("CALLBACKURL");                    
                    invokeCallbackURL(requestID, callbackURL);
                }
                if (sdUtil.getIsPending(new Long(statusID))) {
                    updateCMDB("CloseRequest", woDO);
                }
                return true;
            } else {
                logger.log(Level.INFO, "request ID {0} already seems to be closed or is in inconsistant state ", requestID);
            }
        } catch (Exception cre) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while closing the request ", cre);
            throw cre;
        }
        return true;
    }
    
    private void invokeCallbackURL(String reqID, String callbackURL) {
        try {
            logger.log(Level.FINE, "Request ID "+reqID+" is closed. Invoking callback URL "+callbackURL);
            URL urlObj = new URL(callbackURL);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(1000);            	    
    	    conn.connect();
    	    int respCode = conn.getResponseCode();
            logger.log(Level.FINE, "Response code for callback URL invocation = "+respCode);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
        }
    }

    public Boolean updateRequest(String requestID, ActionForm form, HttpServletRequest request, Boolean isBulkEdit) throws ServiceDeskException {
        return updateRequest(requestID, form, request, isBulkEdit, false);
    }
}
