package com.calvodex.servicedesk.common.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** /CISelectTag.do (struts-config.xml): the asset picker's choices, a user's own assets first. */
class CISelectTagActionTest {

    @Test
    void aUsersOwnAssetIsOffered() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 7000000000L;
        String name = "Laptop " + id;
        WritableDataObject rows = new WritableDataObject();
        Row type = new Row("CIType");
        type.set("TYPEID", id);
        type.set("TYPENAME", "Workstation " + id);
        type.set("MAPTO", "Resources");
        rows.addRow(type);
        Row ci = new Row("CI");
        ci.set("CIID", id);
        ci.set("CINAME", name);
        ci.set("CITYPEID", id);
        rows.addRow(ci);
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", name);
        resource.set("CIID", id);
        rows.addRow(resource);
        Row owner = new Row("ResourceOwner");
        owner.set("RESOURCEID", id);
        owner.set("USERID", id);
        rows.addRow(owner);
        DataAccess.add(rows);
        try {
            String answer = Webapp.get("/CISelectTag.do?searchText=&userID=" + id + "&callback=picked");
            assertTrue(answer.startsWith("200 picked([") && answer.contains("\"id\":" + id) && answer.contains("\"text\":\"" + name + "\""), answer);
        } finally {
            DataAccess.delete("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), id, QueryConstants.EQUAL));
            DataAccess.delete("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), id, QueryConstants.EQUAL));
        }
    }

    @Test
    void aSearchWithAPercentSignIsAnswered() throws Exception {
        TestDatabase.open();
        String answer = Webapp.get("/CISelectTag.do?searchText=100%25&callback=picked");
        assertTrue(answer.startsWith("200 picked(["), answer);
    }
}
