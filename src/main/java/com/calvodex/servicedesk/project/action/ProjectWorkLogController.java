/*
 * Lists time spent per technician on one project or milestone. It sums ChargesTable.TIMESPENT
 * grouped by TECHNICIANID and reaches the entity through left joins to TaskToCharge and
 * TaskToProjects. All rows are hidden when the user lacks view permission. Sorting and criteria go
 * through SearchSortController with an alias map set up in fetchAndCacheSelectQuery. setSortColumn
 * then widens the group-by to cover any plain columns that sorting added.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectWorkLogController extends SDTableRetrieverAction{
    
    private HashMap alisesMap = null;

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        initAliasMap();
        SelectQuery query = getProjectWorkLogSelectQuery(viewCtx);
        return query;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception{
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
        // Every non-aggregate select column other than the technician must be grouped as well
        List grpList = query.getGroupByClause().getGroupByColumns();
        List list =  query.getSelectColumns();
        // A function code of 0 marks a plain column. TECHNICIANID is skipped because the base
        // query already groups by it.
        for(int i=0; i<list.size();i++){
            Column col = (Column)list.get(i);
            if(col.getFunction() == 0 && !col.getColumnName().equals("TECHNICIANID")){
                grpList.add(col);
            }
        }
        query.setGroupByClause(new GroupByClause(grpList));
    }

    @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx) {
        super.setCriteria(query,viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }
    
    private void initAliasMap() throws Exception{
        alisesMap = new HashMap();
        alisesMap.put("TECHNICIANID", new String[]{"ChargesTable", "TECHNICIANID", "UserName"});
    }

    public SelectQuery getProjectWorkLogSelectQuery(ViewContext viewCtx) throws Exception{
        // entityid is required; a missing or non-numeric value throws. An entity of "milestone"
        // filters on MILESTONEID, and any other value filters on PROJECTID.
        Long entityid = new Long(viewCtx.getRequest().getParameter("entityid"));
        String entity = viewCtx.getRequest().getParameter("entity");
        String entityColumn = "PROJECTID";
        if("milestone".equals(entity)){
            entityColumn = "MILESTONEID";
        }
         SelectQuery sql = new SelectQueryImpl(new Table("ChargesTable"));

         Column col = new Column("ChargesTable", "TIMESPENT");
         col = col.summation();
         // The alias TimeSpent is the property name that ProjectWorkLogTransformer matches to
         // format cells and compute the total.
         col.setColumnAlias("TimeSpent");

         ArrayList list1 = new ArrayList();
         list1.add(col);
         col = Column.getColumn("ChargesTable", "TECHNICIANID");
         list1.add(col);

         sql.addSelectColumns(list1);
         SelectQuery sq1 = new SelectQueryImpl(new Table("TaskToProjects"));
         // Charges reach the project or milestone only through TaskToCharge and TaskToProjects, so
         // the entity criteria apply to the joined TaskToProjects columns.
         sql.addJoin(new Join("ChargesTable", "TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"}, Join.LEFT_JOIN));
         sql.addJoin(new Join("TaskToCharge", "TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"}, Join.LEFT_JOIN));
         sql.setCriteria(new Criteria(Column.getColumn("TaskToProjects",entityColumn), entityid, QueryConstants.EQUAL));
         ArrayList list = new ArrayList();
         list.add(Column.getColumn("ChargesTable", "TECHNICIANID"));
         sql.setGroupByClause(new GroupByClause(list));
         sql.addSortColumn(new SortColumn("ChargesTable","TECHNICIANID", true));
         // Project view permission is checked first; for a milestone the milestone form's view
         // flag overrides it.
         boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityid, null, null);
         if("milestone".equals(entity)){
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(entityid);
            isPermitted = form.getHasMilestoneViewPermission();
         }
         if(!isPermitted){
             // Replaces the whole entity criteria with CHARGEID = -1, which matches no charge.
             sql.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), new Long(-1), QueryConstants.EQUAL));
         }
         return sql;
    }
}
