package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The declarations that every edition shares; each edition's declarations add theirs to a fresh
 * copy of these maps. The framework itself declares none.
 */
public class APIDeclarationsUtil
{
	public Map getReferEntityNameToIDMap() throws Exception
	{
		return new HashMap();
	}

	public Map getReferEntityDisplayJsonMap() throws Exception
	{
		return new HashMap();
	}

	public Map getEntityValidationTableDetailsMap() throws Exception
	{
		return new HashMap();
	}

	public Map getEntityValidationCustomCriteria() throws Exception
	{
		return new HashMap();
	}

	public Map getUniqueValidationTableDetailsMap() throws Exception
	{
		return new HashMap();
	}

	public Map getEntityDisplayJsonGetterMap() throws Exception
	{
		return new HashMap();
	}

	public Map getCCNameToModuleNameMap() throws Exception
	{
		return new HashMap();
	}
}
