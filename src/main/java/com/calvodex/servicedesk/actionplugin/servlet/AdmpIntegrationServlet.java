/*
 * Serves and stores, per menu id, which user-modification template applies to each domain, and
 * sets which user-creation fields are selected in an XML config file. doGet and doPost dispatch on
 * the "action" parameter, and every path writes one JSON object as plain text, which is "{}" when
 * the action is unknown or an exception is caught. getTemplateDetails fetches the template list
 * over HTTP from the associated application and checks the rows stored for the menu against it. It
 * replaces template ids that are no longer offered with the default template's id and deletes rows
 * for domains that are no longer listed. updateConfiguredTemplates replaces the whole set of rows
 * for a menu, deleting first and then adding. The default template id sits in an instance field
 * that getTemplateDetails sets and then reads later in the same call.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

/**
 * Fields are instance state, so they are shared by every request this servlet instance handles.
 */
public class AdmpIntegrationServlet extends HttpServlet {
	// for logging purpose
	private static Logger logger = Logger.getLogger(AdmpIntegrationServlet.class.getName());
	/**
	 * Table holding MENUID, DOMAINNAME and TEMPID rows; used in every query and delete below.
	 */
	String menuVsTempId = "MenuVsTempId";
	/**
	 * Key in the fetched JSON whose templates apply to every domain; also stored as the domain
	 * name when no configured rows remain.
	 */
	String allDomains = "All Domains";
	/**
	 * TEMPLATE_NAME that marks the default template whose id is copied into sysTemp.
	 */
	String systemTemplate = "admp.mgmt.fc_layout.template_name_default_template";
	/**
	 * Stays 0 until a fetched "All Domains" list contains the default template, and keeps its last
	 * value across later requests.
	 */
	Long sysTemp = 0L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject result = new JSONObject();
		String action = "";

		try {
			action = request.getParameter("action");
			if (action != null) {
				if (action.equals("GetTemplateConfiguration")) {
					// A missing or non-numeric menuid throws here; the catch leaves result as the
					// empty object.
					Long menuId = Long.parseLong(request.getParameter("menuid"));
					result = getTemplateDetails(menuId);
				} else if(action.equals("GetUserCreationFields")) {
					AdmpIntegUtil admpUtil = new AdmpIntegUtil();
					result = admpUtil.getCreateUserFields();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set after the try block, so failures still return a JSON body.
		response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result.toString());
		response.getWriter().close();
	}

	/**
	 * The SDAdmin role check for template updates happens inside updateTemplateDetails, which
	 * answers STATUS 0. For field updates the check is in the condition, so a caller without the
	 * role gets "{}".
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject result = new JSONObject();
		String action = "";

		try {
			action = request.getParameter("action");
			if (action != null) {
				if (action.equals("UpdateTemplateConfiguration")) {
					Long menuId = Long.parseLong(request.getParameter("menuid"));
					String inputFormat = request.getParameter("inputFormat");
					// inputFormat must be a JSON array of objects with domainName and tempId, the
					// shape updateConfiguredTemplates reads.
					JSONArray updateDetails = new JSONArray(inputFormat);
					result = updateTemplateDetails(updateDetails, menuId);
				} else if(action.equals("UpdateUserCreationFields") && HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					JSONArray fieldsArray = new JSONArray(request.getParameter("field_list"));
					result = updateFieldItemsXML(fieldsArray);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result.toString());
		response.getWriter().close();
	}
	
	// Get entire Template Details
	public JSONObject getTemplateDetails(Long menuId)
	{
		// Returns allModificationTemplates (domain name to template list) and configuredTemplates.
		// If the fetch yields an empty object, these are just the empty object and empty array.
		JSONObject templateDetails = new JSONObject();
		JSONObject modificationTemplates = new JSONObject();
		JSONArray configuredTemplates = new JSONArray();
		
		try 
		{
			modificationTemplates = getAdmpModificationTemplates();
			if (modificationTemplates.length() != 0) {
				// Throws when the fetched object lacks the "All Domains" key. The catch then
				// returns an empty object, because nothing has been put into templateDetails yet.
				JSONArray commonTemplates = modificationTemplates.getJSONArray(allDomains);
				// Appends each common template to every other domain's list, so lookups by domain
				// also find common templates. Example: {"All Domains":[A], "d1":[B]} becomes
				// d1:[B, A].
				for(int i = 0; i < commonTemplates.length(); i++) {
					JSONObject template = commonTemplates.getJSONObject(i);
					if(template.getString("TEMPLATE_NAME").equals(systemTemplate)) {
						sysTemp = template.getLong("TEMPLATE_ID");
					}
					Iterator itr = modificationTemplates.keys();
					while(itr.hasNext()) {
						String domainName = (String) itr.next();
						if(!domainName.equals(allDomains)) {
							modificationTemplates.getJSONArray(domainName).put(template);
						}
					}
				}
				configuredTemplates = queryConfiguredTemplates(menuId);
				JSONArray updateDetails = new JSONArray();
				JSONArray keptTemplates = new JSONArray();
				for(int j = 0; j < configuredTemplates.length(); j++) {
					JSONObject confJson = configuredTemplates.getJSONObject(j);
					String dName = confJson.getString("domainName");
					Long tId = confJson.getLong("tempId"); 
					boolean isAvailable = false;
					
					// Example: stored row d1 with tempId 7, where d1 offers only 3 and 5. The row
					// is kept with tempId set to sysTemp, and a change is queued. A stored row for
					// a domain absent from the fetched list is deleted instead.
					if(modificationTemplates.has(dName)) {
						JSONArray tempArr = modificationTemplates.getJSONArray(dName);
						for(int k = 0; k < tempArr.length(); k++) {
							JSONObject tempJson = tempArr.getJSONObject(k);
							// getLong returns a primitive long, so tId is unboxed and the ids
							// compare by value.
							if(tempJson.getLong("TEMPLATE_ID") == tId) {
								isAvailable = true;
								break;
							}
						}
						if(!isAvailable) {
							confJson.put("tempId", sysTemp);
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("domainName", dName);
							jsonObj.put("tempId", sysTemp);
							updateDetails.put(jsonObj);
						}
						keptTemplates.put(confJson);
					}
					else {
						// Deletes only this domain's rows for this menu; the row is not added to
						// keptTemplates.
						Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "DOMAINNAME"), dName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(menuVsTempId, "MENUID"), menuId, QueryConstants.EQUAL));
						DataAccessUtil.getInstance().delete(criteria);
					}
				}
				configuredTemplates = keptTemplates;
				// With nothing kept, a single "All Domains" row pointing at the default template
				// is queued.
				if(configuredTemplates.length() == 0) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("domainName", allDomains);
					jsonObj.put("tempId", sysTemp);
					updateDetails.put(jsonObj);
				}
				if(updateDetails.length() != 0) {
					// Writes the full kept list when there is one, because
					// updateConfiguredTemplates deletes every row for the menu first. Writing only
					// the changes would drop the unchanged rows.
					boolean status = updateConfiguredTemplates(configuredTemplates.length() != 0 ? configuredTemplates : updateDetails, menuId);
					if(status) {
						// Re-reads from the database after a successful write; if the write fails,
						// the in-memory list, already holding the substitutions, is used.
						configuredTemplates = getConfiguredTemplates(menuId);
					}
				}
				for(int i = 0; i < configuredTemplates.length(); i++) {
					JSONObject confTemp = configuredTemplates.getJSONObject(i);
					Long tId = confTemp.getLong("tempId");
					String tempDispName = "";
					// Every remaining domain name is either a fetched key or "All Domains", so
					// this lookup finds a list.
					JSONArray tempArr = modificationTemplates.getJSONArray(confTemp.getString("domainName"));
					for(int k = 0; k < tempArr.length(); k++) {
						JSONObject tempJson = tempArr.getJSONObject(k);
						if(tempJson.getLong("TEMPLATE_ID") == tId) {
							tempDispName = tempJson.getString("TEMPLATE_DISPLAY_NAME");
							break;
						}
					}
					
					// Stays an empty string when no template in the domain's list has the stored
					// id.
					confTemp.put("tempDispName", tempDispName);
				}
			}
			templateDetails.put("allModificationTemplates", modificationTemplates);
			templateDetails.put("configuredTemplates", configuredTemplates);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in Getting Template Details");
			e.printStackTrace();
		}
		
		return templateDetails;
	}

	public JSONObject updateTemplateDetails(JSONArray updateDetails, Long menuId)
	{
		JSONObject result = new JSONObject();
		// STATUS 0 and the failure message are set first, so only a successful write after the
		// role check reports success.
		result.put("STATUS", 0);
		
		try 
		{
			result.put("MESSAGE", "Modification Templates Configuration Failed");
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				boolean status = updateConfiguredTemplates(updateDetails, menuId);
				if(status) {
					result.put("STATUS", 1);
					result.put("MESSAGE", "Successfully Configured Modification Templates");
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in Updating Modify Templates Configuration");
			e.printStackTrace();
		}
		
		return result;
	}
	
	// Get Admp Configured Modify Templates
	public JSONObject getAdmpModificationTemplates()
	{
		String admpUrl = "";
		// Returns an empty object when no URL is registered, the response is empty, or any step
		// throws.
		JSONObject modificationTemplates = new JSONObject();
		
		try
		{
			admpUrl = (SDPAPIAssociatedApplicationsUtil.getInstance()).getAppUrl("ADManager Plus");
			if(admpUrl != null) {
				// Posts a form body asking for templates meant for user modification; the reply is
				// parsed as an object keyed by domain name.
				String resp = (CommonUtil.getInstance()).getResponseObjectFromURL(admpUrl + "/servlet/GetTemplateList", "POST", "templateFor=UserModification");
				if(!resp.equals("")) {
					modificationTemplates = new JSONObject(resp);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in Getting ADMP Modify Templates ");
			e.printStackTrace();
		}
		
		return modificationTemplates;
	}
	
	// Get Configured Templates from DB
	public JSONArray getConfiguredTemplates(Long menuId) {
		
		try 
		{
			// Exceptions are logged and turned into an empty array, so callers cannot tell a
			// failure from a menu with no rows.
			return queryConfiguredTemplates(menuId);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in Getting Configured Templates ");
			e.printStackTrace();
		}
		
		return new JSONArray();
	}
	
	private JSONArray queryConfiguredTemplates(Long menuId) throws Exception {
		
		// Each row becomes {domainName, tempId}, in the order the DataObject returns them.
		JSONArray configuredTemplates = new JSONArray();
		
		{
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(menuVsTempId));
			Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "MENUID"), menuId, QueryConstants.EQUAL);
			selQuery.setCriteria(criteria);
			selQuery.addSelectColumn(Column.getColumn(menuVsTempId, "*"));
			DataObject dataObj = DataAccessUtil.getInstance().get(selQuery);
			Iterator it = dataObj.getRows(menuVsTempId);
			while(it.hasNext()) {
				Row row = (Row) it.next();
				String dName = (String)row.get("DOMAINNAME");
				Long tId = (Long)row.get("TEMPID");
				JSONObject configTemp = new JSONObject();
				configTemp.put("domainName", dName);
				configTemp.put("tempId", tId);
				configuredTemplates.put(configTemp);
			}
		}
		
		return configuredTemplates;
	}
	
	// Update Configured Templates in DB
	public boolean updateConfiguredTemplates(JSONArray updateDetails, Long menuId) {

		// An empty updateDetails deletes nothing, writes nothing and still returns true.
		boolean status = false;
		
		try 
		{
			if(updateDetails.length() != 0) {
				Criteria criteria = new Criteria(Column.getColumn(menuVsTempId, "MENUID"), menuId, QueryConstants.EQUAL);
				// Deletion comes before adding, so the stored set is exactly the rows in
				// updateDetails. If the add throws, the menu is left with no rows and false is
				// returned.
				DataAccessUtil.getInstance().delete(criteria);
				DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
				for(int i = 0; i < updateDetails.length(); i++) {
					JSONObject jObj = updateDetails.getJSONObject(i);
					Row row = new Row(menuVsTempId);
					row.set("MENUID", menuId);
					row.set("DOMAINNAME", jObj.getString("domainName"));
					row.set("TEMPID", jObj.getLong("tempId"));
					dataObj.addRow(row);
				}
				DataAccessUtil.getInstance().add(dataObj);
			}
			status = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in Updating ADMP Modify Templates in DB ");
			e.printStackTrace();
		}
		
		return status;
	}

	public JSONObject updateFieldItemsXML(JSONArray fieldsArray) {
		JSONObject resp = new JSONObject();
		// STATUS 0 is preset so that any exception reports failure.
		resp.put("STATUS",0);
		FileWriter writer = null;
		// Resolved from the JVM's working directory, two levels into a sibling "integration"
		// folder.
		String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator + "Admp.xml";
		try {

			resp.put("MESSAGE","User Creation Fields Configuration Failed");
			// An empty array leaves the file untouched but still reports success.
			if(fieldsArray.length() > 0){
				String[] fields = new String[fieldsArray.length()];
				for(int i=0;i<fieldsArray.length();i++){
					JSONObject field = (JSONObject)fieldsArray.get(i);
					// Each element must be an object with a string "value"; anything else throws
					// and the file is not written.
					fields[i] = field.getString("value");
				}
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				docFactory.setIgnoringComments(true);
				DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
				Document admpXmlDoc = docBuilder.parse(xmlPath);
				NodeList htmlFieldsList = admpXmlDoc.getElementsByTagName("html_fields");
				// Only the first html_fields element is processed; if none exists, the traversal
				// throws and failure is reported.
				Node htmlFields = htmlFieldsList.item(0);
				for(Node field = htmlFields.getFirstChild(); field!=null; field = field.getNextSibling()){
					// Two passes over each field element. The first resets every is_selected to
					// false and records the value text. The second sets the first is_selected to
					// true when that value is in the list. Example: with ["mail"], the mail field
					// ends up true and all others false.
					String ldapName = "";
					if (field.getNodeType() == Node.ELEMENT_NODE) {
						for(Node fieldProp = field.getFirstChild(); fieldProp!=null; fieldProp = fieldProp.getNextSibling()) {
							if(fieldProp.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element)fieldProp;
								String nodeName = eElement.getNodeName();
								if(nodeName.equals("value")) {
									ldapName = eElement.getTextContent();
								}
								else if(nodeName.equals("is_selected")) {
									eElement.setTextContent("false");
								}
							}
						}
						if(Arrays.asList(fields).contains(ldapName)) {
							for(Node fieldProp = field.getFirstChild(); fieldProp!=null; fieldProp = fieldProp.getNextSibling()) {
								if(fieldProp.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element)fieldProp;
									String nodeName = eElement.getNodeName();
									if(nodeName.equals("is_selected")) {
										eElement.setTextContent("true");
										break;
									}
								}
							}
						}
					}
				}
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT,"yes");
				DOMSource source = new DOMSource(admpXmlDoc);
				// The file is overwritten in UTF-8 only after the whole document has been updated
				// in memory.
				writer = new FileWriter(new File(xmlPath), java.nio.charset.StandardCharsets.UTF_8);
				StreamResult streamResult = new StreamResult(writer);
				transformer.transform(source,streamResult);
			}
			resp.put("STATUS",1);
			resp.put("MESSAGE","Successfully Configured User Creation Fields");
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in Updating Admp.xml file ");
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, closing the writer whenever it was opened.
			if(writer != null) {
				try{
					writer.flush();
					writer.close();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return resp;
	}
}
