/*
 * Turns each raw column value of a task list view into cell and header output: HTML fragments with
 * inline-edit markup, or bare ids and values when the request parameter getasjson is "true".
 * renderHeader stores three request attributes: a milestone id-to-title map, a JSON map of task
 * dependencies and the list of non-editable task ids. renderCell reads all three, so they must be
 * set before cells render. Cell rendering dispatches on the property name and fills the VALUE and
 * LINK entries of the rendered-attribute map. Private helpers assemble the display, edit and
 * hidden-field markup for group, owner, status, priority, type and date columns.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Column visibility comes from checkIfColumnRendererable; content comes from renderCell and
 * renderHeader.
 */
public class ShowTaskDetailsListTransformer extends SDDefaultTransformer
{
    /**
     * Handles one cell at a time. The first matching branch wins. Most branches check getasjson
     * first and then put the raw id or value instead of HTML. A property with no branch gets its
     * value copied through unchanged.
     */
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // renderHeader stores this list. Later calls pass it on and call contains on it, so it
        // must be present in the request by this point.
        ArrayList nonEditableList = (ArrayList)request.getAttribute("NonEditableTaskList"); 
        // The alias comes from the column configuration, not the property name, and only the
        // milestone branch uses it.
        String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        if("TITLE".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
                String taskId = ((Long)tableContext.getAssociatedPropertyValue("Taskid")).toString();
                String txt = (String)tableContext.getPropertyValue();
                // The full title is escaped for the hover tooltip, while txt is trimmed for
                // display to a length taken from the screen width.
                String title=escapeHtmlAttribute(txt);
                // Starts the cell with the dependency wrapper span, which holds an icon when the
                // task has parent dependencies.
                String titleValue = getDependencyIconHTML(tableContext);
                txt = StringUtil.getInstance().getUnHTMLTrimmedString(txt, getTrimLengthForScreenWidth(tableContext));
                String mod = (String)tableContext.getAssociatedPropertyValue("MODULE");
                // The targetframe and from parameters go inside single-quoted JavaScript
                // arguments, so escapeJsString encodes them. A missing parameter becomes the text
                // "null".
                String url = "showTaskDetails('"+taskId+"','"+escapeJsString(request.getParameter("targetframe"))+"','"+escapeJsString(request.getParameter("from"))+"')";
                String urlText="javascript:"+url;
                // "Project" is matched case-sensitively here, and "Request" below
                // case-insensitively. A task with a milestone opens the milestone task form;
                // otherwise it opens the project task form.
                if("Project".equals(mod)){
                    Long mileId= (Long)tableContext.getAssociatedPropertyValue("MILESTONEID");
                    if(mileId!=null){
                        titleValue= titleValue+"<span title='"+title+"'>"+txt+"</span>";
                        columnProperties.put("LINK","javascript:loadEditMileStoneTaskForm('"+taskId+"')");
                    }else{
                        titleValue=titleValue+"<span title='"+title+"'>"+txt+"</span>";
                        columnProperties.put("LINK","javascript:loadEditProjectTaskForm('"+taskId+"')");
                    }
                }
                else if("Request".equalsIgnoreCase(mod)){
                	titleValue=titleValue+"<span title='"+title+"'>"+txt+"</span>";
                	Long taskWorkorderID = (Long)tableContext.getAssociatedPropertyValue("WORKORDERID");
                	// Request tasks get a link only when a work order id is present and
                	// isEditableIfClosed returns true for that work order. Otherwise the title is
                	// shown without a link.
                	if(taskWorkorderID != null)
                	{
                		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(taskWorkorderID);
                    	if(WorkOrderUtil.getInstance().isEditableIfClosed(woDO)){
                    		columnProperties.put("LINK",urlText);
                    	}
                	}
                }else {
                    titleValue=titleValue+"<span title='"+title+"'>"+txt+"</span>";
                    columnProperties.put("LINK",urlText);
                }
                columnProperties.put("VALUE",titleValue);
                // Adds each rendered task id to the session list "TASKID_LIST" through
                // addEntityIDsToSession.
                CommonUtil.getInstance().addEntityIDsToSession(request,"TASKID_LIST", new Long(taskId));
            }
        } else if ("PER_OF_COMPLETION".equals(propName)) {
            Integer percentage = (Integer)tableContext.getPropertyValue();
            // A null percentage becomes 0 for the progress bar. The JSON branch still uses the raw
            // value, so a null there is sent as "null".
            if(percentage == null){
            	percentage =0;
            }
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",tableContext.getPropertyValue()+"");
            } else {
                // The same number sets both the fill width and the label. For example, 40 gives a
                // fill of width:40% followed by "40%".
                columnProperties.put("VALUE",  "<span class='ui-progressbar1'><span style='width:"+ percentage +"%;' class='ui-progressbar1-fill'></span></span>"+"<span class='ui-progressbar1-after'>"+percentage+"%</span>");
            }
        } else if("MODULE".equals(propName)) {
            String module = (String)tableContext.getPropertyValue();
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            // Module codes are matched in lower case. An unmatched code puts no VALUE at all.
            // Project and milestone share one label.
            if("request".equals(module)) {
                columnProperties.put("VALUE",bnd.getString("sdp.project.taskattribute.module.request"));
            } else if("problem".equals(module)) {
                columnProperties.put("VALUE",bnd.getString("sdp.project.taskattribute.module.problem"));
            } else if("change".equals(module)) {
                columnProperties.put("VALUE",bnd.getString("sdp.project.taskattribute.module.change"));
            } else if("general".equals(module)) {
                columnProperties.put("VALUE",bnd.getString("sdp.project.taskattribute.module.general"));
            } else if("project".equals(module)||"milestone".equals(module)) {
                columnProperties.put("VALUE",bnd.getString("sdp.project.taskattribute.module.project"));
            }
        } else if("GROUPID".equals(propName)) {
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
            	String module = (String)tableContext.getAssociatedPropertyValue("MODULE");
            	Boolean isEditEnabled=true;
            	// Tasks in the project, milestone and general modules show their group read-only.
            	// With editing off, constructTaskListFieldHTML adds neither edit nor hidden-field
            	// markup.
            	if("project".equals(module) || "milestone".equals(module)||"general".equals(module)){
            		isEditEnabled=false;
            	}
                columnProperties.put("VALUE",constructTaskListFieldHTML(tableContext,"TaskGroup", isEditEnabled, true,nonEditableList));
            }
        } else if("OWNERID".equals(propName)) {
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
            	// Group and owner pass isGroupTech true, so they use the group/technician markup
            	// with marked-state handling and hidden inputs.
            	columnProperties.put("VALUE",constructTaskListFieldHTML(tableContext,"TaskOwner",true,true,nonEditableList));
            }
        } else if("CREATEDBY".equals(propName)) {
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
                // A null creator shows as "-".
                columnProperties.put("VALUE",tableContext.getPropertyValue()!=null?tableContext.getPropertyValue():"-");
            }
        } else if("SCHEDULEDENDTIME".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",tableContext.getPropertyValue()+"");
            } else {
                // Each date column passes the name of its paired column (end with start, start
                // with end). The paired value is written as compareFieldValue for the client-side
                // editor.
                columnProperties.put("VALUE",constructDateElementHTML(tableContext,"ScheduleEndTime","SCHEDULEDSTARTTIME", nonEditableList));
            }
        } else if("SCHEDULEDSTARTTIME".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",tableContext.getPropertyValue()+"");
            } else {
                columnProperties.put("VALUE",constructDateElementHTML(tableContext,"ScheduleStartTime","SCHEDULEDENDTIME", nonEditableList));
            }
        } else if("ACTUALSTARTTIME".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",tableContext.getPropertyValue()+"");
            } else {
                columnProperties.put("VALUE",constructDateElementHTML(tableContext,"ActualStartTime","ACTUALENDTIME", nonEditableList));
            }
        } else if("ACTUALENDTIME".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",tableContext.getPropertyValue()+"");
            } else {
                columnProperties.put("VALUE",constructDateElementHTML(tableContext,"ActualEndTime","ACTUALSTARTTIME", nonEditableList));
            }
        }else if(("MILESTONEID".equals(columnalias) && "project".equals(request.getParameter("from")))){
        	if(tableContext.getAssociatedPropertyValue("MILESTONEID") instanceof Long){
	        	Long mileId = (Long)tableContext.getAssociatedPropertyValue("MILESTONEID");
	        	HashMap milestoneID_TitleMap = (HashMap)request.getAttribute("MilestoneID_TitleMap");
	            if(milestoneID_TitleMap.containsKey(mileId)){
	            	columnProperties.put("VALUE",CommonUtil.getInstance().trimStrLength(milestoneID_TitleMap.get(mileId).toString(), 50));
	            }else{
	            	columnProperties.put("VALUE","-");
	            }
        	}else{
        		columnProperties.put("VALUE",(String)tableContext.getAssociatedPropertyValue("MILESTONEID"));
        	}
        }else if("ISSITEVISIT".equals(propName)){
        	SDResourceBundle bnd = new SDResourceBundle(request);
        	// The Boolean is unboxed and mapped to the localized yes or no text.
        	if((Boolean)tableContext.getPropertyValue()){
        		columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.yes"));
        	}
        	else{
        		columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.no"));
        	}
        }else if("STATUSID".equals(propName)||"STATUSNAME".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
            	columnProperties.put("VALUE",constructTaskListFieldHTML(tableContext,"TaskStatus", true,false,nonEditableList));
            }
        }else if("PRIORITYID".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
            	columnProperties.put("VALUE",constructTaskListFieldHTML(tableContext,"TaskPriority", true,false,nonEditableList));
            }
        }else if("TASKTYPEID".equals(propName)){
            if("true".equals(request.getParameter("getasjson"))) {
                columnProperties.put("VALUE",getAttributeIDValue(tableContext));
            } else {
            	columnProperties.put("VALUE",constructTaskListFieldHTML(tableContext,"TaskType", true,false,nonEditableList));
            }
        }else if("ESTIMATEDEFFORT".equals(propName)){
        	Long estimationDays = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTDAYS");
        	Long estimationHours = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTHOURS");
        	Long estimationMinutes = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTMINUTES");
        	// Days, hours and minutes are formatted by TaskUtils. An empty result is shown as "-".
        	String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays,estimationHours,estimationMinutes,null);
        	if("".equals(displayEstimation)){
        		displayEstimation = "-";
        	}
        	columnProperties.put("VALUE", displayEstimation);
        }else if(propName == null){
        	String mod = (String)tableContext.getAssociatedPropertyValue("MODULE");
        	String url = null;
        	String permission = null;
        	if("request".equals(mod))
        	{
        		permission = "ViewRequests";
        		Long reqId = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
        		url = new String("/WorkOrder.do?woMode=viewWO&woID="+reqId);
        		columnProperties.put("VALUE","Request Id : "+reqId);
        	}
        	else if("problem".equals(mod))
        	{
        		permission = "ViewProblems";
        		Long probId = (Long) tableContext.getAssociatedPropertyValue("PROBLEMID");
        		url = new String("/ProblemDetails.cc?PROBLEMID="+probId);
        		columnProperties.put("VALUE","Problem Id : "+probId);
        	}
        	else if("change".equals(mod))
        	{
        		permission = "ViewChanges";
        		Long chnId = (Long) tableContext.getAssociatedPropertyValue("CHANGEID");
        		url = new String("/ChangeDetails.do?CHANGEID="+chnId);
        		columnProperties.put("VALUE","Change Id : "+chnId);
        	}
        	else if("project".equals(mod) || "milestone".equals(mod))
        	{
        		// The empty permission string is non-null, so the check below still runs for
        		// projects. The link is already set on the next lines, so it stays whatever that
        		// check returns.
        		permission = "";
        		Long projID = (Long) tableContext.getAssociatedPropertyValue("PROJECTID");
        		url = new String("/ProjectAction.do?submitaction=ViewProject&projectid="+projID);
        		columnProperties.put("VALUE","Project Id : "+projID);
        		columnProperties.put("LINK",url);
        	}
        	else
        	{
        		// With url left null, the permission check is skipped and no link is added.
        		columnProperties.put("VALUE","");
        	}
        	if(url != null && permission != null)
        	{
        		// Request, problem and change links are added only when the user holds the
        		// matching view permission.
        		Boolean ispermitted = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),permission);
        		if(ispermitted)
        		{
        			columnProperties.put("LINK",url);
        		}
        	}
        }
        else{
            columnProperties.put("VALUE", tableContext.getPropertyValue());
        }
    }
    /**
     * Runs for each header. It sets the header label and, on first need, stores the request
     * attributes that renderCell reads.
     */
    public void renderHeader(TransformerContext transCtx) throws Exception
    {
        // The base header rendering runs first, so the cost label below replaces the VALUE it put.
        super.renderHeader(transCtx);
        HttpServletRequest req = transCtx.getViewContext().getRequest();
        String propName = transCtx.getPropertyName();
        if(propName != null && "ADDTIONAL_COST".equals(propName))
        {
            // The additional-cost header shows its display name followed by the configured cost
            // unit in parentheses.
            String cost_unit = CommonUtil.getInstance().getCostUnit();
            (transCtx.getRenderedAttributes()).put("VALUE",transCtx.getDisplayName()+ " ("+cost_unit+")");
        }
        // The milestone map is built once per request, only for lists opened from a project. It is
        // keyed by milestone id for the PROJECTID of the header context.
        if("project".equals(req.getParameter("from")) && req.getAttribute("MilestoneID_TitleMap")== null){
        	Long projID = (Long)transCtx.getAssociatedPropertyValue("PROJECTID");
        	LinkedHashMap	milestoneID_TitleMap =MileStoneUtil.getInstance().getMilestoneID_TitleMap(new Object[]{projID});
        	req.setAttribute("MilestoneID_TitleMap",milestoneID_TitleMap);
        }
        
        if("TITLE".equals(propName)){
        	// Collects the task ids of every row in the model. The dependency map for those ids is
        	// stored as JSON, and getDependencyIconHTML later looks it up by task id string.
        	ArrayList taskIDs = getTaskIDsOfList(transCtx);
        	req.setAttribute("child_ParentsJSON", new JSONObject(TaskDependencyUtils.getInstance().getChild_ParentsMap(taskIDs)));
        }
        // Built once per request. It stays empty, so every task is editable, unless the view's
        // unique id is "ShowTaskDetails".
        if(req.getAttribute("NonEditableTaskList")== null){
        	ArrayList nonEditableTaskList = new ArrayList();
        	if("ShowTaskDetails".equals(transCtx.getViewContext().getUniqueId())){
        		nonEditableTaskList = TaskScopeUtils.getInstance().getNonEditableTaskList(transCtx);
        	}
        	req.setAttribute("NonEditableTaskList", nonEditableTaskList);
        }
    }
    
    /**
     * Reads the TASKID column of each model row in row order. The result has one entry per row and
     * is empty for an empty model.
     */
    private ArrayList getTaskIDsOfList(TransformerContext transCtx) throws Exception{
    	CVTableModelImpl cvmodel = (CVTableModelImpl)((CVTableModelImpl)transCtx.getDataModel());
    	ArrayList taskIDs = new ArrayList();
    	int rowCount = cvmodel.getRowCount();
    	for(int i=0;i<rowCount;i++){
    		taskIDs.add((Long)cvmodel.getValueAt(i,((Integer)transCtx.getPropertyIndex("TASKID")).intValue()));
    	}
    	return taskIDs;
    }
    
   /**
    * Decides column visibility. Checks run in order and the first match returns. MODULE with
    * getasjson is always kept, even though later checks would hide it.
    */
   protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
	    String from = tableContext.getRequest().getParameter("from");
	    String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
        if("MODULE".equals(propName) && "true".equals(tableContext.getViewContext().getRequest().getParameter("getasjson"))){
        	return true;
        }
	    // Outside the HomeAllTasks list, the DUMMY and MODULE columns are hidden.
	    if(!"HomeAllTasks".equals(from)){
	    	Boolean.valueOf(true);
		    if("DUMMY".equals(propName) || "MODULE".equals(propName)){
		    	return false;
		    }
	    }
	    // The milestone column appears only for lists opened from a project, which matches the
	    // renderCell branch that depends on from being "project".
	    if("MILESTONEID".equals(propName) && !"project".equals(from)){
	      return false;
	    }
	    // The site-visit column is shown only when site visits are enabled.
	    if("ISSITEVISIT".equals(propName) && TaskScopeUtils.getInstance().isTaskSiteVisitEnabled()==false){
	        return false;
	    }
	    if(("HomeAllTasks".equals(from) || "project".equals(from))&& "TASKINDEX".equals(propName)){
	    	return false;
	    }
	    //Dont display group columns for project and milestone tasks
	    if(("project".equals(from) || "milestone".equals(from))&& ("GROUPID".equals(propName) || "MARKEDGROUP".equals(propName))){
	    	return false;
	    }
	    // ISOVERDUE is never shown as a column, but constructTaskStatusOverDueHTML still reads it
	    // as an associated value for the status icon.
	    if("ISOVERDUE".equals(propName)){
	    	return false;
	    }
   		return true;
    }
   
   private static String escapeJsString(String s)
   {
       if(s == null){
           return String.valueOf(s);
       }
       StringBuilder sb = new StringBuilder(s.length());
       for(int i=0;i<s.length();i++){
           char c = s.charAt(i);
           if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ' '){
               sb.append(c);
           }else{
               sb.append(String.format("\\u%04x", (int)c));
           }
       }
       return sb.toString();
   }

   /**
    * Replaces the five HTML-sensitive characters with entities. For example, <b> becomes
    * &lt;b&gt;. Null returns the text "null".
    */
   private static String escapeHtmlAttribute(String s)
   {
       if(s == null){
           return String.valueOf(s);
       }
       StringBuilder sb = new StringBuilder(s.length());
       for(int i=0;i<s.length();i++){
           char c = s.charAt(i);
           switch(c){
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
    * Always returns the wrapper span, whose click removes the hovering tooltip in the parent
    * frame. The dependency image is added only when the stored JSON has a key equal to this task
    * id.
    */
   private String getDependencyIconHTML(TransformerContext tableContext) throws Exception
   {
	   HttpServletRequest request = tableContext.getViewContext().getRequest();
	   String taskId = ((Long)tableContext.getAssociatedPropertyValue("Taskid")).toString();
	   String dependencyImgTxt = "<span id='dependencyImgSpan' onclick='parent.jQuery(\"#hoveringTooltip\").remove();'>";
	   if(request.getAttribute("child_ParentsJSON")!= null){
	    	JSONObject child_ParentsJSON = (JSONObject)request.getAttribute("child_ParentsJSON");
	    	if(child_ParentsJSON.has(taskId)){
	    		dependencyImgTxt+="<img src='images/spacer.gif' class='dependencyimg' taskid='"+taskId+"'>";
	    	}
	    }
	    dependencyImgTxt+="</span>";
        return dependencyImgTxt;
   }
   
   /**
    * Four non-breaking spaces take the icon's place when the task is not overdue. The Boolean is
    * unboxed, and true swaps in the overdue icon.
    */
   private String constructTaskStatusOverDueHTML(TransformerContext tableContext) throws Exception
   {
       String value = "&nbsp;&nbsp;&nbsp;&nbsp;";
       Boolean isOverDue = (Boolean)tableContext.getAssociatedPropertyValue("ISOVERDUE");
       if(isOverDue){
           value="<img hspace='2' align='absmiddle' class='task-overdue-icon' src='/images/spacer.gif'>";
       }
       return value;
   }

   /**
    * Looks up the display text and prefixes the overdue marker for status. Empty text becomes "-".
    * Tasks in the non-editable list return plain text; otherwise edit markup is added when
    * isEditEnabled is true.
    */
   private String constructTaskListFieldHTML(TransformerContext tableContext,String field, Boolean isEditEnabled,Boolean isGroupTech,ArrayList nonEditableList) throws Exception
   {
       String value = "";
       value = getTaskListFieldDispValue(tableContext, field);
       if("TaskStatus".equals(field)) { 
    	   value = constructTaskStatusOverDueHTML(tableContext)+value;
       }	    
       // The "null" check covers id lookups, because appending a null name to "" gives the text
       // "null".
       if(value==null || "null".equals(value) || "".equals(value))
       {
           value = "-";
       }
       Long taskID = (Long)tableContext.getAssociatedPropertyValue("Taskid");
       if(nonEditableList.contains(taskID)){
    	   return value;
       }
       if(isEditEnabled){
    	   value = constructTaskListEditDiv(tableContext,value,field,isGroupTech);
       }
       return value;
   }
   
   /**
    * Group and owner get the marked-aware display div. Other fields get a clickable display div
    * plus a hidden edit div whose attrValue holds the raw id. Both paths then go through
    * constructTaskListHiddenFields, which adds inputs only for group and owner.
    */
   private String constructTaskListEditDiv(TransformerContext tableContext,String value,String attr,Boolean isGroupTech) throws Exception
   {
       Long taskID = (Long)tableContext.getAssociatedPropertyValue("Taskid");
       if(isGroupTech){
    	   value = constructGroupTechDispDiv(tableContext,value,attr);
       }
       else{
    	   value = "<div id='Disp_"+attr+"_"+taskID + "' name='TaskListInlineDisplayDiv' module='"+tableContext.getAssociatedPropertyValue("MODULE") +"' onclick=\"editTaskList('"+ attr + "', " + taskID + ")\" >" + "<span class='cb-arrow'>"+ value + "</span>"+"</div>"+
    	   		   "<div class='hide' id='Edit_"+ attr + "_" + taskID + "' attrValue='" + getAttributeIDValue(tableContext) + "'></div>";
       }
       value = constructTaskListHiddenFields(tableContext,value,attr);
       return value;
   }
   
   /**
    * A marked group or technician replaces the displayed name and attrValue with the marked id. A
    * task with neither a marked value nor a group or owner is flagged unAssigned. The empty box_
    * div comes before the display div.
    */
   private String constructGroupTechDispDiv(TransformerContext tableContext,String value,String attr) throws Exception{
	   Long taskID =(Long)tableContext.getAssociatedPropertyValue("Taskid");
	   Object attrValue = getAttributeIDValue(tableContext);
	   Boolean marked = false;
	   Boolean unAssigned = false;
	   if(isMarkedGroupTech(tableContext)){
		   value = getMarkedGroupTechHTML(tableContext,value);
		   attrValue = getMarkedGroupTechValue(tableContext);
		   marked = true;
	   }else if(tableContext.getAssociatedPropertyValue("GROUPID")==null && tableContext.getAssociatedPropertyValue("OWNERID")==null){
		   unAssigned = true;
	   }
 	   value = "<div id='box_"+attr+"_"+taskID + "'></div>"+
 		       "<div id='Disp_"+attr+"_"+taskID +"' name='TaskListInlineDisplayDiv' onclick=\"editTaskList('"+ attr + "', " + taskID+")\" marked='"+marked+"' unAssigned='"+unAssigned+"' attrValue='"+attrValue+"' module='"+tableContext.getAssociatedPropertyValue("MODULE") +"' onclick=\"editTaskList('"+ attr + "', " + taskID + ")\" >" + "<span class='cb-arrow'>"+ value + "</span>"+"</div>";
 	   return value;
   }
   
   /**
    * Prefers the associated value named after the column plus "_IDValue", for example
    * OWNERID_IDValue. If that is null, it falls back to the cell's own value.
    */
   private Object getAttributeIDValue(TransformerContext tableContext) throws Exception{
   	if(tableContext.getAssociatedPropertyValue(tableContext.getPropertyName()+"_IDValue") != null){
   		return tableContext.getAssociatedPropertyValue(tableContext.getPropertyName()+"_IDValue");
   	}
   	else{
   		return tableContext.getPropertyValue();
   	}
   }
   
   /**
    * Long values are resolved to display names through the CommonUtil lookup for the field. A Long
    * with an unlisted field yields "". Any non-Long value is cast to String, so a null stays null.
    */
   private String getTaskListFieldDispValue(TransformerContext tableContext,String field) throws Exception
   {
       String value = "";
       if(tableContext.getPropertyValue() instanceof Long){
           if("TaskPriority".equals(field)) {
               value += CommonUtil.getInstance().getDispPriorityName((Long)tableContext.getPropertyValue());
           } else if("TaskType".equals(field)) {
               value += CommonUtil.getInstance().getDispTasktypeName((Long)tableContext.getPropertyValue());
           } else if("TaskGroup".equals(field)) {
               value += CommonUtil.getInstance().getDispGroupName((Long)tableContext.getPropertyValue());
           } else if("TaskOwner".equals(field)) {
               value += CommonUtil.getInstance().getDispUserName((Long)tableContext.getPropertyValue());
           } else if("TaskStatus".equals(field)) {
               value += CommonUtil.getInstance().getDispStatusName((Long)tableContext.getPropertyValue());
           }
       } else {
    	   	value = (String) tableContext.getPropertyValue();
       }
       return value;
   }
   
   /**
    * Maps the column to its marked counterpart: GROUPID to MARKEDGROUP and OWNERID to
    * MARKEDTECHNICIAN. Any other column gets null.
    */
   private Long getMarkedGroupTechValue(TransformerContext tableContext) throws Exception{
	   if("GROUPID".equals(tableContext.getPropertyName())){
		   return (Long)tableContext.getAssociatedPropertyValue("MARKEDGROUP");
	   }
	   else if("OWNERID".equals(tableContext.getPropertyName())){
		   return (Long)tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
	   }
	   return null;
   }
   
   /**
    * Replaces the text only when this column's own marked id is set. For example, a task with only
    * a marked technician keeps its plain value in the GROUPID column.
    */
   private String getMarkedGroupTechHTML(TransformerContext tableContext,String value) throws Exception{
	   Long markedGroup =(Long)tableContext.getAssociatedPropertyValue("MARKEDGROUP");
	   Long markedTech =(Long)tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
	   String markedIconHTML = "  <img style='position:relative;top:2px;' class='mark-icon' src='images/spacer.gif'>";
	   if("GROUPID".equals(tableContext.getPropertyName()) && markedGroup!=null){
		   value = markedIconHTML+CommonUtil.getInstance().getDispGroupName(markedGroup);
	   }
	   else if("OWNERID".equals(tableContext.getPropertyName()) && markedTech!=null){
		   value = markedIconHTML+CommonUtil.getInstance().getDispUserName(markedTech);
	   }
	   return value;
   }
   
   /**
    * True when either a marked group or a marked technician is set.
    */
   private Boolean isMarkedGroupTech(TransformerContext tableContext) throws Exception{
	   Long markedGroup =(Long)tableContext.getAssociatedPropertyValue("MARKEDGROUP");
	   Long markedTech =(Long)tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
	   if(markedGroup==null && markedTech ==null){
		   return false;
	   }
	   return true;
   }
   
   /**
    * Writes the site id plus the other half of the assignment: the owner cell carries the group id
    * and the group cell carries the owner id. These come from the marked columns when the task is
    * marked. Other attributes return the value unchanged.
    */
   private String constructTaskListHiddenFields(TransformerContext tableContext,String value,String attr) throws Exception
   {
       Long taskID = (Long)tableContext.getAssociatedPropertyValue("Taskid");
       String groupColName = "GROUPID";
       String techColName= "OWNERID";
       if(isMarkedGroupTech(tableContext)){
    	   groupColName = "MARKEDGROUP";
    	   techColName= "MARKEDTECHNICIAN";
       }
       if("TaskGroup".equals(attr) || "TaskOwner".equals(attr)) {
           value += "<div id='Hidden_"+attr+"_"+taskID+"'>"+
                    "<input type='hidden' id='Task_SiteID' value='"+tableContext.getAssociatedPropertyValue("SITEID")+"'>";
                    if("TaskOwner".equals(attr)) {
                        value += "<input type='hidden' id='Task_GroupID' value='"+tableContext.getAssociatedPropertyValue(groupColName)+"'>";
                    } else {
                        value += "<input type='hidden' id='Task_OwnerID' value='"+tableContext.getAssociatedPropertyValue(techColName)+"'>";
                    }
       }
       return value;
   }
   
   /**
    * Same display/edit pair as constructTaskListEditDiv, but editTaskList gets a third argument
    * true. attrValue holds the raw Long time and compareFieldValue holds the paired column's time.
    */
   private String constructTaskListEditDivForDateElement(TransformerContext tableContext,String value,String attr,Long compDateElementValue) throws Exception
   {
       Long taskID = (Long)tableContext.getAssociatedPropertyValue("Taskid");
       value = "<div id='Disp_"+attr+"_"+taskID + "' name='TaskListInlineDisplayDiv' module='"+tableContext.getAssociatedPropertyValue("MODULE") +"' onclick=\"editTaskList('"+ attr + "', " + taskID + ",true)\">"+ "<span class='calstm'>"+ value + "</span>"+"</div>"+ 
       "<div class='hide' id='Edit_"+ attr + "_" + taskID + "' attrValue='" + (Long)tableContext.getPropertyValue() + "' compareFieldValue='"+ compDateElementValue +"'></div>";
       return value;
   }
   
   /**
    * Formats the time with getDispTimeFromLong. Schedule end times are followed by the difference
    * from getTaskDiffDays against the actual end time, joined from its two parts in parentheses.
    * Tasks in the non-editable list get only the text; others get the date edit markup.
    */
   private String constructDateElementHTML(TransformerContext tableContext,String attribute, String compareDateElement,ArrayList nonEditableList) throws Exception
   {
       Long datetime = (Long)tableContext.getPropertyValue();
       Long compareDatetime = (Long)tableContext.getAssociatedPropertyValue(compareDateElement);
       Long taskID = (Long)tableContext.getAssociatedPropertyValue("Taskid");
       String dateString = CommonUtil.getInstance().getDispTimeFromLong(datetime);
       if("ScheduleEndTime".equals(attribute) && dateString != "-"){
           HashMap map = TaskUtils.getInstance().getTaskDiffDays(datetime, (Long)tableContext.getAssociatedPropertyValue("ACTUALENDTIME"),tableContext.getViewContext().getRequest());
           String[] diff = (String[])map.get("scheduleDiff");
           dateString += " ( "+diff[0]+diff[1]+")";
       }  
       if(!nonEditableList.contains(taskID)){
    	   dateString = constructTaskListEditDivForDateElement(tableContext,dateString,attribute,compareDatetime);
       }
       return dateString;
   }

}
