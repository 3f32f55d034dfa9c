/*
 * After a notification is added under a solution, a Notify_ApproveSolution type marks that
 * solution as pending approval before the shared notification handling runs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import org.json.JSONObject;

public class SolutionNotificationListener extends NotificationListener {
    public static final String SOLUTION_NOTIFICATION_TYPE = "Notify_ApproveSolution";// No I18N

    public static final String SOLUTION = "solution";// No I18N


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.ADD)) {
            APIRequest apiRequest = event.request;
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("notification");// No I18N
            if(SOLUTION_NOTIFICATION_TYPE.equals(inputJSON.getString("type"))){// No I18N
                // The solution id is the navigation parent of the new notification.
                long solId = apiRequest.navigationInfo.getParentId();
                SolutionUtil.getInstance().updateSolutionStatusForApprovalPending( solId );
            }
        }

        super.afterDBEvent(event);
    }
}
