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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil
{
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil =  null;

    public void setValueToRow(Row row,HashMap<String, String> keyVals,String colName,String comp,String type) throws Exception
    {
        logger.log(Level.FINER,"setvaluetorow() row::"+row+" keyval::"+keyVals+"colname::"+colName+"comp::"+comp+"type::"+type);
        String value = keyVals.get(colName);
        // A value equal to comp, or "0", leaves the column untouched. For example, with comp "-1"
        // a value of "-1" sets nothing for non-Boolean types.
        if(value!=null && !value.equals(comp) && !value.equals("0"))
        {
            Object val = value;
            if(type.equals("Integer"))
            {
                val = new Integer(value);
            }
            else if(type.equals("Long") && value!= null && !value.equals("0") && !value.equals("-1"))
            {
                val = new Long(value);
            }
            row.set(colName, val);
        }
        // Boolean columns are always written, and this overrides any string set above.
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives TRUE, while null,
        // "yes" or "1" give FALSE.
        if(type.equals("Boolean"))
        {
            if(value!=null && !Boolean.valueOf(value).equals(false))
            {
                row.set(colName, Boolean.TRUE);
            }
            else
            {
                row.set(colName, Boolean.FALSE);
            }
        }
    }

    public ArrayList getSubmittedUserList(Long itemId,String notifyTo) throws Exception
    {
        logger.log(Level.FINER,"getsubmitteduserlist() itemid::"+itemId+"notifyto::"+notifyTo);
        Criteria crit = new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),new Long(itemId.longValue()),0);
        ArrayList list = new ArrayList(); 
        if(notifyTo!=null && !notifyTo.equals(""))
        {
            String[] notify = notifyTo.split(",");
            Long[] selectedIds =new Long[notify.length];
            for(int i=0;i<notify.length;i++)
            {
                // Empty tokens, as in "5,,7", leave a null slot in selectedIds. A non-numeric
                // token throws NumberFormatException.
                if(!notify[i].equals(""))
                selectedIds[i] = Long.parseLong(notify[i]);
            }
            // Narrows the CAB rows of the change to the user IDs listed in notifyTo. A null or
            // empty notifyTo returns every CAB member.
            crit = crit.and(new Criteria(Column.getColumn("ChangeToCAB","USERID"),selectedIds,8));
        }
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(crit);
        DataObject currentList = DataAccessUtil.getInstance().get(sql);
        Iterator users = currentList.getRows("ChangeToCAB");
        while(users.hasNext())
        {
            Row row = (Row) users.next();
            // IDs are returned as strings, not Longs.
            list.add(row.get("USERID").toString());
        }
        logger.log(Level.FINER,"getsubmitteduserlist() list::"+list);
        return list;
    }

    public SelectQueryImpl getChangeCABSql() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB","*"));
        return sql;
    }

    public DataObject getChangeCAB(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getchangecab() changeid::"+changeId);
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeId,0));
        DataObject currentList = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINER,"getchangecab() do::"+currentList);
        return currentList;
    }

    public void updateChangeCAB(Long changeId,ArrayList<String> updateList,Long loginUserID) throws Exception
    {
        logger.log(Level.FINER,"updatechangecab() changeid::"+changeId+" list::"+updateList+" uid::"+loginUserID);
        DataObject currentList = rUtil.constructDataObject();
        Row historyRow = null;
        for(Iterator<String> ir = updateList.iterator(); ir.hasNext();)
        {
            String userId = ir.next();
            Long userIdL = new Long(userId);
            Row row = new Row("ChangeToCAB");
            row.set("CHANGEID", changeId);
            row.set("USERID", userIdL);
            currentList.addRow(row);
            
            //Creating History
            if(historyRow == null)
            {
                historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId.longValue()),loginUserID ,"ADD","Change");
                currentList.addRow(historyRow);
            }
            // Each diff row points at the shared HISTORYID. It records an empty old value and the
            // added user ID as the new value.
            Object hisId = historyRow.get("HISTORYID");
            currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
        }
        logger.log(Level.FINER,"updatechangecab() currentlist::"+currentList);
        currentList = rUtil.update(currentList);
    }

    public DataObject getCmCoCrDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getcmcocrdo() changeid::"+changeId);
        ChangeManagementUtil.getInstance();
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();
        // A DataObject already held in the thread-local under "ChangeDetailsFull" is returned
        // as-is and the query is skipped. A freshly fetched result is not stored back.
        DataObject dObj = (DataObject) hMapLcl.get("ChangeDetailsFull");
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: "+ dObj);
        if(dObj==null)
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));

            // One join per role column, under the aliases ChangeOwner, ChangeRequester and
            // ChangeManager, so the three user lookups stay apart.
            pcUtil.addAaaUserToSQL(sq, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
            pcUtil.addAaaUserToSQL(sq, "INITIATORID", "ChangeDetails", "ChangeRequester");
            pcUtil.addAaaUserToSQL(sq, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
                        
            Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),new Long(changeId.longValue()),0);
            sq.setCriteria(crit);

            dObj = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: "+dObj);
        }
        return dObj;
    }

    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getchangeroelusermappingdo() changeid::"+changeId);
        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),new Long(changeId.longValue()),0));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINER,"getchangeroleusermappingdo() dobj::"+dObj);
        return dObj;
    }

    /**
     * Returns the user IDs, not role IDs, mapped to the change under any of the given role names.
     * The filter runs in memory on the fetched rows. The set collapses a user who holds several of
     * the roles.
     */
    public HashSet<Long> getFilteredRoleIDs(Long changeId,ArrayList<String> roles) throws Exception
    {
        logger.log(Level.INFO, "getfilteredroleids() criteria to appled for roles ::" +roles);
        ArrayList<Long> roleIds = new ArrayList<Long>();
        for(int i=0;i<roles.size();i++){
            Long roleId = ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
            roleIds.add(roleId);
        }
        
        HashSet<Long> userIds = new HashSet<Long>();
        DataObject dObj = getChangeRoleUserMappingDO(changeId);
        Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"), roleIds.toArray(),8);
        Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", crit);
        while (roleItr.hasNext()) {
            Row useridRow = (Row) roleItr.next();
            userIds.add((Long) useridRow.get("USERID"));
        }
        logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::" +userIds);
        return userIds;
    }

    public void deleteNonLoginKeys(Long changeId,ArrayList usersToBeDeleted) throws Exception
    {
        logger.log(Level.FINER,"deletenonloginkeys() changeid::"+changeId+" userstobedeleted::"+usersToBeDeleted);
        Criteria delCrit = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, 0);
        // Only keys of this change that belong to the listed users are deleted.
        Criteria delCrit1 = delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), usersToBeDeleted.toArray(), 8));
        logger.log(Level.FINER,"deletenontloginkeys() cri::"+delCrit1);
        rUtil.delete(delCrit1);
    }

    public void saveCmCoCrValues(Long changeId, Long nCmId, Long nCrId, Long nTechId) throws Exception
    {
        logger.log(Level.FINER,"savecmcocrvalues() changeid::"+changeId+" ncmid::"+nCmId+" nCrId::"+nCrId+" nTechid::"+nTechId);
        UpdateQuery upQ = new UpdateQueryImpl("ChangeDetails");
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        
        upQ.setCriteria(crit);
        
        // All three role columns of the change row are written in a single update statement.
        upQ.setUpdateColumn("CHANGEMANAGERID", nCmId);
        upQ.setUpdateColumn("INITIATORID", nCrId);
        upQ.setUpdateColumn("TECHNICIANID", nTechId);

        
        rUtil.update(upQ);
    }

    public SelectQueryImpl getRolesToNotifySQL() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RolesToNotify"));
        sql.addSelectColumn(Column.getColumn("RolesToNotify","*"));
        return sql;
    }

    public ReadOnlyMap<Long,String> getStatusToRolesModel() throws Exception
    {
        ArrayList tableNames = new ArrayList();
        tableNames.add("RolesToNotify");
        HashMap<Long, String> hash = new HashMap<Long, String>();
        // The map is cached under "ROLESTONOTIFY_MAP" against the RolesToNotify table. It is
        // rebuilt from the table only on a cache miss.
        ReadOnlyMap<Long,String> stToRoles = (ReadOnlyMap)CacheUtil.getFromCache("ROLESTONOTIFY_MAP",tableNames,true);
        if(stToRoles==null)
        {
            SelectQueryImpl sql =getRolesToNotifySQL();
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator itr = rolesDO.getRows("RolesToNotify");
            while(itr.hasNext())
            {
                Row catRow = (Row) itr.next();
                Long stid = (Long) catRow.get("STATUSID");
                String roleid = catRow.get("ROLEID").toString();
                // Several rows for one status are joined into one comma-separated string in row
                // order. For example, status 3 with roles 10 and 12 gives "10,12".
                if(hash.get(stid)!=null)
                {
                        roleid = hash.get(stid)+","+roleid;
                        hash.put(stid, roleid);
                        continue;
                }
                hash.put(stid, roleid);
            }
            // It is wrapped read-only before caching because the same instance is handed to every
            // caller.
            stToRoles = new ReadOnlyMap<Long,String>(hash);
            CacheUtil.addToCache("ROLESTONOTIFY_MAP", stToRoles, tableNames);
        }
        logger.log(Level.FINER,"getstatustorolesmodel() map::"+stToRoles);
        return stToRoles;
    }
   
    public HashMap getUnapprovedChangesforGV(Criteria critTime,Long siteID) throws Exception
    {
        logger.log(Level.FINER,"getunapprovedchangesforGV() cri::"+critTime+" siteid::"+siteID);
        // LinkedHashMap keeps the query's CREATEDTIME order for the caller. The result holds at
        // most 100 entries because of the range set below.
        HashMap innerMap = new LinkedHashMap();
        HashMap outerMap = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition", new String[] {"CHANGETYPEID"}, new String[] {"CHANGETYPEID"},1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        // Both closing statuses are excluded, so only changes that are neither Completed nor
        // Canceled under the Close stage are returned.
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,1);
        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(1),0);
        Criteria siteCri =null;
        // A null siteID is passed on as "-2". When no site or group restriction comes back, only
        // the status and approval filters apply.
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID==null?"-2":siteID.toString());
        if(siteCri!=null)
        {sql.setCriteria(compCri.and(apprCri).and(siteCri));}
        else
            sql.setCriteria(compCri.and(apprCri));
        // Newest changes come first, so the 100-row range keeps the most recent ones.
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails","CREATEDTIME"),false));
        sql.setRange(new Range(0,100));
        logger.log(Level.FINER,"getunapprovedchangesforGV()::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        while(iter.hasNext())
        {
            Row change = (Row) iter.next();
            String changeId = change.get("CHANGEID").toString();
            String title = change.get("TITLE").toString();
            String colorCode = "";
            String typeName = "";
            // This if governs only the next line. The lookups and puts below run for every row, so
            // a repeated CHANGEID overwrites its entry.
            if(outerMap.get(changeId)==null)
                innerMap = new HashMap();
                Long changeTypeId = (Long) change.get("CHANGETYPEID");
                if(changeTypeId!=null)
                {
                    Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition","CHANGETYPEID"),changeTypeId,0);
                    Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                    colorCode = ctRow.get("COLORCODE").toString();
                    typeName = ctRow.get("NAME").toString();
                }
                innerMap.put("title", title);
                innerMap.put("typeid", changeTypeId);
                innerMap.put("colorcode",colorCode);
                innerMap.put("typename",typeName);
                outerMap.put(changeId,innerMap);
                logger.log(Level.FINER,"getunapprovedchangesforgv() map::"+outerMap);
            }
            return outerMap;
    }

    public HashMap<Long,HashMap> getApprovedChangesForGV(Criteria critTime,Long siteID) throws Exception
    {
        logger.log(Level.FINER,"getapprovedchangesforGV() crit::"+critTime+" siteid::"+siteID);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition", new String[] {"CHANGETYPEID"}, new String[] {"CHANGETYPEID"},1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,1);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,1);
        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(2),0);
        Criteria siteCri = null;
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID==null?"-2":siteID.toString());
        // critTime is always ANDed first, so it must not be null here.
        if(siteCri!=null)
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        else
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        sql.setRange(new Range(0,100));
        logger.log(Level.FINE,"getapprovedchangesforGV() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE,"getapprovedchangesforGV() dataobject::"+daob);
        // This is a plain HashMap keyed by CHANGEID, so the caller gets no row order.
        HashMap<Long,HashMap> data = new HashMap();
        Iterator iter = daob.getRows("ChangeDetails");
        while(iter.hasNext())
        {
            Row change = (Row) iter.next();
            HashMap chData = new HashMap();
            data.put((Long) change.get("CHANGEID"),chData);
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            chData.put("CHANGEID", change.get("CHANGEID"));
            chData.put("CHANGETYPEID", changeTypeId);
            chData.put("TITLE", change.get("TITLE"));
            // COLORCODE and NAME are added only when the change has a type. Callers must allow for
            // them being absent.
            if(changeTypeId!=null)
            {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition","CHANGETYPEID"),changeTypeId,0);
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                chData.put("COLORCODE", ctRow.get("COLORCODE"));
                chData.put("NAME", ctRow.get("NAME"));
            }
        }
        logger.log(Level.FINER,"getapprovedchangesforgv() data::"+data);
        return data;
    }

    public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getuserkeyforgivenchange() userid::"+userId+" changeid::"+changeId);
        String key = null;
        SelectQuery sql = new SelectQueryImpl( new Table("Change_NonLoginKeys"));
        sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
        Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"),changeId,0);
        cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"),userId,0));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Only the first matching key row is read. With no row the method returns null.
        Row row = dObj.getRow("Change_NonLoginKeys");
        if(row!=null)
        {
            key = (String) row.get("AUTHKEY");
        }
        logger.log(Level.FINER,"getuserkeyforgivenchange() key::"+key);
        return key;
    }
    
    public SelectQueryImpl getChangeRoleUserMappingSQL() throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
        return sql;
    }
    
    public ArrayList getChangeRoleIDsOfUser(String userid , String changeid) throws Exception
    {
        logger.log(Level.FINER,"getchangeroleidsofuser() userid::"+userid+" changeid::"+changeid);
        // Roles are cached per user and change in the thread-local, so the query below runs once
        // per pair on a thread.
        List roleList = ChangeManagementUtil.getInstance().getUsersRoleFromThreadLocal(userid, changeid);
        if(roleList==null)
        {
            ArrayList roleArr= new ArrayList();
            // Both IDs must parse as numbers, otherwise NumberFormatException is thrown before any
            // query.
            Long useridL = new Long(userid);
            Long changeidL = new Long(changeid);
            Criteria cri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"),useridL,0);
            cri = cri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"),changeidL,0));
            SelectQueryImpl sql = getChangeRoleUserMappingSQL();
            sql.setCriteria(cri);
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dobj.getRows("ChangeRoleUserMapping");
            while(itr.hasNext())
            {
               Row row = (Row) itr.next();
               Long roleid = (Long) row.get("ROLEID");
               roleArr.add(roleid);
            }
            logger.log(Level.FINER,"getchangeroleidsofuser() arraylist::"+roleArr);
            // The cached list is unmodifiable. The method returns a fresh copy so callers can
            // change it without touching the cache.
            roleList = Collections.unmodifiableList(roleArr);
            ChangeManagementUtil.getInstance().setUsersRolesInThreadLocal(userid, changeid, roleList);
        }
        return new ArrayList(roleList);
    }
}
