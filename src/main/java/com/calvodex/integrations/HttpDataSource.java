/*
 * Abstract HTTP DataSource whose settings come from an IntegrationContext. initialize() reads the
 * URL, method, query parameters and headers. sendRequest() builds a GET, PUT, DELETE or POST from
 * them, runs it with Commons HttpClient and keeps the response body in rawData. The class is
 * abstract and does not define process, cleanUp, hasMoreRecords or getBatch, so a subclass must
 * supply them. The record accessors all read the protected recordHolder, which a subclass can
 * replace through setAllRecords.
 */
package com.calvodex.integrations;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * HttpDataSource class extends the behavior of a DataSource, to support HTTP URL source. The HttpDataSource can be used when there is only one source of data i.e the URL
 * <br>
 * 
 *
 */
public abstract class HttpDataSource implements DataSource {
	
	//URL to send the request to
	private String url = null;
	//GET, PUT, DELETE or POST
	private String method = null;
	//Any parameters to be sent with the URL
	private Map<String,String> parameters = null;
	//Any headers to be sent with the request
	private Map<String, String> headers = null;
	//Any request body
	private Map<String, Object> body = null;
	//response data obtained from the server
	private String rawData="";
	
	/**
	 * Separator placed between the URL and the query string for DELETE requests.
	 */
	private static final String QUESTION = "?";
	private static Logger logger = Logger.getLogger(HttpDataSource.class.getName());
	/**
	 * Also recreated in initialize(), so each run starts with an empty holder.
	 */
	protected RecordHolder recordHolder = new RecordHolder();
	protected IntegrationContext context = null;
	/**
	 * initialize() must run before sendRequest(), because the method and URL are only read there
	 * and a null method fails at equalsIgnoreCase.
	 */
	public HttpDataSource(IntegrationContext context){
		this.context = context;
	}
	
	/*******************************
	 * Must implement all Abstract methods
	 * 
	 * *****************************/


	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public Map getParameters() {
		return parameters;
	}
	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}
	public Map getHeaders() {
		return headers;
	}
	public void setHeaders(Map headers) {
		this.headers = headers;
	}
	public Map<String, Object> getBody() {
		return body;
	}
	public void setBody(Map<String, Object> body) {
		this.body = body;
	}
	
	@Override
	public void initialize() throws Exception{
		recordHolder = new RecordHolder();
		// Settings come from three context sections: "parameters", "headers" and "default", the
		// last supplying the "URL" and "method" keys.
		HashMap myParams = context.getParams("parameters");
		this.setParameters(myParams);
		HashMap myHeaders = context.getParams("headers");
		this.setHeaders(myHeaders);
		HashMap defaultMap = context.getParams("default");
		String targetURL = (String)defaultMap.get("URL");
		String method = (String)defaultMap.get("method");
		this.setUrl(targetURL);
		this.setMethod(method);
	}

	@Override
	public String sendRequest() throws Exception {
		HttpMethod httpMethod=null;
		// The method is matched case-insensitively. An unmatched name leaves httpMethod null, so
		// no request is sent and the previous rawData (initially "") is returned.
		if(method.equalsIgnoreCase("get")){
			httpMethod = new GetMethod(url);
			if ((parameters != null) && (!parameters.isEmpty())) {
				GetMethod get = (GetMethod) httpMethod;
				Iterator itr =  parameters.keySet().iterator(); 
				String query = "";
				while(itr.hasNext()){
					String paramKey = itr.next().toString();
					// Builds "k1=v1&k2=v2&" with a trailing ampersand from encoded keys and
					// values, and sets it as the GET query string.
					query = query + (URIUtil.encodeWithinQuery(paramKey) + "=" + URIUtil.encodeWithinQuery(String.valueOf(parameters.get(paramKey))) + "&");
				}
				get.setQueryString(query);
			}
		}else if(method.equalsIgnoreCase("put"))
		{
			// The PUT body is "k1=v1&k2=v2&" with keys and values not encoded. With no parameters
			// the body is the empty string.
			httpMethod = new PutMethod(url);
			String fdata="";
			if ((parameters != null) && (!parameters.isEmpty())) {
				fdata="";
				Iterator itr =  parameters.keySet().iterator(); 
				while(itr.hasNext()) {
					String paramKey = (String) itr.next();
					fdata=fdata + paramKey + "=" + parameters.get(paramKey) + "&";
				}
			}
			((PutMethod) httpMethod).setRequestEntity(new StringRequestEntity(fdata));
		}
		else if(method.equalsIgnoreCase("delete")){
			String deleteUrl = url;
			if ((parameters != null) && (!parameters.isEmpty())) {
				// For example, base URL "base" with {id=5} becomes "base?id=5&".
				deleteUrl = deleteUrl + QUESTION;
				Iterator itr =  parameters.keySet().iterator(); 
				while(itr.hasNext()){
					String paramKey = itr.next().toString();
					deleteUrl = deleteUrl + (paramKey + "=" + parameters.get(paramKey) + "&");
				}				
			}
			httpMethod = new DeleteMethod(deleteUrl);
		}
		else if(method.equalsIgnoreCase("post")){
			
			// POST parameters are sent as form parameters, with each value converted with
			// toString().
			httpMethod = new PostMethod(url);
			PostMethod post = (PostMethod) httpMethod;
			if ((parameters != null) && (!parameters.isEmpty())) {
				Iterator itr =  parameters.keySet().iterator(); 
				while(itr.hasNext()){
					Object paramKey = itr.next();
					Object paramValue = parameters.get(paramKey);
					post.setParameter(paramKey.toString(), paramValue.toString());
				}
			}
		}
                // Headers from the "headers" section are applied whichever method was chosen.
                if(httpMethod != null){
			if ((headers != null) && (!headers.isEmpty())) {
				Iterator itr =  headers.keySet().iterator(); 
				while(itr.hasNext()){
					String headerKey = (String) itr.next();
					httpMethod.setRequestHeader(headerKey,headers.get(headerKey)); 
				}
			}
			HttpClient httpclient = new HttpClient();
			logger.log(Level.FINE, "URI is::::::::::"+httpMethod.getURI());
			// releaseConnection in finally frees the connection even when executing the request or
			// reading the body throws.
			try {
				httpclient.executeMethod(httpMethod);
				rawData = httpMethod.getResponseBodyAsString();
			} finally {
				httpMethod.releaseConnection();
			}
		}
		return rawData;
	}

	/**
	 * Counts the records in the current holder, which is empty after initialize() until a subclass
	 * fills or replaces it.
	 */
	public int getTotalRecords() throws Exception{
		return recordHolder.getSize();
	}
	
	/**
	 * next(), hasNext() and getRecord() all delegate to whichever holder setAllRecords installed
	 * last.
	 */
	public boolean hasNext(){
		return recordHolder.hasNext();
	}
	
	public Record next(){
		return recordHolder.next();
	}
	
	public Record getRecord(int index) throws Exception{
		return recordHolder.getRecord(index);
	}

	@Override
	public String getRawDataAsString() throws Exception {
		// Returns the body stored by the last sendRequest(), or "" before any request.
		return rawData.toString();		
	}

	public InputStream getRawDataAsStream() throws Exception {
		
		return null;
	}

	public Object getValueForkey(String key) throws Exception{
		
		return null;
	}

	public RecordHolder getAllRecords() throws Exception {
		return recordHolder;
	}

	/**
	 * Lets a subclass install the holder it has built, which the accessors and getTotalRecords
	 * then read.
	 */
	protected void setAllRecords(RecordHolder recordHolder) throws Exception{
		this.recordHolder = recordHolder;
	}
}
