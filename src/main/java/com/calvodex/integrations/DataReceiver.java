/*
 * Receiving side of a transfer: initialize with a command, set fields and the record, then send
 * and get back a Record.
 */
package com.calvodex.integrations;

public interface DataReceiver {
	public void initialize(String command) throws Exception;
	public void setFields(String fieldName, String fieldValue)throws Exception;
	public void setRecord(Record record) throws Exception;
	public Record send() throws Exception;
}
