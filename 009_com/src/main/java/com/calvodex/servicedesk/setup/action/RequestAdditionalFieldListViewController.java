/*
 * Builds the query behind a list of additional fields, limited to the data tables of the module
 * named by the udfModule request parameter. fetchAndCacheSelectQuery takes the base query for the
 * view's configured custom view, sets a criteria on ColumnAliases.TABLENAME built from
 * getTableNamesBasedOnModule, and sets a range on it. For the Service module the table name comes
 * from a service id, which is remembered in the session so later requests without an entityId
 * reuse it.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.additionalfields.ServiceAdditionalFieldHandler;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class RequestAdditionalFieldListViewController extends  SDTableRetrieverAction{
	public   SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		HttpServletRequest request = viewCtx.getRequest();
		DataObject tableViewDO=viewCtx.getModel().getViewConfiguration();
		Object customViewId=tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		SelectQuery  query= getSelectQuery(customViewId,viewCtx);
		ArrayList tableNames = new ArrayList();
		tableNames = getTableNamesBasedOnModule(request);
		// match any of the module's table names
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableNames.toArray(), 8);
		query.setCriteria(crit);
		// The new range replaces any range the base query carried.
		query.setRange(new Range(0, -1));
		return query;
	}
	public ArrayList getTableNamesBasedOnModule(HttpServletRequest request){
		ArrayList<String> tableList = new ArrayList<String>();
		try{
			// A missing udfModule makes module.equals throw, and a non-numeric service id makes
			// new Long throw; the catch prints the trace and returns whatever was added so far,
			// possibly an empty list.
			String module = request.getParameter("udfModule");
			String entityId = request.getParameter("entityId");
			// The Incident and Service checks are case-sensitive, while project matches in any
			// case; any other module yields an empty list.
			if(module.equals("Incident")){
				tableList.add("WorkOrder_Fields");
				tableList.add("WorkOrder_Multi_Fields");
			}else if(module.equals("Service")){
				// Fallback order: the request's entityId, then the session value, then "0"; e.g.
				// with neither present, "0" is stored and the table for service id 0 is used.
				if(entityId == null || entityId.isEmpty()){
					entityId = (String) request.getSession().getAttribute("ServiceCategoryFilterId");
					if(entityId == null || entityId.isEmpty()){
						entityId = "0";
					}
				}
				request.getSession().setAttribute("ServiceCategoryFilterId", entityId);
				tableList.add(getServiceTableName(entityId));
			}else if("project".equalsIgnoreCase(module)){
				tableList.add("Project_Fields");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tableList;
	}

	public String getServiceTableName(String serviceIdStr){
		Long serviceId = new Long(serviceIdStr);
		ServiceAdditionalFieldHandler serviceObj = new ServiceAdditionalFieldHandler(serviceId);
		return serviceObj.getServiceTableNameForUDF();
	}
}
