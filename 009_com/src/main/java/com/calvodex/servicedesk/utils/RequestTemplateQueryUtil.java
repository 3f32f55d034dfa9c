/*
 * Builds the database query that lists request templates and the filter that decides which of them
 * a given user may see. getInstance first asks ServiceDeskUtil for a configured implementation,
 * falls back to this class, and reuses the chosen instance afterwards. getAllTemplatesDOSQL builds
 * the base template query. getUserCriteriaForTemplates builds a per-user Criteria, collecting
 * template IDs from group mapping tables through getValidTemplatesForUser.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class RequestTemplateQueryUtil {
    private static Logger logger = Logger.getLogger(RequestTemplateQueryUtil.class.getName());
    private static RequestTemplateQueryUtil requestTemplateQueryUtil = null;

    /**
     * Synchronized so concurrent first calls create only one instance; an instance supplied by
     * ServiceDeskUtil takes precedence over a plain one, and whichever is chosen is cached for
     * every later call.
     */
    public static synchronized RequestTemplateQueryUtil getInstance() throws Exception {
        if (requestTemplateQueryUtil == null) {
            requestTemplateQueryUtil = (RequestTemplateQueryUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTTEMPLATEQUERY_UTIL", null);

            if (requestTemplateQueryUtil == null) {
                requestTemplateQueryUtil = new RequestTemplateQueryUtil();
            }
        }

        return requestTemplateQueryUtil;
    }

    /**
     * Only builds the query; the caller runs it. Each template is joined to the ServiceDefinition
     * named by its PARENT_SERVICE and on to that service's ServiceDefinitionSort row, selecting
     * all columns of the three tables.
     */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
        SelectQuery templatesSelectQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        templatesSelectQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        Join serviceDefJoin = new Join("RequestTemplate_List", "ServiceDefinition", new String[]{"PARENT_SERVICE"}, new String[]{"SERVICEID"}, 1);
        templatesSelectQuery.addJoin(serviceDefJoin);
        templatesSelectQuery.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));

        Join categorySortIndexJoin = new Join("ServiceDefinition", "ServiceDefinitionSort", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        templatesSelectQuery.addJoin(categorySortIndexJoin);
        templatesSelectQuery.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
        // With selectAll true no criteria is set, so inactive and deleted templates are included;
        // otherwise STATUS must be "ACTIVE" and ISDELETED false.
        if (!selectAll) {
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0);
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
            templatesSelectQuery.setCriteria(templateCrit);
        }

        // With catalog reordering on, rows follow the service's sort index and then the template's
        // own sort index; otherwise service name, then the catalog-template flag, then template
        // name.
        if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), Boolean.TRUE.booleanValue()));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), Boolean.TRUE.booleanValue()));
        } else {
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), Boolean.TRUE.booleanValue()));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE.booleanValue()));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), Boolean.TRUE.booleanValue()));
        }

        return templatesSelectQuery;
    }

    /**
     * Passes true, so every template is covered regardless of status or deletion flag.
     */
    public SelectQuery getAllTemplatesDOSQL() throws Exception {
        return getAllTemplatesDOSQL(true);
    }

    /**
     * Technicians are resolved through the queue names from QueueUtil and the HAS_GROUP flag;
     * other user types through their user groups, the SHOWTOREQUESTER and HAS_USER_GROUP flags and
     * the default-template setting. Any exception is printed and the criteria built so far is
     * returned, which is null if the failure comes before a base condition is set.
     */
    public Criteria getUserCriteriaForTemplates(Long userId) {
        Criteria userCriteria = null;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            ArrayList validTemplates = new ArrayList();
            if (userType.equals("Technician")) {
                Hashtable queuesForTech = QueueUtil.getInstance().getQueuesOfTech(userId);
                ArrayList<String> validTechnicianGroups = new ArrayList<String>(queuesForTech.values());
                validTemplates.addAll(getValidTemplatesForUser("TemplateToGroupMapping", "TEMPLATEID", "QUEUENAME", validTechnicianGroups));
                userCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), false, 0);
            } else {
                ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);

                // IDs from both mapping tables are concatenated without removing duplicates:
                // groups [3, 7] mapping to template 10 in the first table and to 10 and 12 in the
                // second give [10, 10, 12].
                validTemplates.addAll(getValidTemplatesForUser("TemplateUGMapping", "TEMPLATEID", "USERGROUPID", validUserGroups));
                validTemplates.addAll(getValidTemplatesForUser("ServiceUserGroupMapping", "SERVICETEMPLATEID", "USERGROUPID", validUserGroups));
                userCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), true, 0);
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), false, 0));
                String isDefaultTemplateDisabled = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
                // Only the exact string "true" triggers this. A null config value leaves the
                // default template visible.
                if ("true".equals(isDefaultTemplateDisabled)) {
                    userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", 1));
                }
            }

            // The OR is applied last, so templates reached through a group mapping are added even
            // when they fail the base flags or the default-template condition; with no mapped IDs
            // the base condition is returned alone.
            if (validTemplates.size() > 0) {
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), validTemplates.toArray(), 8));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userCriteria;
    }

    /**
     * Selects the rows of the given mapping table whose groupColumn matches a value in userGroup
     * and returns each row's tempColumn value, which lets one method serve the queue mapping and
     * both user group mappings. On an exception the values collected so far are returned, possibly
     * none.
     */
    private ArrayList getValidTemplatesForUser(String tableName, String tempColumn, String groupColumn, ArrayList userGroup) {
        ArrayList validTemplates = new ArrayList();
        try {
            SelectQuery tempGrpSQL = new SelectQueryImpl(Table.getTable(tableName));
            tempGrpSQL.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria grpCrit = new Criteria(Column.getColumn(tableName, groupColumn), userGroup.toArray(), 8);
            tempGrpSQL.setCriteria(grpCrit);
            DataObject tempGrpDO = DataAccessUtil.getInstance().get(tempGrpSQL);
            Iterator tempGrpIter = tempGrpDO.getRows(tableName);
            while (tempGrpIter.hasNext()) {
                Row tempGrpRow = (Row) tempGrpIter.next();
                validTemplates.add(tempGrpRow.get(tempColumn));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return validTemplates;
    }
}
