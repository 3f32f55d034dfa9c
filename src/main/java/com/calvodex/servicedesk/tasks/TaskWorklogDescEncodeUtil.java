package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The migration that TaskWorklogDescEncodeTask runs: the descriptions of the tasks' worklogs, which
 * earlier builds kept as plain text, are HTML-encoded, as a worklog's description is read as HTML
 * now. Each run encodes the worklogs of tasks after the last one done (GlobalConfig
 * TaskWorklogDescEncode / LAST_CHARGEID), a batch at a time, for up to an hour; once none is left,
 * its schedule is suspended (WorklogShortDesc waits while it is enabled).
 */
public class TaskWorklogDescEncodeUtil {

	private static final Logger LOGGER = Logger.getLogger(TaskWorklogDescEncodeUtil.class.getName());
	private static final String CATEGORY = "TaskWorklogDescEncode";
	private static final String LAST_CHARGEID = "LAST_CHARGEID";
	private static final int BATCH = 500;
	private static final long RUN_LIMIT = 3600000L;

	private static TaskWorklogDescEncodeUtil instance;

	private TaskWorklogDescEncodeUtil() {
	}

	public static synchronized TaskWorklogDescEncodeUtil getInstance() {
		if (instance == null) {
			instance = new TaskWorklogDescEncodeUtil();
		}
		return instance;
	}

	/**
	 * Encodes the task worklogs' descriptions not yet encoded; suspends the schedule once all are.
	 */
	public void clean() throws Exception {
		long start = System.currentTimeMillis();
		long last = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue(LAST_CHARGEID, CATEGORY, "0"));
		while (System.currentTimeMillis() - start < RUN_LIMIT) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChargesTable"));
			query.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
			query.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));
			query.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), last, QueryConstants.GREATER_THAN));
			query.addSortColumn(new SortColumn(Column.getColumn("ChargesTable", "CHARGEID"), true));
			query.setRange(new Range(1, BATCH));
			DataObject worklogs = DataAccessUtil.getInstance().get(query);
			if (!worklogs.containsTable("ChargesTable")) {
				LOGGER.log(Level.INFO, "The task worklogs' descriptions are encoded up to {0}; the schedule is suspended", last);
				AdminUtil.getInstance().suspendTask("TaskWorklogDescEncodeTemplate");
				return;
			}
			Iterator<?> rows = worklogs.getRows("ChargesTable");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String description = (String) row.get("DESCRIPTION");
				if (description != null) {
					row.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(description));
					worklogs.updateRow(row);
				}
				last = Math.max(last, ((Number) row.get("CHARGEID")).longValue());
			}
			DataAccessUtil.getInstance().update(worklogs);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(LAST_CHARGEID, CATEGORY, String.valueOf(last));
		}
	}

	/**
	 * Notes the migration's failure in the system log, as an error of an update.
	 */
	public void populateSystemLog(String message) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Task", "Worklog", message, "", ErrorLogUtil.ERROR, ErrorLogUtil.UPDATE);
	}
}
