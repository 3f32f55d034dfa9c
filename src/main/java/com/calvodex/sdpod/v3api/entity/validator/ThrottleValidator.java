/*
 * Validates dynamic throttle settings for a URL pattern once the generic validation has passed.
 * validate reads the pattern and its throttle-exceeded entry from the cached security
 * configuration. It then checks the throttle_config input: who the setting applies to, whether any
 * named integration key is deleted, and whether the threshold fits the configured rule. A pattern
 * with no throttle-exceeded entry makes validate return false, while other problems surface as
 * SDPAPIExceptions.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThrottleValidator extends DefaultEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(ThrottleValidator.class.getName());

	public ThrottleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// When the generic validation fails, none of the throttle checks run and its result is
		// returned unchanged.
		boolean isValid=super.validate(diff, currentBean, apiRequest);
		if(isValid) {
			DataObject cache = SecurityUtil.getInstance().getThrottleURLConfigs();

			Long urlPatternId = currentBean.getLong("url_pattern_id");

			Criteria cri = new Criteria(Column.getColumn("URLPatterns", "ID"), urlPatternId , QueryConstants.EQUAL);

			Row row = cache.getRow("URLPatterns", cri);

			// The throttle-exceeded entry must match the pattern on id, HTTP method and operation
			// value, all taken from the pattern's row.
			cri = new Criteria(Column.getColumn("ThrottleExceededURLS", "URL_PATTERN_ID"), urlPatternId ,
					QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"), row.get("HTTP_METHOD"),
					QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"), row.get("OPERATION_VALUE") , QueryConstants.EQUAL);
			DataObject dataObj = cache.getDataObject("ThrottleExceededURLS", cri);

			if (!dataObj.containsTable("ThrottleExceededURLS")) 
			{
				return false;
			}

			// From here row is the throttle-exceeded entry, so the ADD branch checks the threshold
			// against that entry's stored URL, method and operation value.
			row = dataObj.getFirstRow("ThrottleExceededURLS");

			JSONObject configObject = apiRequest.inputData.getInputJSON().getJSONObject("throttle_config");
			if (apiRequest.operation == EntityOperation.ADD) {
				// On ADD all_users is mandatory, and integ_keys becomes mandatory when all_users
				// is false; only then are the keys checked for deletion.
				if (!configObject.has("all_users")) {
					throw new SDPAPIException(4012, "all_users");
				}
				if (!configObject.getBoolean("all_users") && !configObject.has("integ_keys")) {
					throw new SDPAPIException(4012, "integ_keys");
				}
				if(!configObject.getBoolean("all_users")) {
					checkDeletedIntegrationKey(configObject);
				}
				checkThresholdLimit(row.get("URL").toString(), row.get("HTTP_METHOD").toString(), row.getString("OPERATION_VALUE"),currentBean.getInt("threshold"));
			}
			else if (apiRequest.operation == EntityOperation.UPDATE) {
				if (!configObject.getBoolean("all_users")) {
					checkDeletedIntegrationKey(configObject);
				}
				// On UPDATE the method and operation value come from the bean instead;
				// operation_value becomes null when absent or JSON null.
				String operationvalue = currentBean.has("operation_value") && currentBean.get("operation_value")!=null && currentBean.get("operation_value")!=JSONObject.NULL?currentBean.getString("operation_value"):null;
				checkThresholdLimit(row.get("URL").toString(), currentBean.getString("http_method"), operationvalue,currentBean.getInt("threshold"));
			}
		}
		return isValid;
	}


	private void checkThresholdLimit(String url, String httpMethod,String operationValue, int modifiedThreshold) throws Exception {
		String context = SecurityUtil.getInstance().getURLContext(url);
		// A context prefix is stripped before rule lookup: context "api" turns "/api/v3/x" into
		// "/v3/x", while ROOT leaves the URL unchanged.
		if (!context.equals("ROOT")) {
			url = url.replaceFirst("/" + context, "");
		}
		SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance(context);
		Map<ThrottlesRule.Windows, List<ThrottlesRule>> map = filterProps.getURLRule(url).getActionRule(httpMethod,operationValue)
				.getThrottlesRuleMap();
		// Only the first window's first rule is used, and its first throttle rule supplies the
		// threshold.
		ThrottlesRule.Windows key = map.keySet().iterator().next();
		ThrottlesRule rule = map.get(key).get(0);

		// The configured threshold bounds the allowed value: at least the threshold, at most three times it
		int threshold = ((ThrottleRule) rule.getThrottleRuleMap().get(rule.getThrottleRuleMap().keySet().iterator().next())).getThreshold();
		// With a configured threshold of 100, 301 fails citing the maximum 300 and 99 fails citing
		// the minimum 100; 100 through 300 pass.
		if (modifiedThreshold > 3 * threshold) {
			throw new SDPAPIException("sdp.dynamicthrottle.threshold.max.limit", new Object[] {3*threshold} , 4001 , "threshold");
		}
		if (modifiedThreshold < threshold) {
			throw new SDPAPIException("sdp.dynamicthrottle.threshold.min.limit", new Object[] {threshold}, 4001, "threshold");
		}
	}

	private void checkDeletedIntegrationKey(JSONObject configObject) throws Exception {
		DataObject integKeyCacheObj = IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO();
		// Each integ_keys entry must be an object with a name; the names are collected to query
		// the cached key definitions.
		JSONArray keysArray = configObject.getJSONArray("integ_keys");
		Iterator<Object> iter = keysArray.iterator();
		ArrayList<String> keyNameList = new ArrayList<>(keysArray.length());
		while (iter.hasNext()) {
			JSONObject keyObject = (JSONObject) iter.next();
			keyNameList.add(keyObject.getString("name"));
		}
		// Only definitions marked deleted whose name was requested are fetched, and all such names
		// are reported together in one exception.
		Criteria criteria = new Criteria(Column.getColumn("IntegrationKeyDefinition", "STATUS"), "deleted",
				QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("IntegrationKeyDefinition", "NAME"), keyNameList.toArray(),
				QueryConstants.IN);
		DataObject dObj = integKeyCacheObj.getDataObject("IntegrationKeyDefinition", criteria);
		if (dObj.containsTable("IntegrationKeyDefinition")) {
			Iterator<Row> rowIter = dObj.getRows("IntegrationKeyDefinition");
			ArrayList<String> deletedKeys = new ArrayList<>();
			while (rowIter.hasNext()) {
				Row row = rowIter.next();
				String integKeyName = row.getString("NAME");
				if (keyNameList.contains(integKeyName)) {
					deletedKeys.add(integKeyName);
				}
			}
			if (!deletedKeys.isEmpty()) {
				throw new SDPAPIException("throttle.deleted.integration.keys", new Object[]{deletedKeys},
						4001, "integ_keys");
			}
		}
	}
}
