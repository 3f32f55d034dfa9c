/*
 * Reacts to a saved broadcast message by delivering it to technicians and recording it as a
 * notification. afterDBEvent builds the JSON payload, then works out the recipient technicians
 * from the message's "selected_sites_groups" and narrows them to those logged in. It pushes the
 * payload live to the logged-in ones and then writes DynamicNotifications and UserNotifications
 * rows for the audience. Technician ids are Longs in the associated list but Strings in the
 * logged-in list, so lookups between the two go through toString. Every step catches its own
 * exceptions and prints them, so a failure yields an empty or partial result rather than stopping
 * the event.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BroadCastMesgListener implements EntityListener {

	private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	/**
	 * Order matters here: the live message is sent before the notification rows are written, and
	 * the rows written depend on both the full audience and the logged-in subset. Any exception is
	 * printed and swallowed, so the triggering save is not affected.
	 */
	public void afterDBEvent (EntityEvent event) throws Exception {
		try {
			logger.log(Level.INFO, "Inside BroadCastMesgListener afterDBEvent");
			
			EntityBeanObject broadCastMesgObj = event.new_beanobj;
			JSONObject userObj = broadCastMesgObj.getJSONObject("user");
			Long userId = new Long(userObj.getString("id"));
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			
			JSONObject obj = getBCMJSONObject(broadCastMesgObj);
			HashMap bcmTechListMap = getBroadCastMesgTechs(broadCastMesgObj,userId);
			logger.log(Level.INFO, "bcmTechListMap::::::;"+bcmTechListMap);
			ArrayList associated_tech_list = (ArrayList)bcmTechListMap.get("associated_techs");
			ArrayList logged_in_techs = (ArrayList)bcmTechListMap.get("loggedin_techs");

			sdUtil.populateSystemLog("BroadcastMessage", "-", "Broadcast message sent successfully", "-", 2, 1);
			// The payload goes out as a "GeneralNotifications" message of kind "broad_cast_mesg"
			// and carries the broadcast id, with the sender id passed alongside.
			Message mesg = new Message(obj.toString(),0l,userId.toString(),"GeneralNotifications","broad_cast_mesg",broadCastMesgObj.getString("id"));
			NotificationServlet.sendUserMessage(logged_in_techs, mesg, userId.toString());

			addDynamicNotifEntries(associated_tech_list, logged_in_techs, broadCastMesgObj, userId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Builds the payload for the live message: the text, the sender as an id/name pair, the
	 * broadcast id, and the current time both raw and formatted for the sender. If a field is
	 * missing, the exception is printed and the fields put so far are returned.
	 */
	private JSONObject getBCMJSONObject(EntityBeanObject broadCastMesgObj) throws Exception {
		JSONObject obj = new JSONObject();
		try {
			JSONObject userObj = broadCastMesgObj.getJSONObject("user");
			Long userId = new Long(userObj.getString("id"));
			String userName = userObj.getString("name");
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			JSONObject created_by = new JSONObject();
			created_by.put("id",userId);
			created_by.put("name",userName);

			JSONObject timeObj = new JSONObject();
			timeObj.put("value", new Long(System.currentTimeMillis()));
			timeObj.put("display_value", sdUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()), "N/A"));

			obj.put("message",broadCastMesgObj.getString("message"));
			obj.put("user",created_by);
			obj.put("created_time",timeObj);
			obj.put("broadcast_id",broadCastMesgObj.getString("id"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns a map with "associated_techs" (Long ids, the audience) and "loggedin_techs" (String
	 * ids). The audience comes from sites alone, from sites plus groups, or from every technician
	 * when no sites are given.
	 */
	private HashMap getBroadCastMesgTechs(JSONObject broadCastObj, Long userId) throws Exception {
		HashMap techMap = new HashMap();
		try {
			
			ArrayList logged_in_techs = new ArrayList();
			ArrayList associated_techs = new ArrayList();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
		
			JSONObject obj = new JSONObject();
			// "selected_sites_groups" holds JSON as a string. If it cannot be parsed, obj stays
			// empty and the message goes to all technicians.
			if (broadCastObj.has("selected_sites_groups")) {
				try {
					obj = new JSONObject(broadCastObj.getString("selected_sites_groups"));
				}
				catch(Exception e) {
					logger.log(Level.INFO, "Exception while converting string to JSONObject");
				}
			}
			
			// Groups given without sites also fall through to the else branch, so they reach all
			// technicians.
			if (obj.has("sites") && !obj.has("groups")) {
				associated_techs = getBCMAssociatedSiteTechs(obj, sdUtil, hdSdUtil, userId);
			}
			else if (obj.has("sites") && obj.has("groups")) {
				associated_techs = getBCMAssociatedSiteGroupTechs(obj, sdUtil, hdSdUtil, userId);
			}
			else {
				Hashtable all_technicians = ServiceDeskUtil.getInstance().getAllTechnician();
				associated_techs = Collections.list(all_technicians.keys());
			}
			logged_in_techs = filterOnlineTechs(associated_techs);
			techMap.put("associated_techs",associated_techs);
			techMap.put("loggedin_techs",logged_in_techs);

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return techMap;
	}
	
	/**
	 * Keeps, in order, the ids whose user is logged in and converts each to a String. A failure
	 * part way returns the ids collected up to that point.
	 */
	private ArrayList filterOnlineTechs(ArrayList associated_techs) throws Exception {
		ArrayList logged_in_techs = new ArrayList();
		try {
			NotificationUtil notifUtil = NotificationUtil.getInstance();
			int techs_length = associated_techs.size();
			for(int i=0; i<techs_length; i++) {
				Long technicianId = (Long)associated_techs.get(i);
				if(notifUtil.isUserLoggedIn(technicianId.toString())) {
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
	 * "sites" is a comma-separated id list, and "-1" is passed as a null site id. Technicians
	 * shared by several sites are added once, so for example sites "1,2" with technicians {7,9}
	 * and {9,11} give [7,9,11].
	 */
	private ArrayList getBCMAssociatedSiteTechs(JSONObject obj, ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil, Long userId) throws Exception {
		ArrayList associated_techs = new ArrayList();
		try {
			String sites = obj.getString("sites");
			String[] sites_Array = sites.split(",");
			int len = sites_Array.length;
			for(int i=0; i<len; i++) {
				String siteId = sites_Array[i];
				Long longSiteId = null;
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
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		return associated_techs;
	}

	/**
	 * Sites that own one of the chosen groups contribute only that group's technicians; the other
	 * sites contribute all of theirs. Example: sites "1,2" and group "10" belonging to site 1
	 * leave only site 2, so the result is site 2's technicians plus the queue technicians of group
	 * 10, without duplicates.
	 */
	private ArrayList getBCMAssociatedSiteGroupTechs(JSONObject obj, ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil, Long userId) throws Exception {
		ArrayList associated_techs = new ArrayList();
		try {
			String groups = obj.getString("groups").trim();
			// If the groups string is blank, the technicians of the given sites are taken.
			if("".equals(groups)) {
				return getBCMAssociatedSiteTechs(obj, sdUtil, hdSdUtil, userId);
			}
			if(!"".equals(groups)) {
				String sites = obj.getString("sites").trim();
				ArrayList site_list = new ArrayList(Arrays.asList(sites.split(",")));
				// The site list is copied so that sites can be removed while the groups are
				// walked.
				ArrayList new_site_list = (ArrayList)site_list.clone();
				ArrayList group_list = new ArrayList(Arrays.asList(groups.split(",")));
				int group_len = group_list.size();


				DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();

				for(int i=0; i<group_len; i++) {
					String groupId = (String)group_list.get(i);
					// Each group id must parse as a Long and exist in the cached queue
					// definitions. Otherwise the exception is caught below and the list built so
					// far, which is still empty at this stage, is returned.
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"), new Long(groupId), QueryConstants.EQUAL);
					Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
					Long siteId = (Long)groupRow.get("SITEID");
					// A group with no site maps to "-1", which removes the "-1" entry when that
					// entry was selected.
					String siteIdStr = "-1";
					if(siteId != null) {
						siteIdStr = siteId.toString();
					}
					if(new_site_list.contains(siteIdStr)) {
						new_site_list.remove(siteIdStr);
					}
				}
				int new_site_len = new_site_list.size();
				for(int i=0; i<new_site_len; i++) {
					String siteId = (String)new_site_list.get(i);
					Long longSiteId = null;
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
				// Queue technicians are added last and skipped if a site already supplied them.
				int group_list_len = group_list.size();
				for(int i=0; i<group_list_len; i++) {
					String groupId = (String) group_list.get(i);
					Hashtable queue_techs = hdSdUtil.getQueueTechnicians(groupId);
					Iterator itr = queue_techs.keySet().iterator();
					while(itr.hasNext()) {
						Long techId = (Long) itr.next();
						if(!associated_techs.contains(techId)) {
							associated_techs.add(techId);
						}
					}
				}
			}
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		return associated_techs;
	}

	/**
	 * Collects the distinct technicians of every site mapped to the given user in the site-mapping
	 * cache.
	 */
	private ArrayList getUserAssociatedSiteTechs(ServiceDeskUtil sdUtil, HdServiceDeskUtil hdSdUtil, Long userId) throws Exception {
		ArrayList associated_techs = new ArrayList();
		try {
			Vector user_associated_sites = sdUtil.getUserSiteMappingCache(userId);
			Iterator it = user_associated_sites.iterator();
			while(it.hasNext()) {
				Long siteId = (Long) it.next();
				Hashtable site_techs = sdUtil.getAllTechnician(siteId);
				Iterator itr = site_techs.keySet().iterator();
				while(itr.hasNext()) {
					Long techId = (Long) itr.next();
					if(!associated_techs.contains(techId)) {
						associated_techs.add(techId);
					}
				}
			}
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		return associated_techs;
	}

	/**
	 * Stores one DynamicNotifications row for the broadcast and one UserNotifications row for each
	 * recipient, then pushes the unread ones. The owner never gets a row. Other technicians get
	 * one when the type is "all_technicians" or when they are logged in.
	 */
	private void addDynamicNotifEntries(ArrayList associated_techs, ArrayList loggedin_techs, EntityBeanObject broadCastObj, Long ownerId) throws Exception {
		try {
        	DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();

			JSONObject createdTimeObj = broadCastObj.getJSONObject("created_time");
			// Both the notify time and the module id are read as strings and parsed to Long, so a
			// non-numeric value ends the method in the catch.
			Long broadcastTime = new Long(createdTimeObj.getString("value"));
			Long moduleId = new Long(broadCastObj.getString("id"));
			String broadcastType = broadCastObj.getString("type");

			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID",moduleId);
			notifyRow.set("MODULE","BROADCAST");
			notifyRow.set("NOTIFY_TIME",broadcastTime);
			notifyRow.set("NOTIFY_TYPE","broadcast_message");
			notifyRow.set("OWNERID",ownerId);
			notifDO.addRow(notifyRow);

			List<Row> rowsToDelete = new ArrayList<>();

			int associated_techs_len = associated_techs.size();
			for(int i=0; i<associated_techs_len; i++) {
				Long technicianId = (Long)associated_techs.get(i);
				if(!ownerId.equals(technicianId)) {
					if(broadcastType.equals("all_technicians") || loggedin_techs.contains(technicianId.toString())) {
						Row users_notifyRow = new Row("UserNotifications");
						// The child row takes its DYNAMICNOTIFICATIONID from the parent row, which
						// links the two when they are added together in notifDO.
						users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
						users_notifyRow.set("USERID",technicianId);
						Boolean isRead = false;
						// Logged-in technicians have already had the live message, so their rows
						// are stored as read and queued for removal from the returned data object.
						if (loggedin_techs.contains(technicianId.toString())) {
							isRead = true;
							rowsToDelete.add(users_notifyRow);
						}
						users_notifyRow.set("ISREAD",isRead);
						notifDO.addRow(users_notifyRow);
					}
				}
			}

			DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
			// Removing the read rows from addedDO leaves only unread rows for the push. For
			// example, with owner 5, technicians [5,7,9], logged-in ["7"] and type
			// "all_technicians", rows are added for 7 (read) and 9 (unread), and only 9's row is
			// left to push.
			Iterator deleteItr = rowsToDelete.iterator();
			while(deleteItr.hasNext()) {
				Row userRow = (Row)deleteItr.next();
				addedDO.deleteRow(userRow);
			}

			// Only "all_technicians" broadcasts are pushed. With any other type, rows exist only
			// for logged-in technicians, and those have all been removed above.
			if(!addedDO.isEmpty() && addedDO.containsTable("UserNotifications") && broadcastType.equals("all_technicians")) {
				NotificationActionInvoker.getInstance().pushNotification(addedDO);
				if(addedDO.containsTable("DynamicNotifications")) {
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
