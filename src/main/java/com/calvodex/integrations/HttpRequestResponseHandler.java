/*
 * Builds and sends one HTTP request to an external integration, using settings read from an
 * IntegrationContext, and returns the response body as a string. initialize loads the URL, method,
 * parameters and headers from the context. sendRequest then picks a plain path built on Commons
 * HttpClient, or an OAuth path built on HttpURLConnection and a Signpost consumer, based on the
 * product's auth type. Placeholders in parameter and header values are swapped for the current
 * batch and last-sync values by getParsedValue. Each call also updates statusCode and
 * responseStream, which callers read once it returns.
 */
package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.RsaSha1MessageSigner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * One instance holds the settings for a single endpoint; the batch fields can be changed between
 * sendRequest calls to page through results.
 */
public class HttpRequestResponseHandler {

	/**
	 * Set by initialize from the "URL" entry of the context's "default" map.
	 */
	private String 					url = null;
	private IntegrationConstants.HttpRequestMethods 		method = null;
	private Map<String,String> 		parameters = null;
	private Map<String,String> 		headers = null;
	private Map<String, Object> 	body = null;
	private Map<String,Object> 		parserMap = null;
	protected IntegrationContext 	context = null;
	protected static final String QUESTION = "?";
	private static Logger logger = Logger.getLogger(HttpRequestResponseHandler.class.getName());

	/**
	 * Only initialize sets this, from the "hasBatch" entry of the "default" map; if that entry is
	 * absent it stays false.
	 */
	private	boolean				hasBatch			=	false;
	/**
	 * A negative value means the bound is unset, and getParsedValue then returns null for values
	 * that use it.
	 */
	private Long				batchStart			=	-1L;
	private Long				batchEnd			= 	-1L;
	private Long				batchSize			= 	-1L;
	private Long				batchNumber			=	0L;
	/**
	 * Milliseconds; -1 means no earlier sync, which getParsedValue turns into Long.MIN_VALUE when
	 * no date format is configured.
	 */
	private Long lastSyncTime = -1L;

	/**
	 * Stays -1 until a response arrives, so -1 after a call means no status was received.
	 */
	protected int statusCode = -1;

	public HttpRequestResponseHandler(IntegrationContext context)
	{
		this.context=context; 
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getMethod() 
	{
		return method.toString();
	}

	/**
	 * The name is upper-cased before the enum lookup, so "post" and "POST" both work; a name with
	 * no matching constant makes valueOf throw IllegalArgumentException.
	 */
	public void setMethod(String method) 
	{
		this.method = IntegrationConstants.HttpRequestMethods.valueOf(method.toUpperCase());
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Placeholders are replaced in the caller's map itself, which is then kept. A value whose
	 * placeholder has no usable batch value comes back null and is not written, so that header
	 * keeps its raw placeholder text.
	 */
	public void setHeaders(Map<String, String> headers) throws Exception
	{
		Iterator<String> itr = headers.keySet().iterator();

		while(itr.hasNext())
		{
			String key = itr.next();
			String value = headers.get(key).toString();
			value = getParsedValue(value);
			if(value!=null)
			{
				headers.put(key, value);
			}
		}
		this.headers = headers;
	}

	public Map<String, Object> getBody() {
		return body;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	public boolean hasBatch() {
		return hasBatch;
	}

	public Long getBatchStart() {
		return batchStart;
	}

	public void setBatchStart(Long batchStart) {
		this.batchStart = batchStart;
	}

	public Long getBatchEnd() {
		return batchEnd;
	}

	public void setBatchEnd(Long batchEnd) {
		this.batchEnd = batchEnd;
	}

	public Long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Long batchSize) {
		this.batchSize = batchSize;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Parameters are stored before headers, and setHeaders already resolves placeholders, so any
	 * batch values that headers use must be set before this call. A missing "default" map causes a
	 * NullPointerException, and a missing "method" entry makes setMethod fail.
	 */
	public void initialize() throws Exception
	{
		HashMap myParams = context.getParams("parameters");
		setParameters(myParams);
		HashMap myHeaders = context.getParams("headers");
		setHeaders(myHeaders);
		HashMap defaultMap = context.getParams("default");
		String targetURL = (String)defaultMap.get("URL");
		String method = (String)defaultMap.get("method");
		if(defaultMap.containsKey("hasBatch")){
			this.hasBatch = Boolean.parseBoolean(defaultMap.get("hasBatch").toString());
		}
		this.parserMap = new HashMap<String, Object>();
		setUrl(targetURL);	
		setMethod(method);	
	}

	/**
	 * Parameters whose resolved value is null are left out. For example {a: "x y"} with encode
	 * true yields "a=x+y", and a second entry is joined with "&".
	 */
	protected String getQueryStringForGet(Map<String,String> parameters,boolean encode) throws Exception
	{
		Iterator<String> itr = parameters.keySet().iterator();
		StringBuilder query = new StringBuilder();
		// Clears the stream from the previous request, so a failed call does not leave an old
		// stream readable.
		responseStream = null;
		while(itr.hasNext())
		{
			String paramKey = itr.next();
			String value = parameters.get(paramKey).toString();
			value = getParsedValue(value);
			if(value!=null)
			{
				if(query.length()>0)
				{
					query.append("&");
				}
				if(encode)
				{
					paramKey = URLEncoder.encode(paramKey, "UTF-8");
					value = URLEncoder.encode(value, "UTF-8");
				}
				query.append(paramKey).append("=").append(value);
			}
		}
		return query.toString();
	}

	//For URLEncoding the parameters at the main level	
	protected String getRequestEntityForPut() throws Exception{
		// Values are used without placeholder resolution, and each pair ends with "&", so {a:1}
		// becomes "a=1&" before URIUtil escapes the characters that a query string does not allow.
		String fdata = null;
		fdata = "";
		Iterator<String> itr = parameters.keySet().iterator();
		while(itr.hasNext())
		{
			String paramKey = itr.next();
			fdata = fdata+paramKey + "="+parameters.get(paramKey)+"&";
		}
		return URIUtil.encodeQuery(fdata);
	}

	/**
	 * Builds "k=v&" pairs without encoding or placeholder resolution; the caller adds the "?" in
	 * front.
	 */
	protected String getQueryStringForDelete(){
		String url = "";
		Iterator<String> itr = parameters.keySet().iterator();
		while(itr.hasNext()){
			String paramKey = itr.next();
			url = url+ paramKey + "="+parameters.get(paramKey) + "&";
		}
		return url;
	}

	public String sendRequest() throws Exception
	{
		// Reset first, so that a request that throws before a response arrives leaves -1.
		statusCode=-1;
		String response = null;
		// A handler made without a context (MetaSync's calls to the registry) sends a plain request.
		if(this.context == null)
		{
			return handleDefaultRequests();
		}
		// Each branch here gives a different way to authenticate the same request.
		switch(this.context.getProduct().getAuthType())
		{
		case DEFAULT :
			response = handleDefaultRequests();
			break;
		case OAUTH1 :
			response = handleOAuthRequest();
			break;
		case OAUTH2 : 
			// For OAUTH2 the stored token is checked, and renewed if needed, before the signed
			// request is sent.
			refreshToken();
			response = handleOAuthRequest();
			break;
		}
		return response;
	}

	/**
	 * Builds a GetMethod, PutMethod, DeleteMethod or PostMethod from the method name, adds the
	 * headers and runs it on a new HttpClient.
	 */
	protected String handleDefaultRequests() throws Exception
	{
		Object o = null;
		String url = this.getUrl(); 
		String method = this.getMethod();

		if(method.equalsIgnoreCase("get")) 
		{
			o = new GetMethod(url);
			if(parameters != null && !parameters.isEmpty())
			{
				((GetMethod)o).setQueryString(getQueryStringForGet(parameters,true));
			}
		}
		else if(method.equalsIgnoreCase("put"))
		{
			o = new PutMethod(url);
			if(parameters != null && !parameters.isEmpty())
			{
				((PutMethod)o).setRequestEntity(new StringRequestEntity(getRequestEntityForPut()));
			}
		}
		else if(method.equalsIgnoreCase("delete"))
		{
			if(parameters != null && !parameters.isEmpty()) 
			{
				url = url + QUESTION + getQueryStringForDelete();
			}
			o = new DeleteMethod(url);
		}
		else if(method.equalsIgnoreCase("post"))
		{
			o = new PostMethod(url);
			PostMethod post = (PostMethod)o;
			if(parameters != null && !parameters.isEmpty())
			{
				Iterator itr = parameters.keySet().iterator();
				while(itr.hasNext())
				{
					Object paramKey = itr.next();
					Object paramValue = parameters.get(paramKey);
					// A null parameter value is sent as an empty string rather than skipped.
					post.setParameter(paramKey.toString(), paramValue == null?"":paramValue.toString());
				}
			}
		}

		// o stays null when the method is none of the four handled names, and then nothing is sent
		// and null is returned.
		if(o != null)
		{
			if(headers != null && !headers.isEmpty())
			{
				Iterator itr = headers.keySet().iterator();
				while(itr.hasNext())
				{
					String headerKey = (String)itr.next();
					((HttpMethod)o).setRequestHeader(headerKey, headers.get(headerKey).toString());
				}
			}
			HttpClient httpclient = new HttpClient();
			// The query is counted before it is sent, so a request that then fails still adds to
			// the count.
			logQueryCount();
			logBeforeRequesting(((HttpMethod)o).getURI().toString());
			try
			{
				// The body is read as a string before the connection is released in the finally
				// block.
				statusCode=httpclient.executeMethod((HttpMethod)o);
				String response = ((HttpMethod)o).getResponseBodyAsString();
				responseStream = ((HttpMethod)o).getResponseBodyAsStream();
				logAfterRequesting(statusCode, response);
				return response;
			}
			finally
			{
				((HttpMethod)o).releaseConnection();
			}
		}
		return null;
	}

	private String handleOAuthRequest() throws Exception
	{
		// Only GET puts the parameters into the URL; the other methods send no parameters on this
		// path.
		String fullURL = url;
		if(method.equals(IntegrationConstants.HttpRequestMethods.GET))
		{
			String query = getQueryStringForGet(getParameters(),true);
			fullURL = query.equals("") ? url : url + "?" + query;
		}
		HttpURLConnection urlConnection = getHttpURLConnection(fullURL);
		// Output has to be enabled before the connection is signed and the body written, because
		// the body is sent through getOutputStream.
		if(method.equals(IntegrationConstants.HttpRequestMethods.POST) || method.equals(IntegrationConstants.HttpRequestMethods.PUT))
		{
			urlConnection.setDoOutput(true);
		}
		// Signing runs before the configured headers are added, so those headers are not part of
		// the signature.
		getOAuthConsumer().sign(urlConnection);
		setRequestHeaders(urlConnection,getHeaders());
		if(method.equals(IntegrationConstants.HttpRequestMethods.POST) || method.equals(IntegrationConstants.HttpRequestMethods.PUT))
		{
			handleRequestBody(urlConnection);
		}
		logQueryCount();
		return getResponseBodyAsString(urlConnection);
	}

	/**
	 * The bytes come from getRequestBody, which subclasses override to supply a payload for POST
	 * and PUT.
	 */
	private void handleRequestBody(HttpURLConnection urlConnection) throws Exception 
	{
		OutputStream out = urlConnection.getOutputStream();
		out.write(getRequestBody());
		out.flush();
	}

	private void setRequestHeaders(HttpURLConnection urlConnection,Map<String,String> headers) throws Exception
	{
		for (Map.Entry<String,String> header : headers.entrySet()) 
		{
			urlConnection.setRequestProperty(header.getKey(),getParsedValue(header.getValue()));
		}
	}

	/**
	 * Consumer key, secret, access token and token secret are read from the product's "oauth"
	 * parameters. When the signer is "SHA1withRSA", the default signer is replaced with RSA-SHA1
	 * using a key loaded from disk.
	 */
	private OAuthConsumer getOAuthConsumer() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		HashMap productOAuthParams = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product");
		OAuthConsumer oauthconsumer = new DefaultOAuthConsumer((String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()),(String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()));
		oauthconsumer.setTokenWithSecret((String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token.toString()),(String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()));
		if(productOAuthParams.containsKey(IntegrationConstants.OAUTHConstants.signer.toString()) && (productOAuthParams.get(IntegrationConstants.OAUTHConstants.signer.toString()).toString().equals("SHA1withRSA")))
		{
			oauthconsumer.setMessageSigner(new RsaSha1MessageSigner(getPrivateKey(productOAuthParams)));
		}
		return oauthconsumer;
	}

	/**
	 * Loads a keystore of the configured type from public_privatekey.pfx under the plugin
	 * directory's product folder. The same configured password opens both the store and the key
	 * named by the alias parameter.
	 */
	private PrivateKey getPrivateKey(HashMap productOAuthParams) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException
	{
		KeyStore oauthKeyStore = null;
		oauthKeyStore = KeyStore.getInstance(productOAuthParams.get(IntegrationConstants.OAUTHConstants.keystoretype.toString()).toString());
		InputStream oauthPKCS12Stream = null;
		StringBuilder builder = new StringBuilder();
		IntegrationHandler.getInstance();
		oauthPKCS12Stream = new FileInputStream(builder.append(IntegrationHandler.getPluginDir()).append(File.separator).append(this.context.getProductName()).append(File.separator).append("public_privatekey.pfx").toString());
		try
		{
			oauthKeyStore.load(oauthPKCS12Stream, productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
		}
		finally
		{
			// Closed in finally so that a bad password or a corrupt file does not leave the file
			// open.
			oauthPKCS12Stream.close();
		}
		Enumeration<String> e = oauthKeyStore.aliases();
		while (e.hasMoreElements())
		{
			String alias = e.nextElement();
		}
		return (PrivateKey)oauthKeyStore.getKey(productOAuthParams.get(IntegrationConstants.OAUTHConstants.alias.toString()).toString(), productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
	}

	/**
	 * Connects, records the status, and reads the body line by line. Line breaks are dropped, so a
	 * two-line body "a" and "b" becomes "ab".
	 */
	private String getResponseBodyAsString(HttpURLConnection urlConnection) throws Exception
	{
		StringBuilder resp = new StringBuilder();
		logBeforeRequesting(urlConnection.getURL().toString());
		urlConnection.connect();
		statusCode = urlConnection.getResponseCode();
		// A 2xx status reads the normal stream; any other reads the error stream, which may be
		// null, and then the result is an empty string.
		if (statusCode >= 200 && statusCode <= 299)
		{
			responseStream = urlConnection.getInputStream();
		}
		else
		{
			responseStream = urlConnection.getErrorStream();
		}
		if (responseStream != null)
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
			String tmp = null;
			while ((tmp = br.readLine()) != null)
			{
				resp.append(tmp);
			}
		}
		String response = resp.toString();
		logAfterRequesting(statusCode, response);
		return response;
	}

	private HttpURLConnection getHttpURLConnection(String urlString) throws Exception
	{
		HttpURLConnection urlConnection = null;
		URL url = new URL(urlString);
		urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestMethod(getMethod());
		// Only connecting is limited to 5000 ms; no read timeout is set here.
		urlConnection.setConnectTimeout(5000);
		return urlConnection;
	}

	/**
	 * Base version has no body; subclasses that send POST or PUT data override this.
	 */
	protected byte[] getRequestBody()  throws Exception
	{
		logger.info("empty requestbody called");
		return null;
	}

	/**
	 * Reads the expiry, refresh token and client credentials from the product's "oauth" parameters
	 * and passes them to the public overload.
	 */
	private void refreshToken() throws IOException, JSONException{ 
		String expires_at = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get("expires_at").toString();
		String refresh_token = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get("refresh_token").toString();
		String client_id = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
		String client_secret = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
		refreshToken(expires_at, client_id, client_secret, refresh_token);

	}
	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) {
		try {
			// expires_at is in epoch milliseconds; a token that is still valid for more than 60 s
			// is kept, so no network call is made.
			if(Long.valueOf(expires_at)>System.currentTimeMillis()+60000) //token not expired
				return;
			logger.info("Refreshing authtoken");
			String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
			// HTTP Basic credentials, which are Base64 of "client_id:client_secret", with
			// whitespace removed.
			String auth = "Basic "+ Base64.getEncoder().encodeToString((client_id+":"+client_secret).getBytes()).replaceAll("\\s+","");
			PostMethod post = new PostMethod(url); 
			post.setParameter("grant_type", "refresh_token"); 
			post.setParameter("refresh_token", refresh_token); 
			post.setRequestHeader("Authorization", auth); 
			HttpClient httpclient = new HttpClient(); 
			httpclient.executeMethod(post);
			String res =  post.getResponseBodyAsString();
			JSONObject keys = new JSONObject(res);
			String access_token = keys.getString("access_token"); 
			String refresh_token_new = keys.getString("refresh_token"); 
			String x_refresh_token_expires_in = keys.getString("x_refresh_token_expires_in"); 
			String expires_in = keys.getString("expires_in");
			// expires_in is in seconds, so "3600" sets expires_at to now plus 3,600,000 ms.
			expires_at = String.valueOf(System.currentTimeMillis()+Long.valueOf(expires_in)*1000);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Authorization", "Bearer " + access_token); 
			if(!refresh_token.equals(refresh_token_new)) //store the refresh token only when it changed
				params.put("refresh_token", refresh_token_new); 
			// The refresh token's own lifetime is turned into an absolute time in the same way.
			params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis()+Long.valueOf(x_refresh_token_expires_in)*1000));
			params.put("expires_at", expires_at); 
			// The new values go into the in-memory "oauth" map first, so later getParams calls in
			// this run see them, and are then saved through IntegrationUtil.
			context.getParams("oauth").putAll(params); 
			IntegrationUtil.updateProductParams("QuickBooksOnline", params);
		} catch (Exception e) {
			logger.info("Ignoring refresh exception");
			e.printStackTrace();
		}
	}

	protected void logBeforeRequesting(String uri)
	{
		logger.log(Level.FINE,"URI is:::::::::: "+ uri);
		logger.log(Level.FINE,"Method is : "+method);
		logger.log(Level.FINE,"Headers are :"+headers);
		logger.log(Level.FINE,"Parameters are :"+parameters);
	}

	protected void logAfterRequesting(int status, String response)
	{
		logger.log(Level.INFO,"http status code is : "+status);
		logger.log(Level.INFO,"Response is : "+response);
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Set by the last request and null until then; getQueryStringForGet also clears it.
	 */
	public InputStream responseStream = null;
	public InputStream getResponseAsStream()
	{
		return responseStream;
	}

	
	/**
	 * Enables the API query count and deletes any existing count file, so that counting starts afresh
	 * with a new start time.
	 */
	public static void enableQueryCount(){
		// Deleting the file makes the next logQueryCount write a new QueryCountLogStartTime.
		isQueryCountEnabled = true;
		String apiQCFilePath = IntegrationHandler.getPluginDir()+File.separator; 
		File apiQCFile = new File(apiQCFilePath+"APIQueryCount.properties");
		if(apiQCFile.exists()){
			apiQCFile.delete();
		}
	}
	/**
	 *  This API is to disable the query count.
	 */
	public static void disableQueryCount(){
		isQueryCountEnabled = false;
	}
	
	/**
	 * Static, so turning counting on or off affects every handler in the JVM.
	 */
	private static boolean isQueryCountEnabled = false;
	/**
	 * Keeps one count per product and module in APIQueryCount.properties in the plugin directory.
	 * Each call reads the file, adds one and writes it back, with no locking between threads.
	 */
	protected void logQueryCount() throws Exception
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		if(isQueryCountEnabled){
		try {
			// For a product P and module M the key is "P_M"; a stored 4 becomes 5.
			String key = context.getProductName()+"_"+context.getModuleName();
			String apiQCFilePath = IntegrationHandler.getPluginDir()+File.separator; 
			File apiQCFile = new File(apiQCFilePath+"APIQueryCount.properties");
			Properties apiQCProps = new Properties();
			if(apiQCFile.exists()){
				fis  = new FileInputStream(apiQCFile);
				apiQCProps.load(fis);
			}else{
				// The start time is written only when the file does not exist yet, while the end
				// time is updated on each call.
				apiQCProps.setProperty("QueryCountLogStartTime", System.currentTimeMillis()+"");
			}
			long count = Long.valueOf(apiQCProps.getProperty(key, "0"));
			apiQCProps.setProperty(key, (++count)+"");
			apiQCProps.setProperty("QueryCountLogEndTime", System.currentTimeMillis()+"");
			fos = new FileOutputStream(apiQCFile);
			apiQCProps.store(fos, "APIQueryCount");
		}catch(Exception e){
			// Counting errors are logged and not rethrown, so they never stop the request.
			logger.log(Level.SEVERE,"Not logging query count"+e.getMessage());
		}finally{
			if(fis!=null){
				fis.close();
			}
			if(fos!=null){
				fos.close();
			}
		}
	}
	}

	/**
	 * Only the first placeholder found is replaced, checked in this order: $from, $to, $batchSize,
	 * $lastSyncTime, $batchNumber. A value such as "$from-$to" gets only $from replaced. When the
	 * matching batch value is negative the result is null and callers drop it; a value with no
	 * placeholder is returned unchanged.
	 */
	protected String getParsedValue(String value) throws Exception
	{
		logger.fine("value before replacing#############"+value);
		Long batchStart = getBatchStart();
		logger.info("batcStart::"+batchStart+":::"+"$from");
		String returnValue = null;

		if(value.indexOf("$from") >= 0)
		{
			if(batchStart >= 0L)
			{
				returnValue =  value.replace("$from", batchStart.toString());
			}
		}
		else if(value.indexOf("$to") >= 0)
		{
			Long batchEnd = getBatchEnd();
			logger.info("batchEnd::"+batchEnd+":::"+"$to");
			if(batchEnd >= 0L)
			{
				returnValue= value.replace("$to", batchEnd.toString());
			}
		}
		else if(value.indexOf("$batchSize") >= 0)
		{
			Long batchSize = getBatchSize();
			logger.info("batchSize::"+batchSize+":::"+"$batchSize");
			if(batchSize >= 0L)
			{
				returnValue = value.replace("$batchSize", batchSize.toString());
			}
		}
		else if(value.indexOf("$lastSyncTime") >= 0)
		{
			Long lastSyncTime = getLastSyncTime();
			// With batchStart unused here, a lastSyncTime of 1000 and no date format gives "1000"
			// in place of the placeholder.
			String lastSync = lastSyncTime >= 0L ? lastSyncTime.toString() : Long.valueOf(Long.MIN_VALUE).toString();
			HashMap defaultMap = context.getParams("default");
			// When a "datetimeformat" is configured, the raw lastSyncTime, even a negative one, is
			// formatted as a date in the default time zone, and the Long.MIN_VALUE substitute is
			// not used.
			if(defaultMap.containsKey("datetimeformat") ){
				String dateFormat = (String) defaultMap.get("datetimeformat");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lastSyncTime);
				lastSync = simpleDateFormat.format(calendar.getTime());
				lastSync = modifiedLastSync(lastSync);
				logger.log(Level.FINE, "lastSyncmillis is :"+ lastSyncTime+" , after formatting :"+lastSync);
			}
			returnValue = value.replace("$lastSyncTime", lastSync );
			logger.info("lastSyncTime::"+returnValue+":::"+"$lastSyncTime");
		}
		else if(value.indexOf("$batchNumber") >= 0)
		{
			Long batchNumber = getBatchNumber();
			if(batchNumber >= 0)
			{
				returnValue = value.replace("$batchNumber", batchNumber.toString());
			}
		}
		else
		{
			returnValue = value;
		}
		logger.fine("value after replacing##########"+returnValue);
		return returnValue;
	}

	/**
	 * Hook that lets subclasses change the formatted last-sync string; the base version returns it
	 * unchanged.
	 */
	protected String modifiedLastSync(String lastSync)
	{
		return lastSync;
	}
}
