package com.calvodex.servicedesk.telephony;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

/**
 * Singleton. Tracks current caller details per technician, technician per call id, call id per
 * caller number, and which calls have been picked up.
 */
public class TelephonyListenerImpl extends TelephonyListener{

	private Hashtable<Long,CallerDetails> incomingCalls=new Hashtable<Long,CallerDetails>();
        private Hashtable<Long,CallerDetails> outgoingCalls=new Hashtable<Long,CallerDetails>();
	private Hashtable<Long,Long> callToTech = new Hashtable<Long,Long>();
	private static TelephonyListenerImpl instance=null;
	private static Logger logger=Logger.getLogger(TelephonyListenerImpl.class.getName());
    private ArrayList<Long> callInProgress = new ArrayList<Long>();
        

    private Hashtable<Long,Long> callerNumToCallId = new Hashtable<Long,Long>();
	/**
	 * get the instance
	 * @return
	 */
	public static synchronized TelephonyListenerImpl getInstance(){
		// Created on first use.
		if(instance==null)
			instance=new TelephonyListenerImpl();
		return instance;
	}
	
	private TelephonyListenerImpl(){

	}

	@Override
	public void incomingCall(Long callerNumber, String callerName, Long receiverNumber, long calledId) {
      Message callerMesg;
      Long techId;
      String callerNumberStr;
	  try{
           callerNumberStr = callerName;
      }catch(Exception e){
          callerNumberStr = callerNumber.toString();
      }
		// Stays -1 when no user is found for the caller's extension.
		Long requesterId=-1l;	
		techId=null;
                DataObject requesterDO = null;
                try{

                // If the lookup fails, the requester id stays -1 and the caller name is kept.
                requesterDO= UserAdminUtil.getInstance().getUserDOForExtension(callerNumber);
                if(requesterDO.containsTable("AaaUser")){ //No I18N
                    Row aaaUserRow = requesterDO.getRow("AaaUser"); //No I18N
                    requesterId=(Long)aaaUserRow.get("USER_ID"); //No I18N
                    // The shown name becomes the user's first name, while callerNumberStr keeps
                    // the raw value passed in.
                    callerName = aaaUserRow.get("FIRST_NAME").toString(); //No I18N
                }
       }catch(Exception ee) {
                            logger.log(Level.INFO, "Exception while getting requesterDO: ",ee.getMessage()); //No I18N
                }
        CallerDetails callerDetails = null;
        HashMap extToTech = null;                       
        try{
            callerDetails=new CallerDetails(callerNumber, requesterId, callerName , calledId, callerNumberStr);
		 extToTech=TelephonyUtil.getInstance().getExtensiontoTechIdMap();		
         logger.log(Level.FINE,extToTech.toString()+"receiverNumber:"+receiverNumber);
                }catch(Exception ee) {
                            logger.log(Level.INFO, "Exception while getting technicianDO: "+ee.getMessage()); //No I18N
                }
           // Calls to an extension with no mapped technician are logged and not recorded.
           if(null != extToTech){		
		techId=(Long)extToTech.get(receiverNumber.toString());
		logger.log(Level.FINE,"Incoming call:::: Requester ID:"+requesterId+"\tCallerNumber:"+callerNumber+"\tReceiverNumber tech:"+receiverNumber);
		logger.log(Level.FINE,"TechID:" +techId+"   callerDetails:"+callerDetails);
		if(techId != null){
			// One entry per technician, so a newer call to the same technician replaces the older
			// details. callerNumToCallId likewise keeps only the latest call id per caller.
			incomingCalls.put(techId, callerDetails);
			callToTech.put(calledId, techId);
                        callerNumToCallId.put(callerNumber, calledId);
                try{
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Telephony Integration","Incoming call from "+callerNumber+" to "+receiverNumber, " ", 2, 0);        //No I18N
                JSONObject callerObj= callerDetails.getCallerJSON(techId);
                callerMesg=new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(callerObj.toString(), 5000l, "", "TelephonyNotifications", "new-call", "");
              NotificationServlet.sendUserMessage(techId.toString(), callerMesg);  
                }catch(Exception e){
                    e.printStackTrace();
                }
		}
           }else{
                       logger.log(Level.FINE, "techId for {0} does not exist", new Object[]{receiverNumber});
                   }
        logger.log(Level.FINE,"entered eventId:"+calledId +" for techId:"+techId);
	}
	
	/**
	 * get the information about the incoming call
	 * for the given technician ID
	 * @param techId
	 * @return
	 */
	public CallerDetails getCallDetails(Long techId){
		return incomingCalls.get(techId);
	}
	
	/**
	 * get the information about the incoming call
	 * for the given extension
	 * @param ext
	 * @return
	 * @throws Exception
	 */
	public CallerDetails getCallDetails(String ext) throws Exception{
		// Throws when the extension has no technician mapping. The mapped value is parsed through
		// its string form.
		Long techID = Long.parseLong(TelephonyUtil.getInstance().getExtensiontoTechIdMap().get(ext).toString());
		return incomingCalls.get(techID);
	}
	
	/**
	 * remove the information about the call and clear the object.
	 *  
	 * @param callId
	 * @return
	 */
	public CallerDetails removeCallDetails(long callId){
		CallerDetails callerDetails=null;
		// Keeps the technician's details while another call to that technician is still mapped.
		Long techId=callToTech.remove(callId);
		if(techId!=null){
			logger.log(Level.FINE, "removing caller details for techId:{0} callId:{1}", 
					new Object[]{techId, callId});
			callerDetails=callToTech.containsValue(techId) ? null : incomingCalls.remove(techId);
                        // Boxed so that the list's remove(Object) is used rather than remove(int
                        // index).
                        callInProgress.remove(Long.valueOf(callId));
			if(callerDetails==null){
				logger.log(Level.FINE, "no caller details exists for techId:"
						+techId);
			}
		}else{
			logger.log(Level.FINE, "techId entry for callId:"+callId+" doesn't exist");
		}
		return callerDetails;
	}
	
	/**
	 * pick up the call for the given id
	 * technician has to be the logged in SD user for his ID
	 * otherwise exceptions are thrown
	 * @param callID
	 * @throws Exception
	 */
	public void pickUpCall(Long callID) throws Exception{
		// Only the technician this call was routed to may answer; anyone else gets a plain
		// Exception. The call needs a callerMap entry that holds a terminal connection.
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		Long callUserID=callToTech.get(callID);
		if(userID.equals(callUserID)){
			Call call=TelephonyListener.callerMap.get(callID);
			TerminalConnection terminalConn=call.getTerminalConnection();
			terminalConn.answer();
		}else{
			throw new Exception();
		}
	}
        
        /**
	 * hangup the call for the given id
	 * technician has to be the logged in SD user for his ID
	 * otherwise exceptions are thrown
	 * @param callID
	 * @throws Exception
	 */
	public void hangUpCall(Long callID) throws Exception{
		// Same rule as pickUpCall: the call must be routed to the current user and must hold a
		// terminal connection.
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		Long callUserID=callToTech.get(callID);
		if(userID.equals(callUserID)){
			Call call=TelephonyListener.callerMap.get(callID);
			TerminalConnection terminalConn=call.getTerminalConnection();
                        terminalConn.getConnection().disconnect();
		}else{
			throw new Exception();
		}
	}	


	/**
	 * when the call is hung up
	 * the caller has to remove all the information
	 * about the caller.
	 */
	@Override
	public void callHungUp(long callId) {
        logger.log(Level.FINE,"inside callHungUp");
        boolean pickedUp=isCallInProgress(callId);
        CallerDetails callerDetails=removeCallDetails(callId);
        if(!pickedUp && callerDetails != null){
            updateMissedCallDetails(callerDetails);
        }
        
	}
        public boolean isCallInProgress(long callId){
        // The long is boxed, so entries match by value.
        return callInProgress.contains(callId);
    }
    
    private void updateMissedCallDetails(CallerDetails callerDetails){
        logger.log(Level.INFO, "Call missed from "+callerDetails);
    }

        @Override
        public void callPickedUp(long calledNumber, long receiverNumber, long eventid) {
        // Picking up twice adds the id twice; each removal clears only one occurrence.
        callInProgress.add(eventid);
        }

        @Override
        public Hashtable callerNumToCallIdMap() {
        // Returns the live map, so callers see later changes and can modify it.
        return callerNumToCallId;
        }
}
