package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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

/**
 * Query helpers for change data: deleted-value lookup, change-to-service/CI and incident links,
 * the old-stage to workflow-stage/status migration, template and workflow lists, and
 * per-technician scheduled changes.
 */
public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;


    /**
     * Reads columnName only from a row flagged ISDELETED true with the given id. Returns null when
     * no such row exists.
     */
    public Object getDeletedValue(String tableName, String columnID, String columnName, Long idValue) throws Exception{

        logger.log(Level.FINER, "getdeletedvalue() tablenname::"+tableName+" colid::"+columnID+" colname::"+columnName+" idvalue::"+idValue);

        Object valValue = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, 0);
        c1 = c1.and(new Criteria(Column.getColumn(tableName, columnID), idValue, 0));

        sql.setCriteria(c1);
        DataObject dataObject = rUtil.get(sql);

        if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
            Row row = dataObject.getRow(tableName);
            valValue = row.get(columnName);
        }

        logger.log(Level.FINER, "getdeletedvalue() value::"+valValue);
        return valValue;

    }

    /**
     * Copies data into a new map and then puts id/val last, so val replaces any existing value for
     * id. The map passed in is not modified.
     */
    public ReadOnlyMap populateToReadOnlyMap(ReadOnlyMap data, Object id, Object val){

        logger.log(Level.FINER, "populatetoreadonlymap() data::"+data+" id::"+id+" val::"+val);

        HashMap map= new HashMap();
        Iterator it= data.keySet().iterator();

        while(it.hasNext()){
            Object info=it.next();
            Object num=data.get(info);
            map.put(info,num);
        }

        map.put(id,val);
        ReadOnlyMap resData= new ReadOnlyMap(map);
        logger.log(Level.FINER, "populatetoreadonlymap() resdata::"+resData);
        return resData;
    }

    /**
     * Appends SERVICEID values to serList and CIID values to assList. The lists are not cleared
     * first, so calling again with the same lists adds the ids again.
     */
    public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception{

        logger.log(Level.FINER, "getservicesassetlist() changeid::"+changeId+" serlist::"+serList+" asslist::"+assList);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
        String[] pkCol = {"CHANGEID"};
        // Both child tables are joined on CHANGEID from ChangeDetails, and their rows are read
        // from the result separately below.
        sql.addJoin(new Join("ChangeDetails", "ChangeToCI", pkCol, pkCol, 1));
        sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINER, "getservicesssetslist() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));

        Row serRow = null;
        Iterator serIter = dataObject.getRows("ChangeToService");
        while(serIter.hasNext()){
            serRow = (Row)serIter.next();
            serList.add((Long)serRow.get("SERVICEID"));
        }
        Row assRow = null;
        Long ciid = null;
        Iterator assIter = dataObject.getRows("ChangeToCI");
        CMDBUtil.getInstance();
        while(assIter.hasNext()){
            assRow = (Row)assIter.next();
            ciid = (Long)assRow.get("CIID");

            assList.add(ciid);
        }

    }


    public DataObject getAllIncidentsOfChangeAsDO(Long changeId) throws Exception{

        logger.log(Level.FINER, "getallincidenttsofchagneasdo()  changeid::"+changeId);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        String[] pkCol = {"CHANGEID"};
        sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
        sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
        sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", pkCol, pkCol, 1));
        sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", pkCol, pkCol, 1));

        // changeId must not be null, since longValue() is called on it.
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
        sql.setCriteria(crit);
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        logger.log(Level.FINER, "getallincidentsofchangeasdo() do::"+dataObject);
        return dataObject;
    }

    /**
     * Returns STAGEID mapped to {"name", "desc"} from the old stage definitions, in the order
     * getOldStageDO returns rows.
     */
    public LinkedHashMap getOldStatusDetails() throws Exception {
        DataObject dataObject = getOldStageDO();
        Iterator iter = dataObject.getRows("StageDefinition");
        HashMap innerMap = new HashMap();

        Row row = null;
        LinkedHashMap hash = new LinkedHashMap();
        while (iter.hasNext()) {
            row = (Row)iter.next();
            if(hash.get(row.get("STAGEID")) == null) {
                innerMap = new HashMap();
            }
            innerMap.put("name", row.get("NAME"));
            innerMap.put("desc", row.get("DESCRIPTION"));
            hash.put(row.get("STAGEID"), innerMap);
        }

        logger.log(Level.FINER, "getoldstatusdetails() map::"+hash);
        return hash;
    }

    /**
     * Each value must be "newStageId,newStatusId", for example "3,7" moves every ChangeDetails row
     * whose STAGEID equals the key to WFSTAGEID 3 and WFSTATUSID 7. A value of "-1" skips that old
     * stage. Non-numeric parts throw NumberFormatException, which is printed and rethrown.
     */
    public void saveMigrateStatus(LinkedHashMap newStatusMap) throws Exception{
        logger.log(Level.INFO, "savemigratestatus() map::"+newStatusMap);
        try {

            Long oldStatusId = null;
            String newStatusVal = "";
            String newStageId = "";
            String newStatusId = "";
            Set stSet = newStatusMap.keySet();
            Iterator stItr = stSet.iterator();
            Criteria stCri;
            DataObject stDO = null;
            DataObject dummyDO = rUtil.constructDataObject();

            while(stItr.hasNext()){
                oldStatusId = (Long)stItr.next();
                newStatusVal = newStatusMap.get(oldStatusId).toString();
                if(newStatusVal != null && !newStatusVal.equals("-1")){
                    newStageId = newStatusVal.split(",")[0];
                    newStatusId = newStatusVal.split(",")[1];
                    Long newStageIdL = new Long(newStageId);
                    Long newStatusIdL = new Long(newStatusId);
                    stCri = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"), oldStatusId, 0);
                    stDO = DataAccessUtil.getInstance().get("ChangeDetails", stCri);
                    Row stRow;
                    Iterator itr = stDO.getRows("ChangeDetails");
                    while (itr.hasNext()) {
                        stRow = (Row)itr.next();
                        stRow.set("WFSTAGEID", newStageIdL);
                        stRow.set("WFSTATUSID", newStatusIdL);
                        stDO.updateRow(stRow);
                    }
                    // ChangeDetails is updated once per map entry, while the ChangeMigration_Dummy
                    // rows are written only after the loop. A failure on a later entry therefore
                    // leaves earlier stage updates in place with no dummy rows recorded for them.
                    rUtil.update(stDO);

                    logger.log(Level.FINER, "savemigratestatus() do::"+stDO);

                    // These rows are the migration record. isChgStatusMigNotDone treats any row
                    // here as "done", and getChangeMigDummyInfo reads them back.
                    Row dummyRow = new Row("ChangeMigration_Dummy");
                    dummyRow.set("OLDSTAGEID", oldStatusId);
                    dummyRow.set("NEWSTAGEID", newStageIdL);
                    dummyRow.set("NEWSTATUSID", newStatusIdL);
                    dummyDO.addRow(dummyRow);
                }
            }
            rUtil.update(dummyDO);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps each OLDSTAGEID (as a string) to [new stage display name, new status display name]. If
     * several rows share an old stage id, the last one read wins.
     */
    public JSONObject getChangeMigDummyInfo() throws Exception{
        DataObject dObj = null;
        Iterator itr = null;
        Row row = null;
        Long oldStageId = null;
        Long newStageId = null;
        Long newStatusId = null;
        JSONObject jObj = new JSONObject();
        JSONArray jArr;
        dObj = DataAccessUtil.getInstance().get("ChangeMigration_Dummy", (Criteria)null);
        itr = dObj.getRows("ChangeMigration_Dummy");
        while(itr.hasNext()){
            row = (Row)itr.next();
            logger.log(Level.FINER, "getchangemigdummyinfo row::"+row);
            oldStageId = (Long)row.get("OLDSTAGEID");
            newStageId = (Long)row.get("NEWSTAGEID");
            newStatusId = (Long)row.get("NEWSTATUSID");
            String newStageName = ChangeAdminUtil.getInstance().getStageDisplayName(newStageId, true);
            String newStatusName = ChangeAdminUtil.getInstance().getStatusDisplayName(newStatusId, true);
            jArr = new JSONArray();
            jArr.put(newStageName);
            jArr.put(newStatusName);
            logger.log(Level.FINER, "getchangemigdummyinfo jsonarray::"+jArr);
            jObj.put(oldStageId.toString(), jArr);
        }
        return jObj;
    }
    /**
     * Returns true while ChangeMigration_Dummy has no rows and false once any row exists. The
     * result is cached under "CHANGESTATUSMIGRATION" and tied to that table, so the query only
     * runs when the cache has no entry.
     */
    public boolean isChgStatusMigNotDone() throws Exception{
        boolean isMigNotDone = true;
        List tableNames = new ArrayList();
        tableNames.add("ChangeMigration_Dummy");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGESTATUSMIGRATION", tableNames, true);
        if(dObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeMigration_Dummy"));
            Column primaryCol = Column.getColumn("ChangeMigration_Dummy", "ID");
            sql.addSelectColumn(primaryCol);
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("CHANGESTATUSMIGRATION", dObj, tableNames);
        }
        if(!dObj.isEmpty()){
            isMigNotDone = false;
        }
        logger.log(Level.INFO, "isChgStatusMigNotDone():: Is Change Old Status-New Stage Status migration done? : " + isMigNotDone);
        return isMigNotDone;
    }

    public String getWFName(Long wfId) throws Exception {

        logger.log(Level.FINER, "getwfname() wfid::"+wfId);

        SelectQueryImpl sq = getWorkflowSQL();
        // Looks up the workflow by ID, and NAME is read from the single ChangeWF_Definition row
        // returned.
        sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, 0));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = dObj.getRow("ChangeWF_Definition");

        logger.log(Level.FINER, "getwfname() row:::"+row);

        return (row.get("NAME")).toString();
    }

    public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception {
        try{
            logger.log(Level.FINER, "getactionstatusforstage() stageid::"+stageid+" canappr::"+canAppr+" canedit::"+canEdit);

            String[] statusArray = new String[] { "Accepted", "Approved","Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
            HashMap map = new LinkedHashMap();
            HashMap innerMap = new LinkedHashMap();
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, 0);
            // With only canAppr, results are limited by STATUSNAME against statusArray one way;
            // with only canEdit, the other way. When both or neither are set, no status-name
            // filter applies. Both flags are unboxed, so null throws.
            if(canAppr && !canEdit){
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"),statusArray, 8));
            }else if(!canAppr && canEdit){
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"),statusArray, 9));
            }
            // Deleted status definitions are always excluded, whatever the flags.
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"),Boolean.FALSE, 0));
            SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(cri);
            DataObject obj = DataAccessUtil.getInstance().get(sql);
            Row row;
            Iterator itr = obj.getRows("Change_StatusDefinition");
            while (itr.hasNext()) {
                row = (Row)itr.next();
                Long id = (Long)row.get("WFSTATUSID");
                if(map.get(id) == null){
                    innerMap = new HashMap();
                }

                String actionname = (String)row.get("ACTIONNAME");
                // A blank or null ACTIONNAME falls back to STATUSDISPLAYNAME.
                if(actionname == null || actionname.trim().equals("")){
                    actionname = (String)row.get("STATUSDISPLAYNAME");
                }
                String name = (String)row.get("STATUSNAME");

                innerMap.put("actionname", actionname);
                List arr = Arrays.asList(statusArray);
                // Statuses named in statusArray are tagged "approve"; every other status is tagged
                // "edit". This uses the same list that drives the filters above.
                if (arr.contains(name))
                {
                    innerMap.put("operation", "approve");
                }else{
                    innerMap.put("operation", "edit");
                }
                map.put(id, innerMap);
            }

            logger.log(Level.FINER, " Action status for stage value: "+map);
            return map;
        }catch(Exception e){
            logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
            return null;
        }
    }

    /**
     * Builds {"EMERGENCY": {...}, "GENERAL": {...}}. Each part holds TEMPLATE_LIST and
     * WORKFLOW_LIST entries of the form {"ANENTRY": [id, name]}. The given tId and wId are
     * appended when they are not among the active ones, so a current selection still appears in
     * the lists.
     */
    public JSONObject getTemplateWFModel(String tId, String wId) {

        logger.log(Level.FINER, "gettemplatewfmodel() tid::"+tId+" wid::"+wId);

        JSONObject genAndEmerg = new JSONObject();

        try {

            JSONObject eTpltWFJson = new JSONObject();
            ArrayList eAllTplts = new ArrayList();
            ReadOnlyMap<Long,String> emTplts = getActiveEmergencyTemplates(null);
            boolean givenEmTpltPresent = false;

            for (Iterator<Long> itr = emTplts.keySet().iterator(); itr.hasNext(); ) {

                JSONObject eTpltJson = new JSONObject();
                Long tpltIdL = itr.next();
                String tpltId = tpltIdL.toString();
                String tpltName = emTplts.get(tpltIdL);

                if(tId != null && tId.equals(tpltId)){

                    givenEmTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                eTpltJson.put("ANENTRY", aTplt);

                eAllTplts.add(eTpltJson);

            }

            // An inactive given template is added to the emergency list only if it is an emergency
            // template. The general list below adds it without that check.
            if(!givenEmTpltPresent && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId)){
                ArrayList aTplt = new ArrayList();
                JSONObject eTpltJson = new JSONObject();
                aTplt.add(tId);
                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }

            eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);
            ArrayList eAllWFs = new ArrayList();

            ReadOnlyMap<Long,String> emWFs= getActiveEmergencyWorkflows(null);
            boolean givenEmWfPresent = false;

            for (Iterator<Long> itr = emWFs.keySet().iterator(); itr.hasNext(); ) {

                JSONObject eWFJson = new JSONObject();
                Long WFIdL = itr.next();
                String WFId = WFIdL.toString();
                String WFName = emWFs.get(WFIdL);

                if(wId != null && wId.equals(WFId)){

                    givenEmWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }

            if(!givenEmWfPresent && wId != null && ChangeAdminUtil.getInstance().isEmergencyWorkflow(new Long(wId))){
                ArrayList aWF = new ArrayList();
                JSONObject eWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }

            eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);
            genAndEmerg.put("EMERGENCY", eTpltWFJson);

            JSONObject gTpltWFJson = new JSONObject();

            ArrayList gAllTplts = new ArrayList();

            ReadOnlyMap<Long,String> tpltMap = getActiveTemplates(null);
            Iterator itr2 = tpltMap.entrySet().iterator();
            boolean givenTpltPresent = false;

            while (itr2.hasNext()) {
                Map.Entry<Long,String> tpltPair = (Map.Entry)itr2.next();
                JSONObject gTpltJson = new JSONObject();

                Long tpltId = tpltPair.getKey();
                String tpltName = tpltPair.getValue();

                if(tId != null && tId.equals(tpltId.toString())){

                    givenTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                gTpltJson.put("ANENTRY", aTplt);

                gAllTplts.add(gTpltJson);

            }

            if(!givenTpltPresent && tId != null){

                ArrayList aTplt = new ArrayList();
                JSONObject gTpltJson = new JSONObject();
                aTplt.add(tId);

                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));

                gTpltJson.put("ANENTRY", aTplt);
                gAllTplts.add(gTpltJson);
            }

            gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);

            ArrayList gAllWFs = new ArrayList();

            ReadOnlyMap<Long,String> wfMap= getActiveWorkflows(null);
            Iterator itr3 = wfMap.entrySet().iterator();
            boolean givenWfPresent = false;

            while (itr3.hasNext()) {
                Map.Entry<Long,String> wfPair = (Map.Entry)itr3.next();
                JSONObject gWFJson = new JSONObject();
                Long WFId = wfPair.getKey();
                String WFName = wfPair.getValue();

                if(wId != null && wId.equals(WFId.toString())){

                    givenWfPresent = true;

                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                gWFJson.put("ANENTRY", aWF);

                gAllWFs.add(gWFJson);

            }

            if(!givenWfPresent && wId != null){
                ArrayList aWF = new ArrayList();
                JSONObject gWFJson = new JSONObject();
                aWF.add(wId);

                aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));

                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);
            genAndEmerg.put("GENERAL", gTpltWFJson);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting All Templates and WFs model"+e.getMessage());
            return genAndEmerg;
        }

        logger.log(Level.FINER, "gettemplatewfmodel() model::"+genAndEmerg);
        return genAndEmerg;

    }

    /**
     * Returns day-of-month keys mapped to lists of change summaries, not numeric counts. Only
     * changes tied to techId whose SCHEDULEDENDTIME lies in the startTime/endTime window are read.
     * Rows with no SCHEDULEDENDTIME are skipped.
     */
    public HashMap getChangeCountForTech(Long techId , long startTime, long endTime) throws Exception{

        logger.log(Level.FINER, "getchangecountfortech() techid::"+techId+" starttime::"+startTime+" endtime::"+endTime);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

        Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), 4);
        Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), 6);
        Criteria timeCrit = startCrit.and(endCrit);

        Criteria roleCrit = getCritieriaForChangeIdsAssociatedWithUser(null, null, techId);
        sql.setCriteria(timeCrit.and(roleCrit));

        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Row woRow = null;
        Iterator iter= daob.getRows("ChangeDetails");

        HashMap techCounts = new HashMap();

        while(iter.hasNext()){
            woRow = (Row)iter.next();
            Long dueByTime = (Long)woRow.get("SCHEDULEDENDTIME");
            if(dueByTime != null) {
                Date dueDate = new Date(dueByTime.longValue());
                // Date.getDate() is the day of the month (1 to 31) in the default time zone.
                // Changes ending on the 5th of different months therefore share key 5, and the
                // range passed in decides which months can appear.
                Object key = dueDate.getDate();
                ArrayList list= (ArrayList)techCounts.get(key);
                if(list == null) {
                    list = new ArrayList();
                }
                HashMap values = new HashMap();
                values.put("ITEMID", woRow.get("CHANGEID"));
                values.put("TITLE", woRow.get("TITLE"));
                values.put("DESCRIPTION", woRow.get("DESCRIPTION"));
                values.put("STATUSID", woRow.get("WFSTATUSID"));
                values.put("STAGEID", woRow.get("WFSTAGEID"));
                values.put("PRIORITYID", woRow.get("PRIORITYID"));
                list.add(values);
                techCounts.put(key,list);
            }
        }
        logger.log(Level.FINER, "getchangecountfortech() map::"+techCounts);
        return techCounts;

    }



}
