/*
 * Validates request business rule group changes before saving: it rejects a site list on an update
 * when the stored group had no sites, runs the parent checks, then blocks users without service
 * business rule access from setting module_type to service_request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import org.json.JSONArray;

public class RequestBusinessRuleGroupValidator extends DefaultEntityValidator {

    public RequestBusinessRuleGroupValidator(Entity entity){
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        JSONArray newBeanSiteArr = newBean.optJSONArray("site");//No I18N
        if( newBeanSiteArr != null && !newBeanSiteArr.isEmpty() && oldBean != null){
            JSONArray oldBeanSiteArr = oldBean.optJSONArray("site");//No I18N
            if( oldBeanSiteArr == null || oldBeanSiteArr.isEmpty() ){
                throw new SDPAPIException(4001, "site");
            }
        }
        // The site check runs before parent validation, so its 4001 error on site comes first.
        super.validateAndPreProcess(oldBean, newBean);
        if( !ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() ){
            if( newBean.has("module_type") && "service_request".equals(newBean.getString("module_type"))){
                throw new SDPAPIException(4002, "module_type");//No I18N
            }
        }
    }
}
