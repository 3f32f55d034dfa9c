/*
 * Renders the cells and headers of a problem list table. initCellRendering reads the PROBLEMID of
 * every row from the table model. For the TITLE and INCIDENTS columns it loads per-problem
 * incident counts, caching them on the request; for the TASKS column it loads pending and
 * completed task counts. renderCell, which must run after initCellRendering, reads those instance
 * maps and builds HTML for the other columns. checkIfColumnRendererable hides columns by
 * permission, and setProblemListToSession collects the ids of rendered rows in the request and
 * session.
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
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemToIncidentTransformer extends SDDefaultTransformer
{
	/**
	 * Maps a problem id to its count of incident mapping rows. It is shared by the TITLE and
	 * INCIDENTS cells and is left empty for other columns.
	 */
	private HashMap incidentMapping=null;
	/**
	 * Maps a problem id to its pending task count. It is filled only while the TASKS column is set
	 * up and is otherwise an empty map, so renderCell falls back to zero.
	 */
	private HashMap pendingTasksMap = null;	
	private HashMap completedTasksMap = null;	
	private static Logger logger = Logger.getLogger(ProblemToIncidentTransformer.class.getName());
	
	/**
	 * Runs once per column before its cells render and rebuilds the per-table maps that renderCell
	 * reads.
	 */
	public void initCellRendering(TransformerContext context) throws Exception
	{
		HttpServletRequest request=context.getRequest();
		incidentMapping= new HashMap();
		
        // When no property name is set, the column alias from the column configuration is used
        // instead, as in every other method here.
        String propName = context.getPropertyName();
        
        if( propName == null )
        {
            propName = (String) ((DataObject) context.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        ArrayList problemIds = new ArrayList();
        CVTableModelImpl tableImpl = (CVTableModelImpl)((TableViewModel)context.getViewContext().getViewModel()).getTableModel();
		int rowCount = tableImpl.getRowCount();
		int colCount = tableImpl.getColumnCount();
		// If no column is named PROBLEMID, this stays 0 and the first column's values are
		// collected as ids.
		int pridPosition=0;
        // Ids are collected only for these three columns; for any other column problemIds stays
        // empty.
        if("INCIDENTS".equalsIgnoreCase(propName) || "TASKS".equalsIgnoreCase(propName) || propName.equalsIgnoreCase("TITLE")){
			for(int i=0 ; i<colCount ; i++){
				String colName = tableImpl.getColumnName(i);
				logger.log(Level.FINE,"Col Name : {0}, position : {1}",new Object[]{colName,i});
				if("PROBLEMID".equals(colName)) {
					pridPosition=i;
					break;
				}
			}
			if(rowCount>0)
			{
				for(int i=0 ; i<rowCount ; i++){
					Object obj1=tableImpl.getValueAt(i,pridPosition);
					problemIds.add(obj1);
				}
			}
        }
		if("INCIDENTS".equals(propName) || propName.equalsIgnoreCase("TITLE"))
		{
			// The first TITLE or INCIDENTS column rendered in a request runs the query and stores
			// the map here, so any later column in the same request reuses it instead of querying
			// again.
			if(request.getAttribute("ProblemToIncidentMapping") != null )
			{
				incidentMapping = (HashMap)request.getAttribute("ProblemToIncidentMapping");
			}
			else
			{
				// Groups mapping rows by PROBLEMID and counts them, giving one row per problem
				// such as (problem id, 3) for a problem with three incidents.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
				Column problem = Column.getColumn("ProblemToIncidentMapping", "PROBLEMID");
				sql.addGroupByColumn(problem);
				Column incidents = problem.count();
				sql.addSelectColumn(problem);
				sql.addSelectColumn(incidents);
				sql.setRange(new Range(1,0));
				// match any of the listed problem ids
				Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"),problemIds.toArray(),QueryConstants.IN);
				sql.setCriteria(crit);
				CustomViewManager manager = LookUpUtil.getCVManagerForTable();
				CustomViewRequest req = new CustomViewRequest(sql);
				ViewData viewData = manager.getData(req);
				TableNavigatorModel model = (TableNavigatorModel)viewData.getModel();
				// Result column 0 holds the id and column 1 holds the count. Problems with no
				// mapping rows never enter the map, so a lookup for them returns null.
				for(int i=0;i<model.getTotalRecordsCount();i++){
					Object id = model.getValueAt(i,0);
					Object count = model.getValueAt(i,1);
					incidentMapping.put(id,count);
				}
				request.setAttribute("ProblemToIncidentMapping", incidentMapping);
			}
		}
		// Recreated on every init, so counts from an earlier column or table never carry over.
		pendingTasksMap = new HashMap();
		completedTasksMap = new HashMap();
		if("TASKS".equals(propName))
		{
			// The false flag fills the pending map and the true flag fills the completed map, both
			// keyed by problem id.
			pendingTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(problemIds,"problem",false);		
			completedTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(problemIds,"problem",true);		
		}
		super.initCellRendering(context);
	}
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{

        String propName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        HttpServletRequest request=tableContext.getViewContext().getRequest();
        SDResourceBundle bnd;
        bnd=new SDResourceBundle(request);
        if( propName == null )
        {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        // The parent fills the default VALUE, LINK and CSS attributes first; the branches below
        // read or overwrite them, and TITLE builds on the default LINK.
        super.renderCell(tableContext);
        if( propName.equals("Notes") )
        {
            String hrefId = "N_"+tableContext.getAssociatedPropertyValue("PROBLEMID").toString();
            Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("NOTESPRESENT");
			String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
            // NOTESPRESENT must be non-null because it is unboxed here. The two branches differ
            // only by the grid-icon-off class, which is added when there are no notes.
            if( hasNotes )
            {
                columnProperties.put("LINK_ATTR","title ='"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='list-sprite icon-sm notes-icon' style='width: 18px;' id="+hrefId);
            }
            else
            {
                columnProperties.put("LINK_ATTR","title = '"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='list-sprite icon-sm notes-icon grid-icon-off' style='width: 18px;' id="+hrefId);
            }
            // The id is HTML-decoded, then URL-encoded, then JS-encoded, because it ends up in a
            // URL query inside a quoted JavaScript string.
            columnProperties.put("LINK","javascript:addNotes('/common/ViewNotesFromList.jsp?Module=Problem&ID="+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(XSSEncoder.getInstance().decodeHTML(tableContext.getAssociatedPropertyValue("PROBLEMID").toString())))+"','"+hrefId+"');");
        }
        if(propName.equals("ORIGINATORNAME")){
        	// Under an MSP license, a Technician viewer sees an account-manager icon beside an
        	// originator who holds the SDAccountManager role. The VIP icon step below runs
        	// whatever the license.
        	if(ServiceDeskUtil.isMSPLicense()){
				Long userId = (Long)tableContext.getAssociatedPropertyValue("ORIGINATORID");
				Boolean isAccMgr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId);
				if(isAccMgr != null && isAccMgr && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
					String reqName =(String)tableContext.getRenderedAttributes().get("VALUE");
					reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName,isAccMgr);
					tableContext.getRenderedAttributes().put("VALUE",reqName);
				}
			}
        	UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
        }
		if(propName.equals("Edit"))
		{
			String editTitle = bnd.getString("sdp.problem.actions.edittext");
			columnProperties.put("VALUE","<img src='/images/spacer.gif' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(editTitle)+"' class='editicon'>");
						
		}
        if (propName.equals("Resolution")) {
            // With no KNOWNERROR value the parent's default stays in place; false also drops the
            // link so "No" is plain text.
            if (tableContext.getAssociatedPropertyValue("KNOWNERROR") != null) {
                Boolean kError = (Boolean)tableContext.getAssociatedPropertyValue("KNOWNERROR");
                if (kError) {
                    columnProperties.put("VALUE", "Yes");
                } else {
                    columnProperties.remove("LINK");
                    columnProperties.put("VALUE", "No");
                }
            }
        }
        if( propName.equals("TITLE") )
        {
			// Runs for every TITLE cell, so its row's id is added to PRID_LIST before any
			// permission check.
			setProblemListToSession(tableContext);
			String title = (String) tableContext.getPropertyValue();
			if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), "ViewProblems"))
			{
				
				String viewlink = (String)tableContext.getViewContext().getStateParameter("viewlink");
				tableContext.getAssociatedPropertyValue("INCIDENTS");
				Object id = tableContext.getAssociatedPropertyValue("PROBLEMID");
				String dispTitle = "<b>";
				dispTitle = dispTitle+bnd.getString("sdp.problem.problemId");
				dispTitle=dispTitle+" :</b> "+id.toString()+" <br>";
				dispTitle = dispTitle+"<b>";
				dispTitle = dispTitle+bnd.getString("sdp.common.title");
					dispTitle = dispTitle+" :</b>";
				String trimmedTitle = StringUtil.getInstance().getTrimmedString(title,50);
				dispTitle = dispTitle+trimmedTitle;
				dispTitle = dispTitle+" </br>";
				// The associated-incidents line appears only for problems that have mapping rows;
				// see initCellRendering.
				if(incidentMapping.get(id) != null)
				{
					dispTitle = dispTitle + "<b>"+bnd.getString("sdp.problem.details.associatedincidents")+":</b>";   
					dispTitle = dispTitle+incidentMapping.get(id).toString();
					dispTitle = dispTitle+" <br>";
				}
				dispTitle = dispTitle+"<b>"+bnd.getString("sdp.common.desc")+ " :</b>";
				dispTitle = dispTitle+tableContext.getAssociatedPropertyValue("DESCRIPTION")+"<br>";//No I18N
				// Builds a key such as "r5r2c3" for reference id 5, row 2, column 3.
				String key = "r"+tableContext.getViewContext().getReferenceId()+"r"+tableContext.getRowIndex()+"c"+tableContext.getColumnIndex();
			    StringBuffer buffer = new StringBuffer();
				buffer.append(" id='");//No I18N
				buffer.append(key+"_A' ");//No I18N
				buffer.append("onMouseOver=\"parent.showDetailsInDialog('");//No I18N
				buffer.append(key+"_A')\"");//No I18N
				buffer.append(" onMouseOut='parent.closeDialog();' ");//No I18N
				// The tooltip HTML is encoded as an attribute value for the title, while
				// COMP_MESSAGE gets it unencoded.
				columnProperties.put("LINK_ATTR", "id=\"tooltip\" title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");//No I18N
				columnProperties.put("COMP_MESSAGE",dispTitle);
				String link = (String)columnProperties.get("LINK"); 
				// The suffix is appended with no separator, so the parent's LINK must already end
				// where a parameter can follow.
				link = link+"fromListView=true";

				// These checks run in order and a later match overrides an earlier one: a "print"
				// viewlink wins over either FROM value.
				String fromValue=tableContext.getRequest().getParameter("FROM");
				if(fromValue!=null && "Filter".equals(fromValue))
				{
					link = "/problem/CalendarPrintView.jsp?from=Calendar&PROBLEMID="+id.toString();
					columnProperties.put("TARGET", "PreviewFrame");
				}
				if("ChangeFilter".equals(fromValue))
				{
					link = "javascript:parent.showProblemPView('"+id.toString()+"')";
				}
				if("print".equals(viewlink))
				{
					link = "/problem/CalendarPrintView.jsp?from=Calendar&PROBLEMID="+id.toString();
					columnProperties.put("TARGET", "PreviewFrame");
				}
				columnProperties.put("LINK", link);
			}
			else
			{
				// Without ViewProblems permission the title stays as plain text, but the VALUE
				// below is still set.
				columnProperties.remove("LINK");
			}
			// Strips HTML and trims the title to a length chosen from the screen width.
			columnProperties.put("VALUE",StringUtil.getInstance().getUnHTMLTrimmedString(title,getTrimLengthForScreenWidth(tableContext)));
        }
		else if(propName.equals("INCIDENTS"))
		{
			Object problemId = tableContext.getAssociatedPropertyValue("PROBLEMID");
			// Sets null when the problem has no mapping rows.
			columnProperties.put("VALUE",incidentMapping.get(problemId));
		}
		else if(propName.equals("TASKS"))
		{
			Object id = tableContext.getAssociatedPropertyValue("PROBLEMID");
			Long pendingCount = (pendingTasksMap.get(id) != null) ? (Long)pendingTasksMap.get(id) :0L;
			Long completedCount = (completedTasksMap.get(id) != null) ? (Long)completedTasksMap.get(id) : 0L;
			// Uses integer division on Longs: 1 completed and 3 pending gives 100/4 = 25%, shown
			// as "1/4", and 1 of 3 gives 33. A total of zero yields 0, which avoids dividing by
			// zero.
			Long per = (pendingCount+completedCount > 0) ? ((completedCount * 100)/(pendingCount+completedCount)) : 0;
			String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>"+completedCount+"/"+(pendingCount+completedCount)+"</em></div>";

			columnProperties.put("VALUE",valueStr);
		}
        else if( propName.equals("PRIORITYNAME") )
        {
            String priName = (String)columnProperties.get("VALUE");
            // When the parent trimmed the name, the trimmed text replaces it and both keys are
            // removed, so only the composite VALUE below remains.
            if(columnProperties.get("ACTUAL_VALUE") != null)
        	{
            	priName = (String)columnProperties.remove("TRIMMED_VALUE");
            	columnProperties.remove("ACTUAL_VALUE");
        	}
            String priColor = (String) tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
            // Priority Icons
            String pri_col = "<span class='arrowBG' style='background:"+priColor+"'><span class='transArrow'></span></span>";
            // A missing or "-" priority, or an empty color, switches to a borderless swatch
            // without the arrow span.
            if( priName == null || priName.equals("-") ){ 
            	priName = "-"; 
            	pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
            }
            if (priColor == null || priColor.equals("")) {
            	pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
            }			
            // A one-row table keeps the colored swatch and the priority name on the same line.
            StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
            tableFix.append(pri_col);
            tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName).append("</td></tr></table>");
            columnProperties.put("VALUE",tableFix);
        }
	}
	/**
	 * Appends a 25px spacer image to the TASKS header after the parent has rendered the header
	 * text.
	 */
	public void renderHeader(TransformerContext transCtx) throws Exception{
        super.renderHeader(transCtx);
        HashMap renAttr = transCtx.getRenderedAttributes();
        DataObject colDO = (DataObject)transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        if (propName == null) {
            propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if(propName.equals("TASKS")){
        	renAttr.put("VALUE", renAttr.get("VALUE").toString() + "<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
        }
    }
	protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception 
	{
		// Starts from the parent's decision and can only switch a column off. Any exception is
		// printed and the value gathered so far is returned.
		boolean showColumn=super.checkIfColumnRendererable(transCtx);
		try
		{
			HttpServletRequest request = transCtx.getViewContext().getRequest();
			String propName = transCtx.getPropertyName();
			DataObject colDO = (DataObject)transCtx.getColumnConfiguration();
			if( propName == null )
	        {
	            propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	        }
			if ("Edit".equals(propName))
			{
				if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyProblems"))
				{
					showColumn = false;
				}
				// The Edit column is also hidden when the list is opened with FROM=Filter,
				// whatever the permission.
				if(request.getParameter("FROM")!=null && "Filter".equals(request.getParameter("FROM")))
				{
					showColumn = false;
				}
			}
			if ("CheckBox".equals(propName)) 
            {
                // The CheckBox column stays visible if the user has either EditProblems or
                // DeleteProblems permission.
                if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "EditProblems") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteProblems"))
                {
                    showColumn = false;
                }
            }
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return showColumn;
	}
	/**
	 * Collects the id of each rendered TITLE row into one list that is kept on both the request
	 * and the session.
	 */
	private void setProblemListToSession(TransformerContext tableContext) throws Exception
	{
		HttpServletRequest request=tableContext.getViewContext().getRequest();
		ArrayList prIdList=null;
		prIdList=(ArrayList)request.getAttribute("PRID_LIST");
		// Starts a new list when none exists yet, or when the request has a fromListView parameter
		// and this is row 0. Because the same list object is stored back each time, rows 0, 1 and
		// 2 leave three ids in it.
		if(prIdList==null || (request.getParameter("fromListView")!=null && tableContext.getRowIndex()==0))
		{
			prIdList=new ArrayList();
		}
		// The PROBLEMID value must be a Long, or this cast fails.
		prIdList.add((Long)tableContext.getAssociatedPropertyValue("PROBLEMID"));
		request.setAttribute("PRID_LIST",prIdList);
		request.getSession().setAttribute("PRID_LIST", prIdList);
	}
	
}
