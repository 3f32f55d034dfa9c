package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog's questions: the default handling, and the question's answer options
 * (/questions/{id}/_options), which a resource section reads for each of its questions
 * (ResourceSectionHandler's question_options).
 */
public class QuestionHandler extends DefaultEntityHandler {

	private static final String GET_OPTIONS = "options";

	public QuestionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (GET_OPTIONS.equals(apiRequest.convenienceOperationName)) {
			APIRequest questionRequest = SDPAPIUtil.invokeAPICall("question", apiRequest.entityId, EntityOperation.GET, null, null, false, null);
			JSONArray options = ((JSONObject) questionRequest.er.getData()).optJSONArray("answer_options");
			JSONObject[] answerOptions = new JSONObject[options == null ? 0 : options.length()];
			for (int i = 0; i < answerOptions.length; i++) {
				answerOptions[i] = options.getJSONObject(i);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("answer_options");
			er.setData(answerOptions);
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}
}
