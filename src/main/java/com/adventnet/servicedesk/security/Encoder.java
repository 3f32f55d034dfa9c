package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The form in which the product keeps passwords of outside systems (proxy, SCCM database,
 * reporting) in its settings: Base64 of the UTF-8 text.
 */
public class Encoder
{
	public static String convertToNewBase(String plain)
	{
		return plain == null ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Throws IllegalArgumentException for text that is not in that form.
	 */
	public static String convertFromBase(String encoded)
	{
		return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
