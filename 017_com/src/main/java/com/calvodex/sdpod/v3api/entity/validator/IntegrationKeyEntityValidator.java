/*
 * Fills defaults for a new integration key and checks its roles before and after the parent
 * validation. On an add, a missing key gets an encrypted random upper-case UUID and a missing
 * technician_id gets the current user's id. Both are set before the parent call so it sees them,
 * while the roles array is checked only after the parent call, and only on adds.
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

public class IntegrationKeyEntityValidator extends DefaultEntityValidator {

  public IntegrationKeyEntityValidator (Entity entity){
    super(entity);
  }

  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    APIRequest req = APIContext.getAPIRequest();
    if(EntityOperation.ADD.equals(req.operation)){
      if(!newBean.has("key")) {
        newBean.put("key", CryptoUtil.encrypt(UUID.randomUUID().toString().toUpperCase())); //No I18N
      }
      if(!newBean.has("technician_id")) {
        newBean.put("technician_id", ServiceDeskUtil.getInstance().getUserId());
      }
    }
    super.validateAndPreProcess(oldBean,newBean);
    if(EntityOperation.ADD.equals(req.operation)) {
      validateAssociatedRoles(newBean.getJSONArray("roles"));
    }
  }
  /**
   * Rejects the role list with error 4001 on roles when a role id repeats, when more than one
   * admin role is given, or when every role is in the restricted list; a null array passes
   * unchecked.
   */
  private void validateAssociatedRoles(JSONArray associatedRoleObj) throws  Exception{
    if(associatedRoleObj != null) {
      JSONObject roleObj = null;
      Long roleID = null;
      List<Long> roleIDs = new ArrayList();
      List<Long> adminRoleIDs = new ArrayList();
      Long adminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDAdmin");
      Long siteAdminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDSiteAdmin");
      // Roles that cannot be the only ones associated
      List<Long> restrictedIDs = new ArrayList<>(Arrays.asList(IntegrationKeyUtil.getInstance().getRoleId("AERemoteControl"), IntegrationKeyUtil.getInstance().getRoleId("SDReport")));
      for (int i = 0; i < associatedRoleObj.length(); i++) {
        roleObj = associatedRoleObj.getJSONObject(i);
        roleID = roleObj.getLong("id");
        if (roleID != null) {
          if (roleIDs.contains(roleID)) {
            throw new SDPAPIException(4001, "roles");
          } else {
            roleIDs.add(roleID);
          }
          // The site admin role counts as an admin role only when sites are enabled, so with sites
          // on, SDAdmin plus SDSiteAdmin makes two admin roles and is rejected.
          if (adminRoleID.equals(roleID) || (ServiceDeskUtil.getInstance().isSiteEnabled() && siteAdminRoleID.equals(roleID))) {
            adminRoleIDs.add(roleID);
            if (adminRoleIDs.size() > 1) {
              throw new SDPAPIException(4001, "roles");
            }
          }
        }
      }
      // At least one role outside the restricted list is required
      Long count = roleIDs.stream().filter(id -> !restrictedIDs.contains(id)).count();
      if (count == 0) {
        throw new SDPAPIException(4001, "roles");
      }
    }
  }
}
