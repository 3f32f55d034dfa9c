/*
 * Adds an "obo_approver" object to custom module approval JSON after the parent transformer has
 * built it. Approvals are skipped when the entity name is null, contains "approval_level" or
 * equals "approval_history", when they have no "approver", when they already carry "obo_approver",
 * or when they have no id. For the rest, OBO_APPROVERID is read from ApprovalDetails by approval
 * id. Any failure is logged as a warning and not rethrown, so the response goes out as the parent
 * produced it. getInstance hands out one lazily created shared instance.
 */
package com.calvodex.servicedesk.custom_module.approval.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CMApprovalTransformer extends MLAModuleTransformer {
    private static final Logger LOGGER = Logger.getLogger(CMApprovalTransformer.class.getName());

    /**
     * Shared instance, created on the first getInstance call; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static CMApprovalTransformer cmApprovalTransformer = null;

    private CMApprovalTransformer() {
        
    }

    public static CMApprovalTransformer getInstance() {
        if (cmApprovalTransformer == null) {
            cmApprovalTransformer = new CMApprovalTransformer();
        }
        return cmApprovalTransformer;
    }

    @Override
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
        // The parent runs first, so an "obo_approver" it sets is seen by the check below and kept
        // rather than overwritten.
        super.transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
        try {
            // Level and history entities are left alone; a null entity name also ends here before
            // any lookup.
            if (entityName == null || entityName.contains("approval_level") || entityName.equals("approval_history")) {
                return;
            }
            if (!entityJSON.has("approver")) {
                return;
            }
            org.json.JSONObject existingObo = entityJSON.optJSONObject("obo_approver");
            Long approvalId = entityJSON.getId();
            if (existingObo != null || approvalId == null) {
                return;
            }

            // A null result, from no matching row or a null column, leaves the JSON without
            // "obo_approver".
            Long oboApproverId = getOboApproverId(approvalId);
            if (oboApproverId != null) {
                org.json.JSONObject oboApproverJson = new org.json.JSONObject();
                // Only the id is added. For example, approval 5 whose row holds OBO_APPROVERID 12
                // gets {"id": 12}.
                oboApproverJson.put("id", oboApproverId);
                entityJSON.put("obo_approver", oboApproverJson);
            }
        } catch (Exception e) {
            // The lookup exception is caught here, so a failed query never fails the whole
            // transform.
            LOGGER.log(Level.WARNING, "Unable to inject obo_approver into custom module approval JSON", e);
        }
    }

    /**
     * Selects the row whose APPROVALID equals the given id and returns its OBO_APPROVERID. If
     * several rows come back, getRow takes the first; null is returned when nothing matches.
     */
    private Long getOboApproverId(Long approvalId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("ApprovalDetails")) {
            Row row = dObj.getRow("ApprovalDetails");
            if (row != null) {
                return (Long) row.get("OBO_APPROVERID");
            }
        }
        return null;
    }
}
