/*
 * Prepares and checks integration key records. On add, validateAndPreProcess fills in a generated
 * encrypted key and the current user as technician when either is absent. It then runs the default
 * validation, then checks the roles array. The role check rejects duplicates, more than one admin
 * role, the ZiaVerifier role and lists made only of restricted roles.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationKeyEntityValidator extends  DefaultEntityValidator{
    public IntegrationKeyEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws  Exception{
        APIRequest req = APIContext.getAPIRequest();
        if(EntityOperation.ADD.equals(req.operation)) {
            // The key is a random UUID, upper-cased and encrypted before storing; a key sent by
            // the caller is kept as given.
            if (!newBean.has("key")) {
                newBean.put("key", CryptoUtil.encrypt(UUID.randomUUID().toString().toUpperCase()));
            }
            if (!newBean.has("technician_id")) {
                newBean.put("technician_id", ServiceDeskUtil.getInstance().getUserId());
            }
        }
        // Defaults are filled before the base validation so that it sees a complete bean; the role
        // check runs only after it.
        super.validateAndPreProcess(oldBean, newBean);
        if(EntityOperation.ADD.equals(req.operation)) {
            validateAssociatedRoles(newBean.getJSONArray("roles"));
        }
    }



    /**
     * Walks the roles in order and throws 4001 on "roles" at the first broken rule; a null array
     * skips every check.
     */
    private void validateAssociatedRoles(JSONArray associatedRoleObj) throws Exception {
        if (associatedRoleObj != null) {
            JSONObject roleObj = null;
            Long roleID = null; // ID of the role in the Associated roles list
            List<Long> roleIDs = new ArrayList<>(); // Role IDs
            List<Long> adminRoleIDs = new ArrayList<>(); // Admin role IDs SDAdmin & SDSiteAdmin

            Long adminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDAdmin");
            Long siteAdminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDSiteAdmin");
            Long ziaVerifierRoleID = IntegrationKeyUtil.getInstance().getRoleId("ZiaVerifier");
            // Role ids are resolved by role name. AERemoteControl and SDReport are the restricted
            // roles that cannot make up a key's roles on their own.
            List<Long> restrictedIDs = new ArrayList<>(Arrays.asList(IntegrationKeyUtil.getInstance().getRoleId("AERemoteControl"), IntegrationKeyUtil.getInstance().getRoleId("SDReport")));

            for (int i = 0; i < associatedRoleObj.length(); i++) {
                roleObj = associatedRoleObj.getJSONObject(i);
                roleID = roleObj.getLong("id");

                if (roleID != null) {

                    if (roleIDs.contains(roleID)) { // Duplicate entry check
                        throw new SDPAPIException(4001, "roles");
                    }

                    roleIDs.add(roleID);

                    // SDAdmin always counts as an admin role, SDSiteAdmin only when sites are
                    // enabled. A second admin role in the list is rejected, such as SDAdmin plus
                    // SDSiteAdmin on a site-enabled setup.
                    if (adminRoleID.equals(roleID) || ServiceDeskUtil.getInstance().isSiteEnabled() && siteAdminRoleID != null && siteAdminRoleID.equals(roleID)) {
                        adminRoleIDs.add(roleID);

                        if (adminRoleIDs.size() > 1) {
                            throw new SDPAPIException(4001, "roles");
                        }
                    }
                    if (roleID.equals(ziaVerifierRoleID)) {
                        throw new SDPAPIException(4001, "roles");
                    }

                }
            }
//            If only restricted role provided in the associated role send exception
            Long count = roleIDs.stream().filter(id -> !restrictedIDs.contains(id)).count();
            // count is the number of roles outside the restricted set. [AERemoteControl, SDReport]
            // gives 0 and is rejected, as does an empty array; adding any other allowed role gives
            // 1 and passes.
            if (count == 0) {
                throw new SDPAPIException(4001, "roles");
            }

        }
    }
}
