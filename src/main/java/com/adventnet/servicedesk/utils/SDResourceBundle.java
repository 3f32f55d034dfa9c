package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's texts in one user's language (see ResourcesUtil for the files). A key the bundle
 * does not hold gives the key itself back, so that a name that is not a key (a view's own title)
 * shows as it is; parameters fill {0}, {1} ... of the text.
 */
public class SDResourceBundle
{
	private static Logger logger = Logger.getLogger(SDResourceBundle.class.getName());
	private final Locale locale;
	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale)
	{
		this.locale = locale == null ? ResourcesUtil.getInstance().getDefaultLocale() : locale;
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(this.locale);
	}

	/**
	 * The language of the logged-in user of the request.
	 */
	public SDResourceBundle(HttpServletRequest request)
	{
		this(ResourcesUtil.getInstance().getLocale(request));
	}

	/**
	 * The language of the user.
	 */
	public SDResourceBundle(Long userId)
	{
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	/**
	 * The server's language, for texts that no one user reads (logs, mails to many).
	 */
	public static SDResourceBundle getDefaultLocaleResourceBundle()
	{
		return new SDResourceBundle(ResourcesUtil.getInstance().getDefaultLocale());
	}

	public static SDResourceBundle getDefaultUSLocaleResourceBundle()
	{
		return new SDResourceBundle(Locale.US);
	}

	/**
	 * The text of the key, with its parameters, in the language of the call: the bundle the call
	 * set for its thread (MDHThreadLocal "SDResourceBundle"), else that of the thread's user,
	 * else the server's.
	 */
	public static String getI18nMsg(String key, Object... params)
	{
		Object bundle = com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("SDResourceBundle");
		if (!(bundle instanceof SDResourceBundle))
		{
			Long userId = com.calvodex.mdh.MDHThreadLocal.getUserId();
			bundle = userId != null ? new SDResourceBundle(userId) : getDefaultLocaleResourceBundle();
		}
		return ((SDResourceBundle) bundle).getString(key, params);
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getString(String key)
	{
		if (key == null)
		{
			return null;
		}
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			logger.log(Level.FINE, "No text for the key {0}", key);
			return key;
		}
	}

	public String getString(String key, Object... params)
	{
		String text = getString(key);
		if (params == null || params.length == 0 || text == null)
		{
			return text;
		}
		return new MessageFormat(text, locale).format(params);
	}
}
