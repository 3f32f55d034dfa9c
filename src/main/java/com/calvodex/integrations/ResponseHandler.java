/*
 * Callback given the source record, the record returned for it and the operation name.
 */
package com.calvodex.integrations;

public interface ResponseHandler
{
	void handleResponse (Record sourceRecord,Record responseRecord,String operation) throws Exception;
}
