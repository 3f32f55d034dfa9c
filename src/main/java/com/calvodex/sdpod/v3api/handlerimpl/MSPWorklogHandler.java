/*
 * Adds contract billing to the base worklog handling. On add and edit the base handler builds the
 * data object first, then billing rows that the contract state no longer allows are dropped, and
 * then the charge totals are written into the WorkLogCharges row. For form metadata it sets the
 * is_billable defaults and makes the time and contract fields read-only based on the request's
 * service plan. It also narrows the contracts offered for the accountcontract field. History is
 * adjusted in two ways: hourly-plan bill rule details go into the parent request's history, and
 * time diffs are shown as display strings.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorklogHandler extends WorklogHandler {

    public MSPWorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // Lookups reached through the accountcontract field are refused unless the parent entity
        // is a request. When no referring field is set the condition is false, so access continues
        // to the checks below.
        if(info.referringField != null && ("accountcontract".equals(info.referringField.getName()) && !"request".equals(info.parentInfo.getParentEntity().getName()))){
            return false;
        }
        Entity parentEntity = info.parentInfo.getParentEntity();
        String parent = parentEntity.getName();
        EntityOperation operationToCheck = info.originalEntityOperation;
        Long parentID = info.parentInfo.getParentId();
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // An account manager who also holds ViewWorkLog gets a plain GET (no convenience
        // operation) on worklogs under a request, problem or change whenever task scope allows
        // viewing that parent. In this case the inherited role check is not consulted at all.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")
            && operationToCheck == EntityOperation.GET && convenienceOperationName == null && (("request".equals(parent)) || ("problem".equals(parent)) || ("change".equals(parent)))) {
            return TaskScopeUtils.getInstance().userAllowedToViewEntity(parent, parentID);
        }
        // Every other case falls back to the inherited role check.
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        // Order matters: the base conversion creates the rows from input, deletion then removes
        // rows the contract state rules out, and only then are the charge totals written.
        DataObject dob = super.convertToDO(apiRequest);
        deleteBillingRows(apiRequest, dob);
        handleBillingRows(apiRequest, dob);
        return dob;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

        super.updateDOForEdit(apiRequest, dobj);
        deleteBillingRows(apiRequest, dobj);
        handleBillingRows(apiRequest, dobj);
    }

    private void deleteBillingRows(APIRequest apiRequest, DataObject dob) throws Exception{

        // The current bean is cast directly, so this handler expects an MSPWorklogBean as input.
        MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
        Long contractId = mspBean.getContractID();
        Long worklogId = mspBean.getId();

        // Billing rows are trimmed when there is no contract, the worklog is not billable, or the
        // plan is incident based. The null check comes first, so getPlanType is never reached with
        // a null id. Only the no-contract case removes the contract link and charge rows; the
        // other two cases remove just DiffRequestCharges. For example, a billable worklog on an
        // incident-based plan keeps WorklogToContract and WorkLogCharges.
        if(contractId == null || !mspBean.isBillable() ||
                MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))){
            if(contractId == null){
                // Only the first row of each table is deleted.
                if(dob.containsTable("WorklogToContract")){
                    dob.deleteRow(dob.getFirstRow("WorklogToContract"));
                }
                if(dob.containsTable("WorkLogCharges")){
                    dob.deleteRow(dob.getFirstRow("WorkLogCharges"));
                }
            }
            if(dob.containsTable("DiffRequestCharges")){
                dob.deleteRow(dob.getFirstRow("DiffRequestCharges"));
            }
        }
        // On update, if the contract does not let technicians add charges, AddRequestCharges rows
        // whose REQUESTCHARGEID equals the worklog id are deleted straight in the database,
        // outside dob.
        if(apiRequest.operation.equals(EntityOperation.UPDATE)){
            if(!MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)){
                Criteria crit = new Criteria(new Column("AddRequestCharges", "REQUESTCHARGEID"), worklogId, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(crit);
            }
        }
    }

    private void handleBillingRows(APIRequest apiRequest, DataObject dob) throws Exception{

        MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
        Long contractId = mspBean.getContractID();

        // With a contract set, a WorkLogCharges row is expected to be in dob already. TOTALCOST is
        // the sum of the two charges; for example, 40 and 15 store 55.
        if(contractId != null){
            Row wlCostRow = dob.getFirstRow("WorkLogCharges");
            wlCostRow.set("WORKLOGCOST", mspBean.getTechCharge());
            wlCostRow.set("ADDITIONALCOST", mspBean.getOtherCharge());
            wlCostRow.set("TOTALCOST", mspBean.getTechCharge() + mspBean.getOtherCharge());
            dob.updateRow(wlCostRow);
        }
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        // Metadata changes only for the form context; other contexts get the base metadata
        // unchanged.
        if(apiRequest.inputData.getContextParam()!=null && apiRequest.inputData.getContextParam().equals("form")){
            JSONObject fields = metaInfo.getJSONObject("fields");
            JSONObject isBillableField = fields.getJSONObject("is_billable");
            // is_billable defaults to true unless the global WorkLog DefaultNonBillable setting is
            // on. It is read-only for users who may not modify it.
            isBillableField.put("default_value", !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "DefaultNonBillable"));
            isBillableField.put("read_only", !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField());
            String moduleName = apiRequest.navigationInfo.getParentEntity().getName();
            Long contractId = null;
            // The contract is resolved only under requests. An existing worklog uses the contract
            // behind its charge id. A new one uses the request's contract, where 0 means none and
            // leaves contractId null.
            if ("request".equals(moduleName)) {
                if(apiRequest.entityId != null){
                    contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(apiRequest.entityId);
                }else if (MSPBillingUtil.getInstance().getContractId(apiRequest.navigationInfo.getParentId()) != 0L) {
                    contractId = MSPBillingUtil.getInstance().getContractId(apiRequest.navigationInfo.getParentId());
                }
                
                if (contractId != null) {
                    ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
                    // On hourly plans that don't let technicians overwrite time, all four
                    // time-spent fields become read-only.
                    if ("Charge Per Hour".equals(spDetails.getPlanType())) {
                        boolean overWriteTime = spDetails.getAdditionalOption("allowTechOverwriteTime");
                        if (!overWriteTime) {
                            JSONObject operTimeField = fields.getJSONObject("operational_time_spent");
                            JSONObject nonOperTimeField = fields.getJSONObject("non_operational_time_spent");
                            JSONObject weekendTimeField = fields.getJSONObject("weekend_time_spent");
                            JSONObject holidayTimeField = fields.getJSONObject("holiday_time_spent");
                            operTimeField.put("read_only", true);
                            nonOperTimeField.put("read_only", true);
                            weekendTimeField.put("read_only", true);
                            holidayTimeField.put("read_only", true);
                        }
                    }
                    JSONObject contractField;
                    // accountcontract is read-only unless the user may both associate contracts
                    // and change them per worklog. Even with both permissions it stays read-only
                    // on incident-based plans.
                    if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
                        if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(spDetails.getPlanType())) {
                            contractField = fields.getJSONObject("accountcontract");
                            contractField.put("read_only", true);
                        }
                    } else {
                        contractField = fields.getJSONObject("accountcontract");
                        contractField.put("read_only", true);
                    }
                }
            }
            // Field removal runs for every form request, including a null contractId or a parent
            // that is not a request.
            ArrayList removableList = MSPWorkLogUtil.getInstance().getRemovableFieldsForWorklog(contractId, moduleName, true);
            for (int i = 0; i < removableList.size(); i++) {
                fields.remove((String) removableList.get(i));
            }
        }
        return metaInfo;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Only the accountcontract field's allowed values are restricted here; all other fields go
        // to the base handler.
        if ("accountcontract".equals(referringField.getName())) {
            String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
            Long contractId = null;
            Long accountId = null;
            Long parentEntitytId = apiRequest.navigationInfo.getParentId();
            Criteria modCrit = null;
            // When the worklog itself is the parent (a nested path), the grandparent's entity and
            // id are used instead.
            if ("worklog".equals(parentEntity)) {
                parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
                parentEntitytId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
            }
            // This branch applies only when the request is in a contract and the user may view
            // billing contracts. Incident-based requests offer only the request's contract.
            // Otherwise, with both association permissions, active hourly contracts of the
            // request's account are offered. Without them, a new worklog sees the request's
            // contract only if it is active, and an existing worklog sees only its own contract.
            if (("request".equals(parentEntity)) && (MSPBillingUtil.getInstance().isRequestInContract(parentEntitytId)) && (MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())) {
                contractId = MSPBillingUtil.getInstance().getContractId(parentEntitytId);
                accountId = MSPDeskUtil.getInstance().getWOAccountId(parentEntitytId);
                if (MSPBillingUtil.getInstance().isIncidentBasedRequest(parentEntitytId)) {
                    modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
                } else {
                    Long wlContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(referringEntityId);
                    if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
                        modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
                        modCrit = modCrit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"), "Charge Per Hour", QueryConstants.EQUAL));
                        if (wlContractId != null) {
                            // The OR wraps the whole AND chain, so the worklog's current contract
                            // stays listed even if it is inactive or not hourly.
                            modCrit = modCrit.or(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL));
                        }
                    } else if (referringEntityId == null) {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
                        modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
                    } else {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL);
                    }
                }
            } else {
                // contractId is still null here, so this criterion is built against a null
                // contract id.
                modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
            }
            // The restriction is ANDed onto any incoming criteria rather than replacing them.
            if (criteria != null) {
                criteria = criteria.and(modCrit);
            } else {
                criteria = modCrit;
            }
            return criteria;
        }
        return super.modifyCriteriaForReferEntityAllowedValues(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Billing details are written before the base propagation, and only when the parent keeps
        // history for sub-entities.
        if (info != null && info.getParentEntity()!=null && info.getParentEntity().isHistoryNeeded()  && info.getParentEntity().isSubEntityHistoryNeeded()) {
            addBillingDetailsInWOHistory(id,operation,childDO,info);
        }
        super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
    }

    protected void addBillingDetailsInWOHistory(Object id, String operation, DataObject childDO, NavigationInfo info) throws Exception{

        String parentEntity = info.getParentEntity().getName();
        // Only add and edit under a request that carries a WorklogToContract row qualify. The
        // NoBillRequestCharges row is then read without a check, and its flag is unboxed in the
        // test below.
        if("request".equals(parentEntity) && childDO.containsTable("WorklogToContract")
                && (operation.equals("add") || operation.equals("edit")))
        {
            Row contractRow = childDO.getRow("WorklogToContract");
            Row billableRow = childDO.getRow("NoBillRequestCharges");
            Long contractId = (Long)contractRow.get("CONTRACTID");
            Boolean isBillable = (Boolean)billableRow.get("ISBILLABLEWORKLOG");
            ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
            if(spDetails!=null && "Charge Per Hour".equals(spDetails.getPlanType()))
            {
                if(isBillable)
                {
                    String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
                    Row diffRequestChargesRow = childDO.getRow("DiffRequestCharges");
                    // The bill rule is looked up in the plan's rule map by the DiffRequestCharges
                    // SPBRID. Only the history action name differs between edit and add.
                    SPBillRuleDetails matchedSPBillRuleDetails = (SPBillRuleDetails) spDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
                    if(operation.equals("edit"))
                    {
                        CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(info.getParentId(),(Long)id,spDetails.getServicePlanName(),matchedSPBillRuleDetails,"UPDATE_requestworklog",contractName);
                    }
                    else
                    {
                        CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(info.getParentId(),(Long)id,spDetails.getServicePlanName(),matchedSPBillRuleDetails,"ADD_requestworklog",contractName);
                    }
                }
            }
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {

        DataObject clonedOldDO = null;
        // With no old object, the base diff receives null and no TIMESPENT alignment happens.
        if(olddo != null){
            // The clone is aligned instead of the old object, so the caller's old data object is
            // left as it was.
            clonedOldDO = (DataObject) olddo.clone();
            // Align TIMESPENT of the old copy with the new row so it is left out of the diff
            if(clonedOldDO.containsTable("WorkLogCharges") || newdo.containsTable("WorkLogCharges"))
            {
                Row newRow = null;
                Row oldRow = null;
                if(clonedOldDO.containsTable("WorkLogCharges"))
                {
                    oldRow = (Row) clonedOldDO.getRow("WorkLogCharges");
                }
                if(newdo.containsTable("WorkLogCharges"))
                {
                    newRow = (Row) newdo.getRow("WorkLogCharges");
                }
                // If both rows exist, the new value is copied. If only the new row exists, an old
                // row is added carrying the same value. If only the old row exists, its TIMESPENT
                // is nulled.
                if(newRow != null && oldRow != null)
                {
                    oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
                    clonedOldDO.updateRow(oldRow);
                }
                else if(newRow != null)
                {
                    oldRow = new Row("WorkLogCharges");
                    oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
                    clonedOldDO.addRow(oldRow);
                }
                else
                {
                    oldRow.set("TIMESPENT", null);
                    clonedOldDO.updateRow(oldRow);
                }
            }
        }
        List<FieldDiff> historyDiffValues = super.getDiff(clonedOldDO, newdo);
        // The loop walks a copy because historyDiffValues is changed inside it.
        List<FieldDiff> clonedHistoryDiffValues = new ArrayList<>(historyDiffValues);
        Iterator<FieldDiff> itr = clonedHistoryDiffValues.iterator();
        while(itr.hasNext()){
            FieldDiff fieldDiff = itr.next();
            String fieldName = fieldDiff.getFieldOrColName();
            // Hourly time columns are replaced by a diff holding display strings formatted by the
            // mapped entity field. The replacement is appended, so these entries move to the end
            // of the list. Columns in the removable set are dropped from the diff.
            if (MSPWorkLogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.containsKey(fieldName)) {
                String entityFieldName = (String) MSPWorkLogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.get(fieldName);
                Long oldValue = (Long) fieldDiff.getOldValue();
                String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, entity.getFieldByName(entityFieldName));
                Long newValue = (Long) fieldDiff.getNewValue();
                String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, entity.getFieldByName(entityFieldName));
                historyDiffValues.remove(fieldDiff);
                historyDiffValues.add(new FieldDiff(fieldName, oldDispValue, newDispValue));
            } else if(MSPWorkLogUtil.WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.contains(fieldName)){
                historyDiffValues.remove(fieldDiff);
            }
        }
        return historyDiffValues;
    }
}
