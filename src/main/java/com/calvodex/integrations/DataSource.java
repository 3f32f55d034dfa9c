package com.calvodex.integrations;

/**
 *  
 * A DataSource implementation supports the below functionalities<br>
 * 
 * 1) Getting the raw data as a String<br>
 * 2) Processing the raw data to form a RecordHolder from it.<br>
 * 3) Providing the records in batches<br>
 *  <br>
 *
 */
public interface DataSource {
	
	/**
	 * Must be called before calling any other method in the DataSource
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception;
	
	
	/**
	 * Fetches the data from the source and returns it as rawData
	 * <br/>
	 *
	 * @return String
	 * @throws Exception
	 */
	
	public String sendRequest() throws Exception;
	
	/**
	 * returns the rawData as String
	 * @return String
	 * @throws Exception
	 */
	public String getRawDataAsString() throws Exception;
	
	/**
	 * This method accepts the data from sendRequest() method and converts it into records
	 * @param rawData
	 * @return RecordHolder
	 * @throws Exception
	 */
	public RecordHolder process(String rawData) throws Exception;
	
	/**
	 * clean up all resources here
	 * @throws Exception
	 */
	public void cleanUp() throws Exception;
	
	/**
	 * DefaultProcessor keeps calling getBatch() while this returns true after a batch.
	 */
	public boolean hasMoreRecords();
	
	/**
	 * DefaultProcessor always calls this at least once, before hasMoreRecords(), and expects a
	 * non-null holder. The holder may be empty.
	 */
	public RecordHolder getBatch() throws Exception;
	

}
