/*
 * Turns a non-null holiday_date into an object holding the raw value as a string and a date string
 * formatted for the logged-in user; other fields use the base transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONObject;

public class HolidayEntityTransformer extends EntityTransformer{

	public HolidayEntityTransformer (Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		  // The value is parsed as a long, so a non-numeric date throws. For example,
		  // 1700000000000 becomes {"value":"1700000000000","display_value":<formatted date>}.
		  if(("holiday_date").equals(field.getName()) && value!=null && value!=JSONObject.NULL) {
			  String displayValue = SiteUtil.getInstance().getDateAsString(APIContext.getLoggedInUserId(),Long.parseLong(value.toString()));
			  JSONObject result = new JSONObject();
			  result.put("value",String.valueOf(value));
			  result.put("display_value",displayValue);
			  return result;
		  }
		  return super.getTransformedValue(field,value,listInfo);
	}
}
