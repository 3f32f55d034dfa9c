/*
 * Masks a user's answers to flagged resource questions across the service requests they raised or
 * were named on-behalf-of in. It masks the same questions in the "UPDATE RESOURCES" history diffs
 * of those requests, then logs a "RESOURCES PII DELETED" history entry per request. The steps run
 * in that order: collect flagged questions, find request resource mappings, update answers,
 * rewrite history diffs, then add audit rows. Missing input or nothing flagged returns true, and
 * any exception returns false.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogResourcePIIHandler implements DefaultPIIHandler {

	private static Logger logger = Logger.getLogger(ServiceCatalogResourcePIIHandler.class.getName());

	private static PIIUtil piiUtil = PIIUtil.getInstance();

	@Override
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "ServiceCatalogResourcePIIHandler.handlePIIDeletion invoked.");

		// A null field map counts as nothing to delete, so it succeeds rather than fails.
		if (piiFields == null) {
			logger.log(Level.INFO, "Resource Question handler: No PII fields available for processing.");
			return true;
		}
		try {
			// getJSONObject and getJSONArray throw when the key is absent, which lands in the
			// catch and returns false.
			JSONObject resourceQues = piiFields.getJSONObject("RESOURCE QUESTIONS");

			JSONArray questionPIIFields = resourceQues.getJSONArray("ResourcesQAMapping");

			ArrayList questionIds = new ArrayList();
			Set questions = new HashSet();
			for (int i = 0; i < questionPIIFields.length(); i++) {

				JSONObject questionPIIField = questionPIIFields.getJSONObject(i);
				// TO_DELETE must be present on every entry, or getBoolean throws and the whole
				// deletion fails.
				if (questionPIIField.getBoolean("TO_DELETE")) {
					questionIds.add(questionPIIField.getLong("ID"));
					// FIELD_NAME values are kept for matching history diff COLUMNNAME values
					// later, while IDs drive the answer update.
					questions.add(questionPIIField.getString("FIELD_NAME"));
				}
			}

			// With no flagged questions, no query or update runs at all.
			if (questionIds.isEmpty()) {
				return true;
			}
			ArrayList woIds = new ArrayList();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));

			Join woResource = new Join("WorkOrder", "WO_Resources", new String[] { "WORKORDERID" },
					new String[] { "WOID" }, Join.INNER_JOIN);
			sql.addJoin(woResource);

			// The user matches as requester only when the request has no on-behalf-of user; a
			// request raised on someone's behalf matches through OBOID instead.
			Criteria requeserCri = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
					QueryConstants.EQUAL);
			requeserCri = requeserCri
					.and(new Criteria(Column.getColumn("WorkOrder", "OBOID"), null, QueryConstants.EQUAL));

			Criteria oboUserCri = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, QueryConstants.EQUAL);
			sql.setCriteria(oboUserCri.or(requeserCri));

			sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

			DataObject dObject = ResourcesUtil.getInstance().get(sql);

			if (dObject.containsTable("WO_Resources")) {
				int i = 0;
				// The array is sized to the row count and filled by the iterator, one UID per
				// WO_Resources row.
				Long[] resourceMappingId = new Long[dObject.size("WO_Resources")];

				Iterator it = dObject.getRows("WO_Resources");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					resourceMappingId[i++] = ((Long) row.get("UID"));
					Long woId = (Long) row.get("WOID");
					// A request with several resource mappings appears once, so it gets one
					// history entry below.
					if (!woIds.contains(woId)) {
						woIds.add(woId);
					}
				}

				String replacePIIString = PIIUtil.getInstance().getPIIValueReplacement();

				UpdateQuery updateQuery = new UpdateQueryImpl("ResourcesQAMapping");

				// Only answers that are both for a flagged question and on one of this user's
				// resource mappings are overwritten.
				Criteria criteria = new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),
						questionIds.toArray(), QueryConstants.IN);

				criteria = criteria.and(new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),
						(Object[]) resourceMappingId, QueryConstants.IN));
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("ANSWER", replacePIIString);
				// A failure after this point still returns false, although the answer update has
				// already been issued.
				ResourcesUtil.getInstance().update(updateQuery);

				SelectQueryImpl historySql = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));

				Join historyJoin = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[] { "HISTORYID" },
						new String[] { "HISTORYID" }, Join.INNER_JOIN);
				historySql.addJoin(historyJoin);

				Criteria historyCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"),
						woIds.toArray(), QueryConstants.IN);

				historyCri = historyCri.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"),
						"UPDATE RESOURCES", QueryConstants.EQUAL));
				historySql.setCriteria(historyCri);

				historySql.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
				historySql.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));

				DataObject historyObject = ResourcesUtil.getInstance().get(historySql);

				// Diffs are read from the fetched object, changed in place, and written back as a
				// whole.
				if (historyObject.containsTable("WorkOrderHistoryDiff")) {
					boolean needToUpdate = false;
					Iterator historyIter = historyObject.getRows("WorkOrderHistoryDiff");
					while (historyIter.hasNext()) {
						Row diffRow = (Row) historyIter.next();
						String question = (String) diffRow.get("COLUMNNAME");
						if (questions.contains(question) == true) {
							String val = (String) diffRow.get("CURRENT_VALUE");
							// Empty values and the literal text "null" are left untouched, so only
							// real answers are replaced.
							if ((val != null) && (!val.trim().equals("")) && (!val.trim().equals("null"))) {
								diffRow.set("CURRENT_VALUE", replacePIIString);
								needToUpdate = true;
							}
							val = (String) diffRow.get("PREV_VALUE");
							if ((val != null) && (!val.trim().equals("")) && (!val.trim().equals("null"))) {
								diffRow.set("PREV_VALUE", replacePIIString);
								needToUpdate = true;
							}
						}
					}
					// The write-back runs only if at least one diff value changed.
					if (needToUpdate) {
						ResourcesUtil.getInstance().update(historyObject);
					}
				}
				// A new data object keeps the audit rows apart from the history rows just updated.
				historyObject = ResourcesUtil.getInstance().constructDataObject();

				for (int index = 0; index < woIds.size(); index++) {
					Row row = new Row("WorkOrderHistory");
					row.set("WORKORDERID", woIds.get(index));
					row.set("OPERATION", "RESOURCES PII DELETED");
					// The entry is attributed to the system user and stamped with the current time
					// in milliseconds.
					row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
					row.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
					historyObject.addRow(row);
				}
				ResourcesUtil.getInstance().add(historyObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
