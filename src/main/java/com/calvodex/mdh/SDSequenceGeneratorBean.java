package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

/**
 * The sequence store of the help desks other than the default: each help desk's batch ends of the MDH tables'
 * sequences are rows of SDSeqGenState, under its HELPDESKID.
 */
public class SDSequenceGeneratorBean extends SequenceGeneratorBean {
    @Override
    protected String getTableName() {
        return "SDSeqGenState";
    }

    @Override
    protected Criteria getCriteria(String name) {
        return super.getCriteria(name).and(new Criteria(Column.getColumn(getTableName(), "HELPDESKID"), getHelpdeskId(), QueryConstants.EQUAL));
    }

    @Override
    protected Row newRow(String name) {
        Row row = super.newRow(name);
        row.set("HELPDESKID", getHelpdeskId());
        return row;
    }

    private Long getHelpdeskId() {
        MDHSettings settings = MDHSettings.getInstance();
        return settings.isHelpDeskCreationInProcess() ? settings.getNewHelpDeskId() : MDHThreadLocal.getHelpdesk();
    }
}
