/*
 * Pushes technician account changes to a remote DC server and records the outcome locally. The
 * add, update and delete entry points first run isIntegrationCompatable. They then build a
 * Properties bag from the AaaLogin and password rows and the form, turn it into a query-string URL
 * in getParamsValues, and send it through getResponseData, which reads DCStatus elements from the
 * XML reply. When the reply holds no error text, updateHelpDeskScrewTable sets the ISDCLOGIN flag
 * and, for a role, adds an AaaAuthorizedRole row. The class is a lazily created singleton whose
 * concrete type can be replaced through a GlobalConfig entry.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCTechnicianUtil {

	/**
	 * Cached instance, set on the first getInstance call; once set, GlobalConfig is not read
	 * again.
	 */
	private static DCTechnicianUtil dcTechnicianUtil = null;
	private static Logger logger = Logger.getLogger(DCTechnicianUtil.class
			.getName());

	public static final String DC_ADMIN = "DCAdmin";
	public static final String DC_GUEST = "DCGuest";
	public static final String DC_TECHNICIAN = "DCTechnician";

	/**
	 * Role names treated as DC roles; their order decides which role getDCRole reports when a user
	 * holds several, and they form the IN filter in getDCRolesForUser.
	 */
	private static final String[] DC_ROLES = { DC_ADMIN, DC_GUEST,
			DC_TECHNICIAN };

	/**
	 * Returns the configured implementation from GlobalConfig, or this class
	 * when none is configured.
	 */
	public static DCTechnicianUtil getInstance() throws Exception {

		// Lookup runs only while nothing is cached; the GlobalConfig row with CATEGORY
		// UtilClassInstance and PARAMETER DCTechnicianUtil may name a replacement class.
		if (dcTechnicianUtil == null) {

			SelectQueryImpl sq = new SelectQueryImpl(Table
					.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig",
					"CATEGORY"), "UtilClassInstance",
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), "DCTechnicianUtil", QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);

			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("GlobalConfig");

				String utilClassName = row.get("PARAMVALUE").toString().trim();
				// The named class must have a no-argument constructor reachable by reflection and
				// must extend this class, or the cast throws; a bad name surfaces as an exception
				// to the caller.
				dcTechnicianUtil = (DCTechnicianUtil) Class.forName(
						utilClassName).newInstance();

			} else {
				dcTechnicianUtil = new DCTechnicianUtil();
			}
		}

		return dcTechnicianUtil;
	}

	/**
	 * Protected so that classes named in GlobalConfig can extend this one; callers obtain
	 * instances through getInstance.
	 */
	protected DCTechnicianUtil() { };

	/**
	 * Returns the error text from the remote reply, or an empty string on success, when the
	 * integration checks fail, or when an exception is logged here.
	 */
	public String addUserDetails(HttpServletRequest req, DataObject userDO,
			TechnicianDefForm f, String module) {

		String errorMessage = "";
		try {

			// The remote checks come first, so with the server or plugin unavailable nothing is
			// built or sent.
			if (isIntegrationCompatable()) {

				Properties props = convertUserDetailsToProps(userDO, f);
				errorMessage = updateSDPUserToDC(req, f, module, props);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}

		return errorMessage;
	}

	/**
	 * Collects the values that getParamsValues later reads by key. If userDO has no AaaLogin
	 * table, userID, loginID and userName stay null, and Properties, being a Hashtable, throws
	 * NullPointerException on a null value.
	 */
	protected Properties convertUserDetailsToProps(DataObject userDO,
			TechnicianDefForm f) throws Exception {

		Properties props = new Properties();

		Row aaaUserRow = null;
		Long loginID = null;
		Long techID = null;
		String userName = null;

		if (userDO.containsTable("AaaLogin")) {
			aaaUserRow = userDO.getRow("AaaLogin");
			loginID = (Long) aaaUserRow.get("LOGIN_ID");
			techID = (Long) aaaUserRow.get("USER_ID");
			userName = (String) aaaUserRow.get("NAME");
		}

		props.put("userID", techID);
		props.put("loginID", loginID);
		props.put("userName", userName);

		// A missing domain is sent as "-".
		if (f.getUserDomain() != null) {
			props.put("userDomain", f.getUserDomain());
		} else {
			props.put("userDomain", "-");
		}

		// Stored password row for this user; null when no password row joins to the user or the
		// lookup fails.
		Row aaaPassRow = this.getLoginPswd(techID);

		if (aaaPassRow != null) {
			props.put("bpassword", aaaPassRow.get("PASSWORD"));
			props.put("bsalt", aaaPassRow.get("SALT"));
		}
		// Defaults to "1"; only the bcrypt branch below changes it to "2".
		props.put("algorithm", "1");

		// A new password is hashed only when the form carries one and the stored row names bcrypt;
		// the current time in milliseconds is the salt, e.g. 1700000000000 gives salt
		// "1700000000000".
		if ((f.getUserPwd() != null) && (aaaPassRow != null)) {
			if ("bcrypt".equals(aaaPassRow.get("ALGORITHM"))) {
				String salt = String.valueOf(System.currentTimeMillis());
				props.put("password",
						AuthUtil.getEncryptedPassword(f.getUserPwd(), salt));
				props.put("salt", salt);
				props.put("algorithm", "2");
			}
		}

		if (aaaPassRow != null) {
			props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		}
		props.put("email", f.getEmail());
		props.put("phNumber", f.getPhone());

		// Only "on" or "true", in any case, adds the role. Without a role key, getParamsValues
		// switches the operation to delete and updateHelpDeskScrewTable sets ISDCLOGIN false.
		String isEnabledDCLogin = f.getIsEnableDCLogin();
		if ((isEnabledDCLogin != null)
				&& ((isEnabledDCLogin.equalsIgnoreCase("on")) || (isEnabledDCLogin
						.equalsIgnoreCase("true")))) {
			props.put("role", f.getDcRole());
		}

		return props;

	}

	/**
	 * Same bag as for add, plus oldDomainName when it is non-null; the module argument is not read
	 * here.
	 */
	protected Properties getUpdateUserProps(String oldDomainName,
			DataObject userDO, TechnicianDefForm f, String module)
			throws Exception {

		logger.log(Level.INFO, "getUpdateUserProps () Invoked .. ");

		Properties props = convertUserDetailsToProps(userDO, f);

		if (oldDomainName != null) {
			props.put("oldDomainName", oldDomainName);
		}

		return props;
	}

	/**
	 * Works like addUserDetails but also passes the previous domain name. Failures are logged and
	 * yield an empty string.
	 */
	public String updateUserDetails(HttpServletRequest req,
			String oldDomainName, DataObject userDO, TechnicianDefForm f,
			String module) {

		String statusMessage = "";
		try {

			if (isIntegrationCompatable()) {
				Properties props = getUpdateUserProps(oldDomainName, userDO, f,
						module);
				statusMessage = updateSDPUserToDC(req, f, module, props);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}

		return statusMessage;

	}

	/**
	 * Sends one request per Row in userDetailsList, such as the list from getSDPLoginName. Each
	 * bag lacks a role key, so each request becomes a delete, and the returned status messages are
	 * discarded.
	 */
	public void deleteUserDetails(HttpServletRequest req, List userDetailsList,
			TechnicianDefForm f, String module) {

		try {
			if (isIntegrationCompatable()) {

				logger.log(Level.INFO,
						" deleteUserDetails DC Server incompatable found **** ");

				for (int i = 0; i < userDetailsList.size(); i++) {
					Properties props = getUserProps(userDetailsList, i);
					updateSDPUserToDC(req, f, module, props);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}
	}

	/**
	 * Builds the small bag for a delete from AaaLogin row i: user ID, name and domain only, with
	 * no loginID or role.
	 */
	protected Properties getUserProps(List userDetailsList, int i) {

		Row aaaLogInRow = (Row) userDetailsList.get(i);
		Properties props = new Properties();

		props.put("userID", aaaLogInRow.get("USER_ID"));
		props.put("userName", aaaLogInRow.get("NAME"));
		props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));

		return props;

	}

	/**
	 * Catches every exception from URL building or the exchange and replaces it with a fixed
	 * English message, so callers only ever receive a string.
	 */
	public String updateSDPUserToDC(HttpServletRequest req,
			TechnicianDefForm form, String module, Properties props) {

		String statusMessage = "";
		try {

			String servletUrl = getParamsValues(req, form, module, props);

			statusMessage = getResponseData(req, servletUrl, props);

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception updateSDPUserToDC() ", e);
			statusMessage = "Unable to update User details .";
		}

		return statusMessage;
	}

	/**
	 * Builds the DC plugin servlet URL with the user details as request
	 * parameters. Without a DC role the operation becomes a delete.
	 */
	public String getParamsValues(HttpServletRequest req, TechnicianDefForm f,
			String module, Properties props) throws Exception {

		// A missing role overrides the caller's module with "delete", whatever was passed.
		String dc_role = (String) props.get("role");

		if (dc_role == null) {
			module = "delete";
		}

		String servletUrl = DCCommonUtil.getInstance()
				.getDCPluginServletURL();

		DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();

		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue(
				"DesktopCentral");
		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "apiKey",
				apiKey);

		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "action",
				"addPlugInUser");
		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation",
				module);

		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userName",
				(String) props.get("userName"));
		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain",
				(String) props.get("userDomain"));

		// Password, contact and role fields are added only for non-delete operations; a null
		// module also skips them.
		if ((module != null) && (!module.equalsIgnoreCase("delete"))) {

			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "password",
					(String) props.get("password"));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"bpassword", (String) props.get("bpassword"));
			// String.valueOf turns a missing bsalt, salt, algorithm or createdtime into the text
			// "null", while the plain casts hand null itself to addRequestParameter.
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bsalt",
					String.valueOf(props.get("bsalt")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"algorithm", String.valueOf(props.get("algorithm")));

			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "salt",
					String.valueOf(props.get("salt")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"bpassword", (String) props.get("bpassword"));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bsalt",
					String.valueOf(props.get("bsalt")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"algorithm", String.valueOf(props.get("algorithm")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"createdtime", String.valueOf(props.get("createdtime")));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "email",
					(String) props.get("email"));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"phNumber", (String) props.get("phNumber"));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl,
					"oldDomainName", (String) props.get("oldDomainName"));
			servletUrl = dcCommUtil
					.addRequestParameter(servletUrl, "role", (String) props.get("role"));

		}

		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userID", String
				.valueOf(props.get("userID")));
		// The callback carries the same user ID; e.g. userID 42 gives the value
		// /servlets/DCPluginServelet?action=addDCLogin&userID=42.
		servletUrl = dcCommUtil.addRequestParameter(servletUrl, "CallbackURL",
				"/servlets/DCPluginServelet?action=addDCLogin&userID="
						+ props.get("userID"));

		return servletUrl;
	}

	/**
	 * Overload that executes a commons-httpclient method prepared by the caller; after the call,
	 * the reply is handled by the same rules as the URL-based overload below.
	 */
	protected String getResponseData(HttpServletRequest req,
			HttpClient httpClient, PostMethod method, Properties props)
			throws DCException, Exception {

		String statusMessage = null;

		httpClient.executeMethod(method);

		String dc_role = (String) props.get("role");

		DCUtil dcUtil = DCUtil.getInstance();
		// A null document from createDocument becomes a DCException with code 0.
		Document doc = dcUtil.createDocument(method.getResponseBodyAsStream());

		if (doc == null) {
			throw new DCException("Unable to update User details .",
					0);
		}

		Element root = doc.getDocumentElement();

		NodeList list = root.getElementsByTagName("DCStatus");

		// Every DCStatus element is checked. A later error overwrites an earlier one, and success
		// entries only log, leaving statusMessage as it was.
		for (int i = 0; i < list.getLength(); i++) {

			Node node = list.item(i);

			if (node.getAttributes().getNamedItem("status") != null) {
				String status = node.getAttributes().getNamedItem("status")
						.getNodeValue();

				if ((status != null)
						&& ((status.equalsIgnoreCase("sucess")) || (status
								.equalsIgnoreCase("success")))) {
					logger.log(Level.WARNING,
							"Sucrssfully Update the userdetails to   DCServer  ");
				} else {
					// On a non-success status the errorcode attribute is read directly; if that
					// attribute, or message below it, is absent, getNamedItem returns null and the
					// call throws NullPointerException.
					String errorcode = node.getAttributes().getNamedItem(
							"errorcode").getNodeValue();
					if ((errorcode != null)
							&& (errorcode.equalsIgnoreCase("2001"))) {
						statusMessage = ResourcesUtil
								.getInstance()
								.getResourceBundle(req)
								.getString(
										"sdp.dc.admin.technician.dc_license_user_limit_reached");
					} else {

						String message = node.getAttributes().getNamedItem(
								"message").getNodeValue();

						if (message != null) {
							statusMessage = message;
						}
					}
				}

			}
		}
		// Null or a success word becomes empty, so an empty result means that no DCStatus element
		// gave error text.
		statusMessage = getValidStatusMessage(statusMessage);

		// Only a reply without error text updates local tables; otherwise the remote message is
		// logged and returned, and nothing local changes.
		if ((statusMessage == null) || (statusMessage.trim().length() == 0)) {

			updateHelpDeskScrewTable((Long) props.get("userID"), (Long) props
					.get("loginID"), dc_role);

		} else {
			logger
					.log(
							Level.WARNING,
							"---------------------------------------------------------------------------------------------------");
			logger
					.log(
							Level.WARNING,
							"Unable to update User to DCServer the reason is : {0} ",
							statusMessage);
			logger
					.log(
							Level.WARNING,
							"---------------------------------------------------------------------------------------------------");
		}

		return statusMessage;
	}

	/**
	 * Exchange used by updateSDPUserToDC: opens a connection to the URL from getParamsValues, may
	 * write a request body, then parses the XML reply by the same DCStatus rules as the overload
	 * above.
	 */
	protected String getResponseData(HttpServletRequest req, String servletUrl,
			Properties props) throws DCException, Exception {

		String statusMessage = null;

		String dc_role = (String) props.get("role");

		DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();

		URL conn_url = new URL(servletUrl);
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = DCCommonUtil.getInstance()
				.createSDPURLConnection(conn_url, contentType, true, true, true);

		// A customerNames entry, if present, is written as the UTF-8 request body; none of the
		// bags built in this class sets it, so by default no body is written.
		if (props.get("customerNames") != null) {
			String param = props.get("customerNames").toString();
			if (param != null) {
				OutputStreamWriter wr = new OutputStreamWriter(urlConn
						.getOutputStream(), "UTF-8");
				wr.write(param);
				wr.flush();
			}
		}

		// Reading the input stream sends the request, so without a body the call carries only the
		// URL parameters.
		Document doc = dcCommUtil.createDocument(urlConn.getInputStream());

		if (doc == null) {
			throw new DCException("Unable to update User details .",
					0);
		}

		Element root = doc.getDocumentElement();

		NodeList list = root.getElementsByTagName("DCStatus");

		for (int i = 0; i < list.getLength(); i++) {

			Node node = list.item(i);

			if (node.getAttributes().getNamedItem("status") != null) {
				String status = node.getAttributes().getNamedItem("status")
						.getNodeValue();

				if ((status != null)
						&& ((status.equalsIgnoreCase("sucess")) || (status
								.equalsIgnoreCase("success")))) {
					logger.log(Level.WARNING,
							"Sucrssfully Update the userdetails to   DCServer  ");
				} else {
					String errorcode = node.getAttributes().getNamedItem(
							"errorcode").getNodeValue();
					// Code 2001 is replaced by the localized text under the license user-limit
					// resource key; any other error keeps the remote message attribute.
					if ((errorcode != null)
							&& (errorcode.equalsIgnoreCase("2001"))) {
						statusMessage = ResourcesUtil
								.getInstance()
								.getResourceBundle(req)
								.getString(
										"sdp.dc.admin.technician.dc_license_user_limit_reached");
					} else {

						String message = node.getAttributes().getNamedItem(
								"message").getNodeValue();

						if (message != null) {
							statusMessage = message;
						}
					}
				}

			}
		}

		statusMessage = getValidStatusMessage(statusMessage);

		if ((statusMessage == null) || (statusMessage.trim().length() == 0)) {

			updateHelpDeskScrewTable((Long) props.get("userID"), (Long) props
					.get("loginID"), dc_role);

		} else {
			logger
					.log(
							Level.WARNING,
							"---------------------------------------------------------------------------------------------------");
			logger
					.log(
							Level.WARNING,
							"Unable to update User to DCServer the reason is : {0} ",
							statusMessage);
			logger
					.log(
							Level.WARNING,
							"---------------------------------------------------------------------------------------------------");
		}

		return statusMessage;
	}

	/**
	 * Sets the DC login flag of the technician and, when a DC role is given,
	 * authorizes the account for that role.
	 */
	private void updateHelpDeskScrewTable(Long techID, Long loginID,
			String dcRole) throws Exception {

		// The role alone sets the flag. For example, role DCGuest sets ISDCLOGIN true and links
		// that role, while a null role, as in a delete, sets it false and links nothing.
		boolean status = false;

		if (dcRole != null) {
			status = true;
		}

		// Every HelpDeskCrew row whose TECHNICIANID equals techID is updated; the callers pass the
		// AaaLogin USER_ID here.
		UpdateQueryImpl updateSql = new UpdateQueryImpl("HelpDeskCrew");
		Criteria crit = new Criteria(Column.getColumn("HelpDeskCrew",
				"TECHNICIANID"), techID, QueryConstants.EQUAL);

		updateSql.setCriteria(crit);
		updateSql.setUpdateColumn("ISDCLOGIN", status);

		ResourcesUtil.getInstance().update(updateSql);

		// The role ID is found by NAME and the account ID by LOGIN_ID; both go into one new
		// AaaAuthorizedRole row that is then added.
		if (status) {
			DataObject associateRole = ResourcesUtil.getInstance()
					.constructDataObject();
			Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"),
					dcRole, QueryConstants.EQUAL);

			SelectQueryImpl sql = new SelectQueryImpl(
					Table.getTable("AaaRole"));
			sql.setCriteria(c);
			sql.addSelectColumn(Column.getColumn(null, "*"));

			DataObject aaaRoleTbl = DataAccessUtil.getInstance().get(sql);

			Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount",
					"LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject acctDO = DataAccessUtil.getInstance().get("AaaAccount",
					acctCrit);

			Long acctID = (Long) acctDO.getFirstValue("AaaAccount",
					"ACCOUNT_ID");

			Long roleId = (Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);
			Row r_auth_role = new Row("AaaAuthorizedRole");
			r_auth_role.set("ACCOUNT_ID", acctID);
			r_auth_role.set("ROLE_ID", roleId);
			associateRole.addRow(r_auth_role);

			ResourcesUtil.getInstance().add(associateRole);
		}
	}

	/**
	 * Follows AaaLogin to AaaAccount to AaaAccPassword to AaaPassword with inner joins for one
	 * user ID and returns the AaaPassword row. Returns null when no password link exists or the
	 * query throws.
	 */
	public Row getLoginPswd(Long techId) {

		try {

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));

			Join join = new Join("AaaLogin", "AaaAccount",
					new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
					Join.INNER_JOIN);
			Join join1 = new Join("AaaAccount", "AaaAccPassword",
					new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN);
			Join join2 = new Join("AaaAccPassword", "AaaPassword",
					new String[] { "PASSWORD_ID" },
					new String[] { "PASSWORD_ID" }, Join.INNER_JOIN);

			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techId,
					QueryConstants.EQUAL);

			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(null, "*"));

			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);

			if (userNameDO.size("AaaAccPassword") <= 0) {
				return null;
			}
			return userNameDO.getRow("AaaPassword");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}
		return null;
	}

	/**
	 * Sets request attributes for the DC login settings; isEnableDCLogin becomes "checked" only
	 * when the remote server answers and the account already holds a DC role, and stays empty
	 * otherwise.
	 */
	public void getDCLoginDetails(Long acctID, HttpServletRequest req) {

		try {
			req.setAttribute("isEnableDCLogin", "");

			boolean isServerRunning = false;
			String isAPIKeyValid = null;

			// A failed API-key or connection check is only logged, leaving the server marked as
			// not running and the key attribute unset.
			try {
				isAPIKeyValid = DCUtil.getInstance().requestValidateAPIKey();
				isServerRunning = DCUtil.getInstance().testDCConnection();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception ", ex);
			}

			String dcRole = null;
			// A null account skips the role lookup, so no dcRole attribute is set.
			if (acctID != null) {
				dcRole = getDCRolesForUser(acctID);
				req.setAttribute("dcRole", dcRole);
			}

			if ((isServerRunning) && (dcRole != null)) {
				req.setAttribute("isEnableDCLogin", "checked");
			}

			req.setAttribute("isDCServerRunning", isServerRunning);
			if (isAPIKeyValid != null) {
				req.setAttribute("isAPIKeyValid", isAPIKeyValid);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
			req.setAttribute("isEnableDCLogin", "");
		}
	}

	/**
	 * Finds a role granted to the account that belongs to this service, has a category link and is
	 * one of DC_ROLES. Returns its name, or null; with several matches the first row returned
	 * decides.
	 */
	public String getDCRolesForUser(Long acctID) throws Exception {

		logger.entering("AssociateRoleAction", "getDCRolesForUser", acctID);
		new Hashtable();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));

		Join join = new Join("AaaRole", "AaaAuthorizedRole",
				new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
				Join.LEFT_JOIN);
		sq.addJoin(join);

		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };

		Join join1 = new Join("AaaRole", "AaaRoleToCategory",
				baseTableColumns1, referencedTableColumns1,
				Join.LEFT_JOIN);
		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole",
				"ACCOUNT_ID"), acctID, QueryConstants.EQUAL);

		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole",
				"SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		crit = crit.and(serviceIDCrit);

		// Requiring a non-null AaaRoleToCategory ROLE_ID turns that left join into a filter that
		// keeps only roles with a category.
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory",
				"ROLE_ID"), null, QueryConstants.NOT_EQUAL);
		crit = crit.and(criteria);

		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"),
				DC_ROLES, QueryConstants.IN);
		crit = crit.and(sdAppRoleCrit);

		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

		DataObject userRoles = DataAccessUtil.getInstance().get(sq);

		logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
		String roleName = null;
		if (userRoles.size("AaaRole") > 0) {
			Row row = userRoles.getRow("AaaRole");
			roleName = (String) row.get("NAME");
		}

		logger.exiting("AssociateRoleAction", "getDCRolesForUser", roleName);

		return roleName;
	}

	/**
	 * The array values are matched against AaaLogin LOGIN_ID, not USER_ID, and every matching row
	 * is returned.
	 */
	public List getSDPLoginName(String[] techIdArray) {

		List userDetailsList = new ArrayList();

		try {
			boolean isDCServerAndPlugInEnabled = DCUtil.getInstance()
					.isDCSeverAndPluginEnabled();

			// With the server or plugin disabled, an empty list is returned without querying.
			if (!isDCServerAndPlugInEnabled) {
				return userDetailsList;
			}

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));

			Criteria crit = new Criteria(
					Column.getColumn("AaaLogin", "LOGIN_ID"), techIdArray, QueryConstants.IN);

			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));

			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);

			if (userNameDO.size("AaaLogin") > 0) {

				Iterator itr = userNameDO.getRows("AaaLogin");
				while (itr.hasNext()) {
					Row aaaloginRow = (Row) itr.next();
					userDetailsList.add(aaaloginRow);
				}
			}
		} catch (Exception e) {
			// Errors print a stack trace, and the list is returned as built so far.
			e.printStackTrace();
		}

		return userDetailsList;
	}

	/**
	 * Checks DC_ROLES in the order DCAdmin, DCGuest, DCTechnician and returns the first one the
	 * container reports for the request user; returns null when none matches.
	 */
	public String getDCRole(HttpServletRequest request) {
		for (int i = 0; i < DC_ROLES.length; i++) {
			String role = DC_ROLES[i];

			if (request.isUserInRole(role)) {
				return role;
			}

		}
		return null;
	}

	/**
	 * Runs three checks in order, stopping at the first false: isDCSeverAndPluginEnabled, then
	 * isDCCombatable, then the live connection test. The network call therefore runs only when
	 * both flags pass.
	 */
	public boolean isIntegrationCompatable() throws Exception {
		boolean isCompatable = false;

		isCompatable = DCUtil.getInstance().isDCSeverAndPluginEnabled();

		if (!isCompatable) {
			return isCompatable;
		}

		isCompatable = DCUtil.getInstance().isDCCombatable();
		if (!isCompatable) {
			return isCompatable;
		}
		isCompatable = isDCServerRunning();

		return isCompatable;
	}

	/**
	 * Same role scan as getDCRole, reduced to a yes or no answer.
	 */
	public boolean isDCRoleAvailable(HttpServletRequest request) {

		for (int i = 0; i < DC_ROLES.length; i++) {
			String role = DC_ROLES[i];

			if (request.isUserInRole(role)) {
				return true;

			}

		}
		return false;
	}

	/**
	 * Any exception from the connection test counts as not running; the elapsed time in
	 * milliseconds is logged at WARNING on every call.
	 */
	private boolean isDCServerRunning() {
		boolean isServerRunning = false;
		long beforeTime = System.currentTimeMillis();
		try {
			isServerRunning = DCUtil.getInstance().testDCConnection();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception ", ex);
		}
		long afterTime = System.currentTimeMillis();
		logger.log(
				Level.WARNING,
				"Time taken for checking DCServer running :- "
						+ (afterTime - beforeTime) + " ms");
		if (!isServerRunning) {
			logger
					.log(Level.WARNING,
							"----------------------------------------------------");
			logger
					.log(Level.WARNING,
							"--    DesktopCentral Server is not running ---------");
			logger
					.log(Level.WARNING,
							"----------------------------------------------------");
		}

		return isServerRunning;
	}

	/**
	 * Returns a new empty HashMap on each call.
	 */
	public Map getAllAccountMap() throws Exception {

		Map accountsMap = new HashMap();

		return accountsMap;
	}

	/**
	 * Lets callers test only for emptiness: null, "sucess" or "success" in any case become "", and
	 * any other text is returned unchanged.
	 */
	public String getValidStatusMessage(String statusMessage) {
		if ((statusMessage == null)
				|| (statusMessage.equalsIgnoreCase("sucess"))
				|| (statusMessage.equalsIgnoreCase("success"))) {
			statusMessage = "";
		}
		return statusMessage;
	}
	

}
