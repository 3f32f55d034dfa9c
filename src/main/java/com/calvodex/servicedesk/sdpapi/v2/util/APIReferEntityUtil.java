package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves refer entities through the edition's declarations (apiDeclUtil): a declared name-to-id
 * entry is {target, method, field key, parameter types}, a display entry {target, method,
 * parameter types}; the method is called with the arguments given, missing ones as null.
 */
public class APIReferEntityUtil
{
	protected static APIDeclarationsInterface apiDeclUtil = null;

	/**
	 * The framework knows no values of its own: null, so that the edition lists them.
	 */
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception
	{
		return null;
	}

	/**
	 * The id of the entity that args[0] names (a JSON object or the name itself); null when the
	 * type is not declared.
	 */
	public Long getReferEntityID(String referEntityType, Object[] args) throws Exception
	{
		Object[] entry = (Object[]) apiDeclUtil.getReferEntityNameToIDMap().get(referEntityType);
		if (entry == null)
		{
			return null;
		}
		String fieldKey = (String) entry[2];
		Object[] callArgs = args.clone();
		if (!"".equals(fieldKey) && callArgs.length > 0 && callArgs[0] instanceof JSONObject)
		{
			callArgs[0] = ((JSONObject) callArgs[0]).optString(fieldKey, null);
		}
		Object id = invoke(entry[0], (String) entry[1], (Class[]) entry[3], callArgs);
		return id == null ? null : Long.valueOf(id.toString());
	}

	/**
	 * The display JSON of the entity of the id in args[0]; null when the type is not declared.
	 */
	public JSONObject getReferEntityDisplayJson(String referEntityType, Object[] args) throws Exception
	{
		Object[] entry = (Object[]) apiDeclUtil.getReferEntityDisplayJsonMap().get(referEntityType);
		return entry == null ? null : (JSONObject) invoke(entry[0], (String) entry[1], (Class[]) entry[2], args);
	}

	private Object invoke(Object target, String methodName, Class[] types, Object[] args) throws Exception
	{
		Object[] callArgs = new Object[types.length];
		System.arraycopy(args, 0, callArgs, 0, Math.min(args.length, types.length));
		Method method = target.getClass().getMethod(methodName, types);
		return method.invoke(target, callArgs);
	}

	/**
	 * The map's entries as [{id, name}], ids as text, in the map's order.
	 */
	public JSONArray restructureAllowedValuesJson(Map allowedValuesMap) throws Exception
	{
		JSONArray values = new JSONArray();
		if (allowedValuesMap == null)
		{
			return values;
		}
		Iterator iter = allowedValuesMap.keySet().iterator();
		while (iter.hasNext())
		{
			Object id = iter.next();
			values.put(getAsIDValueJson(id, String.valueOf(allowedValuesMap.get(id))));
		}
		return values;
	}

	/**
	 * {id, name}, the id as text.
	 */
	public JSONObject getAsIDValueJson(Object id, String name) throws Exception
	{
		return new JSONObject().put("id", String.valueOf(id)).put("name", name);
	}
}
