package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	private static RelationalAPI relApi = null;
	

	public HashMap<Long,ArrayList> getGivenChangeRoles(Long changeId) throws Exception{
		logger.log(Level.FINER,"getgivenchangeroles() changeid::"+changeId);
		Connection con = null;
		HashMap<Long,ArrayList> idVsUsers = new HashMap<Long,ArrayList>();
		try {
						
			SelectQueryImpl sq = getChangeRoleUserMappingSQL();
			String[] col1 = {"USERID"};
			String[] col2 = {"USER_ID"};
			sq.addJoin(new Join("ChangeRoleUserMapping","AaaUser",col1,col2,1));
			sq.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},1));
			sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},1));
			sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
			Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId), 0);
			sq.setCriteria(crit);
			// Rows come sorted by ROLEID, but the result is a HashMap, so only the order of users
			// within each role reflects the query.
			SortColumn sortBy = new SortColumn(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), true);
			sq.addSortColumn(sortBy);
			
			con = relApi.getConnection();
			DataSet vals = relApi.executeQuery(sq,con);
			// Each role maps to a list of users. Each user is a three-element list of userId,
			// FIRST_NAME and EMAILID. An empty email is stored as null, so callers only need a
			// null check. A change with no mappings yields an empty map.
			while(vals.next()){
				Long roleId = (Long)vals.getValue("ROLEID");
				ArrayList<ArrayList> usersArr = null;
				usersArr = idVsUsers.get(roleId);
				if(usersArr == null){
					usersArr = new ArrayList<ArrayList>();
					idVsUsers.put(roleId,usersArr);
				}	
				Long userId = (Long)vals.getValue("USER_ID");
				String name = (String)vals.getValue("FIRST_NAME");
				String emailID = (String)vals.getValue("EMAILID");
				if("".equals(emailID))emailID=null;
				ArrayList user = new ArrayList(3);
				user.add(userId);
				user.add(name);
				user.add(emailID);				
				usersArr.add(user);
			}vals.close();
		} finally {
			if(con != null){
				con.close();
			}
		}
		logger.log(Level.FINER,"getgivenchangeroles() idvsusers::"+idVsUsers);
		return idVsUsers;
	}
	
		
	/**
	 * Both ids are parsed with new Long, so a null or non-numeric string throws
	 * NumberFormatException before any query runs.
	 */
	public DataObject checkUserAsChangeCAB(String userid,String changeid) throws Exception
	{
		logger.log(Level.FINER,"checkuseraschangecab() userid::"+userid+"changeid::"+changeid);
		Long useridL=new Long(userid);
		Long changeidL=new Long(changeid);
		SelectQueryImpl sql=getChangeCABSql();
		Criteria cri=new Criteria(Column.getColumn("ChangeToCAB","USERID"),useridL,0);
		cri=cri.and(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeidL,0));
		sql.setCriteria(cri);
		
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"checkuseraschangecab() do::"+dobj);
		return dobj;
	}
	
	public DataObject updateChangeClosureCode(Long changeId,Long closeId,String comments,Long userID,String authKey,String[] images,String mode,String path,String type)throws Exception{
		logger.log(Level.FINER,"updatechangeclosurecode() changeid::"+changeId+"closeid::"+closeId+"coments::"+comments+"uid::"+userID+"authkey::"+(authKey != null ? "****" : null)+"image::"+images+"mode::"+mode+"path::"+path+"type::"+type);
		DataObject changeClosureDO = getChangeToClosureCodeDO(changeId);
		Row clsRow = null;
		String action = "ADD";
		Long prevClsId = null;
		String prevClsComments = "None";
		// A null userID falls back to the current session user, and that user is recorded as both
		// CLOSED_BY and the history author.
		if(userID == null){
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		// Image URLs are rewritten before the empty-to-null normalisation, so text that ends up
		// empty after rewriting is stored as null.
		comments = ServiceDeskUtil.getInstance().updateImageURLInData(comments,changeId, images, mode, type, path, true, userID);
		comments = pcUtil.getModifiedDescription(comments);
		if((comments != null) && comments.equals("")){
			comments = null;
		}
		
		// With no existing closure row, a fresh DataObject and row are built and the action stays
		// ADD. Otherwise the existing row is updated in place, and its previous code and comments
		// are kept for the history diff.
		if((changeClosureDO == null) || (changeClosureDO != null && changeClosureDO.getRow("ChangeToClosureCode") == null)){
			changeClosureDO = rUtil.constructDataObject();
			clsRow = new Row("ChangeToClosureCode");
		}else{
			clsRow = changeClosureDO.getRow("ChangeToClosureCode");
			action = "UPDATE";
			if(clsRow.get("ID") != null){
				prevClsId = (Long) clsRow.get("ID");
				prevClsComments = (String) clsRow.get("COMMENTS");
			}
		}
		clsRow.set("COMMENTS",comments);
		clsRow.set("CLOSED_ON", new Long(System.currentTimeMillis()));
		clsRow.set("CLOSED_BY",userID);
		clsRow.set("ID", closeId);
		clsRow.set("CHANGEID", changeId);
		if(action.equals("ADD")){
			changeClosureDO.addRow(clsRow);
		}else{
			changeClosureDO.updateRow(clsRow);
		}

		// A history row is written with both code and comment diffs when there was no previous
		// close code or it differs from closeId. When the code is unchanged, the else branch
		// records only a comments diff, and only when the comments differ. For example, 5 -> 5
		// with comments "a" -> "b" gives a single "Close Comments" diff.
		if((prevClsId == null) || (prevClsId != null && (prevClsId != null && !prevClsId.equals(closeId)))){
			ReadOnlyMap<Long, String> clsDtls = getChange_AllClosureCodeDef();
			String prevClose = "None";
			if(action.equals("UPDATE"))
				prevClose = clsDtls.get(prevClsId);
			String close = clsDtls.get(closeId);
			
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), userID, action,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Code",prevClose,close,"Change"));
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Comments",prevClsComments,comments,"Change"));
			
		}else if(prevClsComments == null || (prevClsComments != null && !prevClsComments.equals(comments))){
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), userID, action,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Comments",prevClsComments,comments,"Change"));
		}
		logger.log(Level.FINER,"updatechangeclosurecode() do::"+changeClosureDO);
		return rUtil.update(changeClosureDO);			
	}
	

	public void updateChangeStageStatusHistory(Long changeid,Long userID, Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation)throws Exception{
		logger.log(Level.FINER,"updatechangestagestatushistory() changeid::"+changeid+" userid::"+userID+" prevStgId::"+prevStgId+" curStgId::"+curStgId+" prevStsId::"+prevStsId+" curStsId::"+curStsId+" operation::"+operation);
		// A null operation is recorded as UPDATE.
		if(operation == null){operation = "UPDATE";}
		
		// The history row is always added, even when neither stage nor status changed. In that
		// case no diff rows accompany it.
		DataObject historyDO =rUtil.constructDataObject();
		Row sgHistoryRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeid), userID, operation, "Change");
		Object hisId = sgHistoryRow.get("HISTORYID");
		historyDO.addRow(sgHistoryRow);
		
		// A missing side is written as an empty string. For example, prevStgId 3 and curStgId null
		// give a diff from "3" to "".
		if((prevStgId == null) && (curStgId != null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","","" + curStgId,"Change"));
		}else if((prevStgId != null) && (curStgId == null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","" + prevStgId,"","Change"));
		}else if((prevStgId != null) && (curStgId != null) && !prevStgId.equals(curStgId)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","" + prevStgId,"" + curStgId,"Change"));
		}
		
		if((prevStsId == null) && (curStsId != null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","","" + curStsId,"Change"));
		}else if((prevStsId != null) && (curStsId == null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","" + prevStsId,"","Change"));
		}else if((prevStsId != null) && (curStsId != null) && !prevStsId.equals(curStsId)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","" + prevStsId,"" + curStsId,"Change"));
		}
		logger.log(Level.FINER,"updatechangestagestatushistory() do::"+historyDO);
		rUtil.add(historyDO);
	
	}

	public DataObject getStatusCommentsDO(boolean ascending)throws Exception{
		logger.log(Level.FINER,"getStatusCommentsdo() ascending::"+ascending);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
		sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
		List sortlist = new ArrayList();
		SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), ascending);
		sortlist.add(sc);
		sql.addSortColumns(sortlist);
		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"getStatuscommentsdo() do::"+dataObject);
		return dataObject;
	}
	
	public DataObject getStatusCommentsDO(boolean ascending,Long changeId,Long wfStageId)throws Exception{
		logger.log(Level.FINER,"getStatusCommentsdo() ascending::"+ascending);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
		sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
		Criteria cgCrit = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"),changeId,0);
		// A null wfStageId returns the comments of every stage of the change.
		if(wfStageId != null){
			cgCrit = cgCrit.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"),wfStageId,0));
		}
		sql.setCriteria(cgCrit);
		List sortlist = new ArrayList();
		SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), ascending);
		sortlist.add(sc);
		sql.addSortColumns(sortlist);
		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"getStatuscommentsdo() do::"+dataObject);
		return dataObject;
	}
	
	public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency)throws Exception{
		logger.log(Level.FINER,"duplicatedworkflow() wfid::"+wfid+" wfname::"+wfname+" desc::"+desc+" isemergency::"+isemergency);
		try{
			// The new definition and all its copied action rows are added in one user transaction.
			// Any failure rolls back and is rethrown, so no half-copied workflow is left behind.
			rUtil.getUserTransaction().begin();
			DataObject newDO = rUtil.constructDataObject();
			Row wfRow = new Row("ChangeWF_Definition");
			wfRow.set("NAME",wfname);
			wfRow.set("DESCRIPTION",desc);
			wfRow.set("ISEMERGENCY", isemergency);
			newDO.addRow(wfRow);
			logger.log(Level.FINER,"duplicateworkflow() wfdo::"+newDO);
			rUtil.add(newDO);
			// The ID is read only after add, so the value of the stored row is the one used for
			// the copied actions.
			Long dupWfId = (Long) wfRow.get("ID");
			
			DataObject actionDO = rUtil.constructDataObject();
			TreeMap detailsMap =ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(new Long(wfid), null, false);
			TreeMap innerMap = null;
			Set dset = detailsMap.keySet();
			Iterator itr = dset.iterator();
			// One ChangeWF_Actions row is created per key of the source configuration, keeping its
			// current status, next stage and next status under the new WFID. Only definition and
			// action rows are copied.
			while(itr.hasNext()){
				Long stId = (Long) itr.next();
				Row actionRow = new Row("ChangeWF_Actions");
				innerMap = (TreeMap) detailsMap.get(stId);
				actionRow.set("WFID", dupWfId);
				actionRow.set("CURRENTSTATUSID",(Long)innerMap.get("currentstatusid"));
				actionRow.set("NEXTSTAGEID",(Long)innerMap.get("nextstageid"));
				actionRow.set("NEXTSTATUSID",(Long)innerMap.get("nextstatusid"));
				actionDO.addRow(actionRow);
			}
			logger.log(Level.FINER,"duplicateworkflow() actiondo::"+actionDO);
			rUtil.add(actionDO);
			rUtil.getUserTransaction().commit();
			logger.log(Level.FINER,"duplicateworkflow() dupid::"+dupWfId);
			return dupWfId.toString();
		}catch(Exception e){
			ServiceDeskUtil.rollback("Exception while duplicating workflow.");
			e.printStackTrace();
			throw e;
		}
		
	}

	
	public SelectQueryImpl getChangeTypeSQL()throws Exception{
		
		SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
		typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition","*"));
		return typeSql;
		
	}

	public DataObject getChangeTypeDO()throws Exception{
		
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTypeDefinition");
		// Cached under CHANGETYPEMAP and keyed to ChangeTypeDefinition. A miss loads every type,
		// including deleted ones, and stores the result.
		DataObject typeDO =  (DataObject) CacheUtil.getFromCache ("CHANGETYPEMAP" , tableNames, true);	
		if(typeDO == null){
			SelectQueryImpl typeSql = getChangeTypeSQL();
			typeDO  = (DataObject) DataAccessUtil.getInstance().get(typeSql);
			CacheUtil.addToCache ("CHANGETYPEMAP" , typeDO , tableNames );
		}
		logger.log(Level.FINER,"getchangetypedo() do:::"+typeDO);
		return typeDO;
		
	}

	/*
	 * Returns a map holding:
	 * "Colors = HashMap" ---> typeID vs colorCode
	 * "Names = HashMap" ---> typeID vs TypeName
	 */
	public HashMap<String,HashMap> getChangeTypeWithColorCodeMap()throws Exception{
		try{
			DataObject typeDO = getChangeTypeDO();
			Iterator iter = typeDO.getRows("ChangeTypeDefinition");
			HashMap<Long,String> colorCodes = new HashMap<Long,String>();
			HashMap<Long,String> changeTypes = new HashMap<Long,String>();
			HashMap vals = new HashMap();
			// Both maps are keyed by CHANGETYPEID. A repeated id keeps the values of the last row
			// read.
			while(iter.hasNext()){
				Row type = (Row) iter.next();
				colorCodes.put((Long)type.get("CHANGETYPEID"),(String) type.get("COLORCODE"));
				changeTypes.put((Long)type.get("CHANGETYPEID"),(String)type.get("NAME"));
			}
			vals.put("Colors", colorCodes);
			vals.put("Names", changeTypes);
			logger.log(Level.FINER,"change type with colordo::",vals);
			return vals;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
	}
		
	public DataObject addChangeAnalysisValue(Long changeId, String type, String desc, String images[], String mode, String path,Long reviewDate,Long userId)throws Exception{
		logger.log(Level.FINER,"addchangeanalysisvalue() changeid::"+changeId+" type::"+type+" desc::"+desc+" images::"+images+" mode::"+mode+" path::"+path+" reviewdate::"+reviewDate+" userid::"+userId);
		DataObject resolutionDO = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
		Row resRow = resolutionDO.getRow("ChangeResolution");
		String prevRes = "None";
		Long prevSchedule = 0L ;
		String action = "ADD";
		if(resRow.get(type) != null){
			prevRes = (String) resRow.get(type); 
			prevSchedule = (Long)resRow.get("NEXT_REVIEW_ON");
			action = "UPDATE";
		}	
		desc = ServiceDeskUtil.getInstance().updateImageURLInData(desc,changeId, images, mode, type, path);
		desc = pcUtil.getModifiedDescription(desc);
		// An empty description after image rewriting is stored as null.
		if((desc != null) && desc.equals("")){
			desc = null;
		}
		if((type != null) && type.equals("REVIEW")){
			resRow.set("NEXT_REVIEW_ON",reviewDate);
		}
		// type is used as a column name and as a prefix: type, type+"_ON" and type+"_BY" must all
		// exist in ChangeResolution. It must also be non-null, because type.equals is called
		// below.
		resRow.set(type, desc);
		resRow.set(type+"_ON", new Long(System.currentTimeMillis()));
		resRow.set(type+"_BY",userId);
		resolutionDO.updateRow(resRow);

		// Non-REVIEW types get a history row only when the text changed. prevRes is "None" for a
		// first entry, so a null or new desc always differs and is logged.
		if(!type.equals("REVIEW") && !prevRes.equals(desc)){
			// The history author is the current session user, not the userId parameter that was
			// stamped on the row.
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action,"Change");
			resolutionDO.addRow(historyRow);
			if(!prevRes.equals(desc)){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),type,prevRes,desc,"Change"));										
			}
		}
		// A REVIEW entry is logged when either its text or its review date changed, with one diff
		// per changed field. prevSchedule starts at 0 for a first entry, so any non-null
		// reviewDate counts as changed. reviewDate must be non-null here, because compareTo would
		// throw on null.
		if(type.equals("REVIEW") && ((!prevRes.equals(desc)) || prevSchedule.compareTo(reviewDate) != 0)){
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action,"Change");
			resolutionDO.addRow(historyRow);
			if(!prevRes.equals(desc)){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),type,prevRes,desc,"Change"));										
			}
			if(prevSchedule.compareTo(reviewDate) != 0){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"CHANGE_REVIEW_DATE",prevSchedule.toString(),reviewDate.toString(),"Change"));										
			}
			
			
		}
		logger.log(Level.FINER,"addchangeanalysisvalue() do::"+resolutionDO);
		return rUtil.update(resolutionDO);
		
	}
	
	public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {
		logger.log(Level.FINER,"getactivechangetypedefinition() typeid::"+typeID);
		try {
			HashMap hash = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("ChangeTypeDefinition");
			ReadOnlyMap<Long, String> data =  (ReadOnlyMap) CacheUtil.getFromCache ("ACTIVECHANGE_TYPE_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getChangeTypeSQL();
				// Only types not marked deleted are cached under ACTIVECHANGE_TYPE_DETAILS.
				sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition","ISDELETED"), Boolean.FALSE, 0));
				DataObject dataObject = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dataObject.getRows("ChangeTypeDefinition");
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache ("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
			}

			// Works on a copy so the cached ReadOnlyMap is never modified. A typeID that is not
			// among the active types, such as a deleted type still set on a change, is added with
			// its name from the full map. That keeps its name resolvable for the caller without
			// affecting other callers.
			hash = new HashMap(data);
			if(typeID !=null && hash.get(typeID)==null){
			    ReadOnlyMap fullMap = getAllChangeTypeDefinition();
			    hash.put(typeID,fullMap.get(typeID));
			    data = new ReadOnlyMap(hash);
			}

			logger.log(Level.FINER,"active change type def::",data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unlike the active variant, this includes deleted types and is cached separately under
	 * ALLCHANGE_TYPE_DETAILS.
	 */
	public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeTypeDefinition");
			ReadOnlyMap<Long, String> data =  (ReadOnlyMap) CacheUtil.getFromCache ("ALLCHANGE_TYPE_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getChangeTypeSQL();
				DataObject dataObject = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dataObject.getRows("ChangeTypeDefinition");
				HashMap hash = new HashMap();
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
                logger.log(Level.FINER,"all change type def::",data);
                CacheUtil.addToCache ("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
