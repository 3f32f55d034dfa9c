/*
 * Rewrites a view's select query so that columns holding a lookup ID can be sorted and searched by
 * the lookup's display text. adminColumnMap, filled once in getInstance, maps a lookup key to
 * {lookup table, ID column, display column}. The caller's alias map links a column alias to {base
 * table, base ID column, lookup key}. setSortColumn joins the lookup table under a "Sort_" alias
 * and sorts on its display column. setCriteria swaps matching search criteria for a match against
 * a subquery of lookup IDs whose display text contains the searched value.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchSortController {
	
        /**
         * Static and filled only inside getInstance, so the instance methods depend on getInstance
         * having run first.
         */
        private static HashMap adminColumnMap = null;
        private Logger logger = Logger.getLogger(SearchSortController.class.getName());
        private static SearchSortController searchSortController = null;
        
        /*Singleton Design*/
        public static synchronized SearchSortController getInstance() {
                // Creating the instance and filling the map happen together under the class lock,
                // so the map is built only once.
                if (searchSortController == null) {
                		searchSortController = new SearchSortController();
                        adminColumnMap = new HashMap<String, String[]>();
                        adminColumnMap.put("UserName", new String[] {"AaaUser", "USER_ID", "FIRST_NAME"});
                        adminColumnMap.put("PriorityName", new String[] {"PriorityDefinition", "PRIORITYID", "PRIORITYNAME"});
                        adminColumnMap.put("StatusName", new String[] {"StatusDefinition", "STATUSID", "STATUSNAME"});
                        adminColumnMap.put("ProjectStatusName", new String[] {"ProjectStatus", "STATUSID", "STATUSNAME"});
                        adminColumnMap.put("GroupName", new String[] {"QueueDefinition", "QUEUEID", "QUEUENAME"});
                        adminColumnMap.put("TaskType", new String[] {"TaskTypeDefinition", "TASKTYPEID", "TASKTYPENAME"});
                        adminColumnMap.put("ProjectType", new String[] {"ProjectTypeDefinition", "PROJECTTYPEID", "PROJECTTYPENAME"});
                        /*For Project Tables*/
                        adminColumnMap.put("ProjectRole", new String[] {"ProjectRoles", "ROLEID", "ROLENAME"});
                        adminColumnMap.put("MilestoneTitle", new String[] {"MileStoneDetails", "MILESTONEID", "TITLE"});
                        adminColumnMap.put("SiteName", new String[] {"SDOrganization", "ORG_ID", "NAME"});
                }
                return searchSortController;
        }
		
        /**
         * Handles each sort column whose alias appears in alisesMap. For example, an entry
         * {"X","OWNERID","UserName"} joins X.OWNERID to AaaUser.USER_ID under alias Sort_AaaUser
         * and sorts on Sort_AaaUser.FIRST_NAME in the original direction. viewCtx is not used.
         */
        public void setSortColumn(SelectQuery query, ViewContext viewCtx, HashMap alisesMap) {
        	   		
                List sortCol = query.getSortColumns();
                SortColumn scolumn;
                SortColumn newSortCol = null;
                String[] baseDetails = null, childDetails = null;
                logger.log(Level.FINE, "query before setting sortcolumn ---->"+ query);

                for (int i = 0; i < sortCol.size(); i++) {
						scolumn = (SortColumn) sortCol.get(i);
                        String columnAlises = scolumn.getColumnAlias();
                        String columnName = scolumn.getColumnName();
                        String tableAlise = scolumn.getTableAlias();
                        Boolean isAsending = scolumn.isAscending();
                        logger.log(Level.INFO, "columnAlises---->"+ columnAlises);

                        if (alisesMap.get(columnAlises) != null) {
                                // Sort on the display column of the joined lookup table
                                baseDetails = (String[])alisesMap.get(columnAlises);
                            	// The third base entry is the key into adminColumnMap.
                            	childDetails = (String[])adminColumnMap.get(baseDetails[2]);

                                query.addJoin(new Join(baseDetails[0], childDetails[0], new String[] {baseDetails[1]}, 
                                        new String[] {childDetails[1]}, baseDetails[0], "Sort_"+childDetails[0], 1));

                                newSortCol = new SortColumn("Sort_"+childDetails[0], childDetails[2], isAsending.booleanValue());
                                // The lookup ID is selected under the alias plus "_IDValue", and
                                // the display text under the original alias, so the column still
                                // shows text.
                                query.addSelectColumn(Column.getColumn("Sort_"+childDetails[0], childDetails[1], columnAlises+"_IDValue"));
                                query.addSelectColumn(Column.getColumn("Sort_"+childDetails[0], childDetails[2],columnAlises));
                                // The index is read before removal and the new sort column is
                                // inserted at that index, so the sort precedence of every column
                                // is kept.
                                int pos = query.getSortColumns().indexOf(scolumn);
                                query.removeSortColumn(scolumn);
                                query.addSortColumn(newSortCol, pos);
                        }
                }
                logger.log(Level.FINE, "query after setting sortcolumn ---->"+ query);
        }
        
        
        /**
         * Reads the searched columns and values from the view state and rewrites only criteria
         * already in the query; it adds no criterion of its own.
         */
        public void setCriteria(SelectQuery query, ViewContext viewCtx, HashMap alisesMap) {
                HashMap subQueryMap = new HashMap();
                String searchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN");
                String searchValues = (String)viewCtx.getStateParameter("SEARCH_VALUE");
                logger.log(Level.INFO, "searchColumns--->"+ searchColumns +"searchValues---->"+ searchValues );
        		
                if (searchColumns != null) {
                        String[] columnNames = searchColumns.split(",");
                        // The -1 limit keeps trailing empty values, so "x#$#" splits into "x" and
                        // an empty string. A column past the last value gets null.
                        String[] columnValues = searchValues != null ? searchValues.split("#\\$#", -1) : new String[0];
                        Criteria crit = null;
                        int colSize = columnNames.length;
                        for (int i = 0; i < colSize; i++) {
                                // Only aliases known to alisesMap are recorded; with columns "A,B"
                                // and values "x#$#y", A maps to x and B to y.
                                if (alisesMap.get(columnNames[i]) != null) {
                                        subQueryMap.put(columnNames[i], i < columnValues.length ? columnValues[i] : null);
                                }
                        }

                        if (!subQueryMap.isEmpty()) {
                                // Any failure is printed and the query keeps its criteria
                                // unchanged, because setCriteria is then not reached.
                                try {
                                        crit = processSelectQueryCriteria(query.getCriteria(), subQueryMap, alisesMap);
                                        query.setCriteria(crit);
                                }catch(Exception e){
                                        e.printStackTrace();
                                }
                        } 
                }
        }
        
        /**
         * Walks the criteria tree. A node with an operator is a compound whose two sides are
         * processed recursively; any other node is a leaf passed to appendSubQueryForCriteria. A
         * side that comes back null is dropped and the other side is returned alone, and two nulls
         * give null.
         */
        private Criteria processSelectQueryCriteria(Criteria crit, HashMap subQueryMap, HashMap alisesMap) throws Exception {
                if (crit != null && crit.getOperator() != null) {
                        Criteria right_criteria = crit.getRightCriteria();
                        Criteria left_criteria = crit.getLeftCriteria();
                        String oper = crit.getOperator().trim();

                        if (right_criteria.getOperator() != null) {
                                right_criteria = processSelectQueryCriteria(right_criteria, subQueryMap, alisesMap);
                        }
                        else if (right_criteria != null){
                                right_criteria = appendSubQueryForCriteria(right_criteria, subQueryMap, alisesMap);
                        }

                        if (left_criteria.getOperator() != null) {
                                left_criteria = processSelectQueryCriteria(left_criteria, subQueryMap, alisesMap);
                        }
                        else if (left_criteria != null){
                                left_criteria = appendSubQueryForCriteria(left_criteria, subQueryMap, alisesMap);
                        }
                        if (left_criteria == null && right_criteria == null) { 
                                crit = null;
                        }
                        else if (left_criteria == null) {
                                crit = right_criteria;
                        }
                        else if (right_criteria == null) {
                                crit = left_criteria;
                        }
                        else if (oper.equalsIgnoreCase("or")) {
                                crit = left_criteria.or(right_criteria);
                        }
                        else {
                                crit = left_criteria.and(right_criteria);
                        }
                }
                else if (crit != null) {
                    crit = appendSubQueryForCriteria(crit, subQueryMap, alisesMap);
                }
                return crit;
        }
        
        /**
         * Replaces a leaf only when its column alias was searched and the string form of its value
         * equals the searched value exactly; otherwise the leaf is returned as given.
         */
        private Criteria appendSubQueryForCriteria(Criteria crit, HashMap subQueryMap, HashMap alisesMap) throws Exception {
                String name = crit.getColumn().getColumnAlias();
                String value = null;
                if(crit.getValue() != null){
                	value = crit.getValue().toString();
                }

                logger.log(Level.FINE, "Criteria Column name--->"+ name +"<--value-->"+ value);
               
                if ((subQueryMap.get(name) != null) && value != null && (value.equals(subQueryMap.get(name)))) {
                		String[] baseDetails = (String[])alisesMap.get(name);
                		String[] childDetails = (String[])adminColumnMap.get(baseDetails[2]);                         
                        // Builds a subquery on the lookup table that selects its ID column where
                        // the display column matches the value wrapped in * on both sides, so
                        // "net" becomes "*net*".
                        SelectQuery subSQL = new SelectQueryImpl(Table.getTable(childDetails[0]));
                        subSQL.addSelectColumn(Column.getColumn(childDetails[0], childDetails[1]));
                        subSQL.setCriteria(new Criteria(Column.getColumn(childDetails[0],childDetails[2]), "*"+value+"*", 2, false));
                        DerivedColumn column = new DerivedColumn(childDetails[1], subSQL);
                        try{
                        	 // The new criterion compares the base ID column with the subquery's
                        	 // IDs; if building it throws, the trace is printed and the original
                        	 // leaf is kept.
                        	 crit = new Criteria(Column.getColumn(baseDetails[0], baseDetails[1]), column, 8);
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                        logger.log(Level.INFO, "Replaced Criteria---->" + crit);
                }               
                return crit;
        }
}
