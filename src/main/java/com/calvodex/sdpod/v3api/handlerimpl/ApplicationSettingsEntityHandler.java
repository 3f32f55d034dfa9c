/*
 * Adjusts admin audit history for application settings: it limits history queries to the current
 * helpdesk and rewrites diff entries into readable, localized values. Both methods start from the
 * parent's result and then refine it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ApplicationSettingsEntityHandler extends AdminEntityHandler {
	
	public ApplicationSettingsEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit =  super.getHistoryScopeCriteria(navigationInfo);
		// When multiple helpdesks are set up, history is limited to AdminAuditHistory rows whose
		// HELPDESKID equals the current helpdesk; in the ESM directory the compared value is null
		// instead.
		if (MDHSettings.getInstance().isMDHSetup()) {
			//comparator 0: equal
			return APIFrameworkUtil.mergeCriteria(crit,new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.isESMDirectory() ? null : MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		return crit;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		super.transformHistoryDiffJson(histDiff);
		String fieldName = histDiff.getJSONObject("field").getString("name");
		String previousValue = histDiff.optString("previous_value");
		String currentValue = histDiff.optString("current_value");
		SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		if ("system_language".equals(fieldName)) {
			// The supported-language map gains a default entry so a stored value of default
			// resolves to the browser-default label; each old and new value is mapped to a
			// resource key, and that key is then localized.
			LinkedHashMap<String, String> languageMap = I18NUtil.getInstance().getSupportedLanguages();
			languageMap.put("default", "sdp.language.browserdefault");
			histDiff.put("previous_value", bnd.getString(languageMap.get(previousValue)));
			histDiff.put("current_value", bnd.getString(languageMap.get(currentValue)));
		} else if (Arrays.asList("login_page_customization", "zia_approval_template", "zia_already_approved_template", "zia_inconclusive_approval_template").contains(fieldName)) {
			histDiff.put("current_value", bnd.getString("sdp.requests.history.updated"));
		}else if ("zia_approval_training_data_restored".equals(fieldName)) {	
			histDiff.put("current_value", bnd.getString("sdp.requests.history.restored"));
		}	
		else if ("zia_approval_training_completed".equals(fieldName)) {
			histDiff.put("current_value", bnd.getString("common.customized"));
		}
		else if ("true".equals(currentValue) || "false".equals(currentValue)) {
			histDiff.remove("previous_value");
			histDiff.put("current_value", bnd.getString("true".equals(currentValue) ? "common.enabled" : "common.disabled"));
		} else if("delete_admin_history".equals(fieldName)){
			// Appends the localized years label to the stored number, so a value of 3 reads as 3
			// followed by that label.
			histDiff.put("current_value", currentValue + " "+bnd.getString("sdp.archive.adminSetup.years"));
		}
		return histDiff;
	}
}
