/*
 * Replaces each FROM reference to a deleted table with a subquery that rebuilds that table from
 * current tables, looked up by the lower-cased table name. The FromTable overload does the swap
 * and sets isReplacementNeeded, and replaceDeletedTablesWithSubQuery returns that flag from a
 * newly constructed transformer. tableList holds one entry, for ChangeResolution.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.HashMap;

public class TableReplacer extends QueryTransformer {

    /* In this Class we are replacing the deleted tables using the subquery */

    private static HashMap<String, Object> tableList = initializeVariables();   

    public TableReplacer(SelectQueryStatement queryStatement) {
        super(queryStatement);
    }
    
    /**
     * The outcome is read back from the transformer's isReplacementNeeded, in the same way as
     * TableAndColumnNameChanger does.
     */
    public static boolean replaceDeletedTablesWithSubQuery(SelectQueryStatement queryStatement) {       
        TableReplacer replacer = new TableReplacer(queryStatement);

        return replacer.isReplacementNeeded;
    }    
   
    @Override
    public void transformQuery(FromTable fromTable) {
        
        SelectQueryStatement newQueryStatement = null;       
        if (fromTable != null) {
            Object tableName = fromTable.getTableName();           
            if (tableName instanceof String) {
                // Lower-casing here matches the lower-cased keys, so ChangeResolution,
                // changeresolution or a quoted form all find the entry.
                String name = removeQuotes((String) tableName).toLowerCase();             
                if (tableList.containsKey(name)) {
                    try {
                        // The subquery is parsed again for each match, so no two FROM entries
                        // share one statement object; if parsing fails, the trace is printed, the
                        // table stays as it was and the flag stays unset.
                        newQueryStatement = (SelectQueryStatement) new SwisSQLAPI((String) tableList.get(name)).parse();
                        fromTable.setTableName(newQueryStatement);
                       
                        // An existing alias is kept; otherwise the lower-cased old name becomes
                        // the alias, so columns qualified by the old table name still have a
                        // matching source.
                        if (fromTable.getAliasName() == null) {
                            fromTable.setAliasName(name);
                        }
                        isReplacementNeeded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A table that is not a plain name is handed to the generic overload.
                transformQuery(tableName);
            }
        }
    }

    private static HashMap<String, Object> initializeVariables() {
        HashMap<String, Object> map = new HashMap<>();

        /*
         * In tableList the key is deleted_table's name and value is sub-query of new
         * query
         */
        String deletedTableName = "ChangeResolution";
        // Each plan kind comes from its own LEFT JOIN on ChangeDescriptiveField, filtered by
        // internal_name, so a change lacking some of those fields still yields a row with nulls
        // there; the quoted aliases name the subquery's columns.
        String alternateSubQuery = "SELECT chdt.CHANGEID AS \"changeid\", rollout.CONTENT AS \"rolloutplan\", rollout.UPDATED_BY AS \"rolloutplan_by\", rollout.UPDATED_ON AS \"rolloutplan_on\", backout.CONTENT AS \"backoutplan\", backout.UPDATED_BY\tAS \"backoutplan_by\", backout.UPDATED_ON\tAS \"backoutplan_on\", checklist.CONTENT AS \"checklist\", checklist.UPDATED_BY AS \"checklist_by\", checklist.UPDATED_ON AS \"checklist_on\", review.CONTENT AS \"review\", review.UPDATED_BY AS \"review_by\", review.UPDATED_ON AS \"review_on\", impact.CONTENT AS \"impactdesc\", impact.UPDATED_BY AS \"impactdesc_by\", impact.UPDATED_ON AS \"impactdesc_on\", chdt.NEXT_REVIEW_ON AS \"next_review_on\" FROM ChangeDetails \"chdt\" LEFT JOIN ChangeDescriptiveField \"rollout\" ON ( rollout.CHANGEID = chdt.CHANGEID AND rollout.internal_name = 'roll_out_plan' ) LEFT JOIN ChangeDescriptiveField \"backout\" ON ( backout.CHANGEID = chdt.CHANGEID AND backout.internal_name = 'back_out_plan' ) LEFT JOIN ChangeDescriptiveField \"checklist\" ON ( checklist.CHANGEID = chdt.CHANGEID AND checklist.internal_name = 'checklist' ) LEFT JOIN ChangeDescriptiveField \"review\" ON ( review.CHANGEID = chdt.CHANGEID AND review.internal_name = 'review_details' ) LEFT JOIN ChangeDescriptiveField \"impact\" ON ( impact.CHANGEID = chdt.CHANGEID AND impact.internal_name = 'impact_details' )";
        // Keys are stored lower-cased to match the lookup in transformQuery.
        map.putIfAbsent(deletedTableName.toLowerCase(), alternateSubQuery);

        return map;
    }
}
