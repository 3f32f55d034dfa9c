package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The executor of one entity of the v2 API. The servlet finds it by the entity's name
 * (conf/SDPAPIModuleExecutors.properties), hands it the call's form and asks it to run:
 * invokeOperation runs performOperation and turns a failure into the call's error status. The
 * defaults below (and the parameter mappings of the older executor it extends) are those of an
 * entity with no special needs; each executor says what differs.
 */
public abstract class SDPAPIV2ModuleExecutor extends com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor
{
	private static Logger logger = Logger.getLogger(SDPAPIV2ModuleExecutor.class.getName());

	protected SDPAPIForm apiForm;
	protected MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		super(apiForm == null ? null : apiForm.getOperationName(), apiForm == null ? null : apiForm.getTechnicianID());
		this.apiForm = apiForm;
	}

	/**
	 * The older framework's entry: runs the operation on the form it hands over.
	 */
	public Object performOperation(com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm form) throws SDPAPIException, Exception
	{
		if (form instanceof SDPAPIForm)
		{
			this.apiForm = (SDPAPIForm) form;
		}
		return performOperation();
	}

	/**
	 * Does the call's operation: puts the output and the status messages into the form.
	 */
	public abstract Object performOperation() throws SDPAPIException, Exception;

	/**
	 * The fields answered when the call names none.
	 */
	public abstract String[] getDefaultFields() throws Exception;

	/**
	 * Runs the operation. A failure becomes the call's error status: the exception's own status
	 * message where it has one, else its message.
	 */
	public Object invokeOperation() throws Exception
	{
		try
		{
			return performOperation();
		}
		catch (ServiceDeskException e)
		{
			logger.log(Level.INFO, "The API operation failed", e);
			apiForm.addOperationStatus("0", e.getStatusMessageForm() != null ? e.getStatusMessageForm() : messageUtil.constructMSGForm("error", e.getMessage()));
		}
		catch (SDPAPIException e)
		{
			logger.log(Level.INFO, "The API operation failed", e);
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", e.getMessage()));
		}
		return null;
	}

	/* ---------------- what the entity is ---------------- */

	/**
	 * The entity's name in the answer (the entity of the URL without its plural s).
	 */
	public String getSingularModuleName() throws Exception
	{
		String entity = apiForm.getEntity();
		return entity != null && entity.endsWith("s") ? entity.substring(0, entity.length() - 1) : entity;
	}

	/**
	 * The submit action of the operation (the legacy action's name), where it has one.
	 */
	public String getSubmitAction() throws Exception
	{
		return null;
	}

	/**
	 * The submit actions that need the entity's id.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception
	{
		return new String[]{"GET", "UPDATE", "DELETE"};
	}

	/**
	 * The submit actions that need a list of ids.
	 */
	public String[] getIDsRequiredSubmitAction() throws Exception
	{
		return new String[0];
	}

	/**
	 * The list view whose rows answer GET_ALL; null when the executor lists by itself.
	 */
	public String getListDispatchMapping() throws Exception
	{
		return null;
	}

	/**
	 * Whether the framework checks the input before the operation (the form can turn it off).
	 */
	public Boolean isValidationNeeded() throws Exception
	{
		return apiForm.isValidationNeeded();
	}

	/**
	 * Whether the path is one the entity answers: any path of a known entity.
	 */
	public boolean isValidAPIRequest(String requestPath) throws Exception
	{
		return requestPath != null;
	}

	/**
	 * A call without login is let in when the entity is one of those without login.
	 */
	public Boolean hasNonloginAuthorization(SDPAPIForm form) throws Exception
	{
		return form.isNonLoginEntity();
	}

	/**
	 * Whether the entity's id is taken as it is, without checking that it belongs to the module.
	 */
	public boolean skipModuleIDCheck() throws Exception
	{
		return false;
	}

	/**
	 * The module the call's uploaded files are attachments of (the entity).
	 */
	public String getAttachmentModuleName() throws Exception
	{
		return apiForm.getEntity();
	}

	/**
	 * The table of the entity's additional fields; null for an entity without them.
	 */
	public String getUdfTableName()
	{
		return null;
	}

	/**
	 * The entity's additional fields by their names in the API ("udf_fields.<name shown>"): their
	 * types (DateTime for date fields, else String), their columns for one record's input, and
	 * their columns in the list views. Empty for an entity without them.
	 */
	public Map getUDFFieldTypeMap() throws Exception
	{
		return getUDFMap(true);
	}

	public Map getUDFClientToServerMap() throws Exception
	{
		return getUDFMap(false);
	}

	public Map getUDFListClientToServerMap() throws Exception
	{
		Map columns = getUDFMap(false);
		for (Object key : columns.keySet())
		{
			columns.put(key, String.valueOf(columns.get(key)).toUpperCase());
		}
		return columns;
	}

	private Map getUDFMap(boolean types) throws Exception
	{
		Map udfMap = new HashMap();
		if (getUdfTableName() == null)
		{
			return udfMap;
		}
		Map fields = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
		for (Object name : fields.keySet())
		{
			Map field = (Map) fields.get(name);
			String type = String.valueOf(field.get("field_type"));
			udfMap.put("udf_fields." + name, types ? (type.toLowerCase().startsWith("date") ? "DateTime" : "String") : field.get("column_name"));
		}
		return udfMap;
	}

	/**
	 * The operations an entity answers besides add, get, update and delete (the last part of
	 * their URLs); none by default.
	 */
	public List getModuleSpecialOperations() throws Exception
	{
		return new ArrayList();
	}

	/**
	 * The fields a list may be searched by; none by default.
	 */
	public Map getAllowedSearchFields() throws Exception
	{
		return new HashMap();
	}

	/* ---------------- the input ---------------- */

	public List getNotNullableInputFields() throws Exception
	{
		return new ArrayList();
	}

	/**
	 * The choices of the attribute, when the call asks for allowed values.
	 */
	public JSONArray getAllowedValues(String attribute) throws Exception
	{
		return new JSONArray();
	}

	/**
	 * The additional fields of the input (its udf_fields: a field's name shown or its column, to
	 * its value) by their columns in the entity's fields table.
	 */
	public Map handleUDFFields(Map inputMap) throws Exception
	{
		Map columns = new HashMap();
		Object udfFields = inputMap.get("udf_fields");
		if (udfFields == null || getUdfTableName() == null)
		{
			return columns;
		}
		Map fields = udfFields instanceof JSONObject ? ((JSONObject) udfFields).toMap() : (Map) udfFields;
		Map byName = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
		for (Object entry : fields.entrySet())
		{
			String key = String.valueOf(((Map.Entry) entry).getKey());
			Object value = ((Map.Entry) entry).getValue();
			Map field = (Map) byName.get(key);
			columns.put(field != null ? field.get("column_name") : key.toUpperCase(), value);
		}
		return columns;
	}

	/* ---------------- lists ---------------- */

	/**
	 * Columns whose values the executor works out itself for a list.
	 */
	public ArrayList<String> getManipulatedListViewColumn()
	{
		return new ArrayList<String>();
	}

	/**
	 * Fills the worked-out columns of the list's rows; the rows stay as they are by default.
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> ids) throws Exception
	{
		for (int i = 0; i < viewData.length(); i++)
		{
			finalJsonArray.put(viewData.get(i));
		}
	}
}
