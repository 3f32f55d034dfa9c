package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	public static DataAccessUtil dataAccess=null;

    public void updateChangeStageStatusHistory(Long changeid,Long userID,Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation)throws Exception{
        logger.log(Level.FINER, "updatechangestagestatushistory() changeid::" + changeid + " userid::" + userID + " prevStgId::" + prevStgId + " curStgId::" + curStgId
                + " prevStsId::" + prevStsId + " curStsId::" + curStsId + " operation::" + operation);
        // A null operation is recorded as "UPDATE".
        if(operation==null){
            operation ="UPDATE";
        }
        DataObject historyDO = rUtil.getPersistenceRemote().constructDataObject();
        Row sgHistoryRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeid.longValue()),userID,operation,"Change");
        // HISTORYID is taken from the header row before anything is saved, so every diff row
        // points at the same history entry. The header and diffs are then persisted together by
        // one add call.
        Object hisId = sgHistoryRow.get("HISTORYID");
        historyDO.addRow(sgHistoryRow);
        // A stage diff is written only when the stage actually changed. A null side is recorded as
        // an empty string, and equal ids add nothing. The header row is added even when neither
        // stage nor status changed.
        if(prevStgId==null && curStgId!=null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", "", curStgId.toString(),"Change"));
        }else if(prevStgId!=null && curStgId==null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", prevStgId.toString(),"","Change"));
        }else if(prevStgId!=null && curStgId!=null && !prevStgId.equals(curStgId)){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", prevStgId.toString(), curStgId.toString(),"Change"));
        }
        // Status is checked independently of stage, so one history entry can carry both diffs.
        if(prevStsId==null && curStsId!=null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", "", curStsId.toString(),"Change"));
        }else if(prevStsId!=null && curStsId==null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", prevStsId.toString(),"","Change"));
        }else if(prevStsId!=null && curStsId!=null && !prevStsId.equals(curStsId)){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", prevStsId.toString(), curStsId.toString(),"Change"));
        }
        logger.log(Level.FINER, "updatechangestagestatushistory() do::" + historyDO);
        rUtil.getPersistenceRemote().add(historyDO);
    }
    
    /**
     * There is no criteria, so this returns the status comments of every change.
     */
    public DataObject getStatusCommentsDO(boolean ascending) throws Exception{
    	logger.log(Level.FINER, "getStatusCommentsdo() ascending::" + ascending);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        java.util.List sortlist = new ArrayList();
        SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),ascending);
        sortlist.add(sc);
        sql.addSortColumns(sortlist);
        DataObject dataObject = dataAccess.get(sql);
        logger.log(Level.FINER, "getStatuscommentsdo() do::" + dataObject);
        return dataObject;
    } 
    
    /**
     * A null wfStageId returns the comments for every stage of the change. Results are ordered by
     * COMMENTEDON in the requested direction.
     */
    public DataObject getStatusCommentsDO(boolean ascending, Long changeId, Long wfStageId) throws Exception{
    	logger.log(Level.FINER, "getStatusCommentsdo() ascending::" + ascending);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        Criteria cgCrit = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0);
        if(wfStageId != null) {
        	cgCrit = cgCrit.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), wfStageId, 0));
        }
        sql.setCriteria(cgCrit);
        java.util.List sortlist = new ArrayList();
        SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),ascending);
        sortlist.add(sc);
        sql.addSortColumns(sortlist);
        DataObject dataObject = dataAccess.get(sql);
        logger.log(Level.FINER, "getStatuscommentsdo() do::" + dataObject);
        return dataObject;
    }
    
    public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency) throws Exception{
        logger.log(Level.FINER, "duplicatedworkflow() wfid::" + wfid + " wfname::" + wfname + " desc::" + desc + " isemergency::" + isemergency);
        try{
            // The definition row and all action rows are written inside one user transaction. On
            // any exception the catch rolls back and rethrows, so no half-copied workflow remains.
            rUtil.getUserTransaction().begin();
            DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
            Row wfRow = new Row("ChangeWF_Definition");
            wfRow.set("NAME",wfname);
            wfRow.set("DESCRIPTION",desc);
            wfRow.set("ISEMERGENCY",isemergency);
            newDO.addRow(wfRow);
            logger.log(Level.FINER, "duplicateworkflow() wfdo::" + newDO);
            rUtil.add(newDO);
            // ID is read from wfRow after rUtil.add, which depends on the add filling in the
            // generated key. Every action row below uses it as WFID.
            Long dupWfId = (Long)wfRow.get("ID");
            DataObject actionDO = rUtil.getPersistenceRemote().constructDataObject();
            // wfid must parse as a Long. Otherwise the NumberFormatException is caught, the
            // transaction is rolled back and the exception rethrown.
            TreeMap detailsMap = ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(new Long(wfid),null,false);
            Set dset = detailsMap.keySet();
            Iterator itr = dset.iterator();
            // This adds one action row per stage key of the source workflow, visited in ascending
            // TreeMap key order. An empty configuration map leaves the copy with a definition row
            // and no actions.
            while(itr.hasNext()){
                Long stId = (Long)itr.next();
                Row actionRow = new Row("ChangeWF_Actions");
                TreeMap innerMap = (TreeMap)detailsMap.get(stId);
                actionRow.set("WFID",dupWfId);
                actionRow.set("CURRENTSTATUSID",(Long)innerMap.get("currentstatusid"));
                actionRow.set("NEXTSTAGEID",(Long)innerMap.get("nextstageid"));
                actionRow.set("NEXTSTATUSID",(Long)innerMap.get("nextstatusid"));
                actionDO.addRow(actionRow);
            }
            logger.log(Level.FINER, "duplicateworkflow() actiondo::" + actionDO);
            rUtil.add(actionDO);
            rUtil.getUserTransaction().commit();
            logger.log(Level.FINER, "duplicateworkflow() dupid::" + dupWfId);
            return dupWfId.toString();
        }
        catch(Exception e){
            ServiceDeskUtil.rollback("Exception while duplicating workflow.");
            e.printStackTrace();
            throw e;
        }

    }
    
    /**
     * A new query object is built on every call, so criteria a caller adds do not carry over to
     * others.
     */
    public SelectQueryImpl getChangeTypeSQL() throws Exception {
    	SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
        typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "*"));
        return typeSql;
    }
    
    public DataObject getChangeTypeDO() throws Exception {
    	java.util.List tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
    	// Cache entries are tied to ChangeTypeDefinition. On a miss the table is read in full and
    	// stored, and the same DataObject is returned to every later caller.
    	DataObject typeDO = (DataObject)CacheUtil.getFromCache("CHANGETYPEMAP", tableNames,true);
        if(typeDO==null){
        	SelectQueryImpl typeSql = getChangeTypeSQL();
        	typeDO = dataAccess.get(typeSql);
            CacheUtil.addToCache("CHANGETYPEMAP", typeDO,tableNames);
        }
        logger.log(Level.FINER, "getchangetypedo() do:::" + typeDO);
        return typeDO;
    }
    
    public HashMap<String, HashMap> getChangeTypeWithColorCodeMap() throws Exception{
    	try{
    		DataObject typeDO = getChangeTypeDO();
    		Iterator iter = typeDO.getRows("ChangeTypeDefinition");
    		HashMap<Long,String> colorCodes = new HashMap<Long,String>();
    		HashMap<Long,String> changeTypes = new HashMap<Long,String>();
    		// Both inner maps are keyed by CHANGETYPEID and include deleted types, because
    		// getChangeTypeDO applies no ISDELETED filter.
    		HashMap vals = new HashMap();
    		while(iter.hasNext()){
    			Row type = (Row)iter.next();
    			colorCodes.put((Long)type.get("CHANGETYPEID"),(String)type.get("COLORCODE"));
    			changeTypes.put((Long)type.get("CHANGETYPEID"),(String)type.get("NAME"));
    		}
    		vals.put("Colors", colorCodes);
    		vals.put("Names", changeTypes);
    		logger.log(Level.FINER, "change type with colordo::",vals);
    		return vals;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    public DataObject addChangeAnalysisValue(Long changeId,String type,String desc,String[] images,String mode,String path,Long reviewDate,Long userId) throws Exception{
        logger.log(Level.FINER, "addchangeanalysisvalue() changeid::" + changeId + " type::" + type + " desc::" + desc + " images::" + images + " mode::" + mode + " path::" + path + " reviewdate::" + reviewDate + " userid::" + userId);
        DataObject resolutionDO = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
        Row resRow = resolutionDO.getRow("ChangeResolution");
        // "None" and 0 stand in as old values when the column is empty, so the first history diff
        // shows them. The action is UPDATE only when the column already holds text.
        String prevRes="None";
        Long prevSchedule=0L;
        String action="ADD";
        if(resRow.get(type)!=null){
            prevRes = (String)resRow.get(type);
            prevSchedule = (Long)resRow.get("NEXT_REVIEW_ON");
            action="UPDATE";
        }
        desc = ServiceDeskUtil.getInstance().updateImageURLInData(desc, changeId,images, mode, type, path);
        desc = pcUtil.getModifiedDescription(desc);
        // After this desc may be null. prevRes.equals(desc) is then false, so clearing a value
        // always records a history diff.
        if(desc!=null && desc.equals("")){
            desc = null;
        }
        if(type!=null && type.equals("REVIEW")){
            resRow.set("NEXT_REVIEW_ON",reviewDate);
        }
        resRow.set(type,desc);
        // type names a column of ChangeResolution, and type+"_ON" and type+"_BY" must exist as
        // well. For example, "REVIEW" writes REVIEW, REVIEW_ON and REVIEW_BY.
        resRow.set(type+"_ON",(long)System.currentTimeMillis());
        resRow.set(type+"_BY",userId);
        resolutionDO.updateRow(resRow);
        // Other types log history only when the text changed. REVIEW also logs when the review
        // date differs, and there reviewDate must be non-null because compareTo is called on it.
        if(!type.equals("REVIEW")){
            if(!prevRes.equals(desc)){
                Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                resolutionDO.addRow(historyRow);
                if(!prevRes.equals(desc)){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, desc,"Change"));
                }
            }
        }
        if(type.equals("REVIEW")){
            if(!prevRes.equals(desc) || (prevSchedule.compareTo(reviewDate)!=0)){
                Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                resolutionDO.addRow(historyRow);
                if(!prevRes.equals(desc)){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, desc,"Change"));
                }
                if(prevSchedule.compareTo(reviewDate)!=0){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CHANGE_REVIEW_DATE", prevSchedule.toString(), reviewDate.toString(),"Change"));
                }
            }
        }
        logger.log(Level.FINER, "addchangeanalysisvalue() do::" + resolutionDO);
        // The resolution row and any history rows are saved in a single update.
        return rUtil.update(resolutionDO,new ArrayList());
    }
    
    public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {

        logger.log(Level.FINER, "getactivechangetypedefinition() typeid::" + typeID);
        try {
            HashMap hash = new HashMap();
            java.util.List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            // Only active types are cached under this key. A cache hit skips the query, and the
            // entry is tied to ChangeTypeDefinition.
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVECHANGE_TYPE_DETAILS", tableNames,true);
            if (data == null) {
                SelectQueryImpl sql = getChangeTypeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition", "ISDELETED"), Boolean.FALSE, 0));
                DataObject dataObject = dataAccess.get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap<Long, String>(hash);
                CacheUtil.addToCache("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
            }
            // The cached map is copied before any change so the shared cached instance stays
            // untouched. A requested type that is not active, such as a deleted one, gets its name
            // from the all-types map so it still resolves. If that id is absent there too, it maps
            // to null. A map built this way is returned but never cached.
            hash = new HashMap(data);
            if(typeID!=null && hash.get(typeID)==null){
                ReadOnlyMap fullMap = getAllChangeTypeDefinition();
                hash.put(typeID,fullMap.get(typeID));
                data = new ReadOnlyMap(hash);
            }
            logger.log(Level.FINER, "active change type def::",data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
        try {
            java.util.List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ALLCHANGE_TYPE_DETAILS", tableNames,true);
            if (data == null) {
            	SelectQueryImpl sql = getChangeTypeSQL();
                DataObject dataObject = dataAccess.get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                HashMap hash = new HashMap();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap<Long, String>(hash);
                logger.log(Level.FINER, "all change type def::",data);
                CacheUtil.addToCache("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Object getDeletedValue(String tableName,String columnID ,String columnName,Long idValue) throws Exception{
        logger.log(Level.FINER, "getdeletedvalue() tablenname::" + tableName + " colid::" + columnID + " colname::" + columnName + " idvalue::" + idValue);
        Object valValue = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        // Only rows flagged ISDELETED match. The result is null when the id exists but is not
        // deleted, or does not exist at all. tableName must have an ISDELETED column.
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, 0);
        c1 = c1.and(new Criteria(Column.getColumn(tableName, columnID), idValue, 0));
        sql.setCriteria(c1);
        DataObject dataObject = rUtil.getPersistenceRemote().get(sql);
        if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
            Row row = dataObject.getRow(tableName);
            valValue = row.get(columnName);
        }
        logger.log(Level.FINER, "getdeletedvalue() value::" + valValue);
        return valValue;
    }



    /**
     * This builds a new map holding every entry of data plus id. An existing id is overwritten by
     * val, and data itself is not modified.
     */
    public ReadOnlyMap populateToReadOnlyMap(ReadOnlyMap data, Object id, Object val){
        logger.log(Level.FINER, "populatetoreadonlymap() data::" + data + " id::" + id + " val::" + val);
        HashMap map = new HashMap();
        Iterator it = data.keySet().iterator();
        while(it.hasNext()){
            Object key = it.next();
            Object value = data.get(key);
            map.put(key, value);
        }
        map.put(id,val);
        ReadOnlyMap resData = new ReadOnlyMap(map);
        logger.log(Level.FINER, "populatetoreadonlymap() resdata::" + resData);
        return resData;
    }
	public void getServicesAssetsList(Long changeId,ArrayList serList,ArrayList assList) throws Exception{
		logger.log(Level.FINER, "getservicesassetlist() changeid::" + changeId + " serlist::" + serList + " asslist::" + assList);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
		sql.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
		String [] pkCol ={"CHANGEID"};
		// Both link tables are joined on CHANGEID. Ids are appended to the caller's lists, which
		// are not cleared, so calling twice with the same lists repeats entries.
		sql.addJoin(new Join("ChangeDetails", "ChangeToAsset",pkCol,pkCol,1));
		sql.addJoin(new Join("ChangeDetails", "ChangeToService",pkCol,pkCol,1));
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
		sql.setCriteria(crit);
		DataObject dataObject = dataAccess.get(sql);
		logger.log(Level.FINER, "getservicesssetslist() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
		Iterator serIter = dataObject.getRows("ChangeToService");
		while(serIter.hasNext()){
			Row serRow = (Row)serIter.next();
			serList.add((Long)serRow.get("SERVICEID"));
		}
		Iterator assIter = dataObject.getRows("ChangeToAsset");
		while(assIter.hasNext()){
			Row assRow = (Row)assIter.next();
			assList.add((Long) assRow.get("ASSETID"));
		}
	}
        
	public DataObject getAllIncidentsOfChangeAsDO(Long changeId) throws Exception
	   {
	   logger.log(Level.FINER, "getallincidenttsofchagneasdo()  changeid::" + changeId);
	   SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
	   sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
	   String pkCol[] =
	     { "CHANGEID" };  
	   
	   sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping","*"));
	   sql.addSelectColumn(Column.getColumn("IncidentCausedByChange","*"));
	   
	    sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", pkCol, pkCol,1));
	    sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", pkCol, pkCol,1));
	    Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
	    sql.setCriteria(crit);
	   
	  
	   DataObject dataObject = LookUpUtil.getPersistence().get(sql);
	   logger.log(Level.FINER, "getallincidentsofchangeasdo() do::" + dataObject);
	   return dataObject;
	   }
    
    /**
     * The LinkedHashMap keeps stages in the order they first appear in the query result. Each
     * value is a map with "name" and "desc".
     */
    public LinkedHashMap getOldStatusDetails() throws Exception{
            DataObject dataObject = getOldStageDO();
            Iterator iter = dataObject.getRows("StageDefinition");
            HashMap innerMap = new HashMap();
            LinkedHashMap hash = new LinkedHashMap();
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                if(hash.get(row.get("STAGEID"))==null){
                    innerMap = new HashMap();
                }
                innerMap.put("name", row.get("NAME"));
                innerMap.put("desc", row.get("DESCRIPTION"));
                hash.put(row.get("STAGEID"), innerMap);
            }
            logger.log(Level.FINER, "getoldstatusdetails() map::" + hash);

            return hash;
        }
    
}
