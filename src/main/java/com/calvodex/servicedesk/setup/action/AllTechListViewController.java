/*
 * Supplies the technician list view with its query by taking the shared technician select query,
 * built with a null argument, and passing it through RelationalAPI's query modification before
 * returning it.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This controller is used for return query for List-View for tech
 */
public class AllTechListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(AllTechListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE, "Fetching select query for All the Technicians.");
        SelectQuery sql = AdminSelectQueryUtil.getInstance().getTechSelectQuery(null);
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
        String selectSql = RelationalAPI.getInstance().getSelectSQL(qry);
        logger.log(Level.FINE, "Query for retrieving Technician list is {0}", qry);
        return qry;
    }

    /**
     * The view title is the product name rather than a list-specific label.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
