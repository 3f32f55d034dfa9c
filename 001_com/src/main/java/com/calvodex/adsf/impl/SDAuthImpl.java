/*
 * Two-factor login hooks for the service desk: chooses which authenticators to offer at the
 * second-factor level and loads the account data object as the user principal. The authenticator
 * list is narrowed to the modes that ADSTwoFactorHandler reports as enabled, and a user's stored
 * mode takes priority over the rest.
 */
package com.calvodex.adsf.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthImpl extends ADSAuthDefaultImpl{
	private static Logger logger=Logger.getLogger(SDAuthImpl.class.getName());

	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}
	
	/**
	 * Lists the authenticators offered to the user. An empty list means no second factor is
	 * offered. That is also what is returned for a first-factor level or when two-factor is off;
	 * any exception is rethrown so that the login does not proceed.
	 */
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName){
		List<ADSAuthDO> enabledAuthDOs=new ArrayList<ADSAuthDO>();
		
		try {
			
			// For SCP, apply TFA only if the user is eligible
			if(ServiceDeskUtil.isSCPLicense()){
			    // On an SCP license, a user who is not eligible gets an empty list, meaning no
			    // second factor.
			    if(!MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(ServiceDeskUtil.getInstance().getUserIdFromLoginName(loginName))){
			        return enabledAuthDOs;
			    }
			}
			
			if(authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) &&  ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
				List<Long> tfaConfigList= ADSTwoFactorHandler.getEnabledTFAModes();
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				// A stored PAMMODULE_ID counts only while that mode is still enabled. Example:
				// stored 5 with enabled [3,5] offers only authenticator 5, while enabled [3] drops
				// it and offers authenticator 3. If the stored id is enabled but absent from
				// authDOs, the list comes back empty.
				Long selectedPAM=null;
				if(tfaUserDetails.has("PAMMODULE_ID")){
					selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
					if(!tfaConfigList.contains(selectedPAM)){
						selectedPAM=null;
					}
				}
				if(selectedPAM!=null){
					for(int i=0; i< authDOs.size(); i++){
						ADSAuthDO auth= authDOs.get(i);
						if(auth.getId().equals(selectedPAM)){
							enabledAuthDOs.add(auth);
							break;
						}
					}
				}else{
					for(int i=0; i< authDOs.size(); i++){
						ADSAuthDO auth= authDOs.get(i);
						if(tfaConfigList.contains(auth.getId())){
							enabledAuthDOs.add(auth);
						}
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAuthenticatorsList",e);
			// Wrapped as unchecked because the method declares no checked exceptions.
			throw new IllegalStateException("Unable to determine authenticators for user", e);
		}
		return enabledAuthDOs;
	}
	
	 /**
	  * Any failure is turned into a LoginException that keeps only the original message.
	  */
	 public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName)throws LoginException{
		try {
			DataObject accountDO =AuthDBUtil.getAccountDO(loginName,serviceName,domainName);
			return accountDO;
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}
	

}
