/*
 * Guards default templates and fills in the module for typed template entities before running the
 * parent validation. A default template cannot be deleted and an update cannot turn is_default
 * off. Project, milestone, task and release templates that arrive without a module get the module
 * of that name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class TemplateValidator extends DefaultEntityValidator {

  public TemplateValidator(Entity entity) {
    super(entity);
  }

  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    if(newBean.optBoolean("deleted") && newBean.optBoolean("is_default")){
      // The key this request changed picks the error: a change to is_default is reported first,
      // otherwise a change to deleted.
      if(newBean.getTrackedJSONKeys().contains("is_default")){
        throw new SDPAPIException("sdp.srequest.execute.failure.inactive.template", 4001, "is_default");
      } else if(newBean.getTrackedJSONKeys().contains("deleted")){
        throw new SDPAPIException("default.temp.not.disabled.tooltip", 4001, "deleted");
      }
    }
    // Only an old value of true matters here, so a template that was already non-default can still
    // be saved with is_default false.
    if(apiRequest.operation.equals(EntityOperation.UPDATE) && oldBean.optBoolean("is_default") && !newBean.optBoolean("is_default")){
      throw new SDPAPIException("sdp.admin.custom_module.default.template.errormsg", 4001, "is_default");
    }
    // The generic template entity is left alone, and the module is filled in before the parent
    // call so the parent's checks see it.
    if(newBean.isNull("module") && !entity.getName().equals("template")) {
      Long moduleId = null;
      if (entity.getName().equals("project_template")) {
        moduleId = CustomModuleUtil.getModuleDetails("project").getId();
      } else if (entity.getName().equals("milestone_template")) {
        moduleId = CustomModuleUtil.getModuleDetails("milestone").getId();
      } else if (entity.getName().equals("task_template")) {
        moduleId = CustomModuleUtil.getModuleDetails("task").getId();
      } else if (entity.getName().equals("release_template")) {
        moduleId = CustomModuleUtil.getModuleDetails("release").getId();
      }
      newBean.put("module", EntityBeanUtil.getTempObject("module", moduleId));
    }
    super.validateAndPreProcess(oldBean, newBean);
  }

}
