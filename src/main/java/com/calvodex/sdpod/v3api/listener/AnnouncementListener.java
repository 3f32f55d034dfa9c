/*
 * Reacts to saved, updated or deleted announcements. For an add or update, it pushes a live
 * notification once the announcement's start time has passed. It sends mail through the job queue,
 * or directly when the scheduler is down. It also syncs the announcement to DC when display_in_dc
 * is set. For a delete, it removes the DC copy if one was recorded. sendAnnoucementNotification is
 * static and picks the recipients: logged-in technicians holding the ViewAnnouncements role, plus
 * logged-in requesters when the announcement is public.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementListener implements EntityListener{
    private static Logger logger = Logger.getLogger(AnnouncementListener.class.getName());
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Add and update share one path, and the event type only changes the notification type and
        // the DC operation name.
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            EntityBeanObject announcementObj=event.new_beanobj;
            Long announcementId=announcementObj.getLong("id");
            try {
                logger.log(Level.INFO, "Inside AnnouncementListener afterDBEvent");
                if (announcementId != null) {
                    // from_date is compared in epoch milliseconds, and a future-dated announcement
                    // gets no live push here.
                    if(announcementObj.getJSONObject("from_date").getLong("value") <= System.currentTimeMillis()) {
                        // The notification type is "Announcement_" joined to the event type's
                        // string form.
                        sendAnnoucementNotification(announcementObj, "Announcement_"+String.valueOf(event.getType()));
                    }
                    // With the scheduler running, mail is deferred to a MAIL_NOTIFICATION_JOB that
                    // carries the whole bean. Otherwise the mail is sent inline to email_ids,
                    // which is null when that key is absent.
                    if (JobScheduler.isJobSchedulerRunning()) {
                        JSONObject jobInputJson = new JSONObject();
                        jobInputJson.put("ENTITY_NAME","ANNOUNCEMENT");
                        jobInputJson.put("ENTITY_ID", announcementId);
                        jobInputJson.put("NOTIFY_TYPE", "MAIL");
                        jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
                        jobInputJson.put("ANNOUNCEMENT_OBJ", announcementObj);
                        JobInput jobInput = new JobInput(jobInputJson);
                        JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                    }else {
                        JSONArray emailID = announcementObj.optJSONArray("email_ids");
                        AnnouncementUtil.getInstance().mailUser(emailID, announcementObj);
                    }
                    // DC sync uses AddAnnouncement, or EditAnnouncement for an update, and is also
                    // queued when the scheduler runs.
                    if (announcementObj.optBoolean("display_in_dc")) {
                        String operation = "AddAnnouncement";
                        if (event.getType().equals(EventType.UPDATE)) {
                            operation = "EditAnnouncement";
                        }
                        if (JobScheduler.isJobSchedulerRunning()) {
                            logger.log(Level.INFO, "Inside AnnouncementListener JobSchedulerRunning");
                            JSONObject jobInputJson = new JSONObject();
                            jobInputJson.put("ENTITY_ID", announcementId);
                            jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
                            jobInputJson.put("OPERATION", operation);
                            JobInput jobInput = new JobInput(jobInputJson);
                            JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
                        } else {
                            logger.log(Level.INFO, "Inside AnnouncementListener JobScheduler is not Running");
                            DCUtil.getInstance().addAnnouncementToDC(operation, announcementId, null);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors on add or update are logged and kept from reaching the caller, but the
                // delete branch below has no such catch.
                logger.log(Level.SEVERE,"Error in afterDBEvent of announcement", e);
            }
        }
        else if(event.getType().equals(EventType.DELETE)) {
            EntityBeanObject announcementObj=event.old_ro_beanobj;
            // A null dc_announcement_id means the announcement was never pushed to DC, so nothing
            // is deleted there.
            Long dc_announcement_id=announcementObj.isNull("dc_announcement_id") ? null : announcementObj.getLong("dc_announcement_id");
            if(dc_announcement_id!=null) {
               	DCUtil.getInstance().deleteAnnouncementInDC(dc_announcement_id);
            }
        }
    }

    /**
     * Sends one websocket message to the chosen logged-in users, then records notification entries
     * for every role-holding technician, online or not.
     */
    public static void sendAnnoucementNotification(EntityBeanObject announcementObj, String type) throws Exception {
        Long user = HdServiceDeskUtil.getInstance().getUserId();

        JSONObject obj = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(announcementObj,"ANNOUNCEMENT");
        Long announcementId = announcementObj.getLong("id");

        Message mesg = new Message(obj.toString(), 0L, user.toString(), "GeneralNotifications","Announcement", announcementId.toString());
        ArrayList logged_in_requesters = new ArrayList();
        // Requesters are only considered for public announcements, and otherwise the list stays
        // empty and any group filter has nothing to keep.
        if (announcementObj.getBoolean("is_public")) {
            logged_in_requesters = NotificationUtil.getInstance().getLoggedInRequesters();
        }
        ArrayList users_to_notify = new ArrayList();
        logger.log(Level.INFO, "Inside AnnouncementListener announcementObj ");
        // A requester is kept only if retainAll of their groups against the announcement's
        // user_groups ids leaves something. Under an MSP license that filtered list also becomes
        // users_to_notify.
        if(announcementObj.getBoolean("has_user_group")) {
            ArrayList<String> filteredRequesters =new ArrayList<String>();
            JSONArray groupIds=announcementObj.getJSONArray("user_groups");
            int groupCount=groupIds.length();
            Set<Long> from_group_ids = new TreeSet<Long>();
            for(int i=0; i<groupCount;i++)
            {
                from_group_ids.add(groupIds.getJSONObject(i).getLong("id"));
            }
            int size = logged_in_requesters.size();
            for (int ittrator = 0; ittrator < size; ittrator++) {
                String userid = (String) logged_in_requesters.get(ittrator);
                ArrayList groups = UserGroupUtil.getInstance().getUserGroupsForUser(Long.parseLong(userid));
                Set<String> userGroupIds =new TreeSet<String>(groups);
                userGroupIds.addAll(groups);
                userGroupIds.retainAll(from_group_ids);
                if(userGroupIds.size()!=0)
                {
                    filteredRequesters.add(userid);
                }
            }
            logged_in_requesters=filteredRequesters;
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                users_to_notify = logged_in_requesters;
            }
        }
        // MSP public announcements without user groups get their requester list recomputed by
        // getMSPUsers.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && announcementId != null &&
                announcementObj.getBoolean("is_public") && !announcementObj.getBoolean("has_user_group"))
            logged_in_requesters = MSPFactory.getMSPDeskUtil().getMSPUsers(announcementId,announcementObj,logged_in_requesters,users_to_notify);
        // Only technicians whose role allows ViewAnnouncements are targeted. The loop matches each
        // logged-in user id, parsed as a Long, against those keys and keeps it as a String.
        ArrayList all_Technicians = new ArrayList(ServiceDeskUtil.getInstance().getTechsWithRole("ViewAnnouncements", "userid").keySet());
        ArrayList LoggedInTechnicians = new ArrayList();
        Object[] loggedInUsers = NotificationUtil.getInstance().getUsers();
        for (Object userid : loggedInUsers) {
            String userId = userid.toString();
            if (all_Technicians.contains(Long.parseLong(userId))) {
                LoggedInTechnicians.add(userId);
            }
        }

        // Technicians come first and requesters follow, and an id present in both lists is added
        // twice.
        ArrayList all_loggedin_users = new ArrayList();
        all_loggedin_users.addAll(LoggedInTechnicians);
        all_loggedin_users.addAll(logged_in_requesters);

        NotificationServlet.sendUserMessage(all_loggedin_users, mesg, user.toString());

        TechnicianSpaceUtil.addDynamicNotifEntries(all_Technicians, LoggedInTechnicians, announcementObj, user, type,"ANNOUNCEMENT");

        }

    /**
     * Returns false, so a failed delete triggers no notification from this listener.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
