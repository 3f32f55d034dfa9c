package com.calvodex.servicedesk.telephony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Telephony (CTI): a call that rings a technician's SIP phone, as the Asterisk connection hands it on by the phone's SIP
 * user, is offered to the technician of that extension until it is hung up; the telephony page (/TelephonyDef.do) is
 * refused while CTI is not enabled. A technician of its own (9917701, extension 4917, SIP user tel-test).
 */
class TelephonyTest {

    @Test
    void aRingingCallIsTheTechniciansUntilItIsHungUp() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (9917701, 'Phone tech')");
            s.executeUpdate("INSERT INTO SDUser (USERID, FIRSTNAME, EXTENSION, SIPUSER, ENABLETELEPHONY) VALUES (9917701, 'Phone tech', '4917', 'tel-test', true)");
            try {
                TelephonyListenerImpl listener = TelephonyListenerImpl.getInstance();
                listener.incomingCall("5550100", "tel-test");
                CallerDetails call = listener.getCallDetails(9917701L);
                assertEquals(5550100L, call.getCallerNumber());
                assertEquals(call, listener.getCallDetails("4917"));
                // A call to a SIP user of no technician is not ours.
                listener.incomingCall("5550101", "nobody-here");
                assertEquals(call, listener.getCallDetails(9917701L));
                listener.callHungUp("5550100", "tel-test");
                assertNull(listener.getCallDetails(9917701L));
            } finally {
                s.executeUpdate("DELETE FROM AaaUser WHERE USER_ID = 9917701");
            }
        }
    }

    @Test
    void aTechniciansSecondCallStaysWhenTheFirstHangsUp() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (9917701, 'Phone tech')");
            s.executeUpdate("INSERT INTO SDUser (USERID, FIRSTNAME, EXTENSION, SIPUSER, ENABLETELEPHONY) VALUES (9917701, 'Phone tech', '4917', 'tel-test', true)");
            try {
                TelephonyListenerImpl listener = TelephonyListenerImpl.getInstance();
                listener.incomingCall("5550100", "tel-test");
                listener.incomingCall("5550102", "tel-test");
                listener.callHungUp("5550100", "tel-test");
                CallerDetails call = listener.getCallDetails(9917701L);
                assertEquals(5550102L, call == null ? null : call.getCallerNumber());
                listener.callHungUp("5550102", "tel-test");
                assertNull(listener.getCallDetails(9917701L));
            } finally {
                s.executeUpdate("DELETE FROM AaaUser WHERE USER_ID = 9917701");
            }
        }
    }

    @Test
    void theTelephonyPageIsRefusedWhileCTIIsNotEnabled() throws Exception {
        TestDatabase.open();
        String shown = Webapp.get("/TelephonyDef.do?action=fetchActiveCall");
        assertTrue(shown.startsWith("200 ") && shown.contains("You are not authorised to view this page"), shown);
    }
}
