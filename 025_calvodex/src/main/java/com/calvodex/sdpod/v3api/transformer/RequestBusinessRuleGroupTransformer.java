/*
 * Adds the sites each request business rule group is mapped to, only in list responses. When the
 * list asks for the "site" field, initListRendering reads the WFRuleSiteToGroupMapping rows for
 * the listed group IDs in one query. It stores a map from group ID to an array of site objects as
 * the request's "siteToGroupMapping" transient value. transformEntityJSON then runs for each group
 * and copies that group's array into its "site" key. The two methods share data only through that
 * transient value, so no sites appear unless initListRendering ran first on the same request and
 * found rows.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupTransformer extends EntityTransformer implements WorkFlowConstants {
	
	private static final WFLogger WF_LOGGER = WFLogger
			.getLogger(RequestBusinessRuleGroupTransformer.class
					.getSimpleName());
	
	public RequestBusinessRuleGroupTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		super.initListRendering(apiRequest, resultObj);
		ListInfo input = apiRequest.inputData.getListInfo();
		// Without a required-fields list, no mapping is built and no group gets a "site" key.
		if (input.getRequiredFields() == null) {
			return;
		}
		for (String fieldName : input.getRequiredFields()) {
			if (!"site".equals(fieldName)) {
				continue;
			}
			Set<Long> groupIdSet = new HashSet<Long>(resultObj.keySet()); // separate copy so that resultObj is left unchanged
			// ID 0 is left out of the query; for keys {0, 5, 7} only groups 5 and 7 are looked up.
			groupIdSet.remove(0L);
			Long[] groupIds = groupIdSet.toArray(new Long[0]);
			constructGroupSiteMapping(apiRequest, groupIds);
			// One query covers all groups, so a repeated "site" entry does not query again.
			break;
		}		
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Single-record reads and requests without auth info keep the base output without sites.
		if (apiRequest.authInfo == null || !apiRequest.authInfo.isGetList) {
				return;
		}

		if (apiRequest.getTransientValue("siteToGroupMapping") == null) {
			return;
		}
		HashMap<Long, JSONArray> siteToRuleGroupMapping = (HashMap<Long, JSONArray>) apiRequest
				.getTransientValue("siteToGroupMapping");
		// The cast expects the entity ID to be a Long; a group with no rows, or an empty array,
		// gets no "site" key.
		JSONArray associatedSite = siteToRuleGroupMapping.get((Long) entityJSON.getId());
		if (associatedSite == null || associatedSite.isEmpty()) {
			return;
		}
		entityJSON.put("site", associatedSite);
	}
	
	private void constructGroupSiteMapping(APIRequest apiRequest, Long[] groupIds){
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
			// 8: IN comparator
			query.setCriteria(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupIds, 8));
			query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
			query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"));
			query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));

			DataObject groupToSiteDO = DataAccessUtil.getInstance().get(query);
			// When no rows match, no map is stored, so transformEntityJSON returns early for every
			// group.
			if (!groupToSiteDO.containsTable("WFRuleSiteToGroupMapping")) {
				return;
			}
			HashMap<Long, JSONArray> siteToRuleGroupMapping = new HashMap<Long, JSONArray>();
			Iterator<Row> groupSiteRowsIter = groupToSiteDO.getRows("WFRuleSiteToGroupMapping");
			while (groupSiteRowsIter.hasNext()) {
				Row groupSiteRow = groupSiteRowsIter.next();
				// A null SITEID becomes -1, which is shown with the localized "no site" label from
				// the current user's locale; a row (GROUPID 5, SITEID null) yields {"id": -1,
				// "name": that label}.
				long siteId = groupSiteRow.getLong("SITEID") != null ? (long) groupSiteRow.getLong("SITEID") : -1;
				long groupId = groupSiteRow.getLong("GROUPID");
				String siteName = null;

				if (siteId == -1) {
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
					siteName = bnd.getString("common.site.nosite");
				} else {
					siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				}

				JSONObject siteObj = new JSONObject().put("id", siteId).put("name", siteName);
				// JSONArray.put returns the same array, so rows for one group accumulate: sites 1
				// and 2 for group 5 give 5 → [{id 1}, {id 2}].
				siteToRuleGroupMapping.put(groupId,
						siteToRuleGroupMapping.getOrDefault(groupId, new JSONArray()).put(siteObj));
			}
			if (!siteToRuleGroupMapping.isEmpty()) {
				apiRequest.setTransientValue("siteToGroupMapping", siteToRuleGroupMapping);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so the list still renders, only without sites.
			WF_LOGGER.logSevere(
					"Exception while constructing requestBR GroupToSite mapping during requestBR Group GET ALL", e);
		}
	}
}
