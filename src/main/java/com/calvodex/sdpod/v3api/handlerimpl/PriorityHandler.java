/*
 * Priority handler built on the cached entity handler. It keeps a new priority's sort order equal
 * to its id, offers "color" among the allowed-value fields, and removes a deleted priority's
 * matrix rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class PriorityHandler extends CachedEntityHandler
{
    public PriorityHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject priorityDO =  super.convertToDO(apiRequest);

        Row priorityRow = priorityDO.getRow("PriorityDefinition");
        // PRIORITYORDER is copied from PRIORITYID in the converted row, so a priority with id 5
        // gets order 5.
        priorityRow.set("PRIORITYORDER",priorityRow.get("PRIORITYID"));
        priorityDO.updateRow(priorityRow);

        return priorityDO;
    }

    @Override
    protected String[] getFieldsForAllowedValues()
    {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        int i = 0;
        // The array has one slot more than the parent's list. After the copy loop, i equals the
        // parent's length, so with two parent fields "color" lands at index 2.
        String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length + 1];
        for(i=0;i< parentAllowedFieldsArray.length; i++)
        {
            fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
        }

        fieldsForAllowedValues[i] = "color";

        return fieldsForAllowedValues;
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> apiReqList) throws SDPAPIException {
        // Parent deletion runs first, so a failure there throws before any matrix rows are
        // touched.
        super.markAsDeleted(entity, ids, apiReqList);

        try
        {
            // The PriorityMatrix rows of every id in ids are removed. Any failure is reported as error
            // 4004.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"), ids, QueryConstants.IN));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

}
