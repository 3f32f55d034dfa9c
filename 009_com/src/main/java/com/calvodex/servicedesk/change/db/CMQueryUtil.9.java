package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds chart queries over ChangeDetails and creates change records with their description,
 * resolution, service, asset and history rows.
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private ResourcesUtil rUtil=null;
	private ProblemAndChangeUtil pcUtil=null;
	public static ChangeTemplateUtil chgTpltUtil=null;
	private static WorkOrderUtil woUtil=null;

	public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {

		logger.log(Level.FINER, "getcvmodelforchart() mod::"+mod+" type::"+type+" cri::"+critTime+" siteid::"+siteId);
		// A null mod throws here. Any value other than URGENCY or IMPACT is charted by priority.
		if(!mod.equals("CHANGETYPE")){
			String tableName = "PriorityDefinition";
			String columnName = "PRIORITYNAME";
			String pkCol = "PRIORITYID";
			if(mod.equals("URGENCY")){
				tableName = "UrgencyDefinition";
				columnName = "NAME";
				pkCol = "URGENCYID";
			}
			else if(mod.equals("IMPACT")){
				tableName = "ImpactDefinition";
				columnName = "NAME";
				pkCol = "IMPACTID";
			}
			else{
				mod = "PRIORITY";
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			// Columns outside the GROUP BY are wrapped in MAX so the query stays valid. The column
			// name is reset so the alias reads as the plain column.
			Column col = Column.getColumn("ChangeDetails","CHANGEID").maximum();
			col.setColumnName("CHANGEID");
			col.setColumnAlias("CHANGEID");

			Column colType = Column.getColumn("ChangeDetails",pkCol).maximum();
			colType.setColumnName(pkCol);
			// Both id columns share pkCol, so the table-qualified aliases keep the ChangeDetails
			// and definition values apart in the model.
			colType.setColumnAlias("ChangeDetails."+pkCol);

			Column colorCodePK = Column.getColumn(tableName,pkCol).maximum();
			colorCodePK.setColumnName(pkCol);
			colorCodePK.setColumnAlias(tableName+"."+pkCol);

			sql.addSelectColumn(col);
			if(mod.equals("IMPACT")){
				Column cc = Column.getColumn("ChangeDetails",pkCol).maximum();
				cc.setColumnName(pkCol);
				cc.setColumnAlias("ChangeDetails."+pkCol);
				sql.addSelectColumn(cc);
				sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
				sql.addJoin(new Join("ChangeDetails",tableName,new String[]{pkCol},new String[]{pkCol},Join.LEFT_JOIN));
			}
			else{
				sql.addSelectColumn(colType);
				sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
				sql.addJoin(new Join("ChangeDetails",tableName,new String[]{pkCol},new String[]{pkCol},Join.LEFT_JOIN));
			}

			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());

			sql.addSelectColumn(colorCodePK);
			Column col1 = Column.getColumn(tableName,columnName).maximum();
			col1.setColumnName(columnName);
			col1.setColumnAlias(tableName+"."+columnName);
			sql.addSelectColumn(col1);

			Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
			// Changes in the Close stage's Completed status are left out, and only APPR_STATUSID 2
			// is counted.
			Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);

			Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
			Criteria siteCri = null;
			// A null siteId is passed as "-2" rather than skipping the site restriction.
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId==null?"-2":siteId);
			if(siteCri != null) {
				// critTime must not be null, since the other criteria are chained onto it.
				sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
			}
			else {
				sql.setCriteria(critTime.and(compCri).and(apprCri));
			}

			// At most 100 groups are returned.
			sql.setRange(new Range(0,100));
			CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
			logger.log(Level.FINER, "getcvmodelforchart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			return impl;
		}

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID").maximum();
		col.setColumnName("CHANGEID");
		col.setColumnAlias("CHANGEID");

		Column colType = Column.getColumn("ChangeDetails","CHANGETYPEID").maximum();
		colType.setColumnName("CHANGETYPEID");
		colType.setColumnAlias("CHANGETYPEID");
		Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE").maximum();
		colorCode.setColumnName("COLORCODE");
		colorCode.setColumnAlias("COLORCODE");

		Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID").maximum();
		colorCodePK.setColumnName("CHANGETYPEID");
		// Aliased CTID so it does not collide with the CHANGETYPEID alias from ChangeDetails.
		colorCodePK.setColumnAlias("CTID");

		sql.addSelectColumn(col);
		sql.addSelectColumn(colType);

		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
		sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));

		sql.addSelectColumn(colorCode);
		sql.addSelectColumn(colorCodePK);
		sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},Join.LEFT_JOIN));

		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);

		Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId==null?"-2":siteId);
		if(siteCri != null) {
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}
		else {
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}

		sql.setRange(new Range(0,100));
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
		logger.log(Level.FINER, "getcvmodelforchart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		return impl;
	}

	/**
	 * Same counts per change type as the CHANGETYPE chart, but without MAX wrappers. A null siteId
	 * here means no site restriction.
	 */
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {

		logger.log(Level.FINER, "getcvmodelforchangetypechart() cri::"+critTime+" siteid::"+siteId);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID");
		Column colType = Column.getColumn("ChangeDetails","CHANGETYPEID");
		Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE");
		Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID");
		sql.addSelectColumn(col);
		sql.addSelectColumn(colType);
		sql.addSelectColumn(col.count());
		sql.addGroupByColumn(colType);
		sql.addSelectColumn(colorCode);
		sql.addSelectColumn(colorCodePK);
		sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},Join.LEFT_JOIN));

		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteId != null) {
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
		}
		if(siteCri != null) {
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}
		else {
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}

		sql.setRange(new Range(0,100));
		logger.log(Level.FINER, "getcvmodelforchangetypechart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		return(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
	}

	/**
	 * Defaults to the ADD operation.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception {
		return addChange(bfKeyVals,realPath,"ADD");
	}

	/**
	 * Any operation other than COPY, including null, is recorded as a CREATE with inline images
	 * rewritten in the description.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath, String operation) throws Exception {

		logger.log(Level.FINER, "addchange() keyval::"+bfKeyVals+" realpath::"+realPath);

		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		DataObject changeDO = rUtil.constructDataObject();
		Row changeRow = new Row("ChangeDetails");
		changeRow.set("TITLE", bfKeyVals.get("TITLE"));

		String reqId = (String) bfKeyVals.get("INITIATORID");
		String reqName = (String) bfKeyVals.get("reqName");
		
		boolean userEmpty = false;
		// The requester counts as absent only when both the id and the name are null or empty. A
		// name with no id still goes through the user lookup.
		if(reqId == null && (reqName == null || reqName.equals("")) || ((reqId!=null && reqId.equals("")) && (reqName == null || reqName.equals("")))) {
			userEmpty = true;
		}
		
	    if(!userEmpty) {
	    	Long rId  = null;
	    	if(reqId != null && !reqId.equals("")) {
	            rId = new Long(reqId);
	        }
	        // With a name but no id, the lookup is seeded with the current user's id.
	        if(rId == null) {
	            rId = userId;
	        }
	        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
	            String siteIdStr = (String) bfKeyVals.get("SITEID");
	            Long siteIdL = null;
	            if(siteIdStr != null) {
	                siteIdL = new Long(siteIdStr);
	            }
	            reqId = woUtil.checkForUser(rId,reqName,siteIdL);
	        }
	        else {
	            reqId = woUtil.checkForUser(rId, reqName);
	        }
	        // If checkForUser returns null, INITIATORID stays unset rather than failing the add.
	        if (reqId != null) {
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
		// A missing stage, or the value "-1", starts the change in the Submission stage.
		if(bfKeyVals.get("WFSTAGEID") == null || bfKeyVals.get("WFSTAGEID").equals("-1")) {
			changeRow.set("WFSTAGEID",ChangeAdminUtil.getInstance().getStageId("Submission"));
		}
		else {
			setValueToRow(changeRow,bfKeyVals,"WFSTAGEID","-1","Long");
		}
		setValueToRow(changeRow,bfKeyVals,"WFSTATUSID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"REASONFORCHANGEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGEMANAGERID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"ISRETROSPECTIVE","-1","Boolean");

		// ISEMERGENCY is always written: true only for an emergency template, false otherwise.
		if(bfKeyVals.get("TEMPLATEID") != null && chgTpltUtil.isEmergencyTemplate((String) bfKeyVals.get("TEMPLATEID"))){
			changeRow.set("ISEMERGENCY",Boolean.TRUE);
		}
		else{
			changeRow.set("ISEMERGENCY",Boolean.FALSE);
		}

		Row resRow = new Row("ChangeResolution");
		// Child rows take CHANGEID from changeRow before the add, so they must be built from this
		// same row.
		resRow.set("CHANGEID", changeRow.get("CHANGEID"));
		if(bfKeyVals.get("IMPACTDESC") != null && !bfKeyVals.get("IMPACTDESC").equals("")){
			resRow.set("IMPACTDESC", bfKeyVals.get("IMPACTDESC"));
			resRow.set("IMPACTDESC_ON", new Long(System.currentTimeMillis()));
			resRow.set("IMPACTDESC_BY", HdServiceDeskUtil.getInstance().getUserId());
		}

		if(bfKeyVals.get("SERVICEID") != null) {
			String[] services = (String[])bfKeyVals.get("SERVICEID");
			for(int cnt =0; cnt < services.length; cnt++) {
				Row serRow = new Row("ChangeToService");
				serRow.set("CHANGEID", changeRow.get("CHANGEID"));
				serRow.set("SERVICEID", new Long (services[cnt]));
				changeDO.addRow(serRow);
			}
		}
		if(bfKeyVals.get("ASSETID") != null)
		{
			String[] assets = (String[])bfKeyVals.get("ASSETID");

			// Ids that are not assets are logged and skipped, not rejected. A non-numeric id
			// throws NumberFormatException.
			for(int cnt =0; cnt < assets.length; cnt++) {
				Long ciid = new Long(assets[cnt]);
				CMDBUtil cmdbUtil = CMDBUtil.getInstance();
				if(!cmdbUtil.isAsset(cmdbUtil.getCITypeId(ciid)))
				{
					logger.log(Level.SEVERE, "Vulnerablity spotted. Attempt to add non-asset component as asset");
				}
				else
				{
					Row assetRow = new Row("ChangeToCI");
					assetRow.set("CHANGEID", changeRow.get("CHANGEID"));
					assetRow.set("CIID", new Long (assets[cnt]));
					changeDO.addRow(assetRow);
				}
			}
		}

		// WFSTATUSID is required: a missing key throws here. Only the completed or canceled status
		// counts as closing.
		Long statusId = new Long(bfKeyVals.get("WFSTATUSID").toString());
		Long compId = ChangeAdminUtil.getInstance().completedID;
		Long cancId = ChangeAdminUtil.getInstance().canceledID;
		Boolean itsClosing = (statusId.equals(compId) || statusId.equals(cancId));
		Long compTimeL = null;
		String schStartTime = (String) bfKeyVals.get("SCHEDULEDSTARTTIME");
		String schEndTime = (String) bfKeyVals.get("SCHEDULEDENDTIME");
		String compTime = (String) bfKeyVals.get("COMPLETEDTIME");
		if(schStartTime != null && !(schStartTime.equals(""))){
		  long crTime = DateTime.dateInLong(schStartTime);
		  changeRow.set("SCHEDULEDSTARTTIME",  new Long(crTime));
		}
		if(schEndTime != null && !(schEndTime.equals(""))){
		  long crTime = DateTime.dateInLong(schEndTime);
		  changeRow.set("SCHEDULEDENDTIME",  new Long(crTime));
		}
		// An explicit completed time wins. Otherwise a closing change is stamped with the current
		// time.
		if(compTime != null && !(compTime.equals(""))){
		  compTimeL = DateTime.dateInLong(compTime);
		  changeRow.set("COMPLETEDTIME",  compTimeL);
		}
		else if(itsClosing) {
		  compTimeL = System.currentTimeMillis();
		  changeRow.set("COMPLETEDTIME",  compTimeL);
		  logger.log(Level.FINE, "addChange(): status is getting closed.. updating the completed time: ");
		}

		pcUtil.addUDFFields("Change_Fields","CHANGEID",changeRow.get("CHANGEID"),bfKeyVals,changeDO);
		changeRow.set("CREATEDTIME", System.currentTimeMillis());

		String fullDesc = (String) bfKeyVals.get("FULL_DESCRIPTION");
		Row descRow = new Row("ChangeToDescription");
		// A COPY gets its description only after the add, since getModifiedDesc needs the new
		// CHANGEID; every other operation stores the description with the first add.
		if((operation != null) && !(operation.equals("COPY"))){
			fullDesc = pcUtil.getModifiedDescription(fullDesc);
			// The short DESCRIPTION column holds at most 245 characters of the de-HTMLed text.
			// FULL_DESCRIPTION keeps the whole text.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc,245);
			changeRow.set("DESCRIPTION", trimmedDesc);
			changeDO.addRow(changeRow);
			descRow.set("CHANGEID", changeRow.get("CHANGEID"));
			descRow.set("FULL_DESCRIPTION", fullDesc);
			changeDO.addRow(descRow);
		}
		else {
			changeDO.addRow(changeRow);
		}
		changeDO.addRow(resRow);

		// Read before the add, so the comment is used after the change is saved.
		String stComment = (String) bfKeyVals.get("STATUSCOMMENTS");
		ChangeManagementUtil.getInstance().updateApprovalDetails(changeDO,changeRow,false);
        changeDO = rUtil.add(changeDO);

		Long changeID = (Long) changeDO.getFirstValue("ChangeDetails","CHANGEID");
		Row historyRow = null;
		Object hisId = null;
		// OLDCHANGEID must be a non-null Long in the map for COPY, or the cast or toString fails.
		if((operation != null) && (operation.equals("COPY"))){
			fullDesc = ChangeManagementUtil.getInstance().getModifiedDesc(fullDesc,"Change",changeID,(Long)bfKeyVals.get("OLDCHANGEID"));
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc,245);
			changeRow.set("DESCRIPTION", trimmedDesc);
			changeDO.updateRow(changeRow);
			descRow.set("CHANGEID", changeRow.get("CHANGEID"));
			descRow.set("FULL_DESCRIPTION", fullDesc);
			changeDO.addRow(descRow);

			// A COPY history also records the CHANGEID change from the source change to the new
			// one.
			historyRow = pcUtil.createHistoryRow(changeID,userId,"COPY","Change");
			changeDO.addRow(historyRow);
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));

			Long oldChangeId = (Long) bfKeyVals.get("OLDCHANGEID");
            hisId = historyRow.get("HISTORYID");
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"CHANGEID", oldChangeId.toString(), changeID.toString(),"Change"));

		}

		else{
			historyRow = pcUtil.createHistoryRow(changeID,userId,"CREATE","Change");
			changeDO.addRow(historyRow);
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
			hisId = historyRow.get("HISTORYID");
			String[] images = null;
			Object img = bfKeyVals.get("INLINEIMAGES");
			// INLINEIMAGES may be a single String or a String[], so it is turned into an array
			// before the image URLs are rewritten.
			if(img instanceof String)
			{
				 images = new String[1];
				 images[0] = (String) img;
			}
			else
			{
				 images = (String[]) img;
			}
			fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData(fullDesc,
			changeRow.get("CHANGEID"),
			images,
			(String) bfKeyVals.get("MOD_IND"),
			(String) null,
			realPath);
			descRow.set("FULL_DESCRIPTION", fullDesc);
			// descRow was added before the first add, so it is updated here, not added again.
			changeDO.updateRow(descRow);
		}

		Long sgId = (Long) changeRow.get("WFSTAGEID");
		if(sgId != null) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTAGEID", "", sgId.toString(), "Change"));
		}
		Long stId = (Long) changeRow.get("WFSTATUSID");
		if(stId != null) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTATUSID", "", stId.toString(), "Change"));
		}

		// compTimeL is never null here: a closing change gets either the supplied COMPLETEDTIME or
		// the current time.
		if(itsClosing) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "COMPLETEDTIME", "", compTimeL.toString(), "Change"));
		}


		// The second write saves the history rows and any COPY description. SLA is then applied to
		// the saved object.
		changeDO = rUtil.update(changeDO);
		changeDO = ChangeManagementUtil.getInstance().applySLAForChange(changeDO,true,true,true,true,null);

		Row chgR = changeDO.getRow("ChangeDetails");
		Long chId = (Long) chgR.get("CHANGEID");
		Long stageID = (Long) chgR.get("WFSTAGEID");
		Long statusID = (Long) chgR.get("WFSTATUSID");
		// Status comments are written only when the change id, stage, status and user are all
		// known.
		if(chId != null & stageID != null & statusID != null & userId != null)
		{
			String chIdS = chId.toString();
			String stageIDS = stageID.toString();
			String statusIDS = statusID.toString();
			String userIdS = userId.toString();
			ChangeManagementUtil.getInstance().updateChangeStatusComments(chIdS,stageIDS,statusIDS,userIdS,stComment);
		}
		logger.log(Level.FINER, "addchange() do::"+changeDO);

		return changeDO;
	}

	
}
