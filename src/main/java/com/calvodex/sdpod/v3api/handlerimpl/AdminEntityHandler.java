/*
 * Adds audit-history behaviour for entities in the "admin" group, or whose history lives in the
 * AdminAuditHistory and AdminAuditHistoryDiff tables, on top of the default entity handler. The
 * constructor sets a flag and extends the history column map, and each history hook checks that
 * flag to either add admin columns, filters and JSON snapshots or defer to the parent. When
 * history is read, the record each row refers to is turned into partial JSON and cached per
 * request under the "partialDataHolder" transient value, falling back to the last delete diff once
 * the record is gone. It also works out which record ids are protected against delete or put, from
 * JSON criteria or rules, checked against cached or freshly queried data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminEntityHandler extends DefaultEntityHandler {

    /**
     * Set once in the constructor and read by every override below to choose between admin
     * behaviour and the parent's.
     */
    private boolean isAdminEntity = false;
    public AdminEntityHandler(Entity entity) {
        super(entity);
        // && binds tighter than ||, so the group "admin" alone qualifies, or else both history
        // table names must match.
        if("admin".equalsIgnoreCase(entity.getGroup()) || "AdminAuditHistory".equals(entity.getHistoryTable()) && "AdminAuditHistoryDiff".equals(entity.getHistoryDiffTable())){
            isAdminEntity = true;
            // Maps the API keys entity, ip_address and user_agent to the history columns that
            // fillHistoryRow writes.
            historyColumns.put("entity", "ENTITY");
            historyColumns.put("ip_address", "IPADDRESS");
            historyColumns.put("user_agent", "USERAGENT");
        }
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList,NavigationInfo navigationInfo) throws Exception{
        // Only specific admin entities take this branch; the umbrella "admin" entity and non-admin
        // entities use the parent query, and tableList and navigationInfo are ignored here.
        if(!entity.getName().equals("admin") && isAdminEntity){
            Field field = EntityFields.getIdentifierField(entity);
            SelectQuery selectQuery = new SelectQueryImpl( new Table(entity.getHistoryTable()));
            // Left joins keep history rows that have no diff rows or whose record has since been
            // deleted.
            Join join1 = new Join(entity.getHistoryTable(),entity.getHistoryDiffTable(), new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN);
            Join join2 = new Join(entity.getHistoryTable(),field.getTableName(), new String[] { entity.getHistoryFKCol() }, new String[] { field.getColumnName() }, Join.LEFT_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            return selectQuery;
        }
        else{
            return super.buildHistorySelectQuery(tableList,navigationInfo);
        }
    }

    @Override
    protected void fillHistoryRow(Row historyRow,String operation, Long userId,String desc,DataObject currentOrChildEntityDO,EntityBeanObject partialChildObj, Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception
    {
        // The parent fills the common history columns first; the admin columns are then set on the
        // same row.
        super.fillHistoryRow(historyRow,operation,userId,desc,currentOrChildEntityDO,partialChildObj,entityIDMap,additionalInfo);

        if(isAdminEntity){
            historyRow.set("ENTITY",entity.getName());
            // Client IP and user agent are read from the current request's APIContext.
            historyRow.set("IPADDRESS", APIContext.getClientIP());
            historyRow.set("USERAGENT", APIContext.getUserAgent());
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id,String operation, String desc, DataObject newdo, DataObject olddo,NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
    {
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id,operation, desc, newdo, olddo, info,oldBean,newBean);
        // Reduces to isAdminEntity and isFullJsonToBeCaptured() and (operation is not "delete" or
        // olddo is null); with the default isFullJsonToBeCaptured() returning false, no snapshot
        // row is written unless a subclass overrides it.
        if(isAdminEntity && ((isFullJsonToBeCaptured() && !operation.equals("delete")) || (isFullJsonToBeCaptured() && operation.equals("delete") && olddo == null))){
            Row historyJsonRow = new Row("AdminAuditHistoryJson");
            // "add" stores the new bean; every other operation stores the old bean state.
            if (operation.equals("add")){
                historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(newBean));
            }
            else{
                historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(oldBean));
            }
            // Links the snapshot to the history row the parent call placed in newdo, so the parent
            // call must run first.
            historyJsonRow.set("HISTORYID", newdo.getRow(entity.getHistoryTable()).get("HISTORYID"));
            newdo.addRow(historyJsonRow);
        }
        return fieldDiffs;
    }

    /**
     * Hook that returns the bean unchanged; subclasses can reshape what is stored as JSONVALUE.
     */
    protected EntityBeanObject transformHistoryJsonToSave(EntityBeanObject entityBeanObject){
        return entityBeanObject;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId,NavigationInfo navigationInfo) throws Exception{
        Criteria criteria = super.getHistoryFilterCriteria(input, entityId,navigationInfo);
        if(isAdminEntity){
            // All admin entities can share one history table, so a specific entity is limited to
            // rows whose ENTITY equals its own name.
            if(!entity.getName().equals("admin")){
                Criteria entityCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"),entity.getName(),QueryConstants.EQUAL);
                return SDPAPIUtil.mergeCriteria(entityCriteria, criteria);
            }
            else{
                // Org admins on an MDH setup, or SDAdmin users otherwise, see every admin entity's
                // history; anyone else gets the ENTITY IN (modules from AdminUtil) filter below.
                if((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
                    return criteria;
                }
                Vector modules = AdminUtil.getInstance().getModules(null, new ArrayList<>());
                Criteria modulesCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"),modules.toArray(),QueryConstants.IN);
                return SDPAPIUtil.mergeCriteria(criteria, modulesCriteria);
            }
        }
        return criteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception{
        super.transformHistoryJson(historyJson, historyRowData);
        if(isAdminEntity) {
            // Resolves the entity named in the row's ENTITY column; a name with no matching entity
            // adds nothing.
            Entity historyEntity = Entity.getByName((String) historyRowData.get("ENTITY"));
            if (historyEntity != null) {
                // The "admin" listing adds an entity descriptor and the record's partial data
                // keyed by the entity name; a specific entity only adds that key when the parent
                // has not already put it, using the delete-history lookup.
                if (entity.getName().equals("admin")) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("display_name", historyEntity.getDisplayValue());
                    jsonObject.put("name", historyEntity.getName());
                    historyJson.put("entity", jsonObject);
                    historyJson.put((String) historyRowData.get("ENTITY"), getPartialDataForHistoryJson(historyEntity, ((Long) historyRowData.get("ENTITYID")).longValue()));
                } else {
                    String entityName = (String) historyRowData.get("ENTITY");
                    if (!historyJson.has(entityName)) {
                        historyJson.put(entityName, getPartialDataForDeletedRecords(historyEntity, ((Long) historyRowData.get("ENTITYID")).longValue()));
                    }
                }
           }
        }
        // This runs for every handler, not only admin ones, and a null ENTITY does not match.
        if("ziaconfigurations".equals(historyRowData.getString("ENTITY"))) {
            // Looks up the AI_MODULE row whose MODULEID equals ENTITYID and adds its ACTIONNAME as
            // zia_action.
            Criteria criteria = new Criteria(Column.getColumn("AI_MODULE", "MODULEID"), historyRowData.getLong("ENTITYID"), QueryConstants.EQUAL);
            historyJson.put( "zia_action", DBUtilities.getInstance().getResultObject("AI_MODULE", criteria, "ACTIONNAME"));
        }
        return historyJson;
    }

    @Override
    protected String getHistoryFKColumnName(){
        return isAdminEntity?entity.getHistoryFKCol():super.getHistoryFKColumnName();
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete(){
        // Admin entities always record history on delete.
        return isAdminEntity||super.isHistoryToBeCapturedForDelete();
    }

    /**
     * Defaults to false, which turns off the JSON snapshot in addHistoryForOperation.
     */
    protected boolean isFullJsonToBeCaptured(){
        return false;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field){
        // Admin diff rows store the API field name in COLUMNNAME, which is what
        // getPartialDataForDeletedRecords matches against.
        return isAdminEntity?field.getName():super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj,String operation,Map<String, Long> entityIDMap){
        // The operation is stored verbatim, for example "delete", the value the deleted-record
        // lookup filters on.
        return isAdminEntity?operation:super.getOperationNameForHistory(entityObj,operation,entityIDMap);
    }

    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper(){
        // Admin entities also get diff rows for add and delete.
        return isAdminEntity||super.isHistoryDiffRowNeededForAddDeleteOper();
    }

    /**
     * Returns partial JSON for a referenced record, keyed in the request cache as name_id, e.g.
     * entity "site" with id 42 gives "site_42".
     */
    private JSONObject getPartialDataForHistoryJson(Entity entityObj,long entityId) throws Exception{
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String,JSONObject> hashMap = null;
        // This map is shared with getPartialDataForDeletedRecords through the request's transient
        // value, so a hit from either method is reused.
        if(apiRequest.getTransientValue("partialDataHolder")!=null){
            hashMap = (HashMap<String, JSONObject>) apiRequest.getTransientValue("partialDataHolder");
        }
        else{
            hashMap = new HashMap<>();
        }
        if(hashMap.get(entityObj.getName()+"_"+entityId)!=null){
            partialData = hashMap.get(entityObj.getName()+"_"+entityId);
        }
        else{
            try{
                // The result is cached and written back only after a successful fetch.
                partialData = APIFrameworkUtil.getRefEntityPartialData(entityObj,entityId);
                hashMap.put(entityObj.getName()+"_"+entityId,partialData);
                apiRequest.setTransientValue("partialDataHolder",hashMap);
            }
            catch (SDPAPIException sdpAPIException){
                // An SDPAPIException, such as for a record that no longer exists, falls back to
                // the delete history, which caches its own result.
                partialData = getPartialDataForDeletedRecords(entityObj,entityId);
            }
        }
        return partialData;
    }

    /**
     * Rebuilds minimal JSON for a deleted record from its delete audit row, using the same request
     * cache and key as getPartialDataForHistoryJson.
     */
    private JSONObject getPartialDataForDeletedRecords(Entity entityObj,long entityId) throws Exception{
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String,JSONObject> hashMap = null;
        if(apiRequest.getTransientValue("partialDataHolder")!=null){
            hashMap = (HashMap<String, JSONObject>) apiRequest.getTransientValue("partialDataHolder");
        }
        else{
            hashMap = new HashMap<>();
        }
        if(hashMap.get(entityObj.getName()+"_"+entityId)!=null){
            partialData = hashMap.get(entityObj.getName()+"_"+entityId);
        }
        else{
            // Calls the parent builder directly so this class's override, which joins the entity
            // table, is not applied.
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList("AdminAuditHistory","AdminAuditHistoryDiff"),null);
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff","*"));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory","ENTITYID"),entityId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory","ENTITY"),entityObj.getName(),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory","OPERATION"),"delete",QueryConstants.EQUAL));
            Field field = getNameField(entityObj);
            // COLUMNNAME is matched against the entity name or the name field's name, the values
            // stored as COLUMNNAME for admin entities.
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff","COLUMNNAME"),new Object[]{entityObj.getName(),field.getName()},QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory","OPERATION"),false));
            // Only the first matching diff row is fetched.
            selectQuery.setRange(new Range(0,1));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Row historyDiffRow = dataObject.getFirstRow("AdminAuditHistoryDiff");
            partialData = new JSONObject();
            partialData.put("id",entityId);
            // PREV_VALUE holds the value before deletion, so the result is like
            // {"id":42,"name":<value before delete>}.
            partialData.put(field.getName(),historyDiffRow.get("PREV_VALUE"));
            hashMap.put(entityObj.getName()+"_"+entityId,partialData);
            apiRequest.setTransientValue("partialDataHolder",hashMap);
        }
        return partialData;
    }

    /**
     * Prefers a field named "name", else "title"; returns null when the entity has neither.
     */
    protected Field getNameField(Entity entityObj) {
        Field field = EntityFields.getFieldByName(entityObj,"name");
        if(field==null){
            field = EntityFields.getFieldByName(entityObj,"title");
        }
        return field;
    }

    /**
     * Reuses the cached DataObject when the handler is a CachedEntityHandler, so no query is run.
     */
    protected JSONArray getNonDeletableRecords(){
        DataObject obj = null;
        JSONArray nonDeletableRecords = new JSONArray();
        try{
            APIHandler handler = entity.getHandlerInstance();
            if(handler instanceof CachedEntityHandler){
                obj = ((CachedEntityHandler)handler).getFromCache();
            }
            // JSON write-protect criteria take precedence; rules are used only when no criteria
            // are defined.
            if(entity.getWriteProjectCriteriaAsJSONArray()!=null && entity.getWriteProjectCriteriaAsJSONArray().length()>0){
                nonDeletableRecords = getWriteProtectedRecordsByCriteria("delete",obj);
            }
            else if(entity.getWriteProtectRules("delete")!=null && entity.getWriteProtectRules("delete").size()>0){
                nonDeletableRecords = getWriteProtectedRecordsByRule("delete",obj);
            }
        }
        catch (Exception e){

        }
        return nonDeletableRecords;
    }

    /**
     * Same flow as getNonDeletableRecords, for the "put" operation.
     */
    protected JSONArray getNonEditableRecords(){
        DataObject obj = null;
        JSONArray nonEditableRecords = new JSONArray();
        try{
            APIHandler handler = entity.getHandlerInstance();
            if(handler instanceof CachedEntityHandler){
                obj = ((CachedEntityHandler)handler).getFromCache();
            }
            if(entity.getWriteProjectCriteriaAsJSONArray()!=null && entity.getWriteProjectCriteriaAsJSONArray().length()>0){
                nonEditableRecords = getWriteProtectedRecordsByCriteria("put",obj);
            }
            else if(entity.getWriteProtectRules("put")!=null && entity.getWriteProtectRules("put").size()>0){
                nonEditableRecords = getWriteProtectedRecordsByRule("put",obj);
            }
        }
        catch (Exception e){

        }
        return nonEditableRecords;
    }

    /**
     * Builds one condition by OR-ing a criterion for each criteria entry that applies to the given
     * operation, then returns the ids of records matching it.
     */
    protected JSONArray getWriteProtectedRecordsByCriteria(String operation,DataObject obj){
        JSONArray toReturn = new JSONArray();
        List<Field> fields = new ArrayList<>();
        try {
            JSONArray writeProtectCriteria = entity.getWriteProjectCriteriaAsJSONArray();
            if(writeProtectCriteria != null && writeProtectCriteria.length()>0){
                Criteria crit;
                Criteria cond = null;
                for (int i = 0; i < writeProtectCriteria.length(); i++) {
                    if(writeProtectCriteria.get(i) instanceof JSONObject) {
                        JSONObject critobj = writeProtectCriteria.getJSONObject(i);
                        if (critobj.has("field")) {
                            Object value = critobj.get("value");
                            String fieldName = critobj.getString("field");
                            String operator = critobj.getString("operator");
                            // optString gives "" when "operation" is absent, so such entries never
                            // match.
                            String operationName = critobj.optString("operation");
                            if (operation.equals(operationName)) {
                                Field field = EntityFields.getFieldByName(entity, fieldName);
                                // Each field is collected once and later used as a select column.
                                if (!fields.contains(field)) {
                                    fields.add(field);
                                }
                                if (field.getType() != null) {
                                    // Converts the raw JSON value to the field's typed form; a
                                    // null result is replaced with JSONObject.NULL.
                                    value = FieldTypes.valueOf(field, value);
                                }
                                if (value == null) {
                                    value = JSONObject.NULL;
                                }
                                // "!=" passes 1 as the operator to Criteria; every other operator
                                // passes 0.
                                int crit_operator = "!=".equals(operator) ? 1 : 0;
                                crit = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()), value, crit_operator);
                                if (cond == null){
                                    cond = crit;
                                }
                                else{
                                    cond = cond.or(crit);
                                }
                            }
                        }
                    }
                }
                if(cond != null) {
                    // Without a cached DataObject, queries only the criteria fields plus the
                    // identifier, filtered by the same condition.
                    if(obj==null){
                        SelectQuery sq = getSelectQueryWithoutSelectColumns();
                        sq.setCriteria(cond);
                        for(int i=0;i<fields.size();i++){
                            sq.addSelectColumn(new Column(fields.get(i).getTableName(),fields.get(i).getColumnName()));
                        }
                        sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(),entity.getIdentifierField().getColumnName()));
                        obj = ResourcesUtil.getInstance().get(sq);
                    }
                    // Filters rows in memory with the same condition, so cached and queried data
                    // give the same ids; e.g. an entry {field:"name", operator:"=",
                    // value:"Default", operation:"delete"} returns the ids of records named
                    // Default.
                    Iterator rows =  obj.getRows(entity.getIdentifierField().getTableName(),cond);
                    List<Long> ids = new ArrayList<>();
                    while (rows.hasNext()){
                        Row itrRow = (Row) rows.next();
                        ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
                    }
                    toReturn = new JSONArray(ids);
                }
            }
        }
        catch (Exception e){
            // Errors are logged and the result stays an empty array.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return toReturn;
    }

    /**
     * Rule-based counterpart of getWriteProtectedRecordsByCriteria; both callers only reach it
     * when rules exist for the operation.
     */
    protected JSONArray getWriteProtectedRecordsByRule(String operation,DataObject obj){
        JSONArray toReturn = new JSONArray();
        List<Rule> rules = entity.getWriteProtectRules(operation);
        List<Long> ids = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        try {
            // The same query object is passed to getCriteria for every rule and then used for the
            // fetch, so it is built before the loop.
            SelectQuery sq = getSelectQueryWithoutSelectColumns();
            Criteria cond = null;
            for (Rule rule : rules) {
                for (Expression expression : rule.getExpressions()) {
                    // Fields from every expression become select columns so the condition can be
                    // evaluated against the fetched rows.
                    extractFieldsFromExpression(expression,fields);
                }
                Criteria crit = getCriteria(rule, sq);
                if(cond == null){
                    cond = crit;
                }
                else{
                    cond = cond.or(crit);
                }
            }
            // No rule produced a condition, so nothing is protected.
            if(cond == null) {
                return toReturn;
            }
            if(obj==null){
                sq.setCriteria(cond);
                for(int i=0;i<fields.size();i++){
                    sq.addSelectColumn(new Column(fields.get(i).getTableName(),fields.get(i).getColumnName()));
                }
                sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(),entity.getIdentifierField().getColumnName()));
                obj = ResourcesUtil.getInstance().get(sq);
            }
            // Filters rows in memory with the combined rule condition, which also applies to a
            // cached DataObject.
            Iterator rows =  obj.getRows(entity.getIdentifierField().getTableName(),cond);
            while (rows.hasNext()){
                Row itrRow = (Row) rows.next();
                ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
            }
            toReturn = new JSONArray(ids);
        }
        catch (Exception e){
            // Errors are logged; ids collected before the failure are not returned.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }
}
