/*
 * Renders the cells and headers of the change list view and builds the filters behind it. Before a
 * column's cells are drawn, initCellRendering reads the CHANGEID of every row from the table
 * model. For the PROBLEMS or TASKS column it also loads per-change counts into instance maps,
 * which renderCell then reads row by row. renderCell lets the parent fill the rendered attributes
 * first, then rewrites VALUE, LINK, LINK_ATTR or TRIMMED_VALUE into HTML for particular column
 * aliases. renderHeader adjusts header labels, and checkIfColumnRendererable hides columns based
 * on permission, the FROM request parameter, module state and SLA state. getCriteria and
 * getChangeIdsAssociatedWithUser turn the TYPE request parameter, the user's role links and site
 * restrictions into a ChangeDetails query criterion.
 */
package com.adventnet.servicedesk.change.transformer;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeListTransformer extends SDDefaultTransformer {

	/**
	 * Maps a CHANGEID to the number of ProblemToChangeMapping rows for that change. It is replaced
	 * on each initCellRendering call and read by renderCell for the PROBLEMS column.
	 */
	private HashMap incidentMapping = null;
	/**
	 * Task counts keyed by CHANGEID. Both maps are reset to empty on every init and filled only
	 * for the TASKS column, so renderCell treats a missing key as a count of zero.
	 */
	private HashMap pendingTasksMap = null;
	private HashMap completedTasksMap = null;
	private static Logger logger = Logger.getLogger(ChangeListTransformer.class.getName());

	/**
	 * Override this method to setup objects, which will be used
	 * repeatedly during the course of rendering. example CustomViewManager,
	 * AuthorizationUtil etc
	 * @param context instance of TransformerContext
	 * holding information like the current value of the property and its corresponding rendered attributes
	 * @throws java.lang.Exception if any
	 */
	public void initCellRendering(TransformerContext context) throws Exception {
		HttpServletRequest request = context.getRequest();
		incidentMapping = new HashMap();
		// When the property name is null, the column's COLUMNALIAS from its configuration is used
		// instead; renderCell, renderHeader and checkIfColumnRendererable use the same fallback.
		String propName = context.getPropertyName();
		if (propName == null) {
			propName = (String) ((DataObject) context.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		ArrayList changeIds = new ArrayList();
		// The view model is cast down to the custom-view table model so that row values can be
		// read by column index before any cell is rendered.
		CVTableModelImpl tableImpl = ((CVTableModelImpl)((TableViewModel)context.getViewContext().getViewModel()).getTableModel());
		int rowCount = tableImpl.getRowCount();
		int colCount = tableImpl.getColumnCount();
		// Index of the CHANGEID column; it stays 0 unless the scan below finds a column with that
		// exact name.
		int chidPosition = 0;

		// Change ids are gathered only for the TASKS and PROBLEMS columns, the two that show
		// per-change counts; for every other column the list stays empty.
		if ("TASKS".equalsIgnoreCase(propName) || "PROBLEMS".equalsIgnoreCase(propName)) {

			// The scan stops at the first column named exactly CHANGEID.
			for (int i = 0; i < colCount; i++) {
				String colName = tableImpl.getColumnName(i);
				logger.log(Level.FINE,"Col Name : {0}, position : {1}", new Object[]{colName, i});
				if ("CHANGEID".equals(colName)) {
					chidPosition = i;
					break;
				}
			}

			if (rowCount > 0) {

				// Adds one entry per row in table-model order, keeping any duplicates, so
				// changeIds holds the change id of every row the model contains.
				for (int i = 0; i < rowCount; i++) {
					Object obj1 = tableImpl.getValueAt(i, chidPosition);

					changeIds.add(obj1);
				}
			}
		}

		if ("PROBLEMS".equals(propName)) {

			// If an earlier call in this request already built the mapping, that map is reused and
			// no query runs.
			if (request.getAttribute("ProblemToChangeMapping") != null) {
				incidentMapping = (HashMap) request.getAttribute("ProblemToChangeMapping");
			} else {

				// Grouped count query: one result row per CHANGEID with the number of
				// ProblemToChangeMapping rows for it, left-joined to ChangeDetails. For example, a
				// change 7 linked to problems 3 and 5 yields the pair (7, 2).
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToChangeMapping"));
				Column change = Column.getColumn("ProblemToChangeMapping", "CHANGEID");
				sql.addGroupByColumn(change);
				Column problems = change.count();
				sql.addSelectColumn(change);
				sql.addSelectColumn(problems);
				sql.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, Join.LEFT_JOIN));
				if (context.getViewContext().getUniqueId().equals("ChangesList")) {
					sql.setCriteria(getCriteria(context));
				}

				sql.setRange(new Range(1, 0));
				// Limits the counts to the change ids collected from the table model above.
				Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping","CHANGEID"), changeIds.toArray(), QueryConstants.IN);
				
				sql.setCriteria(crit);

				// The query runs through the table custom-view manager. Columns come back in
				// addSelectColumn order, so column 0 is the CHANGEID and column 1 is its count.
				CustomViewManager manager = LookUpUtil.getCVManagerForTable();
				CustomViewRequest req = new CustomViewRequest(sql);
				ViewData viewData = manager.getData(req);
				TableNavigatorModel model = (TableNavigatorModel) viewData.getModel();
				// Each result row adds one id-to-count pair to incidentMapping.
				for (int i = 0; i < model.getTotalRecordsCount(); i++) {

						Object id = model.getValueAt(i, 0);
						Object count = model.getValueAt(i, 1);
						incidentMapping.put(id, count);
					
				}
				// Storing the map on the request lets later init calls in this request reuse it
				// instead of querying again.
				request.setAttribute("ProblemToChangeMapping", incidentMapping);
			}
		}
		// Both maps are reset before the column check, so counts left over from a previous column
		// never reach this one.
		pendingTasksMap = new HashMap();
		completedTasksMap = new HashMap();
		if ("TASKS".equals(propName)) {
			// The call with the false flag fills the pending map and the call with the true flag
			// fills the completed map, both for the same change ids. renderCell combines the two
			// into a progress bar.
			pendingTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change", false);
			completedTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change", true);
		}

		// Parent initialization runs last, after this class's maps are ready.
		super.initCellRendering(context);
	}

	/**
	 * Gets invoked before rendering each cell
	 * @param tableContext instance of TransformerContext
	 * holding information like the current value of the property and its corresponding rendered attributes
	 * @throws java.lang.Exception if any
	 */
	public void renderCell(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
			// Localized labels throughout this method come from this request-based bundle.
			SDResourceBundle bnd = new SDResourceBundle(request);
		// The FROM parameter selects the list context. Filter and projectChangeAssociation change
		// how the TITLE, Edit and Notes columns behave.
		String from = tableContext.getViewContext().getRequest().getParameter("FROM");
		if (propName == null) {
			propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// The parent renders first, so each branch below reads and overwrites the attributes it
		// leaves in columnProperties.
		super.renderCell(tableContext);
		
			
		// Notes column: an icon link whose element id is N_ followed by the change id. The extra
		// grid-icon-off class marks a change without notes. NOTESPRESENT is unboxed directly, so
		// it must not be null.
		if(propName.equals("Notes")){
			String hrefId="N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();
			Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("NOTESPRESENT");
			String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
			if(hasNotes) {
					columnProperties.put("LINK_ATTR","title ='"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='list-sprite icon-sm notes-icon' style='width: 18px;' id="+hrefId);
			}
			else {
					columnProperties.put("LINK_ATTR","title ='"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='list-sprite icon-sm notes-icon grid-icon-off' style='width: 18px;' id="+hrefId);
				}
			
			// The change id is HTML-decoded, then URL-encoded, then JavaScript-encoded, so it fits
			// as a query value inside the single-quoted argument of addNotes.
			columnProperties.put("LINK","javascript:addNotes('/common/ViewNotesFromList.jsp?Module=Change&ID="+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(XSSEncoder.getInstance().decodeHTML(tableContext.getAssociatedPropertyValue("CHANGEID").toString())))+"','"+hrefId+"');");		
		}
		if (propName.equals("Edit")) {
			String editTitle = bnd.getString("sdp.change.actions.edittext");
			// Edit column shows only an icon; the localized text goes into the title attribute
			// after HTML-attribute encoding.
			columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(editTitle)+"' class='editicon'>");
					
		}
		if (propName.equals("Resolution")) {
			String hrefId="N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();
			// Resolution column reuses the N_ element id scheme and opens the resolution page
			// through the same addNotes script function.
			columnProperties.put("LINK", "javascript:addNotes('/common/ViewResolution.jsp?MODULE=Change&TYPE=RESOLUTION&ID="+tableContext.getAssociatedPropertyValue("CHANGEID").toString()+"','"+hrefId+"');");
			columnProperties.put("LINK_ATTR"," id="+hrefId);
		}
		// CHANGETYPE column: a colored box followed by the type name in a two-cell table. A null
		// type gets the fixed grey color and the localized not-available text; otherwise the color
		// comes from COLORCODE.
		if (propName.equals("CHANGETYPE")) {
			String changeType=(String)tableContext.getPropertyValue();
			String colorCode ="#cccccc";
			if(changeType != null) {
				colorCode=(String)tableContext.getAssociatedPropertyValue("COLORCODE");
			}
			else {
				changeType = bnd.getString("sdp.common.na");
			}
			String chgTypeColor = "<span style='background:" + colorCode + ";' class='ctypebox'>";
			String content = "";
			StringBuilder changeTypeHtml = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");

			changeTypeHtml.append(chgTypeColor);
		
			// If the parent left a TRIMMED_VALUE, the shortened text is wrapped and written back
			// into TRIMMED_VALUE. Otherwise the full name is decoded, HTML-encoded and written
			// into VALUE.
			if (columnProperties.containsKey("TRIMMED_VALUE")) {
				changeType = (String) columnProperties.get("TRIMMED_VALUE");
				content = "</span><span class='ctypetext'>" + changeType
						+ "</span>";
				changeTypeHtml.append("</td><td nowrap class='")
						.append(columnProperties.get("CSSCLASS"))
						.append("'>&nbsp;").append(content)
						.append("</td></tr></table>");
				columnProperties.put("TRIMMED_VALUE",
						changeTypeHtml.toString());

			}

			else {
				content = "</span><span class='ctypetext'>" + XSSEncoder.getInstance().encodeHTML(XSSEncoder.getInstance().decodeHTML(changeType))
						+ "</span>";
				changeTypeHtml.append("</td><td nowrap class='")
						.append(columnProperties.get("CSSCLASS"))
						.append("'>&nbsp;").append(content)
						.append("</td></tr></table>");
				columnProperties.put("VALUE", changeTypeHtml.toString());
			}
		}
		// TITLE column: outside project association it records the change id and builds a tooltip
		// link; inside project association it shows plain trimmed text with no link.
		if (propName.equals("TITLE")) {
			if (!"projectChangeAssociation".equals(from)) {
				// Runs once per rendered TITLE cell, so CHID_LIST grows in row order.
				setChangeListToSession(tableContext);
				String desc = (String) tableContext.getAssociatedPropertyValue("RESOLUTION");
				String title = (String) tableContext.getPropertyValue();
				String ownerName = (String) tableContext.getAssociatedPropertyValue("OWNERNAME");
				Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
				String viewlink = (String) tableContext.getViewContext().getStateParameter("viewlink");
				if ("Filter".equals(from)) {
					columnProperties.put("LINK", "/PrintChange.cc?CHANGEID=" + id.toString());
				}
				if (ownerName == null) {
					ownerName = "UnAssigned";
				}
				if (desc == null) {
					desc = "";
				}
					// Tooltip HTML lists the change id, the title (HTML stripped and trimmed to 50
					// characters), change type, urgency and description, each after a bold label.
					// A missing type, urgency or description shows the not-available text.
					StringBuilder hoverContent = new StringBuilder();
					hoverContent.append("<b>");
					hoverContent.append(bnd.getString("sdp.change.changeId"));
					hoverContent.append(" : </b>");
					hoverContent.append(id.toString());
					hoverContent.append("<br><b>");
					hoverContent.append(bnd.getString("sdp.common.title"));
					hoverContent.append(" : </b>");
					String trimmedTitle = StringUtil.getInstance().getUnHTMLTrimmedString(title, 50);
					hoverContent.append(XSSEncoder.getInstance().encodeHTML(XSSEncoder.getInstance().decodeHTML(trimmedTitle)));
					hoverContent.append("<br><b>");
					hoverContent.append(bnd.getString("sdp.itil.common.changetype"));
					hoverContent.append(" : </b>");
					if(tableContext.getAssociatedPropertyValue("CHANGETYPE")==null){
						hoverContent.append(bnd.getString("sdp.common.na"));
					}
					else{
					hoverContent.append(XSSEncoder.getInstance().encodeHTML(XSSEncoder.getInstance().decodeHTML(tableContext.getAssociatedPropertyValue("CHANGETYPE").toString())));
					}
					hoverContent.append("<br><b>");
					hoverContent.append(bnd.getString("sdp.itil.common.urgency"));
					hoverContent.append(" : </b>");
					if(tableContext.getAssociatedPropertyValue("URGENCY")==null){
						hoverContent.append(bnd.getString("sdp.common.na"));
					}
					else{
					hoverContent.append(XSSEncoder.getInstance().encodeHTML(XSSEncoder.getInstance().decodeHTML(tableContext.getAssociatedPropertyValue("URGENCY").toString())));
					}
					hoverContent.append("<br><b>");
					hoverContent.append(bnd.getString("sdp.common.description"));
					hoverContent.append(" : </b>");
					if(tableContext.getAssociatedPropertyValue("DESCRIPTION")==null){
						hoverContent.append(bnd.getString("sdp.common.na"));
					}
					else{
					hoverContent.append((String)tableContext.getAssociatedPropertyValue("DESCRIPTION"));
					}
					
				String dispTitle = hoverContent.toString();
				// Element key built from the view reference, row and column, for example r5r2c1
				// for reference 5, row 2, column 1.
				String key = "r" + tableContext.getViewContext().getReferenceId() + "r" + tableContext.getRowIndex() + "c" + tableContext.getColumnIndex();
				StringBuffer buffer = new StringBuffer();

				buffer.append(" id='");
				buffer.append(key + "_A' ");
				buffer.append("onMouseOver=\"parent.showDetailsInDialog('");
				buffer.append(key + "_A')\"");
				buffer.append(" onMouseOut='parent.closeDialog();' ");
				// The tooltip HTML is attribute-encoded into the link's title and also stored as
				// COMP_MESSAGE without that encoding.
				columnProperties.put("LINK_ATTR","id=\"tooltip\" title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");

				columnProperties.put("COMP_MESSAGE", dispTitle);

				// The visible title has its HTML stripped and is trimmed to a length chosen from
				// the screen width.
				columnProperties.put("VALUE", StringUtil.getInstance().getUnHTMLTrimmedString(title, getTrimLengthForScreenWidth(tableContext)));
				// The parent's LINK is extended with fromListView=true. In the Filter context it
				// is replaced with the print view in PreviewFrame. A viewlink state parameter of
				// print applies the same replacement last, so it takes effect in either context.
				String link = (String) columnProperties.get("LINK");
				link = link + "fromListView=true";
				if ("Filter".equals(from)) {
					link = "/ChangeDetails.do?CHANGEID=" + id.toString() + "&mode=print";
					columnProperties.put("TARGET", "PreviewFrame");
				}
				columnProperties.put("LINK", link);				
				if ("print".equals(viewlink)) {
					columnProperties.put("LINK", "/ChangeDetails.do?CHANGEID=" + id.toString() + "&mode=print");
					columnProperties.put("TARGET", "PreviewFrame");
				}
			} else {
				// In project association the value is decoded, trimmed, re-encoded and wrapped in
				// a div. Removing LINK renders the cell as plain text.
				String value = XSSEncoder.getInstance().decodeHTML((String)tableContext.getPropertyValue());
				value = StringUtil.getInstance().getTrimmedString(value, getTrimLengthForScreenWidth(tableContext));
				String returnStr = "<div ts-name>"+XSSEncoder.getInstance().encodeHTML(value)+ "</div>";
				columnProperties.put("VALUE", returnStr);
				columnProperties.remove("LINK");
			}
		} else if (propName.equals("PROBLEMS")) {
			Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			// Reads the count built in initCellRendering. A change with no linked problems has no
			// entry, so VALUE becomes null.
			columnProperties.put("VALUE", incidentMapping.get(id));
		} else if (propName.equals("TASKS")) {
			Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			// A missing count is treated as zero.
			Long pendingCount = pendingTasksMap.get(id) != null ? (Long) pendingTasksMap.get(id) : 0L;
			Long completedCount = completedTasksMap.get(id) != null ? (Long) completedTasksMap.get(id) : 0L;
			// Integer percentage of completed tasks. With 1 completed and 2 pending, 100/3 gives a
			// 33% bar and the text 1/3. With no tasks at all the bar is 0% and the text is 0/0.
			Long per = ((pendingCount + completedCount) > 0) ? ((completedCount*100L) / (pendingCount + completedCount)) : 0L;
			String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>"+completedCount+"/"+(pendingCount + completedCount)+"</em></div>";
			columnProperties.put("VALUE", valueStr);

		} else if ((propName.equals("PRIORITYNAME")) || (propName.equals("PRIORITY"))) {
			// The priority name normally comes from VALUE. When the parent set ACTUAL_VALUE, the
			// name is taken from TRIMMED_VALUE instead, and both trimming keys are removed so only
			// the VALUE written below is shown.
			String priName = (String) columnProperties.get("VALUE");
			 if(columnProperties.get("ACTUAL_VALUE") != null) {
	                priName = (String)columnProperties.remove("TRIMMED_VALUE");
	                columnProperties.remove("ACTUAL_VALUE");
	            } 
			String priColor = (String) tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
			String pri_col = "<span class='arrowBG' style='background:" + priColor + "'><span class='transArrow'></span></span>";

			// A missing or dash name renders as a dash next to a borderless color box instead of
			// the arrow.
			if (priName == null || priName.equals("-")) {
				priName = "-";

				pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";

			}
			if (priColor == null || priColor.equals("")) {
				pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";

			}

			StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
			tableFix.append(pri_col);
			tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName).append("</td></tr></table>");
			// VALUE receives the StringBuilder object itself rather than a String.
			columnProperties.put("VALUE", tableFix);
		}		

		if (propName.equals("INITIATOR")) {
			// Under an MSP license, when a technician views an initiator holding the
			// SDAccountManager role, the name gets the account-manager icon. The VIP icon step
			// below runs whether or not this applies.
			if (ServiceDeskUtil.isMSPLicense()) {
				Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
				Boolean isAccMgr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId);
				if ((isAccMgr != null && isAccMgr) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
					String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
					reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, isAccMgr);
					tableContext.getRenderedAttributes().put("VALUE", reqName);
				}
			}
			UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
		}
		
		if(propName.equals("ISOVERDUE")){
                	// ISOVERDUE is three-valued: null shows not-available, true shows yes with an
                	// overdue icon whose title is localized, and false shows no.
                	Boolean value=(Boolean)tableContext.getPropertyValue();
			String displayVal = null;
			if(value==null){
				displayVal =  bnd.getString("sdp.common.na");
			}else if(value){
				displayVal =  bnd.getString("sdp.change.submission.yes")+"<img align='absmiddle' class='overdue-icon2' src='/images/spacer.gif' hspace='2' title='"+bnd.getString("sdp.change.overdueflag.title")+"'>";
			}else{
				displayVal = bnd.getString("sdp.change.submission.no");
			}
			columnProperties.put("VALUE",displayVal);
		}
		
	
	}

	/**
	 * Override This method to handle header renderings and overwrite the displaynames
	 * @param transCtx instance of TransformerContext
	 * holding information like the current value of the property and its corresponding rendered attributes
	 * @throws java.lang.Exception if any
	 */
	public void renderHeader(TransformerContext transCtx) throws Exception {
		// Parent header rendering runs first; the steps below change only its VALUE and display
		// name.
		super.renderHeader(transCtx);
		HashMap renAttr = transCtx.getRenderedAttributes();
		DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
		String propName = transCtx.getPropertyName();
		if (propName == null) {
			propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		if(propName.equals("TASKS")){
			// Widens the TASKS header by appending a 25-pixel-wide spacer image.
			renAttr.put("VALUE",renAttr.get("VALUE").toString()+"<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
		}
		// The technician, initiator and change manager headers take their labels from this map,
		// keyed by property name. TECHNICIAN is matched case-sensitively and the other two
		// case-insensitively.
		HashMap CMCRCODispNames = (HashMap) ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
		String displayName = (String) CMCRCODispNames.get(propName);

		if ("TECHNICIAN".equals(propName) || "INITIATOR".equalsIgnoreCase(propName) || "CHANGEMANAGER".equalsIgnoreCase(propName)) {
			((DefaultTransformerContext) transCtx).setDisplayName(displayName);
			renAttr.put("VALUE", displayName);
		}

	}

	/**
	 * This method is reponsible for determining the eligibility of a column to be rendered. Overide it to provide application specific
	 * column selection
	 * @param transCtx instance of TransformerContext
	 * holding information like the current value of the property and its corresponding rendered attributes
	 * @return boolean indicating if the specified column is eligible to be rendered or not
	 * @throws java.lang.Exception if any
	 */
	
	 protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
	        // Starts from the parent's decision. The Edit, Notes and PROBLEMS rules can only hide
	        // a column, while ISOVERDUE replaces the decision with the SLA check.
	        boolean showColumn = super.checkIfColumnRendererable(transCtx);
	        
	        try {
	        	HttpServletRequest request = transCtx.getViewContext().getRequest();
	        	String propName = transCtx.getPropertyName();
		        DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
		        if(propName == null)
					propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
				if("Edit".equals(propName)) {
					// The Edit column needs the ModifyChanges permission and is also hidden in the
					// Filter and project association contexts.
					if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyChanges")) {
						showColumn = false;
		            }
					if("Filter".equals(request.getParameter("FROM")) || "projectChangeAssociation".equals(request.getParameter("FROM"))) {
						showColumn = false;
					}
				}
				if("Notes".equals(propName)) {
					if ("projectChangeAssociation".equals(request.getParameter("FROM"))) {
						showColumn = false;
					}
		        }
	   			 // PROBLEMS returns false at once when the problem module is disabled.
	   			 if("PROBLEMS".equalsIgnoreCase(propName)){
	   					if(!(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))){
	   	            		  return false;
	   	            		 
	   	            	 }
	   	             }
	   			
	   			if(propName.equalsIgnoreCase("ISOVERDUE")){
	   				// ISOVERDUE is shown only while at least one change SLA is active, whatever
	   				// the parent decided.
	   				showColumn =  ChangeSLAUtil.getInstance().isAtleastOneSLAActive();
	   			}
			} catch (Exception ex) {
				// Any exception is printed, and the value decided before it is returned.
				ex.printStackTrace();
			}
			return (showColumn);
			        	
		}

	/**
	 * Appends this row's CHANGEID to the CHID_LIST request attribute, creating the list on the
	 * first call in a request. It stores that same list object in the session, so the session
	 * holds the ids of every TITLE cell rendered in this request. The id is cast to Long.
	 */
	private void setChangeListToSession(TransformerContext tableContext) throws Exception {
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ArrayList chIdList = (ArrayList) request.getAttribute("CHID_LIST");
		if (chIdList == null) {
			chIdList = new ArrayList();
		}
		chIdList.add((Long) tableContext.getAssociatedPropertyValue("CHANGEID"));

		request.setAttribute("CHID_LIST", chIdList);
		request.getSession().setAttribute("CHID_LIST", chIdList);
	}

	// To Add Criteria to the List
	public Criteria getCriteria(TransformerContext context) throws Exception {
		String type = context.getRequest().getParameter("TYPE");
		Criteria newCriteria = null;

		// Ids of the Completed and Canceled statuses in the Close stage. Together these two define
		// a closed change in every branch below.
		Long compID = ChangeAdminUtil.getInstance().getStatusId((ChangeAdminUtil.getInstance().getStageId("Close")), "Completed");
		Long rejectedID = ChangeAdminUtil.getInstance().getStatusId((ChangeAdminUtil.getInstance().getStageId("Close")), "Canceled");

		if (type.equals("OPEN")) {
			// OPEN: the status is neither Completed nor Canceled.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
			newCriteria = newCriteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));
		}

		else if (type.equals("CLOSED")) {
			// CLOSED: the status is Completed or Canceled.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.EQUAL);
			newCriteria = newCriteria.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.EQUAL));
		}

		else if (type.equals("MY_OPEN") || type.equals("MY_APPROVED") || type.equals("MY_UNAPPROVED") || type.equals("MY_CLOSED")) {
			// MY_ types delegate to the user-association query; a null result leaves newCriteria
			// null.
			Criteria roleCrit = getChangeIdsAssociatedWithUser(type, compID,rejectedID);
			if (roleCrit != null) {
				newCriteria = roleCrit;
			}
		}

		else if (type.equals("UNASSIGNED")) {
			// UNASSIGNED: no technician is set.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), null, QueryConstants.EQUAL);
		}
		else if (type.equals("OPEN_PR_CAT")) {
			// The category id comes from the CATEGORYID parameter and must parse as a Long,
			// otherwise the Long constructor throws NumberFormatException. It is then combined
			// with the open-status rule.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(context.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
			Criteria newCriteria1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
			newCriteria1 = newCriteria1.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));

			newCriteria = newCriteria.and(newCriteria1);
		}

		else if (type.equals("CLOSED_PR_CAT")) {
			// Same category filter, combined with the closed-status rule.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(context.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
			Criteria closedCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.EQUAL);
			closedCrit = closedCrit.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.EQUAL));
			newCriteria = newCriteria.and(closedCrit);

		}

		// To Add Site based Criteria
		Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(context.getRequest());

		// When both criteria exist they are ANDed; when only one exists it is used alone.
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(loggedInUser, "ChangeDetails");
		if (newCriteria != null) {
			if (siteCrit != null) {
				newCriteria = newCriteria.and(siteCrit);
			}
		} else {
			newCriteria = siteCrit;
		}

		return newCriteria;
	}

	// Get the Change Ids associated with logged in User
	public Criteria getChangeIdsAssociatedWithUser(String identifier, Long compID,Long rejectedID) throws Exception {

		// Gathers change ids linked to the current user through roles (other than the two notify
		// roles) or CAB membership. It ORs in changes where the user is technician or change
		// manager, then narrows the result by the identifier's status rule.
		Long userID = ServiceDeskUtil.getInstance().getUserId();

		SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
		Column changeIdCol = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
		Column roleIdCol = Column.getColumn("ChangeRoleUserMapping", "ROLEID");
		Column userIdCol = Column.getColumn("ChangeRoleUserMapping", "USERID");

		changeRoleSQL.addSelectColumn(changeIdCol);
		changeRoleSQL.addSelectColumn(roleIdCol);
		changeRoleSQL.addSelectColumn(userIdCol);

		Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID, QueryConstants.EQUAL);

		// Excluding CreateNotify and CloseNotify roles from the criteria.
		Long createNotifyId = ChangeAdminUtil.getInstance().getRoleID("CreateNotify");
		Long closeNotifyId = ChangeAdminUtil.getInstance().getRoleID("CloseNotify");

		ArrayList roleArr = new ArrayList();
		// Only notify roles that exist are excluded; if neither is found, no role filter is added.
		if (createNotifyId != null) {
			roleArr.add(createNotifyId);
		}

		if (closeNotifyId != null) {
			roleArr.add(closeNotifyId);
		}
		Criteria roleCrit2 = null;
		if (!roleArr.isEmpty()) {
			roleCrit2 = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleArr.toArray(), QueryConstants.NOT_IN);
			userIDCrit = userIDCrit.and(roleCrit2);
		}
		changeRoleSQL.setCriteria(userIDCrit);

		DataObject roleDetails = DataAccessUtil.getInstance().get(changeRoleSQL);

		// The HashSet drops duplicates when a change appears under several roles and on the CAB
		// list as well.
		HashSet changeIds = new HashSet();
		Iterator<Row> ir = roleDetails.getRows("ChangeRoleUserMapping");
		while (ir.hasNext()) {
			Row data = ir.next();
			changeIds.add(data.get("CHANGEID"));
		}

		// To add ChangeId of the changes to which the user is added as CABMember
		SelectQueryImpl changeCABSQL = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
		// Second query: changes where the user sits on the CAB.
		Column changeIdCol2 = Column.getColumn("ChangeToCAB", "CHANGEID");
		Column userIdCol2 = Column.getColumn("ChangeToCAB", "USERID");

		changeCABSQL.addSelectColumn(changeIdCol2);
		changeCABSQL.addSelectColumn(userIdCol2);

		Criteria userIDCrit1 = new Criteria(Column.getColumn("ChangeToCAB", "USERID"), userID, QueryConstants.EQUAL);
		changeCABSQL.setCriteria(userIDCrit1);

		DataObject cabDetails = DataAccessUtil.getInstance().get(changeCABSQL);
		Iterator<Row> ir1 = cabDetails.getRows("ChangeToCAB");
		while (ir1.hasNext()) {
			Row data = ir1.next();
			changeIds.add(data.get("CHANGEID"));
		}

		Criteria listViewCrit = null;

		// The IN criterion is built only from a non-empty set; otherwise the technician/manager
		// criterion below stands alone.
		if (!changeIds.isEmpty()) {
			listViewCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIds.toArray(), QueryConstants.IN);
		}
		{
			Criteria roleCrit3 = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), userID, QueryConstants.EQUAL);
			Criteria roleCrit4 = new Criteria(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userID, QueryConstants.EQUAL);
			Criteria crit2 = roleCrit3.or(roleCrit4);

			// The base set is now changes linked by role or CAB, or with the user as technician,
			// or with the user as change manager.
			listViewCrit = (listViewCrit == null) ? crit2 : listViewCrit.or(crit2);

			Criteria compCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
			Criteria rejectedCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL);

			// MY_UNAPPROVED and MY_APPROVED each require a fixed APPR_STATUSID value and, like
			// MY_OPEN, exclude Completed and Canceled. MY_CLOSED keeps only those two statuses.
			// Any other identifier returns the base set with no status rule.
			if ((identifier != null) && (identifier.equals("MY_UNAPPROVED"))) {

				Criteria unApprCrit = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(1), QueryConstants.EQUAL);
				listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
			}
			else if ((identifier != null) && (identifier.equals("MY_APPROVED"))) {

				Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), QueryConstants.EQUAL);
				listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
			}
			else if ((identifier != null) && (identifier.equals("MY_OPEN"))) {

				listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);

			} else if ((identifier != null) && (identifier.equals("MY_CLOSED"))) {
				Criteria newCriteria1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.EQUAL);
				Criteria newCriteria2 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.EQUAL);
				Criteria closeCrit = newCriteria1.or(newCriteria2);
				listViewCrit = listViewCrit.and(closeCrit);
			}
		}
		return listViewCrit;
	}
}
