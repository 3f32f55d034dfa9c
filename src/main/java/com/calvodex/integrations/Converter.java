/*
 * Declares a conversion that turns input text into a RecordHolder.
 */
package com.calvodex.integrations;

public interface Converter {
	public RecordHolder getRecords(String inputData) throws Exception;
}
