/*
 * Sends solution notifications and keeps the settings for review and expiry reminders.
 * triggerSolutionNotifications maps a solution's approval status to notification type keys and
 * passes them to NotifyUtil. notifyEscalatedSolution sends the reminder types and then sets
 * matching flags on the solution's SolutionInfo row. getNotifyRecipientsDetailsQuery builds the
 * recipients query whose result getNotifiedUserDetails filters to a time window and turns into an
 * id-to-name table. updateNotificationDetails writes the "notify before days" values into
 * SolutionGlobalConfig rows keyed by CATEGORY, and getNotificationDetailsForSolution reads them
 * back for a page.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class SolutionNotificationUtil {
    
    private static Logger logger                = Logger.getLogger(SolutionNotificationUtil.class.getName());
    /**
     * Shared instance, built lazily by getInstance together with messageUtil.
     */
    private static SolutionNotificationUtil solutionNotificationUtil = null;
    private static MessageUtil messageUtil                          = null;
    
    /**
     * Only the first call creates the instance and loads messageUtil, and later calls return that
     * same object. If MessageUtil.getInstance throws, the instance stays null and the next call
     * tries again.
     */
    public static SolutionNotificationUtil getInstance()throws Exception{
        if(solutionNotificationUtil == null){
            messageUtil                = MessageUtil.getInstance();
            solutionNotificationUtil   = new SolutionNotificationUtil();
        }    
        return solutionNotificationUtil;
    }

    /**
     * The three status ids are looked up outside the try, so a failure there reaches the caller. A
     * failure while building the list or sending is only logged.
     */
    public void triggerSolutionNotifications(SolutionForm solutionForm) throws Exception{
        Long  statusId = solutionForm.getApprovalStatusID();            
        Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        Long approvalPendingStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
        Long rejectedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
        try{
            ArrayList notTypes = new ArrayList();
            // Approved gives NotifyAdd_UpdateSolution, Notify_NewApprovedSolution and
            // AcknowledgeUserSolution. Rejected gives NotifyAdd_UpdateSolution and
            // AcknowledgeUserSolution. Approval Pending gives an empty list. Any other status
            // gives only NotifyAdd_UpdateSolution. A null statusId throws here, inside the try, so
            // it is logged.
            if(! ( statusId.equals(approvalPendingStatus)) ){
                notTypes.add("NotifyAdd_UpdateSolution");
            }   
            if(statusId.equals(approveStatus) || statusId.equals(rejectedStatus)){
                if(statusId.equals(approveStatus)){
                notTypes.add("Notify_NewApprovedSolution");
                }
                notTypes.add("AcknowledgeUserSolution");
            }   
            // Called even when the list is empty, as in the Approval Pending case.
            NotifyUtil.getInstance().sendNotification(solutionForm,notTypes);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Notification sending failed",exp);
        }        
    }
    
    /**
     * The left joins keep a Notify_Solution row even when it has no Notification or recipient
     * rows. The filter on SOLUTIONID limits results to one solution.
     */
    public SelectQuery getNotifyRecipientsDetailsQuery(Long solutionID) throws Exception{
        SelectQuery solutionNotifQuery=new SelectQueryImpl(Table.getTable("Notify_Solution"));
        Join join = new Join("Notify_Solution", "Notification",
                new String[] {"NOTIFICATIONID"},
                new String[] {"NOTIFICATIONID"},
                "Notify_Solution","Notification",Join.LEFT_JOIN);
        solutionNotifQuery.addJoin(join);
        join = new Join("Notification", "Notification_Recipients",
                new String[] {"NOTIFICATIONID"},
                new String[] {"NOTIFICATIONID"},
                "Notification","Notification_Recipients",Join.LEFT_JOIN);
        solutionNotifQuery.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("Notify_Solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        solutionNotifQuery.setCriteria(criteria);
        solutionNotifQuery.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        solutionNotifQuery.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
        // All recipient columns are selected because getNotifiedUserDetails reads RECIPIENT_EMAIL
        // from these rows.
        solutionNotifQuery.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        solutionNotifQuery.addSelectColumn(Column.getColumn("Notify_Solution", "SOLUTIONID"));
        return solutionNotifQuery;
    }
    
    /**
     * Expects a DataObject loaded with the query above. Recipients are kept only when
     * lastUpdatedTime < NOTIFICATIONDATE <= the comment row's UPDATEDTIME. With lastUpdatedTime
     * 100 and UPDATEDTIME 200, notifications at 150 and 200 count, while one at 100 does not. A
     * recipient seen twice adds one entry, because its key is put again.
     */
    public Hashtable getNotifiedUserDetails(DataObject recipientsDOB,Row commentHistoryRow,Long lastUpdatedTime,HashMap solutionApprList) throws Exception{
        Hashtable userDetailsHash=new Hashtable();
        Criteria criteria=new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE" ),commentHistoryRow.get("UPDATEDTIME"),QueryConstants.LESS_EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE" ),lastUpdatedTime,QueryConstants.GREATER_THAN));
        Iterator recipientsIter=recipientsDOB.getRows("Notification_Recipients",criteria);
        while(recipientsIter.hasNext()){
            Row userRow=(Row)recipientsIter.next();
            // The same table is passed in and returned on each call, so entries build up across
            // all recipients.
            userDetailsHash = loadUserDetailsInHash(userRow,solutionApprList,userDetailsHash);           
        }
        return userDetailsHash;
    }
    
    private Hashtable loadUserDetailsInHash(Row userRow,HashMap solutionApprList,Hashtable userDetailsHash) throws Exception{
       // solutionApprList maps an email to a String array. Element 1 becomes the key and element 0
       // the value. A match here takes priority over the user lookup below.
       String[] temp = (String[]) solutionApprList.get(userRow.get("RECIPIENT_EMAIL"));
       if (temp != null){
            userDetailsHash.put(temp[1],temp[0]);
        }
       else {
            // When the email resolves to no user id, the recipient adds nothing. Otherwise the key
            // is the Long user id and the value is the AaaUser FIRST_NAME.
            Long userid = UserAdminUtil.getInstance().getUserId((String)userRow.get("RECIPIENT_EMAIL"));
            if(userid != null){
                Criteria cr = new Criteria(Column.getColumn("AaaUser","USER_ID"),userid,QueryConstants.EQUAL);
                String userName = (String) DBUtilities.getInstance().getResultObject("AaaUser", cr, "FIRST_NAME");
                userDetailsHash.put(userid,userName);
            }
       }
       return userDetailsHash;
    }
    
    /**
     * Generic module settings are saved first. Each before-days value is then written only when
     * its checkbox arrives as "on" and the value passes isIntegerValue. In any other case the
     * stored value stays unchanged.
     */
    public void updateNotificationDetails(HttpServletRequest request) throws Exception{
        NotificationUtil.getInstance().updateNotificationDetails(request,"Solutions");

        if("on".equals(request.getParameter("NotifySolutionOwner_ReviewDate"))){
            if(request.getParameter("reviewnotifybeforedays")!=null && isIntegerValue(request.getParameter("reviewnotifybeforedays"))){
                // The update targets every SolutionGlobalConfig row whose CATEGORY is ReviewDate.
                // It stores the request text as given, for example "7".
                Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig","CATEGORY"), "ReviewDate", QueryConstants.EQUAL);
                UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
                uql.setCriteria(crit);
                uql.setUpdateColumn("PARAMVALUE", request.getParameter("reviewnotifybeforedays"));
                ResourcesUtil.getInstance().update(uql);
            }
        }
        if("on".equals(request.getParameter("NotifySolutionOwner_ExpiryDate"))){
            // Same rule as the review value, applied to the ExpiryDate row.
            if(request.getParameter("expirynotifybeforedays")!=null && isIntegerValue(request.getParameter("expirynotifybeforedays"))){
                Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig","CATEGORY"), "ExpiryDate", QueryConstants.EQUAL);
                UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
                uql.setCriteria(crit);
                uql.setUpdateColumn("PARAMVALUE", request.getParameter("expirynotifybeforedays"));
                ResourcesUtil.getInstance().update(uql);
            }
        }
    }
    
    /**
     * Returns true for "0" or "15". Returns false for "-3", for "abc" and for null, since parseInt
     * throws on null and on non-numeric text and the catch turns that into false.
     */
    public boolean isIntegerValue(String value) throws Exception{
        try{
            logger.log(Level.INFO,"isIntegerValue - value::"+value); 
            int valueInt = Integer.parseInt(value);
            if(valueInt<0){
                logger.log(Level.INFO,"isIntegerValue - negative"); 
                return false;
            }
        }catch(Exception e){
            logger.log(Level.INFO,"isIntegerValue - Exception"); 
            return false;
            }
        logger.log(Level.INFO,"isIntegerValue - true"); 
        return true;
    }
    
    /**
     * The generic markup from NotificationUtil is returned unchanged. The two before-days values
     * go into page scope for the page to read.
     */
    public String getNotificationDetailsForSolution(PageContext pageContext) throws Exception{
        String genCode = NotificationUtil.getInstance().getDetailsForModule("Solutions",pageContext);
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "*"));
        // Loads the whole config table once, and both categories are then picked out of that
        // DataObject in memory.
        DataObject sgcDO = DataAccess.get(sq);

        String reviewNotifyBeforeDays = (String) sgcDO.getValue("SolutionGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "ReviewDate", QueryConstants.EQUAL));
        String expiryNotifyBeforeDays = (String) sgcDO.getValue("SolutionGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "ExpiryDate", QueryConstants.EQUAL));

        pageContext.setAttribute("reviewNotifyBeforeDays", reviewNotifyBeforeDays);
        pageContext.setAttribute("expiryNotifyBeforeDays", expiryNotifyBeforeDays);
        
       return genCode;
    }
    
    /**
     * Review comes before expiry in the list. When neither notification is enabled, the list is
     * empty.
     */
    public ArrayList getSolutionEscalationEnabledNotifyTypes() throws Exception{
        ArrayList notifyTypes = new ArrayList();
        Boolean solutionReviewNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ReviewDate");
        Boolean solutionExpiryNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ExpiryDate");
        if(solutionReviewNotify){
            notifyTypes.add("NotifySolutionOwner_ReviewDate");
        }
        if(solutionExpiryNotify){
            notifyTypes.add("NotifySolutionOwner_ExpiryDate");
        }
        return notifyTypes;
    }
    
    /**
     * The solution is loaded, then notified, then marked. If sending throws, the flags are not
     * set, so the solution stays unmarked.
     */
    public void notifyEscalatedSolution(Long solutionID, ArrayList notifyTypes) throws Exception{
        SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID, true);
        NotifyUtil.getInstance().sendNotification(solForm, notifyTypes);
        getInstance().markSolutionAsNotified(solutionID, notifyTypes);
    }
    
    /**
     * Sets only the flags whose type is in the list, and always sets them to true. Nothing here
     * clears a flag.
     */
    public void markSolutionAsNotified(Long solutionID, ArrayList notifyTypes) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("SolutionInfo");
        updateQuery.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionID, QueryConstants.EQUAL));
        if(notifyTypes.contains("NotifySolutionOwner_ReviewDate")){
            updateQuery.setUpdateColumn("REVIEW_NOTIFIED", true);
        }
        if(notifyTypes.contains("NotifySolutionOwner_ExpiryDate")){
            updateQuery.setUpdateColumn("EXPIRY_NOTIFIED", true);
        }
        DataAccessUtil.getInstance().update(updateQuery);
    }
}
