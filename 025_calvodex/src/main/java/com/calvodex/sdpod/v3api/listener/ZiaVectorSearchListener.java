/*
 * Keeps a solution's search vector in step with its record after database writes: additions
 * schedule vectorization, updates choose between scheduling and removal, and deletions cancel any
 * pending task and drop the stored vector. A solution qualifies only when its approval status name
 * is "approved" (any case) and it is public. The add path checks this itself, so every route that
 * schedules work is filtered by it. Update handling hands off to the add and delete methods, which
 * read the solution id from the new bean. Failures are logged and not rethrown, so a write never
 * fails because of vector work.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaVectorSearchListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(ZiaVectorSearchListener.class.getName());

	/**
	 * OPERATION events are handled the same way as UPDATE. Any other event type only writes the
	 * two log lines.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO,"afterdbevent started");
		EventType type = event.getType();

		if (type == EventType.ADD) {
			doAddOperations(event);
		} else if (type == EventType.OPERATION || type == EventType.UPDATE) {
			doUpdateOperations(event);
		} else if (type == EventType.DELETE) {
			doDeleteOperations(event);
		}
		LOGGER.log(Level.INFO,"afterdbevent ended");
	}
	/**
	 * This only adds a schedule; the scheduled task does the vectorizing. A solution that is
	 * approved but private, or public but not approved, is skipped without a log line.
	 */
	private void doAddOperations(EntityEvent event) {
		EntityBeanObject bean = event.new_beanobj;

		String id = bean.getString("id");
		String approvalStatus = bean.getJSONObject("approval_status").getString("name");
		boolean isPublic = bean.getBoolean("is_public");

		if (approvalStatus.equalsIgnoreCase("approved") && isPublic) {
			try {
				LOGGER.log(Level.INFO, "ZIA_Vector_search:: Trying to add solution id {0} to the kryo file", new Object[]{id});
				AIConfigUtil.addVectorSolutionSearchSchedule(id);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "ZIA_Vector_search:: Could not vectorize for ADD operation", e);
			}
		}
	}

	private void doUpdateOperations(EntityEvent event) {
		EntityBeanObject new_bean = event.new_beanobj;
		EntityBeanObject old_bean = event.old_ro_beanobj;
		Map<String, FieldDiff> diff = event.differingValues;

		// With no old bean there is nothing to compare against, so only the new state decides. A
		// solution that does not qualify is neither added nor removed.
		if (old_bean == null) {
			String newApprovalStatus = new_bean.getJSONObject("approval_status").getString("name");
			boolean newIsPublic = new_bean.getBoolean("is_public");
			if (newApprovalStatus.equalsIgnoreCase("approved") && newIsPublic) {
				doAddOperations(event);
			}
			return;
		}
		// Visibility changes are checked before text changes. For example, an approved solution
		// whose is_public goes from true to false fails the new check, passes the old one and is
		// deleted. If it never qualified, nothing happens and the final log line is written.
		if (diff.containsKey("approval_status") || diff.containsKey("is_public")) {
			String newApprovalStatus = new_bean.getJSONObject("approval_status").getString("name");
			boolean newIsPublic = new_bean.getBoolean("is_public");

			if (newApprovalStatus.equalsIgnoreCase("approved") && newIsPublic) {
				doAddOperations(event);
				return;
			}

			String oldApprovalStatus = old_bean.getJSONObject("approval_status").getString("name");
			boolean oldIsPublic = old_bean.getBoolean("is_public");
			if (oldApprovalStatus.equalsIgnoreCase("approved") && oldIsPublic) {
				doDeleteOperations(event);
				return;
			}
		} else if (diff.containsKey("keywords") || diff.containsKey("title") || diff.containsKey("description")) {
			doAddOperations(event);
			return;
		}
		LOGGER.log(Level.INFO, "ZIA_Vector_search:: No update operation performed");
	}

	private void doDeleteOperations(EntityEvent event) {
		EntityBeanObject bean = event.new_beanobj;

		String id = bean.getString("id");

		try {
			LOGGER.log(Level.INFO, "ZIA_Vector_search:: Trying to delete Solution id {0} from kryo file", new Object[]{id});
			// This cancels the schedule named with the ZiaSolVecSearchTask_ prefix and the id,
			// then removes the stored vector for the current helpdesk. Throwable is caught, so
			// even errors are only logged.
			AIConfigUtil.deleteVectorSolutionSearchSchedule("ZiaSolVecSearchTask_"+id);
			VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks(id, "DELETE", "", MDHThreadLocal.getHelpdesk());
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "ZIA_Vector_search:: Could not remove vector for DELETE operation", t);
		}
	}
}
