/*
 * Serves the holiday admin entity in the v3 API. Role checks and technician-to-site mapping limit
 * which holidays a user may read, add, change or delete, and queries and allowed-value lists are
 * narrowed to permitted sites. handleOperation intercepts the "old_response" convenience
 * operation: getOldResponse pulls site ids out of list_info.search_criteria and calls
 * getHolidayDateObject once per distinct site, while all other operations go to the superclass.
 * History entries for adds and deletes are rewritten so the holiday date appears under "name", and
 * site admins get a default site in the form metadata.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayHandler extends AdminEntityHandler {

    public HolidayHandler(Entity entity) {
        super(entity);
    }

    /**
     * Starts from the superclass decision and then denies users who lack ViewResourceManagement
     * and can neither view the projects tab nor access the release tab. For top-level requests
     * from users without SDAdmin, it also requires the technician to be mapped to the holiday's
     * site. Sub-requests and SDAdmin users keep the earlier result.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized && !apiRequest.isUserInRole("ViewResourceManagement") && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && !ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
            isAuthorized = false;
        }
        if (isAuthorized && !apiRequest.isSubRequest() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            // Reached only when isAuthorized is already true, so a missing bean grants access.
            if (eob == null) {//No entity bean to check against a site
                return true;
            }
            Long holidayID = eob.getId();
            if (holidayID != null) {
                Long siteId = null;
                // The site is taken from the stored old bean on UPDATE and from the bean itself on
                // GET and DELETE. Any other operation on an existing id leaves siteId null and is
                // denied below. A site object without "id" gives 0 from optLong, not null, so 0 is
                // what gets validated.
                switch (apiRequest.operation) {
                    case UPDATE:
                        JSONObject oldSiteObj = info.oldBean != null ? info.oldBean.optJSONObject("site") : null;
                        siteId = oldSiteObj != null ? oldSiteObj.optLong("id") : null;
                        break;
                    case GET:
                    case DELETE:
                        JSONObject siteObj = eob.optJSONObject("site");
                        siteId = siteObj != null ? siteObj.optLong("id") : null;
                        break;
                    default:
                        break;
                }
                if (siteId != null) {
                    return TechSiteMappingUtil.getInstance().validateSiteTech(siteId, MDHThreadLocal.getUserId());
                }
                return false;
            } else if (holidayID == null && apiRequest.operation.equals(EntityOperation.ADD)) {
                JSONObject siteObject = eob.optJSONObject("site");
                if (siteObject == null) {
                    return false;
                }
                // Checks has and isNull first, because optLong would turn an absent or JSON-null
                // id into 0 and skip the name lookup.
                Long siteID = (siteObject.has("id") && !siteObject.isNull("id")) ? siteObject.optLong("id") : null;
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
     * Applies the superclass criteria first. When the request's context param is
     * "customSitesForForm", it adds a SiteConfigSettings join to the caller's join list in place
     * and returns a fresh criteria on SETTINGDETAIL "custom" and CONFIGID 2. That criteria
     * replaces baseCrit, so the site-admin restriction below is not applied on that path.
     * Otherwise SDSiteAdmin users get their site restriction merged into baseCrit.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);

        if (APIContext.getAPIRequest().inputData != null && APIContext.getAPIRequest().inputData.getInputJSON() != null) {
            if ("customSitesForForm".equals(apiRequest.inputData.getContextParam())) { //Only sites with custom settings
                List<Join> queryJoins = joins;
                Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
                // Skips the add when an equal join is already in the list, so repeated calls do
                // not stack duplicate joins on the shared list.
                if (!queryJoins.contains(siteConfigSettingsJoin)) {
                    queryJoins.add(siteConfigSettingsJoin);
                }
                return new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "custom", 0)
                        .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(2), 0));
            }
        }

        if (MDHUsers.getInstance().isUserContainsRole("SDSiteAdmin")) {
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(MDHUsers.getInstance().getUserId(), "SiteDefinition", "SITEID", 2), true);
        }
        return baseCrit;
    }

    /**
     * Returns null, meaning no site restriction, for requests not from the web client, for a
     * missing user id and for SDAdmin users. A restriction on HolidayDefinition.SITEID is built
     * for users with "Restrict site access", or for SDSiteAdmin users on a request without
     * navigationInfo. Even then it is skipped when the license is MSP and the user also has
     * SDAccountManager.
     */
    public static Criteria getSiteCriteria() throws Exception {
        if (!APIContext.getAPIRequest().isFromWebClient()) {
            return null;
        }
        Criteria siteCriteria = null;
        Object userID = MDHUsers.getInstance().getUserId();
        if (userID != null) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                boolean applyUserSiteMappingCriteriaForSDSiteAdmin = APIContext.getAPIRequest().navigationInfo == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && APIContext.getAPIRequest().isFromWebClient();
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || applyUserSiteMappingCriteriaForSDSiteAdmin) {
                    if (!ServiceDeskUtil.getInstance().isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                        siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria((Long) userID, "HolidayDefinition", "SITEID");
                    }
                }
            }
        }
        return siteCriteria;
    }

    /**
     * Builds one entry per requested site that has holidays, in the form {"holidays": [...],
     * "site": {"id": n}}. An empty array is returned when list_info or search_criteria is missing
     * or search_criteria is neither an object nor an array. Example: criteria
     * {"field":"site","values":[5,5,0]} yields at most one entry, for site 5.
     */
    protected JSONArray getOldResponse(APIRequest apiRequest) throws Exception {
        JSONArray jsonArray = new JSONArray();

        JSONObject listInfo = (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null)
                ? apiRequest.inputData.getInputJSON().optJSONObject("list_info") : null;
        if (listInfo == null) {
            return jsonArray;
        }

        // Search criteria is normalized into a JSONArray of criteria objects so that handling is the same
        // whether the payload provides:
        // 1) a JSONArray containing filter objects: [ {...}, {...} ]
        // 2) a single JSONObject: {...}
        // Both structures end up as iterable JSONArray of criteria objects.
        Object searchCriteriaObj = listInfo.opt("search_criteria");
        JSONArray searchCriteriaArray = null;
        if (searchCriteriaObj instanceof JSONObject) {
            searchCriteriaArray = new JSONArray().put((JSONObject) searchCriteriaObj);
        } else if (searchCriteriaObj instanceof JSONArray) {
            searchCriteriaArray = (JSONArray) searchCriteriaObj;
        }
        if (searchCriteriaArray == null) {
            return jsonArray;
        }
        //To avoid duplicate holiday data response for same site in old_response operation
        Set<Long> processedSiteIds = new HashSet<>();
        int len = searchCriteriaArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject searchCriteria = searchCriteriaArray.optJSONObject(i);
            // Only "site" field filters are considered, so values of other fields
            // are never taken as site ids.
            if (searchCriteria == null || !"site".equals(searchCriteria.optString("field"))) {
                continue;
            }

            // "values" wins over "value" whenever the key exists. A JSON-null "values" therefore
            // skips the criterion even if "value" is set. A scalar value is wrapped so one loop
            // handles both forms.
            Object rawValues = searchCriteria.has("values") ? searchCriteria.opt("values") : searchCriteria.opt("value");
            JSONArray siteArray = null;
            if (rawValues instanceof JSONArray) {
                siteArray = (JSONArray) rawValues;
            } else if (rawValues != null && !JSONObject.NULL.equals(rawValues)) {
                siteArray = new JSONArray().put(rawValues);
            }
            if (siteArray == null) {
                continue;
            }
            
            int siteLen = siteArray.length();
            for (int j = 0; j < siteLen; j++) {
                // Build response object for this site
                long siteId = siteArray.optLong(j);
                // Set.add returns false for a repeat, so each site is looked up once across all
                // criteria. Ids that are zero, negative or not convertible (optLong gives 0) are
                // skipped.
                if (siteId <= 0 || !processedSiteIds.add(siteId)) {//Skip duplicate or invalid site IDs
                    continue; //If already processed, there is no need to process it again.
                }

                DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);//DO contains holiday data for this site

                // Sites with no holiday rows add nothing, so the response can hold fewer entries
                // than the requested ids.
                if (holidayDO != null && !holidayDO.isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("holidays", getHolidayDateObject(holidayDO));
                    jsonObject.put("site", new JSONObject().put("id", siteId));
                    jsonArray.put(jsonObject);
                }
            }
        }

        return jsonArray;
    }

    /**
     * Turns each HolidayDefinition row in the data object into a JSON object. holiday_date holds
     * the raw long as a string plus a display string formatted for the logged-in user.
     * isrecurring, description and id are copied from the row as stored.
     */
    private JSONArray getHolidayDateObject(DataObject holidayDO) throws Exception {
        Iterator iter = holidayDO.getRows("HolidayDefinition");
        JSONArray dates = new JSONArray();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            JSONObject jsonObject = new JSONObject();
            JSONObject dateObj = new JSONObject();
            dateObj.put("value", row.getLong("HOLIDAY_DATE").toString());
            dateObj.put("display_value", SiteUtil.getInstance().getDateAsString(APIContext.getLoggedInUserId(), row.getLong("HOLIDAY_DATE")));
            jsonObject.put("holiday_date", dateObj);
            jsonObject.put("isrecurring", row.get("ISRECURRING"));
            jsonObject.put("description", row.get("DESCRIPTION"));
            jsonObject.put("id", row.get("HOLIDAYDEFINITIONID"));
            dates.put(jsonObject);
        }
        return dates;
    }

    /**
     * Reports holiday_date as the entity's name field, and the next method reads its value.
     */
    protected Field getNameField(Entity entityObj) {
        return EntityFields.getFieldByName(entityObj, "holiday_date");
    }

    /**
     * Reads the first row of the holiday_date field's table and returns that column's long as a
     * decimal string. It ignores historyDiffValues.
     */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = EntityFields.getFieldByName(entityObj, "holiday_date");
        Row newRow = dataObject.getRow(field.getTableName());
        return Long.toString(newRow.getLong(field.getColumnName()));
    }

    /**
     * The "holiday" entity reports an empty primary value. Every other entity uses the superclass
     * value.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if (entityObj.getName().equals("holiday")) {
            return "";
        }
        return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
    }

    /**
     * For add and delete entries only, it moves holiday_date to "name". A value without "-" is
     * read as a millisecond timestamp string and formatted with the current user's date format. A
     * value containing "-" is moved as it is. The cast expects a String, and the "holiday" object
     * must be present.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson, historyRowData);
        if ((historyJson.optString("operation").equalsIgnoreCase("add")) || (historyJson.optString("operation").equalsIgnoreCase("delete"))) {
            Long userid = ServiceDeskUtil.getInstance().getUserId();
            String userDateFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(userid);
            DateFormat df = new SimpleDateFormat(userDateFormat);
            JSONObject holidayJSON = historyJson.optJSONObject("holiday");
            Object date = holidayJSON.opt("holiday_date");
            if (date != null) {
                if (!date.toString().contains("-")) {
                    date = df.format(new Date(Long.parseLong((String) date)));
                }
                holidayJSON.remove("holiday_date");
                holidayJSON.put("name", date);
            }
        }
        return historyJson;
    }

    /**
     * Passes toReturn through unchanged and adds no restriction of its own for allowed values.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn;
    }

    /**
     * Applies only to SDSiteAdmin users. First the site-admin restriction on
     * HolidayDefinition.SITEID is merged with the query's existing criteria. Then a criteria over
     * the referred site ids, or null when there are none, is merged with that result and set back
     * on the query. The order matters because the second merge reads the criteria set by the
     * first.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(MDHUsers.getInstance().getUserId(), "HolidayDefinition", "SITEID", 2);
            query.setCriteria(SDPAPIUtil.mergeCriteria(siteCriteria, query.getCriteria(), true));

            //Referred Sites criteria
            HashMap referSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(2);
            Set referSites = referSiteMap.keySet();
            Criteria referSiteCriteria = null;
            if (referSites.size() > 0) {
                referSiteCriteria = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), referSites.toArray(), 9);
            }
            referSiteCriteria = SDPAPIUtil.mergeCriteria(referSiteCriteria, query.getCriteria(), true);
            query.setCriteria(referSiteCriteria);
        }
    }

    /**
     * Intercepts "old_response" and answers with a success message 4101 and data {"holidays":
     * getOldResponse(...)}. No superclass processing runs on that path. Every other operation is
     * delegated.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        if ("old_response".equals(operation)) {
            EntityMessages message = new EntityMessages();
            message.addMessageObject(MessageType.SUCCESS, 4101, null);
            apiRequest.er.addMessages(message);
            apiRequest.er.setData(new JSONObject().put("holidays", getOldResponse(apiRequest)));
            return new APIResult(apiRequest.er);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * For SDSiteAdmin users it sets fields.site.default_value in the metadata. The default site is
     * used when the user is mapped to it. Otherwise the first SDOrganization row from the user's
     * sites is used, and no default is set if that table is absent. getJSONObject throws if the
     * metadata has no fields.site entry.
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
                DataObject siteDO = ServiceDeskUtil.getInstance().getSitesForUser(loggedInUserId, 2, true);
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
}
