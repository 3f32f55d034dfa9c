/*
 * Turns raw telephony events into call ids and technician notifications, and leaves per-call
 * handling to a subclass through four abstract hooks. Each caller:receiver pair gets an id from a
 * shared counter, and callerMap holds a Call for that id until hang-up. The SIP-string entry
 * points resolve the receiver to an extension and use -1 for a non-numeric caller before passing
 * on to the Long versions. Pick-up and hang-up also push a websocket message to the technician for
 * the receiver extension. Both maps are static and shared by every listener.
 */
package com.calvodex.servicedesk.telephony;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

public abstract class TelephonyListener {

	/**
	 * Entries are added on the first id lookup for a pair and removed on hang-up;
	 * TelephonyListenerImpl reads the Call from here to answer or disconnect.
	 */
	public static Hashtable<Long,Call> callerMap=new Hashtable<Long,Call>();
        private static Logger logger = Logger.getLogger(TelephonyListener.class.getName());
        public abstract void incomingCall(Long callerNumber ,String callerName, Long receiverNumber, long callId);

        public abstract void callHungUp(long eventid);
        
        public abstract void callPickedUp(long calledNumber, long receiverNumber, long eventid);
        
	public abstract Hashtable callerNumToCallIdMap();
	
	public final void incomingCall(Long callerNumber, String callerName, Long receiverNumber){
		// The id stays the same for a pair until it hangs up, so a repeat call between the same
		// pair reuses any existing Call entry.
		long callId=getCallIdForCall(callerNumber, receiverNumber);
		incomingCall(callerNumber, callerName, receiverNumber, callId);
	}
        
		/**
		 * A new Call keeps terminalConn, but an existing entry for the id is not replaced, so its
		 * earlier connection stays.
		 */
		public final void incomingCall(Long callerNumber, String callerName, Long receiverNumber, TerminalConnection terminalConn){
				long callId=getCallIdForCall(callerNumber, receiverNumber, terminalConn);
				incomingCall(callerNumber, callerName, receiverNumber, callId);
		}
	
	/**
	 * 
	 * @param callerSIP
	 * @param receiverSIP
	 */
	public final void incomingCall(String callerSIP, String receiverSIP){
		logger.log(Level.FINE, "callerSIP :"+callerSIP+" receiverSIP: "+receiverSIP);
        Long receiverNumber=null,caller=null;
        try
        {
            try {
                // Only a NullPointerException ends handling quietly here; other failures reach the
                // outer catch and are printed.
                receiverNumber=Long.valueOf(TelephonyUtil.getInstance().getExtForSIP(receiverSIP));
            }
            catch(NullPointerException e)
            {
                logger.log(Level.INFO, "shh!! The call is not for our user");
                return;
            }
            try{
                // Any non-numeric caller becomes -1, so two such callers to extension 101 share
                // the key -1:101 and one call id.
                caller = Long.parseLong(callerSIP);
            }
            catch(NumberFormatException e)
            {
                logger.log(Level.FINE, "Received callerSIP alone");
                caller = -1l;
            }
            incomingCall(caller, callerSIP, receiverNumber);
        }
        catch(Exception e)
        {
			e.printStackTrace();
        }
	}
	
	/**
	 * 
	 * @param callerSIP
	 * @param receiverSIP
	 */
	public final void callHungUp(String callerSIP, String receiverSIP){
        try
        {
		Long caller=null;
		try{
			caller = Long.parseLong(callerSIP);
		}
		catch(NumberFormatException e)
		{
                	logger.log(Level.INFO, "Received callerSIP alone");
			caller = -1l;
		}
		// If the receiver cannot be resolved, nothing is removed and the subclass hook is not
		// called.
		Long receiverNumber=Long.valueOf(TelephonyUtil.getInstance().getExtForSIP(receiverSIP));
		callHungUp(caller, receiverNumber);
        }
        catch(NullPointerException e)
        {
                logger.log(Level.FINE, "NullPointerException in getExtForSip... Reason: we tried to get ext for a "
                        + "non-existant SIP");
        }
        catch(Exception e)
        {
               e.printStackTrace();
        }
	}
	
	public final void callHungUp(Long callerNumber, Long receiverNumber){
		// The id is looked up before removal, so hanging up an unknown pair first creates its
		// entries and uses one counter value, then removes them.
		long callId=getCallIdForCall(callerNumber, receiverNumber);
		callerMap.remove(callId);
		pairToCallId.remove(callerNumber+":"+receiverNumber);
                logger.log(Level.FINE, "The map after hungup is:"+callerMap);
        // The message goes out before the subclass hook, while TelephonyListenerImpl still holds
        // the technician's CallerDetails to build it from.
        sendPickUpOrHungUpMessageToTech(callId , receiverNumber, "hangup-call");  //No I18N
	callHungUp(callId);
	}
	
	public final void callPickedUp(Long calledNumber, Long receiverNumber){
		long callID=getCallIdForCall(calledNumber, receiverNumber);
        sendPickUpOrHungUpMessageToTech(callID , receiverNumber, "ongoing-call");  //No I18N
        callPickedUp(calledNumber.longValue(), receiverNumber.longValue(), callID);
	}
	
	private final long getCallIdForCall(Long callerNumber,Long receiverNumber){
		long id=generateCallId(callerNumber, receiverNumber);
		if(callerMap.get(id)==null){
			Call call=new Call(callerNumber, receiverNumber);
			callerMap.put(id, call);

		}
		
		
		return id;
	}
	
		private final long getCallIdForCall(Long callerNumber,Long receiverNumber,TerminalConnection terminalConn){
		 long id=generateCallId(callerNumber, receiverNumber);
			if(callerMap.get(id)==null){
				Call call=new Call(callerNumber, receiverNumber,terminalConn);
				callerMap.put(id, call);
			}
			return id;
		}
	
	private static final Hashtable<String,Long> pairToCallId=new Hashtable<String,Long>();
	private static long nextCallId=0;

	/**
	 * Locking pairToCallId makes the get-or-assign atomic. Example: 100:200 gets 0 and 101:200
	 * gets 1; after 100:200 hangs up, its next call gets 2, because the counter never goes back.
	 */
	private final long generateCallId(Long callerNumber,Long receiverNumber){
		
		// Each active caller/receiver pair is given its own id from a counter.
		synchronized(pairToCallId){
			String key=callerNumber+":"+receiverNumber;
			Long id=pairToCallId.get(key);
			if(id==null){
				id=Long.valueOf(nextCallId++);
				pairToCallId.put(key, id);
			}
			return id.longValue();
		}
		
	}
        /**
         * Sends nothing when the receiver extension maps to no technician; any failure, including
         * a technician with no stored CallerDetails, is printed and not rethrown.
         */
        private void sendPickUpOrHungUpMessageToTech(Long callId,Long receiverNumber, String type){
        try {

        HashMap extToTech = null;                       
        extToTech=TelephonyUtil.getInstance().getExtensiontoTechIdMap();
        if(null != extToTech){
        Long techId=(Long)extToTech.get(receiverNumber.toString());
        if(techId != null){
                JSONObject callerObj= TelephonyListenerImpl.getInstance().getCallDetails(techId).getCallerJSON(techId);
                Message callerMesg=new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(callerObj.toString(), 5000l, "", "TelephonyNotifications", type, "");
             
        NotificationServlet.sendUserMessage(techId.toString(), callerMesg);
        }
        }
        }
        
        catch(Exception e){
            e.printStackTrace();
        }
        }
}
