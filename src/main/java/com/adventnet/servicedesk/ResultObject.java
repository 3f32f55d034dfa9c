package com.adventnet.servicedesk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named results of an operation (a robo task's PASSWORD and ONSUCCESS, a denied operation's REASON
 * and ACTION_INFO), handed back to the caller or carried by a ServiceDeskException.
 */
public class ResultObject
{
	private static Logger logger = Logger.getLogger(ResultObject.class.getName());
	private HashMap attributes = new HashMap();

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public boolean hasKey(String name)
	{
		return attributes.containsKey(name);
	}

	/**
	 * Logs each attribute name at FINE, with the values of all but PASSWORD.
	 */
	public void printResultObject()
	{
		Iterator it = attributes.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object value = "PASSWORD".equals(entry.getKey()) ? "*****" : entry.getValue();
			logger.log(Level.FINE, "ResultObject {0} : {1}", new Object[]{entry.getKey(), value});
		}
	}
}
