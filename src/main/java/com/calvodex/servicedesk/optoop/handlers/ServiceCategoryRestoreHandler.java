/*
 * Deletes the service templates that sit under each service category before the categories are
 * removed, together with the form-customizer rows that go with those templates. For each category
 * id it runs its own query over the ServiceTemplate entity's tables. Each fetched row is then
 * deleted through the notifying persistence, child tables first. An empty id list does nothing.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Iterator;
import java.util.List;

public class ServiceCategoryRestoreHandler extends ImportInstanceAPIHandler {

    /**
     * Called with the ids of the categories about to be deleted. Each id costs one read plus one
     * delete per matched row, so the work grows with the number of templates under each category.
     */
    @Override
    protected void preinvokeForEntityDelete(List<Long> entityIdsToBeDeleted) throws Exception {
        String[] serviceIDs = new String[entityIdsToBeDeleted.size()];
        int index = 0;
        for(Long entityId : entityIdsToBeDeleted) {
            InstanceBREntityMetaDataHolder.InstanceEntity instanceLevelEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("ServiceTemplate");
            // The select is built from the ServiceTemplate entity's table list, so the fetched
            // DataObject can hold rows of every table that entity spans, not just
            // RequestTemplate_List.
            SelectQuery selectQuery = SDPMetaDataUtil.getSelectQueryWithSelectColumns(null, instanceLevelEntity.getTableListForDObj(), null);

            // A Form_Customizer row belongs to a template through FORM_NAME, which is built from
            // "WorkOrder_" and TEMPLATENAME.
            Criteria criteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 20);
            criteria= criteria.and(new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),Column.getColumn("RequestTemplate_List","TEMPLATENAME"),21));
            // A left join keeps templates that have no Form_Customizer rows, so those templates
            // are still fetched and deleted.
            Join join = new Join("RequestTemplate_List", "Form_Customizer", criteria, Join.LEFT_JOIN);
            selectQuery.addJoin(join);

            selectQuery.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
            // Only templates whose PARENT_SERVICE is the current category id are selected;
            // templates of other categories are never touched.
            Criteria overallCriteria=new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),entityId,QueryConstants.EQUAL);
            selectQuery.setCriteria(overallCriteria);

            DataObject deletingDO = DataAccessUtil.getInstance().get(selectQuery);
            // A category with no templates deletes nothing.
            if(deletingDO.containsTable("RequestTemplate_List")) {
                // sortTables puts parent tables first, which is why the loop below runs backwards.
                List<String> tableList = PersistenceUtil.sortTables(deletingDO.getTableNames());
                for (int i = tableList.size() - 1; i >= 0; i--) { // Child tables are deleted before their parents.
                    // Each table name comes from the sorted list, and getRows yields only that
                    // table's rows from the fetched DataObject.
                    String tableName = tableList.get(i).toString();
                    Iterator<Row> deletingRowIt = deletingDO.getRows(tableName);
                    while (deletingRowIt.hasNext()) {
                            // Rows are deleted one at a time through the notifying persistence,
                            // not in bulk.
                            SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.delete(deletingRowIt.next());
                    }
                } 
            }
            serviceIDs[index++] = String.valueOf(entityId);
        }
    }
    
}
