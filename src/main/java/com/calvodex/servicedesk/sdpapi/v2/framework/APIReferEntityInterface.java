package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The refer entities of the v2 API (status, priority, group, technician ...): the values a field
 * may take, a value's id from its name and its display JSON from its id.
 */
public interface APIReferEntityInterface
{
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception;

	public Long getReferEntityID(String referEntityType, Object[] args) throws Exception;

	public JSONObject getReferEntityDisplayJson(String referEntityType, Object[] args) throws Exception;
}
