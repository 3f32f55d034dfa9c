package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.Test;

/** The valve of conf/server.xml: the sign-in form's post that carries an NTLM negotiation gets the NTLM challenge. */
class AuthenticateNtlmTest {

    @Test
    void theSignInPostWithAnNtlmNegotiationIsChallenged() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Webapp.url("/j_security_check")).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "NTLM " + Base64.encode(new Type1Message().toByteArray()));

        assertEquals(401, http.getResponseCode());
        String challenge = http.getHeaderField("WWW-Authenticate");
        assertTrue(challenge.startsWith("NTLM "), challenge);
        assertEquals(2, new Type2Message(Base64.decode(challenge.substring(5))).toByteArray()[8]);
    }

    /** Each negotiation gets a challenge of its own, not the same fixed bytes. */
    @Test
    void twoNegotiationsGetDifferentChallenges() throws Exception {
        assertFalse(Arrays.equals(challenge(), challenge()));
    }

    private static byte[] challenge() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Webapp.url("/j_security_check")).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "NTLM " + Base64.encode(new Type1Message().toByteArray()));
        assertEquals(401, http.getResponseCode());
        return new Type2Message(Base64.decode(http.getHeaderField("WWW-Authenticate").substring(5))).getChallenge();
    }
}
