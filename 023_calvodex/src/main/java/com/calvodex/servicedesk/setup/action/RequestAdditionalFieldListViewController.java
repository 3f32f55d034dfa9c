/*
 * Builds the list-view query for additional field definitions by limiting ColumnAliases rows to
 * the tables of the module named by the udfModule request parameter. fetchAndCacheSelectQuery
 * loads the view's configured query and adds an IN criterion over the table names from
 * getTableNamesBasedOnModule, each resolved through MDHSettings. For Service, the entity id comes
 * from the request, then a per-helpdesk session attribute, then "0", and is saved back to the
 * session. processPreRendering sends Service or project requests to an error page when that module
 * is disabled.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.additionalfields.ServiceAdditionalFieldHandler;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestAdditionalFieldListViewController extends SDTableRetrieverAction {

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();

        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // The CVNAME of the first ACTableViewConfig row picks the custom view whose query is
        // loaded.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        SelectQuery query = getSelectQuery(customViewId, viewCtx);

        ArrayList tableNames = new ArrayList();
        // An unknown module yields an empty list, so the IN criterion below gets no table names.
        tableNames = getTableNamesBasedOnModule(request);
        // 8 is the IN comparator
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames.toArray(), 8);
        query.setCriteria(crit);
        query.setRange(new Range(0, -1));                     
        return query;
    }

    public ArrayList getTableNamesBasedOnModule(HttpServletRequest request) {

        ArrayList<String> tableList = new ArrayList<String>();
        try {
            String module = request.getParameter("udfModule");
			String entityId = request.getParameter("entityId");

            // Matching differs by module: Incident, Service and sales compare case-sensitively,
            // while Product, project and worklog ignore case. Incident is the only module mapped
            // to two tables.
            if (module.equals("Incident")) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            }else if (module.equalsIgnoreCase("Product")) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("Product_Fields"));
            }
            else if (module.equals("Service")){
				// Fallback example: with no entityId parameter and "5" in the session attribute,
				// service 5 is used; with neither, "0" is used.
				if(entityId == null || entityId.isEmpty()){
					entityId = (String) request.getSession().getAttribute("ServiceCategoryFilterId_HD_"+MDHThreadLocal.getHelpdesk());
					if(entityId == null || entityId.isEmpty()){
						entityId="0";
					}
				}
				// Writing the id back lets a later request without entityId reuse the last chosen
				// service, kept apart per helpdesk.
				request.getSession().setAttribute("ServiceCategoryFilterId_HD_"+MDHThreadLocal.getHelpdesk(),entityId);

                tableList.add(MDHSettings.getInstance().getDynamicTableName(getServiceTableName(entityId)));
                
            } else if ("project".equalsIgnoreCase(module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
            } else if ("worklog".equalsIgnoreCase(module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
            } else if ("sales".equals(module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableList;
    }

    public String getServiceTableName(String serviceIdStr) {

        // The id string is parsed as a number, so the "0" fallback asks the handler for service 0.
        Long serviceId = new Long(serviceIdStr);
        ServiceAdditionalFieldHandler serviceObj = new ServiceAdditionalFieldHandler(serviceId);
        return serviceObj.getServiceTableNameForUDF();

    }
    
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {    
        String module = request.getParameter("udfModule");
         // Returning null after the redirect skips rendering; in every other case the given
         // viewUrl is returned unchanged.
         if ("Service".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            response.sendRedirect("/jsp/AuthError.jsp");
             return null;
         }
         else if ("project".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            response.sendRedirect("/jsp/AuthError.jsp");
             return null;
         }
        return viewUrl;
    }
}
