package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;
import java.util.ArrayList;
import java.util.Map;

public class ReviewForm extends ActionForm
{
	private ArrayList reviewAttachments = null;
	private Map reviewContent = null;

	public ArrayList getReviewAttachments()
	{
		return reviewAttachments;
	}

	public void setReviewAttachments(ArrayList reviewAttachmentsArg)
	{
		this.reviewAttachments = reviewAttachmentsArg;
	}

	public Map getReviewContent()
	{
		return reviewContent;
	}

	public void setReviewContent(Map reviewContentArg)
	{
		this.reviewContent = reviewContentArg;
	}
}
