package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The single sign-on tickets with the integrated Desktop Central: a help desk session hands its
 * ticket to the plugin's pages, the Desktop Central server validates it (SDPRequestHandler), and the
 * ticket ends with the session.
 */
public class SDPAuthenticationUtil
{
	private static Logger logger = Logger.getLogger(SDPAuthenticationUtil.class.getName());
	private static SDPAuthenticationUtil authUtil = null;

	/** The session's ticket. */
	private final Map<String, String> sessionTickets = new ConcurrentHashMap<String, String>();

	/** The ticket's user: userName, userDomain and sessionID. */
	private final Map<String, Properties> ticketCredentials = new ConcurrentHashMap<String, Properties>();

	public static synchronized SDPAuthenticationUtil getInstance()
	{
		if (authUtil == null)
		{
			authUtil = new SDPAuthenticationUtil();
		}
		return authUtil;
	}

	/**
	 * Gives the session a ticket for the user unless it has one.
	 */
	public void checkAndCreateTicket(HttpServletRequest request, HttpServletResponse response, String userName, String domainName) throws Exception
	{
		String sessionID = request.getSession().getId();
		if (sessionTickets.containsKey(sessionID))
		{
			return;
		}
		String ticket = UUID.randomUUID().toString();
		Properties credential = new Properties();
		credential.setProperty("userName", userName);
		if (domainName != null)
		{
			credential.setProperty("userDomain", domainName);
		}
		credential.setProperty("sessionID", sessionID);
		ticketCredentials.put(ticket, credential);
		if (sessionTickets.putIfAbsent(sessionID, ticket) != null)
		{
			ticketCredentials.remove(ticket);
			return;
		}
		logger.log(Level.FINE, "Ticket created for {0}", userName);
	}

	/**
	 * Gives the session a ticket for the logged-in user unless it has one.
	 */
	public void createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Long loginID = ServiceDeskUtil.getInstance().getLoginId();
		checkAndCreateTicket(request, response, ServiceDeskUtil.getInstance().getLoginName(), ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID));
	}

	/**
	 * The plugin's URL with the session's ticket; as it is when the session has none.
	 */
	public String appendTicketToPluginURL(String url, String sessionID)
	{
		String ticket = sessionTickets.get(sessionID);
		if (ticket == null)
		{
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + "ticket=" + ticket;
	}

	/**
	 * The ticket's user (userName, userDomain) with status valid; status invalid for an unknown
	 * ticket.
	 */
	public Properties validateTicket(String ticket)
	{
		Properties credential = ticket == null ? null : ticketCredentials.get(ticket);
		Properties result = new Properties();
		if (credential == null)
		{
			result.setProperty("status", "invalid");
			return result;
		}
		result.putAll(credential);
		result.remove("sessionID");
		result.setProperty("status", "valid");
		return result;
	}

	/**
	 * Ends the session's ticket; the ticket, or null when the session had none.
	 */
	public String removeSession(String sessionID)
	{
		String ticket = sessionTickets.remove(sessionID);
		if (ticket != null)
		{
			ticketCredentials.remove(ticket);
		}
		return ticket;
	}
}
