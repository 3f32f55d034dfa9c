/*
 * Adds the assigned sites to request business rule groups in list responses. When the list asks
 * for the "site" field, initListRendering collects the listed group ids and runs one query on the
 * site-to-group mapping table. It builds a map from group id to a JSON array of {id, name} site
 * objects and stores it on the request as the transient value "siteToGroupMapping".
 * transformEntityJSON later reads that map for each record on list calls and puts the group's
 * array under "site". A failed lookup is logged and leaves the map unset, so records carry no site
 * array.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupTransformer extends EntityTransformer implements WorkFlowConstants {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestBusinessRuleGroupTransformer.class.getSimpleName());

    public RequestBusinessRuleGroupTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        ListInfo input = apiRequest.inputData.getListInfo();
        // Without a required-field list, no site mapping is built and transformEntityJSON finds no
        // transient value.
        if (input.getRequiredFields() == null) {
            return;
        }
        for (String fieldName: input.getRequiredFields()) {
            if ("site".equals(fieldName)) {
                Set<Long> groupIdSet = new HashSet<>(resultObj.keySet());
                // Key 0 is dropped before querying; copying the keys into a new set leaves
                // resultObj untouched.
                groupIdSet.remove(0L);
                Long[] groupIds = groupIdSet.toArray(new Long[]{});
                constructGroupSiteMapping(apiRequest, groupIds);
                // A single lookup covers all groups, so the loop stops at the first "site" entry.
                break;
            }
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only list requests that have the map stored get sites; single-record fetches keep what
        // the base transform produced.
        if (apiRequest.authInfo != null && apiRequest.authInfo.isGetList && apiRequest.getTransientValue("siteToGroupMapping") != null) {
            HashMap<Long, JSONArray> siteToGroupMapping = (HashMap<Long, JSONArray>) apiRequest.getTransientValue("siteToGroupMapping");
            JSONArray associatedSite = siteToGroupMapping.get(entityJSON.getId());
            // A group with no mapping rows gets no "site" key, rather than an empty array.
            if (associatedSite != null && !associatedSite.isEmpty()) {
                entityJSON.put("site", associatedSite);
            }
        }
    }

    /**
     * Construct list of mapping between requestBR Group and Assigned sites
     * @param apiRequest
     * @param groupIds
     */
    private void constructGroupSiteMapping(APIRequest apiRequest, Long[] groupIds) {
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
            query.setCriteria(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupIds, QueryConstants.IN));
            query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
            query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"));
            query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));
            DataObject groupToSiteDO = DataAccessUtil.getInstance().get(query);

            // If the query returns no mapping rows, nothing is stored.
            if (groupToSiteDO.containsTable("WFRuleSiteToGroupMapping")) {
                HashMap<Long, JSONArray> siteToRuleGroupMapping = new HashMap<>();
                Iterator<Row> groupSiteRowsIter = groupToSiteDO.getRows("WFRuleSiteToGroupMapping");
                while(groupSiteRowsIter.hasNext()) {
                    Row groupSiteRow = groupSiteRowsIter.next();
                    long siteId = groupSiteRow.getLong("SITEID");
                    long groupId = groupSiteRow.getLong("GROUPID");
                    // The site name is looked up separately for each mapping row.
                    String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                    JSONObject siteObj = new JSONObject().put("id", siteId).put("name", siteName);
                    // getOrDefault returns the group's existing array or a new one, and
                    // JSONArray.put appends and returns that same array, so rows accumulate.
                    // Example: rows (site 5, group 10) and (site 7, group 10) give 10 →
                    // [{id:5,…},{id:7,…}].
                    siteToRuleGroupMapping.put(groupId, siteToRuleGroupMapping.getOrDefault(groupId, new JSONArray()).put(siteObj));
                }
                if (!siteToRuleGroupMapping.isEmpty()) {
                    apiRequest.setTransientValue("siteToGroupMapping", siteToRuleGroupMapping);
                }
            }
        }
        catch(Exception e){
            WF_LOGGER.logSevere("Exception while constructing requestBR GroupToSite mapping during requestBR Group GET ALL", e);
        }
    }
}
