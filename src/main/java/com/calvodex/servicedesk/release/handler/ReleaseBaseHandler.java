/*
 * Default hooks that release handlers can extend: each method returns null, false or nothing
 * unless a subclass overrides it. The one check with real logic is isAuthorized, which applies
 * stage edit permission.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReleaseBaseHandler {
	private static final Logger LOGGER = Logger.getLogger(ReleaseBaseHandler.class.getName());

	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		return null;
	}

	public Boolean isAuthorized(JSONObject stageJSON, EntityBeanObject oldEBO, APIRequest apiRequest) throws Exception {
		Long loginUserId = apiRequest.userId;
		Boolean isAuthorized = false;
		EntityOperation operation = apiRequest.operation;
		String entityName = apiRequest.entity.getName();
		// Checks stage edit permission for an UPDATE on any entity, an ADD or DELETE on any entity
		// except release, or a GET on attachment. Every other case, such as a GET on release,
		// returns false.
		if(EntityOperation.UPDATE.equals(operation) || ((!"release".equals(entityName)) && (EntityOperation.ADD.equals(operation) || EntityOperation.DELETE.equals(operation) || ("attachment".equals(entityName) && EntityOperation.GET.equals(operation))))){
			isAuthorized = ReleaseAuthUtil.getInstance().canEditStage(oldEBO, stageJSON, loginUserId);
		}
		return isAuthorized;
	}

	public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
		return;
	}

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return null;
	}
	
	public void setNonEditableForFields(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
		return;
	}

	public JSONArray getStageWiseNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper, JSONArray nonEditableFields) {
		return null;
	}
}
