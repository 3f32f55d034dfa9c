package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.util.Map;

/**
 * The declarations of the v2 API: how a refer entity's name becomes its id and its id its display
 * JSON, which table validates an entity or a unique value, and which module a list view belongs to.
 */
public interface APIDeclarationsInterface
{
	public Map getReferEntityNameToIDMap() throws Exception;

	public Map getReferEntityDisplayJsonMap() throws Exception;

	public Map getEntityValidationTableDetailsMap() throws Exception;

	public Map getEntityValidationCustomCriteria() throws Exception;

	public Map getUniqueValidationTableDetailsMap() throws Exception;

	public Map getEntityDisplayJsonGetterMap() throws Exception;

	public Map getCCNameToModuleNameMap() throws Exception;
}
