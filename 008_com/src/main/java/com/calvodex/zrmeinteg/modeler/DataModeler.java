/*
 * Fronts the table-modelling layer: one lazily created shared instance forwards module, table and
 * column changes to TableModeler, but only when the helpdesk bound to the calling thread is the
 * default one. Lookups such as data type mapping and module existence are passed through without
 * that check. getInstance must run before any instance method, since it fills the static
 * tableModeler and logger those methods use. The static helpers getIntegModules and
 * isModuleEnabled go straight to TableModeler and need no instance.
 */
package com.calvodex.zrmeinteg.modeler;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataModeler
{
    /**
     * Static collaborators filled by getInstance; each is created only while still null, so later
     * calls reuse the same objects.
     */
    private static TableModeler tableModeler = null;
    private static DataModeler dataModeler = null;
    private static Logger logger = null;
    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * Compares the helpdesk stored in the calling thread's MDHThreadLocal with the configured
     * default; every mutating method below does nothing when this returns false.
     */
    private static boolean isDefaultHelpDesk() throws Exception
    {
        return MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk());
    }

    /**
     * Plain null checks with no locking; the logger is taken from zrHandler, so zrHandler has to
     * be set first, which the order of these blocks ensures.
     */
    public static DataModeler getInstance()  throws Exception
    {
        if( dataModeler == null)
        {
            dataModeler = new DataModeler();
        }
        if(tableModeler == null)
        {
            tableModeler = TableModeler.getInstance();
        }
        if(zrHandler == null)
    {
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
    }
        if(logger == null)
        {
            logger = zrHandler.getZRLogger();
        }
        return dataModeler ;
        }

    /**
     * Model changes happen only when the calling thread's helpdesk is the default helpdesk. Otherwise the call does nothing
     * and raises no error.
     */
    public void addNewModule(JSONObject obj) throws Exception
    {
        if(isDefaultHelpDesk())
        {
            tableModeler.addNewModule(obj);
        }
    }

    public void addColumns(String moduleName, String tableName, JSONArray columnsDetails) throws Exception
    {
        if(isDefaultHelpDesk())
        {
            tableModeler.addColumns(moduleName, tableName, columnsDetails);
        }
    }

    public void removeModule(String moduleName) throws Exception
    {
        if(isDefaultHelpDesk())
        {
            tableModeler.removeModule(moduleName);
        }
    }

    public void removeTable(String moduleName, String tableName) throws Exception
    {
        if(isDefaultHelpDesk())
        {
            tableModeler.removeTable(moduleName, tableName);
        }
    }

    public void addNewTable(String moduleName, String tableName, String parentTable, String tableAlias, String joinWithTable) throws Exception
    {
        if(isDefaultHelpDesk())
        {
            tableModeler.addNewTable(moduleName, tableName, parentTable, tableAlias, joinWithTable);
        }
    }

    /**
     * No helpdesk check here, so the type mapping is read on any helpdesk.
     */
    public String getZRDataType(String type) throws Exception
    {
        return tableModeler.getZRDataType(type);
    }

    public void removeColumn(String moduleName , String tableName, String alias) throws Exception
    {
        if( isDefaultHelpDesk())
        {
            // Delegates with replaceSpecialChars set to true; the overload checks the helpdesk
            // again before acting.
            removeColumn(moduleName, tableName, alias, Boolean.TRUE);
        }
    }

    public void removeColumn(String moduleName, String tableName, String alias, boolean replaceSpecialChars) throws Exception
    {
        if( isDefaultHelpDesk())
        {
            // Failures from the table layer are logged at INFO and swallowed, so, unlike the other
            // mutators, this path never passes a removal error to the caller.
            try
            {
                tableModeler.removeColumn(moduleName, tableName, alias , replaceSpecialChars);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO, "Exception ::: ", e);
            }
        }
    }

    /**
     * Static, so it works even if getInstance has never run.
     */
    public static HashMap getIntegModules() throws Exception
    {
        return TableModeler.getZRIntegModules();
    }

    public void addNewColumn(String moduleName , String tableName , String aliasName , String columnName ) throws Exception
    {
        if( isDefaultHelpDesk())
        {
            tableModeler.addNewColumn(moduleName, tableName, aliasName, columnName);
        }
    }

    public void addNewColumn(String moduleName , String tableName , String aliasName , String columnName, String type) throws Exception
    {
        if( isDefaultHelpDesk())
        {
            tableModeler.addNewColumn(moduleName, tableName, aliasName, columnName,type);
        }
    }

    /**
     * Read-only query with no helpdesk guard.
     */
    public boolean isModuleExists(String moduleName) throws Exception 
    {
        return tableModeler.isModuleExists(moduleName);
    }

    public static Boolean isModuleEnabled(String moduleName) throws Exception 
    {
        return TableModeler.isModuleEnabled(moduleName);
    }
}
