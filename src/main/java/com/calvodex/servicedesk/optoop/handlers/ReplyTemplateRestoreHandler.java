/*
 * Rewrites UDF placeholders in a reply template's description before restore. It uses the
 * old-to-new UDF API name map stored under UDF_FIELDS_OLD_VS_NEW_API_NAME in the special-handling
 * map. Other field names, and a null description, pass through unchanged.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ReplyTemplateRestoreHandler extends ImportInstanceAPIHandler {
	
	private static final String DESCRIPTION = "description";
	/**
	 * Group 1 is the UDF name and the optional group 2 runs from .name up to the closing brace.
	 * For example, ${udf_fields.txt_a.name} gives txt_a and .name, while ${udf_fields.txt_a} gives
	 * txt_a with no group 2.
	 */
	private static final Pattern DESCRIPTION_UDFFIELD_FINDING_PATTERN = Pattern.compile("\\$\\{udf_fields\\.(\\w+)(\\.name.*?)?\\}");

	@Override
	protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceEntity instanceEntity
			, InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath) {
		if (DESCRIPTION.equals(fieldName) && ! entityJSON.isNull(DESCRIPTION)) {
			String descriptionString = entityJSON.getString(DESCRIPTION);
			Matcher matcher = DESCRIPTION_UDFFIELD_FINDING_PATTERN.matcher(descriptionString);
			StringBuffer replacedString = new StringBuffer();
			
			// Rename UDF placeholders to their new API names; drop placeholders without a mapping
			while(matcher.find()) {
				String oldUDFFieldName = matcher.group(1);
				// Without a UDF_FIELDS_OLD_VS_NEW_API_NAME map no placeholder has a mapping.
				String newUDFFieldName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? ((Map<String, String>) getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(oldUDFFieldName) : null;
				
				if(newUDFFieldName != null) {
					String suffix = matcher.group(2) != null ? matcher.group(2) : "";
					// appendReplacement treats $ as a group reference, so $ and { are
					// backslash-escaped to come out literally. Example: with txt_a mapped to
					// txt_b, ${udf_fields.txt_a.name} becomes ${udf_fields.txt_b.name}.
					String replacement = "\\$\\{udf_fields." + newUDFFieldName + suffix + "}";
					matcher.appendReplacement(replacedString, replacement);
				}
				else {
					// An unmapped placeholder is replaced by nothing, so it disappears from the
					// text.
					matcher.appendReplacement(replacedString, "");
				}
			}
			// appendTail copies the text after the last match; without it, the end of the
			// description would be lost.
			matcher.appendTail(replacedString);
			entityJSON.put(DESCRIPTION, replacedString.toString());
			
		}
		return Boolean.FALSE;
	}
}
