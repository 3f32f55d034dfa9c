/*
 * Holds a caller and receiver number pair as the value kept per call id in
 * TelephonyListener.callerMap, optionally with the JTAPI terminal connection; equality and hash
 * depend only on the two numbers.
 */
package com.calvodex.servicedesk.telephony;

import javax.telephony.TerminalConnection;

//This class is for storing the caller and the receiver number

public class Call {
    
    private long callerNumber = 0;
    private long receiverNumber = 0;
    private long hashCode = 0;
    private TerminalConnection terminalConn = null;
    
    /**
     * Both arguments are unboxed, so a null caller or receiver throws NullPointerException.
     */
    public Call(Long caller, Long receiver){
        callerNumber = caller;
        receiverNumber = receiver;
        // Pairing of the two numbers: caller 2 and receiver 3 give 5*6/2+3 = 18. Long arithmetic
        // wraps silently on overflow.
        hashCode = (callerNumber + receiverNumber)*(callerNumber + receiverNumber + 1)/2 + receiverNumber;    
    }
    
    /**
     * Computes the same pairing hash as the two-argument constructor; the stored connection is
     * what pickUpCall and hangUpCall later answer or disconnect.
     */
    public Call(Long caller, Long receiver, TerminalConnection terminalConn){
        callerNumber = caller;
        receiverNumber = receiver;
        hashCode = (callerNumber + receiverNumber)*(callerNumber + receiverNumber + 1)/2 + receiverNumber;
        this.terminalConn = terminalConn;
    }
    
    public long getCallerNumber(){
        return callerNumber;
    }
    
    public long getReceiverNumber(){
        return receiverNumber;
    }
    
    public String toString(){
        return "From call :" + callerNumber + ": to call :" + receiverNumber;
    }
    
    public boolean equals(Object obj){
        Call c = (Call)obj;
        if ( (c.getCallerNumber() == callerNumber) && (c.getReceiverNumber() == receiverNumber) ) return true;
        return false;
    }
    
    public int hashCode(){
        // Keeps only the low 32 bits of the pairing value; calls that are equal by number always
        // give the same int.
        return (Long.valueOf(hashCode)).intValue();
    }
    
    public TerminalConnection getTerminalConnection(){
        return terminalConn;
    }

    
}
