/*
 * Handles a web request's project comment actions in the same shape as the milestone handler,
 * using the "project" entity type and "projectComment" history entries. Adding a comment loads the
 * full project details for its history entry and notification. Update and delete build bare
 * ProjectForm objects that hold only the project id and comment text. Each action finishes with
 * the project's comments in "CommentsDetailsMap" and returns the "viewComments" view name.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.logging.Logger;

public class ProjectCommentUtil {
	
	private static Logger logger = Logger.getLogger(ProjectCommentUtil.class.getName());
	
	private static ProjectCommentUtil projectCommentUtil = null;
	
	/**
	 * Creates the one shared instance on first use, under the class lock.
	 */
	public static synchronized ProjectCommentUtil getInstance() throws Exception {
		if (projectCommentUtil == null) {
			projectCommentUtil = new ProjectCommentUtil();
		}
		return projectCommentUtil;
	}

	public String viewProjectComments(SDRequestWrapper request) throws Exception {
		String projectId = request.getParameter("projectid");
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(projectId, "project"));
		return "viewComments";
	}

	public String addProjectComment(SDRequestWrapper request) throws Exception {
		// The id is parsed first, so a bad "projectid" fails before the comment is written.
		Long projectId = new Long(request.getParameter("projectid"));
		String comment = request.getParameter("comment");

		CommonUtil.getInstance().addEnityComments("project", projectId, comment);
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(projectId, "project"));
		ArrayList notTypes = new ArrayList();
		notTypes.add("Notify_ProjectCommets");
		
		ProjectForm form=ProjectUtil.getInstance().getProjectDetails(projectId);
		form.setComments(comment);
		
		HistoryUtil.getInstance().createEntityHistory(null, form, "projectComment", "ADD", projectId);
		// The type list holds a single entry, so this form is sent only as a project-comment
		// notification.
		NotifyUtil.getInstance().sendNotification(form, notTypes);
		
		return "viewComments";
	}

	public String updateProjectComment(SDRequestWrapper request) throws Exception {
		String comment = request.getParameter("comment");
		Long commentid = new Long(request.getParameter("commentid"));
		String projectId = request.getParameter("projectid");
		
		// The new text goes on presForm and the stored text on prevForm, so the UPDATE history
		// entry shows both; both forms are filled before updateEnityComments replaces the stored
		// text.
		ProjectForm presForm = new ProjectForm();
		presForm.setProjectid(projectId);
		presForm.setComments(comment);
		
		ProjectForm prevForm = new ProjectForm();
		prevForm.setProjectid(projectId);
		prevForm.setComments(CommonUtil.getInstance().getComment(commentid, "Project"));
		
		// For a missing or non-numeric project id, new Long throws NumberFormatException here,
		// after the read but before the comment is changed.
		HistoryUtil.getInstance().createEntityHistory(prevForm, presForm, "projectComment", "UPDATE",new Long(projectId));
		
		CommonUtil.getInstance().updateEnityComments("project", commentid, comment);
		request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(projectId, "project"));
		return "viewComments";
	}

	public String deleteProjectComment(SDRequestWrapper request) throws Exception {
		Long projectId = new Long(request.getParameter("projectid"));
		Long commentid = new Long(request.getParameter("commentid"));
		
		ProjectForm form=new ProjectForm();
		form.setProjectid(projectId);
		// The stored text is fetched before deletion so the DELETE history entry keeps it.
		form.setComments(CommonUtil.getInstance().getComment(commentid, "Project"));
		HistoryUtil.getInstance().createEntityHistory(null, form, "projectComment", "DELETE",projectId);
		
		CommonUtil.getInstance().deleteEntityComment("project", commentid);
		// Reads "projectid" from the request again to list the comments that remain.
		return viewProjectComments(request);
	}
}
