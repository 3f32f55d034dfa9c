/*
 * Fetches entity data as JSON for the migration by three routes: the in-process API framework
 * (getResponseJSONViaOD), an internal v3 API call (getResponseJSONViaOP), or a raw HTTP request to
 * a remote URL with an OAuth token that can also send a zip file as a multipart body. On top of
 * the HTTP route, it pages through remote org roles and builds a map from role name to xpath. It
 * also maps a local org role name to the remote name, turns a DataObject into JSON through a
 * field-to-column map, and filters email lists with a regex. The only shared state is the logger
 * and the lazily created instance.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPtoODMigrationUtil {

	private static OPtoODMigrationUtil instance = null;
	private static Logger logger = Logger.getLogger(OPtoODMigrationUtil.class.getName());

	private OPtoODMigrationUtil() {
		logger.log(Level.INFO, "OPtoODMigrationUtil instantiated");
	}

	public static OPtoODMigrationUtil getInstance() {
		if (instance == null) {
			instance = new OPtoODMigrationUtil();
		}
		return instance;
	}

	/**
	 * Dispatches on the last argument. Only the exact string "OD" takes the framework path, with
	 * internal fields stripped. Any other value, including null, takes the internal API call,
	 * which ignores listInfoJSON.
	 */
	public JSONObject getResponseJSON(String entityName,
			Long entityId,
			String parentEntityName,
			Long parentEntityId,
			JSONObject inputJSON,
			JSONObject listInfoJSON,
			String viaAPIFramework) throws Exception {

		if ("OD".equals(viaAPIFramework)) {

			return getResponseJSONViaOD(entityName, entityId, parentEntityName, parentEntityId, inputJSON,listInfoJSON,true);

		} else {

			return getResponseJSONViaOP(entityName, entityId, parentEntityName, parentEntityId, inputJSON);

		}
	}

	/**
	 * Builds an InputData and an optional parent NavigationInfo, runs a GET through the
	 * framework's API handler, and returns the result JSON. Any failure is logged at INFO and
	 * rethrown as a new Exception carrying a fixed message.
	 */
	public JSONObject getResponseJSONViaOD(String entityName,
			Long entityId,
			String parentEntityName,
			Long parentEntityId,
			JSONObject inputJSON,
			JSONObject listInfoJSON,
			Boolean skipInternalFields) throws Exception{

		JSONObject output = null;
		Entity entity = Entity.getByName(entityName);
		NavigationInfo navigationInfo = null;
		InputData inputData = null;
		try {

			// Parent navigation is added only when both the parent name and the parent ID are
			// given. A name without an ID is ignored, and the entity is fetched at top level.
			if (parentEntityName != null && parentEntityId != null) {

				Entity parentEntity = Entity.getByName(parentEntityName);

				Field field = EntityFields.getCollectionFieldFromParentEntity(entity, parentEntity);

				navigationInfo = new NavigationInfo(parentEntity, parentEntityId, field, null);
			}
			// A single-record fetch needs a null listInfoJSON and a set entityId. For example,
			// entityId 42 with no listInfoJSON reads record 42, while any listInfoJSON makes it a
			// list fetch even when entityId is set.
			if (listInfoJSON == null && entityId != null) {
				inputData = new InputData(inputJSON, entity, new Long(entityId), true);
			} else {
				inputData = new InputData(entity, listInfoJSON);
			}

			APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
			APIHandler handler = apiRequest.getAPIHandler();
			handler.handleAPICall(apiRequest);

			APIResult result = new APIResult(apiRequest.er);
			// Internal fields are removed from apiRequest.result before getResultJSON is read.
			// This happens only when skipInternalFields is true and a result exists.
			if(skipInternalFields && (apiRequest.result != null)) {
				apiRequest.result.removeInternalFields(apiRequest.entity);
			}
			output = result.getResultJSON(EntityOperation.GET);

		} catch (Exception ex) {
			logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[] { ex.getMessage() });
			throw new Exception("Error occurred while getting response json via OD FW");
		}
		
		return output;
	}

	/**
	 * Builds the navigation path as a list of {entity, id} maps: the parent first, when both its
	 * name and ID are given, and then the entity itself. The path goes to a GET through the
	 * internal v3 API util. A null entityId leaves the entity entry with a null id.
	 */
	public JSONObject getResponseJSONViaOP(String entityName,
			Long entityId,
			String parentEntityName,
			Long parentEntityId,
			JSONObject inputJSON) throws Exception {

		LinkedList<HashMap<String,Object>> navigationInfo = new LinkedList<HashMap<String,Object>>();

		HashMap<String,Object> entityNavInfo = new HashMap<String,Object>();

		if (parentEntityName != null && parentEntityId != null) {

			HashMap<String,Object> parentEntityNavInfo = new HashMap<String,Object>();

			parentEntityNavInfo.put("entity", parentEntityName);
			parentEntityNavInfo.put("id", parentEntityId);

			navigationInfo.add(parentEntityNavInfo);
		}
		entityNavInfo.put("entity", entityName);
		entityNavInfo.put("id",entityId);

		navigationInfo.add(entityNavInfo);

		JSONObject jsonobj = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", navigationInfo, inputJSON);

		return jsonobj;
	}

	/**
	 * Sends one HTTP request and parses the reply body as one JSON object. A timeout or any other
	 * exception is logged, and the method returns whatever jsonObject holds at that point, which
	 * is null unless parsing had already finished.
	 */
	public JSONObject getResponseJSON(String url,String input_data,String accessToken,String method,String file_path,boolean isFileUpload) throws Exception {

		JSONObject jsonObject = null;
		FileInputStream fileInputStream = null;
		HttpURLConnection connection = null;	
		boolean isHttps = false;
		try {

			// The scheme check lowercases the URL, so "HTTPS:" also counts.
			if (url.toLowerCase().startsWith("https:")) 
			{
				isHttps=true;				
			}

			URL connURL;

			if(input_data!=null) {

				StringBuilder urlBuilder = new StringBuilder(url);
				// The parameter is added after a bare "?", so url must not already carry a query
				// string.
				urlBuilder.append("?input_data=");
				urlBuilder.append(URLEncoder.encode(input_data,"UTF-8"));
				connURL = new URL(urlBuilder.toString());

			} else {

				connURL = new URL(url);
			}

			HashMap<String,String> httpProxy = HttpClientUtil.fetchProxyDetails();

			if(httpProxy != null) {

				// Reads the keys proxyHost, proxyPort, proxyUsername and proxyPassword from the
				// proxy map. A non-numeric port makes parseInt throw, and the general catch turns
				// that into the returned value.
				Proxy proxyname = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));

				// The authenticator is installed only when both the username and the password are
				// non-empty. Authenticator.setDefault makes it JVM-wide, and it answers only proxy
				// challenges, returning null for server challenges.
				if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
					Authenticator authenticator = new Authenticator() {

						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() != Authenticator.RequestorType.PROXY) {
								return null;
							}

							return new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray());

						}
					};
					Authenticator.setDefault(authenticator);
				}
				connection = (HttpURLConnection)connURL.openConnection(proxyname);
			}
			else {
				connection = (HttpURLConnection)connURL.openConnection();
			}

			if(isHttps) 
			{
				connection = (HttpsURLConnection)connection;
			}

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept","application/vnd.calvodex.v3+json");
			connection.setRequestProperty("Authorization","Zoho-oauthtoken "+accessToken);			
			// Only the connect timeout is set, at 20000 ms. Reads keep the connection's default
			// timeout.
			connection.setConnectTimeout(20000);


			if(isFileUpload) {

				String charset = "UTF-8";    

				File zipFile = new File(file_path);
				// The boundary is the current time in hex. The same string must open the part and,
				// with a trailing "--", close the body.
				String boundary = Long.toHexString(System.currentTimeMillis());
				String CRLF = "\r\n";

				connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
				OutputStream output=connection.getOutputStream();

				// The writer wraps the same stream that the file bytes go to. Headers are
				// therefore flushed through the writer before raw bytes are written, which keeps
				// them in order.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(output,charset), true);

				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"filename\"; filename=\"" + zipFile.getName() + "\"").append(CRLF);
				writer.append("Content-Type: application/x-zip-compressed; charset=" + charset).append(CRLF);
				writer.append(CRLF).flush();

				fileInputStream = new FileInputStream(new File(file_path));
				// Each chunk is min(available, 10 MB). A 25 MB file goes out as 10, 10 and 5 MB,
				// and the loop stops when a read returns 0 or -1.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024 * 1024 * 10;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);          

				while (bytesRead > 0) {

					output.write(buffer, 0, bytesRead);

					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);               
				}
				output.flush();
				// A CRLF ends the file part before the closing boundary line. Closing the writer
				// and the stream completes the request body.
				writer.append(CRLF).flush();	            
				writer.append("--" + boundary + "--").append(CRLF).flush();	            
				writer.close();
				output.close();
			}

			int responseCode = connection.getResponseCode();

			InputStreamReader inputStreamReader;
			// Codes of 400 and above read the error stream, so the server's JSON error body is
			// still parsed and returned.
			if(responseCode < 400){
				inputStreamReader = new InputStreamReader(connection.getInputStream());
			}
			else{
				inputStreamReader = new InputStreamReader(connection.getErrorStream());
			}

			BufferedReader br = new BufferedReader(inputStreamReader);
			StringBuffer buff = new StringBuffer();
			String str = null;
			// Lines are joined without separators. This does not change the JSON, because newlines
			// there are only whitespace.
			while((str = br.readLine()) != null) {

			    buff.append(str);
			}
			br.close();
			jsonObject = new JSONObject(buff.toString());
			
			// response_status may be an object or an array, and for an array the first element is
			// used. The full reply is logged at FINE on success, and at INFO when the status is
			// "failed" or absent.
			JSONObject response_status = jsonObject.optJSONObject("response_status");
			if(response_status == null) {
				JSONArray response_array =  jsonObject.optJSONArray("response_status");
				if(response_array !=null) {
					response_status = (JSONObject) response_array.get(0);
				}
			} 
			
			
			
			if(response_status !=null && !"failed".equalsIgnoreCase(response_status.optString("status"))){
				logger.log(Level.FINE,"json response of sdpodmigration OD API-->{0}", jsonObject);
			}else{
				logger.log(Level.INFO,"json response of sdpodmigration OD API-->{0}", jsonObject);
			}
			
		} catch (SocketTimeoutException e) {

			logger.log(Level.SEVERE,"SocketTimeoutException while getting data from the socket.{0}", e.getMessage());
			return jsonObject;
		} catch (Exception e) {

			e.printStackTrace();
			return jsonObject;
		} finally {

			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		// Disconnects on every path, including the early returns from the catch blocks.
		if(connection != null) {
			
			connection.disconnect();
			}
		}

		return jsonObject;
	}

/**
 * Pages through the remote org_roles API 100 rows at a time. It returns a JSON object keyed by
 * role name, where each value holds orgrole_category and, when an xpath is found, xpath and id.
 * Paging starts at index 1 and advances by 100 until list_info.has_more_rows is false or a
 * response is empty. A role name seen again on a later page replaces the earlier entry.
 */
public JSONObject getODOrgRolesJSON(Map<String,String> odURLMap) throws Exception {
		
			JSONObject orgRoleFieldsJsonObj = new JSONObject();
		
			int start_index = 1;
			Boolean has_more_rows = true;
			String url = odURLMap.get("ondemand_url");
			url = url + "/api/v3/org_roles";
			String accessToken = odURLMap.get("accessToken");
			while(has_more_rows) 
			{
				String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": " + start_index +", \"fields_required\": [\"name\", \"associated_columnname\", \"paths\" ,\"orgrole_category\"],\"get_total_count\": true}}}";
				  JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
				  if(responseJSON.length() > 0)
				  {
					  JSONObject list_info = (JSONObject)responseJSON.get("list_info");
					  has_more_rows = list_info.getBoolean("has_more_rows");
					  JSONArray orgRoleArray = (JSONArray)responseJSON.get("org_roles");
					  for(int i=0;i<orgRoleArray.length();i++)
					  {
						  JSONObject orgRoleJson = (JSONObject)orgRoleArray.get(i);
						  String orgRoleCategory = orgRoleJson.getJSONObject("orgrole_category").get("name").toString();
						  // This id belongs to the orgrole_category object, not to the role
						  // itself.
						  String orgRoleId = orgRoleJson.getJSONObject("orgrole_category").get("id").toString();
						  JSONObject orgRoleFieldsJSONObj = new JSONObject();
						  orgRoleFieldsJSONObj.put("orgrole_category", orgRoleCategory);
						  // For roles with paths, Department and Group take the first path whose
						  // context is Request, and other categories take the first path whose
						  // context is Requester. For example, category id 5 and xpath "x.y" give
						  // id "x.y.5_orgroleid". With no match, xpath stays empty and id becomes
						  // ".5_orgroleid".
						  if(!orgRoleJson.isNull("paths"))
						  {
							  JSONArray orgRolePaths = orgRoleJson.getJSONArray("paths");
							  String xpath = "";
							  for(int j=0;j<orgRolePaths.length();j++)
							  {
								  JSONObject orgRolePath = (JSONObject)orgRolePaths.get(j);
								  if("Department".equals(orgRoleCategory) || "Group".equals(orgRoleCategory))
								  {
									  if("Request".equals(orgRolePath.get("context").toString()))
									  {
										  xpath = orgRolePath.get("xpath").toString();
										 break;
									  }
								  }
								  else
								  {
									  if("Requester".equals(orgRolePath.get("context").toString()))
									  {
										  xpath = orgRolePath.get("xpath").toString();
										 break;
									  }
								  }
							  }
							  orgRoleFieldsJSONObj.put("xpath",xpath);
							  orgRoleFieldsJSONObj.put("id", xpath + "." + orgRoleId + "_orgroleid");
						  }
						  else if("Organization".equals(orgRoleCategory))
						  {
							  orgRoleFieldsJSONObj.put("xpath", "orgroles."+orgRoleJson.get("associated_columnname").toString());
							  orgRoleFieldsJSONObj.put("id", orgRoleId + "_orgroleid");
						  }
						 orgRoleFieldsJsonObj.put(orgRoleJson.getString("name"), orgRoleFieldsJSONObj);
					  }
					  
					  start_index = start_index + 100; // next set of page
					  
				  }
				  else
				  {
					  has_more_rows = false;
				  }
				  
			}
		
        return orgRoleFieldsJsonObj;	
	}
	
	/**
	 * Looks up the local OrgRoles row by exact name, left-joined to RoleDefinition on ORGROLEID =
	 * ROLEID. IDs 1 and 2 map to fixed remote names, and any other ID takes ROLENAME after
	 * convertToODSDPSafeString. Any exception, such as when no row matches, is logged and null is
	 * returned.
	 */
	public String getODOrgRoleNameForOP(String orgRoleName) {
		
		String odOrgRoleName = null;
		try
		{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sql.addJoin(new Join("OrgRoles","RoleDefinition",new String[]{"ORGROLEID"}, new String[]{"ROLEID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
		sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"),orgRoleName,QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		Row orgRolesrow = dobj.getFirstRow("OrgRoles"); 
		
		Long orgRoleId = orgRolesrow.getLong("ORGROLEID");
		if(orgRoleId == 1)
		{
			odOrgRoleName = "Dept Head";
		}
		else if(orgRoleId == 2)
		{
			odOrgRoleName = "Reporting To";
		}
		else
		{
		   Row roleDefrow = dobj.getFirstRow("RoleDefinition"); 
		   odOrgRoleName = (String)roleDefrow.get("ROLENAME");
		   DefaultEntityMigrationHandler handler = new DefaultEntityMigrationHandler();
		   odOrgRoleName = handler.convertToODSDPSafeString(odOrgRoleName);
		}
		
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting OD org role name for the given OP org role name:{0} Exception: {1}",  new Object[] { orgRoleName,e.getMessage() });
		}
		return odOrgRoleName;
	}
	
	/**
	 * Resolves to ../Conversion/PreValidation/PreValidationFailures.xls relative to the working
	 * directory, using the platform's separator.
	 */
	public static File getPreValXLSFile()
       {
          return new File(new StringBuffer(getPreValXLSLocation()).append("PreValidationFailures").append(".xls").toString());
       }

      /**
       * Ends with a separator, so callers can append a file name directly.
       */
      public static String getPreValXLSLocation()
	   {
		return new StringBuffer().append("..").append(File.separator).append("Conversion").append(File.separator).append("PreValidation").append(File.separator).toString();
	   }
      
      /**
       * Each fieldToColumnMap value names "Table:Column", and the value is read from the first row
       * of that table in entityDO. A field listed in jsonFieldsMap with a non-null value is
       * wrapped: "datetime" gives {"value": millis}, and any other entry is taken as an entity
       * name, with the value as an ID resolved to partial data. All other fields are put as they
       * are.
       */
      public JSONObject getResponseJSONFromDO(DataObject entityDO,HashMap<String,String> fieldToColumnMap,HashMap<String,String> jsonFieldsMap) throws Exception {
  		
  		JSONObject entityJSON = new JSONObject();
  			for(String field : fieldToColumnMap.keySet()) {
  				
  				String columnDetails = fieldToColumnMap.get(field);
  				// Splits at the first colon, so "Req:STATUS" gives table Req and column STATUS. A
  				// value with no colon makes indexOf return -1, and substring then throws.
  				int index = columnDetails.indexOf(":");
  				String fieldTableName = columnDetails.substring(0, index);
  				String fieldColumnName = columnDetails.substring(index+1, columnDetails.length());
  				Row fieldRow = entityDO.getRow(fieldTableName);
  				
  				Object value = fieldRow.get(fieldColumnName);
  				
  				if(jsonFieldsMap.containsKey(field) && (value != null)) 
  				{
  						if("datetime".equals(jsonFieldsMap.get(field))) 
  						{
  							JSONObject dateObj = new JSONObject();
  							dateObj.put("value", (Long)value);
  							entityJSON.put(field, dateObj);
  						
  						}
  						else
  						{
  						Entity ref_entity = Entity.getByName(jsonFieldsMap.get(field));
  						JSONObject beanObj = APIFrameworkUtil.getRefEntityPartialData(ref_entity,(Long)value);
  						entityJSON.put(field,beanObj);
  						}
  				} 
  				else 
  				{
  					// In org.json, putting a null value leaves the field out of the result.
  					entityJSON.put(field,value);
  				}
  			}	
  			
  			logger.log(Level.FINE, "entityJSON:: {0}",entityJSON);
  		
  		return entityJSON;
  		
  	}
      /**
       * Keeps the trimmed form of each address that passes validateEmailID, in the original order,
       * and logs each rejected address. The input array is not modified.
       */
      public JSONArray removeinvalidmailaddress(JSONArray mailArray)
      {
	  JSONArray vaildadddress = new JSONArray();
	  for (int arrayIndex = 0; arrayIndex < mailArray.length(); arrayIndex++)
          {
          if(validateEmailID(mailArray.getString(arrayIndex)))
           {
             vaildadddress.put(mailArray.getString(arrayIndex).trim());
           }
        else
        logger.log(Level.WARNING, "Invalid email id removed during zip creation  id {0}",mailArray.getString(arrayIndex));
         }
         return vaildadddress;
      }
public boolean validateEmailID(String searchText)
    {
        searchText=searchText.trim();
        String ePattern="^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(searchText);
        return m.matches();
    }
}
