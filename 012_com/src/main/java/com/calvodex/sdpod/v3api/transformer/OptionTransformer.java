/*
 * Renders pick-list options for the v3 API. initListRendering loads, in one query, the non-deleted
 * images linked to the option ids of a result set and stores them on the current request as a
 * transient map. transformEntityJSON later reads that map to add a pictures array to each option's
 * JSON, next to any additional attributes. The two methods share state only through that request
 * value, so initListRendering must run first in the same request or no option gets pictures.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionTransformer extends DefaultEntityTransformer {

    public OptionTransformer (Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The id is read before the possible removal below, so the attribute and image lookups
        // still use it even when the id is hidden from the output.
        Long pickListId = entityJSON.getId();
		// Options of a dynamic field without a referenced entity are exposed without their id
		if(navInfo != null && navInfo.getRefField() != null && navInfo.getRefField().isDynamicField()
				&& navInfo.getRefField().getRefEntity() == null){
			entityJSON.remove("id");
		}
        // Attributes are looked up by option id and added only when one exists, so options without
        // them carry no additional_attributes key.
        JSONObject additionalAttributes = AdditionalFieldUtil.getAdditionalAttributeObj (pickListId);
        if (additionalAttributes != null) {
            entityJSON.put("additional_attributes", additionalAttributes);
        }
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Null when initListRendering has not run for this request; in that case no option gets a
		// pictures array.
		Map<Long,List<Long>> pickListVsImgMap = apiRequest.getTransientValue("pickListVsImgMap") != null ? (Map) apiRequest.getTransientValue("pickListVsImgMap") : null;
		if(pickListVsImgMap != null && pickListVsImgMap.containsKey(pickListId)){
			JSONArray jsonArray = new JSONArray();
			String imgPath = "/api/v3";
			// For an allowed-values listing the URL is rebuilt from the entity path, the optional
			// entity id, and the referring field's holder and field names; the casts assume the
			// referring field is a DynamicField and throw otherwise.
			if("allowed_values_for_fields".equals(apiRequest.convenienceOperationName)){
				imgPath = imgPath + apiRequest.entity.getPath();
				if(apiRequest.entityId != null){
					imgPath = imgPath + "/" + apiRequest.entityId;
				}
				imgPath = imgPath + "/" + ((DynamicField)listInfo.getAllowedValuesInfo().getReferringField()).getUdfHolder().getName()
						+ "/" + ((DynamicField)listInfo.getAllowedValuesInfo().getReferringField()).getName();
			} else {
				imgPath = imgPath + apiRequest.reqPath;
			}
			// Example: reqPath '/options' gives '/api/v3/options'; if isSlashNeeded returns true
			// and the option id is 42, image 7 later gets content-url
			// '/api/v3/options/42/images/7'.
			imgPath = imgPath + (isSlashNeeded(imgPath)? "/" : "")+pickListId;
			List<Long> imgIds = pickListVsImgMap.get(pickListId);
			for (Long imgId: imgIds){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", imgId);
				jsonObject.put("content-url", imgPath+"/images/"+imgId);
				jsonArray.put(jsonObject);
			}
			entityJSON.put("pictures", jsonArray);
		}
    }

	/**
	 * Only the keys of resultObj are used, as the option ids for the IN criterion; its values are
	 * not read.
	 */
	public void initListRendering(APIRequest apiRequest,Map<Long,Object[]> resultObj) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("MediaDetails"));
		selectQuery.addSelectColumn(Column.getColumn("MediaDetails","MEDIAID"));
		selectQuery.addJoin(new Join("MediaDetails", "UDF_PickListImages", new String[]{"MEDIAID"}, new String[]{"MEDIAID"}, 1));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListImages","MEDIAID"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListImages","PickListID"));
		// comparator 0: equal, 8: in
		Criteria criteria = new Criteria(Column.getColumn("MediaDetails","ISDELETED"),false,0);
		criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListImages","PickListID"),resultObj.keySet().toArray(),8));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("UDF_PickListImages");
		// Image ids are grouped by PickListID in row order; an option with no live image gets no
		// entry, which transformEntityJSON treats as having no pictures.
		Map<Long,List<Long>> pickListVsImgMap = new HashMap();
		while (iterator.hasNext()){
			Row row = iterator.next();
			Long pickListId = row.getLong("PickListID");
			Long imageId = row.getLong("MEDIAID");
			if(pickListVsImgMap.containsKey(pickListId)){
				pickListVsImgMap.get(pickListId).add(imageId);
			} else {
				List<Long> imageIds = new ArrayList<>();
				imageIds.add(imageId);
				pickListVsImgMap.put(pickListId, imageIds);
			}
		}
		// Kept on the request rather than on the transformer, so every later per-option call in
		// the same request can read it.
		apiRequest.setTransientValue("pickListVsImgMap", pickListVsImgMap);
	}
}
