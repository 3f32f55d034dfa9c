package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.helpdesk.WORKORDER;
import com.adventnet.helpdesk.WORKORDERSTATES;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's writes run in SDTxHandler's transactions; these read back what they wrote. */
class SDTxHandlerPersistenceTest {
    private final String marker = "persistence-test " + UUID.randomUUID();

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /** A request and its states row, which refers to the request's generated id, added in one transaction. */
    private Long addRequest(String title, long statusId) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row wo = new Row(WORKORDER.TABLE);
        wo.set(WORKORDER.TITLE, title);
        wo.set(WORKORDER.CREATEDTIME, System.currentTimeMillis());
        dobj.addRow(wo);
        Row states = new Row(WORKORDERSTATES.TABLE);
        states.set(WORKORDERSTATES.WORKORDERID, wo.get(WORKORDER.WORKORDERID));
        states.set(WORKORDERSTATES.STATUSID, statusId);
        dobj.addRow(states);
        SDTxHandler.runInTransaction(() -> DataAccess.add(dobj));
        return (Long) dobj.getFirstValue(WORKORDER.TABLE, WORKORDER.WORKORDERID);
    }

    /** The marked requests with status, joined to their states, newest id first. */
    private DataObject readRequests(long statusId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(WORKORDER.TABLE, "wo"));
        query.addJoin(new Join(WORKORDER.TABLE, WORKORDERSTATES.TABLE, new String[] {WORKORDER.WORKORDERID},
                new String[] {WORKORDERSTATES.WORKORDERID}, "wo", "wos", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("wo", "*"));
        query.addSelectColumn(Column.getColumn("wos", WORKORDERSTATES.WORKORDERID));
        query.addSelectColumn(Column.getColumn("wos", WORKORDERSTATES.STATUSID));
        query.setCriteria(new Criteria(Column.getColumn("wo", WORKORDER.TITLE), "*" + marker.toUpperCase() + "*",
                QueryConstants.LIKE, false).and(Column.getColumn("wos", WORKORDERSTATES.STATUSID), statusId,
                QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("wo", WORKORDER.WORKORDERID), false));
        return DataAccess.get(query);
    }

    private static List<Long> ids(DataObject dobj, String table) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator<Row> it = dobj.getRows(table);
        while (it.hasNext()) {
            ids.add((Long) it.next().get(WORKORDER.WORKORDERID));
        }
        return ids;
    }

    @Test
    void addFillsTheGeneratedIdIntoTheRowsThatReferToIt() throws Exception {
        Long first = addRequest(marker + " a", 1L);
        Long second = addRequest(marker + " b", 1L);
        addRequest(marker + " other status", 2L);

        assertTrue(second > first);
        DataObject read = readRequests(1L);
        assertEquals(List.of(second, first), ids(read, "wo"));
        assertEquals(List.of(second, first), ids(read, "wos"));
        Row wo = read.getRow("wo", new Criteria(Column.getColumn("wo", WORKORDER.WORKORDERID), first, QueryConstants.EQUAL));
        assertEquals(marker + " a", wo.get(WORKORDER.TITLE));
        assertEquals(WORKORDER.TABLE, wo.getOriginalTableName());
        assertInstanceOf(Long.class, wo.get(WORKORDER.CREATEDTIME));
    }

    @Test
    void updateQueryAndDataObjectUpdateChangeOnlyTheirRows() throws Exception {
        Long id = addRequest(marker + " to update", 3L);
        Long other = addRequest(marker + " untouched", 3L);

        UpdateQuery uq = new UpdateQueryImpl(WORKORDER.TABLE);
        uq.setUpdateColumn(WORKORDER.TITLE, marker + " updated");
        uq.setCriteria(new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), id, QueryConstants.EQUAL));
        SDTxHandler.runInTransaction(() -> DataAccess.update(uq));

        DataObject dobj = DataAccess.get(WORKORDER.TABLE,
                new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), new Long[] {id, other}, QueryConstants.IN));
        Row row = dobj.getRow(WORKORDER.TABLE, new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), id, QueryConstants.EQUAL));
        assertEquals(marker + " updated", row.get(WORKORDER.TITLE));

        row.set(WORKORDER.DESCRIPTION, "described");
        dobj.updateRow(row);
        SDTxHandler.runInTransaction(() -> DataAccess.update(dobj));

        DataObject again = DataAccess.get(WORKORDER.TABLE,
                new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), new Long[] {id, other}, QueryConstants.IN));
        assertEquals("described", again.getValue(WORKORDER.TABLE, WORKORDER.DESCRIPTION,
                new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), id, QueryConstants.EQUAL)));
        Row untouched = again.getRow(WORKORDER.TABLE, new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), other, QueryConstants.EQUAL));
        assertEquals(marker + " untouched", untouched.get(WORKORDER.TITLE));
        assertEquals(null, untouched.get(WORKORDER.DESCRIPTION));
    }

    @Test
    void deleteQueryRemovesTheSelectedRowsOnly() throws Exception {
        Long gone = addRequest(marker + " delete me", 4L);
        Long kept = addRequest(marker + " keep me", 4L);

        DeleteQuery dq = new DeleteQueryImpl(WORKORDERSTATES.TABLE);
        dq.addJoin(new Join(WORKORDERSTATES.TABLE, WORKORDER.TABLE, new String[] {WORKORDERSTATES.WORKORDERID},
                new String[] {WORKORDER.WORKORDERID}, Join.INNER_JOIN));
        dq.setCriteria(new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.TITLE), "delete me", QueryConstants.CONTAINS));
        SDTxHandler.runInTransaction(() -> DataAccess.delete(dq));
        SDTxHandler.runInTransaction(() -> DataAccess.delete(
                new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), gone, QueryConstants.EQUAL)));

        assertEquals(List.of(kept), ids(readRequests(4L), "wo"));
        assertTrue(DataAccess.get(WORKORDER.TABLE,
                new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.WORKORDERID), gone, QueryConstants.EQUAL)).isEmpty());
    }

    @Test
    void aFailedTransactionWritesNothing() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row wo = new Row(WORKORDER.TABLE);
        wo.set(WORKORDER.TITLE, marker + " rolled back");
        dobj.addRow(wo);
        assertThrows(IllegalStateException.class, () -> SDTxHandler.runInTransaction(() -> {
            DataAccess.add(dobj);
            throw new IllegalStateException("the request cannot be saved");
        }));
        assertFalse(DataAccess.get(WORKORDER.TABLE, new Criteria(Column.getColumn(WORKORDER.TABLE, WORKORDER.TITLE),
                marker + " rolled back", QueryConstants.EQUAL)).containsTable(WORKORDER.TABLE));
    }
}
