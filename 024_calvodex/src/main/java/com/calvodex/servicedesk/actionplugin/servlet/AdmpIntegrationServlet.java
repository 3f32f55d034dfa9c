/*
 * Serves JSON for the ADManager Plus integration. GET returns the modification templates set up
 * for a menu, or the user creation fields with the configured build number. POST saves a menu's
 * template setup, or marks which user creation fields are selected in an XML file.
 * getTemplateDetails fetches the remote template list and merges its "All Domains" templates into
 * every other domain. It then checks the stored MenuVsTempId rows against that list and rewrites
 * them through updateConfiguredTemplates, which deletes all rows for a menu and then inserts the
 * new ones. Exceptions are caught and printed, so callers get empty or failure-status JSON rather
 * than an error.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdmpIntegrationServlet extends HttpServlet 
{
	private static Logger logger = Logger.getLogger(AdmpIntegrationServlet.class.getName());
	/**
	 * Used both as the table name in queries and rows and as the table checked on the returned
	 * data object.
	 */
	private static final String MENUVSTEMPLATEID = "MenuVsTempId";
	/**
	 * This is the key in the remote response that holds templates common to every domain. It is
	 * also the domain name stored when no specific domain is configured.
	 */
	private static final String ALLDOMAINS = "All Domains";
	/**
	 * The template with this name in the common list is the system default, and its ID is the
	 * fallback for rows whose template vanished.
	 */
	private static final String SYSTEMTEMPLATE = "admp.mgmt.fc_layout.template_name_default_template";
		
	/**
	 * A missing or unknown action, or any exception, leaves result as an empty object, and that
	 * empty object is still written as the response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		JSONObject result = new JSONObject();
		String action = ""; // No I18N
		try 
		{
			AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
			action = request.getParameter("action");
			// The build number defaults to "0" when unset. parseInt runs before any action is
			// chosen, so a non-numeric value makes every GET return "{}".
			String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
			Integer productVersion = Integer.parseInt(admpBuildNumber);
			if (action != null)
			{
				if(action.equals("GetTemplateConfiguration"))
				{
					Long menuId = Long.parseLong(request.getParameter("menuid"));
					// The user ID comes from the session, not the request, and is used later to
					// fetch the remote auth ticket.
					Long userID = (Long) request.getSession().getAttribute("userID");
					result = getTemplateDetails(menuId, userID);
				}
				else if(action.equals("GetUserCreationFields"))
				{
					result = admpUtil.getCreateUserFields();	
					result.put("build_number", productVersion);
				}
				else if(action.equals("getUserCreationFormFields"))
				{
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					result = admpUtil.getUserCreationFormFields(userId);
					result.put("build_number", productVersion);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// These headers are set after the try block so that a response body is written even when
		// processing failed.
		response.setContentType("application/json"); //The response will be in json format. So mime type is set as "application/json"
		response.setHeader("Content-Disposition","attachment; filename=response.json"); // No I18N
		response.setCharacterEncoding("UTF-8"); // No I18N
		response.getWriter().print(result.toString());
		response.getWriter().close();
	}
	
	/**
	 * Without the SDAdmin role, UpdateUserCreationFields falls through and returns "{}". The role
	 * for UpdateTemplateConfiguration is checked inside updateTemplateDetails instead.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		JSONObject result = new JSONObject();
		String action = ""; // No I18N
				
		try 
		{
			action = request.getParameter("action"); // No I18N
			if (action != null)
			{
				if(action.equals("UpdateTemplateConfiguration"))
				{
					Long menuId = Long.parseLong(request.getParameter("menuid"));
					String inputFormat = request.getParameter("inputFormat"); // No I18N
					// inputFormat must be a JSON array of {domainName, tempId} objects, which
					// become the new rows for the menu.
					JSONArray updateDetails = new JSONArray(inputFormat);
					result = updateTemplateDetails(updateDetails, menuId);
				}
				else if(action.equals("UpdateUserCreationFields") && HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					JSONArray fieldsArray = new JSONArray(request.getParameter("field_list")); // No I18N
					result = updateFieldItemsXML(fieldsArray);
				}
			}			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		response.setContentType("text/plain"); //The response will be in plain/text format.
		response.setHeader("Content-Disposition","attachment; filename=response.txt"); // No I18N
		response.setCharacterEncoding("UTF-8"); // No I18N
		response.getWriter().print(result.toString());
		response.getWriter().close();
	}
    
	/**
	 * Returns {allModificationTemplates, configuredTemplates}, and it also repairs the stored rows
	 * as a side effect. If the remote response lacks an "All Domains" array, getJSONArray throws
	 * and an empty object is returned.
	 */
	public JSONObject getTemplateDetails(Long menuId, Long userID)
	{
		JSONObject templateDetails = new JSONObject();
		JSONObject modificationTemplates = new JSONObject();
		JSONArray configuredTemplates = new JSONArray();
		// Stays 0 when no common template carries SYSTEMTEMPLATE as its name, and that 0 is then
		// written as the fallback template ID.
		Long sysTemp = 0l;
		try
		{
			modificationTemplates = getAdmpModificationTemplates(userID);
			if(modificationTemplates.length() != 0)
			{
				JSONArray commonTemplates = modificationTemplates.getJSONArray(ALLDOMAINS);
				for(int i = 0; i < commonTemplates.length(); i++)
				{
					JSONObject temp = commonTemplates.getJSONObject(i); //get the templates from All domains.
					if(temp.getString("TEMPLATE_NAME").equals(SYSTEMTEMPLATE))
					{
						sysTemp = temp.getLong("TEMPLATE_ID"); //get system Template
					}
					// The keys are iterated again for each common template, so each one is
					// appended to every other domain. Example: All Domains [A, B] and domain x [C]
					// give x = [C, A, B].
					Iterator itr = modificationTemplates.keys();
					while(itr.hasNext())
					{
						String domainName = (String) itr.next();
						if(!domainName.equals(ALLDOMAINS))
						{
							modificationTemplates.getJSONArray(domainName).put(temp); //Add All domain templates to each domain.
						}
					}
				}
				
				// Each stored row is checked in turn. A row whose domain is gone is deleted at
				// once, and a row whose template is gone is reset to the system template.
				configuredTemplates = queryConfiguredTemplates(menuId);
				ArrayList deletedDomains = new ArrayList();
				JSONArray updateDetails = new JSONArray();
				for(int j = 0; j < configuredTemplates.length(); j++)
				{
					JSONObject confJson = configuredTemplates.getJSONObject(j);
					String dName = confJson.getString("domainName");
					Long tId = confJson.getLong("tempId");
					boolean isAvailable = false;
					if(modificationTemplates.has(dName))
					{
						JSONArray tempArr = modificationTemplates.getJSONArray(dName);
						for(int k = 0; k < tempArr.length(); k++)
						{
							JSONObject tempJson = tempArr.getJSONObject(k);
							// getLong returns a primitive, so tId is unboxed and the comparison is
							// by value.
							if(tempJson.getLong("TEMPLATE_ID") == tId)
							{
								isAvailable = true;
								break;
							}				
						}
						if(!isAvailable) //check if the modification template is not available, update the same to default template(System template).
						{
							// confJson is changed in place, so configuredTemplates already carries
							// the reset ID when it is written back below.
							confJson.put("tempId", sysTemp);
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("domainName", dName);
							jsonObj.put("tempId", sysTemp);
							updateDetails.put(jsonObj);
						}
					}
					else //check if the domain is not available, delete the domain configuration.
					{
						deletedDomains.add(dName);
						Criteria criteria = new Criteria ( Column.getColumn("MenuVsTempId", "DOMAINNAME"), dName, 0 ).and(new Criteria ( Column.getColumn(MENUVSTEMPLATEID, "MENUID"), menuId, 0 ));	
						DataAccessUtil.getInstance().delete(criteria);
					}
				}
				
				// The domains are filtered out here because their rows were already deleted from
				// the table in the loop above.
				if(deletedDomains.size() > 0) //Remove the deleted domains from the configured templates.
				{
					configuredTemplates = getUpdatedConfiguredTemplates(configuredTemplates, deletedDomains);
				}				
				
				// This covers both a menu with no rows and a menu whose rows all belonged to
				// removed domains.
				if(configuredTemplates.length() == 0) //Configure system template for All domains if no domain is configured.
				{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("domainName", ALLDOMAINS);
					jsonObj.put("tempId", sysTemp);
					updateDetails.put(jsonObj);
				}
				
				if(updateDetails.length() != 0) //Update the configured templates
				{
					// updateConfiguredTemplates deletes every row for the menu first. Passing the
					// whole corrected list therefore keeps unchanged rows, which passing only
					// updateDetails would drop. When no rows remain, updateDetails holds just the
					// All Domains entry.
					DataObject menuObj = updateConfiguredTemplates(configuredTemplates.length() != 0 ? configuredTemplates : updateDetails, menuId);
					 // The list is rebuilt from the rows actually added, so the response matches
					 // what was stored.
					 if(menuObj != null && menuObj.containsTable(MENUVSTEMPLATEID))
					 {
						configuredTemplates = new JSONArray();
						Iterator menuRows = menuObj.getRows(MENUVSTEMPLATEID);
						while(menuRows.hasNext())
						{
						Row menuRow = (Row) menuRows.next();
					    String dName = (String) menuRow.get("DOMAINNAME");
					    Long tId = (Long) menuRow.get("TEMPID");
					    JSONObject configTemp = new JSONObject();
					    configTemp.put("domainName", dName);
					    configTemp.put("tempId", tId);
						configuredTemplates.put(configTemp);
						}
					 }
				}
				
				for(int i = 0; i < configuredTemplates.length(); i++) //Get template display name for the configured templates
				{
					JSONObject confTemp = configuredTemplates.getJSONObject(i);
					Long tId = confTemp.getLong("tempId");
					String tempDispName = "";
					// Every domain left at this point is a key of modificationTemplates. If no
					// template ID matches, for example a fallback of 0, the display name stays "".
					JSONArray tempArr = modificationTemplates.getJSONArray(confTemp.getString("domainName"));
					for(int k = 0; k < tempArr.length(); k++)
					{
						JSONObject tempJson = tempArr.getJSONObject(k);
						if(tempJson.getLong("TEMPLATE_ID") == tId)
						{
							tempDispName = tempJson.get("TEMPLATE_DISPLAY_NAME").toString();
							break;
						}				
					}
					confTemp.put("tempDispName", tempDispName);
				}
			}
			// When the remote call returned nothing, both values are empty.
			templateDetails.put("allModificationTemplates", modificationTemplates);
			templateDetails.put("configuredTemplates", configuredTemplates);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Getting Template Details");
			e.printStackTrace();
		}
		return templateDetails;
	}
	
	/**
	 * STATUS stays 0 unless the user has SDAdmin and the write returns a data object containing
	 * the table. An empty array deletes nothing.
	 */
	public JSONObject updateTemplateDetails(JSONArray updateDetails, Long menuId)
	{
		JSONObject result = new JSONObject();
		result.put("STATUS", 0);
		try
		{
			result.put("MESSAGE", "Modification Templates Configuration Failed");
			if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
				DataObject menuObj = updateConfiguredTemplates(updateDetails, menuId);
				if(menuObj != null && menuObj.containsTable(MENUVSTEMPLATEID))
				{
					result.put("STATUS", 1);
					result.put("MESSAGE", "Successfully Configured Modification Templates");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Updating Modify Templates Configuration");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the parsed response, keyed by domain name, or an empty object when the app URL is
	 * not registered, the response is empty, or any call fails.
	 */
	public JSONObject getAdmpModificationTemplates(Long userID)
	{
		String admpUrl = "";
		JSONObject modificationTemplates = new JSONObject();
		try
		{
			admpUrl = IntegrationUtil.getInstance().getMEAppURL("ADManager Plus");
		    if (admpUrl != null) 
		    {
		    	String content = "templateFor=UserModification";
		    	AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
		    	String authToken = null;
			    String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
				Integer productVersion = Integer.parseInt(admpBuildNumber);
				String templatesAPIURL = "/servlet/GetTemplateList";
				// Builds at or above 7230 use the REST endpoint with an auth ticket. Older builds
				// post to the servlet endpoint with a null token.
				if(productVersion >= 7230)
				{
					templatesAPIURL = "/RestAPI/GetUserTemplateList";
			        JSONObject authObject = AdmpIntegUtil.getInstance().getAuthToken(userID, "ADManager Plus");
			        if(authObject != null && authObject.has("AuthTicket"))
					{
						authToken = authObject.getString("AuthTicket");
					}					
				}
		    	String resp = admpUtil.getResponseObjectFromURL(admpUrl+templatesAPIURL,"POST", content, authToken);
		    	 // An empty response leaves the object empty, and getTemplateDetails treats that
		    	 // as having no templates.
		    	 if(!resp.equals(""))
				 {
					 modificationTemplates = new JSONObject(resp);
				 }
		    }
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Getting ADMP Modify Templates ");
			e.printStackTrace();
		}
		return modificationTemplates;
	}
	
	/**
	 * This is a public wrapper that turns query failures into an empty array.
	 */
	public JSONArray getConfiguredTemplates(Long menuId)
	{
		try
		{
			return queryConfiguredTemplates(menuId);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Getting Configured Templates ");
			e.printStackTrace();
		}
		return new JSONArray();
	}
	
	/**
	 * Reads every stored row for the menu as {domainName, tempId} and leaves exceptions to the
	 * caller.
	 */
	private JSONArray queryConfiguredTemplates(Long menuId) throws Exception
	{
		JSONArray configuredTemplates = new JSONArray();
		{
			SelectQuery selQuery = new SelectQueryImpl( Table.getTable(MENUVSTEMPLATEID) ); 
			Criteria criteria = new Criteria ( Column.getColumn(MENUVSTEMPLATEID, "MENUID"), menuId, 0 );	
			selQuery.setCriteria(criteria);
			selQuery.addSelectColumn(Column.getColumn(MENUVSTEMPLATEID, "*"));
			DataObject dataObj = DataAccessUtil.getInstance().get(selQuery); 
			 Iterator it = dataObj.getRows(MENUVSTEMPLATEID);
			 while(it.hasNext())
			 {
				Row row = (Row)it.next();
			    String dName = (String) row.get("DOMAINNAME");
			    Long tId = (Long) row.get("TEMPID");
			    JSONObject configTemp = new JSONObject();
			    configTemp.put("domainName", dName);
			    configTemp.put("tempId", tId);
			    configuredTemplates.put(configTemp); 
			}
		}
		return configuredTemplates;
	}
	
	/**
	 * Replaces the menu's whole configuration: it deletes the existing rows, then adds one row per
	 * entry. An empty input skips both steps and returns an empty data object. Any exception
	 * returns null.
	 */
	private DataObject updateConfiguredTemplates(JSONArray updateDetails, Long menuId)
	{
		try
		{
			DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
			if(updateDetails.length() != 0)
			{
				Criteria criteria = new Criteria ( Column.getColumn(MENUVSTEMPLATEID, "MENUID"), menuId, 0 );	
				DataAccessUtil.getInstance().delete(criteria);
			
				for(int i = 0; i < updateDetails.length(); i++)
				{				
					JSONObject jObj = updateDetails.getJSONObject(i);
					Row row = new Row(MENUVSTEMPLATEID);
					row.set("MENUID", menuId);
					row.set("DOMAINNAME", jObj.getString("domainName"));
					row.set("TEMPID", jObj.getLong("tempId"));
					dataObj.addRow(row);	
				}
				DataAccessUtil.getInstance().add(dataObj);
			}
			return dataObj;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Updating ADMP Modify Templates in DB ");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every field's is_selected is first set to false, then set to true for fields whose value
	 * text matches a submitted value. The file is overwritten only when at least one field is
	 * given, yet an empty array still reports success.
	 */
	public JSONObject updateFieldItemsXML(JSONArray fieldsArray)
	{
		JSONObject resp = new JSONObject();
		resp.put("STATUS", 0);
		// The path is resolved against the parent of the JVM working directory.
		String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator + "Admp.xml";
		FileWriter writer = null;
		try
		{
			resp.put("MESSAGE", "User Creation Fields Configuration Failed");
			if(fieldsArray.length() > 0)
			{
				String[] fields = new String[fieldsArray.length()];
				for(int i = 0; i < fieldsArray.length(); i++ )
				{
					JSONObject field = (JSONObject) fieldsArray.get(i);
					// Each entry must have a "value" key, otherwise the call fails before the file
					// is read.
					fields[i] = field.get("value").toString();
				}
				
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				docFactory.setIgnoringComments(true);
				DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
				Document admpXmlDoc = docBuilder.parse(xmlPath);
				NodeList htmlFieldsList = admpXmlDoc.getElementsByTagName("html_fields");
				// If the file has no html_fields element, item(0) is null and the walk throws, so
				// a failure status is returned.
				Node htmlFields = htmlFieldsList.item(0);
				for(Node field = htmlFields.getFirstChild(); field != null; field = field.getNextSibling()){
					// This is reset for each field, so a field without a value element gets "" and
					// matches only an empty submitted value.
					String ldapName = "";
					if(field.getNodeType() == Node.ELEMENT_NODE){
						for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling()){
							if(fieldProp.getNodeType() == Node.ELEMENT_NODE){
								Element eElement = (Element) fieldProp;
								String nodeName = eElement.getNodeName();
								if(nodeName.equals("value"))
								{
									ldapName =  eElement.getTextContent();
								}
								else if(nodeName.equals("is_selected"))
								{
									eElement.setTextContent("false");
								}
							}
						}
						if(Arrays.asList(fields).contains(ldapName))
						{
							for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling()){
								if(fieldProp.getNodeType() == Node.ELEMENT_NODE){
									Element eElement = (Element) fieldProp;
									String nodeName = eElement.getNodeName();
									if(nodeName.equals("is_selected"))
									{
										eElement.setTextContent("true");
										// Only the first is_selected child of a matching field is
										// set to true.
										break;
									}
								}
							}
						}
					}
				}
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(admpXmlDoc);
				// The output writer is opened only after the document has been fully updated, so a
				// parse failure leaves the file untouched.
				writer = new FileWriter(new File(xmlPath), java.nio.charset.StandardCharsets.UTF_8);
				StreamResult streamResult = new StreamResult(writer);
				transformer.transform(source, streamResult);
			}
			resp.put("STATUS", 1);
			resp.put("MESSAGE", "Successfully Configured User Creation Fields");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in Updating Admp.xml file ");
			e.printStackTrace();
		}
		finally{
			// The writer is flushed and closed whether or not the transform succeeded.
			if(writer != null)
			{
				try 
				{
					writer.flush();
					writer.close();
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		return resp;
	}
	
	/**
	 * Keeps entries whose domainName is not in the list. optString gives "" for a missing name, so
	 * such entries are kept unless "" was removed.
	 */
	private JSONArray getUpdatedConfiguredTemplates(JSONArray templatesArray, ArrayList removedDomainsList)
	{
		JSONArray updatedArray = new JSONArray();
		int len = templatesArray.length();
		for (int i = 0; i < len; i++) 
		{
			JSONObject tempObj = templatesArray.getJSONObject(i);
			String domain = tempObj.optString("domainName");
			if (!removedDomainsList.contains(domain))
			{
				updatedArray.put(tempObj);
			}
		}
		return updatedArray;
	}
}
