/*
 * Marks the current thread with a "user_add" flag during field and option authorization when the
 * request qualifies, then hands off to the parent agent's authorization. A request qualifies when
 * MDH is not set up and the module is anything but "technician", or when MDH is set up and the
 * current user holds the "SDOrgAdmin" role. The post-DB hooks remove the flag, so the
 * authorization step must run first on the same thread.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class UserUDFAgent extends DefaultUDFAgent {

	public UserUDFAgent(String catgory) {
		super(catgory);
	}
	@Override
	public void fieldsAuthoriaztion(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {//NO I18N
		if (eob!= null && eob.has("module") && !eob.isNull("module")) {//NO I18N
			String moduleName = eob.getJSONObject("module").getString("name");//NO I18N
			// For example, without MDH and module "technician", no flag is set. With MDH set up,
			// the module name is ignored and only the role decides.
			if((!MDHSettings.getInstance().isMDHSetup() && !moduleName.equals("technician")) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){//No I18N
				MDHThreadLocal.setAdditionalInfo("user_add","true");//No I18N
			}
		}
		super.fieldsAuthoriaztion(info, eob, apiRequest);
	}
	@Override
	public void optionsAuthoriaztion(AuthInfo info, EntityBeanObject eob,
									 APIRequest apiRequest) throws
			Exception {
		if(info != null) {
			// The module is read from the parent bean, not eob, so options are judged by the
			// entity they belong to.
			EntityBeanObject parentEob = info.parentInfo.getParentBean();

			if (parentEob!= null && parentEob.has("module") && !parentEob.isNull("module")) {//NO I18N
				String moduleName = parentEob.getJSONObject("module").getString("name");//NO I18N
				if((!MDHSettings.getInstance().isMDHSetup() && !moduleName.equals("technician")) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){
					MDHThreadLocal.setAdditionalInfo("user_add","true");//NO I18N
				}
			}
		}
		super.fieldsAuthoriaztion(info, eob, apiRequest);
	}

	@Override
	public void fieldsPostDBOperations(EntityEvent event){
		// Clearing here stops the flag from carrying over to later work that runs on this thread.
		MDHThreadLocal.removeAdditionalInfo("user_add");//NO I18N
		super.fieldsPostDBOperations(event);
	}
	@Override
	public void optionsPostDBOperations(EntityEvent event){
		MDHThreadLocal.removeAdditionalInfo("user_add");//NO I18N
		super.fieldsPostDBOperations(event);
	}

}
