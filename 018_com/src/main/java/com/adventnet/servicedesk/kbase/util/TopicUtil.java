/*
 * Handles knowledge-base topic actions from requests (add, rename, delete, change parent) and
 * answers lookups of topic names, IDs, parents, subtopics and solution counts. Each request method
 * copies parameters into a TopicForm through the getTopichtmlTOJForm key map, checks the KB_Topics
 * and TopicHierarchy tables, writes through DataAccessUtil or ResourcesUtil, queues a message by
 * resource key and returns a view name. A parent ID of -1 stands for the root: isTopicExists
 * accepts it, getParentTopic returns it when a topic has no hierarchy row, and addTopic and
 * changeParent store no hierarchy row for it. Subtopic checks walk a JSON array built from a
 * cached join of both tables, with a count header at index 0. messageUtil is assigned only in
 * getInstance, so the request methods rely on that call having run first.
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
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static TopicUtil topicUtil = null;
	/**
	 * Shared by every request method to queue success and error messages; it is set in the same
	 * step that creates the instance.
	 */
	private static MessageUtil messageUtil = null;
	
	/**
	 * The first call fetches MessageUtil and creates the instance; later calls return that same
	 * instance without fetching MessageUtil again.
	 */
	public static TopicUtil getInstance() throws Exception
	{
		if ( topicUtil == null )
		{
			messageUtil = MessageUtil.getInstance();
			topicUtil = new TopicUtil();
		}
		
		return topicUtil;
	}
	
	/**
	 * Does nothing unless the addTopicButton parameter is present, and returns showTopicListView
	 * on every path, so the outcome reaches the user only through the queued message.
	 */
	public String addTopic(SDRequestWrapper request) throws Exception
	{
		TopicForm topicForm = new TopicForm();
		if ( request.getParameter("addTopicButton") != null )
		{
			try
			{
				// Copies the request parameters named in getTopichtmlTOJForm, here mainly
				// topicName and parentTopicID, into the form.
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
				logger.log(Level.FINEST, "topicName : {0}",  topicForm.getTopicName());
				logger.log(Level.FINEST, "parentTopicID : {0}",  topicForm.getParentTopicID());
				
				// A parent that no longer exists is rejected before anything is written; a null
				// parent skips this check, and -1 passes because isTopicExists treats it as the
				// root.
				if(topicForm.getParentTopicID() != null && !isTopicExists(topicForm.getParentTopicID()))
            	{
            		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.newtopic.add.failure.noreference"));
            		return("showTopicListView");
            	}
				
				// The DB mapping covers KB_Topics columns and TopicHierarchy:PARENTID, so the
				// built data object can carry a hierarchy row besides the topic row.
				DataObject dob = SDFormUtil.getInstance().loadFormToDO (topicForm , getTopicDBToJForm());
				
				// For no parent or the root (-1), the TopicHierarchy rows are dropped from the
				// data object, so only the KB_Topics row is added and getParentTopic later reports
				// -1 for this topic.
				if ( topicForm.getParentTopicID() == null || topicForm.getParentTopicID().longValue() == -1 )
				{
					Criteria crit = null;
					dob.deleteRows ("TopicHierarchy" , crit);
				}
				
				// The topic and any remaining hierarchy row are written in this single add call.
				dob = ResourcesUtil.getInstance().add (dob);
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.solutions.newtopic.add.success"));
			}
			catch(Exception e)
			{
				// Any failure, including one from the parent check or the add, is logged and shown
				// as the default add error, and the list view is still returned.
				logger.log(Level.SEVERE, " Exception while adding the topic details : ", e);
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.newtopic.add.failure.defaulterror"));
			}
		}
		
		return("showTopicListView");
	}

	/**
	 * Prepares the delete confirmation page by storing the topic under delTopicForm; without a
	 * topicID parameter it returns the confirmation view and sets no attribute.
	 */
	public String initiateDeleteTopic(SDRequestWrapper request) throws Exception
    {
        String returnTo = "showDeleteTopicConformation";
        try
        {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID")))
            {
                // A non-numeric topicID makes the Long constructor throw NumberFormatException,
                // which lands in the catch below and is passed to handleServiceDeskException.
                TopicForm topicForm = getTopicDetails(new Long (request.getParameter("topicID")));
                // getTopicDetails leaves TopicID null when no KB_Topics row matched, so this is
                // the not-found case: the view switches to the list, although the empty form is
                // still stored.
                if ( topicForm.getTopicID() == null )
                {
                    returnTo = "showTopicListView";
                    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
                }
                request.setAttribute("delTopicForm", topicForm);
                logger.log(Level.FINEST, "topicID : {0}",  topicForm.getTopicID());
            }
        }
        catch ( Exception e )
        {
            logger.log(Level.SEVERE, "Error Occuered While Renaming Topic" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return(returnTo);
    }
    
    /**
     * A request carrying cancelButton deletes nothing and returns the list view. Otherwise the
     * flow is load form, confirm the topic exists, run the optional solution and subtopic moves,
     * then delete the KB_Topics row.
     */
    public String deleteTopic(SDRequestWrapper request) throws Exception
    {
    	TopicForm topicForm = new TopicForm();
    	String returnTo = "showTopicListView";
    	
    	try
    	{
	        if ( request.getParameter("cancelButton") == null )
	        {
	            if ( request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID")))
	            {
	            	SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
	            	Long topicID = topicForm.getTopicID();
	            
	            	if ( !isTopicExists(topicID) )
	            	{
	            		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
	            	}
	            	else
	            	{
	            		// Must run before the delete so solutions and subtopics are re-pointed
	            		// while the topic still exists; a ServiceDeskException thrown here skips
	            		// the delete and reaches the catch below.
	            		callPreDeleteTopicOperations(topicForm);
	            		// Matches the KB_Topics row by TOPICID; the delete call takes its target
	            		// table from this criteria.
	            		Criteria deleteTopicCrit = new Criteria( Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
	            		DataAccessUtil.getInstance().delete(deleteTopicCrit);
	            		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.solutions.managetopics.deletetopic.success"));
	            	}
	            }
	        }
    	}
    	catch ( Exception e )
    	{
    		String errorMsgStr = "sdp.solutions.managetopics.deletetopic.failure.defaulterror";
    		// A non-empty ServiceDeskException message is used as the message key, so the keys thrown by
    		// callPreDeleteTopicOperations reach the user as-is.
    		if ( e instanceof ServiceDeskException && e.getMessage() != null && !"".equals(e.getMessage()))
    			errorMsgStr = e.getMessage();
    		
    		logger.log(Level.SEVERE, "Error Occuered While Deleting Topic");
    		e.printStackTrace();
    		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", errorMsgStr));
    		returnTo = "showDeleteTopicConformation";
    	}
    	
    	// on failure, the confirmation page is shown again with the submitted form
    	if ( "showDeleteTopicConformation".equals(returnTo) )
    	{
    		// Both checkbox fields are reset to null, so the form put back on the request carries
    		// neither the move-solutions nor the move-subtopics choice.
    		topicForm.setChangeSolutionParent(null);
    		topicForm.setMoveSubTopics(null);
    		request.setAttribute("delTopicForm", topicForm);
    	}
    	
		return(returnTo);
    }
    
    /**
     * Re-points only direct children: every TopicHierarchy row whose PARENTID equals the old ID
     * gets the new one. Example: with 5 and 6 under 3 and 7 under 5, moving from 3 to 2 updates
     * the rows of 5 and 6, and 7 stays under 5 and so moves along with it.
     */
    private void changeParentForSubTopics(Long oldParentTopicID, Long newParentTopicID) throws Exception
    {
    	UpdateQuery subTopicsUpdateQuery = new UpdateQueryImpl("TopicHierarchy");
    	subTopicsUpdateQuery.setUpdateColumn("PARENTID", newParentTopicID);
    	subTopicsUpdateQuery.setCriteria(new Criteria (Column.getColumn("TopicHierarchy", "PARENTID"), oldParentTopicID, QueryConstants.EQUAL));
    	DataAccessUtil.getInstance().update(subTopicsUpdateQuery);
    }
    
    /**
     * Runs up to two reassignments, each enabled only when its checkbox value is exactly "on", and
     * throws ServiceDeskException with a message key that deleteTopic shows as-is. Solutions are
     * moved before the subtopic checks run, so a later subtopic rejection leaves that solution
     * move already written.
     */
    private void callPreDeleteTopicOperations(TopicForm topicForm) throws Exception
    {
    	Long topicID = topicForm.getTopicID();
    	
    	logger.log(Level.INFO, "changeSolutionParent : {0}",  topicForm.getChangeSolutionParent());
    	logger.log(Level.INFO, "moveSubTopics : {0}",  topicForm.getMoveSubTopics());
    	logger.log(Level.INFO, "subTopicParentID : {0}",  topicForm.getSubTopicParentID());
    	logger.log(Level.INFO, "solutionParentID : {0}",  topicForm.getSolutionParentID());
    	logger.log(Level.FINEST, "topicID : {0}",  topicID);
    	
    	if ( topicForm.getChangeSolutionParent() != null && topicForm.getChangeSolutionParent().equals("on"))
    	{
    		// Picking the topic being deleted as the new home is rejected; a null solutionParentID
    		// compares unequal and is not caught here.
    		if ( topicID.equals(topicForm.getSolutionParentID()) )
    		{
    			throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");
    		}
    		changeTopicForSolutions(topicID, topicForm.getSolutionParentID());
    	}
    	
    	if ( topicForm.getMoveSubTopics() != null && topicForm.getMoveSubTopics().equals("on"))
    	{
    		if ( topicID.equals(topicForm.getSubTopicParentID()) )
    		{
    			throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");
    		}
    		
    		// getSubTopicIds returns every descendant, not only children. Example: deleting 3 with
    		// child 5 and choosing 5 as the new parent would set 5's own PARENTID to 5, so any
    		// descendant is refused.
    		ArrayList subTopics = TopicUtil.getInstance().getSubTopicIds(topicID);
    		if(subTopics.size() > 0 && subTopics.contains(topicForm.getSubTopicParentID()))
            {
    			throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.subtopicchosen");
    		}
    		
    		changeParentForSubTopics(topicID, topicForm.getSubTopicParentID());
    	}
    }
    
    /**
     * One update moves every Solution row whose TOPICID is the deleted topic to solutionParentID.
     */
    private void changeTopicForSolutions(Long topicID, Long solutionParentID) throws Exception
    {
    	UpdateQuery solutionParentUpdateQuery = new UpdateQueryImpl("Solution");
    	solutionParentUpdateQuery.setUpdateColumn("TOPICID", solutionParentID);
    	solutionParentUpdateQuery.setCriteria(new Criteria (Column.getColumn("Solution", "TOPICID"), topicID, QueryConstants.EQUAL));
    	DataAccessUtil.getInstance().update(solutionParentUpdateQuery);
    }

	/**
	 * Without a topicID parameter it returns the list view with no message. The stored topic is
	 * read into the form first, then the request parameters are laid over it, then the form is
	 * written back. Reversing the first two steps would overwrite the submitted name with the
	 * stored one.
	 */
	public String renameTopic(SDRequestWrapper request) throws Exception
	{
		String returnTo = "showTopicListView";
		if ( request.getParameter("topicID") == null )
			return(returnTo);
		
		try
		{
			// A non-numeric topicID throws here and is caught below, returning showRenameTopicForm
			// with the default rename error.
			Long topicID = new Long (request.getParameter("topicID"));
			if ( !isTopicExists(topicID) )
    		{
    			// for handling the case, if the topic is deleted and someone chooses to rename
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
    			return(returnTo);
    		}
			TopicForm topicForm = new TopicForm();
			DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
			SDFormUtil.getInstance().updateDOTOForm  ( dob , topicForm , getTopicDBToJForm() );   
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
			SDFormUtil.getInstance().updateFormToDO  ( dob , topicForm , getTopicDBToJForm() );   
			ResourcesUtil.getInstance().update(dob);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.solutions.managetopics.renametopic.save.success"));
		}
		catch ( Exception e )
		{
			returnTo = "showRenameTopicForm";
			logger.log(Level.SEVERE, "Error Occuered While Renaming Topic");
			e.printStackTrace();
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.renametopic.save.failure.defaulterror"));
		}
		
		return(returnTo);
    }
    
    
    /**
     * Same pattern as initiateDeleteTopic, but stores the form as renameTopicForm and defaults to
     * the rename view.
     */
    public String initiateRenameTopic(SDRequestWrapper request) throws Exception
    {
        String returnTo = "showRenameTopicForm";
        try
        {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID")))
            {
                TopicForm topicForm = getTopicDetails(new Long (request.getParameter("topicID")));
                if ( topicForm.getTopicID() == null )
                {
                    returnTo = "showTopicListView";
                    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
                }
                request.setAttribute("renameTopicForm", topicForm);
                logger.log(Level.FINEST, "topicID : {0}",  topicForm.getTopicID());
            }
        }
        catch ( Exception e )
        {
            logger.log(Level.SEVERE, "Error Occuered While Renaming Topic" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return(returnTo);
    }
    
    /**
     * Same pattern as the other initiate methods, and also fills ParentTopicID from
     * getParentTopic, so a root-level topic shows -1 as its parent.
     */
    public String initiateChangeParent(SDRequestWrapper request) throws Exception
    {
        String returnTo = "showChangeParentTopicForm";
        try
        {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID")))
            {
                TopicForm topicForm = getTopicDetails(new Long (request.getParameter("topicID")));
                if ( topicForm.getTopicID() == null )
                {
                    returnTo = "showTopicListView";
                    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata"));
                }
                // Runs even in the not-found case, after the view has already been switched to the
                // list.
                topicForm.setParentTopicID(getParentTopic(topicForm.getTopicID()));
                request.setAttribute("changeParentTopicForm", topicForm);
                logger.log(Level.INFO, "topicID : {0}",  topicForm.getParentTopicID());
            }
        }
        catch ( Exception e )
        {
            logger.log(Level.SEVERE, "Error Occuered While Changing parent Topic" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return(returnTo);
    }
    
    /**
     * Removes the topic's current TopicHierarchy row, then inserts a new one only when the parent
     * is not -1, so root-level topics have no row. ParentTopicID must be non-null, since longValue
     * is called on it. Example: moving 7 from 5 to the root deletes row (7,5) and adds nothing.
     */
    public void changeParent(TopicForm topicForm) throws Exception
    {
        // The criteria names TopicHierarchy, so only hierarchy rows are deleted here, not the
        // topic itself.
        Criteria delCriteria = new Criteria (Column.getColumn("TopicHierarchy", "TOPICID"), topicForm.getTopicID(), QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(delCriteria);
        if ( topicForm.getParentTopicID().longValue() != -1 )
        {
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            Row topicHierarchyRow = new Row("TopicHierarchy");
            topicHierarchyRow.set("TOPICID", topicForm.getTopicID());
            topicHierarchyRow.set("PARENTID", topicForm.getParentTopicID());
            dob.addRow(topicHierarchyRow);
            DataAccessUtil.getInstance().add(dob);
        }
    }
    
    /**
     * Each check below overwrites errorMsgKey, so the last failing check decides the message:
     * not-found overrides same-topic, and a subtopic or hierarchy failure overrides both. Example:
     * choosing 4 as its own parent sets the same-topic key; 4 exists and 4 is not its own
     * descendant, so the same-topic message is shown.
     */
    public String changeTopicParent(SDRequestWrapper request) throws Exception
    {
        String errorMsgKey = "";
        TopicForm topicForm = new TopicForm();
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
        Long topicID = topicForm.getTopicID();
        Long parentTopicID = topicForm.getParentTopicID();
        if ( topicID.equals(parentTopicID))
        {
        	errorMsgKey = "sdp.solutions.changeparent.save.failure.sametopic";
        }
        if ( !isTopicExists(topicForm.getTopicID()) )
		{
        	errorMsgKey =  "sdp.solutions.changeparent.viewdetails.failure.nodata";
		}
        try
        {
        	// Blocks cycles by refusing any descendant as the new parent. Example: with 3 over 5
        	// over 7, moving 3 under 7 fails because getSubTopicIds(3) returns 5 and 7.
        	ArrayList subTopics = TopicUtil.getInstance().getSubTopicIds(topicID);
        	if(subTopics.size() > 0 && subTopics.contains(parentTopicID))
            {
        		errorMsgKey = "sdp.solutions.changeparent.save.failure.subtopic";
        	}
        }
        catch ( Exception e )
        {
        	// A failure while reading the hierarchy is reported with its own key rather than
        	// stopping the request.
        	errorMsgKey = "sdp.solutions.changeparent.save.failure.topichierarchy";
        }
        
        if ( !"".equals(errorMsgKey))
        {
        	// The form is reloaded from the database, so the redisplayed page shows the stored
        	// name and parent, not the submitted ones.
        	topicForm = getTopicDetails(topicID);
        	messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", errorMsgKey));
        	request.setAttribute("changeParentTopicForm", topicForm);
            return("showChangeParentTopicForm");
        }
        
        try
        {
            // Reached only when every check passed; success adds no message and goes straight to
            // the list view.
            changeParent(topicForm);
            return("showTopicListView");
        }
        catch ( Exception e )
        {
        	topicForm = getTopicDetails(topicID);
            logger.log(Level.SEVERE, "Exception while changing the parent topic : ", e);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.solutions.changeparent.save.failure.defaulterror"));
            request.setAttribute("changeParentTopicForm", topicForm);
            return("showChangeParentTopicForm");
        }
    }
    
    /**
     * Callers treat a null TopicID on the returned form as "no such topic".
     */
    public TopicForm getTopicDetails(Long topicID) throws Exception
    {
    	TopicForm topicForm = new TopicForm();
    	DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
    	SDFormUtil.getInstance().updateDOTOForm  ( dob , topicForm , getTopicDBToJForm() );
    	return topicForm;
    }
    
    /**
     * The left join keeps topics that have no TopicHierarchy row, as root-level topics do, and
     * adds their PARENTID when one exists.
     */
    private SelectQuery getTopicDetailsSelectQuery(Long topicID) throws Exception
    {
    	SelectQuery topicQuery = new SelectQueryImpl(Table.getTable("KB_Topics"));
    	topicQuery.addSelectColumn(Column.getColumn("KB_Topics", "*"));
    	Join topicHierarchyJoin = new Join("KB_Topics", "TopicHierarchy", new String[] { "TOPICID" }, new String[] { "TOPICID" }, Join.LEFT_JOIN);
        topicQuery.addJoin(topicHierarchyJoin);
        topicQuery.addSelectColumn(Column.getColumn("TopicHierarchy", "*"));
        
        Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
        topicQuery.setCriteria(topicCriteria);
        
    	return topicQuery;
    }
    
    /**
     * null gives false; otherwise true only if KB_Topics holds a row with this ID, since
     * containsTable reports whether the fetch returned rows of that table.
     */
    public Boolean isTopicExists(Long topicID) throws Exception
    {
    	if ( topicID == null )
    		return false;
    	
    	if ( new Long(-1).equals(topicID) ) // returning true for Root Element
    		return true;
    	
    	Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
    	DataObject dob = DataAccessUtil.getInstance().get("KB_Topics", topicCriteria);
    	return(dob.containsTable("KB_Topics"));
    }
    
    /**
     * Maps table:column names to TopicForm properties for both loading and saving; the uvhFKList
     * and uvhPKColumn entries, naming TopicHierarchy:TOPICID and KB_Topics:TOPICID, are handed to
     * SDFormUtil along with the mapping.
     */
    public Hashtable getTopicDBToJForm() throws Exception
    {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("KB_Topics:TOPICID", "TopicID");
        dbToJForm.put("KB_Topics:TOPICNAME", "TopicName");
        dbToJForm.put("TopicHierarchy:PARENTID", "ParentTopicID");
        dbToJForm.put("uvhFKList", new String[] { "TopicHierarchy:TOPICID" });
        dbToJForm.put("uvhPKColumn", "KB_Topics:TOPICID");
        return(dbToJForm);
    }
    
    /**
     * Maps request parameter names to TopicForm properties; the same map serves the add, delete,
     * rename and change-parent requests.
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
        return(htmlTOJForm);
    }
    
    /**
     * Looks up TopicHierarchy through a template Row keyed on TOPICID; with no row the topic
     * counts as root-level and -1 is returned, and with several rows the first PARENTID is used.
     */
    public Long getParentTopic(Long topicID) throws Exception
    {
        Row row = new Row("TopicHierarchy");
        row.set("TOPICID", topicID);
        DataObject topicDO = DataAccessUtil.getInstance().get("TopicHierarchy", row);
        if(topicDO.containsTable("TopicHierarchy"))
        {
        	Long parentTopicID = (Long)topicDO.getFirstValue("TopicHierarchy", "PARENTID");
        	logger.log(Level.FINEST, "topicID : {0} parent topicID : {1}",  new Object[] { topicID, parentTopicID });
        	return parentTopicID;
        }
        
        logger.log(Level.FINEST, "No parent topic for the topicID {0}",  topicID);
        return new Long(-1);
    }
    
    /**
     * Reads the TOPICNAME of the KB_Topics row whose TOPICID matches.
     */
    public String getTopicName(Long topicID) throws Exception
    {
    	Criteria criteria = new Criteria ( Column.getColumn("KB_Topics", "TOPICID") , topicID , QueryConstants.EQUAL );
    	String topicName =  (String) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICNAME");
    	logger.log(Level.FINEST, "topicID : {0} topicName : {1}",  new Object[] { topicID, topicName });
    	return(topicName);
    }
    
    /**
     * Reverse of getTopicName: reads the TOPICID of the KB_Topics row whose TOPICNAME matches the
     * given name.
     */
    public Long getTopicID(String topicName) throws Exception
    {
    	Criteria criteria = new Criteria ( Column.getColumn("KB_Topics", "TOPICNAME") , topicName, QueryConstants.EQUAL,java.lang.Boolean.FALSE );
    	Long topicID =  (Long) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICID");
    	logger.log(Level.FINEST, "topicID : {0} topicName : {1}",  new Object[] { topicID, topicName });
    	return(topicID);
    }
    /**
     * Collects all descendants depth-first, each child followed by its own subtopics; a leaf topic
     * or an unknown ID gives an empty list.
     */
    public ArrayList getSubTopicIds(Long topicID) throws Exception
    {
    	ArrayList TopicIds=new ArrayList();
    	
		TopicIds = getSubTopicsIds(getTopicsHierarchyDetails(),TopicIds,topicID);	
		return TopicIds;
    }  
    
    /**
     * Scans the entire array for each topic visited and appends into the passed list, so the list
     * doubles as the result.
     */
    private ArrayList getSubTopicsIds(JSONArray topicsHierarchyDetails,ArrayList topicIds,Long topicID) throws Exception
    {
		// Index 0 holds only the header with topicsHierarchyCount; entries 1 to that count carry
		// topicID and parentID.
		JSONObject topicsHierarchyCount=topicsHierarchyDetails.getJSONObject(0);
		for(int i=1; i<=topicsHierarchyCount.getInt("topicsHierarchyCount");i++)
		{
			JSONObject topicsHierarchy=topicsHierarchyDetails.getJSONObject(i);
			// topicID is unboxed, so an int parentID is compared with it as a long value.
			if(topicsHierarchy.getInt("parentID")==topicID)
			{
				topicIds.add(new Long(topicsHierarchy.getInt("topicID")));
				getSubTopicsIds(topicsHierarchyDetails,topicIds,topicsHierarchy.getLong("topicID"));
			}
		}
		return topicIds;  	
    }
	
    /**
     * Counts every descendant, not just direct children. Example: with 5 and 6 under 3 and 7 under
     * 5, the count for 3 is 3.
     */
    public Long getSubTopicsCount(Long topicID) throws Exception
	{		
				
		Integer subTopicCount=getSubTopicIds(topicID).size();	
		
		return subTopicCount.longValue();
	}
	
	/**
	 * Rebuilds the full count map on every call, then looks up this topic; a topic with no
	 * solutions gets 0.
	 */
	public Long getSolutionCount(Long topicID) throws Exception
	{
		Map solutionsCount=allTopicsSolutionCount();
		if(solutionsCount.get(topicID)!=null)
		{
			return (Long)solutionsCount.get(topicID);
		}
		
		return 0L;
	}
	
	/**
	 * Adds the per-topic solution counts under solutionsCount to the object from
	 * getTopicsDetailsAsJSONObj.
	 */
	public JSONObject getTopicsDetailsWithSolutionsCountAsJSONObj() throws Exception {
		 
		JSONObject allTopicDetails = getTopicsDetailsAsJSONObj();
		allTopicDetails.put("solutionsCount", allTopicsSolutionCount());
		
		return allTopicDetails;
	}
	
	/**
	 * Tallies Solution rows per TOPICID. Example: solutions in topics 3, 3 and 5 give {3=2, 5=1}.
	 */
	private Map allTopicsSolutionCount() throws Exception{
		SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable("Solution"));
  	    sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
  	    sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID"));
  	    
  	    Map solutionsCount = new HashMap();
  	    
  	    DataObject topicDO = DataAccessUtil.getInstance().get(sqImpl) ;
  	    logger.log(Level.FINEST,"Topic DO is {0}",topicDO);
  	  	      
  	    Iterator it = topicDO.getRows("Solution");
  	  	  
	  	// Reassigned on every row before it is stored, so a value from an earlier row never leaks
	  	// into another topic's count.
	  	Long solCount_Topic = 0L;
  	    while(it.hasNext()){
  	    	Row row = (Row) it.next();
  	    	if (row != null){                                   	        
  	            	
  	            	
	  	            	// The first solution seen for a topic starts its count at 1; later ones
	  	            	// add 1 to the stored count.
	  	            	if(solutionsCount.get(row.get("TOPICID"))==null)
	  	            	{
	  	            		solCount_Topic = 1L;
	  	            	}
	  	            	else
	  	            	{
	  	            		solCount_Topic = (Long)solutionsCount.get(row.get("TOPICID")) + 1;
	  	            	}
	  	            	solutionsCount.put(row.get("TOPICID"),solCount_Topic);
  	            }
  	        }
		return solutionsCount;
	}
	
	/*
	   * Returns all topics with their details in JSON Object 
	*/
	public JSONObject getTopicsDetailsAsJSONObj() throws Exception{
		
		// Puts the topics array and the hierarchy array into one object, together with the current
		// account's SelectedTopicsId preference, which is wrapped in a map under the same
		// personalizedTopics key.
		JSONArray topicDetails=new JSONArray();
		JSONArray topicHierarchyDetails=new JSONArray();
		JSONObject allTopicDetails=new JSONObject();
		Map personalizedTopicsJSON = new HashMap();
		
		topicDetails=getTopicDetails();
		allTopicDetails.put("topicDetails", topicDetails);
		
		topicHierarchyDetails=getTopicsHierarchyDetails();
		allTopicDetails.put("topicHierarchyDetails",topicHierarchyDetails);
		
		String personalizedTopics = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "SelectedTopicsId");
		personalizedTopicsJSON.put("personalizedTopics", personalizedTopics);
		allTopicDetails.put("personalizedTopics",personalizedTopicsJSON);
	
		return allTopicDetails;
	}
	
	/**
	 * Builds the whole topics array just to read the count from its index-0 header.
	 */
	public int getTopicsCount() throws Exception
	{
		JSONArray topicDetails=getTopicDetails();
		JSONObject topicsCountobj=topicDetails.getJSONObject(0);
		return (topicsCountobj.getInt("topicsDetailsCount"));
	}
	
	/**
	 * Same header layout as the hierarchy array: entries at 1 to n in TOPICNAME order, then the
	 * count header at index 0. org.json pads with null when put at index 1 on an empty array, and
	 * the final put(0) replaces that null. Example: topics Email and Network give
	 * [{topicsDetailsCount=2}, {Email}, {Network}].
	 */
	private JSONArray getTopicDetails() throws Exception{
		
		JSONArray topicDetails=new JSONArray();
		Map topicDetailsMap=new HashMap();
		
		DataObject topicDO = getTopicDetailsDataObject() ;
		logger.log(Level.FINEST,"Topic DO is {0}",topicDO);
		
		Iterator it = topicDO.getRows("KB_Topics");                
				
      	 int topicsCount=0;

        while(it.hasNext())
        {
            Row row = (Row) it.next();
            if (row != null){  
            	topicsCount++;
            	topicDetailsMap.put("topicID",row.get("TOPICID"));
            	topicDetailsMap.put("topicName",row.get("TOPICNAME"));
            }
            topicDetails.put(topicsCount, topicDetailsMap); 
            // A fresh map per row keeps the entries from sharing one mutable map.
            topicDetailsMap=new HashMap();
		}
		
		topicDetailsMap.put("topicsDetailsCount",topicsCount);
		topicDetails.put(0, topicDetailsMap);
		return topicDetails;
	}
	
	/**
	 * The inner join returns only topics that have a TopicHierarchy row, so root-level topics
	 * never appear as entries here.
	 */
	private JSONArray getTopicsHierarchyDetails() throws Exception{
		SelectQueryImpl sqImpl= new  SelectQueryImpl(Table.getTable("KB_Topics"));
        Join join = new Join("KB_Topics","TopicHierarchy",new String[]{"TOPICID"},
				new String[]{"TOPICID"},Join.INNER_JOIN);
  	    sqImpl.addJoin(join);
  	    SortColumn sortCol = new SortColumn(Column.getColumn("KB_Topics","TOPICNAME"),true);
	    sqImpl.addSortColumn(sortCol);
  	    sqImpl.addSelectColumn(Column.getColumn(null, "*"));

  	    // The joined data object is cached under ALL_SUBTOPICS together with both table names; an
  	    // empty result is not cached, so it is queried again on every call.
  	    DataObject topicDO = (DataObject) CacheUtil.getFromCache("ALL_SUBTOPICS");
        if( topicDO == null || topicDO.isEmpty() ) {
            topicDO = DataAccessUtil.getInstance().get(sqImpl);
            if(!topicDO.isEmpty()) {
                ArrayList list = new ArrayList();
                list.add("KB_Topics");
                list.add("TopicHierarchy");
                CacheUtil.addToCache("ALL_SUBTOPICS",topicDO,list);
            }
        }
        Iterator it = topicDO.getRows("TopicHierarchy");
  	    int topicsCount = 0;
        Map topicDetailsMap=new HashMap();
        JSONArray topicHierarchyDetails = new JSONArray();
        while(it.hasNext())
        {
            Row row = (Row) it.next();
            if (row != null){
            	topicsCount++;
                topicDetailsMap.put("topicID", row.get("TOPICID"));
                topicDetailsMap.put("parentID", row.get("PARENTID"));
            }
            topicHierarchyDetails.put(topicsCount, topicDetailsMap);
            topicDetailsMap=new HashMap();
        }
        // Written last at index 0, once the count is known; getSubTopicsIds reads this count to
        // know how many entries to scan.
        topicDetailsMap.put("topicsHierarchyCount", topicsCount);
        topicHierarchyDetails.put(0, topicDetailsMap);
        return topicHierarchyDetails; 
	}
		
	  /*
	   * Returns the upper-cased names of all topics keyed by topic ID
	   */
	  public HashMap getTopicDetailsAsHashMAp() throws Exception{
  	    // Names are upper-cased with the default locale.
  	    HashMap topicDetailsMap=new HashMap();
  	    DataObject topicDO = getTopicDetailsDataObject() ;
  	    logger.log(Level.FINEST,"Topic DO is {0}",topicDO);
  	    
  	    Iterator it = topicDO.getRows("KB_Topics");

        while(it.hasNext()){
            Row row = (Row) it.next();
            if (row != null){                
            	topicDetailsMap.put(row.get("TOPICID"), row.get("TOPICNAME").toString().toUpperCase());
            }
        }  	      
  	    return topicDetailsMap;
  	}
	
	/*
	 * Returns all topics with their details
	 */
	public DataObject getTopicDetailsDataObject() throws Exception{
		SelectQuery sqImpl= new  SelectQueryImpl(Table.getTable("KB_Topics"));   
		sqImpl.addSelectColumn(Column.getColumn(null,"*"));   
		SortColumn sc = new SortColumn("KB_Topics","TOPICNAME",true);
		sqImpl.addSortColumn(sc);   
		DataObject topicDO = DataAccessUtil.getInstance().get(sqImpl) ;
		return topicDO;
	}
	
	
}
