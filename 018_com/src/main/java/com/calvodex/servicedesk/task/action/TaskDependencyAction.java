/*
 * Struts action that shows, adds or removes dependencies between tasks inside a project, milestone
 * or other task scope. It checks permission on the entity named by module and entityid, then
 * applies an AddTaskDependency or DeleteTaskDependency submit through TaskDependencyUtils. It
 * always rebuilds the dependency map JSON, can append a base task node to it, and forwards to
 * ViewDependencyMap with the JSON as a request attribute.
 */
package com.calvodex.servicedesk.task.action;

import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class TaskDependencyAction extends Action{
    
    private Logger logger = Logger.getLogger(TaskDependencyAction.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance(); 
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String submit       = request.getParameter("submitaction");
        String module       = request.getParameter("module");
        String entityid     = request.getParameter("entityid");
        
        // Only projectMap asks for the ViewProject permission on the project itself; every other
        // module goes through the task edit check, and for milestones the parent project id is
        // looked up first and passed along. A missing or non-numeric entityid makes new Long throw
        // NumberFormatException, which leaves execute.
        Boolean userPermitted = false;
        if("projectMap".equals(module)){
            userPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(new SDRequestWrapper(request), "ViewProject", new Long(entityid), null);
        }else{
            Long projectid = null;
            if("milestone".equals(module)){
                projectid = MileStoneUtil.getInstance().getParentProjectID(new Long(entityid));
            }
            userPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, new Long(entityid), (Long)null, (Long)null, projectid);
        }
        
        if(!userPermitted){
            return mapping.findForward("AuthError");
        }
        
        // Any submit other than viewTaskDependency reads the parent and child ids. A submit that
        // is neither Add nor Delete changes nothing and falls through to the map view.
        if(!"viewTaskDependency".equals(submit)){
            String parentID     = request.getParameter("parent_taskid");
            String childID      = request.getParameter("child_taskid");

            if("AddTaskDependency".equals(submit)){

                try{
                    Boolean result = TaskDependencyUtils.getInstance().addTaskDepandencies(new Long(parentID), new Long(childID), module, new Long(entityid));
                    // A false result means the dependency was not added: an error message is
                    // queued on the request wrapper, and the map is still rebuilt and shown.
                    if(!result){
                        SDRequestWrapper req = new SDRequestWrapper(request);                        
                        messageUtil.setErorrMessageForm(req, messageUtil.constructMSGForm("error", "sdp.task.markdependencies.error"));
                    }
                }catch(Exception e){
                    messageUtil.handleServiceDeskException(new SDRequestWrapper(request), e);
                }
            }else if("DeleteTaskDependency".equals(submit)){
                TaskDependencyUtils.getInstance().deleteTaskDepandencies(new Long(parentID), new Long(childID), module);
            }
        }
        
        JSONObject json = TaskDependencyUtils.getInstance().getTaskDependencyMapJSON(module, new Long(entityid));
        
        // parentNodes is held as JSON array text, so the base task id, prefixed with T, is spliced
        // in before the closing bracket. For example ["T1"] with base_taskid 5 becomes
        // ["T1","T5"], while [] becomes ["T5"] because no comma is added right after an opening
        // bracket.
        String base_task = request.getParameter("base_taskid");
        if(base_task != null && !base_task.equals("")){
            String parentNodes = (String) json.get("parentNodes");
            String head = parentNodes.substring(0, parentNodes.length()-1);
            parentNodes = head + (head.trim().endsWith("[") ? "" : ",") + JSONObject.quote("T" + base_task) + "]";
            json.put("parentNodes", parentNodes);
        }
        
        request.setAttribute("DependencyMapJSON", json);
        return mapping.findForward("ViewDependencyMap");
    }
}
