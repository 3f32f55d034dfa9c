/*
 * Filters the sanity test's table comparison: select queries pass through unchanged, and row
 * differences are waived only for a fixed set of table names.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.test.SanityTestHandler;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SDSanityHandler implements SanityTestHandler
{
    /**
     * Empty body, so each select query runs exactly as built.
     */
    @Override
    public void preInvokeForSelectSQL(SelectQuery selectQuery)
    {

    }

    // Differences found in these tables are ignored by the sanity test
    @Override
    public boolean isDiffIgnorable(String tableName, JSONObject rowDiff)
    {
        final String[] tables = { "Workflow_Instances","Task_Instances", "Time_Constants","Bool_Time_Comp_Const","Print_Log", "ArchiveTableDetails", "Reminder_Audit", "Schedule_Audit", "Task_Input", "Periodic", "FOSNodeDetails", "EventNotification","Connectivity_Status", "AuditTokens"};
        List<String> listOfTables = new ArrayList<String>();
        listOfTables.addAll(Arrays.asList(tables));
        // Matching is exact and case-sensitive, and rowDiff is never read, so a listed table's
        // differences are always waived and any other name, null included, returns false.
        if (listOfTables.contains(tableName))
        {
            return true;
        }
        return false;
    }
}
