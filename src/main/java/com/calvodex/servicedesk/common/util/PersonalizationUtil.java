/*
 * Stores and reads personalization entries in the UserPersonalize table, each a key with JSON or
 * plain-text data. commonExecute picks an action from the submitaction parameter: add/update or
 * view. Both actions copy request fields and table columns into a PersonalizationForm through two
 * mapping tables, then leave the form and a status message on the request. The public key-based
 * methods skip the form and either query by helpdesk scope or list one user's entries with numeric
 * key suffixes removed. Messages and errors go through the static messageUtil, which only
 * getInstance assigns, so getInstance must run first.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.form.PersonalizationForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizationUtil {

	private static Logger logger=Logger.getLogger(PersonalizationUtil.class.getName());

	/**
	 * Lazily created shared instance, assigned once inside the synchronized getInstance.
	 */
	private static PersonalizationUtil filterUtil=null;

	/**
	 * Set together with the instance; every message and error path below dereferences it.
	 */
	private static MessageUtil messageUtil=null;
	
	/**
	 * Alias given to PERSONALIZEID in getQuery.
	 */
	private static final String ID = "id";
	
	/**
	 * Synchronization makes concurrent first calls create one instance and assign messageUtil
	 * once.
	 */
	public static synchronized PersonalizationUtil getInstance(){
		if(filterUtil==null){
			filterUtil=new PersonalizationUtil();
			messageUtil=MessageUtil.getInstance();
		}
		return filterUtil;
	}

	/**
	 * Any submitaction value other than the two handled ones does nothing; the parameter must be
	 * present, because equals is called on it.
	 */
	public void commonExecute(SDRequestWrapper request) throws Exception {
		String submitAction=request.getParameter("submitaction");
		if(submitAction.equals("addPersonalization")){
			addPersonalization(request);
		}
		else if(submitAction.equals("viewPersonalization")){
			viewPersonalization(request);
		}
	}

	/**
	 * Looks up the row by the exact submitted key. With no match, the form is inserted as a new
	 * row; otherwise the existing row is updated, but only by its creator or a user with the
	 * SDAdmin role.
	 */
	private void addPersonalization(SDRequestWrapper request)throws Exception{
		PersonalizationForm form=new PersonalizationForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getFilterhtmlTOJForm());
		DataObject dob=getPersonalizeDo(form.getPersonalizeKey());
		if(dob.isEmpty()){
			DataObject addedDob=SDFormUtil.getInstance().loadFormToDO(form, getFilterDBToJform());
			ResourcesUtil.getInstance().add(addedDob);
		}
		else{
			if(!ServiceDeskUtil.getInstance().getUserId().equals(dob.getFirstValue("UserPersonalize", "CREATEDBY")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			// Keep the submitted data before updateDOTOForm overwrites the form with the stored
			// row; reloading the request afterwards lets submitted fields win over stored ones.
			String newData = form.getPersonalizeData();
			SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getFilterhtmlTOJForm());
			try {
				// toJsonObject yields a JSONObject only for parsable object text; null or other
				// text skips the merge and replaces the stored data as is.
				Object keyData = toJsonObject(newData);
				if (keyData instanceof JSONObject) {
					JSONObject newJson = new JSONObject(newData);
					// With isAppend true, new keys are merged into the stored object instead of
					// replacing it. For example, stored {"a":1,"b":2} plus new
					// {"b":3,"c":4,"isAppend":true} becomes {"a":1,"b":3,"c":4}; the isAppend flag
					// itself is never stored.
					if (newJson.has("isAppend") && newJson.getBoolean("isAppend")) {
						String presentData =  (String) dob.getFirstRow("UserPersonalize").get("PERSONALIZEDDATA");;						
						JSONObject presentJson = new JSONObject(presentData);
						Iterator<String> iterator = newJson.keys();
						while (iterator.hasNext()) {
							String newKey = iterator.next();
							if (!newKey.equals("isAppend")) {
								presentJson.put(newKey, newJson.get(newKey));
							}
						}
						newData = presentJson.toString();
					}
				}
			} 
			catch (DataAccessException dae) {
				dae.printStackTrace();
			}
			form.setPersonalizeData(newData);
			DataObject updatedDob=SDFormUtil.getInstance().updateFormToDO(dob, form, getFilterDBToJform());
			ResourcesUtil.getInstance().update(updatedDob);
		}
		request.setAttribute("PersonalizationForm", form);
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.personalize.add.success"));
	}

	/**
	 * Tries the user-specific key first, then the shared one. For example, key "listview" and user
	 * 5 give "listview_5", then "listview"; if neither exists, handleKeyException throws.
	 */
	private void viewPersonalization(SDRequestWrapper request)throws Exception{
		String personalize_key = "";
		try {
			personalize_key = request.getParameter("key");
			String userPersonalizeKey = personalize_key+"_"+ServiceDeskUtil.getInstance().getUserId().toString();
			PersonalizationForm form = new PersonalizationForm();	
			DataObject dob=getPersonalizeDo(userPersonalizeKey);
			if(dob.isEmpty()){
				dob=getPersonalizeDo(personalize_key);
				if(dob.isEmpty()){
					handleKeyException(personalize_key);
				}
			}
			SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.personalize.view"));
			request.setAttribute("PersonalizationForm", form);
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While loading view personalization" + e);
			messageUtil.handleServiceDeskException(request, e);
		}
	}
	/**
	 * Returns the named top-level value as a string, using an exact key match with no user suffix
	 * or helpdesk filter. It returns null when the key is missing, the data is not a JSON object
	 * or the parameter is absent, and each of these is logged at INFO.
	 */
	public String getUserPersonalization(String personalize_key,String parameter){
		String value=null;
		try{
			DataObject dob=getPersonalizeDo(personalize_key);
			if(dob.isEmpty()){
				handleKeyException(personalize_key);
			}
			PersonalizationForm form=new PersonalizationForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, form, getFilterDBToJform());
			JSONObject data = new JSONObject(form.getPersonalizeData());
			value=data.get(parameter).toString();
		}
		catch (Exception e) {
			logger.log(Level.INFO, "The personalize data with key : {0} does not exist in the application.  ## {1} ",new Object[]{personalize_key, e.getMessage()});
		}
		return value;
	}
	/**
	 * Collects every row created by userId into one JSON object keyed by personalization key.
	 */
	public JSONObject getPersonalizedData(String userId) throws Exception
	{
	
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
    	sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID"));
    	sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
    	
    	Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL);
    	// Unless this is an MDH setup and the user has SDOrgAdmin, rows are limited to the current
    	// helpdesk or to rows with no helpdesk.
    	if(!(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
    		Criteria helpdeskIdCrit = new Criteria(new Column("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			helpdeskIdCrit = helpdeskIdCrit.or(new Criteria(new Column("UserPersonalize", "HELPDESKID"), null, QueryConstants.EQUAL));
			crit = crit.and(helpdeskIdCrit);
		} 
    	sql.setCriteria(crit);
    	DataObject dob = DataAccessUtil.getInstance().get(sql);
    	
    	JSONObject data = new JSONObject();
    	
    	Iterator itr = dob.getRows("UserPersonalize");
    	while(itr.hasNext()){
    		Row row = (Row) itr.next();
    		// Strips every underscore-plus-digits run, so "listview_5" becomes "listview". Rows
    		// that reduce to the same key overwrite each other, and the later one wins.
    		String key = row.get("PERSONALIZEKEY").toString().replaceAll("_[0-9]+", "");
    		// Data is stored as an object if it parses as one, else as an array, else as the raw
    		// string.
    		try{
    			data.put(key, new JSONObject(row.get("PERSONALIZEDDATA").toString()));
    		}catch(JSONException ex){
    			try{
    				data.put(key, new JSONArray(row.get("PERSONALIZEDDATA").toString()));
    			}catch(JSONException ex1){
    				data.put(key, row.get("PERSONALIZEDDATA").toString());
    			}
    		}
    	}
    	return data;
	}
	/**
	 * Exact key match across all helpdesks and users.
	 */
	private DataObject getPersonalizeDo(String personalize_key) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
    	sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID"));
    	sql.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
    	
    	Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalize_key, QueryConstants.EQUAL);
    	
    	sql.setCriteria(crit);
    	DataObject dob = DataAccessUtil.getInstance().get(sql);
    	
    	return dob;
	}

	/**
	 * Always throws. The key is passed as the message parameter so the error text can name it.
	 */
	private void handleKeyException(String key) throws Exception{
		logger.log(Level.INFO,"The personalize data with key : {0} does not exist in the application.",key);
		List paramsList = new LinkedList();
		paramsList.add(key);
		ServiceDeskException sde = new ServiceDeskException("Key not found");
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.projectfilter.id.notfound", paramsList));

		throw sde;
	}

	/**
	 * Maps request parameter names to PersonalizationForm properties.
	 */
	private Map getFilterhtmlTOJForm(){
		Map htmlToJform=new HashMap();
		htmlToJform.put("key", "PersonalizeKey");
		htmlToJform.put("data", "PersonalizeData");
		htmlToJform.put("is_userbased", "IsUserBased");

		return htmlToJform;
	}

	/**
	 * Maps table:column names to form properties; the uvhPKColumn entry tells the form utilities
	 * which column is the primary key.
	 */
	private Hashtable getFilterDBToJform(){
		Hashtable filterDetailsTable=new Hashtable();
		filterDetailsTable.put("UserPersonalize:PERSONALIZEID", "PersonalizeId");
		filterDetailsTable.put("UserPersonalize:PERSONALIZEKEY", "PersonalizeKey");
		filterDetailsTable.put("UserPersonalize:PERSONALIZEDDATA", "PersonalizeData");
		filterDetailsTable.put("UserPersonalize:CREATEDBY", "CreatedBy");
		filterDetailsTable.put("uvhPKColumn","UserPersonalize:PERSONALIZEID");
		return filterDetailsTable;
	}
	
	/**
	 * Selects the columns used by the key-based methods; MDHSettings adds its helpdesk criteria to
	 * the query.
	 */
	static SelectQueryImpl getQuery() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID",ID));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "CREATEDBY"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "HELPDESKID"));
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		
   		return query;
	} 
	
	/**
	 * Runs the helpdesk-scoped query and then filters in memory by exact key. addPersonalization
	 * uses the map's keys as PERSONALIZEID values.
	 */
	private LinkedHashMap<Long, RowMap<String, Object>> getPersonalisedData(String key) throws Exception
	{
		LinkedHashMap<Long, RowMap<String, Object>>dataMap = SDQueryExecutor.execQuery(getQuery(), HashDSTransformer.getTransformer(), false);
		
		dataMap = ReportUtil.filterHashMap(dataMap, "PERSONALIZEKEY", key);
		
		return dataMap;
	}
	
	/**
	 * Upserts by key within the current helpdesk scope. With no match, it inserts a row owned by
	 * the current user. With a match, it rewrites PERSONALIZEDDATA only on the matched IDs, so
	 * same-key rows outside the scope stay unchanged. No creator or role check is made on this
	 * path.
	 */
	public void addPersonalization(String key,String value) throws Exception{
		LinkedHashMap<Long, RowMap<String, Object>>dataMap = getPersonalisedData(key);
		
		if(dataMap.size()==0)
		{
			Row row = new Row("UserPersonalize");
			row.set("PERSONALIZEKEY", key);
			row.set("PERSONALIZEDDATA", value);
			row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());

			DataObject personalizeDO = ResourcesUtil.getInstance().constructDataObject();
			personalizeDO.addRow(row);
			ResourcesUtil.getInstance().add(personalizeDO);
		}
		else
		{
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("UserPersonalize");
			Column personalizeColumn = Column.getColumn("UserPersonalize", "PERSONALIZEKEY");
			Criteria personalizeCriteria = new Criteria(personalizeColumn, key, QueryConstants.EQUAL);
			// Restricting by the matched IDs keeps the update inside the rows getPersonalisedData
			// returned.
			personalizeCriteria = personalizeCriteria.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEID"), dataMap.keySet().toArray(), QueryConstants.IN));
			updateQuery.setCriteria(personalizeCriteria);
			updateQuery.setUpdateColumn("PERSONALIZEDDATA", value);
			ResourcesUtil.getInstance().update(updateQuery);
		}
	}
	/**
	 * Returns null for null, a JSONObject when the text parses as one, and otherwise the original
	 * string.
	 */
	private Object toJsonObject(String data) {
		try {
			return data == null ? data : new JSONObject(data);
		} catch (JSONException je) {
			return data;
		}
	}
	public JSONObject getPersonalization(String key) throws Exception
	{
		return getPersonalization(key, null);
	}
	/**
	 * Reads the first matching row in query order. It returns the whole object, or the nested
	 * object named by parameter, or null when no row matches; a missing or non-object parameter
	 * makes getJSONObject throw.
	 */
	public JSONObject getPersonalization(String key, String parameter) throws Exception{
		LinkedHashMap<Long, RowMap<String, Object>>dataMap = getPersonalisedData(key);

		Iterator<Map.Entry<Long, RowMap<String, Object>>> iterator = dataMap.entrySet().iterator();

		if(iterator.hasNext()) {
			String personalizeData = iterator.next().getValue().getString("PERSONALIZEDDATA");

			JSONObject json = new JSONObject(personalizeData);
			return parameter == null ? json : json.getJSONObject(parameter);
		}
		
		return null;
	}
}
