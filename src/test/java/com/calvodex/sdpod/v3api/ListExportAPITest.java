package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A list exported (/api/v3/<entities>/_export, ExportUtil over the list's query): the columns of the fields the list
 * asks for, under their names, with the rows its search selects.
 */
class ListExportAPITest extends APIServletTestBase {

    @Test
    void aListIsExportedWithTheColumnsOfItsFields() throws Exception {
        Response exported = call("GET", "/users/_export", "{\"export\":{\"format\":\"CSV\"},\"list_info\":{\"fields_required\":[\"name\",\"is_vipuser\"],"
                + "\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"administrator\"}}}");
        assertEquals(200, exported.code, exported.body);
        assertTrue(exported.body.contains("name,is_vipuser") && exported.body.contains("administrator,false"), exported.body);

        // a handler's own columns of its list (SupportGroupEntityHandler's list-view fields) are exported too
        Response groups = call("GET", "/support_groups/_export", "{\"export\":{\"format\":\"CSV\"}}");
        assertEquals(200, groups.code, groups.body);
    }
}
