/*
 * Runs the base validation on a request business-rule group, then checks its site and module type.
 * A site id found among the referred sites from getPureReferedSites(5) is rejected with 4001. A
 * bean with no site key gets an explicit JSON null site. module_type service_request is refused
 * with 4002 for users without service business-rule access.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Set;

import org.json.JSONObject;

public class RequestBusinessRuleGroupValidator extends DefaultEntityValidator
{
    public RequestBusinessRuleGroupValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public void validateAndPreProcess ( EntityBeanObject oldBean, EntityBeanObject newBean ) throws Exception
    {
        super.validateAndPreProcess(oldBean, newBean);
        
        // A given site must not be in the referred-site set; a missing site is stored as explicit
        // null.
        if (newBean.has("site")) {
            JSONObject siteObject = newBean.optJSONObject("site");
            if (siteObject != null && siteObject.has("id")) {
                Set referSiteList = HdServiceDeskUtil.getInstance().getPureReferedSites(5).keySet();
                // An explicit JSON null id skips the lookup, so a site of {"id": null} passes.
                if (referSiteList != null && !siteObject.isNull("id")) {
                    // The id is read as a string and parsed to Long so it can be compared with the
                    // set's keys; a non-numeric id fails in parsing and never reaches the 4001
                    // check.
                    if (referSiteList.contains(Long.parseLong(siteObject.getString("id")))) {
                        throw new SDPAPIException(4001, "site");
                    }
                }
            }
        }
        else {
            newBean.put("site", JSONObject.NULL);
        }
        
        // Checked after base validation: only users with service business-rule access may use
        // service_request.
        if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && newBean.has("module_type") && "service_request".equals(newBean.getString("module_type"))) {
            throw new SDPAPIException(4002, "module_type");
        }
    }
}
