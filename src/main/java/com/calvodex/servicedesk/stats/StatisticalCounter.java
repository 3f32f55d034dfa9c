package com.calvodex.servicedesk.stats;

/**
 * A usage counter kept in memory and written out on flush (StatisticsCollectionTask).
 */
public interface StatisticalCounter
{
	void incrementCounter() throws Exception;

	void incrementCounter(String itemId) throws Exception;

	void flushCounter() throws Exception;

	void resetCounter();

	Object getCounter();
}
