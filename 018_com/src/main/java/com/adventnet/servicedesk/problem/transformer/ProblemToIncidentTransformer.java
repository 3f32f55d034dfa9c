/*
 * Builds the cells and headers of a problem list view. initCellRendering fills per-column state
 * from the current page of the table model: it collects each row's PROBLEMID, loads incident
 * counts per problem for the INCIDENTS and TITLE columns, and loads pending and completed task
 * counts for the TASKS column. renderCell then looks up those maps by the row's PROBLEMID to build
 * tooltips, counts, progress bars and icons. That only works if initCellRendering ran for the same
 * column first. The incident counts are shared across columns through a request attribute.
 * setProblemListToSession collects the ids of rendered title rows into the request and session.
 */
package com.adventnet.servicedesk.problem.transformer;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds per-column lookup maps in instance fields, so renderCell reads whatever the last
 * initCellRendering call left there.
 */
public class ProblemToIncidentTransformer extends SDDefaultTransformer{
	
	/**
	 * Maps a problem id to its count of linked incidents. Problems with no linked incident have no
	 * key, so lookups return null.
	 */
	private HashMap incidentMapping = null;
	/**
	 * Problem id to pending task count. It is reset to an empty map on every initCellRendering
	 * call and filled only for the TASKS column.
	 */
	private HashMap pendingTasksMap = null;
	/**
	 * Problem id to completed task count, reset and filled under the same rules as
	 * pendingTasksMap.
	 */
	private HashMap completedTasksMap = null;
	private static Logger logger = Logger.getLogger(ProblemToIncidentTransformer.class.getName());
	
        /**
         * Prepares the lookup maps for one column before its cells are rendered, then hands over
         * to the superclass. Only the INCIDENTS, TITLE and TASKS columns trigger any data loading.
         */
        @Override
	public void initCellRendering(TransformerContext context) throws Exception 
	{		
            HttpServletRequest request = context.getRequest();
            incidentMapping=new HashMap();
            String propName = context.getPropertyName();
            // Without a property name, the column alias from the column configuration is used.
            // renderCell, renderHeader and checkIfColumnRendererable repeat this fallback.
            if(propName == null) {
                propName = (String)((DataObject)context.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            ArrayList<Object> problemIds = new ArrayList<Object>();
            CVTableModelImpl tableImpl=(CVTableModelImpl)((TableViewModel)context.getViewContext().getViewModel()).getTableModel();
            int rowCount = tableImpl.getRowCount();
            int colCount = tableImpl.getColumnCount();
            // If no column is named PROBLEMID, the loop below leaves this at 0 and ids are read
            // from the first column.
            int pridPosition = 0;
            // Ids are gathered only for the INCIDENTS, TASKS or TITLE column, one per row of the
            // current page.
            if("INCIDENTS".equalsIgnoreCase(propName) || "TASKS".equalsIgnoreCase(propName) || "TITLE".equalsIgnoreCase(propName)){
                for(int i=0; i<colCount; i++) {
                    String colName = tableImpl.getColumnName(i);
                    logger.log(Level.FINE, "Col Name : {0}, position : {1}", new Object[]{colName, i});
                    // Setting the PROBLEMID position.
                    if("PROBLEMID".equals(colName)) {
                        pridPosition = i;
                        break;
                    }
                }
                if(rowCount > 0) {
                    for(int i=0; i<rowCount; i++) {
                        Object pridValue = tableImpl.getValueAt(i, pridPosition);
                        problemIds.add(pridValue);
                    }
                }
            }
			// This check is case-sensitive, unlike the one above. A column named "incidents"
			// therefore collects ids but loads no counts.
			if("INCIDENTS".equals(propName) || "TITLE".equals(propName)){
                            // The first INCIDENTS or TITLE column in a request runs the query and
                            // caches the map. The other one reuses it, together with the ids
                            // gathered when the cache was filled.
                            if(request.getAttribute("ProblemToIncidentMapping") != null) {
                                incidentMapping=(HashMap)request.getAttribute("ProblemToIncidentMapping");
                            }
                            else {
                                // Groups ProblemToIncidentMapping by PROBLEMID and selects each id
                                // with the count of its rows. The result is the number of
                                // incidents linked to each problem on the page.
                                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
                                Column problem = Column.getColumn("ProblemToIncidentMapping", "PROBLEMID");
                                sql.addGroupByColumn(problem);
                                Column incidents =problem.count();
                                sql.addSelectColumn(problem);
                                sql.addSelectColumn(incidents);
                                sql.setRange(new Range(1, 0));
                                Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"),
                                                problemIds.toArray(),8);
                                sql.setCriteria(crit);
                                CustomViewManager manager = LookUpUtil.getCVManagerForTable();
                                CustomViewRequest req  = new CustomViewRequest(sql);
                                ViewData viewData = manager.getData(req);
                                TableNavigatorModel model = (TableNavigatorModel)viewData.getModel();
                                // Each result row holds the problem id in column 0 and its count
                                // in column 1.
                                for(int i=0; i<model.getTotalRecordsCount(); i++) {
                                    Object id = model.getValueAt(i, 0);
                                    Object count = model.getValueAt(i, 1);
                                    incidentMapping.put(id, count);
                                }
                                request.setAttribute("ProblemToIncidentMapping", incidentMapping);
                            }
			}
			// Resetting both maps keeps task counts from an earlier TASKS column from leaking into
			// other columns.
			pendingTasksMap=new HashMap();
			completedTasksMap=new HashMap();
			if("TASKS".equals(propName)) {
				// The false flag gives the pending counts and the true flag gives the completed
				// counts, both for the "problem" module.
				pendingTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(problemIds, "problem", false);
				completedTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(problemIds, "problem", true);
			}
		super.initCellRendering(context);
		}
		
        /**
         * Lets the superclass fill the rendered attributes first, then overwrites VALUE, LINK and
         * related keys according to the column. It reads the maps set by initCellRendering.
         */
        @Override
		public void renderCell(TransformerContext tableContext) throws Exception
		{
                        String propName = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			SDResourceBundle bnd = new SDResourceBundle(request);
                        if(propName == null) {
                            propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
                        }
                        super.renderCell(tableContext);
			// Notes cell: the icon class depends on NOTESPRESENT, which must be non-null because
			// it is unboxed. The link id is "N_" plus the problem id, so problem 42 gives N_42,
			// and the same id is passed to addNotes.
			if(propName.equals("Notes")){
					String hrefId = "N_"+tableContext.getAssociatedPropertyValue("PROBLEMID").toString();
					Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("NOTESPRESENT");
					String addNotesTitle;
							addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
							// Quotes in the localized title are turned into entities so they
							// cannot close the single-quoted title attribute.
							addNotesTitle = addNotesTitle.replaceAll("\"","&quot;");
							addNotesTitle = addNotesTitle.replaceAll("'","&rsquo;");
							if(hasNotes){
								columnProperties.put("VALUE","<img src='/images/spacer.gif' title ='"+addNotesTitle+" 'class='notesicon'>");
							}
							else{
								columnProperties.put("VALUE","<img src='/images/spacer.gif' title ='"+addNotesTitle+" ' class='nonotesicon'>");
							}
		columnProperties.put("LINK", "javascript:addNotes('/common/ViewNotesFromList.jsp?Module=Problem&ID="+tableContext.getAssociatedPropertyValue("PROBLEMID").toString()+"','"+hrefId+"');");
		columnProperties.put("LINK_ATTR", " id="+hrefId);
			}


			if(propName.equals("ORIGINATORNAME")){
				UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
			}
			if(propName.equals("Edit")){
				String editTitle = bnd.getString("sdp.problem.actions.edittext");
				editTitle =editTitle.replaceAll("\"","&quot;");
				editTitle = editTitle.replaceAll("'","&rsquo;");
				columnProperties.put("VALUE","<img src='/images/spacer.gif' title='"+editTitle+"' class='editicon'>");
			}

			// Shows Yes or No only when KNOWNERROR has a value. For No the link added by the
			// superclass is removed.
			if(propName.equals("Resolution") && tableContext.getAssociatedPropertyValue("KNOWNERROR")!=null){
				Boolean kError = (Boolean)tableContext.getAssociatedPropertyValue("KNOWNERROR");
				if(kError)
				{
					columnProperties.put("VALUE", "Yes");
				}
				else
				{
					columnProperties.remove("LINK");
					columnProperties.put("VALUE", "No");
				}
			}

			// TITLE cell: records the row's id for navigation and builds an HTML tooltip. It also
			// rewrites the link according to where the list is shown.
			if(propName.equals("TITLE")){
				setProblemListToSession(tableContext); 
				String title = (String)tableContext.getPropertyValue();
				if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"ViewProblems")){
						// The result of the following getAssociatedPropertyValue("INCIDENTS") call
						// is discarded. The incident count comes from incidentMapping instead.
						String viewlink = (String)tableContext.getViewContext().getStateParameter("viewlink");
                                            tableContext.getAssociatedPropertyValue("INCIDENTS");
                                            Object id = (Object)tableContext.getAssociatedPropertyValue("PROBLEMID");

                                            // The tooltip markup is written pre-escaped
                                            // (&lt;b&gt;) because it ends up inside a title
                                            // attribute. There the browser turns it back into tags
                                            // for the tooltip script.
                                            String dispTitle="&lt;b&gt;";
                                            dispTitle += bnd.getString("sdp.problem.problemId");
                                            dispTitle += " :&lt;/b&gt; "+id.toString()+" &lt;br&gt;";
                                            dispTitle += "&lt;b&gt;";
                                            dispTitle += bnd.getString("sdp.common.title");
                                            dispTitle += " :&lt;/b&gt;";
                                            String trimmedTitle = StringUtil.getInstance().getTrimmedString(title,50);
                                            // Ampersands in user text are escaped before the later
                                            // replacements. Entities added afterwards, such as
                                            // &lt;, are therefore not escaped twice: "a&b" becomes
                                            // "a&amp;b", and "x<y" becomes "x&lt;y" only at the
                                            // end.
                                            trimmedTitle = String.valueOf(trimmedTitle).replaceAll("&", "&amp;");
                                            dispTitle += trimmedTitle;
                                            dispTitle += " &lt;br&gt;";		
                                            dispTitle += "&lt;b&gt;"+bnd.getString("sdp.problem.details.associatedincidents")+":&lt;/b&gt;";
                                            // Problems with no linked incidents leave the count
                                            // after the label empty.
                                            if(incidentMapping.get(id)!=null)
                                            {
                                            dispTitle += incidentMapping.get(id).toString();
                                            }
                                            dispTitle += " &lt;br&gt;";	
                                            dispTitle += "&lt;b&gt;"+bnd.getString("sdp.common.desc")+" :&lt;/b&gt;";
                                            dispTitle += String.valueOf(tableContext.getAssociatedPropertyValue("DESCRIPTION")).replaceAll("&", "&amp;");
                                            dispTitle += "&lt;br&gt;";
                                            // Quotes, apostrophes and angle brackets from the
                                            // title and description are escaped last, so the whole
                                            // string is safe inside the single-quoted title='...'
                                            // below.
                                            dispTitle = dispTitle.replaceAll("\"", "&quot;");
                                            dispTitle = dispTitle.replaceAll("'","&#39;");						
                                            dispTitle = dispTitle.replaceAll(">","&gt;");
                                            dispTitle = dispTitle.replaceAll("<","&lt;");	
                                            // The key is unique per cell: reference id 5, row 2
                                            // and column 3 give "r5r2c3".
                                            String key = "r"+tableContext.getViewContext().getReferenceId()+"r"+tableContext.getRowIndex()+"c"+tableContext.getColumnIndex();
                                            StringBuffer buffer = new StringBuffer();
		                            buffer.append(" id='");
		                            buffer.append(key+"_A' ");
		                            buffer.append("onMouseOver=\"parent.showDetailsInDialog('");
		                            buffer.append(key+"_A')\"");
		                            buffer.append(" onMouseOut='parent.closeDialog();' ");

		                            // The same escaped text goes into the tooltip attribute and
		                            // the message attribute.
		                            columnProperties.put("COMPMSGINV", "id='tooltip' title='"+dispTitle+"'");
                                            columnProperties.put("COMP_MESSAGE",dispTitle);	
                                            String link = (String)columnProperties.get("LINK");
                                            // The parameter is appended to the superclass's link
                                            // exactly as it stands, with no "?" or "&" added.
                                            link+="fromListView=true";
                                            String fromValue =(String) tableContext.getRequest().getParameter("FROM");
                                            // The conditions are checked in order and later ones
                                            // overwrite the link. A "print" viewlink therefore
                                            // wins over a ChangeFilter source. Both print-view
                                            // branches open in PreviewFrame.
                                            if(fromValue != null && "Filter".equals(fromValue)){
                                                link = "/problem/CalendarPrintView.jsp?from=Calendar&PROBLEMID="+id.toString();
                                                columnProperties.put("TARGET", "PreviewFrame");
                                            }
                                            if("ChangeFilter".equals(fromValue)){
                                                link = "javascript:parent.showProblemPView('"+id.toString()+"')";
                                            }
                                            if("print".equals(viewlink))
                                            {
                                                link = "/problem/CalendarPrintView.jsp?from=Calendar&PROBLEMID="+id.toString();
                                                columnProperties.put("TARGET", "PreviewFrame");
                                            }
                                            columnProperties.put("LINK", link);
				}
				else{
					// Without the ViewProblems permission the title is shown as plain text, with
					// no link or tooltip.
					columnProperties.remove("LINK");
				}
				// The visible title is trimmed to a length that depends on screen width, whether
				// or not the user may open the problem.
				columnProperties.put("VALUE",StringUtil.getInstance().getUnHTMLTrimmedString(title,getTrimLengthForScreenWidth(tableContext)));
			}//end of TITLE
			else if(propName.equals("INCIDENTS")){
				Object problemId=(Object)tableContext.getAssociatedPropertyValue("PROBLEMID");
				// A problem with no linked incidents gets a null VALUE here.
				columnProperties.put("VALUE",incidentMapping.get(problemId));
			}
			else if(propName.equals("TASKS")){
				Object id = (Object)tableContext.getAssociatedPropertyValue("PROBLEMID");
				Long pendingCount = pendingTasksMap.get(id) != null ? (Long)pendingTasksMap.get(id) : 0L;	
				Long completedCount = completedTasksMap.get(id) != null ? (Long)completedTasksMap.get(id) : 0L;
				// The percentage uses integer division and falls back to 0 when there are no
				// tasks. For 3 pending and 1 completed: 100/4 gives 25%, with the label "1/4".
				Long per = ((pendingCount+completedCount) > 0) ? ((completedCount*100)/(pendingCount+completedCount)) : 0L;
				String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>"+completedCount+"/"+(pendingCount+completedCount)+"</em></div>";
				columnProperties.put("VALUE", valueStr);
			}
			else if(propName.equals("PRIORITYNAME")){
				String priName = (String) columnProperties.get("VALUE");
				// When the superclass stored a full value, the trimmed text is shown and both
				// helper keys are removed so they do not reach the output.
				if(columnProperties.get("ACTUAL_VALUE")!= null)
				{
					priName = (String)columnProperties.remove("TRIMMED_VALUE");
					columnProperties.remove("ACTUAL_VALUE");
				}
				String priColor = (String)tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
				String pri_col = "<span class='arrowBG' style='background:"+priColor+"'><span class='transArrow'></span></span>";
				// A missing or "-" priority, or a missing colour, gets a plain swatch without the
				// arrow or border.
				if(priName == null || priName.equals("-"))
				{
					priName = "-";
					pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
				}
				if(priColor == null || priColor.equals(""))
				{
					pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
				}
				// The swatch and the name are wrapped in a one-row table so they stay on one line.
				StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
				tableFix.append(pri_col);
				tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName).append("</td></tr></table>");
				columnProperties.put("VALUE",tableFix);
			}
		}//end of method renderCell
		
        /**
         * Widens only the TASKS header by appending a 25-pixel transparent spacer after the
         * superclass's header text.
         */
        @Override	
		public void renderHeader(TransformerContext transCtx) throws Exception 
		{
			super.renderHeader(transCtx);
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = (DataObject)transCtx.getColumnConfiguration();
			String propName = transCtx.getPropertyName();
			if(propName == null) 
			{
				propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			if (propName.equals("TASKS"))
			{
				renAttr.put("VALUE",renAttr.get("VALUE").toString()+"<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
            }		
		}
		
        /**
         * Starts from the superclass's decision and can only turn a column off. Edit needs
         * ModifyProblems and is also hidden when FROM is "Filter". CheckBox is hidden only when
         * the user has neither EditProblems nor DeleteProblems. On an exception, the value held at
         * that point is returned.
         */
        @Override
		protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception
        {
            boolean showColumn = super.checkIfColumnRendererable(transCtx);
            try{
                HttpServletRequest request = transCtx.getViewContext().getRequest();
                String propName = transCtx.getPropertyName();
                DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
                if (propName == null) {
                    propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
                }
                if("Edit".equals(propName)){
                    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyProblems")){
                        showColumn = false;
                    }
                    if((request.getParameter("FROM")!=null) && "Filter".equals(request.getParameter("FROM"))){
                        showColumn = false;
                    }
                }
                if("CheckBox".equals(propName)){  
                    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"EditProblems")){
                        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"DeleteProblems")){
                            showColumn = false;
                        }
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            return showColumn;
        }
	
      /**
       * Called once per TITLE cell. It appends that row's PROBLEMID, which must be a Long or null,
       * to a list shared through the request. The same list is also stored in the session under
       * PRID_LIST.
       */
      private void setProblemListToSession(TransformerContext tableContext) throws Exception {
			HttpServletRequest request = tableContext.getViewContext().getRequest();
            ArrayList prIdList = (ArrayList) request.getAttribute("PRID_LIST");
            // A fromListView parameter starts a new list at the first row instead of appending to
            // the one from the request.
            if(prIdList == null || (request.getParameter("fromListView")!=null && tableContext.getRowIndex()==0)) {
                prIdList = new ArrayList();
            }
            prIdList.add( (Long) tableContext.getAssociatedPropertyValue("PROBLEMID") );
            request.setAttribute("PRID_LIST", prIdList);
            request.getSession().setAttribute("PRID_LIST", prIdList);
        }	
}//end of class
