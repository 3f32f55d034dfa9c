/*
 * Prepares saved list-view filters for output. Each record gets is_readonly from the filter update
 * permission check. For external requests, filters created by the system user take inactive,
 * updated_on and updated_by from their entry in default_filter_status, or lose the update fields
 * when there is none; default_filter_status is then removed. After the parent transformation, GET
 * requests on the task module turn associated_entity criterion values into id and name objects.
 * The overrides suffix referenced ids with "_NA", pass I18N strings through raw for internal
 * requests and turn an empty range_criteria into an empty array.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterTransformer extends DefaultEntityTransformer
{
	protected static final Logger LOGGER = Logger.getLogger(ListViewFilterTransformer.class.getName());
	public ListViewFilterTransformer(Entity entity) 
	{
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null)
		{
			String module = entityJSON.getString("module");
			// is_readonly is the inverse of the update permission; optInt gives scope 0 when it is
			// absent.
			entityJSON.put("is_readonly", !CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId,module,entityJSON, entityJSON.optInt("scope")));
			if(!apiRequest.isInternalReq)
			{
				JSONObject jsonObject = entityJSON.optJSONObject("created_by");
				// optLong gives 0 for a missing creator id, so such filters skip this branch.
				if(jsonObject!=null && jsonObject.optLong("id")==ServiceDeskUtil.getInstance().getSystemUser().longValue()){
					JSONArray defaultFilterStatus = entityJSON.optJSONArray("default_filter_status");
					int index = CustomFilterUtil.getInstance().getUpdateInfoIndexForPortal(defaultFilterStatus);
					// -1 means no entry was found, so the filter is shown as active and never
					// updated.
					if(index==-1){
						entityJSON.remove("updated_on");
						entityJSON.remove("updated_by");
						entityJSON.put("inactive",false);
					}
					else{
						JSONObject filterStatusJSON = defaultFilterStatus.getJSONObject(index);
						Field updated_on = entity.getFieldByName("updated_on");
						Field updated_by = entity.getFieldByName("updated_by");
						long updatedOn = filterStatusJSON.getLong("updated_on");
						long updatedBy = filterStatusJSON.getLong("updated_by");
						entityJSON.put("inactive",filterStatusJSON.getBoolean("inactive"));
						// The raw ids and times go through getTransformedValue so they match the
						// format of other fields.
						entityJSON.put("updated_on",getTransformedValue(updated_on,Long.valueOf(updatedOn),listInfo));
						entityJSON.put("updated_by",getTransformedValue(updated_by,Long.valueOf(updatedBy),listInfo));
					}
				}
				entityJSON.remove("default_filter_status");
			}
			super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navInfo);
			if("task".equals(module) && EntityOperation.GET.equals(apiRequest.operation))
			{
				for (Object crit : entityJSON.getJSONArray("criteria")) {
					JSONObject criteria = (JSONObject) crit;
					if ("associated_entity".equals(criteria.getString("field")) && criteria.opt("values") != null) {
						JSONArray values = criteria.getJSONArray("values");
						JSONArray transformedValues = new JSONArray();
						// Each raw value becomes an object whose name is the i18n text for
						// "sdp.report.task.module." followed by that value.
						for (Object mod : values) {
							transformedValues.put(new JSONObject().put("id", mod).put("name", SDPAPIUtil.getI18NString("sdp.report.task.module." + mod)));
						}
						criteria.put("values", transformedValues);
					}
				}
			}
		}
	}
	@Override
	protected Object transformReferEntityId(Long referEntityId)
	{
		// For example, 15 becomes "15_NA".
		return referEntityId+"_NA";
	}
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception 
	{
		if(FieldType.I18N_STRING.equals(field.getFieldType()) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isInternalReq)
		{
			return value;
		}
		// A null or "" range_criteria becomes []; every other field goes to the parent.
		if(FieldType.CRITERIA.equals(field.getFieldType()) && "range_criteria".equals(field.getName()) && (value == null || "".equals(value)))
		{
			return new JSONArray();
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}
