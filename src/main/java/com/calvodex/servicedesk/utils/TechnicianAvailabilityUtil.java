/*
 * Tracks technician availability: each technician's status id and comment in TECHNICIANSTATUS, the
 * status definitions in TECHSTATUSDEFINITION, and today's leave from TechUnavailability joined to
 * DateUnAvailability. Reads go through two cache entries, each built on first use under one shared
 * lock and registered with its source tables. Writes go through ResourcesUtil, and a status change
 * then sends a chat notification to logged-in technicians. getInstance must run before any path
 * that throws an authorization error, because it sets the static messageUtil. isTechnicianOnline
 * and setTechAvailabilityStatus call each other: one writes a default status, and the other checks
 * the status again to choose the notification.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAvailabilityUtil {
	private  static Logger logger = Logger.getLogger(TechnicianAvailabilityUtil.class.getName());
	
	/**
	 * Lock object for both cache builds, so building the status cache and building the definition
	 * cache never run at the same time.
	 */
	private static Integer syncInt = new Integer(1);
	
	/**
	 * Status id that isTechnicianOnline treats as online and that it writes as the default; any
	 * other non-zero id counts as offline there.
	 */
	public static final Long STATUS_ONLINE = new Long(1);
	/**
	 * deleteTechAvailabilityStatus keeps rows with this status and deletes every other status.
	 */
	public static final Long STATUS_OFFLINE = new Long(2);
	/**
	 * Position 0 of each per-technician array, where getAllTechnicianStatus puts the status id;
	 * the comment follows at position 1.
	 */
	public static final Integer JSON_STATUS_INDEX = new Integer(0);
	/**
	 * Static and null until getInstance runs; the two requester checks call constructSDException
	 * on it.
	 */
	protected static MessageUtil messageUtil=null;
	
	private static TechnicianAvailabilityUtil instance = null;
	
	/**
	 * messageUtil is set again on every call, not only when the singleton is first created.
	 */
	public static TechnicianAvailabilityUtil getInstance(){
		if(instance==null){
			instance = new TechnicianAvailabilityUtil();
		}
		messageUtil=MessageUtil.getInstance();
		return instance;
	}
	
	/**
	 * If the user-type lookup throws, userType stays null and the overload returns an empty
	 * object.
	 */
	public JSONObject getAllTechnicianStatus() {
		
		String userType = null;
		try{
		userType = ServiceDeskUtil.getInstance().getUserType();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return getAllTechnicianStatus(userType);
		
	}
	
	/**
	 * Only the "Technician" user type, in any letter case, reads or builds the cache; any other
	 * type, including null, gets an empty JSONObject. Keys are technician ids as strings, each
	 * mapped to [statusId, comments], plus "techOnLeave" holding today's leave list. Example: a
	 * row with TECHNICIANID 5, STATUS 3 and COMMENTS null becomes "5": [3, ""].
	 */
	public JSONObject getAllTechnicianStatus(String userType) {
		JSONObject techStatusCache = new JSONObject();
		try{			
			if("Technician".equalsIgnoreCase(userType)){
				techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABILITY_CACHE");
				if(techStatusCache==null){
					synchronized(syncInt){
						// Reads the cache again inside the lock, so a thread that waited while
						// another built the entry uses that result and does not run the query a
						// second time.
						techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABILITY_CACHE");
						if(techStatusCache==null){
							techStatusCache = new JSONObject();	
							SelectQueryImpl techSatusSql = new SelectQueryImpl (Table.getTable("TECHNICIANSTATUS"));
							techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"));
							techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS", "STATUS"));
							techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS", "COMMENTS"));
							techSatusSql.addSelectColumn(Column.getColumn("TECHNICIANSTATUS", "EXECUTEDTIME"));
									
							DataObject techStatus_DO = DataAccessUtil.getInstance().get(techSatusSql);
									
							if(techStatus_DO.isEmpty() == false){
								Iterator it = techStatus_DO.getRows("TECHNICIANSTATUS");	
								while(it.hasNext()){
									JSONArray statusprop = new JSONArray();
									Row techRow = (Row)it.next();
									if(techRow != null){
										statusprop.put((Long)techRow.get("STATUS"));
										// A null comment is stored as an empty string, so the
										// comment slot is always present.
										statusprop.put(techRow.get("COMMENTS") != null ? techRow.get("COMMENTS").toString() : "");	
										techStatusCache.put(techRow.get("TECHNICIANID").toString(), statusprop);
									}
								}
							}
							// Both source tables are registered with the cached entry. If anything
							// above throws, the partly filled object is still returned but is not
							// cached.
							ArrayList tableNames = new ArrayList(1);
							
							ArrayList techOnleave = getTechsOnLeaveToday();
							
							tableNames.add("TECHNICIANSTATUS");
							tableNames.add("TechUnavailability");
							techStatusCache.put("techOnLeave",techOnleave);
							CacheUtil.addToCache("TECH_AVAILABILITY_CACHE", techStatusCache, tableNames);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return techStatusCache;
	}
	
	/**
	 * Requesters get an authorization exception. Otherwise the existing row for techID is updated,
	 * or a new row is built if none exists, and it is saved through ResourcesUtil. The method
	 * returns true once the save succeeds; failures reach the caller as exceptions.
	 */
	public Boolean setTechAvailabilityStatus(Long techID, Long statusID, String comments) throws Exception {
		
		Boolean isStatusSet = false;
        
		if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester")){
			throw messageUtil.constructSDException("sdp.common.operation.autherror"); //No I18N
		}
		
        Criteria isTechPresent = new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), techID, QueryConstants.EQUAL);
        DataObject techStatusDO = DataAccessUtil.getInstance().get("TECHNICIANSTATUS",isTechPresent);
        if(!techStatusDO.isEmpty() && techStatusDO.containsTable("TECHNICIANSTATUS")){
        	Row techStatusRow = techStatusDO.getFirstRow("TECHNICIANSTATUS");
        	if(techStatusRow!=null){
        		techStatusRow.set("STATUS", statusID);
        		techStatusRow.set("COMMENTS", comments);
				techStatusRow.set("EXECUTEDTIME", new Long(System.currentTimeMillis()));
				techStatusDO.updateRow(techStatusRow);
        	}
        	
        }
		else{        
			techStatusDO = DataAccessUtil.getInstance().constructDataObject();
			Row techStatusRow = new Row("TECHNICIANSTATUS");
			techStatusRow.set("TECHNICIANID", techID);
			techStatusRow.set("STATUS", statusID);
			techStatusRow.set("COMMENTS", comments);
			techStatusRow.set("EXECUTEDTIME", new Long(System.currentTimeMillis()));
			techStatusDO.addRow(techStatusRow);
			
        }
		ResourcesUtil.getInstance().update(techStatusDO);
		isStatusSet = true;
		
		// The status is checked again after the save, and the notification to all logged-in
		// technicians says "user_login" only if the technician now counts as online.
		String status = "user_logout";
		if(isTechnicianOnline(techID,"Technician")){
			status = "user_login";
		}
		
		Message message = new Message(ServiceDeskUtil.getInstance().getUserName(techID),5000L,techID.toString(),"chat",status,techID.toString());
		ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
		NotificationUtil.getInstance().sendMessage(intimate_tech_list,message,"chat",techID.toString());
		
		return isStatusSet;
	}
	
	/**
	 * Deletes status rows whose STATUS is not STATUS_OFFLINE, so offline rows stay. A techID of 0
	 * clears these rows for every technician. Example: techID 7 deletes technician 7's row unless
	 * it is offline. A null techID throws inside the try, and the method returns false.
	 */
	public Boolean deleteTechAvailabilityStatus(Long techID){
		
		Boolean isStatusDeleted = false;
		try{
			Criteria onlineCrit = new Criteria(Column.getColumn("TECHNICIANSTATUS", "STATUS"), STATUS_OFFLINE, QueryConstants.NOT_EQUAL);
			if(!techID.equals(new Long(0))){
				onlineCrit = onlineCrit.and(new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), techID, QueryConstants.EQUAL));
			}
			ResourcesUtil.getInstance().delete(onlineCrit);
			isStatusDeleted = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return isStatusDeleted;
	}
	
	/**
	 * Builds the definition cache the same way as the status cache, keyed by status id string,
	 * e.g. "1": {id 1, name, color}. Unlike the technician status, it is filled for every user
	 * type.
	 */
	public JSONObject getTechAvailabilityStatusDetails(){
		
		JSONObject techStatusCache = new JSONObject();		
		try{
			techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE");
			if(techStatusCache==null){
				synchronized(syncInt){
					techStatusCache = (JSONObject) CacheUtil.getFromCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE");
					if(techStatusCache==null){
						techStatusCache = new JSONObject();	
						SelectQueryImpl techStatusSql = new SelectQueryImpl (Table.getTable("TECHSTATUSDEFINITION"));
						techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION", "STATUSID"));
						techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION", "STATUSNAME"));
						techStatusSql.addSelectColumn(Column.getColumn("TECHSTATUSDEFINITION", "COLORCODE"));
						
						DataObject techStatus_DO = DataAccessUtil.getInstance().get(techStatusSql);
						
						if(techStatus_DO.isEmpty() == false){
							Iterator it = techStatus_DO.getRows("TECHSTATUSDEFINITION");	
							while(it.hasNext()){
								JSONObject statusprop = new JSONObject();
								Row techRow = (Row)it.next();
								if(techRow != null){
									statusprop.put("id", (Long)techRow.get("STATUSID"));
									statusprop.put("name", (String)techRow.get("STATUSNAME"));
									statusprop.put("color", (String)techRow.get("COLORCODE"));
									techStatusCache.put(techRow.get("STATUSID").toString(), statusprop);
								}
							}
						}
					
						ArrayList tableNames = new ArrayList(1);
						tableNames.add("TECHSTATUSDEFINITION");
						CacheUtil.addToCache("TECH_AVAILABLILITY_STATUSDEFINITION_CACHE", techStatusCache, tableNames);
					}
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return techStatusCache;
		
	}
	
	public JSONObject getTechAvailabilityInfo(Long techID) throws Exception {
		
		return getTechAvailabilityInfo(techID,ServiceDeskUtil.getInstance().getUserType());
		
	}
	/**
	 * The requester check here is an exact, case-sensitive match. A technician with no cached
	 * entry gets a null status and an empty comment.
	 */
	public JSONObject getTechAvailabilityInfo(Long techID,String userType) throws Exception {
		
		if("Requester".equals(userType)){
			throw messageUtil.constructSDException("sdp.common.operation.autherror"); //No I18N
		}
		
		Long statusid = null;
		String comments = "";

	  JSONObject getallStatusInfo = getAllTechnicianStatus(userType);
	  JSONObject techAvailabilityInfo = new JSONObject();
	  if(getallStatusInfo!=null && getallStatusInfo.optJSONArray(techID.toString())!=null){
		  statusid = getallStatusInfo.optJSONArray(techID.toString()).optLong(0);
		  comments = getallStatusInfo.optJSONArray(techID.toString()).optString(1);
	  }

	  // With org.json, putting a null value removes the key, so "status" is left out when no
	  // status was found; isTechnicianOnline relies on this.
	  techAvailabilityInfo.put("status", statusid);
	  techAvailabilityInfo.put("comments", comments);
	  
	  return techAvailabilityInfo;
	}
	
	/**
	 * Returns null for a null id or for an id with no definition.
	 */
	public JSONObject getTechAvailabilityStatusAsJson(Long statusid) throws Exception {
		JSONObject statusObj = null;
		  if(statusid!=null){
			  JSONObject techStatus =getTechAvailabilityStatusDetails();
			  if(techStatus.has(statusid.toString())){
				  statusObj=(JSONObject)techStatus.get(statusid.toString());
			  }
		  }
		  return statusObj;
	}
	
	/**
	 * Takes the first row whose name matches exactly. It returns null if nothing matches, and
	 * query errors are logged rather than thrown, despite the throws clause.
	 */
	public Long getTechAvailabilityStatusID(String statusName) throws Exception {
	
		Long statusid = null;
		try{
	        Criteria isStatusPresent = new Criteria(Column.getColumn("TECHSTATUSDEFINITION", "STATUSNAME"), statusName, QueryConstants.EQUAL);
	        DataObject techStatusDO = DataAccessUtil.getInstance().get("TECHSTATUSDEFINITION",isStatusPresent);
	        if(!techStatusDO.isEmpty() && techStatusDO.containsTable("TECHSTATUSDEFINITION")){
	        	Row techStatusRow = techStatusDO.getFirstRow("TECHSTATUSDEFINITION");
	        	statusid = (Long) techStatusRow.get("STATUSID");
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return statusid;
	}
	
	
	/**
	 * True only for technicians whose global config value is "true" in any letter case; a missing
	 * value, any other text or an error gives false.
	 */
	public Boolean isTechAvailabilityMarkingEnabled(){
	
		Boolean isEnabled = false;
		try{
			if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician")){
				String enableStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "Tech_availability_marking");
					if(enableStatus!=null)
						isEnabled = Boolean.parseBoolean(enableStatus);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isEnabled;
	}

	public ArrayList getTechsOnLeaveToday(){
		ArrayList techsOnLeave = new ArrayList();
		// The calendar uses the default time zone, so "today" is the server's local date.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date d1 = c.getTime();
		// start of today, truncated to whole seconds
		long today = (d1.getTime()/1000)*1000;
		
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		
			String base1[] = {"LEAVEID"};
			String refer1[] = {"LEAVEID"};
			Join join1 = new Join("TechUnavailability", "DateUnAvailability", base1, refer1, Join.INNER_JOIN);
			sql.addJoin(join1);
			sql.addSelectColumn (Column.getColumn("TechUnavailability", "TECHNICIANID") );
			sql.addSelectColumn (Column.getColumn("TechUnavailability", "LEAVEID") );
			// Equality match, so only leave dates stored exactly at local midnight are found.
			Criteria leaveTodayCrit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(today) , QueryConstants.EQUAL);
			sql.setCriteria(leaveTodayCrit);
			DataObject techOnLeave_DO = DataAccessUtil.getInstance().get(sql);
			if(techOnLeave_DO.isEmpty() == false){
				Iterator it = techOnLeave_DO.getRows("TechUnavailability");	
				while(it.hasNext()){
					Row techRow = (Row)it.next();
					if(techRow != null){
						techsOnLeave.add((Long)techRow.get("TECHNICIANID"));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return techsOnLeave;
	}
	
	/**
	 * Unlike the two-argument form, this overload lets an exception from the user-type lookup
	 * reach the caller.
	 */
	public Boolean isTechnicianOnline(Long techId ) throws Exception {
		return isTechnicianOnline(techId, ServiceDeskUtil.getInstance().getUserType());
	}
	
	
	/**
	 * Starts from online with status 1. A missing "status" key keeps that default, so a technician
	 * absent from the cache counts as online and nothing is written. A ServiceDeskException, such
	 * as the requester check, returns null instead of a Boolean. Other exceptions are logged and
	 * leave the current value.
	 */
	public Boolean isTechnicianOnline( Long techId, String userType  ){
		Boolean isOnline = true;
		JSONObject techStatusInfo = new JSONObject();
		Long statusId = new Long(1) ;
			try {
	             techStatusInfo = getTechAvailabilityInfo(techId,userType);
	             if(techStatusInfo.length() > 0 && techStatusInfo.has("status"))
	             {
	                 statusId = techStatusInfo.optLong("status");
	             }
				// 0 appears only when a status was found and reads as 0. In that case the
				// technician stays online and STATUS_ONLINE is saved, which also sends a
				// notification.
				if( !statusId.equals(new Long(0)) ){
				    if(!statusId.equals(new Long(1))){
					isOnline = false;
				    }	
				}
				else{
					// no status recorded yet: mark the technician as online
			              setTechAvailabilityStatus(techId,STATUS_ONLINE,"");
				}
			} catch (ServiceDeskException e1) {
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return isOnline;
	}
	
}
