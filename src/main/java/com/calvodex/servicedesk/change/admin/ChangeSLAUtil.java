/*
 * Manages change SLA definitions kept in ChangeSLADef, their escalation levels in
 * ChangeSLAEscalationDef and the roles each level notifies in ChangeSLAEscalationToRoles. Every
 * read goes through getAllSLADO, which loads all three tables with one left-joined query and
 * caches the result under ALL_CHANGE_SLA_DO. processSLADO then turns the chosen SLA rows into
 * nested maps for callers. An SLA's condition is stored as a select query: composeQueryFromRules
 * builds it from a rules map when saving, and decomposeQueryToRules walks it back into rules when
 * reading, using the rule and column maps the private constructor fills once. Each write (addSLA,
 * updateSLA, deleteGivenListOfSLA, reorderSLA) edits a DataObject, persists it and records the
 * outcome with populateSystemLog; updateSLA also recalculates escalations on changes whose SLA
 * timings changed.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeAdminAPI;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.sla.SLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryParser.QueryParser;

/**
 * One shared instance, obtained through getInstance; the constructor fills the rule maps and
 * nothing in this class writes to them afterwards.
 */
public class ChangeSLAUtil {

    private Logger logger = Logger.getLogger(ChangeSLAUtil.class.getName());
    /**
     * Supplies the persistence handle used for queries, adds, updates and deletes, and the user
     * transaction that updateSLA and deleteGivenListOfSLA begin and commit.
     */
    private ResourcesUtil rUtil = null;
    /**
     * Its constructIdAsObj turns arrays of ids into lists of id objects, for the updater ("user"),
     * the notified roles ("change_roles") and the condition values (one rule name each).
     */
    private ChangeAdminAPI chgAdminAPI = null;

    /**
     * Rule name to the table whose column composeQueryFromRules filters on; every rule uses
     * ChangeDetails except services, which is matched through the joined ChangeToService table.
     */
    private ReadOnlyMap<String, String> ruleToChangeTable = null;
    /**
     * Rule name to the column tested in the stored condition query; paired with ruleToChangeTable
     * to build each Column.
     */
    private ReadOnlyMap<String, String> ruleToChangeColumn = null;
    /**
     * Rule name to the definition table that decomposeQueryToRules checks stored ids against;
     * emergency has no entry because ISEMERGENCY is read back as a plain boolean without any
     * lookup.
     */
    private ReadOnlyMap<String, String> ruleToBaseTable = null;
    /**
     * Rule name to the id column of that definition table; for every rule present it is the same
     * column name as in ruleToChangeColumn.
     */
    private ReadOnlyMap<String, String> ruleToBaseColumn = null;
    /**
     * Rule name to a dotted key string, with an entry for each of the six rules.
     */
    private ReadOnlyMap<String, String> ruleToKey = null;
    /**
     * Reverse of ruleToChangeColumn, so decomposeQueryToRules can turn a criteria column name back
     * into the rule name the rest of the class uses as a key.
     */
    private ReadOnlyMap<String, String> changeColumnToRule = null;
    /**
     * Set only by getInstance; stays null until the first successful construction.
     */
    private static ChangeSLAUtil changeSLA = null;
    /**
     * Static but assigned in the constructor; updateSLA hands it the recalculated escalations to
     * apply to the changes.
     */
    private static SLAUtil slaUtil = null;
    private HdServiceDeskUtil hdSDUtil = null;

    /**
     * Synchronized so concurrent first calls build only one instance; if the constructor throws,
     * changeSLA stays null and the next call tries again.
     */
    public static synchronized ChangeSLAUtil getInstance() throws Exception {
        if(changeSLA == null){
            changeSLA = new ChangeSLAUtil();
        }
        return changeSLA;
    }

    /**
     * Gets the helper singletons first, then builds the six lookup maps; all of them must exist
     * before any other method runs, because reads and writes both depend on them.
     */
    private ChangeSLAUtil() throws Exception{
        logger.log(Level.INFO, "Inside ChangeSLAUtil() constructor");
        rUtil = ResourcesUtil.getInstance();
        slaUtil = SLAUtil.getInstance();
        hdSDUtil = HdServiceDeskUtil.getInstance();
        chgAdminAPI = new ChangeAdminAPI();


        // Five of the six rules live on ChangeDetails; services needs ChangeToService because
        // composeQueryFromRules inner-joins that table on CHANGEID.
        LinkedHashMap tempMap1 = new LinkedHashMap();
        tempMap1.put("type", "ChangeDetails");
        tempMap1.put("impact", "ChangeDetails");
        tempMap1.put("emergency", "ChangeDetails");
        tempMap1.put("category", "ChangeDetails");
        tempMap1.put("risk", "ChangeDetails");
        tempMap1.put("services", "ChangeToService");
        this.ruleToChangeTable = new ReadOnlyMap(tempMap1);

        LinkedHashMap tempMap2 = new LinkedHashMap();
        tempMap2.put("type", "CHANGETYPEID");
        tempMap2.put("impact", "IMPACTID");
        tempMap2.put("emergency", "ISEMERGENCY");
        tempMap2.put("category", "CATEGORYID");
        tempMap2.put("risk", "RISKID");
        tempMap2.put("services", "SERVICEID");
        this.ruleToChangeColumn = new ReadOnlyMap(tempMap2);

        // Only the rules that reference a definition table appear here; a lookup for emergency
        // would return null, which is why decomposeQueryToRules skips ISEMERGENCY.
        LinkedHashMap tempMap3 = new LinkedHashMap();
        tempMap3.put("type", "ChangeTypeDefinition");
        tempMap3.put("impact", "ImpactDefinition");
        tempMap3.put("category", "CategoryDefinition");
        tempMap3.put("risk", "RiskDefinition");
        tempMap3.put("services", "ServiceDefinition");
        this.ruleToBaseTable = new ReadOnlyMap(tempMap3);

        LinkedHashMap tempMap4 = new LinkedHashMap();
        tempMap4.put("type", "CHANGETYPEID");
        tempMap4.put("impact", "IMPACTID");
        tempMap4.put("category", "CATEGORYID");
        tempMap4.put("risk", "RISKID");
        tempMap4.put("services", "SERVICEID");
        this.ruleToBaseColumn = new ReadOnlyMap(tempMap4);

        // Must stay the exact inverse of ruleToChangeColumn; a column added there without a
        // matching entry here would give decomposeQueryToRules a null rule name.
        LinkedHashMap tempMap5 = new LinkedHashMap();
        tempMap5.put("CHANGETYPEID", "type");
        tempMap5.put("IMPACTID", "impact");
        tempMap5.put("ISEMERGENCY", "emergency");
        tempMap5.put("CATEGORYID", "category");
        tempMap5.put("RISKID", "risk");
        tempMap5.put("SERVICEID", "services");
        this.changeColumnToRule = new ReadOnlyMap(tempMap5);

        LinkedHashMap tempMap6 = new LinkedHashMap();
        tempMap6.put("type", "sdp.itil.common.changetype");
        tempMap6.put("risk", "sdp.admin.change.risk");
        tempMap6.put("impact", "sdp.problem.impact");
        tempMap6.put("category", "sdp.requests.common.category");
        tempMap6.put("services", "sdp.itil.common.serviceaffected");
        tempMap6.put("emergency", "sdp.change.rfc.emergency");
        this.ruleToKey = new ReadOnlyMap(tempMap6);
    }


    /**
     * Builds the six condition fields in a fixed order (impact, category, type, services, risk,
     * emergency). Each is a map holding "name", a rule name that composeQueryFromRules accepts as
     * a key, and "values", the definitions for that rule passed through hdSDUtil.getSortedMap.
     */
    private ArrayList<HashMap<String,Object>> getSLACriteriaFields() throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "getSLACriteriaFields() start : "+methodStartTime);

        ArrayList criteriaFields = new ArrayList();
        Object temp = null;

        LinkedHashMap impactMap = new LinkedHashMap();
        // Each definition lookup returns a map, which getSortedMap orders before it goes into the
        // field's "values" entry.
        temp = SDUtil.impactDefinition();
        impactMap.put("name", "impact");
        impactMap.put("values", hdSDUtil.getSortedMap((Map)temp));
        criteriaFields.add(impactMap);

        LinkedHashMap categoryMap = new LinkedHashMap();
        temp = WorkOrderUtil.getInstance().categoryDefinition();
        categoryMap.put("name", "category");
        categoryMap.put("values", hdSDUtil.getSortedMap((Map)temp));
        criteriaFields.add(categoryMap);

        LinkedHashMap typeMap = new LinkedHashMap();
        temp = ChangeAdminUtil.getActiveChangeTypeDefinition(null);
        typeMap.put("name", "type");
        typeMap.put("values", hdSDUtil.getSortedMap((Map)temp));
        criteriaFields.add(typeMap);

        LinkedHashMap servicesMap = new LinkedHashMap();
        temp = SDUtil.serviceDefinition();
        servicesMap.put("name", "services");
        servicesMap.put("values", hdSDUtil.getSortedMap((Map)temp));
        criteriaFields.add(servicesMap);

        LinkedHashMap riskMap = new LinkedHashMap();
        temp = ChangeAdminUtil.getInstance().getActiveRiskDetails();
        riskMap.put("name", "risk");
        riskMap.put("values", hdSDUtil.getSortedMap((Map)temp));
        criteriaFields.add(riskMap);

        LinkedHashMap emergencyMap = new LinkedHashMap();
        // Emergency has no definition table, so its choices are the literal list [true, false],
        // matching the Boolean that composeQueryFromRules compares with EQUAL.
        ArrayList<Boolean> val = new ArrayList<Boolean>();
        val.add(true);
        val.add(false);
        emergencyMap.put("name", "emergency");
        emergencyMap.put("values", val);
        criteriaFields.add(emergencyMap);

        logger.log(Level.FINE, "getSLACriteriaFields() end : "+System.currentTimeMillis()+"\nDuration for getSLACriteriaFields() : "+(System.currentTimeMillis()-methodStartTime));
        return criteriaFields;
    }

    /**
    * To get the configuration details to create SLA. These details include details about
    * all condition fields and the possible values for each of those fields.
    * @return configurationMap - HashMap containing all values for all the fields to be included to create a sla
    * @throws java.lang.Exception
    */
    public HashMap getSLAConfigurationDetails() throws Exception{

        // Returns a map with two keys: "change_roles" for the roles an escalation can notify, and
        // "condition_fields" for the rule names and allowed values described in
        // getSLACriteriaFields.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "getSLAConfigurationDetails() start : "+methodStartTime);
        
        HashMap hm = new HashMap();
        hm.put("change_roles",ChangeAdminUtil.getInstance().getAllChange_Roles());
        hm.put("condition_fields", this.getSLACriteriaFields());
        logger.log(Level.FINE, "Change SLA -> configurationMap : "+hm);

        logger.log(Level.INFO, "getSLAConfigurationDetails() end : "+System.currentTimeMillis()+"\nDuration for getSLAConfigurationDetails() : "+(System.currentTimeMillis()-methodStartTime));
        return hm;
    }

    /**
     * To get details about all the SLA's that satisfies the given list of id's (slaIdList). If slaIdList is null, then details
     * about all SLA's (including deleted) will be returned.
     * @param slaIdList - List of Sla id's for which sla detailes needs to be retrieved. May be null.
     * @return ArrayList containing details about all the SLA that matches the given input
     * @throws java.lang.Exception
     */
    public ArrayList<HashMap<String, Object>> getGivenListOfSLA(ArrayList<Long> slaIdList) throws Exception{

        // Works entirely on the cached SLA DataObject; ids that match no row are left out of the
        // result without error.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "getGivenListOfSLA() start : "+methodStartTime);
        logger.log(Level.INFO, "getGivenListOfSLA() slaIdList : "+slaIdList);

        DataObject dObj = getAllSLADO();
        // A null list means no criteria, so processSLADO returns every ChangeSLADef row, deleted
        // ones included; otherwise rows are filtered with SLAID IN the given ids.
        ArrayList<HashMap<String,Object>> ret = processSLADO(dObj, slaIdList == null ? null : new Criteria( new Column("ChangeSLADef","SLAID"), slaIdList.toArray(),QueryConstants.IN));
        logger.log(Level.FINE, "getGivenListOfSLA result : "+ret.toString());
        logger.log(Level.INFO, "getGivenListOfSLA(slaIdList) end : "+System.currentTimeMillis()+"\nDuration for getSLA(slaIdList) : "+(System.currentTimeMillis()-methodStartTime));
        return ret;
    }

    /**
     * To get details about all the SLA belongs to the given Site (siteId). If siteId is null or 0, then sla belongs to Default site will be returned.
     * @param excludeDeletedSLAs - info indicating whether to exclude deleted SLA's from output or not.
     * @param siteId - Site id to which the return list of SLA's belongs to.
     * @return ArrayList containing details about all the SLA that matches the given input
     * @throws java.lang.Exception
     */
    public ArrayList<HashMap<String, Object>> getListOfSLA(Long siteId, boolean excludeDeletedSLAs) throws Exception{

        // Filters the cached SLA DataObject by site and, if asked, by ISDELETED = false, then
        // shapes the rows through processSLADO.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "getListOfSLA() start : "+methodStartTime);
        logger.log(Level.INFO, "getListOfSLA() siteId : "+siteId+", excludeDeletedSLAs : "+excludeDeletedSLAs);

        DataObject dObj = getAllSLADO();
        Criteria crit = null;
        // A missing or zero site id is replaced with the default site id, so both branches end up
        // filtering on SITEID equality.
        if(siteId == null || siteId == 0 || siteId == 0) {
            siteId = hdSDUtil.getDefaultSiteId();
            crit = new Criteria(new Column("ChangeSLADef","SITEID"),siteId,QueryConstants.EQUAL);
        } else {
            crit = new Criteria(new Column("ChangeSLADef","SITEID"),siteId,QueryConstants.EQUAL);
        }
        if(excludeDeletedSLAs) {
            // Combined with AND, so with excludeDeletedSLAs the result holds SLAs of that site
            // whose ISDELETED is false.
            Criteria activeCrit = new Criteria(new Column("ChangeSLADef", "ISDELETED"), false, QueryConstants.EQUAL);
            crit = crit == null ? activeCrit : crit.and(activeCrit);
        }
        ArrayList<HashMap<String,Object>> ret = processSLADO(dObj, crit);
        logger.log(Level.FINE, "getListOfSLA() result : "+ret.toString());
        logger.log(Level.INFO, "getListOfSLA() end : "+System.currentTimeMillis()+"\nDuration for getListOfSLA() : "+(System.currentTimeMillis()-methodStartTime));
        return ret;
    }

    /**
     * Returns the DataObject holding all three SLA tables. The cache entry is keyed by name and by
     * the table list, so later reads avoid the database until the entry is replaced.
     */
    private DataObject getAllSLADO() throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "getSLADO() start : "+methodStartTime);

        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeSLADef");
        tableNames.add("ChangeSLAEscalationDef");
        tableNames.add("ChangeSLAEscalationToRoles");
        DataObject dObj = null;
        
        dObj = (DataObject)CacheUtil.getFromCache("ALL_CHANGE_SLA_DO", tableNames, true);
        if(dObj == null) {
            logger.log(Level.INFO, "getSLADO() SLADO not present in cache. Retrieving the DO from DB.");
            // On a cache miss, loads every SLA, escalation and role row with the joined, sorted
            // query from getSelectQueryForSLA.
            SelectQuery sq = getSelectQueryForSLA();
            Long queryStartTime = System.currentTimeMillis();
            dObj = rUtil.getPersistenceRemote().get(sq);
            Long queryEndTime = System.currentTimeMillis();
            logger.log(Level.INFO, "getSLADO() : Query exec start time : "+queryStartTime);
            logger.log(Level.INFO, "getSLADO() : Query exec end time : "+queryEndTime);
            logger.log(Level.INFO, "getSLADO() : Query exec end time : "+(queryEndTime-queryStartTime));
            // The cache receives dObj.clone(), while this call returns the instance it queried
            // itself.
            CacheUtil.addToCache("ALL_CHANGE_SLA_DO", dObj.clone(), tableNames);
        }

        logger.log(Level.FINE, "getSLADO() end : "+System.currentTimeMillis()+"\nDuration for getSLADO() : "+(System.currentTimeMillis()-methodStartTime));
        return dObj;
    }

    /**
     * Turns each ChangeSLADef row that matches crit into a map with id, name, description, order,
     * flags, updater, condition, agreed_time and escalations. The escalations and their roles are
     * taken from the same DataObject, matched by SLAID and ESCALATIONID.
     */
    private ArrayList<HashMap<String,Object>> processSLADO(DataObject dObj, Criteria crit) throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "processSLADO() start : "+methodStartTime);

        ArrayList<HashMap<String,Object>> slaDetailsList = new ArrayList<HashMap<String, Object>>();
        Iterator iter = null;

        // A null DataObject yields an empty list rather than an exception.
        if(dObj == null) {
            return slaDetailsList;
        }
        if(crit == null){
           iter = dObj.getRows("ChangeSLADef");
        }
        else{
            iter = dObj.getRows("ChangeSLADef",crit);      
        }
        while(iter != null && iter.hasNext()){
            LinkedHashMap<String,Object> slaDetails = new LinkedHashMap<String, Object>();
            Row slaDefRow = (Row)iter.next();
            // Unboxed to a primitive, so ISDUETIMEDEFINED must be non-null on every row read here.
            boolean isDueDefined = (Boolean)slaDefRow.get("ISDUETIMEDEFINED");
            slaDetails.put("id", (Long)slaDefRow.get("SLAID"));
            slaDetails.put("name", (String)slaDefRow.get("SLANAME"));
            slaDetails.put("description", slaDefRow.get("DESCRIPTION"));
            slaDetails.put("order_id", (Long)slaDefRow.get("ORDERID"));
            slaDetails.put("is_enabled", slaDefRow.get("ISENABLED"));
            slaDetails.put("is_deleted", slaDefRow.get("ISDELETED"));
            slaDetails.put("override_operational_hours", (Boolean)slaDefRow.get("OVERRIDEOH"));
            // constructIdAsObj takes an array, so the single updater id is wrapped in a
            // one-element array and the first element of the result is kept.
            Long temp[] = new Long[1];
            temp[0] = (Long)slaDefRow.get("UPDATEDBY");
            slaDetails.put("updated_by", chgAdminAPI.constructIdAsObj(temp, "user").get(0));
            slaDetails.put("updated_on", slaDefRow.get("UPDATEDTIME"));
            // CRITERIAQUERY holds the id of the stored condition query; it is loaded by id and
            // turned back into rules, and the condition is null when that query yields no rules.
            SelectQuery critSq = QueryUtil.getSelectQuery((Long) slaDefRow.get("CRITERIAQUERY"));
            HashMap criteriaMap = this.decomposeQueryToRules(critSq);
            slaDetails.put("condition", criteriaMap);

            LinkedHashMap<String,Object> acceptedTimeMap = new LinkedHashMap<String,Object>();
            acceptedTimeMap.put("is_predefined",isDueDefined);
            // Days, hours and minutes appear only when the due time is predefined; otherwise
            // agreed_time carries only is_predefined.
            if(isDueDefined){
                acceptedTimeMap.put("days",slaDefRow.get("DUEBYDAYS"));
                acceptedTimeMap.put("hours",slaDefRow.get("DUEBYHOURS"));
                acceptedTimeMap.put("minutes",slaDefRow.get("DUEBYMINUTES"));
            }
            slaDetails.put("agreed_time",acceptedTimeMap);
            
            logger.log(Level.FINE, "processSLADO() : slaDefRow : "+slaDefRow+". condition select query : "+critSq);

            ArrayList<Object> escalations = new ArrayList<Object>();
            Criteria escCrit = new Criteria(Column.getColumn("ChangeSLAEscalationDef", "SLAID"), slaDefRow.get("SLAID"), QueryConstants.EQUAL);
            Iterator esc = (Iterator)dObj.getRows("ChangeSLAEscalationDef", escCrit);
            
            while(esc.hasNext()){
                LinkedHashMap<String, Object> escMap = new LinkedHashMap<String, Object>();
                Row escRow = (Row)esc.next();
                logger.log(Level.FINE, "processSLADO() : escRow : "+escRow);
                Long days = (Long)escRow.get("ESCAFTERDAYS");
                Long hours = (Long)escRow.get("ESCAFTERHOURS");
                Long minutes = (Long)escRow.get("ESCAFTERMINUTES");
                Long percentage = (Long)escRow.get("ESCAFTERPERCENTAGE");
                // Timings are stored signed, and a level counts as Before when all three parts are
                // zero or less. For example, stored 0, -3, -30 becomes escalate Before with 0, 3
                // and 30 after multiplying by -1, while 1, 2, 0 stays After. All zeros also reads
                // as Before with zeros.
                if(isDueDefined){
                    int dir = 1;
                    if((days <= 0) && (hours <= 0) && (minutes <= 0)) {
                        escMap.put("escalate", "Before");
                        dir = -1;
                    }
                    else {
                        dir = 1;
                        escMap.put("escalate", "After");
                    }
                    escMap.put("days",dir*days);
                    escMap.put("hours",dir*hours);
                    escMap.put("minutes",dir*minutes);
                }
                else{
                    escMap.put("percentage",percentage);
                }

                // Role rows are linked by ESCALATIONID, and their ids are converted to role
                // objects before they are stored under notify_roles.
                Criteria rolesCrit = new Criteria(new Column("ChangeSLAEscalationToRoles","ESCALATIONID"),escRow.get("ESCALATIONID"),QueryConstants.EQUAL);
                Iterator rolesRowItr = (Iterator) dObj.getRows("ChangeSLAEscalationToRoles", rolesCrit);
                ArrayList<Long> notifyRoles = new ArrayList<Long>();
                while(rolesRowItr.hasNext()){
                    Row rolesRow = (Row) rolesRowItr.next();
                    logger.log(Level.FINE, "processSLADO() : rolesRow : "+rolesRow);
                    notifyRoles.add((Long)rolesRow.get("ESCALATETOROLE"));
                }
                notifyRoles = this.chgAdminAPI.constructIdAsObj(notifyRoles.toArray(), "change_roles");
                escMap.put("notify_roles",notifyRoles);
                logger.log(Level.FINE, "processSLADO() : escMap : "+escMap);
                escalations.add(escMap);
            }
            slaDetails.put("escalations", escalations);
            slaDetailsList.add(slaDetails);
        }

        logger.log(Level.INFO, "processSLADO() end : "+System.currentTimeMillis()+"\nDuration for getSLACriteriaFields() : "+(System.currentTimeMillis()-methodStartTime));
        return slaDetailsList;
    }

    /**
     * Left joins keep SLAs that have no escalations, and escalations that have no roles, in the
     * result. Sorting by ORDERID and then LEVEL sets the order that getMaxOrder and
     * getActiveSlaConditionIdMap depend on.
     */
    private SelectQuery getSelectQueryForSLA(){

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ChangeSLADef"));
        sqi.addJoin(new Join("ChangeSLADef","ChangeSLAEscalationDef",new String[] {"SLAID"},new String[] {"SLAID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("ChangeSLAEscalationDef","ChangeSLAEscalationToRoles",new String[] {"ESCALATIONID"},new String[] {"ESCALATIONID"},Join.LEFT_JOIN));
        sqi.addSelectColumn(new Column("ChangeSLADef","*"));
        sqi.addSelectColumn(new Column("ChangeSLAEscalationDef","*"));
        sqi.addSelectColumn(new Column("ChangeSLAEscalationToRoles","*"));
        sqi.addSortColumn(new SortColumn("ChangeSLADef", "ORDERID", true)); // Ascending order - the return value will be in the ascending order.
        sqi.addSortColumn(new SortColumn("ChangeSLAEscalationDef", "LEVEL", true));
        return sqi;
    }

    /**
     * Rebuilds the rules map from a stored condition query. The match value comes from the top
     * operator only: AND or none gives All, OR gives Any. Returns null when no rule survives.
     */
    private HashMap<String, Object> decomposeQueryToRules(SelectQuery sq) throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "decomposeQueryToRules() start : "+methodStartTime);
        
        Criteria crit = sq.getCriteria();
        HashMap<String, Object> criteriaMap = new HashMap<String, Object>();
        String match = "All";
        if(crit != null && crit.getOperator() != null){

            // The operator string is compared with the names of Lucene's QueryParser.Operator AND
            // and OR; any other operator leaves match at All.
            if(crit.getOperator().trim().equals(QueryParser.Operator.AND.toString().trim())){
                match = "All";
            }
            else if(crit.getOperator().trim().equals(QueryParser.Operator.OR.toString().trim())){
                match = "Any";
            }
        }
        criteriaMap.put("match",match);

        HashMap<String, Object> rules = new HashMap<String, Object>();
        // Walks the left-deep tree built by composeQueryFromRules. For ((A and B) and C) the first
        // pass handles C and keeps (A and B), the second handles B and keeps A, and the third
        // handles leaf A, whose null operator leaves leftCrit null and ends the loop.
        while(crit!= null){
            Criteria leftCrit = null;
            if(crit.getOperator() != null){
                leftCrit = crit.getLeftCriteria();
                crit = crit.getRightCriteria();
            }

            // By this point crit is a leaf criteria, so its column and value describe a single
            // rule.
            String columnName = crit.getColumn().getColumnName();
            String tableAlias = crit.getColumn().getTableAlias();
            Object value = crit.getValue();


            // Two leaves on the same column map to the same rule name, so the later one processed
            // overwrites the earlier in rules.
            String ruleName =  changeColumnToRule.get(columnName);
            // Rules other than emergency are checked again against their definition table with
            // ISDELETED = false, then converted to id objects. The boolean emergency value is
            // stored as it is.
            if(!(columnName.equals("ISEMERGENCY")))
            {
                Vector tempVec = new Vector();
                tempVec.add(value);
                Criteria notDeleted = new Criteria(new Column(ruleToBaseTable.get(ruleName),"ISDELETED"), false, QueryConstants.EQUAL);
                value = DBUtilities.getInstance().getResultVector(ruleToBaseTable.get(ruleName), notDeleted, ruleToBaseColumn.get(ruleName), ruleToBaseColumn.get(ruleName), tempVec);
                value = chgAdminAPI.constructIdAsObj(((Vector)value).toArray(),ruleName);
            }
            if(value != null){
                rules.put(ruleName,value);
            }

            crit = leftCrit;
        }
        // An empty rules map makes the whole condition null, with no match key either, which
        // processSLADO then stores as the SLA's condition.
        if(rules == null || rules.size() == 0){
            return null;
        }
        else{
            criteriaMap.put("rules", rules);
        }
        
        logger.log(Level.FINE, "decomposeQueryToRules() end : "+System.currentTimeMillis()+"\nDuration for decomposeQueryToRules() : "+(System.currentTimeMillis()-methodStartTime));
        return criteriaMap;
    }

	/**
	 * Looks the name up in the cached SLA DataObject. A null id, an id with no row (r is null and
	 * r.get throws) or any other failure inside the try all give null.
	 */
	public String getName(Long id)
	{
		if (id == null)
		{
			return null;
		}

		ArrayList<Long> slaIds = new ArrayList<Long>();
		slaIds.add(id);
		try
		{
			Row r = getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef","SLAID"), id,QueryConstants.EQUAL));
			String name = (String) r.get("SLANAME");
			return name;
		}
		catch(Exception e)
		{
		}
		return null;
	}

    /**
     * Builds the condition query over ChangeDetails inner-joined with ChangeToService on CHANGEID,
     * adding one criteria for each non-null rule and linking them all with AND or all with OR.
     */
    private SelectQuery composeQueryFromRules(HashMap<String, Object> criteriaMap) throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "composeQueryFromRules() start : "+methodStartTime);
        
        SelectQuery sq = new SelectQueryImpl(new Table("ChangeDetails"));
        sq.addJoin(new Join("ChangeDetails","ChangeToService",new String[] {"CHANGEID"},new String[] {"CHANGEID"},Join.INNER_JOIN));
        sq.addSelectColumn(new Column("ChangeDetails","*"));
        sq.addSelectColumn(new Column("ChangeToService","*"));
        
        // With no map or no rules, the query has no criteria at all, so its condition is only the
        // join.
        if( (criteriaMap == null) || (criteriaMap.get("rules") == null)){
            return sq;
        }
        // Only "All" in any letter case gives AND; "Any", another value or a missing match gives
        // OR.
        boolean matchAll = "All".equalsIgnoreCase((String) criteriaMap.get("match"));
        HashMap rulesMap = (HashMap)criteriaMap.get("rules");
        Iterator<String> rulesItr = rulesMap.keySet().iterator();

        while(rulesItr.hasNext()){

            String key = rulesItr.next();
            Object value = null;
            int queryConstant = 0;

            if(rulesMap.get(key) == null){ // Rules with null values are not considered while creating criteria
                continue;
            }
            // Emergency must be a Boolean, compared with EQUAL; each other rule must be an
            // ArrayList of ids, compared with IN over its array.
            if(key.equals("emergency")){
                value = (Boolean)rulesMap.get(key);
                queryConstant = QueryConstants.EQUAL;
            }
            else{
                value = ((ArrayList) rulesMap.get(key)).toArray();
                queryConstant = QueryConstants.IN;
            }

            Criteria newCrit = new Criteria(new Column(
                    ruleToChangeTable.get(key), ruleToChangeColumn.get(key)),value,queryConstant);

            // Each new criteria wraps the existing one on the left, giving the left-deep shape
            // decomposeQueryToRules walks. For example, match Any with impact [1, 2] and emergency
            // true gives IMPACTID IN (1, 2) OR ISEMERGENCY = true, in HashMap key order.
            Criteria sqCrit = sq.getCriteria();
            if(sqCrit == null) {
                sq.setCriteria(newCrit);
            } else {
                if(matchAll)
                    sq.setCriteria(sq.getCriteria().and(newCrit));
                else
                    sq.setCriteria(sq.getCriteria().or(newCrit));
            }
        }
        logger.log(Level.FINE, "composeQueryFromRules() end : "+System.currentTimeMillis()+"\nDuration for composeQueryFromRules() : "+(System.currentTimeMillis()-methodStartTime));
        return sq;
    }

    /**
     * Throws an exception if another SLA without a site already uses the given name.
     * Only checked when the given row has no site.
     * @param dObj
     * @param slaRow
     * @param name
     * @throws java.lang.Exception
     */
    private void checkUniqueName(DataObject dObj, Row slaRow, String name) throws Exception {

        // Runs only for rows whose SITEID is null. It looks for another row with a null SITEID, a
        // different SLAID and a name that matches with LIKE, first in the cached SLA DataObject
        // and then in the DataObject being built, so two SLAs in one addSLA batch also collide. In
        // addSLA, SITEID is set to the default site id just before this call, so there the check
        // runs only when that id is null.
        if(slaRow.get("SITEID") == null) {
            DataObject nameCheckDO = this.getAllSLADO();
            Criteria uniqueNameCrit = new Criteria(new Column("ChangeSLADef","SLANAME"), name, QueryConstants.LIKE);
            uniqueNameCrit = uniqueNameCrit.and(new Criteria(new Column("ChangeSLADef","SITEID"), null, QueryConstants.EQUAL));
            uniqueNameCrit = uniqueNameCrit.and(new Criteria(new Column("ChangeSLADef","SLAID"), slaRow.get("SLAID"), QueryConstants.NOT_EQUAL));
            if(((nameCheckDO != null && nameCheckDO.getRow("ChangeSLADef", uniqueNameCrit) != null) || (dObj.getRow("ChangeSLADef", uniqueNameCrit) != null))) {
                throw new ServiceDeskException("UNIQUE_ERROR. SLA name is not unique : " + name);
            }
        }
    }

    /**
     * To add one or more SLA(s) in a single operation.
     * @param slaDetails - SLA details map to be added.
     * @return ArrayList of HashMap containing details about the newly added SLA
     * @throws java.lang.Exception
     */
    public ArrayList<HashMap<String,Object>> addSLA(ArrayList<HashMap<String,Object>> slaDetails) throws Exception{

        // Builds every SLA in one DataObject and persists it with a single add, so an exception on
        // any entry stops the batch before anything is written.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "addSLA() start : "+methodStartTime+". slaDetails : "+slaDetails);
        StringBuilder logMessage = null;
        // The condition queries, SLA rows, escalation rows and role rows all go into this one
        // DataObject, so foreign references between them resolve within it.
        DataObject dObj = rUtil.getPersistenceRemote().constructDataObject();

        try {
            Iterator itr = slaDetails.iterator();
            // The new SLAs are numbered after the current highest ORDERID; with a highest value of
            // 4, two new SLAs get 5 and 6 through the pre-increment below.
            Long order = this.getMaxOrder(null);
            while(itr.hasNext()){
                // Created on the first entry, so with an empty input list both system-log messages
                // carry an empty details part.
                if(logMessage == null) {
                    logMessage = new StringBuilder();
                    logMessage.append("User:" + hdSDUtil.getLoginName() + "\n");
                }
                HashMap slaMap = (HashMap)itr.next();
                HashMap acceptedTimeMap = (HashMap)slaMap.get("agreed_time");
                HashMap critMap = (HashMap)slaMap.get("condition");
                ArrayList<HashMap<String, Object>> escalations = slaMap.get("escalations")==null?null:(ArrayList)slaMap.get("escalations");

                Row slaRow = new Row("ChangeSLADef");
                Long siteId = this.hdSDUtil.getDefaultSiteId();
                slaRow.set("SITEID", siteId);
                // The name check runs before SLANAME is set, so the row's own name is not yet in
                // it; the NOT_EQUAL on SLAID also excludes the row itself.
                checkUniqueName(dObj, slaRow, (String)slaMap.get("name"));
                slaRow.set("SLANAME", slaMap.get("name"));
                slaRow.set("DESCRIPTION", slaMap.get("description"));
                slaRow.set("ISDELETED", false);
                slaRow.set("ISENABLED", true);
                slaRow.set("OVERRIDEOH",slaMap.get("override_operational_hours"));
                slaRow.set("ORDERID", ++order);
                slaRow.set("UPDATEDBY",hdSDUtil.getUserId());
                slaRow.set("UPDATEDTIME",System.currentTimeMillis());
                // The condition query is added to the same DataObject, and the QUERYID it receives
                // is stored in CRITERIAQUERY so that processSLADO can load it back by id.
                SelectQuery critQuery = this.composeQueryFromRules(critMap);
                Row critRow = QueryUtil.addSelectQueryIntoDO(critQuery, dObj);
                Object critId = critRow.get("QUERYID");
                slaRow.set("CRITERIAQUERY",critId);

                // agreed_time must be present and must carry is_predefined, which is cast to
                // Boolean both here and when the escalations are defined.
                slaRow.set("ISDUETIMEDEFINED",(Boolean)acceptedTimeMap.get("is_predefined"));
                slaRow.set("DUEBYDAYS",acceptedTimeMap.get("days"));
                slaRow.set("DUEBYHOURS",acceptedTimeMap.get("hours"));
                slaRow.set("DUEBYMINUTES",acceptedTimeMap.get("minutes"));
                // The SLA row is added before its escalations, which are linked to it through the
                // SLAID read back from this row.
                dObj.addRow(slaRow);

                this.defineEscalationsForSLA(slaRow.get("SLAID"), dObj, escalations, (Boolean)acceptedTimeMap.get("is_predefined"));
                logMessage.append("SLA Name:" + slaMap.get("name") + ", Description:" + slaMap.get("description") + ", SiteID:" + siteId + "\n");
            }
            logger.log(Level.FINE, "addSLA(): dataObject that is added to DB : "+dObj);
            // The DataObject returned by add replaces the local one, and processSLADO reads the
            // result from it.
            dObj = rUtil.getPersistenceRemote().add(dObj);
        } catch (Exception e) {
            // Any failure is written to the system log with the collected SLA details and the
            // exception message, then rethrown to the caller.
            hdSDUtil.populateSystemLog("Admin","SLA","Error while adding Change SLA\n"+(logMessage == null ? "" : logMessage.toString()),e.getMessage(),1,1);
            throw e;
        }
        hdSDUtil.populateSystemLog("Admin","SLA","Change SLAs added successfully\n"+(logMessage == null ? "" : logMessage.toString()),"",2,1);
        // Formats every ChangeSLADef row in the DataObject returned by add, which are the rows
        // built in this call.
        ArrayList<HashMap<String,Object>> ret = this.processSLADO(dObj, null);

        logger.log(Level.INFO, "addSLA() end : "+System.currentTimeMillis()+"\nDuration for addSLA() : "+(System.currentTimeMillis()-methodStartTime));
        return ret;
    }

    /**
     * Replaces the escalations of one SLA. Each entry becomes a ChangeSLAEscalationDef row
     * numbered from level 1 in list order, followed by one ChangeSLAEscalationToRoles row for each
     * role id in its notify_roles.
     */
    private void defineEscalationsForSLA(Object slaId, DataObject dObj, ArrayList<HashMap<String, Object>> escalations, Boolean isDueDefined) throws Exception{

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "defineEscalationsForSLA() start : "+methodStartTime);
        
        Long level = 0L;
        Row escRow = null;
        // A null list defines no escalations, but the existing ones are still cleared below.
        Iterator escItr = escalations == null ? new ArrayList<HashMap<String, Object>>().iterator() : escalations.iterator();

        // Existing escalations are deleted only when slaId is a Long. updateGivenSetofSLAs passes
        // the Long from a stored row; addSLA passes whatever SLAID the new row holds before it is
        // added to the database.
        if(slaId instanceof Long) {
            Criteria delEscCrit = new Criteria(new Column("ChangeSLAEscalationDef", "SLAID"), slaId, QueryConstants.EQUAL);
            // The delete runs directly against the database rather than through dObj, so inside
            // updateSLA it falls under the same user transaction as the later update.
            DataAccessUtil.getInstance().delete(delEscCrit); // Clear the existing escalation
            logger.log(Level.FINE, "defineEscalationsForSLA() oldEscalationDeletionCriteria : "+delEscCrit);
        }

        while(escItr.hasNext()){
            HashMap escalation = (HashMap)escItr.next();
            escRow = new Row("ChangeSLAEscalationDef");
            
            escRow.set("SLAID",slaId);
            escRow.set("LEVEL",++level);
            
            if(isDueDefined){
                // With a predefined due time, each escalation needs days, hours, minutes and
                // escalate; a missing one throws and aborts the whole add or update.
                if((escalation.get("days") == null) || (escalation.get("hours") == null) || (escalation.get("minutes") == null) || (escalation.get("escalate") == null)) {
                    throw new ServiceDeskException("DATA_ERROR. Escalation's days, hours, minutes or escalate is not defined");
                }
                // Timings are stored signed. "Before" negates all three parts, so Before 0 days 3
                // hours 30 minutes is stored as 0, -3, -30, and After keeps them positive.
                // "Before" in any letter case negates here; any other value is stored as After.
                int dir = 1;
                if("Before".equalsIgnoreCase((String)escalation.get("escalate"))) {
                    dir = -1;
                }

                escRow.set("ESCAFTERDAYS",dir*((Long)escalation.get("days")));
                escRow.set("ESCAFTERHOURS",dir*((Long)escalation.get("hours")));
                escRow.set("ESCAFTERMINUTES",dir*((Long)escalation.get("minutes")));
            }
            else{
                // Percentage mode needs only a percentage, stored unsigned.
                if(escalation.get("percentage") == null) {
                    throw new ServiceDeskException("Escalation's percentage not defined");
                }
                escRow.set("ESCAFTERPERCENTAGE",escalation.get("percentage"));
            }
            // The escalation row is added before its role rows so that each role row can copy its
            // ESCALATIONID.
            dObj.addRow(escRow);
            
            logger.log(Level.FINE, "defineEscalationsForSLA(): escalationRow that is added to dataObject : "+escRow);

            // notify_roles must be a non-null list of Long role ids; an empty list gives an
            // escalation that notifies no role.
            ArrayList roles = (ArrayList)escalation.get("notify_roles");
            Iterator rolesItr = roles.iterator();

            while(rolesItr.hasNext()){
                Long roleId = (Long)rolesItr.next();
                Row escRoleRow = new Row("ChangeSLAEscalationToRoles");
                escRoleRow.set("ESCALATIONID",escRow.get("ESCALATIONID"));
                escRoleRow.set("ESCALATETOROLE", roleId);
                logger.log(Level.FINE, "defineEscalationsForSLA(): escalationRolesRow that is added to dataObject : "+escRoleRow);
                dObj.addRow(escRoleRow);
            }
        }

        logger.log(Level.INFO, "defineEscalationsForSLA() end : "+System.currentTimeMillis()+"\nDuration for defineEscalationsForSLA() : "+(System.currentTimeMillis()-methodStartTime));
    }

    /**
     * To update detail about one or more SLAs in a single operation
     * @param slaMap - HashMap containing details of change sla which has any of the attribute and its corresponding values
     * @param slaIds - ArrayList containg all the SLA ids that should be modified.
     * @return ArrayList of HashMap containing details about the updated SLA
     * @throws java.lang.Exception
     */
    public ArrayList<HashMap<String, Object>> updateSLA(HashMap<String, Object> slaMap, ArrayList<Long> slaIds) throws Exception{

        // Applies slaMap to every SLA in slaIds inside one user transaction, persists the result,
        // and recalculates escalations on affected changes. It then returns the refreshed details
        // of the requested SLAs.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "updateSLA() start : "+methodStartTime);
        logger.log(Level.INFO, "updateSLA() : slaMap : "+slaMap+". slaIds : "+slaIds);

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + hdSDUtil.getLoginName() + "\n");
        logMessage.append("Change SLA Ids : " + slaIds);
        // The cached SLA DataObject is loaded before the transaction starts, and
        // updateGivenSetofSLAs edits it in place.
        DataObject dObj = this.getAllSLADO();
        try{
            // The transaction covers the row edits, the direct escalation deletes inside
            // defineEscalationsForSLA and the change recalculation, so a failure in any of them
            // rolls back all of them.
            rUtil.getUserTransaction().begin();
                HashMap retMap = this.updateGivenSetofSLAs(dObj, slaMap, slaIds);
                logger.log(Level.FINE, "updateSLA() : DataObject that is updated to the DB : "+dObj);
                dObj = rUtil.getPersistenceRemote().update(dObj);
            ArrayList<Long> escalationsModifiedSLAIds = (ArrayList)retMap.get("escalationsModifiedSLAIds");
            // Only SLAs whose escalation timing or mode changed need recalculation; a change to
            // the roles alone skips this block.
            if(escalationsModifiedSLAIds.size() > 0 ){

                logger.log(Level.INFO, "\n********************************** Re calculation of change pipeline Start **********************************\n");
                // Selects every change that points to one of those SLAs, whatever its state.
                Criteria recalcCrit = new Criteria(new Column("ChangeDetails", "SLAID"), escalationsModifiedSLAIds.toArray(), QueryConstants.IN);
                logger.log(Level.FINE, "updateSLA() : escalation needs re calculation - criteria to be applied : "+recalcCrit);

                DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", recalcCrit);
                logger.log(Level.FINE, "updateSLA() : dataObject of changes whose escalations have to be recalculated : "+changeDO);
                ArrayList<Row> rows = new ArrayList<Row>();
                Iterator changeItr = changeDO.getRows("ChangeDetails");
                while(changeItr.hasNext()){
                    Row changeRow = (Row)changeItr.next();
                    rows.add(changeRow);
                }
                // Escalations are recomputed for the collected change rows, and slaUtil then
                // writes them to the changes under the "Change" module.
                HashMap changeToEscalationsMap = ChangeManagementUtil.getInstance().calculateEscalationsBySLA(rows);
                slaUtil.populateEscalations(changeToEscalationsMap, "Change"); // To set or update the escalations to the change
                logger.log(Level.INFO, "\n********************************** Re calculation of change pipeline End **********************************\n");
            }
            rUtil.getUserTransaction().commit();
        } catch(Exception e) {
            // Logs the failure with the SLA ids, rolls back the transaction and rethrows to the
            // caller.
            hdSDUtil.populateSystemLog("Admin","SLA","Error while updating Change SLA\n"+logMessage.toString(),e.getMessage(),1,2);
            HdServiceDeskUtil.rollback("Exception while attempting to update changeSLA.");
            throw e;
        }
        hdSDUtil.populateSystemLog("Admin","SLA","Change SLA updated successfully\n"+logMessage.toString(),"",2,2);
        // The SLAs are read again after commit so the result shows the values that were persisted.
        dObj = this.getAllSLADO();
        ArrayList<HashMap<String, Object>> ret = this.processSLADO(dObj, new Criteria(new Column("ChangeSLADef","SLAID"), slaIds.toArray(), QueryConstants.IN));

        logger.log(Level.INFO, "updateSLA() end : "+System.currentTimeMillis()+"\nDuration for updateSLA() : "+(System.currentTimeMillis()-methodStartTime));
        return ret;

    }

    /**
    * To update detail about given set of SLAs
    * @param dObj DataObject of all the SLAs
    * @param slaMap - HashMap containing details of change sla which needs to be modified
    * @param slaIds - ArrayList containg all the SLA ids that should be modified.
    * @return HashMap containing details of all SLAs which has their escalations modified.
    * @throws java.lang.Exception
    */
    private HashMap updateGivenSetofSLAs(DataObject dObj, HashMap slaMap, ArrayList slaIds)throws Exception{
        // For each SLA row whose id is in slaIds, applies every recognised key of slaMap to it and
        // ignores unknown keys. Returns the ids whose escalations were redefined and so need
        // recalculation on the changes.
        logger.log(Level.INFO, "ChangeSLAUtil.updateGivenSetofSLAs :: method start");

        // Starting point for the new ORDERID given to each SLA whose is_deleted flag is set in
        // this call.
        Long order = this.getMaxOrder(null);
        ArrayList<Long> escalationsModifiedSLAIds = new ArrayList<Long>();
        // Ids with no row in the DataObject are skipped silently.
        Iterator<Row> slaItr = dObj.getRows("ChangeSLADef",new Criteria(new Column("ChangeSLADef","SLAID"), slaIds.toArray(), QueryConstants.IN));
        while(slaItr.hasNext()){

            Row slaRow = slaItr.next();
            Long slaId = (Long) slaRow.get("SLAID");
            Iterator itr = slaMap.keySet().iterator();
            while(itr.hasNext()){

                String key = (String)itr.next();
                if(key.equals("name")){
                    // Runs the same site-less name check as addSLA, using the DataObject being
                    // updated.
                    checkUniqueName(dObj, slaRow, (String)slaMap.get("name"));
                    slaRow.set("SLANAME",slaMap.get("name"));
                }
                else if(key.equals("description")){
                    slaRow.set("DESCRIPTION",slaMap.get("description"));
                }
                else if(key.equals("condition")){

                    // The stored condition query is rewritten in place under the same id, so
                    // CRITERIAQUERY stays valid, and merged into dObj so the single update in
                    // updateSLA persists it.
                    Long critid = (Long)slaRow.get("CRITERIAQUERY");

                    SelectQuery critQuery = this.composeQueryFromRules((HashMap)slaMap.get("condition"));
                    DataObject queryDO = QueryUtil.getSelectQueryDO(critid);
                    QueryUtil.updateDOWithSelectQuery(queryDO, critQuery, critid);
                    dObj.merge(queryDO);
                }
                else if(key.equals("agreed_time")){
                    HashMap acceptedTimeMap = (HashMap)slaMap.get("agreed_time");

                    slaRow.set("ISDUETIMEDEFINED",(Boolean)acceptedTimeMap.get("is_predefined"));
                    // ISDUETIMEDEFINED is set first; if it is true and any of days, hours or
                    // minutes is missing, the exception aborts the update and updateSLA rolls it
                    // back.
                    if((Boolean)acceptedTimeMap.get("is_predefined") && ((acceptedTimeMap.get("days") == null) || (acceptedTimeMap.get("hours") == null) || (acceptedTimeMap.get("minutes") == null)) ) {
                        throw new ServiceDeskException("DATA_ERROR. At least one of due day,hours or minutes is not defined.");
                    }
                    slaRow.set("DUEBYDAYS",acceptedTimeMap.get("days"));
                    slaRow.set("DUEBYHOURS",acceptedTimeMap.get("hours"));
                    slaRow.set("DUEBYMINUTES",acceptedTimeMap.get("minutes"));
                }
                else if(key.equals("is_enabled")){
                    slaRow.set("ISENABLED",(Boolean)slaMap.get("is_enabled"));
                }
                else if(key.equals("is_deleted")){
                    // Setting is_deleted, to either true or false, also moves the SLA to the end
                    // of the order with the next ORDERID after the current highest.
                    slaRow.set("ISDELETED",(Boolean)slaMap.get("is_deleted"));
                    slaRow.set("ORDERID", ++order);
                }
                else if(key.equals("override_operational_hours")){
                    slaRow.set("OVERRIDEOH",(Boolean)slaMap.get("override_operational_hours"));
                }
                else if(key.equals("escalations")){

                    int summa = 0;
                    ArrayList<HashMap<String, Object>> escalations = (ArrayList)slaMap.get("escalations");
                    // The escalation mode is read from the row as it stands at this key, and the
                    // new list is compared with the stored one to choose between a full
                    // redefinition and a roles-only refresh.
                    boolean dueDefined = (Boolean)slaRow.get("ISDUETIMEDEFINED");
                    boolean isEscalationsChanged = this.isEscalationsChanged(slaId, dueDefined, escalations);
                    logger.log(Level.FINE, "updateGivenSetOfSLA() :: isEscalationsChanged : "+isEscalationsChanged);
                    if(isEscalationsChanged) {
                        // Escalations are rebuilt with new levels and ids, and the SLA is marked
                        // for recalculation on its changes.
                        this.defineEscalationsForSLA(slaId, dObj, escalations, dueDefined);
                        escalationsModifiedSLAIds.add(slaId);
                    } else {
                        // Same count and same timings, so only the notified roles are replaced and
                        // the existing escalation ids are kept.
                        this.setEscalationToRoles(slaId, dObj, escalations);
                    }
                }
            }
            // Marks the row as updated once per SLA, after all keys are applied.
            dObj.updateRow(slaRow);
        }

        HashMap returnMap = new HashMap();
        returnMap.put("escalationsModifiedSLAIds", escalationsModifiedSLAIds);

        logger.log(Level.INFO, "ChangeSLAUtil.updateGivenSetofSLAs :: returnMap : "+returnMap.toString());
        return returnMap;

    }

    /**
     * Compares the incoming escalations with the stored ones position by position. A changed
     * due-time mode, a different count or any different timing or percentage counts as a change;
     * notified roles are not compared.
     */
    private boolean isEscalationsChanged(Long slaId, boolean dueDefined, ArrayList<HashMap<String,Object>> escalations) throws Exception{

        // Switching between duration and percentage mode counts as a change even when the lists
        // look alike.
        boolean prevDueDefined = this.getIsDueTimeDefined(slaId);
        if(prevDueDefined != dueDefined){
            return true;
        }
        
        ArrayList<HashMap> prevEscalations = this.getEscalations(slaId);
        if(prevEscalations.size() != escalations.size()){
            return true;
        }
        
        Iterator<HashMap> prevEscItr = prevEscalations.iterator();
        Iterator<HashMap<String, Object>> escIterator = escalations.iterator();

        // Both lists have the same size at this point, so escIterator cannot run out before
        // prevEscItr.
        while(prevEscItr.hasNext()){

            HashMap escalationMap = (HashMap)escIterator.next();
            HashMap prevEscMap = prevEscItr.next();
            if(dueDefined){
                int dir = 1;
                // Incoming values are unsigned with a direction, while getEscalations returns the
                // signed stored values. For example, before 0/3/30 becomes 0, -3, -30 and matches
                // a stored 0, -3, -30.
                if("before".equalsIgnoreCase((String)escalationMap.get("escalate"))) {
                    dir = -1;
                }

                if(!((((Long)escalationMap.get("days"))*dir == ((Long)prevEscMap.get("days"))) &&
                        (((Long)escalationMap.get("hours")*dir) == ((Long)prevEscMap.get("hours"))) &&
                        (((Long)escalationMap.get("minutes")*dir) == ((Long)prevEscMap.get("minutes"))))){
                    return true;
                }
            }
            else{
                // In percentage mode the incoming percentage must be non-null; it is compared with
                // equals against the stored value.
                if(!escalationMap.get("percentage").equals(prevEscMap.get("percentage"))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the role links of an SLA's existing escalations, pairing the incoming entries with
     * the stored escalation ids by position. The first incoming entry's roles go to the stored
     * level-1 escalation, and so on.
     */
    private void setEscalationToRoles(Long slaId, DataObject dObj, ArrayList<HashMap<String, Object>> escalations) throws Exception{

        ArrayList<HashMap> prevEscalations = this.getEscalations(slaId);
        
        ArrayList<Long> escIds = new ArrayList<Long>();
        for(int i=0;i<prevEscalations.size();i++){
            HashMap esc = prevEscalations.get(i);
            escIds.add((Long)esc.get("id"));
        }

        // Removes every current role row of these escalations from dObj; the new rows added below
        // then take their place in the same update.
        dObj.deleteRows("ChangeSLAEscalationToRoles", new Criteria(new Column("ChangeSLAEscalationToRoles", "ESCALATIONID"), escIds.toArray(), QueryConstants.IN));

        Iterator<Long> escIdItr = escIds.iterator();
        Iterator<HashMap<String, Object>> escItr = escalations.iterator();
        while(escItr.hasNext()){
            HashMap<String, Object> escMap = escItr.next();
            // The caller only reaches this method when the incoming and stored counts are equal,
            // so escIdItr has an id for each incoming entry.
            Long escId = escIdItr.next();
            ArrayList roles = (ArrayList)escMap.get("notify_roles");
            Iterator rolesItr = roles.iterator();

            while(rolesItr.hasNext()){
                Long roleId = (Long)rolesItr.next();
                Row escRoleRow = new Row("ChangeSLAEscalationToRoles");
                escRoleRow.set("ESCALATIONID",escId);
                escRoleRow.set("ESCALATETOROLE", roleId);
                logger.log(Level.FINE, "setEscalationToRoles(): escalationRolesRow that is added to dataObject : "+escRoleRow);
                dObj.addRow(escRoleRow);
            }
        }

    }

    /**
     * Returns the highest ORDERID among SLAs of the given site whose ORDERID is set, or 0 when
     * there is none. Every call here passes null as the site.
     */
    private Long getMaxOrder(Long siteId) throws Exception{

        Row lastRow = null;

        DataObject dObj = this.getAllSLADO();
        // With no SLA rows at all, numbering starts from 0, so the first SLA added gets order 1.
        if(dObj == null || dObj.size("ChangeSLADef") == 0){
            logger.log(Level.FINE, "getMaxOrder() siteId : "+siteId+", returns : 0");
            return 0L;
        }

        // SLAs soft-deleted by deleteGivenListOfSLA have a null ORDERID, and this criteria leaves
        // them out.
        Criteria crit = new Criteria(new Column("ChangeSLADef", "ORDERID"),null,QueryConstants.NOT_EQUAL);
        crit = crit.and(new Criteria(new Column("ChangeSLADef","SITEID"),siteId,QueryConstants.EQUAL));
        Iterator itr = dObj.getRows("ChangeSLADef",crit);
        // Keeps the last matching row; since getSelectQueryForSLA sorts by ORDERID ascending, that
        // row holds the highest order.
        while(itr.hasNext()){
            lastRow = (Row)itr.next();
        }

        if(lastRow == null){
            logger.log(Level.FINE, "getMaxOrder() siteId : "+siteId+", returns : 0");
            return 0L;
        }

        logger.log(Level.FINE, "getMaxOrder() siteId : "+siteId+", returns : "+(Long)lastRow.get("ORDERID"));
        return (Long)lastRow.get("ORDERID");
    }

    /**
     * To delete a single or mutiple List of SLA(s) in a single operation
     * @param slaIds - ArrayList containg all the SLA ids that should be deleted.
     * @return HashMap containing two types of arrays - those which are deleted and those which are only marked as deleted as they are referenced elsewhere.
     * @throws ServiceDeskException
     * @throws java.lang.Exception
     */
    public HashMap<String, ArrayList<Long>> deleteGivenListOfSLA(ArrayList<Long> slaIds) throws ServiceDeskException, Exception{

        // Tries a hard delete of each SLA in its own transaction, falling back to a soft delete
        // when the row is still referenced. Returns the ids removed under "deleted" and those only
        // marked deleted under "notForFurtherUsage".
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "deleteGivenListOfSLA() start : "+methodStartTime);
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + hdSDUtil.getLoginName() + "\n");
        logMessage.append("Change SLA Ids : " + slaIds+"\n");

        Long order = this.getMaxOrder(null);
        // A null or empty list returns null rather than an empty result map.
        if(slaIds == null || slaIds.size() == 0) {
            return null;
        }
        HashMap<String, ArrayList<Long>> returnMap = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> deletedSLAs = new ArrayList<Long>();
        ArrayList<Long> notForFurtherUsageSLAs = new ArrayList<Long>();
        DataObject dObj = this.getAllSLADO();
        Iterator<Long> slaItr = slaIds.iterator();
        while(slaItr.hasNext()){

            boolean hasDeleted = false;
            Long id = slaItr.next();
            Criteria delCrit = new Criteria(new Column("ChangeSLADef", "SLAID"), id, QueryConstants.EQUAL);

            // Each id gets its own transaction, so one failed delete does not undo the ones
            // already committed.
            try {
                rUtil.getUserTransaction().begin();
                rUtil.getPersistenceRemote().delete(delCrit);
                rUtil.getUserTransaction().commit();
                deletedSLAs.add(id);
            }catch(DataAccessException dae){
                HdServiceDeskUtil.rollback("Exception while attempting to delete change SLA. id : "+id);
                String errorString = null;
                try{
                    // Converts the database error code into a named error string; if that lookup
                    // fails, errorString stays null and the id is handled like any other error.
                    errorString = hdSDUtil.getAdventNetErrorString(dae.getErrorCode());
                }catch(Exception e){
                    e.printStackTrace();
                    hdSDUtil.populateSystemLog("Admin","SLA","Error occured while deleting change SLA with id : "+id,e.getMessage(),1,3);
                }

                // A row still referenced elsewhere cannot be removed, so it is marked ISDELETED
                // and its ORDERID is cleared, which drops it from getMaxOrder's range.
                if(errorString != null && errorString.equals("ER_ROW_IS_REFERENCED")) {
                    try{
                        // The SLA DataObject is loaded again after the rollback before the row is
                        // edited and persisted.
                        dObj = getAllSLADO();
                        Row row = dObj.getRow("ChangeSLADef", delCrit);
                        // Already marked deleted: nothing is written, but the id is still reported
                        // under notForFurtherUsage.
                        if(!(Boolean)row.get("ISDELETED")) {
                            row.set("ISDELETED", Boolean.TRUE);
                            row.set("ORDERID", null);
                            dObj.updateRow(row);
                            rUtil.getPersistenceRemote().update(dObj);
                        }
                        notForFurtherUsageSLAs.add(id);
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "SLAId : "+id+". Exception occurred while trying to set ISDELETED as true.", e);
                        e.printStackTrace();
                        hdSDUtil.populateSystemLog("Admin","SLA","Error occured while deleting change SLA with id : "+id,e.getMessage(),1,3);
                    }
                }
                else{
                    // Other database errors are only logged; the id appears in neither result
                    // list.
                    hdSDUtil.populateSystemLog("Admin","SLA","Error occured while deleting change SLA with id : "+id,dae.getMessage(),1,3);
                    dae.printStackTrace();
                }
            }catch(Exception e){
                // Non-database failures are rolled back and logged the same way, and the loop goes
                // on to the next id.
                HdServiceDeskUtil.rollback("Exception while trying to delete change SLA. id : "+id);
                e.printStackTrace();
                hdSDUtil.populateSystemLog("Admin","SLA","Error occured while deleting change SLA with id : "+id,e.getMessage(),1,3);
            }
        }
        returnMap.put("deleted", deletedSLAs);
        returnMap.put("notForFurtherUsage", notForFurtherUsageSLAs);

        hdSDUtil.populateSystemLog("Admin","SLA",logMessage.toString()+returnMap.toString(),"",2,3);
        logger.log(Level.INFO, "deleteSLA() end : "+System.currentTimeMillis()+"\nDuration for deleteSLA() : "+(System.currentTimeMillis()-methodStartTime));
        return returnMap;
    }


    /**
     * To get the number of SLA(s) that belong to the given site and are also not marked as deleted
     * @param siteId - Site id whose SLAs are counted
     * @return int - Number of SLA's of the given site not marked as deleted
     * @throws java.lang.Exception
     */
    public int getNonDeletedSLACount(Long siteId) throws Exception{

        // Counts the rows of the given site whose ISDELETED is false in the cached SLA DataObject;
        // a null site id matches only SLAs whose SITEID is null.
        DataObject slaDO = this.getAllSLADO();
        Criteria crit = new Criteria(new Column("ChangeSLADef","ISDELETED"),false,QueryConstants.EQUAL);
        crit  = crit.and(new Criteria(new Column("ChangeSLADef","SITEID"),siteId,QueryConstants.EQUAL));

        Iterator itr = slaDO.getRows("ChangeSLADef", crit);
        int count = 0;
        while(itr.hasNext()){
           itr.next();
           count++;
        }
        return count;
    }

    /**
     * To reorder list of SLA(s) in a single operation.
     * @param slaOrder - List of maps containing the SLA id ("id") and its new order id ("order_id").
     * @throws java.lang.Exception
     */
    public void reorderSLA(ArrayList slaOrder) throws Exception{

        // Each entry needs an "id" of an existing SLA and a new "order_id". The values are applied
        // as given, without renumbering the other SLAs, and a single update persists them all.
        logger.log(Level.INFO, "ChangeSLAUtil.reorderSLA() :: slaOrder : "+slaOrder);
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + hdSDUtil.getLoginName() + "\n");
        logMessage.append("Operation : Reorder\nChange SLA Ids : "+ slaOrder+"\n");
        try {
            DataObject slaDO = this.getAllSLADO();

            Iterator idItr = slaOrder.iterator();
            while(idItr.hasNext()){
                HashMap sla = (HashMap)idItr.next();
                Long id = (Long)sla.get("id");
                Long order = (Long)sla.get("order_id");
                Row slaRow = slaDO.getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"),id,QueryConstants.EQUAL));
                // Deleted SLAs keep their ORDERID even when they appear in the list.
                if(!(Boolean)slaRow.get("ISDELETED")) {
                    slaRow.set("ORDERID", order);
                    slaDO.updateRow(slaRow);
                }
            }
            rUtil.getPersistenceRemote().update(slaDO);
        } catch (Exception e) {
            // Failures are logged with the requested order and rethrown.
            hdSDUtil.populateSystemLog("Admin","SLA",logMessage.toString(),e.getMessage(),1,2);
            throw e;
        }
        hdSDUtil.populateSystemLog("Admin","SLA",logMessage.toString(),"",2,2);
        logger.log(Level.INFO, "ChangeSLAUtil.reorderSLA() :: end");
    }

    /**
     * To retrieve all details about the escalations of a SLA in a single list
     * @param slaId - SLA id whose escalations list has to be returned
     * @return ArrayList containing details about the escalations of a specific SLA
     * @throws DataAccessException
     * @throws Exception
     */
    public ArrayList getEscalations(Long slaId)  throws DataAccessException,Exception{
         // Lists the escalations of one SLA from the cached DataObject, with id, level and either
         // the signed days, hours and minutes as stored or the percentage, depending on the SLA's
         // due-time mode.
         ArrayList<HashMap> escalationsList = new ArrayList<HashMap>();
        HashMap escalation=null;
        // The due-time mode decides which fields are read; an unknown SLA reads as false, so its
        // escalations would be listed in percentage form.
        boolean isDueDefined = this.getIsDueTimeDefined(slaId);
        Iterator<Row> rowItr = (Iterator)this.getAllSLADO().getRows("ChangeSLAEscalationDef", new Criteria(new Column("ChangeSLAEscalationDef","SLAID"), slaId, QueryConstants.EQUAL));
        while(rowItr != null && rowItr.hasNext()){
            Row escRow = rowItr.next();
            escalation=new HashMap();
            escalation.put("id",escRow.get("ESCALATIONID"));
            escalation.put("level",escRow.get("LEVEL"));
            if(isDueDefined){
                escalation.put("days",escRow.get("ESCAFTERDAYS"));
                escalation.put("hours",escRow.get("ESCAFTERHOURS"));
                escalation.put("minutes",escRow.get("ESCAFTERMINUTES"));
            } else {
                escalation.put("percentage",escRow.get("ESCAFTERPERCENTAGE"));
            }
            escalationsList.add(escalation);
        }
        return escalationsList;
    }

    /**
     * To retrieve the boolean status to indicate whether DueBy is predefined or not for a specified SLA
     * @param slaId - SLA whose isDueTimeDefined information has to be returned
     * @return boolean indicates whether DueBy is predefined or not for the specified slaId
     * @throws Exception
     */
    public boolean getIsDueTimeDefined(Long slaId) throws Exception{
        // Returns false both for a null id and for an id with no SLA row.
        if(slaId==null){
            return false;
        }
         Row slaRow = this.getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef","SLAID"), slaId, QueryConstants.EQUAL));
         if(slaRow != null){
            return (Boolean)slaRow.get("ISDUETIMEDEFINED");
         }
         return false;
    }

     /**
     * To retrieve all Agreed Time details for a spicified SLA
     * @param slaId - SLA whose agreed time details have to be returned
     * @return HashMap containing overrideOH and DueByDays,DueByHours,DueByMinutes with their corresponding values, or null if the SLA does not exist
     * @throws Exception
     */
    public HashMap getAgreedTimeDetails(Long slaId) throws Exception{
        // Returns the override flag and due parts exactly as stored, so they may be null when the
        // due time is not predefined.
        HashMap returnMap = new HashMap();
        Row slaRow = this.getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef","SLAID"), slaId, QueryConstants.EQUAL));
        if(slaRow ==null){
            return null;
        }
        returnMap.put("overrideOH", (Boolean)slaRow.get("OVERRIDEOH"));
        returnMap.put("days",(Long)slaRow.get("DUEBYDAYS"));
        returnMap.put("hours",(Long)slaRow.get("DUEBYHOURS"));
        returnMap.put("minutes",(Long)slaRow.get("DUEBYMINUTES"));
        return  returnMap;
    }

    /**
     * To retrieve Map containing all the active SLAs for the spicified site
     * @return LinkedHashMap containing all the active SLAId as KEY and Criteria Id as VALUE
     * @throws Exception
     */
    public LinkedHashMap getActiveSlaConditionIdMap(Long siteId) throws Exception{
         // Maps SLA id to condition query id for the enabled, non-deleted SLAs of the site. The
         // LinkedHashMap keeps the DataObject's row order, which getSelectQueryForSLA sorts by
         // ORDERID.
         DataObject slaDO = this.getAllSLADO();
         Criteria siteCriteria = new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, QueryConstants.EQUAL);
         Criteria deletedCriteria = new Criteria(new Column("ChangeSLADef","ISDELETED"), false, QueryConstants.EQUAL);
         Criteria enabledCriteria = new Criteria(new Column("ChangeSLADef","ISENABLED"), true, QueryConstants.EQUAL);
         Iterator slaItr = slaDO.getRows("ChangeSLADef", (siteCriteria.and(enabledCriteria).and(deletedCriteria)));
         LinkedHashMap returnMap = new LinkedHashMap();
         while(slaItr.hasNext()){
             Row slaRow = (Row)slaItr.next();
             Long slaId = (Long)slaRow.get("SLAID");
             Long queryId = (Long)slaRow.get("CRITERIAQUERY");
             returnMap.put(slaId, queryId);
         }
         return returnMap;
    }

    /**
     * To retrieve the boolean status to indicate whether atleast one active(not deleted and not disabled) SLA exists
     * @return boolean indicates whether atleast one active SLA exists
     * @throws DataAccessException
     * @throws Exception
     */
    public boolean isAtleastOneSLAActive() throws DataAccessException,Exception{
       // True as soon as any row is enabled and not deleted, whatever its site.
       Row slaRow =this.getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef","ISENABLED"), true, QueryConstants.EQUAL)
           .and(new Criteria(new Column("ChangeSLADef","ISDELETED"), false, QueryConstants.EQUAL)));
       if(slaRow!=null){
           return true;
       }
       return false;
    }

    /**
     * To get the escalation level for a specified escalation
     * @param escalationId - Escalation Id to get the escalation level
     * @return level - The level of given escalation
     * @throws java.lang.Exception
     */
    public Long getEscalationLevel(Long escalationId) throws Exception{
        // The escalation id must exist; otherwise getRow returns null and the get call throws.
        return (Long)this.getAllSLADO().getRow("ChangeSLAEscalationDef", new Criteria(new Column("ChangeSLAEscalationDef","ESCALATIONID"), escalationId, QueryConstants.EQUAL)).get("LEVEL");
    }

     /**
     * To retrieve the escalation roles list for a specified escalation
     * @param escId - Escalation Id to get the escalated roles in an ArrayList
     * @return roles - The ArrayList of role ids to be escalated in given escalation Id
     * @throws java.lang.Exception
     */
    public ArrayList<Long> getRolesForEsclation(Long escId) throws Exception{
        // Collects the role ids linked to one escalation; an unknown id gives an empty list.
        ArrayList<Long> roles = new ArrayList<Long>();
        DataObject slaDetails = this.getAllSLADO();
        Iterator itRoles = (Iterator)slaDetails.getRows("ChangeSLAEscalationToRoles", new Criteria(Column.getColumn("ChangeSLAEscalationToRoles", "ESCALATIONID"), escId, QueryConstants.EQUAL));
        while(itRoles.hasNext()){
            Row row = (Row)itRoles.next();
            roles.add((Long)row.get("ESCALATETOROLE"));
        }
        return roles;
    }

}
