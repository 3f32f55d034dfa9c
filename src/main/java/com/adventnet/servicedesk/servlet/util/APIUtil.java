package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet API's shared work: ids of named items, the dates its callers and XLS imports send,
 * and the XML answer of an operation.
 */
public class APIUtil
{
	private static Logger logger = Logger.getLogger(APIUtil.class.getName());
	private static APIUtil apiUtil = null;

	/** The dates the servlet API takes, most precise first. */
	private static final String[] DATE_FORMATS = {"dd MMM yyyy, HH:mm:ss", "dd MMM yyyy HH:mm:ss", "dd MMM yyyy, HH:mm", "dd MMM yyyy"};

	/** Days from 30 Dec 1899, the day before a spreadsheet's day 1, to 1 Jan 1970. */
	private static final long SPREADSHEET_EPOCH_DAYS = 25569L;

	public static synchronized APIUtil getInstance()
	{
		if (apiUtil == null)
		{
			apiUtil = new APIUtil();
		}
		return apiUtil;
	}

	/**
	 * The idColumn of the row of tableName whose keyColumn is keyValue (any case); null when none.
	 */
	public Object getIdForKey(String tableName, String keyColumn, String keyValue, String idColumn) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), keyValue, QueryConstants.EQUAL, false));
		return dobj.containsTable(tableName) ? dobj.getFirstValue(tableName, idColumn) : null;
	}

	/**
	 * A date as the API sends it ("dd MMM yyyy, HH:mm:ss" in the user's time zone, or already in
	 * milliseconds) as milliseconds; null when it is neither.
	 */
	public String convertDateToLong(String date) throws Exception
	{
		if (date == null || date.trim().length() == 0)
		{
			return null;
		}
		String value = date.trim();
		if (value.matches("-?\\d+"))
		{
			return value;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		for (String pattern : DATE_FORMATS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
			try
			{
				return String.valueOf(format.parse(value).getTime());
			}
			catch (ParseException e)
			{
				// the next pattern
			}
		}
		logger.log(Level.WARNING, "Not a date: {0}", value);
		return null;
	}

	/**
	 * A date of an XLS import: a spreadsheet's day number (days since 30 Dec 1899, the fraction the
	 * time of day, in the user's time zone) or a date as convertDateToLong takes it; as milliseconds.
	 */
	public String parseXLSDateValue(String date) throws Exception
	{
		if (date != null && date.trim().matches("\\d+\\.\\d+|\\d{1,5}"))
		{
			double days = Double.parseDouble(date.trim()) - SPREADSHEET_EPOCH_DAYS;
			long localMillis = Math.round(days * 24L * 60L * 60L * 1000L);
			TimeZone zone = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
			return String.valueOf(localMillis - zone.getOffset(localMillis));
		}
		return convertDateToLong(date);
	}

	/**
	 * The operation's answer as XML (operation status, message and the other values).
	 */
	public void generateXMLOutput(HttpServletRequest request, HttpServletResponse response, LinkedHashMap hashOutput) throws Exception
	{
		RequestOperationUtil.getInstance().generateXMLOutput(request, response, hashOutput);
	}

	/**
	 * Why the servlet API's sign-in failed, as the operation's answer: no such login (in the request's
	 * domainName), or a wrong password.
	 */
	public void analyzeLoginFailureRootCause(HttpServletRequest request, LinkedHashMap hashOutput) throws Exception
	{
		String userName = request.getParameter("username");
		String domain = request.getParameter("domainName");
		hashOutput.put("OPERATIONSTATUS", "Failure");
		if (userName == null || userName.trim().length() == 0)
		{
			hashOutput.put("MESSAGE", "The username is mandatory");
		}
		else if (com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().getUserIdForUserDomainNames(userName.trim(), domain == null || domain.trim().length() == 0 ? "-" : domain.trim()) == null)
		{
			hashOutput.put("MESSAGE", "No user with the login name " + userName.trim());
		}
		else
		{
			hashOutput.put("MESSAGE", "Invalid username or password");
		}
	}
}
