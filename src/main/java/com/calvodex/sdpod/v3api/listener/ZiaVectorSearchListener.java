/*
 * Keeps a vector search index of solution records in step with database events. afterDBEvent sends
 * each event to an add, update or delete path, and any other event type is ignored. The add path
 * schedules vectorization only for records whose approval status is "approved" (any case) and that
 * are public. The update path compares the old and new state to choose between adding and
 * removing. The delete path cancels the record's scheduled task and drops its stored vectors for
 * the current helpdesk.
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

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        LOGGER.log(Level.INFO, "afterdbevent started");
        EventType type = event.getType();

        if (type == EventType.ADD) {
            doAddOperations(event);
        } else if (type == EventType.OPERATION || type == EventType.UPDATE) {
            doUpdateOperations(event);
        } else if (type == EventType.DELETE) {
            doDeleteOperations(event);
        }

        LOGGER.log(Level.INFO, "afterdbevent ended");
    }

    private void doAddOperations(EntityEvent event) {

        EntityBeanObject bean = event.new_beanobj;

        String id = bean.getString("id");
        String approvalStatus = bean.getJSONObject("approval_status").getString("name");
        boolean isPublic = bean.getBoolean("is_public");

        // Both conditions must hold; an approved but private record is never scheduled. Failures
        // from scheduling are logged here and not passed back to afterDBEvent.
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

        // Without the previous state, only the new state decides whether to vectorize
        if (old_bean == null) {
            String newApprovalStatus = new_bean.getJSONObject("approval_status").getString("name");
            boolean newIsPublic = new_bean.getBoolean("is_public");

            if (newApprovalStatus.equalsIgnoreCase("approved") && newIsPublic) {
                doAddOperations(event);
            }
            return;
        }

        // A change of status or visibility is judged on the new state first. Approved and public
        // to approved and private fails the new check and passes the old one, so the vectors are
        // removed. If neither state qualifies, only the closing log line runs.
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
        // A DELETE event reads the id from the previous read-only state. The update path reaches
        // here with a new state that still carries the id.
        EntityBeanObject bean = (event.getType() == EventType.DELETE) ? event.old_ro_beanobj : event.new_beanobj;
        String id = bean.getString("id");
        try {
            LOGGER.log(Level.INFO, "ZIA_Vector_search:: Trying to delete Solution id {0} from kryo file", new Object[]{id});
            // The task name must match the one the add path schedules, so the removal cancels the
            // pending work before the stored vectors are deleted.
            AIConfigUtil.deleteVectorSolutionSearchSchedule("ZiaSolVecSearchTask_" + id);
            VectorSolutionSearch.getInstance().modifySolutionVectorUsingChunks(id, "DELETE", "", MDHThreadLocal.getHelpdesk());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZIA_Vector_search:: Could not remove vector for DELETE operation", e);
        }
    }
}
