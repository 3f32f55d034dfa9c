/*
 * Serves the API operations for support groups on top of PartialDataHandler. It fills in site
 * names on partial data and, for users without SDAdmin, limits access to groups by the group's
 * site. Lists and allowed-value lookups are narrowed by site, and get queries join the group's
 * linked instance association. Search criteria on the site field are rewritten to referred site
 * ids before the parent builds the criteria. History output turns user and role ids into names and
 * escalation columns into notify list names; addHistoryForOperation sets a thread-local AI agent
 * flag that propagateHistoryToParent clears again, so the two run as a pair.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityHandler extends PartialDataHandler {

    public SupportGroupEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Takes the parent's partial data for the ids and, for each item that has a site object with a
     * non-zero id, overwrites the site name with the name looked up by that id. Items with no site
     * object are returned unchanged. So are items whose site has no id, because optLong gives 0
     * for a missing or non-numeric id.
     */
    @Override
    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray partialDataArr = super.getPartialData(ids);
        for (Object partialDataObj : partialDataArr) {
            JSONObject partialData = (JSONObject) partialDataObj;
            if (partialData.optJSONObject("site")!= null) {
                long siteID = partialData.optJSONObject("site").optLong("id");
                if (siteID != 0) {
                    partialData.getJSONObject("site").put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
                }
            }
        }
        return partialDataArr;
    }

    /**
     * Resolves a support group reference given as JSON to a group id. Null input means no value
     * and returns null. An empty object is rejected with error 4001 for the referring field. If
     * the identifier in the JSON equals the stored value, that value is returned without
     * validation. Otherwise QueueUtil validates the JSON using the logged-in user and the site
     * module mapped from the referring entity's name, and a null result is also error 4001.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        //fetching id of the support group
        Field identifierField = EntityFields.getIdentifierField(entity);
        Long entityId = thisEntityJSON.optLong(identifierField.getName());

        // Both sides are compared as strings. With JSON {"id": 5} and 5 stored, both are "5" and 5
        // is returned. With no id in the JSON, optLong gives 0, which matches only a stored 0. A
        // null stored value prints as "null" and never matches.
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
            return currentValueInDB;
        }
        Long groupId = QueueUtil.getInstance().validateAndGetGroupId(thisEntityJSON, currentValueInDB, APIContext.getLoggedInUserId(), (String) SiteUtil.entityVsSiteModule.get(referringEntity.getName()));

        if (groupId == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        return groupId;
    }

    /**
     * Starts from the parent's decision and narrows it only when that decision granted access, the
     * call is a top-level request rather than a sub-request, and the user lacks SDAdmin. A null
     * bean passes. For an existing group, the site comes from the old bean on UPDATE or from the
     * bean itself on GET and DELETE, and the result of validateSiteTech for that site and the
     * thread's user decides. A new group on ADD is checked against the site it names by id or by
     * name.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized && !apiRequest.isSubRequest() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            if(eob == null) {
                return true;
            }
            Long groupID = eob.getId();
            if (groupID != null) {
                Long siteId = null;
                switch (apiRequest.operation) {
                    case UPDATE: {
                        JSONObject oldSiteObj = info.oldBean != null ? info.oldBean.optJSONObject("site") : null;
                        // optLong returns 0 when the old site has no id, so siteId is 0 in that
                        // case rather than null; only a missing old bean or old site object leaves
                        // it null.
                        siteId = oldSiteObj != null ? oldSiteObj.optLong("id") : null;
                    }
                    break;
                    case GET:
                    case DELETE:
                        JSONObject siteObj = eob.optJSONObject("site");
                        siteId = siteObj != null ? siteObj.optLong("id") : null;
                        break;

                }
                // Operations other than UPDATE, GET and DELETE leave siteId null, so they reach
                // the false below for an existing group.
                if (siteId != null) {
                    return TechSiteMappingUtil.getInstance().validateSiteTech(siteId, MDHThreadLocal.getUserId());
                }
                return false;
            }
            else if (groupID == null && apiRequest.operation.equals(EntityOperation.ADD)) {
                JSONObject siteObject = eob.optJSONObject("site");
                if (siteObject == null) {
                    return false;
                }
                // An id that is present and not JSON null is used. Otherwise a non-empty site name
                // is resolved to an id through AssetUtil. If neither gives an id, siteID stays
                // null and is passed to validateSiteTech as null.
                Long siteID = siteObject.has("id") && !siteObject.isNull("id") ? siteObject.optLong("id") : null;
                if (siteID == null) {
                    String siteName = siteObject.optString("name");
                    if (siteName != null && !siteName.isEmpty()) {
                        siteID = AssetUtil.getInstance().getSiteId(siteName);
                    }
                }
                return TechSiteMappingUtil.getInstance().validateSiteTech(siteID, MDHThreadLocal.getUserId());
            }
        }
        return isAuthorized;
    }

    /**
     * Builds the list query base from QueueDefinition alone, with no select columns; which columns
     * are selected is decided separately in addSelectColumnsToSelectQuery.
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        List listViewTables = new ArrayList();
        listViewTables.add("QueueDefinition");
        listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    /**
     * Explicitly requested fields go to the parent's column selection unchanged. The filtered
     * default list-view set applies only when none are requested, so an empty collection behaves
     * like null.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        Collection<String> neededFields = input.getRequiredFields();
        if (neededFields != null && !neededFields.isEmpty()) {
            super.addSelectColumnsToSelectQuery(query, input);
        } else {
            List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity);
            for (Field field : defaultFields) {
                if (!field.getName().startsWith("request_") && !field.getName().startsWith("role") && (!ServiceDeskUtil.isSCPLicense() || !field.getName().startsWith("account"))) {//request, role and (SCP) account fields are skipped
                    addColumnInSelectQuery(query, field);
                }
            }
        }
    }

    /**
     * When the referring field is technicians, the INCLUDE_AI_AGENTS flag is set before the parent
     * call, so it is already on the request the parent receives. With input JSON present and the
     * customSitesForForm context param, the parent's criteria are discarded and replaced by a
     * SiteConfigSettings condition on SETTINGDETAIL and CONFIGID, with a SiteDefinition join
     * added. Otherwise, for site references made by an SDSiteAdmin user, that user's site
     * restriction is merged into the criteria.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if (referringField.getName().equals("technicians")) {
            apiRequest.setTransientValue("INCLUDE_AI_AGENTS", true);
        }
        baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if (APIContext.getAPIRequest().inputData != null && APIContext.getAPIRequest().inputData.getInputJSON() != null && "customSitesForForm".equals(apiRequest.inputData.getContextParam())) {
            // joins is the caller's own list, so a join added here stays visible to the caller
            // after this method returns.
            List<Join> queryJoins = joins;
            Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
            if (!queryJoins.contains(siteConfigSettingsJoin)) {
                queryJoins.add(siteConfigSettingsJoin);
            }
            return new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "custom", 0).and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 4, 0));
        } else if("site".equalsIgnoreCase(referEnt.getName()) && MDHUsers.getInstance().isUserContainsRole("SDSiteAdmin")){
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(MDHUsers.getInstance().getUserId(), "SiteDefinition", "SITEID", 4), true);
        }
        return baseCrit;
    }

    /**
     * The QueueEscalation rows are copied out and removed before the parent converts the data
     * object, so the parent converts the group without them. GroupUtil then adds escalation data
     * to the bean from the saved copy. The order matters: deleting first and reading afterwards
     * would leave nothing to pass on.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        DataObject queueEscalationDO = dobj.getDataObject("QueueEscalation", null);
        dobj.deleteRows("QueueEscalation", (Criteria) null);
        if(dobj.containsTable("EntityInstanceAssociation") && (Entity.getByName("cmdb") == null || Entity.getByName("module") == null))
        	dobj.deleteRows("EntityInstanceAssociation", (Criteria) null);	//linked_instance data is dropped when cmdb or module entity is unavailable
        EntityBeanObject eObj = super.convertToJSON(apiRequest,dobj);
        GroupUtil.getInstance().handleGetQueueEscalation(eObj, queueEscalationDO);
        return eObj;
    }

    /**
     * Puts QueueUtil's site criteria first in an AND with the incoming criteria when one is
     * returned. A null site criteria leaves the incoming criteria as they are.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
        Criteria siteCriteria = QueueUtil.getInstance().getSiteCriteria();
        if (siteCriteria != null) {
            toReturn = siteCriteria.and(toReturn);
        }
        return toReturn;
    }

    /**
     * For SDSiteAdmin users, the site restriction on QueueDefinition.SITEID is ANDed in front of
     * any existing criteria. Separately, a metrics convenience call under a widget parent with a
     * first path token adds the user's scope-based support group restriction. Both can apply to
     * the same query.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(MDHThreadLocal.getUserId(), "QueueDefinition", "SITEID", 4);
            query.setCriteria(siteCriteria.and(query.getCriteria()));
        }
        String entity = null;
        // The parent entity name is read only when navigation info carries a parent entity, so
        // top-level requests skip the widget check entirely.
        if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
            entity = apiRequest.navigationInfo.getParentEntity().getName();
            if (apiRequest.firstTokenInPath != null) {
                if ("metrics".equals(apiRequest.convenienceOperationName) && "widget".equals(entity)) {
                    query.setCriteria(SDPAPIUtil.mergeCriteria(TechQueueMappingUtil.getInstance().getSupportGroupRestrictedCriteriaBasedOnScope(MDHThreadLocal.getUserId()), query.getCriteria()));
                }
            }
        }
    }

    /**
     * Parses list_info.search_criteria into a rule after replacing empty site values with the
     * default site; a parse failure becomes error 4001 on list_info.search_criteria. When the
     * rule's text mentions site and the criteria is a single object on the site field, its value
     * or values are swapped for referred site ids and the rule is parsed again. The parent then
     * builds the criteria from whatever rule input holds.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        JSONObject listInfo = input.getListInfo();
        if (listInfo.has("search_criteria")) {
            Object searchObj = listInfo.get("search_criteria");
            Rule searchRule = null;
            try {
                if (searchObj instanceof JSONObject) {
                    normalizeSiteCriteria((JSONObject) searchObj);
                    searchRule = RuleParser.getRule((JSONObject) searchObj,getRuleValidatorInstance(entity,null,null));
                } else if (searchObj instanceof JSONArray) {
                    JSONArray searchArray = (JSONArray) searchObj;
                    for (int i = 0; i < searchArray.length(); i++) {
                        // Each element goes through normalizeSiteCriteria. optJSONObject gives
                        // null for an element that is not an object, and normalizeSiteCriteria
                        // skips null.
                        normalizeSiteCriteria((JSONObject) searchArray.optJSONObject(i));
                    }
                    searchRule = RuleParser.getRule((JSONArray) searchArray,getRuleValidatorInstance(entity,null,null));
                }
                input.setSearchRule(searchRule);
            } catch (RuleParserException rpe) {
                throw new SDPAPIException(4001,"list_info.search_criteria");
            } catch (Exception e) {
                throw e;
            }
         }
        // contains("site") is a plain text match on the rule. The exact field name check below
        // narrows it to criteria whose field is site. Array criteria are left as they were parsed.
        if (input.getSearchRule() != null && input.getSearchRule().toString().contains("site")) {
            Object searchObj = input.getListInfo().get("search_criteria");
            if (!(searchObj instanceof JSONArray)) {
                String fieldName = ((JSONObject) searchObj).optString("field");
                String fieldValue = ((JSONObject) searchObj).optString("value");
                JSONArray fieldArray = ((JSONObject) searchObj).optJSONArray("values");
                if (!fieldName.isEmpty() && !fieldValue.isEmpty() && "site".equals(fieldName)) {
                    // A single value is replaced only when its referred site differs. For example,
                    // value "12" referring to 3 becomes "3" and the rule is rebuilt, while 12
                    // referring to itself leaves everything unchanged. A non-numeric value makes
                    // Long.valueOf throw.
                    Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(Long.valueOf(fieldValue), 4);
                    if (!Long.valueOf(fieldValue).equals(referSiteId)) {
                        ((JSONObject) searchObj).put("value", referSiteId.toString());
                        input.setSearchRule(RuleParser.getRule((JSONObject) searchObj));
                    }
                }
                if (!fieldName.isEmpty() && fieldArray != null && fieldArray.length() != 0 && "site".equals(fieldName)) {
                    JSONArray parentSiteArray = new JSONArray();
                    // The set removes duplicates, so values [5, 6] that both refer to site 2
                    // become [2]. The order of the rewritten values follows HashSet iteration, not
                    // the input order.
                    HashSet parentSiteSet = new HashSet();
                    int size = fieldArray.length();
                    for (int i = 0; i < size; ++i) {
                        Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(fieldArray.getLong(i), 4);
                        parentSiteSet.add(referSiteId);
                    }
                    for (Object parentSiteID : parentSiteSet) {
                        parentSiteArray.put(parentSiteID);
                    }
                    ((JSONObject) searchObj).put("values", parentSiteArray);
                    input.setSearchRule(RuleParser.getRule((JSONObject) searchObj));
                }
            }
        }
        return super.getSearchCriteria(input,sq);
    }

    /**
     * The parent marks the ids deleted first. Dependent records are then handled per id, with
     * QueueUtil's set-null step before its cascade step.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        super.markAsDeleted(entity, ids, reqList);
        try {
            // Dependent cleanup runs for each id. A failure is logged and not
            // rethrown, so the delete marking done above stands.
            for (Long id : ids) {
                // The loop sits inside the try, so an exception on one id also ends the cleanup
                // for every later id in the array.
                QueueUtil.getInstance().handleOnDeleteSetNull(id);
                QueueUtil.getInstance().handleOnDeleteCascade(id);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while marking as deleted", e);
        }
    }

    /**
     * Rewrites stored history entries for display after the parent's transform. Role association
     * entries have user ids in their diffs replaced by user names, the field renamed to the org
     * role taken from the operation suffix, and the operation reported as edit. Edit entries whose
     * field is in the label map get an i18n label. For the notify lists and technicians, the
     * bracketed comma-separated ids are turned into names, and ids that cannot be resolved are
     * kept as they are.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson,historyRowData);
        // Maps stored diff column names to i18n keys. In edit entries, only fields listed here are
        // relabeled or have their ids converted.
        HashMap<String, String> i18NHashmap = new HashMap<>();
        i18NHashmap.put("notifyEditReqTechList", "sdp.admin.queue.add.mail.editqrequest");
        i18NHashmap.put("notifyEditReqRoleList", "sdp.admin.queue.add.mail.editqrequest");
        i18NHashmap.put("notifyUnpickedReqTechList", "sdp.admin.queue.add.mail.unpickedqrequest");
        i18NHashmap.put("notifyUnpickedReqRoleList", "sdp.admin.queue.add.mail.unpickedqrequest");
        i18NHashmap.put("notifyAddReqTechList", "sdp.admin.queue.add.mail.newqrequest");
        i18NHashmap.put("notifyAddReqRoleList", "sdp.admin.queue.add.mail.newqrequest");
        i18NHashmap.put("technicians", "sdp.admin.queue.add.qtechs");
        i18NHashmap.put("days", "common.day");
        i18NHashmap.put("hours", "sdp.change.sla.hours");
        i18NHashmap.put("minutes", "sdp.admin.sla.addsla.minutes");
        // These operation values end with an underscore followed by the org role id, which is
        // parsed below.
        if(historyRowData.getString("OPERATION").startsWith("support_group_role_association")) {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            int size = diffJSONArray.length();
            for (int i=0; i < size; i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String previous_value = unitJSONObject.optString("previous_value");
                String current_value = unitJSONObject.optString("current_value");
                // An empty value means there is no user on that side, so it is left as is. A
                // non-empty value must parse as a long.
                if (!previous_value.equals("")) {
                    String previous_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value)).getString("name");
                    unitJSONObject.put("previous_value", previous_name);
                }
                if (!current_value.equals("")) {
                    String current_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value)).getString("name");
                    unitJSONObject.put("current_value", current_name);
                }

                String operationName = historyRowData.getString("OPERATION");
                // The role id is the text after the last underscore. For example,
                // support_group_role_association_42 gives 42. A non-numeric suffix throws
                // NumberFormatException out of this method.
                String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_")+1);
                operationName = operationName.substring(0, operationName.lastIndexOf("_"));
                Long orgRoleID = Long.parseLong(orgRoleIDString);
                JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
                // If the live org_role lookup returns nothing, deleted group_role records are
                // tried, and any exception from that lookup is ignored. When no name is found, the
                // field becomes Deleted_Group_Role_ followed by the id, for example
                // Deleted_Group_Role_42.
                if (partialData == null || partialData.length() == 0) {
                    try {
                        partialData=getPartialDataForDeletedRecords(Entity.getByName("group_role"), orgRoleID);
                    } catch (Exception e) { }
                }
                if (partialData != null && partialData.length() != 0) {
                    Object orgRoleName = partialData.get("name");
                    field.put("name", orgRoleName);
                } else{
                    field.put("name", "Deleted_Group_Role_" + orgRoleID);
                }
                // This runs inside the loop, so an entry with an empty diff keeps its stored
                // operation instead of becoming edit.
                historyJson.put("operation", "edit");
            }
        }
        else if(historyRowData.getString("OPERATION").startsWith("edit")) {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            int size = diffJSONArray.length();
            for (int i=0; i < size; i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String fieldName = field.optString("name");
                if (!fieldName.equals("") && i18NHashmap.containsKey(fieldName)) {
                    // Notify-after units get the notify-after label, a dash and the unit label,
                    // for example the notify-after text followed by "-" and the hours text. Their
                    // values are not converted.
                    if (fieldName.equals("days") || fieldName.equals("hours") || fieldName.equals("minutes")) {
                        field.put("name", SDPAPIUtil.getI18NString("sdp.notifiaction.notifyafter")+"-"+SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
                    } else {
                        field.put("name", SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
                        // Brackets are stripped, so "[3, 7]" becomes "3, 7". That text is then
                        // split on commas, and each id is trimmed before parsing.
                        String previous_value = unitJSONObject.optString("previous_value").replace("[","").replace("]","");
                        String current_value = unitJSONObject.optString("current_value").replace("[","").replace("]","");
                        if (!previous_value.equals("")) {
                            String[] previous_valueArr = previous_value.split(",");
                            String name = null;
                            ArrayList<String> nameArr = new ArrayList<>();
                            for (String str: previous_valueArr) {
                                str = str.trim();
                                name = null;
                                // Field names without Role, which are the Tech lists and
                                // technicians, resolve ids as users. Names containing Role resolve
                                // ids as org roles, falling back to deleted org_role records.
                                if(fieldName.indexOf("Role") == -1) {
                                    name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str)).getString("name");
                                } else {
                                    JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
                                    if (partialData == null || partialData.length() == 0) {
                                        try {
                                            partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
                                        } catch (Exception e) { }
                                    }
                                    if(partialData != null && partialData.length() != 0) {
                                        name = partialData.getString("name");
                                    }
                                }
                                // An unresolved id keeps its numeric text. The list is written
                                // back in ArrayList.toString form, for example [Network, 7].
                                nameArr.add(name == null ? str : name);
                            }
                            unitJSONObject.put("previous_value", nameArr.toString());
                        }
                        // Current values go through the same conversion as previous values,
                        // including the role fallback and keeping unresolved ids.
                        if (!current_value.equals("")) {
                            String[] current_valueArr = current_value.split(",");
                            String name = null;
                            ArrayList<String> nameArr = new ArrayList<>();
                            for (String str: current_valueArr) {
                                str =  str.trim();
                                name = null;
                                if(fieldName.indexOf("Role") == -1) {
                                    name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str)).getString("name");
                                } else {
                                    JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
                                    if (partialData == null || partialData.length() == 0) {
                                        try {
                                            partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
                                        } catch (Exception e) { }
                                    }
                                    if(partialData != null && partialData.length() != 0) {
                                        name = partialData.getString("name");
                                    }
                                }
                                nameArr.add(name == null ? str : name);
                            }
                            unitJSONObject.put("current_value", nameArr.toString());
                        }
                    }

                }
            }
        }
        return historyJson;
    }

    /**
     * No child history is written for group_escalation_add operations or for
     * support_group_role_association children; every other child operation is passed to the
     * parent.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if(operation.equals("group_escalation_add") || childEntity.getName().equals("support_group_role_association")) {
            return;
        }
        super.addHistoryForChildOperation(parentId,childEntity,operation,desc,childObj,childDO,entityIDMap);
    }


    /**
     * After the parent fills the row, group_escalation_edit is stored in the operation column as
     * edit. Rows for add, edit and delete take SITEID from the first QueueDefinition row of the
     * data object. The second check reads the original operation argument, so
     * group_escalation_edit rows do not get SITEID here.
     */
    @Override
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if(operation.equals("group_escalation_edit")) {
            r.set((String) historyColumns.get("operation"), "edit");
        }
        if(operation.equals("add")||operation.equals("edit")||operation.equals("delete")) {
            r.set("SITEID", currentOrChildEntityDO.getFirstValue("QueueDefinition","SITEID"));
        }
    }

    /**
     * For edit operations, renames the column name of each diff's AdminAuditHistoryDiff row.
     * escalation_users and escalation_roles become the notify list name for the escalation
     * category, which are the same keys transformHistoryJson labels. A name beginning
     * escalation_after keeps only the text after its last underscore.
     */
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        // contains("edit") after lowercasing matches both edit and group_escalation_edit.
        String operation = (String) historyRow.get((String) historyColumns.get("operation"));
        if(operation.toLowerCase().contains("edit") && historyDiffValues != null) {
            Iterator iterator = historyDiffValues.iterator();
            while (iterator.hasNext()) {
                FieldDiff fieldDiff = (FieldDiff) iterator.next();
                Row row = newDO.getRow("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), fieldDiff.getFieldOrColName(), 0));
                if(fieldDiff.getFieldOrColName().equals("escalation_users")){
                    // The category is taken from the first QueueEscalation row. A category other
                    // than the three listed is written to COLUMNNAME unchanged.
                    String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
                    if (category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
                        category = "notifyAddReqTechList";
                    } else if (category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
                        category = "notifyEditReqTechList";
                    } else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
                        category = "notifyUnpickedReqTechList";
                    }
                    row.set("COLUMNNAME", category);
                }else if(fieldDiff.getFieldOrColName().equals("escalation_roles")) {
                    String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
                    if (category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
                        category = "notifyAddReqRoleList";
                    } else if (category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
                        category = "notifyEditReqRoleList";
                    } else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
                        category = "notifyUnpickedReqRoleList";
                    }
                    row.set("COLUMNNAME", category);
                }else if(fieldDiff.getFieldOrColName().startsWith("escalation_after")){
                    // For example, escalation_after_hours becomes hours, which matches the days,
                    // hours and minutes keys in transformHistoryJson's label map.
                    row.set("COLUMNNAME", fieldDiff.getFieldOrColName().substring(fieldDiff.getFieldOrColName().lastIndexOf("_")+1));
                }
            }
        }
    }

    protected boolean isNewUDFFlow() {
        return Boolean.TRUE;
    }

    /**
     * Returns the incoming value unchanged without looking anything up.
     */
    @Override
    protected Object getNameForReferEntity(Object value, com.calvodex.sdpod.v3api.entity.Field field) throws Exception
    {
        return value;
    }

    /**
     * For SDSiteAdmin users, sets the default value of the site field in the metadata. The default
     * site is used when the user is mapped to it; otherwise the first SDOrganization row from the
     * user's sites is used. If neither yields a site, the parent's metadata is returned unchanged.
     * fields.site must exist in the metadata, since getJSONObject throws when a key is missing.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            Long defaultSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
            JSONObject metaInfoSite = null;
            if (TechSiteMappingUtil.getInstance().validateSiteTech(defaultSiteId, loggedInUserId)) {
                metaInfoSite = new JSONObject();
                metaInfoSite.put("id", defaultSiteId);
                metaInfoSite.put("name", ServiceDeskUtil.getInstance().getSiteName(defaultSiteId));
            } else {
                DataObject siteDO = ServiceDeskUtil.getInstance().getSitesForUser(loggedInUserId, 4, true);
                if (siteDO != null && siteDO.containsTable("SDOrganization")) {
                    Row siteRow = siteDO.getRow("SDOrganization");
                    metaInfoSite = new JSONObject();
                    metaInfoSite.put("id", siteRow.getLong("ORG_ID"));
                    metaInfoSite.put("name", siteRow.getString("NAME"));
                }
            }
            if (metaInfoSite != null) {
                metaInfo.getJSONObject("fields").getJSONObject("site").put("default_value", metaInfoSite);
            }
        }
        return metaInfo;
    }

    /**
     * Includes linked_entity info if available
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        // The association join and its three columns are added only when the list view tables
        // include EntityInstanceAssociation and the list input asks for the linked entity. Any
        // exception while adding them is swallowed, leaving the query as the parent scoped it.
        super.applyEntityScope(query);
        if(entity.getAllTablesForListView().contains("EntityInstanceAssociation"))
        {
            Field idField = entity.getIdentifierField();
            try
            {
                APIRequest apiRequest = APIContext.getAPIRequest();

                // A request without input data passes null list info to isLinkedEntityInInput.
                ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
                if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input))
                {
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(),idField.getTableName(),idField.getColumnName());
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
                }
            } catch (Exception ex)
            {
                /* no action */
            }
        }
    }

    /**
     *  Includes the linked instance association of the support group
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        // Builds the get query from all get-operation tables except EntityInstanceAssociation,
        // filtered on the identifier column equal to id, and then appends the UDF tables. The
        // association is joined separately through CMDBApiUtil on QueueDefinition.QUEUEID, and its
        // three columns are selected, so the association comes only from that join.
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String colName = field.getColumnName();
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
        SelectQuery query = null;
        List<String> allTables = new ArrayList();
        allTables.addAll(entity.getAllTablesForGetOperation());
        allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
        // There is one left-join flag per remaining table and all are true, so a group with no
        // rows in a related table is still returned.
        boolean[] isLeftJoins = new boolean[allTables.size()];
        Arrays.fill(isLeftJoins, true);
        query = QueryConstructor.get(allTables, isLeftJoins, crit);
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query,"support_group","QueueDefinition","QUEUEID");
        query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
        query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
        query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
        return query;
    }


    /**
     * Hides linked_instance and linked_entity when the CMDB module is off or the user lacks
     * ViewCI. When both are present and the context param is udf_refer_entity_fields or sync_rule,
     * it hides those two fields and deleted as well. Every other case goes to the parent. An
     * exception during these checks is printed, and the parent then decides.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo /*navigation Info - if any*/) {

        try
        {
            String fieldName = field.getName();
            boolean isDeleted = "deleted".equalsIgnoreCase(fieldName);
            boolean isLinkedField = "linked_instance".equals(fieldName) || "linked_entity".equals(fieldName);

            if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI"))
            {
                if (isLinkedField)
                    return false;
            }
            else if(inputData.getContextParam() != null && (inputData.getContextParam().equalsIgnoreCase("udf_refer_entity_fields") || inputData.getContextParam().equalsIgnoreCase("sync_rule")) )
            {

                if (isDeleted || isLinkedField)
                    return false;
            }

        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * When a topic is being added and the input topic has a parent, the support group array is
     * returned as given without the parent's allowed-value check. Every other case goes to the
     * parent.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(referringEntity.getName().equals("topic") && apiRequest.operation.equals(EntityOperation.ADD)){
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
                if (inputJson.has("topic") && inputJson.optJSONObject("topic").has("parent")) {
                    return thisEntityJSONArray;
                }
        }
        return super.checkAllowedValuesAndGetIDs(referringEntity,referringField,referringEntityId,thisEntityJSONArray,currentValuesInDB);
    }

    /**
     * When the request comes from a workflow value transform, the site is looked up for this group
     * id and written onto the partial data as id and name, replacing any site the parent set. A
     * null object or a missing request skips this step.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject obj =  super.getPartialData(id);
        if (obj != null && APIContext.getAPIRequest() != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
            boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();
            if (isFromWorkFlow) {
                Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
                String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                obj.put("site", new JSONObject().put("id", siteId).put("name", siteName));
            }
        }
        return obj;
    }

    /**
     * Turns the thread-local AI agent flag on before the parent records history. It is turned off
     * in propagateHistoryToParent, not in this method.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        MDHThreadLocal.setAIAgentEnabled(true);
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    /**
     * The flag is cleared only after the parent call returns, so an exception from the parent
     * leaves it set on the thread.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        MDHThreadLocal.setAIAgentEnabled(false);
    }

    /**
     * Replaces a site criteria's value with the default site id when the value is JSON null or
     * missing (org.json's isNull covers both), "-1" or "null". Criteria on other fields and a null
     * argument are left alone. For example, {"field":"site","value":"-1"} ends up with the default
     * site id as a string.
     */
    private void normalizeSiteCriteria(JSONObject criteria) throws Exception
    {
        if (criteria != null && "site".equals(criteria.optString("field")))
        {
            String siteValue = criteria.optString("value");
            if (criteria.isNull("value") || "-1".equals(siteValue) || "null".equals(siteValue))
            {
                criteria.put("value", String.valueOf(ServiceDeskUtil.getInstance().getDefaultSiteId()));
            }
        }
    }

}
