/*
 * Migrates records fetched as "request_maintenance" JSON into "pm_task" payloads. getTotalCount
 * runs first, and when there is anything to migrate it computes a key value from TaskDetails. If
 * the service catalog module is on, it also loads the destination org roles that getApproversJSON
 * later reads. getData fetches one record for the current primary key, and
 * getTransformedEntityData trims its nested objects, looks up the status internal name, adds
 * approvers for catalog templates and wraps the result for the base handler. The remaining
 * overrides supply the query filter, UDF lookups and field lists, mostly keyed to the "pm_task"
 * entity name.
 */
package com.calvodex.servicedesk.optood.handlers;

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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PMTaskMigrationHandler.class.getName());
    private WorkOrderUtil woUtil = null;

    public PMTaskMigrationHandler() {
        logger.log(Level.INFO, "PMTaskMigrationHandler instantiated");
    }

    /**
     * Set by getTotalCount to the largest TaskDetails TASKID plus 1000; it stays 0 when there is
     * nothing to migrate or TaskDetails is empty.
     */
    private Long keyValue = 0L;

    @Override
    public Long getTotalCount() throws Exception {
        Long totalCount = super.getTotalCount();
        // Both extra lookups are skipped when the base count is zero.
        if (totalCount > 0) {
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            Range range = new Range(1, 1);
            // Sorts TASKID descending and keeps one row, so the first row holds the largest id;
            // e.g. 5000 gives keyValue 6000.
            DataAccessUtil.setRangeWithSort(taskQuery, range, (new SortColumn[]{new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false)}));
            DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
            if (dob.containsTable("TaskDetails")) {
                Row row = dob.getFirstRow("TaskDetails");
                keyValue = (Long) row.get("TASKID") + 1000;
            }

            if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                // Loaded here because getApproversJSON reads it for catalog templates. It stays
                // null if the module is off or the count is zero.
                orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
            }
        }
        return totalCount;
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // Fetches the current primary key's record as a response keyed "request_maintenance",
        // which getTransformedEntityData unwraps.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("request_maintenance", entityDetails.getPrimaryKeyValue(), null, null, null, null, "OD");
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        boolean isCatalogTemplate = false;
        JSONObject newEntityData = new JSONObject();
        // From here on, entityData is the inner record rather than the whole response.
        entityData = entityData.optJSONObject("request_maintenance");
        JSONObject template = entityData.optJSONObject("template");
        if (template != null) {
            template.remove("is_service_template");
            template.remove("service_category");
            // The two template keys are removed before the check. The catalog flag is looked up by
            // template id and stays false when the record has no template.
            isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(template.optLong("id"));
        }
        JSONObject requesterDetails = entityData.optJSONObject("requester");
        if (requesterDetails != null) {
            // Requester is replaced by an object holding only name, id and email_id; technician
            // below is cut to id and email_id the same way.
            entityData.put("requester", new JSONObject().put("name", requesterDetails.opt("name")).
                    put("id", requesterDetails.opt("id")).put("email_id", requesterDetails.opt("email_id")));
        }
        JSONObject serviceCategory = entityData.optJSONObject("service_category");
        if (serviceCategory != null) {
            serviceCategory.remove("ciid");
        }
        JSONObject technicianJson = entityData.optJSONObject("technician");
        if (technicianJson != null) {
            entityData.put("technician", new JSONObject().put("id", technicianJson.opt("id"))
                    .put("email_id", technicianJson.opt("email_id")));
        }
        JSONObject priorityDetails = entityData.optJSONObject("priority");
        if (priorityDetails != null) {
            priorityDetails.remove("color");
        }
        JSONArray assetsDetails = entityData.optJSONArray("assets");
        JSONArray newAssetJsonArray = new JSONArray();
        if (assetsDetails != null) {
            for (int i = 0; i < assetsDetails.length(); i++) {
                JSONObject assetJson = assetsDetails.optJSONObject(i);
                // Each asset is reduced to its id. "assets" is always written, as an empty array
                // when the record had none.
                newAssetJsonArray.put(new JSONObject().put("id", assetJson.opt("id")));
            }
        }
        entityData.put("assets", newAssetJsonArray);

        JSONObject groupDetails = entityData.optJSONObject("group");
        // The site is copied into the group only when both are present.
        if (entityData.opt("site") != null && groupDetails != null) {
            groupDetails.put("site", entityData.optJSONObject("site"));
        }

        JSONObject statusDetails = entityData.optJSONObject("status");
        if (statusDetails != null) {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));

            // Looks up the status row by id to add its INTERNALNAME as internal_name; color is
            // removed afterwards either way.
            Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusDetails.optLong("id"), QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

            if (dob != null) {
                statusDetails.put("internal_name", dob.getRow("StatusDefinition").get("INTERNALNAME"));
            }
            statusDetails.remove("color");
        }
        if (entityData.has("udf_fields")) {
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(entityData);
        }
        if (isCatalogTemplate) {
            // Catalog templates get service_approvers built from this record's approval rows; this
            // needs orgRolesFromOD to have been loaded by getTotalCount.
            entityData.put("service_approvers", getApproversJSON(entityDetails.getPrimaryKeyValue()));
        }
        // Scheduler becomes an empty object, and attachments and created_time are dropped before
        // the record is wrapped under "pm_task" for the base handler.
        entityData.put("scheduler", new JSONObject());
        entityData.remove("attachments");
        entityData.remove("created_time");
        newEntityData.put("pm_task", entityData);
        return super.getTransformedEntityData(newEntityData);
    }

    @Override
    public Map getUdfModuleMap() throws Exception {
        Map<String, String> udfMap = new HashMap<>();
        // Entity names other than pm_task get an empty map.
        if (entityName.equals("pm_task")) {
            udfMap.put("module", "REQUEST");
        }
        return udfMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception {
        if (entityName.equals("pm_task")) {
            // Matches ColumnAliases table names by prefix, using the "*" wildcard with LIKE.
            // Entity names other than pm_task get null instead of criteria.
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", QueryConstants.LIKE);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", QueryConstants.LIKE));
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Heavy_Fields*", QueryConstants.LIKE));
            Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), "resources", QueryConstants.NOT_EQUAL);
            // This OR is grouped before the table AND. So a row with a null FIELD_GROUP must still
            // match one of the three tables, as well as IS_UDF.
            criteria1 = criteria.and(criteria1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, QueryConstants.EQUAL)));
            Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
            return criteria2;
        }
        return null;
    }

    @Override
    public Boolean appendCreatedTimeCriteria() {
        return false;
    }

    @Override
    public ArrayList<String> getHTMLFieldNames() {
        ArrayList<String> htmlFieldNames = new ArrayList<>();
        htmlFieldNames.add("description");
        htmlFieldNames.add("resolution");
        return htmlFieldNames;
    }

    private JSONObject orgRolesFromOD;
    private String serviceReqTable = "";

    /**
     * Builds {org_roles: [...], users: [...]} for one work order from its SApprovalDetails rows,
     * left-joined to OrgRoles on ORGROLEID. Both arrays are empty when the work order has no
     * approval rows.
     */
    private JSONObject getApproversJSON(long woId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
        selectQuery.addSelectColumn(Column.getColumn("SApprovalDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("OrgRoles", "*"));
        selectQuery.addJoin(new Join("SApprovalDetails", "OrgRoles", new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("SApprovalDetails", "WOID"), woId, QueryConstants.EQUAL));
        DataObject dOb = DataAccessUtil.getInstance().get(selectQuery);
        JSONObject orgRolesJson = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray userDetailsArray = new JSONArray();
        if (!dOb.isEmpty()) {
            Iterator it = dOb.getRows("OrgRoles");
            while (it.hasNext()) {
                Row approverRow = (Row) it.next();
                // Passes each ORGROLENAME through getODOrgRoleNameForOP. A role is kept only when
                // orgRolesFromOD has a non-null entry under that name, and is emitted as {"xpath":
                // {"path": ...}}.
                String orgRoleName = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP((String) approverRow.get("ORGROLENAME"));
                if (!orgRolesFromOD.isNull(orgRoleName)) {
                    String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
                    jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
                }
            }
            it = dOb.getRows("SApprovalDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Approval rows without a USERID are skipped; each other row adds the id as a
                // string with the user's name and email.
                if (row.get("USERID") != null) {
                    JSONObject userJsonObj = new JSONObject();
                    Long userID = (Long) row.get("USERID");
                    userJsonObj.put("id", userID.toString());
                    userJsonObj.put("name", ServiceDeskUtil.getInstance().getUserName(userID));
                    userJsonObj.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userID));
                    userDetailsArray.put(userJsonObj);
                }
            }
        }
        orgRolesJson.put("org_roles", jsonArray);
        orgRolesJson.put("users", userDetailsArray);
        return orgRolesJson;
    }

    @Override
    public String getPluralName() throws Exception {
        // Pluralises by appending "s", e.g. "pm_task" becomes "pm_tasks".
        return entityName + "s";
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add("subject");
        list.add("impact_details");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // With the service catalog module off, only rows whose IS_CATALOG_TEMPLATE is false are
        // selected; with it on, the query is returned unchanged. The base handler's version is not
        // called here.
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            Criteria criteria = new Criteria(Column.getColumn(entityTableName,"IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL);
            sql.setCriteria(criteria);
        }
        return sql;
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList<>();
        // pm_task lists request_udf_field as its one dependent; other entity names get an empty
        // list.
        if (entityName.equals("pm_task")) {
            dependentsList.add("request_udf_field");
        }
        return dependentsList;
    }
}
