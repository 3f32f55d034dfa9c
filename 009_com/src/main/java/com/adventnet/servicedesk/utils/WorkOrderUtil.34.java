package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Checks the form's site, group and technician against the cached compliance models and clears
     * whichever values don't fit. Returns true only when every value that is set fits.
     */
    public boolean checkSGTCompliance(WorkOrderForm form) throws Exception{

        /* Replacing the site id with its referred site id. If no referred site is found, setting zero to siteId */
        boolean isCompatible = false;
        String siteId = (String)form.getSiteID();
        if((siteId !=null) && !(siteId.equals(""))) {
            // Only a non-blank site id is resolved. A missing referred site becomes "0", while a
            // null or blank id is passed on unchanged and then matches no site key.
            Long siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteId),4);
            if(siteID == null) {siteId = "0";}
            else {siteId = siteID.toString();}
        }
        logger.log(Level.FINE, "checkSGTCompliance modified siteId  is " + siteId);

        Long groupId = null;
        String group = form.getGroup();
        if (group != null) {
            // A non-null group must hold a number; "" or text makes parseLong throw, and that
            // exception leaves this method.
            groupId = Long.parseLong(group);
        }
        String techId = form.getTechnician();
        int s = 4;
        int g = ((groupId!=null) ? 2 : 0);
        int t = ((techId != null && !techId.equals("")) ? 1 : 0);
        // The bits are 4, plus 2 for a group, plus 1 for a technician, so the result is always 4
        // to 7. Example: group "12" and technician "" give 4|2|0 = 6, a site/group check. A result
        // of 4 means neither a group nor a technician is set; it falls to default and returns
        // false without touching the form.
        int result = s | g | t;
        switch(result){
            case(5):
                    isCompatible = this.checkSiteTechMap(siteId, techId, form);
                break;
            case(6):
                    isCompatible = this.checkSiteGroupMap(siteId, String.valueOf(groupId), form);
                break;
            case(7):
                    isCompatible = this.checkSiteGroupTechMap(siteId, String.valueOf(groupId), techId, form);
                break;
            default:
                break;
        }
        return isCompatible;
    }

    /**
     * Returns true as soon as the technician is listed under the site, and then leaves the form
     * untouched. Otherwise an unknown site sets the form's site to "0" and clears the technician,
     * and a known site clears only the technician. Any exception, including a non-numeric techId,
     * is printed and treated as no match, so it also clears.
     */
    public boolean checkSiteTechMap(String siteId, String techId,WorkOrderForm form){
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        try {
            logger.log(Level.FINE,"Inside checkSiteTechMap and getsite model is{0}",getSiteTechModel());
            JSONObject allTechJSON = getSiteTechModel();
            if (allTechJSON != null) {
                Iterator i1 = allTechJSON.keys();
                while (i1.hasNext()){
                   String siteName = (String)i1.next();
                   if(siteName.equals(siteId)){
                            isSiteCompatible = true;
                            logger.log(Level.FINE,"Inside checkSiteTechMap loop1 and siteName is{0}",siteName);
                            // The site/technician model maps site id strings to arrays of
                            // technician ids. Each entry must be a Long, or the cast throws and
                            // the lookup counts as a failure.
                            JSONArray arrSites =  allTechJSON.getJSONArray(siteName);
                            logger.log(Level.FINE,"Inside checkSiteTechMap loop1 and arrSites is{0}",arrSites);
                            for(int i = 0; i<arrSites.length();i++){
                               Long technicianId = (Long)arrSites.get(i);
                               if(technicianId.equals(new Long(techId))){
                                    isTechCompatible = true;
                                    logger.log(Level.FINE,"Inside checkSiteTechMap loop2 and technicianId is{0}",technicianId);
                                    return true;
                               }
                            }
                   }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(!isSiteCompatible){
            form.setSiteID("0");
            form.setTechnician(null);
        }
        else{
            if(!isTechCompatible){
                form.setTechnician(null);
            }
        }
        logger.log(Level.FINE,"Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}",new Object[]{isSiteCompatible,isTechCompatible,isSiteCompatible && isTechCompatible});
            return isSiteCompatible && isTechCompatible;
    }

    private boolean checkSiteGroupMap(String siteId, String groupId, WorkOrderForm form){
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        try {
            JSONObject allGroupJSON = getSiteGroupModel();
            if (allGroupJSON != null){
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()){
                   String siteName     = (String)i1.next();
                   if(siteName.equals(siteId)){
                        isSiteCompatible = true;
                        JSONArray arrSites =  allGroupJSON.getJSONArray(siteName);
                        logger.log(Level.FINE,"Inside checkSiteGroupMap and arrSites is{0}",arrSites);
                        // In the site/group model, each site's array carries its groups at index
                        // 1, as an object keyed by group id strings. A shorter array throws, and
                        // the group then counts as incompatible. Matching keeps looping after a
                        // hit.
                        JSONObject groupJsonObject = arrSites.getJSONObject(1);
                        Iterator i2 = groupJsonObject.keys();
                        while(i2.hasNext()){
                            String group = (String)i2.next();
                            logger.log(Level.FINE,"Inside checkSiteGroupMap and group is{0}",group);
                            if(group.equals(groupId)){
                                logger.log(Level.FINE,"Inside checkSiteGroupMap loop2 and group is{0}",group);
                                isGroupCompatible = true;
                            }
                        }
                   }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

       if(!isSiteCompatible){
            form.setSiteID("0");
            form.setGroup(null);
        }
        else{
            if(!isGroupCompatible){
                form.setGroup(null);
            }
        }
       logger.log(Level.FINE,"Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}",new Object[]{isSiteCompatible,isGroupCompatible,isSiteCompatible && isGroupCompatible});
       return isSiteCompatible && isGroupCompatible;
    }

    /**
     * Unlike the other checks, exceptions leave this method, and no form is changed. The break
     * only ends the scan of the matching group's array.
     */
    public boolean checkGroupTechMap(String groupId, String techId) throws Exception{
        boolean isGroupCompatible = false;
        logger.log(Level.FINE,"Inside checkSiteGroupTechMap and getGroupTechModel is{0}",getGroupTechModel());
            JSONObject allGroupJSON = getGroupTechModel();
            if (allGroupJSON != null){
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()){
                   String groupName = (String) i1.next();
                   if(groupName.equals(groupId)){
                       JSONArray arrGroups =  allGroupJSON.getJSONArray(groupName);
                       for(int i = 0; i<arrGroups.length();i++){
                               Long tech = (Long)arrGroups.get(i);
                               if(tech.equals(new Long(techId))){
                                   isGroupCompatible = true;
                                   break;
                               }
                       }
                   }
                }
            }

        return isGroupCompatible;
    }

    private boolean checkSiteGroupTechMap(String siteId, String groupId, String techId, WorkOrderForm form){
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        try {
            // The technician check runs first. When it fails, it has already set the form's site
            // to "0" or cleared its technician before the group check runs, while the siteId
            // argument still holds the original value. When it passes, the group is judged only
            // against the group/technician model, not the site/group model.
            if(this.checkSiteTechMap(siteId, techId, form)){
                isSiteCompatible = true;
                isTechCompatible = true;
                isGroupCompatible = this.checkGroupTechMap(groupId, techId);
            }else{
                logger.log(Level.FINE,"Inside checkSiteGroupTechMap else block");
                if(this.checkSiteGroupMap(siteId, groupId, form)){
                    isSiteCompatible = true;
                    isGroupCompatible = true;
                }
                else if(isValidSite(siteId)){
                    isSiteCompatible = true;
                }
            }

        if(!isSiteCompatible){
              form.setSiteID("0");
              form.setGroup(null);
              form.setTechnician(null);
          }
          else{
              // With the site passing: neither group nor technician fitting clears both, only the
              // group fitting clears the technician, and only the technician fitting clears the
              // group.
              if(!isTechCompatible && !isGroupCompatible){
                  form.setGroup(null);
                  form.setTechnician(null);
              }
              else if(!isTechCompatible && isGroupCompatible){
                  form.setTechnician(null);
              }
              else if(!isGroupCompatible){
                  form.setGroup(null);
              }
          }
          logger.log(Level.FINE,"Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}",new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,isSiteCompatible && isGroupCompatible && isTechCompatible});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSiteCompatible && isGroupCompatible && isTechCompatible;
    }

    /**
     * Returns true when at least one of the ids has a referred site for lookup type 1 or type 2;
     * an id with neither counts as null. The two ids are never compared with each other. Example:
     * an old id with no referred site and a new id of null give false.
     */
    public Boolean checkForSiteChange(Long oldSiteId,Long newSiteId)throws Exception
    {
        Long temp1 = null,temp2 = null;
        if (oldSiteId != null) {
            temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,1);
            temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,2);
            if(temp1 == null && temp2 == null) {
                 oldSiteId = null;
            }
        }
        if (newSiteId != null) {
            temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,1);
            temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,2);
            if(temp1 == null && temp2 == null) {
                 newSiteId = null;
            }
        }
        if (oldSiteId != null || newSiteId != null ){
          return true;
        }
        return false;
    }

    /*
     * to check site/technican combination compliance for a workorder
     */
    public boolean checkSiteTechMap(DataObject woDO){
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        if(woDO.isEmpty()){return false;}
        try {
            logger.log(Level.FINE,"Inside checkSiteTechMap and getsite model is{0}",getSiteTechModel());
            // String.valueOf turns a missing value into the text "null", which is why "null" is
            // tested below and mapped to site "0".
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if((siteId !=null) && !(siteId.equals("null")) && !(siteId.equals(""))) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId),7);
                if(siteID == null) {siteId = "0";}
                else {siteId = siteID.toString();}
            }
            if(siteId==null||siteId.equals("null")){siteId="0";}
            String techId = (String)String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
            JSONObject allTechJSON = getSiteTechModel();
            if (allTechJSON != null) {
                Iterator i1 = allTechJSON.keys();
                while (i1.hasNext()){
                   String siteName = (String)i1.next();
                   if(siteName.equals(siteId)){
                       isSiteCompatible = true;
                       ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                       // Under an MSP license, a work order with no owner passes the technician
                       // check. Without that license, "null" reaches new Long, throws, and is
                       // handled as a mismatch that clears the owner.
                       if(sdUtil.isMSPLicense() && techId.equals("null")) {
                         isTechCompatible = true;
                         break;
                       }
                            JSONArray arrSites =  allTechJSON.getJSONArray(siteName);
                            for(int i = 0; i<arrSites.length();i++){
                               Long technicianId = (Long)arrSites.get(i);
                               if(technicianId.equals(new Long(techId))){
                                    isTechCompatible = true;
                                    // Returning here leaves the DataObject unchanged; the edits
                                    // below run only on failure.
                                    return true;
                               }
                            }
                   }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
              Row woRow = null;
              Row wosRow = null;
             if (woDO.containsTable("WorkOrder")) {
                 woRow = woDO.getRow("WorkOrder");
             }
             if (woDO.containsTable("WorkOrderStates")) {
                 wosRow = (Row)woDO.getRow("WorkOrderStates");
             }
             // Edits are made on the rows of the given DataObject. An unknown site clears SITEID,
             // and the owner is always cleared together with ASSIGNEDTIME set to 0.
             if (!isSiteCompatible) {
                 if(woRow != null) {
                   woRow.set("SITEID", null);
                 }
                 if(wosRow != null) {
                   wosRow.set("OWNERID", null);
                   wosRow.set("ASSIGNEDTIME", new Long(0L));
                 }
             }
             else{
                 if (!isTechCompatible && wosRow != null) {
                     wosRow.set("OWNERID", null);
                     wosRow.set("ASSIGNEDTIME", new Long(0L));
                 }
            }
        }
        catch(Exception ex)
        {
              ex.printStackTrace();
        }

        logger.log(Level.FINE,"Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}",new Object[]{isSiteCompatible,isTechCompatible,isSiteCompatible && isTechCompatible});
            return isSiteCompatible && isTechCompatible;
    }

    /*
     * to check site/group combination compliance for a workorder
     */
    private boolean checkSiteGroupMap(DataObject woDO){
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        if(woDO.isEmpty()){return false;}
        try {
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if((siteId !=null) && !(siteId.equals("null")) && !(siteId.equals(""))) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId),7);
                if(siteID == null) {siteId = "0";}
                else {siteId = siteID.toString();}
            }
            if(siteId==null||siteId.equals("null")){siteId="0";}
            // With no queue row, groupId is "null", which matches no group key, so the group check
            // fails.
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            JSONObject allGroupJSON = getSiteGroupModel();
            if (allGroupJSON != null){
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()){
                   String siteName     = (String)i1.next();
                   if(siteName.equals(siteId)){
                        isSiteCompatible = true;
                        JSONArray arrSites =  allGroupJSON.getJSONArray(siteName);
                        JSONObject groupJsonObject = arrSites.getJSONObject(1);
                        Iterator i2 = groupJsonObject.keys();
                        while(i2.hasNext()){
                            String group = (String)i2.next();
                            logger.log(Level.FINE,"Inside checkSiteGroupMap and group is{0}",group);
                            if(group.equals(groupId)){
                                logger.log(Level.FINE,"Inside checkSiteGroupMap loop2 and group is{0}",group);
                                isGroupCompatible = true;
                            }
                        }
                   }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Row woRow = null;
            Row qrow = null;
            if (woDO.containsTable("WorkOrder")) {
                woRow = woDO.getRow("WorkOrder");
            }
            if (woDO.containsTable("WorkOrder_Queue")) {
                qrow = woDO.getRow("WorkOrder_Queue");
            }
           // Group incompatibility is handled by deleting the WorkOrder_Queue row from the
           // DataObject rather than nulling a column.
           if (!isSiteCompatible) {
                if(woRow != null) {
                woRow.set("SITEID", null);
                }
                if(qrow != null) {
                woDO.deleteRow(qrow);
                }
            }
            else{
                if (!isGroupCompatible&& qrow != null) {
                  woDO.deleteRow(qrow);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        logger.log(Level.FINE,"Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}",new Object[]{isSiteCompatible,isGroupCompatible,isSiteCompatible && isGroupCompatible});
        return isSiteCompatible && isGroupCompatible;
    }


    /*
     *to check site/group/tech combination compliance for a workorder
     */
    private boolean checkSiteGroupTechMap(DataObject woDO){
        boolean isSiteCompatible = true;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        if(woDO.isEmpty()){return false;}
        try {

            // The ids are read before the nested checks, which may clear the owner or site and
            // delete the queue row in woDO. The matching below uses these earlier values.
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if((siteId !=null) && !(siteId.equals("null")) && !(siteId.equals(""))) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId),7);
                if(siteID == null) {siteId = "0";}
                else {siteId = siteID.toString();}
            }
            if(siteId==null||siteId.equals("null")){siteId="0";}
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            String  techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));

            logger.log(Level.FINE,"Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ",new Object[]{siteId,groupId,techId});
            if(this.checkSiteTechMap(woDO)){
                isTechCompatible = true;
                // The group passes only when it fits both the site/group model and the
                // group/technician model for this owner. A failing site/group check here has
                // already deleted the queue row.
                if(this.checkSiteGroupMap(woDO)){
                    logger.log(Level.FINE,"Inside checkSiteGroupTechMap and getGroupTechModel is{0}",getGroupTechModel());
                    JSONObject allGroupJSON = getGroupTechModel();
                    if (allGroupJSON != null){
                        Iterator i1 = allGroupJSON.keys();
                        while (i1.hasNext()){
                           String groupName = (String) i1.next();
                           if(groupName.equals(groupId)){
                            logger.log(Level.FINE,"Inside checkSiteGroupTechMap loop1 and groupId is{0}",groupId);
                               JSONArray arrGroups =  allGroupJSON.getJSONArray(groupName);
                               for(int i = 0; i<arrGroups.length();i++){
                                       Long tech = (Long)arrGroups.get(i);
                                       logger.log(Level.FINE,"Inside checkSiteGroupTechMap and tech is{0}",tech);
                                       if(tech.equals(new Long(techId))){
                                           logger.log(Level.FINE,"Inside checkSiteGroupTechMap loop2 and tech is{0}",techId);
                                           isGroupCompatible = true;
                                       }
                               }
                           }
                        }
                    }
                }
            }else{
                if(this.checkSiteGroupMap(woDO)){
                    isSiteCompatible = true;
                    isGroupCompatible = true;
                }
                else if(isValidSite(siteId)){
                    isSiteCompatible = true;
                }
            }
          try {
                Row woRow = null;
                Row wosRow = null;
                Row qrow = null;
                if (woDO.containsTable("WorkOrder")) {
                    woRow = woDO.getRow("WorkOrder");
                }
                if (woDO.containsTable("WorkOrderStates")) {
                    wosRow = woDO.getRow("WorkOrderStates");
                }
                if (woDO.containsTable("WorkOrder_Queue")) {
                    qrow = woDO.getRow("WorkOrder_Queue");
                }
               if(!isSiteCompatible ){
                  if(woRow != null) {
                    woRow.set("SITEID", null);
                  }
                  if(wosRow != null) {
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", new Long(0L));
                  }
                  if(qrow != null) {
                    woDO.deleteRow(qrow);
                  }
              }
              else{
                  if(!isTechCompatible && !isGroupCompatible){
                    if(wosRow!= null) {
                      wosRow.set("OWNERID", null);
                      wosRow.set("ASSIGNEDTIME", new Long(0L));
                    }
                    if(qrow != null) {
                      woDO.deleteRow(qrow);
                    }
                  }
                  else if(!isTechCompatible && isGroupCompatible){
                    if(wosRow != null ) {
                      wosRow.set("OWNERID", null);
                      wosRow.set("ASSIGNEDTIME", new Long(0L));
                    }
                  }
                  else if(!isGroupCompatible && qrow != null){
                      woDO.deleteRow(qrow);
                  }
              }
          }
          catch (Exception e) {
                  e.printStackTrace();
          }

         logger.log(Level.FINE,"Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}",new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,isSiteCompatible && isGroupCompatible && isTechCompatible});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSiteCompatible && isGroupCompatible && isTechCompatible;
    }

    /*
     * Method to check whether the given request is a child request or not.
     * If it is a child request then returns its parent request id.
     */
    public Long checkParentRequest(Long requestId) throws Exception{
        Long parentId = null;
        // Conversation links are looked up first, and WorkOrder_Threaded is consulted only when
        // none is found. Returns null when the request has neither.
        Criteria c = new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), requestId, 0);
        DataObject tempDo = DataAccessUtil.getInstance().get("Conversation", c);
        if(!tempDo.isEmpty()){
            Row tempRow = tempDo.getRow("Conversation");
            parentId = (Long)tempRow.get("WORKORDERID");
            return parentId;
        }
        c = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"), requestId, 0);
        tempDo = DataAccessUtil.getInstance().get("WorkOrder_Threaded", c);
        if(!tempDo.isEmpty()){
            Row tempRow =  tempDo.getRow("WorkOrder_Threaded");
            parentId = (Long)tempRow.get("WORKORDERID");
        }
        return parentId;
    }

    /**
     * To get the count of Requests associated with the Worksheet
     */
    public Long getAssociatedRequestsCount(String wsIdStr) throws Exception{
        SelectQuery qry = HdSelectQueryUtil.getInstance().getWsRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return (impl.getTotalRecordsCount());

    }

    public Boolean isCloseConfirmationEnabled() throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        // A cached value is used as is. When the lookup yields null, null is returned and the
        // query repeats on the next call. The MANDATORY flag of the CloseComment field on
        // CloseRequest_Opt decides the result.
        Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED", tableNames, false);
        if(isEnabled == null){
            Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", 0);
            Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", 0);
            formCriteria = formCriteria.and(fieldCriteria);
            isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
            CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED", isEnabled, tableNames);
        }
        return isEnabled;
    }

}
