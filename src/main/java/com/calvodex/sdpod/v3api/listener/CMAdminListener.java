/*
 * Keeps change-management admin data consistent. Before a change status is added or updated, it
 * fills in its notification template's module and type. After a status is deleted or marked
 * deleted, it passes the status to the change workflow utility. After a role is deleted, or its
 * user_type is changed, it deletes the role's template rows or default values.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

public class CMAdminListener implements EntityListener{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// The template type is built from the stage and status internal names. For example, stage
		// "planning" and status "approved" give "ChangeStatus_E-Mail_planning_approved".
		if(event.getEntity().getName().equals("change_status") && (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))) {
			EntityBeanObject statusBean = event.new_beanobj;
			EntityBeanObject notification = statusBean.getEntityBeanObject("notification_template");
			notification.put("module", "Change");
			EntityBeanObject stageBean = statusBean.getEntityBeanObject("stage");
			String notificationType = "ChangeStatus_"+"E-Mail"+"_"+stageBean.opt("internal_name")+"_"+statusBean.opt("internal_name");
			notification.put("type", notificationType);
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		boolean markedAsDeleted = event.isMarkedAsDeleted();
		// A mark-as-deleted is handled like a delete. The last argument to handleStatusDelete is
		// true only for a real delete.
		if (EventType.DELETE.equals(event.getType()) || markedAsDeleted) {
			if("change_status".equals(apiRequest.entity.getName())) {
				Long stageId = event.old_ro_beanobj.getEntityBeanObject("stage").getId();
				String stageName = event.old_ro_beanobj.getEntityBeanObject("stage").optString("name");
				WorkflowUtil.getInstance("change").handleStatusDelete(stageId,stageName,event.request.entityId,event.old_ro_beanobj.optString("name"),!markedAsDeleted);
			} else if ("change_role".equals(apiRequest.entity.getName())) {
				Long roleId = event.old_ro_beanobj.getId();
				DeleteQuery deleteQuery = new DeleteQueryImpl("ChangeTplt_Roles");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles","ROLEID"), roleId,QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(deleteQuery);
			}
		} else if (EventType.UPDATE.equals(event.getType()) && "change_role".equals(apiRequest.entity.getName()) && event.differingValues.containsKey("user_type")) {
			Long roleId = event.old_ro_beanobj.getId();
			DeleteQuery deleteQuery = new DeleteQueryImpl("ChangeTplt_Roles_DefVal");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal","ROLEID"), roleId,QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(deleteQuery);
		}
	}
}
