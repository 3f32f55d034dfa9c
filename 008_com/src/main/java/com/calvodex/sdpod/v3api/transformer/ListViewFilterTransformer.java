/*
 * Prepares saved list-view filter records for API output by enriching their criteria. For any
 * request other than an update, transformEntityJSON walks each top-level criterion and its direct
 * children. For each one, transformCriteria adds a localized display_value, turns date values and
 * resolvable placeholders into id/name objects, and then passes the values array to replaceValues,
 * which swaps placeholder strings and referenced record ids for labelled objects. The record is
 * then marked read-only when the current user may not update it. getTransformedValue separately
 * localizes name and description and renames estimated_effort criteria to estimated_effort_ms.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterTransformer extends EntityTransformer
{
	
	public ListViewFilterTransformer(Entity entity)
	{
		super(entity);
	}

	protected static final Logger LOGGER = Logger.getLogger(ListViewFilterTransformer.class.getName());

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// With no current request, or on an update, the record is left untouched and the base
		// transformation is skipped as well.
		if(apiRequest != null && !apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			JSONArray criteriaJSON = entityJSON.getJSONArray("criteria");
			String module = entityJSON.getString("module");
			for(int i=0;i<criteriaJSON.length();i++)
			{
				JSONObject jsonObject = criteriaJSON.getJSONObject(i);
				try
				{
					transformCriteria(module, jsonObject);
				}
				catch(Exception e)
				{
					// A NumberFormatException from a top-level criterion becomes API error 4001;
					// any other exception is dropped and the loop moves on, leaving that criterion
					// partly transformed.
					if(e instanceof NumberFormatException){
						throw new SDPAPIException(4001);
					}
				}
				// Only one level of children is handled, and these calls sit outside the try, so
				// any failure here propagates to the caller.
				if(jsonObject.has("children"))
				{
					JSONArray nestedCriteria = jsonObject.getJSONArray("children");
					for(int j=0;j<nestedCriteria.length();j++)
					{
						JSONObject criterion = nestedCriteria.getJSONObject(j);
						transformCriteria(module, criterion);
					}
				}
			}
			// is_readonly is the negation of the update permission, which is checked with the
			// user, the module, the whole record and its is_public flag.
			entityJSON.put("is_readonly", !CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, entityJSON, entityJSON.getBoolean("is_public")));
			super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		}

	}
	
	private void transformCriteria(String module, JSONObject jsonObject) throws Exception {
		String fieldString = jsonObject.getString("field");
		Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fieldString);
		String displayValue=(field != null) ? SDPAPIUtil.getI18NString(field.getDisplay_name()) : fieldString ;
		jsonObject.put("display_value", displayValue);
		if (field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME))) {//value for date-time module
			Long userId = APIContext.getLoggedInUserId();
			// For 'on', exactly two values are expected and they collapse to one object: [A, B]
			// becomes [A, {id: A, name}] after put(1) and [{id: A, name}] after remove(0), where
			// name is A formatted by getDateAsString for the logged-in user.
			if (jsonObject.get("condition").equals("on")) {
				JSONArray val = jsonObject.getJSONArray("values");
				if (val.length() == 2) {
					JSONObject temp = new JSONObject();
					temp.put("id", val.getLong(0));
					temp.put("name", ServiceDeskUtil.getDateAsString(userId, val.getLong(0), "-"));
					val.put(1, temp);
					val.remove(0);
				}
			} else {
				JSONArray val = jsonObject.getJSONArray("values");
				// Any other date condition whose first value has no '$' is read as a number; with
				// a single value, put(1) appends and remove(0) leaves only the new object.
				// Placeholder values are left for replaceValues.
				if (!val.get(0).toString().contains("$")) { //datecondition (days)
					JSONObject temp = new JSONObject();
					temp.put("id", val.getLong(0));
					temp.put("name", ServiceDeskUtil.getDateAsString(userId, val.getLong(0), "-"));
					val.put(1, temp);
					val.remove(0);
				}
			}
		} else if(field != null && field.getRefEntity() != null){
			JSONArray val = jsonObject.getJSONArray("values");
			String value = val.get(0).toString();
			if (val.get(0).toString().startsWith("$(")) {  //$( PlaceHolder
				JSONObject temp = null;
				try{
					// substring(2, length - 1) strips '$(' and ')', so '$(x)' gives 'x'; autoFill
					// runs only when the referenced entity has a placeholder list that lacks that
					// name, and a failure is logged and leaves the raw string.
					if(field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName()) && !CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName()).contains(value.substring(2, value.length() - 1)))
					{
						temp = (JSONObject)PlaceHolderUtil.autoFill(value,field,null);
					}
				} catch(Exception e){
					LOGGER.log(Level.SEVERE, "Replacing placeholder value failed", e);
				}
				if (temp != null) {
					val.put(1, temp);
					val.remove(0);
				}
			}
		}
		this.replaceValues(field, jsonObject.getJSONArray("values"));
	}

	/**
	 * Works in place on each element: strings containing '$(' become {id: raw string, name:
	 * localized placeholder label}, and for reference fields numeric ids are replaced by the
	 * referenced record's partial data when that is not null. Objects built earlier fail the
	 * parse; they and lookup failures are logged at info level and the element stays unchanged.
	 */
	private void replaceValues(Field field, JSONArray values) {
		String refEntName = (field != null) ? field.getRefEntityName() : null;
		for (int i = 0; i < values.length(); i++) {
			String value = values.get(i).toString();
			if(value.contains("$(")) {				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", value);
				jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(this.removeParenthesis(value)));
				values.put(i, jsonObject);
			}
			else if(refEntName != null) {
				try {
					Long id = Long.parseLong(value);
					JSONObject partialData = null;
					// These reference types, and queue only when sites are enabled, are fetched
					// through a full GET API call on the referenced entity with navigation from
					// this field; all others use the handler's getPartialData.
					if(refEntName.equals("change_status") || refEntName.equals("subcategory") || refEntName.equals("item") || (refEntName.equals("queue") && ServiceDeskUtil.getInstance().isSiteEnabled())) {
						NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null, field, null);
						partialData = (JSONObject)SDPAPIUtil.invokeAPICall(field.getRefEntityName(), id, EntityOperation.GET, null, navInfo, "allowed_values", value, true, false, false, null, true, null).er.getData();
					} else {
						partialData = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(id);
					}
					if(partialData != null) {
						values.put(i, partialData);
					}
				}catch(Exception e) {
					LOGGER.info("Exception occurred while getting partialData"+e.getMessage());
				}
			}
		}
	}

	/**
	 * '$(me)' becomes 'me'; strings not starting with '$(' are returned unchanged.
	 */
	private String removeParenthesis(String vname) {
		if (vname.startsWith("$(")) {
			vname = vname.substring(vname.indexOf("$(") + 2, vname.length() - 1);
		}
		return vname;
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		Object toRet = value;
		if(value != null){
			if ("name".equals(field.getName()) || "description".equals(field.getName())) {
				toRet = SDPAPIUtil.getI18NString(value.toString());
			} else {
				toRet = super.getTransformedValue(field, value, listInfo);
			}
		}
		// Runs on the already transformed array and only rewrites the field name inside each
		// condition.
		if (field.getName().equals("criteria") && value != null && (toRet instanceof JSONArray)) {
            JSONArray conditions = (JSONArray) toRet;
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.optJSONObject(i);
                String fieldStr = condition.optString("field");
                if (fieldStr.equals("estimated_effort")) {
                    condition.put("field", "estimated_effort_ms");
                }
            }
        }
		return toRet;
	}
}
