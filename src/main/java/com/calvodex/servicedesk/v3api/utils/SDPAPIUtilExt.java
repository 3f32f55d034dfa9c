/*
 * Resolves status and user values for a v3 API field, choosing by the name of the field's entity.
 * Most methods look up the handler of the field's referenced entity and ask getPartialData for
 * matching rows, passing a one-element value array and a column name. Change statuses come from
 * ChangeAdminUtil's "Close" stage instead, and approval statuses come from ApprovalUtil. Every
 * method catches its exceptions, prints the stack trace and returns null or whatever it had built
 * so far, so callers must handle null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtilExt extends SDPAPIUtil {
      /**
       * For projects and milestones, pending means the "completed" column is false. Every other
       * module asks for rows whose "pending" column is true.
       */
      public Object getPendingStatuses(Field field) {
        String module = field.getEntity().getName();
        DefaultEntityHandler handler = null;
        JSONArray returnArr = null;
        try {
            handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
            if ("project".equals(module) || "milestone".equals(module)) {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "completed");
            } else {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.TRUE}, "pending");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Completed means "completed" true for projects and milestones, "pending" false for tasks, and
     * "in_progress" false for other modules except change. For change, the result is a one-element
     * array holding only the id of the "Completed" status in the "Close" stage. The handler lookup
     * still runs first, so a failed lookup returns null there too.
     */
    public Object getCompletedStatuses(Field field) {
        String module = field.getEntity().getName();
        JSONArray returnArr = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
            if ("project".equals(module) || "milestone".equals(module)) {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.TRUE}, "completed");
            } else if ("task".equals(module)) {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "pending");
            } else if ("change".equals(module)) {
                Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                JSONObject tempObj = new JSONObject();
                tempObj.put("id", compID);
                returnArr = new JSONArray().put(tempObj);
            } else {
                returnArr = handler.getPartialData(new Boolean[]{Boolean.FALSE}, "in_progress");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Returns a single object, not an array. It is either the first row whose internal_name is
     * "Canceled", or, for change, an object holding only the id of the "Canceled" status in the
     * "Close" stage. optJSONObject(0) gives null when no row matches.
     */
    public Object getCancelledStatus(Field field) {
        String module = field.getEntity().getName();
        JSONObject returnObj = null;
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
            if ("project".equals(module) || "milestone".equals(module)) {
                returnObj = handler.getPartialData(new Object[] {"Canceled"}, "internal_name").optJSONObject(0);
            } else if ("change".equals(module)) {
                Long canceledStatusId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                returnObj = new JSONObject();
                returnObj.put("id", canceledStatusId);
            } else {
                returnObj = handler.getPartialData(new Object[] {"Canceled"}, "internal_name").optJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }
     /**
      * Returns an object holding only the id that ApprovalUtil reports for "Approved".
      * getUnApprovedStatus below has the same shape for "Pending Approval".
      */
     public Object getApprovedStatus(Field field) {
        JSONObject tempObj = null;
        try {
            Long val = ApprovalUtil.getApprStatusId("Approved");
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempObj;
    }

    public Object getUnApprovedStatus(Field field) {
        JSONObject tempObj = null;
        try {
            Long val = ApprovalUtil.getApprStatusId("Pending Approval");
            tempObj = new JSONObject();
            tempObj.put("id", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempObj;
    }

    /**
     * Limits the referenced entity's rows to the ids of the groups the logged-in user belongs to
     * as a technician. A null group list returns null without querying.
     */
    public Object getGroupsForUser(Field field) {
        JSONArray returnObj = null;
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            ArrayList groupsList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
            if (groupsList != null) {
                DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
                returnObj = handler.getPartialData(groupsList.toArray(), "id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * Returns the current user's id, or null if the lookup throws.
     */
    public Object getLoggedInUser(Field field) {
        try {
            return ServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
