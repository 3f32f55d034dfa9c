/*
 * Holds one comment on a project, milestone or task as a form bean. The raw ids and timestamp it
 * stores are turned into display text when read: user ids become names through ServiceDeskUtil,
 * the creation time is formatted through CommonUtil, and the parent entity becomes a server URL. A
 * reply keeps its parent comment as a whole CommentsForm, so the parent's text and owner are read
 * through that object. The parent entity is set as a group by the four-argument setParentEntity,
 * and the grandparent by the three-argument overload. The single-field title setters store
 * nothing, so titles reach the form only through those overloads.
 */
package com.calvodex.servicedesk.comment.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommentsForm extends SDPBaseForm
{
	Long commentId = null;
	Long commentOwner = null;
	Long createdTime = null;
	Long parentCommentId = null;
	String comment = null;
	/**
	 * Holds the whole parent comment object, not just its id; getParentComment,
	 * getDispParentComment and getParentCommentOwner return null while it is unset.
	 */
	CommentsForm parentComment = null;
	String parentEntity = null;
	String parentEntityTitle = null;
	String grandParentEntity = null;
	String grandParentEntityTitle = null;
	Long parentEntityId = null;
	Long grandParentEntityId = null;
	Long parentEntityOwner = null;
	/**
	 * Stays null until setMentions is called; until then getMentions hands back a fresh empty list
	 * on each call, so adding to that list stores nothing in the form.
	 */
	List<Long> mentions = null;
	
	public CommentsForm() 
	{
		
	}
	
	/**
	 * Sets only the comment's own fields; parent entity, grandparent, parent comment and mentions
	 * stay null until their setters run.
	 */
	public CommentsForm(Long commentId, String comment, Long commentOwner, Long createdTime, Long parentCommentId) 
	{
		this.commentId = commentId;
		this.commentOwner = commentOwner;
		this.createdTime = createdTime;
		this.parentCommentId = parentCommentId;
		this.comment = comment;
	}
	
	/**
	 * Returns the owner's user name rather than the stored id. A lookup failure is printed and
	 * turned into an empty string, unlike getDispParentEntityOwner, which passes the exception to
	 * the caller.
	 */
	public String getParentEntityOwner() {
		try
		{
			return ServiceDeskUtil.getInstance().getUserName(parentEntityOwner);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	public void setParentEntityOwner(Long parentEntityOwner) {
		this.parentEntityOwner = parentEntityOwner;
	}
	public String getDispParentEntityOwner() throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserName(parentEntityOwner);
	}
	public Long getParentEntityId() {
		return parentEntityId;
	}
	public void setParentEntityId(Long parentEntityId) {
		this.parentEntityId = parentEntityId;
	}
	
	public Long getGrandParentEntityId() {
		return grandParentEntityId;
	}
	// intentionally ignored
	public void setGrandParentEntityId(Long grandParentEntityId) {
	}
	public List<Long> getMentions() {
		if(mentions == null)
		{
			return new ArrayList<Long>();
		}
		return mentions;
	}
	public void setMentions(List<Long> mentions) {
		this.mentions = mentions;
	}
	public Long getCommentId() {
		return commentId;
	}
	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}
	public Long getCommentOwner() {
		return commentOwner;
	}
	public void setCommentOwner(Long commentOwner) {
		this.commentOwner = commentOwner;
	}
	public String getDispCommentOwner() throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserName(commentOwner);
	}
	public Long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(Long createdTime)
	{
		this.createdTime = createdTime;
	}
	public Long getParentCommentId() {
		return parentCommentId;
	}
	public void setParentCommentId(Long parentCommentId) {
		this.parentCommentId = parentCommentId;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Gives the parent's text, read straight from its field, rather than the parent form itself,
	 * even though setParentComment takes the whole form.
	 */
	public String getParentComment() {
		if(parentComment != null)
		{
			return parentComment.comment;
		}
		return null;
	}
	public void setParentComment(CommentsForm parentComment) {
		this.parentComment = parentComment;
	}
	public String getParentEntity() {
		return parentEntity;
	}
	public void setParentEntity(String parentEntity) {
		this.parentEntity = parentEntity;
	}
	/**
	 * Sets the parent's type, id, title and owner together; in this class this is the only place
	 * parentEntityTitle is assigned, since setParentEntityTitle keeps nothing.
	 */
	public void setParentEntity(String parentEntity, Long parentEntityId, String parentEntityTitle, Long parentEntityowner) {
		this.parentEntity = parentEntity;
		this.parentEntityId = parentEntityId;
		this.parentEntityTitle = parentEntityTitle;
		this.parentEntityOwner = parentEntityowner;
	}
	
	public String getParentEntityTitle() {
		return parentEntityTitle;
	}
	// intentionally ignored
	public void setParentEntityTitle(String parentEntityTitle) {
	}
	
	public String getGrandParentEntity() {
		return grandParentEntity;
	}
	
	public void setGrandParentEntity(String grandParentEntity) {
		this.grandParentEntity = grandParentEntity;
	}
	
	/**
	 * In this class this is the only place grandParentEntityId and the grandparent title are
	 * assigned, because their single-field setters are empty; milestone links read
	 * grandParentEntityId.
	 */
	public void setGrandParentEntity(String grandParentEntity, Long grandParentEntityId, String grandParentEntityTitle) {
		this.grandParentEntity = grandParentEntity;
		this.grandParentEntityId = grandParentEntityId;
		this.grandParentEntityTitle = grandParentEntityTitle;
	}
	
	public String getGrandParentEntityTitle() {
		return grandParentEntityTitle;
	}
	// intentionally ignored
	public void setGrandParentEntityTitle(String grandParentEntityTitle) {
	}
	
	public String getDispParentComment()
	{
		if(parentComment == null)
		{
			return null;
		}	
		return parentComment.getComment();
	}
	public Long getParentCommentOwner()
	{
		if(parentComment == null)
		{
			return null;
		}	
		return parentComment.getCommentOwner();
	}
	/**
	 * Resolves the name of the parent comment's owner; a lookup failure is printed and an empty
	 * string is returned.
	 */
	public String getDispParentCommentOwner()
	{
		try
		{
			return ServiceDeskUtil.getInstance().getUserName(getParentCommentOwner());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return "";	
	}
	
	/**
	 * Builds a link by matching parentEntity case-insensitively. For example, a task with
	 * parentEntityId 42 gives baseURL + "/ui/tasks?mode=detail&taskId=42". A milestone link also
	 * needs the project id, taken from grandParentEntityId, so the grandparent must first be set
	 * with the three-argument setGrandParentEntity. A null type or any other type gives null.
	 */
	public String getParentEntityLink() throws Exception {
		String baseURL = CommonUtil.getInstance().getBaseServerURL();
		
		if(parentEntity == null){
			return null;
		}

		if(parentEntity.equalsIgnoreCase("project")){
			return baseURL+"/ProjectAction.do?submitaction=ViewProject&projectid="+parentEntityId;
		}
		else if(parentEntity.equalsIgnoreCase("milestone"))
		{			
			return baseURL+"/MileStoneAction.do?projectid="+grandParentEntityId+"&submitaction=ViewMileStone&milestoneid="+parentEntityId;
		}
		else if(parentEntity.equalsIgnoreCase("task"))
		{			
			return baseURL+"/ui/tasks?mode=detail&taskId="+parentEntityId;
		}
		
		return null;
	}
	
	public String getDispCreatedTime() throws Exception
	{
		return CommonUtil.getInstance().getDispTimeFromLong(getCreatedTime());
	}
	
	/**
	 * Upper-cases only the first letter of the stored type, so "task" becomes "Task";
	 * StringUtils.capitalize returns null for a null type.
	 */
	public String getDispParentEntity()
	{
		return StringUtils.capitalize(getParentEntity());
	}
}
