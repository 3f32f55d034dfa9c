/*
 * Limits the reminder list view to the logged-in user's tasks. fetchAndCacheSelectQuery takes the
 * query configured under the view's CVNAME and adds a TaskTable.USERID match to its criteria.
 * getTitle returns the product name as the page title.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ReminderController extends SDTableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(ReminderController.class.getName());
		@Override
		public  SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
		{
		     DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();	     
		     Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		     SelectQuery query = getSelectQuery(customViewId, viewCtx);
		     Long userId = HdServiceDeskUtil.getInstance().getUserId();
		     Criteria existingCrit=query.getCriteria();
			 Criteria newCriteria=new Criteria(Column.getColumn("TaskTable", "USERID"),userId,QueryConstants.EQUAL); 
			 // A query with no criteria yet gets the user filter alone. Otherwise the filter is
			 // AND-ed on, so the configured conditions still apply.
			 if(existingCrit == null)
			 {
			   	existingCrit = newCriteria;
			 }				   
			 else
			 {
				 existingCrit = existingCrit.and(newCriteria);
	     	 }
			 query.setCriteria(existingCrit);     
		    return query;
		  }
		  public String getTitle(ViewContext vc)
		  {
		      return SDDataManager.getInstance().getProductName();
		  }
	
}
