/*
 * Marks data differences as ignorable for a sanity test by table name alone, while the
 * select-query hook leaves queries unchanged.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.test.SanityTestHandler;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SDSanityHandler implements SanityTestHandler {

    /**
     * The empty body leaves the query as built.
     */
    @Override
    public void preInvokeForSelectSQL(SelectQuery selectQuery) {

    }

    /**
     * The row argument is never read, so every row of a listed table is treated alike.
     */
    @Override
    public boolean isDiffIgnorable(String tableName, JSONObject row) {

        // Tables whose data differences are ignored by the sanity test
        String[] tables  = {
                "Workflow_Instances",
                "Task_Instances",
                "Time_Constants",
                "Bool_Time_Comp_Const",
                "Print_Log",
                "ArchiveTableDetails",
                "Reminder_Audit",
                "Schedule_Audit",
                "Task_Input",
                "Periodic",
                "FOSNodeDetails",
                "HAConfig",
                "EventNotification",
                "Connectivity_Status",
                "AuditTokens",
                "ReportModuleConfiguration"
        };

        List<String> listOfTables = new ArrayList<>();

        listOfTables.addAll(Arrays.asList(tables));

        // Matching is exact and case-sensitive: "Print_Log" matches but "print_log" does not, and
        // a null name returns false.
        if (listOfTables.contains(tableName)) {
            return true;
        } else {
            return false;
        }

    }
}
