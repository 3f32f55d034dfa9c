package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import org.junit.jupiter.api.Test;

/** AIQueryUtil.setQueryInfoToCriteria adds the query info's filter to the criteria given. */
class AIQueryUtilTest {

    @Test
    void anIdPairFiltersTheRequests() throws Exception {
        QueryInfo info = new QueryInfo();
        info.setFromId(5L);
        info.setToId(9L);
        Criteria given = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL);
        Criteria result = AIQueryUtil.getInstance().setQueryInfoToCriteria(info, given);
        assertTrue(result.toString().toUpperCase().contains("WORKORDERID"), result.toString());
    }
}
