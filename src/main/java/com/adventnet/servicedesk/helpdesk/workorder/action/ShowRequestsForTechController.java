/*
 * Builds the list query for one technician's pending requests whose due-by time falls on a single
 * calendar day. The request supplies techId, date, month and year. The day is turned into an
 * inclusive millisecond range in the server's default time zone. That range is ANDed onto the
 * technician's "All_Pending_User" view query.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.GregorianCalendar;
import java.util.logging.Logger;

public class ShowRequestsForTechController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(ShowRequestsForTechController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        // techId is later parsed with new Long, so a missing or non-numeric value ends in a
        // NumberFormatException.
        String techId = viewCtx.getRequest().getParameter("techId");

        //getting the required parameters
        int date = new Integer(viewCtx.getRequest().getParameter("date"));
        // new Integer throws NumberFormatException when the parameter is absent or not a number.
        int month = new Integer(viewCtx.getRequest().getParameter("month"));
        int year = new Integer(viewCtx.getRequest().getParameter("year"));

        //creating the range for the date
        GregorianCalendar cal = new GregorianCalendar();
        // GregorianCalendar months are zero-based, so month=2 means March. The default lenient
        // calendar rolls overflow forward: date 32 with month 0 becomes 1 February.
        cal.set(year, month, date, 0, 0, 0);
        // set(y, m, d, h, min, s) leaves the millisecond of the current time in place, so it is
        // cleared here. Without this the start bound would drift by up to 999 ms.
        cal.set(GregorianCalendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();
        cal.set(year, month, date, 23, 59, 59);
        cal.set(GregorianCalendar.MILLISECOND, 999);
        long endTime = cal.getTimeInMillis();
        // Both bounds are inclusive on the view's "wo" alias. This keeps requests due at
        // 00:00:00.000 and at 23:59:59.999 of that day.
        Criteria startCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"), new Long(startTime), QueryConstants.GREATER_EQUAL);
        Criteria endCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"), new Long(endTime), QueryConstants.LESS_EQUAL);
        Criteria timeCrit = startCrit.and(endCrit);

        //getting the actual select query
        SelectQuery sql = WorkOrderUtil.getInstance().getSelectQuery("All_Pending_User", new Long(techId), null);
        Criteria initialCrit = sql.getCriteria();
        // ANDing keeps the view's pending and technician filter and narrows it to the chosen day.
        sql.setCriteria(initialCrit.and(timeCrit));
        return sql;
    }


    /**
     * The page title is the product name, not anything specific to the technician.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
