/*
 * Reads and writes a comment's values by their keys on the underlying bean: owner, created time,
 * parent comment, content and the parent entity name and id. Mentions are held in a plain field
 * rather than under a key.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.List;

import org.json.JSONObject;

public class CommentBean extends EntityBeanObject{

	List<Long> mentions;
	
	public Long getCommentOwner() {
		return getJSONObject("created_by").optLong("id");
	}
	public String getCommentOwnerName() {
		return getJSONObject("created_by").optString("name");
	}
	public Long getCreatedTime() {
		return getJSONObject("created_time").optLong("value");
	}
	public Long getParentID() {
		// Returns null both when the key is missing and when it holds an explicit JSON null.
		if(this.has("parent") && !JSONObject.NULL.equals(this.opt("parent"))) {
			return getEntityBeanObject("parent").getId();
		}
		return null;
	}

	public List<Long> getMentions() {
		return mentions;
	}
	public void setMentions(List<Long> mentionsString) {
		this.mentions = mentionsString;
	}
	public String getContent() {
		return optString("content");
	}
	
	public void setContent(String content) {
		put("content", content);
	}
	
	public void setParentId(Long  parentId) throws Exception {
		// The parent is built as an object of the bean's own entity, so a comment's parent is a
		// comment of the same kind.
		put("parent",EntityBeanUtil.getTempObject(Entity.getByName(this.entityOrRelationName),parentId));
	}
	
	public CommentBean getParentBean(){
		return (CommentBean)getEntityBeanObject("parentBean");
	}
	
	public void setParentBean(CommentBean bean){
		put("parentBean",bean);
	}
	
	public String getParentEntity(){
		return optString("parentEntity");
	}
	
	public void setParentEntity(String parentEntity){
		put("parentEntity",parentEntity);
	}
	
	public Long getParentEntityId(){
		// This key is "parentEntityID", which differs in case from the "parentEntity" name key.
		return optLong("parentEntityID");
	}
	
	public void setParentEntityId(Long parentEntityId){
		put("parentEntityID",parentEntityId);
	}
	
}
