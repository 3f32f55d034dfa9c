/*
 * Singleton that drives notifications for knowledge-base solutions. triggerSolutionNotifications
 * maps a solution's approval status, via status ids from SolutionDetailsUtil, to notification type
 * names and passes them to NotifyUtil. getNotifyRecipientsDetailsQuery builds a query over a
 * solution's notifications and their recipients. getNotifiedUserDetails filters such rows by
 * notification date and turns each recipient into a Hashtable entry through loadUserDetailsInHash.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionNotificationUtil
{
    private static Logger logger = Logger.getLogger(SolutionNotificationUtil.class.getName());
    /**
     * Created on the first getInstance call together with messageUtil; later calls return the same
     * object.
     */
    private static SolutionNotificationUtil solutionNotificationUtil = null;
    private static MessageUtil messageUtil = null;
    
        
    public static SolutionNotificationUtil getInstance() throws Exception
        {
            if(solutionNotificationUtil == null)
                {
                    messageUtil = MessageUtil.getInstance();
                    solutionNotificationUtil = new SolutionNotificationUtil();
                }
            return solutionNotificationUtil;
        }
       
         /**
            * To trigger notifications for solution through Notification Framework
            * based on its approval status
        **/
                        
        public void triggerSolutionNotifications(SolutionForm solutionForm) throws Exception 
        {
                // The three status lookups run before the try, so a lookup failure propagates to
                // the caller instead of being logged.
                Long statusId = solutionForm.getApprovalStatusID();
                Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
                Long approvalPendingStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
                Long rejectedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
                                
                try{
                    ArrayList notTypes = new ArrayList();
                        // Type selection by status: Approval Pending adds nothing. Any other
                        // status adds NotifyAdd_UpdateSolution. Approved also adds
                        // Notify_NewApprovedSolution and AcknowledgeUserSolution. Rejected also
                        // adds AcknowledgeUserSolution. Example: Rejected gives
                        // [NotifyAdd_UpdateSolution, AcknowledgeUserSolution].
                        if (!statusId.equals(approvalPendingStatus))
                            notTypes.add("NotifyAdd_UpdateSolution");
                        if (statusId.equals(approveStatus) || statusId.equals(rejectedStatus)) 
                        {
                                                
                              if (statusId.equals(approveStatus))
                                  notTypes.add("Notify_NewApprovedSolution");
                              notTypes.add("AcknowledgeUserSolution");
                         }
                   // sendNotification is called even when the list is empty, as it is for Approval
                   // Pending.
                   NotifyUtil.getInstance().sendNotification(solutionForm,notTypes); 
              } 
            catch(Exception exp) 
              {
                    // Failures while choosing types or sending, including a null statusId, are
                    // logged and not rethrown.
                    logger.log(Level.SEVERE,"Notification sending failed",exp);
              }
     }
                        
       /* Method to get the query for notifications and their recipients of a solution */ 
    
        public SelectQuery getNotifyRecipientsDetailsQuery (Long solutionID) throws Exception
        {
            // Starts from the Notify_Solution rows for the solution and reaches Notification, then
            // Notification_Recipients. One result therefore holds the notification dates and the
            // recipient rows, the shape getNotifiedUserDetails filters.
            SelectQuery solutionNotifQuery = new SelectQueryImpl (Table.getTable("Notify_Solution"));//No I18N
            
            /* Join Notify_Solution with Notification table */
            Join join = new Join("Notify_Solution", "Notification", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, "Notify_Solution", "Notification", 1);//No I18N
            solutionNotifQuery.addJoin(join);
            
            /* Join Notification table with Notification_Recipients table */
            join = new Join("Notification", "Notification_Recipients", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, "Notification", "Notification_Recipients", 1);//No I18N
            solutionNotifQuery.addJoin(join);        
            
            Criteria criteria = new Criteria(Column.getColumn("Notify_Solution","SOLUTIONID"), solutionID, 0);//No I18N
            solutionNotifQuery.setCriteria(criteria);
            solutionNotifQuery.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
            solutionNotifQuery.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
            solutionNotifQuery.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
            solutionNotifQuery.addSelectColumn(Column.getColumn("Notify_Solution","SOLUTIONID"));
            return solutionNotifQuery;
            
        }
        
        /* Method to construct Hashtable of details of users notified between the comment time and the last updated time */
        public Hashtable getNotifiedUserDetails (DataObject recipientsDOB,Row commentHistoryRow,Long lastUpdatedTime,HashMap solutionApprList) throws Exception
        {
            Hashtable userDetailsHash = new Hashtable();
            Iterator recipientsIter; 
            // The window runs from the comment's UPDATEDTIME to lastUpdatedTime. It is applied in
            // memory to recipientsDOB, which must hold Notification rows joined to
            // Notification_Recipients.
            Criteria criteria= new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE"),commentHistoryRow.get("UPDATEDTIME"),6);//No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE"),lastUpdatedTime,5));//No I18N
            recipientsIter = recipientsDOB.getRows("Notification_Recipients", criteria);//No I18N
            while(recipientsIter.hasNext())
            {
                Row userRow = (Row) recipientsIter.next();
                // The same Hashtable is passed in and returned on each step, so entries build up,
                // and a repeated key keeps the last value.
                userDetailsHash = loadUserDetailsInHash(userRow, solutionApprList,userDetailsHash);
            }
            return userDetailsHash;
        }
        
        private Hashtable loadUserDetailsInHash(Row userRow, HashMap solutionApprList,Hashtable userDetailsHash) throws Exception
        {
            // solutionApprList maps a recipient email to a String array. For a listed email,
            // element 1 becomes the key and element 0 the value, and no database lookup is done.
            String [] temp = (String[])(String[])solutionApprList.get(userRow.get("RECIPIENT_EMAIL"));
            if (temp != null)
            {
                userDetailsHash.put(temp[1],temp[0]);	
                return userDetailsHash;
            }
            // Any other email is resolved to a user id, then to FIRST_NAME from AaaUser, and
            // stored as id to name. An email with no user id adds nothing.
            Long userid = UserAdminUtil.getInstance().getUserId((String)userRow.get("RECIPIENT_EMAIL"));//No I18N
            if (userid!= null){
                Criteria cr= new Criteria(Column.getColumn("AaaUser", "USER_ID"),userid,0); //No I18N
                String userName=(String)DBUtilities.getInstance().getResultObject("AaaUser",cr,"FIRST_NAME"); //No I18N
           	userDetailsHash.put(userid,userName);
            }
            return userDetailsHash;
        }
}
