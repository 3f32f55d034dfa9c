/*
 * Contract for finding the roles of a user, given a request or a plain user id, and for choosing
 * the layouts of a template.
 */
package com.calvodex.servicedesk.templates;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import org.json.JSONArray;

public interface TemplateAgent {
    List<String> getUserRoles(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    /**
     * Receives the raw layout array and returns the layouts to use for the bean.
     */
    JSONArray getLayouts(EntityBeanObject currentBean, APIRequest apiRequest, JSONArray layoutArray) throws Exception;

    /*
     * Users role
     * @param userID
     * @return {@link  List}
     * @throws Exception
     */
    List<String> getUserRoles(Long userID)throws Exception;
}
