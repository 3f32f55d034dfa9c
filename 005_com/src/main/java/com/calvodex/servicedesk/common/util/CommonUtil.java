/*
 * Gathers helpers shared by the project, milestone, task, worklog, solution, change and request
 * code. Display lookups turn ids into labels or small id/name JSON objects. Per-user cost figures
 * come from an LRU cache with a database fallback, and times and day differences are formatted in
 * the current user's time zone. Inline images are moved from upload or template folders into
 * per-entity folders: updateImageURLInDOB picks the description table and folder levels, calls
 * updateImageURLInDataForTemplate and updateImageURLInData, and saves the row only when the HTML
 * changed. Department lookups share one cached, name-sorted map, and associateTags reconciles
 * request tags and writes history rows in one batch.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.project_template.form.MilestoneTemplateForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommonUtil
{
	
	private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
	/**
	 * Shared instance, filled by getInstance on its first call and reused after that.
	 */
	private static CommonUtil commonUtil = null;			
	/**
	 * Created in the same step as commonUtil and only then, so it stays null until getInstance has
	 * run once.
	 */
	private static MessageUtil messageUtil = null;
				
	/**
	 * Synchronized so that concurrent first calls create a single instance; every later call
	 * returns the same object.
	 */
	public  static synchronized CommonUtil getInstance() {
        if(commonUtil == null) {
        	commonUtil = new CommonUtil();
        	messageUtil = new MessageUtil();
        }            
        return commonUtil;
    }
	
	/**
	 * Gets Currency symbol from System settings 
	 * @return string currency symbol
	 * @throws Exception
	 */
	public String getCostUnit() throws Exception{		
		String currencySymbol = ServiceDeskUtil.getInstance().getDefaultCurrency();
		// A missing currency gives an empty string, and one longer than five characters is cut to
		// its first five, so "ABCDEFG" becomes "ABCDE". The result is HTML-encoded for output.
		if(currencySymbol == null){
			currencySymbol = "";
		}else if(currencySymbol.length() > 5){
			currencySymbol = currencySymbol.substring(0, 5);
		}
		return XSSEncoder.getInstance().encodeHTML(currencySymbol);
	}
	
	/**
	 * Get Technician cost per hour for an array of technician ID's
	 * If cost is not found in cache it will be retrieved from DB and returned
	 * @param techArray
	 * @return HashMap of userID Vs. costPerHour (null if none are found)
	 * @throws Exception
	 */
	public HashMap getUserCostMap(ArrayList techArray) throws Exception{
		// Null or empty input returns null rather than an empty map. Each element is cast to Long,
		// so other element types throw ClassCastException.
		if(techArray != null && techArray.size() > 0){
			HashMap returnHash = new HashMap();
			ArrayList techArrayNotInCache = new ArrayList();
			/** Check if cost is found in cache **/
			for(int i=0; i<techArray.size(); i++){
				Long techIdL = (Long) techArray.get(i);
				Object object = SDCacheUtil.getFromLRUCache("USERCOSTS", techIdL);
				if(object != null){
					returnHash.put(techIdL, (Double) object);
				}else{
					techArrayNotInCache.add(techIdL);
				}
			}
			
			/** Get cost from DB for techs not found in cache **/
			if(techArrayNotInCache != null && techArrayNotInCache.size() > 0){
				SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("PortalUsers"));
				sql.addSelectColumn(Column.getColumn("PortalUsers","ID"));
				sql.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
				sql.addSelectColumn(Column.getColumn("PortalUsers","COSTPERHOUR"));				
				// One query covers every miss. Users without a PortalUsers row do not appear in
				// the result at all.
				sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"), techArrayNotInCache.toArray(), 8));
							
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if(dob.containsTable("PortalUsers")){
					// Each fetched cost is cached under USERCOSTS with PortalUsers as its table
					// list, so the next call for the same id is served by the first pass.
					List tableNames = new ArrayList();
					tableNames.add("PortalUsers");
					HashMap tempHash = new HashMap();
					for(Iterator itr = dob.getRows("PortalUsers"); itr.hasNext();) {
						Row row = (Row)itr.next();
						Long techID = (Long) row.get("USERID");
						Double cost = (Double) row.get("COSTPERHOUR");
						tempHash.put(techID, cost);
						SDCacheUtil.addToLRUCache("USERCOSTS", techID, cost, tableNames);
					}
					returnHash.putAll(tempHash);
				}				
			}
			return returnHash;
		}
		return null;
	}
	
	/**
	 * Returns map of user id Vs. cost per hour for the users associated
	 * to the associated entity (project/mileStone/General Reports). A null value would be returned if no tech is found
	 * @param module
	 * @param entityId
	 * @return
	 * @throws Exception
	 */
	public Map getUserCostDetails(String module, Long entityId) throws Exception {
		Map tempMap = null;
		ArrayList usersList = null;
		// The module picks the user set. "general" takes the technicians of the current user's
		// sites, or all technicians when getUserSites returns null. The three project-style
		// modules take the project members of entityId, and any other module treats entityId as a
		// site id.
		if("general".equals(module)){
			Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			Map techs = null;
			if(sites != null){
				techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
			}else{
				techs = HdServiceDeskUtil.getInstance().getAllTechnician();
			}
			usersList = new ArrayList(techs.keySet());
		}else if("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)){
			usersList = PermissionUtil.getInstance().getProjectMembers(entityId, null);
		}else{
			tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(entityId);
			usersList = new ArrayList(tempMap.keySet());
		}
		// An empty user set reaches getUserCostMap as an empty list and so comes back as null.
		return getUserCostMap(usersList);
	}

	/**
	 * Returns map of user id Vs. user name for the users associated
	 * to the associated entity (project/mileStone/General Reports). A null value would be returned if no tech is found
	 * @param module
	 * @param scopeID
	 * @return
	 * @throws Exception
	 */
	public Map getTaskUserList(String module, Long scopeID) throws Exception {
		ArrayList usersList = null;
		if("general".equals(module)){
			Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			Map techs = null;
			if(sites != null){
				techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
			}else{
				techs = HdServiceDeskUtil.getInstance().getAllTechnician();
			}
			usersList =  new ArrayList(techs.keySet());
		}else if("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)){
			// A user holding ViewAssociatedTasks on the project sees only their own id; otherwise
			// every project member is listed.
			if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", scopeID, null, null)) {
				usersList = new ArrayList();
				usersList.add(ServiceDeskUtil.getInstance().getUserId());
			} else {
				usersList = PermissionUtil.getInstance().getProjectMembers(scopeID, null);
			}
			
		}else{
			// A scope of 0 is passed on as null. This branch returns the site's technician map
			// directly, without the active-status filter that getUsertMap applies.
			if(scopeID != null && scopeID.equals(0L)) {
				scopeID = null;
			}
			return ServiceDeskUtil.getInstance().getTechniciansForSite(scopeID);
		}
		return getUsertMap(usersList);
	}
	
	/**
	 * Each id is read from the user LRU cache, and the returned DataObject must hold both an
	 * SDUser and an AaaUser row. Null input returns null; an empty list returns an empty map.
	 */
	public HashMap getUsertMap(ArrayList userList) throws Exception {
		if(userList == null) {
			return null;
		}
		HashMap returnMap = new HashMap();
		for(Iterator itr = userList.iterator(); itr.hasNext();){
			Long userId =  (Long) itr.next();
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			Row userRow = userDO.getRow("SDUser");
			Row aaaRow = userDO.getRow("AaaUser");
			String status = (String) userRow.get("STATUS");
			String name = (String) aaaRow.get("FIRST_NAME");
			// Id 1 is kept whatever its status; every other id is kept only when STATUS equals
			// "Active", ignoring case. Only FIRST_NAME is stored as the name.
			if(userId == 1L || ("Active".equalsIgnoreCase(status))) {
				returnMap.put(userId, name);
			}
		}
		return returnMap;
	}
	
	/**
	 * Returns Name for userid , if Userid is null then return "-"
	 * 
	 * @param userid
	 * @return
	 * @throws Exception
	 */
	public String getDispUserName(Long userid) throws Exception {
		if(userid==null){
			return "-";
		}else{
			String name = ServiceDeskUtil.getInstance().getUserName(userid);
			return name;
		}
	}
	
	/**
	 * Returns Name for status id , if statusid is null then return "-"
	 * @param statusid
	 * @return String status name , if statusid is null then return "-"
	 * @throws Exception
	 */
	public String getDispStatusName(Long statusid) throws Exception {
		if(statusid==null){
			return "-";
		}else{
			// Only a null id gives "-". An id missing from the status map returns null, and the
			// same holds for the other getDisp lookups below.
			Map map = WorkOrderUtil.getInstance().getStatusID_NameHash(true);
			return (String)map.get(statusid);
		}
	}
	
	/**
	 * Returns Name for Group id , if group id is null then return "-"
	 * 
	 * @param groupid
	 * @return String group name , if groupid is null then return "-"
	 * @throws Exception
	 */
	public String getDispGroupName(Long groupid) throws Exception {
		if(groupid==null){
			return "-";
		}else{
			Map map = WorkOrderUtil.getInstance().groupDefinition();
			return (String)map.get(groupid);
		}
	}
	
	/**
	 * Returns Task type  Name for Task type id , if task type id is null then
	 * return "-"
	 * 
	 * @param tasktypeid
	 * @return String task type name , if tasktypeid is null then return "-"
	 * @throws Exception
	 */
	public String getDispTasktypeName(Long tasktypeid) throws Exception {
		if(tasktypeid==null){
			return "-";
		}else{
			Map map = ProjectConfigUtil.getInstance().getTaskTypes(true);
			return (String)map.get(tasktypeid);
		}
	}
	
	/**
	 * Returns project status Name for status id , if status id is null then
	 * return "-"
	 * 
	 * @param statusid
	 * @return String project status name , if statusid is null then return "-"
	 * @throws Exception
	 */
	public String getDispPorjectStatus(Long statusid) throws Exception {
		if(statusid==null){
			return "-";
		}else{
			Map map = ProjectConfigUtil.getInstance().getProjectStatus(true);
			return (String)map.get(statusid);
		}
	}
	
	public JSONObject getProjectStatus(Long statusid) throws Exception {
		JSONObject statusObj = null;
		if(statusid != null) {
			Map map = ProjectConfigUtil.getInstance().getProjectStatus(true);
			// Returns null both for a null id and for an id the status map lacks, so callers get
			// no "-" placeholder here.
			if(map.containsKey(statusid)) {			
				statusObj = new JSONObject();
				statusObj.put("id", statusid.toString());
				statusObj.put("name", (String)map.get(statusid));
			}
		}
		return statusObj;
	}
	
	/**
	 * Returns project type Name for project type id , if id is null then return
	 * "-"
	 * 
	 * @param projecttypeid
	 * @return String project type name , if projecttypeid is null then return "-"
	 * @throws Exception
	 */
	public String getDispProjecttypeName(Long projecttypeid) throws Exception{
		if(projecttypeid==null){
			return "-";
		}else{
			Map map = ProjectConfigUtil.getInstance().getProjectTypes(true);
			return (String)map.get(projecttypeid);
		}
	}
	
	/**
	 * Returns  Priority Name for priority id , if id is null then return "-"
	 * @param priorityid
	 * @return String priority name , if priorityid is null then return "-"
	 * @throws Exception
	 */
	public String getDispPriorityName(Long priorityid) throws Exception {
		if(priorityid==null){
			return "-";
		}else{
			Map map = WorkOrderUtil.getInstance().priorityDefinition(null,true);
			return (String)map.get(priorityid);
		}
	}
	
	/**
	 * Returns Site Name for siteid , if siteid is null then return "-"
	 * @param siteId
	 * @return String site name , if siteId is null then return "-"
	 * @throws Exception
	 */
	public String getDispSite(Long siteId) throws Exception {
		if(siteId!=null){
			// Sites come from the current user's site map. A null map falls back to all active
			// sites, and an id found in neither returns null.
			Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
			if(sites == null){
				sites = HdServiceDeskUtil.getInstance().getAllActiveSites();
			}
			return (String)sites.get(siteId);
		}
		return "-";
	}
	
	public JSONObject getSite(Long siteId) throws Exception {
		JSONObject siteObj = null;
		if(siteId!=null){
			siteObj = new JSONObject();
			// Unlike getProjectStatus, an object is built whenever siteId is set. If the id has no
			// name, org.json's put with a null value leaves "name" absent, so only "id" remains.
			Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
			if(sites == null){
				sites = HdServiceDeskUtil.getInstance().getAllActiveSites();
			}
			siteObj.put("id", siteId.toString());
			siteObj.put("name", (String)sites.get(siteId));
		}		
		return siteObj;
	}	
	/**
	 * Time in the current user's format
	 * @param time
	 * @return string time when time is not null else "-" if time is null
	 * @throws Exception
	 */
	public String getDispTimeFromLong(Long time) throws Exception {		
		return SDUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
	}
	
	/**
	 * Date in the current user's format
	 * @param time
	 * @return string date when time is not null else "-" if time is null
	 * @throws Exception
	 */
	public String getDispDateFromLong(Long time) throws Exception {
		return SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-", true);
	}
	
	/**
	 * @param time
	 * @return always null for now
	 * @throws Exception
	 */
	public JSONObject getDispDateAsJsonFromLong(Long time) throws Exception {
		JSONObject dateObj = null;
		SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-", true);
		//Need to implement
		return dateObj;
	}

	/**
	 * Returns Hours and Mins from milliseconds for request
	 *
	 * @param time
	 * @param request for getting resourcebundle for translations
	 * @return string time when time is not null else 0 hrs 0 mins if time is null
	 * @throws Exception
	 */
	public String getHrs_MinsFromMillis(Long time, HttpServletRequest request) throws Exception {
		// The English labels are defaults used when no request is given; with a request they are
		// replaced by the bundle's sdp.common.hrs and sdp.common.mins values.
		String hrsString = "Hrs", minsString = "Mins";
		if(request != null) {
			SDResourceBundle bnd = new SDResourceBundle(request);
			hrsString = bnd.getString("sdp.common.hrs");
			minsString = bnd.getString("sdp.common.mins");
		}
		// The null case returns a fixed English string even when a bundle was loaded, and it lacks
		// the trailing space that the normal path adds.
		if(time == null){
			return "0 Hrs 0 Mins";
		}
		// Whole hours are taken first, then the remaining whole minutes, and seconds are dropped.
		// For example, 5,400,000 ms gives 1 hour with 1,800,000 ms left, which is 30 minutes, so
		// the result is "1 Hrs 30 Mins " with a trailing space.
		Long hrs=time / (3600000L);
		Long mins=(time % (3600000L))/(60000L);
		return hrs +" "+ hrsString + " " +  mins+" "+ minsString + " ";
	}	
	
	/**
	 * Format: {"minutes": "30","hours": "12"}
	 * @param time
	 * @param request
	 * @return JSON time when time is not null else null if time is null
	 * @throws Exception
	 */
	public JSONObject getHrs_MinsAsJsonFromMillis(Long time, HttpServletRequest request) throws Exception {
		JSONObject timeObj = null;
		if(time != null){
			timeObj = new JSONObject();
			// Same split as getHrs_MinsFromMillis, stored as strings: 9,000,000 ms gives
			// {"hours":"2","minutes":"30"}.
			Long hrs=time / (3600000L);
			Long mins=(time % (3600000L))/(60000L);
			timeObj.put("minutes", mins.toString());
			timeObj.put("hours", hrs.toString());
		}
		return timeObj;
	}
	
	/**
	 * Returns the table name, entity id column and comment id column for "task", "project" or
	 * "milestone"; any other key returns null. The map is rebuilt on every call.
	 */
	private String[] getEntityCommentsTable_Details(String module) throws Exception {
		HashMap map = new HashMap();
		map.put("task", new String[]{"TaskToComment", "TASKID", "COMMENTID"});
		map.put("project", new String[]{"ProjectToComment", "PROJECTID", "COMMENTID"});
		map.put("milestone", new String[]{"MilestoneToComment" , "MILESTONEID", "COMMENTID"});
		return (String[]) map.get(module);
	}
	
	/**
	 * construct days left string as "x days left" || "Due x days ago"
	 * @param start
	 * @param end
	 * @param isClosed 
	 * @param request
	 * @return string message
	 * @throws Exception
	 */
	public String [] constructDayDiffStr(Long start, Long end, Boolean isClosed, HttpServletRequest request) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		// Index 0 holds the HTML span with the amount and index 1 the localized label. Both stay
		// null when either time is null or zero.
		String[] diffArr	= new String[2];
		String diffString	= "<span class='listview-dateinfo'>";
		String key			= "";
		
		if(start!=null && start!=0 && end!=null && end!=0){
			// The difference is first argument minus second, in whole minutes truncated toward
			// zero. Days, hours and minutes are all derived from it by Java's truncating division,
			// so all three share its sign. Example: -1500 minutes gives days -1, hours -1, minutes
			// 0; -90 gives days 0, hours -1, minutes -30.
			Long timeDiff = ((start-end)/(60*1000));		// difference of given time in minutes.
			Long days 	  = timeDiff/(60*24);				// days difference.
			Long hours 	  = (timeDiff/(60)) % (24);			// hours difference. 
			Long minutes  = timeDiff%(60);					// minutes difference.
			
			// A difference under one full minute either way leaves timeDiff 0 and goes to the
			// on-time/today branch, where the key is "&nbsp;".
			if(timeDiff <= -1){
				// A negative difference switches to the delay style. Whole days are shown once at
				// least one full day has passed; otherwise hours and minutes come from
				// constructHrsMinsDiffStr, which prints absolute values.
				diffString = "<span class='listview-dateinfo-delay'>";
				if(days < 0){
					if(Math.abs(days) > 1){
						diffString += Math.abs(days)+" "+bnd.getString("sdp.projects.daydiff.days");
					}
					else{
						diffString += Math.abs(days)+" "+bnd.getString("sdp.projects.daydiff.day");
					}
				}
				else{
					diffString += constructHrsMinsDiffStr(hours, minutes, bnd);
				}
				
				// isClosed is unboxed here and in every branch below, so it must be non-null
				// whenever both times are set.
				if(isClosed){
					key = bnd.getString("sdp.projects.daydiff.late");
				}
				else{
					key = bnd.getString("sdp.projects.daydiff.passed");
				}
			}
			else if (timeDiff>=1){
				// A positive difference of 3000 minutes gives days 2 and the text "2" with the
				// plural days key. Under a day, for example 90 minutes, hours and minutes are
				// printed instead.
				if(isClosed){
					key = bnd.getString("sdp.projects.daydiff.before");
				}
				else{
					key = bnd.getString("sdp.projects.daydiff.left");
				}
				
				if(days>0){
					if(Math.abs(days) > 1){
						diffString += days +" "+bnd.getString("sdp.projects.daydiff.days");
					}
					else{
						diffString += days +" "+bnd.getString("sdp.projects.daydiff.day");
					}
				}
				else{
					diffString += constructHrsMinsDiffStr(hours, minutes, bnd);
				}
			}
			else{
				if(isClosed){
					diffString += bnd.getString("sdp.projects.daydiff.ontime");
				}
				else{
					diffString += bnd.getString("sdp.projects.daydiff.today");
				}
				key = "&nbsp;";
			}
			// The span is closed only on this path; the early return below leaves both entries
			// null.
			diffArr[0] = diffString+" </span>";
			diffArr[1] = key;
			return diffArr;
		}
		return diffArr;
	}
	
	/**
	 * Zero hours are left out entirely, but minutes are always printed, so a 60-minute difference
	 * reads " 1 hour 0 minute". Each part starts with a space and uses absolute values, so the
	 * negative inputs from constructDayDiffStr print as positive.
	 */
	public String constructHrsMinsDiffStr(Long hours, Long minutes, SDResourceBundle bnd) throws Exception{
		String diffString = "";
		if(hours > 0 || hours < 0){
			if(Math.abs(hours) > 1){
				diffString += " "+Math.abs(hours)+" "+bnd.getString("sdp.projects.daydiff.hours");
			}
			else{
				diffString += " "+Math.abs(hours)+" "+bnd.getString("sdp.projects.daydiff.hour");
			}
		}
		
		// The singular key is used for 0 and 1, and the plural key from 2 up.
		if(Math.abs(minutes) > 1){
			diffString += " "+Math.abs(minutes)+" "+bnd.getString("sdp.projects.daydiff.minutes");
		}
		else{
			diffString += " "+Math.abs(minutes)+" "+bnd.getString("sdp.projects.daydiff.minute");
		}
		return diffString;
	}
	
	/**
	 * @param str string str needs to be trimmed
	 * @param length length for trimming 
	 * @return string str trimmed string
	 * @throws Exception
	 */
	public String trimStrLength(String str, int length) throws Exception{
		// A string longer than length is cut to length - 1 characters plus "..", so the result is
		// length + 1 long: "abcdefghijkl" with length 10 becomes "abcdefghi..". A length of 0 with
		// a non-empty string makes substring throw.
		if(str!=null && str.length() > length) {
			return str.substring(0, length - 1) + "..";
		}
		return str;
	}
	
	/**
	 * Returns the base server URL
	 * @return
	 * @throws Exception
	 */
	public String getBaseServerURL() throws Exception {
		return HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl();
	}
	
	/**
	 * @param commentid
	 * @param entity Task, MileStone or any other for Project
	 * @return
	 * @throws Exception
	 */
	public String getComment(Long commentid,String entity) throws Exception {	
		// Any entity other than "MileStone" or "Task", including null, reads ProjectToComment.
		// Both checks are case-sensitive.
		String tbname="ProjectToComment";
		if("MileStone".equals(entity)){
			tbname="MilestoneToComment";
		}else if("Task".equals(entity)){
			tbname="TaskToComment"; 
		}

		SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
		sql.addSelectColumn(Column.getColumn(tbname,"COMMENT"));
		sql.addSelectColumn(Column.getColumn(tbname,"COMMENTID"));
		sql.setCriteria(new Criteria(Column.getColumn(tbname,"COMMENTID"), commentid, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// Returns the first matching row's COMMENT. String concatenation turns a null COMMENT into
		// the text "null", and no row gives an empty string.
		for(Iterator iter = dob.getRows(tbname); iter.hasNext();) {
			Row row = (Row)iter.next();
			return (row.get("COMMENT")+"");	//No i18n
		}
		return "";
	}
	
	/**
	 * Returns the recent comment for any entity
	 * @param entity
	 * @param entityid
	 * @return
	 * @throws Exception
	 */
	public String getRecentComment(String entity, Long entityid) throws Exception {
		String tbname = "ProjectToComment";
		String idColumnName = "PROJECTID";
		if("MileStone".equals(entity)){
			tbname = "MilestoneToComment";
			idColumnName = "MILESTONEID";
		}
		else if("Task".equals(entity)){
			tbname = "TaskToComment";
			idColumnName = "TASKID";
		}

		SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
		sql.addSelectColumn(Column.getColumn(tbname,"COMMENT"));
		sql.addSelectColumn(Column.getColumn(tbname,"COMMENTID"));
		// Ordering on CREATEDTIME together with a one-row range limits the result to a single
		// comment. The entity's id column chosen above does the filtering.
		sql.addSortColumn(new SortColumn(Column.getColumn(tbname, "CREATEDTIME"), false));
		sql.setRange(new Range(0, 1));
		sql.setCriteria(new Criteria(Column.getColumn(tbname,idColumnName), entityid, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// No table or no row gives an empty string, as in getComment.
		if(dob.containsTable(tbname)) {
			Row row = dob.getFirstRow(tbname);
			if(row != null) {
				return (row.get("COMMENT")+"");	//No i18n
			}
		}
		return "";
	}
	
	/**
	 * Checks with the cache if the technician is allowed to view the cost. 
	 * @param techID
	 * @return
	 * @throws Exception
	 */
	private boolean getTechAllowedToViewCost(Long techID) throws Exception {
		// A null id returns false without touching the cache or the database.
		if(techID == null){
			return false;
		}
		// The flag is read from the LRU cache. On a miss, the user's PortalUsers row is joined to
		// PortalTechnicians to read ALLOWEDTOVIEWCOST.
		Boolean isAllowedToViewCost = (Boolean) SDCacheUtil.getFromLRUCache("ALLOWEDTOVIEWCOST", techID);//No i18n
		if(isAllowedToViewCost == null){
			SelectQueryImpl sql= new SelectQueryImpl(new Table("PortalUsers"));
			sql.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
			sql.addSelectColumn(Column.getColumn("PortalUsers","ID"));
			sql.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
			sql.addSelectColumn(Column.getColumn("PortalTechnicians","USERID"));
			sql.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
			sql.addSelectColumn(Column.getColumn("PortalTechnicians","ALLOWEDTOVIEWCOST"));
			sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"), techID, 0));
		    DataObject dob = DataAccessUtil.getInstance().get(sql);//No I18N
		    if(dob.containsTable("PortalTechnicians")){
		    	// Appending "" and using Boolean.valueOf means only a value whose text is "true",
		    	// ignoring case, gives true. A null column gives false.
		    	isAllowedToViewCost = Boolean.valueOf(dob.getFirstValue("PortalTechnicians", "ALLOWEDTOVIEWCOST")+"");//No I18N
		    	List tableNames = new ArrayList();
				tableNames.add("PortalTechnicians");
		    	SDCacheUtil.addToCache("ALLOWEDTOVIEWCOST", techID, isAllowedToViewCost, tableNames);//No I18N
		    } 
		}
		return isAllowedToViewCost;
	}

	public boolean isAllowedToViewCostPerHour() throws Exception {
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
		// Requesters always get false; for anyone else the per-technician flag decides.
		if(!isRequester){
			return getTechAllowedToViewCost(userID);
		}
		return false;
	}	
	
	public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj) throws Exception {		
		// Shorthand with isFromTemplate false; the next overload adds deleteTempFile true.
		updateImageURLInDOB(dob, formObj,false);
	}
	
	public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj,Boolean isFromTemplate) throws Exception {		
		updateImageURLInDOB(dob, formObj,isFromTemplate,true);
	} 
	
	public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj,Boolean isFromTemplate,Boolean deleteTempFile) throws Exception {
		String mod_ind=formObj.getMOD_IND();
		// An unknown module gives null and the method does nothing. The description row must
		// already be in dob, which is updated and saved only if its HTML changes.
		String [] tableDetails=getDescriptionTableDetails(mod_ind);
		if(tableDetails != null && dob.containsTable(tableDetails[0])) {
			logger.log(Level.FINE,"Description table for module "+mod_ind+ " ->"+tableDetails[0]);
			Row row=dob.getRow(tableDetails[0]);
			HashMap idMap = getModuleEntityIDs(mod_ind, formObj);
			// The form-derived module id wins. If getModuleEntityIDs found none, the row's own id
			// column is used as a string, so moduleID is always a String when it reaches
			// updateImageURLInData.
			Object moduleID = (idMap.get("moduleID") == null) ? row.get(tableDetails[1]).toString() : idMap.get("moduleID");
			logger.log(Level.FINE, "module : {0} , moduleID : {1} , submodule : {2} , submoduleID : {3} , submodule2 : {4} , submodule2ID : {5} , submodule3 : {6} , submodule3ID : {7} ", new Object[]{(String)idMap.get("module"),moduleID,(String)idMap.get("subModule"),(String)idMap.get("subModuleID"),(String)idMap.get("subModule2"),(String)idMap.get("subModule2ID"),(String)idMap.get("subModule3"),(String)idMap.get("subModule3ID")});//No I18N
			// Null or empty descriptions are skipped, since they hold no image URLs to rewrite.
			if(row.get(tableDetails[2]) != null && !"".equals(row.get(tableDetails[2]).toString())) {
				String desc = row.get(tableDetails[2]).toString();
				String origDesc = desc;
				// Template images are copied first, so their new URLs are already in desc before
				// the uploaded inline images are processed.
				if(isFromTemplate){
					desc=updateImageURLInDataForTemplate(desc, moduleID.toString(), (String)idMap.get("module"), (String)idMap.get("subModule"), (String)idMap.get("subModuleID"), (String)idMap.get("subModule2"), (String)idMap.get("subModule2ID"));
				}
				if(formObj.getInlineImages() != null) {
					// Temp uploads are located relative to server.dir/webapps/ROOT/. This is the
					// realpath that updateImageURLInData climbs two levels up from to reach
					// inlineimages.
					desc = updateImageURLInData(desc, moduleID, formObj.getInlineImages(),(String)idMap.get("module"), (String)idMap.get("subModule"),(String)idMap.get("subModuleID"),(String)idMap.get("subModule2"),(String)idMap.get("subModule2ID"),(String)idMap.get("subModule3"),(String)idMap.get("subModule3ID"),System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"ROOT"+File.separator, deleteTempFile);
				}
				// No change means no database write.
				if(origDesc.equals(desc)) {
					return ;
				}
				row.set(tableDetails[2], desc);
				dob.updateRow(row);				
				ResourcesUtil.getInstance().update(dob);
			}		
		}
	}
	
	/**
	 * Maps a module to the top folder name used under inlineimages; "general" maps to "task", and
	 * unmapped modules give null.
	 */
	private String getParentModuleFolderName(String module) {
		HashMap<String, String> modIndMap = new HashMap();
		modIndMap.put("milestone", "project");
		modIndMap.put("general", "task");
		modIndMap.put("request","WorkOrder");
		modIndMap.put("problem","Problem");
		modIndMap.put("change","Change");
		modIndMap.put("project","project");
		return modIndMap.get(module);
	}
	
	/**
	 * Builds up to four folder levels (module, subModule, subModule2 and subModule3, each with its
	 * id) that say where an entity's images live. Example: a task under a milestone gives
	 * project/<projectid>/milestone/<milestoneid>/task/<taskid>. Modules not handled below keep
	 * module = mod_ind and every id null.
	 */
	public HashMap<String, String> getModuleEntityIDs(String mod_ind, SDPBaseForm formObj) throws Exception {
		String module = mod_ind;
		String moduleID = null;
		String subModuleID = null;
		String subModule = null;
		String subModule2ID = null;
		String subModule2 = null;
		String subModule3ID = null;
		String subModule3 = null;
		HashMap<String, String> idMap = new HashMap<String, String>();
		if("task".equalsIgnoreCase(mod_ind)) {
			// A form module of "milestone" means the three-level project path. Otherwise a task
			// with an associated entity sits under that entity's folder, and a task with neither
			// keeps the bare "task" module with no ids, so the caller falls back to the row's
			// TASKID.
			if("milestone".equalsIgnoreCase(((TaskDetailsForm)formObj).getModule())) {
				moduleID = ((TaskDetailsForm)formObj).getProjectid().toString();
				module = "project";
				subModuleID = ((TaskDetailsForm)formObj).getMilestoneid().toString();
				subModule = "milestone";
				subModule2ID = ((TaskDetailsForm)formObj).getTaskID().toString();
				subModule2 = "task";
			}
			else if(((TaskDetailsForm)formObj).getAssocentity() != null ) {
				moduleID = ((TaskDetailsForm)formObj).getAssocentity().toString();
				subModuleID = ((TaskDetailsForm)formObj).getTaskID().toString();
				subModule = "task";
				module=getParentModuleFolderName(((TaskDetailsForm)formObj).getModule());
			}
		}
		if("worklog".equalsIgnoreCase(mod_ind)) {
			WorkLogForm worklogForm = (WorkLogForm)formObj;
			// Worklogs add one more level below their task: four levels for a milestone task,
			// three for a task with an associated entity, and two for a standalone task.
			if("task".equalsIgnoreCase(worklogForm.getAssociatedEntity())){
				TaskDetailsForm taskForm = (TaskDetailsForm)worklogForm.getTaskDetails();
				if("milestone".equalsIgnoreCase(((TaskDetailsForm)taskForm).getModule())) {
					moduleID = ((TaskDetailsForm)taskForm).getProjectid().toString();
					module = "project";
					subModuleID = ((TaskDetailsForm)taskForm).getMilestoneid().toString();
					subModule = "milestone";
					subModule2ID = ((TaskDetailsForm)taskForm).getTaskID().toString();
					subModule2 = "task";
					subModule3ID = worklogForm.getChargeid().toString();
					subModule3 = "worklog";
				}
				else if(((TaskDetailsForm)taskForm).getAssocentity() != null ) {
					module=getParentModuleFolderName(((TaskDetailsForm)taskForm).getModule());
					moduleID = ((TaskDetailsForm)taskForm).getAssocentity().toString();
					subModuleID = ((TaskDetailsForm)taskForm).getTaskID().toString();
					subModule = "task";
					subModule2ID = worklogForm.getChargeid().toString();
					subModule2 = "worklog";
				}else{	
					module ="task";
					moduleID = ((TaskDetailsForm)taskForm).getTaskID().toString();
					subModule = "worklog";
					subModuleID = worklogForm.getChargeid().toString();
				}				
			}
			else if(worklogForm.getAssociatedEntity() != null ) {
					module=getParentModuleFolderName(worklogForm.getAssociatedEntity());
					moduleID = worklogForm.getAssociatedEntityID().toString();
					subModule = "worklog";
					subModuleID = worklogForm.getChargeid().toString();
			}
		}
		if("milestone".equalsIgnoreCase(mod_ind)){
			moduleID = ((MileStoneForm)formObj).getProjectid().toString();
			module = "project";
			subModuleID = ((MileStoneForm)formObj).getMilestoneid().toString();
			subModule = "milestone";
		}
		
    	// Template milestones live under
    	// project_template/<templateid>/milestone_template/<milestoneTemplateID>.
    	if("milestone_template".equalsIgnoreCase(mod_ind)){
    		moduleID = ((MilestoneTemplateForm)formObj).getProjectTemplateID().toString();
			module = "project_template";
			subModule = "milestone_template";
			subModuleID = ((MilestoneTemplateForm)formObj).getMilestoneTemplateID().toString();
		}
		// All eight keys are always present. Unused ones map to null, and callers test for null
		// before adding a level.
		idMap.put("module", module);
		idMap.put("moduleID", moduleID);
		idMap.put("subModule", subModule);
		idMap.put("subModuleID", subModuleID);
		idMap.put("subModule2", subModule2);
		idMap.put("subModule2ID", subModule2ID);
		idMap.put("subModule3", subModule3);
		idMap.put("subModule3ID", subModule3ID);
		return idMap;
		
	}
	
	/**
	 * Returns the table, id column and description column for a module key. Keys are
	 * case-sensitive and mixed in style ("Solution", "ProjectTemplate", "task_template"), and an
	 * unknown key returns null, so updateImageURLInDOB does nothing.
	 */
	private String [] getDescriptionTableDetails(String module) throws Exception {
		Hashtable<String, String[]> moduleToTableHash = new Hashtable<String, String[]>();
		moduleToTableHash.put("project", new String[]{"ProjectDescription", "PROJECTID", "DESCRIPTION"});
		moduleToTableHash.put("milestone", new String[]{"MileStoneDescription", "MILESTONEID", "DESCRIPTION"});
		moduleToTableHash.put("Solution", new String[]{"Solution", "SOLUTIONID", "DESCRIPTION"});
		moduleToTableHash.put("task", new String[]{"TaskDescription", "TASKID", "DESCRIPTION"});
		moduleToTableHash.put("worklog", new String[]{"ChargesTable", "CHARGEID", "DESCRIPTION"});
    	moduleToTableHash.put("ProjectTemplate", new String[]{"ProjectTemplate", "PROJECTTEMPLATEID", "DESCRIPTION"});
    	moduleToTableHash.put("MilestoneTemplate", new String[]{"MilestoneTemplate", "MILESTONETEMPLATEID", "DESCRIPTION"});
    	moduleToTableHash.put("task_template", new String[]{"TaskTemplateDetails", "TEMPLATEID", "DESCRIPTION"});

		return (String[]) moduleToTableHash.get(module);					
	}
	
	public void deleteDescriptionInlineImages(String module, String entityid, String subModulePath) throws Exception{
		// module and entityid pass through removeDirectoryTraversalChars before being joined into
		// root/inlineimages/<module>/<entityid>/, and subModulePath is appended when non-empty.
		module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
		entityid = SecurityUtil.getInstance().removeDirectoryTraversalChars(entityid);
		String filePath = SDDataManager.getInstance().getRootDir()+"inlineimages"+File.separator+module+File.separator+entityid+File.separator;
		if(subModulePath != null && !"".equals(subModulePath)){
			filePath += subModulePath+File.separator; 
		}
		File defaultInlineDirectory = new File(SDDataManager.getInstance().getRootDir()+"inlineimages");
		File directory = new File(filePath);
		// A missing directory means there is nothing to delete. An existing one must resolve, by
		// canonical path, under the inlineimages root, or an exception is thrown before any file
		// is removed.
		if(directory.exists()) {
			if(!directory.getCanonicalPath().startsWith(defaultInlineDirectory.getCanonicalPath())){
				throw new Exception("invalid file path");
			}
			if(directory.isDirectory()){
				deleteDirectoryContents(directory);
			}
			// The directory itself is removed only after its contents, since File.delete removes
			// empty directories only.
			directory.delete();
		}
	}
	
	/**
	 * Works depth-first: each subdirectory is emptied recursively before its own delete. The
	 * directory passed in is left in place, and listFiles returns null for a non-directory, so
	 * callers pass directories only.
	 */
	public void deleteDirectoryContents(File directory) throws Exception{		
		File[] files=directory.listFiles();
		for(File file: files){
			if(file.isDirectory()) {
				deleteDirectoryContents(file);
			}
			file.delete();
		}		
	}
	
	/**
	 * Returns today's 23:59:59.000 in the current user's time zone. TimeZone.getTimeZone falls
	 * back to GMT for an id it does not recognize.
	 */
	public Long getEndOfCurrentDay() throws Exception{
		Long userId		= ServiceDeskUtil.getInstance().getUserId();
		String timeZoneCode	= ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone stamp	= TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gC	= new GregorianCalendar(stamp);
		
		gC.set(GregorianCalendar.HOUR_OF_DAY, 23);
		gC.set(GregorianCalendar.MINUTE, 59);
		gC.set(GregorianCalendar.SECOND, 59);
		gC.set(GregorianCalendar.MILLISECOND, 0);
		return gC.getTimeInMillis();
	}
	
	/**
	 * A null timestamp leaves the calendar at the current time, so callers passing null get the
	 * present moment in the user's zone.
	 */
	public GregorianCalendar getTimeZoneCalendarForTime(Long timeStamp) throws Exception{
		Long userId 	= ServiceDeskUtil.getInstance().getUserId();
		String timeZoneCode	= ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone stamp	= TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gC	= new GregorianCalendar(stamp);
		if(timeStamp != null){
			gC.setTimeInMillis(timeStamp);
		}
		return gC;
	}
	
	/**
	 * Returns midnight, 00:00:00.000, of the day containing timeStamp as seen in the user's zone,
	 * which can differ from the server's day.
	 */
	public Long getStartOfTimeZoneDay(Long timeStamp) throws Exception{
		GregorianCalendar gC=getTimeZoneCalendarForTime(timeStamp);
		gC.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gC.set(GregorianCalendar.MINUTE, 0);
		gC.set(GregorianCalendar.SECOND, 0);
		gC.set(GregorianCalendar.MILLISECOND, 0);
		return gC.getTimeInMillis();
	}
	
	/**
	 * Compares year, month and day in the user's zone, not raw milliseconds, so two instants an
	 * hour apart across local midnight give false. A null argument stands for the current time.
	 */
	public Boolean checkForSameDay(Long timeStamp1, Long timeStamp2) throws Exception{
		GregorianCalendar cal1=getTimeZoneCalendarForTime(timeStamp1);
		GregorianCalendar cal2=getTimeZoneCalendarForTime(timeStamp2);
		if((cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR)) &&
				(cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)) &&
				(cal1.get(Calendar.DAY_OF_MONTH)==cal2.get(Calendar.DAY_OF_MONTH))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * For the next/prev links in the detail page to iterate over the list view of any module 
	 * @param req
	 * @param entityType
	 * @param idValue
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void setNavigationDetailsInRequest(HttpServletRequest req, String entityType, Long idValue) throws Exception {
		// The defaults describe the task detail page, and the from parameter is URL-encoded before
		// use. idColumnName serves both as the request parameter the link carries and as part of
		// the session key.
		String navURL = "/TaskDefAction.do?SUBREQUEST=true&submitaction=viewTask&from="+XSSEncoder.getInstance().encodeURL(req.getParameter("from"));
		String idColumnName = "TASKID";
		
		if("project".equals(entityType)){
			navURL = "/ProjectAction.do?submitaction=ViewProject";
			idColumnName = "projectid";
		}else if("milestone".equals(entityType)){
			String projectid = req.getParameter("projectid");
			// A present projectid is parsed as a Long, so a non-numeric value throws
			// NumberFormatException; an absent one appends the text "null".
			navURL = "/MileStoneAction.do?submitaction=ViewMileStone&projectid="+(projectid != null ? Long.valueOf(projectid) : projectid);
			idColumnName  = "milestoneid";
		}else if("solution".equals(entityType)){
			navURL = "/AddSolution.do?submitaction=viewsolution";			
			// Without a logged-in user id, the solution link uses the /sd/ path instead.
			if(ServiceDeskUtil.getInstance().getUserId() == null){
				navURL = "/sd/AddSolution.sd?submitaction=viewsolution";
			}
			idColumnName  = "solutionID";
		}else if("accounts".equals(entityType)){
			navURL = "/ViewCIDetails.do?fromAccTab=true";
			idColumnName  = "ciId";
		}
		
		// The id list is read from the session under idColumnName, "_LIST_" and the current
		// helpdesk, for example "projectid_LIST_" followed by it. It is null if no list view
		// stored one.
		ArrayList list = (ArrayList) req.getSession().getAttribute(idColumnName+"_LIST_"+MDHThreadLocal.getHelpdesk()); 
		req.getSession().getId(); 
		HashMap navDetailsMap = new HashMap();
		navDetailsMap.put("LIST", list);
		navDetailsMap.put("URL", navURL);
		navDetailsMap.put("PARAM", idColumnName);
		navDetailsMap.put("ID", idValue);
		// The detail page reads LIST, URL, PARAM and ID from the NAV_DETAILS request attribute.
		req.setAttribute("NAV_DETAILS", navDetailsMap);		
	}
	
	public void addEntityIDsToSession(HttpServletRequest request, String idsList, Long idValue) throws Exception{		
		// The same list object is set in both the request and the session, so later additions in
		// this request show in both. A new list, replacing the session's, is created the first
		// time this key is used in a request. Duplicate ids are skipped, so insertion order is
		// kept.
		ArrayList entityIdsList = (ArrayList) request.getAttribute(idsList);
		if(entityIdsList == null) {
			entityIdsList = new ArrayList();
			request.setAttribute(idsList,entityIdsList);
			request.getSession().setAttribute(idsList,entityIdsList);
		}
		if(!entityIdsList.contains(idValue)){
			entityIdsList.add(idValue);
		}
	}
	
	/**
	 * Returns the project/task completed status IDs
	 * @param statusType value is 'tasks' or any other for projects constant
	 * @throws Exception
	 */
	public ArrayList getCompletedStatusIDs(String statusType) throws Exception{
		ArrayList returnArray = new ArrayList();
		String statusTableName =  "tasks".equals(statusType)? "StatusDefinition" : "ProjectStatus";		
		DataObject statusDataObject = "tasks".equals(statusType)? HdServiceDeskUtil.getInstance().getStatusDefinitionDO() : ProjectConfigUtil.getInstance().getProjectStatusDo();
		Criteria completedCriteria = null;		
		if("tasks".equals(statusType)) {
			// When the task closing rules report "closed", only the Closed status counts as
			// completed, and the status rows are not scanned.
			String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
			if(closeAsCompleted != null && "closed".equals(closeAsCompleted)) {
				returnArray.add(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
				return returnArray;
			}
			// Otherwise tasks count as completed when their status is not pending, and projects
			// when ISCOMPLETED is true. The filter runs over the already loaded status DataObject.
			completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISPENDING"), false, 0);			
		}else {
			completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISCOMPLETED"), true, 0);
		}
		
		for(Iterator statusIter = statusDataObject.getRows(statusTableName, completedCriteria); statusIter.hasNext();) {
			Row row = (Row) statusIter.next();
			returnArray.add(row.get("STATUSID"));
		}
		
		return returnArray;
	}
	
	/**
	 * Matches AaaLogin.NAME against userName; if several rows match, the last one iterated wins.
	 * Any exception is logged and null returned, the same as no match.
	 */
	public Long getLoginId(String userName) {
		Long loginId = null; 
		logger.log(Level.FINE,"Find the login id for username  :  "+userName);//No I18N
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
			sql.addSelectColumn(new Column("AaaLogin","*"));//No I18N
			Criteria c = new Criteria(new Column("AaaLogin","NAME"), userName,0,false);//No I18N
			sql.setCriteria(c);
			DataObject login_Do =ResourcesUtil.getInstance().get(sql);
			logger.log(Level.FINE," AALOGIN DO "+login_Do);//No I18N
			Iterator it = login_Do.getRows("AaaLogin");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				loginId = (Long)r.get("LOGIN_ID");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DataAccessException while trying to get login id for this user"+e);//No I18N
		}
		return loginId;
	}
	
	
	/**
	 * Project and milestone forms are returned only if the current user has ViewProject or
	 * ViewMileStone permission, and the milestone check uses its parent project and owner.
	 * Otherwise the method returns null. A ServiceDeskException from any lookup also becomes null,
	 * other exceptions propagate, and unknown entity names give null.
	 */
	public SDPBaseForm getAttachmentEntityForm(Long entityID,String entity) throws Exception {
		try{
			if("Task".equals(entity)){ //No I18N
				return TaskUtils.getInstance().getTaskDetails(entityID);		
			}else if("Project".equals(entity)){ //No I18N
				if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityID, null, null)){
					return ProjectUtil.getInstance().getProjectDetails(entityID);
				}else{
					return null;
				}
				
			}else if("MileStone".equals(entity)){ //No I18N
				MileStoneUtil mileStoneUtil = MileStoneUtil.getInstance();
				Long projectId = mileStoneUtil.getParentProjectID(entityID);
				Long ownerId = mileStoneUtil.getMilestoneOwner(entityID);
				if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", projectId, ownerId, null)){
					return mileStoneUtil.getMileStoneDetails(entityID);
				}else{
					return null;
				}
			}else if("Solutions".equals(entity)){
				return SolutionUtil.getInstance().getSolutionDetails(entityID);
			}
		} catch(ServiceDeskException sde) {
			logger.log(Level.INFO,"Cannot get attachment entity form for entity ---> "+entity+" and entityid ---> "+entityID+". Message ---> "+sde.getMessage());//No I18N
			return null;
		}
		return null;
	}	
	
	/**
	 * Null or empty maps give null. Keys are cast to String, so other key types throw
	 * ClassCastException. Each entry is removed from the passed map through the iterator as it is
	 * copied, leaving the caller's map empty afterwards.
	 */
	public JSONObject getHashMapAsJson(HashMap map) throws Exception {
		JSONObject jsonObj = null;
		if(map != null && !map.isEmpty()) {
			jsonObj = new JSONObject();
			Iterator it = map.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				jsonObj.put((String)pair.getKey(), pair.getValue());
				it.remove();
			}
		}
		return jsonObj;
	}
	
	/**
	 * Null or empty lists give null rather than an empty array; elements are added in list order.
	 */
	public JSONArray getListAsJson(List list) throws Exception {
		JSONArray jsonArr = null;
		
		if(list != null && !list.isEmpty()) {
			jsonArr = new JSONArray();
			for(Object elem: list) {
				jsonArr.put(elem);
			}
		}
		return jsonArr;
	}
	
	/**
	 * Collects the file names of images under /inline/ in desc and stores them on the form for
	 * updateImageURLInDOB to move later. For "/inline/task/5/pic.png" the split yields "",
	 * "inline", "task", "5", "pic.png", and "pic.png" is kept. With no such image the form is left
	 * unchanged.
	 */
	public void parseDescStringForInlineImage(SDPBaseForm formObj, String desc) {
		ArrayList <String> urlList = getImageUrlList(desc,"inline");
		if(urlList.isEmpty()) {
			return ;
		} 
		ArrayList <String> tempImages = new ArrayList <String> ();
		for(int i=0; i<urlList.size(); i++) {
			String[] imageInfo = urlList.get(i).split("/");
			if("inline".equals(imageInfo[1])) {
				tempImages.add(imageInfo[imageInfo.length-1]);
			}
		}
		formObj.setInlineImages(tempImages.toArray(new String[tempImages.size()]));
	}
	
	/**
	 * Parses data with Jsoup and keeps img src values whose second "/" segment equals folderName,
	 * which requires the src to start with "/". So "/inlineimages/a.png" matches "inlineimages"
	 * but "inlineimages/a.png" does not. Null data gives an empty list.
	 */
	private ArrayList<String> getImageUrlList(String data, String folderName) {
		ArrayList <String> urlList = new ArrayList <String> ();
		if(data != null){
			Document htmlDoc=Jsoup.parse(data);
			Elements imageElements=htmlDoc.getElementsByTag("img");
			for(Element image:imageElements) {
				String imageSrc=image.attr("src");
				String[] srcParts = imageSrc.split("/");
				if(srcParts.length > 1 && srcParts[1].equals(folderName)) { //No I18N
					urlList.add(imageSrc);
				}
			}
		}
		return urlList;
	}	
	
	/**
	 * Copies each template image found under /inlineimages/ into the new entity's folder and
	 * rewrites its URL in data. Ids are parsed with Long.parseLong, so non-numeric ids throw.
	 */
	private String updateImageURLInDataForTemplate(String data,String id,String mod,String subModule, String subModuleID, String subModule2, String subModule2ID) throws Exception {
		logger.log(Level.FINE," into updateImageURLInDataForTemplate()");//No I18N 
		mod = SecurityUtil.getInstance().removeDirectoryTraversalChars(mod); 
		ArrayList <String> urlList = getImageUrlList(data,"inlineimages");
		if(urlList.isEmpty()) {
			return data;
		} 
		for(int cnt =0; cnt<urlList.size(); cnt++) {
				String imgURL = urlList.get(cnt);
				String[] imgInfo = imgURL.split("/");
				// Sources whose third segment is "ze" are left untouched.
				if(!imgInfo[2].equals("ze")){//No I18N 
				String imgName = SecurityUtil.getInstance().removeDirectoryTraversalChars(imgInfo[imgInfo.length -1]); 
				// The URL path is mapped onto the root directory by swapping "/" for the platform
				// separator.
				String templateFilePath = SDDataManager.getInstance().getRootDir()+imgURL.replace("/",File.separator);
				String newFilePath =SDDataManager.getInstance().getRootDir()+"inlineimages"+File.separator+mod+File.separator+(Long.parseLong(id))+File.separator;
				if(subModule != null && subModuleID != null){ 
					subModule = SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule); 
					newFilePath+=subModule+File.separator+(Long.parseLong(subModuleID))+File.separator;	//No I18N
				}
				if(subModule2 != null && subModule2ID != null){ 
					subModule2 = SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule2); 
					newFilePath+=subModule2+File.separator+(Long.parseLong(subModule2ID))+File.separator;	//No I18N
				}   

				File templateImgFile =new File(templateFilePath);
				// the source image must stay inside the inline images folder
				File inlineImagesDirectory = new File(SDDataManager.getInstance().getRootDir()+"inlineimages");
				if(!templateImgFile.getCanonicalPath().startsWith(inlineImagesDirectory.getCanonicalPath()+File.separator)){
					logger.log(Level.WARNING,"Skipping template image outside the inline images folder");//No I18N
					continue;
				}
				File newFile =new File(newFilePath); 
				newFile.mkdirs();
				File newImgFile  = new File(newFilePath+imgName);
				FileInputStream inputStream = new FileInputStream(templateImgFile);
				FileOutputStream outputStream;
				// If the output file cannot be opened, the input stream is closed before
				// rethrowing, so no handle is left open.
				try{
					outputStream = new FileOutputStream(newImgFile);
				}catch(Exception e){
					inputStream.close();
					throw e;
				}
				try{
					int count = 0;
					byte[] buff = new byte[1024];
					while((count = inputStream.read(buff, 0, 1024))!=-1) {
						outputStream.write(buff, 0, count);
					}
					String oldUrl=imgURL;
					// Replacing the separators keeps the string length, so the index of
					// "inlineimages" found in the original path still applies. Starting one
					// character before it keeps the leading "/": ".../inlineimages/project/12/"
					// becomes "/inlineimages/project/12/" followed by the image name.
					String newURL = (newFilePath.replace(File.separator,"/")).substring((newFilePath.indexOf("inlineimages"))-1)+imgName;	//No I18N
					logger.log(Level.FINE," oldUrl"+oldUrl);//No I18N  
					logger.log(Level.FINE," newURL"+newURL);//No I18N  
					// Both URLs pass through JSUtil.getEscapedString before replaceAll, which
					// treats its first argument as a regular expression. Every occurrence of the
					// old URL is replaced.
					data = data.replaceAll(JSUtil.getEscapedString(oldUrl),JSUtil.getEscapedString(newURL));
					logger.log(Level.FINE," modified desc"+data);//No I18N
				}catch(Exception ex) {
					logger.log(Level.SEVERE,"Exception while transferring image data",ex);//No I18N
				}finally{
					inputStream.close();
					outputStream.close();
				}
			}
		}
		return data;
	}	
	
	/**
	 * Moves each named temp upload from the user's inline folder into the entity's inlineimages
	 * folder and rewrites its URL in data. With no images, data comes back unchanged and
	 * fixImageUrls is not applied.
	 */
	public String updateImageURLInData(String data,Object id,String[] images,String mod,String subModule,String subModuleID, String subModule2, String subModule2ID, String subModule3, String subModule3ID, String realpath, boolean deleteTempFile) throws Exception {
		logger.log(Level.FINE, "Data : {0}, Id : {1}, Images : {2}, Module : {3}, Sub Module : {4}, Path : {5}, delete temp : {6}", new Object[]{data,id,images,mod,subModule,realpath,deleteTempFile});
		if(images == null) {
			logger.log(Level.FINE,"no inline images added. returning data : "+data);
			return data ;
		}
		// id is cast to String, which holds for the values updateImageURLInDOB passes.
		id = SecurityUtil.getInstance().removeDirectoryTraversalChars((String)id);
		data = HtmlParser.getInstance().fixImageUrls(data);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String fileSep=File.separator; 
		mod = SecurityUtil.getInstance().removeDirectoryTraversalChars(mod);
	   String localFolder = mod;
	   // realpath/../../inlineimages/ is the target root. Each non-null sub-module level is
	   // appended with its numeric id, and localFolder ends up as the deepest level present, which
	   // names the temp folder.
	   String finalPath = realpath+".."+fileSep+".."+fileSep+"inlineimages"+fileSep+mod+fileSep+id+fileSep;	
	   if(subModule != null && subModuleID != null){ 
		   subModule = SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule);   
		   localFolder = subModule;
		   finalPath+=subModule+fileSep+(Long.parseLong(subModuleID))+fileSep;	//No I18N
	   }
	   if(subModule2 != null && subModule2ID != null){
		   subModule2 = SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule2);   
		   localFolder = subModule2;
		   finalPath+=subModule2+fileSep+(Long.parseLong(subModule2ID))+fileSep;	//No I18N
	   }
	   if(subModule3 != null && subModule3ID != null){
		   subModule3 = SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule3);   
		   localFolder = subModule3;
		   finalPath+=subModule3+fileSep+(Long.parseLong(subModule3ID))+fileSep;	//No I18N
	   }
	   String localFilePath = realpath+"inline"+fileSep+localFolder+fileSep+userId.toString()+fileSep;
	   // Example: mod "task", id "7", subModule "worklog" with id "9" and user 3 give a temp path
	   // of realpath/inline/worklog/3/, an oldURL of "/inline/worklog/3/" and a newURL of
	   // "/inlineimages/task/7/worklog/9/".
	   String oldURL = (localFilePath.replace(fileSep,"/")).substring((localFilePath.indexOf("inline"))-1);
	   String newURL = (finalPath.replace(fileSep,"/")).substring((finalPath.indexOf("inlineimages"))-1);
	   logger.log(Level.FINE,"oldURL : "+oldURL);		
	   logger.log(Level.FINE,"newURL : "+newURL);		
	   for(int cnt=0; cnt<images.length; cnt++) {
			String imageName	= SecurityUtil.getInstance().removeDirectoryTraversalChars(images[cnt]); 
			File localFile		= new File(localFilePath+imageName);
			File newFilePath	= new File(finalPath);
			newFilePath.mkdirs();
			File newFile		= new File(finalPath+imageName);
			// A missing temp file throws FileNotFoundException out of the method, and earlier
			// images in the array stay moved.
			FileInputStream inputStream		= new FileInputStream(localFile);
			FileOutputStream outputStream;
			try{
				outputStream = new FileOutputStream(newFile);
			}catch(Exception e){
				inputStream.close();
				throw e;
			}
			boolean copied = false;
			try{
				int br = 0;
				int count = 0;
				byte bufr[] = new byte[1024];
				while((count = inputStream.read(bufr, 0, 1024))!=-1) {
					outputStream.write(bufr, 0, count);
					br+=count;
				}
				String oldPath=oldURL+imageName;  
				String newPath=newURL+imageName;  
				data=data.replaceAll(JSUtil.getEscapedString(oldPath),JSUtil.getEscapedString(newPath)); 
				copied = true;
				logger.log(Level.FINE,"modified desc  : "+data);		
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while transferring imagae data",e);		
			}finally{
				inputStream.close();
				outputStream.close();
			}
			//if temp file should be deleted
			if(deleteTempFile && copied){
				// The upload is removed only after a full copy and URL rewrite, so a failed copy
				// keeps the temp file in place.
				localFile.delete();
			}
		}
		return data;
	}

	
	/**
	 * Format: {"name": "Approval in Progress","id": "14"}
	 * @param stageID
	 * @return Change Stages JSONObject
	 * @throws Exception
	 */
	public JSONObject getChangeStageJson(Long stageID) throws Exception{
		try{
			logger.log(Level.INFO, "getChangeStageJson() stageID ::"+stageID);//No I18N
			JSONObject changeStageJson=  new JSONObject();
			// Copies the stage map for stageID into a Hashtable. It returns an empty object when
			// the id is absent and {"id","name"} when present; the three methods below follow the
			// same pattern.
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStageDefinition(stageID));
			if(hash != null && !hash.isEmpty()){
				if(hash.get(stageID) != null){
					changeStageJson.put("id",stageID.toString());//No I18N
					changeStageJson.put("name", hash.get(stageID).toString());//No I18N
				}
			}
			logger.log(Level.INFO, "getChangeStageJson ::"+changeStageJson);//No I18N
			return changeStageJson;
		}catch(Exception e){
			// Any failure is printed and rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Format: {"name": "Open","id": "1"}
	 * @param statusID
	 * @return Change Status JSONObject
	 * @throws Exception
	 */
	public JSONObject getChangeStatusJson(Long statusID) throws Exception{
		try{
			logger.log(Level.INFO, "getChangeStatusJson() statusID ::"+statusID);//No I18N
			JSONObject changeStatusJson	= new JSONObject();
			// Same pattern as getChangeStageJson, using the active status definition for statusID.
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStatusDefinition(statusID));
			if(hash != null && !hash.isEmpty()){
				if(hash.get(statusID) != null){
					changeStatusJson.put("id",statusID.toString());//No I18N
					changeStatusJson.put("name", hash.get(statusID).toString());//No I18N
				}
			}
			logger.log(Level.INFO, "getChangeStatusJson ::"+changeStatusJson);//No I18N
			return changeStatusJson;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Format: {"name": "Open","id": "1"}
	 * @param reasonID
	 * @return Reason For Change JSONObject
	 * @throws Exception
	 */
	public JSONObject getReasonForChangeJson(Long reasonID) throws Exception{
		try{
			logger.log(Level.INFO, "getReasonForChangeJson() reasonID ::"+reasonID);//No I18N
			JSONObject reasonForChangeJson	= new JSONObject();
			// Same pattern, using the active reason-for-change details for reasonID.
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveReasonForChangeDetails(reasonID));
			if(hash != null && !hash.isEmpty()){
				if(hash.get(reasonID) != null){
					reasonForChangeJson.put("id",reasonID.toString());//No I18N
					reasonForChangeJson.put("name", hash.get(reasonID).toString());//No I18N
				}
			}
			logger.log(Level.INFO, "getReasonForChangeJson::"+reasonForChangeJson);//No I18N
			return reasonForChangeJson;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Format: {"name": "Open","id": "1"}
	 * @param changeTypeID
	 * @return Change Type JSONObject
	 * @throws Exception
	 */
	public JSONObject getChangeTypeJson(Long changeTypeID) throws Exception{
		try{
			logger.log(Level.INFO, "getChangeTypeJson() changeTypeID ::"+changeTypeID);//No I18N
			JSONObject changeTypeJson	= new JSONObject();
			// Same pattern, using the active change type definition for changeTypeID.
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveChangeTypeDefinition(changeTypeID));
			if(hash != null && !hash.isEmpty()){
				if(hash.get(changeTypeID) != null){
					changeTypeJson.put("id",changeTypeID.toString());//No I18N
					changeTypeJson.put("name", hash.get(changeTypeID).toString());//No I18N
				}
			}
			logger.log(Level.INFO, "getChangeTypeJson ::"+changeTypeJson);//No I18N
			return changeTypeJson;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @param isOnlyActive <code>true</code> to return only active departments. <code>false</code> returns all departments including deleted entries.
	 * @return Map of dept ID v/s dept Name
	 * @throws Exception
	 */
	public HashMap getDepartments(Boolean isOnlyActive)throws Exception{
		// Active-only and all-department results are cached under separate keys, so one never
		// serves the other.
		String deptCacheKey = Boolean.TRUE.equals(isOnlyActive) ? "DEPARTMENTMAP_ACTIVE" : "DEPARTMENTMAP"; //No I18N
		LinkedHashMap deptMap = (LinkedHashMap) CacheUtil.getFromCache(deptCacheKey);
		if(deptMap == null){
			deptMap = new LinkedHashMap();
			// Departments are first collected as display name to id in a TreeMap ordered by
			// AlphabeticSortImpl. Names the comparator treats as equal collapse into one entry.
			TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());
			Table tb = Table.getTable("DepartmentDefinition"); //No I18N
			SelectQueryImpl sql = new SelectQueryImpl(tb);
			String[] baseTableColumns1 = {"SITEID"}; //No I18N
			String[] referencedTableColumns1 = {"SITEID"}; //No I18N
			Join join1 = new Join("DepartmentDefinition", "SiteDefinition",baseTableColumns1,referencedTableColumns1,1); //No I18N
			sql.addJoin(join1);
			String[] baseTableColumns2 = {"SITEID"}; //No I18N
			String[] referencedTableColumns2 = {"ORG_ID"}; //No I18N
			Join join2 = new Join("DepartmentDefinition", "SDOrganization",baseTableColumns2,referencedTableColumns2,1); //No I18N
			sql.addJoin(join2);
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*")); //No I18N
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*")); //No I18N
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*")); //No I18N
			if(isOnlyActive) {
				Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false , 0); //No I18N
				sql.setCriteria(crt);
			}
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable("DepartmentDefinition")){ //No I18N
				Iterator itr =dob.getRows("DepartmentDefinition"); //No I18N
				while(itr.hasNext()){
					Row deptrow = (Row)itr.next();
					String deptName = (String)deptrow.get("DEPTNAME");
					if(deptrow.get("SITEID") != null){
						// A department with a site gets the organization NAME appended, so
						// "Finance" in site "North" becomes "Finance, North".
						Row siteRow = dob.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization","ORG_ID"),deptrow.get("SITEID"),0)); //No I18N						
						deptName = deptName +", "+siteRow.get("NAME");
					}
					sortedMap.put(deptName,deptrow.get("DEPTID"));
				}
			}
			// The sorted map is inverted into id to name. The keySet and values of one TreeMap
			// iterate in the same order, so the LinkedHashMap keeps the alphabetical order of
			// names.
			Iterator iterKeys=sortedMap.keySet().iterator();
			Iterator iterVals=sortedMap.values().iterator();
			for(Object key : sortedMap.keySet()) {
				deptMap.put(iterVals.next(), iterKeys.next());
			}			
			List dependentList = new ArrayList();
			dependentList.add("DepartmentDefinition");
			// The built map is cached with DepartmentDefinition as its table list, so later calls
			// return it without querying.
			CacheUtil.addToCache(deptCacheKey, deptMap,dependentList);
		}
		return deptMap;
	}
	
	/**
	 * Gets Dept ID by the Dept name
	 * @param deptName dept name
	 * @return dept ID long
	 * @throws Exception
	 */
	public Long getDepartmentID(String deptName) throws Exception{
		// Searches all departments, deleted ones included, comparing the full display name while
		// ignoring case, so a department with a site must be looked up as "Name, Site". The first
		// match in name order wins, and a null deptName throws.
		HashMap deptMap = getDepartments(false);
		for(Object deptID : deptMap.keySet()) {
			if(deptName.equalsIgnoreCase((String)deptMap.get(deptID))) {
				return (Long) deptID;
			}
		}
		return null; 
	}
	
	/**
	 * Gets Name of the department ID 
	 * @param deptID dept id
	 * @return dept name String
	 * @throws Exception
	 */
	public String getDepartmentName(Long deptID) throws Exception{	
		HashMap deptMap = getDepartments(false);
		if(deptMap.containsKey(deptID)){
			return (String) deptMap.get(deptID);
		}
		return null; 
	}
	
	/** Format
	 *  "department" : {                                       
                         "id" : "471",
                         "name" : "Computer Science"
                       }
	 * @param deptID
	 * @return JSON object of department ID Vs. NAME
	 * @throws Exception
	 */
	public JSONObject getDepartmentJson(Long deptID) throws Exception{
		// A non-null id always gives an object, which stays empty when the id is unknown. The id
		// is stored as a number here, not as a string as in the other JSON helpers.
		JSONObject deptObj = null;		
		if(deptID != null){
			deptObj = new JSONObject();
			HashMap deptMap = getDepartments(false);
			if(deptMap.containsKey(deptID)){
				deptObj.put("id", deptID);
				deptObj.put("name", deptMap.get(deptID));
			}		
		}
		return deptObj;
	}
	
	/**
	 * Replaces the tag set of each request in entityIds with the ids in tagMap (id to name). Tags
	 * not requested are deleted, new ones are added, and a history entry is written for each side.
	 * Only the "request" module is accepted.
	 */
	public void associateTags(String module, ArrayList<Long> entityIds, HashMap<Long, String> tagMap, Long userID) throws Exception{
		HashMap<String, String> tableMap = getTableMAp(module);
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableMap.get("baseTableName")));//No I18N
		Criteria crit = new Criteria(Column.getColumn(tableMap.get("baseTableName"), tableMap.get("baseTablePKey")), entityIds.toArray(), 8);//No I18N
		query.addJoin(new Join(tableMap.get("baseTableName"), tableMap.get("mapTableName"), new String[]{tableMap.get("baseTablePKey")}, new String[]{tableMap.get("mapTableFKey")}, 1));//No I18N
		if("request".equals(module)){
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));//No I18N
		}else{
			// Any module other than "request" fails with a permission error before the query runs.
			throw new SDPAPIException("api.permission.failure", 4002);
		}
		query.setCriteria(crit);
		// The query is passed through applyRequestScoping before it runs, and the row-count check
		// below compares its result with entityIds.
		query = WorkOrderUtil.getInstance().applyRequestScoping(query);
		query.addJoin(new Join(tableMap.get("mapTableName"), "Tags", new String[]{tableMap.get("mapTableTagID")}, new String[]{"TAGID"}, 1));//No I18N
		query.addSelectColumn(Column.getColumn(tableMap.get("baseTableName"), tableMap.get("baseTablePKey")));
		query.addSelectColumn(Column.getColumn("Tags", "TAGID"));
		query.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));
		query.addSelectColumn(Column.getColumn(tableMap.get("mapTableName"), "*"));
		DataObject tagObj = DataAccessUtil.getInstance().get(query);
		// Every id must come back as a base-table row. If any is missing, for example filtered out
		// by the scoping or the ISPARENT criteria, or if entityIds holds duplicates, the counts
		// differ and nothing is changed.
		if(tagObj.isEmpty() || entityIds.size() != tagObj.size(tableMap.get("baseTableName"))){
			throw new SDPAPIException("api.permission.failure", 4002);
		}
		DataAccessUtil dataAccess = DataAccessUtil.getInstance();
		DataObject reqTags = dataAccess.constructDataObject();
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		for(Long entityId : entityIds){
			Criteria enTagCrit = new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableFKey")), entityId, 0);//No I18N
			// tagIds starts as every requested id for each entity and is trimmed below to the ones
			// still to insert.
			ArrayList<Long> tagIds = new ArrayList(tagMap.keySet());
			String removedTags = "";
			
			if(tagObj.containsTable("Tags")){
				ArrayList<Long> availableTagIds = new ArrayList();
				// availableTagIds holds this entity's currently mapped tag ids, read from the rows
				// already fetched.
				for(Iterator<Row> iter = tagObj.getRows(tableMap.get("mapTableName"), new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableFKey")), entityId, 0));iter.hasNext();){//No I18N
					availableTagIds.add((Long)iter.next().get(tableMap.get("mapTableTagID")));
				}
				
				ArrayList<Long> removeTagIds = new ArrayList();
				// The Tags rows selected by tagCrit, built from tagIds and availableTagIds, are
				// the ones removed, and their names are collected for the history entry.
				Criteria tagCrit = new Criteria(Column.getColumn("Tags", "TAGID"), tagIds.toArray(), 9);//No I18N
				tagCrit = tagCrit.and(new Criteria(Column.getColumn("Tags", "TAGID"), availableTagIds.toArray(), 8));//No I18N
				for(Iterator<Row> tagIter = tagObj.getRows("Tags", tagCrit);tagIter.hasNext();){//No I18N
					Row tagRow = tagIter.next();
					removedTags = removedTags + tagRow.get("TAGNAME") + ", ";
					removeTagIds.add((Long)tagRow.get("TAGID"));
				}
				Criteria deletCrit = new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableTagID")), removeTagIds.toArray(), 8);//No I18N
				deletCrit = deletCrit.and(enTagCrit);
				// Deletions are issued per entity inside the loop, while all inserts and history
				// rows go out in one add after it.
				dataAccess.delete(deletCrit);
				// Requested tags already mapped to this entity are dropped from tagIds, so they
				// are not inserted twice.
				for(Iterator<Row> iter = tagObj.getRows(tableMap.get("mapTableName"), new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableTagID")), tagIds.toArray(), 8).and(enTagCrit));iter.hasNext();){//No I18N
					Row tagRow = iter.next();
					tagIds.remove((Long)tagRow.get(tableMap.get("mapTableTagID")));
				}
			}
			String addedTags = "";
			for(Long tagId : tagIds){
				Row tagRow = new Row(tableMap.get("mapTableName"));
				tagRow.set(tableMap.get("mapTableFKey"), entityId);
				tagRow.set(tableMap.get("mapTableTagID"), tagId);
				reqTags.addRow(tagRow);
				addedTags = addedTags + tagMap.get(tagId) + ", ";
			}
			
			if("request".equals(module)){
				if(!"".equals(addedTags)){
					// The trailing ", " left by the concatenation loop is trimmed, so tags named A
					// and B give "A, B".
					if(addedTags.endsWith(", ")){
						addedTags = addedTags.substring(0, addedTags.length()-2);
					}
					// Added and removed tags each get their own history row and diff row, with an
					// empty old value and the joined names as the new value.
					Row historyRow = woUtil.createHistoryRow(entityId, userID, "TAG_ADDED");
					reqTags.addRow(historyRow);
					reqTags.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Tags", "", addedTags));
				}
				if(!"".equals(removedTags)){
					if(removedTags.endsWith(", ")){
						removedTags = removedTags.substring(0, removedTags.length()-2);
					}
					Row historyRow = woUtil.createHistoryRow(entityId, userID, "TAG_REMOVED");
					reqTags.addRow(historyRow);
					reqTags.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Tags", "", removedTags));
				}
			}
		}
		dataAccess.add(reqTags);
		if("request".equals(module)){
			// Once the rows are saved, the Lucene tag index is refreshed for all the requests
			// touched.
			LuceneIndexUtil.getInstance().updateTagIndexRecords(entityIds);
		}
	}
	
	/**
	 * Only "request" fills the map; any other entity gets an empty map.
	 */
	public HashMap<String, String> getTableMAp(String entity){
		HashMap<String, String> tableMap = new HashMap<String, String>();
		if("request".equals(entity)){
			tableMap.put("baseTableName", "WorkOrder");
			tableMap.put("baseTablePKey", "WORKORDERID");
			tableMap.put("mapTableName", "WorkOrder_Tags");
			tableMap.put("mapTableFKey", "WORKORDERID");
			tableMap.put("mapTableTagID", "TAGID");
		}
		return tableMap;
	}
}
