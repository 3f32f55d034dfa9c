package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ProblemListener, as the problem entity runs it: an open problem counts toward its configuration
 * items' problems, moving it to a status that is not pending or deleting it takes the count back.
 * Two CIs of their own (9915401, 9915402).
 */
class ProblemListenerAPITest extends APIServletTestBase {

    private static final Long CI = 9915401L;
    private static final Long OTHER_CI = 9915402L;
    private static final Criteria OF_CIS = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), new Long[] {CI, OTHER_CI}, QueryConstants.IN);

    @BeforeEach
    void cis() throws Exception {
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row type = new Row("ComponentType");
        type.set("COMPONENTTYPEID", CI);
        type.set("COMPONENTTYPENAME", "Listener test type");
        rows.addRow(type);
        Row product = new Row("ComponentDefinition");
        product.set("COMPONENTID", CI);
        product.set("COMPONENTNAME", "Listener test product");
        product.set("COMPONENTTYPEID", CI);
        rows.addRow(product);
        for (Long id : new Long[] {CI, OTHER_CI}) {
            Row ci = new Row("CI");
            ci.set("CIID", id);
            ci.set("CINAME", "Listener test CI " + id);
            rows.addRow(ci);
            Row resource = new Row("Resources");
            resource.set("RESOURCEID", id);
            resource.set("RESOURCENAME", "Listener test CI " + id);
            resource.set("CIID", id);
            resource.set("COMPONENTID", CI);
            rows.addRow(resource);
        }
        Row site = new Row("SDOrganization");
        site.set("ORG_ID", CI);
        site.set("NAME", "Listener test site");
        rows.addRow(site);
        Row definition = new Row("SiteDefinition");
        definition.set("SITEID", CI);
        definition.set("ISDELETED", false);
        rows.addRow(definition);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("CIInfo_OtherApps", OF_CIS);
        DataAccess.delete("ProblemToCI", new Criteria(Column.getColumn("ProblemToCI", "CIID"), new Long[] {CI, OTHER_CI}, QueryConstants.IN));
        DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long[] {CI, OTHER_CI}, QueryConstants.IN));
        DataAccess.delete("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), CI, QueryConstants.EQUAL));
        DataAccess.delete("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), CI, QueryConstants.EQUAL));
        DataAccess.delete("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), CI, QueryConstants.EQUAL));
        DataAccess.delete("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), CI, QueryConstants.EQUAL));
        DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), new Long[] {CI, OTHER_CI}, QueryConstants.IN));
    }

    private Long count(Long ci) throws Exception {
        DataObject info = DataAccess.get("CIInfo_OtherApps", new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ci, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Problem", QueryConstants.EQUAL)));
        return info.isEmpty() ? 0L : (Long) info.getFirstValue("CIInfo_OtherApps", "COUNT");
    }

    @Test
    void anOpenProblemCountsTowardItsConfigurationItems() throws Exception {
        Response added = call("POST", "/problems", "{\"problem\":{\"title\":\"Listener test problem\",\"description\":\"<b>Disk</b> full\","
                + "\"configuration_items\":[{\"id\":\"" + CI + "\"}]}}");
        assertEquals(201, added.code, added.body);
        String id = new JSONObject(added.body).getJSONObject("problem").get("id").toString();
        try {
            assertFalse(DataAccess.get("ProblemToCI", new Criteria(Column.getColumn("ProblemToCI", "PROBLEMID"), Long.valueOf(id), QueryConstants.EQUAL)).isEmpty());
            assertEquals(1L, count(CI));

            Response moved = call("PUT", "/problems/" + id, "{\"problem\":{\"configuration_items\":[{\"id\":\"" + OTHER_CI + "\"}]}}");
            assertEquals(200, moved.code, moved.body);
            assertEquals(0L, count(CI), "the CI taken off loses the problem");
            assertEquals(1L, count(OTHER_CI), "the CI put on gains it");

            Response sited = call("PUT", "/problems/" + id, "{\"problem\":{\"site\":{\"id\":\"" + CI + "\"}}}");
            assertEquals(200, sited.code, sited.body);
            assertEquals(CI, DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), Long.valueOf(id), QueryConstants.EQUAL))
                    .getFirstValue("Problem", "SITEID"), "the site is kept, and the listener's site step runs");

            Response closed = call("PUT", "/problems/" + id, "{\"problem\":{\"status\":{\"name\":\"Closed\"}}}");
            assertEquals(200, closed.code, closed.body);
            assertEquals(0L, count(OTHER_CI), "a problem no longer pending counts no more");
        } finally {
            Response deleted = call("DELETE", "/problems/" + id, null);
            assertEquals(200, deleted.code, deleted.body);
        }
    }
}
