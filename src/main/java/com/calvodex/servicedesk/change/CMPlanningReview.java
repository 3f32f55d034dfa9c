/*
 * Links problems and incidents to a change, removes those links, and reads or writes the change's
 * planning, review and downtime data. The link methods first hand the database work to the
 * cross-query helper. Then, if the matching notification type is enabled, they fill that
 * notification's stored subject and content templates and mail the result to the change technician
 * and, for incidents, to each requester. Most other methods pass their arguments straight to the
 * query or cross-query helper. The private constructor sets every helper, so callers must obtain
 * the object through getInstance before touching the public static helper fields.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Singleton facade over the change query helpers. It adds notification sending to the link and
 * unlink operations.
 */
public class CMPlanningReview {
	// ChangeManagementUtil instance.
	private static ChangeManagementUtil cmUtil = null;
	/**
	 * The single shared instance. It stays null until the first getInstance call creates it.
	 */
	private static CMPlanningReview cmPlngRvw = null;

	private static Logger logger = Logger.getLogger(CMPlanningReview.class
			.getName());
	private ProblemAndChangeUtil pcUtil = null;

	/**
	 * These public static helpers stay null until the first getInstance call runs the constructor.
	 * Code that reads them directly before then gets null.
	 */
	public static NotificationUtil nUtil = null;
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;
	public static WorkOrderUtil woUtil = null;

	/**
	 * Private default constructor
	 * 
	 */
	private CMPlanningReview() throws Exception {
		cmUtil = ChangeManagementUtil.getInstance();
		cmQUtil = CMQueryUtil.getInstance();
		cmCQUtil = CMCrossQueryUtil.getInstance();
		// pcUtil is the only helper held per instance. Because the class is a singleton, there is
		// still just one in practice.
		pcUtil = ProblemAndChangeUtil.getInstance();
		nUtil = NotificationUtil.getInstance();
		woUtil = WorkOrderUtil.getInstance();

	}

	/**
	 * getInstance method to get singleton object.
	 * 
	 * @return CMPlanningReview
	 * @throws Exception
	 */
	public static synchronized CMPlanningReview getInstance() throws Exception {
		logger.entering("ChangeManagementUtil", "getInstance()");
		// Lazy creation happens inside a synchronized method, so two threads cannot both see null
		// and build two instances.
		if (cmPlngRvw == null) {
			cmPlngRvw = new CMPlanningReview();
		}
		logger.exiting("ChangeManagementUtil", "getInstance()");
		return cmPlngRvw;
	}

	/**
	 * Stores the problem links through the cross-query helper. If the ProblemAssociated
	 * notification is enabled, it then mails the change technician one message built from that
	 * notification's templates.
	 */
	public void associateProblemsToChange(String changeId, String[] problems,
			Object userId) throws Exception {
		try {
			long start = System.currentTimeMillis();
			// A null or empty array returns before any database or mail work, so nothing is linked
			// and nothing is sent.
			if (problems == null || problems.length == 0) {
				return;
			}
			logger.log(Level.FINEST, "associateProblemsToChange() args: "
					+ "ChangeID:" + changeId + " to associate to ProblemIds:"
					+ Arrays.asList(problems) + " for user:" + userId);

			// The returned string is what replaces the $Problems placeholder in both the title and
			// the content below.
			String idString = cmCQUtil.associateProblemsToChange(changeId,
					problems, userId);
			if (nUtil.isNotificationEnabled("ProblemAssociated")) {
				DataObject notDO = nUtil
						.getNotificationDetails("ProblemAssociated");
				Row notRow = notDO.getRow("NotificationContent");

				DataObject changeDO = CMSubmission.getInstance().getChangeDO(
						changeId);
				// The only recipient is the TECHNICIANID stored in the change's ChangeDetails row.
				Long userid = (Long) changeDO
						.getFirstValue("ChangeDetails", "TECHNICIANID");

				String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(
						userid);
				// If the technician has no email address, the link is kept but no mail is sent.
				if (emailId != null && !emailId.equals("")) {
					String title = (String) notRow.get("SUBJECT");
					String subject = (String) notRow.get("CONTENT");

					// $ProblemsCount must be replaced before $Problems, because $Problems is its
					// prefix. Reversing the order would turn "$ProblemsCount" into the id string
					// followed by "Count". With three problems, "$ProblemsCount" becomes "3".
					title = title.replaceAll("\\$ProblemsCount", problems.length
							+ "");
					title = title.replaceAll("\\$Problems", idString);

					// The title and the content go through different replacers: the title through
					// the notification helper, and the content through the change helper with an
					// extra null argument. Both use the change's replace list.
					title = nUtil.getReplacedString(title, changeDO, nUtil
							.getReplaceListForChange());

					title = pcUtil.replaceLink(title, new Long(changeId),
							"Change");

					subject = subject.replaceAll("\\$ProblemsCount", problems.length
							+ "");
					subject = subject.replaceAll("\\$Problems", idString);

					subject = cmUtil.getReplacedString(subject, changeDO, nUtil
							.getReplaceListForChange(), null);

					// Link substitution runs on the filled title and content together and is keyed
					// on the technician's id. It returns a Hashtable whose "subject" and "content"
					// entries are what gets sent.
					Hashtable ht = cmUtil.replaceLink(title, subject, userid,
							new Long(changeId));

					// A send failure here is not caught locally. The outer catch prints it and
					// rethrows it, after the cross-query call has already stored the association.
					pcUtil.sendNotification(new Long(changeId), emailId,
							(String) ht.get("subject"), (String) ht
									.get("content"), new Long(1), null,
							"CH_NOT_TECH", "Change");
				}
			}
			long end = System.currentTimeMillis();
			logger.log(Level.FINEST, "Time Taken : associateProblemsToChange : {0} ms",new Object[]{(end-start)});

			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Follows the same flow as associateProblemsToChange. The differences are the dissociation
	 * call and the ProblemDetached template.
	 */
	public void dissociateProblemsFromChange(String changeId,
			String[] problems, Object userId) throws Exception {
		try {
			long start = System.currentTimeMillis();
			if (problems == null || problems.length == 0) {
				return;
			}
			logger.log(Level.FINEST, "dissociateProblemsToChange() args: "
					+ "ChangeID:" + changeId + " to associate to ProblemIds:"
					+ Arrays.asList(problems) + " for user:" + userId);

			String idString = cmCQUtil.dissociateProblemsFromChange(changeId,
					problems, userId);

			if (nUtil.isNotificationEnabled("ProblemDetached")) {
				DataObject notDO = nUtil
						.getNotificationDetails("ProblemDetached");
				Row notRow = notDO.getRow("NotificationContent");

				DataObject changeDO = CMSubmission.getInstance().getChangeDO(
						changeId);
				Long userid = (Long) changeDO
						.getFirstValue("ChangeDetails", "TECHNICIANID");

				String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(
						userid);
				if (emailId != null && !emailId.equals("")) {
					String title = (String) notRow.get("SUBJECT");
					String subject = (String) notRow.get("CONTENT");

					// Same ordering as in association: the count placeholder is replaced first so
					// the shorter $Problems placeholder cannot swallow its prefix.
					title = title.replaceAll("\\$ProblemsCount", problems.length
							+ "");
					title = title.replaceAll("\\$Problems", idString);

					title = nUtil.getReplacedString(title, changeDO, nUtil
							.getReplaceListForChange());

					title = pcUtil.replaceLink(title, new Long(changeId),
							"Change");

					subject = subject.replaceAll("\\$ProblemsCount", problems.length
							+ "");
					subject = subject.replaceAll("\\$Problems", idString);

					subject = cmUtil.getReplacedString(subject, changeDO, nUtil
							.getReplaceListForChange(), null);

					Hashtable ht = cmUtil.replaceLink(title, subject, userid,
							new Long(changeId));

					pcUtil.sendNotification(new Long(changeId), emailId,
							(String) ht.get("subject"), (String) ht
									.get("content"), new Long(1), null,
							"CH_NOT_TECH", "Change");
				}

			}
			long end = System.currentTimeMillis();
			logger.log(Level.FINEST, "Time Taken : dissociateProblemsFromChange : {0} ms",new Object[]{(end-start)});

			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Stores the incident links for the given module. If ChangeIncidentAssociated is enabled, it
	 * then mails each incident requester and the change technician, one message per recipient.
	 */
	public void associateIncidentsToChange(String changeId,
			String[] incidents, Object userId, String module) throws Exception {
		try {
			if (incidents == null || incidents.length == 0) {
				return;
			}
			logger.log(Level.FINEST, "associateIncidentToChange() args: "
					+ "ChangeID:" + changeId + " to associate to incidentIds:"
					+ Arrays.asList(incidents) + " for user:" + userId
					+ " for module:" + module);
			String idString = cmCQUtil.associateIncidentsToChange(changeId,
					incidents, userId, module);
			if (nUtil.isNotificationEnabled("ChangeIncidentAssociated")) {
				DataObject notDO = nUtil
						.getNotificationDetails("ChangeIncidentAssociated");
				Row notRow = notDO.getRow("NotificationContent");

				DataObject chgDO = CMSubmission.getInstance().getChangeDO(
						changeId);
				Long techId = (Long) chgDO
						.getFirstValue("ChangeDetails", "TECHNICIANID");

				String techEmailId = HdServiceDeskUtil.getInstance()
						.getUserEMailID(techId);

				// Each incident id is parsed to a Long. A non-numeric id throws at this point,
				// after the association is already stored, and the exception reaches the caller
				// through the outer catch.
				Long woIds[] = new Long[incidents.length];
				for (int i = 0; i < incidents.length; i++) {
					woIds[i] = new Long(incidents[i]);
				}
				// Recipients come from the work order helper's requester ids. Their count comes
				// from that helper, not from the incidents array.
				Long reqUserIds[] = woUtil.getRequesterIds(woIds);

				String allEmailIds[] = null;
				Long allUserIds[] = null;
				// The arrays get one extra slot only when the technician has an address. For
				// example, three requester ids plus a technician email give arrays of length 4,
				// with the technician at index 3.
				if (techEmailId != null && !techEmailId.equals("")) {
					allEmailIds = new String[reqUserIds.length + 1];
					allUserIds = new Long[reqUserIds.length + 1];
				} else {
					allEmailIds = new String[reqUserIds.length];
					allUserIds = new Long[reqUserIds.length];
				}
				int j;

				// After this loop, j equals the requester count. That is exactly the spare last
				// slot filled by the technician below.
				for (j = 0; j < reqUserIds.length; j++) {
					allEmailIds[j] = HdServiceDeskUtil.getInstance()
							.getUserEMailID(reqUserIds[j]);
					allUserIds[j] = reqUserIds[j];
				}
				if (techEmailId != null && !techEmailId.equals("")) {
					allEmailIds[j] = techEmailId;
					allUserIds[j] = techId;
				}
				logger.log(Level.FINEST, " Associating incident to change: "
						+ changeId + "Ids and Email ids to be notified"
						+ Arrays.toString(allUserIds) + " Email: "
						+ Arrays.toString(allEmailIds));
				String title;
				String subject;
				Hashtable ht;
				if (allEmailIds != null && allEmailIds.length != 0) {
					// Each recipient gets a separate mail. The templates are re-read on every pass
					// because each pass rebuilds the strings from scratch and passes that
					// recipient's user id to replaceLink.
					for (int k = 0; k < allEmailIds.length; k++) {

						title = (String) notRow.get("SUBJECT");
						subject = (String) notRow.get("CONTENT");

						// The count placeholder is replaced before $Incidents for the same prefix
						// reason as with problems.
						title = title.replaceAll("\\$IncidentsCount", incidents.length
								+ "");
						title = title.replaceAll("\\$Incidents", idString);

						title = nUtil.getReplacedString(title, chgDO, nUtil
								.getReplaceListForChange());
						title = pcUtil.replaceLink(title, new Long(changeId),
								"Change");

						subject = subject.replaceAll("\\$IncidentsCount", incidents.length
								+ "");
						subject = subject.replaceAll("\\$Incidents", idString);

						subject = cmUtil.getReplacedString(subject, chgDO, nUtil
								.getReplaceListForChange(), null);

						ht = cmUtil.replaceLink(title, subject, allUserIds[k],
								new Long(changeId));

						// A failed send for one recipient is logged and skipped, so the remaining
						// recipients still get their mail.
						try {
							pcUtil.sendNotification(new Long(changeId),
									allEmailIds[k], (String) ht.get("subject"),
									(String) ht.get("content"), new Long(1),
									null, "CH_NOT_TECH",
									"Change");
						} catch (Exception e) {
							logger
									.log(Level.SEVERE,
											"Associate Incident to Change "
													+ changeId
													+ "Error sending mail"
													+ e.getMessage());
						}
					}

				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Overload that passes a null module to the four-argument version.
	 */
	public void dissociateIncidentsFromChange(String changeId,
			String[] incidents, Object userId) throws Exception {
		dissociateIncidentsFromChange(changeId, incidents, userId, null);
	}

	/**
	 * Removes the incident links for the given module. If ChangeIncidentDetached is enabled, it
	 * then mails the requesters and the technician with the same per-recipient loop as
	 * associateIncidentsToChange.
	 */
	public void dissociateIncidentsFromChange(String changeId,
			String[] incidents, Object userId, String module) throws Exception {

		try {
			if (incidents == null || incidents.length == 0) {
				return;
			}
			logger.log(Level.FINEST, "dissociateIncidentToChange() args: "
					+ "ChangeID:" + changeId + " to dissociate to incidentIds:"
					+ Arrays.asList(incidents) + " for user:" + userId
					+ " for module:" + module);
			String idString = cmCQUtil.dissociateIncidentsFromChange(changeId,
					incidents, userId, module);

			// Unlike the association path, this path reads the notification template only after
			// the recipient arrays are built.
			if (nUtil.isNotificationEnabled("ChangeIncidentDetached")) {
				DataObject chgDO = CMSubmission.getInstance().getChangeDO(
						changeId);
				Long techId = (Long) chgDO
						.getFirstValue("ChangeDetails", "TECHNICIANID");

				String techEmailId = HdServiceDeskUtil.getInstance()
						.getUserEMailID(techId);

				Long woIds[] = new Long[incidents.length];
				for (int i = 0; i < incidents.length; i++) {
					woIds[i] = new Long(incidents[i]);
				}
				Long reqUserIds[] = woUtil.getRequesterIds(woIds);

				String allEmailIds[] = null;
				Long allUserIds[] = null;
				if (techEmailId != null && !techEmailId.equals("")) {
					allEmailIds = new String[reqUserIds.length + 1];
					allUserIds = new Long[reqUserIds.length + 1];
				} else {
					allEmailIds = new String[reqUserIds.length];
					allUserIds = new Long[reqUserIds.length];
				}
				int j;

				for (j = 0; j < reqUserIds.length; j++) {
					allEmailIds[j] = HdServiceDeskUtil.getInstance()
							.getUserEMailID(reqUserIds[j]);
					allUserIds[j] = reqUserIds[j];
				}
				// Appends the technician into the extra slot allocated above, at index j, which
				// equals the requester count.
				if (techEmailId != null && !techEmailId.equals("")) {
					allEmailIds[j] = techEmailId;
					allUserIds[j] = techId;
				}
				logger.log(Level.FINEST,
						"Dis Associating incident to change: " + changeId
								+ "Ids and Email ids to be notified"
								+ Arrays.toString(allUserIds) + " Email: "
								+ Arrays.toString(allEmailIds));

				DataObject notDO = nUtil
						.getNotificationDetails("ChangeIncidentDetached");
				Row notRow = notDO.getRow("NotificationContent");
				String title;
				String subject;
				Hashtable ht;
				if (allEmailIds != null && allEmailIds.length != 0) {
					for (int k = 0; k < allEmailIds.length; k++) {
						title = (String) notRow.get("SUBJECT");
						subject = (String) notRow.get("CONTENT");

						title = title.replaceAll("\\$IncidentsCount", incidents.length
								+ "");
						title = title.replaceAll("\\$Incidents", idString);

						title = nUtil.getReplacedString(title, chgDO, nUtil
								.getReplaceListForChange());
						title = pcUtil.replaceLink(title, new Long(changeId),
								"Change");

						subject = subject.replaceAll("\\$IncidentsCount", incidents.length
								+ "");
						subject = subject.replaceAll("\\$Incidents", idString);

						subject = cmUtil.getReplacedString(subject, chgDO, nUtil
								.getReplaceListForChange(), null);

						ht = cmUtil.replaceLink(title, subject, allUserIds[k],
								new Long(changeId));

						// Each send has its own catch, so one bad address does not stop mail to
						// the rest of the list.
						try {
							pcUtil.sendNotification(new Long(changeId),
									allEmailIds[k], (String) ht.get("subject"),
									(String) ht.get("content"), new Long(1),
									null, "CH_NOT_TECH",
									"Change");
						} catch (Exception e) {
							logger.log(Level.SEVERE,
									"DisAssociate Incident to Change "
											+ changeId + "Error sending mail"
											+ e.getMessage());

						}

					}
				}

			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the cross-query helper's problem count for the change unchanged.
	 */
	public Integer getProblemsCount(Long changeId) throws Exception {
		return cmCQUtil.getProblemsCount(changeId);
	}

	/**
	 * Passes every argument unchanged to the query helper and returns the DataObject it produces.
	 */
	public DataObject addChangeAnalysisValue(Long changeId, String type,
			String desc, String[] images, String mode, String path,
			Long reviewDate, Long userId) throws Exception {

		return cmQUtil.addChangeAnalysisValue(changeId, type, desc, images,
				mode, path, reviewDate, userId);
	}

	/**
	 * Builds a map of the change's analysis texts from its ChangeResolution row. Each non-null
	 * column also gets "_ON" and "_BY" entries: the time formatted for userID and the editor's
	 * name.
	 */
	public HashMap getChangeAnalysisMap(Long changeid, Long userID, String stage)
			throws Exception {
		HashMap resDetails = new HashMap();
		try {
			DataObject resDO = cmUtil.getChangeResolutionDetailsFromThreadLocal(changeid);
			Row resRow = resDO.getRow("ChangeResolution");

			ArrayList<String> values = new ArrayList<String>();

			// A case-insensitive stage of "Review" reads only the REVIEW column; any other stage,
			// including null, reads the five planning columns. For example, "review" with a filled
			// REVIEW yields the keys REVIEW, REVIEW_ON, REVIEW_BY and NEXT_REVIEW_ON.
			if ("Review".equalsIgnoreCase(stage)) {
				values.add("REVIEW");
			} else {
				values.add("RESOLUTION");
				values.add("ROLLOUTPLAN");
				values.add("BACKOUTPLAN");
				values.add("CHECKLIST");
				values.add("IMPACTDESC");
			}

			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i);

				// A null column maps to a single space and gets no _ON or _BY entries, so callers
				// must not assume those keys exist.
				if (resRow.get(value) == null) {
					resDetails.put(value, " ");
				} else {
					resDetails.put(value, (String) resRow.get(value));
					resDetails.put(value + "_ON", cmUtil.getTimeAsString(
							userID, (Long) resRow.get(value + "_ON")));
					// The user name falls back to "N/A" when it cannot be resolved.
					resDetails.put(value + "_BY",SDUtil.getUserName((Long) resRow.get(value + "_BY"),"N/A"));
				}

			}
			// NEXT_REVIEW_ON is added for every stage, as a raw Long that may be null.
			resDetails.put("NEXT_REVIEW_ON", (Long) resRow.get("NEXT_REVIEW_ON"));
			logger.log(Level.FINEST," getChangeAnalysisMap() args: "
					+ "ChangeID:" + changeid + " userID: " + userID
					+ " returning change anal map "+resDetails);
			return resDetails;

		} catch (Exception e) {
			// Unlike the link methods, this method swallows the error and returns null, so callers
			// must check for null.
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns the cross-query helper's attachment map for the change and module unchanged.
	 */
	public LinkedHashMap getChangeAnalysis_attachmentDetails(String module,
			Long changeid, HttpServletRequest request, Long userID)
			throws Exception {

		return cmCQUtil.getChangeAnalysis_attachmentDetails(module, changeid,
				request, userID);
	}

	/**
	 * Saves downtime through the query helper and returns its JSON result.
	 */
	public JSONObject saveDownTime(LinkedHashMap map, String changeId)
			throws Exception {
		return cmQUtil.saveDownTime(map, changeId);
	}

	public LinkedHashMap getDownTimeDetails(Long changeId, Long userID)
			throws Exception {
		return cmQUtil.getDownTimeDetails(changeId, userID);
	}

	/**
	 * Deletion is done wholly by the query helper using both ids as given.
	 */
	public void deleteDownTime(String changeid, String dtid) throws Exception {
		cmQUtil.deleteDownTime(changeid, dtid);

	}

	public Hashtable getSingleDownTimeInfo(String changeid, String dtid)
			throws Exception {
		return cmQUtil.getSingleDownTimeInfo(changeid, dtid);
	}

	public void updateSingleDownTimeInfo(String changeid, String dtid,
			String desc, String start, String end) throws Exception {
		 // Passes the description and the start and end strings to the query helper unchanged. No
		 // parsing happens here.
		 cmQUtil.updateSingleDownTimeInfo(changeid, dtid, desc, start, end);

	}

	/**
	 * Finds the change linked to a work order in the given module, through the cross-query helper.
	 */
	public DataObject getChangeDOforWOID(String workorderId, String module)
			throws Exception {
		return cmCQUtil.getChangeDOforWOID(workorderId, module);
	}
	
	/**
	 * Counts incidents with a null module by delegating to the two-argument overload.
	 */
	public Long getIncidentsCount(Long changeId) throws Exception
	{
		return getIncidentsCount(changeId,null);
	}

	public Long getIncidentsCount(Long changeId,String module) throws Exception
	{
		return cmCQUtil.getIncidentsCount(changeId,module);
	}

	/**
	 * Counts archived incidents with a null module by delegating to the two-argument overload.
	 */
	public Long getArcIncidentsCount(Long changeId) throws Exception
	{
		return getArcIncidentsCount(changeId,null);
	}
	
	public Long getArcIncidentsCount(Long changeId,String module) throws Exception
	{
		return cmCQUtil.getArcIncidentsCount(changeId,module);
	}

}
