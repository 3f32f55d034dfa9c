/*
 * Renumbers the checklists of a request template after a checklist association is deleted. The
 * template id comes from the parent entity in the navigation when there is one, and otherwise from
 * request_template.id in the input. All of that template's checklist rows are then loaded, sorted
 * by CHECKLISTORDER, renumbered from 1 and saved in one update. Adding or updating an association
 * triggers nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReqTemplateChecklistAssociationListener implements EntityListener{

	
	private static Logger logger = Logger.getLogger(ReqTemplateChecklistAssociationListener.class.getName());


	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType().equals(EventType.DELETE)) {
			logger.log(Level.INFO, "Inside ReqTemplateChecklistAssociationListener afterDBEvent");
			APIRequest apiRequest = APIContext.getAPIRequest();
			EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();

			Long templateid = null;

			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			
			if (navigationInfo != null && navigationInfo.getParentEntity() != null)
			{
				// A parent entity in the navigation means the call came through the template's own
				// path, so the parent id is the template id.
				templateid = navigationInfo.getParentId();
			}
			else
			{
				// Without a parent, the input body must carry request_template with an id, or
				// getJSONObject throws.
				JSONObject templateObj = entityJSON.getJSONObject("request_template");
				templateid = templateObj.getLong("id");
			}
			reorderChecklists(templateid);
		}
	}


	public void reorderChecklists(Long templateid) throws Exception {
		// comparator 0: equal
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist","TEMPLATEID"),templateid,QueryConstants.EQUAL);
		DataObject dob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist",crit);
		dob.sortRows("RequestTemplate_Checklist"
			,new SortColumn[]{
			new SortColumn(new Column("RequestTemplate_Checklist","CHECKLISTORDER"),true)
		});
		Iterator iter = dob.getRows("RequestTemplate_Checklist");
		// Consecutive numbering closes the gap left by the deleted row. With an ascending sort,
		// orders 1, 2 and 4 become 1, 2 and 3.
		int count = 1;
		Row row = null;
		while(iter.hasNext())
		{
			row = (Row) iter.next();
			row.set("CHECKLISTORDER",count);
			dob.updateRow(row);
			count++;
		}
		ResourcesUtil.getInstance().update(dob);
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
