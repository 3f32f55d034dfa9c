package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Sign-in against the Windows domain: whether it is on (the SDRelationalLoginModule has its
 * SDPamConf settings) and a user's password checked by a bind to the domain's controller.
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
		sq.setCriteria(new Criteria(Column.getColumn("AaaPamModule", "NAME"), "SDRelationalLoginModule", 0));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		return dObject.containsTable("SDPamConf");
	}

	/**
	 * The controller of the domain: the domain's own DNS name, which the domain's controllers
	 * answer for.
	 */
	public String getDomainController(String domainName) {
		return domainName;
	}

	/**
	 * Whether the controller accepts the user's password (an LDAP bind as DOMAIN\login).
	 */
	public boolean authenticateUser(String serverName, String domainName, String loginName, String password) {
		if (serverName == null || "-".equals(serverName) || password == null || password.isEmpty()) {
			return false;
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + serverName);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, domainName + "\\" + loginName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (NamingException e) {
			LOGGER.log(Level.INFO, "Domain {0} refused the sign-in of {1}: {2}", new Object[] { domainName, loginName, e.getMessage() });
			return false;
		}
	}
}
