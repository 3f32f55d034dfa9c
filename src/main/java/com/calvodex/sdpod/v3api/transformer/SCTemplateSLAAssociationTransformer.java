/*
 * Fills in the nested template of an SLA association using the cached all-templates DataObject.
 * The template gets its deleted flag and a service category bean holding the category id and name.
 * The parent transformation is not called.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestTemplateBean;
import com.calvodex.sdpod.v3api.bean.ServiceCategoryBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;

import java.util.Map;

public class SCTemplateSLAAssociationTransformer extends EntityTransformer{
	public SCTemplateSLAAssociationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		RequestTemplateBean templateBean = (RequestTemplateBean) entityJSON.getEntityBeanObject("template");
		if (templateBean != null) {
			Long id = templateBean.getId();
			DataObject dao = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
			// 0: equal
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), id, QueryConstants.EQUAL);
			// The template id must exist in the cache, since the row is read without a null check.
			Row row = dao.getRow("RequestTemplate_List", crit);
			Boolean deleted = (Boolean) row.get("ISDELETED");
			templateBean.setDeleted(deleted);

			// PARENT_SERVICE holds the category id, which is looked up in ServiceDefinition within
			// the same cached data.
			Long categoryId = (Long) row.get("PARENT_SERVICE");
			crit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryId, QueryConstants.EQUAL);
			row = dao.getRow("ServiceDefinition", crit);
			// A missing category row leaves the name null, while the id is still set on the bean.
			String categoryName = row != null ? (String) row.get("NAME") : null;
			// A fresh bean for the service_category entity carries the id and name into the
			// template.
			ServiceCategoryBean scategoryBean = (ServiceCategoryBean) EntityBeanObject.getNewBeanObject(Entity.getByName("service_category"));
			scategoryBean.setId(categoryId);
			scategoryBean.setName(categoryName);
			templateBean.setServiceCategory(scategoryBean);
		}
	}
}
