/*
 * Prepares UDF field definitions for export. A field with a non-null reference_entity has its name
 * added to a shared list, and the method returns true for it. SupportGroupBackupHandler uses that
 * list to drop those values from support groups. The category object is removed from each
 * udf_field, and when it was named support_group a module object naming support_group is put in
 * its place.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SupportGroupUDFFieldBackupHandler extends ExportInstanceAPIHandler {
	private static final String SUPPORT_GROUP = "support_group";
	private static final String CATEGORY = "category";
	private static final String REFERENCE_ENTITY = "reference_entity";
	/**
	 * Key of the shared name list in the special-handling object.
	 */
	protected static final String SUPPORTGROUP_UDFFIELDS_WITH_REFERENCE_ENTITY = "supportgroup_udffields_with_reference_Entity";
	protected static final String NAME = "name";

	@Override
	protected Boolean preInvokeForEntityJSON(final InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity,final JSONObject fetchedResultantJSON) throws Exception {
		// org.json treats a missing key as null, so fields without reference_entity are not
		// recorded.
		if (!fetchedResultantJSON.isNull(REFERENCE_ENTITY)) {
			final String apiName = fetchedResultantJSON.getString(NAME);
			if (!getSpecialHandlingObject().containsKey(SUPPORTGROUP_UDFFIELDS_WITH_REFERENCE_ENTITY)) {
				final List<String> apiNameList = new ArrayList<>();
				apiNameList.add(apiName);
				getSpecialHandlingObject().put(SUPPORTGROUP_UDFFIELDS_WITH_REFERENCE_ENTITY,apiNameList);
			} else {
				((List) getSpecialHandlingObject().get(SUPPORTGROUP_UDFFIELDS_WITH_REFERENCE_ENTITY)).add(apiName); //No I18N
			}
			return true;
		}
		return false;
	}

	@Override
	protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity,String fieldName, JSONObject fetchedResultantJSON) throws Exception {
		//Exporting SUPPORT GROUP UDF Fields.
		final String entityName = instanceBREntity.getAPIEntityName();
		if("udf_field".equalsIgnoreCase(entityName) && CATEGORY.equalsIgnoreCase(fieldName)) {
			final JSONObject removedCatogeryField = (JSONObject) fetchedResultantJSON.remove(CATEGORY);
			if (removedCatogeryField.getString(NAME).equalsIgnoreCase(SUPPORT_GROUP)) {
				fetchedResultantJSON.put("module", new JSONObject().put(NAME, SUPPORT_GROUP));
			}
		}
	}
}
