/*
 * Checks and normalizes the attributes of an API input held in an SDPAPIInputOutputWrapper,
 * reporting problems through its operation status. Type checks parse numbers, clamp percentages
 * and turn reference entities given by id or name into ids, writing each accepted value back into
 * the wrapper as text; name lookups go through an AeSdpBridgeInterface loaded by class name.
 * Failures gather in the wrapper's format-failed and unknown-reference lists and in a local list,
 * then handleFailedAttributes adds one error per kind and marks the input as failed. Other checks
 * cover mandatory fields, start dates against end dates and values that must be unique in a table.
 * The static messageUtil is set only by getInstance, so the object must be obtained through it
 * before any check that reports an error.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDInputValidations {

	private static final Logger LOGGER = Logger.getLogger(SDInputValidations.class.getName());
	private static SDInputValidations sdInputValidation = null;
	private static MessageUtil messageUtil = null;

	/**
	 * The first call builds the shared instance and fetches MessageUtil; later calls return the
	 * same object.
	 */
	public static synchronized SDInputValidations getInstance() throws Exception {
		if (sdInputValidation == null) {
			sdInputValidation = new SDInputValidations();
			messageUtil = MessageUtil.getInstance();
		}
		return sdInputValidation;
	}

	/**
	 * This method will execute additional input type checks for the given attributes
	 * 
	 * @param inputWrapper
	 * @param types
	 * @param apiForm
	 */
	public void ensurePropTypeValidation(SDPAPIInputOutputWrapper inputWrapper, Map types, SDPAPIForm apiForm) throws Exception {
		// Each key of types is an attribute name and its value a type name such as Percentage,
		// DateTime, Double, Integer, String or a reference entity type. Attributes absent from the
		// input are skipped, so optional fields are checked only when sent.
		Iterator itr = types.keySet().iterator();
		List failedAttributes = new ArrayList();
		while (itr.hasNext()) {
			String attribute = (String) itr.next();
			String type = (String) types.get(attribute);
			if (inputWrapper.getInputAttribute(attribute) != null && !callTypeVerification(inputWrapper, attribute, type)) {
				failedAttributes.add(attribute);
			}
		}
		// Runs once after all attributes, so every failure is reported in one pass rather than
		// stopping at the first.
		handleFailedAttributes(failedAttributes, inputWrapper);
	}

	/**
	 * Builds up to three error statuses: attributes whose reference value was not a JSON object,
	 * those whose name matched no entity, and the rest that failed. The specific lists are removed
	 * from the local list first, so a failed lookup is reported only under its specific message;
	 * with failures [status, priority] and status unknown, the generic message lists only
	 * [priority].
	 */
	private void handleFailedAttributes(List failedAttributes, SDPAPIInputOutputWrapper ioWrapper) throws Exception {
		if (ioWrapper.getFormatFailedFields().size() > 0) {
			List paramsList = new ArrayList();
			paramsList.add(ioWrapper.getFormatFailedFields().toString());
			ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.input.referentity.jsonformat", paramsList));
			ioWrapper.setIsInputValidationFailed(true);
		}
		if (ioWrapper.getUnknownReferEntityFields().size() > 0) {
			List paramsList = new LinkedList();
			paramsList.add(ioWrapper.getUnknownReferEntityFields().toString());
			ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.input.referentity.unknownvalue", paramsList));
			ioWrapper.setIsInputValidationFailed(true);
		}
		failedAttributes.removeAll(ioWrapper.getFormatFailedFields());
		failedAttributes.removeAll(ioWrapper.getUnknownReferEntityFields());
		if (failedAttributes.size() > 0) {
			List paramsList = new ArrayList();
			paramsList.add(failedAttributes.toString());
			ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.invalid", paramsList));
			ioWrapper.setIsInputValidationFailed(true);
		}
	}

	/**
	 * Returns false when the value cannot be converted, and on success overwrites the attribute
	 * with the converted value's text, so later code reads normalized strings. Percentage "150"
	 * becomes 150, is clamped to 100 and stored as "100"; Percentage "abc" gets null from
	 * checkNumeric, the clamp comparison then throws on unboxing, checkPercentage returns null and
	 * the attribute fails.
	 */
	private boolean callTypeVerification(SDPAPIInputOutputWrapper ioWrapper, String attribute, String type) throws Exception {
		Object checkValue = ioWrapper.getInputAttribute(attribute);
		if (type.equals("Percentage")) {
			checkValue = checkPercentage(checkValue);
		} else if (type.equals("DateTime")) {
			// DateTime values are parsed as whole numbers, the same way as Integer; a v2 client's number
			// (the executors read it as a Long) stays as given.
			if (checkValue instanceof Long) {
				return true;
			}
			checkValue = checkNumeric(checkValue);
		} else if (type.equals("Double")) {
			checkValue = checkDouble(checkValue);
		} else if (!type.equals("String")) {
			if (type.equals("Integer")) {
				checkValue = checkNumeric(checkValue);
			} else if (!type.startsWith("Helpdesk_") && !type.equals("Support_Group")) {
				// The v2 executors' own types (Boolean, String_Array, Object, ReferEntity_User ...)
				// have no check here: the value stays as the client gave it.
				return true;
			} else {
				checkValue = convertNameToIDType(ioWrapper, attribute, checkValue, type);
				// An empty result means the client sent an explicit null or empty value, so the
				// attribute is cleared rather than failed.
				if ("".equals(checkValue)) {
					ioWrapper.setInputAttribute(attribute, null);
					return true;
				}
			}
		}
		if (checkValue == null) {
			return false;
		}
		ioWrapper.setInputAttribute(attribute, checkValue.toString());
		return true;
	}

	/**
	 * A JSON object with an id yields that id as it is, with no lookup; one with only a name is
	 * looked up by name; one with neither returns null, which the caller reports as a plain
	 * invalid attribute. A value that is not a JSON object is accepted only when it is null or
	 * empty, returning "" so the caller clears it; anything else, such as a bare "Open", is
	 * recorded as a format failure.
	 */
	public Object convertNameToIDType(SDPAPIInputOutputWrapper ioWrapper, String attribute, Object checkValue, String type) throws Exception {
		try {
			JSONObject inputJson = (JSONObject) checkValue;
			if (inputJson.has("id")) {
				return inputJson.get("id");
			} else if (inputJson.has("name")) {
				checkValue = inputJson.get("name");
				// A name given as JSON null (whose text is "null") or as an empty string clears
				// the field instead of being looked up.
				if ("null".equals(checkValue + "") || "".equals(checkValue)) {
					return "";
				}
			}else{
				return null;
			}
		} catch (ClassCastException ex) {// No I18N
			if ("null".equals(checkValue + "") || "".equals(checkValue)) {//No I18N
				return "";
			}
			ioWrapper.addFormatFailedField(attribute);
			return null;
		}
		return convertReferEntityNameToID(ioWrapper, attribute, checkValue, type);
	}

	/**
	 * A type outside the five handled here leaves convertedValue null, so it is reported as
	 * unknown just like a name the lookup did not find.
	 */
	public Object convertReferEntityNameToID(SDPAPIInputOutputWrapper ioWrapper, String attribute, Object checkValue, String type) throws Exception {
		Object convertedValue = null;

		if (type.equals("Helpdesk_Status")) {
			convertedValue = convertToStatusID(checkValue);
		} else if (type.equals("Helpdesk_Priority")) {
			convertedValue = convertToPriorityID(checkValue);
		} else if (type.equals("Support_Group")) {
			convertedValue = convertToGroupID(checkValue);
		} else if (type.equals("Helpdesk_User")) {
			convertedValue = convertToUserID(checkValue);
		} else if (type.equals("Helpdesk_TaskType")) {
			convertedValue = convertToTaskTypeID(checkValue);
		}
		
		if (convertedValue == null) {
			ioWrapper.addUnknownReferEntityField(attribute);
		}
		return convertedValue;
	}

	/**
	 * Each convertTo method creates a fresh bridge by reflection, asks it for the id of the named
	 * entity of one type and casts the result to Long. The status, priority and user lookups log a
	 * failure and rethrow it, while the task type and group lookups pass it on without logging.
	 */
	public Long convertToStatusID(Object str) throws Exception {
		try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return (Long) sdpBridge.getReferEntityID((String) str, "Helpdesk_Status");
		} catch (Exception error) {
			LOGGER.log(Level.INFO, "Status entered not valid" + error);// No I18N
			throw error;
		}
	}
	
	public Long convertToPriorityID(Object str) throws Exception {
		try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return (Long) sdpBridge.getReferEntityID((String) str, "Helpdesk_Priority");
		} catch (Exception error) {
			LOGGER.log(Level.INFO, "Status entered not valid" + error);// No I18N
			throw error;
		}
	}
	
	public Long convertToUserID(Object str) throws Exception {
		try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return (Long) sdpBridge.getReferEntityID((String) str, "Helpdesk_User");
		} catch (Exception error) {
			LOGGER.log(Level.INFO, "Status entered not valid" + error);// No I18N
			throw error;
		}
	}
	
	public Long convertToTaskTypeID(Object str) throws Exception {
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		return (Long) sdpBridge.getReferEntityID((String) str, "Helpdesk_TaskType");
	}
	
	public Long convertToGroupID(Object str) throws Exception {
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		return (Long) sdpBridge.getReferEntityID((String) str, "Support_Group");
	}

	/**
	 * The text "null" (which a null argument also becomes), an empty string and a lone "-" all
	 * count as 0. Anything else must be a String holding a whole number; a non-String or
	 * unparseable value is logged and gives null, the caller's sign of failure. For example "42"
	 * gives 42 and "4.2" gives null.
	 */
	public Long checkNumeric(Object str) throws Exception {
		if ("null".equals(str + "") || "".equals(str) || "-".equals(str)) {
			return new Long(0);
		} else {
			try {
				return new Long((String) str);
			} catch (Exception error) {
				LOGGER.log(Level.INFO, "Not valid number" + str + error);// No I18N
				return null;
			}
		}
	}

	/**
	 * Same rules as checkNumeric but parses a decimal, so "4.2" gives 4.2.
	 */
	public Double checkDouble(Object str) throws Exception {
		if (str == null || "null".equals(str + "") || "".equals(str) || "-".equals(str)) {// No I18N
			return new Double(0);
		} else {
			try {
				return new Double((String) str);
			} catch (Exception error) {
				LOGGER.log(Level.INFO, "Not valid number" + str + error);// No I18N
				return null;
			}
		}
	}

	public Long checkPercentage(Object str) throws Exception {
		Long val = null;
		// Here "null" matches only as a String, since str is compared without first being turned
		// into text.
		if (str == null || "null".equals(str) || "".equals(str) || "-".equals(str)) {// No I18N
			return new Long(0);
		} else {
			try {
				// Parsing goes through checkNumeric on the value's text, so a Long input such as 7
				// is also accepted.
				val = this.checkNumeric(str + "");
				// clamp the value to the 0..100 range
				if (val < 0) {
					val = 0L;
				} else if (val > 100) {
					val = 100L;
				}
				return val;
			} catch (Exception error) {
				LOGGER.log(Level.INFO, "Not valid number" + str + error);// No I18N
				return null;
			}
		}
	}
	
	/**
	 * This method will execute additional input checks to check that the mandatory elements are present
	 *  and not empty
	 *  
	 * @param ioWrapper
	 * @param mandatoryFieldsList
	 * @param apiForm
	 */
	public void checkMandatoryElements(SDPAPIInputOutputWrapper ioWrapper, List mandatoryFieldsList, SDPAPIForm apiForm) throws Exception {
		apiForm.getServerToClientParamMap();
		List failedAttributes = new ArrayList();
		for (String prop : (ArrayList<String>) mandatoryFieldsList) {
			// For update, only fields that are present are checked, so leaving a mandatory field
			// out of an update passes while sending it as null or empty fails; other operations
			// require every listed field.
			if("update".equals(apiForm.getOperationName())){
				if(ioWrapper.getInputAttribute(prop) !=null && "null".equals(ioWrapper.getInputAttribute(prop)+"") || ioWrapper.getInputAttribute(prop) !=null && "".equals(ioWrapper.getInputAttribute(prop).toString()) ) {
					failedAttributes.add(prop);
				}
			} else {
				// A field that is absent, sent as null (text "null") or empty fails. An absent field
				// fails without reaching toString.
				if (ioWrapper.getInputAttribute(prop) == null || "null".equals(ioWrapper.getInputAttribute(prop)+"") || "".equals(ioWrapper.getInputAttribute(prop).toString())) {
					failedAttributes.add(prop);
				}
			}
			
		}
		if (failedAttributes.size() > 0) {
			List paramsList = new ArrayList();
			paramsList.add(failedAttributes.toString());
			String messageKey = "sdp.api.validation.mandatory.notfound";
			// For update the failure is reported as an emptied field rather than a missing one.
			if("update".equals(apiForm.getOperationName())) {
				messageKey = "sdp.api.validation.mandatory.update.empty";
			}
			ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("error", messageKey, paramsList));
			ioWrapper.setIsInputValidationFailed(true);
		}
	}
	
	/**
	 * This method will execute additional input checks for comparing start dates with their end dates
	 * 
	 * @param inputWrapper
	 * @param startDates
	 */
	public void crossCheckDates(SDPAPIInputOutputWrapper inputWrapper, Map startDates) throws Exception {
		// Each key of startDates names a start date attribute and its value the matching end date
		// attribute.
		for (Object entry : startDates.keySet()) {
			crossCheckStartDate(inputWrapper, entry.toString(), startDates.get(entry).toString());
		}
	}

	/**
	 * Both values are read as Strings holding whole numbers; a non-numeric one throws, and the
	 * exception is logged and rethrown.
	 */
	public void crossCheckStartDate(SDPAPIInputOutputWrapper ioWrapper, String dateOne, String dateTwo) throws Exception {
		try {
			Long one = null;
			Long two = null;
			String ONE = (String) ioWrapper.getInputAttribute(dateOne);
			String TWO = (String) ioWrapper.getInputAttribute(dateTwo);
			one = ONE == null ? null : new Long(ONE);// No I18N
			two = TWO == null ? null : new Long(TWO);// No I18N
			
			// A missing start counts as 0, a missing end takes the start's value, and a zero start
			// forces the end to 0, so the check can fail only when both are given, the start is
			// not 0 and it is later than the end. Start 600 with end 500 gives an error; start 600
			// with no end compares 600 with 600; no start compares 0 with 0.
			one = one == null ?( 0l):one;
			two = two == null ? one==0l?0l:one : two;
			two = one==0l?0l:two;
			if (one > two) {
				List paramsList = new ArrayList();
				paramsList.add(dateOne);
				paramsList.add(dateTwo);
				ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.validation.datecomparison.failed", paramsList));
				ioWrapper.setIsInputValidationFailed(true);
			}
		} catch (Exception error) {
			LOGGER.log(Level.INFO, "Date condition not satisfied :: " + dateOne + " :: " + error);
			throw error;
		}
	}


	/**
	 * Whether another item already holds the value (any case) that has to be unique under the
	 * name (TaskTemplate, ProjectTemplate, ProjectCode ...: the declarations' unique values); the
	 * item of excludeId, when given, does not count. False for a name that declares none.
	 */
	public boolean checkUniqueValueExists(String attrName, String attrValue, Long excludeId) throws Exception {
		// The entry for the name holds the table, the column holding the value and, optionally,
		// the id column used to leave one item out.
		String[] tableDetails = (String[]) com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIDeclarationsUtil.getInstance().getUniqueValidationTableDetailsMap().get(attrName);
		if (tableDetails == null || attrValue == null) {
			return false;
		}
		// The value is trimmed before matching, so surrounding spaces in the input do not make a
		// distinct value.
		com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(tableDetails[0], tableDetails[1]), attrValue.trim(), com.adventnet.ds.query.QueryConstants.EQUAL, false);
		// The exclusion is added only when an id is given and the entry names an id column;
		// otherwise the item being edited can match itself.
		if (excludeId != null && tableDetails.length > 2) {
			criteria = criteria.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(tableDetails[0], tableDetails[2]), excludeId, com.adventnet.ds.query.QueryConstants.NOT_EQUAL));
		}
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableDetails[0], criteria).containsTable(tableDetails[0]);
	}
}
