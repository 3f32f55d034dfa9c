package com.calvodex.servicedesk.sdpapi.v2.util;

public class SDPAPIV2Util
{
	private static SDPAPIV2Util instance = null;

	public static synchronized SDPAPIV2Util getInstance()
	{
		if (instance == null)
		{
			instance = new SDPAPIV2Util();
		}
		return instance;
	}
}
