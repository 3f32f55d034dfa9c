package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * These are the TIMETOEXECUTE codes stored on RuleDefinition rows.
     */
    public static String brAnyTime = "1";
    public static String brWithinOH = "2";
    public static String brOutsideOH = "3";

    /**
     * This is the operation used by the one-argument applyBusinessRule when rules are fetched.
     */
    public static String woCreated = "1";

    public String email = "E-Mail";
    public String sms = "SMS";

    /**
     * This method creates the history for a work order
     * @param woDO contains the workorder information
     * @param userID is the userID of the operation performed
     * @param operation contains the operation performed, e.g. "ASSIGN", "CLOSE", "COMPLETED", "RESOLVED"
     * @param ownerID New Owner ID of the request
     * @param desc contains the description of operation
     * @return the history DataObject, or null when nothing is to be logged
     */
    public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc) {
        try {
            logger.log(Level.FINE, "operation:" + operation + "  ownerID:" + ownerID);
            Boolean logHistory = true;

            Iterator it = woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

            // One history row is built for each WorkOrderStates row in woDO.
            while (it.hasNext()) {
                Row row = (Row) it.next();

                //populate work order history
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", desc == null ? null : desc);
                historyDO.addRow(historyRow);

                //populate work order history diff table if operation is request assign
                if (operation.equals("ASSIGN")) {
                    // The value the row held before its pending change is compared with the new
                    // owner. Reassigning to the same owner logs nothing.
                    Long oldOwner = (Long) row.getOriginalValue("OWNERID");

                    logger.log(Level.FINE, "oldOwner == " + oldOwner);
                    if (oldOwner != null && oldOwner.equals(ownerID))
                    {
                        // Setting this flag for any state row makes the method return null for the
                        // whole call, even if other rows produced history.
                        logHistory = false;
                    } else {
                        //create a row only when old and new value are not same.
                        Row diffRow = new Row("WorkOrderHistoryDiff");
                        // The diff row is tied to its history row through the HISTORYID already
                        // set on historyRow.
                        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        diffRow.set("COLUMNNAME", "OWNERID");
                        diffRow.set("CURRENT_VALUE", (ownerID == null ? null : ownerID.toString()));
                        diffRow.set("PREV_VALUE", (oldOwner == null ? null : oldOwner.toString()));
                        historyDO.addRow(diffRow);
                    }
                }
                if (operation.equals("CLOSE") || operation.equals(("COMPLETED"))) {
                    Long statID = (Long) new Long(row.getOriginalValue("STATUSID").toString());
                    Row closediffRow = new Row("WorkOrderHistoryDiff");
                    closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    closediffRow.set("COLUMNNAME", "STATUSID");
                    // For CLOSE and COMPLETED the ownerID argument carries the new status ID. A
                    // null ownerID, or a null original STATUSID, throws here and the method
                    // returns null.
                    closediffRow.set("CURRENT_VALUE", ownerID.toString());
                    closediffRow.set("PREV_VALUE", statID.toString());
                    historyDO.addRow(closediffRow);
                }
                if (operation.equals("RESOLVED")) {
                    Long resstatID = (Long) new Long(row.getOriginalValue("STATUSID").toString());
                    Row resdiffRow = new Row("WorkOrderHistoryDiff");
                    resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    resdiffRow.set("COLUMNNAME", "STATUSID");
                    // As with CLOSE, ownerID holds the new status ID for RESOLVED.
                    resdiffRow.set("CURRENT_VALUE", ownerID.toString());
                    resdiffRow.set("PREV_VALUE", resstatID.toString());
                    historyDO.addRow(resdiffRow);
                }
            }

            if (logHistory) {
                logger.log(Level.FINE, "History of Request Assignment is going to be logged " + historyDO);
                return historyDO;
            } else {
                logger.log(Level.FINE, "not logging history. assigned to same user");
                return null;
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
            return null;
        }
    }

    /**
     * This method is used to delete all the attachments associated with a WorkOrder
     *
     * @param woID WorkOrder ID
     */
    public void deleteWOAttachments(Long woID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j = new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j);
        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));

        DataObject woDO = DataAccessUtil.getInstance().get(sql);

        if (woDO.isEmpty()) {
            // An unknown work order is only logged. No exception is thrown and nothing is deleted.
            logger.log(Level.SEVERE, " Throw exception here");
        } else if (woDO.containsTable("WorkOrderAttachment")) {
            Iterator it = woDO.get("WorkOrderAttachment", "ATTACHMENTID");
            // Attachments are deleted one at a time. An exception from deleteAttachments
            // propagates and leaves the earlier ones already deleted.
            while (it.hasNext()) {
                Long attachID = (Long) it.next();
                AttachmentUtil.getInstance().deleteAttachments(attachID);
            }
        }
    }

    /**
     * Applies the rules to the workorder
     * @param woDO DataObject which contains the WorkOrder related data
     * @return table consisting of the ruleIDs which needs to be sent notification
     * Hashtable has the following structure:
     * Key -> (String)  "E-Mail"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     * Key -> (String)  "SMS"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     */
    public Hashtable applyBusinessRule(DataObject woDO) {
        // Rules are applied as for a newly created work order.
        return applyBusinessRule(woDO, woCreated);
    }

    /**
     * Applies the rules to the workorder
     * @param woDO DataObject which contains the WorkOrder related data
     * @param reqOperation the request operation (woCreate etc...)
     * @return table consisting of the ruleIDs which needs to be sent notification
     * Hashtable has the following structure:
     * Key -> (String)  "E-Mail"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     * Key -> (String)  "SMS"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     */
    public Hashtable applyBusinessRule(DataObject woDO, String reqOperation) {
        logger.log(Level.FINE, " Inside applyBusinessRule ");

        // Rules are matched against a copy so the requester's contact, SDUser and department rows
        // can be added for the criteria without entering the caller's woDO.
        DataObject dup_woDO = (DataObject) woDO.clone();
        SelectQuery sq = null;
        Criteria crit = null;

        try {
            String noneValue = "None" ; //No I18N
            Hashtable ruleIDsToSendNotification = new Hashtable();
            ArrayList emailList = new ArrayList();
            ArrayList smsList = new ArrayList();

            Row woRow = (Row) woDO.getRow("WorkOrder");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);

            if (userDO.containsTable("AaaContactInfo")) {
                Row row = userDO.getFirstRow("AaaContactInfo");
                dup_woDO.addRow(row);
            }
            if (userDO.containsTable("SDUser")) {
                Row row = (Row) userDO.getFirstRow("SDUser");
                dup_woDO.addRow(row);
            }
            
            if (userDO.containsTable("DepartmentDefinition")) {
                Row row = userDO.getFirstRow("DepartmentDefinition");
                dup_woDO.addRow(row);
            }
            else
            {
                // A requester with no department gets a placeholder DEPTNAME of "None", so rule
                // criteria on the department can still match such requests.
                Row deptDefRow = new Row("DepartmentDefinition"); // NO I18N
                deptDefRow.set("DEPTNAME", noneValue);
                dup_woDO.addRow(deptDefRow); // NO I18N
            }

            Long matchID = null;
            Long queryID = null;
            Long ruleID = null;
            Long siteId = (woRow.get("SITEID") == null ? null : new Long(woRow.get("SITEID").toString()));

            // With siteId -> get the rules
            DataObject ruleDO = getBusinessRulesDO(siteId, reqOperation);

            Criteria timeToExecCriteria = null;
            Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brAnyTime, 0);

            // TIMETOEXECUTE "1" rules always qualify. "2" rules qualify only when the current time
            // is within operational hours, and "3" rules only when it is outside them.
            if (checkOperationalTime(System.currentTimeMillis(), siteId, true)) {
                Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brWithinOH, 0);
                timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
            } else {
                Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brOutsideOH, 0);
                timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
            }

            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Boolean isService = false;
            // A null IS_CATALOG_TEMPLATE fails on unboxing here. The outer catch then makes the
            // whole method return null instead of a table.
            if (isCatalogTemplate) {
                isService = true;
            }
            final Criteria reqtype = new Criteria(Column.getColumn("RuleDefinition", "ISSERVICECATALOG"), isService, 0);

            crit = timeToExecCriteria.and(reqtype);

            Row ruleRow = null;
            Boolean continueToNextBR = false;
            Boolean overrideWOValues = false;

            // Rules are tried in ruleDO row order. That order decides the outcome, because the
            // first matching rule whose CONTINUETONEXTBR is false ends the loop.
            Iterator itRule = ruleDO.getRows("RuleDefinition", crit);
            while (itRule.hasNext()) {
                ruleRow = (Row) itRule.next();
                ruleID = (Long) ruleRow.get("RULEID");
                Criteria ruleCriteria = new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleID, 0);
                Row ruleSQRow = ruleDO.getRow("Rule_SelectQuery", ruleCriteria);
                continueToNextBR = (Boolean) ruleRow.get("CONTINUETONEXTBR");
                overrideWOValues = (Boolean) ruleRow.get("OVERRIDEWOVALUES");

                Boolean notifyByEmail = (Boolean) ruleRow.get("NOTIFYBYEMAIL");
                Boolean notifyBySms = (Boolean) ruleRow.get("NOTIFYBYSMS");

                queryID = (Long) ruleSQRow.get("QUERYID");
                sq = (SelectQuery) QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();

                logger.log(Level.FINE, " ruleID " + ruleID + " queryID " + queryID); 
                logger.log(Level.FINE, " queryCriteria " + queryCriteria);
                try {
                    boolean aa = matchesRule(dup_woDO, queryCriteria);
                    logger.log(Level.FINE, "  aa {0}", new Boolean(aa));
                    if (aa) {
                        matchID = ruleID;
                        logger.log(Level.FINE, " ruleID -----------> " + ruleID);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the match rule, against the give workorder. ");
                    e.printStackTrace();
                }

                // matchID is reset only after a rule that continues, so a break always happens
                // before a stale match could carry into the next iteration.
                if (matchID == null) // no match found
                {
                    continue;
                }

                Row ruleWOS = ruleDO.getRow("Rule_WOStates", new Criteria(Column.getColumn("Rule_WOStates", "RULEID"), matchID, 0));
                ruleDO.getRow("Rule_WOFields", new Criteria(Column.getColumn("Rule_WOFields", "RULEID"), matchID, 0));

                Row wosRow = woDO.getFirstRow("WorkOrderStates");

                // Actions are applied to the caller's woDO, not to the copy. The caller therefore
                // receives the updated WorkOrder and WorkOrderStates rows.
                updateActionValues(woDO, ruleWOS, wosRow, woRow, overrideWOValues);

                woDO.updateRow(woRow);
                woDO.updateRow(wosRow);

                // These flags are unboxed, so a null in NOTIFYBYEMAIL or NOTIFYBYSMS throws and
                // ends rule processing through the outer catch.
                if (notifyByEmail) {
                    emailList.add(ruleID);
                }
                if (notifyBySms) {
                    smsList.add(ruleID);
                }

                if (!continueToNextBR) {
                    logger.log(Level.INFO, "Continuous mode NOT set for BR " + ruleID + ". Breaking the execution loop.");
                    break;
                } else {
                    logger.log(Level.INFO, "Continuous mode IS set for BR " + ruleID + ". Continuing the execution loop."); //No I18N
                    matchID = null;
                    dup_woDO = null; // Dereferencing so that GC can get rid of remnants.
                    // The copy is rebuilt from woDO after updateActionValues has changed it, so
                    // the next rule is matched against the values earlier rules set. The requester
                    // rows are then added again.
                    dup_woDO = (DataObject) woDO.clone();
                    if (userDO.containsTable("AaaContactInfo")) { //No I18N
                        Row row = userDO.getFirstRow("AaaContactInfo");
                        dup_woDO.addRow(row);
                    }

                if (userDO.containsTable("DepartmentDefinition")) {
                    Row row = userDO.getFirstRow("DepartmentDefinition");
                    dup_woDO.addRow(row);
                }
                else
                {
                    Row deptDefRow = new Row("DepartmentDefinition"); // NO I18N
                    deptDefRow.set("DEPTNAME", noneValue);
                    dup_woDO.addRow(deptDefRow); // NO I18N
                }
                }
            } // end while
            // A key is present only when at least one matched rule asked for that channel. No
            // match at all returns an empty table, not null.
            if (!emailList.isEmpty()) {
                ruleIDsToSendNotification.put(email, emailList);
            }
            if (!smsList.isEmpty()) {
                ruleIDsToSendNotification.put(sms, smsList);
            }
            return ruleIDsToSendNotification;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to apply business rule on the request. ", e);
            e.printStackTrace();
        }
        // Null is returned only after an exception. checkAndSendBRNotification treats null as
        // nothing to send.
        return null;
    }

    /**
     *  This method will send notification for the business rules configured with the " Notify by Email " or " Notify by SMS " action
     *  @param ruleNotificationList the Hashtable which holds the list of RuleIDs against Notification type (email, sms)
     *  @param woID WorkOrder ID
     */
    public void checkAndSendBRNotification(Hashtable ruleNotificationList, Long woID) {
        Hashtable ruleRowCache = null;
        try {
            // A null table means no business rule matched, so nothing is sent.
            if (ruleNotificationList != null) //if ruleNotificationList is null, no business rule met for the request
            {
                DataObject woObject = getRequestNotificationDO(woID, null, null);
                // Rule rows fetched for the e-mail pass are kept here so the SMS pass can reuse
                // them without querying again.
                ruleRowCache = new Hashtable();
                if (ruleNotificationList.containsKey(email)) //if email is there on the hashtable
                {
                    ArrayList emailList = (ArrayList) ruleNotificationList.get(email);
                    Iterator iter = emailList.iterator();
                    while (iter.hasNext()) {
                        Long ruleID = (Long) iter.next();

                        Row ruleRow = getRuleRow(ruleID);
                        if (ruleRow != null) {
                            ruleRowCache.put(ruleID, ruleRow);
                            // The rule's row travels with woObject into the notification, then is
                            // deleted after sending so the next rule's row is not present
                            // alongside it.
                            woObject.addRow(ruleRow);
                        }
                        String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr, ruleID);
                        String contentType = null;
                        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            contentType = "text/html";
                        }
                        boolean notified = sendBRNotificationForWO(woObject, ruleID, notifType, email, contentType);
                        logger.log(Level.FINE, "EMail Notification result for BR " + ruleID + " is " + notified);
                        woObject.deleteRow(ruleRow);
                    }
                }

                if (ruleNotificationList.containsKey(sms)) {
                    ArrayList smsList = (ArrayList) ruleNotificationList.get(sms);
                    Iterator iter = smsList.iterator();
                    while (iter.hasNext()) {
                        Long ruleID = (Long) iter.next();
                        Row ruleRow = null;
                        if (ruleRowCache.containsKey(ruleID)) {
                            ruleRow = (Row) ruleRowCache.get(ruleID);
                        } else {
                            ruleRow = getRuleRow(ruleID);
                        }
                        if (ruleRow != null) {
                            woObject.addRow(ruleRow);
                        }
                        String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr, ruleID);
                        boolean notified = sendBRNotificationForWO(woObject, ruleID, notifType, sms, null);
                        logger.log(Level.FINE, "SMS Notification result for BR " + ruleID + " is " + notified);
                        woObject.deleteRow(ruleRow);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checkAndSendBRNotification - Exception when trying to send BR notification for wo - " + woID, e);
            e.printStackTrace();
        }
        finally
        {
                ruleRowCache = null;
        }
    }

    /**
     * This returns null when the rule is not found or the query fails. Failures are logged at INFO
     * only.
     */
    private Row getRuleRow(Long ruleID) {
        Row ruleRow = null;
        try {
            DataObject ruleDO = null;
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
            sqi.setCriteria(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, 0));
            sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));

            ruleDO = (DataObject) DataAccessUtil.getInstance().get(sqi);
            if (ruleDO != null) {
                ruleRow = ruleDO.getRow("RuleDefinition");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to get Rule Def info for Rule id " + ruleID, e);
        }
        return ruleRow;
    }

    private boolean sendBRNotificationForWO(DataObject woObject, Long ruleID, String notifType, String mode, String contentType) {
        boolean notified = false;
        try {
            DataObject notifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
            // A null details object, or one without an ESCALATETOID, skips the send and leaves
            // notified false.
            if (notifContentDO != null) {
                logger.log(Level.FINE, "Notification " + notifType + " enabled for BR " + ruleID + ". About to send notification for WO");
                Long escToID = (Long) notifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
                if (escToID != null) {
                    String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
                    String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");

                    title = NotificationUtil.getInstance().replaceNotificationString(title, woObject);
                    desc = NotificationUtil.getInstance().replaceNotificationString(desc, woObject);

                    Hashtable userInfoHash = (Hashtable) NotificationFactory.getInstance().getUsersToNofity(escToID, mode);

                    logger.log(Level.FINE, " getNotifyUsers " + userInfoHash);
                    Enumeration en = userInfoHash.keys();
                    String toAddress = null;
                    // The recipients are joined with commas. For example, values A and B give
                    // "A,B". An empty table leaves toAddress null.
                    while (en.hasMoreElements()) {
                        Long temp = (Long) en.nextElement();

                        if (toAddress != null) {
                            toAddress = toAddress + "," + (String) userInfoHash.get(temp); // No I18N
                        } else {
                            toAddress = (String) userInfoHash.get(temp);
                        }
                    }

                    // Both e-mail and SMS modes are delivered through this same mail call, with
                    // mode only affecting which user details are fetched.
                    String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null, contentType);
                    // This is set as soon as the send returns without an exception, whether or not
                    // a message ID came back.
                    notified = true;
                    logger.log(Level.FINE, "Notification sent for BR " + notifType + " Message ID " + messageID);
                    if (messageID != null) {
                        Long tempUserID = null;
                        // This loop keeps only the last key from the enumeration, so the
                        // notification record is stored under a single user even when several were
                        // addressed.
                        Enumeration enu = userInfoHash.keys();
                        while (enu.hasMoreElements()) {
                            tempUserID = (Long) enu.nextElement();
                        }
                        if (tempUserID != null) {
                            Long notificationID = (Long) NotificationFactory.getInstance().populateNotificationTable(tempUserID, null, title, desc, notifType, messageID, toAddress, null, null, null, "Request");
                            Long woID = (Long) woObject.getFirstValue("WorkOrder", "WORKORDERID");
                            sdUtil.populateNotifyWO(notificationID, woID, notifType, false);
                            logger.log(Level.FINE, "Notification tables updated for BR " + notifType + " notification");
                        }
                    }
                } else {
                    logger.log(Level.SEVERE, "Unable to get Escalation IDs for " + notifType + ". Unable to send notification for WO");
                }
            } else {
                logger.log(Level.SEVERE, "Unable to get NotificationDO for " + notifType + ". Unable to send notification for WO");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to send BR notification for notification - " + notifType, e);
            e.printStackTrace();
            notified = false;
        }
        return notified;
    }



}
