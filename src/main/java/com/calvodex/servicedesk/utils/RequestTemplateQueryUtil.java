/*
 * Builds persistence queries and criteria that decide which request templates are listed and which
 * of them a given user may see. Callers share one lazily created instance, which may be a
 * configured subclass. getAllTemplatesDOSQL yields the template query joined to service
 * definitions and their sort indexes. getUserCriteriaForTemplates yields a criteria on
 * RequestTemplate_List columns that combines per-user-type flag checks with template IDs that
 * getValidTemplatesForUser collects from mapping tables; each mapping table is read from a cache
 * and loaded from the database on a miss.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class RequestTemplateQueryUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateQueryUtil.class.getName());

    private static RequestTemplateQueryUtil requestTemplateQueryUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return the
     * stored one.
     */
    public static synchronized RequestTemplateQueryUtil getInstance() throws Exception {
        if (requestTemplateQueryUtil == null) {
            // The returned instance is discarded; the static call is only made before the
            // configured class is looked up.
            ServiceDeskUtil.getInstance();
            // A configured custom implementation takes precedence over the default one
            requestTemplateQueryUtil = (RequestTemplateQueryUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTTEMPLATEQUERY_UTIL", null);
            // No configured class was found, so the default implementation is used.
            if (requestTemplateQueryUtil == null) {
                requestTemplateQueryUtil = new RequestTemplateQueryUtil();
            }
        }
        return requestTemplateQueryUtil;
    }

    /**
     * Builds the query for request templates joined with their service definitions.
     * @param selectAll when false, only active and non-deleted templates are selected
     * @return the template query
     * @throws Exception
     */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
        SelectQuery templatesSelectQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        templatesSelectQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        // A left join keeps templates that have no parent service; their ServiceDefinition columns
        // come back empty.
        Join serviceDefJoin = new Join("RequestTemplate_List", "ServiceDefinition", new String[]{"PARENT_SERVICE"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN);
        templatesSelectQuery.addJoin(serviceDefJoin);
        templatesSelectQuery.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        // This join hangs off ServiceDefinition, so a template without a service also has no sort
        // row.
        Join categorySortIndexJoin = new Join("ServiceDefinition", "ServiceDefinitionSort", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN);
        templatesSelectQuery.addJoin(categorySortIndexJoin);
        templatesSelectQuery.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
        // selectAll is a boxed Boolean, so passing null throws a NullPointerException when it is
        // unboxed here.
        if (!selectAll) {
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            templatesSelectQuery.setCriteria(templateCrit);        
        }
        
        // With reordering on, rows follow the stored sort indexes, first for services and then for
        // templates; otherwise they follow service name, catalog flag and template name.
        if(ServiceCatalogUtil.getInstance().isReorderEnabled()) {
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), Boolean.TRUE));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), Boolean.TRUE));
        }
        else {
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), Boolean.TRUE));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE));
            templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), Boolean.TRUE));
        }
        return templatesSelectQuery;
    }
    
    /**
     * Selects every template, including inactive and deleted ones.
     */
    public SelectQuery getAllTemplatesDOSQL() throws Exception {
        return getAllTemplatesDOSQL(true);
    }

    /**
     * Returns null if any step fails before the first criteria is built, for example when
     * getUserType returns null and the equals call below throws.
     */
    public Criteria getUserCriteriaForTemplates(Long userId) {

        Criteria userCriteria = null;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            ArrayList validTemplates = new ArrayList();
            ArrayList<Long> validUserGroups = null;
            // Under an SCP license, user group mappings are skipped and only the flag checks and
            // the technician queue mappings apply.
            if (!ServiceDeskUtil.isSCPLicense()) {
                validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
                validTemplates.addAll(getValidTemplatesForUser("TemplateUGMapping", "TEMPLATEID", "USERGROUPID", validUserGroups));
                validTemplates.addAll(getValidTemplatesForUser("ServiceUserGroupMapping", "SERVICETEMPLATEID", "USERGROUPID", validUserGroups));
            }

            if (userType.equals("Technician")) {
                Hashtable queuesForTech = QueueUtil.getInstance().getQueuesOfTech(userId);
                // Remove duplicate queue names
                ArrayList<String> validTechnicianGroups = new ArrayList<String>(queuesForTech.values());
                // Routing the values through a set removes duplicates; for example, queues
                // {1:"L1", 2:"L1", 3:"Network"} become ["L1", "Network"] in set order.
                Set<String> tempsettoreoveduplicates = new HashSet<String>(validTechnicianGroups);
                validTechnicianGroups.clear();
                validTechnicianGroups.addAll(tempsettoreoveduplicates);

                validTemplates.addAll(getValidTemplatesForUser("TemplateToGroupMapping", "TEMPLATEID", "QUEUENAME", validTechnicianGroups));
                // A technician sees templates that are not tied to a group, plus the mapped IDs
                // added below.
                userCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);

            } else {
                // A requester sees templates that are shown to requesters and not tied to a user
                // group, plus the mapped IDs added below.
                userCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, QueryConstants.EQUAL);
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL));
                String isDefaultTemplateDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
                // Only the exact string "true" triggers this. A null value leaves the default
                // template visible.
                if ("true".equals(isDefaultTemplateDisabled)) {
                    userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.NOT_EQUAL));
                }
            }
            // The OR makes mapped templates visible even when the flag checks exclude them; for
            // example, a template with HAS_GROUP true that is mapped to the technician's queue is
            // still matched.
            if (validTemplates.size() > 0) {
                userCriteria = (userCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), validTemplates.toArray(), QueryConstants.IN)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userCriteria;
    }

    /**
     * Returns the tempColumn values from tableName rows whose groupColumn is in userGroup, and an
     * empty list on any exception. A template mapped to several of the groups appears once per
     * matching row.
     */
    private ArrayList getValidTemplatesForUser(String tableName, String tempColumn, String groupColumn, ArrayList userGroup) {
        ArrayList validTemplates = new ArrayList();
        try {
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add(tableName);
            String key = "TEMPLATES_FOR_USER_GROUP";
            // Names are matched case-insensitively; TemplateUGMapping and any other table fall
            // back to the default key.
            if ("SERVICEUSERGROUPMAPPING".equalsIgnoreCase(tableName)) {
                key = "TEMPLATES_FOR_SERVICE";
            } else if ("TEMPLATETOGROUPMAPPING".equalsIgnoreCase(tableName)) {
                key = "TEMPLATES_FOR_SUPPORT_GROUP";
            }
            DataObject tempGrpDO = (DataObject) CacheUtil.getFromCache(key, tableList, false);
            // On a cache miss, the whole table is loaded and cached under the key; filtering by
            // group always happens in memory afterwards.
            if (tempGrpDO == null) {
                SelectQuery tempGrpSQL = new SelectQueryImpl(Table.getTable(tableName));
                tempGrpSQL.addSelectColumn(Column.getColumn(tableName, "*"));
                tempGrpDO = DataAccessUtil.getInstance().get(tempGrpSQL);
                CacheUtil.addToCache(key, tempGrpDO, tableList);
            }
            // A null userGroup throws here and is caught, which yields an empty list.
            Criteria grpCrit = new Criteria(Column.getColumn(tableName, groupColumn), userGroup.toArray(), QueryConstants.IN);
            Iterator tempGrpIter = tempGrpDO.getRows(tableName, grpCrit);
            while (tempGrpIter.hasNext()) {
                Row tempGrpRow = (Row) tempGrpIter.next();
                validTemplates.add(tempGrpRow.get(tempColumn));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return validTemplates;
    }

}
