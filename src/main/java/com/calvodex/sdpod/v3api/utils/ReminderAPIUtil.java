/*
 * Helpers for reminders, which are TaskTable rows linked to a parent request, change, problem or
 * release through a per-module mapping table. It validates the reminder time and works out the
 * notify time, maps operation names to status words, and sets or clears the trashed flag on a
 * parent's reminders. It also builds a web link to the parent record, checks reminder ownership,
 * converts status ids to and from internal names using the cached reminder status data, and lists
 * tables to drop from list queries. getMappingDetails supplies the mapping table and parent column
 * that the trash and link methods depend on. Modules prefixed "cm_" use the table of the entity's
 * "reminders" field instead.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderAPIUtil {
	public static final Logger LOGGER = Logger.getLogger(ReminderAPIUtil.class.getName());
	
	/**
	 * These values match the strings that isOpenOrClosedOperation returns.
	 */
	public static final String CLOSED="Closed";
	public static final String OPEN="Open";
	
	private static ReminderAPIUtil reminderAPIUtil = null;
	/**
	 * Filled lazily by getMappingDetails. It maps a lowercase module to {mapping table, parent id
	 * column}.
	 */
	private HashMap<String, String[]> mappingDetails = null;
	
	public static ReminderAPIUtil getInstance() {
		if (reminderAPIUtil == null) {
			reminderAPIUtil = new ReminderAPIUtil();
		}
		return reminderAPIUtil;
	}
	
	/**
	 * Reads epoch millis from reminderDate's "value". If it is missing, optLong gives 0, which is
	 * in the past and so throws code 5003. With notifyMillis, the result is value - notifyMillis,
	 * so 900000 gives 15 minutes earlier. With a null notifyMillis, the result is null.
	 */
	public Long calculateNotifyMillis(JSONObject reminderDate, Long notifyMillis) throws Exception {
		Long notification_time = reminderDate.optLong("value");
        // The past-time check uses the reminder time before notifyMillis is subtracted.
        if(notification_time < System.currentTimeMillis()) {
        	throw new SDPAPIException("sdp.reminder.currenttimeerr", 5003);
        }
        notification_time = (notifyMillis != null) ? notification_time - notifyMillis : notifyMillis;
        return notification_time;
	}
	
	public String isOpenOrClosedOperation(String convOprName) {
		// "open" gives "Open" and "close" gives "Closed". Any other text, or null, gives null, and
		// the match is case-sensitive.
		return convOprName != null ? (convOprName.equals("open") ? "Open" : (convOprName.equals("close") ? "Closed" : null)) : null;
	}
	
	/**
	 * Sets ISTRASHED on every TaskTable row joined to the module's mapping table for parent
	 * moduleId. For ("change", 12, true), the rows linked through
	 * ChangeDetailsToTaskTable.CHANGEID = 12 are trashed. A module with no mapping gives a null
	 * array and fails.
	 */
	public void trashOrRecoverRemindersAssociatedToModule(String module,Long moduleId ,boolean isTrash) throws Exception {
		// get the mapping details based on the module
		UpdateQuery usql = new UpdateQueryImpl("TaskTable");
		String mappingTable[] = getMappingDetails(module);
		usql.addJoin(new Join("TaskTable",mappingTable[0],new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
		Criteria cr = new Criteria(Column.getColumn(mappingTable[0],mappingTable[1]),moduleId,QueryConstants.EQUAL);
		usql.setCriteria(cr);
		usql.setUpdateColumn("ISTRASHED", isTrash);
		DataAccessUtil.getInstance().update(usql);
	}
	
	/**
	 * Synchronized so the map is built only once. The key is lowercased, so "Request" also
	 * matches. Custom and general modules return null, and a null module throws.
	 */
	public synchronized String[] getMappingDetails(String module) {
		// this method returns the corresponding table name and the id based on the module
		if(mappingDetails == null) {
			mappingDetails = new HashMap<String,String[]>();
			mappingDetails.put("request", new String[] {"WorkOrderToTaskTable","WORKORDERID"});
	    	mappingDetails.put("change", new String[] {"ChangeDetailsToTaskTable","CHANGEID"});
	    	mappingDetails.put("problem", new String[] { "ProblemToTaskTable","PROBLEMID" });
	    	mappingDetails.put("release", new String[] { "ReleaseToTasksTable","RELEASEID" });
		}
		return mappingDetails.get(module.toLowerCase());
		
	}
	
	/**
	 * this function is used to remove the tables from the query conditionally
	 * @param module
	 * @return the tables to remove for the module
	 */
	public HashSet<String> tablesToRemoveFromListQuery(String module){
		// The map is rebuilt on every call. Each core module drops the detail and mapping tables
		// of the other three. Modules not in the map and not prefixed "cm_", such as "general",
		// return null.
		Map<String, HashSet<String>> moduleTablesMap = new HashMap<>();
		// need to clear the necessary table names when the module is request module
        moduleTablesMap.put("request", new HashSet<>(Arrays.asList("ChangeDetails","ChangeDetailsToTaskTable","Problem","ProblemToTaskTable","ReleaseDetails","ReleaseToTasksTable")));
        // need to clear the necessary table names when the module is release module
        moduleTablesMap.put("release", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable","ChangeDetails","ChangeDetailsToTaskTable","Problem","ProblemToTaskTable")));
        // need to clear the necessary table names when the module is change module
        moduleTablesMap.put("change", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable","Problem","ProblemToTaskTable","ReleaseDetails","ReleaseToTasksTable")));
        // need to clear the necessary table names when the module is problem module
        moduleTablesMap.put("problem", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable","ReleaseDetails","ReleaseToTasksTable","ChangeDetails","ChangeDetailsToTaskTable")));
        // The union covers the tables of all four core modules, because each one appears as
        // "other" for some entry.
        if(module.startsWith("cm_")) { // custom modules remove the tables of all the core modules
        	HashSet<String> allValues = new HashSet<>();
        	Set<String> tableSet;
        	for(Entry<String, HashSet<String>> entry:moduleTablesMap.entrySet()) {
        		tableSet = entry.getValue();
        		allValues.addAll(tableSet);
        	}
        	return allValues;
        }
        return moduleTablesMap.get(module);
	}
	
	/**
	 * this function is used to convert the notification interval in millis to a localized display string
	 * @param millis
	 * @return
	 * @throws Exception
	 */
	public String convertMinsToString(Long millis) throws Exception {
		// The bundle is built for the current user id. The default is the "no refresh" label, used
		// when millis matches none of the ten preset intervals. The comparisons unbox millis, so a
		// null throws. For example, 3600000 gives "1 " + the hour label.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String value = bnd.getString("sdp.requests.viewrequest.noRefresh");
		if(millis == 900000L){
			value = "15 " + bnd.getString("sdp.events.mins"); // 15 Mins
		} else if (millis == 1800000L) {
			value = "30 " + bnd.getString("sdp.events.mins"); // 30 Mins
		} else if (millis == 2700000L) {
			value = "45 " + bnd.getString("sdp.events.mins"); // 45 Mins
		} else if (millis == 3600000L) {
			value = "1 " + bnd.getString("sdp.events.hr"); // 1 Hr
		} else if (millis == 7200000L) {
			value = "2 " + bnd.getString("sdp.events.hr"); // 2 Hrs
		} else if (millis == 21600000L) {
			value = "6 " + bnd.getString("sdp.events.hr"); // 6 Hrs
		} else if (millis == 43200000L) {
			value = "12 " + bnd.getString("sdp.events.hr"); // 12 Hrs
		} else if (millis == 86400000L) {
			value = "1 " + bnd.getString("sdp.home.day"); // 1 Day
		} else if (millis == 172800000L) {
			value = "2 " + bnd.getString("common.days"); // 2 Days
		} else if (millis == 604800000L) {
			value = "1 " + bnd.getString("sdp.home.week"); // 1 Week
		}
		return value;
	}
	
	public String getParentLink(String module, Long taskID) throws Exception {
		String link = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl();
		LOGGER.log(Level.INFO, "Going to construct the parent entity link for the reminder");
		if(module != null){
			// Custom modules link to /ui/modules/<module>/<parent id>. A reminder with no mapping
			// row puts "null" in the path.
			if(module.startsWith("cm_")) {
				String cmId = String.valueOf(getParentIdForCMReminder(module,taskID));
				link += "/ui/modules/"+module+"/"+cmId;
			}
			else if(!"general".equalsIgnoreCase(module)){//For general module there won't be parent entity
        		// This branch handles the four core modules. Any other name gives a null mapping
        		// array and fails on the next line.
        		String[] mappingTable = getMappingDetails(module);
        		Long parentId = null;
        		SelectQuery query = new SelectQueryImpl(Table.getTable(mappingTable[0]));
        		query.addSelectColumn(Column.getColumn(mappingTable[0], "TASKID"));
        		query.addSelectColumn(Column.getColumn(mappingTable[0],mappingTable[1]));
        		query.setCriteria(new Criteria(Column.getColumn(mappingTable[0],"TASKID"),taskID,QueryConstants.EQUAL));
        		DataObject dObj = DataAccessUtil.getInstance().get(query);
        		// parentId stays null when no mapping row exists, so the link then ends in "null".
        		if(!dObj.isEmpty() && dObj.containsTable(mappingTable[0])) {
        			parentId = (Long)dObj.getFirstValue(mappingTable[0], mappingTable[1]);
        		}
        		if("request".equalsIgnoreCase(module))
				{
					link +="/WorkOrder.do?woMode=viewWO&woID="+parentId;
				}
				else if("problem".equalsIgnoreCase(module)) {
					link +="/ui/problems?mode=detail&entity_id="+parentId;
				}
				else if("change".equalsIgnoreCase(module)) {
					link +="/ui/changes?mode=detail&entity_id="+parentId;
				}
				else if("release".equalsIgnoreCase(module)) {
					link +="/ui/releases?mode=detail&entity_id="+parentId;
				}
        	}
			else{
				// The general module has no parent record, so the text "General" is returned
				// instead of a URL.
				link = "General";
			}
		}
		return link;
	}

	/**
	 * checks whether the given user is the owner of the reminder
	 * @param taskId
	 * @param apiUserID
	 * @return true if the user can access the reminder else false
	 * @throws Exception
	 */
	public boolean canAccessReminder(Long taskId,Long apiUserID) throws Exception {
		// Returns true only when TaskTable.USERID for taskId equals apiUserID. A missing reminder
		// returns false.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskTable"));
		sql.addSelectColumn(Column.getColumn("TaskTable","TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskTable","USERID"));
		sql.setCriteria(new Criteria(Column.getColumn("TaskTable","TASKID"),taskId,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(!dObj.isEmpty() && dObj.containsTable("TaskTable")){
			long userId = (Long)dObj.getFirstValue("TaskTable","USERID");
			// userId is a primitive, so apiUserID is unboxed and compared by value. A null
			// apiUserID throws.
			if(userId == apiUserID)
			{
				return true;
			}
		}
		return false;
	}
	
	public Long getParentIdForCMReminder(String module,Long remId) throws Exception {
		// The link table comes from the custom module's "reminders" field. TASKID_C_REF holds the
		// reminder and INSTANCE_ID_P_REF holds the parent record. The method returns null when no
		// link row exists.
		String tableName = EntityFields.getFieldByName(Entity.getByName(module), "reminders").getTableName();
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,"TASKID_C_REF"));
		sql.addSelectColumn(Column.getColumn(tableName,"INSTANCE_ID_P_REF"));
		sql.setCriteria(new Criteria(Column.getColumn(tableName,"TASKID_C_REF"),remId,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long parentId = null;
		if(!dObj.isEmpty() && dObj.containsTable(tableName)){
			parentId = dObj.getFirstRow(tableName).getLong("INSTANCE_ID_P_REF");
		}
		return parentId;
	}
	
	/**
	 * Looks the id up in the cached ReminderStatusDefinition rows. Any exception during the lookup
	 * is logged at INFO and null is returned.
	 */
	public String getStatusName(Long statusId) {
		String statusName = null;
		try {
			CachedEntityHandler cacheHandler = (CachedEntityHandler)Entity.getByName("reminder_status").getHandlerInstance();
			DataObject statusDO = cacheHandler.getFromCache();
			Criteria crit = new Criteria(Column.getColumn("ReminderStatusDefinition","STATUSID"),statusId,QueryConstants.EQUAL);
			statusName = statusDO.getRow("ReminderStatusDefinition",crit).getString("INTERNALNAME");
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting status from the cache");
		}
		return statusName;
	}

	/**
	 * Does the reverse of getStatusName, from internal name to status id, and returns null on any
	 * exception.
	 */
	public Long getStatusId(String internalName) {
		Long statusId = null;
		try {
			CachedEntityHandler cacheHandler = (CachedEntityHandler)Entity.getByName("reminder_status").getHandlerInstance();
			DataObject statusDO = cacheHandler.getFromCache();
			Criteria crit = new Criteria(Column.getColumn("ReminderStatusDefinition","INTERNALNAME"),internalName,QueryConstants.EQUAL);
			statusId = statusDO.getRow("ReminderStatusDefinition",crit).getLong("STATUSID");
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting status from the cache");
		}
		return statusId;
	}
	
	/**
	 * A null base returns appendCriteria unchanged, which may itself be null. Otherwise the two
	 * are joined with AND.
	 */
	public Criteria appendANDCriteria(Criteria baseCriteria, Criteria appendCriteria) {
		if(baseCriteria == null) {
			return appendCriteria;
		} else {
			return baseCriteria.and(appendCriteria);
		}
	}
}
