/*
 * Fills the internal column values for an operational day's hours: on add from the whole
 * hours_of_operation object, on update from only the changed time fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class OperationalDayValidator extends DefaultEntityValidator
{

	public OperationalDayValidator(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public void preProcess(Map<String,FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		super.preProcess(diff, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// Add derives every internal value from hours_of_operation, which is passed as null when
		// absent.
		if(apiRequest.operation.equals(EntityOperation.ADD)){
			OperationalHourUtil.getInstance().populateHoursOfOperationInfoInBean(currentBean, currentBean.optJSONObject("hours_of_operation"));
		}else if(apiRequest.operation.equals(EntityOperation.UPDATE) && diff != null){				
			Iterator iter = diff.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				// Only the four time fields are handled, matched regardless of letter case. Each
				// non-null new value is expected to be a JSON object; it is converted and stored
				// under the field name plus _internal, so start_time goes to start_time_internal.
				if(key.equalsIgnoreCase("start_time") || key.equalsIgnoreCase("end_time") || key.equalsIgnoreCase("break_start_time") || key.equalsIgnoreCase("break_end_time")){
					FieldDiff fieldObject = diff.get(key);
					JSONObject valueObject = (JSONObject)fieldObject.getNewValue();
					// A value cleared to null leaves the existing _internal value untouched.
					if(!JSONObject.NULL.equals(valueObject)){
						currentBean.put(key+"_internal", OperationalHourUtil.getInstance().setColumnDetails(valueObject));
					}
				}
			}
			
		}
		
	}

}
