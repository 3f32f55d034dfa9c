/*
 * Serves a JSON API for change SLA settings: every HTTP verb funnels into doOperation, which first
 * rejects the call when the change module is not licensed. Two requests are answered directly from
 * the global configuration flag CHANGE_SLA_ALL_ESC: a GET asking for the SLA configuration or
 * escalation flag, and a PUT toggling escalations. Every other call resolves an SLAExecutor from
 * the URL path and passes it ids from the id parameter and/or a JSON body from INPUT_DATA. Results
 * and errors are written as a JSON object with a status field.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.APIResourceExecutor;
import com.calvodex.servicedesk.change.api.SLAExecutor;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each verb handler only tags the request with its method name, so all routing, error mapping and
 * output happen in doOperation.
 */
public class SLAAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SLAAPIServlet.class.getName());
	
	/**
	 * The first non-empty path segment must equal this value, ignoring case, or the URL is
	 * rejected.
	 */
	private static String changeSLA="changeSLA";
	
	public SLAAPIServlet() throws Exception{	
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		doOperation(request,response,"GET");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {

		doOperation(request,response,"POST");
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) {

		doOperation(request,response,"PUT");
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) {

		doOperation(request,response,"DELETE");
	}
	
	/**
	 * Builds one JSON reply per call; early returns skip the shared write at the end because those
	 * branches have already written and closed the response themselves.
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String method){

		JSONObject json = new JSONObject();

		Object result = null;
		
		try{
			// Encoding and content type are set before getWriter so the writer is created with
			// UTF-8.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/JSON");
			PrintWriter out = response.getWriter();		
			
			// Throwing here lands in the ServiceDeskException handler, so the client gets status
			// Failure with the localized licence message.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				String message = bnd.getString("sdp.change.license.error");
				throw new ServiceDeskException(message);
			}
			
			// Any GET carrying a get parameter stops in this branch and never reaches resource
			// dispatch.
			if (method.equals("GET") && request.getParameter("get") != null) {
				if(request.getParameter("get").equalsIgnoreCase("ChangeSLAConfig")){
					getChangeSLAConfig(request,response);
					return;
				}else if(request.getParameter("get").equalsIgnoreCase("escalationsEnabled")){
					getEscalationsEnabled(request, response);
				}
				return;
			}else if(method.equals("PUT")){
				String escEnabled = request.getParameter("escalationsEnabled");
				if(escEnabled != null && (escEnabled.equalsIgnoreCase("true") || escEnabled.equalsIgnoreCase("false"))) {
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC", escEnabled.toLowerCase());
					json.put("status", "Success");
					json.put("escalationsEnabled", Boolean.parseBoolean(escEnabled.toLowerCase()));
					// Collapses a double-escaped quote sequence in the serialized JSON back to a
					// single escape before writing.
					String op = json.toString().replace("\\\\\\\"", "\\\"");
					out.println(op);
					out.close();
					HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Change SLA's global configuration, CHANGE_SLA_ALL_ESC is updated successfully\nENABLED : "+escEnabled, "", 2, 2);
					return;
				}
			}
			APIResourceExecutor res = findAndInitializeResource(request,response);

			if(res!=null)
			{

				// POST sends only the parsed body, GET and DELETE only the ids, and PUT both;
				// either argument may be null when the request lacks it.
				if(method.equals("POST")) json = res.validateAndAdd((HashMap)getInputData(request));											
				else if(method.equals("GET")) json = res.validateAndGet(getParameterIds(request));
				else if(method.equals("PUT")) json = res.validateAndUpdate((HashMap)getInputData(request), getParameterIds(request));
				else if(method.equals("DELETE")) json = res.validateAndDelete(getParameterIds(request));

				// The executor's own JSON is kept and only the status key is added or overwritten.
				json.put("status", "Success");
			}
		}
		catch(ServiceDeskException sde){
			try{
				json.put("status", "Failure");
				json.put("message", sde.getMessage());
			}catch (JSONException e) {
				e.printStackTrace();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();

			try {
				json.put("status", "failure");
				json.put("message", "Error occured at Server side");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		try
		{
			// Same quote-escape cleanup as in the PUT branch, applied to whatever reply was built
			// above.
			String test  ="\\\\\\\"";
			String rep ="\\\"";
			String op = json.toString().replace(test, rep);

			response.getWriter().println(op);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the path and drops blank segments: "/changeSLA/12/" gives tokens [changeSLA, 12], and
	 * the executor receives a copy of that list. A missing or "/" path, or any other first token,
	 * raises Bad URL.
	 */
	private APIResourceExecutor findAndInitializeResource(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String url = request.getPathInfo();

		if(url==null || url.trim().equals("") || url.trim().equals("/"))
		{
			throw new ServiceDeskException("Bad URL" );
		}

		String[] urlParts = url.split("/");

		ArrayList<String> tokens = new ArrayList<String>();

		for (int i = 0; i < urlParts.length; i++) {

			if(!urlParts[i].trim().equals("")) tokens.add(urlParts[i].trim());
		}

		if(tokens.size()>0 && tokens.get(0).equalsIgnoreCase(changeSLA))
		{
			return new SLAExecutor((ArrayList<String>)tokens.clone());
		}
		else
		{
			throw new ServiceDeskException("Bad URL" );
		}			
	}

	/**
	 * Takes INPUT_DATA from the request parameters and, failing that, scans the body line by line
	 * as URL-encoded pairs. Pairs without '=' are skipped, and the last key matching input_data,
	 * ignoring case, wins. For example, "a=1&input_data=%7B%7D" yields "{}". Blank data returns
	 * null, and text that does not parse as JSON raises DATA_ERROR.
	 */
	private Object getInputData(HttpServletRequest request) throws Exception
	{
		String inputData = null;
		String message = null;
		JSONObject inputJSON = null;
		HashMap<String,Object> inputMap = null;	
		
		inputData = request.getParameter("INPUT_DATA");			
		
		if(inputData==null){
			
		BufferedReader br = request.getReader();
		
					while (br != null) {
					String decStr = br.readLine();
					
					if (decStr == null) {
						break;
					}

					for (String pair : decStr.split("&")) {
					int index = pair.indexOf('=');
					if (index < 0) {
						continue;
					}
					String name = URLDecoder.decode(pair.substring(0, index), "UTF-8");
					String value = URLDecoder.decode(pair.substring(index + 1), "UTF-8");
					
					if(name.trim().equalsIgnoreCase("input_data"))
					{
					  inputData = value;
					}				
					}
				      }						
		}

		if(inputData!=null && !inputData.trim().equals(""))
		{
			try {
				inputJSON = new JSONObject(inputData);
			} catch (JSONException je) {
				throw new ServiceDeskException("DATA_ERROR. Bad input");
			}
			
			inputMap = CommonUtil.getJsonAsHashMap(inputJSON);
		}
		
			return inputMap;
	}
		
	/**
	 * Parses the comma-separated id parameter: "3,7" gives [3, 7], and "3," gives [3] because
	 * split drops trailing empties. "3,,7", " 7" or "x" fail parsing and become ID_ERROR. A
	 * missing parameter returns null.
	 */
	private ArrayList<Long> getParameterIds(HttpServletRequest request) throws ServiceDeskException
	{
		try
		{
			String ids = request.getParameter("id");
			String error = "";

			ArrayList<Long> idParam = new ArrayList<Long>();

			if( ids==null) return null;
			
			String[] idArr = ids.split(",");

			for (int i = 0; i < idArr.length; i++) {

				idParam.add(Long.parseLong(idArr[i]));
			}

			return idParam;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServiceDeskException("ID_ERROR. Invalid id");
		}
	}
	
	/**
	 * Replies with the SLA configuration map under fields plus the escalation flag.
	 * Boolean.parseBoolean turns a null or non-"true" config value into false. If the writer was
	 * never obtained, the exception is rethrown; otherwise an error JSON is printed.
	 */
	private void getChangeSLAConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out=null;
		try
		{
			out = response.getWriter();
			HashMap returnMap = ChangeSLAUtil.getInstance().getSLAConfigurationDetails();
			JSONObject json = new JSONObject();
			json.put("fields", returnMap);
			boolean escEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
			json.put("escalationsEnabled", escEnabled);
			json.put("status", "Success");
			String test  ="\\\\\\\"";
			String rep ="\\\"";
			String op = json.toString().replace(test, rep);
			out.println(op);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting change sla config" + e.getMessage());
			String eMessage = e.getMessage();
			e.printStackTrace();
			if (out == null) {
				throw e;
			}
			JSONObject errJson = new JSONObject();
			errJson.put("status", "failure");
			errJson.put("message", eMessage);
			out.print(errJson.toString());
		}
		// Closed on both the success and error paths, since a rethrow is the only way out that
		// skips it.
		out.close();
	}
	
	/**
	 * Same pattern as getChangeSLAConfig, but replies with only the escalation flag and status.
	 */
	private void getEscalationsEnabled(HttpServletRequest request, HttpServletResponse response) throws Exception{
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out=null;
		try
		{
			out = response.getWriter();
			JSONObject json = new JSONObject();
			boolean escEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
			json.put("escalationsEnabled", escEnabled);
			json.put("status", "Success");
			String op = json.toString().replace("\\\\\\\"", "\\\"");
			out.println(op);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting change sla escalationEnabled" + e.getMessage());
			String eMessage = e.getMessage();
			e.printStackTrace();
			if (out == null) {
				throw e;
			}
			JSONObject errJson = new JSONObject();
			errJson.put("status", "failure");
			errJson.put("message", eMessage);
			out.print(errJson.toString());
		}
		out.close();
	}
	
}
