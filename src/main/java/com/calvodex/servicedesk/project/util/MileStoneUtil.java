/*
 * Handles milestone actions for projects (add, view, update, delete, assign, history) and offers
 * lookup queries, task counts and mention placeholder handling. commonExecute picks an action
 * method from the submitaction parameter, and each action returns the name of the next view. Most
 * actions check permission, work through a MileStoneForm and report failures as request messages
 * through the shared MessageUtil rather than throwing. Forms and DataObjects are converted in both
 * directions with two field maps defined here: one keyed by request parameter name and one by
 * Table:COLUMN. All writes through forms go through addMileStoneToDB or updateMileStoneToDB, which
 * validate the owner, persist, record history and then send notifications chosen from the form's
 * change flags.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.mentions.Util.MentionsUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MileStoneUtil {
	private static Logger logger = Logger.getLogger(MileStoneUtil.class.getName());
	/**
	 * Created lazily by getInstance. messageUtil is assigned only in that same step, so it stays
	 * null until the first getInstance call.
	 */
	private static MileStoneUtil mileStoneUtil = null;
	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so that concurrent first calls create one instance and assign messageUtil once.
	 */
	public static synchronized MileStoneUtil getInstance() {
		if (mileStoneUtil == null) {
			mileStoneUtil = new MileStoneUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return mileStoneUtil;
	}

	// Api Structure for InputData
	public Map getMileStonehtmlTOJForm() throws Exception {
		// Maps each request parameter name to a form property name. LinkedHashMap iterates in the
		// insertion order below.
		Map htmlTOJForm = new LinkedHashMap();
		htmlTOJForm.put("description", "Description");
		htmlTOJForm.put("actualendtime", "Actualendtime");
		htmlTOJForm.put("projectid", "Projectid");
		htmlTOJForm.put("milestoneid", "Milestoneid");
		htmlTOJForm.put("scheduledendtime", "Scheduledendtime");
		htmlTOJForm.put("createdby", "Createdby");
		htmlTOJForm.put("createddate", "Createddate");
		htmlTOJForm.put("scheduledstarttime", "Scheduledstarttime");
		htmlTOJForm.put("title", "Title");
		htmlTOJForm.put("actualstarttime", "Actualstarttime");
		htmlTOJForm.put("statusid", "Statusid");
		htmlTOJForm.put("projectedend", "Projectedend");
		htmlTOJForm.put("priorityid", "Priorityid");
		htmlTOJForm.put("ownerid", "Ownerid");
		htmlTOJForm.put("milestoneindex", "Milestoneindex");
		htmlTOJForm.put("actualtaskhours", "Actualtaskhours");
		htmlTOJForm.put("estimatedhours", "Estimatedhours");
		return htmlTOJForm;
	}

	// JForm Structure for Jsp Fields
	public Hashtable getMileStoneDBTOJForm() throws Exception {
		// A new Hashtable is built on each call, so a caller that changes it affects no one else.
		// Description is the only field taken from MileStoneDescription; every other field comes
		// from MileStoneDetails.
		Hashtable dbToJForm = new java.util.Hashtable();
		dbToJForm.put("MileStoneDescription:DESCRIPTION", "Description");
		dbToJForm.put("MileStoneDetails:ACTUALENDTIME", "Actualendtime");
		dbToJForm.put("MileStoneDetails:PROJECTID", "Projectid");
		dbToJForm.put("MileStoneDetails:MILESTONEID", "Milestoneid");
		dbToJForm.put("MileStoneDetails:SCHEDULEDENDTIME", "Scheduledendtime");
		dbToJForm.put("MileStoneDetails:CREATEDBY", "Createdby");
		dbToJForm.put("MileStoneDetails:CREATEDDATE", "Createddate");
		dbToJForm.put("MileStoneDetails:SCHEDULEDSTARTTIME", "Scheduledstarttime");
		dbToJForm.put("MileStoneDetails:TITLE", "Title");
		dbToJForm.put("MileStoneDetails:ACTUALSTARTTIME", "Actualstarttime");
		dbToJForm.put("MileStoneDetails:STATUSID", "Statusid");
		dbToJForm.put("MileStoneDetails:PROJECTEDEND", "Projectedend");
		dbToJForm.put("MileStoneDetails:PRIORITYID", "Priorityid");
		dbToJForm.put("MileStoneDetails:OWNERID", "Ownerid");
		dbToJForm.put("MileStoneDetails:MILESTONEINDEX", "Milestoneindex");
		dbToJForm.put("MileStoneDetails:ACTUALTASKHOURS", "Actualtaskhours");
		dbToJForm.put("MileStoneDetails:ESTIMATEDHOURS", "Estimatedhours");
		// Unlike the entries above, this value is a String array rather than a property name. It
		// is passed to SDFormUtil together with the field entries.
		dbToJForm.put("uvhFKList", new String[] {"MileStoneDescription:MILESTONEID"});
		dbToJForm.put("uvhPKColumn", "MileStoneDetails:MILESTONEID");
		return dbToJForm;
	}

	/**
	 * Static dispatcher that returns the next view name. A missing or unknown submitaction leaves
	 * the default MileStoneList. NewMileStone moves to AddMileStone only when the user may add
	 * milestones to the given project; otherwise it stays on MileStoneList.
	 */
	public static String commonExecute(SDRequestWrapper request) throws Exception {
		String submit = request.getParameter("submitaction");
		String from = request.getParameter("from");
		String returnTo = "MileStoneList";
		try {
			// SaveAndAddNew shares the add path, and addMileStone reads the same parameter to
			// choose its view.
			if ("AddNew".equals(submit) || "SaveAndAddNew".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().addMileStone(request);
			} else if ("UpdateMileStone".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().updateMileStone(request);
			} else if ("DeleteMileStone".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().deleteMileStone(request);
			} else if ("DeleteMileStoneViaApi".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().deleteMileStoneViaApi(request);
			} else if ("ViewMileStone".equals(submit) || "EditMileStone".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().viewMileStone(request);
			} else if ("ViewMileStoneFromApi".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().viewMileStoneFromApi(request);
			} else if ("ViewMileStoneTasks".equals(submit)) {
				// Only selects the view; no milestone data is loaded here.
				returnTo = "ViewMileStoneTasks";
			} else if ("ViewHistory".equals(submit)) {
				returnTo = MileStoneUtil.getInstance().viewMileStoneHistory(request);
			} else if ("NewMileStone".equals(submit)) {
				Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",
						new Long(request.getParameter("projectid")), null, null);
				if (isPermitted) {
					returnTo = "AddMileStone";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
			returnTo = "MileStoneList";
		}
		return returnTo;
	}

	/**
	 * Base query over every MileStoneDetails column, with MILESTONEID also selected under the
	 * alias Milestoneid.
	 */
	public SelectQueryImpl getMileStoneSelectQuery() throws Exception {
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID", "Milestoneid"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "*"));
		return milestoneQuery;
	}

	public SelectQueryImpl getMileStoneDetailsSelectQuery() throws Exception {
		SelectQueryImpl milestoneDetailsQuery = getMileStoneSelectQuery();
		// A left join keeps milestones that have no MileStoneDescription row in the result.
		milestoneDetailsQuery.addJoin(new Join("MileStoneDetails", "MileStoneDescription",
				new String[] {"MILESTONEID"}, new String[] {"MILESTONEID"}, Join.LEFT_JOIN));
		milestoneDetailsQuery.addSelectColumn(Column.getColumn("MileStoneDescription", "*"));
		return milestoneDetailsQuery;
	}

	/**
	 * Checks the AddMileStone permission on the project before reading any form data. On success
	 * it returns ViewMileStone, or MileStoneList for SaveAndAddNew. Any failure, including a
	 * denied permission or an invalid owner, becomes a request message and returns
	 * ProjMileStoneList.
	 */
	public String addMileStone(SDRequestWrapper request) throws Exception {
		String returnTo = "MileStoneList";
		try {
			Long projectid = new Long(request.getParameter("projectid"));
			Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",
					projectid, null, null);
			if (!isPermitted) {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			MileStoneForm milestoneForm = new MileStoneForm();
			// Copies request parameters into the new form through the parameter-to-property map.
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(milestoneForm, request, getMileStonehtmlTOJForm());
			milestoneForm = addMileStoneToDB(milestoneForm);
			request.setAttribute("MileStoneForm", milestoneForm);
			messageUtil.loadMessageFromForm(request, milestoneForm);
			messageUtil.appendMessageForm(request,
					messageUtil.constructMSGForm("success", "sdp.milestone.addnew.successmessage"));
			returnTo = "ViewMileStone";
			if ("SaveAndAddNew".equals(request.getParameter("submitaction"))) {
				returnTo = "MileStoneList";
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occured While Adding new Milestone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
			returnTo = "ProjMileStoneList";
		}
		return returnTo;
	}

	/**
	 * The owner is validated first, so nothing is written for an owner outside the project's
	 * milestone users. Form, DataObject and history are then handled in the order shown, and
	 * notifications are sent last.
	 */
	public MileStoneForm addMileStoneToDB(MileStoneForm milestoneForm) throws Exception {
		this.checkIfUserAllowedToBeMilestoneOwner(milestoneForm);
		DataObject dob = SDFormUtil.getInstance().loadFormToDO(milestoneForm, getMileStoneDBTOJForm());
		dob = ResourcesUtil.getInstance().add(dob);
		// Copies the stored DataObject back into the form, so the form carries the values of the
		// added row, including the milestoneid passed to history.
		SDFormUtil.getInstance().updateDOTOForm(dob, milestoneForm, getMileStoneDBTOJForm());
		CommonUtil.getInstance().parseDescStringForInlineImage(milestoneForm, milestoneForm.getDescription(), "milestone");
		CommonUtil.getInstance().updateImageURLInDOB(dob, milestoneForm, milestoneForm.getIsFromTemplate());
		// An add has no earlier state, so the previous form is null.
		HistoryUtil.getInstance().createEntityHistory(null, milestoneForm, "milestone", "ADD", milestoneForm.getMilestoneid());
		// Notification types come from the form's change flags; see triggerMileStoneNotifications.
		triggerMileStoneNotifications(milestoneForm);
		return milestoneForm;
	}

	/**
	 * Loads the milestone and shows it only when the form grants view permission. A missing
	 * milestone becomes an error message and returns ProjMileStoneList. A denied view returns
	 * AuthError.
	 */
	public String viewMileStone(SDRequestWrapper request) throws Exception {
		String returnTo = "ProjMileStoneList";
		try {
			Long milestoneId = new Long(request.getParameter("milestoneid"));
			MileStoneForm form = getMileStoneDetails(milestoneId);
			if (!form.getHasMilestoneViewPermission()) {
				// Set before throwing, so the catch block keeps AuthError as the returned view.
				returnTo = "AuthError";
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			request.setAttribute("MileStoneForm", form);
			returnTo = "ViewMileStone";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Viewing MileStone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Delegates to viewMileStone and adds a success message only when that call returned
	 * ViewMileStone, which means the view succeeded.
	 */
	public String viewMileStoneFromApi(SDRequestWrapper request) throws Exception {
		String returnTo = viewMileStone(request);
		if ("ViewMileStone".equals(returnTo)) {
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
		}
		return returnTo;
	}

	/**
	 * Builds a form from the stored row and then applies the request parameters on top of it. Edit
	 * permission is read from this merged form. The method returns ViewMileStone in every case; a
	 * failure, such as an unknown id or denied edit, only adds an error message.
	 */
	public String updateMileStone(SDRequestWrapper request) throws Exception {
		String returnTo = "MileStoneList";
		try {
			Long milestoneId = new Long(request.getParameter("milestoneid"));
			DataObject dob = getMileStoneDetailsDO(milestoneId);
			MileStoneForm presentForm = new MileStoneForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getMileStoneDBTOJForm());
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, getMileStonehtmlTOJForm());
			Boolean isPermitted = presentForm.isEditable();
			if (isPermitted) {
				presentForm = this.updateMileStoneToDB(dob, presentForm);
				request.setAttribute("MileStoneForm", presentForm);
			} else {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			messageUtil.loadMessageFromForm(request, presentForm);
			messageUtil.appendMessageForm(request,
					messageUtil.constructMSGForm("success", "sdp.milestone.update.successmessage"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Updating MileStone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return "ViewMileStone";
	}

	/**
	 * Rebuilds the previous state from the DataObject before it is changed, so that history and
	 * the change flags can compare old with new. The owner is validated only when it differs from
	 * the stored one, so an unchanged owner is never rechecked against the project's user list.
	 */
	public MileStoneForm updateMileStoneToDB(DataObject dob, MileStoneForm presentForm) throws Exception {
		MileStoneForm prevForm = new MileStoneForm();
		SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getMileStoneDBTOJForm());
		// Objects.equals treats two nulls as equal. Clearing the owner to null reaches the check,
		// which accepts null at once.
		if(!Objects.equals(presentForm.getOwnerid(), prevForm.getOwnerid())) {
			this.checkIfUserAllowedToBeMilestoneOwner(presentForm);
		}
		dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getMileStoneDBTOJForm());
		dob = ResourcesUtil.getInstance().update(dob);
		CommonUtil.getInstance().parseDescStringForInlineImage(presentForm, presentForm.getDescription(),
				"milestone");
		CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm);
		HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, "milestone", "UPDATE",
				presentForm.getMilestoneid());
		// Refreshes the form from the DataObject returned by the update, so the returned form
		// shows what was stored.
		SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getMileStoneDBTOJForm());
		// Must run before triggerMileStoneNotifications, which reads the flags set here.
		setMileStoneUpdates(prevForm, presentForm);
		triggerMileStoneNotifications(presentForm);
		return presentForm;
	}
	
	/**
	 * A null owner is always accepted. Any other owner must be a key of the project's milestone
	 * user map, so a null or empty map rejects every owner. The error message takes the project id
	 * as its parameter.
	 */
	public void checkIfUserAllowedToBeMilestoneOwner(MileStoneForm mileStoneForm) throws Exception {
		if(mileStoneForm.getOwnerid() == null) {
			return;
		}
		Map milestoneUsersMap = ProjectPermissionUtil.getInstance().getMileStoneUserList(mileStoneForm.getProjectid());
		if(milestoneUsersMap == null || milestoneUsersMap.isEmpty() || !milestoneUsersMap.containsKey(mileStoneForm.getOwnerid())) {
			List paramsList = new LinkedList();
			paramsList.add(mileStoneForm.getProjectid());
			throw messageUtil.constructSDException("sdp.api.milestone.update.owner.invalid.failuremessage",paramsList);
		}
	}

	/**
	 * Deletes one milestone by milestoneid, and only if the form reports it as deletable. Always
	 * returns ProjMileStoneList; a missing milestone or a denied delete becomes an error message.
	 */
	public String deleteMileStoneViaApi(SDRequestWrapper request) throws Exception {
		String returnTo = "ProjMileStoneList";
		try {
			Long milestoneId = new Long(request.getParameter("milestoneid"));
			MileStoneForm form = getMileStoneDetails(milestoneId);
			Boolean isPermitted = form.isDeletable();
			if (isPermitted) {
				this.handleMileStoneDeletion(form);
			} else {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			// Reached only after a successful delete. It removes description inline images stored
			// under the project with the key Milestone_ followed by the id, for example
			// Milestone_42.
			CommonUtil.getInstance().deleteDescriptionInlineImages("Project", form.getProjectid().toString(), "Milestone_" + milestoneId);
			messageUtil.appendMessageForm(request,
					messageUtil.constructMSGForm("success", "sdp.milestone.delete.successmessage"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Deleting MileStone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Bulk delete over the checkbox parameter values. Each id is checked on its own: deletable
	 * ones are deleted and collected as successes, and the rest are collected as failures, so one
	 * denied id does not stop the others. An exception, such as a non-numeric or unknown id, ends
	 * the loop and keeps the deletions already done.
	 */
	public String deleteMileStone(SDRequestWrapper request) throws Exception {
		String returnTo = "ProjMileStoneList";
		String[] milestoneids = null;
		milestoneids = request.getParameterValues("checkbox");
		String from = request.getParameter("from");
		// Requests coming from the project page go back to MileStoneList instead of
		// ProjMileStoneList.
		if ("project".equals(from)) {
			returnTo = "MileStoneList";
		}
		try {
			ArrayList failedList = new ArrayList();
			ArrayList successList = new ArrayList();
			for (int i = 0; i < milestoneids.length; i++) {
				Long milestoneId = new Long(milestoneids[i]);
				MileStoneForm form = getMileStoneDetails(milestoneId);
				Boolean isPermitted = form.isDeletable();
				if (isPermitted) {
					this.handleMileStoneDeletion(form);
					successList.add(milestoneId);
					CommonUtil.getInstance().deleteDescriptionInlineImages("Project", form.getProjectid().toString(), "Milestone_" + milestoneId);
				} else {
					failedList.add(milestoneId);
				}
			}
			if (successList.size() > 0) {
				String[] taskStr = {successList.toString()};
				messageUtil.appendMessageForm(request,
						messageUtil.constructMSGForm("success", "sdp.milestone.delete.successmessage"));
			}
			// Failed ids go into the error message as the list's string form, for example [12,
			// 15].
			if (failedList.size() > 0) {
				String[] taskStr = {failedList.toString()};
				messageUtil.appendMessageForm(request,
						messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Deleting MileStone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Attachment paths are looked up before the row is deleted and the files are removed after it,
	 * so a failing row delete leaves the files in place. History receives the form as it was
	 * loaded before deletion.
	 */
	public void handleMileStoneDeletion(MileStoneForm form) throws Exception {
		List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("milestone",
				form.getMilestoneid(), null);
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), form.getMilestoneid(),
				QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(crit);
		AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		HistoryUtil.getInstance().createEntityHistory(null, form, "milestone", "DELETE", form.getMilestoneid());
	}

	/**
	 * Reassigns a milestone through the same update path as updateMileStone. Without edit
	 * permission it returns MileStoneList with no message. Otherwise it returns ViewMileStone,
	 * even after an error, which is reported as a message.
	 */
	public String assignMilestone(SDRequestWrapper request, Long milestoneId, Long ownerId) throws Exception {
		String returnTo = "MileStoneList";
		try {
			DataObject dob = getMileStoneDetailsDO(milestoneId);
			MileStoneForm prevForm = new MileStoneForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getMileStoneDBTOJForm());
			MileStoneForm presentForm = new MileStoneForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getMileStoneDBTOJForm());
			// presentForm is built from the stored row and only its owner is replaced, so
			// updateMileStoneToDB sees nothing but an owner change.
			presentForm.setOwnerid(ownerId);
			Boolean isPermitted = presentForm.isEditable();
			if (isPermitted) {
				presentForm = this.updateMileStoneToDB(dob, presentForm);
				request.setAttribute("MileStoneForm", presentForm);
			} else {
				return returnTo;
			}
			messageUtil.appendMessageForm(request,
					messageUtil.constructMSGForm("success", "sdp.milestone.assign.successmessage"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Assigning MileStone" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return "ViewMileStone";
	}

	/**
	 * Unlike the other actions, this method lets errors reach its caller; commonExecute catches
	 * them when it is the caller. Permission comes from the loaded form, and an unknown id throws
	 * from the lookup.
	 */
	public String viewMileStoneHistory(SDRequestWrapper request) throws Exception {
		Long milestoneId = new Long(request.getParameter("milestoneid"));
		MileStoneForm form = null;
		if (milestoneId != null) {
			form = getMileStoneDetails(milestoneId);
		}
		Boolean isPermitted = (form != null) && form.getHasMilestoneViewPermission();
		if (!isPermitted) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		// The optional range parameter defaults to 0 and is passed to the history lookup; a
		// non-numeric value throws NumberFormatException.
		int range = 0;
		if (request.getParameter("range") != null) {
			range = Integer.parseInt(request.getParameter("range"));
		}
		HashMap historyMap = ProjectHistoryUtils.getInstance().getMileStoneHistoryMap(milestoneId, request, range);
		request.setAttribute("EntityHistoryMap", historyMap);
		request.setAttribute("targetDiv", "MileStoneHistory_DIV");
		// Lets the history view request more entries for this milestone as a subrequest through
		// the same ViewHistory action.
		request.setAttribute("viewMoreURL",
				"/MileStoneAction.do?submitaction=ViewHistory&milestoneid=" + milestoneId + "&SUBREQUEST=true");
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
		return "MileStoneHistory";
	}

	public MileStoneForm getMileStoneDetails(Long milestoneId) throws Exception {
		return getMileStoneDetails(milestoneId, null);
	}

	/**
	 * Reuses a DataObject the caller has already fetched; otherwise it loads one by id, which
	 * throws when the milestone does not exist.
	 */
	public MileStoneForm getMileStoneDetails(Long milestoneId, DataObject dob) throws Exception {
		MileStoneForm form = new MileStoneForm();
		if (dob == null) {
			dob = getMileStoneDetailsDO(milestoneId);
		}
		SDFormUtil.getInstance().updateDOTOForm(dob, form, getMileStoneDBTOJForm());
		return form;
	}
	
	/**
	 * Fetches the details row and any description row for one id.
	 */
	private DataObject getMileStoneDetailsDO(Long milestoneId) throws Exception {
		SelectQueryImpl sql = getMileStoneDetailsSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// When no MileStoneDetails row matches, this logs and throws the entity-does-not-exist
		// error, so callers never receive an empty DataObject.
		if(!dob.containsTable("MileStoneDetails")) {
			logger.log(Level.INFO,"Milestone with id : {0} does not exist in the application.", milestoneId);
			throw messageUtil.constructSDException("sdp.api.entity.donotexists");
		}
		return dob;
	}

	/**
	 * Light query returning id, project and title for milestones in the given projects, sorted on
	 * SCHEDULEDSTARTTIME.
	 */
	public SelectQueryImpl getMilestoneID_TitleSQL(Object[] projectArray) throws Exception {
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "TITLE"));
		// When the permission util returns null, only the project IN criterion is applied;
		// otherwise both criteria are ANDed.
		Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("MileStoneDetails");
		Criteria crit1 = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectArray,
				QueryConstants.IN);
		milestoneQuery.addSortColumn(new SortColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDSTARTTIME"), true));
		if (crit == null) {
			milestoneQuery.setCriteria(crit1);
		} else {
			milestoneQuery.setCriteria(crit.and(crit1));
		}
		return milestoneQuery;
	}

	public LinkedHashMap getMilestoneID_TitleMap(Object[] projectArray) throws Exception {
		return getMilestoneID_TitleMap(projectArray, null, null);
	}

	public LinkedHashMap getMilestoneID_TitleMap(Object[] projectArray, HashMap mileToProject, HashMap mileToTime)
			throws Exception {
		return getMilestoneID_TitleMap(getMilestoneID_TitleSQL(projectArray), mileToProject, mileToTime);
	}

	/**
	 * Builds the query for one project. When applyScopeCriteria is true, the project scope
	 * criteria are ANDed on top. applyScopeCriteria is unboxed, so it must not be null.
	 */
	public LinkedHashMap getMilestoneID_TitleMapForProject(Long projectid, Boolean applyScopeCriteria,
			HashMap mileToTime) throws Exception {
		SelectQuery sql = getMilestoneID_TitleSQL(new String[] {projectid.toString()});
		if (applyScopeCriteria) {
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone",
					"MileStoneDetails", projectid, null);
			sql.setCriteria(sql.getCriteria().and(crit));
		}
		return getMilestoneID_TitleMap(sql, null, mileToTime);
	}

	/**
	 * Returns a map from milestone id to title in query order. mileToProject, when given, is
	 * filled as a side output with milestone id to project id.
	 */
	public LinkedHashMap getMilestoneID_TitleMap(SelectQuery sql, HashMap mileToProject, HashMap mileToTime)
			throws Exception {
		// The schedule columns are selected only when a time map is requested.
		if (mileToTime != null) {
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDSTARTTIME"));
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME"));
		}
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		LinkedHashMap milestoneMap = new LinkedHashMap();
		Iterator itr = dob.getRows("MileStoneDetails");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			milestoneMap.put(row.get("MILESTONEID"), row.get("TITLE"));
			if (mileToProject != null) {
				mileToProject.put(row.get("MILESTONEID"), row.get("PROJECTID"));
			}
			GanttUtil.getInstance().setEntityToTimeForGantt(row, mileToTime, "MILESTONEID");
		}
		return milestoneMap;
	}

	/**
	 * Returns the title as text, or null when no milestone has that id.
	 */
	public String getMileStoneTitle(Long milestoneid) throws Exception {
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "TITLE"));
		milestoneQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneid,
				QueryConstants.EQUAL));
		milestoneQuery.setRange(new Range(0, 500));
		DataObject dob = DataAccessUtil.getInstance().get(milestoneQuery);
		if (!dob.containsTable("MileStoneDetails")) {
			return null;
		}
		return dob.getFirstValue("MileStoneDetails", "TITLE").toString();
	}

	/**
	 * Clears the owner, status and projection change flags when old and new values are equal,
	 * treating two nulls as equal; this method only ever clears those flags. The schedule flag
	 * works the other way: it is only set, when the start or end differs. Example: start 1000 to
	 * 1000 and end 2000 to 3000 sets IsScheduleChanged to true.
	 */
	private void setMileStoneUpdates(MileStoneForm prevForm, MileStoneForm updatedForm) throws Exception {
		Long prevOwner = prevForm.getOwnerid();
		Long curOwner = updatedForm.getOwnerid();
		// Kept on the form so that the reassign notification can see who owned the milestone
		// before.
		updatedForm.setPreviousOwner(prevOwner);
		if ((curOwner == null && prevOwner == null) || (curOwner != null && curOwner.equals(prevOwner))) {
			updatedForm.setIsOwnerChanged(false);
		}
		Long prevStatus = prevForm.getStatusid();
		Long curStatus = updatedForm.getStatusid();
		if ((curStatus == null && prevStatus == null) || (curStatus != null && curStatus.equals(prevStatus))) {
			updatedForm.setIsStatusChanged(false);
		}
		Long prevStart = prevForm.getScheduledstarttime();
		Long prevEnd = prevForm.getScheduledendtime();
		Long curStart = updatedForm.getScheduledstarttime();
		Long curEnd = updatedForm.getScheduledendtime();
		Boolean startChanged = true, endChanged = true;
		if ((prevStart == null && curStart == null) || (curStart != null && curStart.equals(prevStart))) {
			startChanged = false;
		}
		if ((prevEnd == null && curEnd == null) || (curEnd != null && curEnd.equals(prevEnd))) {
			endChanged = false;
		}
		if (startChanged || endChanged) {
			updatedForm.setIsScheduleChanged(true);
		}
		Long prevValue = prevForm.getProjectedend();
		Long curValue = updatedForm.getProjectedend();
		if ((prevValue == null && curValue == null) || (curValue != null && curValue.equals(prevValue))) {
			updatedForm.setIsProjectionChanged(false);
		}
	}

	/**
	 * Collects notification types from the form's flags and sends them in a single call, even when
	 * the list is empty.
	 */
	private void triggerMileStoneNotifications(MileStoneForm form) throws Exception {
		ArrayList notTypes = new ArrayList();
		if (form.getIsOwnerChanged() && form.getOwnerid() != null) {
			notTypes.add("Notify_MileStoneAssign");
		}
		// Moving from one owner to another adds both assign and reassign. Clearing the owner adds
		// only reassign, and a first owner adds only assign.
		if (form.getIsOwnerChanged() && form.getPreviousOwner() != null) {
			notTypes.add("Notify_MileStoneReAssign");
		}
		// The close notices need the new status to equal the project's Closed status id.
		// All-closed is added only when no milestone of the project is left open.
		if (form.getIsStatusChanged()
				&& form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) {
			notTypes.add("Notify_MileStoneClose");
			if (checkAsscoEntityAllMileClose(form)) {
				notTypes.add("Notify_AllMileStoneClose");
			}
		}
		if (form.getIsScheduleChanged()) {
			notTypes.add("Notify_Project_MileStoneReScheduled");
			notTypes.add("Notify_MileStoneReScheduled");
		}
		if (form.getIsProjectionChanged()) {
			notTypes.add("Notify_Project_MileStoneProjectionChanged");
		}
		logger.log(Level.INFO,"notTypes---->" + notTypes);
		NotifyUtil.getInstance().sendNotification(form, notTypes);
	}

	/**
	 * Returns true when the query for milestones of the same project with a status other than
	 * Closed finds no rows. It is called after the update is stored, so the milestone that was
	 * just closed already counts as closed.
	 */
	private Boolean checkAsscoEntityAllMileClose(MileStoneForm form) throws Exception {
		Long closedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "STATUSID"), closedStatus,
				QueryConstants.NOT_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), form.getProjectid(),
				QueryConstants.EQUAL));
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("MileStoneDetails")) {
			return false;
		}
		return true;
	}
	/**
	 * Returns the ids of milestones owned by the current user within the given projects. The list
	 * is empty when none match.
	 */
	public ArrayList getAssociatedMilestonesList(ArrayList projectsList) throws Exception{
			ArrayList assocMilestones = new ArrayList();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
			Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), userId,QueryConstants.EQUAL);
			sql.setCriteria(crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"),projectsList.toArray(), QueryConstants.IN)));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable("MileStoneDetails")) {
				Iterator iter = dob.getRows("MileStoneDetails");
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					 assocMilestones.add(row.get("MILESTONEID"));
				}
			}
			return assocMilestones;
	}

	/**
	 * Returns null for a null or unknown id; otherwise the PROJECTID of that row.
	 */
	public Long getParentProjectID(Long milestoneID) throws Exception {
		if (milestoneID == null) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID,
				QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
		if (dob.containsTable("MileStoneDetails")) {
			return (Long) dob.getFirstValue("MileStoneDetails", "PROJECTID");
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null or unknown id; otherwise OWNERID, which may itself be null.
	 */
	public Long getMilestoneOwner(Long milestoneID) throws Exception {
		if (milestoneID == null) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID,
				QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
		return dob.containsTable("MileStoneDetails") ? (Long) dob.getFirstValue("MileStoneDetails", "OWNERID") : null;
	}

	/**
	 * Uses the same columns and left join as the details query, filtered to one project. Unlike
	 * the single-id lookup, it raises no error when the project has no milestones.
	 */
	public DataObject getAssociatedMilestonesDO(Long projectId) throws Exception {
		SelectQueryImpl sql = getMileStoneSelectQuery();
		sql.addJoin(new Join("MileStoneDetails", "MileStoneDescription", new String[] {"MILESTONEID"},
				new String[] {"MILESTONEID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("MileStoneDescription", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return dob;
	}
	/**
	 * Maps each milestone id to a two-element String array: the count from the closed query first,
	 * then the count from the open query. A milestone missing from either count map gets 0 there.
	 * Example: 3 closed and no open entry gives {"3", "0"}.
	 */
	public HashMap getMilestoneTaskCounts(ArrayList milestoneList) throws Exception {
		HashMap map = new HashMap();
		HashMap closedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList, "milestone", true);
		HashMap unclosedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList, "milestone", false);
		Long milestoneid = null;
		Long closedTaskCount = 0L;
		Long unclosedTaskCount = 0L;
		for (int i = 0; i < milestoneList.size(); i++) {
			milestoneid = (Long) milestoneList.get(i);
			closedTaskCount = ((Long) closedTaskMap.get(milestoneid));
			unclosedTaskCount = ((Long) unclosedTaskMap.get(milestoneid));
			if (closedTaskCount == null) {
				closedTaskCount = 0L;
			}
			if (unclosedTaskCount == null) {
				unclosedTaskCount = 0L;
			}
			map.put(milestoneid, new String[] {closedTaskCount.toString(), unclosedTaskCount.toString()});
		}
		return map;
	}
	/**
	 * Starts from the project's selectable users for the search term and adds the milestone owner
	 * when the owner is not already in the list. An unknown milestone id throws from the lookup.
	 */
	public List getUsersToSelect(Long milestoneId, String searchTerm) throws Exception {
		List usersList = new ArrayList(); 
		MileStoneForm milestoneForm = getMileStoneDetails(milestoneId);
		usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm, null, milestoneForm.getProjectid());
		Long owner = milestoneForm.getOwnerid();
		if (owner != null) {
			Map user = new HashMap();
			user.put("id", owner);
			user.put("name", HdServiceDeskUtil.getInstance().getUserName(owner));
			user.put("email", HdServiceDeskUtil.getInstance().getUserEMailID(owner));
			// contains compares whole maps, so a list entry with different keys or values counts
			// as absent. The owner's name is lowercased but searchTerm is not, so only a lowercase
			// searchTerm can match here.
			if (!usersList.contains(user) && user.get("name").toString().toLowerCase().contains(searchTerm)) {
				usersList.add(user);
			}
		}
		return usersList;
	}

	/**
	 * Returns, as strings, the ids of mentioned users who may not view the milestone (of the
	 * project, with its owner).
	 */
	public List<String> getRejectedUsers(Long projectId, Long ownerId, List<Long> mentions) throws Exception {
		// Checks each mentioned id separately for ViewMileStone in the project with the given
		// owner, keeping the order of mentions.
		List<String> rejectedUsersList = new ArrayList<String>();
		for (Long id : mentions) {
			if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewMileStone", projectId, ownerId, null)) {
				rejectedUsersList.add(id.toString());
			}
		}
		return rejectedUsersList;
	}

	/**
	 * Placeholders the milestone offers are replaced by the owner they name (project owner or
	 * milestone owner), who is added to the caller's
	 * mentions; unknown ones are removed from the comment. With a null placeholder list the
	 * comment is returned unchanged.
	 */
	public String parsePlaceholders(String comment, Long milestoneId, List<Long> mentions, List<String> placeholders) throws Exception {
		// Placeholders are compared exactly against the resource bundle texts for the current
		// user.
		if (placeholders != null) {
			MileStoneForm milestoneForm = getMileStoneDetails(milestoneId);
			Long ownerId = milestoneForm.getOwnerid();
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String projectOwnerPlaceholder = bnd.getString("mentions.projectowner");
			List<String> milestonePlaceholders = getPlaceholders(milestoneForm);
			Map<String, List<String>> rejectedMap = new HashMap<String, List<String>>();
			for (String placeholder : placeholders) {
				if (milestonePlaceholders.contains(placeholder)) {
					// Only the project owner placeholder maps to the project owner. The other
					// offered placeholder, the milestone owner, maps to ownerId.
					Long userId = placeholder.equals(projectOwnerPlaceholder) ? milestoneForm.getProjectOwnerID() : ownerId;
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholder, userId);
					// The caller's mentions list is changed in place, and this step never adds the
					// same id twice.
					if (!mentions.contains(userId)) {
						mentions.add(userId);
					}
				} else {
					// Unknown placeholders are gathered under the single key placeholder and
					// removed from the comment in one call after the loop.
					if (!rejectedMap.containsKey("placeholder")) {
						rejectedMap.put("placeholder", new ArrayList<String>());
					}
					rejectedMap.get("placeholder").add(placeholder);
				}
			}
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		return comment;
	}

	/**
	 * Offers the project owner placeholder only when the project has an owner, and the milestone
	 * owner placeholder only when the milestone has one. A placeholder that would name no one is
	 * therefore treated as unknown by parsePlaceholders.
	 */
	public List getPlaceholders(MileStoneForm milestoneForm) throws Exception {
		List placeholders = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(milestoneForm.getProjectOwnerID() != null) {
		placeholders.add(bnd.getString("mentions.projectowner"));
		}
		if(milestoneForm.getOwnerid() != null) {		
		placeholders.add(bnd.getString("mentions.milestoneowner"));
		}
		return placeholders; 
	}
}
