/*
 * Serves the admin page for technician auto-assign settings as a Struts action. Each request first
 * gets the admin tab title and must pass a role check. A popup request with showPopUp=true loads
 * the selected technicians and returns early. Any other request may save the form, but only over
 * POST, and then always reloads the settings into the form. It forwards to showConfigs even after
 * an exception, which adds a failure message instead.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.TechAutoAssignConfigForm;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TechAutoAssignConfigAction extends Action
{
	Logger logger = Logger.getLogger(TechAutoAssignConfigAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		try
		{
			// Set before the role check, so the tab title is present even when the AuthError page
			// is shown.
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			TechAutoAssignConfigForm configForm = (TechAutoAssignConfigForm) form;
			// The cast above happens first, but no settings are read or written until this role
			// check passes.
			if(!request.isUserInRole("TechnicianAutoAssignConfig")){
				return mapping.findForward("AuthError");
			}
			String showPopUp = request.getParameter("showPopUp");
			// Only the exact string "true" opens the popup; the popup branch skips both saving and
			// reloading the settings.
			if(showPopUp != null && showPopUp.equals("true")){
				String selTechs =  request.getParameter("selTechs");
				// The raw selTechs parameter is handed over unparsed, and the resulting DataObject
				// reaches the popup view as the request attribute selTechsDO.
				DataObject selTechsDO = TechAutoAssignUtil.getInstance().getSelectedTechsDO(selTechs);
				request.setAttribute("selTechsDO", selTechsDO);
				return mapping.findForward("showPopUp");
			}
			String save = configForm.getSave();
			// Any non-null value starts a save, including an empty string.
			if (save != null)
			{
				// A GET that carries a save value goes to AuthError without saving anything.
				if (!"POST".equalsIgnoreCase(request.getMethod())) {

					return mapping.findForward("AuthError");}
				saveTAAConfigSettings(configForm,request);
				ServiceDeskUtil.addSuccessMessage(request,
						ResourcesUtil.getInstance().getResourceBundle(request)
						.getString("sdp.techautoassign.adminSetup.saveSuccessMsg"));
			}
			// Runs after a save, so the page shows the settings just stored; it also runs alone
			// when the page is simply viewed.
			setTAAConfig(configForm,request);
		}
		catch (Exception e)
		{
			// If loading fails after a successful save, the request carries both the success
			// message and this failure message.
			ServiceDeskUtil.addFailureMessage(request,
					ResourcesUtil.getInstance().getResourceBundle(request)
					.getString("sdp.archive.adminSetup.saveErrorMsg"),true);
			logger.log(Level.SEVERE, "Exception @  execute of  TechAutoAssignConfigAction: {0}",e.getMessage());
			e.printStackTrace();
		}
		return mapping.findForward("showConfigs");
	}

	/**
	 * 
	 * Loads the technician auto-assign settings into the form
	 * 
	 */
	private void setTAAConfig(TechAutoAssignConfigForm configForm, HttpServletRequest request)
	throws Exception
	{
		TechAutoAssignUtil.getInstance().setTAAConfig(configForm,request);
	}

	/**
	 * 
	 * Saves the technician auto-assign settings from the form
	 * 
	 */
	private void saveTAAConfigSettings(TechAutoAssignConfigForm f, HttpServletRequest request)
	throws Exception
	{
		TechAutoAssignUtil.getInstance().saveTAAConfigSettings(f,request);
	}

}
