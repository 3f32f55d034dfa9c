/*
 * Manages the single network proxy record in NetworkProxyDetails. It reads the record into a
 * cached ProxySettingsForm, validates and saves values from the request, deletes the record, and
 * sends the current values to ConfigurationInterface's upload tool. The password is stored in
 * encoded form and decoded whenever it is read. getInstance builds the singleton and sets the
 * shared messageUtil, which every method that reports a message depends on.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxySettingsUtil {
	
	private static Logger logger = Logger.getLogger(ProxySettingsUtil.class.getName());
	private static ProxySettingsUtil proxyUtil = null;
	/**
	 * Assigned only when getInstance first creates the singleton.
	 */
	private static MessageUtil messageUtil = null;
	
	public static synchronized ProxySettingsUtil getInstance() {
		if(proxyUtil == null) {
			proxyUtil = new ProxySettingsUtil();
		    messageUtil = MessageUtil.getInstance();
		}
		return proxyUtil;
	}
	
	/**
	 * Method to get Proxy HTML to JForm Map
	 *
	 * @return HTML to JForm Attribute Map
	 * @throws Exception 
	 */
	private Map getProxyHtmlToJFormMap() throws Exception {
		// Keys are the request parameter names and values the matching form property names. The
		// LinkedHashMap keeps them in this order.
		Map htmlToJForm = new LinkedHashMap();
		htmlToJForm.put("proxyHost", "ProxyHost");
		htmlToJForm.put("proxyPort", "ProxyPort");
		htmlToJForm.put("proxyUserName", "ProxyUserName");
		htmlToJForm.put("proxyPassword", "ProxyPassword");
		return htmlToJForm;
	}
	
	/**
	 * Method to view Proxy Details
	 * @throws Exception 
	 */
	public ProxySettingsForm getProxyDetails() throws Exception{
		// When no row exists, a form with empty strings and a null id is cached, so "no proxy" is
		// cached too. The entry is registered against the NetworkProxyDetails table.
		ProxySettingsForm proxyForm = (ProxySettingsForm) CacheUtil.getFromCache("PROXY_FORM_DETAILS");
		if(proxyForm == null){
			proxyForm = new ProxySettingsForm();
			SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
			proxyQuery.addSelectColumn(new Column("NetworkProxyDetails", "*"));
			DataObject proxyDOB = ResourcesUtil.getInstance().get(proxyQuery);
			if (!proxyDOB.isEmpty()) {
				Row proxyRow = proxyDOB.getRow("NetworkProxyDetails");
				proxyForm.setProxyId((Long)proxyRow.get("ID"));
				proxyForm.setProxyHost((String)proxyRow.get("HOST"));
				proxyForm.setProxyPort((String)proxyRow.get("PORT"));
				proxyForm.setProxyUserName((String)proxyRow.get("USERNAME"));
				// Decoded here, so the form and its callers see the plain password.
				proxyForm.setProxyPassword(Encoder.convertFromBase((String)proxyRow.get("PASSWORD")));
			}
			ArrayList tableNames = new ArrayList();
			tableNames.add("NetworkProxyDetails");
			CacheUtil.addToCache("PROXY_FORM_DETAILS", proxyForm,tableNames);
		}
		return proxyForm;
	}
	
	/**
	 * Method to Add or Update Proxy Details
	 * @throws Exception 
	 */
	public void addUpdateProxyDetails(SDRequestWrapper sdRequest) throws Exception{
		SelectQuery checkDetail = new SelectQueryImpl(new Table("NetworkProxyDetails"));
		// The form is seeded from the current stored values before request values are loaded over
		// them.
		ProxySettingsForm cachedForm = getProxyDetails();
		ProxySettingsForm proxyForm = new ProxySettingsForm();
		proxyForm.setProxyId(cachedForm.getProxyId());
		proxyForm.setProxyHost(cachedForm.getProxyHost());
		proxyForm.setProxyPort(cachedForm.getProxyPort());
		proxyForm.setProxyUserName(cachedForm.getProxyUserName());
		proxyForm.setProxyPassword(cachedForm.getProxyPassword());
		// The whole table is fetched, and only its first row is used. An empty table gets a new
		// Row that is later added.
		DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
		Row proxyRow = null;
		if(proxyDOB.isEmpty()){
			proxyRow = new Row("NetworkProxyDetails");
		}else{
			proxyRow = proxyDOB.getRow("NetworkProxyDetails");
		}
		
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(proxyForm, sdRequest, getProxyHtmlToJFormMap());
		String proxyPassword = proxyForm.getProxyPassword();
		// Only when user.password.encrypt is "true" and the password is not blank is the submitted
		// value decrypted before storage. Fields are never null, because they start as "" and the
		// setters ignore non-Strings, so trim() is safe.
		if (Boolean.valueOf((String) PersistenceInitializer.getConfigurationValue("user.password.encrypt")) && !proxyPassword.trim().equals("")) {
			proxyForm.setProxyPassword(SDAuthUtil.getSDAuthHandler().decryptPassword(proxyPassword));
		} 
		
		// Host is checked before port, so when both are empty only the host error appears.
		// Returning here skips the save, the upload-tool update and the success message.
		if ("".equals(proxyForm.getProxyHost().trim())) {
			constructProxyErrorMsg(sdRequest, "host");
			return;
		} else if ("".equals(proxyForm.getProxyPort().trim())) {
			constructProxyErrorMsg(sdRequest, "port");
			return;
		} 
		
		Boolean isProxyPwdChanged = true;
		String proxyPwdChanged = sdRequest.getParameter("proxyPwdChanged");
		// The stored password is kept only if the client sends "false" and a row exists. It is
		// then decoded into the form for the upload tool, and the PASSWORD column is left
		// untouched. With no row, the submitted password is saved.
		if (proxyPwdChanged != null && "false".equals(proxyPwdChanged) && !(proxyDOB.isEmpty())) {
			isProxyPwdChanged = false;
			proxyForm.setProxyPassword(Encoder.convertFromBase((String)proxyRow.get("PASSWORD")));
		}
		populateProxyValuesInRow(proxyRow, proxyForm, isProxyPwdChanged);
		String messageKey = "";
		// An existing row is updated, otherwise the new row is inserted. The two paths use
		// different success messages.
		if(!proxyDOB.isEmpty()){
			proxyDOB.updateRow(proxyRow);
			ResourcesUtil.getInstance().update(proxyDOB);
			messageKey = "admin.proxy.update.success";
		} else{
			proxyDOB.addRow(proxyRow);
			ResourcesUtil.getInstance().add(proxyDOB);
			messageKey = "sdp.admin.proxy.save.success";
		}
		
		HashMap proxyDetails = new HashMap();
		// Host already passed the blank check, so isEmpty is false here and the map is always
		// filled. It holds untrimmed values and the plain password.
		if (!proxyForm.isEmpty()) {
			proxyDetails.put("HOST", proxyForm.getProxyHost());
			proxyDetails.put("PORT", proxyForm.getProxyPort());
			proxyDetails.put("USERNAME", proxyForm.getProxyUserName());
			proxyDetails.put("PASSWORD", proxyForm.getProxyPassword());
		}
		ConfigurationInterface.getInstance().updateProxyInUploadTool(proxyDetails);
		
		// The view receives the form with the plain password.
		sdRequest.setAttribute("proxyDetails", proxyForm);
		messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success",messageKey));
	}
	
	/**
	 * Method to Delete Proxy Settings
	 * @param sdRequest 
	 * @throws Exception 
	 */
	public void deleteProxyDetails(SDRequestWrapper sdRequest) throws Exception{
		// Deletes the rows matched by this ID criteria, then passes null to the upload tool
		// instead of a map.
		Criteria deleteCriteria = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"),null,1);
		ResourcesUtil.getInstance().delete(deleteCriteria);
		ConfigurationInterface.getInstance().updateProxyInUploadTool(null);
		messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "admin.proxy.delete.success"));
	}
	
	/**
	 * Method to populate all Proxy related details
	 * @param proxyRow
	 * @param proxyForm
	 * @param isProxyPwdChanged
	 * @throws Exception 
	 */
	private void populateProxyValuesInRow(Row proxyRow, ProxySettingsForm proxyForm, Boolean isProxyPwdChanged) throws Exception {
		// populate Proxy values
		proxyRow.set("HOST", proxyForm.getProxyHost().trim());
		// Only the stored copies are trimmed. The password is stored as given.
		proxyRow.set("PORT", proxyForm.getProxyPort().trim());
		proxyRow.set("USERNAME", proxyForm.getProxyUserName().trim());
		// When false, the row keeps the PASSWORD it already has.
		if (isProxyPwdChanged) {
			proxyRow.set("PASSWORD", Encoder.convertToNewBase(proxyForm.getProxyPassword()));
		}
	}
	
	/**
	 * Method to check If Proxy is configured or not
	 * @return True / False
	 * @throws Exception 
	 */
	public boolean isProxyConfigured() throws Exception {
		DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
		// True when the fetch returned rows for the table.
		return proxyDOB.containsTable("NetworkProxyDetails");
	}
	
	/**
	 * Method to construct error message for Proxy
	 * @param sdRequest
	 * @param field
	 */
	private void constructProxyErrorMsg(SDRequestWrapper sdRequest,String field){
		// Field is "host" or "port" and is resolved through "sdp.admin.proxy.<field>" as the
		// message parameter. Errors here are logged and swallowed, so the caller still returns
		// normally but without an error message.
		try {
			List paramsList = new ArrayList();
			Long userID = ServiceDeskUtil.getInstance().getLoginId();
			SDResourceBundle bnd = new SDResourceBundle(userID);
			paramsList.add(bnd.getString("sdp.admin.proxy."+field));
			messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error", "sdp.admin.proxysettings.validation.mandatory", paramsList));
			logger.log(Level.INFO,"Proxy Server's "+field+" cannot be empty. Hence Proxy Settings cannot be added/updated");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while constructing error message for Proxy Configurations");
			e.printStackTrace();
		}
	}
}
