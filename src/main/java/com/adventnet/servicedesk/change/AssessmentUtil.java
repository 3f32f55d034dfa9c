/*
 * Creates, reads, updates and deletes rows of the AssessmentDetails table, the assessments
 * recorded against a change. It also turns those rows into string maps for a form. Reads build a
 * select query and run it through DataAccessUtil. Writes go through the ResourcesUtil held by a
 * lazily created shared instance. getValuesForNewAssessment and getValuesForEdit fill the same
 * four keys, so one form can show either case. addNewAssessment and updateAssessment read the same
 * request parameters in the same way.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AssessmentUtil
{
    /**
     * Shared instance; it stays null until the first getInstance call builds it.
     */
    private static AssessmentUtil aUtil = null;
    
    private ResourcesUtil rUtil = null;
    private ChangeManagementUtil cUtil = null;
    private ProblemAndChangeUtil pcUtil = null;
    
    /**
     * Private, so instances come only from getInstance. If a helper lookup throws, the exception
     * leaves getInstance with aUtil still null, and the next call tries again.
     */
    private AssessmentUtil() throws Exception
    {
        rUtil = ResourcesUtil.getInstance();
        cUtil = ChangeManagementUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
    }
    
    public static AssessmentUtil getInstance() throws Exception
    {
		if (aUtil == null) {
			aUtil = new AssessmentUtil();
		}
		return aUtil;
	}
    
    /**
     * Defaults for a blank form. The assessor is preset to the current user's id as a string, and
     * the other three keys are empty strings.
     */
    public HashMap getValuesForNewAssessment(HttpServletRequest request) throws Exception
    {
        HashMap map = new HashMap();
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        map.put("ASSESSEDBY", userId.toString());
        map.put("ASSESSEDDATE", "");
        map.put("ESTIMATEDCOST", "");
        map.put("RECOMMENDATIONS", "");        
        return map;
    }
    
    /**
     * Loads the row whose ASSESSMENTID matches and takes the first AssessmentDetails row. When the
     * assessor column is null the ASSESSEDBY key is left out rather than set to null. The date is
     * formatted for the current account, with "N/A" passed as the fallback text. Cost and
     * recommendations go in as the raw column values, not as strings.
     */
    public HashMap getValuesForEdit(Long assessId, HttpServletRequest request) throws Exception
    {
        HashMap map = new HashMap();
        Long accountId = HdServiceDeskUtil.getInstance().getAccountId();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AssessmentDetails"));
        sql.addSelectColumn(Column.getColumn("AssessmentDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AssessmentDetails", "ASSESSMENTID"), assessId, QueryConstants.EQUAL));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        Row assessRow = assessDO.getRow("AssessmentDetails");
        if (assessRow.get("ASSESSEDBY") != null) {
			map.put("ASSESSEDBY", assessRow.get("ASSESSEDBY").toString());
		}
        map.put("ASSESSEDDATE", SDUtil.getDateAsString(accountId, (Long) assessRow.get("ASSESSEDDATE"),"N/A"));
        map.put("ESTIMATEDCOST", assessRow.get("ESTIMATEDCOST"));
        map.put("RECOMMENDATIONS", assessRow.get("RECOMMENDATIONS"));        
        return map;
    }
    
    /**
     * Builds one new row from the request and adds it in a single rUtil.add call. CHANGEID and a
     * non-sentinel ASSESSEDBY must be numeric strings, or new Long throws NumberFormatException.
     */
    public void addNewAssessment(HttpServletRequest request) throws Exception
    {
        String changeId = request.getParameter("CHANGEID");
        DataObject assessDO = rUtil.constructDataObject();
        Row assessRow = new Row("AssessmentDetails");
        assessRow.set("CHANGEID", new Long(changeId));
        assessRow.set("RECOMMENDATIONS", request.getParameter("RECOMMENDATIONS"));
        
        // The date text must match "dd MMM yyyy", for example "05 Mar 2021", before
        // DateTime.dateInLong turns it into a long.
        long crTime = DateTime.dateInLong(request.getParameter("ASSESSEDDATE"), "dd MMM yyyy");
        assessRow.set("ASSESSEDDATE", new Long(crTime));
        // "-1" means that no assessor was picked, so the column is left unset.
        if (!request.getParameter("ASSESSEDBY").equals("-1")) {
			assessRow.set("ASSESSEDBY", new Long(request.getParameter("ASSESSEDBY")));
		}
        assessRow.set("ESTIMATEDCOST", request.getParameter("ESTIMATEDCOST"));
        
        assessDO.addRow(assessRow);
        rUtil.add(assessDO);
    }
    
    /**
     * Applies the same parameter handling as addNewAssessment to the existing row. Because "-1"
     * skips the ASSESSEDBY set, the assessor already stored stays unchanged in that case.
     */
    public void updateAssessment(Long assessId, HttpServletRequest request) throws Exception
    {
        String changeId = request.getParameter("CHANGEID");
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AssessmentDetails"));
        sql.addSelectColumn(Column.getColumn("AssessmentDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AssessmentDetails", "ASSESSMENTID"), assessId, QueryConstants.EQUAL));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        Row assessRow = assessDO.getRow("AssessmentDetails");
        assessRow.set("CHANGEID", new Long(changeId));
        assessRow.set("RECOMMENDATIONS", request.getParameter("RECOMMENDATIONS"));
        
        long crTime = DateTime.dateInLong(request.getParameter("ASSESSEDDATE"), "dd MMM yyyy");
        assessRow.set("ASSESSEDDATE", new Long(crTime));
        if (!request.getParameter("ASSESSEDBY").equals("-1")) {
			assessRow.set("ASSESSEDBY", new Long(request.getParameter("ASSESSEDBY")));
		}
        assessRow.set("ESTIMATEDCOST", request.getParameter("ESTIMATEDCOST"));
        // Marks the row as changed in the DataObject, which rUtil.update then persists.
        assessDO.updateRow(assessRow);
        rUtil.update(assessDO);
    }
    
    /**
     * The criteria names the table, so rUtil.delete removes every AssessmentDetails row with this
     * ASSESSMENTID.
     */
    public void deleteAssessment(Long assessId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("AssessmentDetails", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
        rUtil.delete(crit);
    }
    
    /**
     * The result may hold zero, one or many assessment rows for the change.
     */
    public DataObject getAssessmentsFor(Long changeId) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AssessmentDetails"));
        sql.addSelectColumn(Column.getColumn("AssessmentDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AssessmentDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sql);
    }

}
