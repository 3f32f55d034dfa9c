package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data-access helpers for change management: workflows, change types, CAB lists, notification
 * recipients and short change summaries. Every write goes through rUtil and getUsersToBeNotified
 * goes through nUtil, so both must be set before those methods are called.
 */
public class CMQueryUtil {
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	
	private ResourcesUtil rUtil = null;
	public static NotificationUtil nUtil = null;
	
	/**
	 * Adds a workflow row to the table named by "tablename". When "isdefault" is true, the
	 * workflow that was default until now loses the flag, so at most one row stays default.
	 * "isdefault" must be present because it is unboxed.
	 */
	public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try{
			logger.log(Level.FINER,"addandconfigureworkflow() detailsmap::"+detailsMap);
			
			String tableName = (String)detailsMap.get("tablename");
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			Boolean isEmergency= (Boolean)detailsMap.get("isemergency");
			Boolean isDefault= (Boolean)detailsMap.get("isdefault");
			
			// The current default is read before the insert, so the new row cannot match this
			// query.
			Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
			DataObject dobj =DataAccessUtil.getInstance().get(tableName,newcr1);
			
			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			
			
			Row row = new Row(tableName);
			row.set("NAME",name);
			row.set("DESCRIPTION",description);
			row.set("ISEMERGENCY",isEmergency);
			// Only the single row returned by getRow is cleared. This keeps one default, provided
			// no more than one existed before.
			if(isDefault)
			{
				Row row1 = dobj.getRow(tableName,newcr1);
				if(row1!=null)
				{
					row1.set("ISDEFAULT",false);
					dobj.updateRow(row1);
				}
				row.set("ISDEFAULT",isDefault);
			}
			
				
			newDO.addRow(row);
			// The insert happens before the old default is cleared. If the update below fails, two
			// rows can be marked default.
			rUtil.add(newDO);
			
			rUtil.update(dobj);
			// The ID is read only after rUtil.add. updateActionsTable and the attachment both
			// depend on it.
			Long id = (Long)row.get("ID");
			
			updateActionsTable(id);
			if(detailsMap.get("attname")!=null)
			{
				String attName =(String)detailsMap.get("attname");
				String attSize= (String)detailsMap.get("attsize");
				
				Long userId = HdServiceDeskUtil.getInstance().getUserId();	
				AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, new Long (id), System.currentTimeMillis(), null);
			}
			logger.log(Level.FINER,"addandconfigureworkflow() id::"+id);
			
			return id;
		}
		catch(Exception  e)
		{
			e.printStackTrace();	
			throw e;
		}		
	}
	
	/**
	 * Updates an existing workflow by its string "id", which must parse as a Long or the call
	 * throws. If no row matches, no field is set.
	 */
	public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try{
			logger.log(Level.FINER,"updateandconfigureworkflow() map::"+detailsMap);
			
			
			String tableName = (String)detailsMap.get("tablename");
			Long id = new Long((String)detailsMap.get("id"));
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			Boolean isEmergency= (Boolean)detailsMap.get("isemergency");
			Boolean isdeleted= (Boolean)detailsMap.get("isdeleted");
			Boolean isDefault= (Boolean)detailsMap.get("isdefault");

			
			Criteria newcr = new Criteria(Column.getColumn(tableName,"ID"),id,0);
			DataObject newDO =DataAccessUtil.getInstance().get(tableName,newcr);
			
			Row row = newDO.getRow(tableName, newcr);
			if(row != null)
			{
				row.set("NAME",name);
				row.set("DESCRIPTION",description);
				row.set("ISEMERGENCY",isEmergency);
				row.set("ISDELETED",isdeleted);
				if(isDefault)
				{
					// clear the default flag on any other workflow
					Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
					// Skips this workflow's own ID, so its flag is not cleared and then set again
					// in the same call.
					newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName,"ID"), id,1));
					DataObject dobj =DataAccessUtil.getInstance().get(tableName,newcr1);
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1!=null)
					{
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					rUtil.update(dobj);
					row.set("ISDEFAULT",isDefault);
				}
			}		
			
			newDO.updateRow(row);
			logger.log(Level.FINER,"updateandconfigureworkflow() newdo::"+newDO);
			rUtil.update(newDO);
			
			if(detailsMap.get("attname")!=null)
			{
				String attName =(String)detailsMap.get("attname");
				String attSize= (String)detailsMap.get("attsize");
				
				Long userId = HdServiceDeskUtil.getInstance().getUserId();	
				AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, id, System.currentTimeMillis(), null);
			}
		}
		catch(Exception  e)
		{
			e.printStackTrace();	
			throw e;
		}		
	}
	
	/**
	 * Inserts a change type from the request map. Values are stored as given, with no conversion.
	 * The returned DataObject is the one rUtil.add gives back.
	 */
	public DataObject addColorCodeConfiguration(String configType, HashMap requestMap)
	throws Exception
	{
		logger.log(Level.FINER,"addcolorcodeconfiguration() configtype::"+configType+" requestmap::"+requestMap);
		
		StringBuffer typeBuf = new StringBuffer();
		String tableName="ChangeTypeDefinition";	
		String columnName = "CHANGETYPEID";
		
		DataObject ctDO = rUtil.getPersistenceRemote().constructDataObject();
		Row ctRow = new Row(tableName);	
		typeBuf.append(configType+" details\n");
		ctRow.set("NAME",requestMap.get("name"));
		ctRow.set("DESCRIPTION",requestMap.get("desc"));
		ctRow.set("COLORCODE",requestMap.get("color"));
		ctRow.set("ISPREAPPROVED",requestMap.get("ispreapproved"));
		
		typeBuf.append("Name: \""+requestMap.get("name")+"\"");
		typeBuf.append(", Description: \""+requestMap.get("desc")+"\"");
		typeBuf.append(", Color Code: \""+requestMap.get("color")+"\"");
		typeBuf.append(", IsPreApproved: \""+requestMap.get("ispreapproved")+"\"");
		ctDO.addRow(ctRow);
		
		ctDO = rUtil.add(ctDO);
		
		logger.log(Level.FINER,"addcolorcodeconfiguration() ctdo::"+ctDO);
		
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType,
		typeBuf.toString(), "", 2,
		1);
		return ctDO;        
	}
	
	
	
	/**
	 * Loads one change type by "ctId" and overwrites its fields. The key must exist, and the row
	 * must be found for the update to run.
	 */
	public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap)
	throws Exception
	{
		logger.log(Level.FINER,"updatecolorcodeconfiguration() configtype::"+configType+" requestmap::"+requestMap);
		
		StringBuffer  typeBuf = new StringBuffer();
		String tableName = "ChangeTypeDefinition";
		String columnName = "CHANGETYPEID";
		String ctId = requestMap.get("ctId").toString();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,"*"));
		sql.setCriteria(new Criteria(Column.getColumn(tableName,columnName), (String)ctId, 0));
		DataObject ctDO = DataAccessUtil.getInstance().get(sql);
		Row ctRow  = ctDO.getRow(tableName);		
		ctRow.set("NAME",requestMap.get("name"));
		ctRow.set("DESCRIPTION",requestMap.get("desc"));
		ctRow.set("COLORCODE",requestMap.get("color"));
		// Any value whose text is "true", in any case, becomes true. Everything else becomes
		// false. A missing "ispreapproved" throws.
		ctRow.set("ISPREAPPROVED",Boolean.valueOf(requestMap.get("ispreapproved").toString()));
		
		typeBuf.append(configType+" details\n");
		typeBuf.append("Name: \""+requestMap.get("name")+"\"");
		typeBuf.append(", Description: \""+requestMap.get("desc")+"\"");
		typeBuf.append(", Color Code: \""+requestMap.get("color")+"\"");
		typeBuf.append(", IsPreApproved: \""+Boolean.valueOf(requestMap.get("ispreapproved").toString())+"\"");					
		
		// ISDELETED is set after the audit text is built, so the system log does not record it.
		ctRow.set("ISDELETED",requestMap.get("isdeleted"));
		ctDO.updateRow(ctRow);
		logger.log(Level.FINER,"updatecolorcodeconfiguration() do::"+ctDO);
		ctDO = rUtil.update(ctDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,
				typeBuf.toString(), "", 2,
				2);
			   
		return ctDO;           
	}
	
	/**
	 * Tries a hard delete for each ID. If the delete throws, the row is kept and marked ISDELETED.
	 * The method returns "failure" if any ID fell back, and "success" only if every delete
	 * succeeded.
	 */
	public String deleteColorCodeConfiguration(String configType, String configId[]) throws Exception
	{
		logger.log(Level.FINER,"deletecolorcodeconfiguration() configtype::"+configType+" configid::"+configId);
	    ArrayList<Long> ids = new ArrayList<Long>();
		String tableName = "ChangeTypeDefinition";
		String columnName = "CHANGETYPEID";
		String successMsg = "success";
		
		for( int i =0; i < configId.length; i++)
		{
			// A non-numeric ID throws here, outside the try. The loop stops, and the IDs before it
			// stay deleted.
			ids.add(new Long(configId[i]));
			try
			{
				Criteria crit = new Criteria(Column.getColumn(tableName,columnName),new Long(configId[i]),0);
				logger.log(Level.FINER,"deletecolorcodeconfiguration() crit::"+crit);
				rUtil.getPersistenceRemote().delete(crit);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType,
						"Id: "+configId[i]+" deleted." , "", 2,
						3);
			}
			catch(Exception e)
			{
				// the type is still referenced, so mark it deleted instead
				UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
				Criteria cri = new Criteria(Column.getColumn(tableName,columnName),new Long(configId[i]),0);
				sql.setCriteria(cri);
				sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
				rUtil.getPersistenceRemote().update(sql);	
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						configType,"Error in deleting "+configType, e.toString(),
						1, 3);
				successMsg = "failure";
			}
		}
	
		return successMsg;
	}
	
	
	/**
	 * Returns all CABs with their members and member user rows. The result is cached under
	 * "CHANGE_ALL_CAB" together with the list of tables it reads.
	 */
	public DataObject getAllCABDO() throws Exception
	{
		List chgCABTables = new ArrayList();
		chgCABTables.add("CABDefinition");
		chgCABTables.add("CABMembers");
		chgCABTables.add("AaaUser");
		DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB",
		    chgCABTables, true);		
		
		if ( chgCABDO == null )
		{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table
			    .getTable("CABDefinition"));
			sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
			
			sqlImpl.addJoin(new Join("CABDefinition", "CABMembers",
			    new String[] { "CABID"}, new String[] {"CABID"},
			    1));			
			
			sqlImpl.addJoin(new Join("CABMembers","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},1));
						
			// Sorted by CAB name, then by member first name.
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			
			logger.log(Level.FINER,"sql in getall cab:: "+RelationalAPI.getInstance().getSelectSQL(sqlImpl));
			
			chgCABDO =  DataAccessUtil.getInstance().get(sqlImpl);
			
			CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
		}
		
		return chgCABDO;
	}
	
	/**
	 * Maps each CAB ID to a one-entry map from CAB name to member user IDs. A CAB with no members
	 * gets an empty list. The LinkedHashMap keeps CABs in the order the rows are read. Any
	 * exception is logged and null is returned instead of being thrown.
	 */
	public HashMap<Long,LinkedHashMap> getAllCAB() throws Exception
	{
		try
		{
		    	DataObject daob = getAllCABDO();
				HashMap<Long,LinkedHashMap> cabidVsUserids = new LinkedHashMap<Long,LinkedHashMap>();
				
				Iterator iter = daob.getRows("CABDefinition"); 			
				while(iter.hasNext())
				{
					LinkedHashMap<String,ArrayList> cabnameVsUserids = new LinkedHashMap<String,ArrayList>();  
					Row curCAB = (Row)iter.next();
					Long cabId =(Long) curCAB.get("CABID");			
					String cabName = (String)curCAB.get("NAME");
					
					Criteria crit1 = new Criteria (Column.getColumn("CABMembers","CABID"),cabId,0);
					Iterator members = daob.getRows("CABMembers",crit1);
					ArrayList<Long> users = new ArrayList();
					
					// The list is stored before it is filled. Members added below still show up in
					// the map.
					cabnameVsUserids.put(cabName, users);
					while(members.hasNext())
					{
						Row mem = (Row)members.next();
						Long userId = (Long)mem.get("USERID");
						
						users.add(userId);	
					}
					cabidVsUserids.put(cabId, cabnameVsUserids);				
				}
			
			logger.log(Level.FINER,"Hashmap in getAllCAB:",cabidVsUserids);
			
			return cabidVsUserids;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception in get all cab: ", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the user IDs in the escalation list of the given notification type. The list is
	 * empty when the notification has no ESCALATETOID.
	 */
	public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception
	{

		DataObject notDO = nUtil.getNotificationDetails(notifyType);
		Row notRow = notDO.getRow("NotificationContent");
		
		Object escid = (Object)notRow.get("ESCALATETOID");
		ArrayList<Long> techUsers = new ArrayList<Long>();
		
		if(escid != null)
		{
			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escid,0);
			sqlimpl.setCriteria(escCrit);
			DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
			Iterator<Row> iter = escDo.getRows("EscalateToN");
			escDo.size("EscalateToN");
			while(iter.hasNext())
			{
				Row escRow = iter.next();
				Long ownerId =(Long) escRow.get("USERID");
				techUsers.add(ownerId);
			}						
		}
		
		return techUsers;
	}
	/*
	* Returns trimmed details of a change, including its full description,
	* for use from Projects.
	*/
	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
		sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
		
		String pkCol[] = {"CHANGEID"};
		sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
		
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeid, 0));
		
		DataObject dob =  DataAccessUtil.getInstance().get(sql);
		Map map = new HashMap();
		if(dob.containsTable("ChangeDetails")){
			Row row = dob.getRow("ChangeDetails");
			map.put("TITLE", row.get("TITLE"));
			map.put("PRIORITYID", (Long)row.get("PRIORITYID"));
			map.put("SCHEDULEDENDTIME", (Long)row.get("SCHEDULEDENDTIME"));
			map.put("WFSTAGEID", (Long)row.get("WFSTAGEID"));
			map.put("TECHNICIANID", (Long)row.get("TECHNICIANID"));
			
			
			if(dob.containsTable("ChangeToDescription")){
				Row row1 = dob.getRow("ChangeToDescription");
				map.put("FULL_DESCRIPTION", row1.get("FULL_DESCRIPTION"));
			}
		}
		return map;
	}
	/**
	 * Returns the IDs of the changes that pass the site and group restriction criteria. The list
	 * is empty when none match.
	 */
	public List<Long> getAllChangeID(Long userId) throws Exception
	{
		logger.log(Level.FINE,"In getallchangeId for the user "+userId);		   
		List<Long> changeID = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));		   
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));		  		   
	  	Criteria siteCrit;
		try {
			siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
			sql.setCriteria(siteCrit);			   
			DataObject dataObject = DataAccess.get(sql);			   
			if(!dataObject.isEmpty())
			{				
				Iterator changesItr = dataObject.getRows("ChangeDetails");
				while(changesItr.hasNext())
				{
					Row changeRow = (Row)changesItr.next();
					Long chngeId = (Long)changeRow.get("CHANGEID");
					changeID.add(chngeId); 
				}						  
			}  
		}catch (Exception e) {
			logger.log(Level.FINE,"Exception while processing getallchangeId "+e);
			throw e;
		}
			return changeID;
	}   
	
		
	/**
	 * Returns display values for one change, or an empty map when the ID is not found. STAGE and
	 * STATUS come from the workflow stage and status columns.
	 */
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
		sql.addJoin(new Join("ChangeDetails", "StageDefinition",new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
	
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeid, 0));
		
		DataObject dob =  DataAccessUtil.getInstance().get(sql);

		HashMap map = new HashMap();
		if(dob.containsTable("ChangeDetails")){
			Row row = dob.getRow("ChangeDetails");
			map.put("CHANGEID", row.get("CHANGEID"));
			map.put("TITLE", row.get("TITLE"));
			map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long)row.get("WFSTAGEID"),true));
			map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)row.get("WFSTATUSID"),true));
			
			map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long)row.get("PRIORITYID")));
			map.put("TECHNICIAN", SDUtil.getTechName((Long)row.get("TECHNICIANID"),"sdp.common.na"));
			// The raw technician ID is kept next to the display name in TECHNICIAN.
			map.put("OWNERID", row.get("TECHNICIANID"));

		}
		
		return map;
	}
      /**
       * Maps the ChangeManager, ChangeOwner and ChangeRequester roles to the keys CHANGEMANAGER,
       * TECHNICIAN and INITIATOR. Other roles are ignored. On an error, whatever was collected so
       * far is returned, possibly an empty map.
       */
      public Map getCMCOCRDisplayNames() throws Exception
    {
        HashMap CMCOCRMap = new HashMap();
        try
        {        	
        	DataObject roleDO = getChangeRolesDO();           
        	if(roleDO != null)
        	{ 		
        		logger.log(Level.FINE,"Role's Dataobject"+roleDO);
        		Iterator roleIter = roleDO.getRows("ChangeRoles");
        		while(roleIter.hasNext())
        		{
        			Row roleRow = (Row)roleIter.next();
        			String roleName = (String) roleRow.get("NAME");
        			
        			if(roleName.equals("ChangeManager"))
        			{
        				CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
        			}else if(roleName.equals("ChangeOwner"))
        			{
        				CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
        			}else if(roleName.equals("ChangeRequester"))
        			{
        				CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
        			}
        		}
        		
        		logger.log(Level.FINE,"Role's DisplayNames"+CMCOCRMap);
        	}
        }catch (Exception e) {
        	e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while fetching display names for cm,co,cr");
		}
        return CMCOCRMap;
    }
      
}
