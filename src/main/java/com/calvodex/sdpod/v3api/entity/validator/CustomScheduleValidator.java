/*
 * Adds schedule-specific rules to base validation, and they run only if it passes. An add is
 * refused once the current schedule count reaches the allowed maximum. Script schedules need a
 * valid executor file, custom-function schedules must point to an existing function of type
 * schedule, and any arguments go through report validation. Before the base pre-processing,
 * validateAndPreProcess tags a user-given scheduler object with a fixed schedule name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.utils.customschedule.CustomScheduleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class CustomScheduleValidator extends DefaultEntityValidator
{
	public CustomScheduleValidator(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		boolean flag = super.validate(diff, currentBean, apiRequest);
		
		if(!flag)
		{
			return false;
		}
		
		CustomScheduleUtil csUtil = new CustomScheduleUtil();

		if(apiRequest.operation == EntityOperation.ADD)
		{
			// The current total comes from an internal GET on the custom_schedules total-count
			// endpoint.
			int count = SDPAPIUtil.invokeConvenienceOperation("custom_schedule", null, "custom_schedules/_total_count", EntityOperation.GET, new JSONObject(), null, "_total_count", null, true, true, false, false, null, false)
					.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("custom_schedules");
			int maxSchedules = csUtil.getMaximumAllowedSchedules();
	
			// The limit is inclusive. With a maximum of 10 and 10 existing schedules, adding an
			// 11th fails with 4018.
			if (count >= maxSchedules)
			{
				throw new SDPAPIException("api.customschedules.add.failure.max", 4018);
			}
		}
		
		String executionType = currentBean.getString("execution_type");
		if("script".equals(executionType))
		{
			String file_name = currentBean.getString("file_name");
			if(!CommonUtil.getInstance().isValidExecutorFile(file_name))
			{
				throw new SDPAPIException("api.customschedules.invalid.executor_file", 4001, "file_name");
			}
		}
		
		if("custom_function".equals(executionType))
		{
			JSONObject customFuncObject = currentBean.getJSONObject("custom_function");
			Long function_id = customFuncObject.getLong("id");
			JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(function_id);
			// An empty JSON object means no function was found for that id.
			if (customFunctionJSON.length() <= 0)
			{
				throw new SDPAPIException("api.customschedules.invalid.function_id", 4001, "custom_function");
			}
			String function_type = customFunctionJSON.getString("function_type");
			if(!"schedule".equals(function_type))
			{
				throw new SDPAPIException("api.customschedules.invalid.function_id", 4001, "custom_function");
			}
		}
		
		// Arguments are turned into trimmed text for reportValidation. Its result is checked in
		// order for a count error, invalid ids and duplicates, and the first one found decides the
		// error.
		if(currentBean.has("arguments") && currentBean.get("arguments") != null)
		{
			String report_arguments = currentBean.get("arguments").toString().trim();
			JSONObject reportObj = csUtil.reportValidation(report_arguments);
			if(reportObj.has("report_count_error"))
			{
				throw new SDPAPIException("api.customschedules.max.report.arguments.error", 4001, "arguments");
			}
			
			if(reportObj.has("invalid_reportIds_list"))
			{
				throw new SDPAPIException("api.customschedules.invalid.reportids", 4001, "arguments");
			}
			
			// getBoolean requires reportValidation to always return this key.
			if(reportObj.getBoolean("duplicate_report_ids_found"))
			{
				throw new SDPAPIException("api.customschedules.duplicate.reportids", 4001, "arguments");
			}
		}
		
		return true;
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// Only a non-empty scheduler object that the user supplied gets the name, and it is set
		// before super runs so the base pre-processing sees it.
		if(newBean.has("scheduler") && !newBean.isNull("scheduler") && !newBean.optJSONObject("scheduler").isEmpty() && newBean.isUserGivenField("scheduler"))
		{
			newBean.optJSONObject("scheduler").putOpt("schedule_name", "CustomSchedule");
		}
		
		super.validateAndPreProcess(oldBean, newBean);
	}
}
