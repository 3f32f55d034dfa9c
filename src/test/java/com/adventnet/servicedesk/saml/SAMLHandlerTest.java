package com.adventnet.servicedesk.saml;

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
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The analytics service's single sign-on: its deflated SAMLRequest, sent to /SAMLHandler by a signed-in user who is
 * one of its database's users, is answered by a page that posts a SAML response to its assertion consumer, the
 * assertion naming the user's mail address and signed with the key pair of conf/saml.
 */
class SAMLHandlerTest {

    @Test
    void signedInSharedUserGetsASignedAssertionForTheService() throws Exception {
        TestDatabase.open();
        Long admin = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        String email = ServiceDeskUtil.getInstance().getUserEMailID(admin);
        DataObject rows = new WritableDataObject();
        if (email == null) {
            email = "admin@helpdesk.test";
            Row contact = new Row("AaaContactInfo");
            contact.set("EMAILID", email);
            rows.addRow(contact);
            Row link = new Row("AaaUserContactInfo");
            link.set("USER_ID", admin);
            link.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            rows.addRow(link);
        }
        Row shared = new Row("ZRSharedUsers");
        shared.set("USERID", admin);
        shared.set("EMAILID", email);
        rows.addRow(shared);
        Row sso = new Row("ZohoReportsConfiguration");
        sso.set("CATEGORY", "ZReports");
        sso.set("PARAM_NAME", "isSSOEnabled");
        sso.set("PARAM_VALUE", "true");
        rows.addRow(sso);
        Object contactID = DataAccess.add(rows).getFirstValue("AaaContactInfo", "CONTACTINFO_ID");
        try {
            String acs = "https://analytics.invalid/saml/acs";
            String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_req42\" Version=\"2.0\""
                    + " AssertionConsumerServiceURL=\"" + acs + "\"/>";
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
            }
            Webapp.Session user = new Webapp.Session(null);
            user.send("GET", "/Login.jsp", null);
            user.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");

            String page = user.send("GET", "/SAMLHandler?RelayState=%3Cdash%3E&SAMLRequest="
                    + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8), null);
            assertTrue(page.contains("action=\"" + acs + "\"") && page.contains("name=\"RelayState\" value=\"&lt;dash&gt;\""), page);
            String samlResponse = page.replaceAll("(?s).*name=\"SAMLResponse\" value=\"([^\"]*)\".*", "$1");
            Document document = SamlUtil.convertStringToDocument(new String(Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8));
            Element assertion = (Element) document.getElementsByTagNameNS(SAMLConstants.SAML20_NS, "Assertion").item(0);
            assertEquals(email, assertion.getElementsByTagNameNS(SAMLConstants.SAML20_NS, "NameID").item(0).getTextContent());
            assertEquals("_req42", document.getDocumentElement().getAttribute("InResponseTo"));
            assertion.setIdAttribute("ID", true);
            DOMValidateContext validate = new DOMValidateContext(SAMLUtil.getKeyPair().getPublic(),
                    assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validate).validate(validate), "the assertion's signature");
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("ZohoReportsConfiguration", "PARAM_NAME"), "isSSOEnabled", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ZRSharedUsers", "USERID"), admin, QueryConstants.EQUAL));
            if (contactID != null) {
                DataAccess.delete(new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactID, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactID, QueryConstants.EQUAL));
            }
        }
    }
}
