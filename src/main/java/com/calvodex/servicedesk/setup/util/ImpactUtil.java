package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Impact Related Utilities: the impacts (ImpactDefinition) as the older API lists them.
 */
public class ImpactUtil {

    private static ImpactUtil impactUtil = null;

    private static final Logger LOGGER = Logger.getLogger(ImpactUtil.class.getName());

    private ImpactUtil() {
    }

    public static synchronized ImpactUtil getInstance() {
        if (impactUtil == null) {
            impactUtil = new ImpactUtil();
        }
        return impactUtil;
    }

    /**
     * Get the Impact details for the given Impact ID
     *
     * @param impactID
     * @return LinkedHashMap -> ImpactDetails[OPERATIONSTATUS,MESSAGE,ImpactID{ID,NAME}]; null for a null id
     * @throws Exception
     */
    public LinkedHashMap getImpactDetails(Long impactID) throws Exception {
        if (impactID == null) {
            return null;
        }
        DataObject impactDO = DataAccessUtil.getInstance().get("ImpactDefinition", new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"), impactID, QueryConstants.EQUAL));
        LinkedHashMap hashOutput = getImpactDetails(impactDO, "Details fetched successfully for ImpactID: " + impactID);
        if (impactDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the ImpactID: {0}", impactID);
            hashOutput.put("MESSAGE", "No detail is available for ImpactID: " + impactID);
        }
        return hashOutput;
    }

    /**
     * Get all impact details, by name
     *
     * @return LinkedHashMap -> ImpactDetails[OPERATIONSTATUS,MESSAGE,ImpactID{ID,NAME}]
     * @throws Exception
     */
    public LinkedHashMap getImpactDetails() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ImpactDefinition", "NAME"), true));
        DataObject impactDO = DataAccessUtil.getInstance().get(sql);
        LinkedHashMap hashOutput = getImpactDetails(impactDO, "Impact details fetched successfully");
        if (impactDO.isEmpty()) {
            hashOutput.put("MESSAGE", "No detail is available for Impact.");
        }
        return hashOutput;
    }

    private LinkedHashMap getImpactDetails(DataObject impactDO, String message) throws Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        hashOutput.put("OPERATIONSTATUS", impactDO.isEmpty() ? "Failure" : "Success");
        hashOutput.put("MESSAGE", message);
        Iterator itr = impactDO.getRows("ImpactDefinition");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            LinkedHashMap hashRow = new LinkedHashMap();
            hashRow.put("ID", row.get("IMPACTID"));
            hashRow.put("NAME", row.get("NAME"));
            hashOutput.put(row.get("IMPACTID"), hashRow);
        }
        return hashOutput;
    }
}
