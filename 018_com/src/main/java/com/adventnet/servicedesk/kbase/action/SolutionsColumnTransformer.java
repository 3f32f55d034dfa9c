/*
 * Renders solution list-view cells. renderCell picks a branch by column alias or property name and
 * writes the display value, plus a LINK for the id column, into the context's rendered attributes;
 * other columns fall back to the parent renderer. Links to a solution point to AddSolution.do, or
 * to AddSolution.sd when ServiceDeskUtil has no user id, and become a JavaScript popup call
 * whenever the request has a "requestID" parameter. Each rendered id is also added to a session
 * list, and checkIfColumnRendererable hides the public and status columns from non-technicians.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SolutionsColumnTransformer extends SDDefaultTransformer {
	private static Logger logger = Logger.getLogger(SolutionsColumnTransformer.class.getName());
	public SolutionsColumnTransformer() {
	}

	public void renderHeader(TransformerContext tableContext) throws Exception {

		super.renderHeader(tableContext);
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Long solutionId = (Long) tableContext.getAssociatedPropertyValue("SOLUTIONID"); //No I18N
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// The approvers check uses the column alias and comes first, so it applies whatever
		// property the column is bound to.
		if ("APPROVERS".equals(columnalias) ) {//Displays the approvers of the solution.//No I18N
			columnProperties.put("VALUE", SolutionDetailsUtil.getInstance().getListOfApprovers(solutionId)); //No I18N
		} else if (propName.equals("TITLE")) {
			columnProperties.put("VALUE", getSubjectColumnHTML(tableContext));
		} else if (propName.equals("SOLUTIONID")) {//No I18N
			String link="AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;//No I18N
			if (ServiceDeskUtil.getInstance().getUserId() == null) {//No I18N
				link = "AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId; //No I18N
			}
			// The popup form always uses the .do URL and overrides the .sd choice made above.
			if(tableContext.getRequest().getParameter("requestID")!=null)//No I18N
			 link = "javascript:NewWindow('AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&popSolutionDetails=true', 'solutiondetails','700', '600', 'yes', 'center')";//No I18N
			columnProperties.put("VALUE", solutionId);//No I18N
			columnProperties.put("LINK", link);
			// Each id rendered in this column is added to the session list "solutionID_LIST"
			// through CommonUtil.
			CommonUtil.getInstance().addEntityIDsToSession(request, "solutionID_LIST", new Long(solutionId.longValue()));
			} else if (propName.equals("STATUSID")) {//No I18N
			columnProperties.put("VALUE", getApprovedStatusHTML(tableContext));
		} else if (propName.equals("ATTACHMENTS")) {//No I18N
			columnProperties.put("VALUE", getAttachment_PublicImageHTML(tableContext, true));
		} else if (propName.equals("ISPUBLIC")) {//No I18N
			columnProperties.put("VALUE", getAttachment_PublicImageHTML(tableContext, false));
		} else if (propName.equals("CREATEDBY")) {//No I18N
			// The created-by and last-updated-by columns hold user ids, which are turned into
			// display names.
			columnProperties.put("VALUE", CommonUtil.getInstance().getDispUserName((Long) tableContext.getAssociatedPropertyValue("CREATEDBY")));//No I18N
		} else if (propName.equals("LASTUPDATEDBY")) {//No I18N
			columnProperties.put("VALUE", CommonUtil.getInstance().getDispUserName((Long) tableContext.getAssociatedPropertyValue("LASTUPDATEDBY")));//No I18N
		} else {
			super.renderCell(tableContext);
		}
	}

	/**
	 * Builds a three-row HTML table holding the linked title, the topic label with its name, and
	 * the description. The link follows the same .do, .sd and popup rules as the id column. Double
	 * quotes are used inside the popup call because the href attribute is single-quoted.
	 */
	private String getSubjectColumnHTML(TransformerContext tableContext) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		Long solutionId = (Long) tableContext.getAssociatedPropertyValue("SOLUTIONID");//No I18N
		String title = (String) tableContext.getPropertyValue();
		String link="AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;//No I18N
		if(ServiceDeskUtil.getInstance().getUserId() == null){
			link="AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId; //No I18N
		}
		if(tableContext.getRequest().getParameter("requestID")!=null)//No I18N
		  link ="javascript:NewWindow(\"AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&popSolutionDetails=true\",\"solutiondetails\",\"700\",\"600\",\"yes\",\"center\")";//No I18N
		// The title length limit comes from getTrimLengthForScreenWidth, so it varies with the
		// context, while the description below is fixed at 500.
		title = StringUtil.getInstance().getUnHTMLTrimmedString(title,getTrimLengthForScreenWidth(tableContext));
		StringBuffer buf = new StringBuffer();
		buf.append("<table id='statusfixtable' cellpadding='1'><tr><td height='20px;'><a class='blueHeading' style='text-decoration:none !important;' href='");//No I18N
		buf.append(link+"'>"+title);//No I18N
		buf.append("</a></td></tr><tr><td height='20px;'><span class='fontGray'><b>");//No I18N
		buf.append(bnd.getString("sdp.solutions.newsolution.topic") + " : </span>"); //No I18N
		// The topic name goes through escapeHtml, and a null value is printed as the text "null"
		// because of String.valueOf.
		buf.append(escapeHtml(tableContext.getAssociatedPropertyValue("TOPICNAME")));//No I18N
		buf.append("</b></td></tr>");//No I18N
		//Show the trimmed description
		buf.append("<tr><td height='20px;' class='pbottom10'>");//No I18N
		String desc = (String) tableContext.getAssociatedPropertyValue("DESCRIPTION");//No I18N
		desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,500);
		buf.append(desc+"</td><tr></table>"); //No I18N
		return buf.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;//No I18N
				case '<': out.append("&lt;"); break;//No I18N
				case '>': out.append("&gt;"); break;//No I18N
				case '"': out.append("&quot;"); break;//No I18N
				case '\'': out.append("&#39;"); break;//No I18N
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private String getApprovedStatusHTML(TransformerContext tableContext) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		 Long propValue = (Long) tableContext.getPropertyValue();
		 String status = SolutionDetailsUtil.getInstance().getSolutionStatusName(propValue);
		 HashMap approvalDetailsMap = new HashMap();
		 approvalDetailsMap.put("Approved", new String[]{"listapprove","sdp.solution.listview.approvedsolutions"}); //No I18N 
		 approvalDetailsMap.put("UnApproved", new String[]{"listunapprove","sdp.solution.listview.unapprovedsolutions"}); //No I18N 
		 approvalDetailsMap.put("Approval Pending", new String[]{"listapp_pending","sdp.solution.listview.approvalpendingsolutions"});//No I18N 
		 approvalDetailsMap.put("Rejected", new String[]{"listreject","sdp.solution.listview.rejectedsolutions"});//No I18N 
		 // The status name picks the CSS class and the tooltip bundle key. For example, "Rejected"
		 // gives class "listreject" with the rejected-solutions label, and a name that is not one
		 // of the four keys yields an empty cell.
		 String approvalDetails[] =  (String[])approvalDetailsMap.get(status);
		 if(approvalDetails == null)
			 return "";
		 return "<img src='/images/spacer.gif' class='"+approvalDetails[0]+"' title='"+bnd.getString(approvalDetails[1])+"'>";//No I18N
	}
	/**
	 * Serves both the attachments and the public columns, with isAttachment choosing the icon
	 * class and tooltip key pair. A false cell value switches to the no-attachment or private
	 * variant; for example, the attachments column with false gives class "noattachment".
	 */
	private String getAttachment_PublicImageHTML(TransformerContext tableContext, Boolean isAttachment) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		 String imageClass = isAttachment ? "attachment":"soln-public-icon";//No I18N
		 String imageToolTipKey = isAttachment ? "sdp.solution.common.hasattachments":"sdp.solution.listview.publicsolutions";//No I18N
		 Boolean publicFlag =  (Boolean)tableContext.getPropertyValue();
		 if(!publicFlag){
			 imageClass = isAttachment ? "noattachment":"soln-private-icon";//No I18N
			 imageToolTipKey = isAttachment ? "sdp.solution.common.noattachments":"sdp.solution.listview.privatesolutions";//No I18N
		 }
		 return "<img src='/images/spacer.gif' class='"+imageClass+"' title='"+bnd.getString(imageToolTipKey)+"'>"; //No l18N
	}
	
	
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// Columns are hidden by alias only for non-technicians; every other column, and every
		// column for technicians, is rendered.
		if (!HdServiceDeskUtil.getInstance().isTechnician() && ("ISPUBLIC".equals(propName) || "STATUSID".equals(propName))) { //No I18N
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	

}
