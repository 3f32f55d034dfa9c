/*
 * Carries one incoming call's data for a technician: the caller's number, account id and name, the
 * call id, the raw caller string and a popup flag. getCallerJSON turns this into the payload for
 * the websocket notifications.
 */
package com.calvodex.servicedesk.telephony;

import org.json.JSONObject;

public class CallerDetails {
	
	private long callerNumber;
        /**
         * The requester user id, which stays -1 when TelephonyListenerImpl finds no user for the
         * caller's extension.
         */
        private long callerid;
        private String callerName;
        private long callId;
        private String callerNumberStr;
        // The call's popup is offered to the technician (fetchActiveCall) until he removes it (removeCall).
        private boolean popupClosed = true;
	
        public CallerDetails(long callerNumber ,long callerid, String callerName, long callId, String callerNumberStr){
            this.callerid = callerid;
            this.callerName = callerName;
            this.callerNumber = callerNumber;
            this.callId = callId;
            this.callerNumberStr = callerNumberStr;
        }
        
        /**
         * Returns the call id, the same id that callToTech and callerNumToCallId are keyed by.
         */
        public long getEventId(){
            return callId;
        }
        
        public String getCallerName(){
            return callerName;
        }
        
        public long getCallerId(){
            return callerid;
        }
        
        public long getCallerNumber(){
            return callerNumber;
        }
        
        public String toString(){
            return "Event Details for eventid:"+callId+"Caller id :" + callerid + " callerName:" + callerName + " number:" + callerNumber;
        }
        
        public boolean getPopupClosed(){
            return popupClosed;
        }

        public void setPopupClosed(boolean popupClosed){
            this.popupClosed = popupClosed;
        }

        public String getCallerNumberStr(){
            return this.callerNumberStr;
        }
        
        /**
         * callId is sent as a string while callerid and callerNumber stay numbers; if a put or the
         * isAvaya lookup throws, the fields already put are still returned.
         */
        public JSONObject getCallerJSON(Long userId){
            JSONObject callerObj= new JSONObject();
            try {
                callerObj = callerObj.put("callerid", callerid).put("callerName", callerName).put("callerNumber", callerNumber).put("callId", String.valueOf(callId)).put("isAvaya", TelephonyServer.getInstance().isAvaya());        //No I18N
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return callerObj;
        }
}
