/*
 * Gates change SLA administration behind the "SDAdmin" role. Each public method fetches the
 * current user's credential and throws ServiceDeskException unless its roles contain "SDAdmin". It
 * then passes its arguments unchanged to ChangeSLAUtil and returns that result. One instance is
 * created lazily by getInstance, whose private constructor fills the static ChangeSLAUtil
 * reference.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessTheChangeAdmin {
	
	/**
	 * Static, yet assigned only in the private constructor, so it is set once getInstance has
	 * succeeded.
	 */
	private static ChangeSLAUtil changeSLAUtil = null;
	private static AccessTheChangeAdmin accessTheChangeAdmin = null;
	
	/**
	 * synchronized stops two concurrent first calls from each building an instance; if the
	 * constructor throws, the field stays null and the next call tries again.
	 */
	public static synchronized AccessTheChangeAdmin getInstance() throws Exception {
		if(accessTheChangeAdmin == null) {
			accessTheChangeAdmin = new AccessTheChangeAdmin();
		}
		return accessTheChangeAdmin;
	}
	
	private AccessTheChangeAdmin() throws Exception{
		changeSLAUtil = ChangeSLAUtil.getInstance();
	}
	
	 public ArrayList<HashMap<String,Object>> getGivenListOfSLA(ArrayList<Long> slaIdList) throws Exception{
		 Credential cred =  AuthUtil.getUserCredential();
		// The role test runs before any data access, so a caller without "SDAdmin" never reaches
		// ChangeSLAUtil; the other methods repeat this exact check.
		if(!cred.getRoles().contains("SDAdmin")){
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
		return changeSLAUtil.getGivenListOfSLA(slaIdList);
	 }

	 public ArrayList<HashMap<String,Object>> getListOfSLA(Long siteId,boolean excludeDeletedSLAs) throws Exception{
		 Credential cred =  AuthUtil.getUserCredential();
			if(!cred.getRoles().contains("SDAdmin")){
				throw new ServiceDeskException("User does not have sufficient permission for this operation.");
			}
		 return changeSLAUtil.getListOfSLA(siteId,excludeDeletedSLAs);
	 }

	 public ArrayList<HashMap<String,Object>> addSLA(ArrayList<HashMap<String,Object>> slaDetails) throws Exception{
		 Credential cred =  AuthUtil.getUserCredential();
			if(!cred.getRoles().contains("SDAdmin")){
				throw new ServiceDeskException("User does not have sufficient permission for this operation.");
			}
		 return changeSLAUtil.addSLA(slaDetails) ;
	 }

	 public ArrayList<HashMap<String,Object>> updateSLA(HashMap<String,Object> slaMap, ArrayList<Long> slaIds) throws Exception{
		Credential cred =  AuthUtil.getUserCredential();
			if(!cred.getRoles().contains("SDAdmin")){
				throw new ServiceDeskException("User does not have sufficient permission for this operation.");
			}
		return changeSLAUtil.updateSLA(slaMap, slaIds);
	 }

	 /**
	  * The returned map, String keys to lists of ids, is exactly what ChangeSLAUtil produces.
	  */
	 public HashMap<String,ArrayList<Long>> deleteGivenListOfSLA(ArrayList<Long> slaIds)throws ServiceDeskException,Exception{
			Credential cred =  AuthUtil.getUserCredential();
			if(!cred.getRoles().contains("SDAdmin")){
				throw new ServiceDeskException("User does not have sufficient permission for this operation.");
			}
		return changeSLAUtil.deleteGivenListOfSLA(slaIds);
	 }

	 /**
	  * The raw ArrayList is forwarded with no element check; its contents are left to
	  * ChangeSLAUtil.
	  */
	 public void reorderSLA(ArrayList slaOrder) throws Exception {
			Credential cred =  AuthUtil.getUserCredential();
			if(!cred.getRoles().contains("SDAdmin")){
				throw new ServiceDeskException("User does not have sufficient permission for this operation.");
			}
		changeSLAUtil.reorderSLA(slaOrder);
	 }
}
