package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the v2 API: what the URL named (entity, its id or ids, its parent and grandparent,
 * a sophisticated operation like "_close"), the operation (GET, GET_ALL, ADD, UPDATE, DELETE),
 * the input (input_data, one JSON object for each entity), who calls, and what the executor
 * answers: the output and, for each entity id ("0" for the call as a whole), its status messages.
 * It extends the older framework's form, which keeps the caller, the parameter mappings and the
 * list settings.
 */
public class SDPAPIForm extends com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm
{
	private Long entityID = null;
	private List<Long> entityIDs = new ArrayList<Long>();
	private String parentEntity = null;
	private Long parentEntityID = null;
	private String grandParent = null;
	private Long grandParentId = null;
	private String sophisticatedOperation = null;
	private Map<String, JSONObject> entityCurrentValues = new HashMap<String, JSONObject>();
	private boolean listInfoRequired = false;
	private boolean validationNeeded = true;
	private HttpServletRequest httpRequest = null;
	private Object entityForm = null;
	private Boolean mobileClient = Boolean.FALSE;
	private boolean systemUser = false;
	private List<File> fileUploads = new ArrayList<File>();
	private List<Cookie> cookies = new ArrayList<Cookie>();
	private JSONObject outputJson = new JSONObject();
	private JSONObject responseOutput = null;

	/**
	 * A call of the older API (/sdpapi), version 1.
	 */
	public SDPAPIForm()
	{
		super();
	}

	public SDPAPIForm(String operationName, int apiVersion)
	{
		super(operationName, apiVersion);
	}

	/* ---------------- the entities of the URL ---------------- */

	public Long getEntityID()
	{
		return entityID;
	}

	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	/**
	 * The ids of a call on many entities (?ids=1,2,3).
	 */
	public List<Long> getEntityIDs()
	{
		return entityIDs;
	}

	/**
	 * The ids, comma separated; null or empty leaves none.
	 */
	public void setEntityIDs(String ids)
	{
		entityIDs = new ArrayList<Long>();
		if (ids != null)
		{
			for (String id : ids.split(","))
			{
				if (!id.trim().isEmpty())
				{
					entityIDs.add(Long.valueOf(id.trim()));
				}
			}
		}
	}

	public String getParentEntity()
	{
		return parentEntity;
	}

	public void setParentEntity(String parentEntity)
	{
		this.parentEntity = parentEntity;
	}

	public Long getParentEntityID()
	{
		return parentEntityID;
	}

	public void setParentEntityID(Long parentEntityID)
	{
		this.parentEntityID = parentEntityID;
	}

	public String getGrandParent()
	{
		return grandParent;
	}

	public void setGrandParent(String grandParent)
	{
		this.grandParent = grandParent;
	}

	public Long getGrandParentId()
	{
		return grandParentId;
	}

	public void setGrandParentId(Long grandParentId)
	{
		this.grandParentId = grandParentId;
	}

	/**
	 * An operation that the URL names after the entity (its last part: "_close", "_pickup" ...).
	 */
	public String getSophisticatedOperation()
	{
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation)
	{
		this.sophisticatedOperation = sophisticatedOperation;
	}

	/**
	 * An entity that may be reached without login (named in
	 * conf/SDPAPINonLoginModuleExecutors.properties).
	 */
	public boolean isNonLoginEntity()
	{
		return getEntity() != null && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(getEntity(), "SDPAPINonLoginModuleExecutors.properties").containsKey(getEntity());
	}

	/* ---------------- the input ---------------- */

	/**
	 * The input: one JSON object for each entity the call acts on, kept in the IO wrapper, where
	 * the input's validation (SDPAPIValidations) reads it.
	 */
	public JSONArray getEntityInputArray()
	{
		return getIOWrapper().getInputData();
	}

	public void setEntityInputArray(JSONArray entityInputArray)
	{
		getIOWrapper().setInputData(entityInputArray == null ? new JSONArray() : entityInputArray);
	}

	/**
	 * The input of the index-th entity as a map (an empty one when there is none).
	 */
	public Map getEntityInputMap(int index)
	{
		JSONObject input = getEntityInputArray().optJSONObject(index);
		return input == null ? new HashMap() : new HashMap(input.toMap());
	}

	/**
	 * The first entity's input object (the input_data of the call); an empty object when none.
	 */
	public JSONObject getAPIInputData()
	{
		JSONObject input = getEntityInputArray().optJSONObject(0);
		return input == null ? new JSONObject() : input;
	}

	/**
	 * Replaces the first entity's input object.
	 */
	public void setAPIInputData(JSONObject inputData)
	{
		getEntityInputArray().put(0, inputData);
	}

	/**
	 * The entity's values as they stand, before the call changes them.
	 */
	public void setEntityCurrentValues(String entityId, JSONObject values)
	{
		entityCurrentValues.put(entityId, values);
	}

	/**
	 * The form the executor builds from the input (a WorkLogForm, TaskDetailsForm ...).
	 */
	public Object getEntityForm()
	{
		return entityForm;
	}

	public void setEntityForm(Object entityForm)
	{
		this.entityForm = entityForm;
	}

	public void addFileUpload(File file)
	{
		fileUploads.add(file);
	}

	public List<File> getFileUploads()
	{
		return fileUploads;
	}

	/* ---------------- the caller ---------------- */

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	public Boolean getMobileClient()
	{
		return mobileClient;
	}

	public void setMobileClient(Boolean mobileClient)
	{
		this.mobileClient = mobileClient;
	}

	/**
	 * The version of the calling app (its App_Version header); null when it gave none.
	 */
	public boolean isMobileClient()
	{
		return Boolean.TRUE.equals(getMobileClient());
	}

	/**
	 * A call of the v2 API (and not of the older API the form also serves).
	 */
	public boolean isV2Api()
	{
		return getApiVersion() == 2;
	}

	/**
	 * The call is made by the system (a notification, an automation) and not by a user: the
	 * user's permissions are not checked.
	 */
	public boolean getSystemUser()
	{
		return systemUser;
	}

	public void setSystemUser(boolean systemUser)
	{
		this.systemUser = systemUser;
	}

	public void setClientVersion(String clientVersion)
	{
		setClientVersion(clientVersion == null || !clientVersion.trim().matches("[0-9]+") ? null : Long.valueOf(clientVersion.trim()));
	}

	/* ---------------- what is asked for ---------------- */

	public boolean getListInfoRequired()
	{
		return listInfoRequired;
	}

	public void setListInfoRequired(boolean listInfoRequired)
	{
		this.listInfoRequired = listInfoRequired;
	}

	/**
	 * The executor checks the input itself: the framework's validation is skipped.
	 */
	public void noValidation()
	{
		validationNeeded = false;
	}

	public boolean isValidationNeeded()
	{
		return validationNeeded;
	}

	public SDPAPIV2ModuleExecutor getModuleExecutor()
	{
		return (SDPAPIV2ModuleExecutor) super.getModuleExecutor();
	}

	/* ---------------- the answer ---------------- */

	/**
	 * Adds the object's keys to the output.
	 */
	public void addOutput(JSONObject output)
	{
		if (output == null)
		{
			return;
		}
		Iterator keys = output.keys();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			outputJson.put(key, output.get(key));
		}
	}

	public void addOutput(String key, Object value)
	{
		outputJson.put(key, value == null ? JSONObject.NULL : value);
	}

	public JSONObject getOutputJson()
	{
		return outputJson;
	}

	/**
	 * Adds status messages (a StatusMessageForm or a list of them) for the entity id ("0" for
	 * the call as a whole), kept in the IO wrapper with the input validation's messages.
	 */
	public void addOperationStatus(String entityId, Object statusMessage)
	{
		List statusList = new LinkedList();
		if (statusMessage instanceof List)
		{
			statusList.addAll((List) statusMessage);
		}
		else if (statusMessage != null)
		{
			statusList.add(statusMessage);
		}
		Map operationalStatus = getOperationalStatus();
		if (operationalStatus.containsKey(entityId))
		{
			((List) operationalStatus.get(entityId)).addAll(statusList);
		}
		else
		{
			operationalStatus.put(entityId, statusList);
		}
	}

	public void addOperationStatus(String entityId, StatusMessageForm statusMessage)
	{
		addOperationStatus(entityId, (Object) statusMessage);
	}

	/**
	 * Entity id to its status messages.
	 */
	public Map getOperationalStatus()
	{
		return getIOWrapper().getOperationalStatus();
	}

	/**
	 * The whole answer as the response constructor made it: the output with its response status.
	 */
	public JSONObject getResponseOutput()
	{
		return responseOutput != null ? responseOutput : outputJson;
	}

	public void setResponseOutput(JSONObject responseOutput)
	{
		this.responseOutput = responseOutput;
	}

	public List<Cookie> getCookies()
	{
		return cookies;
	}

	/**
	 * The answer's format (xml or json) the caller asked for.
	 */
	public String getFormat()
	{
		return getInputFormat();
	}

	public void setFormat(String format)
	{
		setInputFormat(format);
	}
}
