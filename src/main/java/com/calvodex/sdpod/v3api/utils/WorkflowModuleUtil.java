/*
 * Resolves workflow modules from the SDPOD_Entity table: name to a WorkflowSDModuleDetail, id to a
 * WorkflowSDModuleDetail, and name to id. Each lookup goes through getModuleDO, which on a cache
 * miss reads the whole table and keeps it in the ADMIN_CONF cache segment, then filters that
 * DataObject in memory. Failures are logged at SEVERE and end in a null result, not an exception.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.CacheConstantsForWF;
import com.calvodex.servicedesk.utils.WorkflowSDModuleDetail;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowModuleUtil
{

    private static final Logger LOGGER = Logger.getLogger(WorkflowModuleUtil.class.getName());

    /**
     * Returns the cached DataObject, or on a miss loads every SDPOD_Entity row with a null
     * criteria. The result is cached only when it holds that table, so an empty load is fetched
     * again on the next call. An exception is logged and whatever was read so far, possibly null,
     * is returned.
     */
    private static DataObject getModuleDO()
    {
        DataObject moduleDObj = null;
        try
        {
            moduleDObj = (DataObject) CacheUtil.getFromCache("SDPOD_ENTITY_DO", CacheConstantsForWF.CacheSegment.ADMIN_CONF);
            if (moduleDObj == null)
            {
                moduleDObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SDPOD_Entity", (Criteria) null);
                if (moduleDObj.containsTable("SDPOD_Entity"))
                {
                    CacheUtil.addToCache("SDPOD_ENTITY_DO", CacheConstantsForWF.CacheSegment.ADMIN_CONF, moduleDObj, Arrays.asList("SDPOD_Entity"));
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : " + ex.getMessage(), ex);
        }
        return moduleDObj;
    }

    /**
     * Exact match on NAME. The result is null when the module is unknown or the DataObject could
     * not be had, so callers must check for null.
     */
    public static WorkflowSDModuleDetail getModuleDetails(String moduleName)
    {
        WorkflowSDModuleDetail moduleDetail = null;
        DataObject moduleDObj = getModuleDO();
        try
        {
            if (moduleDObj != null && moduleDObj.containsTable("SDPOD_Entity"))
            {
                Row moduleRow = moduleDObj.getRow("SDPOD_Entity",new Criteria(Column.getColumn("SDPOD_Entity", "NAME"),moduleName,QueryConstants.EQUAL));
                if (moduleRow != null)
                {
                    moduleDetail = new WorkflowSDModuleDetail(moduleRow);
                }
            }
        }
        catch (DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : " + ex.getMessage(), ex);
        }
        return moduleDetail;
    }

    /**
     * Same lookup as the name form, matched on the ID column instead.
     */
    public static WorkflowSDModuleDetail getModuleDetails(Long moduleID)
    {
        WorkflowSDModuleDetail moduleDetail = null;
        DataObject moduleDObj = getModuleDO();
        try
        {
            if (moduleDObj != null && moduleDObj.containsTable("SDPOD_Entity"))
            {
                Row moduleRow = moduleDObj.getRow("SDPOD_Entity", new Criteria(Column.getColumn("SDPOD_Entity", "ID"), moduleID, QueryConstants.EQUAL));
                if (moduleRow != null)
                {
                    moduleDetail = new WorkflowSDModuleDetail(moduleRow);
                }
            }
        }
        catch (DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : " + ex.getMessage(), ex);
        }
        return moduleDetail;
    }

    /**
     * Name-to-id lookup on the cached rows, with the ID value cast to Long. The result is null
     * when no row has that name.
     */
    public static Long getModuleId(String moduleName)
    {
        Long moduleId = null;
        DataObject moduleDObj = getModuleDO();
        try
        {
            if (moduleDObj != null && moduleDObj.containsTable("SDPOD_Entity"))
            {
                Row moduleRow = moduleDObj.getRow("SDPOD_Entity",new Criteria(Column.getColumn("SDPOD_Entity", "NAME"),moduleName,QueryConstants.EQUAL));
                if (moduleRow != null)
                {
                    moduleId = (Long) moduleRow.get("ID");
                }
            }
        }
        catch (DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : " + ex.getMessage(), ex);
        }
        return moduleId;
    }
}
