/*
 * Builds the select query behind the incident template list view by taking the request template
 * query from the admin query utility, logging its rendered SQL, and returning that query to the
 * inherited table retriever.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentTemplateListViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(IncidentTemplateListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        viewCtx.getModel().getViewConfiguration();
        final SelectQuery query = HdAdminSelectQueryUtil.getInstance().getRequestTemplateSelectQuery();
        // The SQL string is built before the log call runs, so each call pays for rendering it
        // even when INFO logging is off.
        IncidentTemplateListViewController.logger.log(Level.INFO, "Select Query in IncidentTemplateListViewController :{0}", RelationalAPI.getInstance().getSelectSQL(query));
        return query;
    }
}
