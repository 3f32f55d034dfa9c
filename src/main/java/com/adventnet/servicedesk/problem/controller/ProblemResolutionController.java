/*
 * Builds the problem resolution view and, on submit, first saves one section and links its
 * uploaded attachments. updateViewModel reads PROBLEMID, TYPE and EDIT; when Save is present and
 * EDIT is "Submit", it stores the section via addValueFor. For impact, root cause or symptoms it
 * then attaches the posted attachment ids under a path built from the saved row's id. It then
 * loads all resolution data and flattens five sections into a map of text, update time and updater
 * name, published as RES_DETAILS. getTitle returns the product name.
 */
package com.adventnet.servicedesk.problem.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemResolutionController extends SDTableRetrieverAction
{

    private static Logger logger = Logger.getLogger(ProblemResolutionController.class.getName());

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        HttpServletRequest request = viewCtx.getRequest();
        // A missing or non-numeric PROBLEMID makes this throw before anything is saved or loaded.
        Long changeId = new Long(request.getParameter("PROBLEMID"));
        String operation = request.getParameter("TYPE");
        String edit = request.getParameter("EDIT");

        ProblemManagementUtil pUtil = ProblemManagementUtil.getInstance();

        boolean isRead = true;
        if (edit != null && edit.equals("true"))
        {
            isRead = false;
        }

        String submodule = null;
        DataObject drob = null;
        // Saving happens only when a Save parameter is present and EDIT is exactly "Submit".
        if (request.getParameter("Save") != null && "Submit".equals(edit))
        {
            drob = pUtil.addValueFor(changeId, request, operation);

            String[] attIds = request.getParameterValues("attId");
            if (drob != null)
            {
                String entity = null;
                String tableName = null;
                // IMPACTDESC is its own if, so the following if/else chain leaves its values
                // untouched; WORKAROUND, RESOLUTION and other types leave entity null and no
                // attachments are linked.
                if (operation.equals("IMPACTDESC"))
                {
                    entity = "impact_details";
                    tableName = "ImpactDetail";
                    submodule = "IMPACT";
                }
                if (operation.equals("ROOTCAUSE"))
                {
                    entity = "root_cause";
                    tableName = "RootCause";
                    submodule = "ROOTCAUSE";
                }
                else if (operation.equals("SYMPTOMS"))
                {
                    entity = "symptoms";
                    tableName = "Symptom";
                    submodule = "SYMPTOM";
                }

                List ids = new ArrayList();
                if(attIds != null)
                {
                    for(String id : attIds)
                    {
                       // A non-numeric attId throws out of the method after the section has
                       // already been saved.
                       ids.add(Long.parseLong(id));
                    }
                }
                if (entity != null)
                {
                    // E.g. PROBLEMID 7, ROOTCAUSE and a saved ROOTCAUSEID 15 give
                    // "problems/7/root_cause/15/attachments"; the id column is submodule plus
                    // "ID".
                    AttachmentUtil.getInstance().associateAttachments("problems/" + request.getParameter("PROBLEMID") + "/" + entity + "/" + drob.getFirstValue(tableName, submodule + "ID") + "/attachments", ids);
                }
            }
        }
        HashMap resDetails = new HashMap();
        DataObject resDO = pUtil.getResolutionDetails(changeId);
        String[] values = new String[]
        {
            "IMPACTDESC", "ROOTCAUSE", "SYMPTOMS", "WORKAROUND", "RESOLUTION"
        };
        for (int i = 0; i < values.length; i++)
        {
            // Workaround and resolution share the single ProblemResolution row, whose columns are
            // named after the section with _ON and _BY suffixes.
            if (values[i].equals("WORKAROUND") || values[i].equals("RESOLUTION"))
            {
                Row resRow = resDO.getRow("ProblemResolution");

                if (resRow.get(values[i]) == null)
                {
                    // An empty section is shown as a single space, and its time and updater keys
                    // are left out of the map.
                    resDetails.put(values[i], " ");
                }
                else
                {
                    resDetails.put(values[i], (String) resRow.get(values[i]));
                    resDetails.put(values[i]+"_ON",(Long)resRow.get(values[i]+"_ON"));
                    resDetails.put(values[i]+"_BY", SDUtil.getTechName((Long)resRow.get(values[i]+"_BY"),"N/A"));
                }
            }
            else
            {
                // The other three sections each read their own table, e.g. ROOTCAUSE uses the
                // RootCause row, column ROOTCAUSE and RC_UPDATED_ON/RC_UPDATED_BY.
                Row resRow;
                String updatedColSubStr;
                if (values[i].equals("ROOTCAUSE"))
                {
                    resRow = resDO.getRow("RootCause");
                    updatedColSubStr = "RC";
                    submodule = values[i];
                }
                else if (values[i].equals("IMPACTDESC"))
                {
                    resRow = resDO.getRow("ImpactDetail");
                    updatedColSubStr = "IMP";
                    submodule = "IMPACT";
                }
                else
                {
                    resRow = resDO.getRow("Symptom");
                    updatedColSubStr = "SYM";
                    submodule = "SYMPTOM";
                }
                // When the section's row is absent, no key is added at all, unlike an empty value,
                // which gets a space.
                if (resRow != null)
                {
                    if (resRow.get(submodule) == null)
                    {
                        resDetails.put(values[i], " ");
                    }
                    else
                    {
                        resDetails.put(values[i], (String) resRow.get(submodule));
                        resDetails.put(updatedColSubStr + "_UPDATED_ON", (Long) resRow.get(updatedColSubStr + "_UPDATED_ON"));
                        resDetails.put(updatedColSubStr + "_UPDATED_BY", SDUtil.getTechName((Long) resRow.get(updatedColSubStr + "_UPDATED_BY"),"N/A"));
                    }
                }
            }
        }
        // The view reads all section values and update details from this single request attribute.
        request.setAttribute("RES_DETAILS", resDetails);
    }

    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
}
