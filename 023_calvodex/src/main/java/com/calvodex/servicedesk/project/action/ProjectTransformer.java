/*
 * Renders the cells and headers of a project list view as HTML. The two overrides share state only
 * through request attributes. renderHeader fills in task and milestone counts for the progress-bar
 * columns. Once per request it also hands the project ids in the table model to the permission
 * helper. renderCell reads the permitted-project lists and cached counts from the request and
 * picks, per cell, a link, a progress bar, a dash or a formatted value. The list of date columns
 * is built once per request and cached the same way.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Each override calls the default transformer first, then overwrites only the VALUE entry of the
 * rendered attributes where project-specific output is needed.
 */
public class ProjectTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(MileStoneTransformer.class.getName());

	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// Runs first so the rendered attributes, including any TRIMMED_VALUE and ACTUAL_VALUE
		// entries, exist before this method reads or replaces them.
		super.renderCell(tableContext);
		XSSEncoder xssEncoder= XSSEncoder.getInstance();
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(req);
		// The row's project id drives the permission checks, the links and the per-project count
		// lookups below.
		Long projectId=(Long)tableContext.getAssociatedPropertyValue("Projectid");
		// Both lists are read straight from the request and calls to contains are made on them
		// with no null check, so they are expected to be set before cells render.
		ArrayList projectPermittedList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewProjects");
		ArrayList milestonePermittedList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones");
		ArrayList dateColumns = getDateColumns(req);
		// The two association values of FROM switch the title and progress-bar columns to plain
		// output without links.
		String from=req.getParameter("FROM");
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// Outside association views, the title and code become a link, or plain text if the
		// project is not in the view list. The id is also recorded in a session list whose key
		// includes the current helpdesk.
		if(("TITLE".equals(propName) || "PROJECTCODE".equals(propName)) && !("projectChangeAssociation".equals(from)||"ProjAssociation".equals(from))){
			columnProperties.put("VALUE", contrcutProjectTitle(tableContext, projectId, !projectPermittedList.contains(projectId)));
			CommonUtil.getInstance().addEntityIDsToSession(req, "projectid_LIST_"+MDHThreadLocal.getHelpdesk(), projectId);
		}
		else if("TITLE".equals(propName) && ("projectChangeAssociation".equals(from)||"ProjAssociation".equals(from))){
			// Decoding before trimming and encoding again keeps already-encoded text from being
			// encoded twice.
			String value = xssEncoder.decodeHTML((String) tableContext.getPropertyValue());
			if(value == null || value.equals("")){
				value = "-";
			}
			value = StringUtil.getInstance().getTrimmedString(value, getTrimLengthForScreenWidth(tableContext));
			String returnStr = "<div ts-name>"+xssEncoder.encodeHTML(value)+"</div>";
			columnProperties.put("VALUE", returnStr);
		}
		else if("DUMMY".equals(columnalias)){
			// The task progress bar is shown whatever the project permission is.
			columnProperties.put("VALUE", constructTaskProgressBar(tableContext,bnd,from));
		}
		else if("DUMMY1".equals(columnalias)){
			// The milestone bar needs permission to view either the project or its milestones;
			// otherwise the cell shows a dash.
			if(projectPermittedList.contains(projectId) || milestonePermittedList.contains(projectId)){
				columnProperties.put("VALUE", constructMileProgressBar(tableContext,bnd,from));
		}
			else{
			columnProperties.put("VALUE", "-");
		}
		}
		else if(!projectPermittedList.contains(projectId)){
			if(columnProperties.get("TRIMMED_VALUE") != null){
				columnProperties.remove("ACTUAL_VALUE");
			}
			columnProperties.put("VALUE", "-");
		}
		else if(columnProperties.get("TRIMMED_VALUE") == null){
			Object propValue = tableContext.getPropertyValue();
			Object disp_Value = propValue;
			if(dateColumns.contains(propName)){
				String valueStr = CommonUtil.getInstance().getDispDateFromLong((Long)propValue);
				Boolean showProjectedDiff = false;
				// Projected end shows its difference only while the project has no actual end
				// time.
				if("PROJECTEDEND".equals(propName)){
					showProjectedDiff =  tableContext.getAssociatedPropertyValue("ACTUALENDTIME") == null;
				}
				if("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName) || showProjectedDiff){
					// The two parts of the difference are appended in parentheses, giving "<date>
					// ( <part0><part1>)".
					String[] diffDateStr = ProjectUtil.getInstance().getDiffDateStr(tableContext,propName,projectId);
					String tempDateStr = valueStr;
					if(valueStr != "-"){
						valueStr=valueStr+" ( "+diffDateStr[0]+diffDateStr[1]+")";
					}
					// An actual end with no scheduled end has nothing to compare against, so the
					// plain date is restored.
					if("ACTUALENDTIME".equals(propName) && tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME") == null){
						valueStr = tempDateStr;
					}
				}
				disp_Value = valueStr;
			}
			else if("STATUSID".equals(propName)){
				// Id columns are turned into encoded display names only when the value is a Long;
				// other values pass through unchanged.
				if(propValue instanceof Long){
				disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPorjectStatus((Long)propValue));
				}
			}
			else if("PRIORITYID".equals(propName)){
				if(propValue instanceof Long){
				disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long)propValue));
				}
			}
			else if("CREATEDBY".equals(propName) || "OWNERID".equals(propName)){
				if(propValue instanceof Long){
				disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)propValue));
				}
			}
			else if("PROJECTTYPEID".equals(propName)){
				if(propValue instanceof Long){
				disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispProjecttypeName((Long)propValue));
				}
			}
			else if("SITEID".equals(propName)){
				 if(propValue instanceof Long){
				disp_Value = xssEncoder.encodeHTML(ProjectConfigUtil.getInstance().getDispSiteForProject((Long)propValue, projectId));
				 }
			}
			else if("DEPARTMENTID".equals(propName)){
					if(propValue instanceof Long){
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDepartmentName((Long)propValue));
					}else if(propValue == null){
						disp_Value = null;
					}else{
						Object idVal = tableContext.getAssociatedPropertyValue("DEPARTMENTID_IDValue");
						disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDepartmentName((Long)idVal));
					}
			}
			else if("REQUESTEDBY".equals(propName)){
				 if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName((Long)propValue));
				 }
			}
			else if(("ESTIMATEDCOST".equals(propName) && propValue != null) || ("TOT_TASKHOURS_COST".equals(propName) && propValue instanceof Double)){
				disp_Value = com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(Double.parseDouble(propValue.toString()));
			}
			// Null or empty display values are shown as "-".
			if(disp_Value == null || "".equals(disp_Value.toString())){
				disp_Value="-";
			}
			
			columnProperties.put("VALUE",disp_Value);
		}
	}
	
	@Override
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);

		try{
			String propName = tableContext.getPropertyName();
			HttpServletRequest req = tableContext.getViewContext().getRequest();
			// Cost headers get the configured unit appended, for example "Estimated Cost (USD)".
			if(propName != null && ("ESTIMATEDCOST".equals(propName) || "TOT_TASKHOURS_COST".equals(propName))){
				String cost_unit = CommonUtil.getInstance().getCostUnit();
				tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName()+" ("+cost_unit+")");
			}
			String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
			ArrayList viewProjectsList = (ArrayList) req.getAttribute("Projects_PermittedTo_ViewProjects");
			ArrayList viewMileStoneList = (ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones");
			ArrayList projectList = (ArrayList) req.getAttribute("ProjectsList");
			// Task and milestone counts are computed once per request and cached as request attributes
			if(("DUMMY".equals(columnalias) || "TOTALTASKS".equals(columnalias) || "TASKSCOMPLETED".equals(columnalias)) && req.getAttribute("Project_Task_Counts") == null){
				// With no project list the attribute stays unset, and every task bar then shows 0
				// / 0 at 0%.
				if(projectList != null && projectList.size() > 0){
					req.setAttribute("Project_Task_Counts", ProjectUtil.getInstance().getProjectTaskCounts(projectList));
				}
			}else if(("DUMMY1".equals(columnalias) || "TOTALMILESTONES".equals(columnalias) || "MILESTONESSCOMPLETED".equals(columnalias)) && req.getAttribute("Project_MileStone_Counts") == null){
				// Milestone counts are fetched for the combined project-view and milestone-view
				// lists, so a project in both lists is passed twice.
				ArrayList temp = new ArrayList();
				if(viewProjectsList != null && viewProjectsList.size() > 0){
					temp.addAll(viewProjectsList);
				}
				if(viewMileStoneList != null && viewMileStoneList.size() > 0){
					temp.addAll(viewMileStoneList);
				}
				if(temp != null && temp.size() > 0){
					req.setAttribute("Project_MileStone_Counts", ProjectUtil.getInstance().getProjectMileCounts(temp));
				}
			}
			// renderHeader runs for every column, and this flag limits the permission setup to one
			// time per request.
			if(req.getAttribute("PermissionsInitialized") == null){
				initializePermittedList(tableContext);
			}
		}
		catch(Exception ex){
			// Errors are logged and swallowed, so the header keeps the attributes set by the
			// default renderer.
			logger.log(Level.INFO, "\u00a0Exception\u00a0occurs\u00a0while\u00a0rendering\u00a0headers\u00a0of\u00a0listview\u00a0:\u00a0{0}", ex.getMessage());
		}
	}

	/**
	 * Collects the Projectid value of every row in the table model and passes the list to the
	 * permission helper. Returns false when the table has no rows.
	 */
	private Boolean initializePermittedList(TransformerContext tableContext)throws Exception
	{
		CVTableModelImpl cvmodel = (CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel();
		int colCount = cvmodel.getColumnCount();
		int rowCount = cvmodel.getRowCount();
		int projectid_index=0;
		ArrayList projectList = new ArrayList();
		String[] columns=CVTableModelImpl.getColumnNames(cvmodel.getColumns());
		for(int i=0;i<colCount;i++)
		{
			if("Projectid".equals(columns[i])){
					projectid_index = i;
			}
		}
		for(int i=0;i<rowCount;i++)
		{
			Long prjId = (Long)cvmodel.getValueAt(i,projectid_index);
			projectList.add(prjId);
		}
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		// The flag is set before the empty check, so an empty table is not scanned again on later
		// columns.
		req.setAttribute("PermissionsInitialized", true);

		if(projectList.size()>0){
			ProjectPermissionUtil.getInstance().setProjectsPermissionList(projectList,new SDRequestWrapper(req));
		} else{
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a link to the project's view page from the trimmed, encoded title. A restricted
	 * project gets the same text without the link. An empty title becomes "-".
	 */
	private String contrcutProjectTitle(TransformerContext tableContext, Long projectId, Boolean isRestricted) throws Exception{
		String link="/ProjectAction.do?submitaction=ViewProject&fromListView=true&projectid="+projectId;
			String value = XSSEncoder.getInstance().decodeHTML((String) tableContext.getPropertyValue());
			if(value == null || value.equals("")){
				value = "-";
			}
			value = StringUtil.getInstance().getTrimmedString(value, getTrimLengthForScreenWidth(tableContext));
			if(isRestricted != null && isRestricted){
				return XSSEncoder.getInstance().encodeHTML(value);
			}
			String returnStr = "<a href='"+link+"'>"+XSSEncoder.getInstance().encodeHTML(value)+"</a>";
			return returnStr;
	}

	private String constructTaskProgressBar(TransformerContext tableContext, SDResourceBundle bnd, String from) throws Exception{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// The map is keyed by project id; each value is a String array holding the closed count
		// and then the unclosed count.
		HashMap map = (HashMap)request.getAttribute("Project_Task_Counts");
		Long closedTaskCount = 0L;
		Long unclosedTaskCount = 0L;
		Long taskPercentage = 0L;

		Long ctId=(Long)tableContext.getAssociatedPropertyValue("Projectid");
		if(map != null && map.get(ctId) != null){
			String[] counts = (String[])map.get(ctId);
			closedTaskCount = new Long(counts[0]);
			unclosedTaskCount = new Long(counts[1]);
		}

		// Skipping the division when nothing is closed also avoids dividing by zero for a project
		// with no tasks. With 3 closed and 1 open, the percentage is 300 / 4 = 75; with 1 of 3 it
		// truncates to 33.
		if(closedTaskCount != 0){
			taskPercentage = (closedTaskCount*100L)/(closedTaskCount+unclosedTaskCount);
		}

		// The tooltip text is filled with the closed count and the total count.
		String title = bnd.getString("sdp.project.listview.progresstitle",
				new String[]{closedTaskCount.toString(), ((closedTaskCount+unclosedTaskCount)+"")});
		String html = null;
		// In association views the bar is plain markup, with no link and no tooltip.
		if("projectChangeAssociation".equals(from) || "ProjAssociation".equals(from)){
			html = "<span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"
					+ taskPercentage
					+ "%;' class='ui-progressbar1-fill'></span></span><span class='ui-progressbar1-after'><span class='count'>"
					+ closedTaskCount + "</span>&nbsp;/&nbsp<span class='fontgray'>"+(closedTaskCount+unclosedTaskCount)+"</span></span>";
		}else{

			html = "<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=tasks&projectid="+ctId+"\" title=\"" + title
					+ "\"><span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"
					+ taskPercentage
					+ "%;' class='ui-progressbar1-fill'></span></span><span class='ui-progressbar1-after'><span class='count'>"
					+ closedTaskCount + "</span>&nbsp;/&nbsp<span class='fontgray'>"+(closedTaskCount+unclosedTaskCount)+"</span></span></a>";
		}

		return html;
	}

	
	/**
	 * Works like the task bar but reads the milestone counts, adds the milestonesbar style and
	 * links to the milestone tab.
	 */
	private String constructMileProgressBar(TransformerContext tableContext, SDResourceBundle bnd, String from) throws Exception{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		HashMap map = (HashMap)request.getAttribute("Project_MileStone_Counts");
		Long closedMileCount = 0L;
		Long unclosedMileCount = 0L;
		Long milePercentage = 0L;

		Long ctId=(Long)tableContext.getAssociatedPropertyValue("Projectid");
		if(map != null && map.get(ctId) != null){
			String[] counts = (String[])map.get(ctId);
			closedMileCount = new Long(counts[0]);
			unclosedMileCount = new Long(counts[1]);
		}

		if(closedMileCount != 0){
			// For example, 2 closed and 3 open milestones give 200 / 5 = 40.
			milePercentage = (closedMileCount*100L)/(closedMileCount+unclosedMileCount);
		}
		String title = bnd.getString("sdp.project.listview.progresstitle",
				new String[]{closedMileCount.toString(), ((closedMileCount+unclosedMileCount)+"")});
		String html = null;
		if("projectChangeAssociation".equals(from) || "ProjAssociation".equals(from)){
			html = "<span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"
					+ milePercentage
					+ "%;' class='ui-progressbar1-fill milestonesbar'></span></span><span class='ui-progressbar1-after'><span class='count'>"
					+ closedMileCount + "</span>&nbsp;/&nbsp<span class='fontgray'>"+(closedMileCount+unclosedMileCount)+"</span></span>";
		}else{

			html = "<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=milestone&projectid="+ctId+"\" title=\"" + title
					+ "\"><span class='ui-progressbar1-info ui-progressbar1-pos1'><span class='ui-progressbar1a'><span style='width:"
					+ milePercentage
					+ "%;' class='ui-progressbar1-fill milestonesbar'></span></span><span class='ui-progressbar1-after'><span class='count'>"
					+ closedMileCount + "</span>&nbsp;/&nbsp<span class='fontgray'>"+(closedMileCount+unclosedMileCount)+"</span></span></a>";
		}
		return html;
	}
	
	/**
	 * Returns the six fixed date columns plus each user-defined project field whose column name
	 * contains "DATE". The list is cached in the request, so the field lookup runs once per
	 * request.
	 */
	private ArrayList getDateColumns(HttpServletRequest req)throws Exception{
		ArrayList dateColumns = (ArrayList)req.getAttribute("Projects_DateColumnsList");
		if(dateColumns == null){
		dateColumns = new ArrayList();
		dateColumns.add("SCHEDULEDENDTIME");
		dateColumns.add("PROJECTEDEND");
		dateColumns.add("ACTUALENDTIME");
		dateColumns.add("SCHEDULEDSTARTTIME");
		dateColumns.add("ACTUALSTARTTIME");
		dateColumns.add("CREATEDTIME");
		// The keys of this reverse map are the user-defined column names that are tested for
		// "DATE" below.
		Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
		Iterator iter = udfMap.keySet().iterator();
		while(iter.hasNext()){
			String colName = (String)iter.next();
			if(colName.contains("DATE")){
				dateColumns.add(colName);
			}
		}
		req.setAttribute("Projects_DateColumnsList",dateColumns);
	}
		return dateColumns;
	}
	
}
