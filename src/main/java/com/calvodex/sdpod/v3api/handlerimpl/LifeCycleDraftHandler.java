/*
 * Saves and reads lifecycle drafts. The lifecycle inside a draft is stored as a JSON string, and
 * the Lifecycle row's HASDRAFT, NAME and DESCRIPTION are kept in step with it. On edit, a null
 * "lifecycle" value is treated as a publish and clears HASDRAFT. A non-null value either is saved
 * whole, when the request's transient object asks to skip template association, or has its
 * template associations split off and handed to LifeCycleUtil. On read, convertToJSON parses the
 * stored lifecycle again and reattaches its template associations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleValidationUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleDraftHandler extends DefaultEntityHandler {

	public LifeCycleDraftHandler(Entity entity) {
		super(entity);
	}
	private static Logger logger = Logger.getLogger(LifeCycleDraftHandler.class.getName());

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject draftBean = apiRequest.inputData.getCurrentBeanObject();
		Boolean isPublish = JSONObject.NULL.equals(draftBean.get("lifecycle"));
		Boolean skipTemplateAssocitaion = false;
		String newLifeCycleName = null;
		String newLifeCycleDescription = null;
		// Name and description are captured before the lifecycle JSON is rewritten below, because
		// they are copied to the Lifecycle row at the end.
		if (!isPublish) {
			newLifeCycleName = draftBean.getJSONObject("lifecycle").getString("name");
			newLifeCycleDescription = draftBean.getJSONObject("lifecycle").getString("description");
		}
		if (apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT")!=null) {
			LifeCycleTransientObject transObj=(LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
			skipTemplateAssocitaion=transObj.getSkipTemplateAssociationOperation();
		}
		if (isPublish || skipTemplateAssocitaion) {
			// In the skip case a non-null lifecycle is still passed through LifeCycleBean and
			// given a fresh last-updated time before the draft is saved as it is.
			if (draftBean.has("lifecycle") && !draftBean.get("lifecycle").equals(JSONObject.NULL)) {
				LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
				String lcStr = String.valueOf(draftBean.get("lifecycle"));
				lcBean.merge(new JSONObject(lcStr));
				lcBean.setLastUpdatedTime(System.currentTimeMillis());
				draftBean.put("lifecycle", lcBean.toString());
			}
			super.updateDOForEdit(apiRequest, dobj);
		}
		else {
			// In the draft path the template associations are removed from the stored JSON and
			// processed separately after the draft row is saved.
			LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
			String lcStr = String.valueOf(draftBean.get("lifecycle"));
			lcBean.merge(new JSONObject(lcStr));
			JSONArray templateAssociationArr = lcBean.getTemplateAssociation();
			lcBean.removeTemplateAssociation();
			lcBean.setLastUpdatedTime(System.currentTimeMillis());
			draftBean.put("lifecycle",lcBean.toString());
			// The rewritten bean is put back on the request so the parent save stores the
			// lifecycle without template associations.
			apiRequest.inputData.setCurrentBeanObject(draftBean);
			super.updateDOForEdit(apiRequest, dobj);
			// The removed array goes through removeDuplicatesInJSONArray keyed on "id" before it
			// is set back on the bean for handleTemplateAssociationDraft.
			LifeCycleValidationUtil.removeDuplicatesInJSONArray(templateAssociationArr, "id");
			lcBean.setTemplateAssociation(templateAssociationArr);
			LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).handleTemplateAssociationDraft(lcBean);
		}
		// This update always runs. HASDRAFT becomes true for a draft and false on publish, and
		// NAME and DESCRIPTION are set only for a draft.
		UpdateQuery uquery=new UpdateQueryImpl("Lifecycle");
		Criteria criteria=new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"),apiRequest.entityId, QueryConstants.EQUAL);
		uquery.setCriteria(criteria);
		uquery.setUpdateColumn("HASDRAFT", !isPublish);
		if (!isPublish) {
			// The literal text "null" is skipped as well as a real null, so the existing name is
			// not overwritten with that word.
			if(newLifeCycleName!=null && !"null".equals(newLifeCycleName)) {
				uquery.setUpdateColumn("NAME", newLifeCycleName);
			}
			if(newLifeCycleDescription!=null && !"null".equals(newLifeCycleDescription)) {
				uquery.setUpdateColumn("DESCRIPTION", newLifeCycleDescription);
			}
		}
		ResourcesUtil.getInstance().update(uquery);
	}

	/**
	 * Template associations are not kept in the stored draft, so getTemplatesForLifeCycle(lcBean,
	 * true) fetches them again. The "lifecycle" value is returned as a bean, not as the stored
	 * string.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject draftBean = super.convertToJSON(apiRequest, dobj);
		if (draftBean.get("lifecycle") != null && !JSONObject.NULL.equals(draftBean.get("lifecycle"))){
			LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
			String lcStr = String.valueOf(draftBean.get("lifecycle"));
			lcBean.merge(new JSONObject(lcStr));
			JSONArray templateArr = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplatesForLifeCycle(lcBean, true);
			lcBean.setTemplateAssociation(templateArr);
			draftBean.put("lifecycle", lcBean);
		}
		return draftBean;
	}
}
