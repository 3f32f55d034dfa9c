package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes text for the place it is written to (HTML body, HTML attribute, JavaScript string, URL
 * parameter, XML), so that user data cannot break out of it. Letters and digits always pass; the
 * other characters become entities or escapes (a line break in an attribute becomes "&#xa;").
 * A null input gives null.
 */
public class XSSEncoder
{
	private static XSSEncoder instance = null;
	private static final String HTML_IMMUNE = ",.-_ ";
	private static final String ATTRIBUTE_IMMUNE = ",.-_";
	private static final String JS_IMMUNE = ",._";
	private static final Map<Character, String> NAMED = new HashMap<Character, String>();
	private static final Map<String, Character> NAMED_REVERSE = new HashMap<String, Character>();
	static
	{
		NAMED.put('&', "amp");
		NAMED.put('<', "lt");
		NAMED.put('>', "gt");
		NAMED.put('"', "quot");
		NAMED.put('\u00a0', "nbsp");
		for (Map.Entry<Character, String> entry : NAMED.entrySet())
		{
			NAMED_REVERSE.put(entry.getValue(), entry.getKey());
		}
		NAMED_REVERSE.put("apos", '\'');
	}

	public static synchronized XSSEncoder getInstance()
	{
		if (instance == null)
		{
			instance = new XSSEncoder();
		}
		return instance;
	}

	public String encodeHTML(String input)
	{
		return encodeEntities(input, HTML_IMMUNE);
	}

	public String encodeHTMLAttribute(String input)
	{
		return encodeEntities(input, ATTRIBUTE_IMMUNE);
	}

	/**
	 * Undoes encodeHTML and encodeHTMLAttribute: the named entities amp, lt, gt, quot, apos and
	 * nbsp, and numeric ones ("&#39;", "&#x27;"). An unknown or unterminated entity stays as it is.
	 */
	public String decodeHTML(String input)
	{
		if (input == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(input.length());
		int i = 0;
		while (i < input.length())
		{
			char c = input.charAt(i);
			int end = c == '&' ? input.indexOf(';', i) : -1;
			if (end > i + 1 && end - i <= 10)
			{
				String entity = input.substring(i + 1, end);
				Integer decoded = null;
				try
				{
					if (entity.startsWith("#x") || entity.startsWith("#X"))
					{
						decoded = Integer.parseInt(entity.substring(2), 16);
					}
					else if (entity.startsWith("#"))
					{
						decoded = Integer.parseInt(entity.substring(1));
					}
					else if (NAMED_REVERSE.containsKey(entity.toLowerCase()))
					{
						decoded = (int) NAMED_REVERSE.get(entity.toLowerCase());
					}
				}
				catch (NumberFormatException e)
				{
					decoded = null;
				}
				if (decoded != null && Character.isValidCodePoint(decoded))
				{
					out.appendCodePoint(decoded);
					i = end + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/**
	 * For a value inside a quoted JavaScript string: each other character becomes \xHH (or
	 * \\uHHHH past 0xFF).
	 */
	public String encodeJS(String input)
	{
		if (input == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(input.length() * 2);
		for (char c : input.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || JS_IMMUNE.indexOf(c) >= 0)
			{
				out.append(c);
			}
			else if (c <= 0xff)
			{
				out.append(String.format("\\x%02X", (int) c));
			}
			else
			{
				out.append(String.format("\\u%04X", (int) c));
			}
		}
		return out.toString();
	}

	/**
	 * A URL parameter's value, UTF-8 and percent-encoded.
	 */
	public String encodeURL(String input)
	{
		return input == null ? null : URLEncoder.encode(input, StandardCharsets.UTF_8);
	}

	/**
	 * For XML text and attribute values: the five characters XML reserves become entities.
	 */
	public String encodeXML(String input)
	{
		if (input == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(input.length());
		for (char c : input.toCharArray())
		{
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Escapes backslashes, quotes and line breaks, so that the text can be written into a
	 * JavaScript string literal as it is.
	 */
	public String getEscapedString(String input)
	{
		if (input == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(input.length());
		for (char c : input.toCharArray())
		{
			switch (c)
			{
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private String encodeEntities(String input, String immune)
	{
		if (input == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(input.length());
		for (char c : input.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || immune.indexOf(c) >= 0)
			{
				out.append(c);
			}
			else if (NAMED.containsKey(c))
			{
				out.append('&').append(NAMED.get(c)).append(';');
			}
			else
			{
				out.append("&#x").append(Integer.toHexString(c)).append(';');
			}
		}
		return out.toString();
	}
}
