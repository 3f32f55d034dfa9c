package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data-access helpers for change stages, statuses, downtime entries, workflow attachments and
 * admin list values (workflows, roles, stages, risks).
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName()); 
	private ResourcesUtil rUtil = null;

	private ProblemAndChangeUtil pcUtil = null;

	public static ServiceDeskUtil serviceDeskUtil = null;
	
	/**
	 * Maps a stage internal name to its order as a Long. Stages are compared by this order, not by
	 * their position in the stage definition map.
	 */
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();

	
	/**
	 * Returns, per stage id at or before the current stage's order, a map with "visited" and
	 * "latestDecision". It also holds stage, status, commenter, time and comments when the
	 * decision is "approve" or "reject". Stages come in the stage definition map's key order, and
	 * the skip check depends on that order.
	 */
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {

		logger.log(Level.FINE,"getlatestapprovaldecisionMAP() changeid::"+changeId);

		Long changeIdL = new Long(changeId);
		LinkedHashMap latestDecMap = new LinkedHashMap();

		ReadOnlyMap sgMap = getAllStageDefinition();

		ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();

		ArrayList sgList = new ArrayList();

		sgList.addAll(sgMap.keySet());

		ArrayList apprStArray = new ArrayList();
		ArrayList rejStArray = new ArrayList();

		for (int i = 0; i < sgList.size(); i++) {
			// Approved and rejected ids from every stage go into two flat lists, so a status id
			// matches whichever stage's comment carries it.
			HashMap stMap = (HashMap)getApprovedRejectedId().get(sgList.get(i));
			apprStArray.add((Long)stMap.get("approvedId"));
			rejStArray.add((Long)stMap.get("rejectedId"));
		}
		
		ChangeAdminUtil.getInstance().getStageId("Close");

		ReadOnlyMap stageInternalNameMap = getAllStageIDWithName();

		DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);

		Row changeRow = changeDO.getRow("ChangeDetails");

		Long currentStageId = (Long) changeRow.get("WFSTAGEID"); 

		Long currentStageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));
		
 		DataObject dataObject = getLatestApprovalDecisionDO(changeIdL, currentStageId);

		Long prevStageCommentedTime = 0l;
		
		for (int i = 0; i < sgList.size(); i++) {
			
			Long stageOrderId = (Long) STAGEVSORDER.get((String)stageInternalNameMap.get((Long)sgList.get(i)));
			
			// A stage whose internal name has no STAGEVSORDER entry gives a null order here, and
			// unboxing it throws.
			if(stageOrderId <= currentStageOrderId){

				HashMap<String, String> detailsMap = new HashMap<String, String>();

				Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),sgList.get(i),0);

				Row row = dataObject.getRow("ChangeStatusComments",sgCri);

				logger.log(Level.FINE,"getlatestapprovaldecisionMAP() row::"+row);

				String latestDecision = null;
				String wasStageVisited = "false";

				// Defaults: the current stage is "inProgress" and earlier stages are "skip". Only
				// a comment row that is not older than the last accepted one can replace these.
				if(currentStageId.equals((Long)sgList.get(i))) {
					latestDecision = "inProgress";
				}
				else {
					latestDecision = "skip";	
				}

				if(row != null){

					wasStageVisited = "true";

					Long statusId =(Long) row.get("WFSTATUSID");

					Long stageId = (Long)row.get("WFSTAGEID");
					
					Long commentedTime = (Long)row.get("COMMENTEDON");
					
					// a comment older than the previous stage's one means this stage was skipped
					if(commentedTime < prevStageCommentedTime){
						logger.log(Level.FINE,"Stage id : "+sgList.get(i)+" is considered as skipped. commentedTime : "+commentedTime+" . previousStageCommentedTime : "+prevStageCommentedTime);
					}
					else{
						// Example: the previous stage was commented at 1000. A comment here at 900
						// leaves the default decision, while one at 1200 is checked against the
						// approve and reject lists.
						if (apprStArray.contains(statusId)) {
							latestDecision = "approve";
						}
						else if (rejStArray.contains(statusId)) {
							latestDecision = "reject";
						}
						// The threshold moves on even when the status is neither approved nor
						// rejected.
						prevStageCommentedTime = commentedTime;
					}

					if(!(latestDecision.equals("skip")) && !(latestDecision.equals("inProgress"))){
						detailsMap.put("stageName", sgMap.get(stageId).toString());
						detailsMap.put("statusName", statusmap.get(statusId).toString());
						detailsMap.put("commentedBy", ServiceDeskUtil.getInstance().getUserName((Long) row.get("COMMENTEDBY")));
						detailsMap.put("commentedOn", ChangeManagementUtil.getInstance().getTimeAsString(serviceDeskUtil.getUserId(), (Long)row.get("COMMENTEDON")));
						detailsMap.put("comments", (String) row.get("COMMENTS"));

					}
				}

				// "visited" is "true" whenever a comment row exists, even if the stage was treated
				// as skipped.
				detailsMap.put("visited", wasStageVisited);
				detailsMap.put("latestDecision", latestDecision);
				latestDecMap.put(sgList.get(i), detailsMap);
			}
		}
		logger.log(Level.FINE,"getlatestapprovaldecistion() decision::"+latestDecMap);
		return latestDecMap;
	}

	/**
	 * Finds the prominent status among the four listed rejection-type names in this stage's status
	 * set. Any failure is printed and gives null, including when no row matches and the null row
	 * is read, so callers must allow a null id.
	 */
	public Long getRejectedStatusId(Long stageId) throws Exception{
		try {
			logger.log(Level.FINER,"getrejectedstatusid() stageid::"+stageId);
			String[] statusArray = { "Rejected", "Implementation - Back Out", "Review - Failed", "Canceled" }; 
			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray,8);
			cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));

			logger.log(Level.FINER,"criteria for rejected statusid:::",cri);

			DataObject dobj = this.getStatusDOForStage(stageId);

			// Only the first matching row is used when several qualify.
			Row row = dobj.getRow("Change_StatusDefinition",cri);

			Long statusId = (Long)row.get("WFSTATUSID");

			logger.log(Level.FINER,"rejected statusid:::" ,statusId);

			return statusId;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds stage id -> {"approvedId", "rejectedId"}, and either value may be null.
	 */
	public HashMap getApprovedRejectedId() throws Exception {

		HashMap innerMap = new HashMap();
		HashMap outerMap = new HashMap();

		ReadOnlyMap stageMap = getAllStageDefinition();

		Iterator stageItr = stageMap.entrySet().iterator();

		while (stageItr.hasNext()) {
			Map.Entry me = (Map.Entry) stageItr.next();
			Long stageVal = (Long)me.getKey();

			// Stage keys are distinct, so every stage gets a fresh inner map. Reusing one map
			// would make all stages share the last stage's ids.
			if (outerMap.get((Object)stageVal) == null) {
				innerMap = new HashMap();
			}
			Long approvedId = getApprovedStatusId(stageVal);
			Long rejectedId = getRejectedStatusId(stageVal);
			innerMap.put("approvedId", approvedId);
			innerMap.put("rejectedId", rejectedId);
			outerMap.put((Object)stageVal,(Object) innerMap);
		}
		logger.log(Level.FINER,"getapprovedrejectedid() map::"+outerMap);
		return outerMap;
	}

	/**
	 * Sets one downtime column, named by field, to modifiedDate. History is written only when the
	 * value actually changes.
	 */
	public void saveDTSpotEdit(Long changeId,Long dtId, Long modifiedDate, String field) throws Exception {

		logger.log(Level.FINER,"savedtspotedit() changeid::"+changeId+ " dtId::"+dtId+" modifiedDate::"+modifiedDate+" field::"+field);

		try {
			Criteria dtCri = new Criteria(Column.getColumn("Change_DownTimeDetails","DTID"),dtId,0);

			DataObject dtDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);

			Long prevVal = null;
			String desc = null;

			// With no downtime rows, prevVal stays null and the comparison below throws. The catch
			// prints it and nothing is saved.
			if(!dtDO.isEmpty()) {
				Row dtRow = dtDO.getRow("Change_DownTimeDetails",dtCri);
				prevVal = (Long)dtRow.get(field);
				desc = (String)dtRow.get("DESCRIPTION");
				dtRow.set(field, modifiedDate);
				dtDO.updateRow(dtRow);
			}

			if(prevVal.compareTo(modifiedDate) != 0) {
				Row historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
				historyRow.set("DESCRIPTION", desc);

				dtDO.addRow(historyRow);
				// The diff row is tied to the history row through its HISTORYID. The field is
				// recorded as "DT_" plus the column name.
				dtDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_"+field, prevVal.toString(), modifiedDate.toString(), "Change"));
			}
			logger.log(Level.FINER,"savedtspotedit() do::"+dtDO);
			DataAccess.update(dtDO);
			// Drops this thread's cached downtime data so later reads see what was just saved.
			ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Failures are printed and not passed on to the caller.
	 */
	public void deleteChangeWFAttchment(String attId) throws Exception {
		try {

			logger.log(Level.FINER,"deletechangewfattachment() attid::"+attId);
			
			Criteria crit = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"), attId, 2);

			rUtil.getPersistenceRemote().delete(crit);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one list value to the table named by "tablename" and returns its new id. Exceptions are
	 * printed and rethrown.
	 */
	public Long addCommonListValues(HashMap detailsMap) throws Exception {
		try {
			
			logger.log(Level.FINER,"addcommonlistvalues() detailsmap::"+detailsMap);

			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			String mode = (String) detailsMap.get("mode");
			Long id = null;
			String usertype = (String)detailsMap.get("usertype");
			String module = (String)detailsMap.get("module");
			Boolean isEmergency = false;
			Boolean isDefault = false;
			String tableName = (String)detailsMap.get("tablename");

			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			DataObject dobj = null;

			Row row = new Row(tableName);
			row.set("NAME", name);
			row.set("DESCRIPTION", description);
			
			if(module != null && (module).equals("changeworkflow")){
				
				isEmergency = (Boolean)detailsMap.get("isemergency");
				isDefault = (Boolean)detailsMap.get("isdefault");
				
				row.set("ISEMERGENCY",isEmergency);
				
				// A null "isdefault" fails on unboxing here. Only the first existing default row
				// is cleared.
				if(isDefault){						
					
					Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, 0);
					dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
					
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1 != null){
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					
					row.set("ISDEFAULT", isDefault);
				}
			}

			if(module != null && (module.equals("changeroles") || module.equals("changestage"))){

				row.set("DISPLAYNAME", name);

				if(module.equals("changeroles")){
					row.set("USERTYPE", usertype);	
				}
			}

			newDO.addRow(row);

			logger.log(Level.FINER,"addcommonlistvalues() newdo::"+newDO);

			// The new row is stored before the old default is cleared, so both are briefly marked
			// default.
			rUtil.add(newDO);

			if(dobj != null){
				rUtil.update(dobj);
			}

			// The key column depends on module, and it is read only after the row has been added.
			if(module.equals("changestage")){
				id =(Long) row.get("WFSTAGEID");
			}else if(module.equals("risk")){
				id =(Long) row.get("RISKID");
			}
			else{
				id =(Long) row.get("ID");
			}

			if(module != null && module.equals("changeroles")){
				String viewid = (String)detailsMap.get("view_id");
				String editid = (String)detailsMap.get("edit_id");
				String approveid = (String)detailsMap.get("approve_id");

				DataObject rvsstageDO = rUtil.getPersistenceRemote().constructDataObject();
				Map map = getAllStageDefinition();
				Iterator itr = map.entrySet().iterator();
				while(itr.hasNext()){
					// The new role gets one row per stage, with each permission explicitly true or
					// false.
					Row rvsstageRow = new Row("ChangeRolesVsStages");
					Map.Entry me = (Map.Entry) itr.next();
					Long stageid =(Long) me.getKey();
					String stageStr = me.getKey().toString();

					rvsstageRow.set("ROLEID", id);
					rvsstageRow.set("STAGEID", stageid);
					// A permission is granted when the stage id's text occurs anywhere in the
					// matching id string.
					if(editid.indexOf(stageStr) !=-1){
						rvsstageRow.set("EDITPERMISSION", true);
					}else{
						rvsstageRow.set("EDITPERMISSION", false);
					}

					if(viewid.indexOf(stageStr) !=-1){
						rvsstageRow.set("VIEWPERMISSION", true);	
					}else{
						rvsstageRow.set("VIEWPERMISSION", false);	
					}
					if(approveid.indexOf(stageStr) !=-1){
						rvsstageRow.set("APPROVEPERMISSION", true);
					}else{
						rvsstageRow.set("APPROVEPERMISSION", false);
					}
					
					rvsstageDO.addRow(rvsstageRow);
				}
				logger.log(Level.FINER,"addcommonlistvalues() rvsstagedo::"+rvsstageDO);

				rUtil.add(rvsstageDO);
			}
			
			if(module != null && module.equals("changeworkflow")){
			
				this.updateActionsTable(id);

				if(detailsMap.get("attname") != null){
					String attName = (String)detailsMap.get("attname");
					String attPath = (String)detailsMap.get("attpath");
					String attSize = (String)detailsMap.get("attsize");
					Long userId = HdServiceDeskUtil.getInstance().getUserId();

					AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, new Long(id), System.currentTimeMillis(), null);
				}
			}

			return id;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Updates the row whose key column ("columnname") equals "id". It returns "internalname" and
	 * "isprominent". Exceptions are printed and rethrown.
	 */
	public HashMap editCommonListValues(HashMap detailsMap) throws Exception {
		try {

			logger.log(Level.FINER,"editcommonlistvalues() detailsmap::"+detailsMap);

			String tableName = (String)detailsMap.get("tablename");
			Long id =new Long((String)detailsMap.get("id"));

			String columnname = (String)detailsMap.get("columnname");
			String module =  (String)detailsMap.get("module");
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");

			Boolean isdeleted = (Boolean)detailsMap.get("isdeleted");

			DataObject dobj = null;

			Criteria newcr = new Criteria(Column.getColumn(tableName, columnname), id, 0);
			DataObject newDO = DataAccessUtil.getInstance().get(tableName,newcr);

			Row row = newDO.getRow(tableName, newcr);

			String existDispName = null;

			if(tableName.equalsIgnoreCase("CHANGEROLES")){
				existDispName =(String) row.get("DISPLAYNAME");
			}

			String internalName = "";

			Boolean isprominent = false;

			if(row != null){

				// Roles and stages keep NAME as their internal name and change only DISPLAYNAME;
				// other modules rename NAME itself.
				if(module != null && (module.equals("changeroles") || module.equals("changestage"))){
					row.set("DISPLAYNAME", name);

					internalName = row.get("NAME").toString();
				}else{
					row.set("NAME", name);
				}

				row.set("DESCRIPTION", description);
				row.set("ISDELETED", isdeleted);

				if(module != null && module.equals("changeworkflow")){
					
					Boolean isEmergency = (Boolean)detailsMap.get("isemergency");
					Boolean isDefault = (Boolean)detailsMap.get("isdefault");

					row.set("ISEMERGENCY",isEmergency);
					
					if(isDefault){
															
						// clear the default flag on every other record
						Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
						newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName,"ID"),id,1));
											
						dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
												
						Row row1 = dobj.getRow(tableName,newcr1);
						if(row1 != null){
							row1.set("ISDEFAULT", false);
							dobj.updateRow(row1);
						}
						
						logger.log(Level.FINER,"editcommonlistvalues() dobj::"+dobj);
						row.set("ISDEFAULT", isDefault);
					}

					if(detailsMap.get("attname") != null){
						String attName = (String)detailsMap.get("attname");
						String attSize = (String)detailsMap.get("attsize");
						Long userId = HdServiceDeskUtil.getInstance().getUserId();
						AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, id, System.currentTimeMillis(), null);
					}
				}
				// The ChangeOwner role's user type is never changed here.
				if(module != null && module.equals("changeroles") && !internalName.equals("ChangeOwner")){
					String usertype = (String)detailsMap.get("usertype");				
					row.set("USERTYPE", usertype);
				}

			}
			HashMap map = new HashMap();
			// internalname stays empty unless module is changeroles or changestage.
			map.put("internalname", internalName);
			map.put("isprominent", isprominent);

			newDO.updateRow(row);
			rUtil.update(newDO);

			if(dobj != null){
				rUtil.update(dobj);
			}
			if(module != null && module.equals("changeroles")){
				isprominent = Boolean.valueOf(row.get("ISPROMINENT").toString());

				String viewid = (String)detailsMap.get("view_id");
				String editid = (String)detailsMap.get("edit_id");
				String approveid = (String)detailsMap.get("approve_id");

				Criteria maincr = new Criteria(Column.getColumn("ChangeRolesVsStages","ROLEID"),id,0);
				Map stmap = getAllStageDefinition();
				Iterator itr = stmap.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry me = (Map.Entry) itr.next();
					String stageid = me.getKey().toString();

					Criteria crit = maincr.and(new Criteria(Column.getColumn("ChangeRolesVsStages","STAGEID"),stageid,0));
					DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRolesVsStages",crit);

					Row row1 = roleDO.getRow("ChangeRolesVsStages",maincr);
					// Only existing role-stage rows are updated. A stage with no row for this role
					// gets none here.
					if(row1 != null){
						
						if(editid.indexOf(stageid) !=-1){
							row1.set("EDITPERMISSION", true);
						}else{
							row1.set("EDITPERMISSION", false);
						}
						if(viewid.indexOf(stageid) !=-1){
							row1.set("VIEWPERMISSION", true);
						}else{
							row1.set("VIEWPERMISSION", false);
						}
						
						if(approveid.indexOf(stageid) !=-1){
							row1.set("APPROVEPERMISSION", true);
						}else{
							row1.set("APPROVEPERMISSION", false);
						}

						roleDO.updateRow(row1);
						rUtil.update(roleDO);
						logger.log(Level.FINER,"editcommonlistvalues() rolesdo::"+roleDO);

					}
				}
				String roleName = row.get("NAME").toString();

				// keep the report column display name in step with the renamed role
				if(!name.equals(existDispName) && (roleName.equals("ChangeManager") || roleName.equals("ChangeOwner") ||roleName.equals("ChangeRequester"))){
					Criteria rpCri = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),existDispName,0);
					if(roleName.equals("ChangeRequester")){
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changerequester",0));
					}
					else if (roleName.equals("ChangeOwner")) {
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changeowner",0));
					}
					else if(roleName.equals("ChangeManager")) {
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.admin.changemanager",0));
						// This AND applies to both alternatives above, so for ChangeManager only
						// FIRST_NAME columns match.
						rpCri = rpCri.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"FIRST_NAME",0));
					}

					DataObject reportObj = DataAccessUtil.getInstance().get("ReportColumnDetails",rpCri);

					if(!reportObj.isEmpty()){
						// Only the first matching report column is renamed.
						Row reportRow = reportObj.getRow("ReportColumnDetails");
						reportRow.set("DISPLAY_NAME",name);

						reportObj.updateRow(reportRow);
					}
					logger.log(Level.FINER,"editcommonlistvalues() reportobj::"+reportObj);

					rUtil.update(reportObj);
				}

			}
			return map;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
