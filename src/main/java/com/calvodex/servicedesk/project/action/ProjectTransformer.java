/*
 * Renders the cells and headers of a project list view, turning raw column values into
 * HTML-encoded display text, dates with a difference suffix, linked titles, and task or milestone
 * progress bars. Each cell's result is written into the rendered attributes map under "VALUE".
 * renderHeader fills request attributes that renderCell later reads: per-project task and
 * milestone counts, and, once per request, a hand-off of the page's project ids to the permission
 * utility. The request is the state shared across columns and rows. renderCell shows "-" for data
 * the user may not see, judged by the request's lists of projects permitted for project or
 * milestone viewing.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProjectTransformer extends SDDefaultTransformer{
	
	/**
	 * Calls super first, so the rendered attributes already hold the default rendering before
	 * VALUE is overridden. Title and project-code cells outside association views take the final
	 * else branch. Every other cell goes through the permission and column-type checks.
	 */
	public void renderCell(TransformerContext tableContext) throws Exception{
	super.renderCell(tableContext);		
	XSSEncoder xssEncoder=XSSEncoder.getInstance();
	String propName=(String)tableContext.getPropertyName();
	HttpServletRequest req = tableContext.getViewContext().getRequest();
	SDResourceBundle bnd =  new SDResourceBundle(req);
	// The row's Projectid is the key for both permitted-id lists and for the task and milestone
	// count maps.
	Long projectId=(Long)tableContext.getAssociatedPropertyValue("Projectid");
	ArrayList projectPermittedList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewProjects"); 	
	ArrayList milestonePermittedList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones"); 
	// FROM names an association view ("projectChangeAssociation" or "ProjAssociation"), where
	// titles and progress bars are rendered without links.
	String from = req.getParameter("FROM");
	HashMap columnProperties = tableContext.getRenderedAttributes();		 
		
	String columnalias = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
	// The date-column set is rebuilt for every cell, so user-defined fields added later are picked
	// up.
	ArrayList dateColumns = new ArrayList();
	dateColumns.add("SCHEDULEDENDTIME");
	dateColumns.add("PROJECTEDEND");
	dateColumns.add("ACTUALENDTIME");
	dateColumns.add("SCHEDULEDSTARTTIME");
	dateColumns.add("ACTUALSTARTTIME");
	dateColumns.add("CREATEDTIME");
	// user defined date fields are rendered like the built-in date columns
	Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap("Project_Fields");
	Iterator iter = udfMap.keySet().iterator();
	while(iter.hasNext()) {
		String colName = (String)iter.next();
		// Matching is by case-sensitive substring, so any reverse-map key containing DATE is
		// formatted as a date.
		if(colName.contains("DATE")) {
			dateColumns.add(colName);
		}
	}
		
	// Since && binds tighter than ||, this reads as (neither TITLE nor PROJECTCODE) or an
	// association view. For example, TITLE with FROM absent is false and goes to the linked-title
	// branch. PROJECTCODE with FROM "ProjAssociation" is true, so it falls through to the
	// permission checks below.
	if(!"TITLE".equals(propName) && !"PROJECTCODE".equals(propName) || "projectChangeAssociation".equals(from) || "ProjAssociation".equals(from)){
		if("TITLE".equals(propName) && ("projectChangeAssociation".equals(from) || "ProjAssociation".equals(from))){ // association view: plain title without link
			String value = xssEncoder.decodeHTML((String)tableContext.getPropertyValue());
			if(value == null || value.equals("")){
				value = "-";
			}
			// The value is trimmed while decoded and encoded only afterwards, so the trim length
			// counts characters and never splits an HTML entity.
			value = StringUtil.getInstance().getTrimmedString(value, this.getTrimLengthForScreenWidth(tableContext));
			String returnStr = "<div ts-name>"+xssEncoder.encodeHTML(value)+"</div>";
			columnProperties.put("VALUE", returnStr);
		}else
		if("DUMMY".equals(columnalias)){
			// The task bar is rendered without any permission check, unlike the milestone bar
			// below.
			columnProperties.put("VALUE", constructTaskProgressBar(tableContext,bnd,from));
		}else
		if("DUMMY1".equals(columnalias)){
			// The milestone bar is shown when the project is permitted either for full viewing or
			// for milestone viewing only.
			if(!(projectPermittedList.contains(projectId) || milestonePermittedList.contains(projectId))){
				columnProperties.put("VALUE", "-");
			}else
			columnProperties.put("VALUE", constructMileProgressBar(tableContext,bnd,from));
		}
		else
		if(!projectPermittedList.contains(projectId)){
			// Restricted rows show a dash; when the default rendering produced a TRIMMED_VALUE,
			// its ACTUAL_VALUE entry is also dropped.
			if(columnProperties.get("TRIMMED_VALUE") != null){
				columnProperties.remove("ACTUAL_VALUE");
			}
			columnProperties.put("VALUE", "-");
		}else{	
			// When the default rendering trimmed the value, VALUE is left as the superclass set it
			// and none of the formatting below runs.
			if(columnProperties.get("TRIMMED_VALUE") == null){
				Object propValue = tableContext.getPropertyValue();
				Object disp_Value = propValue;
				if(dateColumns.contains(propName)){
					String valueStr = CommonUtil.getInstance().getDispDateFromLong((Long)propValue);
					Boolean showProjectedDiff = false;
					// A projected end gets a difference suffix only while the project has no
					// actual end time.
					if("PROJECTEDEND".equals(propName))
						showProjectedDiff = tableContext.getAssociatedPropertyValue("ACTUALENDTIME") == null;	
					if("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName) || showProjectedDiff)
					{
						// The two returned strings are joined inside parentheses. For example, a
						// date string D becomes "D ( " + diff[0] + diff[1] + ")".
						String [] diffDateStr = ProjectUtil.getInstance().getDiffDateStr(tableContext,propName,projectId);
						String tempDateStr = valueStr;
						if(valueStr!="-")
							valueStr = valueStr + " ( " +diffDateStr[0] + diffDateStr[1] +")";
						// An actual end with no scheduled end falls back to the plain date kept in
						// tempDateStr.
						if("ACTUALENDTIME".equals(propName) && tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME")==null)
							valueStr = tempDateStr;
						
					}
					disp_Value=valueStr;
				}else
				if("STATUSID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPorjectStatus((Long)propValue));
					}
				}else if("PRIORITYID".equals(propName)){
					if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long)propValue));
					}
				}else if("CREATEDBY".equals(propName) || "OWNERID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)propValue));
					}
				}else if("PROJECTTYPEID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispProjecttypeName((Long)propValue));
					}
				}else if("SITEID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispSite((Long)propValue));
					}
				}else if("DEPARTMENTID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDepartmentName((Long)propValue));
					}else {
						// A department value that is not a Long is looked up through the
						// associated DEPARTMENTID_IDValue id instead.
						Object idVal = tableContext.getAssociatedPropertyValue("DEPARTMENTID_IDValue");
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDepartmentName((Long)idVal));
					}
				}else if("REQUESTEDBY".equals(propName)){
					if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName((Long)propValue));
					}
				}
				// Null or empty results, including unresolved names, display as "-".
				if(disp_Value== null || "".equals(disp_Value.toString())){
					disp_Value ="-";
				}
				columnProperties.put("VALUE", disp_Value);
			}
		}
	}else{
		// The title is a link unless the project is missing from the view-permitted list, in which
		// case it is encoded plain text.
		columnProperties.put("VALUE",  contrcutProjectTitle(tableContext,projectId,!projectPermittedList.contains(projectId)));
		// Every rendered title cell adds its project id to the session list "projectid_LIST".
		CommonUtil.getInstance().addEntityIDsToSession(req, "projectid_LIST", projectId);
	}
	}
	
	
	
	/**
	 * Cost headers get the cost unit appended in parentheses after the display name. The header
	 * pass also lazily loads per-project counts and permission data into request attributes for
	 * renderCell. Each load is guarded by a null check on its attribute, so it runs at most once
	 * per request once it has stored a value.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception{
		super.renderHeader(tableContext);
		String propName=(String)tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		if(propName != null){
			if("ESTIMATEDCOST".equals(propName) || "TOT_TASKHOURS_COST".equals(propName)){
				String cost_unit =CommonUtil.getInstance().getCostUnit();
				tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName()+" ("+cost_unit+")" );
			}
		}
		String columnalias = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		ArrayList viewProjectsList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewProjects"); 	
		ArrayList viewMileStoneList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones");
		ArrayList projectList = (ArrayList)req.getAttribute("ProjectsList");
		// Task counts are fetched for the ProjectsList attribute, and only when that list is
		// non-empty. If it is empty, the attribute stays null and the check repeats on the next
		// matching header.
		if(("DUMMY".equals(columnalias) || "TOTALTASKS".equals(columnalias) || "TASKSCOMPLETED".equals(columnalias)) && (req.getAttribute("Project_Task_Counts")==null)){
			if(projectList !=null && projectList.size()>0)
				req.setAttribute("Project_Task_Counts", ProjectUtil.getInstance().getProjectTaskCounts(projectList));
		}else
			if(("DUMMY1".equals(columnalias) || "TOTALMILESTONES".equals(columnalias) || "MILESTONESSCOMPLETED".equals(columnalias)) && (req.getAttribute("Project_MileStone_Counts")==null)){
			// Milestone counts cover both permitted lists combined. An id present in both is added
			// twice.
			ArrayList projectIds = new ArrayList();
			if(viewProjectsList != null && viewProjectsList.size()>0)
				projectIds.addAll(viewProjectsList);
			if(viewMileStoneList != null && viewMileStoneList.size()>0)
				projectIds.addAll(viewMileStoneList);
			if(projectIds != null && projectIds.size() >0)
				req.setAttribute("Project_MileStone_Counts", ProjectUtil.getInstance().getProjectMileCounts(projectIds));
			}
			// Permission setup follows the count loading in the same call and happens only on the
			// first header of the request.
			if(req.getAttribute("PermissionsInitialized") ==null){
				initializePermittedList(tableContext);
			}
	}
	
	/**
	 * Collects the Projectid value of every row in the table model and passes the list to the
	 * permission utility. Returns whether that call was made. If no column is named "Projectid",
	 * the index stays 0 and the first column's values are cast to Long.
	 */
	private Boolean initializePermittedList(TransformerContext tableContext) throws Exception{
		CVTableModelImpl cvmodel = (CVTableModelImpl)((TableTransformerContext) tableContext).getDataModel();
		int colCount = cvmodel.getColumnCount();
		int rowCount = cvmodel.getRowCount();
		int projectid_index = 0;
		ArrayList projectList = new ArrayList();
		String[] columns = CVTableModelImpl.getColumnNames(cvmodel.getColumns());
		for(int i=0;i<colCount;i++){
			if("Projectid".equals(columns[i])){
				projectid_index =i;
			}
		}
		for(int i=0;i<rowCount;i++){
			projectList.add((Long)cvmodel.getValueAt(i,projectid_index));
		}
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		// The flag is set before the size check, so a page with no rows is still marked
		// initialized and is not rescanned on later headers.
		req.setAttribute("PermissionsInitialized", true);
		if(projectList.size() > 0){
			ProjectPermissionUtil.getInstance().setProjectsPermissionList(projectList,new SDRequestWrapper(req));
			return true;
		}
		return false;
	}
	
	/**
	 * Decodes, defaults an empty title to "-", trims to the screen-width limit, then encodes. A
	 * null isRestricted counts as unrestricted and yields the link to ViewProject with
	 * fromListView=true.
	 */
	private String contrcutProjectTitle(TransformerContext tableContext,Long projectId,Boolean isRestricted) throws Exception{
		String link = "/ProjectAction.do?submitaction=ViewProject&fromListView=true&projectid="+projectId;
			String value = XSSEncoder.getInstance().decodeHTML((String)tableContext.getPropertyValue());
			if(value == null || value.equals("")){
				value = "-";
			}
			value = StringUtil.getInstance().getTrimmedString(value, this.getTrimLengthForScreenWidth(tableContext));
			if(isRestricted != null && isRestricted){
				return XSSEncoder.getInstance().encodeHTML(value);
			}
			String returnStr = "<a href='"+link+"'>"+XSSEncoder.getInstance().encodeHTML(value)+"</a>";
		
		return returnStr;
	}
	/**
	 * Builds a task progress bar from the request's count map, whose entries are String arrays of
	 * {closed, unclosed} parsed to Long. A missing map or entry leaves both counts at 0. Outside
	 * association views the bar is wrapped in a link to the project's tasks tab, with a localized
	 * tooltip.
	 */
	private String constructTaskProgressBar(TransformerContext tableContext,SDResourceBundle bnd,String from)throws Exception{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		HashMap map = (HashMap)request.getAttribute("Project_Task_Counts");
		Long closedTaskCount = 0L;
		Long unclosedTaskCount = 0L;
		Long taskPercentage = 0L;
		Long ctId = (Long)tableContext.getAssociatedPropertyValue("Projectid");
		if( map != null && (map.get(ctId) != null)){
				String[] counts = (String[]) map.get(ctId);
				closedTaskCount = new Long(counts[0]);
				unclosedTaskCount = new Long(counts[1]);
		}
		// Integer percentage. For example, 3 closed and 5 unclosed gives 300/8 = 37. With no
		// closed tasks it stays 0, which also skips the division when both counts are 0.
		if(closedTaskCount != 0)
		 taskPercentage = (closedTaskCount*100)/(closedTaskCount+unclosedTaskCount);
		String title = bnd.getString
				("sdp.project.listview.progresstitle",new String[]{closedTaskCount.toString(),(closedTaskCount+unclosedTaskCount)+""});
		String html=null;
		if( "projectChangeAssociation".equals(from) || "ProjAssociation".equals(from) ){
			html = 
					"<span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"+taskPercentage+"%;' class='ui-progressbar1-fill'>"
							+ "</span>"
							+ "</span>"
							+ "<span class='ui-progressbar1-after'><span class='count'>"+closedTaskCount+"</span>"
							+ "&nbsp;/&nbsp<span class='fontgray'>"+(closedTaskCount+unclosedTaskCount)+"</span></span>";
		}else{
			html = 
					"<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=tasks&projectid="+ctId+"\" title=\""+title+"\"><span class='ui-progressbar1-info ui-progressbar1-pos1'>"
							+ "<span class='ui-progressbar1a'><span style='width:"+taskPercentage+"%;' class='ui-progressbar1-fill'>"
							+ "</span>"
							+ "</span>"
							+ "<span class='ui-progressbar1-after'><span class='count'>"+closedTaskCount+"</span>"
							+ "&nbsp;/&nbsp<span class='fontgray'>"+(closedTaskCount+unclosedTaskCount)+"</span></span></a>";
		}
		return html;
	}
	
	
	
	/**
	 * Reads the same {closed, unclosed} entry as the task bar. Returns the closed count when
	 * taskType equals "Closed" ignoring case, and the total otherwise. The result is 0 when the
	 * project has no entry.
	 */
	private Long getTaskCounts(TransformerContext tableContext,String taskType) 
	{
				HttpServletRequest request = tableContext.getViewContext().getRequest();
				HashMap map = (HashMap)request.getAttribute("Project_Task_Counts");
				Long closedTaskCount = 0L;
				Long unclosedTaskCount = 0L;
				Long totalTaskCount = 0L;
				Long ctId = (Long)tableContext.getAssociatedPropertyValue("Projectid");
				if( map != null && (map.get(ctId) != null)){
						String[] counts = (String[]) map.get(ctId);
						closedTaskCount = new Long(counts[0]);
						unclosedTaskCount = new Long(counts[1]);
				}
				if(taskType.equalsIgnoreCase("Closed")){
					totalTaskCount = closedTaskCount ;
					return totalTaskCount;
				}else{
					totalTaskCount = closedTaskCount + unclosedTaskCount;
					return totalTaskCount;
				}
	}
	
	/**
	 * Mirrors the task bar using the milestone count map, the milestonesbar style class and the
	 * milestone tab link. For example, 1 closed and 2 unclosed milestones gives 100/3 = 33
	 * percent.
	 */
	private String constructMileProgressBar(TransformerContext tableContext,SDResourceBundle bnd,String from) throws Exception{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		HashMap map = (HashMap)request.getAttribute("Project_MileStone_Counts");
		Long closedMileCount = 0L;
		Long unclosedMileCount = 0L;
		Long milePercentage =0L;
		Long ctId = (Long)tableContext.getAssociatedPropertyValue("Projectid");
		if( map != null && (map.get(ctId) != null)){
				String[] counts = (String[]) map.get(ctId);
				closedMileCount = new Long(counts[0]);
				unclosedMileCount = new Long(counts[1]);
		}
		if(closedMileCount != 0){
			// Computed only when at least one milestone is closed, which also avoids dividing by a
			// zero total.
			milePercentage = (closedMileCount*100)/(closedMileCount+unclosedMileCount);
		}
		String title = bnd.getString
				("sdp.project.listview.progresstitle",new String[]{closedMileCount.toString(),(closedMileCount+unclosedMileCount)+""});
		String html =null;
		if( "projectChangeAssociation".equals(from) || "ProjAssociation".equals(from) ){
				html = 
	   "<span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"+milePercentage+"%;' class='ui-progressbar1-fill milestonesbar'>"
	   + "</span>"
	   + "</span>"
	   + "<span class='ui-progressbar1-after'><span class='count'>"+closedMileCount+"</span>"
	   + "&nbsp;/&nbsp<span class='fontgray'>"+(closedMileCount+unclosedMileCount)+"</span></span>";
			}else{
		 html = "<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=milestone&projectid="+ctId+"\" title=\""+title+"\"><span class='ui-progressbar1-info ui-progressbar1-pos1'>"
				   + "<span class='ui-progressbar1a'><span style='width:"+milePercentage+"%;' class='ui-progressbar1-fill milestonesbar'>"
				   + "</span>"
				   + "</span>"
				   + "<span class='ui-progressbar1-after'><span class='count'>"+closedMileCount+"</span>"
				   + "&nbsp;/&nbsp<span class='fontgray'>"+(closedMileCount+unclosedMileCount)+"</span></span></a>";
		}
		
		return html;
	}
	
	/**
	 * Returns the closed milestone count for "Closed" (case-insensitive) and the
	 * closed-plus-unclosed total for any other type. Both are 0 when the project has no entry in
	 * the milestone count map.
	 */
	private Long getMilestoneCounts(TransformerContext tableContext,String milestoneType) 
	{
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			HashMap map = (HashMap)request.getAttribute("Project_MileStone_Counts");
			Long closedMileCount = 0L;
			Long unclosedMileCount = 0L;
			Long totalMileCount = 0L;
			Long ctId = (Long)tableContext.getAssociatedPropertyValue("Projectid");
			if( map != null && (map.get(ctId) != null)){
					String[] counts = (String[]) map.get(ctId);
					closedMileCount = new Long(counts[0]);
					unclosedMileCount = new Long(counts[1]);
			}
			if(milestoneType.equalsIgnoreCase("Closed")){
				totalMileCount = closedMileCount ;
				return totalMileCount;
			}else{
				totalMileCount = closedMileCount + unclosedMileCount;
				return totalMileCount;
			}
	}
}
