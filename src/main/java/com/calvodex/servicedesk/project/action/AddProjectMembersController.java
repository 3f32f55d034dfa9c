/*
 * Builds the list-view query that offers users who are not yet members of the project named by the
 * projectid request parameter. A subquery collects the USERIDs already in ProjectMembers for that
 * project, and the user query excludes them with NOT IN. Left joins then add each user's project
 * role ID and role name, the name labelled DefaultProjectRole. fetchAndCacheSelectQuery passes the
 * built query through RelationalAPI's getModifiedQuery and returns that result.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class AddProjectMembersController extends SDTableRetrieverAction {

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery query = getAddProjectMembersSQL(viewCtx);
        query = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        return query;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
    
    public SelectQuery getAddProjectMembersSQL(ViewContext viewCtx) throws Exception {
        // The parameter is used as the raw request string in an EQUAL criteria on PROJECTID.
        Object projectid = viewCtx.getRequest().getParameter("projectid");
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("ProjectMembers"));
        subSQL.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
        subSQL.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectid, QueryConstants.EQUAL));
        DerivedColumn dc = new DerivedColumn("USERID", subSQL);
        // Users who are not yet members of the project
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),dc, QueryConstants.NOT_IN);   
        SelectQuery sql = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(crit,(SelectQuery) null);
        // Limits the result to ten rows.
        Range range = new Range(1, 10);
        sql.setRange(range);
        // Both joins are LEFT joins, so a user with no SDUserProjectRoles row is still listed,
        // with null role columns.
        sql.addJoin(new Join("AaaUser","SDUserProjectRoles",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("SDUserProjectRoles","ProjectRoles",new String[]{"PROJECTROLEID"},new String[]{"ROLEID"},Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME","DefaultProjectRole"));
        return sql;
    }
}
