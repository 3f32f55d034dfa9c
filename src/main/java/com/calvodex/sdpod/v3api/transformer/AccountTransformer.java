/*
 * Trims account JSON after the base transform. Advisory content is always stripped, and under the
 * SCP license the site, login URL and mail settings are removed too. When conf_fields is requested
 * in the input JSON or in list_info, only configured account fields are kept, plus id, name and
 * ciid, and accountudf_fields is pruned the same way. Users without ViewAccounts get conf_fields
 * set on the input, so they receive the trimmed form unless they pass an explicit false.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(AccountTransformer.class
			.getName());

	public AccountTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		AccountValidationUtil.getInstance().removeAdvisoryContent(
				entityJson);
		if (ServiceDeskUtil.isSCPLicense()) {
			entityJson.remove("site");
			entityJson.remove("loginurl");
			entityJson.remove("loginweburl");
			entityJson.remove("supportmailaddress");
			entityJson.remove("sendername");
		}
		JSONObject inputData = APIContext.getAPIRequest().inputData
				.getInputJSON();
		if (!ServiceDeskUtil.getInstance().isUserContainsRole(
				"ViewAccounts")) {
			if (inputData == null) {
				inputData = new JSONObject();
			}
			// The flag goes on the nested "account" object when one exists, otherwise on the root.
			// An existing value, even false, is left alone.
			JSONObject flagTarget = inputData.optJSONObject("account") != null ? inputData
					.optJSONObject("account") : inputData;
			if (!flagTarget.has("conf_fields")) {
				flagTarget.put("conf_fields", true);
			}
		}
		// If the request had no input JSON but the flag was added above, it is the local object
		// created there that this check reads.
		if (inputData != null) {
			inputData = inputData.optJSONObject("account") != null ? inputData
					.optJSONObject("account") : inputData;
			// Example: configured fields {"description"} with entity keys id, name, description,
			// phone and accountudf_fields keep all keys except phone, and accountudf_fields is
			// then pruned separately.
			if ((inputData != null && inputData.has("conf_fields") && inputData
					.getBoolean("conf_fields"))
					|| (listInfo != null
							&& listInfo.getListInfo().has("conf_fields") && listInfo
							.getListInfo().getBoolean("conf_fields"))) {
				LinkedHashSet confFields = AccountUtil.getInstance()
						.getConfiguredAccFieldsForAPI();
				boolean isUDFFieldsPresent = false;

				Set<String> jsonKeys = entityJson.keySet();

				// Works on a copy of the key set, so removing kept keys from it does not touch
				// entityJson while the removal loop runs.
				Set<String> jsonKeysCopy = new HashSet<String>(jsonKeys);
				jsonKeysCopy.removeAll(confFields);
				jsonKeysCopy.remove("id");
				jsonKeysCopy.remove("name");
				jsonKeysCopy.remove("ciid");

				if (entityJson.has("accountudf_fields")) {
					isUDFFieldsPresent = true;
					jsonKeysCopy.remove("accountudf_fields");
				}

				Iterator keysIter = jsonKeysCopy.iterator();
				while (keysIter.hasNext()) {
					entityJson.remove(keysIter.next().toString());
				}

				if (isUDFFieldsPresent) {
					JSONObject udfFields = entityJson
							.getJSONObject("accountudf_fields");
					Set<String> udfKeys = udfFields.keySet();
					Set<String> udfKeysCopy = new HashSet<String>(udfKeys);
					udfKeysCopy.removeAll(confFields);
					keysIter = udfKeysCopy.iterator();
					while (keysIter.hasNext()) {
						entityJson.getJSONObject("accountudf_fields").remove(
								keysIter.next().toString());
					}
					udfKeysCopy = entityJson.getJSONObject("accountudf_fields")
							.keySet();
					// A UDF object left with no configured keys is dropped entirely instead of
					// being returned empty.
					if (udfKeysCopy.size() == 0) {
						entityJson.remove("accountudf_fields");
					}
				}
			}
		}

	}

}
