/*
 * Rejects every call to this admin handler with error 4007 unless the agent feature check in
 * AIUtil passes, then dispatches as the admin parent does. It adds one operation,
 * get_scoped_tools, which reads the cached tool records and sorts each tool name into the tools
 * the calling user may see and those they may not. History diffs for the scope field hide the raw
 * values behind a localized "updated" text, and the enabled field gets a localized label.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.accesscontrol.SDAccessControlManager;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Record;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCPToolHandler extends AdminEntityHandler {
	public MCPToolHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// The check runs before the parent dispatch, so when it fails no operation of this handler
		// runs for the request.
		if (!AIUtil.isZiaAgentEnabled()) {
			throw new SDPAPIException(4007);
		}
		super.handleAPICall(request);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try {

			// The match ignores case, so "GET_SCOPED_TOOLS" is handled here too. The response is
			// wrapped under "mcp_tools" with an empty message set.
			if (operationName.equalsIgnoreCase("get_scoped_tools")) {
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("mcp_tools");
				er.setData(getAllowedTools(apiRequest));
				er.addMessages(em);
				return new APIResult(er);
			}
			return super.handleOperation(apiRequest);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in handleOperation", ex);
			throw ex;
		}
	}

	/**
	 * Disabled tools always land in non_scoped_tools whatever their scope. A null or empty cache
	 * yields two empty arrays. Example: A enabled with no scope, B disabled, C enabled with a
	 * scope the user lacks gives scoped [A] and non_scoped [B, C].
	 */
	private JSONObject getAllowedTools(APIRequest apiRequest) throws Exception {
		List<Record> mcpToolsRecords = AIUtil.getMCPToolsCache();
		JSONArray scopedTools = new JSONArray();
		JSONArray nonScopedTools = new JSONArray();
		if (mcpToolsRecords != null && !mcpToolsRecords.isEmpty()) {
			for (Record record : mcpToolsRecords) {
				String toolName = record.getString("NAME");
				if (record.getAsBoolean("ENABLED")) {
					String scope = record.getString("SCOPE");
					boolean canView = isAllowedToViewTool(scope, apiRequest);
					if (canView) {
						scopedTools.put(toolName);
					} else {
						nonScopedTools.put(toolName);
					}
				} else {
					nonScopedTools.put(toolName);
				}
			}
		}
		return new JSONObject().put("scoped_tools", scopedTools).put("non_scoped_tools", nonScopedTools);
	}

	/**
	 * A scope is a JSON array string. Null, "" or "[]" allow the tool. Otherwise the access
	 * control manager decides for the request's user id. A parse or lookup exception is logged and
	 * the tool is treated as not allowed.
	 */
	private boolean isAllowedToViewTool(String scope, APIRequest apiRequest) {
		try {
			if (scope == null || scope.isEmpty()) {
				return true;
			}
			JSONArray scopeArray = new JSONArray(scope);
			if (scopeArray.isEmpty()
					|| (!scopeArray.isEmpty() && SDAccessControlManager.getInstance().hasAccess(scopeArray, apiRequest.userId))) {
				return true;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Failed to check scope for tool", ex);
		}
		return false;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		return metainfo;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject historyDiffJson = super.transformHistoryDiffJson(histDiff);
		// For scope changes the previous value is dropped and the current value becomes a generic
		// localized "updated" text, so history does not show the stored JSON.
		if (historyDiffJson.optJSONObject("field").opt("name").equals("scope")) {
			historyDiffJson.remove("previous_value");
			historyDiffJson.put("current_value", SDPAPIUtil.getI18NString("sdp.requests.history.updated"));
		}
		else if(historyDiffJson.optJSONObject("field").opt("name").equals("enabled")) {
			historyDiffJson.optJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("zia.mcp.tool.enabled"));
		}
		return historyDiffJson;
	}
}
