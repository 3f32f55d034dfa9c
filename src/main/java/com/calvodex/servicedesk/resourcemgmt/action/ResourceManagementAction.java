/*
 * Picks the Struts forward for the resource planning view from the `module` and `moduleId` request
 * parameters. For module "Project" with an id, it checks ViewProject permission and then confirms
 * a ProjectDetails row exists for that id; if none does, it forwards straight to the error JSP
 * with a message. For "Project" without an id, it checks ViewAllProjects and, when projects view
 * personalization is enabled, updates the user's ProjectsDefaultView preference. Any other module,
 * or none, gets the "resource" forward.
 */
package com.calvodex.servicedesk.resourcemgmt.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResourceManagementAction extends Action {

    private Logger logger = Logger.getLogger(ResourceManagementAction.class.getName());
    @Override
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
            String returnTo = "resource";
            logger.log(Level.INFO,"returnTo--->"+returnTo);
            String module=req.getParameter("module");
            // A non-numeric or empty `moduleId` makes Long.parseLong throw NumberFormatException
            // out of execute; an absent parameter leaves moduleId null and takes the general
            // branch.
            Long moduleId=req.getParameter("moduleId")!=null?Long.parseLong(req.getParameter("moduleId")):null;
            if(module!=null && module.equalsIgnoreCase("Project")){
                if(moduleId != null){
                    returnTo="proj_res_planning";
                    // The permission check runs before any database work, so a user without
                    // ViewProject never triggers the project lookup.
                    if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", moduleId, null, null)){
                        returnTo= "AuthError";
                    }else{
                        // Only TITLE and PROJECTID are selected; the result is used purely as an
                        // existence check for the given id.
                        Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), moduleId, QueryConstants.EQUAL);
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
                        sql.setCriteria(crit);
                        sql.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
                        sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
                        DataObject dobj = DataAccessUtil.getInstance().get(sql);
                        // No matching project: the request is forwarded here and null is returned,
                        // so Struts performs no further forward on top of it.
                        if(dobj.isEmpty()){
                            String mgs = new SDResourceBundle(req).getString("sdp.security.pattern.notmatched", new String[] { "moduleId" });
                            req.setAttribute("ErrorMsg", mgs);
                            req.getRequestDispatcher("//jsp//AuthError.jsp").forward(req,response);
                            return null;
                        }
                    }
                }else{
                    returnTo="gen_proj_res_planning";
                    // Boolean.valueOf gives false for null or any text other than "true" (any
                    // case), so a missing config value means personalization is off.
                    Boolean projectsDefaultViewEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ProjectsViewPersonalization"));
                    if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects", null, null, null)){
                        // Without ViewAllProjects, the stored default view is reset to
                        // ProjectsListView before the AuthError forward, but only when
                        // personalization is enabled.
                        if (projectsDefaultViewEnabled) {
                            ServiceDeskUtil.getInstance().setUserPreference(req, "ProjectsDefaultView", "ProjectsListView");
                        }
                        returnTo= "AuthError";
                    } else if (!"ResourceMgmtView".equals(ServiceDeskUtil.getInstance().getUserPreference(req, "ProjectsDefaultView")) && projectsDefaultViewEnabled) {
                        ServiceDeskUtil.getInstance().setUserPreference(req, "ProjectsDefaultView", "ResourceMgmtView");
                    }
                }

            }
            // returnTo is still "resource" here when the module was not Project.
            return mapping.findForward(returnTo);
        }

}
