/*
 * Renders the cells of a solutions list view: plain values when the request parameter getasjson is
 * "true", and HTML fragments and links otherwise. For JSON requests, renderHeader reads the first
 * column of every row as a Long solution ID, looks up user groups for all of them in one
 * UserGroupUtil call, and stores the map as the request attribute UserGroupsMap. renderCell later
 * reads that map for the USERGROUPS column. renderCell picks a branch by column alias or by
 * property name and writes the cell's result into the rendered attributes under VALUE, plus LINK
 * for the ID column. checkIfColumnRendererable hides approval, visibility and date columns from
 * users who are not technicians.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class SolutionsColumnTransformer extends SDDefaultTransformer{

	private static Logger Logger = java.util.logging.Logger.getLogger(SolutionsColumnTransformer.class.getName());
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
		try{
			HttpServletRequest request = tableContext.getViewContext().getRequest();

			/**
			 * For JSON response, User Groups associated with the Solutions are to be fetched. 
			 * The UserGroupsMap is shared between "renderHeader" & "renderCell".
			 */				
			if ("true".equals(request.getParameter("getasjson"))
					&& request.getAttribute("UserGroupsMap") == null) {
				// The data model is cast to the concrete table implementation, and column 0 of
				// each row is read as the solution ID.
				CVTableModel solutionsModel = (CVTableModelImpl) tableContext.getDataModel();
				List solutionIDs = new ArrayList();	
				int recordsCount = solutionsModel.getRowCount();
				// Each row adds one ID, so a page of 3 rows yields a list of 3 IDs; a value in
				// column 0 that is not a Long fails the cast and lands in the catch below.
				for(int i = 0; i < recordsCount; i++) {
					Long solutionID = (Long) solutionsModel.getValueAt(i, 0);
					solutionIDs.add(solutionID);
				}
				Map userGroupsMap = new HashMap();
				// With no rows the lookup is skipped, and the empty map is still stored so the
				// attribute is present for the cells.
				if (solutionIDs.size() > 0) {
					userGroupsMap = UserGroupUtil.getInstance().getSolutionsUserGroupsList(solutionIDs);
				}
				// Storing the map makes the null check above skip the lookup on any later header
				// render in the same request.
				request.setAttribute("UserGroupsMap", userGroupsMap);
			}
		}
		catch(Exception ex){
			// Failures are only logged, so the header still renders, but the UserGroupsMap
			// attribute is then not set by this method.
			Logger.log(Level.INFO, "\u00a0Exception\u00a0occurs\u00a0while\u00a0rendering\u00a0headers\u00a0of\u00a0listview\u00a0:\u00a0{0}", ex.getMessage());
		}
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		// The base rendering has already filled this map; the branches below overwrite its VALUE
		// entry.
		HashMap columnProperties = tableContext.getRenderedAttributes();
		if(columnProperties.get("ACTUAL_VALUE")!= null){
			// Removes any ACTUAL_VALUE entry left by the base rendering before this method writes
			// VALUE.
			columnProperties.remove("ACTUAL_VALUE");
		}
		String propName = tableContext.getPropertyName();
		// Some branches match on this alias (USERGROUPS, COMMENTS, TRIMMEDDESCRIPTION, APPROVERS)
		// and others on the property name, because aliased columns can share a property.
		String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		Long solutionId = (Long) tableContext.getAssociatedPropertyValue("SOLUTIONID");
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		if ("true".equals(request.getParameter("getasjson"))) {
			if ("USERGROUPS".equals(columnalias)) {
				HashMap userGroupsMap = (HashMap) request.getAttribute("UserGroupsMap");
				// A solution with no entry in the map gets an empty string rather than an empty
				// JSON array.
				if (userGroupsMap.containsKey(solutionId)) {
					ArrayList userGroupsArray = (ArrayList) userGroupsMap.get(solutionId);
					columnProperties.put("VALUE", new JSONArray(userGroupsArray));
				}
				else {
					columnProperties.put("VALUE", "");
				}
			}
			else if ("COMMENTS".equals(columnalias)) {
				// The latest comment history for the solution is fetched and then turned into one
				// display string.
				ArrayList commentHistory = SolutionDetailsUtil.getInstance().getLatestSolutionComment( solutionId);
				String comment =  SolutionDetailsUtil.getInstance().constructRecentComment(commentHistory);
				columnProperties.put("VALUE",comment);
			}				
			else if("TRIMMEDDESCRIPTION".equals(columnalias)) {
				String trimdesc = (String) tableContext.getAssociatedPropertyValue("DESCRIPTION");
				// A description holding the literal text "null" becomes empty; anything else is
				// stripped of HTML and trimmed to 200 characters.
				if("null".equals(trimdesc)){	
					trimdesc = "";
				}else{
					trimdesc = StringUtil.getInstance().getUnHTMLTrimmedString(trimdesc, 200);
				}
				columnProperties.put("VALUE",trimdesc);
			}	
			else if (propName.equals("KEYWORD")) {
				Object keyWords = getAttributeIDValue(tableContext, null);
				JSONArray keywordsArr = new JSONArray();
				if (keyWords != null) {
					// Keywords are split on commas without trimming, so "vpn, wifi" gives "vpn"
					// and " wifi"; a null value leaves the array empty.
					keyWords = ((String) keyWords).split(",");
					for (String kw : (String[]) keyWords) {
						keywordsArr.put(kw);
					}
				}
				columnProperties.put("VALUE", keywordsArr);
			}
			else if (propName.equals("DESCRIPTION")) {
				// Concatenating with "" turns a null value into the text "null", which the next
				// check maps to an empty string.
				String desc = tableContext.getPropertyValue() + ""; 
				if("null".equals(desc)){
					desc = "";
				}else{
					desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 200);
				}
				columnProperties.put("VALUE", desc);
			}
			else {
				// Other columns use the base attribute value, with the default from
				// getPropertyDefaultValue, which is "0" for NOOFHITS and null otherwise.
				columnProperties.put("VALUE", getAttributeIDValue(tableContext,getPropertyDefaultValue(tableContext)));
			}
		}
		else {
			// Without getasjson the cells get HTML, links or display strings.
			if ("APPROVERS".equals(columnalias)) {
				columnProperties.put("VALUE", SolutionDetailsUtil.getInstance().getListOfApprovers(solutionId));
			}
			else if(propName.equals("TITLE"))
			{
				columnProperties.put("VALUE",getSubjectColumnHTML( tableContext));
			}
			else if(propName.equals("SOLUTIONID"))
			{
				// The link is chosen in order: the default .do page; the .sd page with the
				// non-login portal ID when no user ID is set; a popup window whenever a requestID
				// parameter is present, which takes precedence over both.
				String  link = "AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
				if(ServiceDeskUtil.getInstance().getUserId() == null){
					link = "AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&PORTALID="+MDHSettings.getInstance().getNonLoginPortalId(request);
				}
				if(tableContext.getRequest().getParameter("requestID")!=null){
					link = "javascript:NewWindow('AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&popSolutionDetails=true', 'solutiondetails','700', '600', 'yes', 'center')";
				}
				columnProperties.put("VALUE",solutionId);
				columnProperties.put("LINK",link);
				// Each rendered ID is added to a session list whose key includes the current
				// helpdesk.
				CommonUtil.getInstance().addEntityIDsToSession(request,"solutionID_LIST_"+MDHThreadLocal.getHelpdesk(),new Long(solutionId));
			}
			else if(propName.equals("STATUSID"))
			{
				columnProperties.put("VALUE",getApprovedStatusHTML( tableContext));
			}
			else if(propName.equals("ATTACHMENTS"))
			{
				columnProperties.put("VALUE",getAttachment_PublicImageHTML(tableContext,true));
			}
			else if(propName.equals("ISPUBLIC"))
			{
				columnProperties.put("VALUE",getAttachment_PublicImageHTML(tableContext,false));
			}

			else if(propName.equals("CREATEDBY"))
			{
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispUserName((Long)tableContext.getAssociatedPropertyValue("CREATEDBY")));
			}
			else if(propName.equals("LASTUPDATEDBY"))
			{
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispUserName((Long)tableContext.getAssociatedPropertyValue("LASTUPDATEDBY")));
			}
			else if (propName.equals("REVIEW_DATE"))
			{
				Long reviewDate = (Long)tableContext.getAssociatedPropertyValue("REVIEW_DATE");
				// -1 marks an unset review date; it is passed on as null for display.
				if(reviewDate.equals(-1l)){
					reviewDate = null;
				}
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispDateFromLong(reviewDate));
			}
			else if (propName.equals("EXPIRY_DATE"))
			{
				Long expiryDate = (Long)tableContext.getAssociatedPropertyValue("EXPIRY_DATE");
				// As for the review date, -1 means no expiry date.
				if(expiryDate.equals(-1l)){
					expiryDate = null;
				}
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispDateFromLong(expiryDate));
			}
			else{
				// Any other property falls back to the base rendering.
				super.renderCell(tableContext);
			}
		}
	}

	/**
	 * Only NOOFHITS has a default, the string "0"; every other property returns null.
	 */
	private Object getPropertyDefaultValue(TransformerContext tableContext) {
		String propName = tableContext.getPropertyName();
		if ("NOOFHITS".equals(propName)) {
			return "0";
		}
		return null;
	}

	/**
	 * Builds a three-row table: the linked title, the topic label with the topic name, and the
	 * description stripped of HTML and trimmed to 500 characters.
	 */
	private String getSubjectColumnHTML(TransformerContext tableContext) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		Long solutionId = (Long) tableContext.getAssociatedPropertyValue("SOLUTIONID");
		String title=(String) tableContext.getPropertyValue();

		String  link = "AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
		// In an MDH setup the current helpdesk is added as PORTALID to the default link; the two
		// overrides below replace the whole link.
		if(MDHSettings.getInstance().isMDHSetup()){
			link = link+ "&PORTALID="+MDHThreadLocal.getHelpdesk();
		}
		if(ServiceDeskUtil.getInstance().getUserId() == null){
			link = "AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&PORTALID="+MDHSettings.getInstance().getNonLoginPortalId(tableContext.getViewContext().getRequest());
		}
		if(tableContext.getRequest().getParameter("requestID")!=null){
			// Double quotes are used inside the javascript link because the href attribute it goes
			// into is delimited by single quotes.
			link = "javascript:NewWindow(\"AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId+"&popSolutionDetails=true\",\"solutiondetails\",\"700\",\"600\",\"yes\",\"center\")";
		}

		// The title's trim length comes from the inherited screen-width helper rather than a fixed
		// count.
		title = StringUtil.getInstance().getUnHTMLTrimmedString(title, getTrimLengthForScreenWidth(tableContext));

		StringBuffer buf = new StringBuffer();
		buf.append("<table id='statusfixtable' cellpadding='1'><tr><td height='20px;'><a class='blueHeading' style='text-decoration:none !important;' href='");
		buf.append(link+"'>"+title);
		buf.append("</a></td></tr><tr><td height='20px;'><span class='fontGray'><b>");
		buf.append(bnd.getString("sdp.solutions.newsolution.topic")+" : </span>");
		// The topic name is escaped before it goes into the HTML; a null topic prints as the text
		// "null" through String.valueOf.
		buf.append(encodeHtml(tableContext.getAssociatedPropertyValue("TOPICNAME")));
		buf.append("</b></td></tr><tr><td height='20px;' class='pb10' style='color: #444;'>");
		String desc = (String) tableContext.getAssociatedPropertyValue("DESCRIPTION");
		desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 500);
		buf.append(desc+"</td><tr></table>");
		return buf.toString();
	}

	/**
	 * Escapes the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String encodeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		// Each character is checked on its own, so an existing entity such as &amp; is escaped
		// again to &amp;amp;.
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the status ID into its status name, then maps the name to an icon class and a tooltip
	 * key; for example "Rejected" gives a span with class statusreject and the rejected-solutions
	 * tooltip. A name not among the five gives an empty string.
	 */
	private String getApprovedStatusHTML(TransformerContext tableContext) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		Long propValue =  (Long) tableContext.getPropertyValue();
		String status = SolutionDetailsUtil.getInstance().getSolutionStatusName(propValue);
		HashMap approvalDetailsMap = new HashMap();
		approvalDetailsMap.put("Approved", new String[] {  "cspr statusapprove icon-xs vbase", "sdp.solution.listview.approvedsolutions"});
		approvalDetailsMap.put("UnApproved", new String[] {  "cspr statusunapprove icon-xs vbase", "sdp.solution.listview.unapprovedsolutions"});
		approvalDetailsMap.put("Approval Pending", new String[] {  "cspr statuspending icon-xs vbase", "sdp.solution.listview.approvalpendingsolutions"});
		approvalDetailsMap.put("Rejected", new String[] {  "cspr statusreject icon-xs vbase", "sdp.solution.listview.rejectedsolutions"});
		approvalDetailsMap.put("Expired", new String[] {  "cspr statusexpire icon-xs vbase", "sdp.solution.expired.solutionlist"});
		String[] approvalDetails = (String[]) approvalDetailsMap.get(status);
		if (approvalDetails == null) {
			return "";
		}
		return "<span class='"+approvalDetails[0]+"' title='"+bnd.getString(approvalDetails[1])+"'></span>";
	}
	
	/**
	 * For a true property value the icon is a paperclip (attachments) or an open lock (public);
	 * for false it is a dimmed paperclip or a closed lock, with the matching tooltip key.
	 */
	private String getAttachment_PublicImageHTML(TransformerContext tableContext,Boolean isAttachment) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		String imageClass = isAttachment ? "cspr paperclip icon-sm vbase" :"cspr icon-sm unlock-line vbase";
		String imageToolTipKey = isAttachment ? "sdp.solution.common.hasattachments" :"sdp.solution.listview.publicsolutions";
		// The property value is unboxed as a Boolean.
		if (!((Boolean) tableContext.getPropertyValue())) {
			imageClass = isAttachment ? "cspr paperclip icon-sm vbase opac3" :"cspr icon-sm lock-line-clr vbase";
			imageToolTipKey = isAttachment ? "sdp.solution.common.noattachments" :"sdp.solution.listview.privatesolutions";
		}
		return "<img src='/images/spacer.gif' class='"+ imageClass +"' title='" +bnd.getString(imageToolTipKey) + "'>";
	}

	/**
	 * Returns false only for a non-technician viewing one of the ISPUBLIC, STATUSID, APPROVERS,
	 * REVIEW_DATE or EXPIRY_DATE columns, and true for every other case.
	 */
	protected boolean checkIfColumnRendererable( TransformerContext tableContext) throws Exception {
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// The column alias, not the property name, decides which columns are hidden.
		if (!HdServiceDeskUtil.getInstance().isTechnician() && ("ISPUBLIC".equals(propName) || "STATUSID".equals(propName)
				|| "APPROVERS".equals(propName) || "REVIEW_DATE".equals(propName) || "EXPIRY_DATE".equals(propName))) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
