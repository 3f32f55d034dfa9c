package com.calvodex.zrmeinteg.framework;

import com.calvodex.zrmeinteg.common.ZRLogger;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a utility class which executes framework related calls 
 * by passing the call to the abstract layer defined in ZRMEFrameWorkHandler.
 * 
 * This class acts as a bridge between framework and ZReports Integration utilities
 */


public class Utilities 
{
	private static Utilities utility =null;
	private static ZRMEFrameWorkHandler zrHandler = null;

	/**
	 * The first call loads the product's handler; every other method calls through zrHandler, so
	 * this must run before them.
	 */
	public static synchronized Utilities getInstance() throws Exception
	{

		if(utility == null)
		{
				zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
				utility = new Utilities();
		}
		return utility;
	}
	
	public Logger getLogger() throws Exception{
		return ZRLogger.getZRLogger();
	}
	
	public String getRequestSDBundle(HttpServletRequest request,String name) throws Exception{
		return zrHandler.getRequestSDBundle(request, name);
	}

	public String getRequestSDBundle(HttpServletRequest request,String name, Object[] value) throws Exception{
		return zrHandler.getRequestSDBundle(request, name, value);
	}
	
	/**
	 * The handler returns a Long; unboxing it to long throws NullPointerException if it is null.
	 */
	public long getUserId() throws Exception{
		return zrHandler.getUserId();
	}
	
	public Boolean reloadCredentials(HttpServletRequest request) throws Exception{
		return zrHandler.reloadCredentials( request);
	}

	public String getUSResourceBuldleString(String property) throws Exception{
		return zrHandler.getUSResourceBuldleString(property);
	}

	/**
	 * Every system error goes into the audit log with the same fixed action and message type
	 * codes.
	 */
	public void populateSystemError(String exceptionMessage, String exceptionCause, String tableName) throws Exception{

		zrHandler.populateAuditLog(exceptionMessage , exceptionCause,  tableName , 1 , 4);
	}
}
