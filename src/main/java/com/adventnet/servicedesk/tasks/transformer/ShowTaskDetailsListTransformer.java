/*
 * Renders the cells and headers of a task list as HTML strings. Each cell's markup goes into its
 * rendered-attribute map under VALUE, and clickable cells also get a javascript or page target
 * under LINK. renderHeader stores three request attributes: a milestone id-to-title map, a JSON of
 * task ids that have dependencies, and the ids of tasks that may not be edited inline. renderCell
 * switches on the column and reads those attributes, so the cell pass relies on the header pass
 * having run first. checkIfColumnRendererable hides columns based on the request's from parameter.
 */
package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ShowTaskDetailsListTransformer extends SDDefaultTransformer {
    /**
     * One encoder serves every HTML decode and encode here. Row values are decoded and then
     * encoded again, so text that was stored already encoded ends up encoded exactly once.
     */
    XSSEncoder xssEncoder = XSSEncoder.getInstance();
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
    	
        // This map is the method's output: VALUE holds the cell markup and LINK, when put, the
        // target the cell links to.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // Stored by renderHeader. Task ids in this list get plain text for group, owner, status,
        // priority, type and date cells instead of inline edit wrappers.
        ArrayList nonEditableList = (ArrayList) request.getAttribute("NonEditableTaskList");
        // The milestone branch tests this column alias rather than the property name.
        String columnalias= (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        
        if ("TITLE".equals(propName)) {
            // Taskid is read as a non-null Long for every title cell and is reused as a string in
            // the links and the dependency icon.
            String taskId = ((Long) tableContext.getAssociatedPropertyValue("Taskid")).toString();
            // The full decoded title feeds the tooltip attribute. The visible text is trimmed to a
            // screen-width length before it is encoded, so the trim never cuts through an entity
            // produced by encoding.
            String txt = xssEncoder.decodeHTML((String)tableContext.getPropertyValue());
            String title = xssEncoder.encodeHTMLAttribute(txt);
            // The dependency span always comes first in the cell, ahead of the title span appended
            // in each branch below.
            String titleValue=getDependencyIconHTML(tableContext);
        	txt = StringUtil.getInstance().getTrimmedString(txt,getTrimLengthForScreenWidth(tableContext));
            txt = xssEncoder.encodeHTML(txt);
            String mod = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("MODULE"));
			String url = "showTaskDetails('"+ taskId+ "','"+ escapeJSStringLiteral(request.getParameter("targetframe")) + "','"+ escapeJSStringLiteral(request.getParameter("from")) + "')";
            String urlText = "javascript:" + url;
            // Project and milestone tasks link to an edit form instead of the details popup. The
            // form chosen depends on whether the row has a milestone id.
            if ("project".equalsIgnoreCase(mod) || "milestone".equalsIgnoreCase(mod)) {
                Long mileId=(Long) tableContext.getAssociatedPropertyValue("MILESTONEID");
                if(mileId != null)
                {
                   titleValue+="<span title='"+title+"'>"+txt+"</span>";
                   columnProperties.put("LINK", "javascript:loadEditMileStoneTaskForm('"+taskId+"')");
                }else
                {
                   titleValue+="<span title='"+title+"'>"+txt+"</span>";
                   columnProperties.put("LINK", "javascript:loadEditProjectTaskForm('"+taskId+"')");
                }
            }else if ("Request".equalsIgnoreCase(mod))
            {
               titleValue+="<span title='"+title+"'>"+txt+"</span>";
               Long taskWorkorderID=(Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
               
  			  // Request tasks link to the details popup only when a work order id is present and
  			  // that work order reports it is editable if closed. Otherwise the title stays plain
  			  // text with no LINK.
  			  if(taskWorkorderID!=null){
            	  DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(taskWorkorderID);
            	  if(WorkOrderUtil.getInstance().isEditableIfClosed(woDO)) {
            		  columnProperties.put("LINK", urlText);
            	  }
              }
            }
            else{	
               titleValue+="<span title='"+title+"'>"+txt+"</span>";
               columnProperties.put("LINK", urlText);
            }
            columnProperties.put("VALUE", titleValue);
            // Adds each rendered task id to the session list kept under TASKID_LIST.
            CommonUtil.getInstance().addEntityIDsToSession(request, "TASKID_LIST", new Long(taskId));
        }
        else if ("PER_OF_COMPLETION".equals(propName)) {
            // A null percentage shows as 0. The number goes straight into the fill width and
            // label, so 40 gives width:40% and the text 40%.
            Integer percentage = (Integer) tableContext.getPropertyValue();
            if (percentage == null) {
                percentage = 0;
            }
            columnProperties.put("VALUE", "<span class='ui-progressbar1'><span style='width:"+percentage+"%;' class='ui-progressbar1-fill'></span></span>"+
                    "<span class='ui-progressbar1-after'>"+percentage+"%</span>");
        }
        else if ("MODULE".equals(propName)) {
        	String module = xssEncoder.decodeHTML((String)tableContext.getPropertyValue());
        	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        	// Module values outside the five handled here leave VALUE unset for this cell.
        	if("request".equals(module)) {
        		columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.request"));
        	}else if("problem".equals(module)) {
        		columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.problem"));
        	}
        	else if("change".equals(module)) {
        		columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.change"));
        	}
        	else if("general".equals(module)) {
        		columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.general"));
        	}
        	else if("project".equals(module)||"milestone".equals(module)) {
        		columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.project"));
        	}
        }
        else if ("GROUPID".equals(propName)) {
            String module = xssEncoder.decodeHTML((String)tableContext.getAssociatedPropertyValue("MODULE"));
            // For project, milestone and general tasks the group cell is built without an edit
            // wrapper, so it shows only the group name.
            Boolean isEditEnabled = true;
            if("project".equals(module) || "milestone".equals(module) || "general".equals(module)) {
                isEditEnabled = false;
            }
          	// The last-but-one argument is true for both group and owner, which routes them
          	// through the marked group/technician display div instead of the plain edit div.
          	columnProperties.put("VALUE",  constructTaskListFieldHTML(tableContext,"TaskGroup",isEditEnabled,true,nonEditableList));
        } 
        else if ("OWNERID".equals(propName)) {
        	columnProperties.put("VALUE",  constructTaskListFieldHTML(tableContext,"TaskOwner",true,true,nonEditableList));
        }
        else if("CREATEDBY".equals(propName)) {
            columnProperties.put("VALUE", (tableContext.getPropertyValue() !=null) ? xssEncoder.encodeHTML(tableContext.getPropertyValue().toString()):"-");
        }
        else if("CREATEDDATE".equals(propName)) {
           	Long datetime=(Long) tableContext.getPropertyValue();
            columnProperties.put("VALUE", CommonUtil.getInstance().getDispTimeFromLong(datetime));
        }
         else if ("SCHEDULEDENDTIME".equals(propName)) {
           	// Each date cell passes its counterpart column (end for start, start for end) so the
           	// edit div carries that value as compareFieldValue.
           	columnProperties.put("VALUE", constructDateElementHTML(tableContext,"ScheduleEndTime","SCHEDULEDSTARTTIME",nonEditableList));
        }
         else if ("SCHEDULEDSTARTTIME".equals(propName)) {
            columnProperties.put("VALUE", constructDateElementHTML(tableContext,"ScheduleStartTime","SCHEDULEDENDTIME",nonEditableList));
        }
         else if("ACTUALSTARTTIME".equals(propName)) {
        	columnProperties.put("VALUE", constructDateElementHTML(tableContext,"ActualStartTime","ACTUALENDTIME",nonEditableList));
        }
        else if("ACTUALENDTIME".equals(propName)) {
        	columnProperties.put("VALUE", constructDateElementHTML(tableContext,"ActualEndTime","ACTUALSTARTTIME",nonEditableList));
        }
        else if ("MILESTONEID".equals(columnalias) && "project".equals(request.getParameter("from"))) {
        	if(tableContext.getAssociatedPropertyValue("MILESTONEID") instanceof Long)
        	{
        		Long mileId=(Long) tableContext.getAssociatedPropertyValue("MILESTONEID");
        		HashMap milestoneID_TitleMap = (HashMap) request.getAttribute("MilestoneID_TitleMap");
        		if(milestoneID_TitleMap.containsKey(mileId))
        		{
        			columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().trimStrLength(milestoneID_TitleMap.get(mileId).toString(), 50)));
        		}
        		else
        		{
        			columnProperties.put("VALUE","-");
        		}
        	}
        	else
        	{
        		columnProperties.put("VALUE", (String) tableContext.getAssociatedPropertyValue("MILESTONEID"));
        	}
        }
        else if("ISSITEVISIT".equals(propName)) {
        	SDResourceBundle bnd=new SDResourceBundle(request);
        	if((Boolean) tableContext.getPropertyValue())
        		columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.yes"));
        	else
        		columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.no"));
        }
        else if("STATUSID".equals(propName) || "STATUSNAME".equals(propName)){
        	// Status and status-name columns both render as TaskStatus, which gets the overdue
        	// icon prefix and a plain edit div rather than the group/technician one.
        	columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskStatus", true, false,nonEditableList));
        }
        else if("PRIORITYID".equals(propName)){
        	columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskPriority", true, false,nonEditableList));
        }
        else if("TASKTYPEID".equals(propName)){
        	columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskType", true, false,nonEditableList));
        }
        else if("ESTIMATEDEFFORT".equals(propName)){
        	Long estimationDays =(Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTDAYS");
        	Long estimationHours =(Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTHOURS");
        	Long estimationMinutes =(Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTMINUTES");
        	// Combines the three effort parts into one display string, and an empty result is
        	// shown as "-".
        	String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays, estimationHours, estimationMinutes, null);
        	if("".equals(displayEstimation)) displayEstimation = "-";
        	columnProperties.put("VALUE",displayEstimation);
        } else if(propName == null || "DUMMY".equals(propName)) {
            // Column showing the parent entity (request, problem, change or project) of the task
            String mod = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("MODULE"));
            // Each module branch sets a URL and the permission needed to view it. The shared check
            // below adds LINK only when both are set and the user holds that permission.
            String url=null;
            String permission=null;
            if("request".equals(mod))
            {
            	permission="ViewRequests";
                Long reqId = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
                url = new String( "/WorkOrder.do?woMode=viewWO&woID="+reqId);
                columnProperties.put("VALUE", "Request Id : "+reqId);
            } else if("problem".equals(mod))
              {
            	permission="ViewProblems";
                Long probId = (Long) tableContext.getAssociatedPropertyValue("PROBLEMID");
                url = new String( "/ProblemDetails.cc?PROBLEMID="+probId);
                columnProperties.put("VALUE", "Problem Id : "+probId);

            }
            else if("change".equals(mod) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
            {
            	permission="ViewChanges";
 	           Long chnId = (Long) tableContext.getAssociatedPropertyValue("CHANGEID");
 	           url = new String( "/ChangeDetails.do?CHANGEID="+chnId); 
                columnProperties.put("VALUE", "Change Id : "+chnId);
            }
            else if("project".equals(mod) || "milestone".equals(mod))
            {
            	permission="";
 	           Long projID = (Long) tableContext.getAssociatedPropertyValue("PROJECTID");
 	          url = new String( "/ProjectAction.do?submitaction=ViewProject&projectid="+projID); 
              // Project tasks put LINK directly, so their link does not depend on the result of
              // the permission check that follows.
              columnProperties.put("LINK",url);
               columnProperties.put("VALUE", "Project Id : "+projID);

            }
            else{
            	 columnProperties.put("VALUE","");
            }
            if(url != null && permission!=null)
            {
 	           Boolean ispermitted=ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),permission);
 	           if(ispermitted){
 	        	   columnProperties.put("LINK", url);
 	           }
            }
        } else {
            // Columns not handled above show the raw property value unchanged.
            columnProperties.put("VALUE", tableContext.getPropertyValue());
        }
    }

    @Override
    public void renderHeader(TransformerContext transCtx)
                                                                             throws Exception {
        // The default header is rendered first, and this method then overrides or adds to it. The
        // additional cost header becomes the display name followed by the cost unit in
        // parentheses.
        super.renderHeader(transCtx);
        HttpServletRequest req = transCtx.getViewContext().getRequest();
        String propName = transCtx.getPropertyName();
        if(propName != null && ("ADDTIONAL_COST").equals(propName))
        {
        	String cost_unit= CommonUtil.getInstance().getCostUnit();
        	transCtx.getRenderedAttributes().put("VALUE", transCtx.getDisplayName()+" ("+cost_unit+")");
        }
        // The null check loads the milestone map at most once per request. The project id is taken
        // from the header context's PROJECTID value.
        if("project".equals(req.getParameter("from")) && req.getAttribute("MilestoneID_TitleMap") == null) {
        	Long projID = (Long) transCtx.getAssociatedPropertyValue("PROJECTID");
        	LinkedHashMap milestoneID_TitleMap =  MileStoneUtil.getInstance().getMilestoneID_TitleMap(new Object[] {projID});
        	req.setAttribute("MilestoneID_TitleMap", milestoneID_TitleMap);
        }
        // Built only while rendering the TITLE header, from the task ids of every row in the
        // model. getDependencyIconHTML later looks each task id up as a string key of this JSON.
        if("TITLE".equals(propName)) {
            ArrayList taskIDs = getTaskIDsOfList(transCtx);
            req.setAttribute("child_ParentsJSON", new JSONObject(TaskDependencyUtils.getInstance().getChild_ParentsMap(taskIDs)));
        }
        // Filled once per request. Only the ShowTaskDetails view asks for the real non-editable
        // list; any other view stores an empty list, so none of its tasks are held back from
        // inline editing.
        if(req.getAttribute("NonEditableTaskList") == null) {
            ArrayList nonEditableTaskList = new ArrayList();
            if("ShowTaskDetails".equals(transCtx.getViewContext().getUniqueId())){
                nonEditableTaskList = TaskScopeUtils.getInstance().getNonEditableTaskList(transCtx);
            }
            req.setAttribute("NonEditableTaskList", nonEditableTaskList);
        }
    }

    /**
     * Finds the TASKID column's position by name and collects its value from every row in order,
     * including nulls.
     */
    private ArrayList getTaskIDsOfList(TransformerContext transCtx) throws Exception {
        CVTableModelImpl cvmodel = (CVTableModelImpl)transCtx.getDataModel();
        ArrayList taskIDs = new ArrayList();
        int rowCount = cvmodel.getRowCount();
        List columns = Arrays.asList(CVTableModelImpl.getColumnNames(cvmodel.getColumns()));
        int taskid_index = columns.indexOf("TASKID");
        for(int i=0;i<rowCount; i++) {
            taskIDs.add((Long)cvmodel.getValueAt(i, taskid_index));
        }
        return taskIDs;
    }

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
        String from = tableContext.getRequest().getParameter("from");
        String propName=(String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        tableContext.getViewContext().getRequest();
        // DUMMY (the parent entity column) and MODULE are shown only when the list is opened from
        // HomeAllTasks or account_tab.
        if(!("HomeAllTasks".equals(from) || "account_tab".equals(from))){
        	Boolean.valueOf(true);
        	if("DUMMY".equals(propName)|| "MODULE".equals(propName)){
        		return false;
        	}
        }
        // Milestone column appears only in project lists, and the site visit column only when task
        // site visits are enabled.
        if(("MILESTONEID".equals(propName)) && !("project".equals(from)))
        {
        	return false;
        }
        if("ISSITEVISIT".equals(propName) && !TaskScopeUtils.getInstance().isTaskSiteVisitEnabled()) {
        	return false;
        }
        // TASKINDEX is hidden for HomeAllTasks and project lists, while group and marked group are
        // hidden for project and milestone lists.
        if(("HomeAllTasks".equals(from) || "project".equals(from)) && "TASKINDEX".equals(propName)) {
            return false;
        }
        if(("project".equals(from) || "milestone".equals(from))&& ("GROUPID".equals(propName)|| "MARKEDGROUP".equals(propName))) {
            return false;
        }
        // ISOVERDUE is never a column of its own; its value appears only as the icon in the status
        // cell.
        if("ISOVERDUE".equals(propName)) {
        	return false;
        }
        return true;
	}
	
	private String escapeJSStringLiteral(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(value).toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * The span is always emitted and its click removes the parent page's hovering tooltip. The
	 * dependency image is added only when the task id is a key of the JSON stored by renderHeader
	 * for the TITLE header.
	 */
	private String getDependencyIconHTML(TransformerContext tableContext) throws Exception
    {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String taskId = ((Long) tableContext.getAssociatedPropertyValue("Taskid")).toString();
        String dependencyImgTxt = "<span id='dependencyImgSpan' onclick='parent.jQuery(\"#hoveringTooltip\").remove();'>";
        if(request.getAttribute("child_ParentsJSON")!=null){
            JSONObject child_ParentsJSON = (JSONObject)request.getAttribute("child_ParentsJSON");
            if(child_ParentsJSON.has(taskId)){
                dependencyImgTxt +="<img src='images/spacer.gif' class='dependencyimg' taskid='"+taskId+"'>"; 
            }    	
    	}
    	dependencyImgTxt +="</span>"; 
    	return dependencyImgTxt;
    }
	
	/**
	 * Overdue tasks get the overdue icon image, and other tasks get four non-breaking spaces in
	 * its place.
	 */
	private String constructTaskStatusOverDueHTML(TransformerContext tableContext) throws Exception{
		String value = "&nbsp;&nbsp;&nbsp;&nbsp;";
		Boolean isOverDue = (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE");
		if(isOverDue) {
			value = "<img hspace='2' align='absmiddle' class='task-overdue-icon' src='/images/spacer.gif'>";    	
    	}
		return value;		
	}
	
	/**
	 * Builds the display value, replacing null, the text "null" or an empty string with "-".
	 * Status then gets its overdue prefix. Tasks in the non-editable list return here before any
	 * edit wrapper is added, so their cell is plain text even when editing is enabled.
	 */
	private String constructTaskListFieldHTML(TransformerContext tableContext, String field,Boolean isEditEnabled,Boolean isGroupTech,ArrayList nonEditableList) throws Exception {
		String value = "";
		value = getTaskListFieldDispValue(tableContext, field);
		if(value == null || "null".equals(value) || "".equals(value)){
			value = "-";
		}
		if("TaskStatus".equals(field)) {
			value=constructTaskStatusOverDueHTML(tableContext)+value;
		}
		Long taskID=(Long) tableContext.getAssociatedPropertyValue("Taskid");
		if(nonEditableList.contains(taskID)){
	        	return value;
	    }
		if(isEditEnabled){
			value = constructTaskListEditDiv(tableContext,value,field,isGroupTech);
		}
		return value;
    }
	
	/**
	 * Group and owner use the marked-aware display div; other fields get a display div plus a
	 * hidden edit div holding the attribute id value. Hidden inputs are appended afterwards in
	 * both cases.
	 */
	private String constructTaskListEditDiv(TransformerContext tableContext, String value, String attr, Boolean isGroupTech) throws Exception{
		Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
		if(isGroupTech){
			value=constructGroupTechDispDiv(tableContext,value,attr);
		}
		else
			value = "<div id='Disp_"+attr+"_"+taskID+"' name='TaskListInlineDisplayDiv' module='"+ tableContext.getAssociatedPropertyValue("MODULE") + "' onclick=\"editTaskList('"+attr+"', "+taskID+")\" >"+
				 "<span class='cb-arrow'>"+value+"</span>"+"</div>"+
				 "<div class='hide' id='Edit_"+attr+"_"+taskID+"' attrValue='"+getAttributeIDValue(tableContext,null)+"'></div>";
		value = constructTaskListHiddenFields(tableContext, value,attr);
		return value;
	}
  
  /**
   * If the task has a marked group or technician, the marked name and id replace the shown value
   * and attrValue. unAssigned is true only when nothing is marked and both GROUPID and OWNERID are
   * null. The marked, unAssigned and attrValue attributes travel on the div for the client-side
   * editor.
   */
  private String constructGroupTechDispDiv(TransformerContext tableContext, String value, String attr) throws Exception {
  	Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
  	Object attrValue = getAttributeIDValue(tableContext,null);
  	Boolean marked = false;
	Boolean unAssigned = false;
  	if(isMarkedGroupTech(tableContext)) {
  		value = getMarkedGroupTechHTML(tableContext,value);
  		attrValue = getMarkedGroupTechValue(tableContext);
  		marked = true;
  	}else if(tableContext.getAssociatedPropertyValue("GROUPID") == null && tableContext.getAssociatedPropertyValue("OWNERID") == null)
	{
  		unAssigned = true;
  	}
      value = "<div id='box_"+attr+"_"+taskID+"'></div>" +
      "<div id='Disp_"+attr+"_"+taskID+"' name='TaskListInlineDisplayDiv' onclick=\"editTaskList('"+attr+"', "+taskID+")\" marked='"+marked+"' unAssigned='"+unAssigned+"' attrValue='"+attrValue+"' module='"+ tableContext.getAssociatedPropertyValue("MODULE") + "' onclick=\"editTaskList('"+attr+"', "+taskID+")\" >"+
      "<span class='cb-arrow'>"+value+"</span>"+"</div>";
      
      return value;
  }
	
	/**
	 * A Long value is resolved to the display name for the given field and HTML-encoded; a Long
	 * with an unmatched field yields "". Any other value is returned as it is, so a null reaches
	 * the caller, which shows "-".
	 */
	private String getTaskListFieldDispValue(TransformerContext tableContext, String field) throws Exception {
        String value = "";
        if(tableContext.getPropertyValue() instanceof Long) {
            if("TaskPriority".equals(field)) {
                value+=xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long) tableContext.getPropertyValue()));
            } else if("TaskType".equals(field)) {
                value+=xssEncoder.encodeHTML(CommonUtil.getInstance().getDispTasktypeName((Long) tableContext.getPropertyValue()));
            } else if("TaskGroup".equals(field)) {
                value+=xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName((Long) tableContext.getPropertyValue()));
            } else if("TaskOwner".equals(field)) {
                value+=xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long) tableContext.getPropertyValue()));
            } else if("TaskStatus".equals(field)) {
                value+=xssEncoder.encodeHTML(CommonUtil.getInstance().getDispStatusName((Long) tableContext.getPropertyValue()));
            }
        } else {
            value = (String) tableContext.getPropertyValue();
        }
        return value;
    }
	
	
	/**
	 * Returns the marked id matching the column being rendered, MARKEDGROUP for group and
	 * MARKEDTECHNICIAN for owner, or null for any other column.
	 */
	private Long getMarkedGroupTechValue(TransformerContext tableContext) throws Exception
	{
		if("GROUPID".equals(tableContext.getPropertyName())){
	    	return (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
	    }
	    if("OWNERID".equals(tableContext.getPropertyName())){
	    	return (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
	    }
	    return null;
	}
	
	/**
	 * Replaces the value with the mark icon and the marked name only when the column's own marked
	 * id is set. For example, a group cell where only a technician is marked keeps its normal
	 * group name.
	 */
	private String getMarkedGroupTechHTML (TransformerContext tableContext, String value) throws Exception
	{
		Long markedGroup = (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
	    Long markedTech = (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
	    String markedIconHTML="  <img style='position:relative;top:2px;' class='mark-icon' src='images/spacer.gif'>";
	    if("GROUPID".equals(tableContext.getPropertyName()) && markedGroup !=null){
	    	value=markedIconHTML+xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName(markedGroup));
	    }
	    else if("OWNERID".equals(tableContext.getPropertyName()) && markedTech !=null){
	    	value=markedIconHTML+xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName(markedTech));
	    }
	    return value;
	}
	
	/**
	 * True when either a marked group or a marked technician is present.
	 */
	private Boolean isMarkedGroupTech(TransformerContext tableContext) throws Exception{
		Long markedGroup = (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
		Long markedTech = (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
		if(markedGroup == null && markedTech == null){
			return false;
        } else {
        	return true;
        }
	}
	
	/**
	 * When the task is marked, the hidden inputs take their ids from the marked columns instead of
	 * GROUPID and OWNERID.
	 */
	private String constructTaskListHiddenFields(TransformerContext tableContext, String value, String attr) throws Exception{
		Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
		String groupColName ="GROUPID";
		String techColName ="OWNERID";
		if(isMarkedGroupTech(tableContext)) {
			groupColName ="MARKEDGROUP";
			techColName ="MARKEDTECHNICIAN";
		}
		// Group and owner cells carry the site id and the other side's id: an owner cell for a
		// task with group 5 gets Task_GroupID 5. A null column value is concatenated as the text
		// "null".
		if("TaskGroup".equals(attr)||"TaskOwner".equals(attr)){
			value += "<div id='Hidden_"+attr+"_"+taskID+"'><input type='hidden' id='Task_SiteID' value='"+tableContext.getAssociatedPropertyValue("SITEID")+"'>";
			if("TaskOwner".equals(attr))
				value += "<input type='hidden' id='Task_GroupID' value='"+tableContext.getAssociatedPropertyValue(groupColName)+"'>";
			else
				value += "<input type='hidden' id='Task_OwnerID' value='"+tableContext.getAssociatedPropertyValue(techColName)+"'>";
			
		}
		return value;
	}
	
	/**
	 * The extra true argument to editTaskList marks a date edit. The hidden div carries the raw
	 * long timestamp as attrValue and the counterpart date as compareFieldValue.
	 */
	private String constructTaskListEditDivForDateElement(TransformerContext tableContext, String value, String attr, Long compDateElementValue) throws Exception{
		Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");			
			value = "<div id='Disp_"+attr+"_"+taskID+"' name='TaskListInlineDisplayDiv' module='"+ tableContext.getAssociatedPropertyValue("MODULE") + "' onclick=\"editTaskList('"+attr+"', "+taskID+",true)\">"+
				     "<span class='calstm'>"+value+"</span>"+
					 "</div><div class='hide' id='Edit_"+attr+"_"+taskID+"' attrValue='"+(Long)tableContext.getPropertyValue()+"' compareFieldValue='"+compDateElementValue+"'></div>";
		return value;
	}
	
	/**
	 * Formats the timestamp for display. Only a task outside the non-editable list wraps the text
	 * in the date edit div; otherwise the formatted text is returned alone.
	 */
	private String constructDateElementHTML(TransformerContext tableContext,String attribute,String compareDateElement,ArrayList nonEditableList) throws Exception {
		Long datetime = (Long) tableContext.getPropertyValue();
		Long compareDatetime=(Long) tableContext.getAssociatedPropertyValue(compareDateElement);
		Long taskID=(Long) tableContext.getAssociatedPropertyValue("Taskid");
		String dateString = CommonUtil.getInstance().getDispTimeFromLong(datetime);
		if("ScheduleEndTime".equals(attribute) && dateString != "-") { 			
			// For the scheduled end, the schedule difference is computed against the actual end
			// time. Its first two parts are appended in parentheses after the date.
			HashMap map = TaskUtils.getInstance().getTaskDiffDays(datetime, (Long)tableContext.getAssociatedPropertyValue("ACTUALENDTIME"), tableContext.getViewContext().getRequest());
			String[] diff=(String[])map.get("scheduleDiff");
			dateString += " ( "+diff[0]+diff[1]+")";
		}
	    if(!nonEditableList.contains(taskID)){
	    	dateString =constructTaskListEditDivForDateElement(tableContext, dateString, attribute, compareDatetime);
	    }
    	return dateString;
    }
	

}
