/*
 * Default TemplateAgent for one category: both role lookups fetch a user's roles from
 * ServiceDeskUtil by user id, and getLayouts parses the given layouts and returns only the first.
 */
package com.calvodex.servicedesk.templates;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;
import com.calvodex.servicedesk.utils.Layouts;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DefaultTemplateAgent implements TemplateAgent{
    private final String category;
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    public DefaultTemplateAgent(String category) {
        this.category = category;
    }

    @Override
    public List<String> getUserRoles(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        List<String> rolesForUser = serviceDeskUtil.getRolesForUser(apiRequest.userId);
        return rolesForUser;
    }

    @Override
    public JSONArray getLayouts(EntityBeanObject currentBean, APIRequest apiRequest, JSONArray layoutArray) throws Exception {
        Layouts layouts = Layouts.parse(layoutArray);
        JSONArray layoutJSON = layouts.getLayoutJSON();
        // Wraps only the first parsed layout in a new array; an empty layout list makes
        // getJSONObject(0) throw a JSONException.
        JSONArray resultJSONArray = new JSONArray().put( layoutJSON.getJSONObject(0));
        return resultJSONArray;
    }

    @Override
    public List<String> getUserRoles(Long userId) throws Exception {
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        List<String> rolesForUser = serviceDeskUtil.getRolesForUser(userId);
        return rolesForUser;
    }
}
