/*
 * Renders the TITLE cell of a task list row as a bold, shortened title that links to a popup task
 * view built from the row's TASKID, with the module fixed to ArcRequest; every other column is
 * left untouched.
 */
package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

public class ArcTaskDetailsTransformer extends SDDefaultTransformer
{
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest();

		if("TITLE".equals(propName))
		{
			String taskId = ((Long)tableContext.getAssociatedPropertyValue("TASKID")).toString();
			String txt = XSSEncoder.getInstance().decodeHTML((String)tableContext.getPropertyValue());
			// Cuts the decoded title to 50 characters plus an ellipsis, so a 60-character title
			// shows as 53 characters; because decoding happens first, an entity such as &amp;
			// counts as one character and is never split before re-encoding.
			if(txt.length()>50)
			{
				txt = txt.substring(0,50);
				txt = txt + "...";
			}
			columnProperties.put("VALUE","<strong>"+ XSSEncoder.getInstance().encodeHTML(txt) +"</strong>");
			String mod = "ArcRequest";
			String urlText = "javascript:NewWindow('/tasks/ViewArcRequestTask.jsp?TASKID="+taskId+"&MODULE="+mod+"','TaskDisplay','750','380','yes','center')";
			columnProperties.put("LINK",urlText);
		}
	}
}
