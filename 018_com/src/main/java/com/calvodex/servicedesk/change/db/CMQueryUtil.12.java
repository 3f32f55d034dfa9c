package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private ResourcesUtil rUtil = null;
	/**
	 * This is shared by every instance and must be assigned before the query methods that use it
	 * are called.
	 */
	public static DataAccessUtil dataAccess = null;
	private static AttachmentUtil attachUtil = null;



	/**
	 * Each key must be a Long old stage ID and each value a "stageId,statusId" string, or "-1" to
	 * skip that stage. For example, "12,34" moves changes on old stage 12 to new stage 12 and
	 * status 34. A value without a comma fails at the split.
	 */
	public void saveMigrateStatus(LinkedHashMap newStatusMap) throws Exception
	{
		logger.log(Level.INFO,"savemigratestatus() map::"+newStatusMap);
		try
		{
			Long oldStatusId = null;
			String newStatusVal="",newStageId="",newStatusId="";
			Set stSet = newStatusMap.keySet();
			Iterator stItr = stSet.iterator();
			DataObject stDO = null;
			DataObject dummyDO = rUtil.getPersistenceRemote().constructDataObject();

			while(stItr.hasNext())
			{
				oldStatusId = (Long)stItr.next();
				newStatusVal = newStatusMap.get(oldStatusId).toString();
				if(newStatusVal != null && !newStatusVal.equals("-1"))
				{
					newStageId = newStatusVal.split(",")[0];
					newStatusId = newStatusVal.split(",")[1];
					Long newStageIdL = new Long(newStageId);
					Long newStatusIdL = new Long(newStatusId);

					// Changes are matched on the old STAGEID column, not on any status column,
					// because the map keys are old stage IDs.
					Criteria stCri = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"), oldStatusId, 0);
					stDO = DataAccess.get("ChangeDetails", stCri);
					Iterator itr = stDO.getRows("ChangeDetails");
					while(itr.hasNext())
					{
						Row stRow = (Row)itr.next();
						stRow.set("WFSTAGEID", newStageIdL);
						stRow.set("WFSTATUSID", newStatusIdL);
						stDO.updateRow(stRow);
					}
					rUtil.getPersistenceRemote().update(stDO);
					logger.log(Level.FINER,"savemigratestatus() do::"+stDO);
					Row dummyRow = new Row("ChangeMigration_Dummy");
					dummyRow.set("OLDSTAGEID", oldStatusId);
					dummyRow.set("NEWSTAGEID", newStageIdL);
					dummyRow.set("NEWSTATUSID", newStatusIdL);
					dummyDO.addRow(dummyRow);
				}
			}
			// Mapping rows are saved only after every stage's changes have been updated. If one
			// update throws, no mapping rows are written at all. isChgStatusMigNotDone reports the
			// migration as done only once these rows exist.
			rUtil.getPersistenceRemote().update(dummyDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public JSONObject getChangeMigDummyInfo() throws Exception
	{
		DataObject dObj = DataAccess.get("ChangeMigration_Dummy", (Criteria) null);
		Iterator itr = dObj.getRows("ChangeMigration_Dummy");
		JSONObject jObj = new JSONObject();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			logger.log(Level.FINER,"getchangemigdummyinfo row::"+row);
			Long oldStageId = (Long)row.get("OLDSTAGEID");
			Long newStageId = (Long)row.get("NEWSTAGEID");
			Long newStatusId = (Long)row.get("NEWSTATUSID");
			String newStageName = ChangeAdminUtil.getInstance().getStageDisplayName(newStageId, true);
			String newStatusName = ChangeAdminUtil.getInstance().getStatusDisplayName(newStatusId, true);

			JSONArray jArr = new JSONArray();
			jArr.put(newStageName);
			jArr.put(newStatusName);
			logger.log(Level.FINER,"getchangemigdummyinfo jsonarray::"+jArr);
			// Each old stage ID string maps to [new stage name, new status name]. A repeated old
			// ID keeps only the last row read.
			jObj.put(oldStageId.toString(), jArr);
		}
		return jObj;
	}

	public boolean isChgStatusMigNotDone() throws Exception
	{
		boolean isMigNotDone=true;
		List tableNames = new ArrayList();
		tableNames.add("ChangeMigration_Dummy");
		// The result is cached under "CHANGESTATUSMIGRATION" together with the table list. While
		// that entry exists, later calls skip the query.
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("CHANGESTATUSMIGRATION",tableNames, true);
		if(dObj == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeMigration_Dummy"));
			Column primaryCol = Column.getColumn("ChangeMigration_Dummy", "ID");
			// Only the ID column is fetched, since just the emptiness of the table matters.
			sql.addSelectColumn(primaryCol);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("CHANGESTATUSMIGRATION",dObj,tableNames);
		}
		// Any row in the mapping table means the migration has run, so the method returns false.
		if(!dObj.isEmpty())
		{
			isMigNotDone = false;
		}
		logger.log(Level.INFO,"isChgStatusMigNotDone():: Is Change Old Status-New Stage Status migration done? : "+isMigNotDone);

		return isMigNotDone;
	}

	public String getWFName(Long wfId) throws Exception
	{
		logger.log(Level.FINER,"getwfname() wfid::"+wfId);
		SelectQueryImpl sq = getWorkflowSQL();
		sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, 0));
		DataObject dObj = dataAccess.get(sq);
		// The workflow is assumed to exist. With no match, reading NAME fails.
		Row row = dObj.getRow("ChangeWF_Definition");
		logger.log(Level.FINER,"getwfname() row:::"+row);
		return (row.get("NAME")).toString();
	}

	public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"getactionstatusforstage() stageid::"+stageid+ " canappr::"+canAppr+" canedit::"+canEdit);
			String[] statusArray = {"Accepted", "Approved", "Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
			HashMap map = new LinkedHashMap();
			HashMap innerMap = new LinkedHashMap();

			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, 0);
			// Approve-only callers and edit-only callers get opposite name filters on statusArray.
			// When both flags are equal, there is no name filter and every non-deleted status of
			// the stage is returned.
			if(canAppr && !canEdit)
			{
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8));
			}
			else if(!canAppr && canEdit)
			{
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 9));
			}
			cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));

			SelectQueryImpl sql = getStatusSQL();
			sql.setCriteria(cri);

			DataObject obj = dataAccess.get(sql);
			Iterator itr = obj.getRows("Change_StatusDefinition");

			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long id = (Long) row.get("WFSTATUSID");
				if(map.get(id) == null)
				{
					innerMap = new HashMap();
				}
				String actionname = (String) row.get("ACTIONNAME");
				// A blank action name falls back to the status display name.
				if(actionname == null || (actionname.trim()).equals(""))
				{
					actionname = (String) row.get("STATUSDISPLAYNAME");
				}
				String name = (String) row.get("STATUSNAME");
				innerMap.put("actionname", actionname);

				List arr = Arrays.asList(statusArray);
				// The operation comes from statusArray, which is wider than getApproveStatusArray.
				// Rejected, Back Out, Failed and Canceled also count as "approve" here.
				if(arr.contains(name))
				{
					innerMap.put("operation", "approve");
				}
				else
				{
					innerMap.put("operation", "edit");
				}
				map.put(id, innerMap);
			}
			logger.log(Level.FINER," Action status for stage value: "+ map);
			return map;
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception getting all stageid with name: " , e.getMessage());
		}
		return null;
	}

	public JSONObject getTemplateWFModel(String tId, String wId)
	{
		logger.log(Level.FINER,"gettemplatewfmodel() tid::"+tId+" wid::"+wId);

		JSONObject genAndEmerg = new JSONObject();
		try
		{
			//Emergency Templates
			JSONObject eTpltWFJson = new JSONObject();
			ArrayList eAllTplts=new ArrayList();
			ReadOnlyMap<Long,String> emTplts = getActiveEmergencyTemplates(null);

			boolean givenEmTpltPresent = false;
			Iterator<Long> itr=emTplts.keySet().iterator();
			while(itr.hasNext()) {
				JSONObject eTpltJson = new JSONObject();
				Long tpltIdL=itr.next();
				String tpltId=tpltIdL.toString();
				String tpltName=emTplts.get(tpltIdL);
				if( tId!=null && tId.equals(tpltId) ) {
					givenEmTpltPresent=true;
				}
				ArrayList aTplt=new ArrayList();
				aTplt.add(tpltId);
				aTplt.add(tpltName);
				eTpltJson.put("ANENTRY", aTplt);
				eAllTplts.add(eTpltJson);
			}
			// An emergency template that is given but not active is still listed, so the current
			// selection can be shown. This only happens when it really is an emergency template.
			if( givenEmTpltPresent==false && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId) ) {
				ArrayList aTplt=new ArrayList();
				JSONObject eTpltJson = new JSONObject();
				aTplt.add(tId);
				aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
				eTpltJson.put("ANENTRY", aTplt);
				eAllTplts.add(eTpltJson);
			}
			eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);

			ArrayList eAllWFs=new ArrayList();
			ReadOnlyMap<Long,String> emWFs = getActiveEmergencyWorkflows(null);

			Iterator<Long> itr1=emWFs.keySet().iterator();
			boolean givenEmWfPresent = false;

			while(itr1.hasNext()) {
				JSONObject eWFJson = new JSONObject();
				Long WFIdL=itr1.next();
				String WFId=WFIdL.toString();
				String WFName=(String)emWFs.get(WFIdL);
				if( wId!=null && wId.equals(WFId) ) {
					givenEmWfPresent=true;
				}
				ArrayList aWF=new ArrayList();
				aWF.add(WFId);
				aWF.add(WFName);
				eWFJson.put("ANENTRY", aWF);
				eAllWFs.add(eWFJson);
			}

			// wId must parse as a Long when it is not null.
			if( givenEmWfPresent==false && wId != null && ChangeAdminUtil.getInstance().isEmergencyWorkflow(new Long(wId)) ) {
				ArrayList aWF=new ArrayList();
				JSONObject eWFJson = new JSONObject();
				aWF.add(wId);
				aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
				eWFJson.put("ANENTRY", aWF);
				eAllWFs.add(eWFJson);
			}
			eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);

			genAndEmerg.put("EMERGENCY", eTpltWFJson);

			//General Templates
			JSONObject gTpltWFJson = new JSONObject();
			ArrayList gAllTplts=new ArrayList();
			ReadOnlyMap<Long,String> tpltMap = getActiveTemplates(null);

			Iterator itr2=tpltMap.entrySet().iterator();
			boolean givenTpltPresent = false;

			while(itr2.hasNext()) {
				Map.Entry<Long,String> tpltPair = (Map.Entry)itr2.next();
				JSONObject gTpltJson = new JSONObject();
				Long tpltId1=tpltPair.getKey();
				String tpltName1=tpltPair.getValue();
				if( tId!=null && tId.equals(tpltId1.toString()) ) {
					givenTpltPresent=true;
				}
				ArrayList aTplt1=new ArrayList();
				// General entries carry IDs as Long, while emergency entries carry them as String.
				aTplt1.add(tpltId1);
				aTplt1.add(tpltName1);
				gTpltJson.put("ANENTRY", aTplt1);
				gAllTplts.add(gTpltJson);
			}
			// For the general list, a given template that is not active is appended without a type
			// check. tId must parse as a Long.
			if(givenTpltPresent==false && tId != null) {
				ArrayList aTplt1=new ArrayList();
				JSONObject gTpltJson = new JSONObject();
				aTplt1.add(tId);
				aTplt1.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
				gTpltJson.put("ANENTRY", aTplt1);
				gAllTplts.add(gTpltJson);
			}
			gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);

			ArrayList gAllWFs=new ArrayList();
			ReadOnlyMap<Long,String> wfMap = getActiveWorkflows(null);

			Iterator itr3=wfMap.entrySet().iterator();
			boolean givenWfPresent = false;

			while(itr3.hasNext()) {
				Map.Entry<Long,String> wfPair = (Map.Entry)itr3.next();
				JSONObject gWFJson = new JSONObject();
				Long WFId=wfPair.getKey();
				String WFName=wfPair.getValue();
				if( wId!=null && wId.equals(WFId.toString()) ) {
					givenWfPresent=true;
				}
				ArrayList aWF=new ArrayList();
				aWF.add(WFId);
				aWF.add(WFName);
				gWFJson.put("ANENTRY", aWF);
				gAllWFs.add(gWFJson);
			}

			if( givenWfPresent==false && wId != null ) {
				ArrayList aWF=new ArrayList();
				JSONObject gWFJson = new JSONObject();
				aWF.add(wId);
				aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
				gWFJson.put("ANENTRY", aWF);
				gAllWFs.add(gWFJson);
			}
			gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);

			genAndEmerg.put("GENERAL", gTpltWFJson);

		}
		catch(Exception e){
			logger.log(Level.SEVERE," Exception while getting All Templates and WFs model"+ e.getMessage());
			return genAndEmerg;
		}
		logger.log(Level.FINER,"gettemplatewfmodel() model::"+genAndEmerg);
		return genAndEmerg;
	}

	public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception
	{
		logger.log(Level.FINER,"getchangecountfortech() techid::"+techId+ " starttime::"+startTime+" endtime::"+endTime);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), 4);
		Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), 6);

		Criteria timeCrit = startCrit.and(endCrit);
		// The time window is combined with the changes tied to this technician in any role.
		Criteria roleCrit = getChangeIdsAssociatedWithUser(null, null, techId);
		sql.setCriteria(timeCrit.and(roleCrit));

		DataObject daob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = daob.getRows("ChangeDetails");

		HashMap techCounts = new HashMap();

		while(iter.hasNext())
		{
			Row woRow = (Row)iter.next();
			Long dueByTime  = (Long)woRow.get("SCHEDULEDENDTIME");
			if(dueByTime != null)
			{
				Date dueDate = new Date(dueByTime.longValue());
				// grouped by day of the month
				Object key = dueDate.getDate();
				ArrayList list = (ArrayList)techCounts.get(key);
				if(list == null)
				{
					list = new ArrayList();
				}
				HashMap values = new HashMap();
				values.put("ITEMID",woRow.get("CHANGEID"));
				values.put("TITLE",woRow.get("TITLE"));
				values.put("DESCRIPTION",woRow.get("DESCRIPTION"));
				values.put("STATUSID",woRow.get("WFSTATUSID"));
				values.put("STAGEID",woRow.get("WFSTAGEID"));
				values.put("PRIORITYID",woRow.get("PRIORITYID"));
				list.add(values);
				techCounts.put(key, list);
			}
		}
		logger.log(Level.FINER,"getchangecountfortech() map::"+techCounts);
		return techCounts;
	}

	public DataObject getChangeResolutionDetails(Long changeid) throws Exception
	{
		logger.log(Level.FINER,"getchangeresolutiondetails() chagneid::"+changeid);
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeResolution"));
			sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
			Criteria crit =new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), new Long(changeid.longValue()), 0);
			sql.setCriteria(crit);
			DataObject resDO = DataAccessUtil.getInstance().get(sql);

			SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
			attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
			Criteria attCrit1 =new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeid.longValue()), 0);
			attSql.setCriteria(attCrit1);

			DataObject attDO = dataAccess.get(attSql);
			// The result holds the resolution rows, the change-attachment link rows and, when
			// present, the attachment detail rows.
			resDO.merge(attDO);
			java.util.ArrayList<Long> attachmentIds = new java.util.ArrayList<Long>();

			Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");

			while(attchIds.hasNext()) {
				Row data = attchIds.next();
				attachmentIds.add((Long) data.get("ATTACHMENTID"));
			}

			// This is called even when the change has no attachments, and a null result is
			// skipped.
			DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);
			if(sdeskDO != null) {
				resDO.merge(sdeskDO);
			}
			logger.log(Level.FINER,"getchangeresolutiondetails() do::"+resDO);
			return resDO;

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"savenewstatusforoldstatus() newstageid::"+newStageId+" newstatusname::"+newStatusName);
			Long newStageIdL = new Long(newStageId);
			DataObject statusDO = rUtil.getPersistenceRemote().constructDataObject();
			Row stRow = new Row("Change_StatusDefinition");

			stRow.set("STATUSNAME", newStatusName);
			stRow.set("STATUSDISPLAYNAME", newStatusName);
			stRow.set("DESCRIPTION", "Status added to migrate old stage");
			stRow.set("WFSTAGEID", newStageIdL);
			statusDO.addRow(stRow);
			// The added DataObject comes back with the generated WFSTATUSID. Its string form is
			// used as the status half of the "stageId,statusId" values given to saveMigrateStatus.
			statusDO = rUtil.getPersistenceRemote().add(statusDO);

			Long newStId = (Long)statusDO.getRow("Change_StatusDefinition").get("WFSTATUSID");
			logger.log(Level.FINER,"savenewstatusforoldstatus() id::"+newStId);
			return newStId.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public Boolean isMigrateStatusEnabled() throws Exception
	{
		DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MigrateChangeStatus",0);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"ISENABLED",0);
		c1 = c1.and(c2);
		String confVal = (String)globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);
		logger.log(Level.FINER,"ismigrationstatusenabled() confVal::"+confVal);
		// Only a value of "true", ignoring case, enables migration. A missing entry means
		// disabled.
		if(confVal != null && confVal.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public ArrayList<String> getApproveStatusArray() {

		ArrayList appStatusArray = new ArrayList();
		appStatusArray.add("Accepted");
		appStatusArray.add("Approved");
		appStatusArray.add("Implementation - Completed");
		appStatusArray.add("Review - Successful");
		appStatusArray.add("Completed");
		return appStatusArray;

	}

	public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {

		try {
			logger.log(Level.FINE, "getlatestapprovaldecisionDO() changeid::"+changeId+", current stage id :: "+currentStageId);

			// This relies on the iteration order of the stage definitions. Stages are collected up
			// to and including the current one. If currentStageId is not found, every stage is
			// included.
			ReadOnlyMap allStage = getAllStageDefinition();
			Iterator stageItr = allStage.keySet().iterator();
			ArrayList stagesUptoCurrentStage = new ArrayList();
			Long stageId;
			while(stageItr.hasNext()) {
				stageId = (Long) stageItr.next();
				stagesUptoCurrentStage.add(stageId);
				if(stageId.equals(currentStageId)) {
					break;
				}
			}

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
			sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"),changeId,0);
			cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"),stagesUptoCurrentStage.toArray(),8));

			sql.setCriteria(cri);

			List sortlist = new ArrayList();
    		// With ascending set to false, the newest comment comes first.
    		SortColumn sc= new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),false);
    		sortlist.add(sc);
    		sql.addSortColumns(sortlist);

			DataObject dataObject = dataAccess.get(sql);
			logger.log(Level.FINE, "getlatestapprovaldecisionDO() dataobject::"+dataObject);
			return dataObject;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
