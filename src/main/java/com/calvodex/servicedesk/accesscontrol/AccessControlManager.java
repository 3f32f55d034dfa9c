/*
 * Defines checks for whether a user meets a permission list, which ids of an entity type belong to
 * a user (optionally cached on a request), and whether a request may use an entity type.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Set;

import org.json.JSONArray;

public interface AccessControlManager {
    public boolean hasAccess(JSONArray permissions, Long userId) throws Exception;
    public Set<Long> getAllowedIds(String entityName, Long userId);
    public Set<Long> getAllowedIdsFromTransient(final APIRequest apiRequest, final String entityName, final Long userId);
    public boolean isEntityAccessAllowedForUser(APIRequest apiRequest, String entityName);
}
