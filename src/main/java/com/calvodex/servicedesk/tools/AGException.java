/*
 * Checked exception that carries an ERRORCODE and the node it concerns; its message text and
 * skippability both come from that code.
 */
package com.calvodex.servicedesk.tools;

public class AGException extends Exception{

    private ERRORCODE errorCode;
    /**
     * Name of the server or listener where the check failed.
     */
    private String node;

    public AGException (ERRORCODE errorCode, String node) {
        this.errorCode=errorCode;
        this.node=node;
    }

    public ERRORCODE getErrorCode() {
        return errorCode;
    }

    public boolean isSkippable(){
        return errorCode.isSkippable();
    }

    @Override
    public String getMessage(){
        return "Error :: "+this.errorCode.getCode()+", Node :: "+this.node;
    }
}
