/*
 * Gates each change SLA administration call on the current user's credential. Every public
 * operation reads the credential and hands off to ChangeSLAUtil only when it holds the "SDAdmin"
 * role; otherwise it throws ServiceDeskException. One lazily created instance is shared, and its
 * constructor fills the static ChangeSLAUtil reference that all the operations use.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessTheChangeAdmin
{

	/**
	 * Static and set only by the private constructor, so it is usable only after getInstance has
	 * run once.
	 */
	private static ChangeSLAUtil changeSLAUtil=null;
	private static AccessTheChangeAdmin accessTheChangeAdmin = null;
	
	private AccessTheChangeAdmin() throws Exception
	{
		changeSLAUtil=ChangeSLAUtil.getInstance();
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance; if the constructor
	 * throws, the field stays null and the next call tries again.
	 */
	public static synchronized AccessTheChangeAdmin getInstance() throws Exception
	{
		if(accessTheChangeAdmin==null)
		{
			accessTheChangeAdmin = new AccessTheChangeAdmin();
		}
		return accessTheChangeAdmin;
	}
	
	public ArrayList<HashMap<String,Object>> getGivenListOfSLA(ArrayList<Long> slaIdList) throws Exception
	{
		// The same role check is repeated in each method, so a new operation needs its own copy of
		// the check to keep users without "SDAdmin" out.
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			return changeSLAUtil.getGivenListOfSLA(slaIdList);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}
	
	/**
	 * siteId and excludeDeletedSLAs are passed through unchanged; how they filter the list is up
	 * to ChangeSLAUtil.
	 */
	public ArrayList<HashMap<String,Object>> getListOfSLA(Long siteId,boolean excludeDeletedSLAs) throws Exception
	{
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			return changeSLAUtil.getListOfSLA(siteId,excludeDeletedSLAs);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}
	
	public ArrayList<HashMap<String,Object>> addSLA(ArrayList<HashMap<String,Object>> slaDetails) throws Exception
	{
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			return changeSLAUtil.addSLA(slaDetails);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}

	public ArrayList<HashMap<String,Object>> updateSLA(HashMap<String,Object> slaMap,ArrayList<Long> slaIds) throws Exception
	{
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			return changeSLAUtil.updateSLA(slaMap,slaIds);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}

	/**
	 * The map returned by ChangeSLAUtil, keyed by string with lists of ids, is handed back without
	 * change.
	 */
	public HashMap<String,ArrayList<Long>> deleteGivenListOfSLA(ArrayList<Long> slaIds) throws ServiceDeskException,Exception
	{
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			return changeSLAUtil.deleteGivenListOfSLA(slaIds);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}

	public void reorderSLA(ArrayList slaOrder) throws Exception
	{
		Credential cred=AuthenticationUtil.getUserCredential();
		if(cred.containsRole("SDAdmin"))
		{
			changeSLAUtil.reorderSLA(slaOrder);
		}
		else{
			throw new ServiceDeskException("User does not have sufficient permission for this operation.");
		}
	}
	
}
