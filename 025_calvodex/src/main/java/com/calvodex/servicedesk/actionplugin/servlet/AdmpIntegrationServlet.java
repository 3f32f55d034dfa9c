/*
 * Lets the service desk read and store which ADMP user-modification template each domain uses for
 * a menu, and which user-creation fields are marked selected in a local XML file. GET requests
 * fetch the template list from ADMP, reconcile it against the MenuVsTempId rows for the menu
 * (repairing or deleting stale rows), and return both as JSON. POST requests either overwrite the
 * menu's rows or rewrite the XML. The configured ADMP build number chooses between two ADMP
 * endpoints. Both handlers catch every exception and still write whatever JSON was built, so a
 * failure reaches the client as an empty object or a STATUS 0 result.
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

public class AdmpIntegrationServlet extends HttpServlet{
    private static Logger logger = Logger.getLogger(AdmpIntegrationServlet.class.getName());
    /**
     * Table holding one row per menu and domain, with columns MENUID, DOMAINNAME and TEMPID.
     */
    private static final String MENUVSTEMPLATEID = "MenuVsTempId";
    /**
     * Key in the ADMP response for templates shared by every domain; also the domain name stored
     * when a menu falls back to the system template.
     */
    private static final String ALLDOMAINS = "All Domains";
    /**
     * Template name used to find the ID of the fallback template among the shared templates.
     */
    private static final String SYSTEMTEMPLATE = "admp.mgmt.fc_layout.template_name_default_template";

    /**
     * Dispatches on the action parameter; an absent or unknown action, or any exception, sends
     * back an empty JSON object.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject result = new JSONObject();
        String action = "";
        try {
        	AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
            action = request.getParameter("action");
			// Defaults to "0" when unset; parseInt throws on a non-numeric value, and since this
			// runs before dispatch, every GET action then returns {}.
			String admpBuildNumber = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER","ADMP_INTEGRATION", "0");
			Integer productVersion = Integer.parseInt(admpBuildNumber);
            if (action != null){
                if(action.equals("GetTemplateConfiguration")){
                    // A missing menuid makes parseLong throw, which lands in the catch block.
                    Long menuId = Long.parseLong(request.getParameter("menuid"));
                    // May be null when the session has no user; it is only passed on for the ADMP
                    // auth token lookup.
                    Long userID = (Long)request.getSession().getAttribute("userID");
                    result = getTemplateDetails(menuId, userID);
                }
                else if (action.equals("GetUserCreationFields")){
					result = admpUtil.getCreateUserFields();
					result.put("build_number", productVersion);
				}
				else if (action.equals("getUserCreationFormFields")){
                    // Takes the user from ServiceDeskUtil rather than the session, unlike the
                    // template branch.
                    Long userId =  ServiceDeskUtil.getInstance().getUserId();
					result = admpUtil.getUserCreationFormFields(userId);
					result.put("build_number", productVersion);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        // The attachment header is set on every response, including the empty one after a failure.
        response.setHeader("Content-Disposition", "attachment; filename=response.json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(result.toString());
        response.getWriter().close();
    }

    /**
     * Dispatches on the action parameter; a non-admin asking to update user-creation fields falls
     * through and receives {}.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject result = new JSONObject();
        String action = "";
        try {
            action = request.getParameter("action");
            if (action != null){
                // The SDAdmin role check for this action is done inside updateTemplateDetails, not
                // here.
                if(action.equals("UpdateTemplateConfiguration")){
                    Long menuId = Long.parseLong(request.getParameter("menuid"));
                    String inputFormat = request.getParameter("inputFormat");
                    // Expects a JSON array of {domainName, tempId} objects; malformed text throws
                    // and yields {}.
                    JSONArray updateDetails = new JSONArray(inputFormat);
                    result = updateTemplateDetails(updateDetails, menuId);
                }
				else if(action.equals("UpdateUserCreationFields") && HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					JSONArray fieldsArray = new JSONArray(request.getParameter("field_list"));
					result = updateFieldItemsXML(fieldsArray);
				}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=response.txt");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(result.toString());
        response.getWriter().close();
    }

    /**
     * Returns {allModificationTemplates, configuredTemplates}, with a tempDispName added to each
     * configured entry. When ADMP returns nothing, both stay empty and the database is not
     * touched. Otherwise the stored rows are repaired as a side effect: rows for domains ADMP no
     * longer lists are deleted, and rows whose template is gone are switched to the system
     * template.
     */
    public JSONObject getTemplateDetails(Long menuId,Long userID){
        JSONObject templateDetails = new JSONObject();
        JSONObject modificationTemplates = new JSONObject();
        JSONArray configuredTemplates = new JSONArray();
        // Stays 0 when no shared template carries the system template name, so any fallback then
        // stores template ID 0.
        Long sysTemp= 0L;
        try{
            modificationTemplates = getAdmpModificationTemplates(userID);
            if(modificationTemplates.length() != 0){
                // Templates common to all domains are added to every domain's list
                JSONArray commonTemplates = modificationTemplates.getJSONArray(ALLDOMAINS);
                for(int i=0; i < commonTemplates.length();i++){
                    JSONObject temp = commonTemplates.getJSONObject(i);
                    if(temp.getString("TEMPLATE_NAME").equals(SYSTEMTEMPLATE)){
                        sysTemp = temp.getLong("TEMPLATE_ID");
                    }
                    // Appends the shared template to every other domain's array in place. For
                    // example, with two shared templates and domains A and B, each of A and B
                    // gains both. The returned allModificationTemplates therefore includes these
                    // copies.
                    Iterator itr = modificationTemplates.keys();
                    while(itr.hasNext()){
                        String domainName = (String) itr.next();
                        if(!domainName.equals(ALLDOMAINS)){
                            modificationTemplates.getJSONArray(domainName).put(temp);
                        }
                    }
                }
                configuredTemplates = queryConfiguredTemplates(menuId);
                ArrayList deletedDomains = new ArrayList();
                JSONArray updateDetails = new JSONArray();
                for(int j=0 ; j < configuredTemplates.length(); j++){
                    JSONObject confJson = configuredTemplates.getJSONObject(j);
                    String dName = confJson.getString("domainName");
                    Long tId = confJson.getLong("tempId");
                    boolean isAvailable = false;
                    // Three outcomes: the domain is known and its template is found (left as is),
                    // the domain is known but the template is not (switched to sysTemp and queued
                    // for writing), or the domain is unknown (its rows are deleted).
                    if(modificationTemplates.has(dName)){
                        JSONArray tempArr = modificationTemplates.getJSONArray(dName);
                        for(int k = 0 ; k < tempArr.length(); k++){
                            JSONObject tempJson = tempArr.getJSONObject(k);
                            // tId is unboxed here, so the IDs are compared by value rather than by
                            // reference.
                            if(tempJson.getLong("TEMPLATE_ID") == tId){
                                isAvailable = true;
                                break;
                            }
                        }
                        // Configured template no longer exists; fall back to the system template
                        if(!isAvailable){
                            // Changes the entry inside configuredTemplates itself, so the later
                            // rewrite stores the fallback.
                            confJson.put("tempId", sysTemp);
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("domainName", dName);
                            jsonObj.put("tempId", sysTemp);
                            updateDetails.put(jsonObj);
                        }
                    }
                    else{
                        deletedDomains.add(dName);
                        // Removes stored rows whose domain name matches.
                        Criteria criteria = new Criteria(Column.getColumn(MENUVSTEMPLATEID, "DOMAINNAME"), dName, QueryConstants.EQUAL);
                        DataAccessUtil.getInstance().delete(criteria);
                    }
                }
                if(deletedDomains.size() > 0){
                    // Drops the deleted domains so the rewrite below does not store them again.
                    configuredTemplates = getUpdatedConfiguredTemplates(configuredTemplates, deletedDomains);
                }
                // With no stored rows left, the menu falls back to the system template for All
                // Domains.
                if(configuredTemplates.length() == 0){
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("domainName", ALLDOMAINS);
                    jsonObj.put("tempId", sysTemp);
                    updateDetails.put(jsonObj);
                }
                // Nothing is rewritten when every stored template is still valid; rows for deleted
                // domains were already removed above.
                if(updateDetails.length() != 0){
                    // This deletes every row for the menu and writes the remaining configured
                    // entries, with fallbacks in place, or the All Domains fallback when none remain.
                    DataObject menuObj = updateConfiguredTemplates(configuredTemplates.length() != 0 ? configuredTemplates : updateDetails, menuId);
                    // If the write returns null, configuredTemplates keeps the in-memory values
                    // built above.
                    if(menuObj != null && menuObj.containsTable(MENUVSTEMPLATEID)){
                        configuredTemplates = new JSONArray();
                        // Every written row is reported back.
                        Iterator menuRows = menuObj.getRows(MENUVSTEMPLATEID);
                        while(menuRows.hasNext()){
                            Row menuRow = (Row)menuRows.next();
                            String dName = (String)menuRow.get("DOMAINNAME");
                            Long tId = (Long)menuRow.get("TEMPID");
                            JSONObject configTemp = new JSONObject();
                            configTemp.put("domainName", dName);
                            configTemp.put("tempId", tId);
                            configuredTemplates.put(configTemp);
                        }
                    }
                }
                // Looks up display names per domain; a tempId with no matching template, such as a
                // fallback ID of 0, gets an empty name.
                for(int i=0 ;i<configuredTemplates.length(); i++){
                    JSONObject confTemp = configuredTemplates.getJSONObject(i);
                    Long tId = confTemp.getLong("tempId");
                    String tempDispName = "";
                    // The All Domains fallback entry resolves, because that key is known to exist
                    // at this point.
                    JSONArray tempArr = modificationTemplates.getJSONArray(confTemp.getString("domainName"));
                    for(int k = 0 ; k < tempArr.length(); k++){
                        JSONObject tempJson = tempArr.getJSONObject(k);
                        if(tempJson.getLong("TEMPLATE_ID") == tId){
                            tempDispName = tempJson.get("TEMPLATE_DISPLAY_NAME").toString();
                            break;
                        }
                    }
                    confTemp.put("tempDispName",tempDispName);
                }
            }
            templateDetails.put("allModificationTemplates",modificationTemplates);
            templateDetails.put("configuredTemplates",configuredTemplates);
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in Getting Template Details");
            e.printStackTrace();
        }
        return templateDetails;
    }

    /**
     * Reports STATUS 1 only when the caller holds SDAdmin and the write returns a DataObject
     * containing the table; otherwise STATUS stays 0.
     */
    public JSONObject updateTemplateDetails(JSONArray updateDetails, Long menuId){
        JSONObject result = new JSONObject();
        result.put("STATUS", 0);
        try{
            // Set before the role check, so a non-admin also receives this failure message.
            result.put("MESSAGE", "Modification Templates Configuration Failed");
            if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                DataObject menuObj = updateConfiguredTemplates(updateDetails, menuId);
                if (menuObj != null && menuObj.containsTable(MENUVSTEMPLATEID)) {
                    result.put("STATUS", 1);
                    result.put("MESSAGE", "Successfully Configured Modification Templates");
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in Updating Modify Templates Configuration");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the parsed ADMP response keyed by domain name, with the All Domains key for shared
     * templates. It returns an empty object when no ADMP URL is configured, the response is empty,
     * or anything throws.
     */
    public JSONObject getAdmpModificationTemplates(Long userID){
        String admpUrl = "";
        JSONObject modificationTemplates = new JSONObject();
        try{
            admpUrl = IntegrationUtil.getInstance().getMEAppURL("ADManager Plus");
            if(admpUrl != null){
                String content = "templateFor=UserModification";
                AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
				String authToken = null;
                // Same defaulted build number as in doGet; a non-numeric value throws and returns
                // the empty object.
                String admpBuildNumber = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER","ADMP_INTEGRATION", "0");
				Integer productVersion = Integer.parseInt(admpBuildNumber);
				String templatesAPIURL = "/servlet/GetTemplateList";
				// Newer ADMP builds expose the REST API, which requires an auth ticket
				if(productVersion >= 7230){
					templatesAPIURL = "/RestAPI/GetUserTemplateList";
					JSONObject authObject = IntegrationUtil.getInstance().getAuthToken(userID, "ADManager Plus");
					if(authObject != null && authObject.has("AuthTicket")) {
						// authToken stays null when no ticket is returned, and the request is
						// still sent.
						authToken = authObject.getString("AuthTicket");
					} 
				}
				
                String resp = admpUtil.getResponseObjectFromURL(admpUrl + templatesAPIURL, "POST", content, authToken);
                // A null response would make equals throw, which also ends in the catch block.
                if (!resp.equals("")){
                    modificationTemplates = new JSONObject(resp);
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in Getting ADMP Modify Templates ");
            e.printStackTrace();
        }
        return modificationTemplates;
    }

    /**
     * Public form of queryConfiguredTemplates that logs any failure and returns an empty array in
     * its place.
     */
    public JSONArray getConfiguredTemplates(Long menuId) {
        try {
            return queryConfiguredTemplates(menuId);
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in Getting Configured Templates ");
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Maps every MenuVsTempId row for the menu to {domainName, tempId}. It throws instead of
     * catching, so getTemplateDetails stops on a query error.
     */
    private JSONArray queryConfiguredTemplates(Long menuId) throws Exception {
        JSONArray configuredTemplates = new JSONArray();
        {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(MENUVSTEMPLATEID));
            Criteria criteria = new Criteria(Column.getColumn(MENUVSTEMPLATEID, "MENUID"),menuId,QueryConstants.EQUAL);
            selQuery.setCriteria(criteria);
            selQuery.addSelectColumn(Column.getColumn(MENUVSTEMPLATEID, "*"));
            DataObject dataObj = DataAccessUtil.getInstance().get(selQuery);
            Iterator it = dataObj.getRows(MENUVSTEMPLATEID);
            while(it.hasNext()){
                Row row = (Row)it.next();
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

    /**
     * Replaces all of a menu's rows: it deletes them by MENUID, then inserts one row per entry. An
     * empty array returns an empty DataObject and changes nothing. On any exception it returns
     * null, and if the insert is what fails, the delete has already run.
     */
    private DataObject updateConfiguredTemplates(JSONArray updateDetails, Long menuId){
        try{
            DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
            if(updateDetails.length() != 0){
                Criteria criteria = new Criteria(Column.getColumn(MENUVSTEMPLATEID, "MENUID"), menuId, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(criteria);

                for(int i = 0 ;i<updateDetails.length(); i++){
                    JSONObject jObj = updateDetails.getJSONObject(i);
                    Row row = new Row(MENUVSTEMPLATEID);
                    row.set("MENUID", menuId);
                    row.set("DOMAINNAME", jObj.getString("domainName"));
                    row.set("TEMPID", jObj.getLong("tempId"));
                    dataObj.addRow(row);
                }
                DataAccessUtil.getInstance().add(dataObj);
            }
            return  dataObj;
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in Updating ADMP Modify Templates in DB ");
            e.printStackTrace();
        }
        return  null;
    }

	/**
	 * Sets is_selected to "true" for each html_fields child whose value text appears in the
	 * request, and to "false" for all others. It then writes the document back to Admp.xml, which
	 * is resolved relative to the working directory. An empty array skips the file entirely yet
	 * still reports STATUS 1.
	 */
	public JSONObject updateFieldItemsXML(JSONArray fieldsArray){
		JSONObject resp = new JSONObject();
		resp.put("STATUS", 0);
		String xmlPath = System.getProperty("user.dir")+ File.separator +".." + File.separator +  "integration" +
		 File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator + "Admp.xml";
		FileWriter writer = null;
		try{
			resp.put("MESSAGE", "User Creation Fields Configuration Failed");
			if(fieldsArray.length() > 0){
				String[] fields = new String[fieldsArray.length()];
				for(int i=0; i<fieldsArray.length(); i++){
					JSONObject field = (JSONObject)fieldsArray.get(i);
					// Each array element must be an object with a value key; a missing key throws
					// and leaves STATUS 0.
					fields[i] = field.get("value").toString();
				}
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				docFactory.setIgnoringComments(true);
				// The DocumentBuilder is obtained through VulnerabilityUtil from the configured
				// factory.
				DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
				Document admpXmlDoc = docBuilder.parse(xmlPath);
				NodeList htmlFieldsList = admpXmlDoc.getElementsByTagName("html_fields");
				// If the file has no html_fields element this is null, the loop below throws, and
				// STATUS stays 0.
				Node htmlFields = htmlFieldsList.item(0);
				// Deselect every field, then reselect the ones whose value is in the request
				for(Node field = htmlFields.getFirstChild(); field != null; field = field.getNextSibling())
				{
					// Reset for each field; a field without a value child keeps "" and is selected
					// only if "" was sent.
					String ldapName = "";
					if (field.getNodeType() == Node.ELEMENT_NODE){
						for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling())
						{
							if (fieldProp.getNodeType() == Node.ELEMENT_NODE)
							{
								Element eElement = (Element) fieldProp;
								String nodeName = eElement.getNodeName();
								if(nodeName.equals("value")){
									ldapName = eElement.getTextContent();
								}
								else if (nodeName.equals("is_selected")){
									eElement.setTextContent("false");
								}

							}

						}
						// Exact string match. For example, with fields ["mail"], the field whose
						// value is "mail" is set back to true while every other field stays false.
						if(Arrays.asList(fields).contains(ldapName)){
							for(Node fieldProp = field.getFirstChild(); fieldProp != null; fieldProp = fieldProp.getNextSibling())
							{
								if (fieldProp.getNodeType() == Node.ELEMENT_NODE)
								{
									Element eElement = (Element) fieldProp;
									String nodeName = eElement.getNodeName();
									if(nodeName.equals("is_selected")){
										eElement.setTextContent("true");
										// Only the first is_selected child is set to true.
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
				// Opening the writer truncates Admp.xml, so a failure during transform can leave
				// it partly written; the finally block closes the writer.
				writer = new FileWriter(new File(xmlPath));
				StreamResult streamResult = new StreamResult(writer);
				transformer.transform(source,streamResult);
			}
			// Reached only when nothing above threw.
			resp.put("STATUS", 1);
			resp.put("MESSAGE", "Successfully Configured User Creation Fields");
		}
		catch (Exception e){
			logger.log(Level.INFO, "Exception in Updating Admp.xml file ");
			e.printStackTrace();
		}
		finally{
			if(writer != null){
				try{
					writer.flush();
					writer.close();
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return resp;
	}

    /**
     * Keeps the entries whose domainName is not in the removed list, preserving their order; an
     * entry without a domainName is read as "" by optString.
     */
    private JSONArray getUpdatedConfiguredTemplates(JSONArray templatesArray, ArrayList removedDomainsList){
        JSONArray updatedArray = new JSONArray();
        int len = templatesArray.length();
        for(int i =0;i<len;i++){
            JSONObject tempObj = templatesArray.getJSONObject(i);
            String domain = tempObj.optString("domainName");
            if(!removedDomainsList.contains(domain)){
                updatedArray.put(tempObj);
            }
        }
        return updatedArray;
    }
}
