package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
* This class is a utility to transform the table column values
* NOTE the usage of this Class :
*
*       It Has been used to make a column value into a link
*       Note that this is particular transformation used for adding the Edit link with the workOrder
*       subject
*
*       The same logic is using in ArchiveWOTitleColumnTransformer
*
*/
public class QueryLinkTransformer extends WorkOrderColumnTransformer
{
	//  DataObject containing the details of the MenuItem to be invoked with the column value
	DataObject actionDataObj;

	private static Logger logger = Logger.getLogger(QueryLinkTransformer.class.getName());

	/**
	* Transforms the passed column value as a link
	*/
	@Override
	public void renderCell(TransformerContext tableContext)
							throws Exception
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String forwardedFrom=(String)request.getAttribute("forwardedFrom");
		//  calls the super renderCell
		super.renderCell(tableContext);

		String configuredLink = null; 
		String currentView = null;
		boolean fromRequestDepAsso = false;
		// used to get the link for that particular column
		// checks for a View having the name as current View if present takes the link for that view or else gets the link for whole list usually its the print View link

		if(tableContext.getViewContext().getStateParameter("viewName")!=null)
		{
			currentView = tableContext.getViewContext().getStateParameter("viewName").toString();
			// remove surrounding whitespace so that the comparison with "TRASH" works
			currentView = currentView.trim();
		}
		
		if(tableContext.getViewContext().toString().equals("AssociateDependency")){
			 fromRequestDepAsso = true;
		}

		if(currentView != null && currentView.equals("TRASH") )
		{
			configuredLink = "/WorkOrder.do?woMode=trashWO";
			logger.log(Level.ALL,"CHANGED TO PRINTVIEW LINK FOR TRASH");
		}else if(fromRequestDepAsso){
			configuredLink = "/WorkOrder.do?woMode=printWO&From=AssociateRequest";
		}
		else
		{
			logger.log(Level.ALL,"Informing the link is ordinary request link");
			configuredLink  = (String) actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
		}
		StringBuilder linkBuf = new StringBuilder(configuredLink);

		if(configuredLink.indexOf('?') == -1)
		{
			linkBuf.append('?');
		}

		int lastChar = linkBuf.charAt(linkBuf.length()-1);
		if(lastChar != '?' && lastChar!='&')
		{
			linkBuf.append('&');
		}

		String propName = (String)tableContext.getPropertyName();

		if(propName == null)
		{
			DataObject viewConfigDo = (DataObject)tableContext.getColumnConfiguration();
			propName = (String)viewConfigDo.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}

		logger.log(Level.FINE,"propName is " + propName);

		Iterator ite;
		//	DataObject containing the parameter details for the passed menu item

		ite = actionDataObj.getRows("ACParams");

		while ( ite.hasNext() )
		{
			Row webMenuParamDetails = (Row)ite.next();

			//  gets name ie. parameter name
			// gets value ie. the parameter value

			linkBuf.append(webMenuParamDetails.get("NAME"));
			linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
		}
		if("NOTIFICATIONSTATUS".equals(propName))
		{
			if(forwardedFrom!=null && forwardedFrom.equals("advancedsearch"))
			{
				linkBuf.append("fromAdvSearch=true");
			}
			linkBuf.append("#Conversation");
			String hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
			if (hasReply != null && hasReply.equals("REQ_REPLY")) {
				Integer unRepliedCount = (Integer) tableContext.getAssociatedPropertyValue("UNREPLIEDCOUNT");
				String replyCountStr = "";
				int yetToReply = 0;
				if(unRepliedCount != null) {
					replyCountStr = unRepliedCount.toString();
					yetToReply = unRepliedCount;
				}
				
				SDResourceBundle bnd = new SDResourceBundle(request);
				String convTitle = bnd.getString("sdp.requests.listview.notifications.reqreply.title",new Object[] {replyCountStr});
				StringBuffer valueBuf = new StringBuffer("<a title=\"");
				if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE")) || ( currentView != null && currentView.equals("TRASH")) ){
						convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
				}
				valueBuf.append(convTitle);
				valueBuf.append("\" rel=\"uitooltip\" class=\"replyconv-link\" href=\""); 
				valueBuf.append(linkBuf); 
				
				if("advancedsearch".equals(forwardedFrom))
				{
					valueBuf.append("\"><span  rel=\"uitooltip\" class=\"list-sprite icon-sm incoming-conv-icon\" ></span>");
					if(yetToReply>1) 
					{
						valueBuf.append("<span class=\"convcount\">[");
						valueBuf.append(replyCountStr);
						valueBuf.append("]</span>");
					}
				} 
				else 
				{
				valueBuf.append("\"><span  rel=\"uitooltip\" class=\"list-sprite icon-sm incoming-conv-icon\" >"); 
				if(yetToReply>1) 
				{
					valueBuf.append("<span class=\"convcount wizbg\" style=\"left:13px !important;top:0px\">");
					valueBuf.append(replyCountStr);
					valueBuf.append("</span>");
					}
					valueBuf.append("</span>");
				}
				valueBuf.append("</a>"); 
				tableContext.getRenderedAttributes().put("VALUE", valueBuf.toString());  
			}
		}
		else if("EditWorkOrder".equals(propName))
		{
			if(forwardedFrom!=null && forwardedFrom.equals("advancedsearch"))
			{
				linkBuf.append("fromAdvSearch=true");
			}
		}
		else if ("Title".equals(propName))
		{
			linkBuf.append("&fromListView=true");
			if (forwardedFrom != null && forwardedFrom.equals("advancedsearch"))
			{
				linkBuf.append("&fromAdvSearch=true");
			}
			// Storing the listed request ids in the request and the session
			setWOListToSession(tableContext);
		}
		// add the link in the generated link in the rendered attributes map
		//set the link if nolink is not specified
		if(tableContext.getRenderedAttributes().get("NOLINK")==null)
		{
			if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
			{
				if(tableContext.getRenderedAttributes().containsKey("LINK"))
				{
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
			}
			else
			{
				tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
			}
		}

		if("SHOWNOTESTOTECH".equals(propName))				// To set the link to the notes page
		{
			String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
			String nID = "note"+woid;
			logger.log(Level.FINE,"notesID is "+nID);
			String link_attributes_frm_woColTransformer = tableContext.getRenderedAttributes().get("LINK_ATTR").toString();
			tableContext.getRenderedAttributes().put("LINK_ATTR", "id="+nID);
			String module = "Request";

			if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))){
				module = "ArcRequest";
			}
			// Archived requests without notes get a disabled notes icon and no link
			Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
			if("ArcRequest".equals(module) && !hasNotes){
				tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' class='list-sprite icon-sm notes-icon grid-icon-off'></span>");
				tableContext.getRenderedAttributes().put("NOLINK", "true");
			}else{
				tableContext.getRenderedAttributes().put("LINK_ATTR",link_attributes_frm_woColTransformer+" id="+nID);
				tableContext.getRenderedAttributes().put("LINK","javascript:addNotes('/common/ViewNotesFromList.jsp?currentView="+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"&Module="+module+"&ID="+woid+"','"+nID+"')");
			}
		}

		// For Derivation of Link for SubjectName according to the ListView Identifier
		String viewName = tableContext.getViewContext().getModel().getViewName();
		
		if( ( "POAssociatedWOListView").equals(viewName))				// To display the Subject as hyperlink on PO ListView : Not for preview window
		{
			if("Title".equals(propName))
			{
				String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
				String subject = tableContext.getAssociatedPropertyValue(propName).toString();
				String trimmedVal = subject;
				int trimLen=35;
				Row configRow =null;
				try
				{
					configRow=tableContext.getColumnConfigRow();
					Integer tlObj=(Integer) configRow.get("TRIM_LENGTH");
					trimLen=tlObj;
				}
				catch(Exception ex)
				{
				}

				// Derivation of Truncated Value
				if(subject.length() > trimLen)
				{
					trimmedVal = subject.substring(0, trimLen)+"   ...";
				}

				tableContext.getRenderedAttributes().remove("ACTION_LINK");
				tableContext.getRenderedAttributes().put("LINK", "javascript:openWOPrintView("+woid+");");
				tableContext.getRenderedAttributes().remove("VALUE");
				tableContext.getRenderedAttributes().put("VALUE", "");
				tableContext.getRenderedAttributes().remove("COMPMSGINV");
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE", subject);
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE", trimmedVal);
			}
		}
	}

	//  used to init the Link ie. menu item details for the passed column value
	protected void initLinkForActionName(TransformerContext tableContext,Row columnConfigRow) throws Exception{
		if(columnConfigRow.get("ACTIONNAME")!=null)
		{
			String actionName = (String)columnConfigRow.get("ACTIONNAME");
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
	
	private void setWOListToSession(TransformerContext tableContext)throws Exception	
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ArrayList woIdList = (ArrayList)request.getAttribute("WOID_LIST");
		if(woIdList == null)
		{
			woIdList = new java.util.ArrayList<Long>();
		}
		Long requestID = (Long)tableContext.getAssociatedPropertyValue("WOID");
		woIdList.add(requestID);
		request.setAttribute("WOID_LIST", woIdList);
		request.getSession().setAttribute("WOID_LIST", woIdList);
	}

}
