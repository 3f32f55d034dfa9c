/*
 * Pushes a saved broadcast message to technicians and records a notification entry for each of
 * them. afterDBEvent reads the sender id from the bean and asks getBroadCastMesgTechs for two
 * lists. The first holds the targeted technicians as Long ids, from the selected sites, the
 * selected groups, or every technician. filterOnlineTechs reduces that list to the logged-in ones
 * as String ids. Only those online ids get the websocket message, while the full list is passed on
 * for stored notification entries.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BroadCastMesgListener implements EntityListener {
    private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            logger.log(Level.FINE, "Inside BroadCastMesgListener afterDBEvent");
            // The bean's user.id is read as a string and turned into a Long, and that id becomes
            // the sender on both the websocket message and the notification entries.
            EntityBeanObject broadCastMesgObj=(EntityBeanObject) event.new_beanobj;
            JSONObject userObj =  broadCastMesgObj.getJSONObject("user");
            Long userId = new Long(userObj.getString("id"));
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            JSONObject obj  = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(broadCastMesgObj, "BROADCAST");

            // The map is keyed "associated_techs" and "loggedin_techs", and these keys must match
            // the puts in getBroadCastMesgTechs. If that method failed before its puts, both lists
            // here are null.
            HashMap bcmTechListMap  = getBroadCastMesgTechs(broadCastMesgObj, userId);
            logger.log(Level.FINE, "bcmTechListMap::::::;" , bcmTechListMap);
            ArrayList associated_tech_list = (ArrayList) bcmTechListMap.get("associated_techs");
            ArrayList logged_in_techs = (ArrayList) bcmTechListMap.get("loggedin_techs");

            sdUtil.populateSystemLog("BroadcastMessage", "-", "Broadcast message sent successfully", "-", 2, 1);

            // The bean is serialised into the websocket payload under the GeneralNotifications
            // channel with type broad_cast_mesg, and the message's own id is kept as the
            // reference.
            Message mesg = new Message(obj.toString(), 0L, userId.toString(), "GeneralNotifications", "broad_cast_mesg", broadCastMesgObj.getString("id"));
            // Only logged-in technicians receive the live push, and the ids are Strings because
            // filterOnlineTechs converts them.
            NotificationServlet.sendUserMessage(logged_in_techs, mesg, userId.toString());

            // Every targeted technician gets a stored entry, including those offline, and the
            // online list is passed so the utility can tell the two groups apart.
            TechnicianSpaceUtil.addDynamicNotifEntries(associated_tech_list,logged_in_techs,broadCastMesgObj,userId,"broadcast_message","BROADCAST");


        } catch (Exception e) {
            // Failures are printed and swallowed, so the database change that fired this listener
            // is not affected by a notification error.
            e.printStackTrace();
        }
    }

    /**
     * Returns false, so a failed delete triggers no notification from this listener.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Picks the targets from the selected_sites_groups string, which must parse as JSON. With
     * sites and groups, sites minus group-owned sites plus group members are used. With sites
     * alone, every site's technicians are used. Any other case falls back to all technicians,
     * including missing or unparsable JSON and groups without sites.
     */
    private HashMap getBroadCastMesgTechs(JSONObject broadCastObj, Long userId) throws Exception {
        HashMap techMap = new HashMap();
        try {
            ArrayList logged_in_techs = new ArrayList();
            ArrayList associated_techs = new ArrayList();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
            JSONObject obj = new JSONObject();
            if (broadCastObj.has("selected_sites_groups")) {
                try {
                    // A parse failure is only logged, and obj stays empty so the all-technicians
                    // branch is taken below.
                    obj = new JSONObject(broadCastObj.getString("selected_sites_groups"));
                } catch (Exception e) {
                    logger.log(Level.INFO,"Exception while converting string to JSONObject");
                }
            }
            if(obj.has("sites") && !obj.has("groups")) {
                associated_techs = getBCMAssociatedSiteTechs(obj, sdUtil, hdSdUtil,userId);
            } else if(obj.has("sites") && obj.has("groups")) {
                associated_techs = getBCMAssociatedSiteGroupTechs(obj, sdUtil, hdSdUtil,userId);
            } else {
                Hashtable all_technicians = ServiceDeskUtil.getInstance().getAllTechnician();
                // The keys of the all-technician table are the technician ids, so the list holds
                // Longs like the site and group branches do.
                associated_techs = Collections.list(all_technicians.keys());
            }
            logged_in_techs = filterOnlineTechs(associated_techs);
            techMap.put("associated_techs",associated_techs);
            techMap.put("loggedin_techs", logged_in_techs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techMap;
    }

    /**
     * Keeps, in input order, each id that NotificationUtil reports as logged in, converted to
     * String. The input ids must be Longs, or the cast throws and only the ids collected so far
     * are returned.
     */
    private ArrayList filterOnlineTechs(ArrayList associated_techs) throws Exception{
        ArrayList logged_in_techs = new ArrayList();
        try {
            NotificationUtil notifUtil = NotificationUtil.getInstance();
            int techs_length = associated_techs.size();
            for (int i = 0; i < techs_length; i++) {
                Long technicianId = (Long) associated_techs.get(i);
                if (notifUtil.isUserLoggedIn(technicianId.toString())) {
                    logged_in_techs.add(technicianId.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logged_in_techs;
    }

    /**
     * Splits the comma-separated site ids and unions each site's technicians, skipping ids already
     * added. For example, "1,-1" gives the technicians of site 1 plus those returned for a null
     * site, without duplicates.
     */
    private ArrayList getBCMAssociatedSiteTechs(JSONObject obj, ServiceDeskUtil sdUtil,HdServiceDeskUtil hdSdUtil,Long userId) throws Exception {
        ArrayList associated_techs = new ArrayList();
        try {
            String sites = obj.getString("sites");
            String[] sites_Array = sites.split(",");
            int len = sites_Array.length;
            for(int i = 0; i < len; i++) {
                String siteId = sites_Array[i];
                Long longSiteId = null;
                // "-1" is passed to getAllTechnician as null, and any other value must be numeric
                // or the Long constructor throws.
                if(!"-1".equals(siteId)) {
                    longSiteId = new Long(siteId);
                }
                Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
                Iterator itr = site_techs.keySet().iterator();
                while(itr.hasNext()) {
                    Long techId = (Long) itr.next();
                    if(!associated_techs.contains(techId)) {
                        associated_techs.add(techId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return associated_techs;
    }

    /**
     * Unions technicians of the sites left after removing sites that own a selected group, then
     * adds each selected group's members, skipping duplicates. For example, sites "1,2" and group
     * "5", whose queue row has SITEID 2, gives site 1's technicians plus group 5's technicians.
     * Any exception is printed and the list built so far is returned.
     */
    private ArrayList getBCMAssociatedSiteGroupTechs(JSONObject obj,ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil,Long userId) throws Exception  {
        ArrayList associated_techs = new ArrayList();
        try {
            String groups = obj.getString("groups").trim();
            // A blank group string is treated as a sites-only selection.
            if(("").equals(groups)) {
                return getBCMAssociatedSiteTechs(obj, sdUtil, hdSdUtil, userId);
            }
            if(!("").equals(groups)) {
                String sites = obj.getString("sites").trim();
                ArrayList site_list = new ArrayList(Arrays.asList(sites.split(",")));
                // The clone is pruned while site_list stays untouched.
                ArrayList new_site_list =(ArrayList) site_list.clone();
                ArrayList group_list = new ArrayList(Arrays.asList(groups.split(",")));
                int group_len = group_list.size();
                DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
                // Sites that own one of the selected groups are covered by the group technicians below
                for(int i = 0; i < group_len; i++) {
                    String groupId = (String) group_list.get(i);
                    // Each group id is looked up in the cached QueueDefinition rows by QUEUEID,
                    // and a group whose SITEID is null is matched against site "-1".
                    Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),new Long(groupId), 0);
                    Row groupRow = allQueuesDObj.getRow("QueueDefinition",groupCrit);
                    Long siteId = (Long) groupRow.get("SITEID");
                    String siteIdStr = "-1";
                    if(siteId!=null) {
                        siteIdStr = siteId.toString();
                    }
                    // The site ids must be written exactly like Long.toString output, with no
                    // spaces, or the removal will not match.
                    if(new_site_list.contains(siteIdStr)) {
                        new_site_list.remove(siteIdStr);
                    }
                }
                int new_site_len = new_site_list.size();
                // Same "-1" to null site rule as in getBCMAssociatedSiteTechs.
                for(int i = 0; i < new_site_len; i++)
                {
                    String siteId = (String) new_site_list.get(i);
                    Long longSiteId = null;
                    if(!"-1".equals(siteId)) {
                        longSiteId = new Long(siteId);
                    }
                    Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
                    Iterator itr = site_techs.keySet().iterator();
                    while(itr.hasNext()) {
                        Long techId = (Long) itr.next();
                        if(!associated_techs.contains(techId)){
                            associated_techs.add(techId);
                        }
                    }
                }
                int group_list_len = group_list.size();
                for(int i = 0; i < group_list_len; i++) {
                    String groupId = (String) group_list.get(i);
                    // Members of each selected group are added whether or not their site was
                    // selected.
                    ArrayList queue_techs = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(Long.parseLong(groupId));
                    Iterator itr = queue_techs.iterator();
                    while(itr.hasNext()) {
                        Long techId = (Long) itr.next();
                        if(!associated_techs.contains(techId)) {
                            associated_techs.add(techId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return associated_techs;
    }
}
