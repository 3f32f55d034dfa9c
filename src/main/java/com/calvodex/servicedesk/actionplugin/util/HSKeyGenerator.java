package com.calvodex.servicedesk.actionplugin.util;

import java.security.SecureRandom;

/**
 * The hand-shake keys that the help desk hands an integrated product (or a custom action's
 * script) with each call, so that the call can be told from a forged one.
 */
public class HSKeyGenerator
{
	private static HSKeyGenerator instance = null;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static synchronized HSKeyGenerator getInstance()
	{
		if (instance == null)
		{
			instance = new HSKeyGenerator();
		}
		return instance;
	}

	/**
	 * A new key: 32 random bytes as hexadecimal text.
	 */
	public static String getKey()
	{
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes)
		{
			key.append(String.format("%02x", b));
		}
		return key.toString();
	}
}
