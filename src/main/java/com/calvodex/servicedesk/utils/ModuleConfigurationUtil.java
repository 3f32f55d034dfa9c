/*
 * Reads per-module key/value configuration from the EntityConfigurations table and keeps the
 * resulting map in an LRU cache keyed by module id. The single-name lookup and isReportSupported
 * both go through the map loader, so every read checks the cache first and falls back to the
 * database.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleConfigurationUtil {

    public static final String ENTITY_CONFIGURATION = "ENTITY_CONFIGURATION";
    private static final Logger LOGGER = Logger.getLogger(ModuleConfigurationUtil.class.getName());

    /**
     * Returns the cached map if one exists. Otherwise it builds a map from every row whose
     * ENTITY_ID equals moduleId, with CONFIG_NAME as key and CONFIG_VALUE as value, and a later
     * row with the same name overwrites an earlier one.
     */
    public static Map<String, String> getModuleConfiguration(Long moduleId) {
        try {
            Map<String, String> configurations = (Map<String, String>) CacheUtil.getFromLRUCache(ENTITY_CONFIGURATION, moduleId);
            if (configurations == null) {
                configurations = new HashMap<>();
                Criteria crit = new Criteria(Column.getColumn("EntityConfigurations", "ENTITY_ID"), moduleId, QueryConstants.EQUAL);
                DataObject dObj = DataAccessUtil.getInstance().get("EntityConfigurations", crit);
                if (!dObj.isEmpty()) {
                    // The lambda needs an effectively final reference, and configurations is
                    // reassigned, so the same map is captured through this copy.
                    Map<String, String> finalConfigurations = configurations;
                    dObj.getRows("EntityConfigurations").forEachRemaining(item -> {
                        Row row = (Row) item;
                        finalConfigurations.put(row.getString("CONFIG_NAME"), row.getString("CONFIG_VALUE"));
                    });
                    configurations = finalConfigurations;
                }
                // Empty results are not cached, so a module with no rows is queried again on each
                // call.
                if(!configurations.isEmpty()) {
                    CacheUtil.addToLRUCache(ENTITY_CONFIGURATION, moduleId, configurations, Arrays.asList("EntityConfigurations"));
                }
            }
            return configurations;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to get configurations Data Object for custom module");
            ex.printStackTrace();
        }
        // Any failure is logged and yields a new empty map, never null.
        return new HashMap<>();
    }

    /**
     * Returns null when the name is absent or loading failed.
     */
    public static String getModuleConfiguration(Long moduleId, String configName) {
        return getModuleConfiguration(moduleId).get(configName);
    }

    public static boolean isReportSupported(Long moduleId) {
        // Only a value equal to "true", ignoring case, enables reports; a missing value parses as
        // false.
        return Boolean.parseBoolean(getModuleConfiguration(moduleId, "report_enabled"));
    }
}
