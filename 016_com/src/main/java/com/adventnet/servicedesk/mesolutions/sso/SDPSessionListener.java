/*
 * Cleans up after an HTTP session ends by undoing per-user state for the session's user and then
 * ending linked logins. It clears cached views for technicians and deletes the technician
 * availability status. It logs the user out of the external SSO when the stored setting is on. It
 * removes the session from SDPAuthenticationUtil and, if an id comes back and the DC server and
 * plugin are enabled, calls the local logout URL with it.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.AESessionListener;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;

public class SDPSessionListener extends AESessionListener
{

	private static Logger logger = Logger.getLogger(SDPSessionListener.class.getName());

	public void sessionDestroyed(HttpSessionEvent se)
	{
		String sessId = se.getSession().getId();
		try{
			// The userID attribute is parsed from its string form here but cast straight to Long
			// on the next step.
			if(se.getSession().getAttribute("userID") != null && ServiceDeskUtil.getInstance().getUserType(Long.parseLong(se.getSession().getAttribute("userID").toString())).
					equals("Technician")){
				ExternalCacheUtil.removeUserSpecificViewsFromExternalCache(se.getSession().getAttribute("userID").toString());
			}
			Long userID = (Long) se.getSession().getAttribute("userID");
			String userType = userID != null ? HdServiceDeskUtil.getInstance().getUserType(userID) : null;
			// Availability is cleared for technicians and also for portal technicians in any
			// helpdesk.
			if(userID != null && userType != null && ("Technician".equals(userType) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID))) {
				TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userID);
			}
			logger.log(Level.FINE,"userID inside sdpsessionlistener : "+userID);
			try
			{
				// Boolean.valueOf yields false for a null setting or any text other than "true" in
				// any case, so the SSO logout is skipped then.
				Boolean isSSOEnabledFromDB = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
				if (isSSOEnabledFromDB)
				{
					ConfigurationInterface.getInstance().logoutZROPUser(userID);
				}
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE,"Exception in Analytics Plus SSO logout of SDPSessionListener",exception);
			}

			String ticketId = SDPAuthenticationUtil.getInstance().removeSession(sessId);
			if(ticketId != null)
			{
				// With an id of "abc" this builds
				// "/logout.do?action=dcpluginlogout&integrationMode=true&ticket=abc".
				StringBuffer urlString = new StringBuffer("/logout.do");
				urlString.append("?");
				urlString.append("action=dcpluginlogout");
				urlString.append("&");
				urlString.append("integrationMode=true");
				urlString.append("&");
				urlString.append("ticket=").append(ticketId);

				boolean isDCSeverAndPluginEnabled = DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
				if(isDCSeverAndPluginEnabled)
				{
					DCUtil.resetDCMenuMap();
					URLConnection uc = DCCommonUtil.getInstance().createSDPURLConnection(urlString.toString(),"UTF-8",true,false,false,null);
					uc.connect();
					// The response body is not read; the stream is only opened and closed.
					uc.getInputStream().close();
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in sessionDestroyed() of SDPSessionListener : "+e.getMessage());
			e.printStackTrace();
		}
	}
}
