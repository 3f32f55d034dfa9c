/*
 * Adjusts archived work order JSON for output. After the base transform, it adds the archived To
 * and Cc recipient lists, which are looked up by the current API request's entity id rather than
 * by any value in the JSON. For single field values, it turns multi-select text into arrays and
 * formats certain double fields as strings.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArcWorkOrderTransformer extends EntityTransformer{

	public ArcWorkOrderTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// An empty Hashtable is passed in, and the recipient details come back in the returned
		// table under TOADDRESS and CCADDRESS.
		Hashtable recipientsHash = SDArchiveWOUtil.getInstance().getArcRecipientDetails(new Hashtable(), apiRequest.entityId);
		
		if(recipientsHash.containsKey("TOADDRESS") && recipientsHash.get("TOADDRESS") != null){
			// Comma-separated text becomes a JSON array: "p,q" gives ["p","q"]. Entries are not
			// trimmed.
			entityJson.put("email_to",  new JSONArray(((String)recipientsHash.get("TOADDRESS")).split(",")));
		}
		
		if(recipientsHash.containsKey("CCADDRESS") && recipientsHash.get("CCADDRESS") != null){
			entityJson.put("email_cc",  new JSONArray(((String)recipientsHash.get("CCADDRESS")).split(",")));
		}
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		String fieldName = field.getName();
		if(field.getFieldType() == FieldType.MULTI_SELECT){
			// Null, JSONObject.NULL or empty text becomes an empty array. That array still passes
			// through the double check below and then the base transform.
			if(value == null || value.equals(JSONObject.NULL) || value.toString().isEmpty()){
				value = new JSONArray();
			}
			else{
				if(value instanceof JSONArray){
					return super.getTransformedValue(field,value,listInfo);
				}else if(value instanceof String){
					// Multi-select text is split on semicolons, so "x;y" becomes ["x","y"]. Values
					// of any other type pass on unchanged.
					String[] valueArr = ((String)value).split(";");
					value = new JSONArray(valueArr);
				}
			}
		}

		// Only double fields whose name contains udf_, or is service_cost or total_cost, get the
		// global number format. A null value yields JSONObject.NULL.
		if(field.getFieldType() == FieldType.DOUBLE && (fieldName.contains("udf_") || "service_cost".equals(fieldName) ||"total_cost".equals(fieldName))){
			return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig(value instanceof Double ? (Double)value : new Double(value.toString()));
		}
		return  super.getTransformedValue(field,value,listInfo);
	}

}
