/*
 * Validates each record in an API form's input batch against rules that the form's module executor
 * supplies: field types, date pairs and mandatory fields. Only add and update operations get any
 * checks. The results accumulate in the IO wrapper through SDInputValidations, and after all
 * records have been checked the wrapper's failure flag decides whether the method returns true or
 * false. A single lazily created instance is shared.
 */
package com.calvodex.servicedesk.sdpapi.framework;

import com.calvodex.servicedesk.framework.util.SDInputValidations;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SDPAPIValidations {
	
	private static final Logger LOGGER = Logger.getLogger(SDPAPIValidations.class.getName());
	private static SDPAPIValidations sdpApiValidation = null;
	
	/**
	 * Synchronized so that concurrent first calls create one instance. The class has no instance
	 * fields, so one object serves all callers.
	 */
	public static synchronized SDPAPIValidations getInstance() throws Exception{
		if (sdpApiValidation == null) {
			sdpApiValidation = new SDPAPIValidations();
		}
		return sdpApiValidation;
	}
	
	/**
	 * Runs in the order typeValidation, dateComparisonValidation, mandatoryCheck. The operation
	 * name is compared ignoring case, so a null or any other name gives an empty list and no
	 * checks.
	 */
	private List getValidationsList(SDPAPIForm apiForm) throws Exception{
		List validations = new ArrayList();
		String operationName= apiForm.getOperationName();
		if("add".equalsIgnoreCase(operationName) || "update".equalsIgnoreCase(operationName)){
			validations.add("typeValidation");
			validations.add("dateComparisonValidation");
			validations.add("mandatoryCheck");
		}
		return validations;
	}
	
	public Map getAttributeTypesMap(SDPAPIV2ModuleExecutor moduleExecutor) throws Exception{
		return moduleExecutor.getFieldTypeMap();
	}

	private List getMandatoryFieldsList(SDPAPIV2ModuleExecutor moduleExecutor) throws Exception{
		return moduleExecutor.getMandatoryInputFields();
	}
	
	private Map getDateComparisonMap(SDPAPIV2ModuleExecutor moduleExecutor) throws Exception{
		return moduleExecutor.getDateComparisonMap();
	}

    public Map getClientToServerParametersMap(SDPAPIV2ModuleExecutor moduleExecutor) throws Exception{
		return moduleExecutor.getClientToServerParamMappings();
	}
	
	
	public boolean invokeAPIInputValidation(SDPAPIForm apiForm) throws Exception{
		try {
			apiForm.getClientToServerParamMap();
			SDPAPIInputOutputWrapper ioWrapper = apiForm.getIOWrapper();
			JSONArray inputData = ioWrapper.getInputData();
			for(int j=0;j<inputData.length();j++){
				// Points the wrapper at record j so the validators read and flag that record.
				ioWrapper.setInputInstance(j);
				List validations = getValidationsList(apiForm);
				
				for(int i=0 ; i<validations.size() ; i++){
					String validationType = (String) validations.get(i);  
					if("mandatoryCheck".equals(validationType)){
						SDInputValidations.getInstance().checkMandatoryElements(ioWrapper,getMandatoryFieldsList(apiForm.getModuleExecutor()),apiForm);
					}
					else if("typeValidation".equals(validationType)){
						SDInputValidations.getInstance().ensurePropTypeValidation(ioWrapper,getAttributeTypesMap(apiForm.getModuleExecutor()),apiForm);
					}
					else if("dateComparisonValidation".equals(validationType)){
						SDInputValidations.getInstance().crossCheckDates(ioWrapper, getDateComparisonMap(apiForm.getModuleExecutor()));
					}
				}
			}
			// Checked once after every record, so a single failing record fails the whole batch;
			// the thrown exception goes to the handler below, which returns false.
			if(ioWrapper.getIsInputValidationFailed()){
				throw new Exception();
			}
			ioWrapper.setInputInstance(0);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Error while validating API Input : " + ex.getMessage() );
                        ex.printStackTrace();
			return false;
		}
		
		return true;
	}
}
