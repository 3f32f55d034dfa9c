/*
 * Validates downtime records by combining the generic entity checks with a per-module
 * implementation looked up by entity name from a map that all instances share. On add, the
 * caller's edit rights first decide the time_type stamped on the bean, and then the module
 * implementation and the parent validator run. During diff validation, schedule-only callers may
 * not touch actual times and actual-only callers may not touch scheduled times. Actual-only adds
 * and copies must also supply both actual times. Every path expects the map to hold an
 * implementation for the entity's name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DowntimeValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(DowntimeValidator.class.getName());
	/**
	 * Static, so each constructor call replaces the map seen by every instance; every lookup keys
	 * it by entity name.
	 */
	private static HashMap<String, DowntimeModuleInterface> downtimesImplMap;
	
	public DowntimeValidator(Entity entity) throws Exception {
		super(entity);
		downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
	{
		LOGGER.log(Level.INFO,"validate and preprocess the downtime data "+newBean);
		// time_type is set before the module implementation runs, so that implementation sees the
		// value chosen from the caller's edit rights.
		preProcessData(newBean);
		DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
		downTimesImpl.validateAndPreProcess(oldBean, newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	protected void preProcessData(EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			// Only add requests are touched. The schedule-only check is tested first, so a caller
			// who passes both checks gets SCHEDULED_ACTUAL, and a caller who passes neither keeps
			// the time_type as sent.
			if (downTimesImpl.canEditScheduleOnly(apiRequest)) {
				newBean.put("time_type", "SCHEDULED_ACTUAL");
			} else if (downTimesImpl.canEditActualOnly(apiRequest)) {
				newBean.put("time_type", "ACTUAL");
			}
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception 
	{
		// The downtime checks run only when the parent validation passes. They report failure by
		// throwing, so the returned flag is always the parent's.
		boolean validated  = super.validate(diff, currentBean, apiRequest);
		if (validated) {
			validateInvalidFields(diff, currentBean,apiRequest);
			DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
			downTimesImpl.validate(diff, currentBean, apiRequest);
		}
		return validated;
	}

	private void validateInvalidFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			APIRequest apiRequest) throws Exception
	{
		DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
		EntityOperation operation = apiRequest.operation;
		if (downTimesImpl.canEditScheduleOnly(apiRequest))
		{
			List<String> nonEditableFields = Arrays.asList("actual_start_time","actual_end_time");
			checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
		} 
		else if(downTimesImpl.canEditActualOnly(apiRequest))
		{
			// An absent flag counts as false. Otherwise its text is parsed with Boolean.valueOf,
			// so "true" in any letter case marks a copy and any other text does not.
			Boolean isCopyOperation = apiRequest.getTransientValue("IS_COPY_OPERATION") != null && Boolean.valueOf(apiRequest.getTransientValue("IS_COPY_OPERATION").toString());
			List<String> nonEditableFields = Arrays.asList("scheduled_start_time","scheduled_end_time");
			checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
			if(isCopyOperation || apiRequest.operation.equals(EntityOperation.ADD))
			{
				List<String> mandatoryFields = Arrays.asList("actual_start_time","actual_end_time");
				List<String> validFields = new ArrayList<>();
				for (String field : mandatoryFields) {
					// Collects each actual time that is null in the current bean. For example, an
					// add with only actual_start_time set yields [actual_end_time] and error 4012
					// naming it, while a copy gets a fixed message instead of the list.
					if(currentBean.isNull(field)) {
						validFields.add(field);
					}
				}
				if(!validFields.isEmpty()) {
					if(isCopyOperation) {
						throw new SDPAPIException("api.downtime.copy.errormsg",4012);
					}else {
						throw new SDPAPIException(4012,validFields);
					}
				}
			}
		}
	}

	protected void checkNonEditableFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			EntityOperation operation, List<String> nonEditableFields) throws Exception 
	{
		List<String> invalidFields = new ArrayList<>();
		for(String field : nonEditableFields) {
				// On add, a field counts only if the caller supplied it with a non-null value. On
				// update, any diff entry counts, even one that clears the field, and other
				// operations never flag. All offending fields are gathered first, so the single
				// 4009 error names them all.
				if ((operation.equals(EntityOperation.ADD) && (currentBean.isUserGivenField(field) && !currentBean.isNull(field)))
			|| ((operation.equals(EntityOperation.UPDATE)) && diff.containsKey(field))) {
					invalidFields.add(field);
				}
			}
		if(!invalidFields.isEmpty())
		{
			throw new SDPAPIException(4009,invalidFields);
		}
	}
	
	
	/**
	 * The downtime's times within its parent's schedule; a module's validator that has a parent
	 * schedule bounds them, none is bounded here.
	 */
	public void validateDowntimeWithParentSchedule(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
	}
}
