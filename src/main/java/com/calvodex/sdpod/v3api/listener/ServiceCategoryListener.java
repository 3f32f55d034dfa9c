/*
 * Keeps the service sort order and template dependencies consistent for service categories. After
 * an add, when reordering is enabled, a ServiceDefinitionSort row places the new service one past
 * the current maximum sort index. Before a delete, the delete is refused if any active,
 * not-deleted request template names the service as its parent; otherwise, with reordering on, the
 * service is moved to the last sort index.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ServiceCategoryBean;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

public class ServiceCategoryListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if (EventType.ADD == type) {
            ServiceCategoryBean scBean = (ServiceCategoryBean) event.new_beanobj;
            Long serviceID = scBean.getId();

            // Without reordering no sort row is written at all.
            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
                Row sortIndexRow = new Row("ServiceDefinitionSort");
                sortIndexRow.set("SERVICEID", serviceID);
                Long maxSortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("ServiceDefinitionSort");
                // The pre-increment stores the next free index: a current maximum of 7 gives the
                // new service index 8.
                sortIndexRow.set("SORTINDEX", ++maxSortIndex);
                sortDO.addRow(sortIndexRow);
                ResourcesUtil.getInstance().add(sortDO);

            }

        }
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if (type == EventType.DELETE) {
            ServiceCategoryBean scBean = (ServiceCategoryBean) event.old_ro_beanobj;
            Long serviceID = scBean.getId();

            //restrict delete while any active template uses this service as parent
            DataObject templateDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
            // All three conditions must hold, so deleted or inactive templates that name this
            // parent do not block the delete.
            Criteria ct = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceID,QueryConstants.EQUAL);
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"),false,QueryConstants.EQUAL));
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"ACTIVE",QueryConstants.EQUAL));
            if (!templateDO.getDataObject("RequestTemplate_List",ct).isEmpty()){
                // Thrown before the sort index is touched, so a refused delete leaves the order
                // unchanged.
                throw new SDPAPIException(APICodes.CodeEnum.SERVICE_CATEGORY_DELETE_RESTRICTED.getCode());
            }
            //move the service's sort index to the end
            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                // Moving the service to the end before it goes keeps the indexes of the remaining
                // services in their order.
                ServiceCatalogUtil.getInstance().moveServiceToLastIndex(serviceID);
            }
        }
    }
}
