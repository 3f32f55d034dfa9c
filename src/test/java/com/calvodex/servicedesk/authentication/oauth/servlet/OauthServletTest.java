package com.calvodex.servicedesk.authentication.oauth.servlet;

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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The migration to the cloud signs in with OAuth: the servlet sends the administrator to the provider's sign-in page,
 * and the provider's answer (its code) is exchanged for the tokens, which are kept. The provider is a local stand-in.
 */
class OauthServletTest {

    @Test
    void theMigrationsSignInGoesToTheProviderAndItsCodeBecomesStoredTokens() throws Exception {
        TestDatabase.open();
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/oauth/v2/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = (form.contains("code=c0de")
                    ? "{\"access_token\":\"acc355\",\"refresh_token\":\"r3fr35h\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"
                    : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(form.contains("code=c0de") ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        String accounts = "http://127.0.0.1:" + provider.getAddress().getPort() + "/oauth/v2/";
        DataObject credential = new WritableDataObject();
        Row row = new Row("OauthCredential");
        row.set("CLIENTID", "1000.M1GR4T10N");
        row.set("CLIENTSECRET", "s3cr3t");
        row.set("AUTHURL", accounts + "auth");
        row.set("TOKENURL", accounts + "token");
        row.set("SCOPE", "SDPOnDemand.setup.READ");
        credential.addRow(row);
        Long credId = (Long) DataAccess.add(credential).getFirstValue("OauthCredential", "CREDENTIALID");
        EntityMetaDataHandler.getCoreConfig().setCredentialID(credId.toString());
        try {
            Webapp.Session admin = new Webapp.Session(null);
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");

            String toProvider = admin.send("GET", "/servlet/OauthServlet?module=opodmigration", null);
            assertTrue(toProvider.startsWith("302 " + accounts + "auth?") && toProvider.contains("client_id=1000.M1GR4T10N")
                    && toProvider.contains("response_mode=form_post"), toProvider);
            String state = URLDecoder.decode(toProvider.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8);

            String answer = admin.send("GET", "/servlet/OauthServlet?code=c0de&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8), null);
            assertTrue(answer.contains("'success'") && answer.contains("showMoveData"), answer);
            Row tokens = DataAccess.get("OauthToken", new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL)).getFirstRow("OauthToken");
            assertEquals("r3fr35h", tokens.get("REFRESHTOKEN"));
        }
        finally {
            EntityMetaDataHandler.resetAndGetCoreConfig();
            DataAccess.delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL));
            provider.stop(0);
        }
    }

    @Test
    void theAnalyticsSignInKeepsTheClientSecretOutOfTheStateSentToTheProvider() throws Exception {
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String json = "{\"clientid\":\"" + RSAUtil.encrypt("1000.AN4LYT1C5") + "\",\"clientsecret\":\"" + RSAUtil.encrypt("s3cr3t")
                + "\",\"authurl\":\"http://127.0.0.1:9/oauth/v2/auth\",\"scope\":\"ZohoAnalytics.fullaccess.all\"}";
        String toProvider = admin.send("GET", "/servlet/OauthServlet?module=aainteg&mode=add&OauthJSON=" + URLEncoder.encode(json, StandardCharsets.UTF_8), null);
        assertTrue(toProvider.startsWith("302 http://127.0.0.1:9/oauth/v2/auth?") && toProvider.contains("client_id=1000.AN4LYT1C5"), toProvider);
        String state = URLDecoder.decode(toProvider.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        assertFalse(new String(Base64.getDecoder().decode(state), StandardCharsets.UTF_8).contains("s3cr3t"), state);
    }
}
