/*
 * Reads and writes LoginConfig rows, each identified by a category and a parameter and holding a
 * PARAMVALUE. Lookups go through getLoginConfigCache, which loads every row into a list held by
 * CacheUtil and reloads when that entry is missing or empty. The value getters build on
 * getLoginConfigRecord and turn its failure into null or a caller-supplied default. Writes go to
 * the database through ResourcesUtil, where addOrUpdateLoginConfigValue inserts a new row or hands
 * a changed value to updateLoginConfigValue.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.zoho.mickey.ds.Transformers;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LoginConfigUtil {
    
    private static final Logger LOGGER = Logger.getLogger(LoginConfigUtil.class.getName());
    
    /**
     * Combines equality tests on CATEGORY and PARAMETER for whichever arguments are non-null; when
     * both are null the result is null.
     */
    public static Criteria getLoginConfigCriteria(String category, String parameter) {
        Criteria returnCriteria = null;
        if (category != null) {
            returnCriteria = new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), category, QueryConstants.EQUAL, false);
        }
        if (parameter != null) {
            Criteria paramCriteria = new Criteria(Column.getColumn("LoginConfig", "PARAMETER"), parameter, QueryConstants.EQUAL, false);
            if (returnCriteria != null) {
                returnCriteria = returnCriteria.and(paramCriteria);
            } else {
                returnCriteria = paramCriteria;
            }
        }
        return returnCriteria;
    }
    
    /**
     * Fetches a login config record matching the given category and parameter
     * @param category The category to search for
     * @param parameter The parameter to search for
     * @return The matching record
     * @throws Exception If no matching record is found or if there's an error fetching the records
     */
    public static com.zoho.mickey.ds.Record getLoginConfigRecord(String category, String parameter) throws Exception {
        // Searches the cached rows linearly with case-sensitive String.equals on both keys, and
        // the first match wins; a miss is logged at SEVERE before the exception is rethrown.
        try {
            return getLoginConfigCache().stream()
                .filter(record -> 
                    record.getString("CATEGORY").equals(category) && 
                    record.getString("PARAMETER").equals(parameter))
                .findFirst()
                .orElseThrow(() -> 
                    new Exception("Record not found for Parameter:" + parameter + " and Category: " + category)
                );
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching login config value", ex);
            throw ex;
        }
    }
    
    public static String getLoginConfigValue(String category, String parameter) {
        // Any failure, including a missing record, is logged and yields null, so callers cannot
        // tell an absent row from a stored null value.
        try {
           com.zoho.mickey.ds.Record currentRecord = getLoginConfigRecord(category, parameter);
            if (currentRecord == null) {
                return null;
            }
            String value = currentRecord.getString("PARAMVALUE");
            // TFA_LOGIN_RULE with no stored value reads as the empty JSON array text "[]" rather
            // than null.
            return parameter.equals("TFA_LOGIN_RULE") && value == null ? "[]" : value;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching login config value", ex);
            return null;
        }
    }
    
    public static String getLoginConfigValue(String category, String parameter, String defaultValue) {
        String value = getLoginConfigValue(category, parameter);
        return value != null ? value : defaultValue;
    }
    
    public static Boolean getLoginConfigBoolean(String category, String parameter, Boolean defaultValue) {
        String value = getLoginConfigValue(category, parameter);
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other stored text
        // gives false; the default applies only when the value is null.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
    
    public static List<com.zoho.mickey.ds.Record> getLoginConfigCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List<com.zoho.mickey.ds.Record>) CacheUtil.getFromCache("LOGIN_CONFIG_RECORDS");
        // An empty cached list is treated the same as a miss, so an empty LoginConfig table is
        // queried again on every call.
        if (records == null || records.isEmpty()) {
            DataObject dataObject =  DataAccessUtil.getInstance().get("LoginConfig", (Criteria)null);
            records = dataObject.getRowsAsStream("LoginConfig").map(Transformers.rowToRecord()).collect(Collectors.toList());
            CacheUtil.addToCache("LOGIN_CONFIG_RECORDS", records, Collections.singletonList("LoginConfig"));
        }
        return records;
    }
    
    public static void addOrUpdateLoginConfigValue(String category, String parameter, String value, String description) throws Exception {
        // Existence is checked against the cached rows, not against the database.
        com.zoho.mickey.ds.Record currentRecord = getLoginConfigCache().stream()
            .filter(record ->
                record.getString("CATEGORY").equals(category) &&
                record.getString("PARAMETER").equals(parameter))
            .findFirst()
            .orElse(null);
        // A missing category and parameter pair is inserted as a new row together with its
        // description.
        if (currentRecord == null) {
            DataObject loginDO = DataAccessUtil.getInstance().constructDataObject();
            Row loginRow = new Row("LoginConfig");
            loginRow.set("CATEGORY", category);
            loginRow.set("PARAMETER", parameter);
            loginRow.set("PARAMVALUE", value);
            loginRow.set("DESCRIPTION", description);
            loginDO.addRow(loginRow);
            ResourcesUtil.getInstance().add(loginDO);
            LOGGER.log(Level.FINE,"Added for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});
        } else {
            String rowValue = currentRecord.getString("PARAMVALUE");
            // The comparison ignores case, so a value that differs only in letter case is not
            // written; a null stored value is always replaced.
            if (rowValue == null || !rowValue.equalsIgnoreCase(value)) {
                updateLoginConfigValue(category, parameter, value);
            }
        }
    }
    
    public static void updateLoginConfigValue(String category, String parameter, String value) throws Exception {
        // Sets PARAMVALUE on every row matched by getLoginConfigCriteria for the given category
        // and parameter; DESCRIPTION is not changed.
        UpdateQuery updateQuery = new UpdateQueryImpl("LoginConfig");
        Criteria criteria = getLoginConfigCriteria(category,parameter);
        updateQuery.setUpdateColumn("PARAMVALUE", value);
        updateQuery.setCriteria(criteria);
        ResourcesUtil.getInstance().update(updateQuery);
        LOGGER.log(Level.FINE,"Updated for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});
    }
    
}
