/*
 * Handles the admin Zia AI settings page and three commands posted to it. If the Zia feature flag
 * is off, every request gets the AuthError forward. "updatetraining" toggles training for the
 * AI_Module row matching the action and module names; "updatescheduletime" stores an
 * "hours:minutes" value in the preferred_schedule_time property; "updateaccuracy" hands off to
 * TrainingScheduler. Each command writes a fixed success body and returns null. Any other command
 * loads the Zia action list and forwards to the configuration page.
 */
package com.calvodex.servicedesk.sdpai.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ZiaSettingsAction extends Action {

    private static Logger logger = Logger.getLogger(ZiaSettingsAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The feature flag is checked before the command is read, so no command runs when Zia is
        // disabled.
        if(!FeatureConfigurator.IS_ZIA_ENABLED){
        	return mapping.findForward("AuthError");
        }
    	String forward = "ziaconfiguration";        
        String command=request.getParameter("command");
        // TAB_SELECT is set for every path, including the commands that write the response
        // directly.
        request.setAttribute("TAB_SELECT", "sdp.header.admin");
        logger.log(Level.INFO,"command::"+command);
        
        if(command != null && command.equalsIgnoreCase("updatetraining")){
        	
            Long userId = HdServiceDeskUtil.getInstance().getUserId();
            String actionname = request.getParameter("actionname");
            String module = request.getParameter("module");
            Long moduleId = null;

            // The row must match both the action name and the module name; the criteria are
            // applied to the module DataObject from AIUtil, not sent as a new query.
            Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("AI_Module", "ACTIONNAME"), actionname, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL));

            DataObject moduleDO = AIUtil.getZIAModuleDO();
            Row modRow = moduleDO.getRow("AI_Module", crit);
            // With no matching row nothing changes, yet the same success body is still written
            // below.
            if (modRow != null) {
                moduleId = (Long) modRow.get("MODULEID");
                Boolean isEnabled = (Boolean) modRow.get("TRAINING_ENABLED");
                // Turning training off also clears ACTION_ENABLED; turning it on sets only
                // TRAINING_ENABLED and leaves ACTION_ENABLED as stored.
                if (isEnabled) {
                    modRow.set("TRAINING_ENABLED", false);
                    modRow.set("ACTION_ENABLED", false);
                    modRow.set("INITIATEDBY", userId);
                    moduleDO.updateRow(modRow);
                    ResourcesUtil.getInstance().update(moduleDO);
                } else {
                    modRow.set("TRAINING_ENABLED", true);
                    modRow.set("INITIATEDBY", userId);
                    moduleDO.updateRow(modRow);
                    ResourcesUtil.getInstance().update(moduleDO);
                    // Initial training starts only after the enabled state has been saved through
                    // ResourcesUtil.
                    updateTraining(moduleId);
                }
            }

            response.setContentType("text/html");
            PrintWriter out = response.getWriter();

            String message = "Updated successfully";

            // The body is fixed text sent as text/html whatever happened above, and the `message`
            // string is never written.
            out.print("{status:\'success\'}");
            out.close();
            return null;
        }
        
        if(command != null && command.equalsIgnoreCase("updatescheduletime")){
        	
            String hours = request.getParameter("hours");
            String minutes = request.getParameter("minutes");
            // For example, hours "9" and minutes "30" give "9:30"; neither part is padded or
            // range-checked, and an absent parameter appears as "null".
            String propValue = hours+":"+minutes;
            Criteria aiCri = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"),"preferred_schedule_time", QueryConstants.EQUAL);
            DataObject propDO = ResourcesUtil.getInstance().get("AI_Properties", aiCri);	
            // getRow takes the first AI_Properties row from the result fetched for
            // preferred_schedule_time.
            Row propRow = propDO.getRow("AI_Properties");
            if(propRow != null){
                propRow.set("PROPVALUE", propValue);
            }
            propDO.updateRow(propRow);
            ResourcesUtil.getInstance().update(propDO);
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();

            String message = "Updated successfully";

            out.print("{status:\'success\'}");
            out.close();
            return null;
        
        }
        if(command != null && command.equalsIgnoreCase("updateaccuracy")){
    		logger.log(Level.INFO,"inside update accuracy");
        	// TrainingScheduler.handleAccuracyScheduling does all the accuracy work; this branch
        	// only reports success.
        	TrainingScheduler.handleAccuracyScheduling();
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String message = "Accuracy Updated successfully";
            out.print("{status:\'success\'}");
            out.close();
            return null;
        }

        DataAccessUtil.getInstance().get("AI_Module", (Criteria) null);
        // The JSON action list is exposed to the page as the "actionlist" request attribute.
        JSONObject resultObj = AIUtil.getZIAActionList();
        request.setAttribute( "actionlist", resultObj  );
        ActionForward af = mapping.findForward(forward);
        String path = af.getPath();
        // The new forward copies only the configured path; with this constructor Struts treats it
        // as a non-redirect forward.
        ActionForward newAF = new ActionForward(path);
        return newAF;
    }

    /**
     * Delegates to AIConfigUtil.addInitialTraining for the module whose training was just enabled.
     */
    public void updateTraining(Long moduleId) throws Exception {
        AIConfigUtil.addInitialTraining(moduleId);
    }
}
