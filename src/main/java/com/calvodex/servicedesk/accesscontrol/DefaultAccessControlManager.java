/*
 * Decides whether a user satisfies any of a list of permission references, each a reference type
 * such as user, role or support_group paired with an id or a placeholder. hasAccess checks each
 * reference against a placeholder check or against the user's allowed ids for that type. Both the
 * per-reference verdicts and the allowed-id sets are cached as transient values on the current
 * APIRequest, so repeated checks in one request skip the lookups. getInstance lazily creates one
 * shared instance and returns it.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAccessControlManager implements  AccessControlManager {

    protected static final String ALLOWED_IDS_FOR = "allowedIdsFor_";

    private static DefaultAccessControlManager defaultAccessControlManager = null;

    public static DefaultAccessControlManager getInstance() {
        if(defaultAccessControlManager == null) {
            defaultAccessControlManager = new DefaultAccessControlManager();
        }
        return defaultAccessControlManager;
    }


    /**
     * Returns true at the first granting permission and false if none grant, including for an
     * empty array. Because it returns as soon as isAuthorised turns true, the flag is false at the
     * start of every iteration.
     */
    public boolean hasAccess(JSONArray permissions, Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean isAuthorised = false;
        for (Object obj : permissions) {
            JSONObject permission = (JSONObject) obj;
            String entityName = permission.optString("reference_type");                        //the referenceType, ex: role, support_group etc.
            String refId = permission.optString("reference_id");
            // A cached verdict for this type and id short-circuits: true grants at once, and false
            // moves on to the next permission.
            Boolean isVerifiedBefore = (Boolean) apiRequest.getTransientValue(entityName + "_" + refId);
            if (isVerifiedBefore != null) {
                if (isVerifiedBefore) {
                    return true;
                }
                continue;
            }
            if(PlaceHolderUtil.isPlaceholder(refId)) {
                AccessControlPlaceholder holder = AccessControlPlaceholder.getHolder(PlaceHolderUtil.getPlaceholderVariable(refId));
                if(holder != null && holder.execute(userId)) {
                    isAuthorised = true;
                }
            } else {
                // Non-placeholder ids must be numeric; otherwise Long.parseLong throws
                // NumberFormatException, which escapes this method.
                if (getAllowedIdsFromTransient(apiRequest, entityName, userId).contains(Long.parseLong(refId))) {//checking the reference id against the user's allowed ids
                    isAuthorised = true;
                }
            }
            // Verdicts are cached whether true or false, so a later call in the same request
            // reuses them.
            apiRequest.setTransientValue(entityName + "_" + refId, isAuthorised);
            if(isAuthorised){
                return true;
            }
        }
        return  false;
    }

    /**
     * Unknown entity names give an empty set. Any exception, including from switching on a null
     * name, gives an empty immutable set.
     */
    public Set<Long> getAllowedIds(String entityName, Long userId) {
        Set<Long> allowedIds = new HashSet<>();
        try {
            switch (entityName) {
                case "user":
                    allowedIds = new HashSet<Long>(Collections.singleton(userId));
                    break;
                case "support_group":
                    allowedIds = new HashSet<Long>(TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId));
                    break;
                case "role":
                    allowedIds = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId).keySet();
                    break;
            }
            return allowedIds;
        } catch(Exception e) {
            return Collections.emptySet();
        }

    }

    public boolean isEntityAccessAllowedForUser(APIRequest apiRequest, String entityName) {
        switch (entityName) {
            case "user":
                try{
                    return ServiceDeskUtil.getInstance().isTechnician();
                } catch (Exception e) {
                    return false;
                }
            case "role":
                return apiRequest.isUserInRole("ModifyTechnician") || apiRequest.isUserInRole("CreateTechnician");
            case "support_group":
                return apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("SDSiteAdmin");
        }
        return false;
    }

    /**
     * Empty results are not cached, so they are recomputed on every call. If reading the transient
     * value fails, the ids are computed again without caching.
     */
    public Set<Long> getAllowedIdsFromTransient(final APIRequest apiRequest, final String entityName, final Long userId) {
        try {
            final Set<Long> transientVal = (Set<Long>) apiRequest.getTransientValue(ALLOWED_IDS_FOR +entityName);
            if (transientVal != null) {
                return transientVal;
            } else {
                final Set<Long> result = getAllowedIds(entityName, userId);
                if(!result.isEmpty()) {
                    apiRequest.setTransientValue(ALLOWED_IDS_FOR + entityName, result);
                }
                return result;
            }
        } catch(Exception e) {
            return getAllowedIds(entityName, userId);
        }
    }

}
