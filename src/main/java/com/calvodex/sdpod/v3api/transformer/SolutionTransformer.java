/*
 * Shapes solution JSON for the API based on who is asking and how. For non-technician users it
 * strips every field not in the requester field list. On plain GETs it adds a shortened, HTML-free
 * short_description. When both review and expiry dates are present it annotates each with a day
 * count from SolutionUtil.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SolutionTransformer extends DefaultEntityTransformer {

    public SolutionTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The description is read before requester fields are stripped, so short_description can
        // still be built from it even if description itself is removed.
        String description = entityJson.optString("description");

        // The technician check uses the request's user id, not the session's role.
        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
            List<Field> fieldsList = EntityFields.getFields(apiRequest.entity);
            entityJson = modifyResponseForRequester(entityJson,fieldsList);
        }

        // short_description is added only on a plain GET, with a length limit of 245 and &nbsp;
        // entities turned into spaces.
        if(apiRequest.operation == EntityOperation.GET && apiRequest.convenienceOperationName == null) {
            // Example: a long HTML description is reduced to at most 245 characters of text before
            // the &nbsp; replacement below.
            String desc = StringUtil.getInstance().getUnHTMLTrimmedString(description, 245);
            desc = desc.replaceAll("&nbsp;", " ");//NO I18N
            entityJson.put("short_description", desc);
        }

        // Both dates must be present. If only one exists, neither gets a day count.
        if(entityJson.has("review_date") && entityJson.has("expiry_date")){
            JSONObject reviewObj = entityJson.getJSONObject("review_date");
            JSONObject expiryObj = entityJson.getJSONObject("expiry_date");
            // Each date object must carry a numeric "value" key; its long value is passed to
            // SolutionUtil.
            Long reviewDateLong = reviewObj.getLong("value");
            Long expiryDateLong = expiryObj.getLong("value");
            int showReviewDays = SolutionUtil.getInstance().showSolutionReviewHeader(reviewDateLong);
            int showExpiryDays = SolutionUtil.getInstance().showSolutionExpiryHeader(expiryDateLong);
            reviewObj.put("review_days",showReviewDays);
            expiryObj.put("expiry_days",showExpiryDays);
            // The updated date objects are put back under their original keys.
            entityJson.put("review_date",reviewObj);
            entityJson.put("expiry_date",expiryObj);
        }
    }

    /**
     * Removes every field of the request entity whose name is not in the requester field list. The
     * same bean is changed in place and returned.
     */
    public EntityBeanObject modifyResponseForRequester(EntityBeanObject entityJson,List<Field> fieldsList){
        ArrayList reqFields = SolutionUtil.getRequesterFields();
        for(Field field : fieldsList){
            if(!reqFields.contains(field.getName())){
                entityJson.remove(field);
            }
        }
        return entityJson;
    }

}
