package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil= null;
	private ProblemAndChangeUtil pcUtil=null;
	public static DataAccessUtil dataAccess=null;
	private static RelationalAPI relApi=null;

	/**
	 * Role names are resolved to ids, then the change's role mappings are filtered in memory.
	 * Because the result is a set, a user holding two of the roles appears once.
	 */
	public HashSet<Long> getFilteredRoleIDs(Long changeId, ArrayList<String> roles) throws Exception{
		logger.log(Level.INFO,"getfilteredroleids() criteria to appled for roles ::"+roles );
		ArrayList roleIds=new ArrayList();
		for(int i=0; i<roles.size(); i++){
			Long roleId=ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
			roleIds.add(roleId);
		}
		HashSet<Long> userIds= new HashSet<Long>();
		DataObject dObj= getChangeRoleUserMappingDO(changeId);
		Criteria crit= new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"), roleIds.toArray(), QueryConstants.IN);
		Iterator roleItr= dObj.getRows("ChangeRoleUserMapping", crit);
		while(roleItr.hasNext()){
			Row useridRow=(Row)roleItr.next();
			userIds.add((Long)useridRow.get("USERID"));
		}
		logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::"+userIds);
		return userIds;
	}
	
	public void deleteNonLoginKeys(Long changeId, ArrayList usersToBeDeleted)throws Exception{
		logger.log(Level.FINER,"deletenonloginkeys() changeid::"+changeId+" userstobedeleted::"+usersToBeDeleted );
		Criteria delCrit=new Criteria(Column.getColumn("Change_NonLoginKeys","CHANGEID"), changeId, QueryConstants.EQUAL);
		// Both criteria are ANDed, so the same users' keys on other changes are kept.
		Criteria delCrit1=delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys","USERID"),  usersToBeDeleted.toArray(), QueryConstants.IN));
		logger.log(Level.FINER,"deletenontloginkeys() cri::"+delCrit1 );
		rUtil.getPersistenceRemote().delete(delCrit1);
	}

	public void saveCmCoCrValues(Long changeId, Long nCmId, Long nCrId,
			Long nTechId) throws Exception{
		logger.log(Level.FINER, "savecmcocrvalues() changeid::"+changeId +" ncmid::"+nCmId+" nCrId::"+nCrId+" nTechid::"+nTechId);
		// All three ids are written in one UPDATE on the change's ChangeDetails row.
		UpdateQuery upQ=new UpdateQueryImpl("ChangeDetails");
		Criteria crit=new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		upQ.setCriteria(crit);
		upQ.setUpdateColumn("CHANGEMANAGERID", nCmId);
		upQ.setUpdateColumn("INITIATORID", nCrId);
		upQ.setUpdateColumn("TECHNICIANID", nTechId);
		rUtil.add(upQ,null);
	}
	public SelectQueryImpl getRolesToNotifySQL () throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RolesToNotify"));
		Column column = Column.getColumn("RolesToNotify", "*");
		sql.addSelectColumn(column);
		return sql;
	}
	// Maps each status id to a comma-separated list of role ids; cached against the RolesToNotify table
	public ReadOnlyMap<Long, String> getStatusToRolesModel() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("RolesToNotify");
		
		HashMap<Long, String> hash= new HashMap<Long, String>();
		ReadOnlyMap<Long, String> stToRoles = (ReadOnlyMap)CacheUtil.getFromCache("ROLESTONOTIFY_MAP", tableNames,true);

		if(stToRoles == null){
			SelectQueryImpl sql = getRolesToNotifySQL();
			DataObject rolesDO = dataAccess.get(sql);
			Iterator itr= rolesDO.getRows("RolesToNotify");
			while(itr.hasNext()){
				Row catRow=(Row)itr.next();
				Long stid=(Long)catRow.get("STATUSID");
				String roleid=catRow.get("ROLEID").toString();				
				// Role ids of one status are joined in row order. For example, rows (5, 1) and (5,
				// 3) give 5 -> "1,3".
				if(hash.get(stid)!=null){
					roleid=hash.get(stid)+","+roleid;
					hash.put(stid, roleid);
				}
				else
					hash.put(stid, roleid);
			}
			stToRoles = new ReadOnlyMap(hash);
			// Later calls take the map from the cache instead of querying RolesToNotify again.
			CacheUtil.addToCache("ROLESTONOTIFY_MAP", stToRoles, tableNames);
		}
		logger.log(Level.FINER,"getstatustorolesmodel() map::"+stToRoles);
		return stToRoles;
	}
	/**
	 * Unapproved changes (APPR_STATUSID 1) that are neither Completed nor Canceled in the Close
	 * stage, newest CREATEDTIME first. The LinkedHashMap keyed by change id string keeps that
	 * order.
	 */
	public HashMap getUnapprovedChangesforGV(Criteria critTime, Long siteID) throws Exception{
		logger.log(Level.FINER,"getunapprovedchangesforGV() cri::"+critTime+" siteid::"+siteID);
		HashMap outerMap = new LinkedHashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col= Column.getColumn("ChangeDetails", "*");
		Column col1=Column.getColumn("ChangeTypeDefinition", "*");
		sql.addSelectColumn(col);
		sql.addSelectColumn(col1);
		// LEFT JOIN keeps changes that have no type; their colorcode and typename stay "".
		sql.addJoin(new Join("ChangeDetails" ,"ChangeTypeDefinition",new String[ ] {"CHANGETYPEID"},new String[] { "CHANGETYPEID" } ,Join.LEFT_JOIN));
		Long compID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Long rejID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
		Criteria compCri=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria compCri1=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
		compCri=compCri.and(compCri1);
		Criteria apprCri=new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(1),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteID!=null){
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID.toString());
		}
		if(siteCri!=null){
			sql.setCriteria(compCri.and(apprCri).and(siteCri));
		}else{
			sql.setCriteria(compCri.and(apprCri));
		}
		sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails", "CREATEDTIME"), false));
		// Rows are limited after sorting, so at most the 100 newest changes are returned.
		sql.setRange(new Range(0, 100));
		logger.log(Level.FINER,"getunapprovedchangesforGV()::"+RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		HashMap innerMap = new LinkedHashMap();
		Iterator iter = daob.getRows("ChangeDetails");
		while(iter.hasNext()){
			Row change = (Row)iter.next();
			String changeId = change.get("CHANGEID").toString();
			String title = change.get("TITLE").toString();
			String colorCode = "";
			String typeName = "";
			if(outerMap.get(changeId)==null){
				innerMap = new HashMap();
			}
			Long changeTypeId=(Long)change.get("CHANGETYPEID");
			if(changeTypeId != null)
			{
				Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
				// The joined type row is read from the same DataObject, so no extra query runs per
				// change.
				Row ctRow = daob.getRow("ChangeTypeDefinition",cr);
				colorCode = ctRow.get("COLORCODE").toString();
				typeName = ctRow.get("NAME").toString();
			}
			innerMap.put("title", title);
			innerMap.put("typeid",changeTypeId);
			innerMap.put("colorcode", colorCode);
			innerMap.put("typename", typeName);
			outerMap.put(changeId,innerMap);
			logger.log(Level.FINER,"getunapprovedchangesforgv() map::"+outerMap);
		}

		return outerMap;
	}
	/**
	 * Approved changes (APPR_STATUSID 2) within critTime, excluding the Completed and Canceled
	 * statuses of the Close stage. critTime must be non-null because .and is called on it.
	 */
	public HashMap<Long,HashMap> getApprovedChangesForGV(Criteria critTime, Long siteID) throws Exception{
		logger.log(Level.FINER,"getapprovedchangesforGV() crit::"+critTime+" siteid::"+siteID);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col= Column.getColumn("ChangeDetails", "*");
		Column col1=Column.getColumn("ChangeTypeDefinition", "*");
		sql.addSelectColumn(col);
		sql.addSelectColumn(col1);
		sql.addJoin(new Join("ChangeDetails" ,"ChangeTypeDefinition",new String[ ] {"CHANGETYPEID"},new String[] { "CHANGETYPEID" } ,Join.LEFT_JOIN));
		Long compID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Long rejID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
		Criteria compCri=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria compCri1=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
		compCri=compCri.and(compCri1);
		Criteria apprCri=new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteID!=null){
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID.toString());
		}
		if(siteCri!=null){
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}else{
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}
		// No sort column is set, so the 100 rows kept are whichever the database returns first.
		// The HashMap keyed by change id keeps no order either.
		sql.setRange(new Range(0, 100));
		logger.log(Level.FINE,"getapprovedchangesforGV() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"getapprovedchangesforGV() dataobject::"+daob);
		HashMap chData;
		HashMap<Long,HashMap> data = new HashMap();
		Iterator iter = daob.getRows("ChangeDetails");
		while(iter.hasNext()){
			Row change = (Row)iter.next();
			chData = new HashMap();
			data.put((Long)change.get("CHANGEID"), chData);
			Long changeTypeId=(Long)change.get("CHANGETYPEID");
			chData.put("CHANGEID", change.get("CHANGEID"));
			chData.put("CHANGETYPEID", changeTypeId);
			chData.put("TITLE", change.get("TITLE"));
			// For a change without a type, the COLORCODE and NAME keys are absent from its map.
			if(changeTypeId != null){
				Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
				Row ctRow = daob.getRow("ChangeTypeDefinition",cr);
				chData.put("COLORCODE", ctRow.get("COLORCODE"));
				chData.put("NAME", ctRow.get("NAME"));
			}
		}
		logger.log(Level.FINER,"getapprovedchangesforgv() data::"+data);
		return data;
	}

	/**
	 * Returns the AUTHKEY of the first matching row, or null when the user has no key for this
	 * change.
	 */
	public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception {
		logger.log(Level.FINER,"getuserkeyforgivenchange() userid::"+userId+" changeid::"+changeId);
		String key=null;
		SelectQuery sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
		sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
		Criteria cri=new Criteria(Column.getColumn("Change_NonLoginKeys","CHANGEID"), changeId, QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys","USERID"), userId, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dObj=dataAccess.get(sql);
		Row row=dObj.getRow("Change_NonLoginKeys");
		if(row!=null)
			key=(String)row.get("AUTHKEY");
		logger.log(Level.FINER,"getuserkeyforgivenchange() key::"+key);
		return key;
	}

	public SelectQueryImpl getChangeRoleUserMappingSQL () throws Exception{
		SelectQueryImpl sql= new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
		sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
		return sql;
	}
	/**
	 * Role ids are cached per user and change in a thread local. An empty result is cached as
	 * well, so a user with no roles is not queried again on the same thread.
	 */
	public ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception{
		logger.log(Level.FINER,"getchangeroleidsofuser() userid::"+userid+" changeid::"+changeid);
		List roleList= ChangeManagementUtil.getInstance().getUsersRoleFromThreadLocal(userid,changeid) ;
		if(roleList==null){
			ArrayList roleArr=new ArrayList();
			// Non-numeric userid or changeid strings throw NumberFormatException here.
			Long useridL=new Long(userid);
			Long changeidL=new Long(changeid);
			Criteria cri= new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), useridL, QueryConstants.EQUAL);
			cri=cri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),changeidL,QueryConstants.EQUAL));

			SelectQueryImpl sql=getChangeRoleUserMappingSQL();
			sql.setCriteria(cri);
			DataObject dobj=dataAccess.get(sql);
			Iterator itr= dobj.getRows("ChangeRoleUserMapping");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				Long roleid=(Long)row.get("ROLEID");
				roleArr.add(roleid);
			}
			logger.log(Level.FINER,"getchangeroleidsofuser() arraylist::"+roleArr);
			// The cached list is made unmodifiable, and callers get a fresh ArrayList copy they
			// may change without touching the cache.
			roleList=Collections.unmodifiableList(roleArr);
			ChangeManagementUtil.getInstance().setUsersRolesInThreadLocal(userid,changeid,roleList);
		}
		return new ArrayList(roleList);
	}
	/**
	 * Maps each role id to a list of [user id, first name] pairs, with rows read in ROLEID order.
	 */
	public HashMap<Long, ArrayList> getGivenChangeRoles(Long changeId) throws Exception{

		logger.log(Level.FINER,"getgivenchangeroles() changeid::"+changeId);
		Connection con=null;
		HashMap<Long,ArrayList> idVsUsers=new HashMap<Long,ArrayList>();
		try{
			SelectQueryImpl sq=getChangeRoleUserMappingSQL();
			String col1[] = {"USERID"};
			String col2[] = {"USER_ID"};
			// LEFT JOIN keeps mapping rows that have no AaaUser match; for those both USER_ID and
			// FIRST_NAME come back null.
			sq.addJoin(new Join("ChangeRoleUserMapping","AaaUser",col1,col2,Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			Criteria crit=new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),new Long(changeId.longValue()),QueryConstants.EQUAL);
			sq.setCriteria(crit);
			SortColumn sortBy  = new SortColumn(Column.getColumn("ChangeRoleUserMapping","ROLEID"),true);
			sq.addSortColumn(sortBy);
			// The connection is closed in the finally block even when the query throws. The
			// DataSet is closed only on the normal path.
			con=relApi.getConnection();
			DataSet vals=relApi.executeQuery(sq,con);
			while(vals.next()){
				Long roleId=(Long)vals.getValue("ROLEID");
				ArrayList<ArrayList> usersArr=null;
				usersArr=idVsUsers.get(roleId);
				if(usersArr==null){
					usersArr=new ArrayList<ArrayList>();
					idVsUsers.put(roleId, usersArr);
				}
				Long userId=(Long)vals.getValue("USER_ID");
				String name=(String)vals.getValue("FIRST_NAME");
				ArrayList user=new ArrayList(2);
				user.add(userId);
				user.add(name);
				usersArr.add(user);
			}
			vals.close();
		}
		finally{	
			if(con!=null)
				con.close();
		}
		logger.log(Level.FINER,"getgivenchangeroles() idvsusers::"+idVsUsers);
		return idVsUsers;
	}

	/**
	 * Returns the matching ChangeToCAB rows. An empty DataObject means the user is not on the
	 * change's CAB.
	 */
	public DataObject checkUserAsChangeCAB(String userid, String changeid) throws Exception{
		logger.log(Level.FINER,"checkuseraschangecab() userid::"+userid+"changeid::"+changeid);
		Long useridL=new Long(userid);
		Long changeidL=new Long(changeid);
		SelectQueryImpl sql= getChangeCABSql();
		Criteria cri=new Criteria(Column.getColumn("ChangeToCAB","USERID"),useridL,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeidL,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dobj=dataAccess.get(sql);
		logger.log(Level.FINER,"checkuseraschangecab() do::"+dobj);
		return dobj;
	}
	/**
	 * Adds or updates the change's ChangeToClosureCode row and puts the history rows into the same
	 * DataObject, so a single rUtil.update writes both. A null userID falls back to the current
	 * user.
	 */
	public DataObject updateChangeClosureCode(Long changeId, Long closeId, String comments, Long userID, String authKey,String[] images,String mode,String path,String type) throws Exception{
		logger.log(Level.FINER,"updatechangeclosurecode() changeid::"+changeId+"closeid::"+closeId+"coments::"+comments+"uid::"+userID+"authkey::"+(authKey != null ? "****" : null)+"image::"+images+"mode::"+mode+"path::"+path+"type::"+type);
		DataObject changeClosureDO = getChangeToClosureCodeDO(changeId);
		Row clsRow = null;
		String action = "ADD";
		Long prevClsId = null;
		String prevClsComments = "None";
		if(userID==null){
			userID=HdServiceDeskUtil.getInstance().getUserId();
		}
		// Image URLs are rewritten before the description is modified, and only then is an empty
		// result turned into null. This stores a blank comment as null rather than "".
		comments = ServiceDeskUtil.getInstance().updateImageURLInData(comments, changeId, images,mode,type,path,true,userID);
		comments=pcUtil.getModifiedDescription(comments);
		if(comments != null && comments.equals("")){
			comments = null;
		}
		// An existing ChangeToClosureCode row makes this an UPDATE. Its previous id and comments
		// are read before the row is overwritten so the history diff can show the old values.
		if(changeClosureDO != null && changeClosureDO.getRow("ChangeToClosureCode")!= null){
			clsRow = changeClosureDO.getRow("ChangeToClosureCode");
			action = "UPDATE";
			if(clsRow.get("ID") != null){
				prevClsId = (Long)clsRow.get("ID");
				prevClsComments =(String) clsRow.get("COMMENTS");
			}
		}
		else{ 
			changeClosureDO = rUtil.getPersistenceRemote().constructDataObject();
			clsRow = new Row("ChangeToClosureCode");
		}
		clsRow.set("COMMENTS", comments);
		// CLOSED_ON and CLOSED_BY are reset on every call, so an update also takes the current
		// time and user.
		clsRow.set("CLOSED_ON" , new Long(System.currentTimeMillis()));
		clsRow.set("CLOSED_BY" , userID);
		clsRow.set("ID" , closeId);
		clsRow.set("CHANGEID" , changeId);
		if(action.equals("ADD")){
			changeClosureDO.addRow(clsRow);
		}
		
		else{
			changeClosureDO.updateRow(clsRow);
		}
		// Only the case where an existing row already had a closure code equal to closeId reaches
		// this branch. Every other case, including a first-time ADD or a changed code, takes the
		// else branch and records both code and comments.
		if(prevClsId != null && ((prevClsId == null) || prevClsId.equals(closeId))){
			// With the same closure code, a history entry is written only when the comments
			// changed. A stored null comment always counts as changed.
			if((prevClsComments == null) || (prevClsComments != null) && !(prevClsComments.equals(comments))){
				Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()) , userID ,action ,"Change");
				changeClosureDO.addRow(historyRow);
				changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Comments", prevClsComments,comments ,"Change" ));
			}
		}
		else{
			ReadOnlyMap<Long,String> clsDtls  = getChange_AllClosureCodeDef();
			String prevClose = "None";
			if(action.equals("UPDATE")){
				// For an ADD the previous code stays "None". Ids are turned into names through the
				// closure code definition map, and an id that is not in the map yields null.
				prevClose = clsDtls.get(prevClsId);
			}
			String close = clsDtls.get(closeId);
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()) , userID ,action ,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Code", prevClose, close , "Change"));
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Comments", prevClsComments, comments, "Change"));
		}
		logger.log(Level.FINER, "updatechangeclosurecode() do::" + changeClosureDO);
		return rUtil.update(changeClosureDO,new ArrayList());
	}
}
