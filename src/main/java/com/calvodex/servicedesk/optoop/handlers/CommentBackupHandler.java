/*
 * Removes image_token, reply_count and reactions from each fetched comment JSON in place before it
 * is backed up, then returns false so those fields are left out.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONObject;

public class CommentBackupHandler extends ExportInstanceAPIHandler {

	@Override
	protected Boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {
		
		// No need to backup the below fields
		fetchedResultantJSON.remove("image_token");
		fetchedResultantJSON.remove("reply_count");
		fetchedResultantJSON.remove("reactions");
		return Boolean.FALSE;
	}
}
