/*
 * Manages knowledge-base topics: the request-driven actions (add, rename, change parent, delete)
 * read parameters into a TopicForm through SDFormUtil, check the user's solution permission,
 * validate the topic and its place in the tree, write through ResourcesUtil, post a success or
 * error message and return the name of the next view. A topic's parent is kept as a separate
 * TopicHierarchy row, and -1 is used throughout as the "no parent" value, which isTopicExists
 * accepts and getParentTopic returns when a topic has no such row. Descendant checks that keep the
 * tree free of cycles read a flat JSON array built from the cached hierarchy, where index 0 holds
 * the entry count and indices 1..n hold topicID/parentID pairs, and walk it recursively. The
 * remaining methods build JSON and map views for listing and the API, count solutions per topic,
 * narrow topics to a technician's support groups, and carry support groups and solution counts
 * between topics.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.TopicForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicUtil
{
	private static Logger logger = Logger.getLogger(TopicUtil.class.getName());

	/**
	 * Shared instance, created on the first getInstance call; it may be a class registered with
	 * ServiceDeskUtil under TOPIC_UTIL instead of TopicUtil itself.
	 */
	private static TopicUtil topicUtil = null;

	/**
	 * Assigned only inside getInstance on the first call. The request methods below append their
	 * messages through it, so an instance must be obtained through getInstance before any of them
	 * run.
	 */
	private static MessageUtil messageUtil=null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 * ServiceDeskUtil.getInstance() is called before its registry is asked for a TOPIC_UTIL class,
	 * and a plain TopicUtil is created when nothing is registered there.
	 */
	public static synchronized TopicUtil getInstance() throws Exception
	{
		if (topicUtil == null) {
			ServiceDeskUtil.getInstance();
			topicUtil = (TopicUtil) ServiceDeskUtil.getUtilClassInstance("TOPIC_UTIL",null);
			messageUtil=MessageUtil.getInstance();
			if (topicUtil == null) {
				topicUtil = new TopicUtil();
			}
		}
		return topicUtil;
	}

	/**
	 * Acts only when the add form was submitted, which is signalled by the addTopicButton
	 * parameter; otherwise nothing changes. Every path returns the list view, so the outcome is
	 * reported only through the appended message. A failed AddSolution permission check throws
	 * into the catch block like any other error.
	 */
	public String addTopic(SDRequestWrapper request) throws Exception 
	{
		TopicForm topicForm = new TopicForm();
		if(request.getParameter("addTopicButton") != null){
			try
			{
				SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
				logger.log(Level.FINEST, "topicName : {0}", topicForm.getTopicName());
				logger.log(Level.FINEST, "parentTopicID : {0}", topicForm.getParentTopicID());
				// A missing parent ID passes this test, and so does -1, because isTopicExists
				// treats -1 as existing. Any other parent ID must match a KB_Topics row, or the
				// noreference error is shown instead.
				if(topicForm.getParentTopicID() == null || isTopicExists(topicForm.getParentTopicID()))
				{
					// The mapping from getTopicDBToJForm includes TopicHierarchy:PARENTID, so the
					// built data object carries hierarchy data next to the KB_Topics row.
					DataObject dob = SDFormUtil.getInstance().loadFormToDO(topicForm, getTopicDBToJForm());
					// For a top-level topic the TopicHierarchy rows are dropped before the insert,
					// so such a topic is stored without a hierarchy row. This matches
					// getParentTopic, which reports -1 when no row exists.
					if(topicForm.getParentTopicID() == null || topicForm.getParentTopicID().longValue() == -1L){
						Criteria crit = null;
						dob.deleteRows("TopicHierarchy",crit);
					}
					dob = ResourcesUtil.getInstance().add(dob);
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.newtopic.add.success"));
					return "showTopicListView";
				}
				else
				{
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","sdp.solutions.newtopic.add.failure.noreference"));
					return "showTopicListView";
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while adding the topic details : ",e);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","sdp.solutions.newtopic.add.failure.defaulterror"));
				messageUtil.handleServiceDeskException(request, e);
				return "showTopicListView";
			}
		}
		return "showTopicListView";
	}
	
	/**
	 * Prepares the delete confirmation page by storing the topic, with its parent, under
	 * delTopicForm. A blank or missing topicID leaves the page without that attribute. A
	 * non-numeric topicID makes new Long throw, and the exception is only logged and handed to
	 * handleServiceDeskException.
	 */
	public String initiateDeleteTopic(SDRequestWrapper request)throws Exception
	{
		String returnTo = "showDeleteTopicConformation";
		try
		{	
			if(request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID")))
			{
				TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID")));
				// getTopicDetails returns an empty form when no row matches, so a null TopicID
				// means the topic is gone. The attribute is still set below even in that case.
				if(topicForm.getTopicID() == null)
				{
					returnTo = "showTopicListView";
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
				}
				request.setAttribute("delTopicForm", topicForm);
				logger.log(Level.FINEST, "topicID : {0}", topicForm.getTopicID());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error Occuered While Renaming Topic"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Deletes a topic after optionally moving its solutions and sub topics elsewhere. The
	 * DeleteSolution permission is checked before the cancel test, so a failed check takes the
	 * error path even on cancel. A cancel, or a missing or blank topicID, returns the list view
	 * without changing anything.
	 */
	public String deleteTopic(SDRequestWrapper request) throws Exception
	{
		TopicForm topicForm = new TopicForm();
		String returnTo = "showTopicListView";
		try {
			SolutionPermissionUtil.getInstance().checkIfUserAuthorized("DeleteSolution");
			if(request.getParameter("cancelButton") == null && request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))){
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
				Long topicID = topicForm.getTopicID();
				if(!isTopicExists(topicID)){
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
				}else {
					// Solutions and sub topics are moved before the KB_Topics row is deleted. A
					// validation error thrown in this step stops the delete. The solutions update
					// runs before the sub-topic checks, though, so a sub-topic error can come
					// after the solution move has already been written.
					callPreDeleteTopicOperations(topicForm);
					Criteria deleteTopicCrit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(deleteTopicCrit);
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.managetopics.deletetopic.success"));
				}
			}
		}
		catch (Exception e)
		{
			// callPreDeleteTopicOperations throws ServiceDeskException with a message key as its
			// text, for example the sametopicchosen key. That key is shown directly; an exception
			// with no message falls back to the default error key.
			String errorMsgStr = "sdp.solutions.managetopics.deletetopic.failure.defaulterror";
			if(e.getMessage() != null && !"".equals(e.getMessage())){
				errorMsgStr = e.getMessage();
			}
			logger.log(Level.SEVERE, "Error Occuered While Deleting Topic");
			e.printStackTrace();
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", errorMsgStr));
			messageUtil.handleServiceDeskException(request, e);
			returnTo = "showDeleteTopicConformation";
		}
		// When the confirmation page is shown again, it shows the submitted form with both move
		// checkboxes cleared, so the user must choose them again.
		if("showDeleteTopicConformation".equals(returnTo)){
			topicForm.setChangeSolutionParent(null);
			topicForm.setMoveSubTopics(null);
			request.setAttribute("delTopicForm", topicForm);
		}
		return returnTo;
	}

	/**
	 * A single bulk update repoints every direct child, meaning each TopicHierarchy row whose
	 * PARENTID is oldParentTopicID. Grandchildren keep their own parent rows, so each whole
	 * subtree moves along with its root.
	 */
	public void changeParentForSubTopics(Long oldParentTopicID, Long newParentTopicID) throws Exception
	{
		UpdateQuery subTopicsUpdateQuery = new UpdateQueryImpl("TopicHierarchy");
		subTopicsUpdateQuery.setUpdateColumn("PARENTID",newParentTopicID);
		subTopicsUpdateQuery.setCriteria(new Criteria(Column.getColumn("TopicHierarchy", "PARENTID"), oldParentTopicID, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(subTopicsUpdateQuery);
	}

	/**
	 * The checkbox fields hold "on" when ticked. Moving onto the topic being deleted is refused,
	 * and so is moving sub topics onto one of its own descendants. For example, deleting topic 5
	 * with sub topics sent to 8, where 8 is a grandchild of 5: getSubTopicIds(5) contains 8, so
	 * the subtopicchosen error is thrown.
	 */
	private void callPreDeleteTopicOperations(TopicForm topicForm) throws Exception {
		Long topicID = topicForm.getTopicID();
		logger.log(Level.INFO,"changeSolutionParent : {0}",topicForm.getChangeSolutionParent());
		logger.log(Level.INFO,"moveSubTopics : {0}",topicForm.getMoveSubTopics());
		logger.log(Level.INFO,"subTopicParentID : {0}",topicForm.getSubTopicParentID());
		logger.log(Level.INFO,"solutionParentID : {0}",topicForm.getSolutionParentID());
		logger.log(Level.FINEST, "topicID : {0}", topicID);
		if(topicForm.getChangeSolutionParent() != null && topicForm.getChangeSolutionParent().equals("on")){
			// When no target is given, the comparison with null is false, so the update below runs
			// with a null target.
			if(topicID.equals(topicForm.getSolutionParentID())){
				throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");
			}
			changeTopicForSolutions(topicID,topicForm.getSolutionParentID());
		}
		if(topicForm.getMoveSubTopics() != null && topicForm.getMoveSubTopics().equals("on")){
			if(topicID.equals(topicForm.getSubTopicParentID())){
				throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");
			}
			// The sub-topic lookup goes through getInstance, so a registered replacement class
			// supplies the descendant list.
			ArrayList subTopics = getInstance().getSubTopicIds(topicID);
			if(subTopics.size()>0 && subTopics.contains(topicForm.getSubTopicParentID())){
				throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.subtopicchosen");
			}
			changeParentForSubTopics(topicID, topicForm.getSubTopicParentID());
		}
	}
	
	/**
	 * Moves every solution filed under topicID to solutionParentID in a single bulk update. The
	 * target is not checked for existence here.
	 */
	public void changeTopicForSolutions(Long topicID, Long solutionParentID) throws Exception {
		UpdateQuery solutionParentUpdateQuery = new UpdateQueryImpl("Solution");
		solutionParentUpdateQuery.setUpdateColumn("TOPICID",solutionParentID);
		solutionParentUpdateQuery.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(solutionParentUpdateQuery);
	}

	/**
	 * Loads the stored topic into the form first, then overlays the request parameters, then
	 * writes the form back into the same data object. Any field absent from the request therefore
	 * keeps its stored value. Needs the UpdateSolution permission. An unknown ID returns the list
	 * view with the nodata error, and any exception returns the rename form with an error.
	 */
	public String renameTopic(SDRequestWrapper request) throws Exception 
	{
		String returnTo = "showTopicListView";
		if(request.getParameter("topicID") != null){
			try
			{
				SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
				// new Long throws on a non-numeric ID; the catch block below turns that into the
				// rename-form error path.
				Long topicID = new Long(request.getParameter("topicID"));
				if(!isTopicExists(topicID)){
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
					return returnTo;
				}
				TopicForm topicForm = new TopicForm();
				DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
				SDFormUtil.getInstance().updateDOTOForm(dob, topicForm,getTopicDBToJForm());
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
				SDFormUtil.getInstance().updateFormToDO(dob, topicForm,getTopicDBToJForm());
				ResourcesUtil.getInstance().update(dob);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.solutions.managetopics.renametopic.save.success"));
			}
			catch(Exception e)
			{
				returnTo = "showRenameTopicForm";
				logger.log(Level.SEVERE,"Error Occuered While Renaming Topic");
				e.printStackTrace();
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.renametopic.save.failure.defaulterror"));
				messageUtil.handleServiceDeskException(request, e);
			}
		}
		return returnTo;
	}

	/**
	 * Prepares the rename page by storing the topic under renameTopicForm. It falls back to the
	 * list view with an error when the ID matches no topic, and the attribute is still set in that
	 * case.
	 */
	public String initiateRenameTopic(SDRequestWrapper request) throws Exception 
	{
		String returnTo = "showRenameTopicForm";
		try
		{
			if(request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))){
				TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID")));
				if(topicForm.getTopicID() == null)
				{
					returnTo = "showTopicListView";
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
				}
				request.setAttribute("renameTopicForm", topicForm);
				logger.log(Level.FINEST, "topicID : {0}", topicForm.getTopicID());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error Occuered While Renaming Topic"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Prepares the change-parent page. The form's ParentTopicID is filled from getParentTopic, so
	 * a top-level topic shows -1 rather than null.
	 */
	public String initiateChangeParent(SDRequestWrapper request) throws Exception 
	{
		String returnTo = "showChangeParentTopicForm";
		try
		{
			if(request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))){
				TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID")));
				if(topicForm.getTopicID() == null)
				{
					returnTo = "showTopicListView";
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
				}
				topicForm.setParentTopicID(getParentTopic(topicForm.getTopicID()));
				request.setAttribute("changeParentTopicForm", topicForm);
				logger.log(Level.INFO, "topicID : {0}", topicForm.getParentTopicID());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error Occuered While Changing parent Topic"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Replaces the topic's parent link: any existing TopicHierarchy row is deleted, and a new one
	 * is added only when the parent is not -1, so top-level topics end up with no row.
	 * ParentTopicID must not be null, because longValue is called on it.
	 */
	public void changeParent(TopicForm topicForm) throws Exception
	{
		Criteria delCriteria = new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), topicForm.getTopicID(), QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(delCriteria);

		if(topicForm.getParentTopicID().longValue() != -1L){
			DataObject dob = DataAccessUtil.getInstance().constructDataObject();
			Row topicHierarchyRow = new Row("TopicHierarchy");
			topicHierarchyRow.set("TOPICID", topicForm.getTopicID());
			topicHierarchyRow.set("PARENTID", topicForm.getParentTopicID());
			dob.addRow(topicHierarchyRow);
			ResourcesUtil.getInstance().add(dob);
		}
	}

	/**
	 * Validates a requested parent change and applies it. Each failing check overwrites
	 * errorMsgKey, so the last failure found is the one shown. On any validation or write failure
	 * the change-parent form is shown again with the stored topic details. A null topicID makes
	 * the equals call throw into the outer catch, which returns the list view.
	 */
	public String changeTopicParent(SDRequestWrapper request) throws Exception
	{
		try
		{
			SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
			String errorMsgKey = "";
			TopicForm topicForm = new TopicForm();
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
			Long topicID = topicForm.getTopicID();
			Long parentTopicID = topicForm.getParentTopicID();
			if(topicID.equals(parentTopicID)){
				errorMsgKey = "sdp.solutions.changeparent.save.failure.sametopic";
			}
			if(!isTopicExists(topicForm.getTopicID()))
			{
				errorMsgKey = "sdp.solutions.changeparent.viewdetails.failure.nodata";
			}

			try{
				// This check keeps the tree free of cycles. For example, moving topic 3 under its
				// child 7: getSubTopicIds(3) contains 7, so the subtopic error is set.
				ArrayList subTopics = getInstance().getSubTopicIds(topicID);
				if(subTopics.size()>0 && subTopics.contains(parentTopicID)){
					errorMsgKey = "sdp.solutions.changeparent.save.failure.subtopic";
				}
			}
			catch (Exception e) {
				errorMsgKey = "sdp.solutions.changeparent.save.failure.topichierarchy";
			}

			if(!"".equals(errorMsgKey)){
				// The form is reloaded from the database, so the page shows the stored values, not
				// the rejected ones.
				topicForm = getTopicDetails(topicID);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", errorMsgKey));
				request.setAttribute("changeParentTopicForm", topicForm);
				return "showChangeParentTopicForm";
			}

			try{
				changeParent(topicForm);
			}
			catch (Exception e) {
				topicForm = getTopicDetails(topicID);
				logger.log(Level.SEVERE,"Exception while changing the parent topic : ",e);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.changeparent.save.failure.defaulterror"));
				request.setAttribute("changeParentTopicForm", topicForm);
				return "showChangeParentTopicForm";
			}
		}
		catch (Exception e) {
			messageUtil.handleServiceDeskException(request, e);
		}
		return "showTopicListView";
	}

	/**
	 * Returns an empty form, with a null TopicID, when no topic matches; callers test for that.
	 * ParentTopicID comes from the left-joined hierarchy row and stays null for a top-level topic.
	 */
	public TopicForm getTopicDetails(Long topicID) throws Exception
	{
		TopicForm topicForm = new TopicForm();
		DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
		SDFormUtil.getInstance().updateDOTOForm(dob, topicForm,getTopicDBToJForm());
		return topicForm;
	}

	private SelectQuery getTopicDetailsSelectQuery(Long topicID) throws Exception
	{
		SelectQuery topicQuery = new SelectQueryImpl(Table.getTable("KB_Topics"));
		topicQuery.addSelectColumn(Column.getColumn("KB_Topics", "*"));
		// A left join is used so that a top-level topic, which has no TopicHierarchy row, is still
		// returned.
		Join topicHierarchyJoin = new Join("KB_Topics","TopicHierarchy", new String[] {"TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
		topicQuery.addJoin(topicHierarchyJoin);
		topicQuery.addSelectColumn(Column.getColumn("TopicHierarchy", "*"));
		Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
		topicQuery.setCriteria(topicCriteria);
		return topicQuery;
	}

	/**
	 * Whether the topic is in the trash (its ISDELETED flag set).
	 */
	public Boolean isTrashedTopic(Long topicID) throws Exception
	{
		Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
		// getRow gives null when no topic matches, so an unknown topic counts as not trashed.
		Row row = DataAccessUtil.getInstance().get("KB_Topics", topicCriteria).getRow("KB_Topics");
		// A null ISDELETED also reads as not trashed.
		return row != null && Boolean.TRUE.equals(row.get("ISDELETED"));
	}

	/**
	 * A null ID is reported as not existing. -1, the "no parent" value, is reported as existing
	 * without any database read, which lets top-level choices pass the parent checks. Any other ID
	 * exists when it matches a KB_Topics row.
	 */
	public Boolean isTopicExists(Long topicID) throws Exception
	{
		if(topicID == null){
			return false;
		}
		else if((new Long(-1L)).equals(topicID))
		{
			return true;
		}
		Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("KB_Topics", topicCriteria);
		return dob.containsTable("KB_Topics");
	}

	/**
	 * Maps "Table:COLUMN" keys to TopicForm property names. SDFormUtil uses the same table in both
	 * directions, from rows to the form and from the form to rows. A new table is built on each
	 * call, so one caller's changes never reach another.
	 */
	public Hashtable getTopicDBToJForm() throws Exception
	{
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("KB_Topics:TOPICID", "TopicID");
		dbToJForm.put("KB_Topics:TOPICNAME", "TopicName");
		
		dbToJForm.put("TopicHierarchy:PARENTID", "ParentTopicID");

		dbToJForm.put("uvhFKList", new String[] { "TopicHierarchy:TOPICID" });
		dbToJForm.put("uvhPKColumn", "KB_Topics:TOPICID");
		return dbToJForm;
	}

	/**
	 * Maps request parameter names to TopicForm property names. The one table covers the
	 * parameters of every topic action: add, rename, change parent and delete.
	 */
	public Hashtable getTopichtmlTOJForm() throws Exception
	{
		Hashtable htmlTOJForm = new Hashtable();

		htmlTOJForm.put("changeSolutionParent", "ChangeSolutionParent");

		htmlTOJForm.put("topicID", "TopicID");
		htmlTOJForm.put("moveSubTopics", "MoveSubTopics");

		htmlTOJForm.put("solutionParentID", "SolutionParentID");

		htmlTOJForm.put("subTopicParentID", "SubTopicParentID");
		
		htmlTOJForm.put("topicName", "TopicName");

		htmlTOJForm.put("parentTopicID", "ParentTopicID");

		return htmlTOJForm;
	}

	/**
	 * Looks up the hierarchy row by a template row holding only TOPICID. It returns -1 when the
	 * topic has no row, which is the same value addTopic and changeParent use for top level. If
	 * there are several rows, getFirstValue takes the first one.
	 */
	public Long getParentTopic(Long topicID) throws Exception
	{
		Row row = new Row("TopicHierarchy");
		row.set("TOPICID", topicID);
		DataObject topicDO = DataAccessUtil.getInstance().get("TopicHierarchy", row);
		if(topicDO.containsTable("TopicHierarchy")){
			Long parentTopicID = (Long) topicDO.getFirstValue("TopicHierarchy", "PARENTID");
			logger.log(Level.FINEST, "topicID : {0} parent topicID : {1}", new Object[] {topicID,parentTopicID});
			return parentTopicID;
		}
		logger.log(Level.FINEST, "No parent topic for the topicID {0}", topicID);
		return new Long(-1L);
	}
	public String getTopicName(Long topicID) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
		String topicName = (String) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICNAME");
		logger.log(Level.FINEST, "topicID : {0} topicName : {1}", new Object[] {topicID,topicName});
		return topicName;
	}

	/**
	 * Same lookup as getTopicID, under a second name.
	 */
	public Long getTopicIDFromName(String topicName) throws Exception
	{
		return getTopicID(topicName);
	}

	/**
	 * Looks up the ID of the topic whose name matches topicName.
	 */
	public Long getTopicID(String topicName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), topicName, QueryConstants.EQUAL,Boolean.FALSE);
		Long topicID = (Long) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICID");
		logger.log(Level.FINEST, "topicID : {0} topicName : {1}", new Object[] {topicID,topicName});
		return topicID;
	}

	/**
	 * Collects every descendant at any depth, not only direct children, in depth-first order. The
	 * topic itself is excluded, and a leaf gives an empty list. The hierarchy comes from
	 * getTopicsHierarchyDetails, which may serve it from the cache.
	 */
	public ArrayList getSubTopicIds(Long topicID) throws Exception
	{
		ArrayList TopicIds = new ArrayList();
		TopicIds = getSubTopicsIds(getTopicsHierarchyDetails(), TopicIds, topicID);
		return TopicIds;
	}
	
	// Recursively collects all descendants of topicID from the hierarchy array (index 0 holds the count)
	private ArrayList getSubTopicsIds(JSONArray topicsHierarchyDetails, ArrayList topicIds, Long topicID)throws Exception
	{

		// Element 0 carries only the entry count; the pairs start at index 1.
		JSONObject topicsHierarchyCount = topicsHierarchyDetails.getJSONObject(0);
		// The bound is inclusive because the pairs occupy indices 1..count. Each recursion level
		// scans the whole array again. The recursion ends only if the hierarchy has no cycles,
		// which the descendant checks in changeTopicParent and callPreDeleteTopicOperations
		// maintain.
		for (int i = 1; i <= topicsHierarchyCount.getInt("topicsHierarchyCount"); i++)
		{
			JSONObject topicsHierarchy = topicsHierarchyDetails.getJSONObject(i);
			// Example: with pairs 2→1, 3→2 and 4→1, a call for topic 1 finds 2, recurses to find
			// 3, then continues and finds 4, giving [2, 3, 4].
			if (topicsHierarchy.getLong("parentID") == topicID.longValue())
			{
				topicIds.add(new Long(topicsHierarchy.getLong("topicID")));
				getSubTopicsIds(topicsHierarchyDetails, topicIds, (topicsHierarchy.getLong("topicID")));
			}
		}
		return topicIds;	
	}


	/**
	 * Counts all descendants, not just the direct children.
	 */
	public Long getSubTopicsCount(Long topicID) throws Exception
	{
		Integer subTopicCount = getSubTopicIds(topicID).size();
		return subTopicCount.longValue();
	}

	/**
	 * Builds the count map for every topic on each call, then picks one entry. A topic with no
	 * solutions gives 0.
	 */
	public Long getSolutionCount(Long topicID) throws Exception
	{
		Map solutionsCount = allTopicsSolutionCount();
		if(solutionsCount.get(topicID) != null){
			return (Long) solutionsCount.get(topicID);
		}
		return 0L;
	}
	
	
	/**
	 * Adds the per-topic solution counts, keyed by topic ID, to the details built by
	 * getTopicsDetailsAsJSONObj.
	 */
	public JSONObject getTopicsDetailsWithSolutionsCountAsJSONObj() throws Exception 
	{
		JSONObject allTopicDetails = getTopicsDetailsAsJSONObj();
		allTopicDetails.put("solutionsCount", allTopicsSolutionCount());
		return allTopicDetails;
	}
	
	/**
	 * Reads only SOLUTIONID and TOPICID for every solution and counts the rows per TOPICID value.
	 * For example, solutions filed under topics 4, 4 and 9 give {4: 2, 9: 1}. Solutions with a
	 * null TOPICID are counted under a null key, which HashMap allows.
	 */
	private Map allTopicsSolutionCount() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
		sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID"));
		sqImpl.addSelectColumn(Column.getColumn("Solution","TOPICID"));
		Map solutionsCount = new HashMap();
		DataObject topicDO = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINEST, "Topic DO is {0}", topicDO);
		Iterator it = topicDO.getRows("Solution");
		// Holds only the value about to be stored; the running total per topic lives in the map.
		Long solCount_Topic = 0L;
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			if (row != null)
			{
				//increment the solutionsCount Count for each of its solution
				if (solutionsCount.get(row.get("TOPICID")) == null)
				{
				    solCount_Topic=1L;
				}
				else
				{	
				 solCount_Topic=((Long)solutionsCount.get(row.get("TOPICID")))+1L;
				}
				solutionsCount.put(row.get("TOPICID"), solCount_Topic);
			}
		}
		return solutionsCount;
	}


	/**
	 * Combines three parts: the topic list, the hierarchy array (both in the count-at-index-0
	 * layout), and the current account's SelectedTopicsId preference. The preference is stored as
	 * its raw string, or as JSON null when unset, inside a nested personalizedTopics object.
	 */
	public JSONObject getTopicsDetailsAsJSONObj() throws Exception
	{
		JSONArray topicDetails = new JSONArray();
		JSONArray topicHierarchyDetails = new JSONArray();
		JSONObject allTopicDetails = new JSONObject();
		JSONObject personalizedTopicsJSON = new JSONObject();
		topicDetails = getTopicDetails();
		allTopicDetails.put("topicDetails",topicDetails);
		topicHierarchyDetails = getTopicsHierarchyDetails();
		allTopicDetails.put("topicHierarchyDetails", topicHierarchyDetails);
		String personalizedTopics=ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(),"SelectedTopicsId");
		if(personalizedTopics!=null)
		{
			personalizedTopicsJSON.put("personalizedTopics",personalizedTopics);
		}
		else
		{
			personalizedTopicsJSON.put("personalizedTopics",JSONObject.NULL);
		}
		allTopicDetails.put("personalizedTopics",personalizedTopicsJSON);
		return allTopicDetails;
	}

	/**
	 * Builds the whole topic array only to read the count stored at index 0.
	 */
	public int getTopicsCount() throws Exception
	{
		JSONArray topicDetails = getTopicDetails();
		JSONObject topicsCountobj = topicDetails.getJSONObject(0);
		return topicsCountobj.getInt("topicsDetailsCount");
	}


	/**
	 * Layout: index 0 holds {topicsDetailsCount: n}, and indices 1..n hold {topicID, topicName} in
	 * name order. Entries are put starting at index 1, so org.json pads index 0 with null until
	 * the count is written there at the end.
	 */
	protected JSONArray getTopicDetails() throws Exception
	{
		JSONArray topicDetails = new JSONArray();
		Map topicDetailsMap = new HashMap();
		DataObject topicDO = getTopicDetailsDataObject();
		logger.log(Level.FINEST, "Topic DO is {0}", topicDO);
		Iterator it = topicDO.getRows("KB_Topics");
		int topicsCount = 0;
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			if (row != null)
			{
				topicsCount++;
				topicDetailsMap.put("topicID", row.get("TOPICID"));
				topicDetailsMap.put("topicName", row.get("TOPICNAME"));
			}
			topicDetails.put(topicsCount, topicDetailsMap);
			// Each entry is filled in a new map.
			topicDetailsMap = new HashMap();
		}
		topicDetailsMap.put("topicsDetailsCount", topicsCount);
		topicDetails.put(0, topicDetailsMap);
		return topicDetails;
	}

	/**
	 * Same array layout as getTopicDetails, with {topicID, parentID} pairs. The inner join yields
	 * one entry per TopicHierarchy row, so top-level topics never appear. The query result is
	 * cached under ALL_SUBTOPICS together with the two table names. An empty result is not cached,
	 * so the database is queried again on each call until hierarchy rows exist.
	 */
	protected JSONArray getTopicsHierarchyDetails() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics"));
		Join join = new Join ("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"},Join.INNER_JOIN);
		sqImpl.addJoin(join);
		// Sorting by topic name sets the order in which getSubTopicIds meets siblings.
		SortColumn sortCol = new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
		sqImpl.addSelectColumn(Column.getColumn(null, "*"));
		// The query above is built even when the cache answers.
		DataObject topicDO = (DataObject)CacheUtil.getFromCache("ALL_SUBTOPICS");
		if(topicDO == null || topicDO.isEmpty()){
			topicDO = DataAccessUtil.getInstance().get(sqImpl);
			if(!topicDO.isEmpty()){
				ArrayList tableNames = new ArrayList();
				tableNames.add("KB_Topics");
				tableNames.add("TopicHierarchy");
				CacheUtil.addToCache("ALL_SUBTOPICS",topicDO,tableNames);
			}
		}
		Iterator it = topicDO.getRows("TopicHierarchy");
		int topicsCount = 0;
		Map topicDetailsMap = new HashMap();
		JSONArray topicHierarchyDetails = new JSONArray();
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			if (row != null)
			{
				topicsCount++;
				topicDetailsMap.put("topicID", row.get("TOPICID"));
				topicDetailsMap.put("parentID", row.get("PARENTID"));
			}
			topicHierarchyDetails.put(topicsCount, topicDetailsMap);
			topicDetailsMap = new HashMap();
		}
		topicDetailsMap.put("topicsHierarchyCount", topicsCount);
		topicHierarchyDetails.put(0, topicDetailsMap);
		return topicHierarchyDetails;
	}
	
	/**
	 * Maps each topic ID to its name in upper case.
	 */
	public HashMap getTopicDetailsAsHashMAp() throws Exception
	{
		HashMap topicDetailsMap = new HashMap();
		DataObject topicDO = getTopicDetailsDataObject();
		logger.log(Level.FINEST, "Topic DO is {0}", topicDO);
		Iterator it = topicDO.getRows("KB_Topics");
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			if (row != null)
			{
				String topicName=row.get("TOPICNAME").toString().toUpperCase();
				topicDetailsMap.put(row.get("TOPICID"), topicName);
			}
		}
		return topicDetailsMap;
	}

	/**
	 * Every topic row sorted by name, with no filter, so trashed topics are included.
	 */
	public DataObject getTopicDetailsDataObject() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics"));
		sqImpl.addSelectColumn(Column.getColumn(null, "*"));
		SortColumn sc = new SortColumn("KB_Topics", "TOPICNAME", true);
		sqImpl.addSortColumn(sc);
		DataObject topicDO = DataAccessUtil.getInstance().get(sqImpl);
		return topicDO;
	}

	/**
	 * One id/value JSON object per topic, with parent_topic_id added. The parent comes from the
	 * already fetched data object rather than a query per topic. A topic without a hierarchy row
	 * gets JSON null.
	 */
	public JSONArray getAllTopicsJsonArray() throws Exception{
		SelectQueryImpl topiSql = new SelectQueryImpl(Table.getTable("KB_Topics"));
		topiSql.addSelectColumn(Column.getColumn("KB_Topics","*"));
		Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {"TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
		topiSql.addJoin(join);
		topiSql.addSelectColumn(Column.getColumn("TopicHierarchy","*"));
		DataObject topicDO = DataAccessUtil.getInstance().get(topiSql);
		JSONArray returnArray = new JSONArray();
		if(topicDO.containsTable("KB_Topics")){
			Iterator iter = topicDO.getRows("KB_Topics");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String topicName = (String)row.get("TOPICNAME");
				Long topicID = (Long)row.get("TOPICID");
				JSONObject topicJson = SDPAPIReferEntityUtil.getInstance().getAsIDValueJson(topicID, topicName);
				Criteria crit = new Criteria(Column.getColumn("TopicHierarchy","TOPICID"),topicID,QueryConstants.EQUAL);
				Row parentTopicRow = topicDO.getRow("TopicHierarchy",crit);
				topicJson.put("parent_topic_id",parentTopicRow != null ? (Long)parentTopicRow.get("PARENTID") : JSONObject.NULL);
				returnArray.put(topicJson);
			}
		}
		return returnArray;
	}

	/**
	 * Static helper that returns null for a null ID; otherwise it builds {id, name} with the name
	 * from getTopicName.
	 */
	public static JSONObject getTopicAsJson(Long topicId) throws Exception{
		JSONObject topicObj = null;
		if(topicId != null){
			topicObj = new JSONObject();
			String topicName = getInstance().getTopicName(topicId);
			topicObj.put("id", topicId);
			topicObj.put("name", topicName);
		}
		return topicObj;
	}
	/**
	 * Topic IDs mapped to the group, in row order; the list is empty when the group has no
	 * mappings.
	 */
	public ArrayList getTopicsFromGroup(Long topicGroupId) throws Exception {
		ArrayList topicList = new ArrayList();
		SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("TopicGroupMapping"));
		sq.addSelectColumn(Column.getColumn("TopicGroupMapping","*"));
		sq.setCriteria(new Criteria(Column.getColumn("TopicGroupMapping","TOPICGROUPID"),topicGroupId,QueryConstants.EQUAL));
		DataObject topicgroupDO = DataAccessUtil.getInstance().get(sq);
		if(!topicgroupDO.isEmpty()) {
			Iterator iter =  topicgroupDO.getRows("TopicGroupMapping");
			while(iter.hasNext()) {
				Row r = (Row)iter.next();
				topicList.add((Long)r.get("TOPICID"));
			}
		}
		return topicList;
	}
	/**
	 * Follows the solution to its topic's group mappings and then to the groups, collecting
	 * GROUPNAME values. With the left joins, a solution whose topic is in no group, or an unknown
	 * solution ID, gives an empty list.
	 */
	public ArrayList getTopicgroupsForSolution(Long solid) throws Exception {
		ArrayList tgList = new ArrayList();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Solution"));
		sq.addSelectColumn(Column.getColumn("KB_TopicGroup","*"));
		sq.addSelectColumn(Column.getColumn("Solution","*"));
		sq.addSelectColumn(Column.getColumn("TopicGroupMapping","*"));
		sq.addJoin(new Join("Solution","TopicGroupMapping",new String[]{"TOPICID"},new String[]{"TOPICID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("TopicGroupMapping","KB_TopicGroup",new String[]{"TOPICGROUPID"},new String[]{"TOPICGROUPID"},Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("Solution","SOLUTIONID"),solid,QueryConstants.EQUAL));
		DataObject tgDO = DataAccessUtil.getInstance().get(sq);
		Iterator iter = tgDO.getRows("KB_TopicGroup");
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			tgList.add(row.get("GROUPNAME"));
		}
		return tgList;
	}

	/**
	 * The topic's row, or an empty data object when there is no such topic.
	 */
	public DataObject getTopicDetailsDob(Long topicID) throws Exception {
		return DataAccessUtil.getInstance().get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL));
	}

	/**
	 * The parent of the topic with its support groups (KB_Topics and TopicQueueMapping rows);
	 * empty for a topic at the top.
	 */
	public DataObject getParentTopicDO(long topicID) throws Exception {
		// getParentTopic gives -1 for a top-level topic, and a null result is also mapped to -1;
		// that value is then used as the KB_Topics ID to look up.
		Long parentID = getParentTopic(topicID);
		SelectQuery query = new SelectQueryImpl(Table.getTable("KB_Topics"));
		// A left join is used so that a parent with no support groups still returns its KB_Topics
		// row.
		query.addJoin(new Join("KB_Topics", "TopicQueueMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("KB_Topics", "*"));
		query.addSelectColumn(Column.getColumn("TopicQueueMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), parentID == null ? -1L : parentID, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Narrows the criteria to the topics the technician sees: those without support groups and
	 * those mapped to a group of his. An administrator sees every topic.
	 */
	public Criteria getCriteriaForTechnician(Criteria criteria, Long userID) throws Exception {
		// A null user or an SDAdmin user gets the caller's criteria back unchanged, which may be
		// null.
		if (userID == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)) {
			return criteria;
		}
		// The explicit null branch is needed because in SQL a NOT_EQUAL test is never true for a
		// NULL column, so topics with an unset flag would otherwise drop out.
		Criteria visible = new Criteria(Column.getColumn("KB_Topics", "HAS_SUPPORT_GROUP"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
				.or(new Criteria(Column.getColumn("KB_Topics", "HAS_SUPPORT_GROUP"), null, QueryConstants.EQUAL));
		// The keys of the technician's queue map are the queue IDs used in the IN test below.
		Object[] queues = com.adventnet.servicedesk.util.QueueUtil.getInstance().getQueuesOfTech(userID).keySet().toArray();
		if (queues.length > 0) {
			DataObject mapped = DataAccessUtil.getInstance().get("TopicQueueMapping", new Criteria(Column.getColumn("TopicQueueMapping", "QUEUEID"), queues, QueryConstants.IN));
			ArrayList<Long> topicIDs = new ArrayList<>();
			Iterator it = mapped.getRows("TopicQueueMapping");
			while (it.hasNext()) {
				topicIDs.add((Long) ((Row) it.next()).get("TOPICID"));
			}
			// The IN clause is added only when at least one mapped topic was found. For example, a
			// technician in queues 3 and 5, with mappings (topic 10, queue 3) and (topic 11, queue
			// 7), sees topics without groups plus topic 10.
			if (!topicIDs.isEmpty()) {
				visible = visible.or(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicIDs.toArray(new Long[0]), QueryConstants.IN));
			}
		}
		// The visibility test is ANDed onto the caller's own criteria.
		return criteria == null ? visible : criteria.and(visible);
	}

	/**
	 * The topics as a tree: each top topic with its id, name and sub_topics (and, when asked, its
	 * solution_count and deleted flag); trashed topics only when trashView.
	 */
	public JSONObject[] getAllTopicsJsonObj(boolean trashView, boolean withCountAndDeleted) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("KB_Topics"));
		query.addJoin(new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("KB_Topics", "*"));
		query.addSelectColumn(Column.getColumn("TopicHierarchy", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true));
		// The topics are first restricted to what the current user may see.
		Criteria criteria = getCriteriaForTechnician(null, ServiceDeskUtil.getInstance().getUserId());
		if (!trashView) {
			// Rows whose ISDELETED is NULL count as live, for the same SQL reason as in
			// getCriteriaForTechnician.
			Criteria live = new Criteria(Column.getColumn("KB_Topics", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("KB_Topics", "ISDELETED"), null, QueryConstants.EQUAL));
			criteria = criteria == null ? live : criteria.and(live);
		}
		query.setCriteria(criteria);
		DataObject topicDO = DataAccessUtil.getInstance().get(query);
		// Insertion order keeps the name sort, so the top-level list and every sub_topics array
		// stay alphabetical.
		Map<Long, JSONObject> topics = new java.util.LinkedHashMap<>();
		Iterator it = topicDO.getRows("KB_Topics");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject topic = new JSONObject().put("id", row.get("TOPICID")).put("name", row.get("TOPICNAME")).put("sub_topics", new JSONArray());
			if (withCountAndDeleted) {
				topic.put("solution_count", row.get("SOLUTION_COUNT") == null ? 0L : row.get("SOLUTION_COUNT"));
				topic.put("deleted", Boolean.TRUE.equals(row.get("ISDELETED")));
			}
			topics.put((Long) row.get("TOPICID"), topic);
		}
		ArrayList<JSONObject> top = new ArrayList<>();
		// Children are attached to their parent's JSONObject by reference. A child placed before
		// or after its parent is itself attached still ends up at the right depth.
		for (Map.Entry<Long, JSONObject> entry : topics.entrySet()) {
			Row hierarchy = topicDO.getRow("TopicHierarchy", new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), entry.getKey(), QueryConstants.EQUAL));
			// A parent absent from the map, because it was filtered out, trashed or never stored,
			// leaves the topic at top level. For example, topic 12 under a hidden topic 4 is
			// returned as a top-level topic.
			JSONObject parent = hierarchy == null ? null : topics.get(hierarchy.get("PARENTID"));
			if (parent != null) {
				parent.getJSONArray("sub_topics").put(entry.getValue());
			} else {
				top.add(entry.getValue());
			}
		}
		return top.toArray(new JSONObject[0]);
	}

	/**
	 * The ids of the solutions filed under the topics (with those in the trash when asked), or
	 * null when there are none.
	 */
	public Long[] getSolutionIds(ArrayList topicIDs, boolean withTrashed) throws Exception {
		// The inner join drops solutions that have no SolutionInfo row. A null DELETEDTIME marks a
		// solution as not in the trash. The method returns null rather than an empty array, so
		// callers must check for null, as getSolutionObject does.
		SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
		query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Solution", "*"));
		query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("Solution", "TOPICID"), topicIDs.toArray(new Long[0]), QueryConstants.IN);
		if (!withTrashed) {
			criteria = criteria.and(new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject solDO = DataAccessUtil.getInstance().get(query);
		ArrayList<Long> ids = new ArrayList<>();
		Iterator it = solDO.getRows("Solution");
		while (it.hasNext()) {
			ids.add((Long) ((Row) it.next()).get("SOLUTIONID"));
		}
		return ids.isEmpty() ? null : ids.toArray(new Long[0]);
	}

	/**
	 * The solutions of the topics by id, each with its topic and the topic's support groups
	 * ("topic", "has_support_group", "support_group_mapping").
	 */
	public Map<Long, JSONObject> getSolutionObject(Long[] topicIDs) throws Exception {
		// Makes two queries per topic, one for its queue mappings and one for its solutions,
		// trashed ones included. Null IDs are skipped. All solutions of one topic share the same
		// groups array in their entries.
		Map<Long, JSONObject> solutions = new HashMap<>();
		for (Long topicID : topicIDs) {
			if (topicID == null) {
				continue;
			}
			DataObject topicDO = DataAccessUtil.getInstance().get("TopicQueueMapping", new Criteria(Column.getColumn("TopicQueueMapping", "TOPICID"), topicID, QueryConstants.EQUAL));
			JSONArray groups = new JSONArray();
			Iterator it = topicDO.getRows("TopicQueueMapping");
			while (it.hasNext()) {
				groups.put(((Row) it.next()).get("QUEUEID"));
			}
			Long[] solutionIDs = getSolutionIds(new ArrayList(java.util.Arrays.asList(topicID)), true);
			for (int i = 0; solutionIDs != null && i < solutionIDs.length; i++) {
				solutions.put(solutionIDs[i], new JSONObject().put("topic", topicID).put("has_support_group", groups.length() > 0).put("support_group_mapping", groups));
			}
		}
		return solutions;
	}

	/**
	 * Keeps each solution's support groups within its topic's: the groups its topic does not
	 * have are taken off it.
	 */
	public void updateSolutionfields(Map<Long, JSONObject> solutions) throws Exception {
		for (Map.Entry<Long, JSONObject> solution : solutions.entrySet()) {
			JSONObject topic = solution.getValue();
			if (!topic.optBoolean("has_support_group")) {
				continue;
			}
			Criteria criteria = new Criteria(Column.getColumn("SolutionQueueMapping", "SOLUTIONID"), solution.getKey(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("SolutionQueueMapping", "QUEUEID"), topic.getJSONArray("support_group_mapping").toList().toArray(), QueryConstants.NOT_IN));
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	/**
	 * Gives the topic's support groups (the input's support_group_mapping) to all its sub topics
	 * when configure_child_topics is true; the sub topics are kept for the solutions' refresh.
	 */
	public void configureChildTopics(long topicID, JSONObject input, String configureChild, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {
		// The sub-topic IDs are read before the flag check, and nothing happens when the flag is
		// not "true" (case ignored) or the topic has no descendants. The input must contain a
		// topic object, or getJSONObject throws.
		ArrayList<Long> subTopicIDs = getSubTopicIds(topicID);
		if (!"true".equalsIgnoreCase(configureChild) || subTopicIDs.isEmpty()) {
			return;
		}
		JSONArray groups = input.getJSONObject("topic").optJSONArray("support_group_mapping");
		// A missing support_group_mapping is sent to the sub topics as an empty array.
		JSONObject topic = new JSONObject().put("support_group_mapping", groups == null ? new JSONArray() : groups);
		com.calvodex.sdpod.v3api.InputData subInput = new com.calvodex.sdpod.v3api.InputData(topic, com.calvodex.sdpod.v3api.entity.Entity.getByName("topic"), subTopicIDs.toArray(new Long[0]), false);
		// The descendant IDs are stored on the parent request under subTopics so that later steps
		// of the same request can read them.
		apiRequest.setTransientValue("subTopics", subTopicIDs);
		com.calvodex.sdpod.v3api.APIRequest sub = apiRequest.addSubRequest(null, subInput, true);
		// The sub-request for the sub topics runs with basic validation skipped.
		sub.requestPolicy.skipBasicValidation = true;
	}

	/**
	 * The solution count of a deleted topic moves to the topic its solutions go to.
	 */
	public void updateTopicCount(Long topicID, Long newTopicID) throws Exception {
		// Nothing moves when the old topic is missing or has no count (null or 0), or when the
		// target topic does not exist. For example, an old count of 4 and a target count of 10
		// store 14. A null target count is treated as 0.
		Long count = getTopicDetailsDob(topicID).isEmpty() ? null : (Long) getTopicDetailsDob(topicID).getFirstValue("KB_Topics", "SOLUTION_COUNT");
		DataObject target = getTopicDetailsDob(newTopicID);
		if (count == null || count == 0 || target.isEmpty()) {
			return;
		}
		Long targetCount = (Long) target.getFirstValue("KB_Topics", "SOLUTION_COUNT");
		target.set("KB_Topics", "SOLUTION_COUNT", (targetCount == null ? 0L : targetCount) + count);
		ResourcesUtil.getInstance().update(target);
	}

	/**
	 * Users whose preferred topic was this one have it cleared.
	 */
	public void updateUserPreference(Long topicID) throws Exception {
		// Deletes every UserPersonalize row whose key equals "PerferedTopicId" exactly and whose
		// data equals the topic ID written as a string.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "PerferedTopicId", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), String.valueOf(topicID), QueryConstants.EQUAL)));
	}
}
