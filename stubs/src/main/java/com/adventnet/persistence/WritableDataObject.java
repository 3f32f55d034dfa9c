// Stand-in for the framework's data object (com.adventnet.persistence.WritableDataObject): rows grouped by
// table (or by the alias a query read them under) in the order they came, and the inserts, updates and
// deletes pending on them, which DataAccess.add/update carry out.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.postgresql.PGResultSetMetaData;

public class WritableDataObject implements DataObject {
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private List<ActionInfo> operations = new ArrayList<>();
    private LinkedHashMap<String, List<Row>> deletedRows = new LinkedHashMap<>();
    private boolean immutable;

    public WritableDataObject() {
    }

    /** The rows of a result, each column put in the row of the table it was read from. */
    public WritableDataObject(DataSet dataSet) throws SQLException, DataAccessException {
        ResultSetMetaData md = dataSet.getMetaData();
        PGResultSetMetaData pg = md.unwrap(PGResultSetMetaData.class);
        while (dataSet.next()) {
            Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String table = pg.getBaseTableName(i);
                String column = pg.getBaseColumnName(i);
                if (table == null || table.isEmpty() || column == null || column.isEmpty()) {
                    continue;
                }
                byTable.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(column, dataSet.getValue(i));
            }
            for (Map.Entry<String, Map<String, Object>> e : byTable.entrySet()) {
                String name = com.adventnet.db.persistence.metadata.util.MetaDataUtil.findTableDefinition(e.getKey()) == null
                        ? e.getKey()
                        : com.adventnet.db.persistence.metadata.util.MetaDataUtil.findTableDefinition(e.getKey()).getTableName();
                addReadRow(Row.fromDatabase(name, name, e.getValue()));
            }
        }
    }

    private void checkWritable() throws DataAccessException {
        if (immutable) {
            throw new DataAccessException("This data object cannot be changed");
        }
    }

    /** Makes the data object read-only, as for a cached one. */
    public void makeImmutable() {
        immutable = true;
    }

    List<Row> rowsOf(String tableName) {
        List<Row> rows = tables.get(tableName);
        return rows == null ? Collections.emptyList() : rows;
    }

    /** Adds a row read from the database unless a row with its primary key is already there. */
    void addReadRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
        for (Row r : rows) {
            if (r.samePK(row) || (row.getPKColumns().isEmpty() && r.equals(row))) {
                return;
            }
        }
        rows.add(row);
    }

    /** After the pending operations are written: the rows become read rows. */
    void operationsDone() {
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                r.resolvePlaceholders();
                r.markWritten();
            }
        }
        operations.clear();
        deletedRows.clear();
    }

    private void addOperation(int operation, Row row) {
        row.operation = operation;
        operations.add(new ActionInfo(operation, row));
    }

    private void removeOperations(Row row) {
        operations.removeIf(a -> a.getValue() == row);
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** The tables with pending operations. */
    public List<String> getModifiedTables() {
        List<String> names = new ArrayList<>();
        for (ActionInfo a : operations) {
            if (!names.contains(a.getValue().getTableName())) {
                names.add(a.getValue().getTableName());
            }
        }
        return names;
    }

    /**
     * The tables with pending operations of one kind ("insert", "update" or "delete"), each mapped to that
     * kind; null when there is none.
     */
    public HashMap<String, String> getActionsFor(String operationName) {
        int op = "insert".equalsIgnoreCase(operationName) ? ActionInfo.INSERT
                : "update".equalsIgnoreCase(operationName) ? ActionInfo.UPDATE : ActionInfo.DELETE;
        HashMap<String, String> actions = new HashMap<>();
        for (ActionInfo a : operations) {
            if (a.getOperation() == op) {
                actions.put(a.getValue().getTableName(), operationName);
            }
        }
        return actions.isEmpty() ? null : actions;
    }

    @Override
    public List<ActionInfo> getOperations() {
        return new ArrayList<>(operations);
    }

    // ---- changes

    @Override
    public void addRow(Row row) throws DataAccessException {
        checkWritable();
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        if (row.isWritten() && !row.isPKChanged()) {
            if (row.getChangedColumnIndices() != null) {
                addOperation(ActionInfo.UPDATE, row);
            }
        } else {
            addOperation(ActionInfo.INSERT, row);
        }
    }

    private Row findSame(Row row) {
        List<Row> rows = rowsOf(row.getTableName());
        for (Row r : rows) {
            if (r == row) {
                return r;
            }
        }
        for (Row r : rows) {
            if (r.samePK(row)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        checkWritable();
        Row existing = findSame(row);
        if (existing == null) {
            throw new DataAccessException("The row to update is not in the data object: " + row);
        }
        if (existing != row) {
            List<Row> rows = tables.get(row.getTableName());
            rows.set(rows.indexOf(existing), row);
            if (existing.operation == ActionInfo.INSERT && !row.isWritten()) {
                removeOperations(existing);
                addOperation(ActionInfo.INSERT, row);
                return;
            }
            removeOperations(existing);
            if (existing.isWritten() && !row.isWritten()) {
                // a new row standing for a stored one (its key): its values update that row
                row.operation = 0;
                addOperation(ActionInfo.UPDATE, row);
                return;
            }
        }
        if (row.operation == ActionInfo.INSERT) {
            return;
        }
        if (row.operation != ActionInfo.UPDATE && row.getChangedColumnIndices() != null) {
            addOperation(row.isWritten() ? ActionInfo.UPDATE : ActionInfo.INSERT, row);
        }
    }

    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        checkWritable();
        if (findSame(row) == null) {
            tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        }
        if (row.operation == 0) {
            addOperation(ActionInfo.UPDATE, row);
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        checkWritable();
        Row existing = findSame(row);
        if (existing == null) {
            existing = row;
        } else {
            tables.get(existing.getTableName()).remove(existing);
        }
        boolean pendingInsert = existing.operation == ActionInfo.INSERT;
        removeOperations(existing);
        if (!pendingInsert) {
            addOperation(ActionInfo.DELETE, existing);
            deletedRows.computeIfAbsent(existing.getTableName(), t -> new ArrayList<>()).add(existing);
        }
    }

    @Override
    public void deleteRowIgnoreFK(Row row) throws DataAccessException {
        deleteRow(row);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    @Override
    public void deleteRows(String tableName, Row condition) throws DataAccessException {
        for (Row r : matching(tableName, condition)) {
            deleteRow(r);
        }
    }

    @Override
    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException {
        deleteRows(tableName, criteria);
    }

    @Override
    public Iterator<Row> getDeletedRows(String tableName) {
        List<Row> rows = deletedRows.get(tableName);
        return rows == null ? Collections.<Row>emptyIterator() : new ArrayList<>(rows).iterator();
    }

    // ---- reading

    private List<Row> matching(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> result = new ArrayList<>();
        String other = criteria == null ? null : otherTable(criteria, tableName);
        for (Row r : rowsOf(tableName)) {
            if (criteria == null || (other == null ? RowMatcher.matches(criteria, Collections.singletonMap(tableName, r))
                    : matchesWithRelated(criteria, tableName, r, other))) {
                result.add(r);
            }
        }
        return result;
    }

    /** A table of this object, related to the given one by a foreign key, that the criteria names (as a joined select reads them); null for none. */
    private String otherTable(Criteria c, String tableName) {
        if (c.getLeftCriteria() != null) {
            String left = otherTable(c.getLeftCriteria(), tableName);
            return left != null ? left : otherTable(c.getRightCriteria(), tableName);
        }
        String alias = c.getColumn() == null ? null : c.getColumn().getTableAlias();
        if (alias == null || alias.equalsIgnoreCase(tableName) || !tables.containsKey(alias)) {
            return null;
        }
        try {
            boolean keyed = !com.adventnet.db.persistence.metadata.util.MetaDataUtil.getForeignKeys(tableName, alias).isEmpty()
                    || !com.adventnet.db.persistence.metadata.util.MetaDataUtil.getForeignKeys(alias, tableName).isEmpty();
            return keyed ? alias : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the criteria holds for the row with a row of the other table that a foreign key relates to it. */
    private boolean matchesWithRelated(Criteria criteria, String tableName, Row r, String other) throws DataAccessException {
        for (Row o : rowsOf(other)) {
            Map<String, Row> pair = new HashMap<>();
            pair.put(tableName, r);
            pair.put(other, o);
            if ((refers(tableName, r, other, o) || refers(other, o, tableName, r)) && RowMatcher.matches(criteria, pair)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the row of the slave table refers to the row of the master table by a foreign key. */
    private static boolean refers(String slave, Row s, String master, Row m) throws DataAccessException {
        try {
            for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getForeignKeysOf(slave, master)) {
                boolean all = !fk.getFkColumns().isEmpty();
                for (int i = 0; i < fk.getFkColumns().size(); i++) {
                    all &= Row.sameValue(s.get(fk.getFkColumns().get(i)), m.get(fk.getFkRefColumns().get(i)));
                }
                if (all) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage());
        }
    }

    private List<Row> matching(String tableName, Row condition) {
        List<Row> result = new ArrayList<>();
        Join join = condition == null ? null : joinOf(tableName, condition.getTableName());
        for (Row r : rowsOf(tableName)) {
            Map<String, Row> pair = new HashMap<>();
            pair.put(tableName, r);
            if (condition != null) {
                pair.put(condition.getTableName(), condition);
            }
            if (condition == null || (join == null ? r.matches(condition) : linked(join, pair))) {
                result.add(r);
            }
        }
        return result;
    }

    /** The kept join between two other tables (a row of one is the condition for the rows of the other it links to), or null. */
    private Join joinOf(String tableName, String otherTable) {
        for (Join join : tableName.equals(otherTable) ? Collections.<Join>emptyList() : joins) {
            if (join.getBaseTableAlias().equals(tableName) && join.getReferencedTableAlias().equals(otherTable)
                    || join.getBaseTableAlias().equals(otherTable) && join.getReferencedTableAlias().equals(tableName)) {
                return join;
            }
        }
        return null;
    }

    /** The rows of the table that the join links to a row of the join's other table, where the criteria holds for the pair. */
    private List<Row> matching(String tableName, Criteria criteria, Join join) throws DataAccessException {
        boolean tableIsBase = join.getBaseTableAlias().equals(tableName);
        String other = tableIsBase ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        String[] mine = tableIsBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = tableIsBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            for (Row o : rowsOf(other)) {
                boolean linked = true;
                for (int i = 0; mine != null && i < mine.length; i++) {
                    linked &= Row.sameValue(r.get(mine[i]), o.get(theirs[i]));
                }
                Map<String, Row> pair = new HashMap<>();
                pair.put(tableName, r);
                pair.put(other, o);
                if (linked && (join.getCriteria() == null || RowMatcher.matches(join.getCriteria(), pair))
                        && (criteria == null || RowMatcher.matches(criteria, pair))) {
                    result.add(r);
                    break;
                }
            }
        }
        return result;
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName) {
        return first(rowsOf(tableName));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        return first(matching(tableName, criteria));
    }

    @Override
    public Row getRow(String tableName, Row condition) {
        return first(matching(tableName, condition));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return first(matching(tableName, criteria, join));
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Row getFirstRow(String tableName, Row condition) {
        return getRow(tableName, condition);
    }

    @Override
    public Row getLastRow(String tableName) {
        List<Row> rows = rowsOf(tableName);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    @Override
    public Row findRow(Row row) {
        return findSame(row);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row condition) {
        return matching(tableName, condition).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return matching(tableName, criteria, join).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).stream();
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getFirstValue(String tableName, int columnIndex) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            values.add(r.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    /** The value of the column at that index (as Row.get(int) counts) of the first row meeting the criteria. */
    @Override
    public Object getValue(String tableName, int columnIndex, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnIndex);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition, Join join) throws DataAccessException {
        Row r = getRow(tableName, condition, join);
        return r == null ? null : r.get(columnName);
    }

    /** The joins relating the object's tables, kept with it. */
    private final List<Join> joins = new ArrayList<>();

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    /** The first row of the table that the join links to a row of the join's other table matching the condition. */
    @Override
    public Row getRow(String tableName, Row condition, Join join) throws DataAccessException {
        String other = join.getBaseTableAlias().equals(tableName) ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        for (Row o : matching(other, condition)) {
            for (Row r : matching(tableName, null, join)) {
                Map<String, Row> pair = new HashMap<>();
                pair.put(tableName, r);
                pair.put(other, o);
                if (linked(join, pair)) {
                    return r;
                }
            }
        }
        return null;
    }

    private static boolean linked(Join join, Map<String, Row> pair) {
        Row base = pair.get(join.getBaseTableAlias());
        Row ref = pair.get(join.getReferencedTableAlias());
        for (int i = 0; i < join.getNumberOfColumns(); i++) {
            if (!Row.sameValue(base.get(join.getBaseTableColumn(i)), ref.get(join.getReferencedTableColumn(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Sets the column in every row of the table (none when it has no rows). */
    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        set(tableName, columnName, value, (Criteria) null);
    }

    @Override
    public void set(String tableName, int columnIndex, Object value) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) {
            throw new DataAccessException("No row of " + tableName + " to set column " + columnIndex + " in");
        }
        r.set(columnIndex, value);
        updateRow(r);
    }

    @Override
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.tables.computeIfAbsent(tableName, t -> new ArrayList<>()).add(r);
        }
        return d;
    }

    /**
     * The rows of the condition's table that match it, with the rows of the other named tables that hold
     * the same values in the columns of the matched row's primary key, or refer to it by a foreign key, and the rows
     * reached further by foreign keys (below); copies, so that a change to the part
     * leaves this object as it is.
     */
    @Override
    public DataObject getDataObject(List<String> tableNames, Row condition) {
        WritableDataObject d = new WritableDataObject();
        List<Row> matched = matching(condition.getTableName(), condition);
        Map<Row, String> taken = new IdentityHashMap<>();
        for (String table : tableNames) {
            List<com.adventnet.db.persistence.metadata.ForeignKeyDefinition> fks = new ArrayList<>();
            if (!table.equals(condition.getTableName())) {
                try {
                    fks = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getForeignKeysOf(table, condition.getTableName());
                } catch (Exception e) {
                    // no key between the two: related by the primary key's columns alone
                }
            }
            for (Row r : rowsOf(table)) {
                boolean related = false;
                for (Row m : matched) {
                    if (r == m) {
                        related = true;
                        break;
                    }
                    boolean all = !m.getPKColumns().isEmpty();
                    for (String c : m.getPKColumns()) {
                        all &= r.getColumns().contains(c) && Row.sameValue(r.get(c), m.get(c));
                    }
                    related |= all && fks.isEmpty() && !table.equals(condition.getTableName());
                    for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : fks) {
                        boolean refers = !fk.getFkColumns().isEmpty();
                        for (int i = 0; i < fk.getFkColumns().size(); i++) {
                            refers &= Row.sameValue(r.get(fk.getFkColumns().get(i)), m.get(fk.getFkRefColumns().get(i)));
                        }
                        related |= refers;
                    }
                }
                if (related) {
                    d.tables.computeIfAbsent(table, t -> new ArrayList<>()).add(r.clone());
                    taken.put(r, table);
                }
            }
        }
        // Then, as far as they reach, the rows that a matched row refers to by a foreign key, and the rows
        // that refer by one to a row taken (a template's recipients, through the mediator row it refers to).
        for (boolean grown = true; grown; ) {
            grown = false;
            for (String table : tableNames) {
                if (table.equals(condition.getTableName())) {
                    continue;
                }
                for (Row r : rowsOf(table)) {
                    if (!taken.containsKey(r) && (refersTo(r, table, taken) || refersTo(matched, condition.getTableName(), r, table))) {
                        d.tables.computeIfAbsent(table, t -> new ArrayList<>()).add(r.clone());
                        taken.put(r, table);
                        grown = true;
                    }
                }
            }
        }
        return d;
    }

    /** Whether the row of the table refers by one of its foreign keys to one of the rows taken. */
    private static boolean refersTo(Row r, String table, Map<Row, String> taken) {
        for (Map.Entry<Row, String> t : taken.entrySet()) {
            if (refersTo(Collections.singletonList(r), table, t.getKey(), t.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the rows of the table refers by one of its foreign keys to the row of the master table. */
    private static boolean refersTo(List<Row> rows, String table, Row master, String masterTable) {
        com.adventnet.db.persistence.metadata.TableDefinition td =
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.findTableDefinition(table);
        if (td == null) {
            return false;
        }
        for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (!fk.getMasterTableName().equalsIgnoreCase(masterTable) || fk.getFkColumns().isEmpty()) {
                continue;
            }
            for (Row r : rows) {
                boolean refers = true;
                for (int i = 0; i < fk.getFkColumns().size(); i++) {
                    Object value = r.get(fk.getFkColumns().get(i));
                    refers &= value != null && Row.sameValue(value, master.get(fk.getFkRefColumns().get(i)));
                }
                if (refers) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void sortRows(String tableName, SortColumn... sortColumns) {
        List<Row> rows = tables.get(tableName);
        if (rows == null) {
            return;
        }
        Comparator<Row> order = null;
        for (SortColumn s : sortColumns) {
            Comparator<Row> c = (a, b) -> compareValues(a.get(s.getColumnName()), b.get(s.getColumnName()));
            c = s.isAscending() ? c : c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Adds the other's rows (a row with the primary key of one here takes its place) and its pending operations. */
    @Override
    public void merge(DataObject other) throws DataAccessException {
        checkWritable();
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            List<Row> rows = tables.computeIfAbsent(e.getKey(), t -> new ArrayList<>());
            for (Row r : e.getValue()) {
                Row existing = findSame(r);
                if (existing == null) {
                    rows.add(r);
                } else if (existing != r) {
                    rows.set(rows.indexOf(existing), r);
                    if (r.operation == 0) {
                        removeOperations(existing);
                    }
                }
            }
        }
        for (ActionInfo a : o.operations) {
            if (!operations.contains(a)) {
                operations.add(a);
            }
        }
        for (Map.Entry<String, List<Row>> e : o.deletedRows.entrySet()) {
            deletedRows.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).addAll(e.getValue());
        }
    }

    /** Adds all the other's rows and pending operations. */
    @Override
    public void append(DataObject other) throws DataAccessException {
        checkWritable();
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            tables.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).addAll(e.getValue());
        }
        operations.addAll(o.operations);
    }

    /**
     * The operations that turn this data object into the newer one: its rows that the newer lacks are
     * deleted, the newer's rows that this lacks are inserted, and rows whose values differ are updated.
     */
    @Override
    public DataObject diff(DataObject newer) {
        WritableDataObject n = (WritableDataObject) newer;
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row old : e.getValue()) {
                Row now = n.findSame(old);
                if (now == null) {
                    d.tables.computeIfAbsent(e.getKey(), t -> new ArrayList<>());
                    d.addOperation(ActionInfo.DELETE, old);
                    d.deletedRows.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).add(old);
                } else if (!now.equals(old)) {
                    Row changed = old.clone();
                    for (String c : now.getColumns()) {
                        if (!Row.sameValue(now.get(c), old.get(c))) {
                            changed.set(c, now.get(c));
                        }
                    }
                    d.tables.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).add(changed);
                    d.addOperation(ActionInfo.UPDATE, changed);
                }
            }
        }
        for (Map.Entry<String, List<Row>> e : n.tables.entrySet()) {
            for (Row now : e.getValue()) {
                if (findSame(now) == null) {
                    Row added = now.clone();
                    d.tables.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).add(added);
                    d.addOperation(ActionInfo.INSERT, added);
                }
            }
        }
        return d;
    }

    /** A copy with copies of the rows and of the pending operations. */
    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        Map<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row c = r.clone();
                copies.put(r, c);
                rows.add(c);
            }
            d.tables.put(e.getKey(), rows);
        }
        for (ActionInfo a : operations) {
            Row c = copies.get(a.getValue());
            d.operations.add(new ActionInfo(a.getOperation(), c == null ? a.getValue().clone() : c));
        }
        for (Map.Entry<String, List<Row>> e : deletedRows.entrySet()) {
            d.deletedRows.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return d;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("<DataObject");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row r : e.getValue()) {
                s.append("\n  ").append(r);
            }
        }
        return s.append("\n  operations: ").append(operations).append('>').toString();
    }
}
