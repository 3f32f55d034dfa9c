package com.calvodex.servicedesk.telephony.util;

import com.calvodex.servicedesk.telephony.CallerException;
import com.calvodex.servicedesk.telephony.TelephonyListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * The connection to an Asterisk server's manager interface (AMI): a technician's phone that rings, is answered or hangs
 * up is handed to the telephony listener by its SIP user (the channel "SIP/&lt;sip user&gt;-&lt;n&gt;") and the other
 * party's number; an outgoing call rings the technician's SIP phone, then dials the number.
 */
public class AsteriskChangeListener implements ManagerEventListener
{
	private static Logger logger = Logger.getLogger(AsteriskChangeListener.class.getName());
	private static AsteriskChangeListener asteriskListener = null;

	// Asterisk's channel states (ast_channel_state): ringing and up.
	private static final int STATE_RINGING = 5;
	private static final int STATE_UP = 6;
	// The dial plan context that an outgoing call is dialled in: Asterisk's default one.
	private static final String DIAL_CONTEXT = "default";
	private static final long ORIGINATE_TIMEOUT = 30000L;

	private ManagerConnection connection = null;
	private TelephonyListener telephonyListener = null;

	public static synchronized AsteriskChangeListener getInstance()
	{
		if(asteriskListener == null)
		{
			asteriskListener = new AsteriskChangeListener();
		}
		return asteriskListener;
	}

	public void registerService(String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception
	{
		destroy();
		ManagerConnection managerConnection = new ManagerConnectionFactory(hostName, port, userName, password).createManagerConnection();
		managerConnection.addEventListener(this);
		try
		{
			managerConnection.login();
		}
		catch(Exception e)
		{
			throw new CallerException("Could not sign in to the Asterisk server " + hostName + ":" + port, e);
		}
		this.connection = managerConnection;
		this.telephonyListener = telephonyListener;
		logger.log(Level.INFO, "Connected to the Asterisk server {0}:{1}", new Object[]{hostName, port});
	}

	public void destroy()
	{
		if(connection != null)
		{
			try
			{
				connection.logoff();
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "Error while leaving the Asterisk server", e);
			}
			connection = null;
		}
		telephonyListener = null;
	}

	public boolean makeaCall(String outgoingNumber, String sipUser, String extension) throws Exception
	{
		if(connection == null || sipUser == null || sipUser.isEmpty())
		{
			return false;
		}
		OriginateAction originate = new OriginateAction();
		originate.setChannel("SIP/" + sipUser);
		originate.setContext(DIAL_CONTEXT);
		originate.setExten(outgoingNumber);
		originate.setPriority(1);
		originate.setCallerId(extension);
		originate.setTimeout(ORIGINATE_TIMEOUT);
		ManagerResponse response = connection.sendAction(originate, ORIGINATE_TIMEOUT + 5000L);
		return response != null && "Success".equalsIgnoreCase(response.getResponse());
	}

	public void onManagerEvent(ManagerEvent event)
	{
		TelephonyListener listener = this.telephonyListener;
		if(listener == null)
		{
			return;
		}
		try
		{
			if(event instanceof NewStateEvent)
			{
				NewStateEvent stateEvent = (NewStateEvent) event;
				String sipUser = getSIPUser(stateEvent.getChannel());
				Integer state = stateEvent.getChannelState();
				if(sipUser == null || state == null)
				{
					return;
				}
				if(state.intValue() == STATE_RINGING)
				{
					listener.incomingCall(stateEvent.getConnectedLineNum(), sipUser);
				}
				else if(state.intValue() == STATE_UP)
				{
					listener.callPickedUp(getNumber(stateEvent.getConnectedLineNum()), Long.valueOf(TelephonyUtil.getInstance().getExtForSIP(sipUser)));
				}
			}
			else if(event instanceof HangupEvent)
			{
				HangupEvent hangup = (HangupEvent) event;
				String sipUser = getSIPUser(hangup.getChannel());
				if(sipUser != null)
				{
					listener.callHungUp(hangup.getConnectedLineNum(), sipUser);
				}
			}
		}
		catch(Exception e)
		{
			// A channel of no technician (its SIP user has no extension) is not ours.
			logger.log(Level.FINE, "Asterisk event not handled: " + event, e);
		}
	}

	/**
	 * "SIP/alice-00000012" gives "alice"; a channel of another technology gives null.
	 */
	private String getSIPUser(String channel)
	{
		if(channel == null || !(channel.startsWith("SIP/") || channel.startsWith("PJSIP/")))
		{
			return null;
		}
		String peer = channel.substring(channel.indexOf('/') + 1);
		int end = peer.lastIndexOf('-');
		return end > 0 ? peer.substring(0, end) : peer;
	}

	private Long getNumber(String number)
	{
		try
		{
			return Long.valueOf(number);
		}
		catch(NumberFormatException e)
		{
			return -1L;
		}
	}
}
