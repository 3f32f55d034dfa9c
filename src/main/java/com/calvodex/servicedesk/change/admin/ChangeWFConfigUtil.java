/*
 * Administers change-management workflows: it creates, copies, updates and deletes workflow
 * definitions and statuses, and the per-workflow configuration rows that tie each status to a
 * notification, to the roles notified and to its next status and stage. A status is assembled in
 * one DataObject by addStatusBasicDetails and then addStatusConfigurations, which calls
 * addNotification, addRolestoStatus and addNextStageStatus in that order before the caller
 * persists the DataObject. Reads are built from joined queries and cached through CacheUtil under
 * keys made from the arguments, with the involved table names passed along with each entry. A
 * lazily created shared instance holds the helper objects in static fields. The default workflow,
 * found by its ISDEFAULT flag, is the template for new workflows.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods read the static helpers assigned in the constructor, so they depend on
 * getInstance or a direct construction having run first.
 */
public class ChangeWFConfigUtil {
    
    /**
     * Lazily created shared instance; getInstance builds it on the first call and returns the same
     * object afterwards.
     */
    private static ChangeWFConfigUtil cwfUtil = null;
	private static Logger logger=Logger.getLogger(ChangeAdminUtil.class.getName());
	/**
	 * Shared helper used here for user transactions, for building empty DataObjects and for most
	 * add, update and delete calls; a few deletes and updates go through
	 * ResourcesUtil.getInstance() or DataAccessUtil instead.
	 */
	private static ResourcesUtil rUtil = null;
	/**
	 * Used only by deleteWF, to reset the workflow in change templates once the workflow has been
	 * flagged deleted.
	 */
	private static ChangeTemplateUtil chgtpltUtil;
    
    /**
     * Each construction reassigns both static helpers, so every instance works with whatever the
     * latest construction fetched.
     */
    public ChangeWFConfigUtil() throws Exception{
    	rUtil = ResourcesUtil.getInstance();
		chgtpltUtil = ChangeTemplateUtil.getInstance();
    }
    /**
     * Returns the shared instance, building it on first use; failures from the helper lookups in
     * the constructor propagate to the caller.
     */
    public static ChangeWFConfigUtil getInstance() throws Exception{
        logger.entering("ChangeWFConfigUtil","getInstance()");  //No I18N
        if(cwfUtil == null){
        	cwfUtil = new ChangeWFConfigUtil();        	
        }
        logger.exiting("ChangeWFConfigUtil", "getInstance()");//No I18N
        return cwfUtil;
    }
   
   
   /**
    * Links a status to its next stage and next status within one workflow by writing the
    * ChangeWF_Actions row keyed by wfid and statusid, held in statusDO. When next_notify_to is
    * given, it also rewrites the next status's configuration in nextConfigDO through
    * addStatusConfigurations in edit mode. Nothing is persisted here; the caller saves both
    * DataObjects. Any exception raised inside the try, including a missing configuration for the
    * next status, is printed and not rethrown, so the caller carries on.
    */
   public void addNextStageStatus(HashMap statusMap, DataObject statusDO, DataObject nextConfigDO) throws RemoteException, DataAccessException, Exception{
           // Read before the try so that the 0-to-null mapping below also decides the statusid
           // passed in the next-status map.
           Object nextStatusID=statusMap.get("nextstatusid");
           Object nextStageID=statusMap.get("nextstageid");
       try{
           Boolean isActionAlreadySet=true;
		   // The existing action row is looked up inside statusDO only, so the caller must have
		   // loaded ChangeWF_Actions for this workflow into it (getStatusDetailsAsDO does when
		   // given a wfID); otherwise a new row is added.
		   Criteria wfCrit = new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), statusMap.get("wfid"),QueryConstants.EQUAL);
		   wfCrit=wfCrit.and(new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), statusMap.get("statusid"),QueryConstants.EQUAL));
		   Row actionRow=statusDO.getRow("ChangeWF_Actions",wfCrit);
           if(actionRow == null){
               actionRow = new Row("ChangeWF_Actions");
               isActionAlreadySet=false;
			   actionRow.set("WFID", statusMap.get("wfid"));//No I18N
			   actionRow.set("CURRENTSTATUSID", statusMap.get("statusid"));//No I18N
           }
			// Both keys must be present for the links to change, and a value of "0" clears a link.
			// Example: nextstatusid 12 with nextstageid "0" stores NEXTSTATUSID 12 and NEXTSTAGEID
			// null, while a map lacking nextstageid leaves both columns untouched.
			if(statusMap.get("nextstatusid") != null && statusMap.get("nextstageid") != null){
				nextStageID = nextStageID != null && "0".equals(nextStageID.toString())?null:nextStageID;
				nextStatusID = nextStatusID != null && "0".equals(nextStatusID.toString())?null:nextStatusID;
                actionRow.set("NEXTSTAGEID",nextStageID);//No I18N
                actionRow.set("NEXTSTATUSID",nextStatusID);//No I18N
           }
           // updateRow for a row found in statusDO and addRow for a new one, so the same call
           // serves both the add and the edit flows.
           if(isActionAlreadySet){statusDO.updateRow(actionRow);}else{statusDO.addRow(actionRow);}
		   Object next_notify_to=statusMap.get("next_notify_to");
		   // The nested map carries no nextstatusid, next_notify_to, subject or message, so the
		   // nested call keeps the next status's notification, rewrites only its roles, and its
		   // own addNextStageStatus call stops the recursion after one level.
		   if(next_notify_to != null){
			   HashMap nextMap=new HashMap();
			   nextMap.put("notify_to", next_notify_to);
			   nextMap.put("wfid", statusMap.get("wfid"));
			   nextMap.put("statusid", nextStatusID);
			   nextMap.put("mode", "edit");
			   addStatusConfigurations(nextMap,nextConfigDO,null);
		   }
       }catch(Exception e){
           // When the nested configuration update fails, the action row change made above is still
           // in statusDO for the caller to save.
           e.printStackTrace();
       }
   }

    /**
     * Copies an existing workflow: it saves a new definition from wfMap, then clones every status
     * configuration of wfID into it. wfMap should carry no id, or saveWFBasicDetails updates that
     * workflow instead. A transaction is opened only when none is active, and it is committed or
     * rolled back only by the call that opened it, so the method can join a caller's transaction.
     * The returned object's wfID entry holds the new workflow's ID.
     */
    public JSONObject duplicateWF(Long wfID, HashMap wfMap) throws Exception{
       JSONObject dupWfId = new JSONObject();
	   boolean isTransactionStarted = false;
	   try{
		   if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE) {
			   rUtil.getUserTransaction().begin();
			   isTransactionStarted = true;
		   }
		   dupWfId = saveWFBasicDetails(wfMap);
		   // The cast expects the wfID entry to be a Long, the value read back from the saved
		   // definition row.
		   addWFConfigurationDetails(wfID, (Long)dupWfId.get("wfID"));
		   if(isTransactionStarted) {
			   rUtil.getUserTransaction().commit();
		   }
		   return dupWfId;
	   }catch(Exception e){
		   // Rollback is skipped when this call did not start the transaction, leaving the
		   // decision to the outer owner; the exception is rethrown either way.
		   if(isTransactionStarted && rUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
			   rUtil.getUserTransaction().rollback();
		   }
		   e.printStackTrace();
		   throw e;
	   }
   }
   
   /**
	 * Add workflow to the Service Desk instance. The configuration will be from the default workflow
	 * @param wfMap
	 * @return new workflow ID
	 * @throws RemoteException
	 * @throws JSONException
	 * @throws Exception
	 */
	public JSONObject addWF(HashMap wfMap) throws RemoteException, JSONException, Exception{
       JSONObject dupWfId = new JSONObject();
	   boolean isTransactionStarted = false;
	   try{
		   if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE) {
			   rUtil.getUserTransaction().begin();
			   isTransactionStarted = true;
		   }
		   Long defaultWFID = getDefaultWFID();
		   dupWfId = saveWFBasicDetails(wfMap);
		   addWFConfigurationDetails(defaultWFID, (Long)dupWfId.get("wfID"));
		   if(isTransactionStarted) {
			   rUtil.getUserTransaction().commit();
		   }
		   return dupWfId;
	   }catch(Exception e){
		   if(isTransactionStarted && rUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
			   rUtil.getUserTransaction().rollback();
		   }
		   e.printStackTrace();
		   throw e;
	   }
	}

   /**
    * Saves only the definition fields from wfMap, inside its own transaction when none is active;
    * status configurations are left as they are. With an id in wfMap the existing row is updated,
    * and without one a new workflow is created with no configuration rows.
    */
   public JSONObject updateWF(HashMap wfMap) throws NotSupportedException, SystemException, Exception{
	   JSONObject dupWfId = new JSONObject();
	   boolean isTransactionStarted = false;
	   try{
		   if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE) {
			   rUtil.getUserTransaction().begin();
			   isTransactionStarted = true;
		   }
		   dupWfId = saveWFBasicDetails(wfMap);
		   if(isTransactionStarted) {
			   rUtil.getUserTransaction().commit();
		   }
		   return dupWfId;
	   }catch(Exception e){
		   if(isTransactionStarted && rUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
			   rUtil.getUserTransaction().rollback();
		   }
		   e.printStackTrace();
		   throw e;
	   }
	}
   
   /**
    * Copies the configuration of sourceWFID into destWFID. For each status returned by
    * getWFConfigurationDetails, an add-mode map rebuilds the notification, the notified roles and
    * the next links, and addStatusConfigurations appends those rows to one DataObject that is
    * saved with a single add at the end.
    */
   private void addWFConfigurationDetails(Long sourceWFID, Long destWFID) throws RemoteException, Exception{
	   DataObject newDO  = rUtil.constructDataObject();
	   // selectAll true includes deleted statuses, so the copy keeps their configuration too; a
	   // null stage ID returns every stage.
	   TreeMap wfDetails = getWFConfigurationDetails(sourceWFID, null, true);
	   Iterator wfIterator = wfDetails.keySet().iterator();
	   while(wfIterator.hasNext()){
		   Object key = wfIterator.next();
		   HashMap stMap = new HashMap();
		   TreeMap statusMap = (TreeMap)wfDetails.get(key);
		   stMap.put("wfid", destWFID);
		   stMap.put("mode", "add");
		   stMap.put("statusid", key);
		   stMap.put("nextstatusid", statusMap.get("nextstatusid"));
		   // notify_currentstatusid holds the comma list of role IDs merged per status by
		   // getWFConfigurationDetails, the format that addRolestoStatus splits.
		   stMap.put("notify_to", statusMap.get("notify_currentstatusid"));
		   // Copies the source notification's subject and message into stMap, so addNotification
		   // creates a fresh NotificationContent row instead of sharing the source row; with no
		   // notification ID nothing is copied and no notification is added.
		   getNotificationDetails(statusMap.get("notificationcontentid"), stMap, false);
		   stMap.put("nextstageid", statusMap.get("nextstageid"));
		   stMap.put("nextstatusid", statusMap.get("nextstatusid"));
		   addStatusConfigurations(stMap, newDO, null);
	   }
	   // Nothing from the copy reaches the database until every status has been appended to newDO.
	   rUtil.add(newDO);
   }
   
   /**
    * Fills stMap with the SUBJECT and CONTENT of the NotificationContent row with the given ID,
    * under subject and message, or under next_subject and next_message when isNext is true. A null
    * ID leaves stMap as it is, and the same map is returned.
    */
   private HashMap getNotificationDetails(Object object, HashMap stMap, Boolean isNext) throws Exception{
	   if(object != null){
		   DataObject notifyDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), object, QueryConstants.EQUAL));//No I18N
		   String subject = "subject";//No I18N
		   String content = "message";//No I18N
		   if(isNext){
			   subject = "next_subject";//No I18N
			   content = "next_message";//No I18N
		   }
		   Row notifyRow = notifyDO.getFirstRow("NotificationContent");//No I18N
		   stMap.put(subject,notifyRow.get("SUBJECT"));//No I18N
		   stMap.put(content,notifyRow.get("CONTENT"));//No I18N
	   }
	   return stMap;
   }
   
	/**
	 * Gets the status with its configuration and notification; for a given workflow also its roles and actions.
	 * The result is cached per workflow and status.
	 * @param statusID
	 * @param wfID
	 * @return DataObject
	 * @throws Exception
	 */
	private DataObject getStatusDetailsAsDO(Object statusID, Object wfID) throws Exception{
		// Cache key: workflow 3 and status 15 give "3_15", and a null workflow gives "null_15",
		// which is kept apart from the workflow-specific entries.
		String name=wfID+"_"+statusID;
	    List tableNames=new ArrayList();
	    tableNames.add("Change_StatusDefinition");              //No I18N
	    tableNames.add("ChangeWF_Actions");                     //No I18N 
	    tableNames.add("changewf_statusconfigurations");           //No I18N
	    tableNames.add("changewf_rolesconfigurations");                 //No I18N
	    tableNames.add("NotificationContent");              //No I18N
	    DataObject dataObject=(DataObject)CacheUtil.getFromCache("CHANGE_WF_STATUS",name,tableNames,true);         //No I18N
	    if(dataObject == null){
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));                                 //No I18N
	        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));                                                  //No I18N
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));                                                 //No I18N
            sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));                                                 //No I18N
	        
	        sql.addJoin(new Join("Change_StatusDefinition","changewf_statusconfigurations",new String[]{"WFSTATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));    //No I18N
            sql.addJoin(new Join("changewf_statusconfigurations","NotificationContent",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));    //No I18N
            
	        Criteria statusCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusID, QueryConstants.EQUAL);
	        // Without a workflow, only the status, its configurations and their notifications are
	        // fetched, across all workflows. With a workflow, roles and actions are joined as
	        // well, and both configuration and action rows are limited to that workflow.
	        if(wfID!=null)
	        {
	            sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "*"));                                                 //No I18N
	            sql.addSelectColumn(Column.getColumn("ChangeWF_Actions", "*"));                                                 //No I18N
	            
	            // Roles are joined on STATUSID alone, so role rows from other workflows for the
	            // same status can be present; readers such as addRolestoStatus filter by WFID
	            // themselves.
	            sql.addJoin(new Join("changewf_statusconfigurations","changewf_rolesconfigurations",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));    //No I18N
	            sql.addJoin(new Join("Change_StatusDefinition","ChangeWF_Actions",new String[]{"WFSTATUSID"},new String[]{"CURRENTSTATUSID"},Join.LEFT_JOIN));    //No I18N
	            
	            // These conditions sit on left-joined tables, so a status with no configuration
	            // row or no action row for this workflow comes back with no rows at all.
	            statusCrit = statusCrit.and(new Criteria(Column.getColumn("changewf_statusconfigurations", "WFID"), wfID, QueryConstants.EQUAL));        //No I18N
                statusCrit = statusCrit.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfID, QueryConstants.EQUAL));          //No I18N
	        }
	        sql.setCriteria(statusCrit);
	        dataObject = DataAccessUtil.getInstance().get(sql);
	        // A clone is cached, so edits the caller makes to the returned DataObject before
	        // saving do not change the stored entry.
	        CacheUtil.addToCache("CHANGE_WF_STATUS", name,dataObject.clone(),tableNames);                                              //No I18N
	    }
	    return dataObject;
	}
	
	/**
	 * Creates a status and configures it in every workflow, deleted ones included, in one
	 * DataObject saved at the end. statusDetails is changed in place: statusid, wfid and, for each
	 * workflow, notify_to, subject and message are overwritten. The mode must not be edit, since
	 * edit mode expects configuration rows that do not exist yet. Returns the new status ID and
	 * display name.
	 */
	public HashMap addStatus(HashMap statusDetails) throws Exception{
		validateStatusInputs(statusDetails);
		DataObject configDO = rUtil.constructDataObject();
		addStatusBasicDetails(statusDetails, configDO);
		// The status row was added to configDO just above; its WFSTATUSID is read back from that
		// row and reused as statusid for each workflow's configuration.
		Row statusRow = configDO.getRow("Change_StatusDefinition");//No I18N
		Object statusID = statusRow.get("WFSTATUSID");//No I18N
		statusDetails.put("statusid", statusID);//No I18N
		ReadOnlyMap<Long,String> changeWFs = getAllWorkflows();
		Iterator wfIterate = changeWFs.keySet().iterator();
		Object user_notify_to=statusDetails.get("notify_to");//No I18N
		Object user_subject = (statusDetails.get("subject"));//No I18N
		Object user_message = statusDetails.get("message");//No I18N
		// Template text used for workflows that should not take the user's notification text.
		ReadOnlyMap<String,String> defaultStatusNotification = ChangeAdminUtil.getInstance().getDefaultTemplateContent();
		while(wfIterate.hasNext()){
			Long wfIDL = (Long) wfIterate.next();
			// appliestoallwf must be present, since a null value fails when unboxed. When it is
			// false, each workflow gets no notified roles and the default template text. When it
			// is true, each gets the caller's roles, subject and message, put back from the values
			// saved before the loop.
			Boolean appliestoALLWF = (Boolean) statusDetails.get("appliestoallwf");//No I18N
			if(!appliestoALLWF){
				statusDetails.remove("notify_to");//No I18N
				statusDetails.put("subject", defaultStatusNotification.get("subject"));
		    	statusDetails.put("message", defaultStatusNotification.get("message"));
			}
			else{
				statusDetails.put("notify_to", user_notify_to);
				statusDetails.put("subject", user_subject);
				statusDetails.put("message", user_message);
			}
			statusDetails.put("wfid", wfIDL);//No I18N
			addStatusConfigurations(statusDetails, configDO,null);
		}
		// A single add persists the status definition together with the notifications,
		// configurations, role rows and action rows for all workflows.
		rUtil.add(configDO);
		HashMap successMap = new HashMap();
		successMap.put("statusid",(Long)statusRow.get("WFSTATUSID"));//No I18N
		successMap.put("statusname",statusRow.get("STATUSDISPLAYNAME"));//No I18N
		return successMap;
	}
	
	/**
	 * Reads a status as it is configured in the default workflow and flattens its status,
	 * configuration and notification columns into one map. It expects the status to have both a
	 * configuration row and a notification in the default workflow.
	 */
	public HashMap getStatusDetailsAsMap(Object statusID) throws Exception{
		HashMap notifyMap = new HashMap();
		DataObject configDO = getStatusDetailsAsDO(statusID, getDefaultWFID());
		Row configRow = configDO.getRow("changewf_statusconfigurations");
		Row statusRow = configDO.getRow("Change_StatusDefinition");
		Row notificationRow = configDO.getFirstRow("NotificationContent");
		notifyMap.put("notifyid", configRow.get("NOTIFICATIONCONTENTID"));
		notifyMap.put("isprominent", statusRow.get("ISPROMINENTACTION"));//No I18N
		notifyMap.put("isdeleted", statusRow.get("ISDELETED"));//No I18N
		notifyMap.put("actionname", statusRow.get("ACTIONNAME"));//No I18N
		notifyMap.put("statusdispname", statusRow.get("STATUSDISPLAYNAME"));//No I18N
		notifyMap.put("description", statusRow.get("DESCRIPTION"));//No I18N
		notifyMap.put("subject", notificationRow.get("SUBJECT"));
		notifyMap.put("desc", notificationRow.get("CONTENT"));
		return notifyMap;
	}
	
	/**
	 * Updates a status's definition and its configuration, either in one workflow or, when
	 * appliestoallwf is true and no wfid is given, in each workflow in turn. For each workflow the
	 * status and next-status DataObjects are loaded, changed by addStatusConfigurations and saved
	 * separately, so workflows updated before a failure stay saved. Every exception is caught,
	 * logged to the system log and reported as updateStatus false; on success the map also holds
	 * the status ID, name and flags.
	 */
	public HashMap updateStatus(HashMap statusDetails) throws Exception{
		validateStatusInputs(statusDetails);
		Object statusID = statusDetails.get("statusid");//No I18N
		Object wfID = statusDetails.get("wfid");//No I18N
		HashMap responseMap = new HashMap();
		try{
			// With a null wfid this load carries only the status, its configurations and their
			// notifications, without roles or actions.
			DataObject configDO = getStatusDetailsAsDO(statusID, wfID);
			Row statusRow = configDO.getRow("Change_StatusDefinition");
			// When mode is edit, addStatusBasicDetails saves the status definition itself, before
			// the configuration changes below and independently of them.
			addStatusBasicDetails(statusDetails, configDO);
			Object nextStatusID=statusDetails.get("nextstatusid");
            DataObject nextConfigDO=null;
			ReadOnlyMap<Long,String> changeWFs = getAllWorkflows();
			Iterator wfIterate = changeWFs.keySet().iterator();
			Object appliestoALLWF = statusDetails.get("appliestoallwf");//No I18N
			// wfID must be null for the all-workflow path; with a wfid the update stays limited to
			// that workflow even when appliestoallwf is true.
			if(appliestoALLWF  != null && (Boolean)appliestoALLWF && wfID == null){
				while(wfIterate.hasNext()){
					Object wfid = wfIterate.next();
					statusDetails.put("wfid", wfid);
					configDO = getStatusDetailsAsDO(statusID, wfid);
		            // A next status of "0" means no link, so no next-status DataObject is loaded,
		            // and addNextStageStatus clears the links when nextstageid is also given.
		            if(nextStatusID!=null && !"0".equals(nextStatusID.toString())){//No I18N                     //No I18N
                        nextConfigDO=getStatusDetailsAsDO(statusDetails.get("nextstatusid"), wfid);//No I18N
		            }
		            addStatusConfigurations(statusDetails, configDO, nextConfigDO);
					rUtil.update(configDO);
		            if(nextConfigDO!=null)
                    {rUtil.update(nextConfigDO);}
				}
			}
			else{
				if(nextStatusID!=null && !"0".equals(nextStatusID.toString())){//No I18N                     //No I18N
                    nextConfigDO=getStatusDetailsAsDO(statusDetails.get("nextstatusid"), wfID);//No I18N
                }
				addStatusConfigurations(statusDetails, configDO, nextConfigDO);
				rUtil.update(configDO);
				if(nextConfigDO!=null)
				{rUtil.update(nextConfigDO);}
			}
			// Written on success only; the catch below logs its own error entry with the exception
			// text.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status", "Id: \""+statusID+"\" has added/updated.","",2,2);//No I18N
			responseMap.put("statusid", (Long)statusRow.get("WFSTATUSID"));//No I18N
			responseMap.put("statusname", statusRow.get("STATUSDISPLAYNAME"));//No I18N
			responseMap.put("isprominent", statusRow.get("ISPROMINENTACTION"));//No I18N
			responseMap.put("isdeleted", statusRow.get("ISDELETED"));//No I18N
			responseMap.put("updateStatus", true);//No I18N
		}
		catch(Exception e){
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status", "Error while updating Change status id: "+statusID,e.toString(),1,2);//No I18N
			responseMap.put("updateStatus", false);//No I18N
		}
		return responseMap;
	}
	
	/**
	 * Writes the name, action name, stage and description from statusMap onto the status row of
	 * configDO, or onto a new row when configDO is empty; only keys with non-null values change
	 * their column. In edit mode the row is updated and configDO is saved immediately. In any
	 * other mode the row is only added to configDO, for the caller to save.
	 */
	public void addStatusBasicDetails(HashMap statusMap, DataObject configDO) throws Exception{
		String operation = (String) statusMap.get("mode");//No I18N
		Row statusRow = configDO.isEmpty()?(new Row("Change_StatusDefinition")):configDO.getRow("Change_StatusDefinition");
		if(statusMap.get("statusname")!= null){
			Boolean isInternalNameEditable = true;
			// In edit mode STATUSNAME is never changed, only STATUSDISPLAYNAME; the internal name
			// is set only in other modes, where isInternalNameEditable stays true. Example:
			// renaming "Draft" to "Prepared" in edit mode keeps STATUSNAME Draft and displays
			// Prepared.
			if("edit".equalsIgnoreCase(operation)){//No I18N
				isInternalNameEditable = statusRow.get("ISPROMINENTACTION") != null?!((Boolean)statusRow.get("ISPROMINENTACTION")):true;//No I18N
			}
		   else if(isInternalNameEditable){
		    statusRow.set("STATUSNAME", statusMap.get("statusname"));//No I18N
		   }
		   statusRow.set("STATUSDISPLAYNAME", statusMap.get("statusname"));//No I18N
		}
		if(statusMap.get("actionname")!=null){
			statusRow.set("ACTIONNAME", statusMap.get("actionname"));//No I18N
		}
		if(statusMap.get("stageid")!=null){
			// The stage ID is parsed from its string form, so both numbers and numeric strings are
			// accepted; other text throws NumberFormatException.
			statusRow.set("WFSTAGEID", new Long(statusMap.get("stageid").toString()));//No I18N
		}
		if(statusMap.get("description")!=null){
			statusRow.set("DESCRIPTION", statusMap.get("description"));//No I18N
		}
		// ISDELETED is taken from the map only on edit, which lets an edit flag a status as
		// deleted or restore it.
		if("edit".equalsIgnoreCase(operation)){//No I18N
			if(statusMap.get("isdeleted") != null){
				statusRow.set("ISDELETED", statusMap.get("isdeleted"));
			}
			configDO.updateRow(statusRow);
			rUtil.update(configDO);
		}
		else{
			configDO.addRow(statusRow);
		}
	}
	
	/**
	 * Each of nextstatusid, nextstageid, statusid and stageid that is present is parsed as a Long.
	 * A non-numeric value stops the caller with NumberFormatException, and values that parse leave
	 * statusDetails unchanged.
	 */
	public void validateStatusInputs(HashMap statusDetails) throws Exception{
		ServiceDeskException symException = new ServiceDeskException();
		Object nextStatusID = statusDetails.get("nextstatusid");//No I18N
		Object nextStageID = statusDetails.get("nextstageid");//No I18N
		Object statusID = statusDetails.get("statusid");//No I18N
		Object stageID = statusDetails.get("stageid");//No I18N
		Long stageIDL = stageID != null?new Long(stageID.toString()):null;
		Long statusIDL = statusID != null?new Long(statusID.toString()):null;
		Long nextStageIDL = nextStageID != null?new Long(nextStageID.toString()):null;
		Long nextStatusIDL = nextStatusID != null?new Long(nextStatusID.toString()):null;
	}
	
	/**
	 * Writes one workflow's configuration for a status into configDO: the notification through
	 * addNotification, the notified roles through addRolestoStatus, the
	 * changewf_statusconfigurations row linking workflow, status and notification, and finally the
	 * next-status action through addNextStageStatus. mode must be set, since toString is called on
	 * it. Nothing is saved here; callers persist configDO and nextConfigDO.
	 */
	public void addStatusConfigurations(HashMap statusMap, DataObject configDO, DataObject nextConfigDO) throws RemoteException, Exception{
		Row configRow =new Row("changewf_statusconfigurations");
		String operation = statusMap.get("mode").toString();
		Object notificationID = null;
		Object wfID = statusMap.get("wfid");//No I18N
		Object statusID = statusMap.get("statusid");//No I18N
		// Edit mode needs the existing configuration row for this workflow and status already in
		// configDO, with a notification. A missing row or notification ID throws
		// ServiceDeskException with code 50014 before this method changes configDO.
		if("edit".equalsIgnoreCase(operation)){//No I18N
			Criteria crit = new Criteria(Column.getColumn("changewf_statusconfigurations", "WFID"), wfID, QueryConstants.EQUAL);//No I18N
			crit = crit.and(new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), statusID, QueryConstants.EQUAL));//No I18N
			configRow = (configDO != null && !configDO.isEmpty())?configDO.getRow("changewf_statusconfigurations", crit):null;//No I18N
			notificationID = (configRow != null?configRow.get("NOTIFICATIONCONTENTID"):null);//No I18N
			if(notificationID == null){
				ServiceDeskException sdException = new ServiceDeskException();
				sdException.setErrorCode(50014);
				throw sdException;
			}
		}
		// In add mode notificationID starts as null, so it ends up as the new notification's ID,
		// or stays null when subject or message is missing.
		notificationID = addNotification(statusMap, notificationID, configDO);
		// Roles are rewritten in add mode always, and in edit mode only when appliestoallwf is
		// absent from the map. Example: an edit whose map carries appliestoallwf keeps the
		// existing role rows, while the nested edit from addNextStageStatus, whose map lacks the
		// key, rewrites them.
		Boolean dummyCheck = statusMap.get("appliestoallwf") != null;
		if(!dummyCheck || !"edit".equalsIgnoreCase(operation))//No I18N
		{addRolestoStatus(statusMap, configDO);}
		configRow.set("WFID", wfID);//No I18N
		configRow.set("STATUSID", statusID);//No I18N
		configRow.set("NOTIFICATIONCONTENTID", notificationID);//No I18N
		// In edit mode configRow is the row found in configDO, so the update rewrites it in place;
		// in add mode a fresh row is appended.
		if("edit".equalsIgnoreCase(operation)){//No I18N
			configDO.updateRow(configRow);
		}
		else{
			configDO.addRow(configRow);
		}
		addNextStageStatus(statusMap,configDO,nextConfigDO);
	}
	
	/**
	 * Creates or updates the NotificationContent row in configDO when both subject and message are
	 * given, and returns its ID. Otherwise configDO is left untouched and notificationID is
	 * returned as passed. Both texts go through StringUtil.removeJunkInNotification first, and
	 * mode decides between updateRow and addRow.
	 */
	public Object addNotification(HashMap statusMap, Object notificationID, DataObject configDO)  throws DataAccessException{
		Row notificationRow = new Row("NotificationContent");
		String operation = statusMap.get("mode").toString();
		if(statusMap.get("subject") != null && statusMap.get("message") != null){
			// With an existing ID, the row is taken from configDO when configDO holds data;
			// otherwise a detached new row is used.
			if(notificationID!=null){
				Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationID, QueryConstants.EQUAL);//No I18N
				notificationRow = (configDO != null && !configDO.isEmpty())?configDO.getRow("NotificationContent", crit):new Row("NotificationContent");//No I18N
			}
			notificationRow.set("NOTIFICATIONTYPE", "Change_Status");//No I18N
			String subject = statusMap.get("subject")!= null?StringUtil.removeJunkInNotification((String)statusMap.get("subject")):null;//No I18N
			String content = statusMap.get("message")!= null?StringUtil.removeJunkInNotification((String)statusMap.get("message")):null;//No I18N
			notificationRow.set("SUBJECT", subject);//No I18N
			notificationRow.set("CONTENT", content);//No I18N
			notificationRow.set("ISENABLED", Boolean.valueOf(true));//No I18N
            notificationRow.set("MODULE", "Change");//No I18N
			notificationID = notificationRow.get("NOTIFICATIONCONTENTID");//No I18N
			if("edit".equalsIgnoreCase(operation)){//No I18N
				configDO.updateRow(notificationRow);
			}
			else{
				configDO.addRow(notificationRow);
			}
		}
		return notificationID;
	}
	
	/**
	 * Replaces the roles notified for one workflow and status: old role rows are removed, then one
	 * row per role ID in the comma-separated notify_to is added to configDO for the caller to
	 * save.
	 */
	private void addRolestoStatus(HashMap statusMap, DataObject configDO) throws Exception{
		String notify_to = (String) statusMap.get("notify_to");//No I18N
		Object wfID = statusMap.get("wfid");//No I18N
		Object statusID = statusMap.get("statusid");//No I18N
		Criteria crit = new Criteria(Column.getColumn("changewf_rolesconfigurations", "WFID"), wfID, QueryConstants.EQUAL);//No I18N
		crit = crit.and(new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), statusID, QueryConstants.EQUAL));//No I18N
		// Existing role rows are looked up in configDO. When any exist for this workflow and
		// status, a delete by the same criteria runs directly against the database and removes all
		// matching rows, not only those loaded.
		Iterator existingRows = configDO.getRows("changewf_rolesconfigurations", crit);//No I18N
		if(existingRows.hasNext()){
			DataAccessUtil.getInstance().delete(crit);
		}
        // Example: notify_to "3, -1,7" adds roles 3 and 7, while "-1", blank or null add none.
        // Each entry is trimmed and parsed as a Long, so a non-numeric entry throws
        // NumberFormatException after the delete above has run.
        if(notify_to!=null && !notify_to.trim().equals("") && !notify_to.equals("-1")){
			String[] nid=notify_to.split(",");//No I18N
			for(int i=0;i<nid.length;i++){
					if(!nid[i].trim().equals("-1")) {       //Check to get id of the roles
						Row newRolesID = new Row("changewf_rolesconfigurations");//No I18N
						newRolesID.set("WFID", wfID);//No I18N
						newRolesID.set("STATUSID", statusID);//No I18N
						newRolesID.set("ROLEID", new Long(nid[i].trim()));//No I18N
						configDO.addRow(newRolesID);
					}
			}
        }
	}

	/**
	 * Adds a workflow row to the table named by tablename, optionally as the new default, and
	 * returns the ID read from the saved row. Unlike saveWFBasicDetails, it copies no
	 * configuration and runs no validation. isdefault must be present, since a null value fails
	 * when unboxed.
	 */
	public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception{
		try{
			logger.log(Level.FINER, "addandconfigureworkflow() detailsmap::"+detailsMap);
			String tableName = (String)detailsMap.get("tablename");//No I18N
			String name = (String)detailsMap.get("name");//No I18N
			String description = (String)detailsMap.get("description");//No I18N
			Boolean isEmergency=(Boolean)detailsMap.get("isemergency");//No I18N
			Boolean isDefault = (Boolean)detailsMap.get("isdefault");//No I18N
			Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,QueryConstants.EQUAL);//No I18N
			// The current default rows are loaded first; dobj is saved after the new row even when
			// isDefault is false, in which case it is unchanged.
			DataObject dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
			DataObject newDO = rUtil.constructDataObject();
			Row row = new Row(tableName);
			row.set("NAME",name);//No I18N
			row.set("DESCRIPTION",description);//No I18N
			row.set("ISEMERGENCY",isEmergency);//No I18N
			// Making this workflow the default clears ISDEFAULT on the existing default row, so
			// the previous default loses the flag when dobj is saved.
			if(isDefault){
				Row row1 =  dobj.getRow(tableName,newcr1);
				if(row1 !=null)
				{row1.set("ISDEFAULT",Boolean.valueOf(false));//No I18N
				dobj.updateRow(row1);
				}
				row.set("ISDEFAULT",isDefault);//No I18N
			}
			newDO.addRow(row);
			rUtil.add(newDO);
			rUtil.update(dobj);
			Long id = (Long) row.get("ID");//No I18N
			// An attachment is recorded against the new workflow under the ChangeWF module only
			// when attname is present; attsize is passed as text, and it becomes "null" when
			// absent.
			if(detailsMap.get("attname") != null){
				String attName = (String)detailsMap.get("attname");//No I18N
				String attSize = (String)detailsMap.get("attsize");//No I18N
				Long userId = HdServiceDeskUtil.getInstance().getUserId();
				AttachmentUtil.getInstance().addAttachments(attName,attSize+"","ChangeWF",userId,new Long(id),System.currentTimeMillis(),null);//No I18N
			}
			logger.log(Level.FINER, "addandconfigureworkflow() id::"+id);
			return id;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Adds or updates a ChangeWF_Definition row from wfDetails once validateWFDetails accepts it,
	 * and returns a JSON object whose wfID entry holds the row's ID. A non-empty id selects the
	 * existing row to update; otherwise a new row is added. Missing flags default to not
	 * emergency, not deleted, not default and auto-approve on.
	 */
	public JSONObject saveWFBasicDetails(HashMap wfDetails) throws RemoteException, DataAccessException, Exception{
		Object id = wfDetails.get("id");//No I18N
		validateWFDetails(wfDetails);
		DataObject wfDO = rUtil.constructDataObject();
		Row wfRow = new Row("ChangeWF_Definition");//No I18N
		if(id != null && id.toString().length()>0){
			Criteria wfCriteria = new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), new Long(id.toString()), QueryConstants.EQUAL);//No I18N
			wfDO = DataAccessUtil.getInstance().get("ChangeWF_Definition", wfCriteria);//No I18N
			wfRow = wfDO.getRow("ChangeWF_Definition");//No I18N
		}
		String name = (String)wfDetails.get("name");//No I18N
		String description = (String)wfDetails.get("description");//No I18N
		// A key that is present with a null value still fails: the conditional's type is boolean,
		// so the null Boolean is unboxed and throws NullPointerException.
		Boolean isEmergency = wfDetails.containsKey("isemergency")?(Boolean)wfDetails.get("isemergency"):false;//No I18N
		Boolean isdeleted = wfDetails.containsKey("isdeleted")?(Boolean)wfDetails.get("isdeleted"):false;//No I18N
		Boolean isDefault = wfDetails.containsKey("isdefault")?(Boolean)wfDetails.get("isdefault"):false;//No I18N
        Boolean autoApprove = wfDetails.containsKey("autoApprove")? (Boolean)wfDetails.get("autoApprove"):true;//No I18N
		wfRow.set("NAME", name);//No I18N
		wfRow.set("DESCRIPTION", description);//No I18N
		wfRow.set("ISEMERGENCY", isEmergency);//No I18N
		wfRow.set("ISDELETED",isdeleted);//No I18N
		wfRow.set("AUTO_APPROVE_APPRSTAGE",autoApprove);//No I18N
		Long defaultID = getDefaultWFID();
		// True when the row being saved is already the default, in which case the flag needs no
		// change. If getDefaultWFID returned null, this comparison throws for any non-empty id.
		Boolean isCurrentWFSetASDefault = id != null && id.toString().length()>0 && defaultID.equals(new Long(id.toString()));
		// Moving the default to this workflow clears the old default's flag and saves that change
		// at once, before this row is written. With isDefault false, ISDEFAULT is not set here and
		// an existing row keeps its value; validateWFDetails already refuses to unset it on the
		// default workflow.
		if(isDefault && !isCurrentWFSetASDefault){
			Criteria defaultCriteria = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);//No I18N
			defaultCriteria = defaultCriteria.and(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), defaultID, QueryConstants.EQUAL));//No I18N
			DataObject defaultDO = DataAccessUtil.getInstance().get("ChangeWF_Definition", defaultCriteria);//No I18N
			Row defaultWFRow =defaultDO.getRow("ChangeWF_Definition", defaultCriteria);//No I18N
			if(defaultWFRow != null){
				defaultWFRow.set("ISDEFAULT", Boolean.valueOf(false));//No I18N
				defaultDO.updateRow(defaultWFRow);
				rUtil.update(defaultDO);
			}
			wfRow.set("ISDEFAULT", isDefault);//No I18N
		}
		if(id != null && id.toString().length()>0){
			wfDO.updateRow(wfRow);
			rUtil.update(wfDO);
		}else{
		wfDO.addRow(wfRow);
		rUtil.add(wfDO);
		}
		// Read after the add or update, so a new workflow's ID is available for the attachment and
		// for the result.
		Object wfID = wfRow.get("ID");//No I18N
		if(wfDetails.get("attname") != null){
			String attName = (String)wfDetails.get("attname");//No I18N
			String attSize = (String)wfDetails.get("attsize");//No I18N
			Long userId = HdServiceDeskUtil.getInstance().getUserId();
			AttachmentUtil.getInstance().addAttachments(attName,attSize+"","ChangeWF",userId,new Long(wfID.toString()),System.currentTimeMillis(),null);//No I18N
		}
	    JSONObject wfInfo = new JSONObject();
        wfInfo.put("wfID",wfID);//No I18N
		return wfInfo;
	}
	
	/**
	 * Rejects the details with ServiceDeskException code 50014 in three cases: a blank name, a
	 * workflow marked both deleted and default, or a save of the current default workflow without
	 * isdefault true. Example: saving workflow 4, the default, with isdefault absent is refused,
	 * so the default changes only by marking another workflow as default.
	 */
	private void validateWFDetails(HashMap wfDetails) throws Exception{
	   String name = (String)wfDetails.get("name");//No I18N
	   Boolean isdeleted = wfDetails.containsKey("isdeleted")?(Boolean)wfDetails.get("isdeleted"):false;//No I18N
	   Boolean isDefault = wfDetails.containsKey("isdefault")?(Boolean)wfDetails.get("isdefault"):false;//No I18N
	   Object id = wfDetails.get("id");//No I18N
	   ServiceDeskException sdException = new ServiceDeskException();
	   if((name == null || name.trim().length()==0)){
		   sdException.setErrorCode(50014);
		   throw sdException;
	   }
	   if(isdeleted && isDefault)
	   {
		   sdException.setErrorCode(50014);
		   throw sdException;
	   }
	   Long wfID = (id != null && id.toString().trim().length()>0?new Long(id.toString()):null);
	   if(!isDefault && wfID != null && wfID.equals(getDefaultWFID())){
		   sdException.setErrorCode(50014);
		   throw sdException;
	   }
	}

	
	/**
	 * Builds, for one workflow, a map from status ID to that status's configuration: names, stage,
	 * action name, next status and stage, notification IDs and the roles notified for the status
	 * and for its next status. The joined query returns one row per status and role, so role ID
	 * and name lists are merged across the rows of one status. stageid limits the result to one
	 * stage, and selectAll false drops deleted statuses. The query result is cached per argument
	 * triple, and the maps are rebuilt on each call.
	 */
	public TreeMap getWFConfigurationDetails(Long wfid,Long stageid,Boolean selectAll)throws Exception{
	TreeMap hash=new TreeMap();

	try{
		logger.log(Level.FINER, "getWFConfigurationDetails() wfid ::"+wfid+"stageid ::"+stageid+"selectAll ::"+selectAll);
		List tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");                //No I18N
			tableNames.add("ChangeWF_Actions");                //No I18N
			tableNames.add("changewf_statusconfigurations");                       //No I18N
			tableNames.add("changewf_rolesconfigurations");                             //No I18N
			tableNames.add("ChangeRoles");                             //No I18N
			tableNames.add("Change_StageDefinition");                          //No I18N
		
		// Example key: workflow 2, no stage and selectAll true give "2_null_true".
		String name=wfid+"_"+stageid+"_"+Boolean.valueOf(selectAll).toString(); 
		CVTableModel cvmodel=(CVTableModel)CacheUtil.getFromCache("CHANGEWORKFLOW_DETAILS",name,tableNames,true);
		if(cvmodel == null){
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));                                 //No I18N
			// The workflow filter is part of the join condition, not of the WHERE criteria, so
			// every status definition is returned, with null configuration columns where the
			// workflow has no configuration for it.
			Criteria wfidcr=new Criteria(Column.getColumn("changewf_statusconfigurations","WFID"),
											wfid,QueryConstants.EQUAL);
			Criteria statusidcr=new Criteria(Column.getColumn("changewf_statusconfigurations","STATUSID"),
												Column.getColumn("Change_StatusDefinition","WFSTATUSID"),QueryConstants.EQUAL);
			sql.addJoin(new Join("Change_StatusDefinition","changewf_statusconfigurations",
								wfidcr.and(statusidcr),Join.LEFT_JOIN));                                  //No I18N
			// Alias CurrentStageid supplies the current stage name. The later aliases
			// NextStatusconfigurations, NextStageid and NextStatusid join the same tables again
			// for the next status's notification, the next stage name and the next status name.
			sql.addJoin(new Join("Change_StatusDefinition","Change_StageDefinition",new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"},"Change_StatusDefinition","CurrentStageid",Join.LEFT_JOIN));    //No I18N
                                 
			Criteria actioncr=new Criteria(Column.getColumn("ChangeWF_Actions","WFID"),
											wfid,QueryConstants.EQUAL);
			Criteria statusactionidcr=new Criteria(Column.getColumn("changewf_statusconfigurations","STATUSID"),
													Column.getColumn("ChangeWF_Actions","CURRENTSTATUSID"),QueryConstants.EQUAL);
			// Action rows are matched through the configuration's STATUSID, so a status without a
			// configuration in this workflow also gets no action columns.
			sql.addJoin(new Join("Change_StatusDefinition","ChangeWF_Actions",actioncr.and(statusactionidcr),Join.LEFT_JOIN));   //No I18N										//No I18N
			Criteria rolecr=new Criteria(Column.getColumn("changewf_rolesconfigurations","STATUSID"),
											Column.getColumn("changewf_statusconfigurations","STATUSID"),QueryConstants.EQUAL);
			Criteria wfroleidcr=new Criteria(Column.getColumn("changewf_rolesconfigurations","WFID"),wfid,QueryConstants.EQUAL);
			// Role rows are limited to this workflow inside the join; CSrole then supplies each
			// role's ID and display name.
			sql.addJoin(new Join("changewf_statusconfigurations","changewf_rolesconfigurations",wfroleidcr.and(rolecr),Join.LEFT_JOIN));                  //No I18N
            sql.addJoin(new Join("changewf_rolesconfigurations", "ChangeRoles", new String[] { "ROLEID" },                      //No I18N
                new String[] { "ID" }, "changewf_rolesconfigurations","CSrole", Join.LEFT_JOIN));                      //No I18N
            sql.addJoin(new Join("ChangeWF_Actions", "changewf_statusconfigurations", new String[] { "NEXTSTATUSID" }, new String[] { "STATUSID" }, "ChangeWF_Actions","NextStatusconfigurations", Join.LEFT_JOIN));//No I18N
             sql.addJoin(new Join("ChangeWF_Actions", "Change_StageDefinition", new String[] { "NEXTSTAGEID" }, new String[] { "WFSTAGEID" }, "ChangeWF_Actions", "NextStageid", Join.LEFT_JOIN));//No I18N
             sql.addJoin(new Join("ChangeWF_Actions", "Change_StatusDefinition", new String[] { "NEXTSTATUSID" }, new String[] { "WFSTATUSID" }, "ChangeWF_Actions", "NextStatusid", Join.LEFT_JOIN));//No I18N
	
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISDELETED","isdeleted"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ACTIONNAME","actionname"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","WFSTATUSID","currentstatusid"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusname"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISPROMINENTACTION","isprominent"));
             sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","NEXTSTATUSID","nextstatusid"));
            sql.addSelectColumn(Column.getColumn("NextStatusid","STATUSDISPLAYNAME","nextstatusname"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","WFSTAGEID","currentstageid"));
			sql.addSelectColumn(Column.getColumn("CurrentStageid","DISPLAYNAME","currentstagename"));
			sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","NEXTSTAGEID","nextstageid"));
			sql.addSelectColumn(Column.getColumn("NextStageid","DISPLAYNAME","nextstagename"));
			sql.addSelectColumn(Column.getColumn("NextStatusconfigurations","NOTIFICATIONCONTENTID","nextnotificationcontentid"));
			sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations","NOTIFICATIONCONTENTID","notificationcontentid"));
		    sql.addSelectColumn(Column.getColumn("CSrole", "ID","notify_currentstatusid"));                  //No I18N
            sql.addSelectColumn(Column.getColumn("CSrole", "DISPLAYNAME","notify_currentstatusname"));
			// With no stage and selectAll true the criteria stay null, so no row filter is
			// applied.
			Criteria cri=null;
			if(stageid!=null){                                                  //get based on selected stage
                cri=new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL);//No I18N
			}
			if(!selectAll)                                          //only non deleted statuses
			{
				if(cri!=null)
				{cri=cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));}//No I18N
				else
				{cri=new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);}//No I18N
			}
			sql.setCriteria(cri);
			sql.setRange(new Range(1,0));
			cvmodel= HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
			CacheUtil.addToCache("CHANGEWORKFLOW_DETAILS", name, cvmodel,tableNames);                          //No I18N
		}
		HashMap hp=new HashMap();
		hash=new TreeMap();
		TreeMap clone1=new TreeMap();
			TreeMap innerHash=new TreeMap();
			TreeMap ctNotifyName = new TreeMap();
			TreeMap ntNotifyName = new TreeMap();
            TreeMap ctNotifyId=new TreeMap();
            TreeMap ntNotifyId=new TreeMap();		
			// Each row becomes innerHash keyed by column alias. A later row for the same status
			// replaces the earlier entry in hash, while the four maps declared above carry the
			// merged role lists from row to row.
			for(int i=0; i<cvmodel.getRowCount();i++)
			{
				innerHash=new TreeMap();
				hp=(HashMap)cvmodel.getRow(i);
				if(stageid!=null)
				{      
                    DataObject cvobj = cvmodel.getDataObjectForRow(new int[]{i});
                    Row cvrow=cvobj.getRow("Change_StatusDefinition");
					// Rows outside the requested stage are skipped, repeating the criteria check
					// against the row's own data.
					if(cvrow.get("WFSTAGEID").toString().equals(stageid.toString()))//No I18N
					{   
						Set set=hp.keySet();
		                Iterator itr=set.iterator();
		                while(itr.hasNext())
		                {
		                	Object obj=itr.next(); 
		                	// Row keys are column objects. For those whose string form contains a
		                	// space, the second token becomes the key, which the checks below
		                	// compare with alias names such as actionname.
		                	if(obj.toString().indexOf(" ")!=-1)    //No I18N
		                	{
			                	String []key=obj.toString().split(" ");          //No I18N
			                	String key1=key[1];   
			                    
			                	// An empty action name falls back to the current status's display
			                	// name, fetched with a column built to match the row's key.
			                	if("actionname".equalsIgnoreCase(key1)&&(hp.get(obj)==null||hp.get(obj).toString().trim().length()<=0))//No I18N
			                	{
			                		Column dummy1=new Column("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusname");//No I18N
			                		innerHash.put(key1,hp.get(dummy1));
			                		
			                	}
								else if("nextstatusid".equalsIgnoreCase(key1)) 
				                    {
				                            // The next status's roles are read from its own
				                            // configuration through getRolesAssociatedWithStatus,
				                            // not from this row's joins, and joined into comma
				                            // lists. Example: roles 4 and 9 named CAB and Manager
				                            // give notify_nextstatusid "4,9" and
				                            // notify_nextstatusname "CAB,Manager". A role missing
				                            // from the role map adds the text null to the names.
				                            Column nextStatusColumn = new Column("ChangeWF_Actions", "NEXTSTATUSID","nextstatusid");//No I18N                                    
				                            Object nextStatusID =  hp.get(nextStatusColumn);
				                            if(nextStatusID != null)
				                            {
				                                DataObject statusRolesDO = getRolesAssociatedWithStatus(wfid,nextStatusID);                            
				                                ReadOnlyMap roleMap = CMQueryUtil.getInstance().getAllChange_RolesMap();
				                                Iterator roleIterator = statusRolesDO.getRows("changewf_rolesconfigurations");//No I18N                                 
				                                String idList = null;
				                                String nameList = null;
				                                while(roleIterator.hasNext()){
				                                    Row t = (Row)roleIterator.next();                                   
				                                    Object roleID = t.get("ROLEID");//No I18N
				                                    String roleName = (String)roleMap.get(roleID);
				                                    if(idList != null){
				                                        idList+=","+roleID.toString();
				                                    } 
				                                    else{
				                                        idList=roleID.toString();
				                                    }
				                                    if(nameList != null ){
				                                        nameList+=","+roleName;
				                                    }
				                                    else{
				                                        nameList=roleName;
				                                    }
				                                }
				                                innerHash.put("notify_nextstatusid", idList);//No I18N
				                                innerHash.put("notify_nextstatusname", nameList);//No I18N
				                                innerHash.put("nextstatusid", nextStatusID);//No I18N
				                            }
				                    }
					                else
					                {
														       
					                    // Null values are left out, so a key absent from innerHash
					                    // means that column was null in this row.
					                    if(hp.get(obj)!=null){
					                        innerHash.put(key1,hp.get(obj));
					                    }
					                }
		            }
		         } 
		                					
				}
					else
					{
						continue;
					}
				}
				else
				{
					// Applies to every row the same conversion as the stage branch above.
					Set set=hp.keySet();
	                Iterator itr=set.iterator();
	                while(itr.hasNext())
	                {
	                	Object obj=itr.next(); 
	                	if(obj.toString().indexOf(" ")!=-1)//No I18N
	                	{
		                	String []key=obj.toString().split(" ");  //No I18N
		                	String key1=key[1];   
		                	if("actionname".equalsIgnoreCase(key1)&&(hp.get(obj)==null||hp.get(obj).toString().trim().length()<=0))//No I18N
		                	{
		                		Column dummy1=new Column("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusname");  //No I18N            	                		
		                		innerHash.put(key1,hp.get(dummy1));
		                	}
		                	else if("nextstatusid".equalsIgnoreCase(key1))
                            {
                                Column nextStatusColumn = new Column("ChangeWF_Actions", "NEXTSTATUSID","nextstatusid");                //No I18N                                    
                                Object nextStatusID =  hp.get(nextStatusColumn);
                                if(nextStatusID != null)
                                {
                                    DataObject statusRolesDO = getRolesAssociatedWithStatus(wfid,nextStatusID);                            
                                    ReadOnlyMap roleMap = CMQueryUtil.getInstance().getAllChange_RolesMap();
                                    Iterator roleIterator = statusRolesDO.getRows("changewf_rolesconfigurations");//No I18N                              
                                    String idList = null;
                                    String nameList = null;
                                    while(roleIterator.hasNext()){
                                        Row t = (Row)roleIterator.next();                                   
                                        Object roleID = t.get("ROLEID");                //No I18N
                                        String roleName = (String)roleMap.get(roleID);
                                        if(idList != null){
                                            idList+=","+roleID.toString();//No I18N
                                        } 
                                        else{
                                            idList=roleID.toString();
                                        }
                                        if(nameList != null ){
                                            nameList+=","+roleName;//No I18N
                                        }
                                        else{
                                            nameList=roleName;
                                        }
                                    }
                                    innerHash.put("notify_nextstatusid", idList);//No I18N
                                    innerHash.put("notify_nextstatusname", nameList);//No I18N
                                    innerHash.put("nextstatusid", nextStatusID);//No I18N
                                    
                                }
                            }
		                	else
		                	{
					    String value=(String)hp.get(obj.toString());
					    if(hp.get(obj)!=null)
					    	{innerHash.put(key1,hp.get(obj));}
					    }
	                }
	             }
				}
                // Names of roles notified at the current status accumulate per status ID across
                // its rows, joined by comma and space. Example: rows with CAB, Manager, then CAB
                // again give "CAB", then "CAB, Manager", then "CAB, Manager" unchanged, because ",
                // CAB, Manager, " already contains ", CAB, ".
                if(innerHash.get("notify_currentstatusname") != null && innerHash.get("currentstatusid") != null)//No I18N
                {
                    String ctRoleName ="";
                    if(ctNotifyName.get(innerHash.get("currentstatusid")) != null)//No I18N
                    {
                        String old = ctNotifyName.get(innerHash.get("currentstatusid")).toString();//No I18N
                        String new1 = innerHash.get("notify_currentstatusname").toString();//No I18N
                        if(!old.equals(new1) && (", "+old+", ").indexOf(", "+new1+", ") == -1)
                        {//No I18N
                            ctRoleName = old + ", "+new1;//No I18N
                        }
                        else
                        {
                            ctRoleName = old;
                        }
                    }
                    else
                    {
                        ctRoleName = (String)innerHash.get("notify_currentstatusname");//No I18N
                    }
                    ctNotifyName.put(innerHash.get("currentstatusid"),ctRoleName);//No I18N
                    innerHash.put("notify_currentstatusname", ctRoleName);//No I18N
                    
                }
                
                // The same merge for the next status's role names. Each row already carries the
                // full list from getRolesAssociatedWithStatus, so a repeat of that list is found
                // equal and kept once.
                if(innerHash.get("notify_nextstatusname") != null && innerHash.get("currentstatusid") != null)//No I18N
                {
                    String ntRoleName ="";
                    if(ntNotifyName.get(innerHash.get("currentstatusid")) != null)//No I18N
                    {
                        String old = ntNotifyName.get(innerHash.get("currentstatusid")).toString();//No I18N
                        String new1 = innerHash.get("notify_nextstatusname").toString();//No I18N
                        if(!old.equals(new1) && (", "+old+", ").indexOf(", "+new1+", ") == -1)
                        {//No I18N
                            ntRoleName = old + ", "+new1;//No I18N
                        }
                        else
                        {
                            ntRoleName = old;
                        }
                    }
                    else
                    {
                        ntRoleName = (String)innerHash.get("notify_nextstatusname");//No I18N
                    }
                    ntNotifyName.put(innerHash.get("currentstatusid"),ntRoleName);//No I18N
                    innerHash.put("notify_nextstatusname", ntRoleName);//No I18N
                    
                }
                
                // Role IDs of the current status merge the same way with a plain comma separator,
                // the format that addRolestoStatus splits.
                if(innerHash.get("notify_currentstatusid") != null && innerHash.get("currentstatusid") != null)  //No I18N
                {
                    String ctRoleId ="";
                    if(ctNotifyId.get(innerHash.get("currentstatusid")) != null)//No I18N
                    {
                        String old = ((ctNotifyId.get(innerHash.get("currentstatusid"))).toString());//No I18N
                        String new1 = (innerHash.get("notify_currentstatusid")).toString();//No I18N
                        // Duplicates are detected by whole ID within the comma list. With old IDs
                        // "12" and a new ID "2", "2" is appended.
                        if(!old.equals(new1) && (","+old+",").indexOf(","+new1+",") == -1)
                        {//No I18N
                            ctRoleId = old + ","+new1;//No I18N
                        }
                        else
                        {
                            ctRoleId = ctNotifyId.get(innerHash.get("currentstatusid")).toString();//No I18N
                        }
                    }
                    else
                    {
                        ctRoleId =  ((innerHash.get("notify_currentstatusid"))).toString();//No I18N
                    }
                    ctNotifyId.put(innerHash.get("currentstatusid"),ctRoleId);//No I18N
                    innerHash.put("notify_currentstatusid", ctRoleId);//No I18N
                    
                }
                
                // The next status's role ID lists merge the same way, keeping one copy when rows
                // repeat the same list.
                if(innerHash.get("notify_nextstatusid") != null && innerHash.get("currentstatusid") != null)//No I18N
                {
                    String ntRoleId ="";
                    if(ntNotifyId.get(innerHash.get("currentstatusid")) != null)//No I18N
                    {
                        String old = (ntNotifyId.get(innerHash.get("currentstatusid"))).toString();//No I18N
                        String new1 = (innerHash.get("notify_nextstatusid")).toString();//No I18N
                        if(!old.equals(new1) && (","+old+",").indexOf(","+new1+",") == -1)
                        {//No I18N
                            ntRoleId = old + ","+new1;//No I18N
                        }
                        else
                        {
                            ntRoleId = old;
                        }
                    }
                    else
                    {
                        ntRoleId = (innerHash.get("notify_nextstatusid")).toString();//No I18N
                    }
                    ntNotifyId.put(innerHash.get("currentstatusid"),ntRoleId);//No I18N
                    innerHash.put("notify_nextstatusid", ntRoleId);//No I18N
                    
                }
                
				clone1=(TreeMap)innerHash.clone();
				// hash is a TreeMap on status ID, so the result iterates in ascending status
				// order; each status keeps the innerHash built from its last row, which holds the
				// merged lists.
				Long statusid=(Long)innerHash.get("currentstatusid");//No I18N
				hash.put(statusid,innerHash);
			}
            logger.log(Level.FINE, "getWFConfigurationDetails() hash ::"+hash);
	}
	catch(Exception e)
	{
	   e.printStackTrace();
	   throw e;
	}
		return hash;
	}
	
    /**
     * Loads configuration rows and their role rows, filtered by workflow and status when these are
     * given, and caches a clone under the key wfID_status. With both set, all four conditions
     * apply. With only a status, only the configuration's status is filtered, and with neither,
     * every configuration is returned.
     */
    public DataObject getRolesAssociatedWithStatus(Long wfID,Object nextStatusID) throws Exception
    {
        String name = wfID+"_"+nextStatusID;
        List tableNames = new ArrayList();
		tableNames.add("changewf_statusconfigurations");        			 //No I18N
		tableNames.add("changewf_rolesconfigurations");        			 //No I18N
		DataObject dataObject= (DataObject) CacheUtil.getFromCache("CHANGE_WF_NEXTSTATUS", name, tableNames,true);
		if(dataObject == null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("changewf_statusconfigurations"));        //No I18N
            sql.addJoin(new Join("changewf_statusconfigurations", "changewf_rolesconfigurations", new String []{"STATUSID"},new String []{"STATUSID"}, Join.LEFT_JOIN));//No I18N
            sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));                     //No I18N
            sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "*"));                     //No I18N
            Criteria filterCrit = null;
            // The WFID condition on the left-joined role table means that configuration rows
            // without roles in this workflow do not come back.
            if(wfID != null){
                filterCrit = new Criteria(Column.getColumn("changewf_statusconfigurations","WFID"),wfID,QueryConstants.EQUAL);//No I18N
                filterCrit = filterCrit.and(new Criteria(Column.getColumn("changewf_rolesconfigurations","WFID"),wfID,QueryConstants.EQUAL));//No I18N
            }                                                                        
            if(nextStatusID != null)
            {
                Criteria statusCriteria = new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), nextStatusID, QueryConstants.EQUAL);//No I18N
                Criteria rolesCriteria = new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), nextStatusID, QueryConstants.EQUAL);//No I18N
                if(filterCrit != null){
                    filterCrit = filterCrit.and(statusCriteria.and(rolesCriteria));
                }
                else{
                    filterCrit = statusCriteria;
                }
            }
            if(filterCrit != null){
            	sql.setCriteria(filterCrit);
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("CHANGE_WF_NEXTSTATUS", name, dataObject.clone(), tableNames);
		}
        return dataObject;
    }
    
	/**
	 * Maps each status ID, as a string, to the comma list of role IDs notified at it in workflow
	 * wfID, cached per workflow. Example: status 5 with roles 2 and 8 gives "5" mapped to "2,8".
	 */
	public ReadOnlyMap<String, String> getStatusToRolesModel(Long wfID) throws Exception{
        ArrayList tableNames=new ArrayList();
        tableNames.add("changewf_statusconfigurations");                          //No I18N
        tableNames.add("changewf_rolesconfigurations");                            //No I18N
		HashMap<String, String> hash= new HashMap<String, String>();
        ReadOnlyMap<String, String> stToRoles = (ReadOnlyMap<String, String>)CacheUtil.getFromCache("ROLESTONOTIFY_MAP", String.valueOf(wfID), tableNames,true);
        if(stToRoles == null)
        {
	        // A null status loads every configuration of the workflow with its roles in one query.
	        DataObject rolesDO = getRolesAssociatedWithStatus(wfID,null);
	        Iterator itr = rolesDO.getRows("changewf_statusconfigurations");                     //No I18N
	        while(itr.hasNext())
	        {
	        	Row catRow = (Row) itr.next();
	        	Long statusID = (Long) catRow.get("STATUSID");                          //No I18N
	        	Criteria crit = new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), statusID, QueryConstants.EQUAL);    //No I18N
	        	crit = crit.and(new Criteria(Column.getColumn("changewf_rolesconfigurations", "WFID"), wfID, QueryConstants.EQUAL));    //No I18N
	        	// Role rows are filtered again in memory because one DataObject holds the roles
	        	// for every status of the workflow.
	        	Iterator rowIterator = rolesDO.getRows("changewf_rolesconfigurations", crit);    //No I18N
	        	String roleList="";
	        	while(rowIterator.hasNext())
	        	{
	        		Row currentRow = (Row) rowIterator.next();
	        		String role = currentRow.get("ROLEID").toString();           //No I18N
	        		if("".equalsIgnoreCase(roleList))//No I18N
	        		{
	        			roleList = role;
	        		}
	        		else
	        		{
	        			roleList = roleList + "," + role;                   //No I18N
	        		}
	        	}
	        	hash.put(statusID.toString(),roleList);
	        }
			stToRoles = new ReadOnlyMap<String, String>(hash);        		
            CacheUtil.addToCache("ROLESTONOTIFY_MAP",String.valueOf(wfID),stToRoles,tableNames);              //No I18N
        }
        logger.log(Level.FINE, "getstatustorolesmodel() map::"+stToRoles);
        return stToRoles;
    }
    
   /**
    * Deletes a status and returns its display name. Already-deleted statuses, prominent statuses
    * and the Requested status of the Submission stage are refused. Before the delete, every action
    * row in any workflow that points to the status as its next status has both next links cleared
    * and saved. If the delete raises DataAccessException, the status is flagged deleted and its
    * configurations are deactivated instead, and a ServiceDeskException with code 50005 reports
    * this.
    */
   public String deleteStatus(Long statusID) throws RemoteException,DataAccessException,Exception{
	   Criteria delCriteria = new Criteria(Column.getColumn("Change_StatusDefinition","WFSTATUSID"),statusID,QueryConstants.EQUAL);                        //No I18N
        Criteria ntCriteria = new Criteria(Column.getColumn("ChangeWF_Actions","NEXTSTATUSID"),statusID,QueryConstants.EQUAL);                        //No I18N
	   DataObject delDO=DataAccessUtil.getInstance().get("Change_StatusDefinition",delCriteria);                               //No I18N
	   String statusname = delDO.getValue("Change_StatusDefinition","STATUSDISPLAYNAME",delCriteria).toString();           //No I18N
	   try{
           
           String wfStageId = delDO.getValue("Change_StatusDefinition","WFSTAGEID",delCriteria).toString();           //No I18N
	       String isprominent = delDO.getValue("Change_StatusDefinition","ISPROMINENTACTION",delCriteria).toString();           //No I18N 
           String isdeleted = delDO.getValue("Change_StatusDefinition","ISDELETED",delCriteria).toString();           //No I18N 
          
           // Names are compared ignoring case; the stage name comes from ChangeAdminUtil for the
           // status's stage ID.
           Boolean isSubmissionRequested = "Requested".equalsIgnoreCase(statusname)&& "Submission".equalsIgnoreCase(ChangeAdminUtil.getInstance().getStageName(new Long(wfStageId),null));        		//No I18N
           
	       // An already deleted status raises a ServiceDeskException without an error code.
	       if("true".equalsIgnoreCase(isdeleted))
	       {
			   ServiceDeskException sdException = new ServiceDeskException();
			   throw  sdException;
	       }
	       else if("true".equalsIgnoreCase(isprominent)|| isSubmissionRequested)
	       {                                                           //prominent statuses and the submission's Requested status can't be deleted
		   ServiceDeskException e= new ServiceDeskException();
		   e.setErrorCode(50004);
		   throw e;
	       }
	       else
	       {
                // ntCriteria has no workflow filter, so links from every workflow are cleared, and
                // each row is saved as soon as it is changed.
                DataObject actiondo = DataAccessUtil.getInstance().get("ChangeWF_Actions",ntCriteria);
                Iterator actionRows = actiondo.getRows("ChangeWF_Actions");//No I18N
                while(actionRows.hasNext())
                {
                    Row actionrow = (Row)actionRows.next();
                    if(actionrow!=null)
                    {
                        actionrow.set("NEXTSTATUSID",null);
                        actionrow.set("NEXTSTAGEID",null);
                        actiondo.updateRow(actionrow);
                        ResourcesUtil.getInstance().update(actiondo);
                    }
                }
			rUtil.delete(delCriteria);
	       }
	   }
	   catch(DataAccessException dae){                               //if the status can't be removed, flag it as deleted instead
            	ServiceDeskException e=new ServiceDeskException();
            	dae.printStackTrace();
            	logger.log(Level.INFO,"DAE while deleting Status. Setting it to DELETED state");//No I18N
            	Row delRow = delDO.getRow("Change_StatusDefinition");//No I18N
            	if(delRow != null){
                    delRow.set("ISDELETED",Boolean.valueOf(true));//No I18N
					delDO.updateRow(delRow);
                    Criteria crit = new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), statusID, QueryConstants.EQUAL);//No I18N
					rUtil.update(delDO);
                    try {
                        // Deactivation runs a direct update query on every configuration of the
                        // status across workflows. A failure here is only logged, so the flag set
                        // above stays saved.
                        UpdateQuery uquery = new UpdateQueryImpl("CHANGEWF_STATUSCONFIGURATIONS");
                        Criteria c = new Criteria(Column.getColumn("CHANGEWF_STATUSCONFIGURATIONS", "STATUSID"), statusID, QueryConstants.EQUAL);
                        uquery.setCriteria(c);
                        uquery.setUpdateColumn("ISACTIVE", "false"); 
                        DataAccessUtil.getInstance().update(uquery);
                    } catch(Exception ex) {
                        logger.log(Level.INFO, "Error:::::::::: while disabling the system notificaiotn for closed request cleanup feature.. .{0} ", ex);
                    }
                    // 50005 tells the caller that the status was flagged deleted, and 50006 that
                    // no row was found to flag.
                    e.setErrorCode(50005);
            	}
	        	else{
	            	logger.log(Level.SEVERE,"No row found for :"+statusID+" \n Exception while deleting and setting ISDELETED status");
					e.setErrorCode(50006);
	        	}
        	throw e;
    	}
        catch(Exception e) {
            e.printStackTrace();
            ServiceDeskException ex=new ServiceDeskException();
            ex.setErrorCode(50006);
        	throw e;
    	}
	    return statusname;
    }
    /*---------------------------------------Change Workflow ------------------------------------------------------*/
    
    public void deleteWF(Long wfID) throws Exception{
    	// Deletes a workflow definition by ID; the default workflow is refused with a plain
    	// Exception before anything changes.
    	Criteria delCriteria = new Criteria(Column.getColumn("ChangeWF_Definition","ID"),wfID,QueryConstants.EQUAL);                        //No I18N
    	// delDO holds the workflow's row; the default workflow is refused below.
    	Criteria defaultCriteria = delCriteria.and(new Criteria(Column.getColumn("ChangeWF_Definition","ISDEFAULT"),Boolean.valueOf(true),QueryConstants.EQUAL));
        DataObject delDO=DataAccessUtil.getInstance().get("ChangeWF_Definition",delCriteria);                               //No I18N
        Row isdefaultRow = delDO.getRow("ChangeWF_Definition", defaultCriteria);
		if(isdefaultRow != null)
		{
			throw new Exception("Default workflow can not be deleted");
		}
    	try{
			ResourcesUtil.getInstance().delete(delCriteria);
    	}
    	catch(DataAccessException dae)                               //if the workflow can't be removed, flag it as deleted instead
    	{                                                              
    		// The workflow is flagged deleted and removed from change templates, and the original
    		// DataAccessException is still rethrown, so callers see a failure even though the flag
    		// was saved.
    		Row delRow = delDO.getRow("ChangeWF_Definition");//No I18N
    		if(delRow != null){
    			delRow.set("ISDELETED",Boolean.valueOf(true));//No I18N
    			delDO.updateRow(delRow);			
    			ResourcesUtil.getInstance().update(delDO);
                chgtpltUtil.resetWFInTemplates(wfID.toString());
    		}
    		throw dae;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    	   
    }
    
    /**
     * Deletes one SDeskAttachment row by ID; any failure is printed and not reported to the
     * caller.
     */
    public void deleteChangeWFAttchment(Long attId)throws Exception {
    	try{
			logger.log(Level.FINER, "deletechangewfattachment() attid::"+attId);
    		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,QueryConstants.EQUAL);                        //No I18N
    		rUtil.delete(crit);
    	}
    	catch(Exception e){
    	 e.printStackTrace();	
    	}
    }
    
    /**
     * Resolves the default workflow's ID from the cached workflow DataObject. Any failure is
     * logged at SEVERE and yields null, so callers receive null rather than an exception.
     */
    public  Long getDefaultWFID() throws Exception
    {
    	try{
	    	String defaultWF = getDefaultWFName();   
	    	return   getDefaultWorkFlowID(defaultWF);
    	}catch(Exception e){
    		logger.log(Level.SEVERE," Exception getting default wfid: ",e.getMessage());
    	}
		return null;
    }

    
    /**
     * Base query for all workflow lists: every column, sorted by NAME ascending. A new query is
     * built on each call, so criteria that callers add do not carry over into other lists.
     */
    public SelectQueryImpl getWorkflowSQL() throws Exception
    {
    	SelectQueryImpl  sq = new SelectQueryImpl(Table.getTable("ChangeWF_Definition"));                  //No I18N
    	sq.addSelectColumn(Column.getColumn("ChangeWF_Definition", "*"));                       //No I18N
    	sq.addSortColumn(new SortColumn(Column.getColumn("ChangeWF_Definition", "NAME"), true));  //No I18N
        return sq;
    }
    
    /**
     * Maps every workflow ID, deleted ones included, to its name, and caches the read-only map
     * under ALL_WF_MAP. The TreeMap orders the entries by ID, so the query's name sort does not
     * carry over.
     */
    public ReadOnlyMap<Long, String> getAllWorkflows() throws Exception{
    	try{
	    	TreeMap<Long, String> map = new TreeMap<Long, String>();                  
	    	ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeWF_Definition"); 
	        ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>)CacheUtil.getFromCache("ALL_WF_MAP", tableNames,true);
	        if(data == null){
	        	SelectQueryImpl sq = getWorkflowSQL();
	        	DataObject doObj = DataAccessUtil.getInstance().get(sq);
	            Iterator wfItr = doObj.getRows("ChangeWF_Definition");//No I18N
	            while(wfItr.hasNext())
	            {
	                Row wfRow =  (Row)wfItr.next();
	                map.put((Long)wfRow.get("ID"), (String)wfRow.get("NAME"));  //No I18N
	            }
	            data = new ReadOnlyMap<Long, String>(map);
	            CacheUtil.addToCache("ALL_WF_MAP", data, tableNames); //No i18N
	            logger.log(Level.FINER, "get all workflow do::"+data);
	        }    

    	return data;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }

	/**
	 * Returns the non-deleted workflows in name order, plus wfID when it is given but not active.
	 * Example: active {1:A, 3:B} and deleted workflow 2 named Old give {1:A, 3:B, 2:Old}; an
	 * unknown wfID is added with a null name.
	 */
	public ReadOnlyMap<Long, String> getActiveWorkflows(Long wfID) throws Exception{
		try{
			logger.log(Level.FINER, "getactiveworkflows() wfid::"+wfID);
			ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeWF_Definition"); 
			LinkedHashMap<Long, String> wfData = (LinkedHashMap<Long, String>)CacheUtil.getFromCache("ACTIVE_WF_MAP", tableNames,true);
			if(wfData == null){
				wfData = new LinkedHashMap<Long, String>();
				SelectQueryImpl sql = getWorkflowSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));                         //No I18N
				DataObject wfDO = DataAccessUtil.getInstance().get(sql);
	            Iterator wfItr = wfDO.getRows("ChangeWF_Definition");//No I18N
	            while(wfItr.hasNext()){
	                Row wfRow =  (Row)wfItr.next();
					wfData.put((Long)wfRow.get("ID"), (String)wfRow.get("NAME"));  //No I18N
				}                  
				CacheUtil.addToCache("ACTIVE_WF_MAP", wfData, tableNames);  //No i18N
			}		
			if(wfID != null && wfData.get(wfID) == null){
				ReadOnlyMap<Long, String> fullMap = getAllWorkflows();
				// Copied before adding, so the cached map keeps only the active workflows.
				wfData = new LinkedHashMap<Long, String>(wfData);
				wfData.put(wfID, fullMap.get(wfID));
			}
			ReadOnlyMap rWfMap = new ReadOnlyMap<Long, String>(wfData);
			logger.log(Level.FINER, "active stage map::"+wfData);
			return rWfMap;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
    
    /**
     * Cached DataObject holding every workflow row, shared by the default-workflow, emergency and
     * full-info lookups.
     */
    public DataObject getWorkflowDO() throws Exception{
    	TreeMap map = new TreeMap();
    	ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeWF_Definition"); 
        DataObject data = (DataObject)CacheUtil.getFromCache("CHANGE_WF_DO", tableNames,true);
        if(data == null){
        	SelectQueryImpl sq = getWorkflowSQL();        	
        	data = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache("CHANGE_WF_DO", data, tableNames); //No i18N
        }    
		logger.log(Level.FINER, "getworkflowdo() dataobject ::"+data);
    	return data;
    }
    
    /**
     * Maps each workflow ID to a map of id, isdefault, isemergency, autoApprove and name, built
     * from the cached workflow DataObject.
     */
    public HashMap<Long, HashMap> getWorkflowsFullInfo() throws Exception{
    	try{
    		HashMap innerMap = new HashMap();
	    	HashMap<Long, HashMap> outerMap = new HashMap<Long, HashMap>();                  
			DataObject doObj = getWorkflowDO();
            Iterator wfItr = doObj.getRows("ChangeWF_Definition");//No I18N
            while(wfItr.hasNext())
            {
                Row wfRow =  (Row)wfItr.next();
				Long id = (Long)wfRow.get("ID");//No I18N
				// IDs are unique per row, so each workflow gets its own inner map.
				if(outerMap.get(id) == null){
					innerMap = new HashMap();
				}
				innerMap.put("id", wfRow.get("ID"));//No I18N
				innerMap.put("isdefault", wfRow.get("ISDEFAULT"));//No I18N
				innerMap.put("isemergency", wfRow.get("ISEMERGENCY"));//No I18N
                innerMap.put("autoApprove", wfRow.get("AUTO_APPROVE_APPRSTAGE"));//No I18N
				innerMap.put("name", wfRow.get("NAME"));//No I18N
				outerMap.put(id,innerMap);
            }
            logger.log(Level.FINER, "get all workflow_full map::"+outerMap);
    	return outerMap;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    /**
     * Maps every emergency workflow's ID, deleted ones included, to its name in ID order, cached
     * under ALL_EMERGENCY_WF_MAP.
     */
    public ReadOnlyMap getAllEmergencyWorkflows() throws Exception{
    	try{
	    			TreeMap map = new TreeMap();
		    		ArrayList tableNames = new ArrayList();
		            tableNames.add("ChangeWF_Definition"); 
		            ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_EMERGENCY_WF_MAP", tableNames,true);
			        if(data == null){
			        	SelectQueryImpl sq = getWorkflowSQL();
			        	sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.valueOf(true), QueryConstants.EQUAL));       //No I18N
						DataObject doObj = DataAccessUtil.getInstance().get(sq);
			            Iterator wfItr = doObj.getRows("ChangeWF_Definition");//No I18N
			            while(wfItr.hasNext()){
			                Row wfRow =  (Row)wfItr.next();
			                map.put(wfRow.get("ID"), wfRow.get("NAME"));  //No I18N
			            }
			            data = new ReadOnlyMap(map);
			            CacheUtil.addToCache("ALL_EMERGENCY_WF_MAP", data, tableNames); //No i18N
			            logger.log(Level.FINER, "get all emergency workflows::"+data);
			        }
					return data;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    /**
     * Returns the non-deleted emergency workflows, plus wfID when it is given but not listed. A
     * wfID that is not an emergency workflow at all is still added, with a null name. The cached
     * map is returned as it is when nothing is added.
     */
    public ReadOnlyMap getActiveEmergencyWorkflows(Long wfID) throws Exception{
		try{
			logger.log(Level.FINER, "getactiveemergencyworkflows() wfid::"+wfID);
			TreeMap map = new TreeMap();
	    	ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeWF_Definition"); 
	        ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_EMERGENCY_WF_MAP", tableNames,true);
	        if(data == null){
	        	SelectQueryImpl sql = getWorkflowSQL();
	        	sql.setCriteria((new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"),Boolean.TRUE,QueryConstants.EQUAL)));                         //No I18N
	        	DataObject wfDO = DataAccessUtil.getInstance().get(sql);
	            Iterator wfItr = wfDO.getRows("ChangeWF_Definition");//No I18N
	            while(wfItr.hasNext()){
	                Row wfRow =  (Row)wfItr.next();
					map.put(wfRow.get("ID"), wfRow.get("NAME"));  //No I18N
				}                  
	            data = new ReadOnlyMap(map);
	            CacheUtil.addToCache("ACTIVE_EMERGENCY_WF_MAP", data, tableNames);  //No i18N
	        }
			// The TreeMap copy leaves the cached read-only map untouched when wfID is added.
			map = new TreeMap(data);
			if(wfID != null && map.get(wfID) == null){
				ReadOnlyMap fullMap = getAllEmergencyWorkflows();
				map.put(wfID, fullMap.get(wfID));
				data = new ReadOnlyMap(map);
			}		
			logger.log(Level.FINER, "active stage map::"+data);
			return data;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
    
    

    
    /**
     * Returns the name of the workflow whose ISDEFAULT is true, read from the cached workflow
     * DataObject; with no such row the lookup fails and the exception is rethrown.
     */
    public String getDefaultWFName() throws Exception{
        try{
            Criteria defCrit = new Criteria (Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL );  //No I18N
            Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", defCrit);  //No i18N
			logger.log(Level.FINER, "wfrow in default wf name::"+wfRow);
            String defaultWF = (String)wfRow.get("NAME").toString();//No I18N
            return defaultWF;

        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Finds the default workflow by its ISDEFAULT flag; wfname is only logged and does not affect
     * which row is read.
     */
    public Long getDefaultWorkFlowID(String wfname) throws Exception{
        try{
			logger.log(Level.FINER, "getdefaultworkflowid() wfname::"+wfname);
            Criteria defCrit = new Criteria (Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL );  //No I18N
            Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", defCrit);  //No i18N
			logger.log(Level.FINER, "wfrow in default wf name::"+wfRow);
            Long defaultWFID = (Long)wfRow.get("ID");//No I18N
            return defaultWFID;


        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * wId must be numeric; an ID that is not among the workflows gives null.
     */
    public String getWorkflowName(String wId) throws Exception{
    	try{
    		logger.log(Level.FINER, "getworkflowname() wfid::"+wId);
    		ReadOnlyMap<Long, String> allWFs = getAllWorkflows();
    		return allWFs.get(new Long(wId));
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    /**
     * Reads ISEMERGENCY from the cached workflow DataObject; an unknown ID or a null flag fails,
     * and the exception is rethrown.
     */
    public Boolean isEmergencyWorkflow(Long wfId) throws Exception{
        try{
			logger.log(Level.FINER, "isemergencyworkflow() wfid::"+wfId);
            Criteria crit = new Criteria (Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL );  //No I18N
            Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", crit);  //No i18N
			logger.log(Level.FINER, "wfrow in default wf name::"+wfRow);
			if((Boolean) wfRow.get("ISEMERGENCY")){//No I18N
				return true;
			}
			else{
				return false;
			}
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Maps each workflow ID to its attachment's attid, attname and key, or to an empty map when
     * the workflow has none. Each workflow's definition and attachment rows are read with separate
     * queries. On a miss the map is cached directly through the cache repository, and any failure
     * is printed and null is returned.
     */
    public ReadOnlyMap getChangeWFAttachmentMap() throws Exception{	
        List tableNames=new ArrayList();
        tableNames.add("SDeskAttachment");                                 //No I18N
        tableNames.add("ChangeWF_Definition");                                 //No I18N
        ReadOnlyMap attNameMap = (ReadOnlyMap)CacheUtil.getFromCache("ATTNAMEFORCHANGEWF", tableNames,true);
        if(attNameMap == null){
	        try{
	        	HashMap newMap = new HashMap();
	        	HashMap innerMap = new HashMap();
	        	ReadOnlyMap wfMap = getAllWorkflows();
				logger.log(Level.FINER, "getchangewfattachmentmap() wfmap:::"+wfMap);
	        	Iterator itr = wfMap.entrySet().iterator();
	        	while(itr.hasNext()){
	        		Map.Entry<Long, String> me = (Map.Entry)itr.next();
	        		Long wfId = me.getKey();
	        		Criteria cri = new Criteria (Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL );  //No I18N
	        		DataObject wfDO=DataAccessUtil.getInstance().get("ChangeWF_Definition",cri);                               //No I18N
	        		Row wfRow = wfDO.getRow("ChangeWF_Definition");//No i18N
	        		Long attId = null;
	        		String attName = null;
	        		String key = null;
	        		if(newMap.get(wfId) == null){
	        			innerMap = new HashMap();
	        		}
	        		if((wfRow.get("ATTACHMENTID") != null)){
	        			attId = (Long)wfRow.get("ATTACHMENTID");
		        		Criteria cr = new Criteria (Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attId, QueryConstants.EQUAL );
		        		wfDO=DataAccessUtil.getInstance().get("SDeskAttachment",cr);                               //No I18N
		        		Row sdeskRow = wfDO.getRow("SDeskAttachment");//No i18N
		        		attName = (String)sdeskRow.get("ATTACHMENTNAME");
		        		key = (String)sdeskRow.get("ATTACHMENTKEY");
						innerMap.put("attid", attId);
						innerMap.put("attname", attName);
						innerMap.put("key", key);
	        		}
	        		newMap.put(wfId, innerMap);
					logger.log(Level.FINER, "getchangewfattachmentsmap() map::"+newMap);
					attNameMap = new ReadOnlyMap(newMap);
	        	}
				CacheManager.getCacheRepository().addToCache("ATTNAMEFORCHANGEWF", attNameMap,tableNames);
				return attNameMap;
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
        }
        else{
        	return attNameMap;	
        }
        return null;
    }
    
   	/**
   	 * Cached model of every status across all workflows with its stage, configurations and
   	 * notified roles, one row per combination of status, configuration and role. Rows are sorted
   	 * by status ID so that the rows of one status are adjacent, which getAllStageVsStatusDetails
   	 * relies on when it merges each row with the one before it.
   	 */
   	public CVTableModel getStageStatusModel() throws Exception{
			List tableNames = new ArrayList();
	         tableNames.add("Change_StatusDefinition");                //No I18N
	         tableNames.add("changewf_statusconfigurations");                       //No I18N
             tableNames.add("ChangeRoles");                             //No I18N
	         tableNames.add("Change_StageDefinition");                          //No I18N
             tableNames.add("changewf_rolesconfigurations");                             //No I18N
			CVTableModel cvmodel = (CVTableModel)CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS",tableNames,true);
			if(cvmodel == null){
	         SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));                                 //No I18N
	         // No workflow filter is applied, and roles are joined on STATUSID alone, so role rows
	         // from every workflow appear for a status.
	         sql.addJoin(new Join("Change_StatusDefinition", "changewf_statusconfigurations",(new String[]{"WFSTATUSID"}), (new String[]{"STATUSID"}), Join.LEFT_JOIN));          //No I18N
	         sql.addJoin(new Join("changewf_statusconfigurations","changewf_rolesconfigurations",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));    //No I18N
	         sql.addJoin(new Join("changewf_rolesconfigurations", "ChangeRoles", new String[] { "ROLEID" },                      //No I18N
                 new String[] { "ID" }, Join.LEFT_JOIN));                      //No I18N
	         sql.addJoin(new Join("Change_StatusDefinition","Change_StageDefinition",new String []{"WFSTAGEID"}, new String []{"WFSTAGEID"}, Join.LEFT_JOIN));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISDELETED","isdeleted"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ACTIONNAME","actionname"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","WFSTATUSID","currentstatusid"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","STATUSNAME","currentstatusname"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusdispname"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISPROMINENTACTION","isprominent"));
	         sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations","NOTIFICATIONCONTENTID","notifyid"));
	         sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","DESCRIPTION","description"));
             sql.addSelectColumn(Column.getColumn("Change_StageDefinition","WFSTAGEID","currentstageid"));
             sql.addSelectColumn(Column.getColumn("Change_StageDefinition","NAME","currentstagename"));
             sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations","ROLEID"));
             sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID","notify_currentstatusid"));                  //No I18N
             sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME","notify_currentstatusname"));
	         SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition","WFSTATUSID"),true);      //No I18N
             sql.addSortColumn(sc);     
	         sql.setRange(new Range(1,0));
	         cvmodel= HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
			 logger.log(Level.FINER, "getStagestatusmodel() sql info ::"+RelationalAPI.getInstance().getSelectSQL(sql));
	         CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS", cvmodel,tableNames);                          //No I18N
			}
	         return cvmodel;
	         
	}

	/**
	 * Builds a map keyed "stageid_statusid" holding each status's columns, with empty strings for
	 * null or blank values. Role IDs and names are merged only with the immediately preceding row,
	 * which works because getStageStatusModel sorts by status ID. Example: status 15 in stage 3
	 * with roles 2 and 6 yields key "3_15" with notify_currentstatusid "2,6".
	 */
	public TreeMap getAllStageVsStatusDetails()throws Exception{
	TreeMap hash=new TreeMap();

	try{
		CVTableModel cvmodel=getStageStatusModel();
		HashMap hp=new HashMap();
		TreeMap clone1=new TreeMap();
		TreeMap innerHash=new TreeMap();

		for(int i=0; i<cvmodel.getRowCount();i++)
		{
			innerHash=new TreeMap();
			hp=(HashMap)cvmodel.getRow(i);
			Set set=hp.keySet();
	        Iterator itr=set.iterator();
	        while(itr.hasNext())
	        {
	        	Object obj=itr.next();  
	        	if(obj.toString().indexOf(" ")!=-1)
	        	{
		        	String []key=obj.toString().split(" ");       //No I18N
		        	String key1=key[1];   
		        	String value=(String)hp.get(obj.toString());
		        	if(hp.get(obj)!=null&&!hp.get(obj).toString().trim().equals(""))
									{innerHash.put(key1,hp.get(obj));}
		   			else
					   {
						   innerHash.put(key1,"");}
					}
	                
				}

	                // A row continues the previous status only when its currentstatusid equals the
	                // one in clone1, the copy of the previous row; the first row of each status
	                // starts fresh.
	                if(innerHash.get("currentstatusid")!=null&&clone1.get("currentstatusid")!=null&& innerHash.get("currentstatusid").equals(clone1.get("currentstatusid")))            //Roles Comes separately
	                {
	                    
						String ctrolename=""; //No I18N
						 
						if(innerHash.get("notify_currentstatusname") != null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname")))//NO I18N
						{
							String cc=(String)clone1.get("notify_currentstatusname");                                          //No I18N
							String hh=innerHash.get("notify_currentstatusname").toString();                                    //No I18N
							// Names are joined with a comma and a space; a name already contained
							// in the accumulated text is not added again.
							if(cc.indexOf(hh)==-1)
							{  
								ctrolename=clone1.get("notify_currentstatusname")+","+" "+innerHash.get("notify_currentstatusname");//No I18N
							}
							else
							{
								ctrolename=(String)clone1.get("notify_currentstatusname");//No I18N
							}
						}
						else
						{
							ctrolename=(String)clone1.get("notify_currentstatusname");//No I18N
						}
						innerHash.put("notify_currentstatusname",ctrolename);//No I18N	
						String ctroleid=""; //No I18N
                        if(innerHash.get("notify_currentstatusid")!=null && !clone1.get("notify_currentstatusid").toString().equals(innerHash.get("notify_currentstatusid").toString()))
                        {
                        	String cc=clone1.get("notify_currentstatusid").toString();//No I18N
                        	String hh=innerHash.get("notify_currentstatusid").toString();//No I18N
							// The duplicate test is a substring check on the accumulated text:
							// with "12" accumulated, a new ID "2" counts as present and is not
							// appended.
							if(cc.indexOf(hh)==-1)
							{
                        		ctroleid=clone1.get("notify_currentstatusid").toString()+","+innerHash.get("notify_currentstatusid").toString();//No I18N
							}		
							else
							{
								ctroleid=clone1.get("notify_currentstatusid").toString();//No I18N
							}
                        }
                        else if(clone1.get("notify_currentstatusid")!=null)
                        {
                        	ctroleid=clone1.get("notify_currentstatusid").toString();//No I18N
                        }
                        innerHash.put("notify_currentstatusid",ctroleid);//No I18N
					}
				clone1=(TreeMap)innerHash.clone();
			Long statusid=(Long)innerHash.get("currentstatusid");//No I18N
			// A status whose stage join found nothing has an empty currentstageid, which gives a
			// key such as "_15".
			String key=innerHash.get("currentstageid").toString()+"_"+statusid.toString();//No I18N
			hash.put(key,innerHash);
		}
		logger.log(Level.FINER, "Treemap in getAllStageVsStatusDetails:"+hash);
	}
catch(Exception e)
{
	e.printStackTrace();
	throw e;
}
		return hash;
	}
    
    /**
     * Cached DataObject of the non-deleted stages with their non-deleted statuses that have at
     * least one configuration row, sorted by stage ID. It shares the STAGE_STATUS_MODEL entry with
     * the overload below when that is called with false.
     */
    public  DataObject getStageStatusModelforutil() throws Exception{
    try
    {
        ArrayList tableNames = new ArrayList();
        tableNames.add("Change_StageDefinition"); 
        tableNames.add("Change_StatusDefinition"); 
        DataObject stageStatDO = null;
        stageStatDO = (DataObject)CacheUtil.getFromCache("STAGE_STATUS_MODEL",tableNames,true);
        if(stageStatDO == null)
        {
            SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));//No I18N
            // The inner joins drop stages without statuses and statuses without any workflow
            // configuration.
            Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition", new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"}, Join.INNER_JOIN);//No I18N        
            stageSQL.addJoin(join1);
            Join join2 = new Join("Change_StatusDefinition","changewf_statusconfigurations", new String[]{"WFSTATUSID"},new String[]{"STATUSID"}, Join.INNER_JOIN);//No I18N
            stageSQL.addJoin(join2);
            
            stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition","*"));//No I18N
            stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));//No I18N
            stageSQL.addSelectColumn(Column.getColumn("changewf_statusconfigurations","*"));//No I18N
            Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);//No I18N
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));//No I18N
            stageSQL.setCriteria(cri);
            SortColumn stageSort =  new SortColumn("Change_StageDefinition","WFSTAGEID",true);//No I18N
            stageSQL.addSortColumn(stageSort);
            stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
            CacheUtil.addToCache("STAGE_STATUS_MODEL",stageStatDO,tableNames);//No I18N
        }
		logger.log(Level.FINER, "do in stagestatusmodel for util::"+stageStatDO);
        return stageStatDO;
    }
    catch(Exception e)
    {
        e.printStackTrace();
        throw e;
    }
}  
    /**
     * Runs the same query as the no-argument version, except that with toAllowDeleted true the
     * deleted statuses are kept and cached under a separate key; deleted stages are always
     * excluded. A null argument selects the shared key and fails when unboxed on a cache miss.
     */
    public  DataObject getStageStatusModelforutil(Boolean toAllowDeleted) throws Exception{
        try
        {
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StageDefinition"); 
            tableNames.add("Change_StatusDefinition"); 
            DataObject stageStatDO = null;
            String cacheKey = Boolean.TRUE.equals(toAllowDeleted)?"STAGE_STATUS_MODEL_WITH_DELETED":"STAGE_STATUS_MODEL";//No I18N
            stageStatDO = (DataObject)CacheUtil.getFromCache(cacheKey,tableNames,true);
            if(stageStatDO == null)
            {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));//No I18N
                Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition", new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"}, Join.INNER_JOIN);//No I18N        
                stageSQL.addJoin(join1);
                Join join2 = new Join("Change_StatusDefinition","changewf_statusconfigurations", new String[]{"WFSTATUSID"},new String[]{"STATUSID"}, Join.INNER_JOIN);//No I18N
                stageSQL.addJoin(join2);
                
                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition","*"));//No I18N
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));//No I18N
                stageSQL.addSelectColumn(Column.getColumn("changewf_statusconfigurations","*"));//No I18N
                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);//No I18N
                if(!toAllowDeleted) {//deleted statuses are included only when allowed
                	cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));//No I18N
                }
                stageSQL.setCriteria(cri);
                SortColumn stageSort =  new SortColumn("Change_StageDefinition","WFSTAGEID",true);//No I18N
                stageSQL.addSortColumn(stageSort);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache(cacheKey,stageStatDO,tableNames);//No I18N
            }
   		logger.log(Level.FINER, "do in stagestatusmodel for util::"+stageStatDO);
            return stageStatDO;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }     

    

    /**
     * Builds an ordered map of "stage_<id>" to each stage name, followed by "<stageid>,<statusid>"
     * to the names of that stage's statuses, stage by stage in stage ID order. wfID is only
     * logged, so the same map is returned for any workflow. Example: stage 2 Planning with status
     * 7 Draft gives {"stage_2":"Planning", "2,7":"Draft"}.
     */
    public HashMap getStageStatusDetailsforBuffer(Long wfID)throws Exception{
        try{
            logger.log(Level.FINER, "getstagestatusdetailsforbuffer() wfid::"+wfID);
            DataObject dobj = getStageStatusModelforutil(); 
            HashMap map=new LinkedHashMap();
            HashMap finalmap=new HashMap();
            String statusid="";//No I18N
            String stageid="";//No I18N
            String statusname="";//No I18N
            String stagename="";//No I18N
            String id="";//No I18N
            String name="";//No I18N
            String stageId="";
            
            Iterator stageItr = dobj.getRows("Change_StageDefinition");//No I18N
            while(stageItr.hasNext()){
                Row stageRow = (Row)stageItr.next();
                stageid = stageRow.get("WFSTAGEID").toString();//No I18N
                stagename = (String)stageRow.get("DISPLAYNAME").toString();//No I18N
                Criteria crit = new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL);//NO I18N
                stageId = "stage_"+stageid;
                if(map.get(stageId) == null){
                    map.put(stageId,stagename);//No I18N                                         
                }
                Iterator statusItr = dobj.getRows("Change_StatusDefinition",crit);//No I18N
                while(statusItr.hasNext()){
                    Row statusRow = (Row)statusItr.next();
                    statusid = statusRow.get("WFSTATUSID").toString();//No I18N
                    statusname = (String)statusRow.get("STATUSDISPLAYNAME").toString();//No I18N
                    id = stageid+","+statusid;//No I18N                 
                    name = statusname;
                    map.put(id,name);
                }       
            }
            logger.log(Level.FINER, "map in stagestatus details buffer: "+map);               
            return map;
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }     
    }
    /**
     * Sets the auto-approve flag of one workflow with a single update query, without loading the
     * row.
     */
    public void updateWfAutoApprove(Long wfId, boolean autoApprove) throws Exception{
        UpdateQuery uq = new UpdateQueryImpl("ChangeWF_Definition");//No I18N
        uq.setUpdateColumn("AUTO_APPROVE_APPRSTAGE", autoApprove);//No I18N        
        uq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL));    //No I18N
        rUtil.update(uq);
    }	
}
