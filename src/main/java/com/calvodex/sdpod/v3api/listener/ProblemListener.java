/*
 * Keeps problem-related data in step with saves of problem records. Before an add or update, it
 * sets short_description from the description using a length argument of 245. Before a delete, it
 * reads the ids of requests linked to the problem and keeps them on the current API request, under
 * a key holding the problem id, for later steps of the same request. After each save, it triggers
 * notifications, hands the event to task handling, clears related data on delete, calls the task
 * scope update when the site changes, and adjusts per-configuration-item problem counts in
 * handlePostCIs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemListener implements EntityListener {

	
	private static Logger logger = Logger.getLogger(ProblemListener.class.getName());

	public void beforeDBEvent (EntityEvent event) throws Exception {
		
		logger.log(Level.FINE,"Inside ProblemListener beforeDBEvent");

        // On delete this bean is cast but never read; only old_ro_beanobj is used there.
        final Problem problemBean = (Problem)event.new_beanobj;

		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{
			String description = problemBean.getDescription();
			// A null description leaves short_description as it was.
			if(description != null)
			{
				String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description,245);
				problemBean.setValue("short_description", short_description);
			}
		}
		else if (event.getType().equals(EventType.DELETE))
		{
			Problem tmpProbBean=(Problem)event.old_ro_beanobj;

			Long problemId =tmpProbBean.getProbelmID();
			// Selects every mapping row whose PROBLEMID is the deleted problem's id.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
			sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));
			sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
			sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));

			final DataObject dobj = DataAccessUtil.getInstance().get(sql);
			if (!dobj.isEmpty()) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				 // Stored as the list of WORKORDERID values under ASSOCIATED_INCIDENTS_PROBLEM_
				 // plus the id, e.g. ASSOCIATED_INCIDENTS_PROBLEM_12. Nothing is stored when no
				 // rows match.
				 apiRequest.setTransientValue("ASSOCIATED_INCIDENTS_PROBLEM_" + problemId, dobj.getRowsAsStream("ProblemToIncidentMapping").map(row ->row.getLong("WORKORDERID")).collect(Collectors.toList()));
			}
		}
	}

	public void afterDBEvent(EntityEvent event)  throws Exception   //NO I18N 
	{
		logger.log(Level.FINE,"Inside ProblemListener afterDBEvent");  //NO I18N 
		// Notifications and task handling run for every event type before the delete-specific
		// cleanup.
		triggerNotification(event);
		ProblemAPIUtil.getInstance().handleTaskOperations(event);

		if(event.getType().equals(EventType.DELETE))
        {
            Long problemID = ((Problem)event.old_ro_beanobj).getProbelmID();
		    ProblemAPIUtil.getInstance().deleteWOParams(problemID);
			ZRUDFHandler.getInstance().addDeleteRecord("Problems",problemID,null);
        }
		// Only an update whose diff names site gets here. A cleared site passes null as the site
		// id.
		if(EventType.UPDATE.equals(event.getType()) && event.differingValues != null && event.differingValues.containsKey("site")) {
			Long site = event.new_beanobj.isNull("site") ? null : event.new_beanobj.getEntityBeanObject("site").getId();
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(site, event.new_beanobj.getId(), "problem");
		}
		handlePostCIs(event);
	}
	
	/**
	 * Adds notify using the problem id alone, and updates also pass the changed fields. Deletes
	 * send nothing from this method.
	 */
	private void triggerNotification(EntityEvent event) throws Exception {
		Problem newProbBean=(Problem)event.new_beanobj;
		
		if(event.getType().equals(EventType.ADD))
		{
			ProblemAPIUtil.getInstance().checkAndTriggerNotification(newProbBean.getProbelmID());
		}
		if(event.getType().equals(EventType.UPDATE))
		{
			Map<String,FieldDiff> differingValues = event.differingValues;			
			ProblemAPIUtil.getInstance().checkAndTriggerNotification(newProbBean.getProbelmID(), differingValues);
		}
	}
	
	/**
	 * Counts a problem against its configuration items only while its status is pending. Counts go
	 * up when a pending problem is added or becomes pending, and down when a pending problem is
	 * deleted or stops being pending.
	 */
	private void handlePostCIs(EntityEvent event) throws Exception {
		ArrayList<Long> newCIs = new ArrayList<>();
		ArrayList<Long> deleteCIs = new ArrayList<>();
		if (event.getType().equals(EventType.DELETE) && HdServiceDeskUtil.getInstance().getIsPending(((Problem)event.old_ro_beanobj).getStatusID())) {
			((JSONArray)event.old_ro_beanobj.get("configuration_items")).forEach(ci -> deleteCIs.add(((JSONObject)ci).getLong("id")));
		}
		else if (event.getType().equals(EventType.ADD) && HdServiceDeskUtil.getInstance().getIsPending(((Problem)event.new_beanobj).getStatusID())){
			((JSONArray)event.new_beanobj.get("configuration_items")).forEach(ci -> newCIs.add(((JSONObject)ci).getLong("id")));
		}
		else if (event.getType().equals(EventType.UPDATE))  {
			ArrayList<Long> oldCIs = new ArrayList<>();
			// Updates that change neither items nor status leave both lists empty, so no count
			// changes.
			boolean isCIChanged = event.differingValues.containsKey("configuration_items");
			boolean isStatusChanged = event.differingValues.containsKey("status");
			if (isCIChanged || isStatusChanged) {
				boolean isOldPending = HdServiceDeskUtil.getInstance().getIsPending(((Problem)event.old_ro_beanobj).getStatusID());
				boolean isNewPending = HdServiceDeskUtil.getInstance().getIsPending(((Problem)event.new_beanobj).getStatusID());
				// Old items are collected when the problem leaves pending, or when the items
				// changed while it was pending.
				if (isOldPending && !isNewPending || (isCIChanged && isOldPending && event.old_ro_beanobj.has("configuration_items"))) {
					((JSONArray)event.old_ro_beanobj.get("configuration_items")).forEach(ci -> oldCIs.add(((JSONObject)ci).getLong("id")));
				}
				// New items are collected when the problem becomes pending, or when the items
				// changed while it stays pending.
				if (!isOldPending && isNewPending || (isCIChanged && isNewPending && event.new_beanobj.has("configuration_items"))) {
					((JSONArray)event.new_beanobj.get("configuration_items")).forEach(ci -> newCIs.add(((JSONObject)ci).getLong("id")));
				}
				// Items present on both sides cancel out. For example, old [1,2] and new [2,3]
				// give a decrement for 1 and an increment for 3, leaving 2 untouched. oldCI is
				// boxed, so remove drops the value rather than an index.
				for(long oldCI : oldCIs) {
					if(newCIs.contains(oldCI)) {
						newCIs.remove(oldCI);
					}
					else {
						deleteCIs.add(oldCI);
					}		
				}
			}
		}
		if (deleteCIs.size() > 0) {
			HdCMDBUtil.getInstance().decrementCount(deleteCIs.toArray(new Long[0]), "Problem");
		}
		if (newCIs.size() > 0) {
			HdCMDBUtil.getInstance().incrementCount(newCIs.toArray(new Long[0]), "Problem");
		}
	}

}
