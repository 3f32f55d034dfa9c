package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The colors of the project views, with a project type id of the test's own (9903001). */
class GanttUtilTest {
    private static final long TYPE = 9903001L;

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ProjectTypeDefinition", new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"), TYPE, QueryConstants.EQUAL));
    }

    @Test
    void eachIdHasItsColorAndNameAndNoValueHasNone() throws Exception {
        TestDatabase.open();
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row type = new Row("ProjectTypeDefinition");
        type.set("PROJECTTYPEID", TYPE);
        type.set("PROJECTTYPENAME", "Rollout");
        type.set("PROJECTTYPECOLOR", "#3a87ad");
        rows.addRow(type);
        DataAccess.add(rows);

        assertEquals(List.of("#3a87ad", "Rollout"), GanttUtil.getInstance().getIdColorMap("projecttypes").get(TYPE));
        assertEquals(List.of("", ""), GanttUtil.getInstance().getIdColorMap("projecttypes").get("null"));
        assertEquals(1, GanttUtil.getInstance().getIdColorMap("nosuchentity").size());
    }
}
