/*
 * Handles a web request's milestone comment actions: listing, adding, editing and deleting
 * comments that CommonUtil stores under the "milestone" entity type. Each change loads the
 * milestone's form, sets the comment text on it and records a "milestoneComment" history entry
 * through HistoryUtil. Adding a comment also sends a notification. Every action ends with the
 * milestone's comments in the "CommentsDetailsMap" request attribute and returns the
 * "viewComments" view name.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MileStoneCommentUtil {
	
	private static Logger logger = Logger.getLogger(MileStoneCommentUtil.class.getName());
	
	private static MileStoneCommentUtil mileStoneCommentUtil = null;
	
	/**
	 * Creates the single shared instance on first use; the method is synchronized so two
	 * concurrent first calls cannot each create one.
	 */
	public static synchronized MileStoneCommentUtil getInstance() {
		if (mileStoneCommentUtil == null) {
			mileStoneCommentUtil = new MileStoneCommentUtil();
		}
		return mileStoneCommentUtil;
	}

	/**
	 * Passes the milestone id on as the raw request string; deleteMileStoneComment also calls this
	 * to refresh the list after a deletion.
	 */
	public String viewMileStoneComments(SDRequestWrapper request) throws Exception {
		String milestoneId = request.getParameter("milestoneid");
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(milestoneId, "milestone"));
		return "viewComments";
	}

	public String addMileStoneComment(SDRequestWrapper request) throws Exception {
		// A missing or non-numeric "milestoneid" throws NumberFormatException here, before any
		// comment is stored.
		Long milestoneId = new Long(request.getParameter("milestoneid"));
		String comment = request.getParameter("comment");

		CommonUtil.getInstance().addEnityComments("milestone", milestoneId, comment);
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(milestoneId, "milestone"));
		ArrayList notTypes = new ArrayList();
		notTypes.add("Notify_MileStoneCommets");	

		MileStoneForm form=MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
		form.setComments(comment);
		// An ADD history entry has no previous form; the new comment text is carried on the loaded
		// milestone form.
		HistoryUtil.getInstance().createEntityHistory(null, form, "milestoneComment", "ADD", milestoneId);
		NotifyUtil.getInstance().sendNotification(form, notTypes);
		return "viewComments";
	}

	public String updateMileStoneComment(SDRequestWrapper request) throws Exception {
		String comment = request.getParameter("comment");
		Long commentid = new Long(request.getParameter("commentid"));
		String milestoneId = request.getParameter("milestoneid");
		
		MileStoneForm presForm = MileStoneUtil.getInstance().getMileStoneDetails(new Long(milestoneId));
		presForm.setComments(comment);
		
		MileStoneForm prevForm = MileStoneUtil.getInstance().getMileStoneDetails(new Long(milestoneId));
		// The previous form gets the comment's stored text, which must be read before
		// updateEnityComments below overwrites it, or the history entry could not record the old
		// text.
		prevForm.setComments(CommonUtil.getInstance().getComment(commentid, "MileStone"));
		
		HistoryUtil.getInstance().createEntityHistory(prevForm, presForm, "milestoneComment", "UPDATE",new Long(milestoneId));
		
		CommonUtil.getInstance().updateEnityComments("milestone", commentid, comment);
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(milestoneId, "milestone"));
		return "viewComments";
	}

	public String deleteMileStoneComment(SDRequestWrapper request) throws Exception {
		Long commentid = new Long(request.getParameter("commentid"));
		Long milestoneId = new Long(request.getParameter("milestoneid"));
		
		MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
		// The text is read before deleteEntityComment runs, so the DELETE history entry can keep
		// what was removed.
		form.setComments(CommonUtil.getInstance().getComment(commentid, "MileStone"));
		
		HistoryUtil.getInstance().createEntityHistory(null, form, "milestoneComment", "DELETE",new Long(milestoneId));
		
		CommonUtil.getInstance().deleteEntityComment("milestone", commentid);
		return viewMileStoneComments(request);
	}
}
