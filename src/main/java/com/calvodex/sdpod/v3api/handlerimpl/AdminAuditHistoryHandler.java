/*
 * Specializes the entity handler's history recording and listing for admin entities, whose history
 * lives in shared audit tables and is told apart by an ENTITY column. The constructor decides once
 * whether the entity is an admin entity, and every override checks that flag, falling back to the
 * parent handler otherwise. On writes it stamps ENTITY on history rows, can add a full JSON
 * snapshot row and captures deletes. On reads it filters rows by ENTITY and adds partial data for
 * the referenced record. That data is cached per request in the "partialDataHolder" transient map
 * under keys of the form name_id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class AdminAuditHistoryHandler extends DefaultEntityHandler {
    /**
     * Set only in the constructor, so it stays fixed for the life of the handler.
     */
    private boolean isAdminEntity = false;
    public AdminAuditHistoryHandler(Entity entityObj) {
        super(entityObj);
        // Registers the ENTITY column under the key "entity" in the inherited historyColumns map.
        historyColumns.put("entity", "ENTITY");

        // The group is compared ignoring case, while both table names must match exactly and
        // together.
        if ("admin".equalsIgnoreCase(entityObj.getGroup()) || ("AdminAuditHistory".equals(entityObj.getHistoryTable()) && "AdminAuditHistoryDiff".equals(entityObj.getHistoryDiffTable()))) {
           this.isAdminEntity = true;
        }
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> historyTables, NavigationInfo info) throws Exception {
        // For admin entities other than "admin" itself, the query starts from the history table.
        // It left-joins the diff table on HISTORYID, so histories without diff rows still appear,
        // and left-joins the entity's own table from the history FK column to its identifier
        // column. This branch adds no select columns and ignores historyTables and info.
        if(!entity.getName().equals("admin") && this.isAdminEntity) {
            Field idField = EntityFields.getIdentifierField(entity);
            SelectQuery selectQuery = new SelectQueryImpl(new Table(entity.getHistoryTable()));
            Join join = new Join(entity.getHistoryTable(), entity.getHistoryDiffTable(), new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);
            Join idJoin = new Join(entity.getHistoryTable(), idField.getTableName(), new String[]{entity.getHistoryFKCol()}, new String[]{idField.getColumnName()}, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addJoin(idJoin);
            return selectQuery;
        }
        return super.buildHistorySelectQuery(historyTables,info);
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operationName, Long userId, String desc, DataObject historyDO, EntityBeanObject oldBean, Map<String, Long> historyMap, JSONObject contextJson) throws Exception {
        super.fillHistoryRow(historyRow, operationName, userId, desc, historyDO, oldBean, historyMap, contextJson);
        // ENTITY is set after the parent fill so that the shared table records which entity each
        // row belongs to.
        if(this.isAdminEntity) {
            historyRow.set("ENTITY", entity.getName());
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject dataObject, DataObject currentDataObject, NavigationInfo propagatingNodeInfo, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffList = super.addHistoryForOperation(id, operation, desc, dataObject, currentDataObject, propagatingNodeInfo, oldBean, newBean);

        // With isFullJsonToBeCaptured true, the condition reduces to every non-delete operation,
        // plus deletes where currentDataObject is null. Here it returns false, so a snapshot row
        // appears only when a subclass overrides it.
        if(this.isAdminEntity && ((isFullJsonToBeCaptured() && !operation.equals("delete")) || (isFullJsonToBeCaptured() && operation.equals("delete") && currentDataObject == null))) {
            Row historyRow = new Row("AdminAuditHistoryJson");

            // Add stores the new bean; every other operation stores the old bean, the state before
            // the change.
            if(operation.equals("add")){
                historyRow.set("JSONVALUE", transformHistoryJsonToSave(newBean));
            } else {
                historyRow.set("JSONVALUE", transformHistoryJsonToSave(oldBean));
            }
            // Links the snapshot to the history row the parent already placed in dataObject.
            historyRow.set("HISTORYID", dataObject.getRow(entity.getHistoryTable()).get("HISTORYID"));
            dataObject.addRow(historyRow);
        }

        return fieldDiffList;
    }

    protected EntityBeanObject transformHistoryJsonToSave(EntityBeanObject bean){
        //NOTE: To save a modified JSON, override this method and return the modified version of it.
        return bean;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo listInfo, Long entityId, NavigationInfo info) throws Exception {
        Criteria historyFilterCriteria = super.getHistoryFilterCriteria(listInfo, entityId, info);
        if(this.isAdminEntity) {
            // The "admin" entity lists the history of every admin entity. For users without the
            // SDAdmin role, ENTITY is limited to the values AdminUtil's getModules returns.
            if(entity.getName().equals("admin")){
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    Vector modules = AdminUtil.getInstance().getModules(null, new ArrayList());
                    Criteria criteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), modules.toArray(), Criteria.IN);
                    historyFilterCriteria = SDPAPIUtil.mergeCriteria(historyFilterCriteria, criteria);
                }
            } else {
                // Any other admin entity sees only rows whose ENTITY equals its own name, because
                // the table is shared.
                Criteria entityFilterCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), entity.getName(), Criteria.EQUAL);
                historyFilterCriteria = SDPAPIUtil.mergeCriteria(entityFilterCriteria, historyFilterCriteria);
            }
        }
        return historyFilterCriteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJSON, Row historyRow) throws Exception{
        super.transformHistoryJson(historyJSON, historyRow);
        // Rows whose ENTITY name getByName does not resolve keep the parent's output unchanged.
        Entity historyEntity = Entity.getByName((String)historyRow.get("ENTITY"));
        //Entity not yet supported via APIs
        if(historyEntity != null) {
            // In the "admin" listing, each record gets an "entity" object plus a key named after
            // that entity holding its partial data, which is fetched live or rebuilt from history.
            if (entity.getName().equals("admin")) {
                JSONObject relatedJSON = new JSONObject();
                relatedJSON.put("display_name", historyEntity.getDisplayValue());
                relatedJSON.put("name", historyEntity.getName());
                historyJSON.put("entity", relatedJSON);
                JSONObject partialdata = getPartialDataForHistoryJson(historyEntity, (Long) historyRow.get("ENTITYID"));
                historyJSON.put((String)historyRow.get("ENTITY"), partialdata);
            } else if (this.isAdminEntity) {
                String entityName = (String) historyRow.get("ENTITY");
                // Partial data is rebuilt from history only when the parent left no key named
                // after the entity.
                if(!historyJSON.has(entityName)) {
                    JSONObject partialdata = getPartialDataForDeletedRecords(historyEntity, (Long) historyRow.get("ENTITYID"));
                    historyJSON.put(entityName, partialdata);
                }
            }
        }
        return historyJSON;
    }

    @Override
    protected String getHistoryFKColumnName()
    {
        // Admin entities use the entity's own history FK column instead of the parent's.
        if(this.isAdminEntity){
            return this.entity.getHistoryFKCol();
        }else{
            return super.getHistoryFKColumnName();
        }
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete(){
        // Delete history is always captured for admin entities.
        return (this.isAdminEntity || super.isHistoryToBeCapturedForDelete());
    }

    protected boolean isFullJsonToBeCaptured(){
        return false;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field)
    {
        // Diff rows of admin entities store the field name as the column name, which is what the
        // COLUMNNAME filter in getPartialDataForDeletedRecords matches on.
        if(this.isAdminEntity){
            return field.getName();
        } else {
            return super.getColumnNameForHistoryDiff(field);
        }
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> identifierMap) {
        // The raw operation string, such as "add" or "delete", is stored; the OPERATION filter and
        // sort below depend on these values.
        if(this.isAdminEntity){
            return operation;
        } else {
            return super.getOperationNameForHistory(entityObj, operation, identifierMap);
        }
    }

    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        if(this.isAdminEntity) {
            return true;
        } else {
            return super.isHistoryDiffRowNeededForAddDeleteOper();
        }
    }

    /**
     * Returns cached data for the name_id key if present; for example, an entity named "site" with
     * id 42 uses "site_42". Otherwise it fetches the data through APIFrameworkUtil and caches it.
     * If that fetch throws SDPAPIException, it rebuilds the data from audit history.
     */
    private JSONObject getPartialDataForHistoryJson(Entity refEntity, long id) throws Exception {
        JSONObject partialdata = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String, JSONObject> fetchedData = null;
        // A freshly created map reaches the request only when something is put into it, after
        // which later rows in the same request reuse it.
        if(apiRequest.getTransientValue("partialDataHolder") != null){
            fetchedData = (HashMap) apiRequest.getTransientValue("partialDataHolder");
        } else {
            fetchedData = new HashMap();
        }
        if(fetchedData.get(refEntity.getName()+"_"+id) != null){
            partialdata = fetchedData.get(refEntity.getName()+"_"+id);
        } else {
            try {
                partialdata = APIFrameworkUtil.getRefEntityPartialData(refEntity, id);
                fetchedData.put(refEntity.getName()+"_"+id, partialdata);
                apiRequest.setTransientValue("partialDataHolder", fetchedData);
            } catch (SDPAPIException e) {
                partialdata = getPartialDataForDeletedRecords(refEntity, id);
            }
        }
        return partialdata;
    }

    protected JSONObject getPartialDataForDeletedRecords(Entity refEntity, long id) throws Exception{
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String, JSONObject> fetchedData = null;
        if(apiRequest.getTransientValue("partialDataHolder") != null){
            fetchedData = (HashMap) apiRequest.getTransientValue("partialDataHolder");
        } else {
            fetchedData = new HashMap();
        }
        if(fetchedData.get(refEntity.getName()+"_"+id) != null){
            partialData = fetchedData.get(refEntity.getName()+"_"+id);
        } else {
            // Calls the parent's query builder, bypassing this class's override, to join
            // AdminAuditHistory with its diff table, then selects every diff column.
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList("AdminAuditHistory", "AdminAuditHistoryDiff"), null);
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "*"));
            Criteria entityCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), id, Criteria.EQUAL);
            entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), refEntity.getName(), Criteria.EQUAL));
            // Delete entries are excluded, and only diff rows for the entity-name column or the
            // name field are kept.
            entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", Criteria.NOT_EQUAL));
            Field nameField = this.getNameField(refEntity);
            entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), new Object[]{refEntity.getName(), nameField.getName()}, Criteria.IN));

            selectQuery.setCriteria(entityCriteria);
            // The query sorts OPERATION in descending order and keeps one row, so an "update"
            // entry wins over an "add" entry because "u" sorts after "a".
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "OPERATION"), false));
            selectQuery.setRange(new Range(0,1));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Row historyDiffRow = dataObject.getFirstRow("AdminAuditHistoryDiff");
            // When no diff row matches, the result holds only the id. It is cached either way, so
            // repeated lookups skip the query.
            partialData = new JSONObject();
            partialData.put("id", id);
            if(historyDiffRow != null) {
                partialData.put(nameField.getName(), historyDiffRow.get("CURRENT_VALUE"));
            }

            fetchedData.put(refEntity.getName()+"_"+id, partialData);
            apiRequest.setTransientValue("partialDataHolder", fetchedData);
        }
        return partialData;
    }

    /**
     * Prefers a field called "name" and falls back to "title"; the result is null when the entity
     * has neither.
     */
    protected Field getNameField(Entity refEntity) {
        Field nameField = EntityFields.getFieldByName(refEntity, "name");
        if(nameField == null){
            nameField = EntityFields.getFieldByName(refEntity, "title");
        }
        return nameField;
    }
}
