package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import java.util.Hashtable;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.HashSet;
import java.util.Map;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import java.util.UUID;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.ds.query.SelectQuery;
import java.util.Arrays;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.Vector;
import java.util.Locale;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import java.util.Set;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import org.json.JSONArray;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import java.util.Collection;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;
import java.io.File;
import java.io.IOException;
import java.util.ListIterator;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.adventnet.ds.query.util.QueryUtil;
import java.util.LinkedHashSet;
import java.util.Date;
import com.adventnet.ds.query.Join;

/**
 * Apart from rUtil and pcUtil, the helpers are static fields that the constructor fills. Until
 * getInstance has built the one instance, they stay null and any static use of them fails.
 */
public class ChangeManagementUtil {

	/**
	 * Set on the first getInstance call. Instance methods also call through it
	 * (cmUtil.updateChangeStageStatus, cmUtil.notifyUsingTemplate and others). This works because
	 * the constructor is private, so every instance comes from getInstance and this field is
	 * already set when they run.
	 */
	private static ChangeManagementUtil cmUtil = null;

	/**
	 * Static stage, status and role lookup helper. It is assigned through this in the constructor
	 * and read by most workflow methods for stage ids, status ids and display names.
	 */
	private static ChangeAdminUtil cmAdmin = null;

	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

	/**
	 * Instance-level handle to the resources helper. The transaction and persistence calls below
	 * use both this field and ResourcesUtil.getInstance() directly.
	 */
	private ResourcesUtil rUtil = null;

	/**
	 * Creates the history and history-diff rows, sends notifications and updates the CMDB for
	 * changes; almost every write path in this class passes through it.
	 */
	private ProblemAndChangeUtil pcUtil = null;

	private boolean b1 = true;

	/**
	 * These public static helpers are declared null and assigned through this in the private
	 * constructor. They become usable only after getInstance has run once, and every later
	 * instance reuses the same values.
	 */
	public static DataAccessUtil dataAccess = null;

	public static ChangeTemplateUtil chgTpltUtil = null;

	public static ServiceDeskUtil serviceDeskUtil = null;

	public static final String STRING_ZERO = "0";

	public static RelationalAPI relApi = null;

	public static NotificationFactory notifFac = null;

	public static NotificationUtil nUtil = null;

	public static NotificationStringParser nParser = null;

	public static HdServiceDeskUtil hdUtil = null;

	/**
	 * Per-thread map used as a request-scoped cache. Keys used in this class: ChangeDetails,
	 * ChangeDetailsFull, ChangeResolutionDetails, ChangeDownTimeDetails, ROLEIDS_<user>_<change>,
	 * PreApp, CloseMandFields and notificationDetails. Entries stay on the thread until one of the
	 * reset methods or resetThreadLocal clears them.
	 */
	public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();

	public static CMQueryUtil cmQUtil = null;

	public static CMCrossQueryUtil cmCQUtil = null;

	public static HdCMDBUtil hdCmdbUtil = null;

	public static CMDBUtil cmdbUtil = null;

	private HashMap<String, String> fieldIdVsI18NKeys = null;

	/**
	 * The same text is thrown as the exception message by copyChange when the source change's
	 * template has been deleted.
	 */
	public static final String COPY_TEMPLATEERROR = "Template is deleted";

	public static final String COPY = "COPY";

	/**
	 * Fallback status comment for copied changes, written by getSubmissionStageValues when the
	 * localized default comment cannot be read.
	 */
	public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

	/**
	 * SLA helpers used by applySLAForChange, calculateEscalationsBySLA, getMatchingSLA and the
	 * escalation senders. Like the other statics, they are filled in by the constructor.
	 */
	private static ChangeSLAUtil changeSLAUtil = null;
	private static SLAUtil slaUtil = null;

	/**
	 * Creates a new instance of ChangeManagementUtil.
	 */
	private ChangeManagementUtil() {
		// The helper instances are fetched in a fixed order. If one getInstance throws, the
		// assignments after it are skipped and those fields stay null. The exception is only
		// logged, so the instance is still created and returned.
		try {
			this.rUtil = ResourcesUtil.getInstance();
			this.pcUtil = ProblemAndChangeUtil.getInstance();
			this.dataAccess = DataAccessUtil.getInstance();
			this.chgTpltUtil = ChangeTemplateUtil.getInstance();
			this.serviceDeskUtil = ServiceDeskUtil.getInstance();
			this.relApi = RelationalAPI.getInstance();
			this.notifFac = NotificationFactory.getInstance();
			this.nUtil = NotificationUtil.getInstance();
			this.nParser = NotificationStringParser.getInstance();
			this.hdUtil = HdServiceDeskUtil.getInstance();
			this.cmQUtil = CMQueryUtil.getInstance();
			this.cmCQUtil = CMCrossQueryUtil.getInstance();
			this.cmAdmin = ChangeAdminUtil.getInstance();
			this.hdCmdbUtil = HdCMDBUtil.getInstance();
			this.cmdbUtil = CMDBUtil.getInstance();
			this.changeSLAUtil = ChangeSLAUtil.getInstance();
			this.slaUtil = SLAUtil.getInstance();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error getting instance of apis" + e.getMessage());
		}
	}

	/**
	 * @return ChangeManagementUtil Returns the active instance of ChangeManagementUtil class.
	 */
	public static ChangeManagementUtil getInstance() {
		// Builds the instance on the first call and returns the same object afterwards. Building
		// it fills all the static helper fields as a side effect of the constructor.
		logger.entering("ChangeManagementUtil", "getInstance()");
		if (cmUtil == null) {
			cmUtil = new ChangeManagementUtil();
		}
		logger.exiting("ChangeManagementUtil", "getInstance()");
		return cmUtil;
	}
	
	/**
	 * @return boolean Returns true if the SLAID of the change in the ChangeDetails table is set.
	 * @param Long changeId
	 */
	public boolean doesChangeHaveSLA(Long changeId) throws Exception{
		// Reads the thread-cached ChangeDetails, fetching them through CMSubmission when nothing
		// is cached. A null SLAID gives false. The cached entry is used whatever changeId is
		// passed, so the cache must already belong to this change.
		DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
		Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
		return (slaId != null) ? true : false;
	}

	/**
	 * @return void Notifies the users whose IDs are held in the given change columns, keyed by role name.
	 * @param DataObject
	 *            chgDO
	 */
	public void notifyCMCOCR(DataObject chgDO, HashMap<String, String> notifyCMCOCR) {
		// notifyCMCOCR maps role names to ChangeDetails column names. For example
		// {"ChangeManager": "CHANGEMANAGERID"}, with CHANGEMANAGERID 101 on the row, gives
		// roleVsId {id of ChangeManager: [101]}. Any exception is logged and swallowed, so a
		// notification failure never reaches the caller.
		try {
			logger.log(Level.FINER, "notifycmcocr() chdo::" + chgDO + " map::" + notifyCMCOCR);
			// Only the first ChangeDetails row of chgDO is read. Its CHANGEID becomes the change
			// that notifyRoles reports on.
			Row notifR = chgDO.getRow("ChangeDetails");

			Long chId = (Long) notifR.get("CHANGEID");

			HashMap<Long, ArrayList> roleVsId = new HashMap<Long, ArrayList>();
			Iterator<String> notifIt = notifyCMCOCR.keySet().iterator();
			String roleName = null;
			String dbId = null;
			Long val = null;
			ArrayList usrId = null;
			while (notifIt.hasNext()) {
				roleName = notifIt.next();
				dbId = (String) notifyCMCOCR.get(roleName);
				// The column value must be a Long user id. Roles whose column is null on this
				// change are skipped, so no entry is made for them.
				val = (Long) notifR.get(dbId);
				if (val != null) {
					// OCR Needs to be handled for multiple values.
					usrId = new ArrayList(1);
					usrId.add(val);
					// Each role id gets a one-element user list, which is the shape notifyRoles
					// expects: role id to a list of user ids.
					roleVsId.put(ChangeAdminUtil.getInstance().getRoleID(roleName), usrId);
				}
			}
			logger.log(Level.FINER, "notifycmcocr() rolevsid::" + roleVsId);
			// With no role resolved to a user, no notification is attempted at all.
			if (!roleVsId.isEmpty()) {
				notifyRoles(roleVsId, chId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while notifying Users " + notifyCMCOCR, e);
		}
	}

	/**
	 * @return Long Returns RoleID of SDChangeManager.
	 */
	public Long getSDCMRoleID() throws Exception {
		return cmCQUtil.getSDCMRoleID();
	}

	/**
	 * @return void Deletes the mentioned changes one by one.
	 * @param String[] changeIds
	 */
	public void deleteChanges(String[] changeIds) throws Exception {
		// Ids are parsed one at a time. A non-numeric id throws NumberFormatException and stops
		// the loop, but changes already deleted stay deleted. A deleteChange that returns false is
		// only logged, and the loop goes on.
		for (int i = 0; i < changeIds.length; i++) {
			String changeId = changeIds[i];
			logger.log(Level.FINER, "deletechanges() changeid::" + changeId);

			boolean changeDeleted = deleteChange(new Long(Long.parseLong(changeId)));
			if (!changeDeleted) {
				logger.log(Level.WARNING, "Change with ID: {0} is not deleted", changeIds[i]);
			}
		}
	}

	/**
	 * @return boolean Deletes mentioned change details and returns true if deletion of change is success.
	 * @param Long
	 *            changeId
	 */
	public boolean deleteChange(Long changeId) throws Exception {
		logger.log(Level.FINER, "deleteChange() changeid::" + changeId);

		// Incident mappings, attachment paths and, when CMDB is enabled, the change details are
		// all read before cmQUtil.deleteChange runs, so these reads still see the change as it
		// was.
		DataObject dataObject = cmQUtil.getAllIncidentsOfChangeAsDO(changeId);

		// Collected up front so the attachment files can be removed from disk once the database
		// delete reports success.
		List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("change", changeId, null);

		DataObject changeDO = null;
		boolean cmdbEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		if (cmdbEnabled) {
			changeDO = CMSubmission.getInstance().getChangeDetailsTable(changeId);
		}

		boolean res = cmQUtil.deleteChange(changeId);

		// Attachment files are deleted only when the change delete returned true. A failed delete
		// leaves the files in place.
		if (res) {
			AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		}

		if (cmdbEnabled) {
			pcUtil.updateCMDB("change", "DeleteChange", changeDO);
		}

		Iterator woIdList = null;
		Iterator woIdCausedByChgList = null;

		// Either mapping table can be missing from the DataObject when no incident is linked. The
		// iterators stay null in that case and the matching detach is skipped.
		if (dataObject.containsTable("IncidentToChangeMapping")) {
			woIdList = dataObject.getRows("IncidentToChangeMapping");
		}
		if (dataObject.containsTable("IncidentCausedByChange")) {
			woIdCausedByChgList = dataObject.getRows("IncidentCausedByChange");
		}

		if (woIdList != null) {
			// Linked incidents are detached with flag names that tell the two links apart:
			// HASCHANGE for incidents mapped to the change and HASCAUSEDBYCHANGE for incidents
			// caused by it.
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASCHANGE");
		}
		if (woIdCausedByChgList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdCausedByChgList, "HASCAUSEDBYCHANGE");
		}

		logger.log(Level.FINER, "deletechange() res::" + res);
		// The system log entry and the INFO log line are written only for a successful delete. The
		// acting user's name falls back to "N/A" when it cannot be resolved.
		if (res) {
			String user = SDUtil.getTechName(serviceDeskUtil.getUserId(), "N/A");
			serviceDeskUtil.populateSystemLog("Change", "", "Change with ID: " + changeId + " is deleted", "", 2, 3);
			logger.log(Level.INFO, "Change with ID: " + changeId + " is deleted by " + user);
		}
		return res;
	}

	/**
	 * @return ArrayList Returns the history of the change; each entry is a list holding the map of history
	 *         details and the list of field differences (field, previous value, current value).
	 * @param String
	 *            changeId, Long userID
	 */
	public ArrayList getChangeHistory(String changeId, Long userID) throws Exception {
		// getChangeHistory returns one list per ChangeHistory row. Each list holds [details map
		// with USER_NAME, USER_ID, DATE and OPERATION; list of diffs]. Each diff is a
		// three-element list [label, previous text, current text].
		long start = System.currentTimeMillis();
		logger.log(Level.FINER, "getchangehistory() changeid::" + changeId + " userID::" + userID);

		// changeId is parsed with new Long, so a non-numeric id throws before any query runs.
		DataObject dataObject = cmQUtil.getChangeHistoryDO(new Long(changeId));

		ArrayList list = new ArrayList();
		if (dataObject.containsTable("ChangeHistory")) {
			Iterator hist = dataObject.getRows("ChangeHistory");
			Row curRow = null;
			while (hist.hasNext()) {
				ArrayList mainList = new ArrayList();
				HashMap histDetails = new HashMap();
				curRow = (Row) hist.next();

				// The user name falls back to a single space when the operation owner cannot be
				// resolved.
				histDetails.put("USER_NAME", SDUtil.getUserName((Long) curRow.get("OPERATIONOWNERID"), " "));
				histDetails.put("USER_ID", curRow.get("OPERATIONOWNERID"));
				histDetails.put("DATE", (Long) curRow.get("OPERATIONTIME"));
				histDetails.put("OPERATION", curRow.get("OPERATION"));

				ArrayList histDiffDetails = new ArrayList();
				// The diff rows of this history row are filtered from the same DataObject, so no
				// extra query runs per history entry.
				Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"),
						curRow.get("HISTORYID"), 0);
				Iterator diff = dataObject.getRows("ChangeHistoryDiff", crit);
				while (diff.hasNext()) {
					Row diffRow = (Row) diff.next();
					ArrayList diffDetails = new ArrayList();
					String columnName = (String) diffRow.get("COLUMNNAME");
					String prev = (String) diffRow.get("PREV_VALUE");
					String curr = (String) diffRow.get("CURRENT_VALUE");

					// Id columns are turned into display names. For example, a CATEGORYID diff
					// with prev "3" and curr "5" becomes ["CATEGORY", name of 3, name of 5], with
					// "None" as the fallback. prev and curr must be numeric text here, or new Long
					// throws.
					if ("CATEGORYID".equals(columnName)) {
						diffDetails.add("CATEGORY");
						diffDetails.add(SDUtil.getCategoryName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getCategoryName(new Long(curr), "None"));
					} else if ("IMPACTID".equals(columnName)) {
						diffDetails.add("IMPACT");
						diffDetails.add(SDUtil.getImpactName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getImpactName(new Long(curr), "None"));
					} else if ("SUBCATEGORYID".equals(columnName)) {
						diffDetails.add("SUB CATEGORY");
						diffDetails.add(SDUtil.getSubCategoryName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getSubCategoryName(new Long(curr), "None"));
					} else if ("ITEMID".equals(columnName)) {
						diffDetails.add("ITEM");
						diffDetails.add(SDUtil.getItemName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getItemName(new Long(curr), "None"));
					} else if ("STAGEID".equals(columnName)) {
						diffDetails.add("STATUS");
						// An empty previous STAGEID shows as "None" instead of being parsed. The
						// current stage is always looked up.
						if (prev.equals("")) {
							diffDetails.add("None");
						} else {
							diffDetails.add(this.cmAdmin.getStageName(new Long(prev), "None"));
						}
						diffDetails.add(this.cmAdmin.getStageName(new Long(curr), "None"));
					} else if ("PRIORITYID".equals(columnName)) {
						diffDetails.add("PRIORITY");
						diffDetails.add(SDUtil.getPriorityName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getPriorityName(new Long(curr), "None"));
					} else if ("Technician".equals(columnName)) {
						diffDetails.add("Technician");
						// Technician diffs store the literal "None" when nobody was assigned. That
						// text is shown as "UnAssigned", and other ids go through getUserName with
						// the same fallback.
						if (prev.equals("None")) {
							diffDetails.add("UnAssigned");
						} else {
							diffDetails.add(SDUtil.getUserName(new Long(prev), "UnAssigned"));
						}
						if (curr.equals("None")) {
							diffDetails.add("UnAssigned");
						} else {
							diffDetails.add(SDUtil.getUserName(new Long(curr), "UnAssigned"));
						}
					} else if ("CREATEDTIME".equals(columnName)) {
						diffDetails.add(columnName);
						diffDetails.add(getTimeAsString(userID, new Long(prev)));
						diffDetails.add(getTimeAsString(userID, new Long(curr)));
					} else {
						diffDetails.add(columnName);
						String value = (String) diffRow.get("PREV_VALUE");
						if ((value == null) || (value.equals(""))) {
							value = "None";
						}
						diffDetails.add(value);
						diffDetails.add(diffRow.get("CURRENT_VALUE"));
					}
					histDiffDetails.add(diffDetails);
				}
				// The details map always comes first and the diff list second; pages that read
				// these entries rely on that order.
				mainList.add(histDetails);
				mainList.add(histDiffDetails);
				list.add(mainList);
			}
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeHistory : $0 ms", new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "getchangehistory() list::" + list);
		return list;
	}

	/**
	 * @return DataObject Returns Resolution Details for given changeId.
	 * @param Long
	 *            changeId
	 */
	public DataObject getResolutionDetails(Long changeId) throws Exception {
		return this.cmQUtil.getChangeResolutionDO(changeId);
	}

	/**
	 * @return HashMap Returns Map of Role and list of Techs who belong to the CAB for mentioned change.
	 * @param Long
	 *            changeId
	 */
	private HashMap<Long, ArrayList> getChangeCABUsers(Long changeId) throws Exception {
		// Returns a map with the single key of the CAB role id. Its value is a list of [userId,
		// first name] pairs for each ChangeToCAB row, or null when the change has no CAB members.
		logger.log(Level.FINER, "getchangecabusers() changeid::" + changeId);
		DataObject cabList = this.cmQUtil.getChangeCABUsersDO(changeId);
		HashMap cabVsUsr = new HashMap();
		ArrayList<ArrayList> wrap = new ArrayList();
		cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), wrap);
		boolean isEmpty = true;

		// Each CAB row is matched to its AaaUser row in the same DataObject, so
		// getChangeCABUsersDO must return both tables.
		Iterator iter = cabList.getRows("ChangeToCAB");
		while (iter.hasNext()) {
			isEmpty = false;
			Row row = (Row) iter.next();
			Long userId = (Long) row.get("USERID");
			ArrayList user = new ArrayList(2);
			user.add(0, userId);
			Criteria critUser = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
			// The AaaUser row is expected to exist for every CAB user; a null row would throw on
			// the next line.
			Row nameR = cabList.getRow("AaaUser", critUser);
			String usrName = (String) nameR.get("FIRST_NAME");
			user.add(1, usrName);
			wrap.add(user);
		}
		// An empty CAB is reported as a null value, not an empty list. deleteNonLoginKeys and the
		// role-variable methods check for null before iterating.
		if (isEmpty) {
			cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), null);
		}

		logger.log(Level.FINER, "getchangecabusers() cabuser::" + cabVsUsr);
		return cabVsUsr;
	}

	/**
	 * @return DataObject Returns Resolution Details DataObject after adding value.
	 * @param Long
	 *            changeId, HttpServletRequest request, String type
	 */
	public DataObject addValueFor(Long changeId, HttpServletRequest request, String type) throws Exception {
		// addValueFor: type is both the request parameter name and the ChangeResolution column to
		// write. Its companion columns type + "_ON" and type + "_BY" get the current time and
		// user. For a type X, the columns X, X_ON and X_BY are set.
		logger.log(Level.FINER, "addvaluefor() changeid::" + changeId + " type::" + type);
		long start = System.currentTimeMillis();
		request.getParameter("CHANGEID");
		String value = request.getParameter(type);
		DataObject resolutionDO = getResolutionDetails(changeId);
		Row resRow = resolutionDO.getRow("ChangeResolution");
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		String prevRes = "None";
		String action = "ADD";
		// A non-null existing value makes the operation UPDATE and records that value as the
		// previous text. Otherwise the history shows ADD from "None".
		if (resRow.get(type) != null) {
			prevRes = (String) resRow.get(type);
			action = "UPDATE";
		}
		// Inline image URLs are rewritten against the change first. getModifiedDescription then
		// adjusts the text, so the stored value and the history diff both use the final form.
		value = ServiceDeskUtil.getInstance().updateImageURLInData(value, changeId,
				request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type,
				request.getRealPath("/"));
		value = this.pcUtil.getModifiedDescription(value);
		resRow.set(type, value);
		resRow.set(type + "_ON", new Long(System.currentTimeMillis()));
		resRow.set(type + "_BY", userId);
		resolutionDO.updateRow(resRow);
		// History and diff rows are added only when the text changed. They go into the same
		// DataObject and are saved in the one update call below.
		if (!prevRes.equals(value)) {
			Row historyRow = this.pcUtil.createHistoryRow(new Long(changeId.longValue()),
					HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
			resolutionDO.addRow(historyRow);
			resolutionDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, value,
					"Change"));
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : addCheckList : $0 ms", new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "addvaluefor() do::" + resolutionDO);
		// The resolution row and any history rows are saved together. The escape list is always
		// empty.
		return ResourcesUtil.getInstance().update(resolutionDO, getEscapeList());
	}

	/**
	 * @return Long Returns Open Changes Count for given user.
	 * @param Long
	 *            userId
	 */
	public Long getMyOpenChangesCount(Long userId) throws Exception {
		return this.cmQUtil.getMyOpenChangesCount(userId);
	}

	/**
	 * @return ArrayList Returns List of Strings that need to be considered for escaping html tags.
	 */
	public ArrayList getEscapeList() {
		// Returns a new empty list on every call, so update calls that take it get nothing to
		// escape.
		ArrayList escapeList = new ArrayList();
		return escapeList;
	}

	/**
	 * Works out which stages' close-mandatory fields must be filled for this move. When the next
	 * status is the completed status, every stage is checked except stages that were skipped and
	 * never visited and stages whose latest decision comment is "preapp". Otherwise, only the
	 * current stage is checked, and only when the move goes to a higher stage id.
	 */
	public JSONObject getCloseMandFields(Long changeId, Long currentStage, Long nextStage, Long nextStatus) throws Exception{
	    logger.log(Level.FINE, "getCloseMandFields():: ChangeID: "+changeId+" FromStage: "+currentStage+" NextStage: "+nextStage+" NextStatus: "+nextStatus);
		Long compStId = ChangeAdminUtil.completedID;
		ArrayList<Long> closeMandStages = new ArrayList<>();
		// Closing is detected purely by the next status id equalling ChangeAdminUtil.completedID;
		// the next stage is not consulted.
		final boolean isClosing = (nextStatus!=null && nextStatus.equals(compStId));
	    JSONObject closeMandFields = null;
	    if(isClosing){
			// Per-stage approval decision details keyed by stage id. They are read only when
			// closing, because only then are earlier stages filtered.
			LinkedHashMap stageApprMap = this.getLatestApprovalDecisionMap(changeId.toString());
			TreeMap stageMap = this.cmAdmin.getStageDetails();
			// getStageDetails is a TreeMap, so stages are examined in ascending id order and
			// closeMandStages keeps that order.
			Iterator<Long> stagesItr 	=  stageMap.keySet().iterator();
			while(stagesItr.hasNext()){
				Long stageId = stagesItr.next();
				if(stageApprMap.get(stageId)!=null){
					// The decision map for a stage carries latestDecision, visited (the text
					// "true" or "false") and comments.
					HashMap<String, String> sgDetails = (HashMap)stageApprMap.get(stageId);
					String skipStatus 	= sgDetails.get("latestDecision");
					String isVisited 	= sgDetails.get("visited");
					String comments 	= sgDetails.get("comments");
					/* Skip the stages that were skipped by user and are not already visited*/
					if("skip".equals(skipStatus) && "false".equals(isVisited) || "preapp".equalsIgnoreCase(comments)){ continue; }
					closeMandStages.add(stageId);
				}else{
					// A stage with no approval decision recorded is always included in the closure
					// check.
					closeMandStages.add(stageId);
				}
			}
		}else if(currentStage!=null && nextStage!=null && currentStage<nextStage){
			// Only forward moves by id are checked. For example, moving from stage 2 to stage 3
			// checks stage 2, while moving from 3 back to 2, or a null stage, checks nothing.
			closeMandStages.add(currentStage);
		};
		logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: "+closeMandStages);
		// With no stage selected, null is returned and the thread-local CloseMandFields entry is
		// left as it was.
		if(closeMandStages.size() != 0){
			closeMandFields = this.cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
			// The fields and the closing flag are also stored per thread under CloseMandFields, as
			// {"isclose_by_workflow": bool, "close_mand_fields": fields}, so other code handling
			// this request can read them through getCloseMandFieldsFromThreadLocal.
			this.setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
		}
		return closeMandFields;
	}
	
	
	/**
	 * Drops the whole per-thread map, clearing every cached entry at once, including the
	 * pre-approval flag and notification details.
	 */
	public void resetThreadLocal() throws Exception{
			this.thLocalRef.set(null);
	}

	public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception{
		
		// A cached ChangeDetails entry is returned without checking its change id. If nothing is
		// cached, the details are fetched for changeId and cached. Call
		// resetChangeDetailsInThreadLocal before switching to another change on the same thread.
		HashMap hMapLcl = this.thLocalRef.get();
		DataObject chgDO = null;
		if(hMapLcl != null){
			chgDO = (DataObject)hMapLcl.get("ChangeDetails");
			if(chgDO != null){
				return chgDO;
			}
			else{
				return setChangeDetailsInThreadLocal(null, changeId);
			}
		}
		return setChangeDetailsInThreadLocal(null, changeId);
	}
	/**
	 * Caches the change details in the thread local; fetches them when chgDO is null.
	 */
	public DataObject setChangeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception{
		
		// A supplied chgDO is cached as given. Only a null argument triggers a fetch through
		// CMSubmission.fetchChangeDetailsTable.
		if(chgDO == null){
			chgDO = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
		}
		// The per-thread map is created on first use and then shared by every thread-local entry
		// this class stores.
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			hMapLcl = new HashMap();
			this.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDetails",chgDO);
		return chgDO;
	}
	
	public void resetChangeDetailsInThreadLocal(){
		
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			return;
		}
		else if((hMapLcl.get("ChangeDetailsFull") != null) || (hMapLcl.get("ChangeDetails") != null)){
			// Both the ChangeDetails and ChangeDetailsFull entries are cleared together whenever
			// either is set, so no stale copy of either survives.
			hMapLcl.put("ChangeDetails",null);
			hMapLcl.put("ChangeDetailsFull",null);
		}
	}

	public DataObject getChangeResolutionDetailsFromThreadLocal(Long changeId) throws Exception{
		
		// Same pattern as the change details cache: a cached resolution DataObject is returned
		// whatever changeId is passed, and a miss is fetched through cmQUtil and stored.
		HashMap hMapLcl = this.thLocalRef.get();
		DataObject chgDO = null;
		if(hMapLcl != null){
			chgDO = (DataObject)hMapLcl.get("ChangeResolutionDetails");
			if(chgDO != null){
				return chgDO;
			}
			else{
				return setChangeResolutionDetailsInThreadLocal(null, changeId);
			}
		}
		return setChangeResolutionDetailsInThreadLocal(null, changeId);
	}
		/**
		 * Caches the change resolution details in the thread local; fetches them when chgDO is null.
		 */
	public DataObject setChangeResolutionDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception{
		
		// A null argument is fetched through cmQUtil.getChangeResolutionDetails; a supplied
		// DataObject is stored unchanged.
		if(chgDO == null){
			chgDO = this.cmQUtil.getChangeResolutionDetails(changeId);
		}
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			hMapLcl = new HashMap();
			this.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeResolutionDetails",chgDO);
		return chgDO;
	}

       public void resetChangeResolutionDetailsInThreadLocal(){
        // A thread with no map has nothing to clear. Only a non-null resolution entry is
        // overwritten with null.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            return;
        }
        if(hMapLcl.get("ChangeResolutionDetails")!=null){
            hMapLcl.put("ChangeResolutionDetails", null);
        }   
    }
       public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId)throws Exception{
        // Downtime DataObjects are cached under ChangeDownTimeDetails and follow the same rule: a
        // cached entry wins over the changeId argument.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null){
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeDownTimeDetails");
            if(chgDO != null){
                return chgDO;
            }
            return setChangeDownTimeDetailsInThreadLocal(null,changeId);
        }
        return setChangeDownTimeDetailsInThreadLocal(null,changeId);
    }

    public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO,Long changeId)throws Exception{
        // A miss loads the downtime rows through cmQUtil.getDownTimeDO before caching them.
        if(chgDO == null){
            chgDO = cmQUtil.getDownTimeDO(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDownTimeDetails", chgDO);
        return chgDO;
    }

    public void resetChangeDownTimeDetailsInThreadLocal(){
        // Leaves the map in place and nulls only the downtime entry.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            return;
        }
        if(hMapLcl.get("ChangeDownTimeDetails")!=null){
            hMapLcl.put("ChangeDownTimeDetails",null);
        }   
    }
    
    public List getUsersRoleFromThreadLocal(String userId,String changeId) {
        // Role ids are cached per user and change pair under a key such as ROLEIDS_5_42. Unlike
        // the details caches, a miss returns null and nothing is fetched, so the caller must load
        // the roles and call setUsersRolesInThreadLocal.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null) {
            List roleIds = (List) hMapLcl.get("ROLEIDS_"+userId+"_"+changeId);
           return roleIds;
        }
        return null;
    }
    
    public void setUsersRolesInThreadLocal(String userId,String changeId, List roleIds) {
        // Stores the list under the same composite key that getUsersRoleFromThreadLocal reads,
        // creating the per-thread map if needed.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
       hMapLcl.put("ROLEIDS_"+userId+"_"+changeId,roleIds);
    }

    private void setPreAppFlagInThreadLocal() {
        // Any non-null value under PreApp marks that an automatic pre-approval is in progress on
        // this thread. updateChangeStatusDetails sets it right before its recursive call and
        // resets it right after.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
        hMapLcl.put("PreApp",new Object());
    }

    private void resetPreAppFlagInThreadLocal() {
        // Stores null instead of removing the key, so getPreAppFlagFromThreadLocal reads null
        // either way.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
       }
        hMapLcl.put("PreApp",null);
    }

    private Object getPreAppFlagFromThreadLocal() {
        // Returns null when the thread has no map or no pre-approval is running.
        // updateChangeStatusDetails uses that null check to tell the outer call from the nested
        // one.
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl != null) {
            Object result = (Object) hMapLcl.get("PreApp");
           return result;
        }
        return null;
    }

    public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception{
		// Returns the JSON stored by getCloseMandFields for this thread, or null when nothing was
		// stored.
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null){
			return null;
		}
		return (JSONObject) hMapLcl.get("CloseMandFields");
    }

    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
		// Overwrites any earlier CloseMandFields entry on this thread.
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
	   	}
		hMapLcl.put("CloseMandFields",closeMandFields);
    }

    public void resetCloseMandFieldsInThreadLocal() {
		// Clears only the CloseMandFields entry and leaves the other cached data intact.
		HashMap hMapLcl = thLocalRef.get();
		if(hMapLcl == null){
			return;
		 }
		if(hMapLcl.get("CloseMandFields")!=null){
			hMapLcl.put("CloseMandFields", null);
		}
    }
    /**
    *This method is used to delete the keys other than Technician,Change Manager, Initiator,
    *Roles, CAB 
    **/
    public void deleteNonLoginKeys(Long changeId,ArrayList delList) throws Exception {
        logger.log(Level.FINER, "deletenonloginkeys() changeid::"+changeId+" dellist::"+delList);
        // Collects every user who still has a part in the change: mapped role users, the
        // technician, change manager and initiator columns, and CAB members. Their non-login keys
        // must survive.
        ArrayList<Long>playingUsrs = new ArrayList<Long>();
        DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Iterator<Row> rows = dObj.getRows("ChangeRoleUserMapping");
        while(rows.hasNext()){
            Row entry = rows.next();
            Long uId = (Long)entry.get("USERID");
            playingUsrs.add(uId);
        }
        DataObject obj = getChangeDetailsFromThreadLocal(changeId);
        Row data = obj.getRow("ChangeDetails");
        // The three ChangeDetails ids are added even when null, which is harmless because the list
        // is only used for contains checks.
        playingUsrs.add((Long)data.get("TECHNICIANID"));
        playingUsrs.add((Long)data.get("CHANGEMANAGERID"));
        playingUsrs.add((Long)data.get("INITIATORID"));
        HashMap cabMap = getChangeCABUsers(changeId);
        // A null CAB value means the change has no CAB members, and the loop below is skipped.
        ArrayList cab = (ArrayList) cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
        if(cab!=null){
            Iterator cabIterator = cab.iterator();
            while(cabIterator.hasNext()){
                ArrayList temp = (ArrayList) cabIterator.next();
                playingUsrs.add((Long) temp.get(0));
            }
        }        
        logger.log(Level.INFO, "Playing Users "+playingUsrs+" Users to be deleted "+delList);
        // For example, with delList [7, 9] and user 9 as the technician, only 7 is kept for
        // deletion.
        Iterator<Long> ir = delList.iterator();
        ArrayList usersToBeDeleted = new ArrayList();
        while(ir.hasNext()){
            Long uId = ir.next();
            if(!playingUsrs.contains(uId)){
                usersToBeDeleted.add(uId);
            }
        }
        logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::"+usersToBeDeleted);
        // The delete query runs only when at least one user remains after filtering.
        if(!usersToBeDeleted.isEmpty()){
            cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
        }
    }
    /**
    *This method is used to notify the users of each role, replacing
    *$RoleName in the subject with the role's display name
    **/
    public void notifyRoles(HashMap<Long, ArrayList>roles,Long changeId) {
        logger.log(Level.FINER, "notifyroles() roles::"+roles+" changeid::"+changeId);
        try{
            if(!roles.isEmpty()){
            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            // Both the email and SMS forms of ChangeAssigned are tried. Each is sent only if it is
            // enabled in notification settings.
            ArrayList notTypes = new ArrayList();
            notTypes.add("ChangeAssigned");
            notTypes.add("ChangeAssigned_SMS");
            String notInd = "CH_NOT_TECH";
            nUtil.getReplaceListForChange();
            for (int count= 0; count < notTypes.size(); count++) {
                String notType = (String)notTypes.get(count);
                if(!nUtil.isNotificationEnabled(notType)) {
                    continue;
                }
                String subjectOrg = nParser.getSubjectConfiguration(notType);
                String  content = nParser.getContentConfiguration(notType);
                // The subject is parsed only for change variables, while the content also goes
                // through this class's getReplacedString, which adds role and status-comment
                // variables. Both are parsed once per notification type and reused for every role
                // and user.
                subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                Iterator<Long> it = roles.keySet().iterator();
                while(it.hasNext()){
                    String type = "E-Mail";
                    Long role = it.next();
                    String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
                    logger.log(Level.FINER, "notifyroles() rolename::"+roleName);
                    // replaceVariable changes only the first $RoleName in the subject, and it
                    // works on a copy, so subjectOrg stays untouched for the next role.
                    String subject = replaceVariable(subjectOrg,"$RoleName",roleName);
                    ArrayList<Long> users = roles.get(role);
                    String to = null;
                    for(int i=0;i<users.size();i++){
                        Long usrId = users.get(i);
                        logger.log(Level.FINER, "notifyroles() userid::"+usrId);
                        // A notification type ending in _SMS selects the user's SMS address and
                        // sends as SMS; any other type uses the email address.
                        if(notType.indexOf("_SMS") > 0) {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        }
                        else {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        // Users with no address for the channel are skipped silently.
                        if(to != null && !to.equals("")){
                            // replaceLink is called once per recipient because each user gets a
                            // personal non-login key in the link.
                            Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                            if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                                pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                            }
                            else {
                                logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                // The break leaves only the current role's user loop. Later roles
                                // and notification types still run and log the same warning.
                                break;
                            }
                        }
                    }
                }     
            }   
        }
        }
        catch(Exception e){
            // Exceptions are logged and swallowed, so callers such as notifyCMCOCR never see a
            // failed notification.
            logger.log(Level.SEVERE, "Exception while notifying Roles "+ roles, e);
            e.printStackTrace();
        }
    }
    /**
    *This method is used to notify the users replacing the variables with the ones configured
    *in the notificationcontent table 
    **/
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users,Long changeId,String notifTpltName,DataObject chgDO, HashMap<String, String> additionParam) throws Exception {
         logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() :: users : "+users+" changeid : "+changeId+" notiftpltname : "+notifTpltName);
         logger.log(Level.FINE,"ChangeManagementUtil.notifyusingtemplate() :: chgDO : "+chgDO);
        HashMap<Long, Long> notIds = new HashMap<Long, Long>();
         try{
            // The Change_SLA template is sent even when it is disabled in settings; every other
            // template must be enabled.
            if(notifTpltName.equalsIgnoreCase("Change_SLA") || nUtil.isNotificationEnabled(notifTpltName)) {
                    String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
                    String  content = nParser.getContentConfiguration(notifTpltName);
                    // Extra parameters are replaced as literal text before variable parsing. For
                    // example, "$SLAEscLevel" becomes "2", so the parser never sees these
                    // placeholders.
                    if(additionParam != null){
                        for(String key : additionParam.keySet()){
                            String value = additionParam.get(key);
                            subjectOrg = subjectOrg.replace(key,value);
                            content = content.replace(key,value);
                        }
                    }
                    subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());                
                    content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                    logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>"+subjectOrg+"<<CONTENT>>"+content);
                    DataObject notDO = nUtil.getNotificationDetails(notifTpltName);
                    Row notRow = notDO.getRow("NotificationContent");
                    Object escid = notRow.get("ESCALATETOID");
                    // When the template has an escalate-to list, its EscalateToN users replace the
                    // users passed in. The list allocated on the next lines is discarded when
                    // users is reassigned from the query result.
                    if(escid !=null){
                        if(users == null) {
                            users = new ArrayList<Long>();
                        }
                        SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                        sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                        Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
                        sqlimpl.setCriteria(escCrit);
                        DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
                        Iterator<Row> iter = escDo.getRows("EscalateToN");
                        int sz = escDo.size("EscalateToN");
                        users = new ArrayList<Long>(sz);
                        int i = 0;

                        while(iter.hasNext()){
                            Row escRow = iter.next();
                            Long ownerId = (Long)escRow.get("USERID");
                            users.add(ownerId);
                            i++;
                        }
                    }
                    String type = "E-Mail";
                    String to = null;
                    for(int i=0;i<users.size();i++){
                        Long usrId = users.get(i);
                        // Every user gets a null entry before any address check, so the result
                        // lists all users considered, including those without an address.
                        notIds.put(usrId,null);
                        if(notifTpltName.indexOf("_SMS") > 0)
                        {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        }
                        else
                        {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        if(to != null && !to.equals("")){
                            // Link replacement and key storage happen per user, before the
                            // mail-server check below.
                            Hashtable notifDetails = replaceLink(subjectOrg, content, usrId, changeId);
                            String notInd = "CH_NOT_TECH";
                            // Without a configured outgoing mail server, the whole user loop
                            // stops. Users after this one get no entry in the result.
                            if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                                logger.log(Level.WARNING,"ChangeManagementUtil.notifyUsingTemplate():: Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                break;
                            }
                            Long notId = null;
                            // A send failure for one user is logged and recorded as a null
                            // notification id. The loop then continues with the next user.
                            try{
                                notId = pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                            }catch(Exception e){
                                logger.log(Level.SEVERE,"ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg+" : "+e.getMessage());
                                e.printStackTrace();
                            }
                            notIds.put(usrId, notId);
                            logger.log(Level.INFO,"ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg);
                        }
                    }
            }
            else {
                logger.log(Level.INFO,"ChangeManagementUtil.notifyUsingTemplate():: notification template "+notifTpltName+" is not enabled");
            }
        }
        catch(Exception e){
            // On any outer failure, every user in the list is mapped to null so callers see no
            // successful sends.
            logger.log(Level.SEVERE,"ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+users+" for Change "+changeId+" : "+e.getMessage());
            for(Long userId : users){
                    notIds.put(userId,null);
            }
            return notIds;
        }
        return notIds;
    }
   public void notifyCABAction(Long changeId,DataObject apprDO)  {
        logger.log(Level.FINER, "notifycabaction() changeid::"+changeId+" apprdo::"+apprDO);
       try{
           // A HashSet collects the recipients, so a user who is an approver, a CAB member and the
           // owner at once gets only one message.
           HashSet<Long> users =new HashSet<Long>();
           ArrayList<String> roles = new ArrayList<String>();
           roles.add("ChangeApprover");
           // Users mapped to the ChangeApprover role are notified along with the CAB, technician
           // and change manager.
           HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
           users.addAll(approverIds);

           DataObject cabDO = cmQUtil.getChangeCABUsersDO(changeId);
           Iterator roleItr1 = cabDO.getRows("ChangeToCAB");
           while(roleItr1.hasNext()){
               Row useridRow = (Row)roleItr1.next();
               users.add((Long)useridRow.get("USERID"));
           }

           DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
           Row details = chgDO.getRow("ChangeDetails");
           if(details.get("TECHNICIANID") != null) {
               users.add((Long) details.get("TECHNICIANID"));
           }
           if(details.get("CHANGEMANAGERID") != null) {
               users.add((Long) details.get("CHANGEMANAGERID"));
           }
           logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::"+users);
        if(!users.isEmpty()) {
            String notInd = "CH_NOT_TECH";
            nUtil.getReplaceListForChange();
            String notType="ApproveAction_Change";
            // If ApproveAction_Change is disabled, the method returns before any message is built.
            if(!nUtil.isNotificationEnabled(notType)) {
                return;
            }
            String subject = nParser.getSubjectConfiguration(notType);
            String content = nParser.getContentConfiguration(notType);
            subject = nUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange());
            content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
            // Change variables are replaced first, then approval variables from apprDO, so both
            // sets can appear in one template.
            subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
            content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
            Iterator<Long> it = users.iterator();
            while(it.hasNext()){
                String type = "E-Mail";
                Long usrId = it.next();
                String to = null;
                if(notType.indexOf("_SMS") > 0) {
                    to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                    type = "SMS";
                }
                else {
                    to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                 }
                if(to != null && !to.equals("")){
                    Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                    // A missing outgoing mail server stops the loop at the first user who has an
                    // address.
                    if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) 
                      pcUtil.sendNotification(changeId, to, (String)notifDetails.get("subject"), (String)notifDetails.get("content"), new Long("1"),null,notInd, "Change",type);
                    else{
                        logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
                     break;
                    }
                }
            }
            }
       }
       catch(Exception e){
           // Errors are logged and swallowed; notifying about a CAB action never fails the caller.
           logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ",e);
           e.printStackTrace();
       }
    }
      public String replaceRolesVariables(String text,Long changeId) throws Exception{
        logger.log(Level.FINER, "replacerolesvariables() text::"+text+" changeid::"+changeId);
        // The role lookups run only when the text contains $ChangeRoles, so plain templates avoid
        // three queries.
        if(text.contains("$ChangeRoles")){
            HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
            HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
            HashMap<Long, ArrayList> cabVsUsers  = getChangeCABUsers(changeId);
            // putAll merges the sources in order: mapped roles, then change manager, owner and
            // requester values, then CAB. A later map replaces an earlier one for the same role
            // id.
            roleVsUsers.putAll(cRoleVsUsers);
            roleVsUsers.putAll(cabVsUsers);
            // Turns the merged map into the role ids to print.
            HashMap<Long,String> idVsName = cmAdmin.getAllChangeRoles(false,roleVsUsers);
            StringBuilder allRoles = new StringBuilder();
            Iterator<Long> roleNames = idVsName.keySet().iterator();
            while(roleNames.hasNext()){
                Long roleId = roleNames.next();
                // Each role starts a new HTML line, for example "<br/>Reviewer: ". Roles with no
                // users keep just the label.
                allRoles.append("<br/>"+ChangeAdminUtil.getInstance().getRoleDisplayName(roleId)+": ");
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users!=null){
                    int size = users.size();
                    for(int i=0;i<size-1;i++){
                        // Element 1 of each user entry is the name. Users [[5,"A"],[6,"B"]] become
                        // "A,B", with no comma after the last.
                        allRoles.append(users.get(i).get(1)+",");
                    }
                    allRoles.append(users.get(size-1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            // Dollar signs in the names become ##_## during insertion. Every ##_## in the result
            // is then turned back into $.
            allRolesStr = allRolesStr.replaceAll("\\$","##_##");
            text = replaceVariable(text,"$ChangeRoles",allRolesStr);
            text=text.replaceAll("##_##","\\$");
        }
        logger.log(Level.FINER, "replacerolesvariables() text::"+text);
        return text;
    }
    public String replaceSingleRolesVariables(String text,Long changeId) throws Exception{
        logger.log(Level.FINER, "replacesinglerolesvariables() text::"+text+" changeid::"+changeId);
        // Roles are gathered the same way as in replaceRolesVariables. Here each role gets its own
        // placeholder, "$" followed by the role name from getAllChange_RolesMap.
        HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
        HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
        HashMap<Long, ArrayList> cabVsUsers  = getChangeCABUsers(changeId);
        roleVsUsers.putAll(cRoleVsUsers);
        roleVsUsers.putAll(cabVsUsers);
        Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
        Iterator roleItr = rolemap.entrySet().iterator();
        StringBuilder allRoles = new StringBuilder();
        while(roleItr.hasNext()){
            Map.Entry<Long, String> rolePair = (Map.Entry) roleItr.next() ;
            Long roleId = rolePair.getKey();
            String roleName = rolePair.getValue();
            // The name list is rebuilt only for roles whose placeholder occurs in the text. A role
            // with no users gets an empty list, so its placeholder is replaced with "".
            if(text.contains("$"+roleName)){
                allRoles = new StringBuilder();
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users!=null){
                    int size = users.size();
                    for(int i=0;i<size-1;i++){
                        allRoles.append(users.get(i).get(1)+",");
                    }
                    allRoles.append(users.get(size-1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            // replaceVariable replaces one occurrence per call, so the loop repeats until no
            // $roleName is left.
            while(text.indexOf("$"+roleName) != -1)
            {
                    text = replaceVariable(text,"$"+roleName,allRolesStr);
            }
        }
        logger.log(Level.FINER, "replacesinglerolevariables() text::"+text);
        return text;
    }
	
    public String replaceStatusComments(String retText,String comments)throws Exception{
    	// A null comment becomes "-". For other comments, each $ is masked as ##_## first, then
    	// restored after the replacement. For example, "cost $5" is inserted as "cost $5", and its
    	// dollar sign is not read as a group reference.
    	logger.log(Level.FINER,"replacestatuscomments() text::"+retText+" comments::"+comments);
    	if(comments == null)
    		comments = "-";
    	else //to avoid parsing for $
    		comments = comments.replaceAll("\\$", "##_##");
    	// quoteReplacement keeps backslashes in the comment literal in replaceAll.
    	retText = retText.replaceAll("\\$StatusComments", Matcher.quoteReplacement(comments) );
    	retText = retText.replaceAll("##_##", "\\$");
    	logger.log(Level.FINER,"replacestatuscomments() rettext::"+retText);
    	return retText;
    }

	public String getReplacedString(String text , DataObject chgDO , ArrayList colNames,String comments) throws Exception {
		logger.log(Level.FINER,"getreplacedstring() text::"+text+" chgdo::"+chgDO+" colnames::"+colNames+" comments::"+comments);
		// Replacement order matters: change columns first, then $ChangeRoles, then single-role
		// placeholders, then $StatusComments. The change id used by the role steps comes from the
		// first ChangeDetails row of chgDO.
		String retText = nUtil.getReplacedString(text, chgDO, colNames);
		Row chRow = chgDO.getRow("ChangeDetails");
		Long changeId = (Long) chRow.get("CHANGEID");
		retText = replaceRolesVariables(retText, changeId);
		retText = replaceSingleRolesVariables(retText, changeId);
		retText = replaceStatusComments(retText,comments);
		logger.log(Level.FINER,"getreplacedstring() rettext::"+retText);
		return retText; 
	}

    public ArrayList getAttachments(DataObject chgDO) throws Exception{
        return cmCQUtil.getAttachments(chgDO);
    }
	
    public Hashtable replaceLink(String subject , String content , Long userid, Long changeId) throws Exception{
        logger.log(Level.INFO,"replacelink() subject::"+subject+" content::"+content+" userid::"+userid+" changeid::"+changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable=false;
        // A non-login key already stored for this user and change is reused. Otherwise a random
        // UUID is made and stored only after the texts are built.
        String key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid,changeId);
        if(key != null){
            entryAvailable=true;
        }
        else{
            key =  UUID.randomUUID().toString();
            entryAvailable=false;
        }
        // $ChangeLink becomes the scheme, the web URL and /ChangeDetails.do?CHANGEID=<id>, a link
        // that needs a login.
        String url = HdServiceDeskUtil.getInstance().getScheme()+"://" + hdUtil.getSDWebUrl() + "/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url = url + changeId;
        subject = subject.replaceAll("\\$"+toReplace,url);
        content = content.replaceAll("\\$"+toReplace,url);
        // $NonLoginLink points under the non-login context and carries CHANGEID, USERID and KEY.
        // The link is valid for this user only.
        String urlSd = HdServiceDeskUtil.getInstance().getScheme()+"://" + hdUtil.getSDWebUrl() + "/" + hdUtil.getNonLoginContextName() + "/ChangeDetails.sd?CHANGEID=";
        String toReplaceNL = "NonLoginLink";
        urlSd = urlSd + changeId + "&USERID=" + userid + "&KEY=" + key;
        subject = subject.replaceAll("\\$"+toReplaceNL,urlSd);
        content = content.replaceAll("\\$"+toReplaceNL,urlSd);
        ht.put("subject",subject);
        ht.put("content",content);
        // Only a newly made key is saved, so a stored key is never written twice.
        if(!entryAvailable){
            updateNonLoginKeyDetails(changeId, userid, key);
        }
        // the replaced texts carry the non-login key, so only the map's keys are logged
        logger.log(Level.INFO,"replacelink() ht keys::"+ht.keySet());
		return ht;
	}
    public static Boolean isLoginUser(String userid) throws Exception{
        logger.log(Level.FINER,"isloginuser() userid::"+userid);
        return CMCrossQueryUtil.isLoginUser(userid);
    }

    
    public HashMap getChangeDetails(String changeId,HttpServletRequest request) throws Exception{
    	logger.log(Level.FINER,"getchangedetails() changeid::"+changeId);
    	// Loads the change through the site-rule query and formats it with the overload below.
    	return getChangeDetails(cmQUtil.getChangeDOWithSiteRule(changeId),request);
	}
    
	public HashMap getChangeDetails(DataObject dataObject,HttpServletRequest request) throws Exception{
		logger.log(Level.FINER,"getchangedetails() do::"+dataObject);
		logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
		long start = System.currentTimeMillis();

		// ChangeDetails, ChangeResolution and ChangeToDescription rows are all required; a missing
		// row throws when read.
		Row problemRow = dataObject.getRow("ChangeDetails");
		Row resolutionRow = dataObject.getRow("ChangeResolution");
		Row descRow = dataObject.getRow("ChangeToDescription");
		SDResourceBundle bnd1 = new SDResourceBundle(request);


		// Fallback labels come from the request's resource bundle, so they follow the viewer's
		// locale.
		String notAssigned = bnd1.getString("sdp.common.notassigned");
		bnd1.getString("sdp.itil.common.notanalysed");
		bnd1.getString("sdp.admin.requesterDef.none");
		String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
		Long changeId =(Long)problemRow.get("CHANGEID");
		
		HashMap details =new HashMap();
		
		// Urgency and change type names come from definition maps keyed by id.
		Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
		
		ReadOnlyMap changeTypes= ChangeAdminUtil.getAllChangeTypeDefinition();
		
		details.put("CHANGEID",changeId);
		details.put("TITLE",problemRow.get("TITLE"));
		details.put("FULL_DESCRIPTION",descRow.get("FULL_DESCRIPTION"));
		details.put("SCHEDULEDENDTIME",problemRow.get("SCHEDULEDENDTIME"));
		details.put("SCHEDULEDSTARTTIME",problemRow.get("SCHEDULEDSTARTTIME"));
		details.put("CREATEDTIME",problemRow.get("CREATEDTIME"));
		details.put("COMPLETEDTIME",problemRow.get("COMPLETEDTIME"));
		// Initiator and technician names come from the AaaUser and ChangeOwner rows of the same
		// DataObject. The VIP flag defaults to false when no SDUser row matches.
		pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "INITIATORID", problemRow.get("INITIATORID"), "FIRST_NAME", "INITIATOR", "UnKnown");
		pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "TECHNICIANID", problemRow.get("TECHNICIANID"), "FIRST_NAME", "TECHNICIAN", notAssigned);
		pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "INITIATORID", problemRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);

		details.put("CATEGORYID",problemRow.get("CATEGORYID"));
		details.put("SUBCATEGORYID",problemRow.get("SUBCATEGORYID"));
		details.put("ITEMID",problemRow.get("ITEMID"));
		details.put("PRIORITYID",problemRow.get("PRIORITYID"));
		details.put("STAGEID",problemRow.get("STAGEID"));
		details.put("URGENCYID",problemRow.get("URGENCYID"));
		details.put("CHANGETYPEID",problemRow.get("CHANGETYPEID"));
		details.put("APPR_STATUSID",problemRow.get("APPR_STATUSID"));
		details.put("IMPACTID",problemRow.get("IMPACTID"));
		// Site fields are filled only when sites are enabled. The raw SITEID is also set as a
		// request attribute for the page.
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			if(problemRow.get("SITEID") != null && !problemRow.get("SITEID").equals("")){
				details.put("SITEID",problemRow.get("SITEID"));
			}
			else{
				details.put("SITEID",null);
			}
			request.setAttribute("SITEID",problemRow.get("SITEID"));
		}
		
		String unassigned=bnd1.getString("sdp.common.notassigned");
		String notanalyzed=bnd1.getString("sdp.itil.common.notanalysed");
		String na=bnd1.getString("sdp.common.na");
		
		// Urgency and change type show the "not analysed" label when their id is null.
		String urgency = notanalyzed;
		if(problemRow.get("URGENCYID") != null){
			urgency = (String)urgencies.get(problemRow.get("URGENCYID"));
		}
		String changeType = notanalyzed;
		if(problemRow.get("CHANGETYPEID") != null){
			changeType = (String)changeTypes.get(problemRow.get("CHANGETYPEID"));
		}
		
		
		
		// Category, subcategory, item, priority and stage names fall back to "not assigned", and
		// the approval status to the NA label.
		details.put("CATEGORY",SDUtil.getCategoryName((Long)problemRow.get("CATEGORYID"),unassigned));
		details.put("SUBCATEGORY",SDUtil.getSubCategoryName((Long)problemRow.get("SUBCATEGORYID"),unassigned));
		details.put("ITEM",SDUtil.getItemName((Long)problemRow.get("ITEMID"),unassigned));
		details.put("PRIORITY",SDUtil.getPriorityName((Long)problemRow.get("PRIORITYID"),unassigned));
		details.put("STAGE",cmAdmin.getStageName((Long)problemRow.get("STAGEID"),unassigned));
		details.put("APPRSTATUS",ApprovalUtil.getApprStatusName((Long)problemRow.get("APPR_STATUSID"),na));
		
		details.put("URGENCY",urgency);
		details.put("CHANGETYPE",changeType);
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			details.put("SITE",SDUtil.getSiteName((Long)problemRow.get("SITEID"),noSite));
		}

		details.put("IMPACT",SDUtil.getImpactName((Long)problemRow.get("IMPACTID"),notanalyzed));
		
		// A missing impact description is stored as one space, not null.
		if(resolutionRow.get("IMPACTDESC") != null){
			details.put("IMPACTDESC",resolutionRow.get("IMPACTDESC"));
		}
		else {
			details.put("IMPACTDESC"," ");	
		}
		
		
		// A LinkedHashMap keeps the ChangeToService row order; each service id maps to its name
		// from the service definitions.
		LinkedHashMap serviceMap=new LinkedHashMap();
		if(dataObject.containsTable("ChangeToService")) {
			Iterator iter = dataObject.getRows("ChangeToService");

			Hashtable serMap=SDUtil.serviceDefinition(null, true);
			while(iter.hasNext()){
				Row serRow = (Row)iter.next();
				serviceMap.put(serRow.get("SERVICEID"),serMap.get(serRow.get("SERVICEID")));
			}
		}
		
		details.put("SERVICEID",serviceMap);
		
        HashMap assetMap = new HashMap();
        // Only assets whose name resolves are put into the map; the others are left out.
        if(dataObject.containsTable("ChangeToAsset")) {
			Iterator iter = dataObject.getRows("ChangeToAsset");
			while(iter.hasNext()){
				Row assetRow = (Row)iter.next();
				String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
				if(assetName != null)
					assetMap.put(assetRow.get("ASSETID"),assetName);
			}
		}
		details.put("ASSETID",assetMap);

		long end= System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", new Object[]{Long.valueOf(end - start)});
		logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});

		logger.log(Level.FINER,"getchangedetails() details::"+details);
		return details;

	}
	public static ArrayList getAsArrayList(Map mapOrHash) throws Exception{
		// Each entry becomes a CommonListForm whose name is value.toString() and whose id is
		// key.toString(), in the map's iteration order. A null value throws.
		logger.log(Level.FINER,"getasarraylist() map::"+mapOrHash);

		ArrayList list=new ArrayList(mapOrHash.size());

		Iterator iter = mapOrHash.keySet().iterator();

		while(iter.hasNext()){
			Object key = iter.next();
			CommonListForm form=new CommonListForm();
			form.setName(mapOrHash.get(key).toString());
			form.setId(key.toString());
			list.add(form);
		}
		logger.log(Level.FINER,"getasarraylist() list::"+list);
		return list;
	}
    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
    	// Returns dObj, statusId, stageId and wfId from the cached change details. The last
    	// ChangeDetails row wins if there are several. On any exception the trace is printed and
    	// null is returned.
    	logger.log(Level.FINER,"getchangedetailsforactionset() changeid::"+changeId);
    	try{
    		HashMap map = new LinkedHashMap();
    		Long cId = new Long(changeId);
    		DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
    		Iterator itr = obj.getRows("ChangeDetails");
    		while(itr.hasNext()){
    			Row row = (Row) itr.next();
    			logger.log(Level.FINER,"getchangedetailsforactionset() row::"+row);
    			Long statusId = (Long) row.get("WFSTATUSID");
    			Long stageId = (Long) row.get("WFSTAGEID");
    			Long wfId = (Long) row.get("WFID");
    			map.put("dObj",obj);
    			map.put("statusId",statusId);
    			map.put("stageId",stageId);
    			map.put("wfId",wfId);
    		}
    		logger.log(Level.FINER,"getchangedetailsforactionset() map::"+map);
    		return map;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    public HashMap getAttClasses() throws Exception{
    	// Maps a file extension to an attachment icon CSS class; jpeg shares the jpg class. A new
    	// map is built on every call.
    	HashMap classMap = new HashMap();
    	classMap.put("pdf","attachicon-pdf");
    	classMap.put("bmp","attachicon-bmp");
    	classMap.put("doc","attachicon-doc");
    	classMap.put("gif","attachicon-gif");
    	classMap.put("jpg","attachicon-jpg");
    	classMap.put("jpeg","attachicon-jpg");
    	classMap.put("png","attachicon-png");
    	classMap.put("txt","attachicon-txt");
    	logger.log(Level.FINER,"getattclasses() map::"+classMap);
    	return classMap;
    }
    
    /**
     * Moves a change to the given stage and status and follows the workflow's configured next
     * step. It writes comments, sends status notifications and returns the client map. Trace: a
     * move to stage 2 and status 5 whose workflow next step is the approval stage, for a
     * pre-approved change type, notifies 2:5. It then calls itself as the system user with
     * approval/Approved and comments "preapp". That nested call notifies only the step the
     * workflow takes next, and both entries end up in notificationDetails.
     */
    public LinkedHashMap updateChangeStatusDetails(String authKey, String changeID,String stageID,String userID,String operation,String statusID,String wfID,String comments) throws Exception {
        
        // The notification map is kept per thread and reused if present, so a nested pre-approval
        // call adds its entries to the same map the outer call returns.
        LinkedHashMap notificationDetailsMap= getNotificationDetailsFromThreadLocal();
        if(notificationDetailsMap == null )
        {
            notificationDetailsMap = new LinkedHashMap();
            setNotificationDetailsInThreadLocal(notificationDetailsMap);
        }
        logger.log(Level.FINER,"updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" operation::"+operation+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
        
        String currentStageId = stageID;
        String currentStatusId = statusID;
        String nextStageId = "";
        String nextStatusId = "";
        LinkedHashMap sentMap =null;
        LinkedHashMap resultMap = null;
        try {
            // The ids of the approval stage and its Approved status are fetched up front; the
            // pre-approval branch below compares against and passes them.
            Long appSgID = ChangeAdminUtil.getInstance().getStageId("Approval");
            Long appStID = ChangeAdminUtil.getInstance().getStatusId(appSgID,"Approved");
            DataObject chgDO = getChangeDetailsFromThreadLocal(new Long(changeID));
            Row changeRow = chgDO.getRow("ChangeDetails");
            
            Long changeTypeID= (Long) changeRow.get("CHANGETYPEID");
            // Pre-approval depends only on the change type of the cached change details.
            Boolean preApprSt = isChangePreApproved(changeTypeID);
            logger.log(Level.INFO,"updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+ " changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
            
            // Null in the outermost call; set only while the recursive pre-approval call runs.
            Object preAppProc = getPreAppFlagFromThreadLocal();
            
            // The system user is credited with workflow-driven moves and their "bywfrule"
            // comments.
            Long systemUID = HdServiceDeskUtil.getInstance().getSystemUser();
            TreeMap detailsMap = new TreeMap();
            // Without a workflow id, detailsMap stays empty, so innerMap is null and the plain
            // stage and status update runs.
            if(wfID != null && ! wfID.equals("null")){
                detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfID), new Long(stageID), true);
            }
            // The inner map for the requested status holds the workflow's configured nextstageid
            // and nextstatusid, when there is one.
            TreeMap innerMap = (TreeMap) detailsMap.get(new Long(statusID)); 
            
                if ( innerMap != null && innerMap.get("nextstatusid") != null)
                {
                    if ( innerMap != null && innerMap.get("nextstatusid") != null)
                    {
                        logger.log(Level.FINE,"updateChangeStatusDetails() :: Next stage-status configured in workflow : nextStageId -> "+nextStageId+", nextStatusId -> "+nextStatusId);
                        // With a next step configured, updateChangeByWorkFlow records both moves
                        // in one transaction, the user's and the automatic one.
                        nextStatusId = innerMap.get("nextstatusid").toString();
                        nextStageId = innerMap.get("nextstageid").toString();
                        updateChangeByWorkFlow(changeID, new Long(userID), stageID, statusID, nextStageId, nextStatusId);
                        // Two comment rows are written: the user's comment on the requested step,
                        // and "bywfrule" by the system user on the automatic step.
                        updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                        updateChangeStatusComments(changeID, nextStageId, nextStatusId, systemUID.toString() , "bywfrule");
                        // Inside the nested pre-approval call, only the step the workflow moved to
                        // is notified. The requested approval step is not notified.
                        if( preAppProc != null )
                        {
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, nextStageId, nextStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false), sentMap);
                        }
                        else if( preAppProc == null && preApprSt && nextStageId.equals(appSgID.toString()))
                        {
                            // When a pre-approved change first reaches approval, only the
                            // requested step is notified here. The approval step is left for the
                            // nested call that follows.
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false), sentMap);
                        }
                        else
                        {
                            // In the ordinary case, both the requested step and the workflow's
                            // next step are notified, each under a "Stage:Status" key of display
                            // names.
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false), sentMap);
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, nextStageId, nextStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false), sentMap);
                        }
                    }
                }
                else
                {
                    // No configured next step: stage and status are updated directly. Note the
                    // helper takes statusID before stageID.
                    logger.log(Level.FINE,"updateChangeStatusDetails() :: Next stage-status not configured in workflow.");
                    updateChangeStageStatus(changeID, statusID, stageID, new Long(userID));
                    updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                    logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(stageID),false)+":"+cmAdmin.getStatusDisplayName(new Long(statusID),false));
                    sentMap = updateChangeStatusNotification(changeID, stageID, statusID, comments);
                    notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(stageID),false)+":"+cmAdmin.getStatusDisplayName(new Long(statusID),false), sentMap);
                }
            
            // pre-approved change entering approval: approve it automatically as the system user
            if(nextStageId.equals(appSgID.toString()) && preApprSt && preAppProc == null ){
                // The flag is set before recursing so the nested call takes the inner branches and
                // does not recurse again. It is reset right after the call returns.
                setPreAppFlagInThreadLocal();
                resultMap = updateChangeStatusDetails(null, changeID, appSgID.toString(), systemUID.toString(), "edit", appStID.toString(), wfID, "preapp");
                resetPreAppFlagInThreadLocal();
            }
            else{
            	// The client map describes the move from the requested step to the workflow's next
            	// step; next ids and names are empty strings when none was configured.
            	resultMap = getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);
            }
            
            
            // Only the outermost call attaches notificationDetails. The nested call's result is
            // returned as is, plus this map.
            if(preAppProc == null)
            {
                resultMap.put("notificationDetails", notificationDetailsMap);
            }
                          
            return resultMap;
            
        } catch (Exception e) {
            // The exception is printed and rethrown; rollback is left to the callee or the caller.
            e.printStackTrace();
            throw e;
        }
    }

	/**
	 * Builds the map sent back to the client with ids and names. Both current ids must exist in
	 * the admin definition maps, or toString on a null lookup throws.
	 */
	private LinkedHashMap getStatusDataToClient(String wfID, String userID, String changeID, String currentStageId,
			String currentStatusId, String nextStageId, String nextStatusId) throws Exception {

		LinkedHashMap stMap = new LinkedHashMap();

		ReadOnlyMap<Long, String> stageMap = cmAdmin.getAllStageIDWithName();
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();

		String currentStatusName = statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		// An empty or blank next id gives an empty name instead of a lookup.
		if (!nextStatusId.trim().equals("")) {
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if (!nextStageId.trim().equals("")) {
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}

		stMap.put("wfId", wfID);
		stMap.put("userId", userID);
		stMap.put("changeId", changeID);
		stMap.put("currentStageId", currentStageId);
		stMap.put("currentStatusId", currentStatusId);
		stMap.put("newStageId", nextStageId);
		stMap.put("newStatusId", nextStatusId);
		stMap.put("currentStatusName", currentStatusName);
		stMap.put("newStatusName", newStatusName);
		stMap.put("currentStageName", currentStageName);
		stMap.put("newStageName", newStageName);

		logger.log(Level.FINER, "updatechangestatusdetails() map::" + stMap);

		return stMap;
	}

	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID, Long userID, String stComments)
			throws Exception {

		// A fresh map is built and, at the end, replaces the thread's notification details, unlike
		// updateChangeStatusDetails, which appends to them.
		LinkedHashMap notificationDetailsMap = new LinkedHashMap();

		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::" + chgID + " sgid::" + sgID + " stid:" + stID
				+ " wfid::" + wfID + " uid::" + userID + "stcomm::" + stComments);

		String chgIDStr = null;
		String sgIDStr = null;
		String stIDStr = null;
		String wfIDStr = null;

		if (chgID != null) {
			chgIDStr = chgID.toString();
		}

		if (sgID != null) {
			sgIDStr = sgID.toString();
		}

		if (stID != null) {
			stIDStr = stID.toString();
		}

		if (wfID != null) {
			wfIDStr = wfID.toString();
		}
		// The step the change is already on is notified first, with the caller's comments.
		LinkedHashMap prevStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, sgIDStr, stIDStr,
				stComments);

		LinkedHashMap currentStatusNotifDetails = null;

		TreeMap detailsMap = new TreeMap();
		if (wfID != null && !wfID.equals("null")) {
			detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfIDStr), new Long(sgIDStr), true);
		}
		// If the workflow configures a next step for this status, the change moves there as the
		// system user. That move records "bywfrule" comments and is notified with null comments.
		TreeMap innerMap = (TreeMap) detailsMap.get(new Long(stIDStr));
		String nextStatusID = null;
		String nextStageID = null;

		if (innerMap != null && innerMap.get("nextstatusid") != null) {
			nextStatusID = innerMap.get("nextstatusid").toString();
			nextStageID = innerMap.get("nextstageid").toString();
			Long systemUID = HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatus(chgIDStr, nextStatusID, nextStageID, systemUID);
			updateChangeStatusComments(chgIDStr, nextStageID, nextStatusID, systemUID.toString(), "bywfrule");
			currentStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, nextStageID, nextStatusID,
					null);
		}

		// Keys are "Stage:Status" display names, so two moves between the same named steps share
		// one entry.
		if (prevStatusNotifDetails != null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(sgIDStr), false) + ":"
					+ cmAdmin.getStatusDisplayName(new Long(stIDStr), false), prevStatusNotifDetails);
		}

		if (currentStatusNotifDetails != null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageID), false) + ":"
					+ cmAdmin.getStatusDisplayName(new Long(nextStatusID), false), currentStatusNotifDetails);
		}
		setNotificationDetailsInThreadLocal(notificationDetailsMap);

	}

	/**
	 * Takes statusID before stageID, the opposite of most methods here; keep the order when
	 * calling it.
	 */
	private void updateChangeStageStatus(String changeID, String statusID, String stageID, Long userID)
			throws Exception {
		cmQUtil.updateStageStatusDetails(changeID, statusID, stageID, userID);
	}
	public void updateChangeByWorkFlow(String changeID, Long userID, String prevStageID, String prevStatusID,
			String curStageID, String curStatusID) throws Exception {
		// Close-mandatory fields are checked before the transaction begins. A non-empty result
		// from getCloseMandFields aborts the move with a ServiceDeskException.
		Long compStId = ChangeAdminUtil.completedID;
		Long cancStId = ChangeAdminUtil.canceledID;
		try {
			Long changeIdL = null;
			Long prevStageIdL = null;
			Long curStatusIDL = null;
			Long curStageIDL = null;
			Long prevStatusIdL = null;

			// Each id is converted only when present; null text stays a null Long.
			if (changeID != null) {
				changeIdL = new Long(changeID);
			}
			if (prevStageID != null) {
				prevStageIdL = new Long(prevStageID);
			}
			if (prevStatusID != null) {
				prevStatusIdL = new Long(prevStatusID);
			}
			if (curStatusID != null) {
				curStatusIDL = new Long(curStatusID);
			}
			if (curStageID != null) {
				curStageIDL = new Long(curStageID);
			}

			JSONObject list= getCloseMandFields(changeIdL,prevStageIdL,curStageIDL,curStatusIDL);

			if(list != null && list.length() != 0){

				throw new ServiceDeskException("Close Mandatory fields need to be filled");

			}

			logger.log(Level.FINER, "updatechangebyworkflow() cid::" + changeID + " uid::" + userID + " prestage::"
					+ prevStageID + " prevStatus::" + prevStatusID + " curstage::" + curStageID + " curstatus::"
					+ curStatusID);
			// The history rows, the ChangeDetails update and the completed-time history all share
			// this transaction, and commit runs at the end.
			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject dobj = getChangeDetailsFromThreadLocal(changeIdL);
			Row detRow = dobj.getRow("ChangeDetails");

			// The row still holds the step the change was on before the user's move. That pair is
			// logged as the first history entry, from that step to prevStage, by userID.
			Long prevToPrevStatusID = (Long) detRow.get("WFSTATUSID");
			Long prevToPrevStageID = (Long) detRow.get("WFSTAGEID");

			cmUtil.updateChangeStageStatusHistory(changeIdL, userID, prevToPrevStageID, prevStageIdL,
					prevToPrevStatusID, prevStatusIdL, "UPDATE");

			Long curStageIDNew = new Long(curStageID);

			// Approval status is worked out first for the user's step, then for the workflow's
			// step. The second call starts from the first call's value. For example, a user step
			// of Approval/Approved gives 2, and a later non-pre-approved stage outside submission,
			// planning and approval keeps 2.
			detRow.set("WFSTATUSID", prevStatusIdL);
			detRow.set("WFSTAGEID", prevStageIdL);
			updateApprovalDetails(dobj, detRow, false);
			detRow.set("WFSTATUSID", curStatusIDL);
			detRow.set("WFSTAGEID", curStageIDL);
			updateApprovalDetails(dobj, detRow, false);

			logger.log(Level.FINER, "updatechangebyworkflow() row::" + detRow);

			Object prevCompTime = detRow.get("COMPLETEDTIME");
			Object curCompTime = null;
			boolean isCompTimeUpdated = false;

			// Reaching completed or canceled stamps the completion time with the current time.
			if (curStatusIDL.equals(compStId) || curStatusIDL.equals(cancStId)) {
				curCompTime = System.currentTimeMillis();
				detRow.set("COMPLETEDTIME", curCompTime);
				isCompTimeUpdated = true;
			} else {
				// Leaving completed or canceled resets the completion time to 0.
				if (prevToPrevStatusID.equals(compStId) || prevToPrevStatusID.equals(cancStId)) {
					curCompTime = 0L;
					detRow.set("COMPLETEDTIME", curCompTime);
					isCompTimeUpdated = true;
				}
			}

			// The ChangeDetails row carries the new step, approval status and completion time, and
			// is saved before the second history entry.
			dobj.updateRow(detRow);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);

			// The workflow's own move, from prevStage to curStage, is logged under the system
			// user.
			userID = HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatusHistory(changeID, userID, prevStageID, curStageID, prevStatusID, curStatusID,
					"UPDATE");
			if (isCompTimeUpdated) {
				// A completion-time diff is written only when the value actually changed. A null
				// previous value is logged as an empty string.
				if(prevCompTime == null || !prevCompTime.equals(curCompTime)){
					DataObject stHistoryDO = rUtil.getPersistenceRemote().constructDataObject();
					Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIdL, userID, "UPDATE",
							"Change");
					Object hisId = historyRow.get("HISTORYID");
					stHistoryDO.addRow(historyRow);
					if (prevCompTime == null && curCompTime != null) {
						stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
								"COMPLETEDTIME", "", curCompTime.toString(), "Change"));
					} else {
						stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
								"COMPLETEDTIME", prevCompTime.toString(), curCompTime.toString(), "Change"));
					}
					logger.log(Level.FINER, "updateStagestatusdetails() completedtimedo ::" + stHistoryDO);
					rUtil.getPersistenceRemote().add(stHistoryDO);
				}
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

		} catch (Exception e) {
			// Any failure rolls back the transaction and is rethrown to the caller.
			ServiceDeskUtil.rollback("Exception while updating change status by workflow.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Converts each non-null id text to a Long and delegates; null text is passed on as null.
	 */
	public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg,
			String prevSts, String curSts, String operation) throws Exception {

		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::" + changeid + " uid::" + userID
				+ " prevStg::" + prevStg + " curStg::" + curStg + " prevsts::" + prevSts + " cursts::" + curSts
				+ " operation::" + operation);
		Long changeidL = null;
		Long prevStgL = null;
		Long curStgL = null;
		Long prevStsL = null;
		Long curStsL = null;

		if (changeid != null) {
			changeidL = new Long(changeid);
		}
		if (prevStg != null) {
			prevStgL = new Long(prevStg);
		}
		if (curStg != null) {
			curStgL = new Long(curStg);
		}
		if (prevSts != null) {
			prevStsL = new Long(prevSts);
		}
		if (curSts != null) {
			curStsL = new Long(curSts);
		}

		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);

	}

	public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId,
			Long prevStsId, Long curStsId, String operation) throws Exception {
		cmQUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}

	/**
	 * Returns role id to a map of user id text and email address, for the roles configured to be
	 * notified on this stage and status. Roles mapped to the change come from
	 * ChangeRoleUserMapping, and the fixed roles are added by addCUsers.
	 */
	public LinkedHashMap getToAddress(String changeID, String stageID, String statusID) throws Exception {

		logger.log(Level.FINER,
				"gettoaddress() changeid::" + changeID + " stageid::" + stageID + " statusid::" + statusID);

		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();

		TreeMap stagestatusMap = cmAdmin.getAllStageVsStatusDetails();

		// Stage and status details are keyed as "stage_status", for example "3_12". A missing
		// entry throws on the next line.
		String stageandstatusid = stageID + "_" + statusID;

		TreeMap statusdetails = (TreeMap) stagestatusMap.get(stageandstatusid);
		String notifyto_forctstatus = null;
		if (statusdetails.get("notify_currentstatusid") != null)
			notifyto_forctstatus = statusdetails.get("notify_currentstatusid").toString();

		if (notifyto_forctstatus != null && !notifyto_forctstatus.trim().equals("")) {
			// The configured roles are a comma-separated id list. For example, "3, 7" becomes [3,
			// 7]; surrounding spaces are trimmed.
			String[] notifyto_ct = notifyto_forctstatus.split(",");

			ArrayList<Long> notifyRoles = new ArrayList<Long>();
			for (int i = 0; i < notifyto_ct.length; i++) {
				notifyRoles.add(Long.parseLong(notifyto_ct[i].trim()));
			}
			// One query fetches the mapping rows for all configured roles of this change; each
			// role's rows are then filtered in memory.
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeID, 0);
			notCri = notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), notifyRoles.toArray(),
					8));
			logger.log(Level.FINER, "gettoaddress() :: notcri : " + notCri);
			DataObject notDO = DataAccess.get("ChangeRoleUserMapping", notCri);

			// Every configured role gets a map, even an empty one. addCUsers relies on that when
			// it adds users.
			for (int i = 0; i < notifyRoles.size(); i++) {
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = notifyRoles.get(i);
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",
						new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0));
				while (notItr.hasNext()) {
					Row not = (Row) notItr.next();
					String toAddress = null;
					Long userId = (Long) not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");

					// The address may be null, and the user is still listed so that
					// updateChangeStatusNotification can report them as a failure.
					userToAddressMap.put(userId.toString(), toAddress);

				}
				roleToUserMap.put(roleId, userToAddressMap);
			}

			cmUtil.addCUsers(null, changeID, roleToUserMap, notifyRoles);

		}
		logger.log(Level.FINER, "gettoaddress() addresstable::" + roleToUserMap);

		return roleToUserMap;
	}

	/**
	 * Precondition: roleToUserMap already has a map for every id in notifyRoles, as getToAddress
	 * builds it, or the put calls throw.
	 */
	private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap,
			ArrayList<Long> notifyRoles) throws Exception {
		logger.log(Level.FINER, "addcusers() chgdo::" + chgDo + " changeid::" + changeID + " addresstable::"
				+ roleToUserMap + " notifyRoles : " + notifyRoles);
		// Roles are matched by internal name, not display name, so renaming a role's label does
		// not change who is selected.
		ReadOnlyMap<Long, String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();

		Long chgIdL = new Long(changeID);

		// The chgDo argument is always replaced by the thread-cached change details. getCmCoCrDO
		// is used only when that lookup yields null.
		chgDo = getChangeDetailsFromThreadLocal(chgIdL);
		if (chgDo == null) {
			chgDo = cmQUtil.getCmCoCrDO(chgIdL);
		}

		Row vals = chgDo.getRow("ChangeDetails");

		for (int i = 0; i < notifyRoles.size(); i++) {
			Long userId = null;
			Long notifyto = notifyRoles.get(i);
			// ChangeManager, ChangeOwner and ChangeRequester map to the CHANGEMANAGERID,
			// TECHNICIANID and INITIATORID columns.
			if (idVsName.get(notifyto).equals("ChangeManager")) {
				userId = (Long) vals.get("CHANGEMANAGERID");
			} else if (idVsName.get(notifyto).equals("ChangeOwner")) {
				userId = (Long) vals.get("TECHNICIANID");
			} else if (idVsName.get(new Long(notifyto)).equals("ChangeRequester")) {
				userId = (Long) vals.get("INITIATORID");
			} else if (idVsName.get(notifyto).equals("CAB")) {
				// CAB members come from a fresh ChangeToCAB query, and each member is added with
				// their email address.
				SelectQuery sq2 = new SelectQueryImpl(new Table("ChangeToCAB"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
				Criteria cri2 = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeID, 0);
				sq2.setCriteria(cri2);
				logger.log(Level.FINER, "getcusers() sql::" + RelationalAPI.getInstance().getSelectSQL(sq2));
				DataObject dObj2 = dataAccess.get(sq2);
				Iterator<Row> cabRows = dObj2.getRows("ChangeToCAB");
				while (cabRows.hasNext()) {
					String toaddress = null;
					Row cr = cabRows.next();
					Long cabUsr = (Long) cr.get("USERID");
					if (cabUsr != null) {
						toaddress = notifFac.getNotifyToAddress(cabUsr, "E-Mail");
						LinkedHashMap innerMap = roleToUserMap.get(notifyto);
						innerMap.put(cabUsr.toString(), toaddress);
					}
				}
			}
			// A single-user role adds its holder only when the column is set.
			if (userId != null) {
				String toaddress = notifFac.getNotifyToAddress(userId, "E-Mail");
				LinkedHashMap innerMap = roleToUserMap.get(notifyto);
				innerMap.put(userId.toString(), toaddress);
			}
		}
	}

	public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception {
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
	}

	public LinkedHashMap updateChangeStatusNotification(String changeID, String stageID, String statusID,
			String comments) throws Exception {
		logger.log(Level.FINER, "updatechangestatusnotification() changeid::" + changeID + " stageid::" + stageID
				+ " statusid::" + statusID + " comments::" + comments);

		// Returns {successMap, failureMap}. Both map role display names to lists of user names,
		// and a role with no users appears in failureMap with a null value.
		LinkedHashMap resultMap = new LinkedHashMap(); // To hold success and failure map
		LinkedHashMap successMap = new LinkedHashMap();
		LinkedHashMap failureMap = new LinkedHashMap();

		ReadOnlyMap roleIdVsDisplayName = cmAdmin.getRoleIdVsDisplayName();

		// Recipients per role come from getToAddress, including the fixed roles and CAB.
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = getToAddress(changeID, stageID, statusID);
		Iterator iter1 = roleToUserMap.keySet().iterator();

		while (iter1.hasNext()) {
			String notifyType = "Change_Status";
			String messageId = null;

			ArrayList successList = new ArrayList();
			ArrayList failureList = new ArrayList();
			Long roleId = (Long) iter1.next();
			LinkedHashMap userToAddressMap = roleToUserMap.get(roleId);

			if (userToAddressMap != null && !userToAddressMap.isEmpty()) {
				Iterator iter2 = userToAddressMap.keySet().iterator();
				while (iter2.hasNext()) {
					String userId = (String) iter2.next();
					String toAddress = "";
					Long notId = null;
					// A null address is treated as empty, so that user counts as a failure.
					if (userToAddressMap.get(userId) != null)
						toAddress = (String) userToAddressMap.get(userId);
					if (toAddress != null && !toAddress.trim().equals("")) {

						// The template is resolved per user, since subject and content can carry
						// user-specific links and the comments.
						Hashtable templateDetails = cmAdmin.getNotificationTemplateDetails(stageID, statusID, changeID,
								userId, comments);
						logger.log(Level.FINER, "updatechangestatusnotification() tempdet::" + templateDetails);

						String subject = "";
						String content = "";
						if (templateDetails.get("subject") != null)
							subject = (String) templateDetails.get("subject");
						if (templateDetails.get("content") != null)
							content = (String) templateDetails.get("content");
						// Nothing is sent when both subject and content are empty; that user
						// counts as a failure.
						if (!subject.equals("") || !content.equals("")) {
							notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddress,
									subject, content, new Long("1"), null, notifyType, "Change");
							logger.log(Level.FINER, "updatechangestatusnotification() notid::" + notId);
						}
					}
					// Delivery is judged only by whether a notification id came back. For example,
					// a role with users 5 (address, sent) and 6 (no address) gives success [name
					// of 5] and failure [name of 6].
					if (notId == null) {
						failureList.add(serviceDeskUtil.getUserName(new Long(userId)));
					} else {
						successList.add(serviceDeskUtil.getUserName(new Long(userId)));
					}
				}
				if (failureList.size() > 0)
					failureMap.put(roleIdVsDisplayName.get(roleId), failureList);
				if (successList.size() > 0)
					successMap.put(roleIdVsDisplayName.get(roleId), successList);
			} else {
				failureMap.put(roleIdVsDisplayName.get(roleId), null);
			}
		}

		// Entering the Close stage with its Completed or Canceled status also notifies the users
		// set up for ChangeClosed.
		Long statusIDL = new Long(statusID);
		Long stageIDL = new Long(stageID);
		boolean isCompl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Completed"));
		boolean isCncl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Canceled"));

		if (stageIDL.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && (isCompl || isCncl)) {
			notifySplUsersOnCompletion(new Long(changeID));
		}
		resultMap.put("successMap", successMap);
		resultMap.put("failureMap", failureMap);
		return resultMap;
	}
	
	
	private void notifySplUsersOnCompletion(Long changeID) throws Exception
	{
		// Users are looked up only when ChangeClosed is enabled; otherwise the list stays empty
		// and nothing is sent.
		ArrayList<Long> clsTechUsers = new ArrayList<Long>();
		if(nUtil.isNotificationEnabled("ChangeClosed")){
			clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
		}
		if((clsTechUsers !=null) && (clsTechUsers.size()!=0)){
			logger.log(Level.FINE, "addChange(): Notify Close Tech users " + Arrays.asList(new ArrayList[] { clsTechUsers }));
			DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
			// Uses the thread-cached change details, so that cache must belong to changeID.
			cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
			}
	}
	
	
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String dbtype) throws Exception{
		return cmQUtil.getApprovedUnApprovedCntSQL(userID,dbtype);
	}

	
	public Criteria getChangeIdsAssociatedWithUser(String user) throws Exception
	{
		return cmQUtil.getChangeIdsAssociatedWithUser(user);
	}
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception
	{
		return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}

	public LinkedHashMap getStatusCommentsForStage(String changeid,String stageid,Long userID)throws Exception
	{
		// Returns comments as 0, 1, 2… mapped to {comments, stageid, statusname, commentedby,
		// commentedon}. A null stage id returns the comments of every stage. On any exception it
		// prints the trace and returns null.
		try{
			logger.log(Level.FINER, "getstatuscommentsforstage() changeid::" + changeid + " stageid::" + stageid + " userID::" + userID);
			Long changeIdL = Long.parseLong(changeid);
			Long stageIDL = null;
			if(stageid != null){
				stageIDL = Long.parseLong(stageid);
			}
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
		        LinkedHashMap commentsMap = new LinkedHashMap();
		        LinkedHashMap innerMap = new LinkedHashMap();
		        // The same change and stage filter is applied again in memory to the rows
		        // getStatusCommentsDO returned.
		        Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments","CHANGEID"),changeid,QueryConstants.EQUAL);
		        if(stageid != null){
		        	cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),stageid,QueryConstants.EQUAL));
		        }
		        logger.log(Level.FINER, "getstatuscommentsforstage() cri::" + cri);
		        Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
		        int count = 0;
		        while(itr.hasNext()){
		        	// The key count is new on each pass, so this test is always true and every row
		        	// gets its own inner map.
		        	if(commentsMap.get(count) == null){
		                    innerMap = new LinkedHashMap();
		                }
		        	Row row = (Row)itr.next();
		        	// A null comment is kept as null, not turned into text.
		        	if(row.get("COMMENTS") == null){
		        		innerMap.put("comments",null);
		        	}
		        	else{
		        		innerMap.put("comments",row.get("COMMENTS").toString());
		        	}		
		        	Long statusid = (Long)row.get("WFSTATUSID");
		        	ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();		        	
		        	Long stageid_l = (Long)row.get("WFSTAGEID");
		        	innerMap.put("stageid",stageid_l);
		        	// The status id must exist in the status definitions, or toString on the
		        	// lookup throws.
		        	innerMap.put("statusname",statusmap.get(statusid).toString());   		
	                innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));                
	                innerMap.put("commentedon",getTimeAsString(userID,(Long)row.get("COMMENTEDON")));
	                commentsMap.put(count,innerMap);
	                count++;
		        }
		        logger.log(Level.FINER, "getstatuscommentsforstage() map::" + commentsMap);
		        return commentsMap;     
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public void updateChangeStatusComments(String changeid,String stageid,String statusid,String userid,String comments)throws Exception
	{
		cmQUtil.updateStatusComments(changeid, stageid, statusid, userid, comments);
	}
	
	
	public HashMap<String, String> getCalendarChangeDetails(Long changeId,Long userId) throws Exception
	{
		logger.log(Level.FINER,"getcalendarchangedetails() changeid::" + changeId + " uid::" + userId);
		HashMap<String, String> calVals = new HashMap<String, String>(9);
		// Builds string values for calendar display from the thread-cached change details, which
		// must belong to changeId.
		DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
		Row aVal = changeDO.getRow("ChangeDetails");
		calVals.put("TITLE", (String)aVal.get("TITLE"));
		calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long)aVal.get("WFSTAGEID"), true));
		calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)aVal.get("WFSTATUSID"), true));
		calVals.put("SITE", SDUtil.getSiteName((Long)aVal.get("SITEID"), "NA"));
		// The group name is looked up together with the change's site.
		calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long)aVal.get("GROUPID"), (Long)aVal.get("SITEID")));
		
		Long tech = (Long)aVal.get("TECHNICIANID");
		if(tech != null){
			// A technician id not in the all-technician map yields null.
			calVals.put("TECHNICIANID", (String)hdUtil.getAllTechnician().get(tech));
		}
		else{
			calVals.put("TECHNICIANID", null);
		}
    	
		calVals.put("CATEGORYID", SDUtil.getCategoryName((Long)aVal.get("CATEGORYID"), ""));
		calVals.put("SUBCATEGORYID", SDUtil.getSubCategoryName((Long)aVal.get("SUBCATEGORYID"), ""));
		calVals.put("ITEMID", SDUtil.getItemName((Long)aVal.get("ITEMID"), ""));
		calVals.put("PRIORITYID", SDUtil.getPriorityName((Long)aVal.get("PRIORITYID"), ""));
		// Urgency and change type ids are turned into names, with null when unset.
		Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
		ChangeAdminUtil cmAdmin = ChangeManagementUtil.cmAdmin;
		ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition(); 
		Long urgency = (Long)aVal.get("URGENCYID");
    	if(urgency != null)
    	{
    		calVals.put("URGENCYID", (String)urgencies.get(urgency));
    	}
    	else
    	{
    		calVals.put("URGENCYID", null);
    	}
    	Long changeType = (Long)aVal.get("CHANGETYPEID");
    	if(changeType != null)
    	{
    		calVals.put("CHANGETYPEID", (String)changeTypes.get(changeType));
    	}
    	else
    	{
    		calVals.put("CHANGETYPEID", null);
    	}
    	// Start and end times are formatted for userId; a null user means the current one.
    	calVals.put("SCHEDULEDSTARTTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDSTARTTIME")));
    	calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDENDTIME")));
    	Object overDue = aVal.get("ISOVERDUE");
    	// The overdue flag is stored as "true" or "false" text, or null.
    	calVals.put("ISOVERDUE", (overDue == null ? null :overDue.toString()));
		calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long)aVal.get("SLAID")));
		
		logger.log(Level.FINER,"getcalendarchangedetails() calval::" + calVals);
    	return calVals;
	}
	
	public void deleteChangeAttachment(Long attId) throws Exception
	{
		cmCQUtil.deleteChangeAttachment(attId);
	}
	
	public CVTableModelImpl getCVModelForChart(String column,String dbtype, Criteria critTime, String siteId) throws Exception
	{
		return cmQUtil.getCVModelForChart(column,dbtype, critTime, siteId);
	}
	
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception
	{
		return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
	}
	
	public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId)
			throws Exception {
		return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
	}
	
	public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception
	{
		return cmQUtil.getApprovedChangesForGV(crit, siteId);
	}

	public static boolean isChangePreApproved(Long ctID) throws Exception
        {
                // Pre-approved change type ids are cached under PREAPPR_CTIDS with
                // ChangeTypeDefinition as the related table. Only the first call, or a call after
                // the cache entry is gone, queries the table.
                logger.log(Level.FINER,"ischangepreapproved() ctid::" + ctID);
                List tableNames = new ArrayList();
                tableNames.add("ChangeTypeDefinition");
                ArrayList ctypeList = (ArrayList) SDCacheUtil.getFromCache("PREAPPR_CTIDS",tableNames,true);
                if(ctypeList == null)
                {
                        ArrayList apprCtList = new ArrayList();
                        SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
                        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
                        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
                        // Only types flagged ISPREAPPROVED are loaded; the answer is just whether
                        // ctID is in that list.
                        Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"),true,QueryConstants.EQUAL);
                        selq.setCriteria(crit);
                        DataObject daob = DataAccessUtil.getInstance().get(selq);
                        for(Iterator iter = daob.getRows("ChangeTypeDefinition");iter.hasNext(); )
                        {
                                Row row = (Row)iter.next();
                                apprCtList.add((Long)row.get("CHANGETYPEID"));
                        }
                        // The freshly built list is cached before answering, so later calls go
                        // down the else branch.
                        SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList,tableNames);
                        return apprCtList.contains(ctID);
                }
                else
                {
                         logger.log(Level.FINER,"ischangepreapproved() list::" + ctypeList);
                         return ctypeList.contains(ctID);
                }
        }	
	
	
	
	public boolean isGivenChangePreApproved(Long changeId) throws Exception
	{
		DataObject chgDO = getChangeDetailsFromThreadLocal(changeId);
    	// The change type comes from the thread-cached change details, so the cache must belong to
    	// changeId.
    	Long changeTypeID = (Long)chgDO.getFirstValue("ChangeDetails", "CHANGETYPEID");
    	return isChangePreApproved(changeTypeID);
	}
	
	public DataObject getChangeDO(String changeid) throws Exception
	{
		return null;
	}
	
	public void updateChangeDetails(DataObject doObj, HttpServletRequest request)
	{
		
	}
	
	public String checkForUser(final Long userId, final String user, String siteId) throws Exception
	{
		return WorkOrderUtil.getInstance().checkForUser(userId, user);
	}
	
	public HashMap getChangeCountForTech(Long techId,long startTime,long endTime) throws Exception{
		return cmQUtil.getChangeCountForTech(techId, startTime,endTime);
	}
	
	
	public String getStageId_Report() throws Exception
	{
		// Finds the report column whose display key is the change stage label and whose column
		// name is DISPLAYNAME. A lookup with no row throws on the next lines.
		Criteria crit =new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.admin.change.stage",QueryConstants.EQUAL);
	    crit=crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"DISPLAYNAME",QueryConstants.EQUAL));	  
	    DataObject dataObject = DataAccess.get("ReportColumnDetails",crit);
	    Row row = dataObject.getRow("ReportColumnDetails");
            logger.log(Level.FINER, "getstageid_report() row::" + row);
	    String stageId = row.get("COLUMN_ID").toString();
	    logger.log(Level.FINER, "getstageid_report() stageid::" + stageId);

	    return stageId;
	
	}
	
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception
	{
		return cmQUtil.getLatestApprovalDecisionMap(changeId);
	}

	public String replaceVariable(String content, String variable, String replaceVal){
		StringBuffer contentBfr = new StringBuffer(content);
		// Only the first occurrence is replaced. For example, replaceVariable("a $X b $X", "$X",
		// "1") gives "a 1 b $X". Callers that need every occurrence loop, as
		// replaceSingleRolesVariables does.
		int startIx = content.indexOf(variable);
		if(startIx != -1)
		{
			int endIx = startIx + variable.length();
			contentBfr=contentBfr.replace(startIx, endIx, replaceVal);
		}
		return contentBfr.toString();
	}
	
	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception
	{
		return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
	}
	
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception
	{
		return cmQUtil.getTrimmedChangeDetails(changeid);
	}
	
	public HashMap getCategoryForChange(String changeid)throws Exception
	{
		logger.log(Level.FINER,"getchangedetailsforactionset() changeid::" + changeid);
		try{
		HashMap map = new LinkedHashMap();
		Long cId = new Long(changeid);
		// Reads the category id and name from the cached change details; an unresolved name is "".
		// Returns null on any exception.
		DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
		Iterator itr = obj.getRows("ChangeDetails");
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			logger.log(Level.FINER,"getchangedetailsforactionset() row::" + row);
			Long categoryId = (Long)row.get("CATEGORYID");
			String categoryName = SDUtil.getCategoryName(categoryId,"");
			map.put("catId",  categoryId );
			map.put("catName", categoryName);			
		}            			    		    
		logger.log(Level.FINE, "getcategorydetailsforchange() map::" + map);
		return map;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception {	    
		return getSiteAndGroupRestrictionCriteriaForChange(siteId,null);
	}
	
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias) throws Exception {	    
	    // siteId codes: "-2" means all of the user's sites, "-1" means changes with no site, "0"
	    // or "" means no site filter, and any other value is one site id. The first matching view
	    // role, in the order checked below, decides the restriction.
	    Credential cred = AuthenticationUtil.getUserCredential(); 
	    Criteria siteCrit = null;
	    Criteria noSiteCrit=null;
	    Criteria queuCrit = null;
		Criteria finalCrit = null;
		Criteria roleCriteria = null;
		Criteria calenderSiteCrit=null;
		Boolean isQueueRes=false;
		Boolean isSiteRes=false;
		Boolean isAssignedToHim=false;
		Boolean isAll=false;
		
		Map sites = new Hashtable();
	    // Without an alias, the criteria refer to the ChangeDetails table itself.
	    if(tableAlias==null){
	    	tableAlias="ChangeDetails";
	    }    
	    	
	    // Queue-restricted users see their queues' changes and their own; the queue criteria is
	    // built here from the technician's queues.
	    if(cred.containsRole("ViewQueueReq")){
	    	isQueueRes=true;
	    	Vector vect = TechAutoAssignUtil.getInstance().getQueueForTech(cred.getUserId());
	    	queuCrit = getQueueTechCriteria(vect,tableAlias);
	    	}
	    else if(cred.containsRole("ViewScopedReq")){
	    	// Scoped users see only changes they have a role in.
	    	isAssignedToHim=true;
	   }else if(cred.containsRole("ViewAssociatedSiteData")){
		   isSiteRes=true;
	    }
	    else{
	    	isAll=true;
	    }
		
	    // With "-2", non-admin or restricted users are limited to their own sites. Users who may
	    // see requests in no site also get SITEID null.
	    if(siteId.equals("-2")&& !(cred.containsRole("SDAdmin")&& isAll))
	    {
	        sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	        // A user with no sites and no permission for siteless requests gets no site criteria
	        // at all; the role criteria below still apply.
	        if(sites == null || sites.isEmpty())
	        {
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))                
	            {
	                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
	            }	            
	        }
	        else
	        {
	            Object siteArr[] = sites.keySet().toArray();
	            siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteArr,QueryConstants.IN);
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))                
	            {
	                siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL));
	            }
	            
	        }      
	    }
	    else if(!siteId.equals("") && !siteId.equals("-2") && !siteId.equals("0"))
	    {
	        // "-1" selects changes with no site.
	        if(siteId.equals("-1"))
	        {
	            siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
	        }
	        else
	        {
	            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	            // A specific site id must be one of the user's sites, or the call throws.
	            if(sites == null || sites.isEmpty() || !sites.containsKey(Long.valueOf(siteId)))
	            {
	                throw new Exception("Site mentioned does not falls under the scope of technician");
	            }
	            else
	            {
	                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteId,QueryConstants.EQUAL);
	            }
	        }
	    }
		
		// Criteria for changes the current user has a role in; every restricted branch uses it.
		roleCriteria = cmQUtil.getChangeIdsAssociatedWithUser(null, tableAlias);

		// For restricted users, the site, role and queue criteria are combined. Admins and
		// unrestricted users get only the site criteria.
		if(!cred.containsRole("SDAdmin") && !isAll)
		{
			// With "-2", site-restricted users see their sites or their own changes, queue users
			// their queues or their own, and scoped users only their own.
			if(siteId.equals("-2")){
				if(isSiteRes){	
					
					if(siteCrit!=null)
					{
						finalCrit=siteCrit.or(roleCriteria);}
					else
					{
						finalCrit=roleCriteria;	
					}
					}
				if(isQueueRes){	
					
					Criteria roleOrGroupCrit= roleCriteria.or(queuCrit);
					finalCrit=roleOrGroupCrit;
					
				}
				if(isAssignedToHim){	
					
					finalCrit=roleCriteria;
				}
			}else {
				// For a single site: site-restricted users see that site, queue users that site
				// and (own or queue), and scoped users that site and their own changes.
				if(isSiteRes){	
					if(siteCrit!=null){
					finalCrit=siteCrit;}
					else{
					finalCrit=roleCriteria;
					}
					}
				if(isQueueRes){	
					Criteria roleOrGroupCrit= roleCriteria.or(queuCrit);	
					if(siteCrit!=null)
					finalCrit=siteCrit.and(roleOrGroupCrit);
					else{
					finalCrit=roleOrGroupCrit;
					}
					
				}
				if(isAssignedToHim){	
				if(siteCrit != null){
					finalCrit=siteCrit.and(roleCriteria);}
				else{
					finalCrit=roleCriteria;
				     }
				}
			}
		}
		else
		{
			// unrestricted users get no criteria when all sites are requested
			if(siteId.equals("-2")||siteId.equals("0")){
				return (Criteria) null;
			}
			// For admins and unrestricted users, a specific site or "-1" filters by site alone,
			// and "" leaves siteCrit, and so the result, null.
			finalCrit=siteCrit;
		}

	logger.log(Level.SEVERE,"Criteria used in sgt"+finalCrit);
	
	return finalCrit; 

	}
	
	
	 public Criteria getQueueTechCriteria(Vector queue,String tableAlias)
	{
		 Criteria crit_q = null;
		 if(tableAlias==null){
		    	tableAlias="ChangeDetails";
		    }   
		    // Returns null for a null or empty queue list; otherwise GROUPID must be one of the
		    // listed queues.
		    if(queue != null && queue.size()  != 0){
		    	crit_q = new  Criteria(Column.getColumn(tableAlias, "GROUPID"), queue.toArray(), QueryConstants.IN);   
		    }
		 
		    return crit_q;
	}
	 public Criteria getQueueTechCriteria(Vector queue)
	{
		 return getQueueTechCriteria(queue,null);
	}
	 
	private Criteria getSiteRestrictionCriteria(Long userID) throws Exception {
	        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
	        vec.remove(null);
                
                Criteria siteCriteria = null;
	        if(!vec.isEmpty())
	        {
	            siteCriteria = new Criteria(Column.getColumn("ChangeDetails","SITEID"), vec.toArray(), QueryConstants.IN);
	        }  
                logger.log(Level.FINE, "siteCriteria >> {0}", siteCriteria);
                return siteCriteria;
	        
	    }
    /**
     * Bulk assign will asign owner to multiple records
     * @param changes
     * @param userID
     * @param ownerID
     * @return
     * @throws Exception
     */
    public HashMap changeBulkAssign(String[] changes, Long userID, Long ownerID) throws Exception {
    	// The lists are put into idMap only after the loop, so any exception returns an empty map
    	// with neither list.
    	HashMap idMap = new HashMap();
        try {
            ArrayList tableName = new ArrayList();
            tableName.add("ChangeDetails");
            ArrayList editRestrictList = new ArrayList();
            ArrayList siteRestrictList = new ArrayList();
            // All requested changes are loaded with one query; each row is then split into its own
            // DataObject for the permission checks.
            Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changes, 8);
            DataObject bulkDO = (DataObject) DataAccess.get("ChangeDetails", detCri);
            
            Iterator itr = bulkDO.getRows("ChangeDetails");
            while (itr.hasNext()) {
                Row chRow = (Row) itr.next();
                DataObject singleDO = (DataObject) bulkDO.getDataObject(tableName, chRow);
                Long changeId = (Long) chRow.get("CHANGEID");
                logger.log(Level.INFO,"changebulkassign changeid::" + changeId);
                boolean siteRestriction = false;
                boolean editSubmnTab = false;
                Long submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
                // The permission check is for the Submission stage. Only the MAIN section's edit
                // flag counts.
                Hashtable subPermVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");

                editSubmnTab = (Boolean) subPermVals.get("edit");
                // Global edit rights, checked by toAllowGlobalEdit, allow the assignment even
                // without submission-stage edit rights.
                boolean cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO);
                logger.log(Level.INFO,"changebulkassign permission::" + (editSubmnTab || cmcoEdit));
                if (!editSubmnTab && !cmcoEdit) {
                    editRestrictList.add(changeId);
                }
                else{
                    // assignOwner returning false puts the change in the site-restricted list; the
                    // owner is not assigned there.
                    siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId, ownerID, "Change", singleDO);
                    if (!siteRestriction){
                	siteRestrictList.add(changeId);
                    }
                }
            }
            idMap.put("editrestrictlist", editRestrictList);
            idMap.put("siterestrictlist", siteRestrictList);
            logger.log(Level.INFO,"changebulkassign editRestrictList::" + editRestrictList + "::siteRestrictList::" + siteRestrictList);
            return idMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idMap;
    }
    
    /** Returns the data objects of the given changes, keyed by change id.
     * @param changeID
     * @return
     * @throws Exception
     */
    public HashMap<Long,DataObject> getALLChangeDO(List<Long> changeID) throws Exception {
        logger.log(Level.INFO,"IN change api,get all operation..\n Getting Dataobjects for the list of changeId's" + changeID);
        HashMap<Long,DataObject> changeDOMap = new HashMap<Long,DataObject>();
        Iterator<Long> changeIDIterator = changeID.iterator();
        Long changeId = null;
        DataObject changeDO = null;
            try {
                while (changeIDIterator.hasNext()) {
                    changeId = (Long) changeIDIterator.next();
                    // Each change is loaded through the site-rule query.
                    changeDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
                    changeDOMap.put(changeId, changeDO);
                    // Clears the thread's ChangeDetails and ChangeDetailsFull entries after each
                    // change, so a later getChangeDetailsFromThreadLocal fetches again instead of
                    // reusing a cached entry.
                    resetChangeDetailsInThreadLocal();
                }
                return changeDOMap;

            } catch (Exception e) {
                logger.log(Level.INFO,"Exception while getting dataobjects for getall operation(change api)\n"+e);
                throw e;
            } 
            
      }
    /**
     * Method to get time value in string
     * 
     * @param userID
     * @param dateVal
     * @return String
     * @throws Exception
     */
    public String getTimeAsString(Long userID, Long dateVal) throws Exception {
      // A null user means the current user; their locale supplies the NA text used when dateVal is
      // null.
      if (userID == null) {
          userID = HdServiceDeskUtil.getInstance().getUserId();
      }
      Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getTimeAsString(userID, dateVal, naStr);
    }
    
    /**
     * Method to get date value in string
     * 
     * @param userID
     * @param dateVal
     * @return String
     * @throws Exception
     */
     public String getDateAsString(Long userID, Long dateVal) throws Exception {
                 // Same as getTimeAsString, but formats only the date part, passing Boolean.TRUE
                 // to SDUtil.getDateAsString.
                 if (userID == null) {
          userID = HdServiceDeskUtil.getInstance().getUserId();
          }
         Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                 SDResourceBundle bnd = new SDResourceBundle(locale);
                 String naStr = bnd.getString("sdp.common.na");
                 return SDUtil.getDateAsString(userID, dateVal, naStr,Boolean.TRUE);
           }
    
     /**
      * Get the aliases for the udf.
      * 
      * @return
      * @throws Exception
      */
    public HashMap getUDFAliasesMap() throws Exception {
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<String, String>();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            String aliasName = (String) current.get("ALIASNAME");
            // Aliases are lowercased for case-insensitive lookup. For example, an alias "Cost
            // Center" is stored as "cost center" mapped to its column.
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }
   
    public HashMap copyChange(Long changeId, Long userID) throws Exception {
        Long Copyresult = null;

        // Copies a change stage by stage in one user transaction: submission values, attachments,
        // roles, planning, CAB and tasks. The new change's auto actions run only after commit. Any
        // exception rolls everything back and is rethrown.
        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid" + changeId + " by user " + userID);
            // Begin transaction
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // The full form of the source change is loaded once, and every stage copy below reads
            // from it.
            ChangeForm changeFormObject = (ChangeForm) cmQUtil.getChangeForm(changeId, userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            // Copying stops here if the source template was deleted; the exception message matches
            // COPY_TEMPLATEERROR.
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            if (isDeleted) {
            	throw new Exception("Template is deleted");
             }
             // Clears the cached change details once the source has been read, so later
             // thread-local reads do not return the source change while the copy is built.
             resetChangeDetailsInThreadLocal();
             PlanningForm planningFormObject = changeFormObject.getPlanningForm();
             ArrayList udf_Fields = chgTpltUtil.getUDFFields();
	     // The all-user table is fetched once and shared by the submission and approval steps to
	     // drop users who no longer exist.
	     Hashtable availableReq = HdServiceDeskUtil.getInstance().getAllUser();
	     HashMap values = getSubmissionStageValues(submissionFormObject, changeId, udf_Fields,availableReq);

	     // The new change is created with the filtered submission values in COPY mode; its id is
	     // used by every later step.
	     DataObject newChangeObject = CMSubmission.getInstance().addChange(values, "", "COPY");
             Row newChangeRow = newChangeObject.getRow("ChangeDetails");
             Long newChangeId = (Long) newChangeRow.get("CHANGEID");
           // Checked right after creation. The template's mandatory fields that did not survive
           // filtering are written into the new change's history.
           Boolean isMandatorySkipped =  logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            copyChangeAttachments(changeFormObject, newChangeId, "SUBMISSION");
            // Roles are copied after the change exists because they are saved against its id.
            copychangeRoles(submissionFormObject, newChangeId, userID);
           // Planning analysis text and downtime are copied before the planning attachments and
           // the approval stage.
           copyPlanningStageDetails(changeFormObject, newChangeId, changeId);
           copyChangeAttachments(changeFormObject, newChangeId, "PLANNING");
           copyApprovalStage(changeFormObject, newChangeId, changeId, userID, availableReq);
	   // Tasks are re-created for the new change with their progress cleared.
	   copyImplementationDetails(changeId,changeFormObject,newChangeId);
            // committing after copying all stages
             ResourcesUtil.getInstance().getUserTransaction().commit();
             // Auto actions run after commit, with the operation "Add", as for a newly added
             // change.
             ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChangeObject, null, newChangeId, "Add", "change", null);
             Copyresult = newChangeId;
             HashMap result = new HashMap();
             result.put("CHANGEID", Copyresult);
             // MANDATORYSKIPPED tells the caller whether some template-mandatory fields were left
             // empty on the copy.
             result.put("MANDATORYSKIPPED", false);
             if(isMandatorySkipped){
            	 result.put("MANDATORYSKIPPED", true);
             }
            return result;
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while copying a change");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This API copies the downtime details under the planning stage
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    private void copyDownTimeDetails(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        try {
            PlanningForm planningFormObject = (PlanningForm) changeFormObject.getPlanningForm();
            // Downtime entries keep their other fields but get start and end 0 and the new change
            // id, so the copy carries no schedule.
            LinkedHashMap downTimeMap = (LinkedHashMap) planningFormObject.getDowntimeDetails();
            Set downTimeSet = (Set) downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while (downTimeIterator.hasNext()) {
                Map downTime = (Map) downTimeMap.get(downTimeIterator.next());
                downTime.put("start", new Long("0"));
                downTime.put("end", new Long("0"));
                downTime.put("changeid", String.valueOf(changeId));
            }
            // Saved in COPY mode under the new change id.
            cmQUtil.saveDownTime(downTimeMap, String.valueOf(changeId), "COPY");
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Copies the approval stage
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    private void copyApprovalStage(ChangeForm changeFormObject, Long changeId, Long oldChangeId, Long userID, Hashtable availableReq) throws Exception {
        try {
            ApprovalForm approvalFormObject = changeFormObject.getApprovalFormObject();
            List CABList = approvalFormObject.getCABUsersList();
            ArrayList copyCABList = new ArrayList();
            ArrayList finalCABList = new ArrayList();
            logger.log(Level.FINE, "In copy change-approval stage existing change" + oldChangeId + " " + " new change" + changeId + " with list" + CABList);
            // Only CAB members still present in the all-user table are kept, and getValidCABMember
            // then filters the survivors once more.
            if ((CABList != null) && !CABList.isEmpty()) {
                Iterator cabListIterator = CABList.iterator();

                while (cabListIterator.hasNext()) {
                    String cabId = (String) cabListIterator.next();
                    Long cabIdInt = Long.valueOf(cabId);
                    if (availableReq.containsKey(Long.valueOf(cabId))) {
                        copyCABList.add(cabId);
                    }
                }
                if ((copyCABList != null) && (!copyCABList.isEmpty())) {
                    finalCABList = (ArrayList) CMQueryUtil.getInstance().getValidCABMember(copyCABList);
                }
            }
            // The CAB update runs even with an empty list, so the new change gets its CAB state
            // written in every case.
            cmQUtil.updateChangeCAB(changeId, finalCABList, userID, "COPY");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying approval stage" + e);
            e.printStackTrace();
            throw e;
        }
    }

    private void copychangeRoles(SubmissionForm submissionFormObject, Long changeId, Long userId) throws Exception {
        try {
            HashMap roleVsuser = new HashMap();
            // Role details are JSON: role id to a JSON string of {roleName: [{userId: name}, …]}.
            // For example, {"12": "{\"Reviewer\":[{\"101\":\"A\"}]}"}.
            JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
            Iterator<String> roleKey = rolesVsUsers.keys();
            Long siteId = submissionFormObject.getSiteId();
            Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
            Hashtable techniciansAlone = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
            HashMap roleidVsUsers = new HashMap();

            while (roleKey.hasNext()) {
                String roleId = roleKey.next();
                Long id = Long.parseLong(roleId);
                Hashtable availableTech = new Hashtable();
                // Roles open to all users accept any existing user; the other roles accept only
                // technicians of the change's site.
                Boolean isAlluserRole = CMQueryUtil.getInstance().isRoleAllUsers(id);
                if (isAlluserRole) {
                    availableTech = allUSers;
                } else {
                    availableTech = techniciansAlone;
                }
                String rolevalues = rolesVsUsers.getString(roleId);
                JSONObject roleJobject = new JSONObject(rolevalues);
                Iterator roleNameKey = roleJobject.keys();
                // Only the first key of each role object, the role name, is read.
                String roleName = (String) roleNameKey.next();
                JSONArray userArray = roleJobject.getJSONArray(roleName);
                int len = userArray.length();
                ArrayList userList = new ArrayList();
                for (int i = 0; i < len; i++) {
                    JSONObject userPair = userArray.getJSONObject(i);
                    Iterator userNameKey = userPair.keys();
                    // Each user entry is a single-key object whose key is the user id.
                    String user_Id = (String) userNameKey.next();
                    Set techSet = availableTech.keySet();
                    Long user = Long.valueOf(user_Id);
                    // Users no longer available for the role are logged and dropped.
                    if (techSet.contains(user)) {
                        userList.add(user_Id);
                    } else {
                        logger.log(Level.INFO, " Technician " + userPair.get(user_Id) + "is deleted");
                    }
                }
                // Each role maps to an array of the kept user id strings, possibly empty.
                String user[] = new String[userList.size()];
                userList.toArray(user);
                roleidVsUsers.put(id, user);
            }
            CMSubmission.getInstance().saveChangeRoles(roleidVsUsers, changeId, userId, "copyChange");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the planning stage analysis values and the downtime details to the new change
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    void copyPlanningStageDetails(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        try {
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map<String, String> impactMap = planningFormObject.getImpactDesc();
            Map<String, String> rollOutPlan = planningFormObject.getRolloutPlan();
            Map<String, String> backOutPlan = planningFormObject.getBackoutPlan();
            Map<String, String> checkList = planningFormObject.getChecklist();
            Map<String, String> resultMap = new HashMap<String, String>();
            Map errorMap = new HashMap();
            logger.log(Level.FINE, "In copy change-Planning stage ,existing change" + oldChangeId + " new change" + changeId + " with values impact" + impactMap.values() + " rollout" + rollOutPlan.values() + " backout " + backOutPlan + " checklist "
                    + checkList);
            // The four analysis texts are copied under module names upper-cased to IMPACTDESC,
            // CHECKLIST, ROLLOUTPLAN and BACKOUTPLAN.
            String[] module = { "ImpactDesc", "Checklist", "RolloutPlan", "BackoutPlan" };
            for (int i = 0; i < module.length; i++) {
                String result = null;
                if (module[i].equals("ImpactDesc")) {
                    result = impactMap.get("IMPACTDESC");
                }

                else if (module[i].equals("Checklist")) {
                    result = checkList.get("CHECKLIST");
                }

                else if (module[i].equals("RolloutPlan")) {
                    result = rollOutPlan.get("ROLLOUTPLAN");
                }

                else if (module[i].equals("BackoutPlan")) {
                    result = backOutPlan.get("BACKOUTPLAN");
                }
                
                // String.valueOf turns a null text into "null".
                String desc = String.valueOf(result);
                // Inline images are copied into the new change's folder and their paths rewritten.
                String modified_desc = getModifiedDesc(desc, module[i].toUpperCase(), changeId, oldChangeId);
                // getModifiedDesc removes tags for images it could not copy. A shorter result is
                // taken as an inline image failure for that module.
                if (modified_desc.length() < desc.length()) {
                    errorMap.put(module[i].toUpperCase(), "Inline image Failure");
                } else {
                    errorMap.put(module[i].toUpperCase(), "Success");
                }
                resultMap.put(module[i].toUpperCase(), modified_desc);

            }
            cmQUtil.copyChangeAnalysisValue(changeId, resultMap, errorMap);
            // Downtime is copied after the analysis values.
            copyDownTimeDetails(changeFormObject, changeId, oldChangeId);
        }

        catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying planning stage" + e);
            throw e;
        }
    }
    
    public HashMap getSubmissionStageValues(SubmissionForm submissionFormObject, Long changeId, ArrayList udfDetails,Hashtable availableReq) throws Exception {
        try {
             Long changeTypeId = null;
               Map changeTypeMap = null;
               Long rfcId = null;
               Map reasonForChangeMap = null;
               Long riskID = null;
               Map riskMap = null;
               Long priorityID = null;
               Map priorityMap = null;
               Long impactID = null;
               Map impactMap = null;
               Long urgencyID = null;
               Map urgencyMap = null;
               Long groupId = null;
               Long wfId = null;
               Map workFlowMap = null;
               logger.log(Level.FINE, "In submissionstagevalues for changeId" + changeId);
               // Builds the form values for CMSubmission.addChange. Each lookup id is copied as
               // text only while it is still active or valid, and stale values are logged and left
               // out.
               HashMap values = new HashMap();
               values.put("TITLE", submissionFormObject.getTitle());
               if (submissionFormObject.getFullDescription() != null) {
                   values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());
               }
               changeTypeId = submissionFormObject.getChangeTypeId();
               changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
               // A change type no longer in the active definitions is dropped.
               if (changeTypeId != null && !changeTypeMap.isEmpty() && changeTypeMap.keySet().contains(changeTypeId)) {
                   values.put("CHANGETYPEID", String.valueOf(changeTypeId));
               } else if (changeTypeId != null) {
                   logger.log(Level.INFO, "Change type value is set for not further usage,hence it is not copied ");
               }
               rfcId = submissionFormObject.getRfcId();
               reasonForChangeMap = cmQUtil.getActiveReasonForChangeDetails(null);
               if (rfcId != null && !reasonForChangeMap.isEmpty() && reasonForChangeMap.keySet().contains(rfcId)) {
                   values.put("REASONFORCHANGEID", String.valueOf(rfcId));
               } else if (rfcId != null) {
                   logger.log(Level.INFO, " Reason for change value is set for not further usage,hence it is not copied ");
               }
               riskID = submissionFormObject.getRiskId();
               riskMap = cmQUtil.getActiveRiskDetails(null);
               if (riskID != null && !riskMap.isEmpty() && riskMap.keySet().contains(riskID)) {
                   values.put("RISKID", String.valueOf(riskID));
               } else if (riskID != null) {
                   logger.log(Level.INFO, " Risk value which is set for not further usage,hence it is not copied ");
               }
               priorityID = submissionFormObject.getPriorityId();
               priorityMap = WorkOrderUtil.getInstance().priorityDefinition(null);
               if (priorityID != null && !priorityMap.isEmpty() && priorityMap.keySet().contains(priorityID)) {
                   values.put("PRIORITYID", String.valueOf(priorityID));
               } else if (priorityID != null) {
                   logger.log(Level.INFO, "Priority value : "+ SDUtil.getPriorityName(priorityID, null) +" which is set for not further usage,hence it is not copied ");
               }
               impactID = submissionFormObject.getImpactId();
               impactMap = SDUtil.impactDefinition(null);
               if (impactID != null && !impactMap.isEmpty() && impactMap.keySet().contains(impactID)) {
                   values.put("IMPACTID", String.valueOf(impactID));
               } else if (impactID != null) {
                   logger.log(Level.INFO, "Impact value : "+SDUtil.getImpactName(impactID, null)+" which is set for not further usage,hence it is not copied ");
               }
               urgencyID = submissionFormObject.getUrgencyId();
               urgencyMap = SDUtil.urgencyDefinition(null);
               if (urgencyID != null && !urgencyMap.isEmpty() && urgencyMap.keySet().contains(urgencyID)) {
                   values.put("URGENCYID", String.valueOf(urgencyID));
               } else if (urgencyID != null) {
                   logger.log(Level.INFO, "Urgency value : "+SDUtil.getUrgencyName(urgencyID, null)+" which is set for not further usage,hence it is not copied ");
               }
               // Category, subcategory, item, assets and services are handled by the helpers
               // below.
               copyCSIValues(submissionFormObject, values);
               copyAssetServices(submissionFormObject, values);
               Long siteId = submissionFormObject.getSiteId();
               AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
               // The site is copied only if it is still valid.
               if (siteId != null) {
                   Boolean isvalid = sdpBridge.isValidSite(siteId);
                   if (isvalid) {
                       values.put("SITEID", String.valueOf(siteId));
                   } else {
                       logger.log(Level.INFO, " Site value "+SDUtil.getSiteName(siteId, null)+" which is set for not further usage,hence  not copied ");
                   }
               }
               groupId = submissionFormObject.getGroupId();
               // The group is considered only when the site was copied or there was no site, and
               // only if it is still related to that site.
               if (groupId != null && ((siteId != null && values.containsKey("SITEID")) || siteId == null)) {
                   Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
                   if (isSGrelated) {
                       values.put("GROUPID", String.valueOf(groupId));
                   } else {
                       logger.log(Level.INFO, " Group value "+ QueueUtil.getInstance().getQueueName(groupId, null)+"which is set for not further usage,hence  not copied ");
                   }
               }
               // Role holders are checked after GROUPID is decided, because the technician check
               // depends on whether GROUPID was copied.
               copyBasicRoles(submissionFormObject, values,availableReq);
               copyAdditionalFields(submissionFormObject, values, udfDetails);
               // The copy always starts at Submission with status Requested, whatever step the
               // source change reached.
               values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
               values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
               // The default status comment is read in the current user's locale; if that fails,
               // COPY_STATUSCOMMENTSERROR is used.
               try{
            	   Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
               	SDResourceBundle bnd = new SDResourceBundle(locale);
               	values.put("STATUSCOMMENTS", bnd.getString("sdp.change.copy.statuscomments"));
               }catch(Exception e){
            	   logger.log(Level.INFO, "Exception while fetching resourcebundle "+e);
            	   values.put("STATUSCOMMENTS", "Error while fetching default statuscomments.kindly update it");
               }
               
               // The template id is copied even when null, as the text "null".
               values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
               wfId = submissionFormObject.getWorkflowId();
               workFlowMap = cmQUtil.getActiveWorkflows(null);
               // The workflow is copied only if it is still active.
               if (wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId)) {
                   values.put("WFID", String.valueOf(wfId));
               }
               // OLDCHANGEID is stored as a Long, unlike the text values above.
               values.put("OLDCHANGEID", changeId);
            return values;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change management"+e);
            e.printStackTrace();
            throw e;
        }
    }

     /**
      * Copies role holders into values only while they are still valid. When values holds GROUPID,
      * the technician must be related to the group; otherwise the technician must belong to the
      * site, or, with no site and a group that was not copied, be a key of availableReq. With
      * neither a site nor a group, only a technician whose sites include 0 is copied.
      * The change manager must still hold the change manager role. Any other role is copied only
      * when its id is a key of availableReq. Values are stored as strings.
      */
     private void copyBasicRoles(SubmissionForm submissionFormObject, HashMap values, Hashtable availableReq) throws Exception {
        Long groupId = submissionFormObject.getGroupId();
        Long siteId = submissionFormObject.getSiteId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Map<String, Long> roles = null;
        if (submissionFormObject.getBasicRolesDetail() != null) {
            roles = submissionFormObject.getBasicRolesDetail();
            Iterator roleIterator = roles.keySet().iterator();
            while (roleIterator.hasNext()) {
                String key = (String) roleIterator.next();
                Long id = roles.get(key);
                // The user's sites are read for every role key; only the technician check uses
                // them.
                Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
                if (key.equals("TECHNICIANID") && id != null) {
                    if (values.containsKey("GROUPID")) {
                        if (groupId != null && sdpBridge.isGTRelated(groupId, id)) {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                    } else if (siteId != null && (techSites != null && techSites.containsKey(siteId))) {
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else if (siteId==null&&groupId!=null&&availableReq.containsKey(id)){
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else if (siteId==null&&groupId==null){
                        if (techSites.containsKey(0L)){
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                        logger.log(Level.INFO," Technician value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
                    }
                } else if (key.equals("CHANGEMANAGERID") && id != null) {
                    LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
                    if (cmHash != null && cmHash.containsKey(id)) {
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else
                     {
                       logger.log(Level.INFO," Change Manager value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
                     }
                     }
                   else {
                        if (id != null && availableReq.keySet().contains(id)) {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                        else
                        {
                           logger.log(Level.INFO," Requester value "+serviceDeskUtil.getUserName(id)+"which is set for not further usage,hence  not copied ");
                        }
                    }
            }
        }
        // reqName is filled only when the requester was copied; otherwise it is set to "".
        if (values.containsKey("INITIATORID") && submissionFormObject.getReqName() != null) {
            values.put("reqName", String.valueOf(submissionFormObject.getReqName()));
        } else {
            values.put("reqName", "");
        }
    }
    private void copyAssetServices(SubmissionForm submissionFormObject, HashMap values) throws Exception{
        // Asset ids are copied without a check, as a string array.
        if (submissionFormObject.getAssetId() != null) {
            String[] elements = new String[submissionFormObject.getAssetId().size()];
            Collection<Long> assetsList = submissionFormObject.getAssetId();
            Object[] asset = assetsList.toArray();
            for (int index = 0; index < submissionFormObject.getAssetId().size(); index++){
                elements[index] = String.valueOf(asset[index]);
            }
            values.put("ASSETID", elements);
        }
        // Only services still in the service definitions are copied.
        if(submissionFormObject.getServiceId() != null){
            ArrayList<String> elementList = new ArrayList<String>();
            Collection<Long> servicesList = submissionFormObject.getServiceId();
            Object[] services = servicesList.toArray();
            Map serviceMap = SDUtil.serviceDefinition();
            for (int index = 0; index < submissionFormObject.getServiceId().size(); index++){
                Long serviceId = (Long)services[index];
                if(serviceMap.keySet().contains(serviceId)){
                elementList.add(String.valueOf(services[index]));
                }
                else{
                    logger.log(Level.INFO," ServicesAffected has a value which is set for not further usage,hence  not copied "); 
                }
            }
            String[] elements = new String[elementList.size()];
            elementList.toArray(elements);
            values.put("SERVICEID", elements);
        
        }
    }
    /**
     * @method copyAdditionalFields
     * @param submissionFormObject
     * @param values
     * @throws Exception
     * to copy additional fields in change
     */
    private void copyAdditionalFields(SubmissionForm submissionFormObject, HashMap values, List udf_Fields)throws Exception{
        // Copies additional fields as text. UDF_DATE fields and null values are skipped. UDF_CHAR
        // fields are copied only when a matching field definition exists, and a pick list value
        // must still be allowed. Every other field is copied as is.
        Object fieldValue;
        Map additionalFields = submissionFormObject.getAdditional_fields();
        Set additionalset = additionalFields.keySet();
        for (Iterator keyIterator = additionalset.iterator(); keyIterator.hasNext();) {
            String fieldName = String.valueOf(keyIterator.next());
            fieldValue = additionalFields.get(fieldName);
            if (!fieldName.startsWith("UDF_DATE") && (fieldValue != null)) {
                if (fieldName.startsWith("UDF_CHAR")) {
                    for (Iterator iterator1 = udf_Fields.iterator(); iterator1.hasNext();) {
                        FieldDetail fd = (FieldDetail) iterator1.next();
                        // For a pick list, a value no longer among the allowed values is logged
                        // and not copied.
                        if(fd.getName().equals(fieldName) && fd.getType().equals("Pick List")){
                            List allowedValues = (List) fd.getAllowedValues();
                            if(allowedValues.contains(fieldValue)){
                               values.put(fieldName, String.valueOf(fieldValue)); 
                               break;
                            }
                            else
                            {
                               logger.log(Level.INFO," Additional Field Value "+fieldValue+" is set for not further usage,hence not copied "); 
                            }
                        }
                        else if (fd.getName().equals(fieldName)){
                            // A UDF_CHAR field that is not a pick list is copied once its
                            // definition is found.
                            values.put(fieldName, String.valueOf(fieldValue));
                            break;
                        }
                    }

                }
                else{
                        // Fields that are neither UDF_DATE nor UDF_CHAR skip the definition check.
                        values.put(fieldName, String.valueOf(fieldValue));
                }
            }
        }

    }
    
    /**
     * @method copyCSIValues 
     * @param submissionFormObject
     * @param values
     * @throws Exception
     * to copy category, subcategory, and item details in change
     */
    private void copyCSIValues(SubmissionForm submissionFormObject, HashMap values)throws Exception{

        Long categoryID = submissionFormObject.getCategoryID();
        Long subCategoryID = submissionFormObject.getSubCategoryId();
        Long itemID = submissionFormObject.getItemId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        // The category is copied only while still valid.
        Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
        if (categoryID != null && isvalidCat) {
            values.put("CATEGORYID", String.valueOf(categoryID));
            // The subcategory needs a valid category and must still belong to it. The item needs
            // the copied subcategory and must still belong to that.
            if (subCategoryID != null) {
                Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
                if (isCS) {
                    values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
                    if (itemID != null) {
                        Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
                            if (isSI) {
                                values.put("ITEMID", String.valueOf(itemID));
                            }
                            else
                            {
                               logger.log(Level.INFO,"Item :"+SDUtil.getItemName(itemID, null)+ " which are set for not further usage,hence  not copied ");
                            }
                    }
                } else if (subCategoryID != null) {
                    logger.log(Level.INFO,"Sub category value : "+ SDUtil.getSubCategoryName(subCategoryID, null)+" which are set for not further usage,hence  not copied ");
                }
            }
        } else if (categoryID != null) {
            logger.log(Level.INFO,"Category value : "+ SDUtil.getCategoryName(categoryID, null)+" which is  set for not further usage,hence  not copied ");
        }

    }


    public String getModifiedDesc(String description, String moduleName, Long changeID, Long oldChangeId) throws Exception {
        try {
            boolean error = false;
            String modDesc = null;
            // Copies each inline image referenced by the text into the new change's folder and
            // rewrites its src. An image that fails is removed from the text. A null description
            // returns null.
            if (description != null) {
                // Splitting on "<img" leaves the text before the first image in part 0, so the
                // loop starts at 1.
                String[] descriptionParts = description.split("<img");
                String inline_image = null;
                modDesc = description;
                for (int i = 1; i < descriptionParts.length; i++) {
                    // "src= " and src=" both have 5 characters, so the start points just past the
                    // opening quote.
                    int srcPosition = descriptionParts[i].indexOf("src=\"") + "src= ".length();
                    // The src ends at "\" />", or at "\">" when the tag has no closing slash.
                    int endPosition = descriptionParts[i].indexOf("\" />");
                    if (endPosition == -1) {
                        endPosition = descriptionParts[i].indexOf("\">");
                    }
                    String srcPath = descriptionParts[i].substring(srcPosition, endPosition);
                    String destPath = new String();
                    String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
                    if (!moduleName.equals("Change")) {
                        int moduleIndex = srcPath.indexOf(moduleName);
                        // For a module such as IMPACTDESC, the file name is whatever follows the
                        // module name and one separator. For example,
                        // "inlineimages/Change/42/IMPACTDESC/a.png" gives "a.png", and the
                        // destination is <home>/inlineimages/Change/<new id>/IMPACTDESC.
                        inline_image = srcPath.substring(moduleIndex + 1 + moduleName.length());
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID + File.separator + moduleName.toUpperCase();
                    } else {
                        // For module "Change", the file name is whatever follows the old change id
                        // and one separator, and the destination is the new change's folder
                        // itself.
                        int length = srcPath.indexOf(String.valueOf(oldChangeId));
                        inline_image = srcPath.substring(length + (String.valueOf(oldChangeId)).length() + 1);
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID;
                    }
                    try {
                        FileGenerator fileGen = new FileGenerator();
                        // Both the source and the destination must resolve inside their base
                        // folders, or the copy for that image fails.
                        if (!isWithinDirectory(attachmentPathHome, attachmentPathHome + File.separator + srcPath)
                                || !isWithinDirectory(destPath, destPath + File.separator + inline_image)) {
                            throw new IOException("Inline image path is outside the attachment directory: " + srcPath);
                        }
                   // The folder is created first, then the image is copied and a create event is
                   // logged for replication.
                   fileGen.createDirectoryOrFile(destPath, "");
                                           destPath = destPath+File.separator+inline_image;
                                           fileGen.copyFile(attachmentPathHome + File.separator + srcPath, destPath);
                                           ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(destPath));
                                           
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = true;
                    }
                    // On failure, the exact tag <img src="…" /> is removed from the text, and the
                    // error flag resets for the next image.
                    if (error) {
                        int nextImg = descriptionParts[i].indexOf("<br />");
                        String sub = "<img src=\"" + srcPath + "\" />";
                        modDesc = modDesc.replace(sub, "");
                        logger.log(Level.FINE, "the modified desc" + modDesc);
                        error = false;
                    } else {
                        // On success, the src is replaced with the destination relative to the
                        // server home. For example, "/inlineimages/Change/77/IMPACTDESC/a.png".
                        destPath = destPath.replace(attachmentPathHome, "");
                        modDesc = modDesc.replace(srcPath, destPath);
                    }
                }
            }
            return modDesc;
        } catch (Exception e) {
            throw e;
        }
    }
    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // A separator is appended before the prefix test, so "/a/bc" is not taken as inside
        // "/a/b".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
    // changes to copy attachments
    private void copyChangeAttachments(ChangeForm changeFormObject,Long changeId,String stage) throws Exception {
        // For SUBMISSION, only the submission attachments are copied. Any other stage copies the
        // four planning attachment lists. Each list is copied on disk and then recorded with
        // per-file results.
        try {
            ArrayList changeAttachments = new ArrayList();
            
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
                 PlanningForm planningFormObject = changeFormObject.getPlanningForm();   
            if(!stage.equals("SUBMISSION")){
                changeAttachments.add(planningFormObject.getImpactdescAttachmentDetails());
                changeAttachments.add(planningFormObject.getRolloutAttachmentDetails());
                changeAttachments.add(planningFormObject.getBackoutAttachmentDetails());
                changeAttachments.add(planningFormObject.getChecklistAttachmentDetails());
            }
            else{
                changeAttachments.add(submissionFormObject.getSubmissionAttachmentDetails());
            }
            ListIterator iterator = changeAttachments.listIterator();
            while (iterator.hasNext()) {
                String moduleName = null;
                String error_message = new String();
                ArrayList arrList = new ArrayList();
                ArrayList changeAttachment = (ArrayList) iterator.next();
                // Empty lists are skipped. Each attachment becomes a six-element list: name, size,
                // path, key, description and module.
                if (changeAttachment.size() > 0) {
                    ListIterator attachIterator = changeAttachment.listIterator();
                    while (attachIterator.hasNext()) {
                        HashMap attachMap = (HashMap) attachIterator.next();
                        ArrayList attachList = new ArrayList();
                        moduleName = (String) attachMap.get("attach_module");
                        attachList.add((String) attachMap.get("attach_name"));
                        attachList.add(String.valueOf(attachMap.get("attach_size")));
                        attachList.add(String.valueOf(attachMap.get("attach_path")));
                        attachList.add(String.valueOf(attachMap.get("attach_key")));
                        attachList.add(String.valueOf(attachMap.get("attach_description")));
                        attachList.add(String.valueOf(attachMap.get("attach_module")));
                        arrList.add(attachList);
                        logger.log(Level.INFO, "Attachment list" + arrList);
                    }
                    try {
                            // A copy failure is kept as text; the database records are still
                            // written, with the failures marked.
                            AttachmentUtil.getInstance().copyAttachments(arrList, System.currentTimeMillis(), moduleName, changeId);
                            logger.log(Level.FINE, "Attachment list" + arrList);
                    } catch (Exception e) {
                        error_message = e.getMessage();
                        logger.log(Level.FINE, "In copying attachments for stage " + stage + " is " + e.getMessage());

                    }
                    String[] error_content = null;
                    String[] error_fileNames = null;
                    String[] error_Exceptions = null;
                    // A message with "=" is split into per-file parts. For example, "{a.txt=x"
                    // gives file name "a.txt" and error "=x"; a leading "{" is stripped.
                    if (error_message.length() > 0 && (error_message.contains("="))) {
                        int n = error_message.split(",").length;
                        error_content = new String[n];
                        error_content = error_message.split(",");
                        error_fileNames = new String[n];
                        error_Exceptions = new String[n];
                        for (int j = 0; j < n; j++) {
                            error_fileNames[j] = error_content[j].substring(0, error_content[j].indexOf("="));
                            error_Exceptions[j] = error_content[j].substring(error_content[j].indexOf("="));
                            if (error_fileNames[j].charAt(0) == '{') {
                                error_fileNames[j] = error_fileNames[j].substring(1);
                                logger.log(Level.FINE, "File causing exception" + error_fileNames[j]);
                            }
                        }
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    } else if (error_message.length() > 0) {
                        // Without "=", the whole message is applied to "All Files".
                        error_fileNames = new String[1];
                        error_Exceptions = new String[1];
                        error_fileNames[0] = "All Files";
                        error_Exceptions[0] = error_message;
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    } else {
                        // With no error, arrays holding null are passed, and no file name matches
                        // them.
                        error_fileNames = new String[1];
                        error_Exceptions = new String[1];
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    }
                }
            }

        } catch (Exception e) {
            throw e;
        }
    }
    void copyAttachmentDBwithHistory(ArrayList arrList, Long changeId, String[] error_files, String[] error_Exceptions) throws Exception {
         
        try{
            String names = null;
            String sizes = null;
            String desc = null;
            String moduleName = null;
            String fileName;
            boolean isErrFile = false;
        // The files that copied are joined into one record: names and sizes comma-separated,
        // descriptions separated by "$##". Failed files are skipped.
        Iterator fileIterator = arrList.listIterator();
        Map<String,String> historyDetails = new HashMap();
        while (fileIterator.hasNext()) {
            
            List fileDetails = (List) fileIterator.next();
            fileName = (String)fileDetails.get(0);
            isErrFile = false;
            int i=0;
            if(!(error_files.length==1&&error_files[0]=="All files")){
            for ( i = 0; i < error_files.length; i++) {
                if (fileName.equals(error_files[i])) {
                    isErrFile = true;
                    break;
                }
            }
        }
            // i still indexes the matching error name after the break, so the right error text is
            // used.
            if (isErrFile) {
                historyDetails.put(fileName,"Failure"+":"+error_Exceptions[i]);
                continue;
            }
            else if(!isErrFile)
            {
                if (names == null) {
                    names = (String) fileDetails.get(0);
                    sizes = (String) fileDetails.get(1);
                    desc = (String) fileDetails.get(4);
                } else {
                    names = names + "," + (String) fileDetails.get(0);
                    sizes = sizes + "," + (String) fileDetails.get(1);
                    // Descriptions use "$##" because they can contain commas.
                    desc = desc + "$##" + (String) fileDetails.get(4);
                }
                historyDetails.put(fileName,"Success");
                moduleName = (String) fileDetails.get(5);
            }
        }
        
            // All successful files are added in one call under the module of the last successful
            // file, by the current user.
            AttachmentUtil.getInstance().addAttachments(names, sizes, moduleName, HdServiceDeskUtil.getInstance().getUserId(), changeId, System.currentTimeMillis(), desc);
        
        
        }catch(Exception e)
        {
            throw e;
        }
    }
    // changes to copy implementation stage
    void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject, Long newChangeID) throws Exception {
        // Tasks are re-created for the new change as Open, with schedule, actual times, progress,
        // cost and comments cleared, and created by the current user now.
        try {
            ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
            List taskList = (List) implementationFormObject.getTaskForms();
            
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "In copy change-implementation stage for (change to be copied)changeID" + oldChangeID + " copied change" + newChangeID + " with task list" + taskList);
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    logger.log(Level.FINE, "In copying implementation stage : task details" + taskList.get(i));
                    TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
                    String desc = changeToTaskForm.getDescription();
                    if (desc != null && desc.length() > 0) {
                        // "<br>" in descriptions becomes a newline before the task is saved again.
                        desc = desc.replace("<br>", "\n");
                    }
                    changeToTaskForm.setDescription(desc);
                    changeToTaskForm.setAssocentity(newChangeID);
                    changeToTaskForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
                    changeToTaskForm.setSchedStartTime(null);
                    changeToTaskForm.setActualEndTime(null);
                    changeToTaskForm.setSchedEndTime(null);
                    changeToTaskForm.setActualStartTime(null);
                    changeToTaskForm.setPerOfCompletion(null);
                    changeToTaskForm.setAdditionalCost(null);
                    changeToTaskForm.setComments(null);
                    changeToTaskForm.setCreatedBy(userID);
                    changeToTaskForm.setCreatedDate(System.currentTimeMillis());
                    TaskUtils.getInstance().addTaskPrePostHandlings(changeToTaskForm);
                }
                // The task history is updated once after all tasks are added.
                CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying implementation stage" + e);
            e.printStackTrace();
            throw e;
        }
    }

    private Boolean logSkippedMandatoryFields(HashMap values, Long tempId, Long changeId, ArrayList udf_fields) throws Exception {

        ChangeTemplateUtil tpltObj = ChangeTemplateUtil.getInstance();
        // Template-mandatory field names are mapped to database field names. Names not found in
        // that mapping are matched against UDF display names, lower-cased.
        Set manValues = tpltObj.gettemplateMandatoryFields(tempId);
        Set manFields  = new HashSet();
        HashMap displayDBMap = tpltObj.getdisplayDBNameMapping();
        if (displayDBMap != null && !displayDBMap.isEmpty()) {
            Set displaySet = displayDBMap.keySet();
            String fieldName;
            Iterator displayIter = displaySet.iterator();
            while (displayIter.hasNext()) {
                fieldName = (String) displayIter.next();
                // Mapped names are removed from manValues so that only UDF names go to the second
                // pass.
                if (manValues.contains(fieldName)) {
                    manFields.add(displayDBMap.get(fieldName));
                    manValues.remove(fieldName);
                }
            }
        }

        if(manValues!=null && !manValues.isEmpty())
        {
            String fieldName =null;
            Iterator manValueIterator = manValues.iterator();
            while(manValueIterator.hasNext()){
                String manValue = (String)manValueIterator.next();

                for (Iterator iterator1 = udf_fields.iterator(); iterator1.hasNext();){
                    FieldDetail fd = (FieldDetail) iterator1.next();
                    if(fd.getIsUDF())
                    {
                        fieldName = fd.getDisplayName();
                        // A UDF is matched by its lower-cased display name and recorded under its
                        // form name.
                        if(fieldName.toLowerCase().equals(manValue))
                    {
                        manFields.add(fd.getFormName());
                        break;
                    }
                    }

                }
            }
        }
        
        // If some required keys are absent from values, they are written to the new change's
        // history and true is returned.
        if (!values.keySet().containsAll(manFields)) {
            Set tempSet = new HashSet(manFields);
            tempSet.removeAll((Collection<?>)values.keySet());
            logger.log( Level.INFO, "Following mandatory fields are not set in the copy change process"+tempSet);
            CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet,changeId);
            return true;
        }
        else
        {
            return false;
        }

    }
    public DataObject getChangeDOWithSiteRule(String changeId) {
        // Returns null instead of throwing when the site-rule query fails.
        DataObject dataObject = null;
        try{
            dataObject = cmQUtil.getChangeDOWithSiteRule(changeId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Applies SLA for the changes, based on the criteria and sets the scheduled end time. Completed or canceled
     * changes are returned unmodified.
     * @param changeDO change details
     * @param hasSLAFieldsChanged true, if fields used to match the SLA have changed, else false
     * @param hasSSTChanged true, if the scheduled start time has changed, else false
     * @param hasSETChanged true, if the scheduled end time has changed, else false
     * @param hasSiteChanged true, if the request site has changed, else false
     * @param currentSLA current SLA of the changes
     * @return changedata object with modified values
     * @throws Exception 
     */
    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception {

        // A closed change, completed or canceled, is returned unchanged without a database update.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "applySLAForChange() start : {0}", methodStartTime);

        Row changeRow = changeDO.getRow("ChangeDetails");

        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
        boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
        logger.log(Level.FINE, "Status id : " + changeRow.get("WFSTATUSID") + " closeCompletedId : " + closeCompleted + " closeCancelled : " + closeCancelled);

        // apply SLA only if status is neither completed nor canceled 
        if (completed || cancelled) {
            return changeDO;
        }

        boolean hasSLAChanged = false;
        // create histroy row, we might be updating sla & scheduled end time (diff tables) in this method
        Row historyRow = pcUtil.createHistoryRow((Long) changeRow.get("CHANGEID"), 1L, "UPDATE", "Change");
        // The same history id is passed to setScheduledEndTimeBySLA and checkForOverdue, so every
        // diff goes under one history entry.
        Object hisId = historyRow.get("HISTORYID");
        changeDO.addRow(historyRow);

        // check if the SLA is changed
        if (hasSLAFieldsChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : {0}. Match and set new SLA", hasSLAFieldsChanged);
            // The SLA is matched again only when fields used in matching changed.
            Long newSLA = getMatchingSLA(changeDO);
            // A change includes null transitions. For example, current 4 and new null records "4"
            // to "".
            if (((currentSLA != null && newSLA != null && !currentSLA.equals(newSLA)) || (currentSLA != null && newSLA == null) || (newSLA != null && currentSLA == null))) {
                hasSLAChanged = true;

                //set the new SLA id and update ChangeDetails object
                String currentSLAStr = null;
                String newSLAStr = null;
                if (currentSLA == null) {
                    currentSLAStr = "";
                } else {
                    currentSLAStr = currentSLA.toString();
                }

                if (newSLA == null) {
                    newSLAStr = "";
                } else {
                    newSLAStr = newSLA.toString();
                }

                changeRow.set("SLAID", newSLA);
                changeDO.updateRow(changeRow);
                changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "SLAID", currentSLAStr, newSLAStr, "Change"));
            }
        }

        if (hasSLAChanged || hasSSTChanged || hasSiteChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : {0}, hasSSTChanged : {1}, hasSiteChanged {2}. Calculate and set new SET.", new Object[]{hasSLAChanged, hasSSTChanged, hasSiteChanged});
            // The end time is recalculated when the SLA, start time or site changed; a change to
            // the end time alone keeps the user's end time.
            setScheduledEndTimeBySLA(changeRow, changeDO, currentSLA, hisId);
        }

        /**
         * If any of the above values has been changed, then the escalation time needs to be re calculated, irrespective of
         * whether an escalation exists or not already (since new escalations might be added/ new escalation with the same id
         * can be updated)
         */
        if (hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : {0}, hasSSTChanged : {1}, hasSETChanged : {2}, hasSiteChanged {3}. Calculate new escalations.", new Object[]{hasSLAChanged, hasSSTChanged, hasSETChanged, hasSiteChanged});
            // Escalations are calculated for this one row.
            ArrayList<Row> rows = new ArrayList<Row>();
            rows.add(changeRow);

            ArrayList<Long> changeIds = new ArrayList<Long>();
            if (changeRow.get("CHANGEID") instanceof Long) {
                changeIds.add((Long) changeRow.get("CHANGEID"));
            }

            HashMap changeToEsc = calculateEscalationsBySLA(rows);
            // Pending escalations of this change are cleared before the new ones are added.
            slaUtil.clearEscalationsInPipeleine(changeIds, "Change");
            slaUtil.populateEscalations(changeToEsc, "Change");

            //If the current time is greater than the new schedueled end time then the isOverDue flag need to be set as true in ChangeDetails. 
            checkForOverdue(changeDO, hisId, System.currentTimeMillis());
        }

        // if nothing was modified in history, remove that row (if the history diff row does not exists)
        if (changeDO.getRow("ChangeHistoryDiff", new Criteria(new Column("ChangeHistoryDiff", "HISTORYID"), hisId, 0)) == null) {
            // Runs when no diff row refers to the history row.
            changeDO.deleteRow(historyRow);
        }

        logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : {0}", changeDO);
        // Saves through ResourcesUtil and returns the DataObject that update gives back.
        changeDO = ResourcesUtil.getInstance().update(changeDO);
        logger.log(Level.FINE, "applySLAForChange() end : {0}\nDuration for applySLAForChange() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return changeDO;
    }

    /**
     * sets the scheduled end time based on the sla
     * @param changeRow The current detail to be updated in ChangeDetails table
     * @param dObj The dataobject to update
     * @param previousSLA The previous The SLA of the change
     * @param hisId The history id to be updated in history table
     * @throws java.lang.Exception
     */
    private void setScheduledEndTimeBySLA(Row changeRow, DataObject dObj, Long previousSLA, Object hisId) throws Exception {
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : changeRow : {0} dObj : {1}previousSLA : {2} hisId : {3}", new Object[]{changeRow, dObj, previousSLA, hisId});
        String scheduledEndTimeStr = "";
        // A null row or DataObject leaves everything as is.
        if (changeRow == null || dObj == null) {
            return;
        }

        Long slaId = (Long) changeRow.get("SLAID");
        Long siteId = (Long) changeRow.get("SITEID");
        Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
        Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
        if (scheduledEndTime != null) {
            scheduledEndTimeStr = scheduledEndTime.toString();
        }

        // Without a start time, the end time cannot be derived and is left as is.
        if (scheduledStartTime == null || scheduledStartTime == 0L) {
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : {0}. returning.", scheduledStartTime);
            return;
        }
        Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : slaId : {0} dueDefined : {1}", new Object[]{slaId, dueDefined});
        // An SLA with a due time sets the end time to the start plus the agreed time.
        if (dueDefined) {
            Long dueTime = calculateScheduledEndTime(scheduledStartTime, slaId, siteId);
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : calculated dueTime : {0}", dueTime);
            changeRow.set("SCHEDULEDENDTIME", dueTime);
            dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, dueTime.toString(), "Change"));
        } else {
            Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : previousSLAId : {0} prevSLADueDefined : {1}", new Object[]{previousSLA, prevSLADueDefined});
            // If the new SLA has no due time but the previous one had, the end time is reset to 0
            // so the SLA-derived value does not linger.
            if (prevSLADueDefined) {
                changeRow.set("SCHEDULEDENDTIME", 0L);
                logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
                dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, "", "Change"));
            }
        }
        // The row is written back to the DataObject even when nothing changed.
        dObj.updateRow(changeRow);
    }

    /**
     * Checks whether the change is overdue or not as per the new scheduled end time and updates the isOverDue field in ChangeDetails table.
     * @param dObj
     * @param hisId
     * @param currentTime
     * @throws Exception
     */
    public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime) throws Exception {
        logger.log(Level.INFO, "checkForOverdue() start :: dObj : {0} currentTime : {1}", new Object[]{dObj, currentTime});
        Iterator<Row> rows = dObj.getRows("ChangeDetails");
        while (rows.hasNext()) {
            Row changeRow = rows.next();
            Long slaId = (Long) changeRow.get("SLAID");
            Long changeId = (Long) changeRow.get("CHANGEID");
            Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
            Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
            Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
            Boolean newOverDue = false;
            // No SLA means overdue is null. Overdue is true only when the end time is set,
            // non-zero and earlier than currentTime. For example, an end time of 1000 with
            // currentTime 2000 gives true.
            if (slaId == null) {
                newOverDue = null;
            } else if (slaId != null && set != null && !set.equals(0L) && set < currentTime) {
                newOverDue = true;
            }
            // Boolean objects are compared by reference.
            if (newOverDue != isOverDue) {
                changeRow.set("ISOVERDUE", newOverDue);
                Object tempHisId = null;
                // A null hisId gives each changed row its own history row, as
                // checkAndMarkOverdueForAllChanges does for many changes.
                if (hisId == null) {
                    Row hisRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
                    dObj.addRow(hisRow);
                    tempHisId = hisRow.get("HISTORYID");
                } else {
                    tempHisId = hisId;
                }
                // Null overdue values are recorded as null in the diff.
                dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId, "ISOVERDUE", isOverDue == null ? null : isOverDue.toString(), newOverDue == null ? null : newOverDue.toString(), "Change"));
                dObj.updateRow(changeRow);
            }
            logger.log(Level.INFO, "checkForOverdue() end :: dObj(updated with new overdue) : {0}", dObj);
        }
    }

    /**
     * Returns a map of change IDs and its corresponded set of escalation IDs and their time.
     * @param changeRows
     * @return HashMap
     * @throws Exception
     */
    public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception {
        // Returns change id to a list of {id, escalationTime}. Rows without start time, end time
        // or SLA get no key.
        HashMap changeToEsc = new HashMap();
        Iterator<Row> changeRowItr = changeRows.iterator();

        while (changeRowItr.hasNext()) {
            Row changeRow = changeRowItr.next();
            Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
            Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
            Long siteId = (Long) changeRow.get("SITEID");
            Long slaId = (Long) changeRow.get("SLAID");
            Long chId = (Long) changeRow.get("CHANGEID");

            logger.log(Level.INFO, "calculateEscalationsBySLA() :  for change ({0}), changeRow : {1} scheduledStartTime : {2}scheduledEndTime : {3}siteId : {4}slaId : {5}", new Object[]{chId, changeRow, scheduledStartTime, scheduledEndTime, siteId, slaId});
            if (scheduledStartTime == null || scheduledEndTime == null || scheduledStartTime == 0 || scheduledEndTime == 0 || slaId == null) {
                logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), continue to next change row.", chId);
                continue;
            }
            ArrayList escalations = new ArrayList();
            HashMap<String, Long> escalationMap = null;
            Long id;
            Long level;
            Long days;
            Long hours;
            Long minutes;
            Long percentage;
            Long escTime = null;
            boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
            // overrideOH is passed for all three flags of the SLA time helpers.
            boolean overrideOH = (Boolean) changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
            Long durationOfChange = null;
            logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), isDueDefined : {1} overrideOH : {2}", new Object[]{chId, isDueDefined, overrideOH});
            Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();
            // Without a due time, escalations are placed at a percentage of the change's duration.
            if (!isDueDefined) {
                durationOfChange = slaUtil.getTimeDuration(scheduledStartTime, scheduledEndTime, siteId, overrideOH, overrideOH, overrideOH);
                logger.log(Level.INFO, "calculateEscalationsBySLA() : for change ({0}), calculated duration of change : {1}", new Object[]{chId, durationOfChange});
            }

            while (escItr.hasNext()) {
                HashMap escalation = (HashMap) escItr.next();
                logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ({0}), for each escalation, escalation : {1}", new Object[]{chId, escalation});
                id = (Long) escalation.get("id");
                level = (Long) escalation.get("level");
                days = (Long) escalation.get("days");
                hours = (Long) escalation.get("hours");
                minutes = (Long) escalation.get("minutes");
                percentage = (Long) escalation.get("percentage");
                escTime = null;

                // if due defined, calculating the escalation time from scheduled end time (sla due time) 
                if (isDueDefined) {
                    // With a due time, each escalation is offset from the end time by its days,
                    // hours and minutes.
                    escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH, overrideOH);
                } else {
                    // Integer math is used. For example, a duration of 8000 with percentage 25
                    // gives an offset of 2000 from the start.
                    escTime = slaUtil.findTime(scheduledStartTime, durationOfChange * percentage / 100, siteId, overrideOH, overrideOH, overrideOH);
                }
                // Adding the escalation id and its time to the ArrayList
                escalationMap = new HashMap<String, Long>();
                escalationMap.put("id", id);
                escalationMap.put("escalationTime", escTime);
                escalations.add(escalationMap);
                logger.log(Level.INFO, "calculateEscalationsBySLA() :for change ({0}), for escalation({1}), calculated escalationMap : {2}", new Object[]{chId, id, escalationMap});
            }
            // Adding the arrayList to the changeToEsc Hashmap
            changeToEsc.put(chId, escalations);
        }
        return changeToEsc;
    }

    /**
     * Returns the id of the first active SLA whose criteria matches the change, or null if none matches.
     */
    public Long getMatchingSLA(DataObject dataObject) throws Exception {

        // Active SLAs for the change's site, or the default site when none is set, are tried in
        // map order; the first matching one wins.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "getMatchingSLA() start : {0}", methodStartTime);
        logger.log(Level.FINE, "getMatchingSLA() : dataObject : {0}", dataObject);
        Row changeRow = dataObject.getRow("ChangeDetails");
        logger.log(Level.FINE, "getMatchingSLA() changeRow at the beginning : {0}", changeRow);

        Long currSLAId = (Long) changeRow.get("SLAID");

        // get siteid on whose basis, the SLA to be calculated
        Long siteId = (Long) changeRow.get("SITEID");
        if (siteId == null) {
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }

        Criteria crit;
        boolean matchFound = false;
        Long newSLAId = null;
        LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId);
        Iterator slaItr = slaVsConditionIdMap.keySet().iterator();
        while (slaItr.hasNext()) {
            Long slaId = (Long) slaItr.next();
            Long conditionQueryId = (Long) slaVsConditionIdMap.get(slaId);
            // Each SLA's criteria is read from its saved condition query.
            crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
            logger.log(Level.FINE, "getMatchingSLA() : for each active sla in order -> slaId : {0}. criteria : {1}", new Object[]{slaId, crit});
            matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);
            if (matchFound) {
                newSLAId = slaId;
                logger.log(Level.FINE, "getMatchingSLA() : matched SLA id : {0}", newSLAId);
                break;
            }
        }
    
        logger.log(Level.FINE, "getMatchingSLA() end : {0}\nDuration for getMatchingSLA() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return newSLAId;
    }

    public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception {

        // The SLA's agreed days, hours and minutes are added to the start time, and overrideOH is
        // passed for all three flags.
        HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
        logger.log(Level.FINE, "calculateScheduledEndTime() : agreedTime for this sla : {0}", agreedTimeMap);

        return slaUtil.findTime(scheduledStartTime, (Long) agreedTimeMap.get("days"), (Long) agreedTimeMap.get("hours"), (Long) agreedTimeMap.get("minutes"), siteId, (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"));
    }

    public void updateApprovalDetails(DataObject changeDO, Row changeRow, boolean isPreApprovalReset) throws Exception {

        //Assigning initial approval status
        Long appStg = cmAdmin.getStageId("Approval");
        // The APPR_STATUSID values are 1, 2 and 3. The approval stage with Approved gives 2, with
        // Rejected gives 3. A pre-approved type gives 2. Submission, planning or approval, or
        // isPreApprovalReset, gives 1. Any other case keeps the current value, with 1 when unset.
        Long appSts = cmAdmin.getApprovedStatusId(appStg);
        Long rejSts = cmAdmin.getStatusId(appStg, "Rejected");

        Long stgId = (Long) changeRow.get("WFSTAGEID");
        Long stsId = (Long) changeRow.get("WFSTATUSID");

        logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : {0}, current status id : {1} ,isPreApprovalReset : {2}", new Object[]{stgId, stsId, isPreApprovalReset});

        Long approvalStatusId = (Long) changeRow.get("APPR_STATUSID");

        //Initializing Approval Status id as 1 if Approval status id is null
        if (approvalStatusId == null) {
            approvalStatusId = 1L;
        }

        //Setting Approval status id as 2 if the change is moved to the approved status
        if ((stgId != null && stsId != null) && appStg.equals(stgId) && appSts.equals(stsId)) {
            approvalStatusId = 2L;
        } //Setting Approval status id as 3 if the change is moved to the rejected status
        else if ((stgId != null && stsId != null) && appStg.equals(stgId) && rejSts.equals(stsId)) {
            approvalStatusId = 3L;
        } else {
            // Setting Approval status id as 2 if the change type is pre-approved
            Long changeTypeId = (Long) changeRow.get("CHANGETYPEID");
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : {0}", changeTypeId);
            // Pre-approval wins outside the approval stage's own Approved and Rejected statuses.
            if (isChangePreApproved(changeTypeId)) {
                approvalStatusId = 2L;
            } //Setting Approval status id as 1 in the submission, planning and approval stages and
            //if isPreApprovalReset is true(when the change updates its type to be non pre-approved change)
            else {
                Long submnId = cmAdmin.getStageId("Submission");
                Long plngId = cmAdmin.getStageId("Planning");
                logger.log(Level.INFO, "The current Stage: {0}", stgId);
                // In later stages, a non-pre-approved change keeps its current approval status.
                if (stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset) {
                    approvalStatusId = 1L;
                }
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : {0}", approvalStatusId);
        // The row is updated in changeDO only; the caller saves it.
        changeRow.set("APPR_STATUSID", approvalStatusId);
        changeDO.updateRow(changeRow);

    }

    /**
     * Returns the notification details map stored in the ThreadLocal variable
     *
     * @return java.util.LinkedHashMap
     * @throws java.lang.Exception
     */
    public LinkedHashMap getNotificationDetailsFromThreadLocal() throws Exception {
        // Returns null when nothing is stored.
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            LinkedHashMap ndMap = (LinkedHashMap) hMapLcl.get("notificationDetails");
            if (ndMap != null) {
                return ndMap;
            }
        }
        return null;
    }

    /**
     * Sets the notification details map into the ThreadLocal variable thLocalRef
     *
     * @param ndMap java.util.LinkedHashMap
     * @throws java.lang.Exception
     */
    public void setNotificationDetailsInThreadLocal(LinkedHashMap ndMap) throws Exception {
        // Replaces any existing map for this thread.
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("notificationDetails", ndMap);
    }
    
    /**
     * Returns the changeId and the corresponding Change users (requester, change manager and change owner) map.
     *
     * @param changeDetailsObj com.adventnet.persistence.DataObject
     * @throws java.lang.Exception
     * @return Map
     */

    public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception {
    	// Maps each change id to its requester, manager and owner ids taken from ChangeDetails.
    	logger.log(Level.FINE,"ChangeManagementUtil.getCUsers() called");
    	HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();
    	Iterator it = changeDetailsObj.getRows("ChangeDetails");
    	 
    	while(it.hasNext()){
    	Row row = (Row) it.next();

    	HashMap<String,Long> cUsers = new HashMap<String,Long>();
    	cUsers.put("ChangeRequester", (Long) row.get("INITIATORID"));
    	cUsers.put("ChangeManager", (Long) row.get("CHANGEMANAGERID"));
    	cUsers.put("ChangeOwner", (Long) row.get("TECHNICIANID"));
    	Long changeId = (Long) row.get("CHANGEID");
    	cUsersMap.put(changeId, cUsers); 
    	}
    	 
    	logger.log(Level.FINE,"ChangeManagementUtil.getCUsers() returning " + cUsersMap);
    	return cUsersMap;
    }

    /**
     * Returns the CM, CO and CR display names as a map; an empty map if they could not be fetched
     *
     * @return Map
     */
    public Map getCMCOCRDisplayNames() {
        // Returns an empty map if the query fails.
        Map cmcrcoMap = new HashMap();
        try {
            cmcrcoMap = cmQUtil.getCMCOCRDisplayNames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmcrcoMap;
    }
	
    public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		// Users without an email address are removed.
		List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);
		
		// Check for users who do not have mail address
		HashSet<Long> toRemoveUserIds = new HashSet();
		for (int i = 0; i < userIds.size(); i++) {
			String to = NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i), "E-Mail");
			if (to == null || to.trim().equals("")) {
				toRemoveUserIds.add(userIds.get(i));
			}
		}
		
		userIds.removeAll(toRemoveUserIds);
		
		// No mail address in any users then add default ChangeManager/ChangeOwner if they have mail address
		if (userIds.size() == 0) {
			// If nobody is left, the change manager and owner are used, when they have an address.
			HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
			
			Long crUserId   = cUsers.get("ChangeRequester");
			Long cmUserId   = cUsers.get("ChangeManager");
			Long coUserId   = cUsers.get("ChangeOwner");

			if (cmUserId != null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail").trim().equals("")) {
				userIds.add(cmUserId);
			}
			if (coUserId != null && NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail").trim().equals("")) {
				userIds.add(coUserId);
			}

		}
			
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);
		return userIds;
	}
	
	public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		
		List<Long> userIds = new ArrayList();
		
		// Get all associated users
		DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
		// Mapping rows of the given roles.
		Criteria critRoles = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roles.toArray(), 8);
		Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles);
		
		while (itUsers.hasNext()) {
			Row rowUser = (Row) itUsers.next();
			Long userId = (Long) rowUser.get("USERID");
			
			userIds.add(userId);
		}
		
		
		// Add default users in the list if they are available for the given change
		
		Long crId   = cmAdmin.getRoleID("ChangeRequester");
        // The requester, manager and owner are checked in that order; the first role requested
        // whose holder is set is added, and only that one.
        Long cmId   = cmAdmin.getRoleID("ChangeManager");
        Long coId   = cmAdmin.getRoleID("ChangeOwner");
		
		HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
		
		if(roles.contains(crId) && cUsers.get("ChangeRequester") != null) {
			userIds.add(cUsers.get("ChangeRequester"));
		} else if(roles.contains(cmId) && cUsers.get("ChangeManager") != null) {
			userIds.add(cUsers.get("ChangeManager"));
		} else if(roles.contains(coId) && cUsers.get("ChangeOwner") != null) {
			userIds.add(cUsers.get("ChangeOwner"));
		}

		// CAB -- start
		Long cabId = cmAdmin.getRoleID("CAB");
		// CAB members are added without duplicates.
		if (roles.contains(cabId)) {
			SelectQuery sqCAB = new SelectQueryImpl(new Table("ChangeToCAB"));
			sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
			sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
			Criteria crCAB = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0);
			sqCAB.setCriteria(crCAB);
			logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sqCAB));
			DataObject dObjCAB = dataAccess.get(sqCAB);
			Iterator<Row> cabRows = dObjCAB.getRows("ChangeToCAB");
			while (cabRows.hasNext()) {
				Row cabRow = cabRows.next();
				Long cabUserId = (Long) cabRow.get("USERID");
				if(cabUserId != null) {
					boolean dummy = userIds.contains(cabUserId)?true:userIds.add(cabUserId);
				}
			}
		}
		// CAB -- End
		
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);
		return userIds;
	}
	
	public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime, DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: changeId : "+changeId+", escalation id : "+escId);
		
		// Returns true when nobody needs notifying. Returns false when nothing was sent or on any
		// exception.
		boolean notified = false;
		
		String notifType = "Change_SLA";
		
		List<Long>toIds  = new ArrayList();
		try {
			
			ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
			toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
			
			logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : "+changeId+", escalation id : "+escId+", recipient user ids : "+toIds);
		
			
			if(toIds.isEmpty()) {
				logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : "+changeId+" and escalation id : "+escId);
				return true;
			}
			
			// A history row is added to the pipeline DataObject; one diff row per notified user is
			// added under it.
			Row historyRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
			escPipelineObj.addRow(historyRow);
			
			// $SLAEscLevel and $SLAEscTime are replaced before template parsing.
			HashMap<String, String> additionalParam = new HashMap<>();
			String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
			String escTime = serviceDeskUtil.getTimeAsString(null, escalationTime, null);
			additionalParam.put("$SLAEscLevel", escLevel);
			additionalParam.put("$SLAEscTime", escTime);
			
			HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType, changeDetailsObj, additionalParam);
			
			for (Long userId : userToNotificationIds.keySet()) {
				Long notId = userToNotificationIds.get(userId);
				
				if (notId != null) {
					notified = true;
					Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_"+escLevel, null, userId.toString(), "Change");
					escPipelineObj.addRow(historyDiffRow);
				}
			
			}
			
			// The history row is removed when no notification was sent.
			if (!notified) {
				escPipelineObj.deleteRow(historyRow);
			}
			
			logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id "+changeId+" and escalation id "+escId);
			
			return notified;
			
		} catch(Exception e) {
			e.printStackTrace();
			String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id " + escId + " to User Id " + toIds;
			logger.log(Level.SEVERE, msg);
			return false;
		}
		
	}

	public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception {
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");
		
		String escPipelineTable = "ChangeSLAEscPipeline";
		
		// Change ids are kept in pipeline order without duplicates, and the details are fetched
		// once per change.
		LinkedHashSet<Long> changeIds = new LinkedHashSet();
		
		Iterator itChange = escPipelineObj.getRows(escPipelineTable);
		
		while (itChange.hasNext()) {
			Row rowChange = (Row) itChange.next();
			Long changeId = (Long) rowChange.get("ITEMID");
			changeIds.add(changeId);
		}
		
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : "+changeIds);
		
        List<Long> escIdsNotifiedSuccessfully = new ArrayList();
        
		
		for (Long changeId : changeIds) {
		
		logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id "+changeId);
	
		DataObject changeDetailsObj = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
	
		Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, 0);
		
		Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
		
		while (itEscRow.hasNext())	{
			Row rowEsc = (Row) itEscRow.next();
			Long escId = (Long) rowEsc.get("ESCALATIONID"); 
			Long id = (Long) rowEsc.get("ID");
			Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME"); 
				try {
					boolean notified = false;
					// One failed escalation is logged, and the rest continue.
					notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
					if (notified) {
						escIdsNotifiedSuccessfully.add(id);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-"+changeId+" to escalation-"+escId);
					e.printStackTrace();
				}
		     
		}
		}
		
		// Returns pipeline row ids (ID) whose notifications went out.
		return escIdsNotifiedSuccessfully;
	}
    
    public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));
        
        // Selects changes with an SLA, not overdue, matched on the end time against escStartTime,
        // and not closed.
        Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, 1);
        Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, 0);
        Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, 7);
        
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
        critClosed = critClosed.or((new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0)));
        
        Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
        
        DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
        
        // escStartTime serves as the current time; each changed row gets its own history row.
        checkForOverdue(changeDetails, null, escStartTime);
        
        // The overdue flags and history rows are saved.
        dataAccess.update(changeDetails);
        
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis()) +
                "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime));
    }

    public void clearClosedChangesFromPipeline() throws Exception {
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start");
        try {
            Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
            Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");

            // Pipeline rows are joined to ChangeDetails and filtered to closed changes.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
            sq.addJoin(
                    new Join("ChangeSLAEscPipeline",
                            "ChangeDetails",
                            new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), new Column("ChangeDetails", "CHANGEID"), 0),
                            2
                    )
            );

            //Closed changes
            Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
            closed = closed.or((new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0)));

            sq.setCriteria(closed);

            logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : " + RelationalAPI.getInstance().getSelectSQL(sq));

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // Remove the fetched pipeline rows whose ITEMID is not -100
            dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), Integer.valueOf(-100), 1));
            logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : " + dataObject);

            // The row deletions are saved.
            DataAccessUtil.getInstance().update(dataObject);
           } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : ");
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end");
    }
}
