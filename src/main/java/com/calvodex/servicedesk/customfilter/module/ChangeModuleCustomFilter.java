package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The change module's filters: its list filters as DefaultFilterImpl gives them with the filter of all changes, and the filter a
 * user last chose for the change list (_set_filter, _get_filter), kept as his preference.
 */
public class ChangeModuleCustomFilter extends DefaultFilterImpl {

	private static final Logger LOGGER = Logger.getLogger(ChangeModuleCustomFilter.class.getName());
	private static final String PREFERENCE = "CHANGE_LIST_FILTER";//NO I18N
	private static ChangeModuleCustomFilter changeModuleCustomFilter = null;

	public ChangeModuleCustomFilter(Entity entity) {
		super(entity);
	}

	public static synchronized ChangeModuleCustomFilter getInstance() {
		if (changeModuleCustomFilter == null) {
			changeModuleCustomFilter = new ChangeModuleCustomFilter(Entity.getByName("change"));
		}
		return changeModuleCustomFilter;
	}

	/**
	 * The filter of all changes, under key "0": the id CustomFilterUtil gives the name all_changes, as the
	 * task and project modules offer theirs.
	 */
	@Override
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		LinkedHashMap<String, String> allChanges = new LinkedHashMap<String, String>();
		allChanges.put("0", "sdp.folder.allchanges");//NO I18N
		return allChanges;
	}

	/**
	 * Keeps the input's "filter" (its id or name) as the user's change list filter.
	 */
	public static APIResult handleSetFilterOperation(APIRequest apiRequest) throws Exception {
		if (!AccessTheChange.getInstance().toAccessChangeModule()) {
			throw new SDPAPIException(4002);
		}
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject filter = input == null ? null : input.optJSONObject("filter");
		if (filter == null || (filter.opt("id") == null && filter.opt("name") == null)) {
			throw new SDPAPIException(4012, "filter");//NO I18N
		}
		JSONObject kept = new JSONObject().putOpt("id", filter.opt("id")).putOpt("name", filter.opt("name"));
		ServiceDeskUtil.getInstance().setUserPreference(apiRequest.userId, PREFERENCE, kept.toString());
		LOGGER.log(Level.INFO, "Change list filter of user {0} set", apiRequest.userId);
		return result(apiRequest, kept);
	}

	/**
	 * The user's change list filter, as _set_filter kept it (an empty object when none is kept).
	 */
	public static APIResult handleGetFilterOperation(APIRequest apiRequest) throws Exception {
		if (!AccessTheChange.getInstance().toAccessChangeModule()) {
			throw new SDPAPIException(4002);
		}
		String kept = ServiceDeskUtil.getInstance().getUserPreference(apiRequest.userId, PREFERENCE);
		return result(apiRequest, kept == null ? new JSONObject() : new JSONObject(kept));
	}

	private static APIResult result(APIRequest apiRequest, JSONObject filter) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("filter");//NO I18N
		er.setData(filter);
		er.addMessages(new EntityMessages());
		apiRequest.er = er;
		return new APIResult(er);
	}
}
