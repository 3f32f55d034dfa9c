/*
 * Validates and normalises status records around database writes and reacts to changes afterwards.
 * Before an add, or an update that changes the name, the trimmed name becomes the internal name
 * and is rejected with code 4008 if it matches a default status name. Before any add or update,
 * stop-timer is cleared unless the status is in progress or its internal name is Resolved. Before
 * a delete, the status is refused when a workflow uses it; otherwise HdAdminUtil updates the
 * default status for the deleted id. After an update that changes stop_timer, hold and unhold
 * handling runs for the status.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatusListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        StatusBean newBean = (StatusBean) event.new_beanobj;
        // Add has no differing values, so the map is left null and read only for other events.
        Map<String, FieldDiff> differingValues = !EventType.ADD.equals(event.getType()) ? event.differingValues : null;
        if (EventType.ADD.equals(event.getType()) || (differingValues != null && differingValues.containsKey("name") && EventType.UPDATE.equals(event.getType()))) {
            String name = newBean.getStatusName();
            // The name is trimmed only when non-null and non-empty.
            if(name != null &&!"".equals(name)) name = name.trim();
            if (EventType.ADD.equals(event.getType())) {
                // The internal name is set before the default-name check, so a rejected add throws
                // with the bean already changed.
                newBean.setStatusInternalName(name);
                if (StatusUtil.getInstance().isDefaultStatusNamePresent(name)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
            // default statuses keep their internal name
            if (EventType.UPDATE.equals(event.getType()) && !StatusUtil.getInstance().isDefaultStatus(newBean.getStatusID())) {
                // A name equal to Cancelled in any case keeps the old internal name but still goes
                // through the default-name check.
                if(!"Cancelled".equalsIgnoreCase(name)) newBean.setStatusInternalName(name);

                if (StatusUtil.getInstance().isDefaultStatusNamePresent(name)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
        }
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            //only in-progress or resolved statuses may stop the timer
            if(!newBean.getIsInProgress() && newBean.getStatusStopTimer() && !"Resolved".equalsIgnoreCase(newBean.getStatusInternalName())){
                newBean.setStatusStopTimer(Boolean.FALSE);
            }
        }else if(EventType.DELETE.equals(event.getType())){
            // The id comes from the request input and the name from the stored bean; both feed the
            // workflow lookup.
            Long statusId = event.request.inputData.getCurrentEntityID();
            JSONObject statusBean = new JSONObject();
            statusBean.put("id",statusId.toString()).put("name",event.old_ro_beanobj.getString("name"));
            HashMap flowUsingStatus = StatusUtil.getInstance().getWorkFlowUsingStatus(statusBean);
            // Any workflow using the status blocks the delete with code 4001 and the localized
            // status label.
            if(flowUsingStatus.size() > 0){
                SDResourceBundle bnd = new SDResourceBundle(event.request.userId);
                throw new SDPAPIException("node.delete.restrict.message",bnd.getString("sdp.requests.common.status"),4001,(String) null);
            }
            // Reached only when no workflow uses the status.
            HdAdminUtil.getInstance().updateDefaultStatusForDeletedStatus(statusId);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType())){
            Map<String, FieldDiff> differingValues = event.differingValues;
            StatusBean newBean = (StatusBean) event.new_beanobj;
            // Hold handling runs only when stop_timer actually changed, and is passed the new
            // value.
            if(differingValues != null && differingValues.containsKey("stop_timer")){
                StatusUtil.getInstance().handleHoldUnHoldOperationForStatusUpdate(newBean.getStatusID(), newBean.getStatusStopTimer(),event.request.userId);
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
