/*
 * During backup, reduces each entry of the associated_operational_hours array to its id key alone,
 * editing the fetched JSON in place.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourBackupHandler extends ExportInstanceAPIHandler {
	
	@Override
	protected void modifyEntityJSONFieldValue(final InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, final InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity, final String fieldName, final JSONObject fetchedResultantJSON) throws Exception {
		if("associated_operational_hours".equalsIgnoreCase(fieldName)) {
			final JSONArray associatedOpHours = fetchedResultantJSON.getJSONArray(fieldName);
			if(associatedOpHours != null) {
				// Keep only the id of each associated operational hour
				for(Object object : associatedOpHours) {
					// Each array element must be a JSON object, otherwise the cast throws.
					final JSONObject operationHour = (JSONObject) object;
					final Iterator<String> iterator = operationHour.keys();
					while(iterator.hasNext()) {
						final String key = iterator.next();
						// Keys are matched ignoring case, so "ID" is kept too; removal goes
						// through the object's own key iterator.
						if(!"id".equalsIgnoreCase(key)) {
							iterator.remove();
						}
					}
				}
			}
		}
	}
}
