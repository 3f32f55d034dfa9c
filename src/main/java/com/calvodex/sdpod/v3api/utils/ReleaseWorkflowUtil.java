/*
 * Gives the change workflow logic the release-module lookups it needs: stage, status and role
 * details, stage and status ids, and localized entity names. Detail lookups are delegated to
 * ReleaseAdminUtil. Stage and status ids are read by internal name straight from the
 * ReleaseStageDefinition and ReleaseStageBasedStatus tables. The inherited workflow code reaches
 * these behaviours through the overridden hooks, on the single instance returned by getInstance.
 * The UDF hooks convert a connector source port between an option id and the form output_<option
 * name>, and back again.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWorkflowUtil extends ChangeWorkflowUtil {

    private ReleaseWorkflowUtil() {
        super("release");
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation ensures the single instance is built exactly once.
     */
    private static class InstanceHolder {
        static final ReleaseWorkflowUtil INSTANCE = new ReleaseWorkflowUtil();
    }

    public static WorkflowUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception {
        return ReleaseAdminUtil.getInstance().getStageDetails(stageId, partial);
    }

    @Override
    public EntityBeanObject getStageDetailsByInternalName(String stageInternalName, boolean partial) throws Exception {
        return ReleaseAdminUtil.getInstance().getStageDetails(stageInternalName);
    }

    @Override
    protected EntityBeanObject getStatusDetails(Long stageId, String statusInternalName, boolean partial) throws Exception {
        // The only difference from getStatusDetailsByDisplayName is the third argument to
        // ReleaseAdminUtil, which is true here and false there.
        return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusInternalName, true);
    }

    @Override
    public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
        return ReleaseAdminUtil.getInstance().getStatusDetails(statusId, partial);
    }

    @Override
    protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception {
        return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusName, false);
    }

    @Override
    public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
        return ReleaseAdminUtil.getInstance().getReleaseRoleDetails(roleId, false);
    }

    @Override
    protected EntityBeanObject getFirstStageDetails() throws Exception {
        // The first stage is the one whose internal name comes from the SUBMISSION constant, and
        // the last stage comes from CLOSE.
        return getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), true);
    }

    @Override
    protected EntityBeanObject getLastStageDetails() throws Exception {
        return getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), true);
    }

    @Override
    public Long getStageId(String name) throws Exception {
        return getReleaseStageId(name);
    }

    @Override
    protected String getStageEntityI18NName() {
        return SDResourceBundle.getI18nMsg("module.release.stages.name.si");
    }

    @Override
    protected String getStatusEntityI18NName() {
        return SDResourceBundle.getI18nMsg("module.release.statuses.name.si");
    }

    @Override
    public Long getStatusId(String stageName, String statusName) throws Exception {
        // Only the first matching entry is used, and its id, stored as a string by
        // getReleaseStageStatusIds, is parsed back to a Long by getLong; when nothing matches or
        // the query failed, the array is empty and getJSONObject(0) throws.
        JSONArray filteredStatuses = getReleaseStageStatusIds(stageName, new String[] { statusName });
        return filteredStatuses.getJSONObject(0).getLong("id");
    }

    @Override
    public JSONArray getStatusIds(String stageName, String[] statusNames) {
        return getReleaseStageStatusIds(stageName, statusNames);
    }

    /**
     * The name is matched against INTERNALNAME, and the first row's STAGEID is returned.
     */
    private Long getReleaseStageId(String name) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
            sql.setCriteria(new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), name, QueryConstants.EQUAL));
            DataObject obj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            LOGGER.log(Level.FINE, "ReleaseStage DataObject: " + obj);
            return (Long) obj.getFirstValue("ReleaseStageDefinition", "STAGEID");
        } catch (Exception e) {
            throw new Exception("Error occured while updating dynamic values for release stages", e);
        }
    }

    /**
     * Returns one {"id": "<statusId>"} object per status row that belongs to the named stage and
     * whose internal name is in statuses. For example, for statuses ["a","b"] where only "a"
     * exists in that stage, the result has one element.
     */
    private JSONArray getReleaseStageStatusIds(String stage, String[] statuses) {
        JSONArray statusArray = new JSONArray();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageBasedStatus"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
            sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
            // The inner join ties each status to its stage, so the stage criteria can restrict the
            // statuses to that one stage.
            sql.addJoin(new Join("ReleaseStageBasedStatus", "ReleaseStageDefinition", new String[] { "STAGEID" }, new String[] { "STAGEID" }, Join.INNER_JOIN));
            Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), stage, QueryConstants.EQUAL);
            Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"), statuses, QueryConstants.IN);
            sql.setCriteria(stageCriteria.and(statusCriteria));

            DataObject obj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            LOGGER.log(Level.FINE, "ReleaseStageStatus DataObject: " + obj);
            Iterator it = obj.getRows("ReleaseStageBasedStatus");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long statusId = (Long) row.get("STATUSID");
                statusArray.put(new JSONObject().put("id", statusId.toString()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occured while fetching status ids", e);
        }
        return statusArray;
    }

    @Override
    protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
        // sourcePort holds an option id as text, and Long.valueOf throws when it is not numeric;
        // for example, an option 42 named High gives output_High.
        String sourcePortSuffix = SDPAPIUtil.getEntityBeanObject("option", Long.valueOf(sourcePort)).getString("name");
        return "output_" + sourcePortSuffix;
    }

    @Override
    protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStmt, String sourcePort) throws Exception {
        // Reverse of the transform above. It searches this UDF's options by name against
        // sourcePort without its "output_" prefix, keeps one row, and returns that option's id,
        // or null when nothing matches.
        String optionName = sourcePort.startsWith("output_") ? sourcePort.substring("output_".length()) : sourcePort;
        // A row count of 1 makes the listing return at most one option, the one used below.
        JSONObject listInfoOption = new JSONObject().put("row_count", 1);
        listInfoOption.put("search_criteria", RuleParser.getCriteriaObject("name", optionName, 0));
        // The options are listed under the path of the UDF field named by the source statement's
        // field value.
        APIRequest apiRequestUDF = SDPAPIUtil.invokeListAPICall("option", listInfoOption, "udf_fields/" + sourceStmt.optString("field") + "/options", null, Boolean.valueOf(true), Boolean.valueOf(false));
        JSONArray allowedValues = apiRequestUDF.er.getResultJSON(EntityOperation.GET).optJSONArray("options");
        return allowedValues.length() < 1 ? null : allowedValues.getJSONObject(0).get("id").toString();
    }

    @Override
    protected String getUDFAllowedValueId(JSONObject allowedValue) {
        // Allowed values carry the id under the id key, and it is read as a string.
        return allowedValue.getString("id");
    }

}
