package com.adventnet.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * /Notify.do (NotifyAction) for a contract: the form holds the Contract_Notification template filled from the contract
 * and its owner's address; sent, the mail goes out and is kept against the contract (Notify_Contract).
 */
class ContractNotifyActionTest {

    @Test
    void aContractsOwnerIsNotified() throws Exception {
        TestMailServer.start();
        long id = System.nanoTime() % 1000000000L + 9000000000L;
        String name = "Care plan " + id;
        String address = "owner" + id + "@localhost";
        DataObject rows = DataAccess.constructDataObject();
        Row owner = new Row("AaaUser");
        owner.set("FIRST_NAME", "Owner " + id);
        rows.addRow(owner);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", address);
        rows.addRow(info);
        Row ofOwner = new Row("AaaUserContactInfo");
        ofOwner.set("USER_ID", owner.get("USER_ID"));
        ofOwner.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofOwner);
        Row contract = new Row("MaintenanceContract");
        contract.set("CONTRACTID", id);
        contract.set("CONTRACTNAME", name);
        contract.set("CREATEDBY", owner.get("USER_ID"));
        rows.addRow(contract);
        DataAccess.add(rows);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=contractnotify");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Owner&id=" + id, null);
            assertTrue(form.contains("subject=Contract " + name) && form.contains("to=" + address), form);

            String sent = admin.send("POST", "/Notify.do", "submit=Send&notifyModule=notifyContractOwner&module=Contract&notifyTo=Owner&id=" + id
                    + "&userID=" + owner.get("USER_ID") + "&to=" + URLEncoder.encode(address, StandardCharsets.UTF_8)
                    + "&subject=" + URLEncoder.encode("Contract " + name, StandardCharsets.UTF_8) + "&desc=renew+soon&sdpcsrfparam=contractnotify");
            assertTrue(sent.contains("id=\"status\">success<"), sent);
            assertNotNull(TestMailServer.received(address, name));
            assertEquals(1, DataAccess.get("Notify_Contract", new Criteria(Column.getColumn("Notify_Contract", "CONTRACTID"), id,
                    QueryConstants.EQUAL)).size("Notify_Contract"));
        } finally {
            DataAccess.delete("Notify_Contract", new Criteria(Column.getColumn("Notify_Contract", "CONTRACTID"), id, QueryConstants.EQUAL));
            DataAccess.delete("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), id, QueryConstants.EQUAL));
            DataAccess.delete("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), owner.get("USER_ID"), QueryConstants.EQUAL));
        }
    }

    @Test
    void aRenewalNamesTheNewContract() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9100000000L;
        DataObject rows = DataAccess.constructDataObject();
        for (long contractId : new long[] {id, id + 1}) {
            Row contract = new Row("MaintenanceContract");
            contract.set("CONTRACTID", contractId);
            contract.set("CONTRACTNAME", "Plan " + contractId);
            rows.addRow(contract);
        }
        DataAccess.add(rows);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=contractrenew");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Users&id=" + id + "&newID=" + (id + 1), null);
            assertTrue(form.contains("Contract ID " + id + " renewed and the new Contract ID is " + (id + 1)), form);
        } finally {
            DataAccess.delete("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), new Long[] {id, id + 1},
                    QueryConstants.IN));
        }
    }

    @Test
    void aContractsVendorIsMailedAtItsContactAddress() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9200000000L;
        String address = "vendor" + id + "@localhost";
        DataObject rows = vendor(id, address);
        Row contract = new Row("MaintenanceContract");
        contract.set("CONTRACTID", id);
        contract.set("CONTRACTNAME", "Plan " + id);
        contract.set("MAINTENANCEVENDOR", id);
        rows.addRow(contract);
        DataAccess.add(rows);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=contractvendor");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Vendor&id=" + id, null);
            assertTrue(form.contains("to=" + address) && form.contains("notifyModule=notifyContractVendor"), form);
        } finally {
            DataAccess.delete("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), id, QueryConstants.EQUAL));
            deleteVendor(id);
        }
    }

    /** The rows of a vendor (an organization) of that id whose contact has the address, to be added. */
    static DataObject vendor(long id, String address) throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row vendor = new Row("SDOrganization");
        vendor.set("ORG_ID", id);
        vendor.set("NAME", "Vendor " + id);
        rows.addRow(vendor);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", address);
        rows.addRow(info);
        Row ofVendor = new Row("SDOrgContactInfo");
        ofVendor.set("ORG_ID", id);
        ofVendor.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofVendor);
        return rows;
    }

    static void deleteVendor(long id) throws Exception {
        DataAccess.delete("SDOrgContactInfo", new Criteria(Column.getColumn("SDOrgContactInfo", "ORG_ID"), id, QueryConstants.EQUAL));
        DataAccess.delete("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), id, QueryConstants.EQUAL));
    }
}
