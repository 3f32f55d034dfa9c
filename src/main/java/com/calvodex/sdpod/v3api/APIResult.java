package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of a v3 call: its response, and from it the body and the HTTP status.
 */
public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public APIResult(ListResponse listResponse) {
		this.er = listResponse;
	}

	public APIResult(FileResponse fileResponse) {
		this.er = fileResponse;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er == null ? null : er.getResultJSON(operation);
	}

	/**
	 * 201 for an add that succeeded, 200 for any other success; on failure the status of the
	 * first failure's code: 4002 (not permitted) gives 403, 4007 (not found) 404, 4004 and 12000
	 * (internal) 500, and any other 400.
	 */
	public int getFinalHttpStatusCode(EntityOperation operation) {
		if (er == null || er.getFinalStatus() != MessageType.FAILED) {
			return operation == EntityOperation.ADD && er != null && !er.isBulk() ? 201 : 200;
		}
		if (er.isBulk() && er.getMessages().size() > 1) {
			return 400;
		}
		for (EntityMessages messages : er.getMessages()) {
			for (Message message : messages.getMessages()) {
				if (message.getType() == MessageType.FAILED) {
					return getHttpStatusForCode(message.getErrorCode());
				}
			}
		}
		return 400;
	}

	static int getHttpStatusForCode(int code) {
		switch (code) {
		case 4002:
			return 403;
		case 4007:
			return 404;
		case 4004:
		case 12000:
			return 500;
		default:
			return 400;
		}
	}

	/**
	 * Drops the fields marked internal from the data, which is only for calls within the server.
	 */
	public void removeInternalFields(Entity entity) {
		if (er == null || entity == null) {
			return;
		}
		Object data = er.getData();
		if (data instanceof JSONObject) {
			removeInternalFields(entity, (JSONObject) data);
		} else if (data instanceof JSONObject[]) {
			for (JSONObject object : (JSONObject[]) data) {
				removeInternalFields(entity, object);
			}
		} else if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			for (int i = 0; i < array.length(); i++) {
				if (array.opt(i) instanceof JSONObject) {
					removeInternalFields(entity, array.getJSONObject(i));
				}
			}
		}
	}

	private void removeInternalFields(Entity entity, JSONObject object) {
		if (object == null) {
			return;
		}
		for (Field field : entity.getFields()) {
			if (field.isInternal()) {
				object.remove(field.getName());
			}
		}
	}
}
