package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A problem's impact details, root cause and symptoms through /api/v3/problems/{id}/...: one
 * ProblemResolution row a problem, whose id is the problem's; writing one marks the problem
 * updated. A problem of its own (id 9915301).
 */
class ProblemSubEntitiesAPITest extends APIServletTestBase {

    private static final Long PROBLEM = 9915301L;
    private static final Criteria OF_PROBLEM = new Criteria(Column.getColumn("ProblemResolution", "PROBLEMID"), PROBLEM, QueryConstants.EQUAL);

    @BeforeEach
    void problem() throws Exception {
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row problem = new Row("Problem");
        problem.set("PROBLEMID", PROBLEM);
        problem.set("TITLE", "Sub-entities test problem");
        rows.addRow(problem);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ProblemResolution", OF_PROBLEM);
        DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), PROBLEM, QueryConstants.EQUAL));
    }

    @Test
    void theRootCauseIsWrittenReadAndEditedUnderItsProblem() throws Exception {
        Response added = call("POST", "/problems/" + PROBLEM + "/root_cause", "{\"root_cause\":{\"description\":\"The disk filled up\"}}");
        assertEquals(201, added.code, added.body);
        assertEquals("The disk filled up", DataAccess.get("ProblemResolution", OF_PROBLEM).getFirstValue("ProblemResolution", "ROOTCAUSE"));
        assertNotNull(DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), PROBLEM, QueryConstants.EQUAL))
                .getFirstValue("Problem", "UPDATEDTIME"), "the problem is marked updated");

        Response symptoms = call("PUT", "/problems/" + PROBLEM + "/symptoms/" + PROBLEM, "{\"symptoms\":{\"description\":\"Writes fail\"}}");
        assertEquals(200, symptoms.code, symptoms.body);
        Response read = call("GET", "/problems/" + PROBLEM + "/impact_details/" + PROBLEM, null);
        assertEquals(200, read.code, read.body);
        DataObject resolution = DataAccess.get("ProblemResolution", OF_PROBLEM);
        assertEquals("Writes fail", resolution.getFirstValue("ProblemResolution", "SYMPTOMS"));
        assertEquals("The disk filled up", resolution.getFirstValue("ProblemResolution", "ROOTCAUSE"));
    }
}
