package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /ExternalIntegration.do (web.xml's WebClientServlet, its route in conf/ui_routes.json: ExternalIntegrationAction) with state=OutLookLogin: the Outlook
 * sign-in's ID token, checked against the keys at the service's key set URL (here a file), maps the Microsoft
 * account to the signed-in user.
 */
class ExternalIntegrationActionTest {

    @Test
    void anIDTokenSignedByTheServicesKeyLinksTheAccountAndAnotherKeysIsRefused() throws Exception {
        TestDatabase.open();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair published = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) published.getPublic();
        Path keys = Files.createTempFile("outlook-keys", ".json");
        Files.write(keys, new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kid", "k1").put("kty", "RSA")
                .put("n", unsigned(key.getModulus())).put("e", unsigned(key.getPublicExponent())))).toString().getBytes(StandardCharsets.UTF_8));
        removeService();
        IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "outlookOffice").put("isEnabled", true)
                .put("configuration", new JSONObject().put("appID", "outlook-app").put("jwks_uri", keys.toUri().toString())), null);
        // Its handler (OutLookOfficeHandler) marks the notifications that carry its actionable cards.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            java.sql.ResultSet count = c.createStatement().executeQuery("SELECT COUNT(*) FROM ACTIONABLECARD_NOTIFICATIONS WHERE SERVICEID IN (SELECT SERVICEID FROM Services WHERE SERVICENAME = 'outlookOffice')");
            count.next();
            assertEquals(8, count.getInt(1));
        }
        // WebClientServlet reads its routes at ../conf from the start's folder (bin, made by the start; webapps beside it here).
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", new java.io.File("server/webapps").getAbsolutePath());
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");

            String refused = admin.send("POST", "/ExternalIntegration.do", "sdpcsrfparam=t0k3n&state=OutLookLogin&id_token=" + token(other, "outlook-app"));
            assertTrue(refused.startsWith("200 ") && refused.contains("could not be linked"), refused);
            String otherApp = admin.send("POST", "/ExternalIntegration.do", "sdpcsrfparam=t0k3n&state=OutLookLogin&id_token=" + token(published, "another-app"));
            assertTrue(otherApp.contains("could not be linked"), otherApp);
            assertNull(IntegrationUtil.getInstance().getFieldsData("outlookOffice", "user", "objectID", "account-1"));

            String linked = admin.send("POST", "/ExternalIntegration.do", "sdpcsrfparam=t0k3n&state=OutLookLogin&id_token=" + token(published, "outlook-app"));
            assertTrue(linked.startsWith("200 ") && linked.contains("now linked"), linked);
            JSONObject mapped = IntegrationUtil.getInstance().getFieldsData("outlookOffice", "user", "objectID", "account-1");
            assertEquals("account-1", mapped.getJSONObject("value").getString("objectID"));
        } finally {
            System.setProperty("user.dir", userDir);
            removeService();
            Files.deleteIfExists(keys);
        }
    }

    private static String token(KeyPair signer, String audience) {
        return Jwts.builder().setHeaderParam("kid", "k1").setAudience(audience).claim("oid", "account-1")
                .setExpiration(new Date(System.currentTimeMillis() + 600000)).signWith(signer.getPrivate(), SignatureAlgorithm.RS256).compact();
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void removeService() throws Exception {
        String service = "(SELECT SERVICEID FROM Services WHERE SERVICENAME = 'outlookOffice')";
        String actions = "(SELECT SERVICEACTIONID FROM ServiceAction WHERE SERVICEID IN " + service + ")";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM ServiceFieldsData WHERE SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM ACTIONABLECARD_NOTIFICATIONS WHERE SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM ServiceActionConfig WHERE SERVICEACTIONID IN " + actions + " OR SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM ServiceAction WHERE SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM Services WHERE SERVICENAME = 'outlookOffice'");
        }
    }
}
