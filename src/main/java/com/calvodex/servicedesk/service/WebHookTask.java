/*
 * Forwards recorded entity operations to configured webhooks as a scheduled task. Each run reads
 * the Operations rows added since the previous run finished and takes each row's MODULE_NAME as a
 * webhook name. For each row it loads the enabled definition with that name and checks its
 * "request" rules against the entity. It then builds a GET, PUT, POST or DELETE request from the
 * definition's URL, body template, parameters and headers, sends it, and records the response in
 * the webhook history. A static map of webhook settings keyed by name is filled on first
 * construction, and unregisterWebHook removes entries from it.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.webhook.WebHookUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Task driven by the task engine; executeTask runs once per scheduled run.
 */
public class WebHookTask implements Task{

    private static final String CLASS_NAME = WebHookTask.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Static one-time flag: the first constructor call loads the shared map and clears it, so
     * later instances reuse the map.
     */
    private static boolean temp = true;
    /**
     * Parameter values containing this marker are treated as templates and resolved against the
     * entity's data.
     */
    private static String tokenizerString = "$";

    /**
     * Shared across instances and keyed by webhook name; it stays null until the first WebHookTask
     * is constructed.
     */
    private static ConcurrentHashMap<String, WebHookParams> webHookParams= null;

    
    public WebHookTask(){

        if (temp) {
            webHookTaskInit();
            temp = false;
        }
    }

    /**
     * Replaces the shared map with a new one and fills it from enabled definitions whose ISFROMCT
     * is false. The try wraps the whole loop, so an exception on one definition stops the load and
     * keeps only the entries added before it.
     */
    private void webHookTaskInit() {
            
            webHookParams =  new ConcurrentHashMap<String, WebHookParams>();
            WebHookParams webHookParam = null;

            SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("WebHookDefinition"));
            sql.addSelectColumn( Column.getColumn("WebHookDefinition", "*"));

            Criteria crit_1 = new Criteria(Column.getColumn("WebHookDefinition", "ISENABLED"), true, QueryConstants.EQUAL);
            crit_1 = crit_1.and(new Criteria(Column.getColumn("WebHookDefinition", "ISFROMCT"), false, QueryConstants.EQUAL));

            sql.setCriteria(crit_1);

            DataObject dObj;
            try {
                dObj = DataAccessUtil.getInstance().get(sql);

                Row webHookDefRow = null;
                Iterator defIterator = dObj.getRows("WebHookDefinition");
                while (defIterator.hasNext()) {
                  webHookDefRow = (Row) defIterator.next();

                    Long webHookID = (Long) webHookDefRow.get("WEBHOOKID");

                    // Passing null as the second argument gets the full JSON of the definition,
                    // whose "details" array loadWebHookToMemory reads.
                    JSONObject webHookJson = WebHookUtil.getInstance().getWebHookJSON(webHookID,null);

                    loadWebHookToMemory(webHookJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            logger.log(Level.INFO, "Inside WebHookTask constructor...");
	}

    @Override
    public void executeTask(TaskContext txc) throws TaskExecutionException {
         logger.log(Level.FINE, "Inside executeTask... ");
         Row taskInputRow = null;
         try {
            taskInputRow = txc.getTaskInputDO().getRow("Task_Input");
         } catch (DataAccessException e) {
             e.printStackTrace();
             // Without a Task_Input row there is no previous finish time to bound the query, so
             // the run fails.
             throw new TaskExecutionException("Unable to get TASK_INPUT details form TaskContext Object..");
         }
         try {
            if (taskInputRow != null) {
                 // The operations recorded since the end of the last run.
                 java.sql.Timestamp lastRunEnd = (java.sql.Timestamp) taskInputRow.get("EXECUTION_FINISH_TIME");
                 // The previous finish time becomes epoch milliseconds; a null finish time passes
                 // null, which selects every operation.
                 DataObject dob =  getOperationData(lastRunEnd == null ? null : lastRunEnd.getTime());
                 Iterator operIter = dob.getRows("Operations");

                 while(operIter.hasNext()) {

                     Row operRow = (Row) operIter.next();

                     String moduleName =  (String) operRow.get("MODULE_NAME");
                     // Yields null when the module name has no entry in the shared map.
                     WebHookParams  webHookParam = webHookParams.get(moduleName);
                     checkAndSendData(operRow, webHookParam) ;
                 }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception encountered while executing webhook task"+e.getMessage());
            e.printStackTrace();
        }
    }
	
	@Override
	public void stopTask() throws TaskExecutionException {
		// Stopping a running instance is not supported; any call throws.
		throw new UnsupportedOperationException("Not supported yet.");
	}


    /**
     * Returns operations newer than the given time, sorted by ascending OPERATIONID. Grouping on
     * the four selected columns with MAX(TIME) merges rows that share all four values into one row
     * carrying their latest time.
     */
    private DataObject getOperationData(Long taskInput_EndTIme) throws Exception {
        SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("Operations"));
        sql.addSelectColumn( Column.getColumn("Operations", "OPERATIONID"));
        sql.addSelectColumn( Column.getColumn("Operations", "MODULE_NAME"));
        sql.addSelectColumn( Column.getColumn("Operations", "OPERATION"));
        sql.addSelectColumn( Column.getColumn("Operations", "MODULE_ID"));
        sql.addSelectColumn( Column.getColumn("Operations", "TIME").maximum());
        if (taskInput_EndTIme != null) {
            // The comparison is strict: with a previous finish at 1000 ms, an operation at 1000 is
            // skipped and one at 1001 is selected.
            sql.setCriteria(new Criteria(Column.getColumn("Operations", "TIME"), taskInput_EndTIme, QueryConstants.GREATER_THAN));
        }

        sql.addSortColumn(new SortColumn(Column.getColumn("Operations", "OPERATIONID"), true));
        ArrayList<Column> groupByColumns = new ArrayList<Column>();
        groupByColumns.add(Column.getColumn("Operations", "OPERATIONID"));
        groupByColumns.add(Column.getColumn("Operations", "MODULE_NAME"));
        groupByColumns.add(Column.getColumn("Operations", "OPERATION"));
        groupByColumns.add(Column.getColumn("Operations", "MODULE_ID"));

        ArrayList<SortColumn> orderByColumns = new ArrayList<SortColumn>();
        orderByColumns.add(new SortColumn(Column.getColumn("Operations", "OPERATIONID"), true));
        orderByColumns.add(new SortColumn(Column.getColumn("Operations", "MODULE_NAME"), true));
        orderByColumns.add(new SortColumn(Column.getColumn("Operations", "OPERATION"), true));
        orderByColumns.add(new SortColumn(Column.getColumn("Operations", "MODULE_ID"), true));

        sql.addGroupByColumns(groupByColumns);
        sql.addSortColumns(orderByColumns);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj;
    }

    /**
     * The left join keeps definitions that have no WebHook_SelectQuery rows. Only enabled
     * definitions with the given name match.
     */
    private DataObject getWebHookData(String webHookName)throws Exception{

        SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("WebHookDefinition"));
        sql.addJoin(new Join("WebHookDefinition", "WebHook_SelectQuery",new String[] {"WEBHOOKID"}, new String[] {"WEBHOOKID"}, Join.LEFT_JOIN));

        sql.addSelectColumn( Column.getColumn("WebHookDefinition", "*"));
        sql.addSelectColumn( Column.getColumn("WebHook_SelectQuery", "*"));

        Criteria crit = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"),webHookName,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("WebHookDefinition", "ISENABLED"), true, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dObj= DataAccessUtil.getInstance().get(sql);
        return dObj;
    }

    /**
     * Returns null when the id is null or no parameter rows exist; otherwise returns a map of
     * parameter name to value.
     */
    public Map getWebHookParameters(Long webHookId,HashMap entityMap)throws Exception{
        Map<String,String> paramMap =null;

        if(webHookId != null){

            SelectQueryImpl paramSQL =WebHookUtil.getInstance().getSelectSQLForTable("WebHook_Parameters");
            Criteria crit = new Criteria(Column.getColumn("WebHook_Parameters", "WEBHOOKID"), webHookId, QueryConstants.EQUAL);
            paramSQL.setCriteria(crit);

            DataObject paramDO = DataAccessUtil.getInstance().get(paramSQL);
            if(paramDO != null && !paramDO.isEmpty()){
                Iterator paramIter = paramDO.getRows("WebHook_Parameters");
                paramMap =new HashMap<String,String>(1);

                while(paramIter.hasNext()){
                    Row paramRow =(Row)paramIter.next();
                    String paramValue = (String)paramRow.get("PARAM_VALUE");
                    // A marker anywhere in the value triggers resolution against the entity data.
                    if(paramValue != null && paramValue.contains(tokenizerString)){

                        paramValue = WebHookUtil.getInstance().getContentStringFromAPIFormat(paramValue, entityMap);
                    }
                    // If two rows share a PARAM_NAME, the later row's value replaces the earlier
                    // one.
                    paramMap.put((String) paramRow.get("PARAM_NAME"),paramValue);
            }

        }
        }
        return paramMap;
    }

    /**
     * Returns null when the request was sent or deliberately skipped, and the caught exception
     * when any step failed.
     */
    private Exception checkAndSendData(Row operRow, WebHookParams webHookParam) {

		String finalData = null;
        
        Long operId = (Long) operRow.get("OPERATIONID");
        String moduleName =  (String) operRow.get("MODULE_NAME");
        Long entityID = (Long)operRow.get("MODULE_ID");
        Long operation = (Long)operRow.get("OPERATION");
        
        try{
        	DataObject webDO = getWebHookData(moduleName);
        	Long webHookId = (Long)webDO.getFirstValue("WebHookDefinition", "WEBHOOKID");
        	// No enabled definition named after the module: nothing is sent and nothing is
        	// reported.
        	if (webHookId == null) {
        		return null;
        	}
        	String apiFormat =(String)webDO.getFirstValue("WebHookDefinition", "API_FORMAT");
        	String callbackUrl =(String)webDO.getFirstValue("WebHookDefinition", "CALLBACK_URL");
        	Long methodType = (Long)webDO.getFirstValue("WebHookDefinition", "METHOD_TYPE");
        	
        	boolean isMatched = WebHookUtil.getInstance().applyRules(entityID, webHookId,"request");
        	
        	if (isMatched){	
        		HashMap entityMap = DataGenerator.getInstance().getData(entityID, moduleName);

        		// A body is built only when the template exists, is not the literal text "null",
        		// and the entity data is non-empty. Otherwise finalData stays null and the method
        		// branches below choose the parameter-only body.
        		if (apiFormat != null && !"null".equals(apiFormat) && entityMap != null && !entityMap.isEmpty()) {

        			finalData = WebHookUtil.getInstance().getContentStringFromAPIFormat(apiFormat, entityMap);

        		}
        		// The callback URL is resolved as a template even when no body was built.
        		callbackUrl = WebHookUtil.getInstance().getContentStringFromAPIFormat(callbackUrl, entityMap);

        		HttpMethod m = null;

        		Map<String,String> parameters = getWebHookParameters(webHookId, entityMap);
        		Map<String,String> headers =  WebHookUtil.getInstance().getWebHookHeaders(webHookId);

        		// A null METHOD_TYPE throws here, and the catch below returns that exception.
        		int methodInt = methodType.intValue();
        		String queryString = "";
        		// 1 = GET, 2 = PUT, 3 = POST, 4 = DELETE
        		switch (methodInt) {
        		case 1:
        		     	 	// GET is the only method whose parameters are URL-encoded.
        		     	 	m = new GetMethod(callbackUrl);
        		     	 	if (parameters != null && !parameters.isEmpty()) {
        		     	 		((GetMethod) m).setQueryString(getQueryString(parameters,entityMap,true));
        		     	 	}
        		     	 	break;
        		case 2:
        		     	 	m = new PutMethod(callbackUrl);
        		     	 	PutMethod putMethod = (PutMethod) m;
        		     	 	if (parameters != null && !parameters.isEmpty()) {
        		     	 		// Parameters stay unencoded for PUT and POST.
        		     	 		queryString = getQueryString(parameters,entityMap,false);
        	 	 
        		     	 	}
        		     	 	if (WebHookUtil.getInstance().isNotNullAndIsNotEmpty(finalData)) {

        		     	 		// With a body present, the parameters move to the query string so
        		     	 		// they don't mix with the body.
        		     	 		if (WebHookUtil.getInstance().isNotNullAndIsNotEmpty(queryString)) {
        		     	 			putMethod.setQueryString(queryString);
        		     	 		}
        		     	 		putMethod.setRequestBody(finalData);
        		     	 	}else {

        		     	 		// Without a body, the parameters become the body with a leading
        		     	 		// '&'. For example, a=1 and b=2 give "&a=1&b=2", and no parameters
        		     	 		// give just "&".
        		     	 		finalData = '&' + queryString;
        		     	 		putMethod.setRequestBody(finalData);
        		     	 	}
        		     	 	break;
        		case 3:
        		     	 	m = new PostMethod(callbackUrl);
        		     	 	PostMethod postMethod = (PostMethod) m;

        		     	 	if (parameters != null && !parameters.isEmpty()) {
        		     	 		queryString = getQueryString(parameters,entityMap,false);
        	 	 
        		     	 	}
        		     	 	if (WebHookUtil.getInstance().isNotNullAndIsNotEmpty(finalData)) {

        		     	 		if (WebHookUtil.getInstance().isNotNullAndIsNotEmpty(queryString)) {
        		     	 			postMethod.setQueryString(queryString);
        		     	 		}
        		     	 		postMethod.setRequestBody(finalData);
        		     	 	}else {

        		     	 		finalData = '&' + queryString;
        		     	 		postMethod.setRequestBody(finalData);
        		     	 	}
        		     	 	break;
        		case 4:
        		     	 	m = new DeleteMethod(callbackUrl);
        		     	 	if (parameters != null && !parameters.isEmpty()) {
        		     	 		((DeleteMethod) m).setQueryString(getQueryString(parameters,entityMap,false));
        		     	 	}
        		     	 	break;
        		// An unknown method code leaves m null, so no request is sent and null is
        		// returned.
        		default:
        		     	 	break;
            
        		     	 }
        		if (m != null) {

        			if(headers!=null && !headers.isEmpty()){
        				Iterator itr = headers.keySet().iterator();
        				while (itr.hasNext()) {
        					String headerKey =(String) itr.next();
        					// Header values are sent as their toString form.
        					m.setRequestHeader(headerKey, headers.get(headerKey).toString()); 
        				}
        			}

        			HttpClientUtil httputil = HttpClientUtil.getInstance();
        			// Each request gets a client built with the current proxy settings.
        			HttpClient httpclient = httputil.getHttpClient(HttpClientUtil.fetchProxyDetails());

        			this.logBeforeRequesting(m.getURI().toString(),methodType,headers,parameters);

        			// The status code only reaches the log; the response body is stored in history
        			// whatever the status.
        			int statusCode = httpclient.executeMethod(m);
        			String response = m.getResponseBodyAsString();
        			WebHookUtil.getInstance().addHistory(entityID, moduleName, response);
        			m.getResponseBodyAsStream();
        			WebHookUtil.getInstance().logAfterRequesting(statusCode, response);
        		}
        	}else{
        		logger.log(Level.INFO,"Entity data did not match Webhook criteria so not sending request");
        	}
        }catch (Exception e) {
            // Only the module name is logged; the full exception goes to the caller as the return
            // value.
            logger.log(Level.SEVERE, "Exception occured while posting data to callbackUrl for webHook " + moduleName);

            e.printStackTrace();
            return e;
        }
        return null;
    }


    /**
     * Joins the entries as key=value pairs separated by '&', in the map's iteration order. A value
     * that starts with "$" is resolved again, and a value that resolves to null is dropped with no
     * stray separator. With encode set, both key and value are UTF-8 URL-encoded, so {q: "a b"}
     * becomes "q=a+b".
     */
    protected String getQueryString(Map<String,String>parameters,HashMap entityMap, boolean encode) throws Exception {

        Iterator<String> itr = parameters.keySet().iterator();
        StringBuilder query= new StringBuilder();
        while (itr.hasNext()) {
            String paramKey = itr.next();
            String value = parameters.get(paramKey).toString();
            
            if(value.startsWith("$"))
            {
                value = WebHookUtil.getInstance().getContentStringFromAPIFormat(value,entityMap);
            }
            if(value!=null){
                // The separator goes in only before the second and later pairs, so the result
                // never begins with '&'.
                if(query.length() > 0){
                    query.append("&");

                }
                if (encode) {
                	paramKey = URLEncoder.encode(paramKey, "UTF-8");
                	value = URLEncoder.encode(value, "UTF-8");
                }
                query.append(paramKey).append("=").append(value);
            }
        }  
        return query.toString();
    }
    protected void logBeforeRequesting(String uri,Long method,Map headers,Map parameters){
        logger.log(Level.INFO,"URI is:::::::::: "+uri);
        logger.log(Level.INFO,"Method is : "+method);
        // only header names are logged, values may carry credentials
        logger.log(Level.INFO,"Headers are :"+(headers == null ? null : headers.keySet()));
        // Parameters are logged at FINE, so they stay hidden at the default INFO level.
        logger.log(Level.FINE,"Parameters are :"+parameters);
    }
    
    /**
     * Reads the first element of the JSON "details" array and stores its id, name, callback URL,
     * format and method under its name, replacing any entry with the same name. A missing key or a
     * value of another type throws, and webHookTaskInit catches it.
     */
    private static void loadWebHookToMemory(JSONObject webHookJson)
			throws Exception {

		JSONArray webHookMain = (JSONArray) webHookJson.opt("details");
		JSONObject detailsJSON = webHookMain.getJSONObject(0);
		Long webHookId = (Long) detailsJSON.get("id");
		String name = (String) detailsJSON.get("name");
		String apiFormat = (String) detailsJSON.get("format");
		String callbackUrl = (String) detailsJSON.get("callbackurl");
		Long methodType = (Long) detailsJSON.get("method");
		Boolean isEnabled = (Boolean) detailsJSON.get("enabled");
		Boolean isFromCT = (Boolean) detailsJSON.get("fromct");
		Boolean isDiffJSON = (Boolean) detailsJSON.get("diff_json");

		WebHookParams webHookParam = new WebHookParams(webHookId,
				name, callbackUrl, apiFormat, methodType);

		webHookParams.put(name, webHookParam);
		
	}

    /**
     * Logs the webhook name at SEVERE and prints the exception's stack trace.
     */
    private void notifyOfFailure(String webHookName, Exception isFailure) {
        logger.log(Level.SEVERE, "Exception occured while sending data to WebHook..." + webHookName);
        isFailure.printStackTrace();
    }
    
    /**
     * The entry leaves the shared map before the database call, so it is gone even if that call
     * throws. A call that does not come from the UI only disables the definition, while a UI call
     * deletes it from the database.
     */
    public static void unregisterWebHook(String webHookName,boolean isFromUI)throws Exception{

        webHookParams.remove(webHookName);
        
        if(!isFromUI)
        {
        	WebHookUtil.getInstance().enableOrdisableWebHook(webHookName,false);
        }
        else
        {
        	WebHookUtil.getInstance().removeWebHookFromDatabase(webHookName);
        }
    }

}
