/*
 * Supplies the project-status list view. It takes the base status query from ProjectConfigUtil and
 * sorts it by status name ascending. It refuses the query with an auth-error exception when the
 * user may not view project configurations. Otherwise it passes the query through RelationalAPI's
 * query modification before returning it.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

public class ProjectStatusViewController extends SDTableRetrieverAction {

    public ProjectStatusViewController() {
        super();
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        // Starts from the shared status query so this view selects what ProjectConfigUtil defines;
        // overriding getProjectStatusSelectQuery changes the base used here.
        SelectQueryImpl query = getProjectStatusSelectQuery();
        query.addSortColumn(new SortColumn(Column.getColumn("ProjectStatus", "STATUSNAME"), true));

        if (!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
            query.setCriteria(new Criteria(Column.getColumn("ProjectStatus", "STATUSID"), new Long(-1L), QueryConstants.EQUAL));
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }

        // Only permitted users reach this step. The result is cast back to SelectQueryImpl, so
        // getModifiedQuery must return that implementation or a ClassCastException is raised.
        query = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(query);
        return query;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    /**
     * Returns the unsorted base query; sorting and the permission check are added only by
     * fetchAndCacheSelectQuery.
     */
    public SelectQueryImpl getProjectStatusSelectQuery() throws Exception{
        return ProjectConfigUtil.getInstance().getProjectStatusSQL();
    }
}
