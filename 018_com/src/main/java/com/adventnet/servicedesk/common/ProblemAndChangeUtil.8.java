package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that keep problem and change records in step with their linked CMDB assets and services,
 * and that build notification mail for them.
 */
public class ProblemAndChangeUtil 
{
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
    /**
     * Returns the asset ids linked to the change, joined by ";", for example "12;15;40". Returns
     * null when the change has no linked assets.
     */
    public String getChangeAssets(Long changeId) throws Exception
    {
        Long assetId;
        Iterator iter;
        Row assetRow;
        String wsId = null;

        DataObject dataObject;

        SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ChangeDetails"));

        Join join1 = new Join("ChangeDetails","ChangeToAsset", 
                                     new String[]{"CHANGEID"},
                                         new String[]{"CHANGEID"}, 1);
        sql.addJoin(join1);

        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

     Criteria crit = new Criteria (Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);

        sql.setCriteria(crit);
        dataObject = DataAccessUtil.getInstance().get(sql);

        // The ChangeToAsset table appears only when at least one asset row matched the change, so
        // the loop below never runs on an empty table.
        if (dataObject.containsTable("ChangeToAsset"))
        {
            iter  = dataObject.getRows("ChangeToAsset");
            while(iter.hasNext())
            {
                assetRow = (Row) iter.next();

                assetId = (Long) assetRow.get("ASSETID");

                if (wsId != null && wsId != "")
                {
                    wsId = wsId + ";" + assetId;
                }
                else
                {
                    wsId = assetId.toString();
                }
            }
            if (wsId != null && wsId.endsWith(";"))
            {
                wsId= wsId.substring(0,wsId.length()-1);
            }
        }
        return wsId;
    }

    /**
     * Splits two id lists into "Nochange", "Removed" and "Added". Elements must be Long, or the
     * casts throw ClassCastException. For old [1,2,3] and new [2,3,4], the result is Nochange
     * [2,3], Removed [1] and Added [4].
     */
    public HashMap getDifferenceMap(List oldList,List newList)
    {
        List nochangeList = new ArrayList();
        List addedList    = new ArrayList();
        List removedList  = new ArrayList();

        HashMap diffMap = new HashMap();

        for(int i=0;i< oldList.size();i++)
        {
           if (newList.contains(oldList.get(i)))
           {
                nochangeList.add((Long)oldList.get(i));
                // This removes the caller's own newList in place, one occurrence per match. What
                // is left becomes the "Added" list, so the caller's list is changed after the
                // call.
                newList.remove((Long)oldList.get(i));

           }
           else
           {
               removedList.add((Long)oldList.get(i));
           }
        }
        diffMap.put("Nochange",nochangeList);
        diffMap.put("Removed",removedList);
        // The returned "Added" entry is the same list object the caller passed in.
        diffMap.put("Added",newList);

        return diffMap;
    }

    /**
     * Does nothing unless CMDB is enabled. Counts rise when an open item is linked and fall when
     * it is closed or deleted, so each operation must be reported exactly once or the counts
     * drift.
     */
    public void updateCMDB(String module,String operation,DataObject dataObject) throws Exception
    {
        if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
        {
        List<Long> services= new ArrayList<Long>();
        List<Long> assets= new ArrayList<Long>();
        if(module.equals("problem"))
        {
            // This status decides whether creating or deleting a problem touches the counts at
            // all.
            Long statusID=(Long)dataObject.getFirstValue("Problem","STATUSID");
            if (dataObject.containsTable("ProblemToService")){
                    Iterator itr = dataObject.getRows("ProblemToService");
                    while(itr.hasNext()){
                            Row servRow = (Row)itr.next();
                            services.add((Long)servRow.get("SERVICEID"));
                    }
            }
            if (dataObject.containsTable("ProblemToAsset")){
                    Iterator itr = dataObject.getRows("ProblemToAsset");
                    while(itr.hasNext()){
                            Row assRow = (Row)itr.next();
                            assets.add((Long)assRow.get("ASSETID"));
                    }
            }
            if(operation.equals("CreateProblem"))
            {
                // Only a problem created in a pending status adds to the counts. A problem in any
                // other status was never counted.
                if (((!services.isEmpty()) || (!assets.isEmpty())) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
                            }
                     }
                }

            }
            else if(operation.equals("CloseProblem"))
            {
                // Closing decrements without checking the status, so this assumes the problem was
                // counted when it was created.
                if ((!services.isEmpty()) || (!assets.isEmpty())){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                            }
                     }
                }

            }
            else if(operation.equals("DeleteProblem"))
            {
                 // The pending check matches the create branch, so a problem that was never
                 // counted is not decremented.
                 if (((!services.isEmpty()) || (!assets.isEmpty())) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                            }
                     }
                }
            }

        }

        // This is a separate if rather than an else, so a module name other than "problem" or
        // "change" changes nothing.
        if(module.equals("change"))
        {
            Long statusId = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
            // These are the two terminal statuses of the "Close" stage. A change in either one is
            // not counted as open.
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
            if (dataObject.containsTable("ChangeToService")){
                    Iterator itr = dataObject.getRows("ChangeToService");
                    while(itr.hasNext()){
                            Row servRow = (Row)itr.next();
                            services.add((Long)servRow.get("SERVICEID"));
                    }
            }
            if (dataObject.containsTable("ChangeToAsset")){
                    Iterator itr = dataObject.getRows("ChangeToAsset");
                    while(itr.hasNext()){
                            Row assRow = (Row)itr.next();
                            assets.add((Long)assRow.get("ASSETID"));
                    }
            }
            if(operation.equals("CreateChange"))
            {
                // statusId must not be null here, or the equals call throws NullPointerException.
                if (!statusId.equals(compStId) && !statusId.equals(cnclStId)){
                    if (!services.isEmpty()){
                        for(Long service :services){
                                HdCMDBUtil.getInstance().incrementCount(service, "Change", "service");
                        }
                    }
                    if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().incrementCount(asset, "Change", "asset");
                            }
                    }
                }
            }
            else if(operation.equals("CloseChange"))
            {
                    // Closing decrements regardless of status, which mirrors the close branch for
                    // problems.
                    if ((!services.isEmpty()) || (!assets.isEmpty())){
                            if (!services.isEmpty()){
                                    for(Long service :services){
                                            HdCMDBUtil.getInstance().decrementCount(service, "Change", "service");
                                    }
                            }
                            if (!assets.isEmpty()){
                                    for(Long asset :assets){
                                            HdCMDBUtil.getInstance().decrementCount(asset, "Change", "asset");
                                    }
                            }
                    }
            }
            else if(operation.equals("DeleteChange"))
            {
                // This uses the same terminal-status test as the create branch, so deleting a
                // change that was never counted leaves the counts as they are.
                if (!statusId.equals(compStId) && !statusId.equals(cnclStId)){
                    if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Change", "service");
                            }
                    }
                    if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Change", "asset");
                            }
                    }
                }
            }
        }
      }
    }
        /**
     * This method is used to check whether a particular record is available or not with the corresponding row of the table.
     * @ param tableAlias, id
     * @ return boolean
     **/

     public boolean isDetailAvailable(String tableAlias,Long id) throws Exception
     {
        Criteria crit = null;
        DataObject newDO = null;
        Row row = null;
        // A null or empty alias returns false without running any query.
        if(tableAlias != null && !tableAlias.isEmpty())
        {
            // An alias other than these two leaves crit null before the query below runs.
            if(tableAlias != null && "ChangeDetails".equals(tableAlias)){
                crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), (Object)id, 0);
            }
            else if(tableAlias != null && "Problem".equals(tableAlias)){
                crit = new Criteria(Column.getColumn("Problem", "PROBLEMID"), (Object)id, 0);
            }

            newDO = DataAccessUtil.getInstance().get(tableAlias, crit);
            row = newDO.getRow(tableAlias);

            // A missing row is logged as an unauthorised access attempt on this id.
            if(row == null)
            {
                logger.log(Level.WARNING,"UNAUTHORISED ACCESS."+id+" for "+tableAlias+" not available in database");
                return false;
            }
            else
            {
                return true;
            }
        }
        else
            return false;
    }

    public HashMap<String, String> composeNotificationMail(String module, String notType, Long itemIdNotif, Long userID) throws Exception   
    {
        // The item is loaded through the module-specific query, and its row values fill the
        // placeholders in the template.
        SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, itemIdNotif);

        DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);

        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notType);

        String content = NotificationStringParser.getInstance().getContentConfiguration(notType);

        subject = NotificationUtil.getInstance().getReplacedString(subject, dObject,NotificationUtil.getInstance().getReplaceListForChange());        
        // Links are replaced after field values, and the subject and content go through the same
        // two steps in the same order.
        subject = NotificationUtil.getInstance().replaceLink(subject, new Long(itemIdNotif.longValue()), module);

        content = NotificationUtil.getInstance().getReplacedString(content,dObject,NotificationUtil.getInstance().getReplaceListForChange());        
        content = NotificationUtil.getInstance().replaceLink(content, new Long(itemIdNotif.longValue()), module);

        String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
        // The dollar sign is escaped so that "$Submitter" is matched literally rather than read as
        // a regex end anchor.
        content = content.replaceAll("\\$Submitter", userName);

        HashMap mailContent = new HashMap();
        mailContent.put("SUBJECT", subject);
        mailContent.put("DESCRIPTION", content);
        return mailContent;
    }

}
