package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil
{
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;
	public static DataAccessUtil dataAccess = null;
    private static WorkOrderUtil woUtil = null;

	/**
	 * Counts changes per change type for a chart, joined to ChangeTypeDefinition for the color
	 * code. critTime must be non-null since the other criteria are chained onto it.
	 */
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime,String siteId) throws Exception
    {
        logger.log(Level.FINER, "getcvmodelforchangetypechart() cri::" + critTime + " siteid::" + siteId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID");
        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(col.count());
        sql.addGroupByColumn(colType);
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long("2"),0);
        Criteria siteCri = null;
        // Without a site ID, or when no restriction criteria comes back, the chart is not limited
        // by site or group.
        if(siteId != null)
        {
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
        }
        if(siteCri != null)
        {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        }
        else
        {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }
        // At most 100 rows are returned.
        sql.setRange(new Range(0,100));
        logger.log(Level.FINER, "getcvmodelforchangetypechart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
    }

	/**
	 * Creates a change as a new record, not a copy.
	 */
	public DataObject addChange(HashMap bfKeyVals,String realPath) throws Exception
    {
        return addChange(bfKeyVals, realPath, "ADD");
    }

	public DataObject addChange(HashMap bfKeyVals,String realPath,String operation) throws Exception
    {
        logger.log(Level.FINER, "addchange() keyval::" + bfKeyVals + " realpath::" + realPath);
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        DataObject changeDO = rUtil.getPersistenceRemote().constructDataObject();
        Row changeRow = new Row("ChangeDetails");
        changeRow.set("TITLE",bfKeyVals.get("TITLE"));
        String reqId = (String)bfKeyVals.get("INITIATORID");
        String reqName = (String)bfKeyVals.get("reqName");
        boolean userEmpty = false;
        // When both the requester ID and name are blank, no initiator is recorded.
        if((reqId == null && (reqName == null || reqName.equals(""))) || (reqId != null && reqId.equals("") && (reqName == null || reqName.equals(""))))
        {
            userEmpty = true;
        }
        if(!userEmpty)
        {
            Long rId = null;
            if(reqId != null && !reqId.equals(""))
            {
                rId = new Long(reqId);
            }
            // A name without an ID is checked together with the logged-in user's ID.
            if(rId == null)
            {
                rId = userId;
            }
            if(ServiceDeskUtil.getInstance().isMSPLicense())
            {
                String siteIdStr = (String)bfKeyVals.get("SITEID");
                Long siteIdL = null;
                if(siteIdStr != null)
                {
                    siteIdL = new Long(siteIdStr);
                }
                reqId = woUtil.checkForUser(rId,reqName, siteIdL);
            }
            else
            {
                reqId = woUtil.checkForUser(rId,reqName);
            }
            // If checkForUser returns null, INITIATORID stays unset.
            if(reqId != null)
            {
                changeRow.set("INITIATORID",new Long(reqId));
            }
        }
        setValueToRow(changeRow,bfKeyVals,"TECHNICIANID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CATEGORYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"SUBCATEGORYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"ITEMID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"PRIORITYID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"URGENCYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"RISKID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"IMPACTID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"SITEID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"GROUPID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"WFID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"TEMPLATEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGETYPEID","-1","Long");
        // A missing or "-1" stage starts the change at the Submission stage.
        if(bfKeyVals.get("WFSTAGEID")==null || bfKeyVals.get("WFSTAGEID").equals("-1"))
        {
            changeRow.set("WFSTAGEID",ChangeAdminUtil.getInstance().getStageId("Submission"));
        }
        else
        {
            setValueToRow(changeRow,bfKeyVals,"WFSTAGEID","-1","Long");
        }
        setValueToRow(changeRow,bfKeyVals,"WFSTATUSID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"REASONFORCHANGEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGEMANAGERID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"ISRETROSPECTIVE","-1","Boolean");
        setValueToRow(changeRow,bfKeyVals,"ISEMERGENCY","-1","Boolean");

        Row resRow = new Row("ChangeResolution");
        resRow.set("CHANGEID",changeRow.get("CHANGEID"));
		if(bfKeyVals.get("IMPACTDESC") != null && !bfKeyVals.get("IMPACTDESC").equals(""))
		{
			resRow.set("IMPACTDESC",bfKeyVals.get("IMPACTDESC"));
			resRow.set("IMPACTDESC_ON",new Long(System.currentTimeMillis()));
			resRow.set("IMPACTDESC_BY",HdServiceDeskUtil.getInstance().getUserId());
		}
        if(bfKeyVals.get("SERVICEID") != null){
            // SERVICEID and ASSETID hold String arrays. Each entry must parse as a Long and gets
            // one link row.
            String[] services = (String[])bfKeyVals.get("SERVICEID");
            for (int cnt=0;cnt<services.length;cnt++) {
                Row serRow = new Row("ChangeToService");
                serRow.set("CHANGEID",changeRow.get("CHANGEID"));
                serRow.set("SERVICEID",new Long(services[cnt]));
                changeDO.addRow(serRow);
            }
        }
        if(bfKeyVals.get("ASSETID") != null){
            String[] assets = (String[])bfKeyVals.get("ASSETID");
            for (int cnt=0;cnt<assets.length;cnt++) {
                Row assetRow = new Row("ChangeToAsset");
                assetRow.set("CHANGEID",changeRow.get("CHANGEID"));
                assetRow.set("ASSETID",new Long(assets[cnt]));
                changeDO.addRow(assetRow);
            }
        }
        // WFSTATUSID is required, and a missing key fails here.
        Long statusId = new Long(bfKeyVals.get("WFSTATUSID").toString());
        Long compId = ChangeAdminUtil.getInstance().completedID;
        Long cancId = ChangeAdminUtil.getInstance().canceledID;
        // A completed or canceled status counts as closing. COMPLETEDTIME then falls back to now
        // if none was given and gets its own history diff below, so compTimeL is set whenever
        // itsClosing is true.
        Boolean itsClosing = statusId.equals(compId) || statusId.equals(cancId);
        Long compTimeL = null;
        String schStartTime = (String)bfKeyVals.get("SCHEDULEDSTARTTIME");
        String schEndTime = (String)bfKeyVals.get("SCHEDULEDENDTIME");
        String compTime = (String)bfKeyVals.get("COMPLETEDTIME");
        if(schStartTime != null && !schStartTime.equals(""))
        {
            long crTime  = com.adventnet.servicedesk.common.DateTime.dateInLong(schStartTime);
            changeRow.set("SCHEDULEDSTARTTIME",new Long(crTime));
        }
        if(schEndTime != null && !schEndTime.equals("")){
            long crTime  = com.adventnet.servicedesk.common.DateTime.dateInLong(schEndTime);
            changeRow.set("SCHEDULEDENDTIME",new Long(crTime));
        }
        if(compTime != null && !compTime.equals(""))
        {
            compTimeL = com.adventnet.servicedesk.common.DateTime.dateInLong(compTime);
            changeRow.set("COMPLETEDTIME",compTimeL);
        }
        else if(itsClosing )
        {
            compTimeL = System.currentTimeMillis();
            changeRow.set("COMPLETEDTIME",compTimeL);
            logger.log(Level.FINE, "addChange(): status is getting closed.. updating the completed time: ");
        }
        pcUtil.addUDFFields("Change_Fields","CHANGEID",changeRow.get("CHANGEID"),bfKeyVals, changeDO);
        changeRow.set("CREATEDTIME",System.currentTimeMillis());

        String fullDesc = (String)bfKeyVals.get("FULL_DESCRIPTION");
        Row descRow = new Row("ChangeToDescription");
        // A COPY leaves the description out here because the modified description needs the new
        // change ID, which exists only after the add below.
        if(operation == null || operation.equals("COPY"))
        {
            changeDO.addRow(changeRow);
        }
        else            //New records
        {
            fullDesc = pcUtil.getModifiedDescription(fullDesc);
			// The summary column keeps the HTML-stripped text trimmed to 245 characters, and the
			// full text goes to ChangeToDescription.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc, 245);
            changeRow.set("DESCRIPTION",trimmedDesc);
            changeDO.addRow(changeRow);
            descRow.set("CHANGEID", changeRow.get("CHANGEID"));
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.addRow(descRow);
        }

        changeDO.addRow(resRow);
        String stComment = null;
        stComment = (String)bfKeyVals.get("STATUSCOMMENTS");

        // Approval details are filled in before the first add so they are stored with the change.
        ChangeManagementUtil.getInstance().updateApprovalDetails(changeDO, changeRow, false);
        changeDO = rUtil.add(changeDO,new ArrayList());
        Long changeID = (Long) changeDO.getFirstValue("ChangeDetails","CHANGEID");
        Row historyRow = null;
        Object hisId = null;
        // Runs after the first add so changeID is the stored ID. OLDCHANGEID must be a Long in the
        // map.
        if(operation != null && operation.equals("COPY"))
        {
            fullDesc = ChangeManagementUtil.getInstance().getModifiedDesc(fullDesc, "Change", changeID, (Long) bfKeyVals.get("OLDCHANGEID"));
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc, 245);
            changeRow.set("DESCRIPTION",trimmedDesc);
            changeDO.updateRow(changeRow);
            descRow.set("CHANGEID", changeRow.get("CHANGEID"));
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.addRow(descRow);

            historyRow = pcUtil.createHistoryRow(changeID, userId, "COPY", "Change");
			changeDO.addRow(historyRow);
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
            Long oldChangeId = (Long)bfKeyVals.get("OLDCHANGEID");
            hisId = historyRow.get("HISTORYID");
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CHANGEID", oldChangeId.toString(), changeID.toString(), "Change"));
        }
        else
        {
            historyRow = pcUtil.createHistoryRow(changeID, userId, "CREATE", "Change");

            changeDO.addRow(historyRow);
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
            hisId = historyRow.get("HISTORYID");
            String[] images = null;
            Object img = bfKeyVals.get("INLINEIMAGES");
            // INLINEIMAGES may arrive as one String or as a String array. A single value is
            // wrapped so the call below always gets an array.
            if(img instanceof String)
            {
                images =new String[1];
                images[0]=(String)img;
            }
            else
            {
                images = (String[])img;
            }
            // Image URLs are rewritten with the change ID, so this must follow the add.
            fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData(fullDesc, changeRow.get("CHANGEID"), images, (String)bfKeyVals.get("MOD_IND"), (String)null, realPath);
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.updateRow(descRow);
        }
        // The initial stage and status are recorded as history diffs with an empty old value.
        Long sgId = (Long) changeRow.get("WFSTAGEID");
        if(sgId != null)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTAGEID", "", sgId.toString(), "Change"));
        }
        Long stId = (Long) changeRow.get("WFSTATUSID");
        if(stId != null)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTATUSID", "", stId.toString(), "Change"));
        }
        if(itsClosing)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "COMPLETEDTIME", "", compTimeL.toString(), "Change"));
        }
        // The second write stores the history rows and description changes gathered after the
        // first add. SLA is then applied to the stored change.
        changeDO = rUtil.update(changeDO,new ArrayList());
        changeDO = ChangeManagementUtil.getInstance().applySLAForChange(changeDO,true,true,true,true,null);
        Row chgR = changeDO.getRow("ChangeDetails");
        Long chId = (Long)chgR.get("CHANGEID");
        Long stageID = (Long)chgR.get("WFSTAGEID");
        Long statusID = (Long)chgR.get("WFSTATUSID");
        if((chId != null) & (stageID != null) && statusID != null && userId != null)
        {
            String chIdS = chId.toString();
            String stageIDS = stageID.toString();
            String statusIDS = statusID.toString();
            String userIdS = userId.toString();
            // Status comments are written only when change, stage, status and user IDs are all
            // known.
            ChangeManagementUtil.getInstance().updateChangeStatusComments(chIdS,stageIDS,statusIDS, userIdS, stComment);
        }
        logger.log(Level.FINER, "addchange() do::" + changeDO);
        return changeDO;
    }

    /**
     * Copies one form value into the row. Values equal to comp or to "0" leave the column unset. A
     * "Long" value such as "42" is stored as 42L, and any type other than Integer or Long is
     * stored as the raw string. Every key read here must hold a String.
     */
    public void setValueToRow(Row row, HashMap<String,String> keyVals, String colName, String comp, String type) throws Exception
    {
        logger.log(Level.FINER, "setvaluetorow() row::" + row + " keyval::" + keyVals + "colname::" + colName + "comp::" + comp + "type::" + type);
        String value = keyVals.get(colName);
		// ISEMERGENCY takes its value from the ISEMERGENCYHID key, not from its own key.
		if(colName.equals("ISEMERGENCY"))
		{
			value = keyVals.get("ISEMERGENCYHID");
		}
        if(value != null && !value.equals(comp) && !value.equals("0"))
        {
            Object val = value;
            if(type.equals("Integer"))
            {
                val = new Integer(value);
            }
            else if(type.equals("Long"))
            {
                if(value != null && !value.equals("0") && !value.equals("-1"))
                {
                    val = new Long(value);
                }
            }
            row.set(colName,val);
        }
        // Boolean columns are always set, even when the key is missing. Only a value that
        // Boolean.valueOf reads as true ("true" in any case) gives true, while null, "-1" or "yes"
        // give false. This overwrites any raw string the block above may have stored.
        if(type.equals("Boolean"))
        {
            if(value != null && !Boolean.valueOf(value).equals(false))
            {
                row.set(colName,true);
            }
            else
            {
                row.set(colName,false);
            }
        }
    }

    public ArrayList getSubmittedUserList(Long itemId, String notifyTo) throws Exception
    {
        logger.log(Level.FINER, "getsubmitteduserlist() itemid::" + itemId + "notifyto::" + notifyTo);
        Criteria crit = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), new Long(itemId),0);
        ArrayList list = new ArrayList();
        // notifyTo is a comma-separated list of user IDs. When it is null or empty, every CAB
        // member of the change is returned. Results are the USERID values as strings.
        if(notifyTo != null && !notifyTo.equals(""))
        {
            String[] notify = notifyTo.split(",");
            Long[] selectedIds = new Long[notify.length];
            for(int i=0; i<notify.length; i++)
            {
                // Empty entries leave a null slot, so "5,,7" gives [5, null, 7].
                if(!notify[i].equals(""))
                {
                    selectedIds[i] = Long.parseLong(notify[i]);
                }
            }
            crit = crit.and(new Criteria(Column.getColumn("ChangeToCAB", "USERID"),selectedIds, 8));
        }
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(crit);
        DataObject currentList = dataAccess.get(sql);
        Iterator users = currentList.getRows("ChangeToCAB");
        while(users.hasNext())
        {
            Row row = (Row)users.next();
            list.add(row.get("USERID").toString());
        }
        logger.log(Level.FINER, "getsubmitteduserlist() list::" + list);
        return list;
    }

    public SelectQueryImpl getChangeCABSql() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB", "*"));
        return sql;
    }

    public DataObject getChangeCAB(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getchangecab() changeid::" + changeId);
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0));
        DataObject currentList = dataAccess.get(sql);
        logger.log(Level.FINER, "getchangecab() do::" + currentList);
        return currentList;
    }

    /**
     * Adds one ChangeToCAB row per user ID. A single history row is shared by all members and made
     * on the first one, so an empty list writes no history. Each member gets its own CAB_MEMBER
     * diff.
     */
    public void updateChangeCAB(Long changeId,ArrayList<String> updateList, Long loginUserID) throws Exception
    {
        logger.log(Level.FINER, "updatechangecab() changeid::" + changeId + " list::" + updateList + " uid::" + loginUserID);
        DataObject currentList = rUtil.getPersistenceRemote().constructDataObject();
        Row historyRow = null;

        Iterator<String> ir = updateList.iterator();
        while(ir.hasNext())
        {
            String userId = ir.next();
            Long userIdL = new Long(userId);
            Row row = new Row("ChangeToCAB");
            row.set("CHANGEID",changeId);
            row.set("USERID",userIdL);
            currentList.addRow(row);
            if(historyRow == null){
                historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId), loginUserID, "ADD", "Change");
                currentList.addRow(historyRow);
            }
            Object hisId = historyRow.get("HISTORYID");
            currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
        }
        logger.log(Level.FINER, "updatechangecab() currentlist::" + currentList);
        currentList = rUtil.getPersistenceRemote().update(currentList);
    }

    public DataObject getCmCoCrDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getcmcocrdo() changeid::" + changeId);

        ChangeManagementUtil.getInstance();
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();

        DataObject dObj = (DataObject)hMapLcl.get("ChangeDetailsFull");
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: " + dObj);

        // When the thread-local map holds ChangeDetailsFull, that object is returned and no query
        // runs. changeId is used only for the query.
        if(dObj != null)
        {
            return dObj;
        }

	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEMANAGERID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","INITIATORID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        // The three aliases join user details separately for technician, requester and change
        // manager.
        pcUtil.addAaaUserToSQL( sq,"TECHNICIANID","ChangeDetails","ChangeOwner");
        pcUtil.addAaaUserToSQL( sq,"INITIATORID","ChangeDetails","ChangeRequester");
        pcUtil.addAaaUserToSQL( sq,"CHANGEMANAGERID","ChangeDetails","ChangeManager");
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),new Long(changeId),0);
        sq.setCriteria(crit);
        dObj = dataAccess.get(sq);
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: " + dObj);

	    return dObj;
    }

    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getchangeroelusermappingdo() changeid::" + changeId);

        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"), new Long(changeId), 0));
        DataObject dObj = dataAccess.get(sq);
        logger.log(Level.FINER, "getchangeroleusermappingdo() dobj::" + dObj);

	    return dObj;
    }

}
