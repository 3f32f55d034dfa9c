/*
 * Maintains the SAML single sign-on setup for the service desk. It covers the service provider
 * (SAMLSP) and identity provider (SAMLIDP) rows, the auth mode in AUTHCONFIG, and the audit
 * history of those changes. Admin reads go through getSamlProperties, which first realigns the
 * SP's ACS/SLS URLs with the current web URL, then collects warnings, then reads both rows as
 * JSON. Writes (addIdP, enableSaml, disableSaml, generateCertificate, setHideLoginForm) persist
 * rows and then call populateAuditHistoryForSamlConfig, which getHistoryForModule and getDiffJson
 * read back. The static flags acsurl_changed and changeFromSSP are set by updateCorrectSPDetails
 * and cleared by the next getInfoWarningMessages, so each warning appears once.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.authentication.saml.action.SamlAction;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPSamlUtil
{
    private static Logger logger = Logger.getLogger(SDPSamlUtil.class.getName());
    /**
     * Path segment appended to the web URL to form the assertion consumer URL. constructSPDetails
     * compares the stored ACS_URL against webUrl + "/" + this value, while updateCorrectSPDetails
     * builds the same string from a literal, so both must stay equal.
     */
    private static final String ACSURL = "SamlResponseServlet";
    /**
     * Path segment for the single logout response URL, stored in SLS_URL next to the ACS URL.
     */
    private static final String SLSURL = "SamlLogoutResponseServlet";
    /**
     * Link offered in place of the SP certificate when no certificate is stored, so the admin page
     * can trigger generation.
     */
    private static final String GENERATE_CERTIFICATE_LINK = "/Saml.do?method=generateCertificate";
    /**
     * Link for downloading the stored SP certificate, shown only when checkForCertificateExists
     * reports one.
     */
    public static final String GET_CERTIFICATE_LINK = "/Saml.do?method=getCertificate";
    public static final String SP_CERTIFICATE_FILE = "sdp_public.cer";
    public static final String SP_METADATA_FILE = "metadata.xml";
    /**
     * Module name for every audit entry written here. getHistoryForModule filters on the literal
     * "saml_auth", which must match this.
     */
    private static final String SAMLENTITY = "saml_auth";
    /**
     * Request parameters that checkIsNullOrEmpty(request, null) requires; "logouturl" is listed
     * but skipped there, so the logout URL stays optional.
     */
    private static ArrayList<String> paramsList = new ArrayList();
    /**
     * Signature algorithm names accepted by addIdP; the check is an exact, case-sensitive list
     * lookup.
     */
    private static ArrayList<String> algo = new ArrayList<>();
    /**
     * Maps each accepted NameID format URN to its display label. Keys validate name_id_format in
     * addIdP; values replace URNs in NAME_ID_FORMAT audit diffs.
     */
    private static Properties nameIdFormats = new Properties();
    /**
     * Maps table columns, audit pseudo-keys (IDPCERTIFICATE, SPCERTIFICATE), "newEntry" values
     * (samlidp, samlsp, samlspcer) and toggle keys to resource bundle keys, so history entries and
     * the search field list can be localized.
     */
    private static HashMap<String,String> fieldNameVsI18NMap = new HashMap<>();
    /**
     * Set when updateCorrectSPDetails rewrote the SP URLs for a caller other than "SSP"; reported
     * and reset by getInfoWarningMessages.
     */
    private static Boolean acsurl_changed = false;
    /**
     * Set when the SP URL rewrite came from "SSP"; reported only if acsurl_changed is not also
     * set, then reset.
     */
    private static Boolean changeFromSSP = false;
    /**
     * Whether the customized login page carries the selectors the SAML button needs; computed at
     * class load by checkSamlCssInCustomizedLoginPage.
     */
    private static Boolean saml_css_exists = false;
    public static final String SPMETASERVLET="/servlet/SamlMetaServlet";
    /**
     * Troubleshooting link returned with the SAML properties; the constructor may replace it on
     * asset builds.
     */
    public static String troubleshoot = "https://help.vendor.example/saml-authentication$troubleshoot";
    private static String customLoginTroubleshoot = "https://help.vendor.example/saml-authentication$misalign";
    /**
     * Link attached to the dynamic user addition warning; unlike the two above it is not changed
     * by the constructor.
     */
    private static String newUserLoginTroubleshoot = "https://help.vendor.example/saml-authentication$adduser";
    
    /**
     * Eager singleton. Static initializers run in textual order, so this constructor runs before
     * the static block below has filled algo, nameIdFormats, paramsList and the i18n map; the
     * constructor must not depend on them.
     */
    private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();
    
    private SDPSamlUtil()
    {
        // On asset builds the two troubleshooting links switch to the alternate help pages. Any
        // failure here is printed and the default links stay in place.
        try {
            logger.log(Level.INFO, "Inside sdpsamlutil constructor");
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                logger.log(Level.FINE, "Initializing asset build link");
                troubleshoot = "https://www.vendor-docs.example/help/saml-authentication.html#troubleshoot";;
                customLoginTroubleshoot = "https://www.vendor-docs.example/help/saml-authentication.html#misalign";;

            }

            } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the single shared instance. Its state is the static fields, so every caller sees the
     * same warning flags and CSS status.
     */
    public static SDPSamlUtil getInstance()
    {
        return INSTANCE;
    }
    
    static {
        // Static setup: five allowed algorithms, four NameID formats, the i18n map and the
        // required parameter names are filled once per class load. The login page CSS check is run
        // a single time here; later changes to custom.html are not seen unless
        // checkSamlCssInCustomizedLoginPage is called again.
        algo.add("DSA_SHA1");
        algo.add("RSA_SHA1");
        algo.add("RSA_SHA256");
        algo.add("RSA_SHA384");
        algo.add("RSA_SHA512");
        nameIdFormats.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified");
        nameIdFormats.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:transient", "Transient");
        nameIdFormats.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "Persistent");
        nameIdFormats.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "Email Address");
        loadFieldNameVsI18nMap();
        paramsList.add("loginurl");
        paramsList.add("logouturl");
        paramsList.add("algorithm");
        paramsList.add("name_id_format");
        checkSamlCssInCustomizedLoginPage();
    }
    
    /**
     * Fills the key to bundle-key map with 13 entries. getFieldsForSearch lists 11 of them,
     * skipping samlidp and samlsp, and getDiffJson uses all of them for labels.
     */
    private static void loadFieldNameVsI18nMap()
    {
        fieldNameVsI18NMap.put("SSO_URL", "saml.loginurl");
        fieldNameVsI18NMap.put("SLO_URL", "saml.logouturl");
        fieldNameVsI18NMap.put("ALGORITHM", "saml.algorithm");
        fieldNameVsI18NMap.put("IDPCERTIFICATE", "saml.certificate");
        fieldNameVsI18NMap.put("ACS_URL", "saml.acsurl");
        fieldNameVsI18NMap.put("SLS_URL", "saml.slsurl");
        fieldNameVsI18NMap.put("NAME_ID_FORMAT", "saml.nameidformat");
        fieldNameVsI18NMap.put("SPCERTIFICATE", "saml.certfile");
        fieldNameVsI18NMap.put("samlidp", "saml.samlidp.conf");
        fieldNameVsI18NMap.put("samlsp", "saml.samlsp.conf");
        fieldNameVsI18NMap.put("saml_auth", "saml.title");
        fieldNameVsI18NMap.put("hide_login_form", "loginform.collapse");
        fieldNameVsI18NMap.put("samlspcer", "saml.samlsp.cer.conf");
    }
    
    /**
     * Builds the admin page JSON with keys troubleshoot, infoMessages, enabled, hide_login_form,
     * samlsp and samlidp. updateCorrectSPDetails must run first: it may rewrite the SP URLs,
     * disable SAML and clear the SP certificate. Warnings and both rows are read afterwards so
     * they show the corrected state and any warning raised in this same call.
     */
    public JSONObject getSamlProperties(SDResourceBundle bnd)
    {
        logger.log(Level.INFO, "Going to get SAML properties");
        JSONObject samlObj = new JSONObject();
        samlObj.put("troubleshoot", troubleshoot);
        updateCorrectSPDetails();
        JSONObject infoMessages = getInfoWarningMessages();
        // infoMessages is omitted entirely when no warning or info message applies.
        if (infoMessages.length() > 0) {
            samlObj.put("infoMessages", infoMessages);
        }
        JSONObject samlSP = getSPProperties(bnd);
        JSONObject samlIDP = getIDPProperties();
        boolean samlEnabled = false;
        try {
            // If the status lookup fails, "enabled" is reported as false instead of failing the
            // whole response.
            samlEnabled = SamlUtil.isSamlEnabled();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to get saml status");
        }
        samlObj.put("enabled", samlEnabled);
        try {
            // A missing config value parses as false, so the login form is shown expanded by
            // default.
            String hideLoginForm = GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM");
            samlObj.put("hide_login_form", Boolean.parseBoolean(hideLoginForm));
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to get COLLAPSE_LOGIN_FORM");
        }
        // samlsp and samlidp are omitted when their table has no row or reading it failed, since
        // both getters return null in those cases.
        if (samlSP != null) {
            samlObj.put("samlsp", samlSP);
        }
        if (samlIDP != null) {
            samlObj.put("samlidp", samlIDP);
        }
        logger.log(Level.FINE, "Saml Properties json :::" + samlObj);
        return samlObj;
    }
    
    /**
     * Collects messages into "warning" and "info" arrays. An ACS change warning takes precedence
     * over the SSP change warning, and at most one of them is added. The dynamic-user and
     * login-CSS warnings apply only while SAML is enabled.
     */
    public JSONObject getInfoWarningMessages()
    {
        JSONObject infoWarningObj = new JSONObject();
        JSONArray warning = new JSONArray();
        JSONArray info = new JSONArray();
        try{
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(acsurl_changed)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message",bnd.getString("saml.sp.warning"));
                warning.put(jsonObject);
            }
            else if(changeFromSSP)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message",bnd.getString("saml.sp.ssp.warning"));
                warning.put(jsonObject);
            }
            // Both flags are reset on every call, so a URL-change warning is shown only once. If a
            // later step throws, the flags are already cleared and the returned object stays
            // empty, because arrays are attached only at the end.
            acsurl_changed = false;
            changeFromSSP = false;
            // Demo builds get an info notice, matching enableSaml, which refuses to enable SAML on
            // demo builds.
            if(SDDataManager.getInstance().isDemoBuild())
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message",bnd.getString("saml.enable.demo"));
                info.put(jsonObject);
            }
            if(SamlUtil.isSamlEnabled()) {
                // The dynamic user addition warning is skipped on asset builds and carries a "know
                // more" link to the new user troubleshooting page.
                if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", bnd.getString("saml.dynamic.message"));
                    JSONObject link = new JSONObject();
                    link.put("name", bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
                    link.put("url", newUserLoginTroubleshoot);
                    jsonObject.put("link", link);
                    warning.put(jsonObject);
                }
                // saml_css_exists is false only when custom.html exists but lacks one of the
                // required selectors. The warning then links to the login page troubleshooting
                // help.
                if(!saml_css_exists){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message",bnd.getString("saml.logincustom.message"));
                    JSONObject link = new JSONObject();
                    link.put("name",bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
                    link.put("url",customLoginTroubleshoot);
                    jsonObject.put("link",link);
                    warning.put(jsonObject);
                }
            }
            // When the SSO config status is "true", a warning is added whose link points to the
            // Active Directory page; the path depends on whether MDH is set up.
            if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS","SSO"))){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message",bnd.getString("ntlm.eol.samlpage.info",new Object[]{MDHSettings.getInstance().isMDHSetup()?"/ESM.do?type=activedirectory":"/SetUpWizard.do?forwardTo=activeDirectory"}));
                warning.put(jsonObject);
            }
            // Arrays are attached only when non-empty, so callers can test the object's length to
            // decide whether to show anything.
            if(warning.length() > 0){
                infoWarningObj.put("warning",warning);
            }
            if(info.length()>0){
                infoWarningObj.put("info",info);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return infoWarningObj;
    }
    
    /**
     * Reads the SAMLSP row into JSON, wrapping each field as {"value": ...}. String.valueOf turns
     * a null column into the text "null". Returns null when the table is empty, the row is
     * missing, or any step throws.
     */
    public JSONObject getSPProperties(SDResourceBundle bnd)
    {
        logger.log(Level.INFO, "Going to get SP properties");
        JSONObject samlSP = null;
        try {
            DataObject samlDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            if (!samlDO.isEmpty()) {
                Row spRow = samlDO.getRow("SAMLSP");
                if (spRow != null) {
                    samlSP = new JSONObject();
                    JSONObject entity = new JSONObject();
                    entity.put("value", String.valueOf(spRow.get("ENTITY_ID")));
                    samlSP.put("entityid", entity);
                    JSONObject acs = new JSONObject();
                    acs.put("value", String.valueOf(spRow.get("ACS_URL")));
                    samlSP.put("acs_url", acs);
                    JSONObject sls = new JSONObject();
                    sls.put("value", String.valueOf(spRow.get("SLS_URL")));
                    samlSP.put("sls_url", sls);
                    JSONObject nameIdFormat = new JSONObject();
                    nameIdFormat.put("value", String.valueOf(spRow.get("NAME_ID_FORMAT")));
                    samlSP.put("name_id_format", nameIdFormat);
                    JSONObject meta = new JSONObject();
                    JSONObject cer = new JSONObject();
                    // checkForCertificateExists(null) answers "true"/"false" as text. With a
                    // stored certificate the page gets download links for the certificate and
                    // metadata; without one it gets the generate link and a localized prompt, and
                    // metadata has no link.
                    if (Boolean.parseBoolean(checkForCertificateExists(null))) {
                        cer.put("value", SP_CERTIFICATE_FILE);
                        cer.put("link", GET_CERTIFICATE_LINK);
                        meta.put("value",SP_METADATA_FILE);
                        meta.put("link",SPMETASERVLET);
                    } else {
                        cer.put("value", bnd.getString("saml.certificate.generate"));
                        cer.put("link", GENERATE_CERTIFICATE_LINK);
                        meta.put("value",bnd.getString("saml.meta.generate.msg"));
                    }
                    samlSP.put("spcertificate", cer);
                    samlSP.put("metadata",meta);
                }
            }
            logger.log(Level.FINE, "SP properties are ::" + samlSP);
            return samlSP;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while getting details about SP");
            return null;
        }
    }
    
    /**
     * Reads the SAMLIDP row as flat JSON (id, login_url, logout_url, algorithm) plus a nested
     * certificate summary. Returns null when there is no row or reading fails.
     */
    private JSONObject getIDPProperties()
    {
        logger.log(Level.INFO, "Going to get IDP properties");
        JSONObject samlIDP = null;
        try {
            DataObject samlDO = (DataObject) DataAccessUtil.getInstance().get("SAMLIDP", (Criteria) null);
            if (!samlDO.isEmpty()) {
                Row idpRow = samlDO.getRow("SAMLIDP");
                if (idpRow != null) {
                    samlIDP = new JSONObject();
                    samlIDP.put("id", String.valueOf(idpRow.get("ID")));
                    samlIDP.put("login_url", String.valueOf(idpRow.get("SSO_URL")));
                    samlIDP.put("logout_url", String.valueOf(idpRow.get("SLO_URL")));
                    samlIDP.put("algorithm", String.valueOf(idpRow.get("ALGORITHM")));
                    // The stored certificate text is parsed into issuer, subject and serial
                    // number. An unparsable value yields "-" for all three, so this field is never
                    // missing.
                    samlIDP.put("certificate", getCertificateAttributes(String.valueOf(idpRow.get("CERTIFICATE"))));
                }
            }
            logger.log(Level.FINE, "idp properties are ::" + samlIDP);
            return samlIDP;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while getting details about IDP");
            return null;
        }
    }
    
    /**
     * Parses the text as an X.509 certificate (PEM text or raw bytes accepted by
     * CertificateFactory) and returns issuer, subject and serialNumber. On any failure all three
     * stay "-". For example, the text "null" from a null column gives
     * {"issuer":"-","subject":"-","serialNumber":"-"}.
     */
    private JSONObject getCertificateAttributes(String certiString)
    {
        logger.log(Level.INFO, "Going to get certificate attributes");
        JSONObject certificateattributes = new JSONObject();
        String issuer = "-";
        String subject = "-";
        String serialNumber = "-";
        try {
            InputStream inStream = new ByteArrayInputStream(certiString.getBytes(StandardCharsets.UTF_8));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            issuer = cert.getIssuerDN().toString();
            subject = cert.getSubjectDN().toString();
            serialNumber = String.valueOf(cert.getSerialNumber());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        certificateattributes.put("issuer", issuer);
        certificateattributes.put("subject", subject);
        certificateattributes.put("serialNumber", serialNumber);
        logger.log(Level.FINE, "certificate attributes ::" + certificateattributes);
        return certificateattributes;
    }
    
    /**
     * Realigns the SP URLs against the server's own web URL. With no caller label, a rewrite
     * raises acsurl_changed.
     */
    private void updateCorrectSPDetails()
    {
        updateCorrectSPDetails(null, null);
    }
    
    public void updateCorrectSPDetails(String currentAliasUrl, String from)
    {
        logger.log(Level.INFO, "Going to correct SP details -> from :: " + from);
        try {
            String webURL = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),currentAliasUrl != null ? currentAliasUrl : ServiceDeskUtil.getInstance().getSDWebUrl());
            String currentACSURL = webURL + "/" + "SamlResponseServlet";
            String currentSLSURL = webURL + "/" + "SamlLogoutResponseServlet";
            DataObject spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            if (!spDO.isEmpty()) {
                HashMap<String, Object> paramMap=new HashMap<>();
                Row sprow = spDO.getRow("SAMLSP");
                if (sprow != null && !String.valueOf(sprow.get("ACS_URL")).equals(currentACSURL)) {
                    // The clone keeps the pre-update values so the audit entry can show old versus
                    // new ACS and SLS URLs.
                    DataObject oldDO=(DataObject)spDO.clone();
                    paramMap.put("table", "SAMLSP");
                    sprow.set("ACS_URL", currentACSURL);
                    paramMap.put("ACS_URL", currentACSURL);
                    sprow.set("SLS_URL", currentSLSURL);
                    paramMap.put("SLS_URL", currentSLSURL);
                    logger.log(Level.INFO, "Going to update ACS URL in DB as the current URL and the acs url in DB mismatches");
                    logger.log(Level.FINE, "ACS_URL ::" + currentACSURL);
                    spDO.updateRow(sprow);
                    // Persists the new URLs before disabling SAML and clearing the certificate.
                    // clearSPCertificate re-reads the table, so it must see this saved row.
                    ResourcesUtil.getInstance().update(spDO);
                    disableSaml();
                    clearSPCertificate();
                    // The caller label picks which one-time warning getInfoWarningMessages will
                    // show next.
                    if ("SSP".equals(from)) {
                        changeFromSSP = true;
                    } else
                        acsurl_changed = true;
                    // The URL change is audited after the certificate removal, which
                    // clearSPCertificate audits on its own. This entry holds only ACS_URL and
                    // SLS_URL.
                    populateAuditHistoryForSamlConfig("saml_auth", oldDO, paramMap);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured in updateCorrectSPDetails() method in samlUtil");
        }
    }
    
    /**
     * Re-reads SAMLSP and, if a certificate is stored, nulls both CERTIFICATE and PRIVATE_KEY and
     * records an edit whose new value is null. A null, empty or "null" certificate is left alone
     * and not audited. Errors are printed and swallowed.
     */
    private void clearSPCertificate()
    {
        logger.log(Level.INFO, "Going to clear SP certificate");
        try {
            DataObject spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            if (!spDO.isEmpty()) {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("table", "SAMLSP");
                Row sprow = spDO.getRow("SAMLSP");
                if (sprow != null) {
                    // String.valueOf on a null column yields "null", which checkIsNullOrEmpty
                    // treats as empty.
                    if (!checkIsNullOrEmpty(null, String.valueOf(sprow.get("CERTIFICATE")))) {
                        DataObject oldDO = (DataObject)spDO.clone();
                        sprow.set("CERTIFICATE", null);
                        sprow.set("PRIVATE_KEY", null);
                        paramMap.put("SPCERTIFICATE",null);
                        spDO.updateRow(sprow);
                        ResourcesUtil.getInstance().update(spDO);
                        logger.log(Level.INFO, "SP certificate file cleared");
                        populateAuditHistoryForSamlConfig("saml_auth", oldDO, paramMap);
                    } else {
                        logger.log(Level.INFO, "Certificate file doesn't exist");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Works in two modes. With a null argument it returns "true" or "false" as text; with any
     * non-null argument it returns the stored certificate text, or "" when none exists. A read
     * failure returns "" in both modes, which Boolean.parseBoolean reads as false, so callers
     * treat it as no certificate.
     */
    public String checkForCertificateExists(String getCertificateContent)
    {
        logger.log(Level.INFO, "Going to check SP certificate exists or not");
        String certificateExists = "false";
        String certiString = "";
        try {
            DataObject spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            if (!spDO.isEmpty()) {
                Row spRow = spDO.getRow("SAMLSP");
                if (spRow != null) {
                    certiString = String.valueOf(spRow.get("CERTIFICATE"));
                    if (!checkIsNullOrEmpty(null, certiString)) {
                        certificateExists = "true";
                        logger.log(Level.INFO, "certificate file exists in DB");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        // Only whether the argument is null matters; its content is never read.
        if (getCertificateContent == null)
            return certificateExists;
        if (Boolean.parseBoolean(certificateExists)) {
            return certiString;
        }
        
        return "";
    }
    
   /**
    * Creates a self-signed SP certificate over a new 2048-bit RSA key and stores the PEM
    * certificate and Base64 private key in the first SAMLSP row, then audits it as an add. It
    * throws when the table is present but has no row. When the returned object lacks the SAMLSP
    * table, nothing is stored and no error is raised.
    */
   public void generateCertificate() throws Exception
    {
        logger.log(Level.INFO, "Going to generate certificate");
        /* 10 years */
        long validity = 1000L * 60L * 60L * 24L * 365L * 10L;
        // Validity runs from one day before now, which leaves room for clock skew on the receiving
        // side, to 10 × 365 days ahead: 1000 × 60 × 60 × 24 × 365 × 10 = 315,360,000,000 ms, with
        // no leap days counted.
        long oneDay = 1000L * 60L * 60L * 24L;
        Date validityBeginDate = new Date(System.currentTimeMillis() - oneDay);
        Date validityEndDate = new Date(System.currentTimeMillis() + validity);
        Base64 encoder = new Base64();
        
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        logger.log(Level.INFO, "Generated keypair");
        // getEncoded on an RSA private key gives its PKCS#8 bytes, which are stored as Base64 text
        // in PRIVATE_KEY.
        byte[] pribyte = keyPair.getPrivate().getEncoded();
        String privateString = new String(encoder.encode(pribyte));
        
        // A random 64-bit positive serial number, so regenerated certificates are unlikely to
        // share one.
        BigInteger serialNumber = new BigInteger(64, new SecureRandom());
        String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
        // The common name is the web URL up to its first colon, so "desk.example.com:8080" becomes
        // CN=desk.example.com. The same name is used as both issuer and subject, which makes the
        // certificate self-signed.
        String cn = webUrl.contains(":")?webUrl.substring(0,webUrl.indexOf(":")):webUrl;
        X500Name name = new X500Name("CN=" + cn);
        
        // Registers the BouncyCastle provider so setProvider("BC") below can resolve.
        // Security.addProvider does nothing if a provider of that name is already installed, so
        // repeated calls add no duplicates.
        Security.addProvider(new BouncyCastleProvider());
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
        // The digest identifier is derived from the signature algorithm (SHA-1 for SHA1withRSA),
        // as BcRSAContentSignerBuilder requires both.
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find((sigAlgId));
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, serialNumber,
                validityBeginDate, validityEndDate, name, subPubKeyInfo);
        X509CertificateHolder holder = builder.build(contentSigner);
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(holder);
        
        logger.log(Level.INFO, "Generated certificate");
        byte[] csrCert = cert.getEncoded();
        // The codec made with the default constructor encodes without line breaks, so the PEM body
        // is a single line between the BEGIN and END markers.
        String pemCert = new String(encoder.encode(csrCert));
        String pemCertString ="-----BEGIN CERTIFICATE-----\n" +pemCert+"\n-----END CERTIFICATE-----";
        
        DataObject spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
        if (spDO.containsTable("SAMLSP")) {
            Row sp = spDO.getFirstRow("SAMLSP");
            if (sp == null) {
                logger.log(Level.SEVERE, "No SAMLSP row found in DataBase. Hence, couldn't add the generated certificate");
                throw new Exception("No SAMLSP row found in DataBase");
            } else {
                sp.set("CERTIFICATE", pemCertString);
                sp.set("PRIVATE_KEY", privateString);
                spDO.updateRow(sp);
                ResourcesUtil.getInstance().update(spDO);
                logger.log(Level.INFO, "Updated certificate values in Database");
                // Audited as an "add" whose JSON carries newEntry "samlspcer" and the issuer, so
                // getDiffJson shows a "new SP certificate" heading followed by the issuer.
                HashMap<String, Object> paramMap=new HashMap<>();
                paramMap.put("table","SAMLSP");
                JSONObject historyJSON = new JSONObject();
                historyJSON.put("newEntry","samlspcer");
                historyJSON.put("SPCERTIFICATE","Issuer : "+getCertificateAttributes(pemCertString).get("issuer"));
                paramMap.put("addedValue", historyJSON);
                paramMap.put("operation", "add");
                populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
            }
        }
    }
   /**
    * Throws a ServiceDeskException with the localized "invalid certificate" message unless the
    * text is non-empty, is not the literal "null", and parses as X.509. The text is copied into a
    * fresh byte stream and handed to isValidCertificate; parse errors are printed and counted as
    * invalid.
    */
   private void checkCertificateString(String certificateString) throws Exception{
   		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		boolean isValidCert=false;
		 	if(!checkIsNullOrEmpty(null, certificateString))
	        {
				InputStream stream = new ByteArrayInputStream(certificateString.getBytes(StandardCharsets.UTF_8));
				int available = stream.available();
	        if (available > 0) 
	            {
	                byte[] b = new byte[available];
	                stream.read(b);
	   			    ByteArrayInputStream bis = new ByteArrayInputStream(b);
	   			    try 
	   			    {
	   			      bis.mark(bis.available());
	   			      isValidCert= isValidCertificate(bis);
	   			      bis.reset();
	   			    } catch (Exception ex) {
	   			      ex.printStackTrace();
	   			    } finally {
	   			      stream.close();
	   			      bis.close();
	   			    }
	   			 
	            }	            
	            
	        }
		
		if (!isValidCert) {
				throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
			}
   }
    /**
     * Adds or updates the single IdP record from a multipart admin request. Steps: load both
     * tables; take and validate the optional certificate upload; validate the required fields,
     * URLs, algorithm and NameID format; then change the IdP row and the SP's NAME_ID_FORMAT. Both
     * tables are persisted and audited, SAML properties reloaded, and the fresh IdP JSON written
     * to the response. Validation failures throw ServiceDeskException with localized messages
     * before anything is saved.
     */
    public void addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	SDResourceBundle bnd = new SDResourceBundle(request);
        /* JSONObject to send response to the client */
        JSONObject idp = new JSONObject();
        boolean isadd = false;
        DataObject idpDO;
        DataObject spDO;
        try {
            idpDO = (DataObject) DataAccessUtil.getInstance().get("SAMLIDP", (Criteria) null);
            spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            // Add mode is chosen when no IdP row exists; otherwise the existing row is updated.
            if (idpDO.isEmpty()) {
                isadd = true;
                }
        } catch (Exception ex) {
            // A load failure answers the client directly with a failure JSON and returns instead
            // of throwing, so the caller writes no second response.
            idp.put("status", "failure");
            idp.put("message", bnd.getString("saml.idp.update.failure") + ". " +bnd.getString("common.referlogs"));
            SamlAction.writeResponse(response,idp);
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception in addIDP method.");
            return;
        }
        /* Store values of the previous data object for populating history */
        HashMap<String,Object> idpNewValueMap = new HashMap();
        idpNewValueMap.put("table", "SAMLIDP");
        HashMap<String,Object> spNewValueMap = new HashMap();
        spNewValueMap.put("table", "SAMLSP");
        String certificateString = null;
		boolean certificateUpdate = false;
        // Snapshots taken before any change, so the audit compares stored values with the
        // submitted ones.
        DataObject oldIdpDO = (DataObject)idpDO.clone();
        DataObject oldSpDO = (DataObject)spDO.clone();

        // File processing
        ArrayList<UploadedFileItem> uploadedFileItems = new ArrayList<>();
        try
        {
            // Uploaded files come from the MULTIPART_FORM_REQUEST request attribute. A failing
            // cast is printed and the empty list is kept.
            uploadedFileItems = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // A certificate is mandatory when adding the IdP. On update it is optional and the stored
        // certificate is kept when none is sent.
        if (isadd && uploadedFileItems.isEmpty()) {
            throw new ServiceDeskException(bnd.getString("saml.certificate.mandate"));
        }
        if (!uploadedFileItems.isEmpty()) {
			// Only the first uploaded item is considered. It must come from the "certificateFile"
			// field and carry no upload error, or the certificate is rejected as invalid.
			UploadedFileItem fileItem = uploadedFileItems.get(0);
			if (!"certificateFile".equals(fileItem.getFieldName())) {
				throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
			}
			if(fileItem.getException()!=null) {
				throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
			}
			DiskFileItem certificateFile = fileItem.getDiskFileItem();
	        if (certificateFile != null) {
                try (InputStream is = certificateFile.getInputStream()) {
                int available = is.available();
                if (available > 0) {
                    byte[] b = new byte[available];
                    is.read(b);
                    certificateString = new String(b, StandardCharsets.UTF_8);
					// Content without a PEM marker is parsed as binary DER and re-encoded as PEM
					// with 64-character lines. For example, 1,000 DER bytes give 1,336 Base64
					// characters: 20 full lines plus one of 56. Unparsable bytes throw from
					// generateCertificate and abort the request.
					if(!certificateString.contains("BEGIN CERTIFICATE")){
						ByteArrayInputStream bis = new ByteArrayInputStream(b);
						bis.mark(bis.available());
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						Certificate c = cf.generateCertificate(bis);
						StringWriter sw = new StringWriter();
						try{
							sw.write("-----BEGIN CERTIFICATE-----\n");
							sw.write(java.util.Base64.getEncoder().encodeToString(c.getEncoded()).replaceAll("(.{64})", "$1\n"));
							sw.write("\n-----END CERTIFICATE-----\n");
						}catch (CertificateEncodingException e) {
						    e.printStackTrace();
						}
						certificateString = sw.toString();
					}
                    // The certificate is validated after any DER-to-PEM conversion;
                    // certificateUpdate is set only once it passes.
                    checkCertificateString(certificateString);
					certificateUpdate = true;
                }
                }
        }
    }
        // Requires loginurl, algorithm and name_id_format to be present and non-empty; logouturl
        // may be blank.
        if (checkIsNullOrEmpty(request, null)) {
            throw new ServiceDeskException(bnd.getString("saml.idp.mandate"));
        }
        String login_url = request.getParameter("loginurl");
        String logout_url = request.getParameter("logouturl");
        String algorithm = request.getParameter("algorithm");
        String nameIdFormat = request.getParameter("name_id_format");
        logger.log(Level.FINE, "Submitted values of login_url, logout_url and algo are ::" + login_url + ":: " + logout_url + ":: " + algorithm);
        URL loginURL;
        try {
            // The login URL must parse both as a URL and as a URI. Its host is later stored in
            // DOMAIN.
            loginURL = new URL(login_url);
            loginURL.toURI();
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Given login url is not valid");
            logger.log(Level.FINE, "Login URL :: " + login_url);
            throw  new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.loginurl")}));
        }
        try{
            // A logout URL is validated the same way only when one is given; null or empty is
            // stored as sent.
            if(logout_url != null && !logout_url.isEmpty()){
                URL logoutURL = new URL(logout_url);
                logoutURL.toURI();
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Given logout url is not valid");
            logger.log(Level.FINE, "Logout URL :: " + logout_url);
            throw  new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.logouturl")}));
        }
        if (!algo.contains(algorithm)) {
            logger.log(Level.SEVERE, "Given algorithm is not valid");
            logger.log(Level.FINE, "Algorithm :: " + algorithm);
            throw  new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("saml.algorithm")}));
        }
        if(!nameIdFormats.containsKey(nameIdFormat)) {
            logger.log(Level.SEVERE, "Given name_id_format is not valid");
            logger.log(Level.FINE, "name_id_format :: " + nameIdFormat);
            throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg",new String[]{bnd.getString("saml.nameidformat")}));
        }
        // Add mode builds a new row with ENABLED and SIGNED set to true. The history is a single
        // "addedValue" JSON whose newEntry "samlidp" becomes the entry's heading; DOMAIN is stored
        // but not audited.
        if (isadd) {
            logger.log(Level.INFO, "Going to add idp details");
             /* Store values of the new row for populating history */
            JSONObject addHistoryJSON = new JSONObject();
            addHistoryJSON.put("newEntry","samlidp");
            Row addIDP = new Row("SAMLIDP");
            addIDP.set("DOMAIN", loginURL.getHost());
            addIDP.set("SSO_URL", login_url);
            addHistoryJSON.put("SSO_URL",login_url);
            addIDP.set("SLO_URL", logout_url);
            addHistoryJSON.put("SLO_URL",logout_url);
            addIDP.set("ALGORITHM", algorithm);
            addHistoryJSON.put("ALGORITHM",algorithm);
            addIDP.set("CERTIFICATE",certificateString);
            addHistoryJSON.put("IDPCERTIFICATE","Issuer : "+getCertificateAttributes(certificateString).get("issuer"));
            addIDP.set("ENABLED", true);
            addIDP.set("SIGNED", true);
            idpDO.addRow(addIDP);
            idpNewValueMap.put("addedValue", addHistoryJSON);
        } else {
            logger.log(Level.INFO, "Going to update idp details");
            Row addIDP = idpDO.getRow("SAMLIDP");
            // On update the certificate is replaced only when a new file passed validation. Each
            // changed field is recorded under its own key so the audit can diff it against the
            // snapshot.
            if(certificateUpdate) {
            	addIDP.set("CERTIFICATE",certificateString);
            	idpNewValueMap.put("IDPCERTIFICATE","Issuer : "+getCertificateAttributes(certificateString).get("issuer"));
            }
            addIDP.set("SSO_URL", login_url);
            addIDP.set("DOMAIN", loginURL.getHost());
            idpNewValueMap.put("SSO_URL", login_url);
            addIDP.set("SLO_URL", logout_url);
            idpNewValueMap.put("SLO_URL", logout_url);
            addIDP.set("ALGORITHM", algorithm);
            idpNewValueMap.put("ALGORITHM", algorithm);
            addIDP.set("ENABLED", true);
            addIDP.set("SIGNED", true);
            idpDO.updateRow(addIDP);
        }

        // NAME_ID_FORMAT lives on the SP row. If no SP row exists the value is not saved, though
        // it is still echoed in the response.
        Row row = spDO.getRow("SAMLSP");
        if(row != null){
            row.set("NAME_ID_FORMAT",nameIdFormat);
            spNewValueMap.put("NAME_ID_FORMAT",nameIdFormat);
            spDO.updateRow(row);
        }
        
        // Both data objects are persisted before either audit entry is written. A persistence
        // failure becomes a localized database error; audit failures are swallowed inside
        // populateAuditHistoryForSamlConfig.
        try {
            ResourcesUtil.getInstance().update(idpDO);
            ResourcesUtil.getInstance().update(spDO);
            populateAuditHistoryForSamlConfig("saml_auth", oldIdpDO, idpNewValueMap);
            populateAuditHistoryForSamlConfig("saml_auth", oldSpDO, spNewValueMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceDeskException(bnd.getString("saml.idp.db.error"));
        }
        // Reloads the SAML runtime properties so the new IdP settings take effect, then reads the
        // IdP back from the database for the response.
        SamlUtil.loadSamlProperties();
        JSONObject idpProperties = getIDPProperties();
        if (idpProperties != null) {
            idpProperties.put("status", "success");
            if (isadd) {
                idpProperties.put("message", bnd.getString("sdp.admin.common.add.success", new String[]{bnd.getString("saml.idp")}));
            } else {
                idpProperties.put("message", bnd.getString("sdp.admin.common.save.success", new String[]{bnd.getString("saml.idp")}));
            }
            // name_id_format is added by hand because getIDPProperties reads only the IdP table.
            idpProperties.put("name_id_format",nameIdFormat);
            SamlAction.writeResponse(response, idpProperties);
            return;
        } else {
            logger.log(Level.SEVERE, "samlIDP is null");
            throw new Exception("samlIDP is null");
        }
    }
    
    /**
     * Works in two modes. With a request, it returns true when any of loginurl, algorithm or
     * name_id_format is missing or empty (logouturl is skipped). Without one, it returns true for
     * null, "" or the literal "null" that String.valueOf produces for a null column. Any exception
     * also counts as empty.
     */
    private boolean checkIsNullOrEmpty(HttpServletRequest request, String parameter)
    {
        logger.log(Level.FINE, "Going to check isNullOrEmpty for string ::" + parameter);
        try {
            if (request != null) {
                for (String param : paramsList) {
                    if(param.equals("logouturl"))
                    {
                         continue;
                    }else{
                        param = request.getParameter(param);
                        if (param == null || "".equals(param)) {
                                return true;
                        }
                    }
                }
                return false;
            } else {
                if (parameter == null || "".equals(parameter) || "null".equals(parameter)) {
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
    
    /**
     * Returns true only when the stream parses as an X.509 certificate; the parsed certificate is
     * discarded and errors are printed.
     */
    private static boolean isValidCertificate(InputStream is) {
        boolean isValid = true;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cf.generateCertificate(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            isValid = false;
        }
        return isValid;
    }
    
    /**
     * Turns SAML on by setting AUTH_MODE to "SAML" on the first AUTHCONFIG row, adding the row if
     * the table is empty. Prerequisites are checked in order: not a demo build, an SP row, a
     * stored SP certificate, an IdP row; the first one missing returns a localized failure. If
     * SAML is already enabled, success is reported with no write or audit. A null status
     * suppresses all feedback.
     */
    public void enableSaml(HttpServletRequest request, JSONObject status)
    {
        logger.log(Level.INFO, "Going to enable SAML");
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(request);
            if(SDDataManager.getInstance().isDemoBuild()){
              if (status != null){
                  status.put("status","failure");
                  status.put("message",bnd.getString("saml.enable.demo"));
              }
              return;
            }
            DataObject authconfigDO = (DataObject) DataAccessUtil.getInstance().get("AUTHCONFIG", (Criteria) null);
            HashMap<String, Object> paramMap=new HashMap<>();
            paramMap.put("table","AUTHCONFIG");
            // The audit stores the bundle key "common.enabled" as the value; getDiffJson localizes
            // it because the key is "saml_auth".
            paramMap.put("saml_auth", "common.enabled");
            paramMap.put("operation", "edit");
            if (!SamlUtil.isSamlEnabled()) {
                DataObject samlDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
                if (samlDO == null || samlDO.isEmpty()) {
                    logger.log(Level.SEVERE, "SAML SP configurations are empty. Restart the server and enable SAML");
                    if (status != null){
                        status.put("status","failure");
                        status.put("message",bnd.getString("saml.enable.failure") + ". " +bnd.getString("common.referlogs"));
                    }
                    return;
                }
                if(!Boolean.parseBoolean(checkForCertificateExists(null))){
                    if(status != null){
                        status.put("status","failure");
                        status.put("message",bnd.getString("saml.enable.cer"));
                    }
                    return;
                }
                samlDO = (DataObject) DataAccessUtil.getInstance().get("SAMLIDP", (Criteria) null);
                if(samlDO == null || samlDO.isEmpty()){
                    if(status != null){
                        status.put("status","failure");
                        status.put("message",bnd.getString("saml.enable.warning"));
                    }
                    return;
                }
                if (!authconfigDO.isEmpty()) {
                    Row r = authconfigDO.getFirstRow("AUTHCONFIG");
                    r.set("AUTH_MODE", "SAML");
                    authconfigDO.updateRow(r);
                } else {
                    Row r = new Row("AUTHCONFIG");
                    r.set("AUTH_MODE", "SAML");
                    authconfigDO.addRow(r);
                }
                try
                {
                    // Persist, reload runtime properties, then audit. A failure in any of these
                    // reports failure, but a persisted change is not rolled back.
                    ResourcesUtil.getInstance().update(authconfigDO);
                    SamlUtil.loadSamlProperties();
                    populateAuditHistoryForSamlConfig("saml_auth", null, paramMap);
                }
                catch(Exception ex){
                    if(status != null){
                        status.put("status","failure");
                        status.put("message",bnd.getString("saml.enable.failure") + ". " +bnd.getString("common.referlogs"));
                    }
                    return;
                }
            }
            if(status != null){
                status.put("status","success");
                status.put("message",bnd.getString("common.enabled.success.msg", new String[]{bnd.getString("saml.entity")}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            // bnd is null only when building the resource bundle itself failed; then no message
            // can be localized and status is left untouched.
            if (status != null && bnd != null){
                status.put("status","failure");
                status.put("message",bnd.getString("saml.enable.failure") + ". " +bnd.getString("common.referlogs"));
            }
        }
        
    }

    /**
     * Sets saml_css_exists. It is true when custom/login/custom.html under the root directory does
     * not exist, or when every one of ".sign-line", ".or-ctr" and ".sign-saml" appears somewhere
     * in it. Each selector found is removed from a copy of the list. For example, a page with only
     * the first two leaves ".sign-saml", giving false. A read error keeps the previous value.
     */
    public static void checkSamlCssInCustomizedLoginPage(){
      try{
          File customHtml = new File(SDDataManager.getInstance().getRootDir()+File.separator+"custom"+File.separator+"login"+File.separator+"custom.html");
          if(customHtml.exists()){
              BufferedReader bf = null;
              String line;
              try
              {
                  ArrayList<String> cssList = new ArrayList<>();
                  cssList.add(".sign-line");
                  cssList.add(".or-ctr");
                  cssList.add(".sign-saml");
                  ArrayList<String> cloneList = (ArrayList<String>)cssList.clone();
                  bf = new BufferedReader(new FileReader(customHtml));
                  while((line = bf.readLine()) != null){
                      for(String s : cssList){
                          if(line.contains(s)){
                              cloneList.remove(s);
                          }
                      }
                  }
                  if(cloneList.size() == 0){
                      saml_css_exists = true;
                  }
                  else{
                      saml_css_exists = false;
                  }
              }
              catch(Exception ex){
                  ex.printStackTrace();
              }
              finally{
                  if(bf != null){
                      bf.close();
                  }
              }
          }
          else{
              saml_css_exists = true;
          }
      }
      catch(Exception ex){
          ex.printStackTrace();
      }

    }
    /**
     * Disables SAML without user feedback; updateCorrectSPDetails calls this after the SP URLs
     * change.
     */
    public void disableSaml()
    {
        disableSaml(null,null);
    }
    /**
     * Switches the first AUTHCONFIG row to AUTH_MODE "GENERAL" and audits the change only when the
     * mode was something else. Success is reported even when nothing changed or the table is
     * empty. Feedback is written only when both bnd and status are given.
     */
    public void disableSaml(SDResourceBundle bnd, JSONObject status)
    {
        logger.log(Level.INFO, "Going to disable SAML");
        try {
            DataObject authconfigDO = (DataObject) DataAccessUtil.getInstance().get("AUTHCONFIG", (Criteria) null);
            if (!authconfigDO.isEmpty()) {
                Row r = authconfigDO.getFirstRow("AUTHCONFIG");
                String samlStatus = String.valueOf(r.get("AUTH_MODE"));
                if (!"GENERAL".equals(samlStatus)) {
                    r.set("AUTH_MODE", "GENERAL");
                    ResourcesUtil.getInstance().update(authconfigDO);
                    logger.log(Level.INFO, "SAML disabled successfully");
                    HashMap<String, Object> paramMap = new HashMap<>();
                    paramMap.put("table", "AUTHCONFIG");
                    paramMap.put("saml_auth", "sdp.admin.api.disabled");
                    paramMap.put("operation", "edit");
                    populateAuditHistoryForSamlConfig("saml_auth", null, paramMap);
                }
            }
            if(status != null && bnd != null){
                status.put("status","success");
                status.put("message",bnd.getString("common.disabled.success.msg", new String[]{bnd.getString("saml.entity")}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if(status != null && bnd != null){
                status.put("status","failure");
                status.put("message",bnd.getString("saml.disable.failure") + ". " +bnd.getString("common.referlogs"));
            }
        }
    }
    
    /**
     * Writes one admin audit entry from a map of changed values; the map is consumed, since
     * "table", "operation" and "addedValue" are removed from it. The operation is taken from the
     * map, or else inferred: "add" when there is no snapshot or it lacks the table, otherwise
     * "edit". Edits diff each key against the snapshot row. An entry is written when at least one
     * diff exists or the operation is "add". Every failure is logged and swallowed, so callers
     * never fail because of history.
     */
    private void populateAuditHistoryForSamlConfig(String entity,DataObject oldDO,Map<String,Object> paramVsNewValueMap)
    {
        logger.log(Level.INFO, "Inside populateAuditHistoryForSamlConfig method");
        try
        {
            HashMap<String,Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            // A missing "table" key becomes the text "null" through String.valueOf, which stops
            // the method before any entry is written.
            String tableAlias = String.valueOf(paramVsNewValueMap.remove("table"));
            if("null".equalsIgnoreCase(tableAlias) || "".equals(tableAlias)){
                logger.log(Level.INFO, "Table name is empty. So not populating the history");
                return;
            }
            Boolean isEditOperation = false;
            // Every SAML history entry uses entity id 1 under the given module, since there is
            // only one SAML configuration.
            paramMap.put("entityId", 1L);
            paramMap.put("module", entity);
            paramMap.put("operation", paramVsNewValueMap.remove("operation"));
            if(paramMap.get("operation") == null){
                if(oldDO == null || !oldDO.containsTable(tableAlias)){
                    paramMap.put("operation", "add");
                }else{
                    paramMap.put("operation", "edit");
                }
            }
            if("edit".equals(paramMap.get("operation"))){
                isEditOperation=true;
            }else if("add".equals(paramMap.get("operation"))){
                // For adds the whole new-record JSON is moved into currentValue; getDiffJson later
                // expands it key by key.
                paramMap.put("currentValue", paramVsNewValueMap.remove("addedValue"));
            }
            
            if (paramVsNewValueMap != null && paramVsNewValueMap.size() > 0)
            {
                Set keySet = paramVsNewValueMap.keySet();
                ArrayList<String> excludeList=new ArrayList<>();
                excludeList.add("saml_auth");
                excludeList.add("hide_login_form");
                for (Object keyObject : keySet) {
                    String key = (String) keyObject;
                    Object oldValue = null;
                    Object newValue = paramVsNewValueMap.get(key);
                    // The toggle keys "saml_auth" and "hide_login_form", and every key in add
                    // mode, are recorded with no old value. Other edit keys are looked up in the
                    // snapshot row.
                    if (isEditOperation && !excludeList.contains(key)) {
                        // Certificate keys compare issuer summaries ("Issuer : ...") instead of
                        // raw PEM, matching the form of the new value the callers build.
                        if ("IDPCERTIFICATE".equals(key) || "SPCERTIFICATE".equals(key)) {
                            oldValue = oldDO.getRow(tableAlias).get("CERTIFICATE");
                            if(oldValue != null){
                                JSONObject certificateAttributes = getCertificateAttributes(oldValue.toString());
                                oldValue = "Issuer : "+certificateAttributes.get("issuer");
                            }
                        } else if("NAME_ID_FORMAT".equals(key)){
                            // NameID formats are compared and stored as display labels. For
                            // example, an old persistent URN and a new emailAddress URN yield the
                            // diff "Persistent" → "Email Address".
                            oldValue = oldDO.getRow(tableAlias).getString(key);
                            if(nameIdFormats.containsKey(oldValue)){
                                    oldValue = nameIdFormats.get(oldValue);
                            }
                            if(nameIdFormats.containsKey(newValue)){
                                    newValue = nameIdFormats.get(newValue);
                            }

                        }else{
                            oldValue = oldDO.getRow(tableAlias).get(key);
                        }
                        // Unchanged values produce no diff. A null old value is always recorded,
                        // even when the new value is null too.
                        if(oldValue == null || !oldValue.equals(newValue)){
                            fieldDiffArrayList.add(new FieldDiff(key, oldValue, newValue));
                        }
                    }else{
                        fieldDiffArrayList.add(new FieldDiff(key, oldValue, newValue));
                    }
                }
            }
            if (fieldDiffArrayList.size()>0 || "add".equals(paramMap.get("operation")))
            {
                try {
                    // Sets the thread-local marker only around the history write; the finally
                    // block removes it so later work on the same thread does not see it.
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception ex) {
                    throw ex;
                }
                finally {
                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Failed to populate history entry");
            ex.printStackTrace();
        }        
    }
    
    /**
     * Returns SAML audit history as {"history": [...], "fields": [...], "isMDH"?}. module must be
     * non-empty, but the query always filters on entity "saml_auth". Rows are sorted by HISTORYID,
     * ascending only when sort_order is "asc" and descending otherwise. Each entry carries its
     * diffs, operation, raw and formatted time, client date and HH:mm time, and the owner's id and
     * name. On failure the object may lack some keys.
     */
    public JSONObject getHistoryForModule(String module,String sort_order)
    {
    	logger.log(Level.INFO, "Going to get SAML history");
        JSONObject historyObject=new JSONObject();
        if(checkIsNullOrEmpty(null, module)){
            return historyObject;
        }
        try {
            JSONArray historyArray=new JSONArray();
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("AdminAuditHistory");
            tableList.add("AdminAuditHistoryDiff");
            Criteria moduleCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "saml_auth", QueryConstants.EQUAL);
            DataObject samlHistoryDO = ResourcesUtil.getInstance().get(tableList, moduleCriteria);
            if(samlHistoryDO != null && samlHistoryDO.containsTable("AdminAuditHistory")) {
                // SortColumn's boolean is the ascending flag, so any sort_order other than "asc",
                // including null, gives newest first.
                samlHistoryDO.sortRows("AdminAuditHistory",new SortColumn[]{ new SortColumn(new Column("AdminAuditHistory", "HISTORYID"), "asc".equals(sort_order))});
                Iterator historyItr = samlHistoryDO.getRows("AdminAuditHistory");
                while (historyItr.hasNext()) {
                    Row adminAuditHistoryRow = (Row) historyItr.next();
                    Long historyId = (Long) adminAuditHistoryRow.get("HISTORYID");
                    JSONObject historyJSON = new JSONObject();
                    JSONArray diffJSONArray = getDiffJson(samlHistoryDO,adminAuditHistoryRow,historyId);
                    historyJSON.put("diff", diffJSONArray);
                    historyJSON.put("id", historyId);
                    historyJSON.put("operation_name",  adminAuditHistoryRow.get("OPERATION"));
                    Long userID = (Long)adminAuditHistoryRow.get("OPERATIONOWNERID");
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                    Long modifiedTime = (Long) adminAuditHistoryRow.get("OPERATIONTIME");
                    JSONObject timeObj = new JSONObject();
                    timeObj.put("value", modifiedTime);
                    // The display time is formatted for the viewing user, while client_time passes
                    // the owner's id with the viewer's date format.
                    timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(loggedInUserId, modifiedTime, "-"));
                    historyJSON.put("time", timeObj);
                    JSONObject clientTimeObj = new JSONObject();
                    clientTimeObj.put("date", ServiceDeskUtil.getClientTime(userID, modifiedTime, "N/A", ServiceDeskUtil.getDateFormatForUser(loggedInUserId)));
                    clientTimeObj.put("time",ServiceDeskUtil.getClientTime(userID, modifiedTime, "N/A", "HH:mm"));
                    historyJSON.put("client_time", clientTimeObj);
                    Long ownerId = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
                    JSONObject byJSON = new JSONObject();
                    byJSON.put("id", ownerId);
                    byJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownerId));
                    historyJSON.put("by", byJSON);
                    historyArray.put(historyJSON);
                }
            }
            historyObject.put("history", historyArray);
            historyObject.put("fields", getFieldsForSearch());
            // isMDH is added only in an MDH setup when the current user has the SDOrgAdmin role.
            if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                historyObject.put("isMDH", true);
            }
            logger.log(Level.FINE, "history Object ::" + historyObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return historyObject;
    }
    
    /**
     * Builds the history search field options from the i18n map, skipping samlidp and samlsp. Each
     * option uses the localized label as both id and text, and the order follows HashMap
     * iteration. A bundle failure returns whatever was collected so far.
     */
    private JSONArray getFieldsForSearch()
    {
        JSONArray fieldsArr = new JSONArray();
        if (fieldNameVsI18NMap != null && fieldNameVsI18NMap.size() > 0) {
            try {
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                Set set = fieldNameVsI18NMap.keySet();
                for (Object o : set) {
                    String field = (String) o;
                    if ("samlidp".equals(field) || "samlsp".equals(field)) {
                        continue;
                    }
                    JSONObject select2JSON = new JSONObject();
                    select2JSON.put("id", bnd.getString(fieldNameVsI18NMap.get(field)));
                    select2JSON.put("text", bnd.getString(fieldNameVsI18NMap.get(field)));
                    fieldsArr.put(select2JSON);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.log(Level.FINE, "fields Array ::" + fieldsArr);
        return fieldsArr;
    }

    /**
     * Turns the diff rows of one history entry into display JSON. For "add" entries, CURRENT_VALUE
     * holds the addedValue JSON: "newEntry" becomes a heading without a field, known keys become
     * field/current_value pairs, and keys without a label, such as ENTITY_ID, are dropped. For
     * other operations each row becomes field, previous_value, current_value and a null
     * filter_entity.
     */
    private JSONArray getDiffJson(DataObject historyDO,Row historyRow,Long historyID)
    {
        JSONArray diffJSONArray = new JSONArray();
        try{
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(historyDO != null && historyDO.containsTable("AdminAuditHistoryDiff")){
                // Narrows the combined history data to the diff rows of this one history id.
                DataObject historyDiffDO = historyDO.getDataObject("AdminAuditHistoryDiff",new Criteria(new Column("AdminAuditHistoryDiff","HISTORYID"),historyID,QueryConstants.EQUAL));
                if(historyDiffDO.containsTable("AdminAuditHistoryDiff")){

                    Iterator diffRowItr = historyDiffDO.getRows("AdminAuditHistoryDiff");
                    Row diffRow;
                    while(diffRowItr.hasNext()){
                        
                        diffRow = (Row) diffRowItr.next();
                        String columnName = (String) diffRow.get("COLUMNNAME");
                        String operation = (String) historyRow.get("OPERATION");
                        if("add".equals(operation)){
                            String currentValue =(String)diffRow.get("CURRENT_VALUE");
                            JSONObject currentValueJSON = new JSONObject(currentValue);
                            Iterator itr = currentValueJSON.keys();
                            while(itr.hasNext()){
                                JSONObject diffJSON = new JSONObject();
                                String key =  (String)itr.next();
                                if("newEntry".equals(key)){
                                    diffJSON.put("current_value",bnd.getString(fieldNameVsI18NMap.get(currentValueJSON.get(key))));
                                    // Places the heading first: put(0, ...) overwrites the first
                                    // element, which is then appended at the end. For example, [A,
                                    // B] with heading H becomes [H, B, A].
                                    if(diffJSONArray.length()>0){
                                        Object firstIndexValue = diffJSONArray.get(0);
                                        diffJSONArray.put(0,diffJSON);
                                        diffJSONArray.put(firstIndexValue);
                                    }else{
                                        diffJSONArray.put(diffJSON);
                                    }
                                }else if(fieldNameVsI18NMap.containsKey(key)){
                                    diffJSON.put("field",bnd.getString(fieldNameVsI18NMap.get(key)));
                                    diffJSON.put("current_value", currentValueJSON.get(key));
                                    diffJSONArray.put(diffJSON);
                                }
                            }
                        }
                        else {
                            JSONObject diffJSON = new JSONObject();
                            // A column without a mapped label is shown by its raw name.
                            diffJSON.put("field", (fieldNameVsI18NMap.get(columnName) != null) ? bnd.getString(fieldNameVsI18NMap.get(columnName)) : columnName);
                            diffJSON.put("previous_value",  diffRow.get("PREV_VALUE"));
                            diffJSON.put("current_value",  diffRow.get("CURRENT_VALUE"));
                            diffJSON.put("filter_entity",JSONObject.NULL);
                            // For the two toggle keys the stored value is a bundle key such as
                            // "common.enabled", so it is replaced with its localized text.
                            if ("saml_auth".equals(columnName) || "hide_login_form".equals(columnName)) {
                                diffJSON.put("current_value", bnd.getString((String) diffJSON.get("current_value")));
                            }
                            diffJSONArray.put(diffJSON);
                        }
                    }
                }    
            }    
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return diffJSONArray;
    }
    /**
     * Ensures an SP row exists and matches the current web URL. An existing row whose ACS_URL
     * differs is handed to updateCorrectSPDetails, which disables SAML and clears the certificate.
     * If there is no row, a new one is created with ACS/SLS URLs and a generated entity id,
     * audited as an add, and given a fresh certificate. Errors are logged and swallowed.
     */
    public void constructSPDetails(){
        try {
            String currentWebUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
            DataObject spDO = (DataObject) DataAccessUtil.getInstance().get("SAMLSP", (Criteria) null);
            logger.log(Level.FINE,"spDO is ::"+spDO);
            if (!spDO.isEmpty()) {
                Row sprow = spDO.getRow("SAMLSP");
                if(sprow != null){
                    String acsurl = String.valueOf(sprow.get("ACS_URL"));
                    if(!acsurl.equals(currentWebUrl+"/"+ACSURL)){
                     updateCorrectSPDetails();
                    }
                }
            } else{
                logger.log(Level.INFO,"#########Going to add new row in SP");
                HashMap<String, Object> paramMap = new HashMap();
                paramMap.put("table", "SAMLSP");
                JSONObject addHistoryJSON = new JSONObject();
                addHistoryJSON.put("newEntry", "samlsp");
                Row r = new Row("SAMLSP");
                r.set("ACS_URL",currentWebUrl+"/"+ACSURL);
                addHistoryJSON.put("ACS_URL", r.get("ACS_URL"));
                r.set("ENTITY_ID", SamlUtil.generateUniqueID());
                addHistoryJSON.put("ENTITY_ID", r.get("ENTITY_ID"));
                r.set("SLS_URL",currentWebUrl+"/"+SLSURL);
                addHistoryJSON.put("SLS_URL", r.get("SLS_URL"));
                spDO.addRow(r);
                DataAccessUtil.getInstance().add(spDO);
                paramMap.put("addedValue", addHistoryJSON);
                SDPSamlUtil.getInstance().populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
                // The certificate is generated only after the row is added, since
                // generateCertificate stores it into the existing SAMLSP row and throws if there
                // is none.
                generateCertificate();
                logger.log(Level.INFO,"Successfully create SP details");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE,"Exception while trying to update SP Details");
        }
        
    }
    private String replaceDefaultPorts (String httpScheme,String aliasURL) {
        aliasURL = aliasURL.trim();
         while(aliasURL.endsWith("/")) {
             aliasURL = aliasURL.substring(0,aliasURL.length()-1);
         }
         String regex = "http".equalsIgnoreCase(httpScheme)?":80(?!.)":":443(?!.)";
         Pattern p = Pattern.compile(regex);
         Matcher m =  p.matcher(aliasURL);
         return httpScheme+"://"+m.replaceFirst("");
     }
     /**
      * Builds the SAML request endpoint from the normalized web URL, using the same rules as the
      * ACS and SLS URLs.
      */
     public URI getSamlRequestURI() throws Exception
     {
          String webUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
          return URI.create(webUrl + "/SamlRequestServlet");
     }
     /**
      * Stores the collapse-login-form setting and audits it as an edit of GlobalConfig. The value
      * recorded is a bundle key that getDiffJson localizes.
      */
     public void setHideLoginForm(boolean value) throws Exception{
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("COLLAPSE_LOGIN_FORM","LOGIN_FORM",String.valueOf(value));
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("table", "GlobalConfig");
        paramMap.put("hide_login_form", value?"common.enabled":"common.disabled");
        paramMap.put("operation", "edit");
        SDPSamlUtil.getInstance().populateAuditHistoryForSamlConfig("saml_auth", null, paramMap);

     }
    
}
