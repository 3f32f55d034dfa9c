/*
 * Handles the knowledge-base topic entity on top of CachedEntityHandler. It checks who may read or
 * change a topic, using user type, trash state and support-group membership. It narrows topic
 * lookups and pick-lists to what the caller may see. It moves topics to and from trash and carries
 * that change over to the topic's solutions. For configure_visibility it checks the requested
 * support groups against the technician's and the parent topic's groups, then edits the topic and
 * refreshes the HAS_SUPPORT_GROUP flag and the solutions of the stored sub-topics.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicHandler extends CachedEntityHandler {
    
    public TopicHandler(Entity ent){
         super(ent);
    }
        
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The base edit runs first, so the topic-specific changes below are layered on top of the
        // data object it prepared.
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        if(dobj.containsTable("TopicHierarchy")){
            Row topicRow = dobj.getFirstRow("TopicHierarchy");
            // Both checks are needed: the hierarchy row is removed only when the key is present
            // and its value is null. A request such as {"parent": null} detaches the topic, while
            // a request that omits parent leaves the hierarchy unchanged.
            if(inputJSON.isNull("parent") && inputJSON.has("parent"))
                dobj.deleteRows("TopicHierarchy", topicRow);
        }

        // HAS_SUPPORT_GROUP is recomputed only under configure_visibility, whether this request is
        // that operation or a sub-request spawned by it.
        if ((apiRequest.isSubRequest() && "configure_visibility".equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().convenienceOperationName))
                || "configure_visibility".equals(apiRequest.convenienceOperationName)) {
            if (apiRequest.isSubRequest()) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                // A sub-request takes its answer from the parent request's input. For example,
                // topic.support_group_mapping [{"id":4}] gives true, while [] or a missing array
                // gives false.
                JSONArray SGArr = parentRequest.inputData.getInputJSON().optJSONObject("topic").optJSONArray("support_group_mapping");
                boolean hasSG = SGArr != null && SGArr.length() > 0;
                if(hasSG){
                    dobj.set("KB_Topics", "HAS_SUPPORT_GROUP", true);
                } else {
                    dobj.set("KB_Topics", "HAS_SUPPORT_GROUP", false);
                }
            }
            else if(dobj.containsTable("TopicQueueMapping")){
                dobj.set("KB_Topics", "HAS_SUPPORT_GROUP", true);
            }else{
                dobj.set("KB_Topics", "HAS_SUPPORT_GROUP", false);
            }
        }
        
        // Only the top-level configure_visibility request does this, so sub-requests do not
        // refresh the same solutions again. The sub-topic ids come from the request's transient
        // value "subTopics".
        if (!apiRequest.isSubRequest() && "configure_visibility".equals(apiRequest.convenienceOperationName)) {
            ArrayList<Long> subTopicIds = (ArrayList<Long>) apiRequest.getTransientValue("subTopics");
            if (subTopicIds != null && subTopicIds.size() > 0) {
                Long[] idArr = new Long[subTopicIds.size()];
                // toArray fills the presized array in place, so idArr holds exactly the listed
                // ids. An empty or null result map skips the update.
                Map<Long, JSONObject> solnMap = TopicUtil.getInstance().getSolutionObject(subTopicIds.toArray(idArr));
                if (solnMap != null && solnMap.size() > 0) {
                    TopicUtil.getInstance().updateSolutionfields(solnMap);
                }
            }
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Requests whose policy skips authorization are allowed before any other check runs.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        Long userID = apiRequest.userId;
        Long topicID = eob != null? eob.getId() : null;
        // A denial from the base check is final; the topic-specific rules below can only turn an
        // allowed result into a denial.
        if (!isAuthorized) {
            return isAuthorized;
        } else {
            /** 
             * If the user is not a technician and requesters can't access solutions, or the topic is trashed, deny access.
             * For operations other than ADD, a non-admin technician needs one of the topic's support groups.
             */
            boolean isTech = ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
            // A requester is denied when solutions are closed to requesters, or when the topic is
            // in trash. The trash check runs only when a bean with an id is present.
            if ((!isTech && (!SolutionUtil.getInstance().checkRequesterCanAccessSolution() || (topicID != null && isTrashedInstance(topicID))))) {
                return false;
            } else {
                // ADD requests skip the support-group check below; for every other operation, a
                // technician without the SDAdmin role must share a group with the topic.
                if (EntityOperation.ADD != apiRequest.operation) {    
                    if (isTech && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ) {
                        // The stored bean is preferred when present, so the check uses the topic's
                        // saved groups rather than the groups in the incoming data.
                        EntityBeanObject topicEBO = info.oldBean != null ? info.oldBean : eob; 
                        if (topicEBO != null && topicEBO.getBoolean("has_support_group")) {
                            JSONArray SGArr = topicEBO.optJSONArray("support_group_mapping");
                            // A topic flagged as having support groups but with an empty mapping
                            // denies every non-admin technician.
                            if(SGArr.length() == 0){
                                return false;
                            }
                            Collection techSG = QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
                            if (!SolutionUtil.getInstance().checkUserPermission(SGArr, techSG)) {
                                return false;
                            }
                        }
                    }
                } 
            }
            // Reaching this point means every extra check passed, so the base result, which is
            // true here, is returned.
            return isAuthorized;
        }
    }
    
    protected boolean isTrashable() {
        // Boolean.TRUE is unboxed, so topics always report as trashable.
        return Boolean.TRUE;
    }
    
    /**
     * A null bean counts as not trashed; otherwise the answer is the bean's isdeleted flag.
     */
    public boolean isTrashedInstance(EntityBeanObject ebo){
        if(ebo == null){
            return false;
        }
        if(ebo.getBoolean("isdeleted")){
            return true;
        }
        return false;
    }
    
    @Override
    protected String[] getFieldsForAllowedValues(){
        // Allowed-value listings for topics expose only id, name and parent.
        return new String[]{"id","name","parent"}; //NO I18N
    }
    
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages,
            APIRequest apiRequest, boolean moveToTrash) throws Exception {
        // In the trash branch, only the topic id named in the request input is processed, even
        // though entityData may be keyed by other ids.
        Long topicID = apiRequest.inputData.getEntityId();
        if (moveToTrash && entityData.size() > 0) {                    // move to trash
            // Only topics that still hold solutions go through this path. A solution_count of 0
            // raises error 4001 instead.
            if (entityData.get(topicID).getKey().optLong("solution_count") != 0) {
                Pair<EntityBeanObject, DataObject> data = entityData.get(topicID);
                DataObject oldDO = data.getValue();
                // The clone keeps oldDO unchanged, so the history entry can record the before and
                // after state of ISDELETED.
                DataObject newDO = (DataObject) oldDO.clone();
                Row row = newDO.getRow("KB_Topics");
                row.set("ISDELETED", true);
                newDO.updateRow(row);
                this.addHistoryForOperation(topicID, apiRequest.convenienceOperationName,
                        null, newDO, oldDO, apiRequest.navigationInfo, null, null);
                ResourcesUtil.getInstance().update(newDO);
                // Hierarchy rows whose PARENTID is this topic are deleted, which detaches its
                // child topics from the trashed topic.
                Criteria criteria = new Criteria(Column.getColumn("TopicHierarchy", "PARENTID"), topicID, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(criteria);

                //update solutions Trash status
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Solution")); //No I18N
                Join join1 = new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.INNER_JOIN);
                Join join2 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN);

                selectQuery.addJoin(join1);
                selectQuery.addJoin(join2);
                ArrayList<Column> colList = new ArrayList();

                colList.add(Column.getColumn("Solution", "SOLUTIONID")); //No I18N
                colList.add(Column.getColumn("SolutionInfo", "SOLUTIONID")); //No I18N
                colList.add(Column.getColumn("SolutionInfo", "DELETEDTIME")); //No I18N
                colList.add(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
                selectQuery.addSelectColumns(colList);
                Criteria crit2 = new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, QueryConstants.EQUAL); //No I18N
                Criteria crit3 = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, QueryConstants.EQUAL);
                selectQuery.setCriteria(crit2.and(crit3));

                DataObject solDO = ResourcesUtil.getInstance().get(selectQuery);

                if (!solDO.isEmpty()) {
                    // One slot per SolutionInfo row; each row supplies one SOLUTIONID, so three
                    // matching solutions give a three-element array.
                    Long[] solIDs = new Long[solDO.size("SolutionInfo")]; //No I18N
                    int i = 0;
                    Iterator iterator = solDO.getRows("SolutionInfo"); //No I18N
                    while (iterator.hasNext()) {
                        Row solRow = (Row) iterator.next();
                        solIDs[i++] = (Long) solRow.getLong("SOLUTIONID"); //No I18N
                    }
                    // The same convenience operation name and parameter are replayed as an UPDATE
                    // on the solution entity for these ids, so the solutions follow the topic's
                    // trash action.
                    SDPAPIUtil.invokeConvenienceOperation("solution", solIDs, null, EntityOperation.UPDATE, null, apiRequest.userId, true, true,
                            apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, false, false, null, false);

                }
            } else {
                throw new SDPAPIException(4001);
            }
        } else { // restore from trash

            // Unlike trashing, restore handles every entry in entityData: it clears ISDELETED,
            // writes history against the cloned object, then persists it.
            for (Long id : entityData.keySet()) {
                Pair<EntityBeanObject, DataObject> data = entityData.get(id);
                DataObject oldDO = data.getValue();
                DataObject newDO = (DataObject) oldDO.clone();
                Row row = newDO.getRow("KB_Topics");
                row.set("ISDELETED", false);
                EntityBeanObject topicEBO = entityData.get(id).getKey();
                newDO.updateRow(row);
                this.addHistoryForOperation(id, apiRequest.convenienceOperationName,
                        null, newDO, oldDO, apiRequest.navigationInfo, null, null);
                ResourcesUtil.getInstance().update(newDO);
                // If the parent has support groups and the restored topic's groups are not a
                // subset of them, the topic's mapping is replaced with the parent's list. For
                // example, parent [1,2] and child [2,3] leads to an update setting [1,2].
                if(topicEBO.optJSONObject("parent") != null && topicEBO.optJSONObject("parent").optBoolean("has_support_group")){
                    EntityBeanObject parentTopic = this.get(topicEBO.optJSONObject("parent").optLong("id"));
                    List parentSupportGrp = parentTopic.optJSONArray("support_group_mapping").toList();
                    List childSupportGrp = topicEBO.optJSONArray("support_group_mapping").toList();
                    if(!parentSupportGrp.containsAll(childSupportGrp)){
                        JSONObject inputData = new JSONObject();
                        inputData.put("support_group_mapping", parentSupportGrp);
                        SDPAPIUtil.invokeUpdateAPI("topic", id, null, inputData, apiRequest.userId, true,true, false,false,null,false,true);
                    }
                }
            }
            
            JSONObject input_data = apiRequest.inputData.getInputJSON();
            // Restoring solutions is opt-in through restore_solutions in the input; when it is
            // false or missing, the topic's solutions stay in trash.
            if(input_data != null && input_data.optBoolean("restore_solutions")){
                //update solutions Trash status
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Solution")); //No I18N
                Join join1 = new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.INNER_JOIN);
                Join join2 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN);

                selectQuery.addJoin(join1);
                selectQuery.addJoin(join2);
                ArrayList<Column> colList = new ArrayList();

                colList.add(Column.getColumn("Solution", "SOLUTIONID")); //No I18N
                colList.add(Column.getColumn("SolutionInfo", "SOLUTIONID")); //No I18N
                colList.add(Column.getColumn("SolutionInfo", "DELETEDTIME")); //No I18N
                colList.add(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
                selectQuery.addSelectColumns(colList);
                Criteria crit2 = new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, QueryConstants.EQUAL); //No I18N
                // NOT_EQUAL against null selects solutions that already have a deleted time, the
                // reverse of the trash query. The topic is the one from the request input, not
                // each restored id.
                Criteria crit3 = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, QueryConstants.NOT_EQUAL);
                selectQuery.setCriteria(crit2.and(crit3));

                DataObject solDO = ResourcesUtil.getInstance().get(selectQuery);

                if (!solDO.isEmpty()) {
                    Long[] solIDs = new Long[solDO.size("SolutionInfo")]; //No I18N
                    int i = 0;
                    Iterator iterator = solDO.getRows("SolutionInfo"); //No I18N
                    while (iterator.hasNext()) {
                        Row solRow = (Row) iterator.next();
                        solIDs[i++] = (Long) solRow.getLong("SOLUTIONID"); //No I18N
                    }
                    SDPAPIUtil.invokeConvenienceOperation("solution", solIDs, null, EntityOperation.UPDATE, null, apiRequest.userId, true, true,
                            apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, false, false, null, false);
                }
            }
        }
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // The base criteria are narrowed first to topics visible to the technician, then to topics
        // not in trash. When both earlier steps yield null, the trash condition stands alone.
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        /**
        * Restrict to topics visible to the technician that are not in trash.
        */
        criteria = TopicUtil.getInstance().getCriteriaForTechnician(criteria, apiRequest.userId);
        Criteria trashcriteria = new Criteria(Column.getColumn("KB_Topics","ISDELETED"), false, QueryConstants.EQUAL); //No I18N
        criteria = criteria != null ? criteria.and(trashcriteria) : trashcriteria;
        return criteria;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperation = apiRequest.convenienceOperationName;
        // This check uses the session user id, not apiRequest.userId. It rejects any
        // non-technician with 4002 when requesters may not access solutions.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if((userId != null) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()){
            throw new SDPAPIException(4002); 
        }

        // The topic tree includes trashed topics unless the request asks to leave out inactive
        // values.
        boolean trashView = true;

        // Audit logs are written only for external calls, and never for get_topic_tree.
        if (!apiRequest.isInternalCall() && !"get_topic_tree".equals(apiRequest.convenienceOperationName)) {
            SolutionUtil.getInstance().createUserAuditLogs(apiRequest, apiRequest.convenienceOperationName);
        }

        if ("get_topic_tree".equals(convenienceOperation)) {
            // Only technicians get solution counts and deleted flags in the tree data.
            boolean isSolCountAndIsDeletedNeeded = ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
            if (!apiRequest.inputData.includeInactiveValue) {
                trashView = false;
            }
            JSONObject[] topicArr = TopicUtil.getInstance().getAllTopicsJsonObj(trashView, isSolCountAndIsDeletedNeeded);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("topics");
            er.setData(topicArr);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        } else if (convenienceOperation.equals("configure_visibility")) {
            // configure_visibility runs its checks in order: access to the topic's current groups,
            // then the requested groups against the technician's own groups, then the requested
            // groups against the parent topic's groups. Only after all of these does it configure
            // child topics and edit.
            long topicID = apiRequest.entityId;
            // Check technician access to edit topic.
            EntityBeanObject topicEBO = this.get(topicID);
            long userID = apiRequest.userId;
            boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID);
            Collection techSG = null;
            if (!isSDAdmin) {
                if (topicEBO != null && topicEBO.getBoolean("has_support_group")) {
                    JSONArray SGArr = topicEBO.optJSONArray("support_group_mapping");
                    // The technician's group set is kept in techSG so the later check can reuse it
                    // without a second lookup.
                    techSG = QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
                    if (!SolutionUtil.getInstance().checkUserPermission(SGArr, techSG)) {
                        throw new SDPAPIException(4002);
                    }
                }
            }
            // If SupportGroup Mapping is passed check if the user has Permission for those Support Group.
            InputData inputData = apiRequest.inputData;
            JSONObject topicData = inputData.getInputJSON().optJSONObject("topic");
            JSONArray supportGrpArr = topicData != null ? topicData.optJSONArray("support_group_mapping") : null;
            supportGrpArr = supportGrpArr != null ? supportGrpArr : new JSONArray();
            List<Long> idList = new ArrayList<>(supportGrpArr.length());
            for (Object supportGrp : supportGrpArr) {
                // optLong gives 0 for an entry without an id, so such an entry adds 0 to idList.
                Long grpId = ((JSONObject) supportGrp).optLong("id");
                idList.add(grpId);
            }
            // An empty mapping skips this check, so an empty support_group_mapping, which clears
            // the groups, needs no group membership.
            if (!isSDAdmin && supportGrpArr.length() != 0) {
                techSG = techSG != null ? techSG : QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
                // A technician with no groups of their own cannot assign any group.
                boolean isValid = !techSG.isEmpty()
                        && SolutionUtil.getInstance().checkUserPermission(supportGrpArr, techSG);
                if (!isValid) {
                    throw new SDPAPIException("The provided support groups are not part of your support group.", 4001,
                            "support_group_mapping");
                }
            }
            // check with parent topic does it has same support group or not.
            DataObject parentTopicDO = TopicUtil.getInstance().getParentTopicDO(topicID);
            ArrayList<Long> parentSupportGrpList = new ArrayList<>();
            if (!parentTopicDO.isEmpty()) {
                boolean hasSG = parentTopicDO.getRow("KB_Topics").getBoolean("HAS_SUPPORT_GROUP");
                if (hasSG) {
                    Iterator it = parentTopicDO.getRows("TopicQueueMapping");
                    while (it.hasNext()) {
                        Row supportGrpRow = (Row) it.next();
                        parentSupportGrpList.add(supportGrpRow.getLong("QUEUEID"));
                    }
                    // Requested ids must be a subset of the parent's queue ids. With parent [5,7],
                    // input [5] passes, input [5,9] fails with 4001, and an empty input passes.
                    if (!parentSupportGrpList.containsAll(idList)) {
                        throw new SDPAPIException(4001, "support_group_mapping");
                    }
                }
            }

            String configureChild = inputData.getInputJSON().optString("configure_child_topics");  //NO i18N
            try {
                if (configureChild != null) {
                    // Child topics are configured before the edit of this topic, within the same
                    // try, so a failure in either reaches the catch.
                    TopicUtil.getInstance().configureChildTopics(topicID, inputData.getInputJSON(), configureChild, apiRequest);
                }

                this.edit(apiRequest);
                // The edit writes its response into apiRequest.er, which is wrapped as the result.
                return new APIResult(apiRequest.er);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                // The transaction is ended in finally, so it closes on both success and failure.
                apiRequest.endTxn();
            }
        }
        // Every other operation, including the ordinary ones, falls through to the base handler.
        return super.handleOperation(apiRequest);
    }
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria criteria = query.getCriteria();
        // Scoping is decided by the session user's type: non-technicians see only topics that are
        // not deleted and have at least one solution.
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getUserId())){
            /**
            * Get only those topics that are not deleted and that have the solution count greater than zero.
            */
            Criteria trashCriteria = new Criteria(new Column("KB_Topics","ISDELETED"),false,QueryConstants.EQUAL); //No I18N
            // SOLUTION_COUNT > 0 means a topic with zero solutions stays hidden from requesters
            // even when it is not trashed.
            Criteria solutionCrit = new Criteria(new Column("KB_Topics","SOLUTION_COUNT"), 0L, QueryConstants.GREATER_THAN); //No I18N
            query.setCriteria(criteria.and(trashCriteria.and(solutionCrit)));
        } else {
            // Technicians get the visibility criteria built by getCriteriaForTechnician, which
            // replaces the query criteria.
            criteria = TopicUtil.getInstance().getCriteriaForTechnician(criteria, ServiceDeskUtil.getInstance().getUserId());
            query.setCriteria(criteria);
        }
        // The base scoping runs last, on top of the criteria set here.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }
    
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
       try{
           return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
       }
       catch(SDPAPIException sdpapiException){
            // The base error 4001 is turned into the topic-specific TOPIC_ERROR code; any other
            // error code is rethrown as is.
            if(sdpapiException.getErrorCode() == 4001){
                throw new SDPAPIException(APICodes.CodeEnum.TOPIC_ERROR.getCode());
            }
            throw sdpapiException;
        }
    }
    
    @Override
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // configure_visibility returns false, which forces the field-difference validation for the
        // update; other operations keep the base decision.
        if("configure_visibility".equals(apiRequest.convenienceOperationName)){
            return false;
        }
        return super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Support-group mapping values are returned unchanged instead of being resolved to a name.
        if ("support_group_mapping".equals(field.getName())) {
            return value;
        }
        return super.getNameForReferEntity(value, field);
    }

    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        JSONObject inputJson = apiRequest.inputData.getInputJSON();
        List<Long> solutionIDs = new ArrayList<>();
        // Solution ids are gathered only when the topic has solutions and the input's
        // topic.solution_to_topic is missing or not positive. A positive id skips the gathering.
        if(entityJSON.optLong("solution_count")>0 && inputJson != null && inputJson.optJSONObject("topic") != null  && inputJson.optJSONObject("topic").optLong("solution_to_topic")<=0){
            ArrayList<Long> topicid = new ArrayList();
            topicid.add(entityJSON.getId());
            // The ids are read before the base delete runs, so they reflect the topic's solutions
            // as stored before deletion.
            Long[] solIds = TopicUtil.getInstance().getSolutionIds(new ArrayList(Arrays.asList(entityJSON.getId())),true);
            if (solIds != null) {
                solutionIDs = Arrays.asList(solIds);
            }
        }
         super.handleDelete(entityDO, apiRequest, entityJSON);
         // The log payload is a clone, so adding SolutionIDs does not change the entity bean
         // passed in.
         JSONObject topicJSon = (JSONObject)entityJSON.clone();
         if(solutionIDs.size()>0){
             topicJSon.put("SolutionIDs", solutionIDs);
         }
        ServiceDeskUtil.getInstance().populateSystemLog("Solution", "Topic", topicJSon.toString(), "", 2, 3);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The support-group pick-list is narrowed step by step: non-admins see only queues they
        // belong to through Queue_Technician.
        if ("support_group_mapping".equals(referringField.getName())) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                joins.add(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
                cri = cri.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), apiRequest.userId, QueryConstants.EQUAL));
            }
            // When the parent bean's own parent topic has support groups, the list is further
            // limited to queues mapped to that topic. For example, a grandparent mapped to queues
            // 3 and 8 leaves only 3 and 8, intersected with the technician's queues.
            if(apiRequest.authInfo.parentInfo!=null && apiRequest.authInfo.parentInfo.getParentBean().optJSONObject("parent") != null
                    && apiRequest.authInfo.parentInfo.getParentBean().optJSONObject("parent").optBoolean("has_support_group")){
                joins.add(new Join("QueueDefinition", "TopicQueueMapping", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
                cri = cri.and(new Criteria(Column.getColumn("TopicQueueMapping","TOPICID"), apiRequest.authInfo.parentInfo.getParentBean().optJSONObject("parent").getLong("id"), QueryConstants.EQUAL));
            }

        }
        // The narrowed criteria and the added joins are handed to the base method, which makes the
        // final adjustment.
        return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }
}
