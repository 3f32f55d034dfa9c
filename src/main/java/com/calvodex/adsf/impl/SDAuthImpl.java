/*
 * Supplies the login framework with user validation, the authenticators offered at a given factor
 * level, and the account record used as the login principal.
 */
package com.calvodex.adsf.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthImpl implements ADSAuthInterface {

	private static Logger logger =Logger.getLogger(SDAuthImpl.class.getName());

	/**
	 * Accepts any login name and domain without a lookup.
	 */
	@Override
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}

	/**
	 * Returns an empty list unless this is the second factor and two-factor authentication is
	 * enabled. If the user's saved module is still among the enabled modes, only that
	 * authenticator is returned. Otherwise every authenticator whose id is enabled is offered. For
	 * example, with modes 1 and 3 enabled, a saved module 3 yields just authenticator 3, while a
	 * saved module 2 yields both 1 and 3.
	 */
	@Override
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
		try{
			if(authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
				List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				Long selectedPAM = null;
				if(tfaUserDetails.has("PAMMODULE_ID")){
					selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
					if(!tfaConfigList.contains(selectedPAM)){
						selectedPAM = null;
					}
				}
				if(selectedPAM == null) {
					for(int i=0;i<authDOs.size();i++) {
						ADSAuthDO auth = authDOs.get(i);
						if(tfaConfigList.contains(auth.getId())) {
							enabledAuthDOs.add(auth);
						}
					}
				}
				else {
					for(int i=0;i<authDOs.size();i++) {
						ADSAuthDO auth = authDOs.get(i);
						if(auth.getId().equals(selectedPAM)) {
							enabledAuthDOs.add(auth);
							return enabledAuthDOs;
						}
					}
				}
			}
		}catch(Exception e){
			// Failures are logged and rethrown unchecked so the caller cannot mistake them for an
			// empty list.
			logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
			throw new IllegalStateException("Unable to determine authenticators for user", e);
		}
		return enabledAuthDOs;
	}

	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {

		try {
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			return accountDO;
		} catch (Exception e) {
			// Only the message is carried into the LoginException.
			throw new LoginException(e.getMessage());
		}

	}

}
