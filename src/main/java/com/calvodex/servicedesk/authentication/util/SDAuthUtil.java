/*
 * Creates the SDAuthHandler named by the "AuthHandler" configuration value on first use and
 * returns that cached instance afterwards.
 */
package com.calvodex.servicedesk.authentication.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.authentication.handler.SDAuthHandler;

public class SDAuthUtil extends AuthUtil{
	private static SDAuthHandler authHandler;
	
	public static SDAuthHandler getSDAuthHandler() {
		if(authHandler == null) {
			String authHandlerClass = PersistenceInitializer.getConfigurationValue("AuthHandler");
			try {
				// newInstance needs an accessible no-argument constructor. A class that loads but
				// is not an SDAuthHandler fails the cast with ClassCastException, which this catch
				// does not cover.
				authHandler= (SDAuthHandler)Class.forName(authHandlerClass).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new RuntimeException("Unable to instantiate AuthHandler class :: "+authHandlerClass);
			}
		}
		return authHandler;
	  }   
}
