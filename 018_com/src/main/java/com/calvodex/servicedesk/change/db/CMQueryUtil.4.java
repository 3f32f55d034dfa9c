package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil = null;
	
	/**
	 * Every query method reads through this static field, so it must be assigned before any of
	 * them runs.
	 */
	public static DataAccessUtil dataAccess=null;



public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception 
{
	try{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("Change_StageDefinition");
		// The cache entry is registered against Change_StageDefinition and rebuilt from the
		// database whenever the lookup returns null.
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ACTIVESTAGEID_DISPNAME_MAP",tableNames,true);
	
		if(data==null)
		{
			SelectQueryImpl sql = getStageSQL();
			Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject stageDO = dataAccess.get(sql);
			Iterator stageItr = stageDO.getRows("Change_StageDefinition");
			while(stageItr.hasNext()){
				Row stageRow = (Row)stageItr.next();
				map.put(stageRow.get("WFSTAGEID"),stageRow.get("DISPLAYNAME"));
			}
			data=new ReadOnlyMap(map);
			CacheUtil.addToCache("ACTIVESTAGEID_DISPNAME_MAP",data,tableNames);
		}
		//data can't be modified as it holds reference to cache object. So create a temp map and work on it.
		map = new TreeMap(data);
		// A requested stage that is missing from the active set is added to the copy only, so the
		// cached active map never gains it. If the ID is not among all stages either, it is still
		// added with a null display name.
		if(stageID!=null && map.get(stageID)==null){
			ReadOnlyMap fullMap = getAllStageDefinition();
			map.put(stageID , fullMap.get(stageID)); //it will add only that particular requested stage, even if it is not active
			data = new ReadOnlyMap(map);
		}
		
		logger.log(Level.FINER,"active stage map::"+data);
		
		return data;
	}
	catch(Exception e){
		e.printStackTrace();
		throw e;
	}
}

//workflow definition

 public SelectQueryImpl getWorkflowSQL () throws Exception 
	{
	
	SelectQueryImpl sq =new SelectQueryImpl(Table.getTable("ChangeWF_Definition"));
	sq.addSelectColumn(Column.getColumn("ChangeWF_Definition","*"));
	sq.addSortColumn(new SortColumn(Column.getColumn("ChangeWF_Definition","NAME"),true));
	return sq;
	
	
	}

 public ReadOnlyMap<Long,String> getAllWorkflows () throws Exception 
	{
	try{
		TreeMap<Long,String> map = new TreeMap<Long,String>();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap<Long,String> data=(ReadOnlyMap)CacheUtil.getFromCache("ALL_WF_MAP",tableNames,true);
		
		if(data==null){
		SelectQueryImpl sq = getWorkflowSQL();
		DataObject doObj = dataAccess.get(sq);
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow = (Row)wfItr.next();
		map.put((Long)wfRow.get("ID"),(String)wfRow.get("NAME"));
		}
		data=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALL_WF_MAP",data,tableNames);
		logger.log(Level.FINER,"get all workflow do::"+data);
		}
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
 

 public ReadOnlyMap<Long,String> getActiveWorkflows (Long wfID) throws Exception 
	{
	try{
	
		logger.log(Level.FINER,"getactiveworkflows() wfid::"+wfID);
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		LinkedHashMap<Long,String> wfData =(LinkedHashMap<Long, String>) CacheUtil.getFromCache("ACTIVE_WF_MAP" ,tableNames ,true);
		
		
		if(wfData==null){
		wfData=new LinkedHashMap<Long,String>();
		SelectQueryImpl sql = getWorkflowSQL();
		sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISDELETED") , Boolean.FALSE , QueryConstants.EQUAL));
		DataObject wfDO=dataAccess.get(sql);
		Iterator wfItr=wfDO.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow=(Row)wfItr.next();
		wfData.put((Long)wfRow.get("ID"),(String)wfRow.get("NAME"));
		}
		CacheUtil.addToCache("ACTIVE_WF_MAP", wfData, tableNames);
		}
		// Workflows are read in NAME order because the query sorts on it, and the LinkedHashMap
		// keeps that order. The TreeMap-based workflow maps iterate by ID instead.
		if(wfID!=null && wfData.get(wfID)==null){
			ReadOnlyMap<Long,String> fullMap = getAllWorkflows();
			wfData.put(wfID, fullMap.get(wfID)); //it will add only that particular requested workflow, even if it is not active
		}
		ReadOnlyMap rWfMap= new ReadOnlyMap(wfData);
		
		logger.log(Level.FINER,"active stage map::"+wfData);
		
		return rWfMap;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	
	}
 
 public DataObject getWorkflowDO () throws Exception 
	{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		DataObject data=(DataObject)CacheUtil.getFromCache("CHANGE_WF_DO",tableNames,true);
	
		if(data==null)
		{
		SelectQueryImpl sq = getWorkflowSQL();
		data = dataAccess.get(sq);
		CacheUtil.addToCache("CHANGE_WF_DO",data,tableNames);
		}
	
		logger.log(Level.FINER,"getworkflowdo() dataobject ::"+data);
		return data;
	}

 public HashMap<Long,HashMap> getWorkflowsFullInfo () throws Exception 
	{
	try{
		HashMap innerMap=new HashMap();
		HashMap<Long,HashMap> outerMap= new HashMap<Long,HashMap>();
		
		DataObject doObj = getWorkflowDO();
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
			Row wfRow = (Row)wfItr.next();
			Long id=(Long)wfRow.get("ID");
			// A new inner map is started only for an ID not seen yet. A repeated ID would
			// overwrite the fields of the map already stored for it.
			if(outerMap.get(id)==null)
				innerMap=new HashMap();
			innerMap.put("id",wfRow.get("ID"));
			innerMap.put("isdefault", wfRow.get("ISDEFAULT"));
			innerMap.put("isemergency", wfRow.get("ISEMERGENCY"));
			outerMap.put(id, innerMap);
		}
		
		logger.log(Level.FINER,"get all workflow_full map::"+outerMap);
		return outerMap;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}

 
//Emergency workflow methods
 
 public ReadOnlyMap getAllEmergencyWorkflows () throws Exception 
	{
	try{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ALL_EMERGENCY_WF_MAP",tableNames,true);
	
		
		if(data==null){
			
		// This query does not filter ISDELETED, so deleted emergency workflows are included. That
		// lets getActiveEmergencyWorkflows still name an inactive requested workflow.
		SelectQueryImpl sq = getWorkflowSQL();
		sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition","ISEMERGENCY"),Boolean.valueOf(true),QueryConstants.EQUAL));
		DataObject doObj = dataAccess.get(sq);
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow = (Row)wfItr.next();
		map.put(wfRow.get("ID"),wfRow.get("NAME"));
		}
		data=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALL_EMERGENCY_WF_MAP",data,tableNames);
		logger.log(Level.FINER,"get all emergency workflows::"+data);
		}
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
 

 public ReadOnlyMap getActiveEmergencyWorkflows (Long wfID) throws Exception 
	{
	try{
	
		logger.log(Level.FINER,"getactiveemergencyworkflows() wfid::"+wfID);
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_EMERGENCY_WF_MAP",tableNames,true);
		
		
		if(data==null){
		SelectQueryImpl sql = getWorkflowSQL();
		sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISDELETED") , Boolean.FALSE , QueryConstants.EQUAL).and
				(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISEMERGENCY") , Boolean.TRUE , QueryConstants.EQUAL)));
		DataObject wfDO=dataAccess.get(sql);
		Iterator wfItr=wfDO.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow=(Row)wfItr.next();
		map.put(wfRow.get("ID"),wfRow.get("NAME"));
		}
		
		
		data=new ReadOnlyMap(map); 
		CacheUtil.addToCache("ACTIVE_EMERGENCY_WF_MAP", data, tableNames);
		}
		//data can't be modified as it holds reference to cache object. So create a temp map and work on it.
		map = new TreeMap(data);
		// A requested emergency workflow that is no longer active is added to the copy only. The
		// lookup goes to the full emergency map, so a non-emergency ID gets a null name.
		if(wfID!=null && map.get(wfID)==null){
			ReadOnlyMap fullMap = getAllEmergencyWorkflows();
			map.put(wfID, fullMap.get(wfID)); //it will add only that particular requested workflow, even if it is not active
			data = new ReadOnlyMap(map);
		}
		
		logger.log(Level.FINER,"active stage map::"+data);
		
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	
	}
 
	//method to get the default workflow name
	
	public String getDefaultWFName () throws Exception 
	{
	try{
		
		Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		
		
		// The default is picked from the cached DataObject in memory, not by a fresh query.
		Row wfRow = (getWorkflowDO().getRow("ChangeWF_Definition" , defCrit));
		logger.log(Level.FINER,"wfrow in default wf name::"+wfRow);
		String defaultWF=(wfRow.get("NAME")).toString(); 
		return defaultWF;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
	
	//method to get the default workflow id
	
		public Long getDefaultWorkFlowID (String wfname) throws Exception 
		{
		try{
			// wfname is only logged. The default row is chosen by ISDEFAULT alone.
			logger.log(Level.FINER,"getdefaultworkflowid() wfname::"+wfname);
			
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			
			
			Row wfRow = (getWorkflowDO().getRow("ChangeWF_Definition" , defCrit));
			logger.log(Level.FINER,"wfrow in default wf name::"+wfRow);
			Long defaultWFID=(Long)wfRow.get("ID");
			
			return defaultWFID;
		}
		catch(Exception e){
		e.printStackTrace();
		throw e;
		}
		}
		
		
	public String getWorkflowName(String wId) throws Exception 
	{
	try{
		logger.log(Level.FINER,"getworkflowname() wfid::"+wId);
		
		ReadOnlyMap<Long,String>allWFs= getAllWorkflows();
		// wId must be a decimal number. Null or other text makes the Long constructor throw
		// NumberFormatException.
		String wfname = allWFs.get(new Long(wId));
		return wfname;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}

//method for saving stage ,status ,notify current roles,next roles details

public Boolean saveWFStatusDetails(String wfid,String ctstatusid,String ntstageid,String ntstatusid,String notify_current,String notify_next) throws Exception 
	{

	try{
		logger.log(Level.FINER,"savewfstatusdetails() wfid ::"+wfid+"ctstatusid ::"+ctstatusid+"ntstageid ::"+ntstageid+"ntstatusid ::"+ntstatusid+"nofity_current ::"+notify_current+"notify_next ::"+notify_next);
		Long wfidL=new Long(wfid);
		Long ctstatusidL=new Long(ctstatusid);
		Long ntstageidL=null;
		if(ntstageid!=null)
			ntstageidL=new Long(ntstageid);
		Long ntstatusidL=null;
		if(ntstatusid!=null)
			ntstatusidL=new Long(ntstatusid);
		// All role rows for the current status are deleted before the new ones are added, so the
		// status ends up with exactly the given roles. "null", "-1" or no value leaves it with
		// none.
		Criteria ctcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ctstatusidL, QueryConstants.EQUAL);
		rUtil.getPersistenceRemote().delete(ctcri);
		logger.log(Level.FINE,"ct cri in savewf status details::"+ctcri);
		if(notify_current!=null && !notify_current.equals("null") && !notify_current.equals("-1")){
		DataObject ctDO = rUtil.getPersistenceRemote().constructDataObject();
		// In a comma list, each entry is trimmed and "-1" entries are skipped. For example, "3,
		// 5,-1" adds rows (status,3) and (status,5).
		if(notify_current.indexOf(",")!=-1){
		String ctid[]=notify_current.split(",");
		for(int i=0;i<ctid.length;i++){
		if(!ctid[i].trim().equals("-1")){						
		Row ctRow = new Row("RolesToNotify");
		ctRow.set("STATUSID",ctstatusidL);
		Long ctidL = new Long(ctid[i].trim());//Used trim to remove surrounding whitespaces
		ctRow.set("ROLEID",ctidL);
		ctDO.addRow(ctRow);
		}
		}
		}
		else{
		if(notify_current!=null && !notify_current.trim().equals("")){
		Row ctRow = new Row("RolesToNotify");
		ctRow.set("STATUSID",ctstatusidL);
		Long notify_currentL=new Long(notify_current);
		ctRow.set("ROLEID",notify_currentL);
		ctDO.addRow(ctRow);
		}

		}
		logger.log(Level.FINER,"ctDO in savewfstatus::"+ctDO);
		rUtil.getPersistenceRemote().add(ctDO);
		}
		
		 
		// The next status is replaced after the current one. If both IDs are the same, the
		// notify_next roles win.
		Criteria ntcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ntstatusidL, QueryConstants.EQUAL);
		
		rUtil.getPersistenceRemote().delete(ntcri);
		logger.log(Level.FINER,"ntcri in save wf details::"+ntcri);
		if(notify_next!=null && !notify_next.equals("null")  && !notify_next.equals("-1")){
		DataObject ntDO = rUtil.getPersistenceRemote().constructDataObject();
		if(notify_next.indexOf(",")!=-1){
		String ntid[]=notify_next.split(",");
		for(int i=0;i<ntid.length;i++){
		if(!ntid[i].trim().equals("-1")){						
		Row ntRow = new Row("RolesToNotify");
		ntRow.set("STATUSID",ntstatusidL);
		Long ntidL = new Long(ntid[i].trim());//Used trim to remove surrounding whitespaces
		ntRow.set("ROLEID",ntidL);
		ntDO.addRow(ntRow);
		}
		}
		
		}
		else{
		if(notify_next!=null && !notify_next.trim().equals("")){
		Row ntRow = new Row("RolesToNotify");
		ntRow.set("STATUSID",ntstatusidL);
		Long notify_nextL=new Long(notify_next);
		ntRow.set("ROLEID",notify_nextL);
		ntDO.addRow(ntRow);
		}
		
		}
		logger.log(Level.FINER,"ntDO in save wfstatus::"+ntDO);
		rUtil.getPersistenceRemote().add(ntDO);
		}
		

		// Only the first ChangeWF_Actions row for this workflow and current status is updated.
		Criteria actionscri = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), ctstatusidL, QueryConstants.EQUAL);
		
		actionscri = actionscri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfidL, QueryConstants.EQUAL));
		
		DataObject actionsDO = DataAccessUtil.getInstance().get("ChangeWF_Actions",actionscri);
		Row actionsRow = actionsDO.getRow("ChangeWF_Actions");
		// "0" for the next stage or next status is stored as null, which clears the transition
		// instead of pointing at ID 0.
		if(ntstageid!=null && !ntstageid.equals("0"))
		actionsRow.set("NEXTSTAGEID",ntstageidL);
		else actionsRow.set("NEXTSTAGEID",null);
		if(ntstatusid!=null && !ntstatusid.equals("0"))
		actionsRow.set("NEXTSTATUSID",ntstatusidL);
		else actionsRow.set("NEXTSTATUSID",null);
		actionsDO.updateRow(actionsRow);
		logger.log(Level.FINER,"actions do in save wfstatus details::"+actionsDO);
		rUtil.getPersistenceRemote().update(actionsDO);
		return true;
		
	}	
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}	
	}
public DataObject getCategoryVsChangeManager() throws Exception
{
	ArrayList tableNames=new ArrayList();
	tableNames.add("Category_ChangeManager");
	DataObject dObj=null;
	// The whole Category_ChangeManager table is cached as one DataObject under a key tied to that
	// table.
	dObj=(DataObject)CacheUtil.getFromCache("CATEGORY_CHANGEMANAGER_TABLE" ,tableNames,true);
	if(dObj==null)
	{
	SelectQuery catSQL =  new SelectQueryImpl(new Table("Category_ChangeManager"));
	catSQL.addSelectColumn(Column.getColumn("Category_ChangeManager","*"));
	dObj = dataAccess.get(catSQL);
	CacheUtil.addToCache("CATEGORY_CHANGEMANAGER_TABLE", dObj,tableNames);
	}
	logger.log(Level.FINER,"getcategoryvschangemanager() do::"+dObj);	
	return dObj;
}



//method for getting the map of the template vs workflow
public ReadOnlyMap<Long, Long> getMappedTemplateWF()throws Exception
{
	TreeMap<Long, Long> map= new TreeMap<Long, Long>();
	ArrayList tableNames= new ArrayList();
	tableNames.add("ChangeTemplate");
	ReadOnlyMap mTpltWF=(ReadOnlyMap)CacheUtil.getFromCache("MAPPED_TEMPLATE_WF",tableNames,true);
	if(mTpltWF==null)
	{
		DataObject dobj= getChTpltDO();
		// Deleted templates are filtered from the DataObject in memory, so only live templates map
		// to a workflow ID.
		Criteria crit=new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		Iterator<Row> itr=dobj.getRows("ChangeTemplate", crit);
		while(itr.hasNext())
		{
			Row row=itr.next();
			map.put((Long)row.get("TEMPLATEID"),(Long)row.get("WFID"));
		}
		mTpltWF=new ReadOnlyMap(map);
		CacheUtil.addToCache("MAPPED_TEMPLATE_WF", mTpltWF,tableNames);
	}
	logger.log(Level.FINER,"getmappedtemplatewf() map::"+mTpltWF);
	return mTpltWF; 
}

public void updateActionsTable(Long id)throws Exception
{
	logger.log(Level.FINER,"updateactionstable() id::"+id);
	// The new workflow's transitions are copied from the default workflow's configuration, one row
	// per status.
	Long defWF=ChangeAdminUtil.getInstance().getDefaultWFID();
	TreeMap detailsMap=ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(defWF,null,false);
	DataObject actionDO = rUtil.getPersistenceRemote().constructDataObject();
	SelectQueryImpl sql = getStatusSQL();
	// Only statuses with a non-null ACTIONNAME get an action row.
	sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null, QueryConstants.NOT_EQUAL));
	DataObject DO = dataAccess.get(sql);
	Iterator itr = DO.getRows("Change_StatusDefinition");
	while(itr.hasNext()){
		Row chrow = (Row)itr.next();
		Long ctStatusId = (Long)chrow.get("WFSTATUSID");

		TreeMap innerMap=(TreeMap)detailsMap.get(ctStatusId);
		if(innerMap!=null){
			Long nextStageId = null,nextStatusId=null;
			if(innerMap.get("nextstageid")!=null) {
				nextStageId = (Long)innerMap.get("nextstageid");
			}
			if(innerMap.get("nextstatusid")!=null) {
				nextStatusId = (Long)innerMap.get("nextstatusid");
			}

			Row actionrow=new Row("ChangeWF_Actions");
			actionrow.set("WFID",id);
			actionrow.set("CURRENTSTATUSID",ctStatusId);
			actionrow.set("NEXTSTAGEID",nextStageId);
			actionrow.set("NEXTSTATUSID",nextStatusId);
			actionDO.addRow(actionrow);
		}
		else{
			Row actionrow=new Row("ChangeWF_Actions");
			actionrow.set("WFID",id);
			actionrow.set("CURRENTSTATUSID",ctStatusId);
			actionDO.addRow(actionrow);
		}
	}
	logger.log(Level.FINER,"updateactionstable() actiondo::"+actionDO);
	// All action rows are added together in one DataObject.
	rUtil.add(actionDO);
}


//status definition

 public SelectQueryImpl getStatusSQL () throws Exception 
	{
	
	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
	sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));
	sql.addSortColumn(new SortColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME"),true));
	return sql;
	
	}
	 
 

public ReadOnlyMap getAllStatusDefinition () throws Exception 
	{
	try{
		ArrayList tableNames = new ArrayList();
		tableNames.add("Change_StatusDefinition");
		ReadOnlyMap statusMap=(ReadOnlyMap)CacheUtil.getFromCache("ALLSTATUSID_DISPNAME_MAP",tableNames,true);
		
		if(statusMap==null){
			// The display-name sort from getStatusSQL is lost here, because the TreeMap orders
			// entries by status ID.
			TreeMap map = new TreeMap();
		SelectQueryImpl sq = getStatusSQL();
		DataObject statusDO = dataAccess.get(sq);
		Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
		while(statusItr.hasNext()){
		Row statusRow = (Row)statusItr.next();
		map.put(statusRow.get("WFSTATUSID"),statusRow.get("STATUSDISPLAYNAME"));
		}
		statusMap=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALLSTATUSID_DISPNAME_MAP",statusMap,tableNames);
		}
		logger.log(Level.FINER,"all status map::"+statusMap);
		return statusMap;
		
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}

	}
	

    
   }
