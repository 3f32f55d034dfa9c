/*
 * Builds the HTML shown in each cell and header of the change list views, and decides which
 * columns are shown. initCellRendering runs before a column's cells are drawn. For the TASKS or
 * PROBLEMS column it reads the change IDs of the current page from the table model and fills
 * instance maps with counts per change. renderCell then looks up each row's CHANGEID in those
 * maps, so initCellRendering has to run for a column before its cells are rendered. getCriteria
 * and getChangeIdsAssociatedWithUser turn the TYPE request parameter into query criteria over
 * ChangeDetails.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to transform the display value of each row in every column in the
 * various ChangeList.
 */

public class ChangeListTransformer extends SDDefaultTransformer {

    /**
     * Maps a change ID to the number of problems linked to it. Each initCellRendering starts it as
     * a new empty map, but it may then be replaced by the map already stored in the request, so
     * every PROBLEMS column rendered in one request reads the same map.
     */
    private HashMap                          incidentMapping = null;
    /**
     * Maps a change ID to its pending task count. It is only filled for the TASKS column and stays
     * an empty map otherwise.
     */
    private HashMap                          pendingTasksMap = null;
    /**
     * Maps a change ID to its completed task count. It is filled together with the pending map, in
     * the same call.
     */
    private HashMap                          completedTasksMap = null;
    /**
     * Only used to log, at FINE level, the column names scanned while searching for CHANGEID.
     */
    private static Logger  logger      = Logger.getLogger(ChangeListTransformer.class.getName());
    
    
    /**
     * To initialize the transformer before the cells are rendered
     * @param context TransformerContext of each cell
     * @throws Exception if Exception occurs
     */
    public void initCellRendering(TransformerContext context) throws Exception 
    {
        
        HttpServletRequest request = context.getRequest();
        incidentMapping = new HashMap();
        
        // When the context gives no property name, the column alias from ACColumnConfiguration is
        // used. renderCell, renderHeader and checkIfColumnRendererable repeat the same fallback,
        // so all four methods identify a column the same way.
        String propName = context.getPropertyName();
		if (propName == null) {
			DataObject columnDO = (DataObject) context.getColumnConfiguration();
			propName = (String) columnDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
        // Change IDs are only collected for the TASKS and PROBLEMS columns. For any other column
        // the list stays empty and no count query runs.
        ArrayList changeIds = new ArrayList();
        CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel)context.getViewContext().getViewModel()).getTableModel();
        int rowCount = tableImpl.getRowCount();  
        int colCount = tableImpl.getColumnCount();
        // The position stays 0 if no column is named CHANGEID, and then the values of the first
        // column are collected.
        int chidPosition = 0;
        if ("TASKS".equalsIgnoreCase(propName) || "PROBLEMS".equalsIgnoreCase(propName)){
            for(int i=0;i<colCount;i++){
                String colName = tableImpl.getColumnName(i);
                logger.log(Level.FINE,"Col Name : {0}, position : {1}",new Object[]{colName,i});
                // The match is exact and case-sensitive, and the first match ends the scan.
                if ("CHANGEID".equals(colName)) {
                    chidPosition = i;
                    break;
                }
            }
            // One value is taken per row of the current table model, in row order, and duplicates
            // are kept. For example, a page of three changes 11, 12 and 15 gives the list [11, 12,
            // 15].
            if(rowCount>0){
                for(int i =0;i<rowCount;i++){
                    Object obj1 = (Object)tableImpl.getValueAt(i,chidPosition);
                    changeIds.add(obj1);
                }
            }
        }
        if("PROBLEMS".equals(propName)) {
            // The counts are cached in the request. The first PROBLEMS column of a request runs
            // the query, and every later one reuses the stored map.
            if(request.getAttribute("ProblemToChangeMapping")!=null){
                incidentMapping = (HashMap)request.getAttribute("ProblemToChangeMapping");
            }else{
            
                // Groups ProblemToChangeMapping by CHANGEID and counts the rows in each group. For
                // example, mapping rows (5,P1), (5,P2) and (7,P3) give the pairs 5→2 and 7→1.
                SelectQueryImpl sql = new SelectQueryImpl((Table) Table.getTable("ProblemToChangeMapping"));
                Column change = Column.getColumn("ProblemToChangeMapping", "CHANGEID");
                sql.addGroupByColumn(change);
                Column problems  = change.count();


                // The CHANGEID is selected before the count, and the reading loop below depends on
                // that order: column 0 holds the ID and column 1 holds the count.
                sql.addSelectColumn(change);
                sql.addSelectColumn(problems);

                sql.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails",new String[] {
                                         "CHANGEID"
                                     }, new String[] {
                                         "CHANGEID"
                                     }, 1));
                
                if (context.getViewContext().getUniqueId().equals("ChangesList")) {
                    sql.setCriteria(getCriteria(context));
                }

                sql.setRange(new Range(1, 0));
                // Limits the counted mappings to the change IDs collected from the current page.
                Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping","CHANGEID"), changeIds
                         .toArray(),QueryConstants.IN);
                sql.setCriteria(crit);

                // Runs the query through the custom view manager and reads the result as a
                // TableNavigatorModel.
                CustomViewManager manager = LookUpUtil.getCVManagerForTable();
                CustomViewRequest req = new CustomViewRequest(sql);
                ViewData viewData = manager.getData(req);
                TableNavigatorModel model = (TableNavigatorModel) viewData.getModel();
                // Each result row becomes one map entry. A change with no mapping rows gets no
                // entry, so its PROBLEMS cell later receives a null VALUE.
                for (int i = 0; i < model.getTotalRecordsCount(); i++) {
                    Object id = model.getValueAt(i, 0);
                    Object count = model.getValueAt(i, 1);
                    incidentMapping.put(id,count);
                }
                // Stores the map so that later PROBLEMS columns in this request skip the query.
                request.setAttribute("ProblemToChangeMapping",incidentMapping);
            }
        }
        
        // Both maps are reset on every call, so counts from an earlier TASKS column never carry
        // over to another column.
        pendingTasksMap = new HashMap();
        completedTasksMap = new HashMap();
        if ("TASKS".equals(propName)){
            // The boolean picks pending (false) or completed (true) tasks of module "change".
            // renderCell casts the values in these maps to Long.
            pendingTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds,"change",false);
            completedTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds,"change",true);
        }
        
        // The base initialisation runs after the maps are ready.
        super.initCellRendering(context);
    }
    
    
    /**
     * Renders the value of each cell
     * @param tableContext TransformerContext of each cell
     * @throws Exception if Exception occurs
     */ 
    public void renderCell(TransformerContext tableContext) throws Exception
    {

        String propName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // Localised labels come from a bundle built on this request.
        SDResourceBundle bnd = new SDResourceBundle(request);
       	if (propName == null) {
    			DataObject columnDO = (DataObject) tableContext.getColumnConfiguration();
    			propName = (String) columnDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
    	}
        // The branches below read and overwrite entries of columnProperties, such as LINK,
        // TRIMMED_VALUE and CSSCLASS, after the base transformer has rendered the cell, so this
        // call has to come first.
        super.renderCell(tableContext);
        if (propName.equals("Notes"))
        {
            // The element id is "N_" followed by the change ID, for example "N_42". It is set
            // through LINK_ATTR and passed to addNotes so the script can find the anchor.
            String hrefId = "N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();
            // NOTESPRESENT is cast to Boolean and unboxed in the test below, and it selects the
            // notesicon or nonotesicon class.
            Boolean hasNotes  = (Boolean) tableContext.getAssociatedPropertyValue("NOTESPRESENT");
            String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
            // Quotes are replaced so the label cannot end the single-quoted title attribute: a
            // double quote becomes &quot; and a single quote becomes &rsquo;.
            addNotesTitle = addNotesTitle.replaceAll("\"", "&quot;");
    	 addNotesTitle = addNotesTitle.replaceAll("'", "&rsquo;");
            if(hasNotes)
            {
                columnProperties.put("VALUE",  "<img src='/images/spacer.gif' title ='"+addNotesTitle+" ' class='notesicon'>");                           
            }
            else
            {
                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='"+addNotesTitle+" 'class='nonotesicon'>");  
            }
            // The link opens the notes page of this change, in module Change, anchored on the
            // element id.
            columnProperties.put("LINK", "javascript:addNotes('/common/ViewNotesFromList.jsp?Module=Change&ID="+tableContext.getAssociatedPropertyValue("CHANGEID").toString()+"','"+hrefId+"');");
            columnProperties.put("LINK_ATTR"," id="+hrefId) ;
        }
	 else if(propName.equals("Edit")){
            // Shows the edit icon only. Whether the Edit column appears at all is decided in
            // checkIfColumnRendererable.
            String editTitle = bnd.getString("sdp.change.actions.edittext");
            editTitle = editTitle.replaceAll("\"", "&quot;");
    	   	 editTitle  = editTitle.replaceAll("'", "&rsquo;");
            columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+editTitle+"' class='editicon'>");    
        }
        
        else if (propName.equals("Resolution"))
        {
            // Uses the same "N_" id scheme and addNotes call as the Notes column, but opens the
            // resolution page.
            String hrefId = "N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();
            columnProperties.put("LINK","javascript:addNotes('/common/ViewResolution.jsp?MODULE=Change&TYPE=RESOLUTION&ID="+tableContext.getAssociatedPropertyValue("CHANGEID").toString()+"','"+hrefId+"');");
            columnProperties.put("LINK_ATTR"," id="+hrefId) ;
            
	
        }
         
        else if(propName.equals("CHANGETYPE"))
         {
           
            // A null change type shows the "not applicable" label on the default grey #cccccc.
            // Otherwise the colour comes from COLORCODE.
            String changeType = (String) tableContext.getPropertyValue();
            String colorCode = "#cccccc";
            if (changeType != null){
                colorCode = (String) tableContext.getAssociatedPropertyValue("COLORCODE");
            }
            else {
                changeType = bnd.getString("sdp.common.na");
            }
            // If the base transformer produced a trimmed value, that shorter text is wrapped and
            // replaces TRIMMED_VALUE. Otherwise the full type is wrapped into VALUE. The text is
            // HTML-encoded, and the colour is inserted into the style attribute as it stands.
            if (columnProperties.containsKey("TRIMMED_VALUE"))
            {
                changeType = (String)columnProperties.get("TRIMMED_VALUE");
                String htmlString = "<span style='background:" + colorCode + ";' class='ctypebox'></span><span class='ctypetext'>" + encodeHtml(changeType) + "</span>";
                columnProperties.put("TRIMMED_VALUE", htmlString);
            }
            else
            {
                String htmlString = "<span style='background:" + colorCode + ";' class='ctypebox'></span><span class='ctypetext'>" + encodeHtml(changeType) + "</span>";
                columnProperties.put("VALUE", htmlString);
            }
        }
        else if (propName.equals("TITLE"))
        {
                // Each rendered TITLE cell appends its change ID to the request and session list,
                // so the list follows the order in which rows are drawn.
                setChangeListToSession(tableContext);
        	
		 String desc = (String) tableContext.getAssociatedPropertyValue("RESOLUTION");
        		
		 String title = (String) tableContext.getPropertyValue();
				
		 String ownerName = (String) tableContext.getAssociatedPropertyValue("OWNERNAME");
				
		 Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			// FROM=Filter and the viewlink state parameter "print" both switch the title link to a
			// print view further down.
			String from = tableContext.getViewContext().getRequest().getParameter("FROM");
			String viewlink = (String)tableContext.getViewContext().getStateParameter("viewlink");
										
				if(from!=null && "Filter".equals(from)){
				columnProperties.put("LINK", "/PrintChange.cc?CHANGEID="+id.toString());
			}
			if (ownerName == null)
            		{
                    ownerName = "UnAssigned";
            		}
            	
			 if (desc == null)
            	{
            		desc = "";
            	}
			// The hover is built from label and value pairs separated by escaped bold and break
			// tags, for example "&lt;b&gt;Change ID : &lt;/b&gt;42&lt;br&gt;...". It ends up in
			// the COMP_MESSAGE attribute and in the title attribute of COMPMSGINV.
			StringBuilder hoverContent = new StringBuilder();
			hoverContent.append("&lt;b&gt;");
			hoverContent.append(bnd.getString("sdp.change.changeId"));
			hoverContent.append(" : &lt;/b&gt;");
			hoverContent.append(id.toString());
			hoverContent.append("&lt;br&gt;&lt;b&gt;");
			hoverContent.append(bnd.getString("sdp.common.title"));
			hoverContent.append(" : &lt;/b&gt;");
			// The title in the hover is trimmed to 50 characters and encoded once, while the
			// change type, urgency and description are encoded twice.
			String trimmedTitle = StringUtil.getInstance().getUnHTMLTrimmedString(title,50);
			hoverContent.append(encodeHtml(trimmedTitle));
			hoverContent.append("&lt;br&gt;&lt;b&gt;");
			hoverContent.append(bnd.getString("sdp.itil.common.changetype"));
			hoverContent.append(" : &lt;/b&gt;");
			// A missing change type shows the "not applicable" label.
			if(tableContext.getAssociatedPropertyValue("CHANGETYPE") == null)
			{
			    hoverContent.append(bnd.getString("sdp.common.na"));
			}
			else
			{
			    // Values are encoded twice. Through encodeHtml, "a<b" becomes "a&lt;b" and then
			    // "a&amp;lt;b".
			    hoverContent.append(encodeHtml(encodeHtml(String.valueOf(tableContext.getAssociatedPropertyValue("CHANGETYPE")))));
			}
			
			hoverContent.append("&lt;br&gt;&lt;b&gt;");
			hoverContent.append(bnd.getString("sdp.itil.common.urgency"));
			hoverContent.append(" : &lt;/b&gt;");
			
			// A missing urgency shows the "not applicable" label in the same way.
			if(tableContext.getAssociatedPropertyValue("URGENCY") == null)
			{
			    hoverContent.append(bnd.getString("sdp.common.na"));
			}
			else
			{
			    hoverContent.append(encodeHtml(encodeHtml(String.valueOf(tableContext.getAssociatedPropertyValue("URGENCY")))));
			}
			hoverContent.append("&lt;br&gt;&lt;b&gt;");
			hoverContent.append(bnd.getString("sdp.common.description"));
			hoverContent.append(" : &lt;/b&gt;");
            // A null description shows "not applicable", like the other fields.
            Object descValue = tableContext.getAssociatedPropertyValue("DESCRIPTION");
            hoverContent.append(descValue == null ? bnd.getString("sdp.common.na") : encodeHtml(encodeHtml(String.valueOf(descValue))));
            String dispTitle = hoverContent.toString();
           	// The hover text already holds its tags as escaped entities and its field values run
           	// twice through encodeHtml. These replacements escape quotes and any raw angle
           	// brackets left over, such as those in resource bundle strings.
           	// The & sign is not replaced here, so the entities produced earlier stay as they are.
           	dispTitle = dispTitle.replaceAll("\"","&quot;");
			dispTitle = dispTitle.replaceAll("'","&#39;");
			dispTitle = dispTitle.replaceAll(">", "&gt;");               
        	dispTitle = dispTitle.replaceAll("<", "&lt;");
		
    		String key = "r"+tableContext.getViewContext().getReferenceId()+"r"+tableContext.getRowIndex()+"c"+tableContext.getColumnIndex();
    
    		StringBuffer buffer = new StringBuffer();
        	buffer.append(" id='");
        	buffer.append(key +"_A' ");
        	buffer.append("onMouseOver=\"parent.showDetailsInDialog('");
        	buffer.append(key +"_A')\"");
        	buffer.append(" onMouseOut='parent.closeDialog();' ");

			      // The custom tooltip
	   	 	columnProperties.put("COMPMSGINV", "id='tooltip' title='" + dispTitle+ "'");
                	columnProperties.put("COMP_MESSAGE", dispTitle);
		     
            	 // The visible title is trimmed to a length that getTrimLengthForScreenWidth
            	 // derives from this context.
            	 columnProperties.put("VALUE",StringUtil.getInstance().getUnHTMLTrimmedString(title,getTrimLengthForScreenWidth(tableContext)));
			
			
		// The LINK left by the base transformer, or by the print branch above, gets
		// "fromListView=true" appended directly.
		String link = (String)columnProperties.get("LINK");
		link=link+"fromListView=true";
		// In the Filter view the link is replaced by the change details page in print mode, and it
		// opens in PreviewFrame.
		if(tableContext.getRequest().getParameter("FROM")!=null && "Filter".equals(tableContext.getRequest().getParameter("FROM"))){
			link = "/ChangeDetails.do?CHANGEID="+id.toString()+"&mode=print";
			columnProperties.put("TARGET", "PreviewFrame");
			}
			columnProperties.put("LINK",link);
			// The viewlink state parameter "print" forces the same print link and target, and it
			// is applied last.
			if("print".equals(viewlink)){
			columnProperties.put("LINK", "/ChangeDetails.do?CHANGEID="+id.toString()+"&mode=print");
			columnProperties.put("TARGET", "PreviewFrame");
			}        	
			
	         }
           else if (propName.equals("PROBLEMS")){
                // Reads the count that initCellRendering stored for this row's change ID.
                Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
                columnProperties.put("VALUE",incidentMapping.get(id));
                
            }else if (propName.equals("TASKS")){
            Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
            // A change missing from a task map counts as 0 pending or 0 completed tasks.
            Long pendingCount = pendingTasksMap.get(id)!=null?(Long)pendingTasksMap.get(id):0;
            Long completedCount = completedTasksMap.get(id)!=null?(Long)completedTasksMap.get(id):0;
            
            // The percentage uses integer division on the total, and a total of 0 gives 0, so
            // nothing is divided by zero. For example, 1 completed and 3 pending gives 100/4 = 25,
            // and 2 of 3 gives 200/3 = 66.
            Long per = (pendingCount+completedCount)>0?(completedCount*100)/(pendingCount+completedCount):0;
            // The bar width is the percentage, and the caption is completed over total, for
            // example "1/4".
            String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>"+completedCount+"/"+(pendingCount+completedCount)+"</em></div>";
            
            columnProperties.put("VALUE",valueStr);
         } 
         else if(propName.equals("PRIORITYNAME") || propName.equals("PRIORITY"))
         {
            // When ACTUAL_VALUE is present, the trimmed value is used as the name and both keys
            // are removed, so only VALUE carries the result.
            String priName = (String) columnProperties.get("VALUE");

            if (columnProperties.get("ACTUAL_VALUE") != null)
            {
                priName = (String)columnProperties.remove("TRIMMED_VALUE");
                columnProperties.remove("ACTUAL_VALUE");
            }
            String priColor = (String) tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
            String pri_col = "<span class='arrowBG' style='background:" + priColor + "'><span class='transArrow'></span></span>";
               
            // A missing name or "-" shows "-" with a borderless colour swatch and no arrow.
            if (priName == null || priName.equals("-"))
            {
                priName  = "-";
                pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";
            }
            // An empty or null colour also falls back to the borderless swatch.
            if(priColor == null || priColor.equals("") ) {
                pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";
            }
            // Lays out the swatch and the encoded name side by side in a one-row table. The name
            // cell takes the CSSCLASS attribute. VALUE receives the StringBuilder itself, not a
            // String.
            StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
            tableFix.append(pri_col);
            tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(encodeHtml(priName)).append("</td></tr></table>");
            columnProperties.put("VALUE",tableFix);
        }
        // INITIATOR is handled outside the else-if chain, and UserAdminUtil adds the VIP icon to
        // that cell.
        if (propName.equals("INITIATOR")) {
            UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
        }
        if(propName.equals("ISOVERDUE"))
        {
            // The value has three states: null gives the "not applicable" label, true gives "yes"
            // with an overdue icon whose title is escaped for a form, and false gives "no".
            Boolean value = (Boolean) tableContext.getPropertyValue();
            String displayVal = null;
            if(value == null)
            {
                displayVal = bnd.getString("sdp.common.na");
            }
            else if(value == true)
            {
                displayVal = bnd.getString("sdp.change.submission.yes")+"<img align='absmiddle' class='overdue-icon2' src='/images/spacer.gif' hspace='2' title='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.change.overdueflag.title"))+"'>";
            }
            else
            {
                displayVal = bnd.getString("sdp.change.submission.no");
            }
            columnProperties.put("VALUE",displayVal);
        }
    }

    /**
     * Renders the header of each column
     * @param transCtx TransformerContext of the header
     * @throws Exception if Exception occurs
     */
    public void renderHeader(TransformerContext transCtx)  throws Exception
    {
        // The base header is rendered first, because VALUE is read from its attributes below.
        super.renderHeader(transCtx);
        HashMap renAttr = transCtx.getRenderedAttributes();
        DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        if(propName == null)
        {
            propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // Appends a 25-pixel-wide spacer image to the TASKS header text, which widens the progress
        // column.
        if(propName.equals("TASKS")) {
                renAttr.put("VALUE", renAttr.get("VALUE").toString()+"<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
        }
        // The display name is looked up by property name. Only TECHNICIAN (case-sensitive) and
        // INITIATOR or CHANGEMANAGER (case-insensitive) replace the header text and the context's
        // display name, and the value used is null if the map has no entry.
        HashMap CMCRCODispNames = (HashMap) ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
        String displayName = (String) CMCRCODispNames.get(propName);
        if ("TECHNICIAN".equals(propName) || "INITIATOR".equalsIgnoreCase(propName) || "CHANGEMANAGER".equalsIgnoreCase(propName)) {
            ((DefaultTransformerContext)transCtx).setDisplayName(displayName);
            renAttr.put("VALUE", displayName);            
        }        
    }
	
	/**
     * To check and decide whether to show a particular column.
     * @param transCtx TransformerContext of the column
     * @throws Exception if Exception occurs
     * @return showColumn returns true if the column is set to show or returns false.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception
	{
        // Starts from the base decision, and the rules below can only change it for the Edit,
        // PROBLEMS and ISOVERDUE columns.
        boolean showColumn = super.checkIfColumnRendererable(transCtx);
        try
        {
            HttpServletRequest request = transCtx.getViewContext().getRequest();
            String propName = transCtx.getPropertyName();
            DataObject colDO = (DataObject) transCtx.getColumnConfiguration();
            if (propName == null) 
            {
                propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            // Edit is hidden when the user lacks the ModifyChanges permission or when the list is
            // shown with FROM=Filter.
            if ("Edit".equals(propName))
            {
                if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyChanges"))
                {            
                    showColumn = false;
                }
                if(request.getParameter("FROM") != null && "Filter".equals(request.getParameter("FROM")))
                {                
                    showColumn = false;
                }
            }
            // PROBLEMS is hidden whenever the problem module is disabled, and this return skips
            // the checks that follow.
            if("PROBLEMS".equalsIgnoreCase(propName) && !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
            {							
                return false;							
            }
            // ISOVERDUE follows the SLA state alone: it is shown when at least one SLA is active,
            // even if the base decision hid it.
            if(propName.equalsIgnoreCase("ISOVERDUE"))
            {
                showColumn = ChangeSLAUtil.getInstance().isAtleastOneSLAActive();
            }
        }
        catch(Exception ex)
        {
            // An exception is printed, and the value of showColumn reached so far is returned.
            ex.printStackTrace();
        }
        return showColumn;
	}

    /**
     * Replaces &, <, >, the double quote and the single quote with entities, and null is returned
     * as null. For example, a<b&'c becomes a&lt;b&amp;&#39;c. A second pass turns "&lt;" into
     * "&amp;lt;".
     */
    private static String encodeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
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

    private void setChangeListToSession(TransformerContext tableContext) throws Exception
    {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        ArrayList chIdList =(ArrayList)request.getAttribute("CHID_LIST");
        // The list starts when it is absent from the request. The same list
        // object is stored both in the request and in the session.
        if(chIdList == null)
        {
            chIdList = new ArrayList();
        }
        // CHANGEID must be a Long for this cast to succeed.
        chIdList.add((Long)tableContext.getAssociatedPropertyValue("CHANGEID"));
        request.setAttribute("CHID_LIST",chIdList);
        request.getSession().setAttribute("CHID_LIST",chIdList);
    }


    public Criteria getCriteria(TransformerContext context) throws Exception{
        // TYPE must be present, because it is compared with equals directly. A value that matches
        // no branch leaves only the site restriction.
        String type = context.getRequest().getParameter("TYPE");
        Criteria newCriteria = null;
    	// Both status IDs belong to the Close stage. Open means the status is neither of them, and
    	// closed means it is either of them.
    	Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
    	Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
		if (type.equals("OPEN")) {
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.NOT_EQUAL);
			newCriteria = newCriteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.NOT_EQUAL));
		} else if (type.equals("CLOSED")) {
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.EQUAL);
			newCriteria = newCriteria.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.EQUAL));
		} else if (type.equals("MY_OPEN") || type.equals("MY_APPROVED") || type.equals("MY_UNAPPROVED") || type.equals("MY_CLOSED")) {
			// The MY_ types restrict the list to changes the current user takes part in.
			Criteria roleCrit = getChangeIdsAssociatedWithUser(type,compID,rejectedID);
			if (roleCrit != null) {
				newCriteria = roleCrit;
			}
		} else if (type.equals("UNASSIGNED")) {
			// Unassigned changes are those whose TECHNICIANID is null.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), null, QueryConstants.EQUAL);
		} else if (type.equals("OPEN_PR_CAT")) {
			// CATEGORYID is parsed with new Long, so a missing or non-numeric parameter throws
			// here.
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(context.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
			Criteria newCriteria1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.NOT_EQUAL);
			newCriteria1 = newCriteria1.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.NOT_EQUAL));
			newCriteria = newCriteria.and(newCriteria1);
		}else if (type.equals("CLOSED_PR_CAT")) {
			newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(context.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
			Criteria closeCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.EQUAL);
			closeCrit = closeCrit.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.EQUAL));
			newCriteria = newCriteria.and(closeCrit);
		}
	   	// The site restriction of the logged-in user is ANDed onto the type criterion. When there
	   	// is no type criterion the site restriction is used alone, and it may be null.
	   	Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(context.getRequest());
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(loggedInUser,"ChangeDetails");
		if (newCriteria != null) {
			if (siteCrit != null) {
				newCriteria = newCriteria.and(siteCrit);
			}
		} else {
			newCriteria = siteCrit;
		}
        return newCriteria;
    }
    
    /**
     * Collects the changes the current user takes part in, through role mappings other than the
     * two notify roles, through CAB membership, and as technician or change manager.
     */
    public Criteria getChangeIdsAssociatedWithUser(String identifier, Long compID, Long rejectedID) throws Exception {
        	// The user comes from ServiceDeskUtil.getUserId, which takes no request.
        	Long userID = ServiceDeskUtil.getInstance().getUserId();
        	//Get the changeIds in which loggedInUser is associated with any role
        	SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
        	Column changeIdCol = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
        	Column roleIdCol = Column.getColumn("ChangeRoleUserMapping", "ROLEID");
        	Column userIdCol = Column.getColumn("ChangeRoleUserMapping", "USERID");
       	changeRoleSQL.addSelectColumn(changeIdCol);
        	changeRoleSQL.addSelectColumn(roleIdCol);
        	changeRoleSQL.addSelectColumn(userIdCol);
        	Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID,
                                           QueryConstants.EQUAL);
        	// Role mappings under the CreateNotify and CloseNotify roles are excluded. A role
        	// whose ID cannot be found is left out of the exclusion, and if neither is found no
        	// role filter is added.
        	Long createNotifyId = ChangeAdminUtil.getInstance().getRoleID("CreateNotify");
        	Long closeNotifyId = ChangeAdminUtil.getInstance().getRoleID("CloseNotify");
        	ArrayList roleArr = new ArrayList();
        	if(createNotifyId!=null){
            		roleArr.add(createNotifyId);
       	}
        	if(closeNotifyId!=null){
          	  	roleArr.add(closeNotifyId);
        	}
        	Criteria roleCrit2 = null;
        	if(!roleArr.isEmpty()){
            		roleCrit2 = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleArr.toArray(), QueryConstants.NOT_IN);
            		userIDCrit = userIDCrit.and(roleCrit2);
        	}        
        	changeRoleSQL.setCriteria(userIDCrit);
        	DataObject roleDetails = DataAccessUtil.getInstance().get(changeRoleSQL);
        	// A set joins the role and CAB results, so a change found both ways is listed once.
        	HashSet changeIds = new HashSet();
        	Iterator<Row> ir = roleDetails.getRows("ChangeRoleUserMapping");
        	while(ir.hasNext()){
           		 Row data = (Row) ir.next();
           		 changeIds.add(data.get("CHANGEID"));
        	}
        	//Get the changeIds in which loggedInUser is added in cab members 
        	SelectQueryImpl changeCABSQL = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        	Column changeIdCol2 = Column.getColumn("ChangeToCAB", "CHANGEID");
        	Column userIdCol2 = Column.getColumn("ChangeToCAB", "USERID");
        	changeCABSQL.addSelectColumn(changeIdCol2);
        	changeCABSQL.addSelectColumn(userIdCol2);
        	Criteria userIDCrit1 = new Criteria(Column.getColumn("ChangeToCAB", "USERID"), userID,
                                           QueryConstants.EQUAL);
        	changeCABSQL.setCriteria(userIDCrit1);
        	DataObject cabDetails = DataAccessUtil.getInstance().get(changeCABSQL);
        	Iterator<Row> ir1 = cabDetails.getRows("ChangeToCAB");
        	while(ir1.hasNext()){
        	    Row data = (Row) ir1.next();
        	    changeIds.add(data.get("CHANGEID"));
        	}
        	Criteria listViewCrit = null;
        	//Constructing the criteria for changeListView
        	//For roles and CAB members
        	if(!changeIds.isEmpty()){
        	    listViewCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeIds.toArray(), QueryConstants.IN);
        	}
        	{
        	    //For technician and changemanager case
           	 Criteria roleCrit3 = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), userID,
                           QueryConstants.EQUAL);
        	 Criteria roleCrit4 = new Criteria(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userID,
                           QueryConstants.EQUAL);
        	 Criteria crit2 = roleCrit3.or(roleCrit4);
		     // The user's changes are those in the collected set, or those where the user is
		     // technician or change manager.
		     listViewCrit = (listViewCrit == null) ? crit2 : listViewCrit.or(crit2);
        	 Criteria compCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.NOT_EQUAL);
        	 Criteria rejectedCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.NOT_EQUAL);
        	    // MY_UNAPPROVED keeps APPR_STATUSID 1 and MY_APPROVED keeps APPR_STATUSID 2, and
        	    // both also exclude the completed and canceled statuses.
        	    if (identifier != null && identifier.equals("MY_UNAPPROVED")){
        	        Criteria unApprCrit = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(1), QueryConstants.EQUAL);
        		    listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
        	   /*
        	    * For this case, once the change is completed or rejected it will be removed from unapproved list.
        	    */
        	    }else if (identifier != null && identifier.equals("MY_APPROVED")){
        	        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), QueryConstants.EQUAL);
        		    listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
        	    }else if (identifier != null && identifier.equals("MY_OPEN")){
        		    // MY_OPEN keeps only changes that are neither completed nor canceled.
        		    listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
        	    } else if (identifier != null && identifier.equals("MY_CLOSED")){
                    // MY_CLOSED keeps only changes that are completed or canceled.
                    Criteria newCriteria1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID, QueryConstants.EQUAL);
                    Criteria newCriteria2 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),rejectedID, QueryConstants.EQUAL);
                    Criteria closeCrit = newCriteria1.or(newCriteria2);
                    listViewCrit = listViewCrit.and(closeCrit);
        	    }
        	}
        	// The result is never null, since the technician and manager condition is always set.
        	// For another identifier it carries no status filter.
        	return listViewCrit;
    }
}
