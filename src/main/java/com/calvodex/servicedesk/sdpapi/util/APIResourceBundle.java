package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/**
 * The texts of the XML API's messages and column names, in the technician's language: the
 * product's resource bundle.
 */
public class APIResourceBundle extends SDResourceBundle
{
	public APIResourceBundle(Locale locale)
	{
		super(locale);
	}
}
