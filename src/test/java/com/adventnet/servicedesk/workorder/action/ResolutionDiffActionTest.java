package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.testutil.Webapp;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

class ResolutionDiffActionTest {

    @Test
    void theChangeOfARequestsResolutionShowsBeforeAndAfter() throws Exception {
        TestDatabase.open();
        System.setProperty("server.dir", "server");
        SDDataManager.setStandAlone(true);
        long historyId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
        DataObject dobj = DataAccess.constructDataObject();
        Row history = new Row("WorkOrderHistory");
        history.set("HISTORYID", historyId);
        history.set("OPERATION", "UPDATE");
        history.set("OPERATIONTIME", 1765000000000L);
        dobj.addRow(history);
        Row diff = new Row("WorkOrderHistoryDiff");
        diff.set("HISTORYDIFFID", historyId);
        diff.set("HISTORYID", historyId);
        diff.set("COLUMNNAME", "RESOLUTION");
        diff.set("PREV_VALUE", "Restart the <spooler>");
        diff.set("CURRENT_VALUE", "Reinstall the printer driver");
        dobj.addRow(diff);
        DataAccess.add(dobj);

        String shown = Webapp.get("/ViewResolutionDiff.do?diffID=" + historyId);
        assertTrue(shown.startsWith("200 "), shown);
        assertTrue(shown.contains("id=\"isAdded\">false<") && shown.contains(">1765000000000<"), shown);
        assertTrue(shown.contains("Restart the &lt;spooler&gt;") && shown.contains("Reinstall the printer driver"), shown);
    }
}
