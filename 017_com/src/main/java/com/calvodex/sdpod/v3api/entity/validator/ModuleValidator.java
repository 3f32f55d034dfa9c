/*
 * Checks a module's parent link before it is saved: a module with no parent has its layouts
 * removed, and a module with a parent must share that parent's category.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.Objects;

public class ModuleValidator extends DefaultEntityValidator {

  public ModuleValidator(Entity entity) {
    super(entity);
  }

  public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    if(currentBean.isNull("parent")){
      currentBean.remove("layouts");
    } else {
      Long parentCatId = currentBean.getEntityBeanObject("parent").getEntityBeanObject("category").getId();
      Long catId = currentBean.getEntityBeanObject("category").getId();
      // Objects.equals also accepts two null category ids as a match; any difference throws error
      // 4001 on parent.
      if(!Objects.equals(parentCatId, catId)){
        throw new SDPAPIException(4001, "parent");
      }
    }
  }
}
