/*
 * Supplies the project-type list view. It builds a query over ProjectTypeDefinition that returns
 * id, name, color, description and the deleted flag, ordered by name. It refuses the query when
 * the current user may not view project configurations. The view title is the product name.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Logger;

public class ProjectTypeViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(ProjectTypeViewController.class.getName());

    public ProjectTypeViewController() {
        super();
    }

    /**
     * The table-retriever base class calls this to get the view's query. The permission check runs
     * only after the query is built, so a denied user gets an exception carrying the auth-error
     * message key and no query.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));

        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID", "PROJECTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPENAME", "PROJECTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPECOLOR", "PROJECTTYPECOLOR"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "DESCRIPTION", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "ISDELETED", "ISDELETED"));

        // The true flag gives ascending order, so types are listed alphabetically by name.
        sql.addSortColumn(new SortColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPENAME"), true));

        if (!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
            // Restricts the query to id -1 with comparison code 0, then the exception leaves the
            // method, so this query is not returned.
            sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"), new Long(-1L), 0));
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }
        return sql;
    }

    /**
     * Ignores the view context and always titles the view with the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
