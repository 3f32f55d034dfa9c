package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The MSP edition's template cache keys (MSPRequestTemplateCacheUtil.getModifiedKey): each cached
 * object keeps a key of its own.
 */
class MSPRequestTemplateCacheUtilTest {

    @Test
    void aRequestCustomMenuKeepsTheTemplatesJSONKey() throws Exception {
        TestDatabase.open();
        HashMap marks = new HashMap();
        marks.put("isFromRequestCustomMenu", "true");
        MSPThreadLocal.set(marks);
        try {
            assertEquals("ALL_TEMPLATES_JSON", MSPRequestTemplateCacheUtil.getInstance().getModifiedKey("ALL_TEMPLATES_JSON"));
        } finally {
            MSPThreadLocal.set(null);
        }
    }
}
