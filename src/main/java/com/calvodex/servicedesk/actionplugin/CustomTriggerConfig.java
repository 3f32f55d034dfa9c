/*
 * Abstract contract with no state and no implemented methods. Subclasses supply operation hours,
 * operations info, criteria display values, field value maps, select queries and column info, and
 * they validate criteria JSON.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CustomTriggerConfig {
	
	public abstract JSONObject getOperationHoursDetails() throws Exception;

	public abstract JSONArray getOperationsInfo() throws Exception;
	
	public abstract String getSelectValue(Criteria cri);
	
	public abstract Vector getCriteriaDisplayValues(int moduleID,Vector criteriaValueVect) throws Exception;
	
	public abstract Map getValuesForGivenField(int fieldType) throws Exception;
	
	public abstract JSONObject getAutoActionChangeCritValues(String key) throws Exception;
	
	public abstract SelectQueryImpl createSelectQuery() throws Exception;
	
	public abstract HashMap getColumnInfo(int module,String tableName) throws Exception;

	/**
	 * Returns nothing, so a rejection of the criteria can only be reported through the declared
	 * exception.
	 */
	public abstract void validateCriteria(JSONArray criteriaJSON) throws Exception;
}
