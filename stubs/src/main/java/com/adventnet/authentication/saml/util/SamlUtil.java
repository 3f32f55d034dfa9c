// Stand-in for the sign-in service's SAML settings (com.adventnet.authentication.saml.util.SamlUtil). SAML single sign-on
// is not rebuilt, so it is never enabled.
package com.adventnet.authentication.saml.util;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SamlUtil {

    private static final Logger LOGGER = Logger.getLogger(SamlUtil.class.getName());

    public static boolean isSamlEnabled() {
        return false;
    }

    public static void loadSamlProperties() {
        LOGGER.info("SAML sign-in is not available; its settings are not loaded");
    }

    public static Properties getSamlSettings() {
        return new Properties();
    }

    public static String getContextPath(HttpServletRequest request) {
        return request.getContextPath() + "/";
    }

    /** A new identifier that SAML allows as an ID (it must not start with a digit). */
    public static String generateUniqueID() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The XML read with its namespaces and no external entity; a text that is no XML is an IOException. */
    public static Document convertStringToDocument(String xml) throws IOException {
        try {
            return SecurityUtil.createDocumentBuilder(true, false, null).parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException("Not an XML document", e);
        }
    }
}
