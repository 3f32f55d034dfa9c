/*
 * Login-configuration bean that resolves ids and names against the cached login-config records
 * from LoginConfigUtil: getHistoryModuleName maps a record id to a lowercase module name, and
 * getId finds a record's id from this bean's category and parameter values.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.utils.LoginConfigUtil;
import com.zoho.mickey.ds.Record;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginConfigBean extends EntityBeanObject
{
	private static final Logger LOGGER = Logger.getLogger(LoginConfigBean.class.getName());

	/**
	 * Takes the first cached record with a matching LOGINCONFIGID, handles two special parameters,
	 * and otherwise joins category and parameter in lower case, so "LDAP" with "ENABLED" gives
	 * "ldap_enabled"; returns null when no record matches, and id must be non-null because it is
	 * unboxed in the filter.
	 */
	public static String getHistoryModuleName(Long id) throws Exception
	{
		AtomicReference<String> moduleName = new AtomicReference<>();
		LoginConfigUtil.getLoginConfigCache().stream().filter(rec -> rec.getLong("LOGINCONFIGID") == id.longValue()).findFirst().ifPresent(rec -> {
			String category = rec.getString("CATEGORY");
			String parameter = rec.getString("PARAMETER");
			if ("COLLAPSE_LOGIN_FORM".equals(parameter))
			{
				moduleName.set("collapse_login_form");
			}
			else if ("ENABLED".equals(parameter) && "OAUTH_SSO".equals(category))
			{
				moduleName.set("oauth_sso_enabled");
			}
			else
			{
				moduleName.set(category.toLowerCase() + "_" + parameter.toLowerCase());
			}
		});
		return moduleName.get();
	}

	/**
	 * Any exception during the lookup is logged as SEVERE and null is returned.
	 */
	@Override
	public Long getId()
	{
		try
		{
			Record record = LoginConfigUtil.getLoginConfigRecord(this.getString("category"), this.getString("parameter"));
			return record.getLong("LOGINCONFIGID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while fetching login config value", e);
		}
		return null;
	}
}
