/*
 * After the base checks, validates holiday beans by taking the site from the bean or, failing
 * that, the default site. The request is rejected with 4001 on site unless
 * ServiceDeskUtil.getReferedSiteID with argument 2 returns that same site id.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class HolidayEntityValidator extends DefaultEntityValidator {
    public HolidayEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        super.validate(diff, newBean, apiRequest);

        // Without a site in the bean, the default site is used; with none (the organization's
        // own holidays), there is no site to check.
        Long siteID = (newBean.optJSONObject("site") != null) ? Long.valueOf(newBean.getJSONObject("site").getLong("id")) : ServiceDeskUtil.getInstance().getDefaultSiteId();
        if (siteID != null){
            Long parentSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 2);
            // The ids are compared with equals on Long, so equal ids outside the boxing cache
            // still match.
            if (!siteID.equals(parentSiteID)){
                throw new SDPAPIException(4001, "site");
            }
        }
        // Returns true whenever nothing was thrown, whatever super.validate returned.
        return true;
    }
}
