package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The product's cache repository, the one the settings name, answering the cached lookups of the users. */
class MDHUsersTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void theSystemUserIsReadFromTheSeededUsersAndThenAnsweredByTheCache() throws Exception {
        Object seeded = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL))
                .getFirstValue("AaaUser", "USER_ID");
        assertNotNull(seeded, "no system user seeded");
        assertEquals(seeded, MDHUsers.getInstance().getSystemUser());

        List<String> tables = new ArrayList<>();
        tables.add("AaaUser");
        assertEquals(seeded, ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCache("SYSTEM_USERID", tables, true));
    }
}
