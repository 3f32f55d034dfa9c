/*
 * Turns a drill-down query string into search state on the ShowTaskDetails view context and
 * forwards to the task details page. The raw query string is split on & and its entries are
 * scanned in order. A columnNames entry sets SEARCH_COLUMN unless it is exactly SITEID, and a
 * columnValues entry is URL-decoded, split on #$#, and rejoined with commas as SEARCH_VALUE.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.view.web.ViewContext;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TaskDrillDownAction extends Action {

        Logger logger = Logger.getLogger(TaskDrillDownAction.class.getName());

        @Override
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                ViewContext viewCtx = ViewContext.getViewContext("ShowTaskDetails", "ShowTaskDetails", request);
                // Entries are matched by prefix in query-string order, so the SITEID check only
                // suppresses SEARCH_VALUE when columnNames comes before columnValues.
                String[] params = request.getQueryString().split("&");
                String[] columnNames, columnValues;
                String colNames = request.getParameter("columnNames");
                boolean isSiteIdParam = false;
                for(int i=0; i<params.length; i++) {
                        if (params[i].startsWith("columnNames")) {
                                columnNames = colNames.split(",");
                                // A lone SITEID column marks the filter as site-only. Several
                                // columns, even if one of them is SITEID, set SEARCH_COLUMN to the
                                // whole comma-separated list.
                                if(columnNames.length == 1 && "SITEID".equals(columnNames[0])) {//No I18N
                                        isSiteIdParam = true;
                                } else {
                                        viewCtx.setStateParameter("SEARCH_COLUMN", request.getParameter("columnNames"));
                                }
                        }
                        if (params[i].startsWith("columnValues")) {
                                // Splitting with -1 keeps a trailing empty part, so
                                // "columnValues=" yields an empty value. Example:
                                // "columnValues=Open%23%24%23Closed" decodes to "Open#$#Closed",
                                // splits into two values, and becomes "Open,Closed".
                                String searchValues = URLDecoder.decode(params[i].split("=", -1)[1], "UTF-8");//No I18N
                                columnValues = searchValues.split("#\\$#");
                                StringBuffer colValues = new StringBuffer();
                                for(int j=0; j<columnValues.length-1; j++) {
                                        colValues.append(columnValues[j]+",");
                                }
                                colValues.append(columnValues[columnValues.length-1]);
                                if(!isSiteIdParam) {//a site-only filter is not set as a search value
                                        viewCtx.setStateParameter("SEARCH_VALUE", colValues.toString());
                                }
                        }
                }
                return new ActionForward("/TaskDetails.cc");

        }

}
