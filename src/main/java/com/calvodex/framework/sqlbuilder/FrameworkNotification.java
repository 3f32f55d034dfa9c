package com.calvodex.framework.sqlbuilder;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kept on ModuleDetails.notifyObj; extending Serializable lets a module that holds an
 * implementation be serialized.
 */
public interface FrameworkNotification extends Serializable {

	/**
	 * 
	 * @param tableName Name of the table
	 * @param columnName Name of the column
	 * @return type JSONArray Allowed values
	 * @throws Exception 
	 */
	public JSONArray getAllowedValues(String tableName,String columnName) throws Exception;

	/**
	 * 
	 * @param compare Compare object to update
	 * @return compare Updated Compare Object
	 * @throws Exception 
	 */
	public Compare getCompareObject(Compare compare,String name,String value) throws Exception;

	/**
	 * 
	 * @param compare Compare object to update
	 * @return compare Updated Compare Object
	 * @throws Exception 
	 */
	public Compare updateAdditionalCriteria(Compare compare,JSONObject json) throws Exception;
	
	/**
	 * Returns nothing, so any change has to be applied to the passed module.
	 */
	public void updatePermissions(ModuleDetails module,String value,JSONObject json) throws Exception;
}
