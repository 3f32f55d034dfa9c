package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The worklogs' additional cost items on their admin page (/WorklogAdditionalCostItems.do) by the signed-in administrator. */
class WorklogAdditionalCostItemsActionTest {

    private static DataObject item(String name) throws Exception {
        return DataAccess.get("WorklogAdnlCostItems", new Criteria(Column.getColumn("WorklogAdnlCostItems", "ITEMNAME"), name, QueryConstants.EQUAL));
    }

    @Test
    void anItemIsAddedEditedAndDeleted() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=items");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "Cable " + System.nanoTime();
        String saved = admin.send("POST", "/WorklogAdditionalCostItems.do", "sdpcsrfparam=items&itemSave=Save&itemCost=12.5&itemName=" + name.replace(' ', '+'));
        assertTrue(saved.startsWith("200 ") && saved.contains("operation_success"), saved);
        long id = (Long) item(name).getFirstValue("WorklogAdnlCostItems", "ITEMID");

        String edited = admin.send("POST", "/WorklogAdditionalCostItems.do", "sdpcsrfparam=items&itemUpdate=Save&itemCost=15&itemId=" + id + "&itemName=" + name.replace(' ', '+'));
        assertTrue(edited.contains("operation_success"), edited);
        assertEquals(15.0, item(name).getFirstValue("WorklogAdnlCostItems", "ITEMCOST"));

        admin.send("POST", "/WorklogAdditionalCostItems.do", "sdpcsrfparam=items&deleteWLAdnlCostItem=Delete&checkbox=" + id);
        assertTrue(item(name).isEmpty());
    }
}
