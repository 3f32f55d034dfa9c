package com.calvodex.servicedesk.sdpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The older API (/sdpapi/<module>, SDPAPIServlet), the CMDB API's host check (/api/cmdb, APIServlet) and the v2 API
 * (/api/v2, SDPAPIV2Servlet) in the program's web application, with a technician's key or a signed-in session.
 */
class SDPAPIServletTest {

    private static Long loginId;
    private static String key;

    @BeforeAll
    static void aTechniciansKey() throws Exception {
        TestDatabase.open();
        loginId = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "LOGIN_ID");
        key = TechnicianKeyUtil.getInstance().generateTechAPIKey("administrator", "-");
        TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(key, null, loginId);
    }

    @AfterAll
    static void dropTheKey() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
    }

    private static String call(String path, String operation, String techKey, String input) throws Exception {
        String query = "?OPERATION_NAME=" + operation + "&TECHNICIAN_KEY=" + URLEncoder.encode(techKey, StandardCharsets.UTF_8) + "&format=json"
                + (input == null ? "" : "&INPUT_DATA=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
        return Webapp.call("POST", path + query);
    }

    @Test
    void aTechniciansKeyReachesTheOlderAPIsModuleAndAWrongKeyIsRefused() throws Exception {
        String requesters = call("/sdpapi/requester", "GET_ALL", key, "{\"operation\":{\"details\":{\"searchstring\":\"administrator\"}}}");
        assertTrue(requesters.startsWith("200 "), requesters);
        JSONObject operation = new JSONObject(requesters.substring(4)).getJSONObject("operation");
        assertEquals("Success", operation.getJSONObject("result").getString("status"), requesters);
        assertEquals("administrator", operation.getJSONArray("details").getJSONObject(0).getString("NAME"), requesters);

        String refused = call("/sdpapi/requester", "GET_ALL", "not-a-key", null);
        assertFalse(refused.contains("administrator"), refused);
        JSONObject status = new JSONObject(refused.substring(4)).getJSONObject("response_status");
        assertEquals(401, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused);
    }

    @Test
    void anAdminListInXMLHoldsARecordARow() throws Exception {
        String statuses = Webapp.call("POST", "/sdpapi/admin/status?OPERATION_NAME=GET_ALL&TECHNICIAN_KEY=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
        String xml = statuses.replaceAll(">\\s+<", "><");
        assertTrue(xml.startsWith("200 ") && xml.contains("<record><parameter><name>id</name>"), statuses);
        assertTrue(xml.contains("<parameter><name>name</name><value>Open</value></parameter>") && !xml.contains("NAME="), statuses);
    }

    @Test
    void aRequestThroughTheOlderAPIStopsAtTheLicenceAndNoneIsWritten() throws Exception {
        int before = DataAccess.get("WorkOrder", (Criteria) null).size("WorkOrder");
        String added = call("/sdpapi/request", "ADD_REQUEST", key, "{\"operation\":{\"details\":{\"subject\":\"Printer jammed\",\"requester\":\"administrator\"}}}");
        JSONObject result = new JSONObject(added.substring(4)).getJSONObject("operation").getJSONObject("result");
        assertEquals("Failed", result.getString("status"), added);
        assertTrue(result.getString("message").contains("not enabled in the license"), added);
        assertEquals(before, DataAccess.get("WorkOrder", (Criteria) null).size("WorkOrder"));
    }

    @Test
    void aHostNotAllowedIsRefusedWhenAccessIsRestricted() throws Exception {
        setRestrictedAccess(true);
        try {
            String refused = call("/api/cmdb/ci", "read", key, null);
            assertTrue(refused.contains("3015") && refused.contains("API access is not available for the host 127.0.0.1"), refused);

            DataObject host = DataAccess.constructDataObject();
            Row row = new Row("APIAllowedRemoteHosts");
            row.set("IPADDRESS", "127.0.0.1");
            host.addRow(row);
            DataAccess.add(host);
            String allowed = call("/api/cmdb/ci", "read", key, null);
            assertFalse(allowed.contains("3015"), allowed);
        }
        finally {
            DataAccess.delete(new Criteria(Column.getColumn("APIAllowedRemoteHosts", "IPADDRESS"), "127.0.0.1", QueryConstants.EQUAL));
            setRestrictedAccess(false);
        }
    }

    private static void setRestrictedAccess(boolean restricted) throws Exception {
        DataObject settings = DataAccess.get("APISettings", (Criteria) null);
        Row row = settings.getFirstRow("APISettings");
        row.set("ISRESTRICTEDACCESS", restricted);
        settings.updateRow(row);
        DataAccess.update(settings);
    }

    @Test
    void theV2APIAnswersWithItsExecutorsOutputAndRefusesItsOldPath() throws Exception {
        Long defaultTemplate = (Long) DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.EQUAL))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
        String answer = Webapp.get("/api/v2/configurations");
        assertTrue(answer.startsWith("200 "), answer);
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals("success", json.getJSONObject("response_status").getString("status"), answer);
        assertEquals(defaultTemplate.longValue(), json.getJSONObject("configurations").getLong("default_template_id"), answer);
        assertEquals("10", json.getJSONObject("configurations").optString("multi_select_max_allowed_fields"), answer);

        String old = Webapp.get("/sdpapiv2/requests");
        assertEquals("failed", new JSONObject(old.substring(4)).getJSONObject("response_status").getString("status"), old);
    }

    @Test
    void theV2ActionMenusAreListedByTheCallsListInfo() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=menus");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String listed = admin.send("GET", "/api/v2/action_menus?input_data="
                + URLEncoder.encode("{\"list_info\":{\"start_index\":1,\"row_count\":5}}", StandardCharsets.UTF_8), null);
        JSONObject json = new JSONObject(listed.substring(4));
        assertEquals("success", json.getJSONObject("response_status").getString("status"), listed);
        assertEquals(1, json.getJSONObject("list_info").getInt("start_index"), listed);
    }

    @Test
    void theV2ActionMenusAreListedWithoutAStartIndex() throws Exception {
        String listed = menus(signedIn(), "GET", "", "{\"list_info\":{\"row_count\":5}}");
        assertEquals("success", new JSONObject(listed.substring(4)).getJSONObject("response_status").getString("status"), listed);
    }

    @Test
    void aV2ActionMenuIsRenamed() throws Exception {
        Webapp.Session admin = signedIn();
        String added = menus(admin, "POST", "", "{\"action_menus\":{\"name\":\"Open the wiki\",\"description\":\"The wiki\",\"is_enabled\":true,"
                + "\"associated_templates\":\"all\",\"associated_roles\":\"all\",\"executor_type\":\"URL_OPEN\",\"executor\":\"/wiki\"}}");
        assertTrue(added.contains("\"action_menus\""), added);
        String id = new JSONObject(added.substring(4)).getJSONObject("action_menus").getString("id");
        try {
            String renamed = menus(admin, "PUT", "/" + id, "{\"action_menus\":{\"name\":\"Open the team wiki\"}}");
            assertEquals("success", new JSONObject(renamed.substring(4)).getJSONObject("response_status").getString("status"), renamed);
            String read = menus(admin, "GET", "/" + id, null);
            assertTrue(read.contains("\"Open the team wiki\""), read);
        } finally {
            menus(admin, "DELETE", "/" + id, null);
        }
    }

    private static Webapp.Session signedIn() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=menus");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        return admin;
    }

    private static String menus(Webapp.Session admin, String method, String path, String input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return admin.send(method, "/api/v2/action_menus" + path + query, null);
    }

    @Test
    void theV2ListsAChangesNotificationsWithoutTheSystemsAndRefusesAnUnknownChange() throws Exception {
        DataObject change = DataAccess.constructDataObject();
        Row changeRow = new Row("ChangeDetails");
        changeRow.set("CHANGEID", 987654321L); // its own id: the other tests' changes take the sequence's
        changeRow.set("TITLE", "A change with mail");
        change.addRow(changeRow);
        DataAccess.add(change);
        Long changeId = (Long) change.getFirstValue("ChangeDetails", "CHANGEID");
        Long systemUser = com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getSystemUser();
        Long administrator = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        Long[] notifications = new Long[2];
        for (int i = 0; i < 2; i++) {
            DataObject notification = DataAccess.constructDataObject();
            Row row = new Row("Notification");
            row.set("NOTIFICATIONTITLE", i == 0 ? "To the CAB" : "Status changed");
            row.set("NOTIFICATIONTYPE", "CHANGE");
            row.set("NOTIFICATIONDATE", System.currentTimeMillis() + i);
            row.set("SENDERID", i == 0 ? administrator : systemUser);
            row.set("ISPUBLIC", true);
            notification.addRow(row);
            DataAccess.add(notification);
            notifications[i] = (Long) notification.getFirstValue("Notification", "NOTIFICATIONID");
            DataObject link = DataAccess.constructDataObject();
            Row linkRow = new Row("Notify_Change");
            linkRow.set("NOTIFICATIONID", notifications[i]);
            linkRow.set("CHANGEID", changeId);
            link.addRow(linkRow);
            DataAccess.add(link);
        }
        try {
            String answer = Webapp.get("/api/v2/changes/" + changeId + "/conversations");
            JSONObject json = new JSONObject(answer.substring(4));
            assertEquals("success", json.getJSONObject("response_status").getString("status"), answer);
            assertEquals(1, json.getJSONArray("conversations").length(), answer);
            assertEquals(notifications[0].longValue(), json.getJSONArray("conversations").getJSONObject(0).getLong("id"), answer);
            assertEquals(1, json.getJSONObject("list_info").getInt("total_count"), answer);

            String unknown = Webapp.get("/api/v2/changes/" + (changeId + 1000) + "/conversations");
            assertFalse(unknown.contains("\"conversations\""), unknown);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("Notify_Change", "CHANGEID"), changeId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notifications, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        }
    }

    @Test
    void theV2ListsARequestsAttachmentsThroughTheV3Handler() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=files");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request",
                QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
        String title = "A request with a file " + System.nanoTime();
        String added = admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + title.replace(' ', '+')
                + "&description=see+the+file&reqTemplate=" + template + "&status=" + open + "&sdpcsrfparam=files");
        assertTrue(added.startsWith("302 /WorkOrder.do?woMode=viewWO&woID=") || added.contains("id=\"operationState\">success<"), added);
        Long requestId = (Long) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL))
                .getFirstValue("WorkOrder", "WORKORDERID");
        DataObject attachment = DataAccess.constructDataObject();
        Row attachmentRow = new Row("SDeskAttachment");
        attachmentRow.set("ATTACHMENTNAME", "screen.png");
        attachmentRow.set("ATTACHMENTSIZE", 5L);
        attachment.addRow(attachmentRow);
        DataAccess.add(attachment);
        Long attachmentId = (Long) attachment.getFirstValue("SDeskAttachment", "ATTACHMENTID");
        DataObject link = DataAccess.constructDataObject();
        Row linkRow = new Row("WorkOrderAttachment");
        linkRow.set("ATTACHMENTID", attachmentId);
        linkRow.set("WORKORDERID", requestId);
        link.addRow(linkRow);
        DataAccess.add(link);
        try {
            String answer = admin.send("GET", "/api/v2/requests/" + requestId + "/attachments", null);
            JSONObject json = new JSONObject(answer.substring(4));
            assertTrue(json.has("attachments"), answer);
            assertEquals(1, json.getJSONArray("attachments").length(), answer);
            assertEquals("screen.png", json.getJSONArray("attachments").getJSONObject(0).getString("name"), answer);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
        }
    }

    @Test
    void aJSONResponseKeepsTheScalarsAndEachDetailRow() throws Exception {
        java.util.LinkedHashMap<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("WORKORDERID", 7L);
        data.put("1", new java.util.HashMap<>(java.util.Map.of("NOTESID", "1")));
        data.put("STATUS", "Open");
        JSONObject operation = new JSONObject(com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil.getInstance()
                .getJSONResponseString(data, "Fetched")).getJSONObject("operation");
        assertTrue(new org.json.JSONArray("[{\"WORKORDERID\":\"7\",\"STATUS\":\"Open\"},{\"NOTESID\":\"1\"}]").similar(operation.get("Details")), operation.toString());
    }
}
