/*
 * Supplies the query for the user group definition list. It takes the query built for the view's
 * configured custom view unchanged, adding no criteria, columns or sort of its own.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.action.SLADefListViewController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserGroupsDefListViewController extends SDTableRetrieverAction {
       private static Logger logger = Logger.getLogger(UserGroupsDefListViewController.class.getName());
      
    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE," in UserGroupsDefListViewController ");
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // The CVNAME of the table view configuration names the custom view that getSelectQuery
        // builds the query from, together with the view context.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");                   
                
        SelectQuery query = getSelectQuery(customViewId,viewCtx);
        logger.log(Level.FINE, "Query is " + query);
        return query;
    }
    /**
     * The page title is the product name rather than a label specific to this view.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }       
  }
