/*
 * Static helpers for workflow code about users and technicians. Some narrow a SelectQuery in
 * place, adding left joins and AND-ing conditions onto any criteria it already holds. Another
 * builds a criteria that limits AaaUser rows to a user's sites through a subquery. The rest fetch
 * user or technician data through the v3 API layer, as entity beans or as JSON read from a GET
 * result, and pull group ids from a technician's record.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFUserUtil {
    /**
     * Keeps rows whose site has a SiteConfigSettings row with CONFIGID 7 and SETTINGDETAIL other
     * than "refer", or where the left join found no SiteConfigSettings row. The query must already
     * include UserSiteMapping. The join is skipped when SiteConfigSettings is already in the table
     * list, so this method does not join it twice.
     */
    public static void addReferSiteCriteria(SelectQuery sq) {
        Join join = new Join("UserSiteMapping", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN);
        if (!sq.getTableList().contains(Table.getTable("SiteConfigSettings"))) {
            sq.addJoin(join);
        }
        Criteria baseCrit = sq.getCriteria();
        Criteria notInAnySiteCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, QueryConstants.EQUAL);
        Criteria referSiteCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
        referSiteCrit = referSiteCrit.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, QueryConstants.EQUAL));
        // With no prior criteria the site condition becomes the whole criteria; otherwise it is
        // AND-ed on, so earlier filters still apply.
        baseCrit = baseCrit == null ? referSiteCrit.or(notInAnySiteCrit) : baseCrit.and(referSiteCrit.or(notInAnySiteCrit));
        sq.setCriteria(baseCrit);
    }

    /**
     * Keeps only rows whose role has no AaaRoleToCategory row. Both joins are added without a
     * table-list check, so the query must contain SDAuthorizedRole and must not yet contain
     * AaaRole or AaaRoleToCategory.
     */
    public static void addRoleCategoryCriteria(SelectQuery sq) {
        sq.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        Criteria baseCrit = sq.getCriteria();
        Criteria crit = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, QueryConstants.EQUAL);
        baseCrit = baseCrit == null ? crit : baseCrit.and(crit);
        sq.setCriteria(baseCrit);
    }

    public static EntityBeanObject getUserDetails(Long userId, boolean partial) throws Exception {
        if (partial) {
            return WorkflowSDPODAPIUtil.getPartialData("user", userId);
        } else {
            return SDPAPIUtil.getEntityBeanObject("user", userId);
        }
    }

    /**
     * One GET on /users filters on id against the whole list (RuleParser operator code 8) and maps
     * each returned user's id to its JSON. Ids with no matching user are absent from the map.
     */
    public static HashMap<Long, JSONObject> getUserDetails(List<Long> userIds) throws Exception {
        JSONObject listInfo = new JSONObject().put("search_criteria", RuleParser.getCriteriaObject("id", userIds, 8));
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "user", listInfo, "/users");
        // A non-success status or a result without "users" raises SDPAPIException 4004 rather than
        // giving an empty map.
        if (result.er.getFinalStatus().equals(MessageType.SUCCESS) && result.er.getResultJSON(EntityOperation.GET).has("users")) {
            HashMap<Long, JSONObject> users = new HashMap<>();
            JSONArray usersJSON = result.er.getResultJSON(EntityOperation.GET).getJSONArray("users");
            for (int i = 0; i < usersJSON.length(); i++) {
                users.put(usersJSON.getJSONObject(i).getLong("id"), usersJSON.getJSONObject(i));
            }
            return users;
        }
        throw new SDPAPIException(4004);
    }

    public static EntityBeanObject getTechnicianDetails(Long techId, boolean partial) throws Exception {
        if (partial) {
            return WorkflowSDPODAPIUtil.getPartialData("technician", techId);
        } else {
            return SDPAPIUtil.getEntityBeanObject("technician", techId);
        }
    }

    /**
     * Reads the technician's record through GET /technicians and scans its groups array. A failed
     * call or no matching id gives false, and groupId must not be null.
     */
    public static boolean isTechnicianInGroup(Long techId, Long groupId) throws Exception {
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(techId, EntityOperation.GET, "technician", null, "/technicians");
        if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONArray groups = result.getResultJSON(EntityOperation.GET).getJSONObject("technician").getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                if (groupId.equals(groups.getJSONObject(i).getLong("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same fetch as isTechnicianInGroup, but collects each group id in response order. A failed
     * call yields an empty list, not an exception.
     */
    public static List<Long> getTechnicianGroups(Long techId) throws Exception {
        List<Long> groupIds = new ArrayList<>();
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(techId, EntityOperation.GET, "technician", null, "/technicians");
        if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONArray groups = result.getResultJSON(EntityOperation.GET).getJSONObject("technician").getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                groupIds.add(groups.getJSONObject(i).getLong("id"));
            }
        }
        return groupIds;
    }

    /**
     * Builds AaaUser.USER_ID IN (SELECT USERID FROM UserSiteMapping WHERE SITEID IN the given
     * user's site ids), so only users who share one of that user's sites pass.
     */
    public static Criteria getCriteriaForSiteRestriction(Long userId) throws Exception {
        Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
        // Site id 0 is swapped for the key "NULL", so the IN list carries that marker instead of
        // 0: sites {0, 5} become {"NULL", 5}. The map returned by getUserSites is changed in
        // place.
        if (userSitesMap.containsKey(new Long(0L))) {
            userSitesMap.put("NULL", "Not in any Site");
            userSitesMap.remove(new Long(0L));
        }
        Object[] siteIds = userSitesMap.keySet().toArray();
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        Criteria userSitesCriteria = new Criteria(new Column("UserSiteMapping", "SITEID"), siteIds, QueryConstants.IN, false);
        subQuery.setCriteria(userSitesCriteria);
        DerivedColumn dCol = new DerivedColumn("USERID", subQuery);
        return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dCol, QueryConstants.IN);
    }
}
