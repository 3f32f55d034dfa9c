package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private static DBUtilities dbUtils = null;

	private HdServiceDeskUtil sdUtil = null;

	private ResourcesUtil rUtil = null;

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class
			.getName());

	/*
	 * variables to store the operational hours
	 */

	private static Long startTimeHrs = new Long(00);

	private static Long startTimeMins = new Long(00);

	private static Long endTimeHrs = new Long(00);

	private static Long endTimeMins = new Long(00);

	private static boolean is24X7 = false;

	/**
	 * This method will send the survey mail if survey functionality is enabled.
	 * This checks if the Survey has to be sent and if yes then sends the mail
	 * to the requester/user.
	 *
	 * @param woID,
	 *            Long, workorder ID
	 * @param the
	 *            userID Long, the requesterID for the workorder
	 */
	public void sendUserSurvey(Long woID, Long userID, String protocol,
			boolean isOBOUser) {

		try {

			DataObject scDO = DataAccessUtil.getInstance().get("SurveyConfigValue", (Criteria) null);

			if (!scDO.isEmpty() && scDO.containsTable("SurveyConfigValue")) {

				boolean isSurveyEnabled = (Boolean) scDO.getFirstValue(
						"SurveyConfigValue", "ISSURVEYENABLED");

				logger.log(Level.FINE, " isSurveyEnabled : {0} ",
						new Boolean(isSurveyEnabled));

				if (isSurveyEnabled) {

					String surveyMode = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SURVEYMODE");
					Long freq = (Long) scDO.getFirstValue("SurveyConfigValue",
							"FREQUENCY");

					String message = (String) scDO.getFirstValue(
							"SurveyConfigValue", "MESSAGE");
					String sender = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SENDER");

					String sucMessage = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SUCCESSMESSAGE");
					String thankMessage = (String) scDO.getFirstValue(
							"SurveyConfigValue", "THANKYOUMESSAGE");

					String surveyDescription = (String) scDO.getFirstValue(
							"SurveyConfigValue", "DESCRIPTION");

					logger.log(Level.FINE, " sucMessage : " + sucMessage
							+ "\n freq :  " + freq + "\n message :  "
							+ message + "\n sender :  " + sender
							+ "\n sucMessage :  " + sucMessage
							+ "\n thankMessage :  " + thankMessage
							+ "\n surveyDescription : " + surveyDescription);

					// freq is unboxed into a primitive long parameter, so a null FREQUENCY throws
					// here and lands in the outer catch, and no mail is sent.
					boolean check = checkModeAndFrequency(surveyMode, freq,
							userID);

					logger.log(Level.FINE, " checkModeAndFrequency : " + check);

					boolean checkSurvey = checkSurveyCreated(woID);

					logger.log(Level.FINE, " checkSurveyCreated : " + checkSurvey);

					// The survey goes out only when the mode and frequency check passes. On-behalf
					// users still get the mail when a survey already exists, and then the existing
					// survey id is reused instead of creating a second row.
					if (check && (!checkSurvey || isOBOUser)) {

						Long surveyID = null;
						if((isOBOUser) && (checkSurvey)) {// if survey already created dont create one
							surveyID = getSurveyIDFromWO(woID);
						} else {
							surveyID = createSurveyForRequest(woID);
						}

						String toAddress = sdUtil.getUserEMailID(userID);

						// removing new line chars if any from the title since
						// would cause the mail to be invalid
						String title = message;
						title = title.replaceAll("\n", "");
						title = title.replaceAll("\r", "");

						String url = protocol
								+ "://"
								+ sdUtil.getSDWebUrl()
										+ "/sd/SurveyDetails.sd?surveyMode=newSurvey&surveyID="
										+ surveyID.toString() + "&userID="
										+ userID;

						url = "<a href=\"" + url + "\">" + url + "</a>";

						logger.log(Level.FINE, " url : {0} ", url);

						String fullName = sdUtil.getUserName(userID);

						// beginning of code to parse data
						String tokenizerString = "$";

						// Only "$" splits the text, and the delimiters come back as tokens. After
						// a "$", a word starting with RequesterName becomes the user's full name
						// in both buffers. A word starting with SurveyLink becomes the link in sb,
						// the mailed body, but stays as the literal "$SurveyLink" in sb1, the
						// stored notification text. Example: "Dear $RequesterName, see
						// $SurveyLink." with name "Ann" mails "Dear Ann, see <a ...>...</a>." and
						// stores "Dear Ann, see $SurveyLink.".
						StringTokenizer st = new StringTokenizer(
								surveyDescription, tokenizerString, true);
						StringBuffer sb = new StringBuffer();
						StringBuffer sb1 = new StringBuffer();
						boolean isPreviousToken = false;
						while (st.hasMoreTokens()) {
							String str = st.nextToken();
							if (!str.equals(tokenizerString)) {
								if (isPreviousToken) {
									String temp = null;
									if (str.startsWith("RequesterName")) {
										temp = fullName;
										sb.append(temp);
										sb1.append(temp);
										int i = 13;
										appendIfNeeded(str, i, sb);
										appendIfNeeded(str, i, sb1); //13 is the length of the token RequesterName
									} else if (str.startsWith("SurveyLink")) {
										temp = url;//10 is the  length of the token SurveyLink
										sb.append(temp);
										sb1.append("$SurveyLink");
										int i = 10;
										appendIfNeeded(str, i, sb);
										appendIfNeeded(str, i, sb1);//appending the remaining(other than $SurveyLink) characters to the string buffer
									} else {
										sb.append(str);
										sb1.append(str);
									}
									isPreviousToken = false;
								} else {
									sb.append(str);
									sb1.append(str);
								}
							} else {
								if (isPreviousToken) {
									sb.append(tokenizerString);
									sb1.append(tokenizerString);
								}
								// A "$" that ends the description is written out literally, and
								// the loop ends.
								if (!st.hasMoreTokens()) {
									sb.append(str);
									sb1.append(str);
									break;
								}
								isPreviousToken = true;
							}
						}
						surveyDescription = sb.toString();
						String surveydesc = sb1.toString();
						// end of code to parse data

						logger.log(Level.FINE,
								"SurveyDescription parsed string : {0} ",
								surveyDescription);


						String messageID = NotificationFactory.getInstance()
								.sendMailNotification(toAddress,
										title, surveyDescription, null);

						// A null message id means the mail was not accepted. The SURVEYSTATUS
						// update and notification records are written only when it was.
						if (messageID != null) {

							getInstance().updateWorkOrder_MappedFields(
									"SURVEYSTATUS",
									1,
									woID.longValue());

							// The stored notification keeps the "$SurveyLink" placeholder text
							// (surveydesc), not the expanded link.
							Long notificationID = NotificationFactory.getInstance()
							.populateNotificationTable(userID, null, title,
									surveydesc, "REQREPLY", messageID,
									toAddress, null, null,null,"Request");

							sdUtil.populateNotifyWO(notificationID, woID,
									"REQREPLY", false);

						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to check whether survey enabled and while trying to send survey for the request : {0} ", woID.toString());
		}
	}

	/**
	 * Re-appends whatever follows the keyword inside the same token, such as the comma in
	 * "RequesterName,". Because the match is a prefix match, "RequesterNameX" also matches, and
	 * its "X" is kept.
	 */
	private void appendIfNeeded(String str,int i,StringBuffer sb)
	{
		if (str.length() > i) {
			str = str.substring(i);
			sb.append(str);
		}
	}

	/**
	 *
	 * @param surveyMode
	 * @param freq
	 * @param reqID,
	 *            Long, the requesterID for the workorder
	 * @return true if the survey has to be sent for the given mode and frequency
	 */

	private boolean checkModeAndFrequency(String surveyMode, long freq,
			Long reqID) throws Exception {


		logger.log(Level.FINE, " checkModeAndFrequency  surveyMode :  "
				+ surveyMode + " freq :  " + freq + " reqID :  "
				+ reqID);

		if (surveyMode.equals("EVERYREQ")) {

			return true;

		} else if (surveyMode.equals("EVERYNOREQ")) {

			Criteria criteria = new Criteria(Column.getColumn(
					"StatusDefinition", "INTERNALNAME"), "Closed",
					0);
			SelectQueryImpl sqi = createSelectQueryForSurvey(criteria);
			CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil
					.getInstance().getTableModel(sqi);

			logger.log(Level.FINE, " model : {0} ", model);

			long size = -1;
			if (model != null) {
				size = model.getTotalRecordsCount();
			}

			logger.log(Level.FINE, " size : {0} ", Long.valueOf(size));

			// Sends on every freq-th closed request. Example: with freq 5, a count of 10 sends and
			// 12 does not. freq 0 never sends, and a null model (size -1) never sends.
			if ((size != -1) && (freq != 0) && (size % freq == 0)) {
				return true;
			} else {
				return false;
			}

		} else if (surveyMode.equals("EVERYUSERNOREQ")) {

			// Same rule as EVERYNOREQ, but only this requester's closed requests are counted.
			Criteria criteria = new Criteria(Column.getColumn(
					"WorkOrder", "REQUESTERID"), reqID,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"StatusDefinition", "INTERNALNAME"), "Closed",
					0));

			SelectQueryImpl sqi = createSelectQueryForSurvey(criteria);
			CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil
					.getInstance().getTableModel(sqi);

			logger.log(Level.FINE, " model : {0} ", model);

			long size = -1;
			if (model != null) {
				size = model.getTotalRecordsCount();
			}

			logger.log(Level.FINE, " size : {0} ", Long.valueOf(size));

			if ((size != -1) && (freq != 0) && (size % freq == 0)) {
				return true;
			} else {
				return false;
			}
		}

		// Any other mode value means no survey. A null mode throws at the first equals.
		return false;

	}

	/**
	 * Used to create the survey for a particular work order
	 *
	 * @param woID -
	 *            Long, workorder ID for which to create the survey
	 */
	public Long createSurveyForRequest(Long woID) {

		Long surID = null;

		try {
			DataObject surDO = DataAccessUtil.getInstance()
					.constructDataObject();

			Row surRow = new Row("SurveyPerRequest");
			surRow.set("WORKORDERID", woID);
			surDO.addRow(surRow);

			rUtil.add(surDO);

			// Reads the SURVEYID that the add filled into the same row. Returns null when the add
			// throws.
			surID = (Long) surRow.get("SURVEYID");

		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to create a survey for the request : {0} ",
					woID.toString());
		}

		logger.log(Level.FINE, " surID :: {0} ", surID);
		return surID;

	}

	/**
	 * Used to verify whether the survey for a particular work order has already
	 * been created. Returns true if it has been created else returns false.
	 *
	 * @param woID -
	 *            Long, workorder ID to check
	 */
	public boolean checkSurveyCreated(Long woID) {

		try {
			// Besides answering the question, this writes an error log entry whenever a survey
			// exists, including on the on-behalf path that then reuses it.
			Long surID = (Long) dbUtils.getResultObject("SurveyPerRequest",
					new Criteria(Column.getColumn("SurveyPerRequest",
							"WORKORDERID"), woID, 0),
					"SURVEYID");

			if (surID == null) {
				return false;
			}

			sdUtil
			.populateErrorLog("Helpdesk","Survey for this request has already been created. Hence could not create survey for this request again.","");

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			logger
			.log(Level.SEVERE,
			" Exception while trying check whether the surver for the request has already be created.");

		}
		return false;
	}

	/**
	 * This is the minimal SelectQueryImpl, generally used for survey related
	 * queries to be executed.
	 *
	 * @param criteria
	 * @return SelectQueryImpl
	 */

	private SelectQueryImpl createSelectQueryForSurvey(Criteria criteria) {

		SelectQueryImpl sqi = new SelectQueryImpl(Table
				.getTable("WorkOrderStates"));

		String[] joinCol11 = { "STATUSID" };
		String[] joinCol12 = { "STATUSID" };
		Join join1 = new Join("WorkOrderStates", "StatusDefinition", joinCol11,
				joinCol12, 1);
		sqi.addJoin(join1);

		String[] joinCol21 = { "WORKORDERID" };
		String[] joinCol22 = { "WORKORDERID" };
		Join join2 = new Join("WorkOrderStates", "WorkOrder", joinCol21,
				joinCol22, 2);
		sqi.addJoin(join2);

		String[] joinCol31 = { "WORKORDERID" };
		String[] joinCol32 = { "WORKORDERID" };
		Join join3 = new Join("WorkOrderStates", "WorkOrder_Threaded", joinCol31,
		joinCol32, 2);
		sqi.addJoin(join3);

		/*
		 * Only keep the rows whose thread workorder id is the workorder id
		 * itself.
		 */

		Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded",
				"THD_WOID"), Column.getColumn("WorkOrder_Threaded",
				"WORKORDERID"), 0);

		if (criteria != null) {
			criteria = criteria.and(crit);
		} else {
			criteria = crit;
		}

		sqi.setCriteria(criteria);

		sqi.addSelectColumn(Column
				.getColumn("WorkOrderStates", "*"));

		return sqi;
	}

	/**
	 * Same as the three-argument form, with the holiday check off except in 24x7 mode.
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId) throws Exception {
		return checkOperationalTime(givenTime, siteId, false);
	}
	/**
	 * This method is used to check whether the give time is within the
	 * operational hours or not
	 *
	 * @param givenTime,
	 *            long , GMT time to be checked for
	 * @param returns
	 *            the result Boolean as true id the given time is within
	 *            operational hours , otherwise false
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
		// These static fields are overwritten on every call, so they hold the hours of the most
		// recently checked site.
		Calendar cl = Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(givenTime);

		int year = cl.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get the calendar month used in the date
		// strings.
		int month = cl.get(Calendar.MONTH) + 1;
		int day = cl.get(Calendar.DATE);
		HashMap operHours = new HashMap();
		if (siteId != null && !"null".equals(siteId)) {
			operHours = OperHoursDefAction.getOperData(siteId);
		} else {
			operHours = OperHoursDefAction.getOperData(ServiceDeskUtil
					.getInstance().getDefaultSiteId());
		}
		// A site without STARTTIME is treated as 24x7. When STARTTIME is present, ENDTIME must be
		// present too, or the split below throws.
		if (operHours.get("STARTTIME") != null) {

			String[] operStartTime = ((String) operHours.get("STARTTIME"))
					.split(":");
			// Example: "09:30:00" splits into hours 9 and minutes 30; the seconds part is ignored.
			startTimeHrs = new Long(operStartTime[0]);
			startTimeMins = new Long(operStartTime[1]);

			String[] operEndTime = ((String) operHours.get("ENDTIME"))
					.split(":");
			endTimeHrs = new Long(operEndTime[0]);
			endTimeMins = new Long(operEndTime[1]);

			String operStart = ((String) operHours.get("STARTTIME"));
			String operEnd = ((String) operHours.get("ENDTIME"));
			// Only the exact pair "00:00:00" and "23:59:00" counts as 24x7. Any other window is
			// checked against the clock.
			if ((operStart.equals("00:00:00") && (operEnd.equals("23:59:00")))) {
				is24X7 = true;
			} else {
				is24X7 = false;
			}

		} else {
			is24X7 = true;
		}

		if (!is24X7) {
			// The window is built on the same calendar day as givenTime, so it assumes start and
			// end fall on one day.
			String dayStart = year + "-"
					+ checkForSize(new Integer(month).toString()) + "-"
					+ checkForSize(new Integer(day).toString()) + " "
					+ checkForSize(startTimeHrs.toString()) + ":"
					+ checkForSize(startTimeMins.toString()) + ":"
					+ "00";
			String dayEnd = year + "-"
					+ checkForSize(new Integer(month).toString()) + "-"
					+ checkForSize(new Integer(day).toString()) + " "
					+ checkForSize(endTimeHrs.toString()) + ":"
					+ checkForSize(endTimeMins.toString()) + ":"
					+ "00";

			long dayStartTime = DateTime.dateInLong(dayStart,
					"yyyy-MM-dd HH:mm:ss");
			long dayClosureTime = DateTime.dateInLong(dayEnd,
					"yyyy-MM-dd HH:mm:ss");

			// Both bounds are inclusive: a time equal to the start or end is within operational
			// hours.
			if ((dayStartTime > givenTime) || (givenTime > dayClosureTime)) {
				return false;
			}
			else {
                            // Outside 24x7, the working-day check runs only when checkForHoliday
                            // is set. In 24x7 mode, the else branch below always runs it.
                            if (checkForHoliday)
                            {
                                return checkForWorkingDay(year, month, day, siteId);
                            }
                            else
				return true;
                            }
		}
                else
                    return checkForWorkingDay(year, month, day, siteId);
	}

	/*
	 * given day,month,year , return true if that day is previous day, false
	 * otherwise
	 */
	public static boolean check4PreviousDay(int day, int month, int year) {

		GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

		if ((month == 1) && (day == 1)) {
			return true;
		}
		if ((month == 2) && (day == 1)) {
			return true;
		}
		if ((month == 2) && (day == 28) && !grC.isLeapYear(year)) {
			return true;
		}
		if ((month == 2) && (day == 29) && grC.isLeapYear(year)) {
			return true;
		}
		if ((month == 4) && (day == 30)) {
			return true;
		}
		if ((month == 5) && (day == 31)) {
			return true;
		}
		if ((month == 6) && (day == 30)) {
			return true;
		}
		if ((month == 7) && (day == 31)) {
			return true;
		}
		if ((month == 8) && (day == 31)) {
			return true;
		}
		if ((month == 9) && (day == 30)) {
			return true;
		}
		if ((month == 10) && (day == 31)) {
			return true;
		}
		if ((month == 11) && (day == 30)) {
			return true;
		}
		if ((month == 12) && (day == 31)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the display string for the given 'time'. The given time is a long
	 * value representing DateInMillis. The display string will be in the format
	 * <No.of hours>hrs <No. of minutes>min.
	 *
	 * @param time
	 *            Contains the long value representing DateInMillis.
	 * @return Returns the display string covertion of given time.
	 */
	public static String getDisplayTime(long time) {
		logger.log(Level.FINE, " getDisplayTime : time {0} ", Long
				.valueOf(time));

		long millifactor = 1000;
		long minfactor = 60;

		// Seconds are truncated, not rounded. Example: 5,430,000 ms is 5430 s, which is 90 min,
		// giving "1hrs 30min".
		long sec = time / millifactor;
		long min = sec / minfactor;
		logger.log(Level.FINE, " time : " + time + " sec : " + sec
				+ "  min : " + min);

		long hrTime = 0;
		// Equivalent to hours = min / 60 and min = min % 60. A negative time skips the loop and
		// yields a negative minute count.
		while (min >= 60) {
			logger.log(Level.FINE, " inside min");
			hrTime += 1;
			min -= 60;
			logger.log(Level.FINE, " hrTime :  " + hrTime + " min : "
					+ min);
		}

		String timeStr = hrTime + "hrs " + min + "min";
		logger.log(Level.FINE, " getDisplayTime : {0} ", timeStr);
		return timeStr;
	}

	/**
	 * Returns the time that has been spent for resolving a particular request.
	 *
	 * @param createdTime
	 *            Contains the long value representing DateInMillis during
	 *            request created.
	 * @param completedTime
	 *            Contains the long value representing DateInMillis during
	 *            request completed.
	 * @param woID
	 *            Contains the Workorder Id of the request.
	 * @return Returns the time spent on the request.
	 *
	 * @throws Exception
	 *             Exception.
	 */
	private long getTimeSpentOnReq(long createdTime, long completedTime,
			Long woID, Long siteId, Long slaID) throws Exception {

		return WorkOrderTimerUtil.getInstance()
				.getTimeSpentOnReq(createdTime, completedTime, woID,siteId, slaID);
	}


	/**
	 * Check for 24X7 work hour
	 *
	 * @param slaId
	 *            Contains the SLAID for which the shift information needs to be
	 *            retrieved.
	 */
	public boolean is24X7WorkHour(Long slaId, Long siteId) {

		// Falls back to the default site's hours when no site is given. Any failure reports not
		// 24x7.
		try {
			HashMap operHours = new HashMap();
			if (siteId != null && !"null".equals(siteId)) {
				operHours = OperHoursDefAction.getOperData(siteId);
			} else {
				operHours = OperHoursDefAction.getOperData(ServiceDeskUtil
						.getInstance().getDefaultSiteId());
			}
			return is24X7WorkHour(slaId, operHours);
		} catch(Exception e) {
			logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
			return false;
		}

	}

	public boolean is24X7WorkHour(Long slaId, HashMap operHours) {
		boolean result = false;

		try {
			DataObject slaDefDO = getSLAInformation(slaId);
			if (slaDefDO != null) {
				// When an SLA is found, its OVERRIDEOH flag alone decides. The site's operational
				// hours are consulted only when there is no SLA.
				Row slaDefRow = slaDefDO.getFirstRow("SLADefinition");
				result = (Boolean) slaDefRow.get("OVERRIDEOH");

			} else {

				String operStart = (String) operHours.get("STARTTIME");
				String operEnd = (String) operHours.get("ENDTIME");
				if ((operStart.equals("00:00:00") && (operEnd.equals("23:59:00")))) {
					result = true;
				} else {
					result = false;
				}

			}
		} catch(Exception e) {
			logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
			result = false;
		}

		return result;
	}

	public Hashtable getTechAndReqNames() throws Exception {
		List tableNames = new ArrayList();

		tableNames.add("AaaUser");

		// The cached map is tied to the AaaUser table, so it is rebuilt on the next call after
		// that table's cache entry is dropped.
		Hashtable hash = (Hashtable) CacheManager.getCacheRepository()
		.getFromCache("TECH_REQ_NAMES", tableNames, true);

		if (hash == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql
			.addJoin(new Join("AaaUser", "SDUser",
					new String[] { "USER_ID" },
					new String[] { "USERID" }, 2));
			// Only users whose SDUser status is ACTIVE are included.
			sql.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"),
					"ACTIVE", 0));
			DataObject dataObject = rUtil.getPersistenceRemote().get(sql);
			Iterator iter = dataObject.getRows("AaaUser");
			hash = new Hashtable();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				// Maps USER_ID to FIRST_NAME. Hashtable rejects null values, so a user without a
				// first name makes this put throw.
				hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES",
					hash, tableNames);
		}
		logger.log(Level.FINE, " getTechAndReqNames : " + hash);

		return hash;
	}

	public void getUpdatedData(DataObject input, DataObject output)
	throws Exception {
		getUpdatedData(input, output, null);
	}
}
