package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

public class TopicForm extends ActionForm
{
	private String topicName = null;
	private Long parentTopicID = null;
	private Long topicID = null;
	private String changeSolutionParent = null;
	private String moveSubTopics = null;
	private Long subTopicParentID = null;
	private Long solutionParentID = null;

	public String getTopicName()
	{
		return topicName;
	}

	public void setTopicName(Object topicNameArg)
	{
		this.topicName = (String) topicNameArg;
	}

	public Long getParentTopicID()
	{
		return parentTopicID;
	}

	public void setParentTopicID(Object parentTopicIDArg)
	{
		this.parentTopicID = toLong(parentTopicIDArg);
	}

	public Long getTopicID()
	{
		return topicID;
	}

	public void setTopicID(Object topicIDArg)
	{
		this.topicID = toLong(topicIDArg);
	}

	public String getChangeSolutionParent()
	{
		return changeSolutionParent;
	}

	public void setChangeSolutionParent(Object changeSolutionParentArg)
	{
		this.changeSolutionParent = (String) changeSolutionParentArg;
	}

	public String getMoveSubTopics()
	{
		return moveSubTopics;
	}

	public void setMoveSubTopics(Object moveSubTopicsArg)
	{
		this.moveSubTopics = (String) moveSubTopicsArg;
	}

	public Long getSubTopicParentID()
	{
		return subTopicParentID;
	}

	public void setSubTopicParentID(Object subTopicParentIDArg)
	{
		this.subTopicParentID = toLong(subTopicParentIDArg);
	}

	public Long getSolutionParentID()
	{
		return solutionParentID;
	}

	public void setSolutionParentID(Object solutionParentIDArg)
	{
		this.solutionParentID = toLong(solutionParentIDArg);
	}

	/** The form takes the request's text or the database's number (SDFormUtil); empty text is none. */
	private static Long toLong(Object value)
	{
		return value == null || "".equals(value) ? null : value instanceof Long ? (Long) value : Long.valueOf(value.toString());
	}
}
