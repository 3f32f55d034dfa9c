/*
 * Applies rules to request statuses around their save. Before an add or a name-changing update, it
 * trims the name, sets the internal name and rejects names that StatusUtil reports as default
 * names with 4008, with special handling for the Cancelled status. It also clears the stop timer
 * on statuses that are not in progress, other than Resolved, and blocks deleting a status that any
 * lifecycle uses. After the save it records that Cancelled is configured and applies hold changes
 * when stop_timer changed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class StatusListener implements EntityListener {
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		StatusBean newBean = (StatusBean)event.new_beanobj;

		Map<String, FieldDiff> differingValues = null;
		if(!EventType.ADD.equals(event.getType()))
		{
			differingValues = event.differingValues;
		}

		if(EventType.ADD.equals(event.getType()) || (differingValues != null && differingValues.containsKey("name") && EventType.UPDATE.equals(event.getType())))
		{
			String name = newBean.getStatusName();
			name = name != null && !"".equals(name) ? name.trim() : name;

			if( EventType.ADD.equals(event.getType()))
			{
				// Until the CancelStatusConfigured flag is "true", a Cancelled status must not be
				// in progress (error 4001), and its name is normalized to the exact spelling
				// "Cancelled"; afterDBEvent sets the flag after such an add.
				if("Cancelled".equalsIgnoreCase(name))
				{
					String cancelStatusOldVal = GlobalConfigUtil.getInstance().getGlobalConfigValue("CancelStatusConfigured","RequestFeatures");
					if(!"true".equals(cancelStatusOldVal))
					{
						if(newBean.getIsInProgress())
						{
							throw new SDPAPIException("Not allowed to add Cancelled status as pending status",4001);
						}
						name = "Cancelled";
					}
				}
				newBean.setStatusInternalName(name);
				if(StatusUtil.getInstance().isDefaultStatusNamePresent(name))
				{
					throw new SDPAPIException(4008, "name");
			 	}
			}
			if ( EventType.UPDATE.equals(event.getType()) && !StatusUtil.getInstance().isDefaultStatus(newBean.getStatusID()))
			{
				// A rename to Cancelled keeps the old internal name, but the default-name check
				// below still runs.
				if(!"Cancelled".equalsIgnoreCase(name))
				{
					newBean.setStatusInternalName(name);
				}
				if(StatusUtil.getInstance().isDefaultStatusNamePresent(name))
				{
					throw new SDPAPIException(4008, "name");
				}
			}
		}

		if( EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))
		{
			// Example: a status with in-progress false, stop timer true and internal name "Closed"
			// has its stop timer turned off; with internal name "Resolved" it keeps the timer.
			if(!newBean.getIsInProgress() && newBean.getStatusStopTimer())
			{
				if(!"Resolved".equalsIgnoreCase(newBean.getStatusInternalName()))
				{
					newBean.setStatusStopTimer(Boolean.FALSE);
				}
			}
		}
		if(EventType.DELETE.equals(event.getType()))
		{
			Long statusId = event.request.inputData.getCurrentEntityID();
			HashMap lifecycles = StatusUtil.getInstance().getLifeCyclesHavingStatus(statusId);
			// Deletion is refused with 4001 while any lifecycle references the status; otherwise
			// updateDefaultStatusForDeletedStatus runs before the delete proceeds.
			if(lifecycles.size() > 0)
			{
				SDResourceBundle bnd  = new SDResourceBundle(event.request.userId);
				throw new SDPAPIException("node.delete.restrict.message", bnd.getString("sdp.requests.common.status"), 4001, (String) null);
			}			
			HdAdminUtil.getInstance().updateDefaultStatusForDeletedStatus(statusId);
		}

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if(EventType.ADD.equals(event.getType()))
		{
			StatusBean statusBean = (StatusBean)event.new_beanobj;
			String name = statusBean.getStatusName();
			name = name != null && !"".equals(name) ? name.trim() : name;
			if("Cancelled".equalsIgnoreCase(name))
			{
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("CancelStatusConfigured","RequestFeatures","true");
			}
		}
		else if(EventType.UPDATE.equals(event.getType()))
		{
			Map<String, FieldDiff> differingValues = event.differingValues;
			StatusBean newBean = (StatusBean)event.new_beanobj;
			if(differingValues != null && differingValues.containsKey("stop_timer"))
			{
				StatusUtil.getInstance().handleHoldUnHoldOperationForStatusUpdate(newBean.getStatusID(),newBean.getStatusStopTimer(),event.request.userId);
			}
		}
	}

	public boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}
}
