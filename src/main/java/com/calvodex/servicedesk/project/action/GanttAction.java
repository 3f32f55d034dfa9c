/*
 * A Struts action that serves the project Gantt chart and reassigns owners from it. It first
 * checks projects-tab permission, and also checks the user's project role when a projectid is
 * given. An AssignOwner submit reassigns a task, milestone or project and forwards to
 * RefreshGantt. Otherwise a GanttForm is filled from preferences and the request, and its status,
 * project and milestone selections are checked against the allowed values, with each correction
 * also saved as a user preference. The form then gets its chart JSON and goes on the request for
 * the GanttView forward.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.GanttForm;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GanttAction extends Action{

	private Logger logger = Logger.getLogger(GanttAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest req,HttpServletResponse response)throws Exception{
		// The user id comes from ServiceDeskUtil, not from a request parameter.
		Long userid = ServiceDeskUtil.getInstance().getUserId(); 
		if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userid))
		{	
			return mapping.findForward("AuthError");
		}
		SDRequestWrapper request = new SDRequestWrapper(req);
		request.setAttribute("TAB_SELECT", "sdp.header.projects");
		
		String projectid = request.getParameter("projectid");
		String submit = request.getParameter("submitaction");
        // A null role means the user has no role on this project; a non-numeric projectid makes
        // Long.valueOf throw NumberFormatException.
        if(projectid != null && PermissionUtil.getInstance().getUserProjectRole(userid, Long.valueOf(projectid)) == null) {
            return mapping.findForward("AuthError");
        }
		if("AssignOwner".equals(submit)){
			String entity = request.getParameter("entity");
			// All three ids must be numeric, or the Long constructor throws before any assignment.
			// An entity value other than task, milestone or project assigns nothing but still
			// forwards to RefreshGantt.
			Long entityid = new Long(request.getParameter("entityid"));
			Long scopeid = new Long(request.getParameter("scopeid"));
			Long ownerId = new Long(request.getParameter("ownerid"));
			if("task".equals(entity))
			{
				TaskUtils.getInstance().assignTask(entityid,ownerId);
			}
			else if("milestone".equals(entity))
			{
				MileStoneUtil.getInstance().assignMilestone(request,entityid,ownerId);
			}
			else if("project".equals(entity))
			{
				ProjectUtil.getInstance().assignProject(request,entityid,ownerId);
			}
			return mapping.findForward("RefreshGantt");
		}
		GanttForm ganttForm= new GanttForm();
		// The form is filled by loadUserPrefGanttForm and only then passed, with the same request,
		// to updateGanttForm, so the second call works on the first call's values.
		GanttUtil.getInstance().loadUserPrefGanttForm(ganttForm,req);   	
		GanttUtil.getInstance().updateGanttForm(ganttForm,req);
		Long project_status=ganttForm.getGantt_projectstatus();
		Map<String,String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("project");
		// A status that is not a key of the project filter map falls back to 0. For example, a
		// status of 7 with no "7" key becomes 0. A null status is left as it is.
		if(project_status!=null && !filterMap.containsKey(project_status.toString()))
		{
			project_status=0l;
			ganttForm.setGantt_projectstatus(project_status);
		}
		if(projectid!=null)
		{
			// When a project is requested but the status is still null, an auth-error exception is
			// thrown.
			if(project_status==null)
			{
				throw MessageUtil.getInstance().constructSDException("sdp.common.header.autherror");
			}
			// Moving to a different project resets the milestone to "0", so that a milestone
			// chosen under the previous project is not carried over.
			if(!projectid.equals(ganttForm.getGantt_projectid().toString()))
			{
				ganttForm.setGantt_milestoneid("0");
				ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_milestoneid","0");
			}
			ganttForm.setGantt_projectid(projectid);
			ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_projectstatus",project_status);
			ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_projectid",projectid);
			// With a single project selected, project-level bar and row types are switched to
			// their milestone counterparts, and those choices are saved.
			if("project".equals(ganttForm.getGantt_bar()))
			{
				ganttForm.setGantt_bar("all_milestone");
				ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_bar","all_milestone");
			}
			if("project".equals(ganttForm.getGantt_rowtype()))
			{
				ganttForm.setGantt_rowtype("milestone");
				ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_rowtype","milestone");
			}
		}
		else
		{
			// Without a projectid, the stored project preference is cleared to "0" first, and the
			// form's own project id is then checked against the allowed project map.
			ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_projectid","0");
			LinkedHashMap projectID_TitleMap = ganttForm.getProjectID_TitleMap();
			// If the project is missing from the title map, both project and milestone reset to
			// "0". Otherwise only a milestone missing from the milestone map is reset.
			if(projectID_TitleMap.get(ganttForm.getGantt_projectid())==null)
			{
				ganttForm.setGantt_projectid("0");
				ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_projectid","0");
				ganttForm.setGantt_milestoneid("0");
				ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_milestoneid","0");
			}
			else
			{
				LinkedHashMap milestoneID_TitleMap = ganttForm.getMilestoneID_TitleMap();
				if(milestoneID_TitleMap.get(ganttForm.getGantt_milestoneid())==null)
				{
					ganttForm.setGantt_milestoneid("0");
					ServiceDeskUtil.getInstance().setUserPreference(req,"Gantt_PREFERENCE_gantt_milestoneid","0");
				}
			}
			// GanttView becomes the default projects view only when personalization is enabled, it
			// is not already the default, and the request is not a PDF export.
			Boolean projectsDefaultViewEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled","ProjectsViewPersonalization")); 
			if(!"GanttView".equals(ServiceDeskUtil.getInstance().getUserPreference(req,"ProjectsDefaultView")) && projectsDefaultViewEnabled && !"exportPDF".equals(request.getParameter("requestFrom"))){
				ServiceDeskUtil.getInstance().setUserPreference(req,"ProjectsDefaultView","GanttView");	
			}	
		}
		// The JSON is built last so that it reflects every correction made to the form above.
		ganttForm.setJsonForGantt(GanttUtil.getInstance().getJsonForGantt(ganttForm));
		request.setAttribute("ganttForm",ganttForm);
		request.setAttribute("StatusMessage",ganttForm.getStatusMSG());
		return mapping.findForward("GanttView");
	}
}
