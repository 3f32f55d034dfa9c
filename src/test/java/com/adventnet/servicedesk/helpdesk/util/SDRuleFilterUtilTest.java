package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** A rule's "is not" over the request's mode (property 12) with "no value" (-3) among its values, over requests 9952xxx. */
class SDRuleFilterUtilTest {

    @Test
    void isNotAModeNorNoneLeavesOutTheRequestsOfThatMode() throws Exception {
        TestDatabase.open();
        Long[] ids = {9952001L, 9952002L, 9952003L};
        Criteria ofThese = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), ids, QueryConstants.IN);
        DataAccess.delete("WorkOrder", ofThese);
        DataObject rows = DataAccess.constructDataObject();
        for (int i = 0; i < ids.length; i++) {
            Row request = new Row("WorkOrder");
            request.set("WORKORDERID", ids[i]);
            if (i < 2) {
                request.set("MODEID", 2L + i);
            }
            rows.addRow(request);
        }
        DataAccess.add(rows);
        try {
            Criteria rule = SDRuleFilterUtil.getRuleCriteria("12,2,-3", ofThese, true, "4", "request");
            Iterator left = DataAccess.get("WorkOrder", rule).getRows("WorkOrder");
            assertEquals(9952002L, ((Row) left.next()).get("WORKORDERID"));
            assertFalse(left.hasNext());
        } finally {
            DataAccess.delete("WorkOrder", ofThese);
        }
    }
}
