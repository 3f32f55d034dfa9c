/*
 * Reads, saves and removes the proxy server row in the NetworkProxyDetails table, then passes the
 * resulting values to the upload tool configuration and to an APNs client initializer loaded by
 * reflection. getProxyDetails serves a form from the cache under PROXY_FORM_DETAILS and fills it
 * from the table on a miss. addUpdateProxyDetails starts from a copy of that cached form, overlays
 * the request parameters, checks host and port, and then writes the row. After the write it
 * notifies both consumers and queues a success message. Passwords are kept in the row in Encoder's
 * encoded form, and the submitted password is RSA-decrypted before use.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.SecurityUtil;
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

	private static MessageUtil messageUtil = null;

	/**
	 * Creates the shared instance on the first call and fetches MessageUtil at the same moment;
	 * being synchronized, two concurrent first calls still build only one instance. messageUtil is
	 * assigned only here, so the instance methods rely on getInstance having run at least once.
	 */
	public static synchronized ProxySettingsUtil getInstance() {
		if (proxyUtil == null) {
			proxyUtil = new ProxySettingsUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return proxyUtil;
	}

	/**
	 * Pairs each submitted field name with a form property name, in insertion order, for
	 * loadEntityhtmlTOJForm to copy the four request values onto the form.
	 */
	private Map getProxyHtmlToJFormMap() throws Exception {
		Map htmlToJForm = new LinkedHashMap();
		htmlToJForm.put("proxyHost", "ProxyHost");
		htmlToJForm.put("proxyPort", "ProxyPort");
		htmlToJForm.put("proxyUserName", "ProxyUserName");
		htmlToJForm.put("proxyPassword", "ProxyPassword");
		return htmlToJForm;
	}

	/**
	 * Only the first row returned by getRow is used, and its stored password is decoded with
	 * Encoder.convertFromBase. When the table is empty, a blank form is still cached, so later
	 * calls skip the query until the cache entry goes away.
	 */
	public ProxySettingsForm getProxyDetails() throws Exception {
		ProxySettingsForm proxyForm = (ProxySettingsForm) CacheUtil.getFromCache("PROXY_FORM_DETAILS");

		if (proxyForm == null) {
			proxyForm = new ProxySettingsForm();
			SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
			proxyQuery.addSelectColumn(new Column("NetworkProxyDetails", "*"));
			DataObject proxyDOB = ResourcesUtil.getInstance().get(proxyQuery);
			if (!proxyDOB.isEmpty()) {
				Row proxyRow = proxyDOB.getRow("NetworkProxyDetails");
				proxyForm.setProxyId((Long) proxyRow.get("ID"));
				proxyForm.setProxyHost((String) proxyRow.get("HOST"));
				proxyForm.setProxyPort((String) proxyRow.get("PORT"));
				proxyForm.setProxyUserName((String) proxyRow.get("USERNAME"));
				proxyForm.setProxyPassword(Encoder.convertFromBase((String) proxyRow.get("PASSWORD")));
			}
			ArrayList tableNames = new ArrayList();
			tableNames.add("NetworkProxyDetails");
			// The cache entry is registered with the NetworkProxyDetails table name alongside it.
			CacheUtil.addToCache("PROXY_FORM_DETAILS", proxyForm, tableNames);
		}
		return proxyForm;
	}

	public void addUpdateProxyDetails(SDRequestWrapper sdRequest) throws Exception {
		SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
		// The cached form is copied field by field so that overlaying request values does not
		// alter the object that other callers receive from the cache.
		ProxySettingsForm cachedForm = getProxyDetails();
		ProxySettingsForm proxyForm = new ProxySettingsForm();
		proxyForm.setProxyId(cachedForm.getProxyId());
		proxyForm.setProxyHost(cachedForm.getProxyHost());
		proxyForm.setProxyPort(cachedForm.getProxyPort());
		proxyForm.setProxyUserName(cachedForm.getProxyUserName());
		proxyForm.setProxyPassword(cachedForm.getProxyPassword());
		// Fetches the row afresh for writing; when the table is empty, a new unsaved Row is used,
		// which sends the method down the insert branch below.
		DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
		Row proxyRow = proxyDOB.isEmpty() ? new Row("NetworkProxyDetails")
				: proxyDOB.getRow("NetworkProxyDetails");

		SDFormUtil.getInstance().loadEntityhtmlTOJForm(proxyForm, sdRequest, getProxyHtmlToJFormMap());
		String proxyPassword = proxyForm.getProxyPassword();
		// The password taken from the request is RSA-decrypted into plain text, which is the form
		// that both Encoder and the downstream consumers work with.
		proxyForm.setProxyPassword(SecurityUtil.getInstance().decryptDataWithRSA(proxyPassword));
		// A blank host after trimming stops the save before anything is written; the request only
		// gets a mandatory-field error message.
		if ("".equals(proxyForm.getProxyHost().trim())) {
			constructProxyErrorMsg(sdRequest, "host");
			return;
		}

		if ("".equals(proxyForm.getProxyPort().trim())) {
			constructProxyErrorMsg(sdRequest, "port");
			return;
		}

		// The password counts as changed unless the request sends exactly "false" and a row
		// already exists. In that case the stored password is decoded back into the form so
		// consumers get the real value, while the row column is left untouched.
		Boolean isProxyPwdChanged = Boolean.valueOf(true);
		String proxyPwdChanged = sdRequest.getParameter("proxyPwdChanged");
		if ((proxyPwdChanged != null) && ("false".equals(proxyPwdChanged)) && (!proxyDOB.isEmpty())) {
			isProxyPwdChanged = Boolean.valueOf(false);
			proxyForm.setProxyPassword(Encoder.convertFromBase((String) proxyRow.get("PASSWORD")));
		}
		populateProxyValuesInRow(proxyRow, proxyForm, isProxyPwdChanged);

		// An existing row is updated and a new one is added, and each path picks its own success
		// message key.
		String messageKey = "";
		if (!proxyDOB.isEmpty()) {
			proxyDOB.updateRow(proxyRow);
			ResourcesUtil.getInstance().update(proxyDOB);
			messageKey = "admin.proxy.update.success";
		} else {
			proxyDOB.addRow(proxyRow);
			ResourcesUtil.getInstance().add(proxyDOB);
			messageKey = "sdp.admin.proxy.save.success";
		}
		// If the form reports itself empty, an empty map is passed to both consumers below instead
		// of the four values.
		HashMap proxyDetails = new HashMap();
		if (!proxyForm.isEmpty()) {
			proxyDetails.put("HOST", proxyForm.getProxyHost());
			proxyDetails.put("PORT", proxyForm.getProxyPort());
			proxyDetails.put("USERNAME", proxyForm.getProxyUserName());
			proxyDetails.put("PASSWORD", proxyForm.getProxyPassword());
		}
		ConfigurationInterface.getInstance().updateProxyInUploadTool(proxyDetails);

		// The bridge implementation is loaded by name at run time, and a new instance is created
		// on every save.
		AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface) Class
				.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		aeSdpBridge.initApnsClient(proxyDetails);

		sdRequest.setAttribute("proxyDetails", proxyForm);

		messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", messageKey));
	}

	public void deleteProxyDetails(SDRequestWrapper sdRequest) throws Exception {
		// A NOT_EQUAL test against null matches every row that has an ID, so all proxy rows are
		// removed. Both consumers are then given null in place of proxy details.
		Criteria deleteCriteria = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), null, QueryConstants.NOT_EQUAL);

		ResourcesUtil.getInstance().delete(deleteCriteria);
		ConfigurationInterface.getInstance().updateProxyInUploadTool(null);

		AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface) Class
				.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		aeSdpBridge.initApnsClient(null);

		messageUtil.appendMessageForm(sdRequest,
				messageUtil.constructMSGForm("success", "admin.proxy.delete.success"));
	}

	/**
	 * Host, port and user name are trimmed before they are stored. The password column is
	 * rewritten with Encoder.convertToNewBase only when it changed, so an unchanged password keeps
	 * its existing stored value.
	 */
	private void populateProxyValuesInRow(Row proxyRow, ProxySettingsForm proxyForm, Boolean isProxyPwdChanged)
			throws Exception {
		proxyRow.set("HOST", proxyForm.getProxyHost().trim());
		proxyRow.set("PORT", proxyForm.getProxyPort().trim());
		proxyRow.set("USERNAME", proxyForm.getProxyUserName().trim());
		if (isProxyPwdChanged.booleanValue()) {
			proxyRow.set("PASSWORD", Encoder.convertToNewBase(proxyForm.getProxyPassword()));
		}
	}

	/**
	 * Runs the same unfiltered fetch as the save path and reports whether the result holds the
	 * NetworkProxyDetails table.
	 */
	public boolean isProxyConfigured() throws Exception {
		DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
		return proxyDOB.containsTable("NetworkProxyDetails");
	}

	/**
	 * Builds the field label from the key "sdp.admin.proxy." plus the field, so "port" looks up
	 * sdp.admin.proxy.port in the login user's bundle. Any failure is logged and swallowed, so the
	 * caller still returns normally.
	 */
	private void constructProxyErrorMsg(SDRequestWrapper sdRequest, String field) {
		try {
			List paramsList = new ArrayList();

			Long userID = ServiceDeskUtil.getInstance().getLoginId();

			SDResourceBundle bnd = new SDResourceBundle(userID);
			paramsList.add(bnd.getString(new StringBuilder().append("sdp.admin.proxy.").append(field).toString()));
			messageUtil.appendMessageForm(sdRequest,
					messageUtil.constructMSGForm("error", "sdp.admin.proxysettings.validation.mandatory", paramsList));

			logger.log(Level.INFO, new StringBuilder()
					.append("Proxy Server's ").append(field).append(" cannot be empty. Hence Proxy Settings cannot be added/updated").toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while constructing error message for Proxy Configurations");
			e.printStackTrace();
		}
	}
}
