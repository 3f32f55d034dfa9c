package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in against the Windows domain: whether it is on (the SDRelationalLoginModule has its
 * SDPamConf settings) and a user's password checked by the domain's controller.
 */
public class ADAuthenticationUtil {

	private static final Logger LOGGER = Logger.getLogger(ADAuthenticationUtil.class.getName());
	private static ADAuthenticationUtil instance = null;

	public static synchronized ADAuthenticationUtil getInstance() {
		if (instance == null) {
			instance = new ADAuthenticationUtil();
		}
		return instance;
	}

	public boolean isADAuthenticationEnabled() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaPamModule"));
		sq.addSelectColumn(Column.getColumn("AaaPamModule", "PAMMODULE_ID"));
		sq.addSelectColumn(Column.getColumn("SDPamConf", "PAMMODULE_ID"));
		sq.addJoin(new Join("AaaPamModule", "SDPamConf", new String[] { "PAMMODULE_ID" }, new String[] { "PAMMODULE_ID" }, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaPamModule", "NAME"), "SDRelationalLoginModule", QueryConstants.EQUAL));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		return dObject.containsTable("SDPamConf");
	}

	public String getDomainController(String domainName) {
		return ADSDomainHandler.getDomainDetails(domainName).optString("DOMAIN_CONTROLLER", domainName);
	}

	/**
	 * Whether the domain accepts the user's password (the sign-in framework's native logon).
	 */
	public boolean authenticateUser(String serverName, String domainName, String loginName, String password) {
		JSONObject domain = ADSDomainHandler.getDomainDetails(domainName).put("DOMAIN_CONTROLLER", serverName);
		Properties status = ADSNativeHandler.DomainUserADAuth(null, new JSONArray().put(domain), loginName, password, null);
		if (!"true".equals(status.getProperty("IsAuthenticated"))) {
			LOGGER.log(Level.INFO, "Domain {0} refused the sign-in of {1}", new Object[] { domainName, loginName });
			return false;
		}
		return true;
	}
}
