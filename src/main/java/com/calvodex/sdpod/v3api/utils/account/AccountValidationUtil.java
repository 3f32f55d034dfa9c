/*
 * Filters the advisory array on an account JSON by who is viewing it. For technicians, each
 * advisory message is passed through the HTML cleaner. A disabled advisory is kept only when the
 * user holds the account admin or admin role. For anyone else the advisory key is removed. A
 * missing or null advisory leaves the object unchanged.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation util for Account
 */
public class AccountValidationUtil {

	private static AccountValidationUtil accountValidationUtil = null;
	private static Logger logger = Logger.getLogger(AccountValidationUtil.class.getName());

	public static AccountValidationUtil getInstance() throws Exception {
		if (accountValidationUtil == null) {
			accountValidationUtil = new AccountValidationUtil();
		}
		return accountValidationUtil;
	}

	public void removeAdvisoryContent(EntityBeanObject entityJson) throws Exception {
		logger.fine("Removing Advisory content");// No I18N
		if (entityJson.has(AccountConstants.ADVISORY) && !entityJson.isNull(AccountConstants.ADVISORY)) {
			if (ServiceDeskUtil.getInstance().isTechnician()) {
				// The value must be a JSONArray, and each entry needs advisory_message and
				// advisory_enabled, otherwise the cast fails or getString and getBoolean throw.
				JSONArray advisory = (JSONArray) entityJson.get(AccountConstants.ADVISORY);
				JSONArray newAdvisory = new JSONArray();
				for (int i = 0; i < advisory.length(); i++) {
					JSONObject advObject = advisory.getJSONObject(i);
					String advisoryData = advObject.getString("advisory_message");
					advisoryData = StringUtil.getInstance().getCleanHTML(advisoryData);
					advObject.remove("advisory_message");
					advObject.put("advisory_message", advisoryData);
					boolean advisoryEnabled = advObject.getBoolean(AccountConstants.ADVISORY_ENABLED);
					// The role check runs only for disabled entries, because enabled ones
					// short-circuit the condition.
					if (advisoryEnabled || showDisabledAdvisory()) {
						newAdvisory.put(advObject);
					}
				}
				// The filtered array replaces the original, keeping the surviving entries in their
				// original order.
				entityJson.put(AccountConstants.ADVISORY, newAdvisory);
			} else {
				entityJson.remove(AccountConstants.ADVISORY);
			}
		}
	}

	private boolean showDisabledAdvisory() throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")
				|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return true;
		}
		return false;
	}

}
