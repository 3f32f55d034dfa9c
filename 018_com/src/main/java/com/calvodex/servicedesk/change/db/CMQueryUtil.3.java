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

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private static CMQueryUtil cmQUtil = null;
    private ResourcesUtil rUtil = null;
    public static DataAccessUtil dataAccess = null;
    public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();

    /**
     * <p> It will give details about a status.</p>
     *
     */
    public CVTableModel getStageStatusModel() throws Exception{

        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");
        // The model is cached under ALLSTAGEVSSTATUS_DETAILS together with the five tables it
        // reads. A cache hit skips the query below entirely.
        CVTableModel cvmodel = (CVTableModel)CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS", tableNames, true);
        if(cvmodel == null)
        {
        SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("Change_StatusDefinition") );
        sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[] { "WFSTATUSID" },new String[]{"CURRENTSTATUSID" }, 1));
        sql.addJoin(new Join("Change_StatusDefinition", "RolesToNotify", new String[] { "WFSTATUSID" },new String[]{"STATUSID" }, 1));
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles", new String[] { "ROLEID" },new String[]{"ID" }, 1));
        sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] { "WFSTAGEID" },new String[]{"WFSTAGEID" }, 1));

        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED","isdeleted"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME","actionname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID","currentstatusid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME","currentstatusname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME","currentstatusdispname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION","isprominent"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID","notifyid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "DESCRIPTION","description"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID","currentstageid"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME","currentstagename"));
        sql.addSelectColumn(Column.getColumn("RolesToNotify", "ROLESTONOTIFYID"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID","notify_currentstatusid"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME","notify_currentstatusname"));


        // This ascending sort keeps all rows of one status next to each other.
        // getAllStageVsStatusDetails depends on that order to merge the notified roles of a
        // status.
        SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"),true);
        sql.addSortColumn(sc);
        sql.setRange(new Range(1,0));

        cvmodel = HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
        logger.log(Level.FINER,"getStagestatusmodel() sql info ::"+RelationalAPI.getInstance().getSelectSQL(sql));
             // The model is added to the cache only after a fresh query. Later calls return this
             // same instance until the cache entry is rebuilt.
             CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS",cvmodel,tableNames);
        }
       return cvmodel;

    }

    public TreeMap getAllStageVsStatusDetails() throws Exception
    {
        try{
        TreeMap hash=new TreeMap();
        CVTableModel cvmodel = cmQUtil.getStageStatusModel();
        HashMap hp = new HashMap();
        TreeMap clone1 = new TreeMap();
        TreeMap innerHash = new TreeMap();
        for(int i=0; i< cvmodel.getRowCount();i++)
        {
             innerHash = new TreeMap();
            hp = (HashMap)cvmodel.getRow(i);
            Set set = hp.keySet();
            Iterator itr=set.iterator();

            while(itr.hasNext())
            {
                Object obj = itr.next();
                // Only keys that contain a space are copied, and the part after the first space
                // becomes the key. These are the names that the merge and key-building code below
                // read, such as "currentstatusid" and "notify_currentstatusname". A null or blank
                // value is stored as "".
                if(obj.toString().indexOf(" ")!=-1){
                    String[] key = obj.toString().split(" ");
                    String key1 = key[1];
                    String value = (String)hp.get(obj.toString());
                    if(hp.get(obj)!=null && !hp.get(obj).toString().trim().equals(""))
                    {
                        innerHash.put(key1, hp.get(obj));
                    }
                    else
                    {
                        innerHash.put(key1, "");
                    }
                }
            }
            // Rows come sorted by WFSTATUSID, and one status can have several rows because of the
            // RolesToNotify join. A row is merged only into the row directly before it, so the
            // sort in getStageStatusModel must stay for the merge to work.
            if(innerHash.get("currentstatusid")!=null && clone1.get("currentstatusid")!=null && innerHash.get("currentstatusid").equals(clone1.get("currentstatusid")))
            {
                String ctrolename = "";
                // Role names are joined with ", " and role ids with a plain ",". A value is added
                // only when the accumulated string does not already contain it as a substring.
                if(innerHash.get("notify_currentstatusname")!=null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname")))
                {
                    String cc=(String)clone1.get("notify_currentstatusname");
                    String hh=innerHash.get("notify_currentstatusname").toString();
                    if(cc.indexOf(hh) == -1){
                     ctrolename=(String)clone1.get("notify_currentstatusname")+","+" "+(String)innerHash.get("notify_currentstatusname");
                    }
                    else{
                     ctrolename=(String)clone1.get("notify_currentstatusname");
                     }
                }
                else
                {
                 ctrolename=(String)clone1.get("notify_currentstatusname");
                }
                    innerHash.put("notify_currentstatusname", ctrolename);

                    String ctroleid = "";
                    if(innerHash.get("notify_currentstatusid")!=null && !(clone1.get("notify_currentstatusid").toString()).equals(innerHash.get("notify_currentstatusid").toString()))
                    {
                        String cc =clone1.get("notify_currentstatusid").toString();
                        String hh = innerHash.get("notify_currentstatusid").toString();
                        if(cc.indexOf(hh) == -1){
                            ctroleid=(clone1.get("notify_currentstatusid").toString())+","+(innerHash.get("notify_currentstatusid").toString());
                             }
                        else{
                            ctroleid=(clone1.get("notify_currentstatusid").toString());
                        }
                    }
                    else if(clone1.get("notify_currentstatusid")!=null)
                    {
                        ctroleid=(clone1.get("notify_currentstatusid").toString());

                    }
                    innerHash.put("notify_currentstatusid", ctroleid);
            }
            // The previous row is kept as its merged copy, not the raw row, so role names and ids
            // build up across all rows of one status. For example, roles A, B and C give "A, B,
            // C".
            clone1 = (TreeMap)innerHash.clone();
            Long statusid = (Long)innerHash.get("currentstatusid");
            // The key is "<stageid>_<statusid>", for example "3_12". Each later row of the same
            // status overwrites the entry under this key, so the last row holds every role merged
            // so far. Every row needs a non-null currentstageid and a currentstatusid that is a
            // Long.
            String key = innerHash.get("currentstageid").toString()+"_"+statusid.toString();
            hash.put(key, innerHash);
            }
        logger.log(Level.FINER, "Treemap in getAllStageVsStatusDetails:"+hash);
        return hash;
      }
      catch(Exception e)
      {
          e.printStackTrace();
          throw e;
      }
    }

    public DataObject getStageStatusModelforutil()throws Exception{
    try{
     ArrayList tableNames = new ArrayList();
        tableNames.add("Change_StageDefinition");
        tableNames.add("Change_StatusDefinition");
        DataObject stageStatDO = null;
        stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", tableNames, true);
             if(stageStatDO == null)
             {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
	        Join join1= new Join("Change_StageDefinition", "Change_StatusDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 2);
		stageSQL.addJoin(join1);

		stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
		stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
		// Only stages and statuses whose ISDELETED is false are loaded, and the result is cached
		// under STAGE_STATUS_MODEL.
		Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED") , Boolean.FALSE, 0);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
                stageSQL.setCriteria(cri);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache("STAGE_STATUS_MODEL", stageStatDO,tableNames);
            }
             logger.log(Level.FINER, "do in stagestatusmodel for util::"+stageStatDO);
             return stageStatDO;
   }
   catch(Exception e){
   e.printStackTrace();
   throw e;
   }
   }

     public HashMap getStageStatusDetailsforBuffer(Long wfID)throws Exception{
     try{
     logger.log(Level.FINER, "getstagestatusdetailsforbuffer() wfid::"+wfID);
     DataObject dobj=getStageStatusModelforutil();
          // Insertion order is kept. Each stage entry "stage_<id>" maps to the stage display name
          // and is followed by its statuses, keyed "<stageid>,<statusid>". For example, "stage_2"
          // comes first, then "2,7" mapping to the status display name.
          HashMap map=new LinkedHashMap();
     String statusid="";
     String stageid="";
     String statusname="";
     String stagename="";
     String id="";
     String name="";
     String stageId="";
     Iterator stageItr=dobj.getRows("Change_StageDefinition");
     while(stageItr.hasNext()){
     Row stageRow=(Row)stageItr.next();
      stageid=stageRow.get("WFSTAGEID").toString();
      stagename=stageRow.get("DISPLAYNAME").toString();
     Criteria crit=new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,0);
      stageId="stage_"+stageid;
      // Each stage key is added only once, so its first position in the map is kept.
      if(map.get(stageId)== null ){
       map.put(stageId, stagename);

      }
     Iterator statusItr=dobj.getRows("Change_StatusDefinition", crit);
     while(statusItr.hasNext()){
     Row statusRow=(Row)statusItr.next();
     statusid=statusRow.get("WFSTATUSID").toString();
     statusname=statusRow.get("STATUSDISPLAYNAME").toString();
     id=stageid+","+statusid;
     name=statusname;
     map.put(id, name);
         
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
     * <p> It will add a new CAB Details.</p>
     * @param keyVals the keyVals will hold a information for CAB Details.
     */

    public DataObject addCABInfo(HashMap keyVals ) throws Exception {
        logger.log(Level.FINER,"addcabinfo() keyvals ::"+keyVals);
                long start = System.currentTimeMillis();
                StringBuffer cabBuf = new StringBuffer();
                DataObject cabDO = rUtil.getPersistenceRemote().constructDataObject();
                String name  = (String)keyVals.get("NAME");
                String desc = (String)keyVals.get("DESCRIPTION");
                String accId = (String) keyVals.get("accId");
                Long accIdL = null;
                if(accId!=null){
                    accIdL = new Long(accId);
                }
                // CABUSERS must be a non-null array. Each entry must parse as a Long, or the
                // method throws before anything is added.
                String[] users = (String [])((String[])(String[])keyVals.get("CABUSERS"));
                Row cabRow = new Row("CABDefinition");
                cabRow.set("NAME", name);
                cabRow.set("DESCRIPTION", desc);
                // This becomes the system log text, for example "Adding CAB \nName: X,
                // Description: Y, CAB Members ID: 4, 9".
                cabBuf.append("Adding CAB \n");
                cabBuf.append("Name: "+name);
                cabBuf.append(", Description: "+desc);

                cabDO.addRow(cabRow);

                cabBuf.append(", CAB Members ID: ");
                for(int i=0;i<users.length;i++) {
                    Row memberRow = new Row("CABMembers");
                    // Each member row takes the CABID value the CAB row holds at this point. The
                    // CAB and its members are then persisted together in one DataObject.
                    memberRow.set("CABID", cabRow.get("CABID"));
                    memberRow.set("USERID", new Long(users[i]));
                    if(i==0){
                        cabBuf.append(users[i]);
                    }
                    else {
                       cabBuf.append(", "+users[i]);
                    }
                    cabDO.addRow(memberRow);
                }
                cabDO = rUtil.add(cabDO);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","CAB",cabBuf.toString(),"", 2, 1);
                long end = System.currentTimeMillis();
                logger.log(Level.FINER,"addcabinfo() dataobject ::"+cabDO);
                logger.log(Level.FINEST,"Time Taken : addCAB : $0 ms", new Object[]{Long.valueOf(end - start)});
                return cabDO;
    }

    /**
     * <p> It will update a CAB Details.</p>
     * @param keyVals the keyVals will hold a information for CAB Details.
     */

    public DataObject updateCABInfo(HashMap keyVals ) throws Exception {
        logger.log(Level.FINER,"updatecabinfo() keyvals ::"+keyVals);
                long start = System.currentTimeMillis();
                String name  = (String)keyVals.get("NAME");
                String desc = (String)keyVals.get("DESCRIPTION");
                String accId = (String) keyVals.get("accId");
                Long accIdL = null;
                if(accId!=null){
                    accIdL = new Long(accId);
                }
                String[] users = (String [])((String[])(String[])keyVals.get("CABUSERS"));
                Long cabId = new Long((String)keyVals.get("CABID"));
                StringBuffer cabBuf = new StringBuffer();

                // Members are replaced, not merged. Every existing member row for this CAB is
                // deleted before the submitted list is added back.
                Criteria crit = new Criteria(Column.getColumn("CABMembers", "CABID"), cabId, 0);
                rUtil.getPersistenceRemote().delete(crit);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
                sql.addSelectColumn(Column.getColumn("CABDefinition", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("CABDefinition","CABID"), cabId, 0));
                DataObject cabDO = DataAccessUtil.getInstance().get(sql);
                Row cabRow = cabDO.getRow("CABDefinition");
                ServiceDeskUtil.getInstance();
                // ORGID is written only under an MSP license. It is set to null when the request
                // has no accId.
                if(ServiceDeskUtil.isMSPLicense()){
                    cabRow.set("ORGID", accIdL);
                }
                cabRow.set("NAME", name);
                cabRow.set("DESCRIPTION", desc);
                cabBuf.append("Updating CAB \n");
                cabBuf.append("Name: "+name);
                cabBuf.append(", Description: "+desc);
                cabDO.updateRow(cabRow);
                cabBuf.append(", CAB Members ID: ");
                for(int i=0;i<users.length;i++) {
                    Row memberRow = new Row("CABMembers");
                    memberRow.set("CABID", cabRow.get("CABID"));
                    memberRow.set("USERID", new Long(users[i]));
                    if(i==0){
                        cabBuf.append(users[i]);
                    }
                    else {
                       cabBuf.append(", "+users[i]);
                    }
                    cabDO.addRow(memberRow);
                }
                cabDO = rUtil.update(cabDO);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","CAB",cabBuf.toString(),"",2, 2);
                long end = System.currentTimeMillis();
                logger.log(Level.FINER,"updatecabinfo() do ::"+cabDO);
                logger.log(Level.FINEST,"Time Taken : updateCAB : $0 ms", new Object[]{Long.valueOf(end - start)});
                return cabDO;
    }
       public Long getMyOpenChangesCount(Long userId) throws Exception
            {
        logger.log(Level.FINER,"getmyopenchangescount() userid ::"+userId);
        SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("ChangeDetails") );
        Column col= Column.getColumn("ChangeDetails", "CHANGEID" );
        sql.addSelectColumn(col.count());
        // Counts the CHANGEID values of this technician's changes, filtered against the stage id
        // looked up for "Completed". The count query returns a single cell, read at row 0, column
        // 0.
        Criteria stCrit = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),SDUtil.getStageID("Completed"),1);
        Criteria userCrit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),userId,0);
        sql.setCriteria(stCrit.and(userCrit));
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
        logger.log(Level.FINER,"getmyopenchangescount() sql ::"+RelationalAPI.getInstance().getSelectSQL(sql));
        return (Long)impl.getValueAt(0,0);
        }

        public SelectQueryImpl getReasonForChangeSQL() throws Exception
    {
        // A new query is built on every call, so callers can set their own criteria without
        // affecting other callers.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ReasonForChangeDetails", "*"));
        return sql;
    }

      public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception{
          try{
        List tableNames=new ArrayList();
        tableNames.add("ReasonForChangeDetails");
        ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS",tableNames,true);
        if(data==null){
        HashMap hp = new HashMap();
        SelectQueryImpl sql = getReasonForChangeSQL();
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dobj.getRows("ReasonForChangeDetails");
        while(iter.hasNext())
        {
            Row row = (Row)iter.next();
            // The map goes from reason ID to NAME and includes deleted reasons.
            // getActiveReasonForChangeDetails falls back to it for a reason that is no longer
            // active.
            hp.put((Long)row.get("ID"), (String)row.get("NAME"));
        }
        data = new ReadOnlyMap(hp);
        CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS",data,tableNames);
        }
        logger.log(Level.FINER, "data in getall reasonfor changedetails:"+data);
        return data;
    }
    catch(Exception e)
    {
        e.printStackTrace();
        throw e;
    }
    }


    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception{
        try{
            logger.log(Level.FINER,"getactivereasonforchangedetails() reasonid ::"+reasonID);
            HashMap hp  = new HashMap();
            List tableNames=new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS",tableNames,true);
            if(data == null){
                SelectQueryImpl sql=getReasonForChangeSQL();
                // Only reasons that are not deleted go into the active cache entry.
                Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails", "ISDELETED"),Boolean.FALSE,0);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dObj.getRows("ReasonForChangeDetails");
                while(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String)row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            //To avoid to add reason as empty. when the selected reason is deleted by admin add the already selected reason manually.
            hp = new HashMap(data);
            // When reasonID is null or still active, the cached map itself is returned.
            if(reasonID != null && hp.get(reasonID) == null){
                ReadOnlyMap fullMap = getAllReasonForChangeDetails();
                hp.put(reasonID,fullMap.get(reasonID));
                data = new ReadOnlyMap(hp);
            }
            logger.log(Level.FINER, "data in get active reason for changedetails:"+data);
            return data;
        }
        catch(Exception e)
        {
           e.printStackTrace();
           throw e;
        }
    }

    public SelectQueryImpl getStageSQL() throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        // Stages are sorted ascending by WFSTAGEID.
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition","WFSTAGEID"),true));
        return sql;
    }

    public ReadOnlyMap getAllStageDefinition() throws Exception{
    try{
    ArrayList tableNames = new ArrayList();
    tableNames.add("Change_StageDefinition");
    ReadOnlyMap stageMap = (ReadOnlyMap)CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP",tableNames,true);
        if(stageMap == null)
        {
            LinkedHashMap map = new LinkedHashMap();
           SelectQueryImpl sql = getStageSQL();
           DataObject stageDO = dataAccess.get(sql);
           // The map follows the key order of STAGEVSORDER, not the WFSTAGEID sort of the query.
           // Each key is matched against the stage NAME column.
           Iterator stageIterator= STAGEVSORDER.keySet().iterator();
           while(stageIterator.hasNext())
           {
               Criteria crit=new Criteria(new Column("Change_StageDefinition","NAME"),stageIterator.next(),2);
               Row stageRow = stageDO.getRow("Change_StageDefinition", crit);
               map.put(stageRow.get("WFSTAGEID"),stageRow.get("DISPLAYNAME"));
           }
           // The read-only map is what gets cached and returned, so every caller shares one
           // instance until the cache entry is rebuilt.
           stageMap = new ReadOnlyMap(map);
           CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP",stageMap,tableNames);

        }
        logger.log(Level.FINER, "map in getstagedetails:"+stageMap);
        return stageMap;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }

}
