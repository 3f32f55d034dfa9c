/*
 * Lets list views sort and search a foreign-key column by the name it points to instead of by its
 * raw id. The caller's alias map holds {base table, base column, lookup key}, and the lookup key
 * selects an adminColumnMap entry {lookup table, id column, display column}. setSortColumn joins
 * the lookup table and swaps matching sorts onto the display column, and setCriteria rewrites
 * matching search conditions into IN subqueries. adminColumnMap is filled only when getInstance
 * first creates the singleton.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchSortController {

    private static HashMap adminColumnMap = null;
    private Logger logger = Logger.getLogger(SearchSortController.class.getName());
    private static SearchSortController searchSortController = null;

    /**
     * Synchronized, so concurrent first calls create the instance and fill adminColumnMap only
     * once.
     */
    public static synchronized SearchSortController getInstance() {
        if (searchSortController == null) {
            searchSortController = new SearchSortController();
            adminColumnMap = new HashMap();

            // Example: the UserName entry resolves ids in AaaUser.USER_ID to AaaUser.FIRST_NAME.
            adminColumnMap.put("UserName", new String[]{"AaaUser", "USER_ID", "FIRST_NAME"});
            adminColumnMap.put("PriorityName", new String[]{"PriorityDefinition", "PRIORITYID", "PRIORITYNAME"});
            adminColumnMap.put("StatusName", new String[]{"StatusDefinition", "STATUSID", "STATUSNAME"});
			adminColumnMap.put("ProjectStatusName", new String[]{"ProjectStatus", "STATUSID", "STATUSNAME"});
            adminColumnMap.put("GroupName", new String[]{"QueueDefinition", "QUEUEID", "QUEUENAME"});
            adminColumnMap.put("TaskType", new String[]{"TaskTypeDefinition", "TASKTYPEID", "TASKTYPENAME"});
            adminColumnMap.put("ProjectType", new String[]{"ProjectTypeDefinition", "PROJECTTYPEID", "PROJECTTYPENAME"});
            adminColumnMap.put("ProjectRole", new String[]{"ProjectRoles", "ROLEID", "ROLENAME"});
            adminColumnMap.put("MilestoneTitle", new String[]{"MileStoneDetails", "MILESTONEID", "TITLE"});
            adminColumnMap.put("SiteName", new String[]{"SDOrganization", "ORG_ID", "NAME"});
            adminColumnMap.put("TopicName", new String[]{"KB_Topics", "TOPICID", "TOPICNAME"});
            adminColumnMap.put("SolutionStatus", new String[]{"Sol_StatusDefinition", "STATUSID", "STATUSNAME"});
            adminColumnMap.put("MilestonteTemplateTitle", new String[]{"MilestoneTemplate", "MILESTONETEMPLATEID", "TITLE"});
            adminColumnMap.put("DepartmentName", new String[]{"DepartmentDefinition", "DEPTID", "DEPTNAME"});
            adminColumnMap.put("TemplateName", new String[]{"ProjectTemplate", "PROJECTTEMPLATEID", "TEMPLATENAME"});
        }
        return searchSortController;
    }

    /**
     * Each sort column whose alias is in alisesMap is swapped for a sort on the lookup's display
     * column, in the same direction. For example, TECHNICIANID mapped to {ChargesTable,
     * TECHNICIANID, UserName} adds the join ChargesTable.TECHNICIANID = Sort_AaaUser.USER_ID and
     * then sorts by Sort_AaaUser.FIRST_NAME.
     */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx, HashMap alisesMap) {

        List sortCol = query.getSortColumns();

        SortColumn newSortCol = null;
        SortColumn newSortCol1 = null;
        logger.log(Level.FINE, "query before setting sortcolumn ---->" + query);
        for (int i = 0; i < sortCol.size(); i++) {
            SortColumn scolumn = (SortColumn) sortCol.get(i);
            String columnAlises = scolumn.getColumnAlias();
            scolumn.getColumnName();
            scolumn.getTableAlias();

            Boolean isAsending = scolumn.isAscending();
            logger.log(Level.INFO, "columnAlises---->" + columnAlises);

            if (alisesMap.get(columnAlises) != null) {
                String[] baseDetails = (String[]) alisesMap.get(columnAlises);
                String[] childDetails = (String[]) adminColumnMap.get(baseDetails[2]);
                // The left join keeps rows whose id has no lookup row, and the 'Sort_' alias keeps
                // this join distinct from any join of the same table.
                query.addJoin(new Join(baseDetails[0], childDetails[0], new String[]{baseDetails[1]}, new String[]{childDetails[1]}, baseDetails[0], "Sort_" + childDetails[0], Join.LEFT_JOIN));

                newSortCol = new SortColumn("Sort_" + childDetails[0], childDetails[2], isAsending);
                // Departments are also ordered by site: SITEID is joined to SDOrganization so that
                // a second sort on the site name follows the department name.
                if ("DepartmentName".equals(baseDetails[2])) {
                    query.addJoin(new Join("Sort_DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, "Sort_DepartmentDefinition", "Sort_SDOrganization", Join.LEFT_JOIN));
                    newSortCol1 = new SortColumn("Sort_SDOrganization", "NAME", isAsending);
                }
                // The raw id stays available under alias+'_IDValue' once the name takes over the
                // alias.
                query.addSelectColumn(Column.getColumn("Sort_" + childDetails[0], childDetails[1], columnAlises + "_IDValue"));

                // JSON requests get the name under alias+'_Name'; otherwise the name replaces the
                // original column's value.
                String columnAliasName = "true".equals(viewCtx.getRequest().getParameter("getasjson")) ? columnAlises + "_Name" : columnAlises;
                query.addSelectColumn(Column.getColumn("Sort_" + childDetails[0], childDetails[2], columnAliasName));

                // The new sort takes the old one's index, so the precedence among several sort
                // columns is kept; the department's site sort goes at pos + 1.
                int pos = query.getSortColumns().indexOf(scolumn);
                query.removeSortColumn(scolumn);
                query.addSortColumn(newSortCol, pos);

                if ("DepartmentName".equals(baseDetails[2])) {
                    query.addSortColumn(newSortCol1, pos + 1);
                }
            }

        }
        logger.log(Level.FINE, "query after setting sortcolumn ---->" + query);
    }

    /**
     * SEARCH_COLUMN and SEARCH_VALUE hold comma-separated aliases and values in matching
     * positions; only aliases found in alisesMap are rewritten to search by name.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx, HashMap alisesMap) {

        HashMap subQueryMap = new HashMap();
        String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
        logger.log(Level.INFO, "searchColumns--->" + searchColumns+"searchValues---->"+searchValues);
        if (searchColumns != null) {


            String[] columnNames = searchColumns.split(",");
            // The -1 limit keeps trailing empty values so the positions stay aligned, and a column
            // past the end of the values gets null.
            String[] columnValues = searchValues != null ? searchValues.split(",", -1) : new String[0];

            int colSize = columnNames.length;
            for (int i = 0; i < colSize; i++) {
                String colValue = i < columnValues.length ? columnValues[i] : null;
                // Commas inside a search value arrive encoded as &#44; so they survive the split,
                // and they are restored here.
                if (colValue != null && colValue.indexOf("&#44;")>-1) {
                    colValue = colValue.replaceAll("&#44;", ",");
                }
                if (alisesMap.get(columnNames[i]) != null) {
                    // Example: columns 'TECHNICIANID,TITLE' with values 'ann,report' leave only
                    // TECHNICIANID -> 'ann' when TITLE has no alias entry.
                    subQueryMap.put(columnNames[i], colValue);
                }
            }

            if (!subQueryMap.isEmpty()) {
                try {
                    // If the rewrite throws, setCriteria is skipped and the query keeps its
                    // original criteria.
                    Criteria crit = processSelectQueryCriteria(query.getCriteria(), subQueryMap, alisesMap);
                    query.setCriteria(crit);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the criteria tree recursively. A node with an operator is compound: both of its sides
     * are rewritten and then recombined, with or when the operator is 'or' in any case and with
     * and otherwise. A node without an operator is a leaf. A null side leaves the other side
     * standing alone.
     */
    private Criteria processSelectQueryCriteria(Criteria crit, HashMap subQueryMap, HashMap alisesMap) throws Exception
    {
        if(crit != null && crit.getOperator() != null)
        {
            Criteria right_criteria = crit.getRightCriteria();
            Criteria left_criteria  = crit.getLeftCriteria();
            String oper = crit.getOperator().trim();
            if(right_criteria.getOperator() != null){
                right_criteria = processSelectQueryCriteria(right_criteria, subQueryMap, alisesMap);
            }
            else if(right_criteria != null){
                right_criteria = appendSubQueryForCriteria(right_criteria, subQueryMap, alisesMap);
            }

            if(left_criteria.getOperator() != null){
                left_criteria = processSelectQueryCriteria(left_criteria, subQueryMap, alisesMap);
            }
            else if(left_criteria != null){
                left_criteria = appendSubQueryForCriteria(left_criteria, subQueryMap, alisesMap);
            }
            if(left_criteria == null && right_criteria == null){
                crit = null;
            }
            else if(left_criteria == null){
                crit = right_criteria;
            }
            else if(right_criteria == null){
                crit = left_criteria;
            }
            else{
                if(oper.equalsIgnoreCase("or")){
                    crit = left_criteria.or(right_criteria);
                }
                else{
                    crit = left_criteria.and(right_criteria);
                }
            }
        }
        else if(crit != null){
            crit = appendSubQueryForCriteria(crit, subQueryMap, alisesMap);
        }
        return crit;
    }

    /**
     * Replaces only a leaf whose alias was searched and whose value text equals the searched
     * value. Example: TECHNICIANID = 'ann' becomes ChargesTable.TECHNICIANID IN (SELECT USER_ID
     * FROM AaaUser WHERE FIRST_NAME LIKE *ann*). Other leaves are returned unchanged.
     */
    private Criteria appendSubQueryForCriteria(Criteria crit, HashMap subQueryMap, HashMap alisesMap) throws Exception
    {
        String name = crit.getColumn().getColumnAlias();
        String value = null;
        if(crit.getValue() != null){
             value = crit.getValue().toString();
        }
        logger.log(Level.FINE, "Criteria Column name--->" + name+"<--value-->"+value);
        if(subQueryMap.get(name) != null && value.equals(subQueryMap.get(name)))
        {
            String[] baseDetails = (String[]) alisesMap.get(name);
            String[] childDetails = (String[]) adminColumnMap.get(baseDetails[2]);
            SelectQuery subSQL = new SelectQueryImpl(Table.getTable(childDetails[0]));
            subSQL.addSelectColumn(Column.getColumn(childDetails[0], childDetails[1]));
            subSQL.setCriteria(new Criteria(Column.getColumn(childDetails[0], childDetails[2]), "*" + value + "*", QueryConstants.LIKE, false));

            DerivedColumn column = new DerivedColumn(childDetails[1], subSQL);
            try {
                crit = new Criteria(Column.getColumn(baseDetails[0], baseDetails[1]), column, QueryConstants.IN);
            } catch (Exception e) {
                e.printStackTrace();
            }
            logger.log(Level.INFO, "Replaced Criteria---->" + crit);
        }
        return crit;
    }
}
