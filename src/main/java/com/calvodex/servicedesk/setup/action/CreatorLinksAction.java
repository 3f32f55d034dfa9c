/*
 * Serves JSON for the creator links feature: a list of named URLs kept in the CreatorLinkDetails
 * table, plus three settings (display_name, show_to_requesters, is_enabled) kept in GlobalConfig
 * under the CreatorLinks category. Each handler writes through sendResponse, and each failure it
 * catches is reported as a JSON object with a status field. saveConfigDetails, saveEnableStatus
 * and getConfigDetails first require the SDAdmin role. getLinks and getNameAndStatus decide
 * visibility from the enable flag and, for requesters, the show_to_requesters flag. Saving a
 * configuration updates the changed settings through updateGlobalConfig, then replaces the whole
 * link list with the submitted one after validating each link and checking for duplicate names.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HeaderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatorLinksAction extends DispatchAction {
	
	/**
	 * This category name and the three parameter names below are also used as the JSON keys in
	 * requests and responses.
	 */
	private static final String CREATOR_LINKS =  "CreatorLinks";
	private static final String DISPLAY_NAME =  "display_name";
	private static final String SHOW_TO_REQUESTERS =  "show_to_requesters";
	private static final String IS_ENABLED =  "is_enabled";
	private static Logger logger = Logger.getLogger(CreatorLinksAction.class.getName());

    /**
     * Expects a quick_links request parameter holding a JSON object with display_name,
     * show_to_requesters and an added_creator_link array. The settings are persisted in their own
     * update before the link rows are rebuilt and written in a second update.
     */
    public void saveConfigDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, Exception
    {
    	JSONObject responseJson = null;

    	try
		{
    		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
				sendAccessDeniedResponse(request, response);
				return;
			}
    		
    		JSONObject jsonData = new JSONObject(request.getParameter("quick_links"));

    		//		Global configs update    		
    		updateGlobalConfig(jsonData);
    		// CreatorLinksDetails update
    		JSONObject creatorLinkJson = null;
    		Row updatedRow = null;
    		DataObject creatorLinksDO = DataAccessUtil.getInstance().get("CreatorLinkDetails", (Criteria) null);
    		JSONArray added_creator_link = jsonData.getJSONArray("added_creator_link");
    		
    		// Every stored row is removed from the data object and each submitted link is added,
    		// so the list is replaced rather than merged. For example, 3 stored links and 2
    		// submitted ones give 3 deletions and 2 inserts in the single update at the end.
    		if(!creatorLinksDO.isEmpty() || added_creator_link.length()>0){
    			Row r=null;
    			
    			while(!creatorLinksDO.isEmpty()) {
    				r = creatorLinksDO.getFirstRow("CreatorLinkDetails");
    				creatorLinksDO.deleteRow(r);
    			}
    		}
    		for(int i=0;i< added_creator_link.length();i++) {    		
    			creatorLinkJson= added_creator_link.getJSONObject(i);
				// isUpdate is false, so no ID is read from the JSON and an id key in the submitted
				// link is ignored.
				updatedRow=buildRowFromJson(creatorLinkJson, false);
	    		creatorLinksDO.addRow(updatedRow);
    		}
    		
    		// The duplicate check runs before the update, so a repeated name throws and nothing in
    		// this link list is written.
    		checkDuplication(creatorLinksDO);

			DataObject addedOrUpdatedDO = ResourcesUtil.getInstance().update(creatorLinksDO);
			logger.log(Level.FINE, "CreatorApp details updated successfully. Updated DO:" + addedOrUpdatedDO);
			responseJson = new JSONObject().put("status", "success");
		}
		catch (Exception e)
		{
			// Any failure gives the status error, and a system log entry is attempted. If that
			// logging also fails, the status becomes a fixed English message instead. The finally
			// block guarantees that responseJson is set before sendResponse runs.
			e.printStackTrace();
			logger.log(Level.INFO, "Error while updating CreatorApp details");
			String errorMessage = null;

			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS), "Error during add/update", "", 1, 2);
				errorMessage = "error";
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				errorMessage = "Error while updating details";
			}
			finally
			{
				responseJson = new JSONObject().put("status", errorMessage);
			}
		}

    	sendResponse(response, responseJson);
    }
    
    /**
     * A link's name must be 1 to 100 characters and its URL 1 to 2000, both measured after
     * trimming, and the URL must pass urlValidation. Name and URL are stored trimmed, the
     * description as given, and index becomes ORDERID. A missing key makes getString throw a
     * JSONException, which fails the whole save.
     */
    private Row buildRowFromJson(JSONObject creatorLinkJson, boolean isUpdate) throws Exception{
    	validate(creatorLinkJson.getString("name"), 1, 100, "Link Name");
		validate(creatorLinkJson.getString("url"), 1, 2000, "Link Url");
		
		urlValidation(creatorLinkJson.getString("url").trim());
		Row updatedRow=new Row("CreatorLinkDetails");
		if(isUpdate)
			updatedRow.set("ID", creatorLinkJson.getLong("id"));
		updatedRow.set("SHOW_TO_REQUESTERS", creatorLinkJson.getBoolean("show_to_requesters"));
		updatedRow.set("NAME", (creatorLinkJson.getString("name")).trim());
		updatedRow.set("URL", (creatorLinkJson.getString("url")).trim());
		updatedRow.set("DESCRIPTION", creatorLinkJson.getString("description"));
		updatedRow.set("ORDERID", creatorLinkJson.getLong("index"));

		return updatedRow;
    }
    
    public static void urlValidation(String url) throws Exception {
		Pattern p = Pattern.compile("^(http|https|ftp)://.*", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(url);
		if (!m.matches()) {
			throw new Exception("improper link url");
		}
	}
    
    /**
     * HashSet.add returns false for a name it has already seen, so the second occurrence throws.
     * Names are compared exactly, so Team and team count as different.
     */
    private void checkDuplication(DataObject creatorLinksDO) throws Exception
    {
    	HashSet<String> hs = new HashSet<String>(); 
		Iterator ite = creatorLinksDO.getRows("CreatorLinkDetails");
		while(ite.hasNext()) {
			Row r = (Row) ite.next();
			if(!hs.add((String) r.get("NAME")))
				throw new Exception("Duplicate entries found");
		}
    }
    
    /**
     * Lengths are taken after trimming, so an all-space value fails a minimum of 1. A null value
     * throws a NullPointerException. The empty message is used for any minLength failure.
     */
    public void validate(String paramVal, int minLength, int maxLength, String paramName) throws Exception
	{
		if (paramVal.trim().length() < minLength)
		{
			throw new Exception(paramName + " length should not be empty");
		}

		if (paramVal.trim().length() > maxLength)
		{
			throw new Exception(paramName + " length should not be more than " + maxLength + " characters");
		}
	}
    
    /**
     * The is_enabled string in the submitted quick_links JSON is compared with the stored
     * PARAMVALUE as text. Only a differing or absent stored value is written and logged. Otherwise
     * the localized no-changes status is returned. Because the comparison is textual, TRUE against
     * true counts as a change.
     */
    public void saveEnableStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
    {
    	JSONObject responseJson = null;

    	try
		{
    		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
				sendAccessDeniedResponse(request, response);
				return;
			}
    		
    		JSONObject jsonData = new JSONObject(request.getParameter("quick_links"));

    		// The whole GlobalConfig table is loaded, and the is_enabled row for CreatorLinks is
    		// then picked by criteria.
    		DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
    		Row isEnabledRow = globalConfigDO.getRow("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(IS_ENABLED, CREATOR_LINKS));
    		String isEnabledFromUser = jsonData.getString(IS_ENABLED);
    		if (isEnabledRow != null && ((String) isEnabledRow.get("PARAMVALUE")).equals(isEnabledFromUser))
			{
				responseJson = new JSONObject().put("status", new SDResourceBundle(request).getString("sdp.inventory.audit.nochanges"));
				
			}
    		else
    		{
    			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(IS_ENABLED, CREATOR_LINKS, isEnabledFromUser);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS), "Configuration entries are updated. \nis_enabled:" + isEnabledFromUser, "INFO", 2, 2);
				
				logger.log(Level.FINE, "CreatorApp details updated successfully.");
				responseJson = new JSONObject().put("status", new SDResourceBundle(request).getString("sdp.common.success"));
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Error while updating CreatorApp details");
			String errorMessage = null;

			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS), "Error during add/update", "", 1, 2);
				errorMessage = new SDResourceBundle(request).getString("sdp.common.error");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				errorMessage = "Error while updating details";
			}
			finally
			{
				responseJson = new JSONObject().put("status", errorMessage);
			}
		}
		sendResponse(response, responseJson);
    }
    
    /**
     * Access is denied when is_enabled is not true, or when a requester asks while
     * show_to_requesters is not true. Boolean.parseBoolean returns false for null, so a missing
     * setting counts as disabled. Requesters get only the rows flagged SHOW_TO_REQUESTERS, and the
     * output leaves out id, flag and order.
     */
    public void getLinks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
    {
    	JSONArray creatorLinksList = null;
    	JSONObject responseJSON = null;
		try
		{
			String show_to_req =  GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
			String is_enabled =  GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS);

			if(	( !Boolean.parseBoolean(is_enabled) ) ||
					( ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !Boolean.parseBoolean(show_to_req) ) )
			{
				sendAccessDeniedResponse(request, response);
				return;
			}
			DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
			Iterator ite;
    		if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
				Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), Boolean.valueOf(true), QueryConstants.EQUAL);
    			ite = creatorLinksDO.getRows("CreatorLinkDetails", criteria);
    		}
    		else
    			ite = creatorLinksDO.getRows("CreatorLinkDetails");
    		
			creatorLinksList = new JSONArray();
			while (ite.hasNext())
			{
				Row r = (Row) ite.next();

				JSONObject creatorLinkJson = new JSONObject();
				creatorLinkJson.put("name", (String) r.get("NAME"));
				creatorLinkJson.put("url", (String) r.get("URL"));
				creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
				
				creatorLinksList.put(creatorLinkJson);
			}
			
			// The cast to Object selects JSONObject.put(String, Object), so the array is stored as
			// the value.
			responseJSON = new JSONObject().put("quick_links", (Object) creatorLinksList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errorMsg = null;
			logger.log(Level.FINER, "Error while getting CreatorApp details");

			try
			{
				errorMsg = new SDResourceBundle(request).getString("sdp.common.error");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				errorMsg = "Error while getting CreatorApp details";
			}
			finally
			{
				responseJSON = new JSONObject().put("status", errorMsg);
			}
		}
		
		sendResponse(response, responseJSON);
    }
    
    /**
     * Admin-only. Returns every cached link with its id, flag and index, along with the three
     * settings and the marketing-page flag, which HeaderUtil derives from the enable state and the
     * display name.
     */
    public void getConfigDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
    {
    	JSONObject responseJson = null;
    	JSONArray creatorLinksList = null;
		try
		{
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
				sendAccessDeniedResponse(request, response);
				return;
			}
			DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
			Iterator ite = creatorLinksDO.getRows("CreatorLinkDetails");
			creatorLinksList = new JSONArray();
			while (ite.hasNext())
			{
				Row r = (Row) ite.next();

				JSONObject creatorLinkJson = new JSONObject();
				creatorLinkJson.put("id", (Long) r.get("ID"));
				creatorLinkJson.put("name", (String) r.get("NAME"));
				creatorLinkJson.put("url", (String) r.get("URL"));
				creatorLinkJson.put(SHOW_TO_REQUESTERS, (Boolean) r.get("SHOW_TO_REQUESTERS"));
				creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
				creatorLinkJson.put("index", ((Integer)r.get("ORDERID")));
				
				
				creatorLinksList.put(creatorLinkJson);
			}
			
			responseJson = new JSONObject();
			boolean isCreatorLinksEnabled = Boolean.parseBoolean( GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS) );
			responseJson.put(IS_ENABLED, isCreatorLinksEnabled);
			String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS);
			responseJson.put(DISPLAY_NAME, displayName);
			responseJson.put(SHOW_TO_REQUESTERS, Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS)));
			responseJson.put("show_marketting_page", HeaderUtil.getInstance().showMarkettingPage(isCreatorLinksEnabled, displayName));
			// JSONObject.append wraps the value in a new JSONArray when the key is absent.
			// quick_links therefore holds an array whose single element is the link array, for
			// example [[{...},{...}]], unlike the flat array that getLinks puts.
			responseJson.append("quick_links", (Object) creatorLinksList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.FINER, "Error while getting CreatorApp details");
			responseJson = new JSONObject();

			try
			{
				responseJson.put("status", new SDResourceBundle(request).getString("sdp.common.error"));
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				responseJson.put("status", "Error while getting CreatorApp details");
			}
		}
		sendResponse(response, responseJson);
    }
    
    /**
     * The content type and UTF-8 encoding are set before getWriter, because the servlet API
     * applies the character encoding only if it is set before the writer is obtained.
     */
    private void sendResponse(HttpServletResponse response,  JSONObject responseJSON) throws IOException
    {
    	PrintWriter out = null;
    	response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		out = response.getWriter();
		out.println(responseJSON.toString());
		out.flush();
    }
    
    /**
     * The denial is an ordinary JSON body holding a localized status message, and the HTTP status
     * is left unchanged. Callers return right after calling this.
     */
    private void sendAccessDeniedResponse(HttpServletRequest request,  HttpServletResponse response) throws Exception
    {
    	sendResponse(response, new JSONObject().put("status", new SDResourceBundle(request).getString("sdp.robo.messages.accessdenied")));
    }
    
    /**
     * No role check is made. For a requester, is_enabled is true only when both the enable and
     * show_to_requesters flags are true, and show_marketting_page is always false. display_name is
     * returned to everyone.
     */
    public void getNameAndStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	JSONObject responseJson = new JSONObject();
    	boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS));
    	String show_to_req =  GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
    	String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS);
    	if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
			responseJson.put(IS_ENABLED, isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req));
			responseJson.put("show_marketting_page", false);
    	}
    	else
    	{
    		responseJson.put(IS_ENABLED, isCreatorLinksEnabled);    		
			responseJson.put("show_marketting_page", HeaderUtil.getInstance().showMarkettingPage(isCreatorLinksEnabled, displayName));
    	}
		responseJson.put(DISPLAY_NAME, displayName);
		
		sendResponse(response, responseJson);
    }
    
    /**
     * The display name must be 1 to 50 characters after trimming, while show_to_requesters is not
     * length-checked. Changes are applied to a clone of the cached GlobalConfig data object. The
     * data object is written, and a system log entry made, only when at least one line was
     * appended to the base message. For example, changing only the name gives "Configuration
     * entries are updated.\ndisplay_name:Tools".
     */
    private void updateGlobalConfig(JSONObject jsonData) throws Exception {
    	validate(jsonData.getString(DISPLAY_NAME), 1, 50, "App Display Name");
		
    	StringBuilder errorLogDetails = new StringBuilder("Configuration entries are updated.");
		
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		globalConfigDO = (DataObject) globalConfigDO.clone();
		
		if(updateEachParam(DISPLAY_NAME, jsonData.getString(DISPLAY_NAME), globalConfigDO))
			errorLogDetails.append("\n").append(DISPLAY_NAME).append(":").append(jsonData.getString(DISPLAY_NAME));
		if(updateEachParam(SHOW_TO_REQUESTERS, jsonData.getString(SHOW_TO_REQUESTERS), globalConfigDO))				
			errorLogDetails.append("\n").append(SHOW_TO_REQUESTERS).append(":").append(jsonData.getString(SHOW_TO_REQUESTERS));
		if(!errorLogDetails.toString().equals("Configuration entries are updated.")) {
			
			ResourcesUtil.getInstance().update(globalConfigDO);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS), errorLogDetails.toString(), "INFO", 2, 2);
		}
    }
    
    /**
     * Compares the stored PARAMVALUE with the user's value as strings and returns true when they
     * differ, so the caller logs that parameter. Under an MSP license the value is written at once
     * through ServiceDeskUtil. Otherwise only the caller's cloned data object is changed, and
     * updateGlobalConfig persists it later.
     */
    private boolean updateEachParam(String globalConfigParam, String paramValueFromUser, DataObject globalConfigDO) throws Exception {
    	Row globalConfigRow = GlobalConfigUtil.getInstance().getGlobalConfigRow(CREATOR_LINKS, globalConfigParam);
		globalConfigRow = (Row) globalConfigRow.clone();
		if(!((String) globalConfigRow.get("PARAMVALUE")).equals(paramValueFromUser)) {
			if(ServiceDeskUtil.getInstance().isMSPLicense())
				ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig(CREATOR_LINKS, globalConfigParam, paramValueFromUser);
			else {
				globalConfigRow.set("PARAMVALUE", paramValueFromUser);
				globalConfigDO.updateRow(globalConfigRow);
			}
			return true;
		}
		return false;
	}
    
    
}
