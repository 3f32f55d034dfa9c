package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The apps' sign-in at /api/v3/app_resources, reached without a signed-in user through the security chain. */
class AuthenticationServletTest {

    @Test
    void answersWithoutASignedInUserAndRefusesAnUnknownOne() throws Exception {
        TestDatabase.open();
        String input = URLEncoder.encode("{\"username\":\"nobody" + System.nanoTime() + "\",\"password\":\"wrong\",\"auth_type\":\"local_auth\"}",
                StandardCharsets.UTF_8);
        String answer = Webapp.call("POST", "/api/v3/app_resources/authenticate?input_data=" + input);
        assertTrue(answer.contains("4002") && answer.contains("Login Failed"), answer);

        String properties = Webapp.call("GET", "/api/v3/app_resources/properties");
        assertTrue(properties.startsWith("200 ") && properties.contains("auth_types"), properties);
    }

    @Test
    void theLdapSignInDropsTheDomainInAnyCaseOfItsType() throws Exception {
        assertNull(AuthenticationUtil.getDomainFromInputJson(new JSONObject("{\"auth_type\":\"LDAP_AUTH\",\"domain\":\"CORP\"}")));
    }
}
