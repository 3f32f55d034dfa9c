/*
 * Resets the survey status of work orders whose survey responses are deleted. Before the delete,
 * the work order ids mapped to the deleted response ids are read, while the mapping rows still
 * exist. The ids are kept on the request as the transient value "workorderIds". After the delete,
 * SURVEYSTATUS is set to 0 on those work orders in one update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SurveyResponseListener implements EntityListener {
	private Logger logger = Logger.getLogger(SurveyResponseListener.class.getName());
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside beforeDBEvent");
		EventType type = event.getType();
		// On every delete the list is stored, even when empty, so the after-step always finds a
		// value; the after-step skips an empty list.
		List<Long> workorderList = new ArrayList<>();
		if (type.equals(EventType.DELETE)) {
			Long[] responseIds = event.request.inputData.getEntityIDs();
			// With no response ids in the input, no mapping query runs.
			if (responseIds.length>0) {
				Criteria criteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), responseIds, QueryConstants.IN);
				DataObject dataObject = ResourcesUtil.getInstance().get("SurveyResponseRequestMapping", criteria);
				if (dataObject != null && !dataObject.isEmpty()) {
					Iterator iter = dataObject.getRows("SurveyResponseRequestMapping");
					while(iter.hasNext()) {
						Row surveyMappingRow = (Row)iter.next();
						workorderList.add(surveyMappingRow.getLong("WORKORDERID"));
					}
				}
			}
			// The transient value carries the ids from the before-step to the after-step of the
			// same request.
			event.request.setTransientValue("workorderIds", workorderList);
		}

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside beforeDBEvent calling updateSurveyStatusForRequest()");
		updateSurveyStatusForRequest(event);
	}

	private void updateSurveyStatusForRequest(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// Non-delete events and requests without the transient value are ignored.
		if (type.equals(EventType.DELETE) && event.request.getTransientValue("workorderIds")!=null) {
			List<Long> workorderList = (List<Long>) event.request.getTransientValue("workorderIds");
			if (workorderList.size()>0) {
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
				// One IN query resets every collected work order in a single update.
				updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderList.toArray(), QueryConstants.IN));
				updateQuery.setUpdateColumn("SURVEYSTATUS", 0);
				ResourcesUtil.getInstance().update(updateQuery);
			}
		}
	}

}
