/*
 * Form bean for a comment attached to a task, milestone or project, carrying its owner, time,
 * parent comment, replies and mentioned user ids. Each entity-id setter accepts a String or Long
 * and then loads that entity's details to fill the display fields (title, link, parent entity,
 * owner). The attached entity is resolved in the order task, then milestone, then project, and
 * that choice drives both the entity name reported and which id key is emitted.
 * getAttributeGettersMap pairs JSON keys with getter names, and getFormAsJson walks those pairs to
 * build the JSON object.
 */
package com.calvodex.servicedesk.comment.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsForm extends SDPBaseForm {

	
	private Long commentId=null;
	private Long parentCommentId=null;
	/**
	 * Starts as an empty list and is only appended to, never replaced, so it is never null.
	 */
	private List mentions = new ArrayList();
	private List replies; 
	private Long parentCommentOwner= null;
	private Long parentEntityId = null;
    private String dispEntity = null;
    private String dispParentEntity = "";
    private String dispEntityTitle = null;
    private String dispParentEntityTitle = null;
    private String comment = null;
    private String dispEntityLink = null;
    private String dispCommentOwner = null;
    
	/**
	 * Accepts a numeric String or a Long. Empty strings, null and other types leave the current id
	 * unchanged, and a non-numeric String throws NumberFormatException.
	 */
	public void setCommentId(Object cId) throws Exception{
		if(cId !=null && !"".equals(cId)){
			if (cId instanceof String) {
				 this.commentId = Long.parseLong((String) cId);
			}else if (cId instanceof Long) {
				this.commentId = (Long)  cId;
			}
		}
	}
	
	public Long getParentCommentOwner() {
		return parentCommentOwner;
	}

	public void setParentCommentOwner(Long parentCommentOwner) {
		this.parentCommentOwner = parentCommentOwner;
	}

	public Long getCommentId(){
	  	return this.commentId;
	 }
	
	public void setComment(Object commentString){
		this.comment=(String) commentString;
	}
	
	public String getComment(){
	  	return this.comment;
	 }
	
	/**
	 * Alias that returns the same text as getComment.
	 */
	public String getDisp_Comments()
	{
		return this.getComment();
	}
	 public Long commentOwnerId= null;
	
	   public void setCommentOwnerId(Object ownerid){
	    	if(ownerid !=null && !"".equals(ownerid)){
				if (ownerid instanceof String) {
					 this.commentOwnerId = Long.parseLong((String) ownerid);
				}else if (ownerid instanceof Long) {
					this.commentOwnerId = (Long)  ownerid;
				}
			}    	
	  }
	   public Long getCommentOwnerId()throws Exception{
		     return this.commentOwnerId;
		}
	   
		/**
		 * Resolves the owner's name from commentOwnerId on each call, and returns null when no
		 * owner id is set. It does not read the dispCommentOwner field.
		 */
		public String getDispCommentOwner() throws Exception{
		if (commentOwnerId!=null) {
				return ServiceDeskUtil.getInstance().getUserName(commentOwnerId);
			}
			return null;	
		}

		public void setDispCommentOwner(String dispCommentOwner) {
			this.dispCommentOwner = dispCommentOwner;
		}
	 private Long createdTime= null;
	 
	 public void setCreatedTime( Object createdtime){
		 // Empty, "0", 0L and non-String/non-Long values are ignored and leave the time unset.
		 if(createdtime !=null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime)){
		 		this.createdTime = ( new Long(( String ) createdtime ) ) ;   		 
		 }else if(createdtime !=null && createdtime instanceof Long && !"0".equals(createdtime.toString()) ) 
			 this.createdTime = ( Long) createdtime;

	  }
	 /**
	  * With no time set, the first read stores the current time. Later reads return that same
	  * value, so a time never assigned stays stable once read.
	  */
	 public Long getCreatedTime(){
		 if(this.createdTime == null){
			 this.createdTime = System.currentTimeMillis();
		 }
		 return  this.createdTime;
	 } 
	 
	 private Long projectId= null;
	 public void setProjectId( Object projectid ) throws Exception 
	    {
		 
	    	// A valid id is stored. The detail lookup and display updates below run after either
	    	// branch, using whatever projectId now holds.
	    	if(projectid !=null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid)){
	    		this.projectId = ( new Long(( String ) projectid ) ) ;    		 	
	    	}else if(projectid !=null && projectid instanceof Long && !"0".equals(projectid.toString()) )	    		 
	    		this.projectId = ( Long) projectid;				
	 	    	// Fills the display fields from the project: title, "project" as entity type, link
	 	    	// and owner. No parent entity is set for a project.
	 	    	ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(projectId);
		    	setAssociatedEntityId(projectId);
		        setDispEntityTitle(projectForm.getTitle());
		        setDispEntity("project");
		        setDispEntityLink(projectForm.getProjectLink());
		        setEntityOwnerId(projectForm.getOwnerid());
		 }
	 
	 public String getDispEntityLink() {
			return dispEntityLink;
		}
	
		public void setDispEntityLink(String dispEntityLink) {
			this.dispEntityLink = dispEntityLink;
		}
	 
	 public String getDispEntityTitle() {
			return dispEntityTitle;
		}
	
		public void setDispEntityTitle(String dispEntityTitle) {
			this.dispEntityTitle = dispEntityTitle;
		}
	
		public String getDispEntity() {
			return dispEntity;
		}
	
		public void setDispEntity(String dispEntity) {
			this.dispEntity = dispEntity;
		}
	 
	 public Long getProjectId()
	 {
		 return this.projectId;
	 }

	public String getDispParentEntity() {
		return dispParentEntity;
	}
	
		public void setDispParentEntity(String dispParentEntity) {
			this.dispParentEntity = dispParentEntity;
		}
			
		public String getDispParentEntityTitle() {
			return dispParentEntityTitle;
		}
	
		public void setDispParentEntityTitle(String dispParentEntityTitle) {
			this.dispParentEntityTitle = dispParentEntityTitle;
		}
		
		public Long getParentEntityId() {
			return parentEntityId;
		}
	
		public void setParentEntityId(Long parentEntityId) {
			this.parentEntityId = parentEntityId;
		}
		
		private Long milestoneId= null;
		public void setMilestoneId( Object milestoneid )  throws Exception {
			
			// Same parsing as setProjectId. The lookup below runs with the current milestoneId.
			if(milestoneid !=null && milestoneid instanceof String && !"".equals(milestoneid) && !"0".equals(milestoneid)){
				this.milestoneId = ( new Long(( String ) milestoneid ) ) ;    		 	
			}else if(milestoneid !=null && milestoneid instanceof Long && !"0".equals(milestoneid.toString()) )	    		 
				this.milestoneId = ( Long) milestoneid;				
			
			MileStoneForm mileStoneForm = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
			setAssociatedEntityId(milestoneId);
		    setDispEntity("milestone");
		    setDispEntityTitle(mileStoneForm.getTitle());
		    setDispParentEntity("project");
			// A milestone's parent is always a project. Its id is looked up twice, once for the id
			// and once to fetch the project title.
			setParentEntityId(MileStoneUtil.getInstance().getParentProjectID(milestoneId));
			setDispParentEntityTitle(ProjectUtil.getInstance().getProjectTitle(MileStoneUtil.getInstance().getParentProjectID(milestoneId)));
			setDispEntityLink(mileStoneForm.getMileStoneLink());
			setEntityOwnerId(mileStoneForm.getOwnerid());
		}

		public Long getMilestoneId()
		{
			return this.milestoneId;
		}
		
		private Long taskId = null;
		
		public void setTaskId(Object taskid) throws Exception{
			
			// Same parsing as setProjectId. The task details supply the entity and the parent
			// (module, title and id of the associated entity).
			if(taskid !=null && taskid instanceof String && !"".equals(taskid) && !"0".equals(taskid)){
		 		this.taskId = ( new Long(( String ) taskid ) ) ;   		 
			}else if(taskid !=null && taskid instanceof Long && !"0".equals(taskid.toString()) ) 
				this.taskId = ( Long) taskid;
			
			TaskDetailsForm taskDetails = TaskUtils.getInstance().getTaskDetails(taskId);
			setAssociatedEntityId(taskId);
		    setDispEntity("task");
		    setDispEntityTitle(taskDetails.getTitle());
		    setDispParentEntity(taskDetails.getModule());
		    setDispParentEntityTitle(taskDetails.getAssocEntityTitle());
		    setParentEntityId(taskDetails.getAssocentity());
		    setDispEntityLink(taskDetails.getTaskLink());
		    setEntityOwnerId(taskDetails.getOwnerID());
		}
		
		public Long getTaskId(){
		 	return this.taskId;
		}
		public Long associatedEntityId = null;
		public void setAssociatedEntityId(Long assocEntId)
		{
			this.associatedEntityId = assocEntId;
		}
		public Long getAssociatedEntityId()
		{
			return this.associatedEntityId;
		}
		
		/**
		 * Precedence is task, then milestone, then project. If several ids are set, only the first
		 * non-null one counts, and null means none is set.
		 */
		public String getAssociatedEntity() throws Exception
		{
			if(taskId!=null)
			{
				return "task";
			}
			else if(milestoneId!=null)
			{
				return "milestone";
			}
			else if(projectId!=null)
			{
				return "project";
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Dispatches to the typed setter, which also loads that entity's details. An unknown
		 * entity name does nothing, and a null name throws NullPointerException.
		 */
		public void setAssociatedEntityId(String entity, Long entityId) throws Exception
		{
			if(entity.equals("task"))
			{
				setTaskId(entityId);
			}
			else if(entity.equals("project"))
			{
				setProjectId(entityId);
			}
			else if(entity.equals("milestone"))
			{
				setMilestoneId(entityId);
			}
		}
		
		/**
		 * Plural form of the entity name, using the same precedence as getAssociatedEntity.
		 */
		public String getDispAssociatedEntity() throws Exception
		{
			if(taskId!=null)
			{
				return "tasks";
			}
			else if(milestoneId!=null)
			{
				return "milestones";
			}
			else if(projectId!=null)
			{
				return "projects";
			}
			else
			{
				return null;			
			}
		}
		
		Long entityOwnerId;
		public Long getEntityOwnerId() {
			return entityOwnerId;
		}
	
		public void setEntityOwnerId(Long entityOwnerId) {
			this.entityOwnerId = entityOwnerId;
		}
		
		
		// Maps each JSON attribute name to the getter that supplies its value
		public Map getAttributeGettersMap() throws Exception
		{
			HashMap<String, String> attributesMap = new HashMap<String, String>();
			
			attributesMap.put("id", "getCommentId");
			attributesMap.put("comment", "getComment");
		    if(getReplies()!=null){
			attributesMap.put("replies", "getReplies");
		    }
		    if(getParentComment()!=null){
			attributesMap.put("ParentComment", "getParentComment");
		    }
			if(getMentions()!=null){
				attributesMap.put("mentions", "getMentionsAsJson");
			}
			attributesMap.put("created_by", "getCommentOwnerId");
			attributesMap.put("created_time", "getCreatedTime");
			attributesMap.put("associated_entity", "getDispAssociatedEntity");
			if(("project").equals(getAssociatedEntity())){
			attributesMap.put("projects", "getProjectId");
			}
			else if(("milestone").equals(getAssociatedEntity())){
			attributesMap.put("milestones", "getMilestoneId");
			}
			else if(("task").equals(getAssociatedEntity())){
			attributesMap.put("tasks", "getTaskId");
			}	
			return attributesMap;
		}
		
		public Long getParentCommentId() {
			return parentCommentId;
		}

		public void setParentCommentId(Object parentCommentId) {
			// Unlike the other id setters, any rejected input, such as null, "", "0" or 0L, clears
			// the parent id to null.
			if(parentCommentId !=null && parentCommentId instanceof String && !"".equals(parentCommentId) && !"0".equals(parentCommentId)){
		 		this.parentCommentId = ( new Long(( String ) parentCommentId ) ) ;   		 
			}else if(parentCommentId !=null && parentCommentId instanceof Long && !"0".equals(parentCommentId.toString()) ) 
				 this.parentCommentId = ( Long) parentCommentId;
			else{
				 this.parentCommentId = null;
			}
		}

		/**
		 * Converts the stored reply list to JSON on every call.
		 */
		public JSONArray getReplies() throws Exception{
			return CommonUtil.getInstance().getListAsJson(replies);
		}

		public void setReplies(List replies) {
			this.replies = replies;
		}
		
		public List getMentions() throws Exception{
			
			return mentions;
		}
		
		public JSONArray getMentionsAsJson() throws Exception{
			return CommonUtil.getInstance().getListAsJson(mentions);
		}
		
		/**
		 * Appends to any mentions already held, so calling it twice accumulates ids, duplicates
		 * included. Each element is parsed from its toString, so a non-numeric entry throws
		 * NumberFormatException and a null list throws NullPointerException.
		 */
		public void setMentions(List<String> mentions) throws JSONException {
			for(int i =0; i<mentions.size(); i++){
				this.mentions.add(Long.valueOf(Long.parseLong(mentions.get(i).toString())));
			}
		}
		
		/**
		 * Each entry's getter name is passed to getAttributeValue. Entries are removed while
		 * iterating, but the map is rebuilt on every call, so the removal only empties this local
		 * copy.
		 */
		public JSONObject getFormAsJson() throws Exception {
			JSONObject jsonForm = new JSONObject();
			Map attributesMap = getAttributeGettersMap();
			Iterator it = attributesMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				String attribute = (String)pair.getKey();
				String attributeGetterMethodName = (String)pair.getValue();
				jsonForm.put(attribute, getAttributeValue(attributeGetterMethodName));
				it.remove(); 
			}
			return jsonForm;
		}

		
		public void setParentComment(String parentComment) {
			this.parentComment = parentComment;
		}

		
		public String getParentComment() {
			return parentComment;
		}
		
		private String parentComment;
	}
