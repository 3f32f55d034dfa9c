package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Struts actions of 008 and 017 at the paths of struts-config.xml, as the signed-in administrator uses them: the
 * support page and its system log viewer, the header search, the custom filters' page (and its servlet) and the pickers'
 * lists.
 */
class SupportAndSearchActionsTest {

    private static Webapp.Session admin;

    @BeforeAll
    static void signIn() throws Exception {
        TestDatabase.open();
        admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
    }

    @Test
    void theSupportPageLinksItsSystemLogViewerWhichDeletesTheCheckedEntries() throws Exception {
        String debug = admin.send("GET", "/Support.do?action=getDebugSupport", null);
        assertTrue(debug.startsWith("200 ") && debug.contains("ErrorLogListView.do?mode=get"), debug);

        DataObject entries = new WritableDataObject();
        for (String message : new String[] {"support test one", "support test two"}) {
            Row entry = new Row("ErrorLog");
            entry.set("MESSAGE", message);
            entry.set("HELPDESKID", 1L);
            entries.addRow(entry);
        }
        DataAccess.add(entries);
        Criteria ofTest = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "support test*", QueryConstants.LIKE);
        Object first = entries.getFirstValue("ErrorLog", "ERRORLOGID");
        try {
            String page = admin.send("GET", "/ErrorLogListView.do?mode=delete&checkbox=" + first, null);
            assertTrue(page.contains("System Log") && page.contains("operation_success"), page);
            assertEquals(1, DataAccess.get("ErrorLog", ofTest).size("ErrorLog"));
            assertEquals("support test two", DataAccess.get("ErrorLog", ofTest).getFirstValue("ErrorLog", "MESSAGE"));
        } finally {
            DataAccess.delete(ofTest);
        }
    }

    @Test
    void theHeaderSearchOpensTheListOfItsModule() throws Exception {
        String requests = admin.send("GET", "/SearchN.do?selectName=requests&searchText=printer", null);
        assertTrue(requests.contains("WOList View") && requests.contains("id=\"globalSearchString\">printer<"), requests);
        String missing = admin.send("GET", "/SearchN.do?searchText=printer", null);
        assertTrue(missing.contains("ErrorMsg"), missing);
    }

    @Test
    void theCustomFilterPageOfTheChangesNamesTheirList() throws Exception {
        String page = admin.send("GET", "/ListViewFilter.do?module=change", null);
        assertTrue(page.contains("id=\"cclink\">ChangesList<"), page);
        String changes = admin.send("GET", "/servlet/ListViewFilterAction?module=change", null);
        assertTrue(changes.contains("id=\"TAB_SELECT\">sdp.header.changes<") && changes.contains("id=\"cclink\">ChangesList<")
                && changes.contains("id=\"isCustomViewFeatureEnabled\">false<"), changes);
    }

    @Test
    void thePickersListTheMatchingUsersAndManufacturers() throws Exception {
        String users = admin.send("GET", "/UserSelectTag.do?searchText=administ&callback=pick", null);
        assertTrue(users.startsWith("200 pick([") && users.contains("\"text\":\"administrator\""), users);

        DataObject makers = new WritableDataObject();
        for (String name : new String[] {"Picker Test Adobe", "Picker Test Corel"}) {
            Row maker = new Row("SoftwareManufacturer");
            maker.set("NAME", name);
            makers.addRow(maker);
        }
        DataAccess.add(makers);
        try {
            String found = admin.send("GET", "/ManufacturerSelectTag.do?searchText=test%20adobe&callback=pick", null);
            assertTrue(found.contains("Picker Test Adobe") && !found.contains("Picker Test Corel"), found);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Picker Test*", QueryConstants.LIKE));
        }
    }

    @Test
    void aPickerAskedWithoutACallbackAnswersPlainJson() throws Exception {
        String users = admin.send("GET", "/UserSelectTag.do?searchText=administ", null);
        assertTrue(users.startsWith("200 [") && users.contains("\"text\":\"administrator\""), users);
    }
}
