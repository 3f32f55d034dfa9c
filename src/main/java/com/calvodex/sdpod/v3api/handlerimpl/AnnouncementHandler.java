/*
 * Adapts the generic entity handler to announcements. It denies GET to technicians who lack the
 * ViewAnnouncements role. It narrows queries for other users to public announcements they may see
 * through their user groups, and maps named list filters to stored announcement criteria. It also
 * hides some fields from action metainfo and builds the API path and UI link for an announcement.
 * Both the list path and the single-record path go through updateQueryForRequesters, which changes
 * the passed query in place. When that narrowing leaves a single GET with no Announcement row,
 * convertToJSON reports the identifier as invalid.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

    private static Logger logger = Logger.getLogger(AnnouncementHandler.class.getName());

    public AnnouncementHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A technician's GET fails here before the inherited role check runs. Non-technicians and
        // every other operation fall through to super.
        if(apiRequest.operation.equals(EntityOperation.GET) && ServiceDeskUtil.getInstance().isTechnician() && !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements", apiRequest.userId))) {
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The inherited scoping runs first, so the requester narrowing is ANDed onto whatever
        // criteria the base handler has set.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        if(!ServiceDeskUtil.getInstance().isTechnician()) {
            // The helper adds its joins and criteria to the passed query object itself, so the
            // base query is narrowed even though only the local variable is reassigned.
            query = updateQueryForRequesters(query);
        }
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        // Unlike list scoping, the system user acting through the API is exempt here as well as
        // technicians.
        if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnician()) {
            query = updateQueryForRequesters(query);
        }
        return query;
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
        // Returns null when filter_by is absent, names an unknown filter, or fails to parse. A
        // parse failure is logged rather than thrown.
        String filterBy = input.getFilterBy();
        Criteria crit = null;
        try {
            if (filterBy != null) {
                JSONObject filterByObj = new JSONObject(input.getFilterBy());
                String filterName = filterByObj.getString("name");
                AnnounceCriteria anncCrit = new AnnounceCriteria();
                // The API's snake_case filter names are translated to the camelCase keys that
                // AnnounceCriteria looks up.
                if ("already_shown".equals(filterName)) {
                    crit = AnnounceCriteria.getCriteria("alreadyShown");
                } else if ("currently_showing".equals(filterName)) {
                    crit = AnnounceCriteria.getCriteria("currentlyShowing");
                } else if ("to_be_shown".equals(filterName)) {
                    crit = AnnounceCriteria.getCriteria("toBeShown");
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"Error in getting filter criteria",e);
        }
        return crit;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // For a requester asking for an announcement outside their groups, the narrowed query
        // returns no Announcement rows. That case is reported as error 4001 on the identifier
        // field instead of an empty record.
        if ((apiRequest.operation.equals(EntityOperation.GET)) && (!dobj.containsTable("Announcement"))) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
        }
        return super.convertToJSON(apiRequest,dobj);
    }

    private SelectQuery updateQueryForRequesters(SelectQuery query) throws Exception {
        // Joins are added only when the table is not already present, so a query that already
        // joins these tables is not joined twice. LEFT joins keep announcements that have no group
        // mapping.
        if (!query.getTableList().contains(new Table("AnnouncementUGMapping"))) {
            query.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[]{"ANNOUNCEID"}, new String[]{"ANNOUNCEID"}, Join.LEFT_JOIN));
        }
        if (!query.getTableList().contains(new Table("UserGroups"))) {
            query.addJoin(new Join("AnnouncementUGMapping", "UserGroups", new String[]{"USERGROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        }
        Criteria crit = query.getCriteria();
        // Every narrowed query requires ISPUBLIC = true, ANDed onto any existing criteria.
        Criteria publicCriteria = new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), true, QueryConstants.EQUAL);
        if (crit == null) {
            crit = publicCriteria;
        } else {
            crit = crit.and(publicCriteria);
        }
        ServiceDeskUtil.getInstance();
        Criteria userGroupCriteria = null;
        // Example: without an SCP or MSP license, a user in groups 5 and 7 ends up with existing
        // AND public AND (UserGroups.ID IN (5,7) OR HAS_USER_GROUP = false). Under MSP the group
        // IN is ANDed directly, with no HAS_USER_GROUP fallback. Under SCP without MSP, only
        // announcements without user groups pass.
        if (!ServiceDeskUtil.isSCPLicense()) {
            ArrayList userGp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
  
            if (userGp != null && !userGp.isEmpty()) {
                ServiceDeskUtil.getInstance();
                if (!ServiceDeskUtil.isMSPLicense()) {
                    userGroupCriteria = new Criteria(Column.getColumn("UserGroups", "ID"), userGp.toArray(), QueryConstants.IN);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("UserGroups", "ID"), userGp.toArray(), QueryConstants.IN));
                }
            }
        }
        ServiceDeskUtil.getInstance();
        // For non-MSP licenses, announcements flagged as having no user group are visible to
        // everyone, with or without a group match. A user with no groups therefore sees only
        // those.
        if (!ServiceDeskUtil.isMSPLicense()) {
            Criteria withoutUGCriteria = new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), false, QueryConstants.EQUAL);
            userGroupCriteria = userGroupCriteria == null ? withoutUGCriteria : userGroupCriteria.or(withoutUGCriteria);
            crit = crit.and(userGroupCriteria);
        }
        query.setCriteria(crit);
        return query;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String forStr = inputData.getContextParam();
        // Only in the sdp_action context are read-only, non-editable, identifier, display_in_dc
        // and user_groups fields left out of metainfo. Every other context includes all fields.
        if (forStr != null && "sdp_action".equals(forStr)) {
            if (field.isReadOnly() || !field.isEditable() || field.isIdentifier() || "display_in_dc".equals(field.getName()) || "user_groups".equals(field.getName())) {
                return false;
            }
        }
        return true;
    }
    
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        // Example: a bean with id 42 and operation METAINFO yields the announcement entity path +
        // "/42/_metainfo". A null bean or id gives the bare path.
        String url = Entity.getByName("announcement").getPath();
        if (bean != null && bean.getId() != null) {
            url = url + "/" + bean.getId();
        }
        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            url = url + "/_metainfo";
        }
        return url;
    }

    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        try {
            // Builds an absolute UI link from the server base URL and the current helpdesk. If the
            // base URL lookup throws, the same link is returned without the host.
            return CommonUtil.getInstance().getBaseServerURL() + "/ui/home?view_type=allAnnouncement&announcementId=" + id+"&portal_id="+ MDHThreadLocal.getHelpdesk();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while fetching the Announcement link. {0}",e);
        }
        return "/ui/home?view_type=allAnnouncement&announcementId=" + id+"&portal_id="+ MDHThreadLocal.getHelpdesk();
    }

    /**
     * Shortcut for the link when no field name or bean is involved.
     */
    public String getLink(Long id) {
       return generateLink(id, null, null);
    }

}
