/*
 * Adjusts the checkbox column of several list views after the base checkbox transformer has
 * rendered it, and picks the behaviour by the view's unique id. For the project members view,
 * renderHeader stores the current user's id as a request attribute, and renderCell later reads it
 * to blank the checkbox on that user's own row. For the other views it blanks checkboxes on rows
 * with certain fixed names or replaces the checkbox markup entirely.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * This Transformer is used to hide checkbox for
 *  1.Project Members(AddTeamMembers)
 *  2.For Admin Configuration
 */
public class HideCheckBoxTransformer extends SDCheckBoxTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The base class fills the rendered attributes first, and each branch below only
        // overwrites their VALUE entry, so a view that matches no branch keeps the default
        // checkbox.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String name = "";

        if ("ProjectStatusListView".equals(tableContext.getViewContext().getUniqueId())) {
            // The stored name is HTML-decoded before the comparison, so a name stored in encoded
            // form still matches the plain literals below.
            name = XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("INTERNALNAME"));
			 if ("Open".equals(name))
				{
					columnProperties.put("VALUE", "&nbsp;");
				}
				else if ("Closed".equals(name))
				{
					columnProperties.put("VALUE", "&nbsp;");
				}

		}
                
                
                else if ("ProjectRoleListView".equals(tableContext.getViewContext().getUniqueId())) {
            name = XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("ROLENAME"));
			 if ("Project Admin".equals(name))
				{
					columnProperties.put("VALUE", "");
				}
				else if ("Team Member".equals(name))
				{
					columnProperties.put("VALUE", "");
				}

		}
           else if ("AddProjectMembersList".equals(tableContext.getViewContext().getUniqueId())) {
            // The checkbox value is the row's primary key, so the form submits the ids of the
            // selected rows.
            columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(tableContext) + "' onclick=\"enableOnSelectCheckboxActions(this.form)\">&nbsp;");
        } else if ("ProjectMembersListView".equals(tableContext.getViewContext().getUniqueId())) {
            HttpServletRequest req = tableContext.getViewContext().getRequest();
            Long loggedInUserID = (Long) req.getAttribute("loggedInUserID");
            Long userid = (Long) AdminConfigTransformer.getInstance().getAssocColumnValue(tableContext, "USERID");
            // Relies on renderHeader having set loggedInUserID for this request; with
            // loggedInUserID 5, for example, only the row whose USERID is 5 gets an empty VALUE
            // and loses its checkbox.
            if (loggedInUserID.equals(userid)) {
                columnProperties.put("VALUE", "");
            }
        }
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        HashMap headerProperties = tableContext.getRenderedAttributes();
        if ("AddProjectMembersList".equals(tableContext.getViewContext().getUniqueId())) {
            // The header checkbox passes the row checkbox name 'checkbox' to the same script that
            // the row checkboxes call.
            headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"enableOnSelectCheckboxActions(this.form,'checkbox')\";>");
        } else if ("ProjectMembersListView".equals(tableContext.getViewContext().getUniqueId())) {
            // Remember the logged-in user so renderCell can hide that user's checkbox
            HttpServletRequest req = tableContext.getViewContext().getRequest();
            try {
                req.setAttribute("loggedInUserID", HdServiceDeskUtil.getInstance().getUserId());
            } catch (Exception e) {
                // If the user id cannot be read, the attribute stays unset and the header still
                // renders.
                e.printStackTrace();
            }
        }
    }
}
