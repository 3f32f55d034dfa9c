// Stand-in for the database migration's console progress notifier (com.adventnet.db.migration.notifier.ConsoleProgressNotifier).
package com.adventnet.db.migration.notifier;

import com.adventnet.mfw.ConsoleOut;

import java.util.ArrayList;
import java.util.List;

public class ConsoleProgressNotifier {
    /**
     * The tables whose data is copied.
     */
    protected List<String> processedTableNameListForLevel2 = new ArrayList<>();

    public void completedProcessingTable(String tableName) {
        processedTableNameListForLevel2.add(tableName);
    }

    public void printMessage(String message) {
        ConsoleOut.println(message);
    }
}
