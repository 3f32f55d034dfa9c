/*
 * Exposes one shared entry point for changing and querying the reporting data model, passing
 * almost every call straight to a TableModeler instance. getInstance must run before any instance
 * method, because it fills the static tableModeler that every instance method uses. Only two paths
 * add logic of their own. Column removal switches to the suffixed alias form when the plain alias
 * belongs elsewhere in the module, and the table-with-columns overload chains table creation and
 * column addition. The static queries about integrated modules and module state go straight to
 * TableModeler's static methods.
 */
package com.calvodex.zrmeinteg.modeler;

import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataModeler {
    
    /**
     * Shared by all callers; assigned by getInstance and reused on later calls.
     */
    private static TableModeler tableModeler;
    
    private static DataModeler dataModeler = null;
    
    private static ZRMEFrameWorkHandler zrHandler;
    
    /**
     * Each static is created only while it is still null, so repeated calls return the same
     * DataModeler and keep the earlier TableModeler and framework handler.
     */
    public static DataModeler getInstance () throws Exception{
	if (dataModeler == null){
	    dataModeler = new DataModeler();
	}
	if(tableModeler == null) {
	    tableModeler  = TableModeler.getInstance();
	}
	if(zrHandler == null)
	{
	    zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	}
	return dataModeler;
    }
    
    //APIs for modeler
    
    
    public void addNewModule(JSONObject obj) throws Exception{
    	
    	tableModeler.addNewModule(obj);
    }
    
    /**
     * This method is used to add columns to table
     * @param moduleName
     * @param tableName
     * @param columnsDetails
     * @throws Exception 
     */
    public void addColumns (String moduleName, String tableName, JSONArray columnsDetails) throws Exception {
    	
    	tableModeler.addColumns(moduleName, tableName, columnsDetails);
    }
    
    public void removeModule(String moduleName) throws Exception{
    	
    	tableModeler.removeModule(moduleName);
    }
    
    public void removeTable(String moduleName, String tableName) throws Exception{
    	
    	tableModeler.removeTable(moduleName, tableName);
    }
    
    public void addNewTable(String moduleName, String tableName, String parentTable, 
    		String tableAlias, String joinWithTable) throws Exception{
    	
    	tableModeler.addNewTable(moduleName, tableName, parentTable, tableAlias, joinWithTable);
    }
    
    /**
     * Joins the table into the module under its alias, then adds the columns it brings (none for
     * an empty array).
     */
    public void addNewTable(String moduleName, String tableName, JSONArray columns, String parentTable,
    		String tableAlias, String joinWithTable) throws Exception{
    	
    	tableModeler.addNewTable(moduleName, tableName, parentTable, tableAlias, joinWithTable);
    	// The column call passes tableAlias in the table position, so the columns are registered
    	// against the alias the table was just added under; a null array is skipped as well as an
    	// empty one.
    	if(columns != null && columns.length() > 0) {
    		tableModeler.addColumns(moduleName, tableAlias, columns);
    	}
    }
    
    public String getZRDataType(String type) throws Exception {
    	
    	return tableModeler.getZRDataType(type);
    }
    
    public void removeColumn(String moduleName, String tableName, String alias) throws Exception{
        
        // True when the alias is found through the lookup with a null table but not on tableName
        // itself. Only then are a space and the UDF_FIELD_SUFFIX property value appended, so
        // "Cost" becomes "Cost " followed by that value.
        if(isColumnExists(moduleName, alias) && !tableModeler.isColumnExists(moduleName, tableName, alias)) {
            alias = alias+" "+(ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX"));
        }
        // Special characters are always replaced on this path.
        removeColumn(moduleName, tableName, alias, Boolean.TRUE);
    }
    
    public void removeColumn(String moduleName, String tableName, String alias, 
	    boolean replaceSpecialChars) throws Exception{
	
	// A failure from the modeler is logged at INFO and swallowed, so removal errors do not reach
	// the caller of this overload.
	try{
	    tableModeler.removeColumn(moduleName, tableName, alias, replaceSpecialChars);
	}catch(Exception e){
	    ZRLogger.log(Level.INFO, "Exception ::: ", e);
	} 
    }
    
    
    public static HashMap getIntegModules() throws Exception {
    	
    	return TableModeler.getZRIntegModules();
    }
    
    
    public void addNewColumn(String moduleName, String tableName, String aliasName, String columnName) throws Exception {
    	
    	tableModeler.addNewColumn(moduleName, tableName, aliasName, columnName);
    }
    public void addNewColumn(String moduleName, String tableName, String aliasName, String columnName, String type) throws Exception {
    	
    	tableModeler.addNewColumn(moduleName, tableName, aliasName, columnName, type);
    }
    
    public boolean isModuleExists(String moduleName) throws Exception {
    	
    	return tableModeler.isModuleExists(moduleName);
    }
    public boolean isColumnExists(String moduleName, String columnAliasName) throws Exception {
    	
    	return tableModeler.isColumnExists(moduleName, null, columnAliasName);
    }
    public boolean isColumnExists(String moduleName, String tableName, String columnAliasName) throws Exception {
    	
    	return tableModeler.isColumnExists(moduleName, tableName, columnAliasName);
    }
    
    public static Boolean isModuleEnabled(String moduleName) throws Exception {
        
        return TableModeler.isModuleEnabled(moduleName);
    }
    
}
