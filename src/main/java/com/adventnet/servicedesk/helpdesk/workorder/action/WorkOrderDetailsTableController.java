/*
 * Builds the query behind a single work order's details table. The work order id comes from
 * request parameters in a fixed order of precedence, falling back to a request attribute. When the
 * view is marked as opened from a list, the cached list query is tried first. Otherwise, and
 * whenever an id is known without a list context, the query is rebuilt from the "All_Requests"
 * view of the logged-in user plus an equality on that id. The result is always limited with
 * Range(cnt, 1).
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.authentication.Credential;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderDetailsTableController extends SDTableRetrieverAction {

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        Long userId = (Long) request.getSession().getAttribute("accountID");
        String woId = request.getParameter("woID");

        if (woId == null) {
            woId = request.getParameter("workOrderID");
        }

        // Precedence is mainReqID, then orgReqID, then woID, then workOrderID. Each later check
        // overwrites the earlier value.
        if (request.getParameter("orgReqID") != null) {
            woId = request.getParameter("orgReqID");
        }

        if (request.getParameter("mainReqID") != null) {
            woId = request.getParameter("mainReqID");
        }
        // The request attribute must hold a Long, or the cast throws ClassCastException.
        if (woId == null && request.getAttribute("woID") != null) {
            woId = ((Long) request.getAttribute("woID")).toString();
        }

        //getting all the required data
        SelectQuery sql = null;
        // fetchFromDB stays true only while the cached list query is the one to be returned.
        boolean fetchFromDB = true;

        Column woCol = Column.getColumn("WorkOrder", "WORKORDERID");
        if (viewCtx.getStateParameter("fromListView_2") != null) {
            // The state flag is set again so later requests of this view also look in the local
            // cache.
            sql = (SelectQuery) ServiceDeskUtil.getInstance().getFromLocalCache("WORKORDER_QUERY", request);
            viewCtx.setStateParameter("fromListView_2", "true");
        }
        // Without a cached query, a plain WorkOrder query is built. With an id it is filtered at
        // once and marked for rebuilding.
        if (sql == null) {
            sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(woCol);

            if (woId != null) {
                sql.setCriteria(new Criteria(woCol, woId, QueryConstants.EQUAL));
                fetchFromDB = false;
            }
        }

        int cnt = 1;
        if (woId != null) {
            //fetch according to the configured view instead of just a table
            //so that only the allowed criteria is fetched from the database

            if (request.getParameter("fromListView") == null || !fetchFromDB) {
                fetchFromDB = false;
                Credential cred = HdServiceDeskUtil.getInstance().getLoggedInUserCredentials();
                sql = WorkOrderUtil.getInstance().getSelectQuery("All_Requests", new Long(cred.getUserId()), new HashMap());
                Criteria woCrit = new Criteria(new Column("wo", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Criteria viewCrit = sql.getCriteria();
                // The view may carry no criteria. In that case the id equality becomes the whole
                // filter.
                sql.setCriteria(viewCrit != null ? viewCrit.and(woCrit) : woCrit);
            }
            sql.setRange(new Range(1, 0));
            if (!fetchFromDB) {
                // The state parameters _FI, _PL and _PN are set to 1 only when the query was
                // rebuilt for this single work order. They are left alone when the cached list
                // query is used.
                viewCtx.setStateParameter("_FI", cnt + "");
                viewCtx.setStateParameter("_PL", "1");
                viewCtx.setStateParameter("_PN", cnt + "");
            }
        } else {
            //clone the select query and return it
            sql = (SelectQuery) sql.clone();
        }
        // cnt is 1 here, so the returned query always uses Range(1, 1).
        sql.setRange(new Range(cnt, 1));
        return sql;
    }

    /**
     * The page title is the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
