package com.adventnet.db.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the persistence framework's sequence store: each sequence's last handed-out batch end is a row of
 * SeqGenState (SEQNAME, CURRENTBATCHEND), read and written in the caller's transaction.
 */
public class SequenceGeneratorBean {
    protected String getTableName() {
        return "SeqGenState";
    }

    protected Criteria getCriteria(String name) {
        return new Criteria(Column.getColumn(getTableName(), "SEQNAME"), name, QueryConstants.EQUAL);
    }

    protected Row newRow(String name) {
        Row row = new Row(getTableName());
        row.set("SEQNAME", name);
        return row;
    }

    /** The next batch {first value, batch end} of the generator's sequence, its end stored. */
    public Long[] getNextBatch(SequenceGenerator generator) throws DataAccessException {
        Row row = DataAccess.get(getTableName(), getCriteria(generator.getName())).getFirstRow(getTableName());
        long max = (Long) generator.getMaxValue();
        long start = row == null ? Math.max(1L, (Long) generator.getStartValue())
                : ((Number) row.get("CURRENTBATCHEND")).longValue() + 1;
        if (start > max) {
            throw new DataAccessException("The sequence " + generator.getName() + " has passed its maximum " + max);
        }
        long end = Math.min(max, start + generator.getBatchSize() - 1);
        setBatchEnd(generator.getName(), end);
        return new Long[] {start, end};
    }

    public void setBatchEnd(String name, Long batchEnd) throws DataAccessException {
        UpdateQueryImpl update = new UpdateQueryImpl(getTableName());
        update.setUpdateColumn("CURRENTBATCHEND", batchEnd);
        update.setCriteria(getCriteria(name));
        if (DataAccess.update(update) == 0) {
            Row row = newRow(name);
            row.set("CURRENTBATCHEND", batchEnd);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
    }

    public void removeSequence(String name, String type) throws DataAccessException {
        DataAccess.delete(getTableName(), getCriteria(name));
    }

    public void renameSequenceName(String oldName, String newName) throws DataAccessException {
        UpdateQueryImpl update = new UpdateQueryImpl(getTableName());
        update.setUpdateColumn("SEQNAME", newName);
        update.setCriteria(getCriteria(oldName));
        DataAccess.update(update);
    }
}
