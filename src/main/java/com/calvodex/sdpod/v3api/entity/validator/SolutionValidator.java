/*
 * On solution add, prepares the bean from its solution_association before the base checks run. A
 * PROBLEM_WORKAROUND association sets the type. A Resolution association rewrites the attachment
 * list: attachments belonging to the associated request's resolution are fetched through the
 * attachment API, copied under the solutions attachments path and replaced by the new ids, while
 * other attachment ids are kept. getModuleNavInfo supplies both the per-attachment navigation and
 * the copy target path.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionValidator extends DefaultEntityValidator {

    public SolutionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (EntityOperation.ADD == apiRequest.operation){
            Long userID = apiRequest.userId;
            if(newBean.has("solution_association")) {


                JSONObject solution_association = newBean.getJSONObject("solution_association");
                String module = solution_association.getString("module");
                Long resolutionID = solution_association.getLong("associate_id");

                // Matched ignoring case, while the Resolution check below needs exact case.
                if (module.equalsIgnoreCase("PROBLEM_WORKAROUND")) {
                    newBean.put("type", "WorkAround");
                }

                if (resolutionID != null && "Resolution".equals(module)) {
                    JSONArray attachArray = newBean.optJSONArray("attachments");
                    if (attachArray != null && attachArray.length() > 0) {
                        // The associate id is passed as the request id that an attachment's owner
                        // must match to be copied.
                        attachArray = getNewAttachmentIdsForCopy(attachArray,userID, resolutionID, module);
                        newBean.put("attachments",attachArray);
                    }
                }
            }
        }
        // Runs after the rewrite, so the base checks see the replaced attachment list; for other
        // operations only these base checks run.
        super.validateAndPreProcess(oldBean, newBean);
    }


    private JSONArray getNewAttachmentIdsForCopy(JSONArray attachArray, Long loggedInUserID,  Long requestId,String module) throws Exception
    {
        JSONArray newArrayForCopy = new JSONArray();
        HashMap moduleNavMap = new HashMap();

        ArrayList attIds = new ArrayList();
        for(int i=0 ; i< attachArray.length() ; i++)
        {
        JSONObject attachJson = (JSONObject) attachArray.get(i);
        Long attachmentId = attachJson.getLong("id");

        // Looks up the work order the attachment is linked to as a resolution attachment; only
        // attachments of the associated request are copied.
        Long moduleID = ServiceDeskUtil.getInstance().getModuleId("WoResolutionAttachment", "WORKORDERID", "SDeskAttachment", "ATTACHMENTID", String.valueOf(attachmentId));
        if (requestId.equals(moduleID)) {
            moduleNavMap = this.getModuleNavInfo(moduleID, attachmentId, module);

            try {
                NavigationInfo navInfo = (NavigationInfo) moduleNavMap.get("navInfo");

                APIFrameworkUtil.validateURL(navInfo, Entity.getByName("attachment"), new Long[]{attachmentId});

                // Fetches the attachment under its resolution path as the logged-in user, so its
                // full details can be handed to the copy.
                APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("attachment", attachmentId, EntityOperation.GET, null, navInfo, null, null, false, false, false, loggedInUserID, false, null, false);

                JSONObject attachmentInfo = newAPIRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("attachment");

                newArrayForCopy.put(attachmentInfo);
            }
            catch(Exception e)
            {
            throw e;
            }
        }

        else
        {
        attIds.add(attachmentId);
        }
        }
        // With no attachment id the map holds only the urlPath of the copy target.
        moduleNavMap = getModuleNavInfo(null,null, module);
        String urlPath = (String) moduleNavMap.get("urlPath");
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        ArrayList newAttrList = AttachmentUtil.getInstance().copyAttachmentsUsingAPIReturnsAttachmentIds(newArrayForCopy, navInfo);

        // Kept ids are appended after the copied ones, so new copies come first, then unchanged
        // attachments; inputs A (owned by the request) and B (not) give [copy of A, B].
        for(int i=0 ; i < attIds.size() ; i++)
        {
        newAttrList.add(attIds.get(i));
        }

        newArrayForCopy = new JSONArray();

        for(int i=0 ; i< newAttrList.size() ; i++)
        {
        Long attachmentId = (Long) newAttrList.get(i);

        // Each attachment is passed on as a bean holding only its id.
        EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
        attachBean.setId(attachmentId);

        newArrayForCopy.put(attachBean);
        }

        return newArrayForCopy;
    }

    /**
     * Returns an empty map for any module other than Resolution; otherwise it holds the key
     * navInfo when an attachment id is given, or urlPath when that id is null.
     */
    protected HashMap getModuleNavInfo(Long moduleID, Long attachmentID, String module) throws Exception {
        HashMap releaseNavInfo = new HashMap();
        if ("Resolution".equals(module))
        {
            if(attachmentID != null) {
                NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + moduleID + "/resolution_attachments/" + attachmentID);
                releaseNavInfo.put("navInfo", navInfo);
            }
            else
            {
                String urlPath = "/solutions/attachments";
                releaseNavInfo.put("urlPath", urlPath);
            }
        }
        return releaseNavInfo;
    }

}
