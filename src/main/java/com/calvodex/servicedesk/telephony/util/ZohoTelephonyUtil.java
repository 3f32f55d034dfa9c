/*
 * Connects the help desk to a remote telephony service and keeps its technician list in step with
 * it. IntegratePhoneBridge does the one-time setup: it exchanges a signed token for credentials,
 * stores them as integration variables and opens the DMS connection. Later calls read those
 * variables back to sign user JWTs, report client details and start or stop the connection. User
 * changes become JSON "onpremise" messages that go through SDPUserSync while isDMSAlive reports a
 * live connection; otherwise they wait in the singleton's in-memory dmsQueue until
 * resendDMSMessages drains it. Several methods switch the thread's helpdesk to the default portal
 * and restore the caller's portal in a finally block.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.wms.nioclient.NioConfManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.telephony.DMSListener;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.onpremise.impl.SDPUserSync;
import com.zoho.onpremise.setup.DMSSetup;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method works through the one instance from getInstance, so the dmsQueue it holds is
 * shared by all callers in this JVM.
 */
public class ZohoTelephonyUtil {

    /**
     * Lazily created singleton. It is filled on the first getInstance call and never replaced
     * after that.
     */
    private static ZohoTelephonyUtil ztUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ZohoTelephonyUtil.class.getName());
    /**
     * Messages waiting for the DMS connection. Each entry is a JSONObject with "message", the
     * payload, and "type", either "addUsers" or "userSync", which tells resendDMSMessages which
     * SDPUserSync method to call. Entries live only in memory, so a restart loses them.
     */
    private List<Object> dmsQueue = new ArrayList<>();

    private ZohoTelephonyUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * every caller sees the same queue.
     */
    public static ZohoTelephonyUtil getInstance() throws Exception {
        if (ztUtil == null) {
            ztUtil = new ZohoTelephonyUtil();
        }
        return ztUtil;
    }

    /**
     * Builds an HS256 JWT for the given email. The key is the stored "jwt_secret" integration
     * variable, taken as raw string bytes. It returns null when the variable lookup or signing
     * throws.
     */
    public String generateJwt(String mail) {
        try {
            JSONObject integration_vars = IntegrationUtil.getInstance().getIntegrationVariables(IntegrationUtil.getInstance().getServiceID("ZohoTelephony"));

            String secretKey = integration_vars.getJSONObject("jwt_secret").getString("value");

            // Despite the variable names, these are seconds since the epoch, which is the unit the
            // JWT "iat" and "exp" claims expect. If now is 1000 s, the token is valid until 1600
            // s, which is ten minutes.
            long notBeforeMillis = (System.currentTimeMillis() / 1000);
            long notAfterMillis = notBeforeMillis + 600;

            //Signature Algorithm 
            SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
            // getBytes() uses the platform default charset, so a secret with non-ASCII characters
            // can give different key bytes on hosts with different default encodings.
            byte[] apiKeySecretBytes = secretKey.getBytes();

            Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());

            JwtBuilder builder = Jwts.builder().signWith(signatureAlgorithm, signingKey);

            // The timestamps are set as plain claims rather than through the builder's date
            // setters. They therefore stay numeric seconds exactly as computed above.
            String jwt = builder
                    .claim("email_verified", true)
                    .claim("iat", notBeforeMillis)
                    .claim("exp", notAfterMillis)
                    .claim("email", mail)
                    .compact();

            return jwt;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Hand-builds a compact JWT of the form header.payload.signature, signed with HMAC-SHA256. The
     * payload carries the zgid and an expiry. It returns null if the Mac setup or signing throws.
     */
    public String generateTokenJwt(String zgid, String sign) {
        try {

            // The expiry here is in milliseconds, unlike generateJwt. Now + 300000 ms means the
            // token lasts five minutes.
            long notAfterMillis = System.currentTimeMillis() + (5 * 60 * 1000);
            String algorithm = "HmacSHA256";
            // The HMAC key is not the raw sign string but the bytes of its unpadded Base64url
            // encoding. The receiving side has to derive the key in the same way for the signature
            // to match.
            String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(sign.getBytes());
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), algorithm);

            Mac mac = Mac.getInstance(algorithm);

            mac.init(key);

            // The header claims HS256 to match the HmacSHA256 Mac above. Both header and payload
            // are Base64url-encoded without padding, as compact JWTs require.
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            JSONObject payload = new JSONObject().put("zgid", zgid).put("expiry_at", notAfterMillis);

            String headerenc = Base64.getUrlEncoder().withoutPadding().encodeToString(header.toString().getBytes());
            String payenc = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes());

            String signatureCreatedFromThisData = headerenc + "." + payenc;
            // The signature covers exactly the string "headerenc.payenc". Changing the encoding or
            // the separator of either part gives a signature the remote side will reject.
            String signatureEncoded = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(signatureCreatedFromThisData.getBytes()));
            String jwt = headerenc + "." + payenc + "." + signatureEncoded;
            return jwt;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the stored "OrgApiKey" variable, looked up by service name, and returns it
     * RSA-decrypted. It was saved with is_encrypted set during integration.
     */
    private String getOrgApiKey() throws Exception {
        String orgApiKey = null;
        JSONObject integ = IntegrationUtil.getInstance().getIntegrationVariables("ZohoTelephony");
        // A missing "OrgApiKey" entry makes getJSONObject throw, and the exception propagates to
        // startDMSConnection.
        orgApiKey = SecurityUtil.getInstance().decryptDataWithRSA(integ.getJSONObject("OrgApiKey").getString("value"));
        return orgApiKey;
    }

    /**
     * Returns the stored "deviceid" variable as-is. It throws if the integration or the variable
     * is absent.
     */
    public String getDMSDeviceID() throws Exception {
        String deviceID = null;
        JSONObject integ = IntegrationUtil.getInstance().getIntegrationVariables("ZohoTelephony");
        deviceID = integ.getJSONObject("deviceid").getString("value");
        return deviceID;
    }

    /**
     * Configures a DMSSetup with the org key, device id, the conf/dms.properties path and a new
     * DMSListener, then connects. Failures while reading the key or the device id propagate to the
     * caller. Failures during the connect step are only logged.
     */
    public void startDMSConnection() throws Exception {
        LOGGER.info("##################START DMS####################");
        DMSSetup setup = new DMSSetup();
        DMSListener lis = new DMSListener();
        // This runs outside the try block, so an integration without stored credentials makes the
        // whole method throw before any connect attempt.
        setup.setUserData(getOrgApiKey(), getDMSDeviceID(), SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "dms.properties", lis, true);
        LOGGER.info("########################################### starting the DMS connection ##################################");
        try {
            LOGGER.info("#################### Disabling TcpDelay , In to startup #####################################################");
            // TCP no-delay is disabled in the NIO client configuration before startConnect, so the
            // setting is in place when the socket is opened.
            NioConfManager.disableTcpNoDelay();
            setup.startConnect();
        } catch (Exception e) {
            LOGGER.info("######################################Exception in DMS startup#############################");
            e.printStackTrace();
        }
    }

    /**
     * Asks a fresh DMSSetup to close the connection. It is used when the integration is toggled
     * off.
     */
    public void killDMSConnection() {
        LOGGER.info("################# DMS kill initiated #############");
        DMSSetup setup = new DMSSetup();
        setup.closeConnect();
    }

    /**
     * Runs the full onboarding. A GET to the token endpoint yields the admin zuid and an access
     * token. The OAuth details call yields client credentials. These are stored as the
     * "ZohoTelephony" integration, made the default TELEPHONY service, the DC is written to
     * dms.properties and the DMS connection starts. It returns false when already integrated or
     * when any step throws; steps finished before the exception remain in effect.
     */
    public Boolean IntegratePhoneBridge(String dc, String sltkey, String zgid, String host) {

        try {
            // Guard against integrating twice. A second call returns false without contacting the
            // remote side.
            if (IntegrationUtil.getInstance().isZohoTelephonyIntegrated()) {
                LOGGER.info("############################ ZohoTelephony is already integrated ##########################");
                return false;
            } else {

                LOGGER.info("############################ Started Integrating PhoneBridge ##########################");

                String serviceName = "ZohoTelephony";
                // The signing secret is composed as "$" + sltkey + "@" + zgid + ".". For example,
                // sltkey "abc" and zgid "42" give "$abc@42.", and generateTokenJwt then
                // Base64url-encodes that string to make the HMAC key.
                String jwtsecret = ("$" + sltkey + "@" + zgid + ".");
                String authToken = generateTokenJwt(zgid, jwtsecret);
                // The dc argument is used as a bare host name. The request always goes over https
                // to the token path on that host.
                String url = "https://" + dc + "/phonebridge/clientportal/onpremise/token";
                //HTTP conn set up
                JSONObject header = new JSONObject().put("Authorization", authToken);
                HashMap hmpConnectionDetails = new HashMap();
                hmpConnectionDetails.put("url", url);
                hmpConnectionDetails.put("requestType", "GET");
                hmpConnectionDetails.put("headers", header);
                hmpConnectionDetails.put("ishttps", true);

                LOGGER.log(Level.INFO, "################# Client Token call to {0} ######## ", new Object[]{url});
                String res = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);
                JSONObject result = new JSONObject(res);

                LOGGER.log(Level.INFO, "################# call succeded ######## ");
                // The admin zuid is read with get and String.valueOf, so it works whether the
                // response holds it as a number or as a string.
                String adminZuid = String.valueOf(result.get("adminzuid"));
                String accessToken = result.getString("pb_accesstoken");
                //Domains
                String domain = ServiceDeskUtil.getInstance().getScheme() + "://" + host;
                String aliasURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
                
                String JSDomains = null;
                if (StringUtils.startsWith(host, "localhost") || domain.equals(aliasURL)) {
                    JSDomains = aliasURL;
                } else {
                    JSDomains = domain + "," + aliasURL;
                }
                // The second remote call, authorised with the access token from the first. Its
                // response must contain jwt_secret, client_id, client_secret, deviceid, zaaid and
                // orgapikey, or getString throws and integration fails.
                JSONObject params = authenticatePhoneBridge(dc, zgid, adminZuid, accessToken, domain, JSDomains);

                LOGGER.log(Level.INFO, "################# call succeded ######## ");

                String jwt_secret = params.getString("jwt_secret");
                String client_id = params.getString("client_id");
                String client_secret = params.getString("client_secret");
                String deviceid = params.getString("deviceid");
                String zaaid = params.getString("zaaid");
                String orgApiKey = params.getString("orgapikey");

                JSONObject integrationObj = new JSONObject().put("name", "ZohoTelephony").put("description", "Integration with PhoneBridge for ZohoTelephony");
                // Eleven variables make up the stored integration. Four of them, jwt_secret,
                // OrgApiKey, client_secret and the access token "zacc", are flagged is_encrypted.
                // getOrgApiKey relies on that flag when it RSA-decrypts OrgApiKey.
                JSONArray variables = new JSONArray();
                variables.put(new JSONObject().put("name", "zaaid").put("value", zaaid));
                variables.put(new JSONObject().put("name", "jwt_secret").put("value", jwt_secret).put("is_encrypted", true));
                variables.put(new JSONObject().put("name", "OrgApiKey").put("value", orgApiKey).put("is_encrypted", true));
                variables.put(new JSONObject().put("name", "pbzgid").put("value", zgid));
                variables.put(new JSONObject().put("name", "AdminZuid").put("value", adminZuid));
                variables.put(new JSONObject().put("name", "client_secret").put("value", client_secret).put("is_encrypted", true));
                variables.put(new JSONObject().put("name", "deviceid").put("value", deviceid));
                variables.put(new JSONObject().put("name", "client_id").put("value", client_id));
                variables.put(new JSONObject().put("name", "zacc").put("value", accessToken).put("is_encrypted", true));
                variables.put(new JSONObject().put("name", "DC").put("value", dc));
                variables.put(new JSONObject().put("name", "domains").put("value", JSDomains));
                integrationObj.put("variables", variables);

                // Creates the integration record on behalf of the logged-in user. Later lookups by
                // the name "ZohoTelephony" depend on this record.
                SDPAPIUtil.invokeAddAPI("integration", null, integrationObj, APIContext.getLoggedInUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.valueOf(true), Boolean.valueOf(true));

                // Makes this service the default TELEPHONY provider. toggleZohoTelephony later
                // switches the same key between "ZohoTelephony" and "null".
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", serviceName);

                //Disable the existing Telephony service
                JSONObject existing_service = IntegrationUtil.getInstance().getIntegrationService("Telephony");
                // Only one telephony provider stays enabled. An existing "Telephony" integration
                // is disabled by id, and a system log entry records it.
                if (existing_service != null && !existing_service.isEmpty()) {
                    long serv_id = existing_service.getLong("id");
                    IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled",false).put("id", serv_id),serv_id);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Zoho Telephony is Integrated.", " ", 2, 2);

                //Set an entry to check if the associated technicians data has been pushed to PB - default value is false.
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_USERS_SYNCED", "ZOHOTELEPHONY", "false");

                //Modifying DC setting in dms.properties
                String resourcesPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf";

                // dms.properties is updated only if it already exists; no new file is created. An
                // IO failure here is printed and integration continues.
                boolean ifFileExist = CommonUtil.getInstance().isFileExist("dms.properties", resourcesPath);

                if (ifFileExist) {
                    String filePath = resourcesPath + File.separator + "dms.properties";
                    Properties dmsProp = new Properties();
                    try {
                        // The file is fully loaded and the input stream closed before the output
                        // stream reopens the same path. Opening the output first would truncate
                        // the file before it was read.
                        try (FileInputStream input = new FileInputStream(filePath)) {
                            dmsProp.load(input);
                            dmsProp.setProperty("phonebridgeDC", dc);
                        }
                        // Properties.store rewrites the whole file with the comment line and a
                        // timestamp header. Other keys survive because they were loaded into
                        // dmsProp first.
                        try (FileOutputStream output = new FileOutputStream(filePath)) {
                            dmsProp.store(output, "Modified phonebridgeDC parameter");
                        }
                        LOGGER.log(Level.INFO, "################# DC updated to {0} in dms.properties file ########", new Object[]{dc});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs last, so the connection reads the key, the device id and the DC that were
                // just stored.
                startDMSConnection();
                LOGGER.info("###################################### Successfully Integrated with ZohoTelephony ####################");
                return true;
            }
        } catch (Exception e) {
            // Any exception here, including one from the remote calls or a missing response field,
            // ends in false. Nothing stored earlier is rolled back.
            e.printStackTrace();
            LOGGER.info("###################################### Integration with ZohoTelephony failed ####################");
            return false;
        }

    }

    //Bulk sync associated technicians
    public void syncSDPUsersToPB() throws Exception {

        // Bulk-pushes every technician who has a login and an email in the default portal. Users
        // are read in pages of 200 ordered by USER_ID, one "addUser" message is built per page and
        // a total "addUsers" count is sent first. It sets IS_USERS_SYNCED to "true" only when no
        // exception occurred.
        ArrayList admins = ServiceDeskUtil.getInstance().getSDAdminListForITDesk();
        SDPUserSync sync = new SDPUserSync();

        //-----------------Multiportal ---------------------------//
        Long currentportalID = MDHThreadLocal.getHelpdesk();
        try {
            // The technician query runs against the default helpdesk. The caller's portal id is
            // saved above and restored in finally, so the thread's portal is unchanged afterwards.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

            // Only technicians that have a login are candidates. Their ids become the IN list
            // below.
            ArrayList techs = new ArrayList(ServiceDeskUtil.getInstance().getLoginExistsTechnicians().keySet());
            // Users without an email are filtered out in the query itself, because the remote side
            // identifies users by email.
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techs.toArray(), QueryConstants.IN);

            //Having email as a pre-requisite
            crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL));

            // Inner joins through AaaUserContactInfo to AaaContactInfo. A user without a
            // contact-info row is therefore dropped rather than sent with an empty email.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
            selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
            selectQuery.addSelectColumn(new Column("AaaUser", "LAST_NAME"));
            selectQuery.addSelectColumn(new Column("AaaUser", "MIDDLE_NAME"));
            selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
            selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
            selectQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
            selectQuery.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));

            Join aaauser_contactinfo = new Join("AaaUser", "AaaUserContactInfo",
                    new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);

            Join aaa_contactinfo = new Join("AaaUserContactInfo", "AaaContactInfo",
                    new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(aaauser_contactinfo);
            selectQuery.addJoin(aaa_contactinfo);
            selectQuery.setCriteria(crit);

            // The range is 1-based. The first page covers rows 1 to 200, and each loop pass
            // advances by noOfObjs, so the next pages start at 201, 401 and so on.
            int startindex = 1;
            int noOfObjs = 200;
            DataAccessUtil.getInstance();
            // Sorting by USER_ID ascending keeps page boundaries stable between queries, so no
            // user is skipped or sent twice across pages.
            DataAccessUtil.setRangeWithSort(selectQuery, new Range(startindex, noOfObjs),
                    new SortColumn[]{new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true)});

            DataObject usersObj = DataAccessUtil.getInstance().get(selectQuery);

            JSONArray user_sync_messages = new JSONArray();

            Long total_count = 0L;

            // The loop ends when a page comes back without AaaUser rows. For 450 matching users it
            // runs three times, with pages of 200, 200 and 50, and then stops on the empty fourth
            // fetch.
            while (usersObj.containsTable("AaaUser") && usersObj != null && !usersObj.isEmpty()) {
                // The start index is advanced before the page is processed. The fetch at the
                // bottom of the loop then uses the next page's offset.
                startindex += noOfObjs;

                Iterator usersItr = usersObj.getRows("AaaUser");
                // Each page gets its own "addUser" message. All pages are collected in
                // user_sync_messages and sent only after the count message.
                JSONObject message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"addUser\" }");
                JSONArray userList = new JSONArray();
                ArrayList userids = new ArrayList();
                while (usersItr.hasNext()) {
                    Row usersRow = (Row) usersItr.next();
                    Long userID = usersRow.getLong("USER_ID");

                    // The email is found inside the already fetched DataObject by following the
                    // join rows, user to mapping to contact info, rather than with another query.
                    Row map_row = usersObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL));
                    Long mapID = map_row.getLong("CONTACTINFO_ID");

                    Row email_row = usersObj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), mapID, QueryConstants.EQUAL));
                    String email = email_row.getString("EMAILID");

                    userids.add(userID);
                    JSONObject userObj = new JSONObject();
                    //Adding mandatory Data
                    userObj.put("firstName", usersRow.getString("FIRST_NAME")).put("lastName", usersRow.getString("LAST_NAME"));
                    // isAdmin is true when the user id appears in the SD admin list loaded at the
                    // start of the method.
                    userObj.put("email", email).put("isAdmin", admins.contains(userID));

                    //Adding optional data
                    userObj.put("displayName", usersRow.getString("FIRST_NAME"));
                    // Users with no stored time zone, or one stored as the text "null", get the
                    // server JVM's default zone id.
                    String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userID);
                    if (timeZoneCode == null || "null".equals(timeZoneCode)) {
                        TimeZone defaultTime = TimeZone.getDefault();
                        timeZoneCode = defaultTime.getID();
                    }
                    userObj.put("timeZone", timeZoneCode);
                    userList.put(userObj);
                }
                // "count" is the number of users in this page. For a full page it is 200.
                message.put("addUser", userList);
                message.put("count", userList.length());
                user_sync_messages.put(message); // ----------------> message created for each iteration
                // The running total across pages. After three pages of 200, 200 and 50 it is 450,
                // and that figure goes into the single "addUsers" count message.
                total_count += userList.length() ;

                LOGGER.log(Level.INFO, "**************** FETCHED IDS : ::::: {0}:::::::::::::::*******************************************************", new Object[]{userids.toString()});

                //--------------- Proceed to next batch  ---------------------------//
                DataAccessUtil.getInstance();
                // The query is re-ranged for the next page and fetched again. The while condition
                // then checks whether anything came back.
                DataAccessUtil.setRangeWithSort(selectQuery, new Range(startindex, noOfObjs),
                        new SortColumn[]{new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true)});
                usersObj = DataAccessUtil.getInstance().get(selectQuery);
            }

            // The count message is sent before any page so the receiver learns the total first.
            // When the total is 0 nothing is sent, and showMarketPlace is left untouched.
            JSONObject countmessage = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"addUsers\" }");
            countmessage.put("count", total_count);
            //Send Message for user count
            if (total_count > 0) {
                // With no live DMS connection, the count message is queued. resendDMSMessages
                // sends queued entries in the order they were added, so the count still goes
                // before the pages.
                if (isDMSAlive()) {
                    sync.addUsers(countmessage);
                    
                } else {
                    dmsQueue.add(new JSONObject().put("message", countmessage).put("type", "addUsers"));
                }
            } else {
                LOGGER.log(Level.INFO, "**************** COUNT MESSAGE NOT SENT :::::::::::::::*******************************************************");
            }

            LOGGER.log(Level.INFO, "**************** COUNT MESSAGE ::::: {0} :::::::::::::::*******************************************************", new Object[]{countmessage});

            // A non-zero sync turns off the ZOHOTELEPHONY "showMarketPlace" global flag.
            if (total_count > 0) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("showMarketPlace", "ZOHOTELEPHONY", "false");
            }

            //send user sync message
            String msg_status = "";
            // The connection state is checked again for each page. If it drops midway, the earlier
            // pages have been sent and the rest are queued.
            for (int i = 0; i < user_sync_messages.length(); i++) {
                JSONObject user_message = user_sync_messages.getJSONObject(i);
                msg_status = "";
                if (isDMSAlive()) {
                    sync.addUsers(user_message); // ----------------> message sent on each iteration
                    msg_status = "sent";
                } else {
                    dmsQueue.add(new JSONObject().put("message", user_message).put("type", "addUsers"));
                    msg_status = "queued";
                }
                LOGGER.log(Level.INFO, ":::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: DMS MESSAGE FOR BULK USER SYNC : {0} ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::", new Object[]{msg_status});
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception returns early, so IS_USERS_SYNCED keeps the "false" set during
            // integration. The finally block still restores the portal.
            return;
        } finally {
            // Restores the portal saved before the default helpdesk was selected, whether the sync
            // succeeded or not.
            MDHThreadLocal.setHelpdeskId(currentportalID);
        }

        //Set the meta value to true
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_USERS_SYNCED", "ZOHOTELEPHONY", "true");
        // Reached only after a sync with no exception, including one where zero users matched.
        LOGGER.info("####################################  IS_USERS_SYNCED set as true #################################");
    }

    /**
     * Returns true if the user is of type "Technician" in at least one IT portal. The check
     * switches the thread's helpdesk to each IT portal in turn and stops at the first match. The
     * caller's portal is restored in finally, and an exception counts as false for the portals not
     * yet checked.
     */
    public Boolean isTechinITPortal(Long userID) {

        //Find current portal ID   
        Long currentportalID = MDHThreadLocal.getHelpdesk();

        Boolean isTech = false;

        try {
            Map<Long, String> ITportals = MDHSettings.getInstance().getITPortals();

            for (Iterator<Map.Entry<Long, String>> it = ITportals.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, String> portal = it.next();
                Long ITportal = portal.getKey();

                // getUserType resolves against the thread's current helpdesk, so the portal must
                // be set before each check.
                MDHThreadLocal.setHelpdeskId(ITportal);

                // For example, with IT portals A and B where the user is a technician only in B, A
                // gives a different type, B gives "Technician", and the loop breaks with true.
                if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
                    isTech = true;
                    break;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            //Set to current portal ID
            MDHThreadLocal.setHelpdeskId(currentportalID);

        }

        // Also false when the IT-portal map is empty.
        return isTech;
    }

    /**
     * Registers the desk with the remote OAuth-details endpoint. It POSTs adminzuid, the domain,
     * the home page "domain/Homepage.do" as both homepage and redirect URL, the JS domains and the
     * zgid as serviceid, and returns the parsed JSON response. Failures propagate to
     * IntegratePhoneBridge.
     */
    public JSONObject authenticatePhoneBridge(String dc, String zgid, String adminzuid, String access_token, String domain, String jsd) throws Exception {
        String Homepage = domain + "/Homepage.do";
        String serviceID = zgid;

        String url = "https://" + dc + "/phonebridge/clientportal/oauthdetails";
        // The form values are joined as given, without URL-encoding. A domain list holding "&" or
        // "=" would change how the receiver splits the fields.
        String params = "adminzuid=" + adminzuid + "&domain=" + domain + "&homepageurl=" + Homepage + "&redirecturls=" + Homepage + "&jsdomains=" + jsd + "&serviceid=" + serviceID;
        //HTTP conn set up
        JSONObject header = new JSONObject().put("Authorization", ("Zoho-oauthtoken " + access_token));
        // The header uses the "Zoho-oauthtoken" scheme with the access token from the earlier
        // token call.
        HashMap hmpConnectionDetails = new HashMap();
        hmpConnectionDetails.put("url", url);
        hmpConnectionDetails.put("requestType", "POST");
        hmpConnectionDetails.put("headers", header);
        hmpConnectionDetails.put("content", params);
        hmpConnectionDetails.put("ishttps", true);

        LOGGER.log(Level.INFO, " ######################## Client Portal Call to {0} ################", new Object[]{url});
        String result = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);

        // A response that is not a JSON object makes the constructor throw, which fails the whole
        // integration.
        return new JSONObject(result);
    }

    /**
     * Returns the user's cached telephony access token, or "" when there is no row or the token
     * expires within 10 seconds. The whole TELEPHONY_TOKENS table is cached as one DataObject;
     * removePBAccessTokenforUser resets that cache entry so the next call reloads it.
     */
    public String getPBAccessTokenforUser(Long userID) throws Exception {

        String token = "";
        //Get the token object
        DataObject TokenObj = (DataObject) CacheUtil.getFromCache("TELEPHONY_TOKENS");
        // On a cache miss the entire table is loaded and cached under the key "TELEPHONY_TOKENS".
        // The list passed to addToCache names that same table.
        if (TokenObj == null) {
            SelectQueryImpl sql;
            sql = new SelectQueryImpl(Table.getTable("TELEPHONY_TOKENS"));
            sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "ID"));
            sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "TOKEN"));
            sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "EXPIRY"));
            sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "USERID"));
            sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "SERVICE"));
            // All users' token rows are loaded at once. Lookups below filter this in-memory object
            // rather than querying per user.
            TokenObj = DataAccessUtil.getInstance().get(sql);
            ArrayList list = new ArrayList(1);
            list.add("TELEPHONY_TOKENS");
            CacheUtil.addToCache("TELEPHONY_TOKENS", TokenObj, list);
        }

        // Matches both USERID and the SERVICE "ZohoTelephony", so tokens stored for other services
        // are ignored.
        if (TokenObj.containsTable("TELEPHONY_TOKENS")) {

            Criteria crit = new Criteria(new Column("TELEPHONY_TOKENS", "USERID"), userID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("TELEPHONY_TOKENS", "SERVICE"), "ZohoTelephony", QueryConstants.EQUAL));

            Row row = TokenObj.getRow("TELEPHONY_TOKENS", crit);

            if (row != null) {
                // EXPIRY is compared with System.currentTimeMillis(), so it is an absolute time in
                // milliseconds. For example, an expiry 9000 ms away gives "", while one 11000 ms
                // away returns the token.
                Long expiry = row.getLong("EXPIRY");

                //Make sure the token is valid for at least 10 more seconds
                if ((expiry - System.currentTimeMillis()) > 10000) {
                    token = row.getString("TOKEN");
                }
            }
        }

        return token;
    }

    /**
     * Passes a USERID criterion to ResourcesUtil.delete. If the cached tokens object holds a row
     * for the user, it resets the cache entry to null so the next getPBAccessTokenforUser reloads
     * the table. It returns true only in that second case, even though the delete call is made in
     * both.
     */
    private Boolean removePBAccessTokenforUser(Long userID) throws Exception {
        Boolean removed = false;
        //Get the token object
        DataObject TokenObj = (DataObject) CacheUtil.getFromCache("TELEPHONY_TOKENS");

        Criteria crit = new Criteria(new Column("TELEPHONY_TOKENS", "USERID"), userID, QueryConstants.EQUAL);
        // The delete call runs before the cache is checked, so it happens even when nothing is
        // cached.
        ResourcesUtil.getInstance().delete(crit);

        // Null-checked here because the cache may never have been filled. In that case the method
        // returns false.
        if (TokenObj != null && TokenObj.containsTable("TELEPHONY_TOKENS")) {
            Row row = TokenObj.getRow("TELEPHONY_TOKENS", crit);

            if (row != null) {
                ArrayList list = new ArrayList(1);
                list.add("TELEPHONY_TOKENS");
                // The whole table entry is reset rather than one row, so all users' tokens are
                // reloaded on the next lookup.
                CacheUtil.addToCache("TELEPHONY_TOKENS", null, list);
                removed = true;
                LOGGER.log(Level.INFO, "####################### AccessToken revoked for USER ID : {0} ##############", new Object[]{userID});
            }
        }

        return removed;
    }

    /**
     * Looks up the "ZohoTelephony" integration service in the default helpdesk and returns true
     * only if its configuration name is exactly "ZohoTelephony". A missing service or an exception
     * gives false, and the caller's portal is restored afterwards.
     */
    public Boolean isZohoTelephonyIntegrated() {
        String service = null;
        long current_portal = MDHThreadLocal.getHelpdesk();
        try {
            // The integration is registered in the default helpdesk, so the lookup must run there
            // whichever portal the request came from.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            JSONObject integ = IntegrationUtil.getInstance().getIntegrationService("ZohoTelephony");
            if (integ != null) {
                service = integ.getJSONObject("configuration").getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(current_portal);
        }

        // The comparison is written as a literal equals on a possibly null service, so a missing
        // configuration gives false rather than an exception.
        return "ZohoTelephony".equals(service);
    }

    /**
     * Turns one user-change event into a single sync message. It picks addUser, updateUser or
     * mark_as_inactive from the entity name, the event type and the email and login before and
     * after the change, then sends or queues a "syncUser" or "updateData" message. It drops the
     * stored access token on deactivation or on an email change. It only acts for ESM-directory or
     * default-helpdesk requests.
     */
    public void addOrRemoveUsersForZohoTelephony(JSONObject userBeanObj, APIRequest apiRequest, String entity_name, EntityEvent event) throws Exception {

        UserBean oldBean = userBeanObj.has("oldBean") ? (UserBean) userBeanObj.get("oldBean") : null;
        UserBean newBean = userBeanObj.has("newBean") ? (UserBean) userBeanObj.get("newBean") : null;

        // The id comes from newBean when present, then oldBean, and only falls back to a bare
        // "userID" field when neither bean is supplied. Delete events typically carry only
        // oldBean.
        Long userID = null;
        if (newBean == null && oldBean == null) {
            userID = userBeanObj.getLong("userID");
        } else {
            userID = (newBean == null) ? oldBean.getId() : newBean.getId();
        }

        //------------------------------ Add the user Info in PB----------------------------//  
        if (MDHThreadLocal.isESMDirectory() || MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {

            // A "change_as_technician" operation on the request overrides the entity name, so a
            // role switch is handled as an add.
            entity_name = "change_as_technician".equals(apiRequest.getTransientValue("operation_name")) ? "change_as_technician" : entity_name;

            // Only these four entity names are synced; any other entity returns at once.
            JSONArray entities_allowed = new JSONArray().put("change_as_technician").put("change_as_user").put("orguser").put("technician");
            if (!entities_allowed.toList().contains(entity_name)) {
                LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1}:::::::::::::::", new Object[]{"Entity sync not allowed", userID});
                return;
            }

            // Adding an org user alone does not make them a technician, so that case is skipped.
            if ("orguser".equals(entity_name) && event != null && EventType.ADD == event.getType()) {
                LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1}:::::::::::::::", new Object[]{"Other portal operations", userID});
                return;
            }

            // Used only to decide whether an org-user update matters. Updates to users who are
            // technicians in no IT portal are not synced.
            Boolean isTechinIT = isTechinITPortal(userID);

            String syncOp = null;

            // The three checks run in order and later ones overwrite earlier ones. For example,
            // "change_as_user" with an UPDATE event is set to updateUser by the orguser rule and
            // then replaced by mark_as_inactive in the last check.
            if (("technician".equals(entity_name) && event != null && EventType.ADD == event.getType()) || "change_as_technician".equals(entity_name)) {
                syncOp = "addUser";
            }

            // Technician updates always qualify. Org-user updates qualify only when isTechinIT is
            // true.
            if ((event != null && EventType.UPDATE == event.getType()) && ("technician".equals(entity_name) || ("orguser".equals(entity_name) && isTechinIT))) {
                syncOp = "updateUser";
            }

            // A delete of a technician or an org user, or a switch back to plain user, marks the
            // remote account inactive rather than removing it.
            if (("technician".equals(entity_name) && EventType.DELETE == event.getType())||("orguser".equals(entity_name) && EventType.DELETE == event.getType()) || "change_as_user".equals(entity_name)) {
                syncOp = "mark_as_inactive";
            }

            JSONObject message = null;

            // Missing beans become "", so the empty-string checks below treat "no bean" and "no
            // email" the same way.
            String old_email = oldBean != null ? oldBean.optString("email_id") : "";
            String new_email = newBean != null ? newBean.optString("email_id") : "";

            String old_login = oldBean != null ? oldBean.getLoginName() : "";
            String new_login = newBean != null ? newBean.getLoginName() : "";

            String first_name;
            String last_name;
            Boolean isAdmin = false;
            JSONArray roles;

            // The name comes from the new state when available. When first_name is empty, the
            // bean's "name" is used instead.
            if (newBean != null) {
                first_name = "".equals(newBean.optString("first_name")) ? newBean.getString("name") : newBean.getString("first_name");
                last_name = newBean.optString("last_name");
                roles = newBean.has("associated_roles") ? newBean.getJSONArray("associated_roles") : new JSONArray();
            } else {
                first_name = "".equals(oldBean.optString("first_name")) ? oldBean.getString("name") : oldBean.getString("first_name");
                last_name = oldBean.optString("last_name");
                roles = oldBean.has("associated_roles") ? oldBean.getJSONArray("associated_roles") : new JSONArray();
            }

            // Same fallback as the bulk sync: a null or "null" time zone becomes the JVM default
            // zone id.
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userID);
            if (timeZoneCode == null || "null".equals(timeZoneCode)) {
                TimeZone defaultTime = TimeZone.getDefault();
                timeZoneCode = defaultTime.getID();
            }

            // isAdmin is true when any associated role is named "SDAdmin".
            if (!roles.isEmpty()) {
                for (Object role : roles) {
                    JSONObject roleObj = (JSONObject) role;
                    if ("SDAdmin".equals(roleObj.optString("name"))) {
                        isAdmin = true;
                        break;
                    }
                }
            }

            Boolean remove_access_token = false;

            // The token is dropped on an email change only when both emails are present and
            // differ. "a@x" to "b@x" sets it; "" to "b@x" does not.
            if (!"".equals(old_email) && !"".equals(new_email)) {
                remove_access_token = !old_email.equals(new_email);
            }

            //Nothing to sync without an email or a login name
            if ("".equals(old_email) && "".equals(new_email)) {
                return;
            }

            // No sync happens when both emails are empty or both login names are empty, since the
            // remote account is keyed by email and only users with a login are synced.
            if ("".equals(old_login) && "".equals(new_login)) {
                return;
            }

            // An update is reclassified from what changed. Gaining an email turns it into addUser,
            // losing one into mark_as_inactive. The login checks come after and win: if emails
            // stay the same but the login is removed, the result is mark_as_inactive.
            if ("updateUser".equals(syncOp)) {
                if ("".equals(old_email) && !"".equals(new_email)) {
                    syncOp = "addUser";
                } else if (!"".equals(old_email) && "".equals(new_email)) {
                    syncOp = "mark_as_inactive";
                } else if (!"".equals(old_email) && !"".equals(new_email)) {
                    syncOp = "updateUser";
                }

                // A login gained with emails unchanged turns the update into addUser, so a user
                // who just got login access is created remotely.
                if (!"".equals(old_login) && "".equals(new_login)) {
                    syncOp = "mark_as_inactive";
                } else if ("".equals(old_login) && !"".equals(new_login)) {
                    syncOp = "addUser";
                }
            }

            JSONObject userObject = new JSONObject();
            JSONObject updateObj;
            Boolean proceed = true;

            // Reached when none of the event rules matched, such as a technician event that is
            // neither add, update nor delete.
            if (syncOp == null) {
                LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1}:::::::::::::::", new Object[]{"No sync operation", userID});
                return;
            }

            switch (syncOp) {
                case "addUser":

                    // An add without a new email cannot be keyed remotely. proceed becomes false
                    // and no message is sent.
                    if ("".equals(new_email)) {
                        proceed = false;
                        LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1}:::::::::::::::", new Object[]{"No email", userID});
                        break;
                    }

                    userObject.put("firstName", first_name).put("displayName", first_name).put("lastName", last_name).put("email", new_email).put("isAdmin", isAdmin).put("timeZone", timeZoneCode);
                    message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"syncUser\" }");
                    message.put("syncUser", new JSONArray().put(userObject));
                    break;
                case "updateUser":
                case "mark_as_inactive":
                    updateObj = new JSONObject();

                    // Only fields that appear in differingValues are copied into the update, so
                    // unchanged names and emails are not resent. Status and time zone are always
                    // included.
                    HashMap diff = (HashMap) event.differingValues;

                    if (diff != null) {
                        if (diff.containsKey("first_name")) {
                            updateObj.put("firstName", first_name);
                        }

                        if (diff.containsKey("last_name")) {
                            updateObj.put("lastName", last_name);
                        }

                        if (diff.containsKey("name")) {
                            // The display name comes from the new value of the "name" field diff.
                            // The default FieldDiff is only a fallback, since containsKey was
                            // already checked.
                            String disp_name = String.valueOf(event.differingValues.getOrDefault("name", new FieldDiff("name", "", first_name)).getNewValue());
                            updateObj.put("displayName", disp_name);
                        }
                        if (diff.containsKey("email_id")) {
                            updateObj.put("email", new_email);
                        }
                    }

                    // updateUser sends status "active" and mark_as_inactive sends "delete", both
                    // in the same "updateData" message shape.
                    String status = "updateUser".equals(syncOp) ? "active" : "delete";
                    updateObj.put("status", status).put("timeZone", timeZoneCode);

                    // The update is keyed by the old email because that is how the remote side
                    // knows the account. After an email change, old_email finds the account and
                    // the "email" field carries the new one.
                    userObject.put(old_email, updateObj);
                    message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"updateData\" }");
                    message.put("updateData", userObject);
                    break;
            }

            // Token removal happens before the send and regardless of proceed, so a deactivated
            // user loses the cached token even if the message is queued.
            if ("mark_as_inactive".equals(syncOp) || remove_access_token) {
                removePBAccessTokenforUser(userID);
            }

            // proceed is false only on an add without an email, which leaves message null.
            if (proceed) {
                SDPUserSync sync = new SDPUserSync();

                String status_send = "";
                if (isDMSAlive()) {
                    sync.userSync(message);
                    status_send = "sent";
                } else {
                    dmsQueue.add(new JSONObject().put("message", message).put("type", "userSync"));
                    status_send = "queued";
                }

                LOGGER.log(Level.INFO, "############# USER INFO UPDATE IN PB : {3}  @@@@@@@@  Operation :: {0} , UserID : {1} , remove_access_token : {2} ", new Object[]{syncOp, userID, remove_access_token, status_send});
            } else {
                LOGGER.info("############# USER INFO UPDATE RESTRICTED :::::::");
            }
        } else {
            LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1} :::::::::::::::", new Object[]{"Other portal operations", userID});
        }
    }

    /**
     * On a "change_as_user" switch in the ESM directory or the default helpdesk, sends an
     * "updateData" delete for the user's email and removes their stored token. The user must have
     * an email and a login. Other entity names do nothing.
     */
    public void removeUserFromPBonChangeasUser(Long userID, String entityName) throws Exception {
        if (MDHThreadLocal.isESMDirectory() || MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
            if ("change_as_user".equals(entityName)) {

                // The email is read from the current user record rather than from an event bean.
                String user_email = ServiceDeskUtil.getInstance().getUserEMailID(userID);

                //Remove only if user exists and has login access
                Boolean userLoginExists = ServiceDeskUtil.getInstance().hasLogin(userID) != null;

                // Users without an email, or without a login, never existed remotely, so nothing
                // is sent and no token is removed.
                if (user_email != null && userLoginExists) {

                    JSONObject updateObj = new JSONObject().put("status", "delete");
                    JSONObject userObject = new JSONObject().put(user_email, updateObj);
                    JSONObject message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"updateData\" }");
                    message.put("updateData", userObject);

                    SDPUserSync sync = new SDPUserSync();

                    String status_send = "";
                    if (isDMSAlive()) {
                        sync.userSync(message);
                        status_send = "sent";
                    } else {
                        dmsQueue.add(new JSONObject().put("message", message).put("type", "userSync"));
                        status_send = "queued";
                    }

                    LOGGER.log(Level.INFO, "############# USER INFO UPDATE IN PB for \"change_as_user\" : {3} @@@@@@@@  Operation :: {0} , UserID : {1} , remove_access_token : {2} ", new Object[]{"updateData", userID, true, status_send});
                    removePBAccessTokenforUser(userID);
                }
            }
        } else {
            LOGGER.log(Level.FINE, "############# USER INFO UPDATE RESTRICTED , Reason : {0} @@ UserID : {1}:::::::::::::::", new Object[]{"Other portal operations", userID});
        }
    }

    /**
     * Returns the IS_USERS_SYNCED flag as a Boolean. Only the text "true", in any case, gives
     * true; a missing value or "false" gives false.
     */
    public static Boolean getIsIntegrationFirstTime() throws Exception {
        //Returns the IS_USERS_SYNCED flag
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_USERS_SYNCED", "ZOHOTELEPHONY"));
    }

    /**
     * Builds and sends one sync message for a user from outside the event flow. "add" sends
     * syncUser; "update" and "remove" send updateData with status active or delete. Names come
     * from AaaUser, the email from the user record and admin status from the user's loaded
     * credentials. It returns true once the message is sent or queued; exceptions from the lookups
     * propagate.
     */
    public Boolean externalSyncUser(Long userID, String operation, JSONObject details) throws Exception {

        Boolean stat = false;

        Criteria crit;
        crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
        selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
        selectQuery.addSelectColumn(new Column("AaaUser", "LAST_NAME"));
        selectQuery.addSelectColumn(new Column("AaaUser", "MIDDLE_NAME"));

        selectQuery.setCriteria(crit);

        DataObject userObj = DataAccess.get(selectQuery);

        String first_name = "";
        String last_name = "";
        String old_email = "";

        // A user id with no AaaUser row leaves both names as "" rather than failing.
        if (userObj.containsTable("AaaUser") && !userObj.isEmpty()) {
            Row row = userObj.getFirstRow("AaaUser");
            first_name = row.getString("FIRST_NAME");
            last_name = row.getString("LAST_NAME");
        }

        // An optional "old_email" in details identifies the remote account when the email has
        // changed.
        if (details.has("old_email")) {
            old_email = details.getString("old_email");
        }

        String new_email = ServiceDeskUtil.getInstance().getUserEMailID(userID);

        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userID);

        Boolean isAdmin = false;

        // Admin status is read by loading the user's credentials onto the current thread and
        // checking for "SDAdmin". If loading fails, isAdmin stays false.
        try {
            String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userID));
            ServiceDeskUtil.getInstance().loadTechCredentials(userID, loginName);
            isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after every check, including a failed one, so the credentials loaded for this
            // user are flushed from the thread.
            AuthUtil.flushCredentials();
        }

        JSONObject message = null;
        Boolean remove_access_token = false;
        JSONObject userObject = new JSONObject();
        // The switch has cases only for "add", "update" and "remove".
        switch (operation) {
            case "add":

                userObject.put("firstName", first_name).put("displayName", first_name).put("lastName", last_name).put("email", new_email).put("isAdmin", isAdmin).put("timeZone", timeZoneCode);
                message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"syncUser\" }");
                message.put("syncUser", new JSONArray().put(userObject));
                break;
            case "update":
            case "remove":

                JSONObject updateObj = new JSONObject();
                updateObj.put("firstName", first_name).put("displayName", first_name).put("lastName", last_name).put("email", new_email).put("isAdmin", isAdmin).put("timeZone", timeZoneCode);

                String status = "update".equals(operation) ? "active" : "delete";
                updateObj.put("status", status).put("timeZone", timeZoneCode);

                // Without an old email the update is keyed by the current email. With one it is
                // keyed by the old email and the token is dropped, because the user's email
                // changed.
                if ("".equals(old_email)) {
                    userObject.put(new_email, updateObj);
                } else {
                    userObject.put(old_email, updateObj);
                    remove_access_token = true;
                }

                message = new JSONObject("{ \"action\": \"onpremise\", \"onpremise\": \"sdp\", \"sdp\": \"updateData\" }");
                message.put("updateData", userObject);

                // A remove always drops the stored token, whether or not an old email was given.
                if ("remove".equals(operation)) {
                    remove_access_token = true;
                }
                break;
        }

        SDPUserSync sync = new SDPUserSync();

        String status_send = "";
        // Sent at once when the connection is alive, otherwise queued for resendDMSMessages. stat
        // is true in both cases.
        if (isDMSAlive()) {
            sync.userSync(message);
            status_send = "sent";
        } else {
            dmsQueue.add(new JSONObject().put("message", message).put("type", "userSync"));
            status_send = "queued";
        }

        stat = true;

        // Removal runs after the send or queue step, so it happens even when the message is only
        // queued.
        if (remove_access_token) {
            removePBAccessTokenforUser(userID);
        }

        LOGGER.log(Level.INFO, "############# USER INFO UPDATE IN PB  : {3}    @@@@@@@@  Operation :: {0} , UserID : {1} , remove_access_token : {2} ", new Object[]{operation, userID, remove_access_token, status_send});

        return stat;
    }

    /**
     * Masks personal data in a call log, changes the given JSONObject in place and returns it as a
     * string. The email keeps the first two characters of the name and the top-level domain, the
     * numbers keep their last two digits, and voice_uri and description are replaced. If any step
     * throws, each of the five fields that exists is replaced with "**[REDACTED]**".
     */
    public String redactPIIfromcallLog(JSONObject log) {
        try {
            // Absent fields become "". An empty email has no "@", so parts[1] below throws and the
            // catch block redacts everything instead.
            String email = log.optString("email_id", "");
            String from_number = log.optString("from", "");
            String to_number = log.optString("to", "");

            // Redact email username part
            String[] parts = email.split("@");
            String userPart = parts[0];
            String redactedUserPart = userPart.substring(0, 2) + StringUtils.repeat("*", userPart.length() - 2);

            // Redact email domain part except for the last dot
            String domainPart = parts[1];
            // For domain "mail.com", lastDot is 4, giving "****.com". A domain with no dot makes
            // lastIndexOf return -1, and substring(-1) throws into the fallback.
            int lastDot = domainPart.lastIndexOf(".");
            String redactedDomainPart = StringUtils.repeat("*", lastDot) + domainPart.substring(lastDot);

            String redacted_email = redactedUserPart + "@" + redactedDomainPart;

            int from_len = from_number.length();
            // "5551234" has length 7, so it becomes "*****34". An empty number stays "". A
            // one-digit number makes substring(-1) throw, which again triggers the full fallback.
            String redacted_from = !"".equals(from_number) ? (StringUtils.repeat("*", (from_len - 2)) + from_number.substring(from_len - 2)) : "";

            int to_len = to_number.length();
            String redacted_to = !"".equals(to_number) ? (StringUtils.repeat("*", (to_len - 2)) + to_number.substring(to_len - 2)) : "";

            log.put("email_id", redacted_email).put("from", redacted_from).put("to", redacted_to);

            // The recording link and the free-text description are always replaced whole when
            // present, because either can carry personal data.
            if (log.has("voice_uri")) {
                log.put("voice_uri", "**[REDACTED]**");
            }

            if (log.has("description")) {
                log.put("description", "**[REDACTED]**");
            }
        } catch (Exception e) {
            // All three masked values are written together in one chain, so a failure before it
            // leaves the log unchanged apart from this blanket replacement.
            e.printStackTrace();
            // Keys that are absent are left absent, not added as redacted placeholders.
            for (String key : new String[]{"email_id", "from", "to", "voice_uri", "description"}) {
                if (log.has(key)) {
                    log.put(key, "**[REDACTED]**");
                }
            }
        }
        return log.toString();
    }

    /**
     * Collects what a client needs for this user: client id, zaaid, admin zuid, zgid and DC from
     * the stored variables, a fresh user JWT and the cached access token. Any exception is printed
     * and the partly filled object is returned.
     */
    public JSONObject getZTInfo(String mail, Long userID) {
        JSONObject info = new JSONObject();
        try {
            JSONObject integration_vars = IntegrationUtil.getInstance().getIntegrationVariables(IntegrationUtil.getInstance().getServiceID("ZohoTelephony"));
            // The puts run in order, so a missing variable stops at that point and keeps the
            // fields added before it. A null JWT from generateJwt leaves "jwt_token" out, because
            // org.json's put with a null value removes the key.
            info.put("client_id", integration_vars.getJSONObject("client_id").getString("value")).put("client_zaaid", integration_vars.getJSONObject("zaaid").getString("value")).put("admin_zuid", integration_vars.getJSONObject("AdminZuid").getString("value")).put("zgid", integration_vars.getJSONObject("pbzgid").getString("value")).put("DC", integration_vars.getJSONObject("DC").getString("value")).put("jwt_token", generateJwt(mail)).put("access_token", getPBAccessTokenforUser(userID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reports whether a fresh DMSSetup sees the connection as open. An exception during the check
     * counts as not alive, so callers queue instead of sending.
     */
    public Boolean isDMSAlive() {
        Boolean isAlive = false;
        try {
            DMSSetup dms = new DMSSetup();
            isAlive = !dms.isConnectionClosed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAlive;
    }

    /**
     * Sends queued messages from the head of dmsQueue while the connection stays alive, removing
     * each one after its send call returns. It returns true when the loop finishes, even if
     * entries were left because the connection dropped, and false only if an exception stopped it.
     */
    public Boolean resendDMSMessages() {
        Boolean sent = false;
        try {
            int length = dmsQueue.size();
            LOGGER.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@@ {0} Messages Queued @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", new Object[]{length});
            // The count is taken before the loop. With 3 entries and a connection that drops after
            // the second, two are sent and removed, and the third stays at the head for a later
            // call.
            for (int i = 0; i < length; i++) {
                if (isDMSAlive()) {
                    LOGGER.log(Level.INFO, "::::::::::::::::: Resending {0} / {1} Queued message :::::::::::::::::::::::::::::", new Object[]{i, length});
                    // Always reads index 0 because each sent entry is removed below. If a send
                    // throws, the entry stays at the head and the method returns false.
                    JSONObject message = (JSONObject) dmsQueue.get(0);
                    String type = message.getString("type");
                    switch (type) {
                        case "addUsers":
                            new SDPUserSync().addUsers(message.getJSONObject("message"));
                            break;
                        case "userSync":
                            new SDPUserSync().userSync(message.getJSONObject("message"));
                            break;
                    }
                    dmsQueue.remove(0);
                }
            }
            // true means the pass completed, not that the queue is empty. getDMSQueue shows what
            // remains.
            sent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sent;
    }

    /**
     * Returns the queue's string form, listing each waiting message with its type.
     */
    public String getDMSQueue() {
        return dmsQueue.toString();
    }

    /**
     * Enables or disables the "ZohoTelephony" integration in the default helpdesk. It updates the
     * service record and the default TELEPHONY setting, logs the change and starts or closes the
     * DMS connection. It returns true only when the service exists and every step ran without an
     * exception.
     */
    public Boolean toggleZohoTelephony(Boolean status) {

        Boolean isToggled = false;

        Long current_portal = MDHThreadLocal.getHelpdesk();
        try {

            // The service is registered in the default helpdesk, so the lookup and the update run
            // there and the caller's portal is restored in finally.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

            Long serviceID = IntegrationUtil.getInstance().getServiceID("ZohoTelephony");
            if (serviceID != null) {

                IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", status).put("id",serviceID), serviceID);

                // Disabling stores the literal string "null" as the default TELEPHONY service, not
                // a null value.
                String service = status ? "ZohoTelephony" : "null";

                GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", service);

                String message = "Zoho Telephony integration is " + (status ? "enabled" : "disabled");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", message, " ", 2, 2);
                // Enabling calls startDMSConnection and disabling calls killDMSConnection. An
                // exception from the start step leaves isToggled false even though the service
                // flag was already saved.
                if(status)
                    startDMSConnection();
                else
                    killDMSConnection();
                isToggled = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(current_portal);
        }

        return isToggled;
    }

}
