/*
 * Handles media upload events. It reshapes the bulk add response and links a newly stored image to
 * its parent entity. On add, the per-item response array is collapsed into one JSON object. After
 * the database write of an update, the parent entity is updated through the API so that its image
 * field references the new media id. The parent's handler then gets its post-media hook for every
 * event that reaches afterDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaListener implements EntityListener{

	protected static final Logger LOGGER = Logger.getLogger(MediaListener.class.getName());

	@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		JSONObject[] object = (JSONObject[]) apiRequest.er.getData();
		JSONObject responseObj = new JSONObject();
		for(JSONObject obj : object) {
			if(obj.getString("content-url").contains("/images/")) {
				JSONObject thumbnailImage = new JSONObject();
				thumbnailImage.put("id", obj.get("id"));
				thumbnailImage.put("content-url", obj.get("content-url"));
				responseObj.put("thumbnail_image", thumbnailImage);
			} else {
				responseObj.put("id", obj.get("id"));
				responseObj.put("content-url", obj.get("content-url"));
			}
		}
		// The array data is cleared first, and the single collapsed object is then set as the
		// response data.
		apiRequest.er.setData((JSONObject[]) null);
		apiRequest.er.setData(responseObj);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		
		// Link the uploaded image to the parent entity's image field
		if(apiRequest.operation == EntityOperation.UPDATE) {
			// The image field must already be stored as a transient value on the request.
			// Otherwise the isCollection call fails.
			Field imageField = (Field) apiRequest.getTransientValue("imageTypeField");
			JSONObject inputData = new JSONObject();
			if(imageField.isCollection()) {
				String mappingTable = imageField.getTableName();
				PreDefaultEntityHandler handler = (PreDefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance();
				String thisEntityReferringCol = handler.getReferringColumnName(imageField);
				String refEntityReferringCol =  imageField.getColumnName();
				
				// For a collection field, the existing mapping rows for the parent id are read, so
				// that the update keeps the images already linked.
				DataObject mappingDO = DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), navigationInfo.getParentId(), QueryConstants.EQUAL));
				Iterator<Row> iter = mappingDO.getRows(mappingTable);
				
				JSONArray jsonArray = new JSONArray();
				while(iter.hasNext()) {
					Row row = iter.next();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", row.get(refEntityReferringCol));
					jsonArray.put(jsonObject);
				}
				// The new media id is appended after the existing ones. For example, mapped ids 5
				// and 7 plus new id 9 give [{id:5},{id:7},{id:9}].
				jsonArray.put(new JSONObject().put("id", apiRequest.inputData.getCurrentBeanObject().getId()));
				inputData.put(imageField.getName(), jsonArray);
			} else {
				inputData.put(imageField.getName(), new JSONObject().put("id", apiRequest.inputData.getCurrentBeanObject().getId()));
			}
			HashMap<String,Object> transientMap=new HashMap<>();
			// This transient flag is passed to the parent update so that validation of the image
			// reference can be skipped there.
			transientMap.put("skipImgRefEntityValidation","true");
			// The parent path is the request path with every "/images" removed. For example,
			// "requests/12/images" becomes "requests/12".
			APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), apiRequest.reqPath.replace("/images", ""), inputData, apiRequest.userId, false, false, false, false, transientMap, false,false);
			if(!SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
				LOGGER.log(Level.SEVERE, "Unexpected error occurred in updating the parent entity with the uploaded image");
				// A failed parent update is logged and raised as error 4004, so the media
				// operation does not complete silently.
				throw new SDPAPIException(4004);
			}
		}

		// The post-media hook runs for every operation, not only for update, and it receives the
		// parent id.
		DefaultEntityHandler handlerInstance = (DefaultEntityHandler)navigationInfo.getParentEntity().getHandlerInstance();
		handlerInstance.mediaPostDBOperation(event, navigationInfo.getParentId());
	}


}
