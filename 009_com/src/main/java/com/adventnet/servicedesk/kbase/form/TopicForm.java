package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

public class TopicForm extends ActionForm
{
	private String topicName = null;
	private Long parentTopicID = null;
	private Long topicID = null;
	private String changeSolutionParent = null;
	private String moveSubTopics = null;
	private String subTopicParentID = null;
	private String solutionParentID = null;

	public String getTopicName()
	{
		return topicName;
	}

	public void setTopicName(String topicNameArg)
	{
		this.topicName = topicNameArg;
	}

	public Long getParentTopicID()
	{
		return parentTopicID;
	}

	public void setParentTopicID(Long parentTopicIDArg)
	{
		this.parentTopicID = parentTopicIDArg;
	}

	public Long getTopicID()
	{
		return topicID;
	}

	public void setTopicID(Long topicIDArg)
	{
		this.topicID = topicIDArg;
	}

	public String getChangeSolutionParent()
	{
		return changeSolutionParent;
	}

	public void setChangeSolutionParent(String changeSolutionParentArg)
	{
		this.changeSolutionParent = changeSolutionParentArg;
	}

	public String getMoveSubTopics()
	{
		return moveSubTopics;
	}

	public void setMoveSubTopics(String moveSubTopicsArg)
	{
		this.moveSubTopics = moveSubTopicsArg;
	}

	public String getSubTopicParentID()
	{
		return subTopicParentID;
	}

	public void setSubTopicParentID(String subTopicParentIDArg)
	{
		this.subTopicParentID = subTopicParentIDArg;
	}

	public String getSolutionParentID()
	{
		return solutionParentID;
	}

	public void setSolutionParentID(String solutionParentIDArg)
	{
		this.solutionParentID = solutionParentIDArg;
	}
}
