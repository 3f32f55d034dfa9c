/*
 * Applies the shared lifecycle logic of LifeCycleUtil to requests (work orders): each lifecycle
 * node is a request status, and request templates decide which lifecycle a new request follows. A
 * request's lifecycle id is read from its WorkOrderToLifecycle data, either in a DataObject or in
 * a WorkOrder bean, and passed to inherited lookups that return the lifecycle instance data and
 * its next valid nodes. A cached template-to-lifecycle map, built only from published associations
 * of enabled lifecycles, answers lookups by template. Other methods mark form fields mandatory
 * from a transition's rules, clear lifecycle links when templates are dissociated, seed a new
 * draft from a sample JSON file, refresh node names and colors from statuses, and find the
 * lifecycles that refer to a field. All callers share one instance obtained from getInstance.
 */
package com.calvodex.sdpod.v3api.utils.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.lifecycle.LifeCycleInstanceData;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleUtil extends LifeCycleUtil {

    /**
     * Created lazily by getInstance and kept for the life of the class loader; every caller after
     * the first gets this same object.
     */
    private static RequestLifeCycleUtil rlcUtil = null;
    private static Logger logger = Logger.getLogger(RequestLifeCycleUtil.class.getName());

    /**
     * Synchronized, so two threads making the first call at the same time cannot each create an
     * instance. The instance is also the lock used when the template map cache is rebuilt.
     */
    public static synchronized RequestLifeCycleUtil getInstance() throws Exception {
        if (rlcUtil == null) {
            rlcUtil = new RequestLifeCycleUtil();
        }
        return rlcUtil;
    }

    protected RequestLifeCycleUtil() throws Exception {
    }

    /**
     * Returns null when the DataObject is null, has no WorkOrderToLifecycle table, or has no
     * lifecycle id in it. Otherwise the id is handed to the inherited id-based lookup.
     */
    public LifeCycleInstanceData getLifeCycleInstanceData(DataObject woDO) throws Exception {
        if (woDO != null && woDO.containsTable("WorkOrderToLifecycle") && woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null) {
            Long lifeCycleID = (Long) woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
            return super.getLifeCycleInstanceData(lifeCycleID);
        }
        return null;
    }

    /**
     * Bean form of the lookup above. A null bean or a bean with no lifecycle id gives null,
     * without any lookup.
     */
    public LifeCycleInstanceData getLifeCycleInstanceData(WorkOrder woBean) throws Exception {
        if (woBean != null && woBean.getLifeCycleID() != null) {
            Long lifeCycleID = woBean.getLifeCycleID();
            return super.getLifeCycleInstanceData(lifeCycleID);
        }
        return null;
    }

    @Override
    public JSONArray getTemplatesForLifeCycle(LifeCycleBean lcBean, boolean forDraft) throws Exception {
        Long lifeCycleId = lcBean.getId();
        JSONArray templateArr = new JSONArray();
        if (lifeCycleId != null) {
            if(forDraft || !lcBean.getIsEnabled()) {
                // For a disabled lifecycle with forDraft false, this query returns its published
                // rows, which the cache cannot supply.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RLC_Template_Association"));
                sql.addSelectColumn(Column.getColumn("RLC_Template_Association", "*"));
                Criteria publishedCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"), forDraft, QueryConstants.EQUAL);
                Criteria lcIdCrit = new Criteria(Column.getColumn("RLC_Template_Association", "LIFECYCLEID"), lifeCycleId, QueryConstants.EQUAL);
                publishedCrit = publishedCrit.and(lcIdCrit);
                sql.setCriteria(publishedCrit);
                DataObject associationDO = DataAccessUtil.getInstance().get(sql);
                // Rows are read back with the lifecycle criterion. Each TEMPLATEID adds that
                // template's name JSON to the result.
                Iterator itr = associationDO.getRows("RLC_Template_Association", lcIdCrit);
                while (itr.hasNext()) {
                    Row associationRow = (Row) itr.next();
                    Long templateId = (Long) associationRow.get("TEMPLATEID");
                    templateArr.put(WOTemplateUtil.getInstance().getTemplateNameAsJSON(templateId));
                }
            }
            else {
                // The map is keyed by template id and holds the lifecycle id as its value, so
                // every entry is scanned. Example: with {10→5, 11→5, 12→7} and lifeCycleId 5,
                // templates 10 and 11 are returned.
                ConcurrentHashMap<Long, Long> publishedActiveMap = this.getTemplatesLifeCycleMap();
                if (publishedActiveMap != null) {
                    for (Map.Entry mapEntry : publishedActiveMap.entrySet()) {
                        if (lifeCycleId.equals(mapEntry.getValue())) {
                            Long templateId = (Long) mapEntry.getKey();
                            templateArr.put(WOTemplateUtil.getInstance().getTemplateNameAsJSON(templateId));
                        }
                    }
                }
            }
        }
        return templateArr;
    }

    /**
     * Double-checked cache read. The first lookup runs without a lock. On a miss, the lookup is
     * repeated while holding this instance's lock, so threads that waited do not rebuild the map a
     * second time. The result maps template id to lifecycle id.
     */
    public ConcurrentHashMap<Long, Long> getTemplatesLifeCycleMap() throws Exception {
        ConcurrentHashMap<Long, Long> templateLifeCycleMap = null;
        List tableNames = new ArrayList();
        tableNames.add("Lifecycle");
        // The list holding "Lifecycle" is passed to CacheUtil together with the map when the map
        // is stored.
        templateLifeCycleMap = (ConcurrentHashMap<Long, Long>) CacheUtil.getFromCache("RLC_TEMPLATE_ASSOCIATIONS");
        if (templateLifeCycleMap != null) {
            //templates mapping loaded from the cache
            return templateLifeCycleMap;
        } else {
            synchronized (this) {
                templateLifeCycleMap = (ConcurrentHashMap<Long, Long>) CacheUtil.getFromCache("RLC_TEMPLATE_ASSOCIATIONS");
                if (templateLifeCycleMap == null) {
                    templateLifeCycleMap = new java.util.concurrent.ConcurrentHashMap<Long, Long>();
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(("Lifecycle")));
                    Join templateAssociationJoin = new Join("Lifecycle", "RLC_Template_Association", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, Join.LEFT_JOIN);
                    sql.addJoin(templateAssociationJoin);
                    sql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
                    sql.addSelectColumn(Column.getColumn("Lifecycle", "ISENABLED"));
                    sql.addSelectColumn(Column.getColumn("RLC_Template_Association", "*"));
                    // Only published associations (ISDRAFT false) of enabled lifecycles are kept.
                    // A lifecycle with no association row has a null ISDRAFT after the left join,
                    // so it adds nothing.
                    Criteria publishedCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"), false, QueryConstants.EQUAL);
                    publishedCrit = publishedCrit.and(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), true, QueryConstants.EQUAL));
                    sql.setCriteria(publishedCrit);
                    DataObject associationDO = DataAccessUtil.getInstance().get(sql);
                    if (associationDO != null && associationDO.containsTable("RLC_Template_Association")) {
                        Iterator<Row> rlcTemplateRows = associationDO.getRows("RLC_Template_Association");
                        if (rlcTemplateRows != null) {
                            while (rlcTemplateRows.hasNext()) {
                                Row tempRow = rlcTemplateRows.next();
                                if (tempRow != null)
                                {
                                    // Each template holds one lifecycle. If two rows named the
                                    // same template, the later put would replace the earlier one.
                                    templateLifeCycleMap.put((Long) tempRow.get("TEMPLATEID"), (Long) tempRow.get("LIFECYCLEID"));
                                }
                            }
                        }
                    }
                    // The map is stored even when it is empty, so later calls read it from the
                    // cache instead of querying again.
                    CacheUtil.addToCache("RLC_TEMPLATE_ASSOCIATIONS", templateLifeCycleMap, tableNames);
                }
            }
        }
        return templateLifeCycleMap;
    }

    @Override
    public Long getLifeCycleForTemplate(Long templateID) throws Exception {
        if(templateID != null) {
            ConcurrentHashMap<Long, Long> templateToLifeCycleMap = getTemplatesLifeCycleMap();
            if(templateToLifeCycleMap != null && templateToLifeCycleMap.containsKey(templateID)){
                return templateToLifeCycleMap.get(templateID);
            }
        }
        return null;
    }

    @Override
    public Long getLifeCycleID(Long entityID) throws Exception {
        if (entityID != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToLifecycle"));
            sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"), entityID, QueryConstants.EQUAL));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if (dataObject != null && dataObject.containsTable("WorkOrderToLifecycle")) {
                return (Long) dataObject.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
            }
        }
        return null;
    }

    /**
     * Loads the request bean and passes its template id and the given status to the inherited
     * computation. Returns null if either argument is null.
     */
    public ArrayList<Long> getNextValidNodes(Long woID, Long statusID) throws Exception {
        if (woID != null && statusID != null) {
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            return super.getNextValidNodes(woBean.getTemplateID(), statusID, woBean);
        }
        return null;
    }

    /**
     * Same as the two-argument form, with includeCurrentValue passed through unchanged to the
     * superclass.
     */
    public ArrayList<Long> getNextValidNodes(Long woID, Long statusID, Boolean includeCurrentValue) throws Exception {
        if (woID != null && statusID != null) {
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            return super.getNextValidNodes(woBean.getTemplateID(), statusID, woBean, includeCurrentValue);
        }
        return null;
    }

    @Override
    public Long getLifeCycleID(Object personalityData) throws Exception {
        if (personalityData instanceof WorkOrder) {
            WorkOrder woBean = (WorkOrder) personalityData;
            return woBean.getLifeCycleID();
        } else {
            DataObject woDO = (DataObject) personalityData;
            if (woDO.containsTable("WorkOrderToLifecycle")) {
                return (Long) woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
            }
        }
        return null;
    }

    @Override
    public JSONObject getAllowedValues(ArrayList<Long> templateIdList) throws Exception {
        JSONObject allowedValues = WorkOrderAPIUtil.getInstance().getAllAllowedValues(templateIdList, false, "lifecycle_config");
        if (allowedValues != null && allowedValues.has("allowed_values") && !JSONObject.NULL.equals(allowedValues.get("allowed_values"))) {
            return allowedValues.getJSONObject("allowed_values");
        }
        return null;
    }

    @Override
    protected Long getTemplateIDForEntity(Object personalityData) throws Exception {
        if (personalityData instanceof WorkOrder) {
            WorkOrder woBean = (WorkOrder) personalityData;
            return woBean.getTemplateID();
        } else {
            DataObject woDO = (DataObject) personalityData;
            if (woDO.containsTable("WorkOrder")) {
                return (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            }
        }
        return null;
    }

    @Override
    protected Long getCurrentNodeEntityValue(Object personalityData) throws Exception {
        if (personalityData != null) {
            if (personalityData instanceof WorkOrder) {
                WorkOrder woBean = (WorkOrder) personalityData;
                return woBean.getStatusID();
            } else {
                DataObject woDO = (DataObject) personalityData;
                if (woDO.containsTable("WorkOrderStates")) {
                    return (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                }
            }
        }
        return null;
    }

    @Override
    public Entity getNodeEntity() {
        return Entity.getByName("status");
    }

    @Override
    public Field getTemplateAssociationField() {
        return EntityFields.getFieldByName(Entity.getByName("lifecycle"), "request_templates");
    }

    @Override
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception {
        if ("get_connected_nodes".equals(apiRequest.convenienceOperationName)) {
            Long userID = apiRequest.userId;
            return HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", userID);
        }
        return false;
    }

    /**
     * A new request has no current transition yet, so the transition from the lifecycle's start
     * node to the default status is used. Any exception is printed and swallowed, so the field
     * details are left as they were and the caller goes on.
     */
    public void setMandatoryInFDForNewRequest(Long templateID, Long defaultStatusID, ArrayList fieldDetails) {
        try {
            if (templateID != null && fieldDetails != null && defaultStatusID != null) {
                LifeCycleInstanceData rlcData = getLifeCycleInstanceDataForTemplate(templateID);
                if (rlcData != null) {
                    // If the lifecycle has no transition from start to this status, transitionID
                    // is null, and setMandatoryInFieldDetails then changes nothing.
                    Long transitionID = rlcData.getTransitionIDForNodePair(LifeCycleUtil.getStartNode().getLong("entity_id"), defaultStatusID);
                    setMandatoryInFieldDetails(rlcData, transitionID, fieldDetails, defaultStatusID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing request uses its stored CURRENT_TRANSITION_ID and its current status, so the
     * mandatory fields match the transition it is in. Errors are printed and swallowed, as for new
     * requests.
     */
    public void setMandatoryInFDForEditRequest(DataObject woDO, ArrayList fieldDetails) {
        try {
            if (woDO != null && fieldDetails != null && woDO.containsTable("WorkOrderToLifecycle")) {
                Long lifeCycleID = (Long) woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
                Long currentTransitionID = (Long) woDO.getFirstValue("WorkOrderToLifecycle", "CURRENT_TRANSITION_ID");
                Long currentStatusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                LifeCycleInstanceData rlcData = getLifeCycleInstanceData(lifeCycleID);
                setMandatoryInFieldDetails(rlcData, currentTransitionID, fieldDetails, currentStatusID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the transition's during-mandatory field names into the names that FieldDetail
     * objects use, then marks each matching field mandatory. The status field also gets
     * currentStatusID. Nothing happens unless both rlcData and transitionID are non-null.
     */
    private void setMandatoryInFieldDetails(LifeCycleInstanceData rlcData, Long transitionID, ArrayList fieldDetails, Long currentStatusID) throws Exception {
        if (rlcData != null && transitionID != null) {
            TransitionBean transBean = rlcData.getTransitionBeanFromMap(transitionID);
            JSONArray mandFieldsJSONArr = transBean.getDuringMandatoryFields();
            HashSet<String> fieldsToBeMandated = new HashSet<>();
            if (mandFieldsJSONArr != null && mandFieldsJSONArr.length() > 0) {
                Map<String, String> systemFieldToTableMap = WorkOrderAPIUtil.getApiKeyForFieldDetail();
                String mandFieldName;
                for (int i = 0; i < mandFieldsJSONArr.length(); i++) {
                    mandFieldName = mandFieldsJSONArr.getString(i);
                    // A name is converted in one of three ways: a system field is translated
                    // through the API-key map; a name starting with udf_fields loses that prefix
                    // and the one separator character after it; any other name is used as is.
                    if (systemFieldToTableMap.containsKey(mandFieldName)) {
                        fieldsToBeMandated.add(systemFieldToTableMap.get(mandFieldName));
                    } else if (mandFieldName.startsWith("udf_fields")) { //No I18N
                        // Example: "udf_fields.udf_char1" has a prefix of length 10, so the
                        // substring starts at 11 and gives "udf_char1".
                        fieldsToBeMandated.add(mandFieldName.substring("udf_fields".length() + 1)); //No I18N
                    } else {
                        fieldsToBeMandated.add(mandFieldName);
                    }
                }
            }
            Iterator<FieldDetail> fdIter = fieldDetails.iterator();
            while (fdIter.hasNext()) {
                FieldDetail fd = fdIter.next();
                String fieldName = fd.getName();
                // Additional (UDF) fields are compared by a name built from their type and column
                // alias, not by their display name.
                if (fd.getIsUDF()) {
                    fieldName = WOTemplateUtil.getInstance().getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
                }
                if (fieldsToBeMandated.contains(fieldName)) {
                    fd.setMandatory(true);
                }
                // This runs even when no field is mandatory. A new request's status field shows
                // the default status, and an edited request's shows its current status.
                if (fieldName.equals("STATUSID")) {
                    fd.setValue(currentStatusID);
                }
            }
        }
    }

    @Override
    public JSONObject getMetaInfoObject(LifeCycleBean lcBean) throws Exception {
        JSONObject ipData = new JSONObject();
        ipData.put("for", "lifecycle"); // No I18N
        ipData.put("templates", lcBean.getTemplateAssociation()); // No I18N
        APIRequest metaInfoReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, ipData, null, "metainfo", false, false, false, APIContext.getAPIRequest().userId, true, new HashMap()); // No I18N
        JSONObject metainfo = (JSONObject) metaInfoReq.er.getData();
        return metainfo;
    }

    @Override
    public void dissociateLifeCycleAndEntities(Long lifeCycleId, Long[] templateIDs) throws Exception {
        if (lifeCycleId != null) {
            UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderToLifecycle");
            Criteria lifeCycleCrit = new Criteria(Column.getColumn("WorkOrderToLifecycle", "LIFECYCLEID"), lifeCycleId, QueryConstants.EQUAL); //No I18N
            if (templateIDs != null) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), templateIDs, QueryConstants.IN));
                DerivedColumn woId = new DerivedColumn("WORKORDERID", subQuery); //No I18N
                Criteria requestsCriteria = new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"), woId, QueryConstants.IN);
                lifeCycleCrit = lifeCycleCrit.and(requestsCriteria);
            }
            woUpdQuery.setCriteria(lifeCycleCrit);
            woUpdQuery.setUpdateColumn("LIFECYCLEID", null);
            woUpdQuery.setUpdateColumn("CURRENT_TRANSITION_ID", null);
            ResourcesUtil.getInstance().update(woUpdQuery);
        }
    }

    @Override
    public void modifyDraftJSONForNewLifeCycle(LifeCycleBean newBean) throws Exception {
        if (newBean != null) {
            String FileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "SampleRequestLifeCycle.json";
            FileReaderUtil fileReader = new FileReaderUtil();
            JSONObject sampleDraftJSON = fileReader.getFileAsJsonObject(FileName);
            if (sampleDraftJSON.has("transitions") && sampleDraftJSON.has("ui_attributes") && sampleDraftJSON.has("nodes")) { //No I18N
                JSONObject defaultFlowJSON = new JSONObject();
                defaultFlowJSON.put("transitions", sampleDraftJSON.get("transitions")); //No I18N
                defaultFlowJSON.put("ui_attributes", sampleDraftJSON.get("ui_attributes")); //No I18N
                // nodeArray is the array held inside sampleDraftJSON, so the nodes replaced in
                // this loop are the ones copied into defaultFlowJSON below.
                JSONArray nodeArray = sampleDraftJSON.getJSONArray("nodes"); //No I18N
                for (int i = 0; i < nodeArray.length(); i++) {
                    NodeBean nodeObj = (NodeBean) EntityBeanObject.getNewBeanObject(Entity.getByName("node"));
                    nodeObj.merge(nodeArray.getJSONObject(i));
                    // The start and end nodes, and nodes with no name or no entity id, are kept
                    // exactly as in the file.
                    if (nodeObj.has("name") && nodeObj.getEntityID() != null && !nodeObj.getEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && !nodeObj.getEntityID().equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                        String nodeName = nodeObj.getName();
                        // The sample node's name is used to look up a real status. When no status
                        // has that name, the node is left unchanged.
                        Long statusId = HdServiceDeskUtil.getInstance().getStatusID(nodeName);
                        if (null != statusId) {
                            JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusId, true);
                            nodeObj.setEntityID(statusId);
                            if (statusObj.has("name")) {
                                nodeObj.setName(statusObj.getString("name"));
                            }
                            if (statusObj.has("color")) {
                                nodeObj.setValue("color", statusObj.getString("color"));
                            }
                            // The node takes the found status's id, and its name and color when
                            // present, and replaces element i of the array.
                            nodeArray.put(i, nodeObj);
                        }
                    }
                }
                defaultFlowJSON.put("nodes", sampleDraftJSON.get("nodes")); //No I18N
                newBean.merge(defaultFlowJSON);
            }
        }
    }

    @Override
    public Criteria getRuleAsCriteria(Rule rule) throws Exception{
        WorkOrderHandler handler = (WorkOrderHandler)  EntityLocator.getEntityHandler(Entity.getByName("request"));
        return handler.getRuleAsCriteria(rule,"life_cycle");
    }

    @Override
    public String getNodeName(Long nodeId) throws Exception {
        String nodeEntityName = null;
        Long nodeEntityId = getNodeEntityId(nodeId);
        if (nodeEntityId != null) {
            nodeEntityName = super.getNodeName(nodeEntityId);
            if( nodeEntityName == null){
                nodeEntityName = SDUtil.getStatusName(nodeEntityId,null);
            }
        }
        return nodeEntityName;
    }

    @Override
    public JSONObject getDefaultNodeEntityValueInTemplate( Long templateID) throws Exception {
        ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID.toString() , "Technician");
        if(fieldDetailsList != null){
            for(FieldDetail field : fieldDetailsList){
                if( field.getName().equalsIgnoreCase("STATUSID")){
                    JSONObject obj = StatusUtil.getInstance().getTrimmedStatusForAPI((Long)field.getDefaultValue(), false);
                    if(obj != null && obj.has("id")) {
                        obj.put("entity_id", obj.getLong("id"));
                    }
                    return obj;
                }
            }
        }
        return null;
    }

    @Override
    protected void checkAndSetNodes(JSONArray nodes) throws Exception {
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                NodeBean node = (NodeBean) nodes.getJSONObject(i);
                if ((node.getEntityID() != null) && !node.getEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && !node.getEntityID().equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                    JSONObject activeStatusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(node.getEntityID(), false);
                    if (activeStatusObj != null) {
                        node.setName(activeStatusObj.getString("name"));
                        node.setValue("color", activeStatusObj.getString("color"));
                    } else {
                        JSONObject inactiveStatusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(node.getEntityID(), true);
                        if (inactiveStatusObj != null) {
                            node.setName(inactiveStatusObj.getString("name"));
                            node.setValue("color", inactiveStatusObj.getString("color"));
                        } else {
                            // When no status record is found, the node is flagged deleted and
                            // named with a localized label in the API user's locale, wrapped in
                            // parentheses. Example: a label of "Removed" gives "(Removed)".
                            SDResourceBundle bnd = new SDResourceBundle(APIContext.getAPIRequest().userId);
                            node.setName("(" + bnd.getString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                            node.setIsDeletedNode(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleTemplateAssociationInPublish(LifeCycleBean lcBean, DataObject lcDO, ArrayList<Long> dissociatedTemplates) throws Exception {
        if (dissociatedTemplates.size() > 0) {
            dissociateLifeCycleAndEntities(lcBean.getLifeCycleID(), dissociatedTemplates.toArray(new Long[0]));
        }
        super.handleTemplateAssociationInPublish(lcBean, lcDO, dissociatedTemplates);
    }

    /**
     * Returns the names of enabled lifecycles that mention the field through a draft JSON, through
     * a transition's mandatory or optional fields, or through a before, pre or post rule of a
     * transition. Every match is a pattern with * on both sides of fieldApiName. Returns null for
     * a null name or when no lifecycle matches.
     */
    public ArrayList<String> getLifeCyclesHavingField(String fieldApiName) throws Exception {
        if (fieldApiName != null) {
            ArrayList<Long> ruleIds = new ArrayList<Long>();
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            // First collects the request-module workflow rules whose criteria JSON contains the
            // field name. Their ids are used in the transition subquery below.
            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULE"), "request", QueryConstants.EQUAL); //No I18N
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "*", QueryConstants.LIKE)); //No I18N
            ruleSql.setCriteria(ruleModCrit);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);
            if (ruleDO != null && ruleDO.containsTable("WFRule")) {
                Iterator ruleRows = ruleDO.getRows("WFRule");
                while (ruleRows.hasNext()) {
                    Row rule = (Row) ruleRows.next();
                    ruleIds.add((Long) rule.get("RULEID")); //No I18N
                }
            }
            SelectQueryImpl lifeCycleSql = new SelectQueryImpl(Table.getTable("Lifecycle")); //No I18N
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID")); //No I18N
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle", "NAME"));
            Join lifeCycleTransJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, Join.LEFT_JOIN); //No I18N
            lifeCycleSql.addJoin(lifeCycleTransJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Transition_Map", "TRANSITIONID")); //No I18N
            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition")); //No I18N
            transitionSQL.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID")); //No I18N
            Join mandateFieldsJoin = new Join("Transition", "Transition_Mandatefields", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.LEFT_JOIN); //No I18N
            transitionSQL.addJoin(mandateFieldsJoin);
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields", "MANDATORY_FIELDS"), "*" + fieldApiName + "*", QueryConstants.LIKE); //No I18N
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields", "OPTIONAL_FIELDS"), "*" + fieldApiName + "*", QueryConstants.LIKE)); //No I18N
            // The rule joins and IN conditions are added only when at least one rule matched, so
            // the IN lists are never empty.
            if (ruleIds.size() > 0) {
                Join beforeRuleJoin = new Join("Transition", "Transition_BeforeRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.LEFT_JOIN); //No I18N
                transitionSQL.addJoin(beforeRuleJoin);
                Join duringRuleJoin = new Join("Transition", "Transition_PreRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.LEFT_JOIN); //No I18N
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition", "Transition_PostRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.LEFT_JOIN); //No I18N
                transitionSQL.addJoin(afterRuleJoin);
                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_BeforeRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), QueryConstants.IN); //No I18N
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PreRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), QueryConstants.IN)); //No I18N
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), QueryConstants.IN)); //No I18N
                mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(ruleCrit);
            }
            transitionSQL.setCriteria(mandatoryFieldsCriteria);
            // The transition subquery becomes a derived column, so a lifecycle matches when any of
            // its mapped transitions is among the transitions that refer to the field.
            Column transDerivedColumn = new DerivedColumn("Transition", transitionSQL); //No I18N
            Criteria transitionCriteria = new Criteria(Column.getColumn("Lifecycle_Transition_Map", "TRANSITIONID"), transDerivedColumn, QueryConstants.IN); //No I18N
            Join lifeCycleDraftJoin = new Join("Lifecycle", "Lifecycle_Drafts", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, Join.LEFT_JOIN);
            lifeCycleSql.addJoin(lifeCycleDraftJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEID"));
            Criteria draftCriteria = new Criteria(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEJSON"), "*" + fieldApiName + "*", QueryConstants.LIKE); //No I18N
            // Only enabled lifecycles are returned, but a match in the draft JSON is enough, even
            // when no published transition refers to the field.
            Criteria activeCriteria = new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), true, QueryConstants.EQUAL);
            activeCriteria = activeCriteria.and(draftCriteria.or(transitionCriteria));
            lifeCycleSql.setCriteria(activeCriteria);
            DataObject lcDO = DataAccessUtil.getInstance().get(lifeCycleSql);
            if (lcDO != null && lcDO.containsTable("Lifecycle")) { //No I18N
                ArrayList<String> lcNames = new ArrayList<String>();
                Iterator lcRows = lcDO.getRows("Lifecycle");
                while (lcRows.hasNext()) {
                    Row lc = (Row) lcRows.next();
                    lcNames.add(lc.get("NAME").toString());
                }
                return lcNames;
            }
        }
        return null;
    }

    @Override
    public String getNodeEntityName(Long statusID) throws Exception {
        String statusName = "";
        if (statusID != null) {
            if (statusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                statusName = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().getString("display_name"));
            } else if (statusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
                statusName = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().getString("display_name"));
            } else {
                JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusID, true);
                if (statusObj != null) {
                    statusName = statusObj.optString("name");
                }
            }
        }
        return statusName;
    }

    /**
     * Only tells whether any lifecycle exists for the "request" module. The range limits the fetch
     * to a single row, and that row alone is enough to return true.
     */
    public boolean isRLCConfigured() throws Exception {
        boolean isLifeCycleConfigured = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle"));
        sql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
        sql.setCriteria(new Criteria(Column.getColumn("Lifecycle", "MODULE"), "request", QueryConstants.EQUAL, false));
        sql.setRange(new Range(1, 1));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("Lifecycle") && dataObject.getFirstRow("Lifecycle") != null) {
            isLifeCycleConfigured = true;
        }
        return isLifeCycleConfigured;
    }

}
