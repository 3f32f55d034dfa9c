package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.CloseForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMQueryUtil
{
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private static CMQueryUtil cmQUtil = null;
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;


    /**
     * It saves the list of down time details to the database.
     * @param map
     * @param changeId
     * @param operation
     * @return idmap, keyed "dt_" + index, each entry holding the encoded desc and the new DTID
     */
    public JSONObject saveDownTime(LinkedHashMap map, String changeId, String operation) throws Exception
    {
        logger.log(Level.FINER, "savedowntime() map::" + map + " changeid ::" + changeId);
        try
        {
            JSONObject idmap = new JSONObject();
            String prevDT = "None";
            String action = "ADD";
            for (int i = 0; i < map.size(); i++)
            {
                DataObject downDO = rUtil.constructDataObject();
                // The outer map is read by position, so it must be keyed by the integers 0 to
                // size-1; any other key yields null and a ClassCastException or
                // NullPointerException further down.
                LinkedHashMap innermap = (LinkedHashMap) map.get(i);
                String desc = (String) innermap.get("desc");
                // The encoded text goes only into the returned entry (see the put below); the
                // database row keeps the raw description.
                desc = URLEncoder.encode(desc, "UTF-8");
                // URLEncoder turns a space into "+", so this rewrites it as "%20". For example "db
                // down" becomes "db%20down".
                desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
                Row downRow = new Row("Change_DownTimeDetails");
                downRow.set("DESCRIPTION", (String) innermap.get("desc"));
                downRow.set("STARTTIME", (Long) innermap.get("start"));
                downRow.set("ENDTIME", (Long) innermap.get("end"));
                downRow.set("CHANGEID", new Long((String) innermap.get("changeid")));
                downDO.addRow(downRow);
                // History is written only when an operation is given and it is not "COPY"; a null
                // operation writes no history either.
                if (operation != null && !operation.equals("COPY"))
                {
                    Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
                    downDO.addRow(historyRow);
                    downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDT, (String) innermap.get("desc"), "Change"));
                    // A start or end time of zero or less gets no diff row, so unset times leave
                    // no trace in the history.
                    if (Long.valueOf((Long) innermap.get("start")).compareTo(Long.valueOf("0")) > 0)
                    {
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", "0", innermap.get("start").toString(), "Change"));
                    }
                    if (Long.valueOf((Long) innermap.get("end")).compareTo(Long.valueOf("0")) > 0)
                    {
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", "0", innermap.get("end").toString(), "Change"));
                    }
                }
                // Each entry is added in its own call, so if a later entry fails, the earlier ones
                // stay saved and the exception is rethrown.
                rUtil.add(downDO);
                // The cached downtime details for the thread are cleared after every add so later
                // reads in the same thread see the new row.
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
                innermap.put("desc", desc);
                // DTID is read only after the add, and this changes the caller's own inner map,
                // not a copy.
                innermap.put("dtid", (Long) downRow.get("DTID"));
                idmap.put("dt_" + i, innermap);
            }
            logger.log(Level.FINER, "savedowntime() idmap::" + idmap);
            return idmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns the details of the CAB users of a change, keyed by user id.
     * @param changeId
     * @return JSONObject of user id to cabuserdetails, where cabuserdetails is
     * {"decision":{"date":"","statusId":"","comments":""},"mailid":"","name":""}
     * @throws Exception
     */
    public JSONObject getCABUsersDetails(Long changeId) throws Exception
    {
        try
        {
            Map userDetails = CMCrossQueryUtil.getInstance().getMailList(changeId);
            List userMap = (List) userDetails.get("list");
            logger.log(Level.FINE, "CABUSers details for change " + changeId + " details" + userMap);
            List mail = (List) userDetails.get("maillist");
            List name = (List) userDetails.get("username");
            JSONObject userDetail = new JSONObject();
            int n = userMap.size();
            ArrayList recommendationHistory = CMCrossQueryUtil.getInstance().getCABRecommendationHistory(changeId);
            for (int j = 0; j < n; j++)
            {
                JSONObject userInfo = new JSONObject();
                JSONObject response = new JSONObject();
                String userId = (String) userMap.get(j);
                int recom = recommendationHistory.size();
                for (int i = 0; i < recom; i++)
                {
                    ArrayList det = (ArrayList) recommendationHistory.get(i);
                    // A recommendation matches if the user id appears anywhere in its list, and
                    // the first match wins. Positions 1 to 3 hold date, status id and comments.
                    if (det.contains(userId))
                    {
                        response.put("date", det.get(1));
                        response.put("statusId", det.get(2));
                        response.put("comments", det.get(3));
                        break;
                    }
                }
                // Users with no recommendation get empty strings, so every decision always has all
                // three keys.
                if (!response.has("date"))
                {
                    response.put("date", "");
                    response.put("statusId", "");
                    response.put("comments", "");
                }
                userInfo.put("decision", response);
                // The mail and name lists are read at the same index as the user list, so all
                // three must have the same length and order.
                userInfo.put("mailid", mail.get(j));
                userInfo.put("name", name.get(j));
                userDetail.put(userId, userInfo);
            }
            return userDetail;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while creating JSONObject for cab users details " + e);
            throw e;
        }
    }


    /**
     * Updates list of cab users to the database
     * @param changeId
     * @param updateList
     * @param loginUserID
     * @param operation
     * @throws Exception
     */
    public void updateChangeCAB(Long changeId, List<String> updateList, Long loginUserID, String operation) throws Exception
    {
        try
        {
            logger.log(Level.FINER, "updatechangecab() changeid::" + changeId + " list::" + updateList + " uid::" + loginUserID);
            DataObject currentList = this.rUtil.constructDataObject();
            Row historyRow = null;
            Iterator ir = updateList.iterator();
            while (ir.hasNext())
            {
                String userId = (String) ir.next();
                // Every id must be numeric, or a NumberFormatException stops the whole update
                // before anything is written.
                Long userIdL = new Long(userId);
                Row row = new Row("ChangeToCAB");
                row.set("CHANGEID", changeId);
                row.set("USERID", userIdL);
                currentList.addRow(row);
                if ((operation != null) && (operation.equals("COPY")))
                {
                    logger.log(Level.INFO, "history");
                }
                else
                {
                    // One history row is shared by every member added in this call. It is created
                    // on the first member, so an empty list writes no history.
                    if (historyRow == null)
                    {
                        historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId.longValue()), loginUserID, "ADD", "Change");

                        currentList.addRow(historyRow);
                    }
                    Object hisId = historyRow.get("HISTORYID");

                    currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
                }
            }
            logger.log(Level.FINER, "updatechangecab() currentlist::" + currentList);
            currentList = this.rUtil.update(currentList);
        }
        catch (Exception e)
        {
            throw e;
        }
    }


    /**
     * Updates the value of analysis tab during Copy operation
     * @param changeId
     * @param analysisMap
     * @param errorMap
     * @return always null
     * @throws RemoteException
     *
     */
    public DataObject copyChangeAnalysisValue(Long changeId, Map analysisMap, Map errorMap)
            throws RemoteException, DataAccessException, Exception
    {
        try
        {
            logger.log(Level.INFO, "In change analysis" + analysisMap.size() + analysisMap.get("RolloutPlan"));
            DataObject resolutionDO = cmQUtil.getChangeResolutionDetails(changeId);
            Row planningRow = (Row) resolutionDO.getRow("ChangeResolution");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeHistory"));
            sql.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId.longValue()), 0);
            sql.setCriteria(crit);
            DataObject historyObject = DataAccessUtil.getInstance().get(sql);
            Row row = historyObject.getRow("ChangeHistory");
            Long historyId = (Long) row.get("HISTORYID");
            DataObject dataObj = rUtil.constructDataObject();
            Row dataRow = new Row("ChangeHistoryDiff");
            Long userId = HdServiceDeskUtil.getInstance().getUserId();
            Set modules = analysisMap.keySet();
            Iterator moduleIterator = modules.iterator();
            while (moduleIterator.hasNext())
            {
                String type = String.valueOf(moduleIterator.next()).toUpperCase();
                // Keys are upper-cased before the lookup, so only keys that are already upper case
                // are found. A missing value is null, and the equals call then throws.
                String desc = (String) analysisMap.get(type);

                // The literal text "null" marks a field to leave unchanged. Any other value also
                // stamps the matching _ON and _BY columns with the current time and user.
                if (!desc.equals("null"))
                {
                    planningRow.set(type, desc);
                    planningRow.set(type + "_ON", new Long(System.currentTimeMillis()));
                    planningRow.set(type + "_BY", userId);
                    logger.log(Level.INFO, type + " : " + errorMap.get(type));
                }
            }
            resolutionDO.updateRow(planningRow);
            resolutionDO = rUtil.update(resolutionDO);
            return null;
        }
        catch (Exception e)
        {
            throw e;
        }
    }



    public void setChangeClosureDetails(Long changeID, ChangeForm changeFormObject) throws Exception
    {
        try
        {
            DataObject closeObject = getChangeToClosureCodeDO(changeID);
            logger.log(Level.FINE, "In setchangeclosuredetails of cmqueryutil for changeID" + changeID);
            Row clsRow = closeObject.getRow("ChangeToClosureCode");
            CloseForm closeFormObject = new CloseForm();
            // A CloseForm is always attached, and it stays empty when the change has no closure
            // row. Each field is copied only when it is not null.
            if (clsRow != null)
            {
                if (clsRow.get("CLOSED_BY") != null)
                {
                    closeFormObject.setClosedBy((Long) clsRow.get("CLOSED_BY"));
                    // A technician name that cannot be resolved shows as "N/A".
                    closeFormObject.setUserName(SDUtil.getTechName((Long) clsRow.get("CLOSED_BY"), "N/A"));
                }
                if (clsRow.get("CLOSED_ON") != null)
                {
                    closeFormObject.setCloseOn((Long) clsRow.get("CLOSED_ON"));
                }
                if (clsRow.get("ID") != null)
                {
                    closeFormObject.setClosureId((Long) clsRow.get("ID"));
                }
                if (clsRow.get("COMMENTS") != null)
                {
                    closeFormObject.setComments((String) clsRow.get("COMMENTS"));
                }
            }
            changeFormObject.setCloseFormObject(closeFormObject);
            logger.log(Level.FINE, "values are set in the closeformobject");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while populating closeForm " + e);
            throw e;
        }
    }


    private void setImplementationForm(Long changeId, ChangeForm changeFormObject) throws Exception
    {
        try
        {
            logger.log(Level.FINE, "Populating implementationForm for changeID" + changeId);
            ImplementationForm implementationFormObject = new ImplementationForm();
            ArrayList taskForms = getTaskAssociatedToChange(changeId);
            // Task, worklog and downtime values are set only when non-empty, so otherwise the form
            // keeps its defaults.
            if (taskForms.size() > 0)
            {
                implementationFormObject.setTaskForms(taskForms);
            }
            Criteria ch = new Criteria(Column.getColumn("ChangeToCharge", "CHANGEID"), changeId, 0);
            DataObject worklogObject = DataAccessUtil.getInstance().get("ChangeToCharge", ch);
            Iterator worklogIterator = worklogObject.getRows("ChangeToCharge");
            ArrayList worklogForms = new ArrayList();
            while (worklogIterator.hasNext())
            {
                Row worklogRow = (Row) worklogIterator.next();
                Long worklogId = (Long) (Long) worklogRow.get("CHARGEID");
                // Each worklog is loaded on its own by its CHARGEID, so there is one lookup per
                // ChangeToCharge row.
                WorkLogForm worklogForm = WorkLogUtil.getInstance().viewWorkLog(new Long(worklogId.longValue()));
                worklogForms.add(worklogForm);
            }
            if ((worklogForms != null) && (worklogForms.size() > 0))
            {
                implementationFormObject.setWorkLogForms(worklogForms);
            }
            // The planning form must already be set on the change form, or this throws.
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map downTimeDetails = planningFormObject.getDowntimeDetails();
            if ((downTimeDetails != null) && (downTimeDetails.size() > 0))
            {
                implementationFormObject.setDownTimeDetails(downTimeDetails);
            }
            changeFormObject.setImplementationFormObject(implementationFormObject);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while populating the implementation Form" + e);
            throw e;
        }
    }


    public void updateTaskHistory(Long changeId)
            throws RemoteException, DataAccessException, Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId.longValue()), 0);

        // Only history rows of this change whose operation is "ADD_changetask" are deleted.
        crit = crit.and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), new String("ADD_changetask"), 0));

        rUtil.delete(crit);
    }


    public Boolean isRoleAllUsers(Long roleId)
            throws RemoteException, DataAccessException, Exception
    {
        DataObject roleObject = getChangeRolesDO();
        if (roleObject != null)
        {
            Iterator roleIterator = roleObject.getRows("ChangeRoles");
            while (roleIterator.hasNext())
            {
                Row roleRow = (Row) roleIterator.next();
                // The scan stops at the first row whose ID matches. It returns true only if
                // USERTYPE is exactly "ALL"; a missing table or role gives false.
                if (roleRow != null)
                {
                    Long roleIdAsString = (Long) roleRow.get("ID");
                    if (roleIdAsString.equals(roleId))
                    {
                        String userType = (String) roleRow.get("USERTYPE");
                        if ((userType != null) && (userType.equals("ALL")))
                        {
                            return Boolean.valueOf(true);
                        }
                        break;
                    }
                }
            }
        }
        return Boolean.valueOf(false);
    }



    public void updateHistoryMandatoryFields(Set tempSet, Long changeId)
            throws RemoteException, DataAccessException, Exception
    {
        // Nothing is written for a null or empty set. Otherwise one "COPY_MANDATORYFAILURE"
        // history row is written, with one diff row per field name and empty old and new values.
        if ((tempSet != null) && (!tempSet.isEmpty()))
        {
            DataObject changeDO = rUtil.constructDataObject();
            Row historyRow = pcUtil.createHistoryRow(changeId, ServiceDeskUtil.getInstance().getUserId(), "COPY_MANDATORYFAILURE", "Change");

            changeDO.addRow(historyRow);
            Iterator iter = tempSet.iterator();
            String vals = new String();
            while (iter.hasNext())
            {
                vals = (String) iter.next();
                changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), vals, "", "", "Change"));
            }

            rUtil.add(changeDO);
        }
    }



    public ArrayList getValidCABMember(ArrayList copyCABList)
            throws RemoteException, DataAccessException, Exception
    {
        ArrayList finalCABList = new ArrayList();
        Set CABList = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABMembers"));
        sql.addSelectColumn(Column.getColumn("CABMembers", "*"));
        Criteria crit = null;
        Iterator copyIterator = copyCABList.iterator();
        while (copyIterator.hasNext())
        {
            // The OR criteria has one term per id. With an empty list it stays null, but the
            // result is still empty, because only ids from the input are kept.
            if (crit == null)
            {
                crit = new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0);
            }
            else
            {
                crit = crit.or(new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0));
            }
        }
        sql.setCriteria(crit);
        DataObject userObject = DataAccessUtil.getInstance().get(sql);
        Iterator userIterator = userObject.getRows("CABMembers");
        while (userIterator.hasNext())
        {
            Row userRow = (Row) userIterator.next();
            String id = String.valueOf(userRow.get("USERID"));
            CABList.add(id);
        }
        // The input order and any duplicates are kept. Ids are compared as strings, so the input
        // elements must be Strings.
        copyIterator = copyCABList.iterator();
        while (copyIterator.hasNext())
        {
            String id = (String) copyIterator.next();
            if (CABList.contains(id))
            {
                finalCABList.add(id);
            }
        }
        return finalCABList;
    }



    public SelectQueryImpl getChangeTriggerQuery()
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        String[] joinCol31 = { "CHANGEID" };
        String[] joinCol32 = { "CHANGEID" };
        Join join3 = new Join("ChangeDetails", "ChangeToService", joinCol31, joinCol32, 2);

        sqi.addJoin(join3);
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));

        return sqi;
    }


    public HashMap getChangeInfoForAttachment(String attachID)
    {
        HashMap changeInfo = new HashMap();
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));

            sql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment", "ATTACHMENTID"), attachID, 0);

            sql.setCriteria(crit);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Row changeRow = dataObject.getRow("ChangeFileAttachment");
            String changeID = changeRow.get("CHANGEID").toString();
            String module = (String) changeRow.get("MODULE");
            Long stageID = getChangeStageForModule(module);
            changeInfo.put("STAGEID", stageID);
            changeInfo.put("CHANGEID", changeID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return changeInfo;
    }


    private Long getChangeStageForModule(String module)
            throws Exception
    {
        String stageName = null;
        if ("GENERAL".equalsIgnoreCase(module))
        {
            stageName = "Submission";
        }
        else if ("REVIEW".equalsIgnoreCase(module))
        {
            stageName = "Review";
        }
        else if (("ROLLOUTPLAN".equalsIgnoreCase(module)) || ("IMPACTDESC".equalsIgnoreCase(module)) || ("BACKOUTPLAN".equalsIgnoreCase(module)) || ("CHECKLIST".equalsIgnoreCase(module)))
        {
            stageName = "Planning";
        }
        return ChangeAdminUtil.getInstance().getStageId(stageName);
    }


    public Vector getSiteAssetsForTech(Long id, String oper)
            throws Exception
    {
        Vector assetVec = new Vector();

        String baseTable = "ChangeDetails";
        String assetTable = "ChangeToCI";
        String baseColumn = "CHANGEID";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
        Join assetJoin = new Join(baseTable, assetTable, new String[] { baseColumn },
                new String[] { baseColumn }, 1);

        sql.addJoin(assetJoin);

        Join resLocation = new Join(assetTable, "CI",
                new String[] { "CIID" }, new String[] { "CIID" }, 1);

        sql.addJoin(resLocation);
        sql.addSelectColumn(Column.getColumn(assetTable, "*"));
        sql.addSelectColumn(Column.getColumn(baseTable, "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));

        Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, 0);

        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
        Criteria siteCrit = pcUtil.getSiteRestrictionCritWithOper(loggedUser, "CI", oper);
        // "NOT_IN" with no site criteria returns nothing without querying. For other operations, a
        // null site criteria means no site restriction.
        if ((siteCrit == null) && ("NOT_IN".equals(oper)))
        {
            return assetVec;
        }
        if ((crit != null) && (siteCrit != null))
        {
            crit = crit.and(siteCrit);
        }
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject.containsTable(assetTable))
        {
            Iterator iter = dataObject.getRows(assetTable);
            while (iter.hasNext())
            {
                Row assetRow = (Row) iter.next();

                assetVec.add((Long) assetRow.get("CIID"));
            }
        }
        return assetVec;
    }


    public ArrayList<HashMap> getAssetsForChange(Long changeId)
            throws Exception
    {
        ArrayList newCIs = new ArrayList();
        ArrayList cis = new ArrayList();
        // The asset list is filled as an output argument, and the services list passed here is
        // thrown away.
        getServicesAssetsList(changeId, new ArrayList(), cis);
        Iterator iter = cis.iterator();

        while (iter.hasNext())
        {
            Long ciid = (Long) iter.next();
            String ciName = CMDBUtil.getInstance().getCINameToDisplay(ciid);
            HashMap ciObj = new HashMap();
            ciObj.put("id", ciid);
            ciObj.put("text", ciName);
            newCIs.add(ciObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(newCIs);
        return newCIs;
    }


    public ArrayList<HashMap> getServicesForChange(Long changeId)
            throws Exception
    {
        ArrayList services = new ArrayList();
        ArrayList<HashMap> toSortServices = new ArrayList();
        getServicesAssetsList(changeId, services, new ArrayList());
        Iterator iter = services.iterator();
        Hashtable servicesOptions = SDUtil.serviceDefinition();
        while (iter.hasNext())
        {
            HashMap serObj = new HashMap();
            Long serviceid = (Long) iter.next();
            // A service id missing from the service definitions gives a null text entry.
            String ciName = (String) servicesOptions.get(serviceid);
            serObj.put("id", serviceid);
            serObj.put("text", ciName);
            toSortServices.add(serObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(toSortServices);
        return toSortServices;
    }

    public HashMap<Long, ArrayList> getCabIDVsUsers(long changeId) throws Exception{
        HashMap<Long, ArrayList> cabidVsUsersMap = new HashMap<Long, ArrayList>();
        HashMap<String, ArrayList> cab = CMCrossQueryUtil.getInstance().getMailList(changeId);
        ArrayList cabUserName = cab.get("username");
        ArrayList<String> cabUserIds = cab.get("list");
        ArrayList cabUsersValueList = new ArrayList();
        for(int i=0;i<cabUserIds.size();i++) {
            ArrayList userValue = new ArrayList();
            long userId = Long.parseLong(cabUserIds.get(i));
            userValue.add(Long.valueOf(userId));
            userValue.add(cabUserName.get(i));
            // This uses the static serviceDeskUtil, which must already be set before this method
            // is called.
            String emailID = serviceDeskUtil.getUserEMailID(Long.valueOf(userId));
            // An empty email address is stored as null, so callers only need to check for null.
            if("".equals(emailID)) {
                emailID = null;
            }
            userValue.add(emailID);
            cabUsersValueList.add(userValue);
        }
        // The map stays empty when the change has no CAB users. Otherwise its one key is the CAB
        // role id, and each value entry is [userId, name, email].
        if(cabUsersValueList.size() != 0) {
            Long cabRoleId = ChangeAdminUtil.getInstance().getRoleID("CAB");
            cabidVsUsersMap.put(cabRoleId, cabUsersValueList);
        }
        return cabidVsUsersMap;
    }
}
