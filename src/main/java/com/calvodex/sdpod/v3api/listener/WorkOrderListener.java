/*
 * Drives request adds and updates through preparation, validation and post-save handling. Before
 * the write, a transient object taken from the event is given the event's messages. An add then
 * gets its pre-default values, while an update copies the stored work order ID into the new bean
 * and resets fields from the old bean. Both then run input validation, followed by pre-DB bean
 * handling. After the write, deletes return at once. Adds and updates reload the stored
 * personality by id and hand it, with the bean and event, to the matching post-DB handler.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderListener implements EntityListener {

	private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());

	public WorkOrderListener() {
		super();
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");

		// The new bean is cast to WorkOrder before the event type is checked.
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		woTransObj.setResponseMessage(event.getEntityMessages());

		if (event.getType().equals(EventType.ADD)) {
			WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newBean);
		} else if (event.getType().equals(EventType.UPDATE)) {
			WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
			// The ID is copied before the reset, so the new bean carries the stored work order ID
			// whether or not the input set it.
			newBean.setWorkOrderID(oldBean.getWorkOrderID());
			WorkOrderUpdateAPIUtil.getInstance().resetToOldValuesInBean(newBean, oldBean);
		}

		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
			// Validation runs before pre-DB handling, so the handling works on input that has
			// already passed its checks.
			WorkOrderValidationUtil.getInstance().invokePreDBInputValidations(event);
			WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");

		if (event.getType().equals(EventType.DELETE)) {
			return;
		}
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		// The personality is read after the write, so post-save handlers see stored state. A
		// deleted request has none: its event ends above.
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(newBean.getId());

		if (event.getType().equals(EventType.ADD)) {
			WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, woDO, event);
			// java.util.logging replaces {0} with the work order ID passed as the parameter.
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());
		} else if (event.getType().equals(EventType.UPDATE)) {
			WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, woDO, event);
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}


}
