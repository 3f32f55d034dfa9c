package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Builds cached lookups for change stages, statuses and reasons for change,
 * and creates or updates CAB records.
 */
public class CMQueryUtil 
{
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private static CMQueryUtil cmQUtil = null;
	private ResourcesUtil rUtil = null;

    /**
     * The key order here sets the order of stages in getAllStageDefinition. Its keys are compared
     * against Change_StageDefinition NAME values.
     */
    public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();

    public CVTableModel getStageStatusModel() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");


        // The same table list is passed to addToCache below. The two lists must stay in step so
        // the entry is looked up and stored against the same tables.
        CVTableModel cvmodel = (CVTableModel) CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS", tableNames,true);


        if (cvmodel == null) {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));

            sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[]{"WFSTATUSID"}, new String[]{"CURRENTSTATUSID"}, 1));
            sql.addJoin(new Join("Change_StatusDefinition", "RolesToNotify", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, 1));
            sql.addJoin(new Join("RolesToNotify", "ChangeRoles", new String[]{"ROLEID"}, new String[]{"ID"}, 1));
            sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 1));

            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED", "isdeleted"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME", "actionname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID", "currentstatusid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME", "currentstatusname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME", "currentstatusdispname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION", "isprominent"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID", "notifyid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "DESCRIPTION", "description"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID", "currentstageid"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME", "currentstagename"));
            sql.addSelectColumn(Column.getColumn("RolesToNotify", "ROLESTONOTIFYID"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID", "notify_currentstatusid"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME", "notify_currentstatusname"));

            // This sort is what lets getAllStageVsStatusDetails merge the roles of one status from
            // consecutive rows. Do not drop it or add a sort column ahead of it.
            SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), true);
            sql.addSortColumn(sc);
            sql.setRange(new Range(1, 0));

            cvmodel = HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
            logger.log(Level.FINER, "getStagestatusmodel() sql info ::" + RelationalAPI.getInstance().getSelectSQL(sql));

            CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS", cvmodel, tableNames);
        }
        return cvmodel;


    }

    /**
     * Returns one map per stage and status pair, keyed "stageid_statusid", built from the cached
     * stage and status model.
     */
    public TreeMap getAllStageVsStatusDetails() throws Exception {
        try {
            TreeMap hash = new TreeMap();

            CVTableModel cvmodel = cmQUtil.getStageStatusModel();

            HashMap hp = new HashMap();


            TreeMap clone1 = new TreeMap();
            TreeMap innerHash = new TreeMap();


            for (int i = 0; i < cvmodel.getRowCount(); i++) {

                innerHash = new TreeMap();
                hp = (HashMap) cvmodel.getRow(i);
                Set set = hp.keySet();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    // Only row keys that contain a space are copied, and the token after the first
                    // space becomes the inner key. A key like "A b" is stored under "b". Keys
                    // without a space are dropped.
                    if (obj.toString().indexOf(" ") != -1) {
                        String key[] = obj.toString().split(" ");
                        String key1s = key[1];
                        String value1 = (String) hp.get(obj.toString());

                        // Null or blank values are stored as "" rather than left out, so the merge
                        // below can read every key and compare strings.
                        if ((hp.get(obj) != null) && !hp.get(obj).toString().trim().equals("")) {

                            innerHash.put(key1s, hp.get(obj));

                        } else {
                            innerHash.put(key1s, "");
                        }
                    }
                }

                //when this row has the same status id as the previous row, merge their notified roles
                if (innerHash.get("currentstatusid") != null && clone1.get("currentstatusid") != null && (innerHash.get("currentstatusid").equals(clone1.get("currentstatusid")))) {
                    String ctrolename = "";
                    if (innerHash.get("notify_currentstatusname") != null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname"))) {
                        String cc = (String) clone1.get("notify_currentstatusname");
                        String hh = innerHash.get("notify_currentstatusname").toString();
                        // A role name that already occurs anywhere in the merged text, even as
                        // part of a longer name, is not added again.
                        if (cc.indexOf(hh) == -1) {
                            ctrolename = (String) clone1.get("notify_currentstatusname") + "," + " " + (String) innerHash.get("notify_currentstatusname");
                        } else {
                            ctrolename = (String) clone1.get("notify_currentstatusname");
                        }
                    } else {
                        ctrolename = (String) clone1.get("notify_currentstatusname");
                    }
                    innerHash.put("notify_currentstatusname", ctrolename);


                    String ctroleid = "";
                    // Ids are joined with "," and no space, while names are joined with ", ". Code
                    // that splits either list has to use the matching separator.
                    if (innerHash.get("notify_currentstatusid") != null && !clone1.get("notify_currentstatusid").toString().equals(innerHash.get("notify_currentstatusid").toString())) {
                        String cc = clone1.get("notify_currentstatusid").toString();
                        String hh = innerHash.get("notify_currentstatusid").toString();
                        if (cc.indexOf(hh) == -1) {
                            ctroleid = clone1.get("notify_currentstatusid").toString() + "," + innerHash.get("notify_currentstatusid").toString();
                        } else {
                            ctroleid = clone1.get("notify_currentstatusid").toString();
                        }
                    } else if (clone1.get("notify_currentstatusid") != null) {
                        ctroleid = clone1.get("notify_currentstatusid").toString();
                    }
                    innerHash.put("notify_currentstatusid", ctroleid);


                }//end of current status id if condition

                // The copy becomes the previous row for the next pass, so a later row with the
                // same status builds on every role merged so far.
                clone1 = (TreeMap) innerHash.clone();
                Long statusid = (Long) innerHash.get("currentstatusid");
                // Key is stage id and status id joined by "_", e.g. stage 2 and status 7 give
                // "2_7". Rows for one status share a key, so the last, fully merged row replaces
                // the earlier ones.
                String key = innerHash.get("currentstageid").toString() + "_" + statusid.toString();
                // currentstageid must be present here, or toString fails.
                hash.put(key, innerHash);


            }//end of outer for loop

            logger.log(Level.FINER, "Treemap in getAllStageVsStatusDetails:" + hash);
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        }//end of catch block
    }//end of getAllStageVsStatusDetails()


    /**
     * Loads stages together with their statuses, leaving out any stage or status whose ISDELETED
     * is true. The result is cached under "STAGE_STATUS_MODEL".
     */
    public DataObject getStageStatusModelforutil() throws Exception {
        try {
            SelectQuery stageSQL = null;
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StageDefinition");
            tableNames.add("Change_StatusDefinition");

            DataObject stageStatDO = null;

            stageStatDO = (DataObject)CacheUtil.getFromCache("STAGE_STATUS_MODEL",tableNames,true);
            if(stageStatDO == null)
            {
                stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));

                Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition",new String[] {"WFSTAGEID"},new String[] {"WFSTAGEID"},2);

                stageSQL.addJoin(join1);
                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));

                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, 0);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));

                stageSQL.setCriteria(cri);

                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache("STAGE_STATUS_MODEL",stageStatDO,tableNames);
            }

            logger.log(Level.FINER, "do in stagestatusmodel for util::" + stageStatDO);
            return stageStatDO;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Builds a flat, ordered map: a "stage_<id>" entry holding the stage display name, followed by
     * "<stageid>,<statusid>" entries for that stage's statuses. Example: "stage_2", then "2,5" and
     * "2,6". The wfID argument is only logged.
     */
    public HashMap getStageStatusDetailsforBuffer(Long wfID) throws Exception {
		 try {
			 logger.log(Level.FINER, "getstagestatusdetailsforbuffer() wfid::" + wfID);
			 DataObject dobj = getStageStatusModelforutil();
			 Iterator stageItr = null;
			 Iterator statusItr = null;
			 HashMap map = new LinkedHashMap();
			 String statusid = "", stageid = "", statusname = "", stagename = "",id="",name="",stageId="";

			 stageItr =  dobj.getRows("Change_StageDefinition");
			 while(stageItr.hasNext())
			 {
				 Row stageRow  = (Row) stageItr.next();
				 stageid = stageRow.get("WFSTAGEID").toString();
				 stagename = (String)stageRow.get("DISPLAYNAME").toString();

				 Criteria crit = new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,0);
				 stageId = "stage_"+stageid;
				 // The stage entry is written only once, so it keeps its first position in the
				 // LinkedHashMap, ahead of its statuses.
				 if(map.get(stageId) == null)
				 {
					 map.put(stageId,stagename);
				 }

				 statusItr = dobj.getRows("Change_StatusDefinition",crit);
				 while(statusItr.hasNext())
				 {
					 Row statusRow = (Row) statusItr.next();
					 statusid = statusRow.get("WFSTATUSID").toString();
					 statusname = statusRow.get("STATUSDISPLAYNAME").toString();
					 id = stageid+","+statusid;
					 name =statusname;

					 map.put(id,name);

				 }
			 }


			 logger.log(Level.FINER, "map in stagestatus details buffer: " + map);
			 return map;
		 } catch (Exception e) {
			 e.printStackTrace();
			 throw e;

		 }


	 }

    /**
     * CABUSERS must be a non-null array of numeric user id strings. A non-numeric id throws
     * NumberFormatException, and each repeated id adds one more member row.
     */
    public DataObject addCABInfo(HashMap keyVals)throws Exception
	 {
		logger.log(Level.FINER,"addcabinfo() keyvals ::"+keyVals);
		long start = System.currentTimeMillis();
		StringBuffer cabBuf = new StringBuffer();
		DataObject cabDO = rUtil.constructDataObject();
		String name = (String)keyVals.get("NAME");
		String desc = (String)keyVals.get("DESCRIPTION");
		String[] users = (String[])keyVals.get("CABUSERS");

		Row cabRow = new Row("CABDefinition");
		cabRow.set("NAME",name);
		cabRow.set("DESCRIPTION",desc);

		cabBuf.append("Adding CAB \n");
		cabBuf.append("Name: "+name);
		cabBuf.append(", Description: "+desc);

		cabDO.addRow(cabRow);
		cabBuf.append(", CAB Members ID: ");

		for(int i=0;i<users.length;i++)
		{
			Row memberRow = new Row("CABMembers");
			// The CABID comes from the definition row before it is saved. That ties every member
			// row to the CAB that rUtil.add creates below.
			memberRow.set("CABID",cabRow.get("CABID"));
			memberRow.set("USERID",new Long(users[i]));
			// The system log lists member ids comma separated, e.g. "12, 15".
			if(i==0)
			{
				cabBuf.append(users[i]);
			}
			else
			{
				cabBuf.append(", "+users[i]);
			}
			cabDO.addRow(memberRow);
		}
		cabDO = rUtil.add(cabDO);
		// The same call is made by updateCABInfo, except the last argument is 2 there instead of
		// 1.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 1);

		long end = System.currentTimeMillis();
		logger.log(Level.FINER,"addcabinfo() dataobject ::"+cabDO);
		logger.log(Level.FINEST,"Time Taken : addCAB : $0 ms",(end-start));
		return cabDO;
	 }


	 /**
	  * CABID must name an existing CAB. CABUSERS is the complete new member list, because every
	  * current member row is deleted first and only the listed users are added back.
	  */
	 public DataObject updateCABInfo(HashMap keyVals)throws Exception
	 {
		logger.log(Level.FINER,"updatecabinfo() keyvals ::"+keyVals);
		long start = System.currentTimeMillis();
		String name = (String)keyVals.get("NAME");
		String desc = (String)keyVals.get("DESCRIPTION");
		String[] users = (String[])keyVals.get("CABUSERS");
		Long cabId = new Long((String)keyVals.get("CABID"));
		StringBuffer cabBuf = new StringBuffer();
		//delete old records and create new records

		Criteria crit = new Criteria(Column.getColumn("CABMembers","CABID"),cabId,0);
		// Members are deleted before the definition is read, so the update below only adds the new
		// member rows and never meets the old ones.
		rUtil.delete(crit);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
		sql.addSelectColumn(Column.getColumn("CABDefinition","*"));
		Criteria c1 = new Criteria(Column.getColumn("CABDefinition","CABID"),cabId,0);
		sql.setCriteria(c1);
		DataObject cabDO = DataAccessUtil.getInstance().get(sql);
		Row cabRow = cabDO.getRow("CABDefinition");
		cabRow.set("NAME",name);
		cabRow.set("DESCRIPTION",desc);

		cabBuf.append("Updating CAB \n");
		cabBuf.append("Name: "+name);
		cabBuf.append(", Description: "+desc);

		cabDO.updateRow(cabRow);
		cabBuf.append(", CAB Members ID: ");

		for(int i=0;i<users.length;i++)
		{
			Row memberRow = new Row("CABMembers");
			memberRow.set("CABID",cabRow.get("CABID"));
			memberRow.set("USERID",new Long(users[i]));
			if(i==0)
			{
				cabBuf.append(users[i]);
			}
			else
			{
				cabBuf.append(", "+users[i]);
			}
			cabDO.addRow(memberRow);
		}
		cabDO = rUtil.update(cabDO);

		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 2);

		long end = System.currentTimeMillis();
		logger.log(Level.FINER,"updatecabinfo() do ::"+cabDO);
		logger.log(Level.FINEST,"Time Taken : updateCAB : $0 ms",(end-start));
		return cabDO;

	}


	public Long getMyOpenChangesCount(Long userId)throws Exception
	{
		logger.log(Level.FINER,"getmyopenchangescount() userid ::"+userId);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID");
		sql.addSelectColumn(col.count());
		Criteria stCrit = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),SDUtil.getStageID("Completed"),1);
		Criteria userCrit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),userId,0);
		sql.setCriteria(stCrit.and(userCrit));
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
		logger.log(Level.FINER,"getmyopenchangescount() sql ::"+RelationalAPI.getInstance().getSelectSQL(sql));
		// A COUNT query without grouping returns exactly one row, so cell (0,0) holds the count.
		return (Long)(impl.getValueAt(0,0));
	}

    /**
     * Selects every column of ReasonForChangeDetails with no criteria. Callers add their own
     * criteria to the returned query.
     */
    public SelectQueryImpl getReasonForChangeSQL() throws Exception{

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        Column col = Column.getColumn("ReasonForChangeDetails", "*");

        sql.addSelectColumn(col);

        return sql;
    }



    /**
     * Maps every reason id to its name, deleted ones included. The map is read-only and cached
     * under "ALL_REASONFORCHANGE_DETAILS".
     */
    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        try {
            List tableNames= new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS",tableNames,true);
            if(data==null){
                HashMap hp = new HashMap();
                SelectQueryImpl sql = getReasonForChangeSQL();
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dobj.getRows("ReasonForChangeDetails");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            logger.log(Level.FINER,"data in getall reasonfor changedetails:"+data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }//end of getAllReasonForChangeDetails()

    /**
     * Returns the active reasons, and also reasonID when it is given but no longer active. This
     * lets an existing change still show the reason it was saved with.
     */
    public ReadOnlyMap<Long,String> getActiveReasonForChangeDetails(Long reasonID)throws Exception{
        try {
            logger.log(Level.FINER,"getactivereasonforchangedetails() reasonid ::"+reasonID);
            HashMap hp = new HashMap();
            List tableNames= new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap<Long,String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS",tableNames , true);

            if(data==null){
                SelectQueryImpl sql = getReasonForChangeSQL();
                Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails","ISDELETED"),Boolean.FALSE,0);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dObj.getRows("ReasonForChangeDetails");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            // The cached map is shared, so the requested reason is added to a copy and the cache
            // keeps only active reasons.
            hp = new HashMap(data);
            //a reason that is no longer active is still added when it is the one asked for
            if(reasonID!=null && hp.get(reasonID)==null){
                ReadOnlyMap fullMap = getAllReasonForChangeDetails();
                // If reasonID is missing from the full map too, it is added with a null name.
                hp.put(reasonID,fullMap.get(reasonID));
                data = new ReadOnlyMap(hp);
            }
            logger.log(Level.FINER,"data in get active reason for changedetails:"+data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }//end of getactivereasonforchangedetails()


    /**
     * Selects all stage columns sorted by WFSTAGEID. getAllStageDefinition then reorders stages by
     * STAGEVSORDER.
     */
    public SelectQueryImpl getStageSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        Column col = Column.getColumn("Change_StageDefinition", "*");

        sql.addSelectColumn(col);
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), true));

        return sql;
    }

    /**
     * Maps WFSTAGEID to DISPLAYNAME in STAGEVSORDER order. If STAGEVSORDER is empty, an empty map
     * is built and cached.
     */
    public ReadOnlyMap getAllStageDefinition() throws Exception {
        try {
            ArrayList tableNames =new ArrayList();
            tableNames.add("Change_StageDefinition");
            ReadOnlyMap stageMap =(ReadOnlyMap) CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP",tableNames,true);
            if(stageMap==null){
                LinkedHashMap map = new LinkedHashMap();
                SelectQueryImpl sql = getStageSQL();
                DataObject stageDO = DataAccessUtil.getInstance().get(sql);
                //stages are listed in the order kept in STAGEVSORDER
                Iterator stageIterator = STAGEVSORDER.keySet().iterator();
                while (stageIterator.hasNext()) {

                    // Each STAGEVSORDER key must match a stage present in stageDO, because the
                    // matched row is read straight away.
                    Criteria crit = new Criteria(new Column("Change_StageDefinition", "NAME"), stageIterator.next(), 2);
                    Row stageRow = stageDO.getRow("Change_StageDefinition", crit);
                    map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));


                }

                stageMap= new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP",stageMap,tableNames);
            }
            logger.log(Level.FINER,"map in getstagedetails:"+stageMap);
            return stageMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }//end of getAllStageDefinition()








}
