/*
 * Handles tasks attached to request templates. Save and saveAndAddNew update the task when tempId
 * is non-empty and add one otherwise. editTask loads the task into a form for the EditTask page.
 * deleteTask removes each checked task and the workflow rules that depend on it. The trigger-task
 * update writes its own reply. The forward defaults to the task list and switches to AddTask when
 * createnew is ReqTempTask or the action is saveAndAddNew.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.setup.form.ReqTaskTemplateForm;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReqTemplateTaskAction extends Action{

	private static Logger logger = Logger.getLogger(ReqTemplateTaskAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			String submit=request.getParameter("submitaction");
			String temptaskid=request.getParameter("tempId");
			String returnTo = "ReqTempTaskList";			
			// An empty tempId counts as absent, so it leads to an add rather than an update.
			if((("save".equals(submit)) || ("saveAndAddNew".equals(submit))) && ((temptaskid != null) && !("".equals(temptaskid))))
			{
				//Editing reqtemptask
				TemplateTaskUtils.getInstance().updateReqTemp_Task(request, new Long(temptaskid));
			}
			else if((("save".equals(submit)) || ("saveAndAddNew".equals(submit))) && ((temptaskid == null) || ("".equals(temptaskid))))
			{
				//Adding reqtemptask
				ReqTaskTemplateForm reqTaskTemplate=new ReqTaskTemplateForm();
				// A new empty form is passed in along with the request.
				TemplateTaskUtils.getInstance().addReqTemp_Task(request, reqTaskTemplate);
			}
			else if ("editTask".equals(submit) && (temptaskid != null))
			{
				// Only a null tempId is excluded here; an empty one makes the Long constructor
				// throw NumberFormatException.
				ReqTaskTemplateForm reqTaskForm = TemplateTaskUtils.getInstance().viewReqTemp_Task(new Long(temptaskid));
				request.setAttribute("ReqTaskTemplateForm", reqTaskForm);
				returnTo = "EditTask";
			}
			else if("deleteTask".equals(submit))
			{
				String[] temptaskids = request.getParameterValues("checkbox");
				ArrayList taskIds = new ArrayList();
				if( temptaskids != null)
				{
					
					for(int i=0;i<temptaskids.length;i++)
					{
						// Each id is also collected with a "templateTask" prefix, so checkbox 42
						// becomes "templateTask42", the name used when removing dependent rules.
						taskIds.add("templateTask"+temptaskids[i]);
						TemplateTaskUtils.getInstance().deleteReqTemp_Task(new Long(temptaskids[i]));
					}	
					/*Code to delete dependent workflow rules when deleting task*/
					
					String templateId = request.getParameter("reqtemplateid");
					Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
					// The result is unboxed in the next line, so the template must exist with a
					// non-null IS_CATALOG_TEMPLATE value. A catalog template maps to SERVICE, any
					// other to INCIDENT.
					Boolean isServiceCatalog = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", moduleCriteria, "IS_CATALOG_TEMPLATE");
					String module = isServiceCatalog ? "SERVICE" : "INCIDENT";
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId, module, taskIds, false);
					
				}
				
			}
			else if("updateReqTemplateTriggerTasks".equals(submit))
			{
				com.adventnet.servicedesk.tasks.TemplateTaskUiUtils.getInstance().updateRequestTemplateTriggerTasks(new SDRequestWrapper(request));
				// Returning null means no forward; the utility call handles the response.
				return null;
			}
			// This check runs after every branch above, so it also overrides the EditTask forward
			// when createnew is ReqTempTask.
			if("ReqTempTask".equals(request.getParameter("createnew")) || ("saveAndAddNew".equals(submit)))
			{
				returnTo = "AddTask";
			}
			return mapping.findForward(returnTo);
		}

}
