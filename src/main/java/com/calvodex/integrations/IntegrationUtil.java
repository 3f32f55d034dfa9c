/*
 * Reads and rewrites the per-product settings kept under the integration plugin directory, and
 * fetches invoice PDFs and organisation details from remote accounting services. Product
 * parameters live in each product's integration.json: callers load it with getIntegJSON, change
 * the "params" array or a module's DataSource params in place, and write it back whole with
 * updateProduct. Names listed in IntegrationConstants.SCONSTANTS are encoded by secure on write
 * and decoded by decodeIfNeeded on read, so values must go through those helpers to round-trip. A
 * single shared instance holds lazy caches of product display names and registered modules. Static
 * maps hold invoice URL templates and default download parameters.
 */
package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.RsaSha1MessageSigner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Shared helper for the integration plugin. Instance methods are reached through getInstance, and
 * most JSON and HTTP helpers are static.
 */
public class IntegrationUtil {

    /**
     * Eagerly created single instance. Its caches live as long as the class is loaded.
     */
    private static IntegrationUtil integUtil = new IntegrationUtil();

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    public static IntegrationUtil getInstance() {
        return integUtil;
    }

    /**
     * Reads <pluginDir>/<product name>/LastSyncTime.properties and returns the "<module
     * name>_starttime" entry as a long. A missing file or missing key gives -1, and a value that
     * is not a number throws NumberFormatException from parseLong.
     */
    public Long getLastSyncTime(Product product, Module module) throws FileNotFoundException, IOException {
        String lastSyncFilePath = IntegrationHandler.getPluginDir() + File.separator
                + product.getName() + File.separator;
        File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");

        // -1 is the marker for "never synced" that callers get when nothing is recorded.
        Long lastSyncTime = -1L;

        FileInputStream fis = null;
        try {
            if (lsFile.exists()) {
                Properties lsProps = new Properties();
                fis = new FileInputStream(lsFile);
                lsProps.load(fis);

                String syncTime = lsProps.getProperty(module.getName() + "_starttime");
                if (syncTime != null) {
                    lastSyncTime = Long.parseLong(syncTime);
                }
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return lastSyncTime;
    }

    /**
     * Convenience overload that wraps the path in a File and delegates, so a missing file also
     * yields null here.
     */
    public Object deserialize(String fileName) throws IOException, ClassNotFoundException {

        return deserialize(new File(fileName));
    }

    /**
     * Reads one Java-serialized object from the file. It returns null without opening anything
     * when the file does not exist, and callers must cast the result to the type that was written.
     */
    public Object deserialize(File file) throws IOException, ClassNotFoundException {
        if (file.exists()) {

            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);

                Object obj = ois.readObject();

                return obj;

            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            }
        }
        return null;
    }

    public void serialize(Object obj, String fileName) throws IOException {

        serialize(obj, new File(fileName));
    }

    /**
     * Writes obj as a single Java-serialized object, replacing any existing file content. The
     * object graph must be Serializable or writeObject throws.
     */
    public void serialize(Object obj, File file) throws IOException {

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {

            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(obj);

        } finally {
            if (fos != null) {
                fos.close();
            }
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Path-string overload of readFileAsString. A missing file gives an empty string rather than
     * an exception.
     */
    public static String readFileAsString(String filePath) throws IOException {
        File file = new File(filePath);

        return readFileAsString(file);
    }

    /**
     * Reads the file and returns its content
     *
     * @param file the file to read
     * @return String
     * @throws IOException
     */
    public static String readFileAsString(File file) throws java.io.IOException {

        // A missing file returns "" instead of throwing. The content is decoded with the platform
        // default charset through FileReader.
        if (file.exists()) {

            StringBuffer fileData = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(file));

            char[] buf = new char[1024];
            int numRead = 0;
            // Reads up to 1024 chars per pass and appends only numRead of them, so a short final
            // read does not add stale buffer content.
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }

            reader.close();
            return fileData.toString();
        }
        return "";
    }

    /**
     * Looks up a field's label in <pluginDir>/<product>/<module>/conf/availablefields.properties.
     * When the file is absent the Properties object stays empty, so the unique key itself comes
     * back.
     */
    public String getDisplayName(String productName, String moduleName, String uniqueKey) throws Exception {

        String fileName = IntegrationHandler.getPluginDir() + File.separator + productName + File.separator + moduleName
                + File.separator + "conf" + File.separator + "availablefields.properties";
        File file = new File(fileName);
        Properties availableFieldsProps = new Properties();
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                availableFieldsProps.load(fis);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        // Falls back to uniqueKey both when the key is missing (the default argument) and when it
        // maps to an empty string (the check below). For example, "Owner=" yields "Owner".
        String displayName = availableFieldsProps.getProperty(uniqueKey, uniqueKey);
        if ("".equals(displayName)) {
            displayName = uniqueKey;
        }
        return displayName;
    }

    /**
     * Inverts a property mapping so each value points back to its key, splitting comma-separated
     * values into separate entries. When two keys share a value, the key enumerated last wins,
     * because put replaces the earlier entry.
     */
    public Properties getReverse(Properties prop) {
        Properties revprops = new Properties();
        Enumeration<String> pId = (Enumeration<String>) prop.propertyNames();//Retrieving all the keys and values of properties
        while (pId.hasMoreElements()) {
            String key = pId.nextElement();
            String value = prop.getProperty(key);
            // The test is > 0, not >= 0, so only a comma after the first character splits the
            // value. For example, "x,y" under key "a" gives x=a and y=a, while ",x" is stored
            // whole as one reverse key.
            if (value.indexOf(",") > 0) {
                String[] valueArr = value.split(",");
                for (int i = 0; i < valueArr.length; i++) {
                    revprops.put(valueArr[i], key);//Placing reverse key and values in another property object
                }
            } else {
                revprops.put(value, key);
                //Placing reverse key and values in another property object
            }
        }
        return revprops;//Returning field mapping
    }

    /**
     * Returns the modules registered for a product in IntegrationFrameWork/register.properties,
     * caching the split result per product after the first successful lookup.
     */
    public String[] getRegisteredModules(String product) throws FileNotFoundException, IOException {
        if (registeredModules == null) {
            registeredModules = new HashMap<String, String[]>();
        }
        // Only cache misses touch the file. Edits to register.properties made after the first
        // lookup for a product are not seen.
        if (!registeredModules.containsKey(product)) {
            String fileName = IntegrationHandler.getPluginDir() + File.separator + "IntegrationFrameWork" + File.separator + "register.properties";
            File file = new File(fileName);
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                if (file.exists()) {
                    fis = new FileInputStream(file);
                    props.load(fis);
                    fis.close();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            // An unknown product returns an empty array and is not cached, so the file is read
            // again on the next call.
            String value = props.getProperty(product);
            if (value == null) {
                return new String[0];
            }

            // Module names are joined with underscores in the property value. For example,
            // "Tasks_WorkLog" gives ["Tasks", "WorkLog"].
            String[] modules = value.split("_");
            registeredModules.put(product, modules);
        }
        return registeredModules.get(product);
    }

    /**
     * Returns the product's display name, loading it from integration.json through
     * IntegrationHandler.loadProduct on a cache miss and storing it in productDisplayName.
     */
    public String getProductDisplayName(String prodName) throws Exception {
        String displayName = (String) productDisplayName.get(prodName);
        // A cached value of null, the literal string "null", or an empty string counts as a miss,
        // so such entries are reloaded from the file each time.
        if (displayName != null && !"null".equals(displayName) && !displayName.isEmpty()) {
            return displayName;
        } else {
            String filePath = IntegrationHandler.getPluginDir() + File.separator + prodName;
            String fileName = filePath + File.separator + "integration.json";
            logger.log(Level.INFO, "FilePath#####################################" + filePath);
            File jsonFile = new File(fileName);
            Product product = IntegrationHandler.getInstance().loadProduct(jsonFile);
            displayName = product.getDisplayName();
            productDisplayName.put(prodName, displayName);
        }
        return displayName;
    }
    /**
     * Per-instance cache of product name to display name. Because one shared instance is used, the
     * cache is effectively global.
     */
    private HashMap productDisplayName = new HashMap();
    /**
     * Product name to module array cache, created lazily by getRegisteredModules.
     */
    private HashMap<String, String[]> registeredModules = null;

    /**
     * Invoice download URL templates keyed by product name. The $INVOICEID placeholder is replaced
     * per request in getInvoiceasPDF.
     */
    private static HashMap<String, String> productUrlMap = null;
    private static HashMap<String, HashMap> defaultParamsMapForDownLoad = null;

    static {
        // Only products put here can be passed to getInvoiceasPDF, because an unknown name leaves
        // url null and the replace call then throws NullPointerException.
        productUrlMap = new HashMap<String, String>();

        productUrlMap.put("ZohoBooks", "https://books.zoho.com/api/v3/invoices/$INVOICEID");
        productUrlMap.put("ZohoInvoice", "https://invoice.zoho.com/api/v3/invoices/$INVOICEID");

        // One map object is shared by both product entries, so a change made through either key is
        // seen by both.
        HashMap zbMap  = new HashMap();
        zbMap.put("accept", "pdf");

        defaultParamsMapForDownLoad = new HashMap<String, HashMap>();
        defaultParamsMapForDownLoad.put("ZohoBooks", zbMap);
        defaultParamsMapForDownLoad.put("ZohoInvoice", zbMap);


    }

    /**
     * Sets the Value of each entry in product.params whose Name is a key of updatedParams, then
     * rewrites integration.json. Keys with no matching entry are ignored rather than added, and a
     * product without "params" is written back unchanged.
     */
    public static void updateProductParams(String product, HashMap<String, String> updatedParams) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();
        if (productJSON.has("params")) {
            productparamsJSONArray = productJSON.getJSONArray("params");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {

                JSONObject param = productparamsJSONArray.getJSONObject(i);
                String key = param.getString("Name");
                if (updatedParams.containsKey(key)) {
                    String value=updatedParams.get(key);
                    // Encodes the value when its name is a secured constant, matching the
                    // decodeIfNeeded call in getParam and getProductParams.
                    value=secure(key, value);
                    param.put("Value", value);
                }

            }
        }

        updateProduct(product, integJSON.toString());

    }

    /**
     * Sets the Type attribute of every params entry whose Name equals param, then saves the whole
     * file. The type is stored as the given object, without encoding.
     */
    public static void updateProductParamType(String product,String param, Object type) throws JSONException, IOException {
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();
        if (productJSON.has("params")) {
            productparamsJSONArray = productJSON.getJSONArray("params");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {

                JSONObject paramJSON = productparamsJSONArray.getJSONObject(i);
                String key = paramJSON.getString("Name");
                if (key.equals(param)) {
                    paramJSON.put("Type", type);
                }

            }
        }
        updateProduct(product, integJSON.toString());

    }

    /**
     * Returns the decoded Value of the first params entry named param_name, or null when none
     * matches. Unlike the update methods, it requires a "params" array and throws JSONException
     * when it is absent.
     */
    public static String getParam(String product, String param_name) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
        for (int i = 0; i < productparamsJSONArray.length(); i++) {
            JSONObject param = productparamsJSONArray.getJSONObject(i);
            String key = param.getString("Name");
            if (key.equals(param_name)) {
                String value = param.getString("Value");
                value=decodeIfNeeded(key, value);
                return value;

            }
        }
        return null;
    }

    /**
     * Collects decoded values for every params entry whose Name is in the list. Requested names
     * that are missing from the file are simply absent from the returned map.
     */
    public static HashMap<String, String> getProductParams(String product, List<String> params) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        HashMap<String,String> paramMap=new HashMap<String, String>();
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
        for (int i = 0; i < productparamsJSONArray.length(); i++) {
            JSONObject param = productparamsJSONArray.getJSONObject(i);
            String key = param.getString("Name");
            if (params.contains(key)) {
                String value = param.getString("Value");
                value=decodeIfNeeded(key, value);
                paramMap.put(key,value);

            }
        }
        return paramMap;
    }

    /**
     * Builds <pluginDir>/<product>/integration.json, the file shared by every JSON read and write
     * in this class.
     */
    public static String getIntegrationFileName(String product) {
        return IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "integration.json";
    }

    /**
     * Streams an invoice PDF into outputStream for products listed in productUrlMap. The request
     * carries the product's stored "parameters" plus the download defaults, and the caller owns
     * and closes outputStream.
     */
    public void getInvoiceasPDF(OutputStream outputStream, String productName, String module, String invoiceId) throws Exception {

        Properties props = new Properties();
        if (module == null) {
            module = "WorkLog";
        }

        // For example, the "ZohoBooks" template with invoiceId 42 becomes .../api/v3/invoices/42.
        String url = productUrlMap.get(productName);
        url = url.replace("$INVOICEID", invoiceId);

        HashMap paramsMap = new HashMap();
        Product product = IntegrationHandler.getInstance().loadProduct(productName);
        // Stored parameters are added first and the defaults second, so a default such as
        // accept=pdf overrides a stored value with the same name.
        paramsMap.putAll((Map) product.getParams().get("parameters"));
        paramsMap.putAll(defaultParamsMapForDownLoad.get(productName));

        // The handler performs a GET with paramsMap. Its response stream is copied 1024 bytes at a
        // time and closed in the finally block.
        HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
        handler.setUrl(url);
        handler.setMethod("GET");
        handler.setParameters(paramsMap);
        handler.sendRequest();
        InputStream in = handler.getResponseAsStream();

        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }

    }

    /**
     * Downloads a QuickBooks Online invoice PDF. The company host and realm come from the
     * product's "QBOnline" params and the credentials from its oauth map. The request path depends
     * on whether that map holds an "Authorization" entry.
     */
    public void getQBInvoiceasPDF(OutputStream outputStream,  String invoiceId) throws Exception {

        logger.log(Level.INFO, "Downloading QuickBooks Online Invoice {0} as pdf", new String[]{invoiceId});

        Product product = IntegrationHandler.getInstance().loadProduct("QuickBooksOnline");

        Map qbMap = (Map) product.getParams().get("QBOnline");
        String base_url = qbMap.get("base_url").toString();
        String realm_id = qbMap.get("realm_id").toString();

        String url = "https://" + base_url + "/v3/company/" + realm_id + "/invoice/" + invoiceId + "/pdf";
        Map oauthMap = (Map) product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());

        String access_token = oauthMap.get(IntegrationConstants.OAUTHConstants.access_token.toString()).toString();
        String expires_at = oauthMap.get("expires_at").toString();

        String consumer_key = oauthMap.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
        String consumer_secret = oauthMap.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
        InputStream in = null;
        GetMethod g = null;

        // When an "Authorization" entry is present, the request is signed with consumer key and
        // secret plus token and token secret through signpost. Otherwise a bearer header is used
        // through commons-httpclient.
        Object auth = oauthMap.get("Authorization");
        if (auth != null) {

            String access_secret = oauthMap.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()).toString();
            HttpURLConnection urlConnection = null;

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "application/pdf");

            oauth.signpost.OAuthConsumer oauthconsumer = new oauth.signpost.basic.DefaultOAuthConsumer(consumer_key, consumer_secret);

            oauthconsumer.setTokenWithSecret(access_token, access_secret);
            oauthconsumer.sign(urlConnection);

            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            logger.log(Level.INFO, "Status code {0}", new Object[]{new Integer(status)});
            in = urlConnection.getInputStream();

        } else {
            // refreshToken returns null when the token is still valid or the refresh failed. In
            // both cases the header stored under params "headers" is used instead.
            String refresh_token = oauthMap.get("refresh_token").toString();
            String refreshedAuth = refreshToken(expires_at, consumer_key, consumer_secret, refresh_token);
            auth = refreshedAuth == null ? ((Map) product.getParams().get("headers")).get("Authorization") : refreshedAuth;

            g = new GetMethod(url);
            g.setRequestHeader("Authorization", auth.toString());
            g.setRequestHeader("Accept", "application/pdf");

            HttpClient client = new HttpClient();
            int status = client.executeMethod(g);
            logger.log(Level.INFO, "Status code {0}", new Object[]{new Integer(status)});
            in = g.getResponseBodyAsStream();
        }

        // Both branches end with an InputStream in `in`. It is copied to outputStream, and the
        // commons-httpclient connection is released only when the GetMethod branch ran.
        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (g != null) {
                g.releaseConnection();
            }
        }

    }


    /**
     * Overwrites integration.json with content (append is false), so callers must pass the
     * complete document obtained from getIntegJSON.
     */
    private static void updateProduct(String product, String content) throws IOException {
        FileWriter outFile = new FileWriter(getIntegrationFileName(product), false);
        outFile.write(content.toString());
        outFile.flush();
        outFile.close();
    }

    /**
     * Parses the product's integration.json into a JSONObject. Callers edit it and hand it back to
     * updateProduct.
     */
    public static JSONObject getIntegJSON(String product) throws IOException, JSONException {
        String fileName = getIntegrationFileName(product);
        String integString = readFileAsString(fileName);
        return new JSONObject(integString);
    }

    /**
     * Refreshes the OAuth2 access token at the token endpoint when it is due and stores the new
     * token, expiry times and any rotated refresh token in QuickBooksOnline's params. It returns
     * "Bearer <token>" after a refresh, and null when no refresh was needed or any step failed.
     */
    public static String refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) {
        String authorization = "Bearer ";
        try {
            // Skips the refresh while expiry is more than 60,000 ms away. For example, with now =
            // 1,000,000 and expires_at = 1,070,000, since 1,070,000 > 1,060,000 it returns null.
            if (Long.valueOf(expires_at) > (System.currentTimeMillis() + 1 * 60 * 1000)) {
                return null;
            }
            logger.info("Refreshing authtoken");
            String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";

            // HTTP Basic credentials: client_id and client_secret joined by a colon and
            // Base64-encoded.
            String auth = "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes()).replaceAll("\\s+", "");
            PostMethod post = new PostMethod(url);
            post.setParameter("grant_type", "refresh_token");
            post.setParameter("refresh_token", refresh_token);
            post.setRequestHeader("Authorization", auth);

            HttpClient httpclient = new HttpClient();
            httpclient.executeMethod(post);

            String res = post.getResponseBodyAsString();
            JSONObject keys = new JSONObject(res);
            String access_token = keys.getString("access_token");
            String refresh_token_new = keys.getString("refresh_token");
            String x_refresh_token_expires_in = keys.getString("x_refresh_token_expires_in");
            String expires_in = keys.getString("expires_in");

            HashMap<String, String> params = new HashMap<String, String>();
            authorization += access_token;
            params.put("Authorization", authorization);
            // The refresh token is saved only when the server issued a different one, which leaves
            // the stored entry untouched otherwise.
            if (!refresh_token.equals(refresh_token_new)) {
                params.put("refresh_token", refresh_token_new);
            }
            // Expiry values arrive as seconds and are stored as absolute epoch milliseconds. For
            // example, expires_in "3600" is stored as now + 3,600,000, the form the check above
            // compares against.
            params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis() + (Long.valueOf(x_refresh_token_expires_in) * 1000)));
            params.put("expires_at", String.valueOf(System.currentTimeMillis() + (Long.valueOf(expires_in) * 1000)));
            updateProductParams("QuickBooksOnline", params);

        } catch (Exception e) {
            // Any parse, network or save error is logged and reported as null, so callers fall
            // back to the stored Authorization header.
            logger.info("Ignoring refresh exception");
            e.printStackTrace();
            return null;
        }
        return authorization;
    }

        /**
         * Downloads a Xero invoice as PDF over a signpost-signed HttpURLConnection and streams it
         * into outputStream. A missing body raises IOException with the status code.
         */
        public void getXeroInvoiceasPDF(OutputStream outputStream,  String invoiceId) throws Exception {

        logger.log(Level.INFO, "Downloading Xero Invoice {0} as pdf", new String[]{invoiceId});

        Product product = IntegrationHandler.getInstance().loadProduct("Xero");

        String url = "https://api.xero.com/api.xro/2.0/Invoices/" + invoiceId;
        // The oauth map supplies token, consumer and signer settings to getOAuthConsumer. It is
        // cast to HashMap, so the product params must hold that type.
        HashMap productOAuthParams = (HashMap) product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());
        InputStream in = null;
        String accept = "application/pdf";
        HttpURLConnection urlConnection = getHttpURLConnection("GET", url, accept);
        oauth.signpost.OAuthConsumer oauthconsumer = getOAuthConsumer("Xero", productOAuthParams);
        oauthconsumer.sign(urlConnection);
        urlConnection.connect();
        int status = urlConnection.getResponseCode();
        logger.log(Level.INFO, "Status code {0}", new Object[]{new Integer(status)});
        in = getResponseBodyAsStream(urlConnection);
        // getResponseBodyAsStream returns the error stream on non-2xx codes, which can be null.
        // Null is turned into an IOException here, while a non-null error body is copied as if it
        // were the PDF.
        if (in == null) {
            throw new IOException("Empty response, status " + status);
        }

        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Opens a connection with the given method and Accept header, caching off and input and output
     * on. It is not yet connected, so callers can still sign it before connect.
     */
    protected static HttpURLConnection getHttpURLConnection(String method, String url, String accept) throws MalformedURLException, IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Accept", accept);
        return urlConnection;
    }

    /**
     * Builds a signpost consumer from the oauth map's consumer key and secret and access token and
     * secret. Only signer "SHA1withRSA" switches to RSA-SHA1 with a key from the keystore; any
     * other value keeps the library's default signer.
     */
    private static OAuthConsumer getOAuthConsumer(String product, HashMap productOAuthParams) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        String access_token = productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token.toString()).toString();
        String consumer_key = productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
        String consumer_secret = productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
        String access_secret = productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()).toString();
        String signer = productOAuthParams.get(IntegrationConstants.OAUTHConstants.signer.toString()).toString();

        OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(consumer_key, consumer_secret);
        oauthconsumer.setTokenWithSecret(access_token, access_secret);
        // The keystore is always read from the "Xero" product folder, whatever product is passed
        // in.
        if("SHA1withRSA".equals(signer)){
            oauthconsumer.setMessageSigner(new RsaSha1MessageSigner(getPrivateKey("Xero", productOAuthParams)));
        }
        return oauthconsumer;
    }

    /**
     * Loads the keystore of the configured type from <pluginDir>/<product>/public_privatekey.pfx
     * and returns the key under the configured alias. The one configured password unlocks both the
     * store and the key.
     */
    private static PrivateKey getPrivateKey(String product, HashMap productOAuthParams) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore oauthKeyStore = null;
        oauthKeyStore = KeyStore.getInstance(productOAuthParams.get(IntegrationConstants.OAUTHConstants.keystoretype.toString()).toString());
        InputStream oauthPKCS12Stream = null;
        // The stream is opened before the try, so it is closed in the finally block only once
        // opening succeeded.
        oauthPKCS12Stream = new FileInputStream(new StringBuilder().append(IntegrationHandler.getInstance().getPluginDir()).append(File.separator).append(product).append(File.separator).append("public_privatekey.pfx").toString());
        try {
            oauthKeyStore.load(oauthPKCS12Stream, productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
        } finally {
            oauthPKCS12Stream.close();
        }
        Enumeration<String> e = oauthKeyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
        }
        // getKey returns null when the alias is not in the store, and the cast then passes null on
        // to the signer.
        return (PrivateKey) oauthKeyStore.getKey(productOAuthParams.get(IntegrationConstants.OAUTHConstants.alias.toString()).toString(), productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
    }

    /**
     * Connects if needed and picks the body stream by status. connect on an already connected
     * HttpURLConnection has no effect, so callers that connected first are fine.
     */
    private static InputStream getResponseBodyAsStream(HttpURLConnection urlConnection) throws Exception {
        InputStream responseStream = null;
        StringBuilder response = null;

        response = new StringBuilder();
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        /*
         * From Java docs: This method will not cause a connection to be
         * initiated. If the connection was not connected, or if the server
         * did not have an error while connecting or if the server had an
         * error but no error data was sent, this method will return null.
         * This is the default.
         */
        if (statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
            // Any 2xx code reads the normal body. Other codes read getErrorStream, which may be
            // null as quoted above.
            responseStream = urlConnection.getInputStream();
        } else {
            responseStream = urlConnection.getErrorStream();
        }
        return responseStream;
    }

    /**
     * Reads the status-appropriate body into a String through readStream.
     */
    protected static String getResponseBodyAsString(HttpURLConnection urlConnection) throws Exception {
        InputStream in = getResponseBodyAsStream(urlConnection);
        return readStream(in);
    }

    /**
     * Reads the whole stream line by line. readLine strips line terminators, so multi-line bodies
     * come back joined with no newlines, which is harmless for JSON.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder resp = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String tmp = null;
        while ((tmp = br.readLine()) != null) {
            resp.append(tmp);
        }
        String response = resp.toString();
        return response;
    }

    /**
     * Returns the organisation's Name field, or null when the lookup fails.
     */
    public static String getXeroOrgName() {
        String orgName = null;
        logger.info("Retreiving Xero orgname");

        orgName = getXeroOrgDetail("Name");

        return orgName;
    }

    /**
     * Maps the organisation's DefaultSalesTax label to a short code. Any other value, including
     * null from a failed lookup, becomes an empty string.
     */
    public static String getXeroSalesTax() {

        String defaultSalesTax = null;
        logger.info("Retreiving Xero defaultSalesTax");

        defaultSalesTax = getXeroOrgDetail("DefaultSalesTax");

        // For example, "Tax Inclusive" becomes "Inclusive", "Tax Exclusive" becomes "Exclusive",
        // and "No Tax" becomes "NoTax".
        if("Tax Inclusive".equals(defaultSalesTax)){
            defaultSalesTax="Inclusive";
        }else if("Tax Exclusive".equals(defaultSalesTax)){
            defaultSalesTax="Exclusive";
        }else if("No Tax".equals(defaultSalesTax)){
            defaultSalesTax="NoTax";
        }else{
            defaultSalesTax="";
        }

        return defaultSalesTax;
    }

    /**
     * Calls the Organisations endpoint with a signed JSON request and returns one string field of
     * the first organisation. Every failure, including a missing key, is printed and yields null.
     */
    public static String getXeroOrgDetail(String key) {

        String value = null;
        try {
            String url = "https://api.xero.com/api.xro/2.0/Organisations";
            HttpURLConnection urlConnection = getHttpURLConnection("GET", url, "application/json");

            Product product = IntegrationHandler.getInstance().loadProduct("Xero");

            HashMap productOAuthParams = (HashMap) product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());
            oauth.signpost.OAuthConsumer oauthconsumer = getOAuthConsumer("Xero", productOAuthParams);
            oauthconsumer.sign(urlConnection);
            urlConnection.connect();
            String response = getResponseBodyAsString(urlConnection);
            JSONObject respJSON = new JSONObject(response);
            // Only index 0 of the Organisations array is read. An empty array throws and so ends
            // in the null result.
            JSONArray orgInfo = (JSONArray) respJSON.get("Organisations");
            JSONObject org = (JSONObject) orgInfo.get(0);

            value = org.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Saves one product param through updateProductParams, so secured names are encoded and a name
     * not already in the params array is not added.
     */
    public static void saveParam(String product,String name,String value) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        HashMap<String,String> param=new HashMap<String,String>();
        param.put(name,value);

        IntegrationUtil.getInstance().updateProductParams(product, param);
    }

    /**
     * Stores the organisation name under the Xero product's CompanyName param, which must already
     * exist in the file to take effect.
     */
    public static void saveXeroOrgName(String orgName) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        saveParam("Xero","CompanyName",orgName);
    }

    /**
     * Updates DataSource params for the named module, or for every module when moduleName is null,
     * then rewrites the file. Values are stored as given, without the secure encoding used for
     * product params.
     */
    public static void updateDataSourceParam(String product, String moduleName, HashMap<String, String> updatedParams) throws Exception {
        logger.log(Level.INFO, "inside updateDataSourceParam product {0} module-Name {1} \n param-Details {2}", new String[]{product, moduleName, updatedParams.toString()});
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();
        JSONArray paramsJSONArray = new JSONArray();
        if (productJSON.has("modules")) {
            productparamsJSONArray = productJSON.getJSONArray("modules");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {
                JSONObject modules = productparamsJSONArray.getJSONObject(i);
                JSONObject module = modules.getJSONObject("module");
                // With a null name every module matches, so a key present in several modules is
                // updated in each.
                if (moduleName == null || moduleName.equals(module.getString("Name"))) {
                    JSONObject dataSource = module.getJSONObject("DataSource");
                    if (dataSource.has("params")) {
                        paramsJSONArray = dataSource.getJSONArray("params");
                        for (int j = 0; j < paramsJSONArray.length(); j++) {
                            JSONObject paramtemp = paramsJSONArray.getJSONObject(j);
                            String key = paramtemp.getString("Name");
                            // Only existing params entries are changed. Unmatched keys in
                            // updatedParams are dropped.
                            if (updatedParams.containsKey(key)) {
                                paramtemp.put("Value", updatedParams.get(key));
                            }
                        }
                    }
                }
            }
        }
        updateProduct(product, integJSON.toString());

    }

    /**
     * Returns the raw Value of paramName from the matching module's DataSource params, or null
     * when nothing matches. No decoding is applied.
     */
    public static String getDataSourceParam(String product, String moduleName, String paramName) throws Exception {
        logger.log(Level.INFO, "inside getDataSourceParam product {0} module-Name {1} param-Name {2}", new String[]{product, moduleName, paramName});
        String paramValue = null;
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();
        JSONArray paramsJSONArray = new JSONArray();
        if (productJSON.has("modules")) {
            productparamsJSONArray = productJSON.getJSONArray("modules");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {
                JSONObject modules = productparamsJSONArray.getJSONObject(i);
                JSONObject module = modules.getJSONObject("module");
                if (moduleName == null || moduleName.equals(module.getString("Name"))) {
                    JSONObject dataSource = module.getJSONObject("DataSource");
                    if (dataSource.has("params")) {
                        paramsJSONArray = dataSource.getJSONArray("params");
                        for (int j = 0; j < paramsJSONArray.length(); j++) {
                            JSONObject paramtemp = paramsJSONArray.getJSONObject(j);
                            String key = paramtemp.getString("Name");
                            // The first match in file order wins. With a null moduleName that can
                            // be a param from any module.
                            if (key.equals(paramName)) {
                                return paramtemp.getString("Value");
                            }
                        }
                    }
                }
            }
        }
        return paramValue;
    }

    /**
     * Encodes value only when name is a secured constant, otherwise returns it unchanged. Reads
     * must use decodeIfNeeded with the same name.
     */
    public static String secure(String name,String value) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        if(IntegrationConstants.SCONSTANTS.contains(name)){
            value=encode(value);
        }

        return value;
    }
    /**
     * Inverse of secure: decodes only values whose name is a secured constant.
     */
    public static String decodeIfNeeded(String name,String value) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        if(IntegrationConstants.SCONSTANTS.contains(name)){
            value=decode(value);
        }

        return value;
    }

    /**
     * Encrypts with Blowfish under a fixed key and renders the ciphertext as a hex string through
     * BigInteger. decode reverses these steps.
     */
    public static String encode(String secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] kbytes = "jaas is the way".getBytes();
        SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");

        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] encoding = cipher.doFinal(secret.getBytes());
        // BigInteger reads the bytes as a signed two's-complement number, so ciphertext whose
        // first byte is 0x80 or above gives a negative value whose hex starts with "-".
        BigInteger n = new BigInteger(encoding);
        return n.toString(16);
    }

    /**
     * Parses the hex back to bytes and decrypts with the same key as encode. A malformed value
     * throws NumberFormatException or BadPaddingException.
     */
    public static String decode(String secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        logger.log(Level.INFO, "Decoding secured value");
        // Empty or null values are returned unchanged, so params never set can be read without a
        // decryption error.
        if (secret == null || secret.equals("")) {
            return secret;
        }
        byte[] kbytes = "jaas is the way".getBytes();
        SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");
        // Radix 16 accepts the leading "-" that encode produces for negative values, so the sign
        // survives the round trip.
        BigInteger n = new BigInteger(secret, 16);
        byte[] encoding = n.toByteArray();
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decode = cipher.doFinal(encoding);
        return new String(decode);
    }

}
