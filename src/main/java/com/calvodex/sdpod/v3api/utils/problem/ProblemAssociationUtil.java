package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;

/**
 * The history of a problem's links to requests and changes: each side's history row with its diff
 * (the association history that ProjectAssociationUtil writes into the tables it is given), and on
 * the request the problem linked or unlinked.
 */
public class ProblemAssociationUtil extends ProjectAssociationUtil {

	private static ProblemAssociationUtil instance;

	public static synchronized ProblemAssociationUtil getInstance() {
		if (instance == null) {
			instance = new ProblemAssociationUtil();
		}
		return instance;
	}

	/**
	 * A request's history of its problem: an update whose PROBLEMID diff holds the problem linked
	 * (an operation naming "Associate"), or held it before being unlinked ("-" after it).
	 */
	public void addToWOHistory(String operation, Long requestId, Long problemId) throws Exception {
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		DataObject history = WorkOrderUtil.getInstance().addWOHistory(userId, requestId, "UPDATE");
		Long historyId = (Long) history.getFirstValue("WorkOrderHistory", "HISTORYID");
		if (operation.contains("Associate") && !operation.contains("Dissociate")) {
			WorkOrderUtil.getInstance().addWOHistoryDiff(historyId, "PROBLEMID", problemId.toString());
		} else {
			DataObject diff = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("WorkOrderHistoryDiff");
			row.set("HISTORYID", historyId);
			row.set("COLUMNNAME", "PROBLEMID");
			row.set("PREV_VALUE", problemId.toString());
			row.set("CURRENT_VALUE", "-");
			diff.addRow(row);
			ResourcesUtil.getInstance().add(diff);
		}
	}
}
