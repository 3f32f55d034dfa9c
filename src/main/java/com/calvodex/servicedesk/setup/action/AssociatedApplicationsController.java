/*
 * Builds the list query for associated applications, selecting id, name, protocol, server and port
 * from Associated_Applications, ordered by name. Depending on licensing and settings, it filters
 * out a single application row whose name is fixed in the code.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Controller to return the query for listing the associated applications.
 */
public class AssociatedApplicationsController extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(AssociatedApplicationsController.class.getName());

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // Every call builds a fresh query; nothing is reused between requests.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Associated_Applications"));
        query.addSelectColumn(Column.getColumn("Associated_Applications", "APP_ID"));
        query.addSelectColumn(Column.getColumn("Associated_Applications", "APPNAME"));
        query.addSelectColumn(Column.getColumn("Associated_Applications", "PROTOCOL"));
        query.addSelectColumn(Column.getColumn("Associated_Applications", "SERVER"));
        query.addSelectColumn(Column.getColumn("Associated_Applications", "PORT"));
        // The true flag sorts the list ascending by application name.
        SortColumn sc = new SortColumn(Column.getColumn("Associated_Applications", "APPNAME"), true);
        query.addSortColumn(sc);
        query.setRange(new Range(0, 0));
        // The entry stays visible only when both the Assets module and the settings checked by
        // isDCSettingsEnabled are enabled. If either is off, a NOT_EQUAL criteria on APPNAME drops
        // that row.
        if ((!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) || (!ServiceDeskUtil.getInstance().isDCSettingsEnabled())) {
            // Hide the DesktopCentral entry when it is not usable
            query.setCriteria(new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "DesktopCentral", QueryConstants.NOT_EQUAL));
        }
        logger.log(Level.FINE, "Query is " + query);
        return query;
    }

    /**
     * As in the other list controllers, the title is the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
