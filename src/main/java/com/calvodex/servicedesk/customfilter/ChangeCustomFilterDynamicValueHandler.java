/*
 * Rewrites the CRITERIAJSON column of CustomFilterDetails while dynamic values are resolved. The
 * rewrite runs only when the DataObject returned by get() has a ChangeRoles table and the value
 * contains "Implementer". It first replaces whole-word change role names with their role ids, then
 * stage names with their WFSTAGEID. Each id is looked up first in that DataObject after
 * DataAccessUtil.fillGeneratedValues, falling back to a database query. The helpers log and
 * rethrow their errors; getColumnValue catches and logs them, and returns whatever text it has
 * reached.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;

public class ChangeCustomFilterDynamicValueHandler extends SQLDynamicValueHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeCustomFilterDynamicValueHandler.class.getName());

    @Override
    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue) throws DynamicValueHandlingException {
        // Without a DataObject the method returns null, not the incoming value.
        if (this.get() == null) {
            return null;
        }

        // Values of every other table and column are returned unchanged.
        if ("CustomFilterDetails".equals(tableName) && "CRITERIAJSON".equals(columnName)) {
            try {
                if (this.get().containsTable("ChangeRoles") && columnValue.contains("Implementer")) {
                    // Roles are replaced before stages, and the stage pass works on the string the
                    // role pass already rewrote.
                    columnValue = replaceRoleIds(columnValue);
                    columnValue = replaceStageIds(columnValue);
                }
            } catch (Exception e) {
                // If an error occurs, columnValue keeps the replacements done so far; for example,
                // roles may be replaced while stages are not.
                LOGGER.log(Level.SEVERE, "Failed to transform change filter criteria: " + e.getMessage());
            }
        }

        return columnValue;
    }

    private String replaceStageIds(String columnValue) throws Exception {
        try {
            Map<String, Long> stageIdMap = getAllStageIds();
            for (Map.Entry<String, Long> entry : stageIdMap.entrySet()) {
                String stageName = entry.getKey();
                Long stageId = entry.getValue();
                // Pattern.quote makes the name literal, and "\b" needs word boundaries. With stage
                // "Planning" as 3, "Planning" becomes "3", while "Planning2" is left unchanged.
                // The HashMap order decides which name is replaced first.
                columnValue = RegExUtils.replaceAll(columnValue, "\\b" + Pattern.quote(stageName) + "\\b", String.valueOf(stageId));
            }
            return columnValue;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error replacing stage IDs", e);
            throw e;
        }
    }

    private String replaceRoleIds(String columnValue) throws Exception {
        try {
            // Only these five role names are replaced; a role found in neither source keeps its
            // name in the text.
            String[] roleNames = {"ChangeApprover", "Implementer", "Reviewer", "UAT Owner", "Line Manager"};
            for (String roleName : roleNames) {
                Long roleId = getRoleIdByName(roleName);
                if (roleId != null) {
                    columnValue = RegExUtils.replaceAll(columnValue, "\\b" + Pattern.quote(roleName) + "\\b", String.valueOf(roleId));
                }
            }
            return columnValue;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error replacing role IDs", e);
            throw e;
        }
    }

    /**
     * Collects name-to-WFSTAGEID pairs, skipping rows where either value is null; with duplicate
     * names the later row wins. The DataObject's rows are used if they give at least one pair;
     * otherwise the database table is read.
     */
    private Map<String, Long> getAllStageIds() throws Exception {
        Map<String, Long> stageIdMap = new HashMap<>();
        try {
            DataObject dob = this.get();
            if (dob != null) {
                dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
                if (dob.containsTable("Change_StageDefinition")) {
                    Iterator rows = dob.getRows("Change_StageDefinition");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        String stageName = (String) row.get("NAME");
                        Long stageId = (Long) row.get("WFSTAGEID");

                        if (stageName != null && stageId != null) {
                            stageIdMap.put(stageName, stageId);
                        }
                    }
                    if (!stageIdMap.isEmpty()) {
                        return stageIdMap;
                    }
                }
            }
            // The fallback query has no criteria, so it reads every stage definition.
            SelectQuery query = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
            query.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
            query.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if (dataObject.containsTable("Change_StageDefinition")) {
                Iterator rows = dataObject.getRows("Change_StageDefinition");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String stageName = (String) row.get("NAME");
                    Long stageId = (Long) row.get("WFSTAGEID");

                    if (stageName != null && stageId != null) {
                        stageIdMap.put(stageName, stageId);
                    }
                }
            }

            return stageIdMap;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching stage IDs", e);
            throw e;
        }
    }

    /**
     * Checks the DataObject by name first and uses its ID when that is non-null. Otherwise it
     * queries ChangeRoles with the same criteria, where getFirstValue takes the first row if
     * several match. It returns null when neither source has the role.
     */
    private Long getRoleIdByName(String roleName) throws Exception {
        Long roleId = null;
        try {
            Criteria roleNameCriteria = new Criteria(Column.getColumn("ChangeRoles", "NAME"), roleName, QueryConstants.EQUAL);
            DataObject dob = this.get();
            if (dob != null) {
                dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
                Long result = (Long) dob.getValue("ChangeRoles", "ID", roleNameCriteria);
                if (result != null) {
                    return result;
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeRoles"));
            query.addSelectColumn(Column.getColumn("ChangeRoles", "ID"));
            query.addSelectColumn(Column.getColumn("ChangeRoles", "NAME"));
            query.setCriteria(roleNameCriteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if (dataObject.containsTable("ChangeRoles")) {
                roleId = (Long) dataObject.getFirstValue("ChangeRoles", "ID");
            }
            
            return roleId;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching role ID for: " + roleName, e);
            throw e;
        }
    }

}
