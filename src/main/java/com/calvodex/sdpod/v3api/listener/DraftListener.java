/*
 * Validates draft input and maintains the request's HASDRAFT flag. Before an add, the "to" and
 * "cc" values must be JSON arrays when present, or the add fails. After an add the flag is set
 * true. After a delete it is cleared only when no Drafts_Notification rows remain for the request,
 * so deleting one of several drafts leaves it set.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;

public class DraftListener implements EntityListener {

	public DraftListener() {
		super();
	}

	public void beforeDBEvent(EntityEvent event) throws Exception {

		if(event.getType()== EventType.ADD) {
			EntityBeanObject eob = event.new_beanobj;
			
			if(eob.has("to")) {
				Object val = eob.get("to");
				// A plain string such as a single address fails here, because only a JSONArray
				// passes.
				checkForJSONArray(val, "to");
			}
			
			if(eob.has("cc")) {
				Object val = eob.get("cc");
				checkForJSONArray(val, "cc");
			}
		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		Long requestID = event.request.navigationInfo.getParentId();
		if (event.getType() == EventType.ADD) {
			updateWorkOrder_MappedFields(event, requestID, true);
		} else if (event.getType() == EventType.DELETE) {
			updateWorkOrder_MappedFields(event, requestID, false);
		}

	}

	/**
	 * hasDraft is true after an add and false after a delete, and it is passed through as the
	 * value written to HASDRAFT.
	 */
	private void updateWorkOrder_MappedFields(EntityEvent event, Long requestID, boolean hasDraft) throws Exception {
		if (hasDraft) {
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", hasDraft, requestID);
		} else {
			// Clear the flag only when no drafts remain for the request
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
			sql.addSelectColumn(Column.getColumn(null,"*"));
			Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), requestID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			// A DataObject without the table means the query matched no rows. For example, if a
			// request had two drafts and one is deleted, one row still matches, so the flag stays
			// true.
			if(!dataObject.containsTable("Drafts_Notification")) {
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", hasDraft, requestID);
			}
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * A null value also fails, because instanceof is false for null. The SDPAPIException carries
	 * code 4001 and the offending key.
	 */
	private void checkForJSONArray(Object value, String key) throws Exception{
		if(!(value instanceof JSONArray)) {
			throw new SDPAPIException(4001, key);
		}
	}


}
