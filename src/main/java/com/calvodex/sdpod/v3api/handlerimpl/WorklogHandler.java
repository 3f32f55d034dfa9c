package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.operation.Operation;

import org.json.JSONArray;

/**
 * The handler of the worklogs (time entries) of a record: a request's or a task's; each
 * module's worklog handler adds the access rules of its parent.
 */
public class WorklogHandler extends DefaultEntityHandler {

	public WorklogHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The entity operation that a convenience operation of the call is checked as: the one of
	 * its method in the registry (get, post, put, delete); the call's own otherwise.
	 */
	protected EntityOperation getOperationToCheckForConvOp(EntityOperation operation, APIRequest apiRequest) {
		if (apiRequest.convenienceOperationName == null) {
			return operation;
		}
		for (Operation op : apiRequest.entity.getOperationList()) {
			if (op.getName().equals(apiRequest.convenienceOperationName) && EntityOperation.getOperationForMethod(op.getMethod()) != null) {
				return EntityOperation.getOperationForMethod(op.getMethod());
			}
		}
		return operation;
	}

	/**
	 * A task's worklog: the worklog's roles, and the task's own access for reading it (a read)
	 * or for changing it (any change).
	 */
	protected boolean checkTaskAuthorization(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest, EntityOperation operationToCheck) throws Exception {
		info.parentOpertionToCheck = operationToCheck == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE;
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
