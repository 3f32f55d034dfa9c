/*
 * After a broadcast message is saved, works out which technicians it targets, pushes a live
 * websocket message to those of them currently logged in, writes a system log entry and records
 * notification entries for every targeted technician. Targets come from the
 * "selected_sites_groups" JSON string: sites alone select each site's technicians, sites with
 * groups select technicians of sites not owned by a listed group plus each group's queue
 * technicians, and anything else selects every technician. The collected ids are then filtered by
 * login state. Each method catches and prints its own exceptions, so failures end in shorter lists
 * rather than a thrown error.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BroadCastMesgListener implements EntityListener {
    private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());

    /**
     * Nothing is checked or changed before the save; all the work happens in afterDBEvent.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
		try {
			logger.log(java.util.logging.Level.INFO,"Inside BroadCastMesgListener afterDBEvent");
			// The saved broadcast bean; its "user" object supplies the sender id used for the
			// websocket message and the notification entries.
			EntityBeanObject broadCastMesgObj = event.new_beanobj; 
			JSONObject userObj = broadCastMesgObj.getJSONObject("user");
			// The id is read as a string and parsed; a non-numeric id throws
			// NumberFormatException, which the catch below prints.
			Long userId = new Long(userObj.getString("id"));
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			JSONObject obj = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(broadCastMesgObj,"BROADCAST");
			HashMap bcmTechListMap = getBroadCastMesgTechs(broadCastMesgObj,userId);
			logger.log(java.util.logging.Level.INFO,"bcmTechListMap::::::;"+bcmTechListMap);
			// associated_techs holds Long technician ids, while loggedin_techs holds the same ids
			// converted to String by filterOnlineTechs.
			ArrayList associated_tech_list = (ArrayList)bcmTechListMap.get("associated_techs");
			ArrayList logged_in_techs = (ArrayList)bcmTechListMap.get("loggedin_techs");
			sdUtil.populateSystemLog("BroadcastMessage", "-", "Broadcast message sent successfully", "-", 2, 1);
			// The payload is the websocket JSON built above, tagged with the sender id, the
			// "GeneralNotifications" category, the "broad_cast_mesg" type and the broadcast's own
			// id.
			Message mesg =  new Message( obj.toString() ,0L,userId.toString(), "GeneralNotifications","broad_cast_mesg",broadCastMesgObj.getString("id"));
			NotificationServlet.sendUserMessage(logged_in_techs, mesg , userId.toString());
			// Both lists are passed, so entries are recorded for every targeted technician and not
			// only for those who got the live push.
			TechnicianSpaceUtil.addDynamicNotifEntries(associated_tech_list, logged_in_techs, broadCastMesgObj, userId, "broadcast_message", "BROADCAST");
		}
		catch(Exception e) {
			// The exception is printed and not rethrown, so afterDBEvent returns normally even
			// when the fan-out fails.
			e.printStackTrace();
		}
    }
    
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	/**
	 * Returns a map with "associated_techs" (Long ids) and "loggedin_techs" (String ids); if an
	 * exception is caught before the puts, the map comes back without these keys.
	 */
	private HashMap getBroadCastMesgTechs(JSONObject broadCastObj,Long userId) throws Exception
	{
		HashMap techMap = new HashMap();
		try {
    		ArrayList logged_in_techs = new ArrayList();
    		ArrayList associated_techs = new ArrayList();
    		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    		HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
    		// Starts empty, so a missing or unparsable "selected_sites_groups" value falls through
    		// to the all-technicians branch.
    		JSONObject obj = new JSONObject();
    		if(broadCastObj.has("selected_sites_groups")){
    			try{
    			// The field holds JSON as a string, for example {"sites":"1,2","groups":"5"}.
    			obj = new JSONObject(broadCastObj.getString("selected_sites_groups"));
    			}
    			catch(Exception e){
    				logger.log(java.util.logging.Level.INFO,"Exception while converting string to JSONObject");
    			}
    		}
    		// Groups given without sites also fall to the last branch and select every technician.
    		if(obj.has("sites") && !obj.has("groups")){
                associated_techs = getBCMAssociatedSiteTechs(obj,sdUtil,hdSdUtil,userId);
    		}
    		else if(obj.has("sites") && obj.has("groups")){
    			associated_techs = getBCMAssociatedSiteGroupTechs(obj,sdUtil,hdSdUtil,userId);
    		}
    		else{
    			// When No associated sites and groups then add all the technicians.
    			Hashtable all_technicians = ServiceDeskUtil.getInstance().getAllTechnician();
    			// The keys of the all-technician table are taken as the technician ids.
    			associated_techs = Collections.list(all_technicians.keys());
    		}
    		logged_in_techs = filterOnlineTechs(associated_techs);
    		techMap.put("associated_techs", associated_techs);
    		techMap.put("loggedin_techs", logged_in_techs);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return techMap;
	}
	
	/**
	 * Keeps the input order and returns each logged-in id as a String; an element that is not a
	 * Long stops the loop, and the ids gathered so far are returned.
	 */
	private ArrayList filterOnlineTechs(ArrayList associated_techs) throws Exception
	{
		ArrayList logged_in_techs = new ArrayList();
		try {
			NotificationUtil notifUtil = NotificationUtil.getInstance();
			int techs_length = associated_techs.size();
			for(int i=0;i<techs_length;i++){
				Long technicianId = (Long)associated_techs.get(i);
				if(notifUtil.isUserLoggedIn(technicianId.toString())){
					logged_in_techs.add(technicianId.toString());
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return logged_in_techs;
	}
	
	/**
	 * Sites are comma separated, and "-1" is passed to getAllTechnician as a null site id.
	 * Example: "1,-1" queries site 1 and then null, and a technician found in both is added once.
	 */
	private ArrayList getBCMAssociatedSiteTechs(JSONObject obj,ServiceDeskUtil sdUtil,HdServiceDeskUtil hdSdUtil,Long userId) throws Exception
	{
		ArrayList associated_techs = new ArrayList();
		try {
			String sites = obj.getString("sites");
    		String[] sites_Array = sites.split(",");
    		int len = sites_Array.length;
    		for(int i=0;i<len;i++){
    			String siteId = sites_Array[i];
    			Long longSiteId = null;
    			if (!"-1".equals(siteId)) {
    				longSiteId = new Long(siteId);
    			}
    			Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
    			Iterator itr = site_techs.keySet().iterator();
    			while(itr.hasNext())
    			{
    				Long techId = (Long)itr.next();
    				// The contains check deduplicates across sites; it scans the list linearly for
    				// each id.
    				if (!associated_techs.contains(techId)) {
    					associated_techs.add(techId);
    				}
    			}
    		}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return associated_techs;
	}
	
	/**
	 * Blank groups after trimming skip everything, so an empty list is returned even when sites
	 * are given.
	 */
	private ArrayList getBCMAssociatedSiteGroupTechs(JSONObject obj,ServiceDeskUtil sdUtil,HdServiceDeskUtil hdSdUtil,Long userId) throws Exception
	{
		ArrayList associated_techs = new ArrayList();
		try {
			String groups = obj.getString("groups").trim();
    		if (!"".equals(groups)) {
        		String sites = obj.getString("sites").trim();
        		ArrayList site_list = new ArrayList(Arrays.asList(sites.split(",")));
        		// Sites owned by a listed group are removed from this copy, so those sites
        		// contribute only their group's queue technicians rather than all of their
        		// technicians.
        		ArrayList new_site_list = (ArrayList)site_list.clone();
        		ArrayList group_list = new ArrayList(Arrays.asList(groups.split(",")));
        		
        		int group_len = group_list.size();
				DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
        		for(int i=0;i<group_len;i++){
        			String groupId = (String)group_list.get(i);
        			Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new Long(groupId), 0);
    				Row groupRow = allQueuesDObj.getRow("QueueDefinition",groupCrit);
        			// A group with no site is mapped to "-1", matching the convention used in the
        			// sites string. Example: sites "1,2" and group 5 in site 1 leave only site 2
        			// here.
        			Long siteId = (Long)groupRow.get("SITEID");
        			String siteIdStr = "-1";
        			if(siteId!=null){
        				siteIdStr = siteId.toString();
        			}
        			if(new_site_list.contains(siteIdStr)){
        				// remove drops only the first match, so a site id listed twice still keeps
        				// one copy.
        				new_site_list.remove(siteIdStr);
        			}
        		}
		        int new_site_len = new_site_list.size();
        		for(int i=0;i<new_site_len;i++){
        			String siteId = (String)new_site_list.get(i);
        			Long longSiteId = null;
        			if (!"-1".equals(siteId)) {
        				longSiteId = new Long(siteId);
        			}
        			Hashtable site_techs = sdUtil.getAllTechnician(longSiteId);
        			Iterator itr = site_techs.keySet().iterator();
        			while(itr.hasNext())
        			{
        				Long techId = (Long)itr.next();
        				if (!associated_techs.contains(techId)) {
        					associated_techs.add(techId);
        				}
        			}
        		}
        		int group_list_len = group_list.size();
        		for(int i=0;i<group_list_len;i++){
        			String groupId = (String)group_list.get(i);
        			// Queue technicians are looked up by the group id string and merged in without
        			// duplicates.
        			Hashtable queue_techs = hdSdUtil.getQueueTechnicians(groupId);
        			Iterator itr = queue_techs.keySet().iterator();
        			while(itr.hasNext())
        			{
        				Long techId = (Long)itr.next();
        				if (!associated_techs.contains(techId)) {
        					associated_techs.add(techId);
        				}
        			}
        		}
    		}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return associated_techs;
	}

}
