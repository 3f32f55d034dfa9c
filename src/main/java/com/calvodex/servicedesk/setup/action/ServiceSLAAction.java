/*
 * Serves the admin screens for service-catalog SLAs. It first requires the service catalog module
 * to be enabled and the caller to hold the SDAdmin permission, then routes on the pressed form
 * button or on the request parameters to add, update, view, delete or reorder SLA definitions. Add
 * and update go through addOrUpdateSLA, which checks the time fields, builds SLADefinition,
 * SLA_SelectQuery, SLAEscalation, EscalateToMediator and EscalateToN rows in one DataObject (the
 * escalation rows come from addOrUpdateEsclation) and writes them in a user transaction. Viewing
 * loads the same join through createSLASelectQuery and copies it into the SLADefForm's numbered
 * slots: slot 0 holds the first-response escalation and slots 1 to 4 hold resolution levels.
 * Results reach the JSP through request attributes and the form's divToShow value, which is either
 * "listView" or "detView".
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;

/**
 * Struts normally shares one Action instance across concurrent requests. For that reason the
 * instance fields hold only helper singletons and a StringUtil, and all per-request state lives in
 * locals, in the SLADefForm or in request attributes.
 */
public class ServiceSLAAction extends Action
{
    /**
     * All methods log to this single static logger. Most per-step tracing is at FINE, so it only
     * shows when that level is enabled for this class name.
     */
    private static Logger logger = Logger.getLogger(ServiceSLAAction.class.getName());
    private ResourcesUtil rUtil = null;
    private HdServiceDeskUtil sdUtil = null;
    /**
     * This StringUtil handles the comma lists of user ids and the quoted display strings that pass
     * between the form and the database. makeVector splits a list, makeString joins ids, and
     * makeSeparatedString joins display names.
     */
    private StringUtil strUtil = new StringUtil();;
    private AssetUtil assetUtil = null;
    
    /**
     * Each helper is fetched once, when the action is created. Because the constructor declares
     * Exception, a failure in any getInstance call stops the action from being created, rather
     * than surfacing later inside a request.
     */
    public ServiceSLAAction() throws Exception
    {
        assetUtil = AssetUtil.getInstance();
        this.sdUtil = HdServiceDeskUtil.getInstance();
        this.rUtil = ResourcesUtil.getInstance();
    }

    /**
     * The return value depends on the request: "AuthError" when the gate fails, null after the
     * delete XML has been written straight to the response, "slaOrder" for the reorder screen, a
     * hand-built forward back to SCatalogTemplate.do when the request came from a service
     * template, and "slaPage" otherwise.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        logger.log(Level.INFO, "Inside ServiceSLAAction ......... ");
        
        // Both conditions must hold. If the license lacks the service catalog module, or the user
        // is not permitted "SDAdmin", no form processing or database work happens at all.
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin"))
        {
            logger.log(Level.SEVERE, "User : {0} trying to access Service SLA page.  But either the user does not have privilege or ServiceCatalog module is not enabled in license.", HdServiceDeskUtil.getInstance().getLoginName());
            return mapping.findForward("AuthError");
        }
        
        // The "id" parameter is read into both tidStr and slaIDStr. A non-null tidStr is what
        // selects the detail view and, further down, the redirect back to the service catalog
        // template instead of the SLA page.
        String tidStr = request.getParameter("id");
        boolean serviceSLAShortCut = false;
        
        // The header tab label comes from the request's resource bundle, so it follows the user's
        // locale.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        SLADefForm f = (SLADefForm) form;
        
        String updateButton = f.getUpdateButton();
        String updateAndAddNew = f.getUpdateAndAddNew();
        String cancel = f.getCancel();
        String addButton = f.getAddButton();
        String addAndAddNew = f.getAddAndAddNew();
        
        // Each button value is reduced to null when it is blank. The branches below can then test
        // only for null: a button submitted as "" or "  " counts as not pressed.
        updateButton = (updateButton != null && !updateButton.trim().equals("")) ? updateButton : null;
        updateAndAddNew = (updateAndAddNew != null && !updateAndAddNew.trim().equals("")) ? updateAndAddNew : null;
        cancel = (cancel != null && !cancel.trim().equals("")) ? cancel : null;
        addButton = (addButton != null && !addButton.trim().equals("")) ? addButton : null;
        addAndAddNew = (addAndAddNew != null && !addAndAddNew.trim().equals("")) ? addAndAddNew : null;
        
        // The empty Hashtables are replaced by the maps that WorkOrderUtil returns. Only the JSON
        // arrays built from those maps are exposed, as the "priority" and "level" request
        // attributes.
        Map priorityValues = new Hashtable();
        Map levelValues = new Hashtable();
        JSONArray priorityJson = new JSONArray();
        JSONArray levelJson= new JSONArray();
        priorityValues = WorkOrderUtil.getInstance().priorityDefinition();
        levelValues = WorkOrderUtil.getInstance().levelDefinition();
        // hashToJson fills the given JSONArray in place, which is why each array is created empty
        // beforehand and passed in.
        SLAUtil.getInstance().hashToJson(priorityValues,priorityJson);
        SLAUtil.getInstance().hashToJson(levelValues,levelJson);
        request.setAttribute("priority",priorityJson);
        request.setAttribute("level",levelJson);
        
        logger.log(Level.FINE, "updateButton : "+updateButton+"\n updateAndAddNew : "+updateAndAddNew+"\n cancel : "+cancel+"\n addButton : "+addButton+"\n addAndAddNew : "+addAndAddNew);
        
        // The login name serves only as the user name written into the delete audit messages.
        String userName = HdServiceDeskUtil.getInstance().getLoginName();
        StringBuffer delBuf = new StringBuffer();
        Long loginUserID = sdUtil.getLoggedInUserID(request);
        
        // These calls fill the hour and minute dropdowns with "0".."23" and "0".."59". The ranges
        // match the checks in addOrUpdateSLA, which reject hours outside 0 to 23 and minutes
        // outside 0 to 59.
        getAsArrayList(24, request, "hoursList");
        getAsArrayList(60, request, "minutesList");
        
        // The list view is the default. It is overridden only when an id arrives, an add or update
        // keeps the user on the form, or a view request succeeds.
        String divToShow = "listView";
        String slaIDStr = request.getParameter("id");
        String mode = request.getParameter("mode");
        String editOrder = request.getParameter("editOrder");
        
        if(tidStr != null)
            divToShow = "detView";
        
        // Add pressed while an id is present marks a request coming from a service template. After
        // processing, such a request is sent back to SCatalogTemplate.do rather than to the SLA
        // page.
        if (tidStr != null && addButton != null)
            serviceSLAShortCut = true;
        
        // The branches are exclusive and checked in this order: add, update, id with a non-empty
        // mode, mode alone, editOrder, cancel. A delete request therefore must not carry a
        // non-empty "id" parameter. If it does, the third branch takes it, does nothing for mode
        // "delete", and the page just renders.
        if (addButton != null || addAndAddNew != null)
        {
            // divToShow is set before the call because addOrUpdateSLA returns the div it was given
            // when the save succeeds. Setting it here keeps the user on the detail form after a
            // successful "add and add new".
            if (addAndAddNew != null)
                divToShow = "detView";
            
            logger.log(Level.FINE, " Add SLA");
            
            // The isAdd flag set to true makes addOrUpdateSLA build a new SLADefinition and saved
            // query rather than loading an existing SLA.
            divToShow = addOrUpdateSLA(f, request, divToShow, true);
        }
        else if(updateButton != null || updateAndAddNew != null)
        {
            if (updateAndAddNew != null)
                divToShow = "detView";
            
            logger.log(Level.FINE, " Edit SLA");
            
            divToShow = addOrUpdateSLA(f, request, divToShow, false);
        }
        else if(slaIDStr != null && !slaIDStr.equals("") && mode != null && !mode.equals(""))
        {
            // new Long throws NumberFormatException for a non-numeric id. That exception is not
            // caught here and leaves execute.
            Long slaID = new Long(slaIDStr);
            f.setSlaID(slaID.toString());
            
            // Only mode "edit" loads the SLA into the form. Any other non-empty mode that comes
            // with an id falls through to the list view.
            if(mode.equals("edit"))
            {
                logger.log(Level.FINE, " View SLA");
                // divToShow switches to the detail view only when the SLA was found and copied.
                // Otherwise setSLADefFormValues has already queued a failure message and the list
                // view is shown.
                if(setSLADefFormValues(slaID, f, request))
                    divToShow = "detView";
            }
        }
        else if(mode != null)
        {
            if(mode.equals("delete"))
            {
                String message = null;
                String status = null;
                logger.log(Level.FINE, "inside delete operation1 ");
                // The delete call is answered with a small XML document instead of a JSP. That is
                // why the method returns null, so that Struts performs no forward after the writer
                // is closed.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                
                pout.print("<result>");
                // Each selected SLA is deleted in its own deleteSLA call, which has its own
                // transaction. The message sent back is only the one from the last call, and
                // STATUS is written as 200 whatever the outcome. A failed delete shows only as a
                // message that starts with "Fail".
                String[] sla = request.getParameterValues("slaID");
                for(int i=0;i<sla.length;i++)
                {
                    message = deleteSLA(request, new Long(sla[i]), userName);
                    status = "200";
                }
                
                pout.print("<STATUS>200</STATUS>");
                pout.print("<MESSAGE>"+message+"</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out delete operation1 ");
                pout.close();
                return null;
            }
        }
        else if(editOrder != null && editOrder.equals("true"))
        {
            // The reorder screen needs only the slaArrayList attribute set by getSLAOrderedView.
            // It uses its own forward, so the list setup and settings lookup below are skipped.
            getSLAOrderedView(request);
            return mapping.findForward("slaOrder");
        }
        else if(cancel != null)
        {
            // Cancel clears every form field so that the next display starts empty. Cancel itself
            // is cleared as well, so a redisplayed form does not carry the button value into the
            // next submit.
            setFormValuesNull(f);
            f.setCancel(null);
        }
        f.setDivToShow(divToShow);
        
        try
        {
            // A failure here is not fatal. It only adds a failure message and a log entry, and the
            // rest of the method still runs.
            HdAdminUtil.getInstance().setCVToRequest("servicesla", request);
        }
        catch (Exception dae)
        {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")), true);
            logger.log(Level.SEVERE, " Exception while trying to get the sla's List.", dae);
        }
        
        try {
            // A null criteria fetches DefaultConfigValue without a filter, and only its first row
            // is read. ENABLESLAESC is unboxed, so a null value throws and lands in the catch
            // below, which adds a failure message. When the table is empty, "slaEsc" is simply not
            // set.
            Criteria criteria = null;
            DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue",criteria);
            if(dcvDO.containsTable("DefaultConfigValue")){
                Row row = dcvDO.getFirstRow("DefaultConfigValue");
                boolean enableSLAEsc = (Boolean)row.get("ENABLESLAESC");
                if(enableSLAEsc){
                    request.setAttribute("slaEsc","ENABLED");
                } else {
                    request.setAttribute("slaEsc","DISABLED");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while trying to get values from Default Configuration table",e);
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enablesla.error"), true);
        }
        XSSEncoder xssEncoder = XSSEncoder.getInstance();
        // Redirects to the service template's rule view after an add made from that template. Both
        // tidStr and serviceId go through encodeURL before they are put into the query string.
        if (serviceSLAShortCut) {
            ActionForward af = new ActionForward();

            String serviceId = request.getParameter("serviceId");

            af.setPath("/SCatalogTemplate.do?mode=edit&viewRules=true&id=" + xssEncoder.encodeURL(tidStr) + "&serviceId=" + xssEncoder.encodeURL(serviceId));
            return af;
        } 
        
        else if (tidStr != null && cancel != null) {
            ActionForward af = new ActionForward();

            String serviceId = request.getParameter("serviceId");

            af.setPath("/SCatalogTemplate.do?mode=edit&viewRules=true&id=" + xssEncoder.encodeURL(tidStr) + "&serviceId=" + xssEncoder.encodeURL(serviceId));
            return af;
        }
        
        else
            return mapping.findForward("slaPage");
    }
    
    /**
     * Deletes one SLA and returns the text for the XML response. That text is the bundle's success
     * text, the soft-delete warning when other rows still reference the SLA, or "Fail" followed by
     * the exception. Each outcome also queues the matching message on the request.
     */
    private String deleteSLA(HttpServletRequest request, Long slaID, String userName) throws Exception
    {
        String message = null;
        StringBuffer delBuf = new StringBuffer();
        logger.log(Level.FINE, " Delete SLA");
        try
        {
            // The SLA is loaded before deletion only to write its name and comments to the system
            // log. If the joined query yields no SLADefinition row, the audit entry is skipped and
            // the delete still runs.
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.get(sqiSLA);
            if(slaDO.containsTable("SLADefinition"))
            {
                String sname = (String) slaDO.getFirstValue("SLADefinition", "SLANAME");
                String comm = (String) slaDO.getFirstValue("SLADefinition", "COMMENTS");
                delBuf.append("User:" + userName + " trying to delete Service Level Agreement\n");
                delBuf.append("SLAName:" + sname + " ,Description:" + comm+", SLAId:"+slaID);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 3);
                logger.log(Level.INFO, "Trying to delete Service Level Agreement by " + userName + ":::: " + delBuf.toString());
            }
            // The delete by SLAID runs inside an explicit user transaction. Every failure path
            // below calls rollback first, before it looks at the error.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            rUtil.delete(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().getUserTransaction().commit();
            HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.deletedsuccess");
        }
        catch (DataAccessException dae)
        {
            // After the rollback, the numeric error code is turned into a name.
            // "ER_ROW_IS_REFERENCED" means other rows still point at this SLA, so the hard delete
            // cannot succeed.
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            String errorString = HdServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
            if (errorString != null && errorString.equals("ER_ROW_IS_REFERENCED"))
            {
                try
                {
                    // Fallback for a referenced SLA: it is reloaded, ISDELETED is set to true, and
                    // the row is saved outside the rolled-back transaction. The row and everything
                    // that references it stay intact. getSLAOrderedView and getNextOrder filter on
                    // ISDELETED = false, so a flagged SLA drops out of ordering.
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                    DataObject slaDO = rUtil.get(sqiSLA);
                    logger.log(Level.FINE, "The sla details : {0}", slaDO);
                    if(slaDO.containsTable("SLADefinition"))
                    {
                        Row row = slaDO.getFirstRow("SLADefinition");
                        row.set("ISDELETED", Boolean.TRUE);
                        slaDO.updateRow(row);
                        ResourcesUtil.getInstance().update(slaDO);
                    }
                    // The same warning text is both queued for the page and returned. The XML
                    // caller therefore sees a warning, not the "deleted" success message, when the
                    // SLA was only flagged.
                    HdServiceDeskUtil.addWarningMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, "Exception occurred while deleting sla.", e);
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")), true);
                    message = ("Fail" + e);
                }
            }
            else
            {
                // For any other DataAccessException, handleException picks the message from the
                // error code and falls back to "Default_Message". The failure is also written to
                // the system log together with the SLA id.
                logger.log(Level.SEVERE, " Excpetion while trying to delete SLA.", dae);
                Hashtable ht = new Hashtable();
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                sdUtil.handleException(dae.getErrorCode(), request, ht);
                message = ("Fail" + dae);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while deleting the SLA Id:"+slaID, dae.toString(), 1, 3);
            }
        }
        catch (Exception dae)
        {
            // Any other exception also rolls back. It queues the generic delete-failure text and
            // returns "Fail" plus the exception for the XML response.
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            String message1 = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
            logger.log(Level.SEVERE, message1, dae);
            HdServiceDeskUtil.addFailureMessage(request, message1, true);
            message = ("Fail" + dae);
        }
        return message;
    }
    
    /**
     * Builds the "slaArrayList" attribute for the reorder screen from SLAs that are service SLAs
     * and not marked deleted. Failures are caught, logged and reported as a page message, so the
     * slaOrder forward still happens.
     */
    private void getSLAOrderedView(HttpServletRequest request) throws Exception
    {
        try
        {
            TreeMap hash;
            SelectQueryImpl sqiSLA = new SelectQueryImpl(Table.getTable("SLADefinition"));
            sqiSLA.addSelectColumn(Column.getColumn("SLADefinition", "*"));
            // The query sorts by ORDERID ascending. The rows then go into a TreeMap, though, whose
            // iteration order is set by CompareImpl on the SLAID strings, not by the order in
            // which the query returned them.
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
            sqiSLA.addSortColumn(sc);
            sqiSLA.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            // The second criteria is ANDed onto the first, so only rows with ISDELETED false and
            // ISSERVICESLA true are returned.
            sqiSLA.setCriteria(sqiSLA.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, QueryConstants.EQUAL)));
            DataObject slaDO = rUtil.get(sqiSLA);
            logger.log(Level.FINE, " slaDO " + slaDO);
            Iterator it1 = slaDO.getRows("SLADefinition");
            hash = new TreeMap(new CompareImpl());
            while (it1.hasNext())
            {
                Row row = (Row) it1.next();
                // The map goes from the SLAID as a string to the SLA name. getAsArrayListTM turns
                // these pairs into the list the JSP renders.
                String slaID = ((Long) row.get("SLAID")).toString();
                String slaName = (String) row.get("SLANAME");
                hash.put(slaID, slaName);
            }
            logger.log(Level.FINE, " hash " + hash);
            // When no active service SLA exists, the attribute is never set, so the JSP must cope
            // with it being absent.
            if (hash.size() > 0)
               HdServiceDeskUtil.getAsArrayListTM(hash, request, "slaArrayList");
        }
        catch (Exception e)
        {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.fetch.slaorder"), true);
            logger.log(Level.SEVERE, "Exception while trying to change the sla's order.", e);
        }
    }
    
    /**
     * Builds count entries whose name and id are both the decimal index. For example, count 3
     * gives entries "0", "1" and "2", stored under arrayName. With count zero or less, nothing is
     * set.
     */
    private void getAsArrayList(int count, HttpServletRequest request, String arrayName)
    {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < count; i++)
        {
            String str = new Integer(i).toString();
            CommonListForm f = new CommonListForm();
            f.setName(str);
            f.setId(str);
            arrayList.add(f);
        }
        logger.log(Level.FINE, " arrayList " + arrayList);
        if (arrayList.size() > 0) 
            request.setAttribute(arrayName, arrayList);
    }
    
    /**
     * Copies one SLA and its escalations into the form and the request for the detail view. It
     * returns true only when a SLADefinition row was found. "slaID" is set as an attribute before
     * the lookup, so it is present even when the load fails.
     */
    private boolean setSLADefFormValues(Long slaID, SLADefForm f, HttpServletRequest request)throws Exception
    {
        request.setAttribute("slaID",slaID);
        logger.log(Level.FINE, " Inside setSLADefFormValues ");
        try
        {
            // createSLASelectQuery inner-joins SLAEscalation and SLA_SelectQuery. An SLA that
            // lacks either kind of row comes back without a SLADefinition row and is reported as a
            // failure.
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.get(sqiSLA);
            JSONArray slaActionValues = new JSONArray();
            if (slaDO.containsTable("SLADefinition"))
            {
                Row slaRow = slaDO.getFirstRow("SLADefinition");
                String slaName = (String) slaRow.get("SLANAME");
                request.setAttribute("slaName", slaName);
                f.setSlaName(slaName);
                f.setSlaID(slaID.toString());
                
                // ISDELETED is unboxed, so a null column value throws and is caught as a load
                // failure. The form keeps "true" or "false" as text, because addOrUpdateSLA later
                // reads it back from the form to decide whether the SLA is being re-enabled.
                Boolean isDeleted = (Boolean)slaRow.get("ISDELETED");
                f.setIsDeleted(isDeleted.toString());
                if(isDeleted)
                	request.setAttribute("isDeleted","true");
                
                // Each due-by value is copied only when the column is not null. A null column
                // leaves whatever the form already held, which is "0" after setFormValuesNull.
                Long dueByDays = (Long) slaRow.get("DUEBYDAYS");
                if (dueByDays != null)
                   f.setDueByDays(dueByDays.toString());
                Long dueByHours = (Long) slaRow.get("DUEBYHOURS");
                if (dueByHours != null)
                   f.setDueByHours(dueByHours.toString());
                Long dueByMinutes = (Long) slaRow.get("DUEBYMINUTES");
                if (dueByMinutes != null)
                    f.setDueByMinutes(dueByMinutes.toString());

                Long frDueByDays = (Long) slaRow.get("FR_DUEBYDAYS");
                if (frDueByDays != null) {
                    f.setFrDueByDays(frDueByDays.toString());
                }
                Long frDueByHours = (Long) slaRow.get("FR_DUEBYHOURS");
                if (frDueByHours != null) {
                    f.setFrDueByHours(frDueByHours.toString());
                }
                Long frFueByMinutes = (Long) slaRow.get("FR_DUEBYMINUTES");
                if (frFueByMinutes != null) {
                    f.setFrDueByMinutes(frFueByMinutes.toString());
                }
                
                // Stored flags come back to the form as the checkbox value "on" or as null. When
                // saving, addOrUpdateSLA derives IS_FR_ENABLED from whether any first-response
                // time is positive, not from this checkbox.
                boolean isFrEnabled = (Boolean) slaRow.get("IS_FR_ENABLED");
                if (isFrEnabled)
                    f.setFrEnabled("on");
                else 
                    f.setFrEnabled(null);
                
                
                boolean overrideOperatingHours = (Boolean) slaRow.get("OVERRIDEOH");
                if(overrideOperatingHours)
                    f.setOverrideOperatingHours("on");
                else 
                    f.setOverrideOperatingHours(null);
                
                // Holiday and weekend overrides are passed as Boolean objects, while operating
                // hours uses the "on" encoding. The save path reads each of them back in that same
                // form.
                f.setOverrideHolidays((Boolean) slaRow.get("OVERRIDEHOLIDAYS"));
                f.setOverrideWeekends((Boolean) slaRow.get("OVERRIDEWEEKENDS"));
                
                String comments = (String) slaRow.get("COMMENTS");
                f.setComments(comments);
                
                // The first-response escalation fills slot 0 only when first response is enabled.
                // Its row is found by ESCALATION_TYPE "FR_SLA", because addOrUpdateEsclation
                // stores it with LEVEL 1, the same level as the first resolution escalation. The
                // code expects such a row to exist whenever IS_FR_ENABLED is true.
                if (slaDO.containsTable("SLAEscalation") && isFrEnabled) {
                    Criteria crit = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", QueryConstants.EQUAL);
                    Row frEsc = slaDO.getRow("SLAEscalation", crit);
                    
                    Boolean ticOwner = (Boolean) frEsc.get("ESCTOTICKETOWNER");
                    int level = ((Long) frEsc.get("LEVEL")).intValue();
                    boolean status = (Boolean) frEsc.get("STATUS");
                    String escUser = null;
                    String userNameStr = null;
                    Vector userName = null;
                    // hash holds the recipient ids attached to this escalation's ESCALATETOID. An
                    // entry of "-1" stands for the account-manager role; addOrUpdateEsclation
                    // stores that entry under an MSP license as ORGROLEID instead of USERID.
                    Vector hash = sdUtil.getNotifyUsers((Long) frEsc.get("ESCALATETOID"));
                    if (hash.size() > 0) {
                        // escUser goes back into selected0 as the id list that
                        // addOrUpdateEsclation splits on commas. userName becomes the
                        // human-readable notify list built from AaaUser FIRST_NAME values.
                        escUser = strUtil.makeString(hash);
                        logger.log(Level.FINE, " escUser " + escUser);
                        userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && hash.contains(new String("-1"))) {
                            userName.add("$ACCOUNT_MANAGERS$");
                        }

                       // The "$Ticket Owner" token is inserted at index 0 so that the joined
                       // notify string starts with it. addOrUpdateEsclation treats a notify string
                       // that starts with this token as escalation to the ticket owner.
                       if (ticOwner) {
                            userName.add(new Integer(0).intValue(), "$Ticket Owner");
                       }

                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }
                    // When the owner is the only recipient, the notify list holds just the token,
                    // so the owner flag survives the next save.
                    if (hash.size() == 0 && ticOwner) {
                        userName = new Vector();
                        userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }

                    Long escalateAfterDays = (Long) frEsc.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) frEsc.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) frEsc.get("ESCAFTERMINUTES");
                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();

                    // Escalations timed before the due date are stored as negative values. Each
                    // negative part is flipped back to positive for display. The escafter or
                    // escbefore choice below uses the original signed values: a stored -2 hours
                    // shows as 2 hours with "escbefore".
                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0) {
                        if (escalateAfterDay < 0) {
                            escalateAfterDays = new Long(-escalateAfterDays.longValue());
                        }
                        if (escalateAfterHour < 0) {
                            escalateAfterHours = new Long(-escalateAfterHours.longValue());
                        }
                        if (escalateAfterMinute < 0) {
                            escalateAfterMinutes = new Long(-escalateAfterMinutes.longValue());
                        }
                    }
                    
                    // Action values linked to the first-response escalation are read as slot 5.
                    // That matches the loop index under which addOrUpdateEsclation saves them, so
                    // both sides address the same slot.
                    if (slaDO.containsTable("SLA_WOStates")) {
                        SLAUtil.getInstance().editEscalationValues(5, (Long) frEsc.get("ESCALATIONID"), slaActionValues, slaDO);
                    }
                    
                    // The checkbox is turned on only when the escalation's STATUS is true and it
                    // has user recipients or the ticket owner. In any other case, slot 0's
                    // selection and notify list keep their earlier form values.
                    if (status && hash.size() > 0) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                        f.setSelected0(escUser);
                        f.setNotifyList0(userNameStr);
                    }
                    if (status && ticOwner) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                        f.setSelected0(escUser);
                        f.setNotifyList0(userNameStr);
                    }

                    // All three stored parts at zero or above means "escalate after". An
                    // escalation saved as "before" with every part zero therefore reads back as
                    // "after".
                    if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {

                        f.setEscalateBefore0("escafter");
                    } else {
                        f.setEscalateBefore0("escbefore");
                    }

                    f.setEscalateAfterDays0(escalateAfterDays.toString());
                    f.setEscalateAfterHours0(escalateAfterHours.toString());
                    f.setEscalateAfterMinutes0(escalateAfterMinutes.toString());
                }
                
                
                // The resolution escalations are fetched separately, sorted by LEVEL and excluding
                // "FR_SLA". This keeps the first-response row, which also has LEVEL 1, out of slot
                // 1.
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
                SortColumn sc = new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true);
                sqi.addSortColumn(sc);
                Criteria criteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                Criteria criteria1 = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", QueryConstants.NOT_EQUAL);
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCTOTICKETOWNER"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "STATUS"));

                sqi.setCriteria(criteria.and(criteria1));

                DataObject escalateToNDO = rUtil.get(sqi);
                logger.log(Level.FINE, " escalateToNDO " + escalateToNDO);
                Iterator it = escalateToNDO.getRows("SLAEscalation");
                int actualLevel = 1;
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    Boolean ticOwner = (Boolean) row.get("ESCTOTICKETOWNER");
                    int level = ((Long) row.get("LEVEL")).intValue();
                    boolean status = (Boolean) row.get("STATUS");
                    String escUser = null;
                    String userNameStr = null;
                    Vector userName = null;
                    // Each row goes through the same recipient, ticket-owner and sign handling as
                    // slot 0. The result is then routed to slot 1 to 4 by its LEVEL.
                    Vector hash = sdUtil.getNotifyUsers((Long) row.get("ESCALATETOID"));
                    logger.log(Level.FINE, " level " + level);
                    logger.log(Level.FINE, " getNotifyUsers " + hash);
                    actualLevel++;
                    if (hash.size() > 0)
                    {
                        escUser = strUtil.makeString(hash);
                        logger.log(Level.FINE, " escUser " + escUser);
                        userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && hash.contains(new String("-1")))
                        {
                            userName.add("$ACCOUNT_MANAGERS$");
                        }                       
                       
                       if(ticOwner){
                            userName.add(new Integer(0).intValue(),"$Ticket Owner");
                       }
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }
                    if (hash.size() == 0 && ticOwner)
                    {
                        userName = new Vector();
                        userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }

                    Long escalateAfterDays = (Long) row.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) row.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) row.get("ESCAFTERMINUTES");
                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();
                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0)
                    {
                        if (escalateAfterDay < 0) 
                            escalateAfterDays = new Long(-escalateAfterDays.longValue());
                        if (escalateAfterHour < 0)
                            escalateAfterHours = new Long(-escalateAfterHours.longValue());
                        if (escalateAfterMinute < 0)
                           escalateAfterMinutes = new Long(-escalateAfterMinutes.longValue());
                    }
                    
                    if(slaDO.containsTable("SLA_WOStates")) {
                        // Action values for resolution escalations are read under their LEVEL, 1
                        // to 4, which is the same index addOrUpdateEsclation saves them with.
                        SLAUtil.getInstance().editEscalationValues(level,(Long)row.get("ESCALATIONID"),slaActionValues,slaDO);
                    }
                    
                    
                    // Only levels 1 to 4 have form slots. A row with any other LEVEL is read but
                    // not shown.
                    switch (level)
                    {
                        case 1:
                            if (status && hash.size() > 0)
                            {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                                f.setSelected1(escUser);
                                f.setNotifyList1(userNameStr);
                            }
                            if (status && ticOwner)
                            {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                                f.setSelected1(escUser);
                                f.setNotifyList1(userNameStr);
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0)
                            {

                                f.setEscalateBefore1("escafter");
                            }
                            else
                            {
                                f.setEscalateBefore1("escbefore");
                            }
                            f.setEscalateAfterDays1(escalateAfterDays.toString());
                            f.setEscalateAfterHours1(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes1(escalateAfterMinutes.toString());
                            break;

                        case 2:
                            if (status && hash.size() > 0)
                            {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                                f.setSelected2(escUser);
                                f.setNotifyList2(userNameStr);
                            }
                            if (status && ticOwner)
                            {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                                f.setSelected2(escUser);
                                f.setNotifyList2(userNameStr);
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0)
                            {

                                f.setEscalateBefore2("escafter");
                            }
                            else
                            {
                                f.setEscalateBefore2("escbefore");
                            }
                            f.setEscalateAfterDays2(escalateAfterDays.toString());
                            f.setEscalateAfterHours2(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes2(escalateAfterMinutes.toString());
                            break;

                        case 3:
                            if (status && hash.size() > 0)
                            {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                                f.setSelected3(escUser);
                                f.setNotifyList3(userNameStr);
                            }
                            if (status && ticOwner)
                            {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                                f.setSelected3(escUser);
                                f.setNotifyList3(userNameStr);
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0)
                            {
                                f.setEscalateBefore3("escafter");
                            }
                            else
                            {
                                f.setEscalateBefore3("escbefore");
                            }

                            f.setEscalateAfterDays3(escalateAfterDays.toString());
                            f.setEscalateAfterHours3(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes3(escalateAfterMinutes.toString());
                            break;

                        case 4:
                            if (status && hash.size() > 0)
                            {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                                f.setSelected4(escUser);
                                f.setNotifyList4(userNameStr);
                            }
                            if (status && ticOwner)
                            {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                                f.setSelected4(escUser);
                                f.setNotifyList4(userNameStr);
                            }
                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0)
                            {
                                f.setEscalateBefore4("escafter");
                            }
                            else
                            {
                                f.setEscalateBefore4("escbefore");
                            }
                            f.setEscalateAfterDays4(escalateAfterDays.toString());
                            f.setEscalateAfterHours4(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes4(escalateAfterMinutes.toString());
                            break;
                    }
                }
                // slaActionValues collects the action values of every escalation read above, the
                // first-response one included. It is published as one JSON array for the page.
                request.setAttribute("actionValues",slaActionValues);
                return true;
            }
            else
            {
                // With no SLADefinition row, a failure message is queued without the exception
                // detail, and the method falls through to return false.
                String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, msg);
                HdServiceDeskUtil.addFailureMessage(request, msg, false);
            }
        }
        catch (Exception e)
        {
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
            logger.log(Level.SEVERE, message, e);
            HdServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return false;
    }
    
    /**
     * Resets the form to an empty SLA. Numeric fields become "0" rather than null, because
     * addOrUpdateSLA and addOrUpdateEsclation parse them with new Long, which throws on null.
     */
    private void setFormValuesNull(SLADefForm f)
    {
        f.setSlaID(null);
        f.setSlaName(null);
        f.setFromDate(null);
        f.setToDate(null);
        f.setUserID(null);
        f.setDepartmentID(null);
        f.setCiID(null);
        f.setPriorityID(null);
        f.setCategoryID(null);
        f.setLevelID(null);
        f.setSupportPlanID(null);
        f.setAccountID(null);
        f.setOverrideOperatingHours(null);
        f.setOverrideHolidays(false);
        f.setOverrideWeekends(false);
        f.setDueByDays("0");
        f.setDueByHours("0");
        f.setDueByMinutes("0");
        f.setFrDueByDays("0");
        f.setFrDueByHours("0");
        f.setFrDueByMinutes("0");
        f.setComments(null);
        f.setEscalateAfterDays1("0");
        f.setEscalateAfterHours1("0");
        f.setEscalateAfterMinutes1("0");
        f.setNotifyList1(null);
        f.setSelected1(null);
        f.setCheckbox1(null);
        f.setEscalateAfterDays2("0");
        f.setEscalateAfterHours2("0");
        f.setEscalateAfterMinutes2("0");
        f.setNotifyList2(null);
        f.setSelected2(null);
        f.setCheckbox2(null);
        f.setEscalateAfterDays3("0");
        f.setEscalateAfterHours3("0");
        f.setEscalateAfterMinutes3("0");
        f.setNotifyList3(null);
        f.setSelected3(null);
        f.setCheckbox3(null);
        f.setEscalateAfterDays4("0");
        f.setEscalateAfterHours4("0");
        f.setEscalateAfterMinutes4("0");
        f.setNotifyList4(null);
        f.setSelected4(null);
        f.setCheckbox4(null);
        f.setEscalateAfterDays0("0");
        f.setEscalateAfterHours0("0");
        f.setEscalateAfterMinutes0("0");
        f.setNotifyList0(null);
        f.setSelected0(null);
        f.setCheckbox0(null);
    }
    
    /**
     * Builds an unfiltered query over work orders joined to their states, their SLA definition and
     * that SLA's escalations and recipients, selecting every column of each table.
     * createQueryForSLA saves this query so its QUERYID can be linked to an SLA through
     * SLA_SelectQuery.
     */
    private SelectQueryImpl createSelectQuery() throws Exception
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));

         String[] joinCol11 = { "WORKORDERID" };
         String[] joinCol12 = { "WORKORDERID" };
         Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, Join.INNER_JOIN);
         sqi.addJoin(join1);

         String[] joinCol21 = { "SLAID" };
         String[] joinCol22 = { "SLAID" };
         Join join2 = new Join("WorkOrder", "SLADefinition", joinCol21, joinCol22, Join.LEFT_JOIN);
         sqi.addJoin(join2);

         String[] joinCol31 = { "SLAID" };
         String[] joinCol32 = { "SLAID" };
         Join join3 = new Join("SLADefinition", "SLAEscalation", joinCol31, joinCol32, Join.INNER_JOIN);
         sqi.addJoin(join3);

         String[] joinCol41 = { "SLAID" };
         String[] joinCol42 = { "SLAID" };
         Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
         sqi.addJoin(join4);

         String[] joinCol51 = { "ESCALATETOID" };
         String[] joinCol52 = { "ESCALATETOID" };
         Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
         sqi.addJoin(join5);

         String[] joinCol61 = { "ESCALATETOID" };
         String[] joinCol62 = { "ESCALATETOID" };
         Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
         sqi.addJoin(join6);

         sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));

         sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

         sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));

         sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));

         sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));

         sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));

         sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        return sqi;
    }
    
    /**
     * Builds the query used to load SLAs with all their escalation data. SLAEscalation,
     * SLA_SelectQuery and EscalateToMediator are inner joins; EscalateToN and SLA_WOStates are
     * left joins, so escalations with no recipients or no states are still returned. A null slaID
     * leaves the criteria off, which returns every SLA; getOrderID and getNextOrder rely on that.
     */
    public SelectQueryImpl createSLASelectQuery(Long slaID)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);

        String[] joinCol11 = { "SLAID" };
        String[] joinCol12 = { "SLAID" };
        Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, Join.INNER_JOIN);
        sqi.addJoin(join1);

        String[] joinCol41 = { "SLAID" };
        String[] joinCol42 = { "SLAID" };
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = { "ESCALATETOID" };
        String[] joinCol52 = { "ESCALATETOID" };
        Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = { "ESCALATETOID" };
        String[] joinCol62 = { "ESCALATETOID" };
        Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
        sqi.addJoin(join6);

        String[] joinCol71 = { "ESCALATIONID" };
        String[] joinCol72 = { "ESCALATIONID" };
        // The left join to SLA_WOStates is what lets setSLADefFormValues and addOrUpdateEsclation
        // test containsTable("SLA_WOStates") on the loaded DataObject before they touch escalation
        // action values.
        Join join7 = new Join("SLAEscalation", "SLA_WOStates", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);

        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));

        if (slaID != null && criteria != null)
            sqi.setCriteria(criteria);
        return sqi;
    }

    /**
     * Parses a rule string of the form "property,id,id,..." into an OR of equality criteria on one
     * work-order column, then joins it to the given criteria with AND or OR. For example, "4,2,3"
     * gives PRIORITYID = 2 OR PRIORITYID = 3. Property codes without a column, such as 9 or 10,
     * leave the criteria unchanged.
     */
    private Criteria getRuleCriteria(String str, Criteria criteria, boolean isAnd)throws Exception
    {
        
        logger.log(Level.FINE, " inside getRuleCriteria ");
        logger.log(Level.FINE, " str {0}", str);
        logger.log(Level.FINE, " criteria {0}", criteria);
        logger.log(Level.FINE, " isAnd {0}", isAnd);
        Vector vec = new Vector();
        int prop = -1;
        Criteria locCriteria = null;
        Column column = null;
        
        // Null, empty and the literal text "null" all count as no rule, and the incoming criteria
        // is returned as it was.
        if (str != null && !str.equals("") && !str.equals("null"))
        {
            logger.log(Level.FINE, " inside if ");
            vec = strUtil.makeVector(str, ",");
            logger.log(Level.FINE, " vec {0}", vec);
            // At least two comma-separated parts are needed: the property code and one id. A
            // single part leaves prop at -1, so nothing is added. A non-numeric code or id throws
            // NumberFormatException.
            if(vec.size() > 1)
            {
               prop = new Integer((String) vec.get(0));
               vec.remove(0);
            }
            logger.log(Level.INFO, "prop = " + prop);
            logger.log(Level.INFO, "prop = " + vec.size());
            if(prop > 0 && vec.size() > 0)
            {
                switch (prop)
                {
                    case 1:
                        column = Column.getColumn("WorkOrder", "REQUESTERID");
                        break;
                    
                    case 2:
                        column = Column.getColumn("WorkOrder", "DEPTID");
                        break;
                    
                    case 3:
                        column = Column.getColumn("WorkOrderToCI", "CIID");
                        break;
                    
                    case 4:
                        column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                        break;
                    
                    case 5:
                        column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                        break;
                    
                    case 6:
                        column = Column.getColumn("WorkOrderStates", "LEVELID");
                        break;
                    
                    case 7:
                        column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                        break;
                    
                    case 8:
                        column = Column.getColumn("WorkOrderStates", "ITEMID");
                        break;
                        
                    case 12:
                        column = Column.getColumn("WorkOrderStates", "URGENCYID");
                        break;
                        
                    case 13:
                        column = Column.getColumn("WorkOrderStates", "IMPACTID");
                        break;
                        
                    case 14:
                        column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                        break;
                }
                // Code 11 is mapped outside the switch, but it has the same effect as a case: the
                // site column is selected.
                if(prop == 11)
                    column = Column.getColumn("WorkOrder", "SITEID");
                logger.log(Level.FINE, " prop {0}", new Integer(prop));
                logger.log(Level.FINE, " column {0}", column);
                logger.log(Level.FINE, " vec {0}", vec);
                if(column != null)
                {
                    Criteria c;
                    // Each id becomes its own equality criteria and is ORed onto the rest, so any
                    // listed value matches.
                    for (int i = 0; i < vec.size(); i++)
                    {
                        c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.EQUAL);
                        if(locCriteria == null)
                           locCriteria = c;
                        else
                           locCriteria = locCriteria.or(c);
                        logger.log(Level.FINE, " c {0}", c);
                        logger.log(Level.FINE, " locCriteria {0}", locCriteria);
                    }
                }
            }
            // When locCriteria is null, because there was no mapped column or no ids, the incoming
            // criteria is returned untouched even if a rule string was given.
            if (locCriteria != null)
            {
                if(criteria != null)
                {
                    if(isAnd)
                        criteria = criteria.and(locCriteria);
                    else
                        criteria = criteria.or(locCriteria);
                }
                else
                    criteria = locCriteria;
            }
        }
        logger.log(Level.FINE, " criteria {0}", criteria);
        return criteria;
    }

    /**
     * Returns one more than the number of SLADefinition rows returned by the unfiltered SLA query.
     * Three SLAs give 4 and none gives 1. The count includes deleted and non-service SLAs, and the
     * ascending sort does not affect the result.
     */
    private Long getOrderID() throws Exception
    {
        SelectQueryImpl sqiSLA;
        Long order;
        Vector orderVec = new Vector();
        sqiSLA = createSLASelectQuery(null);
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sqiSLA.addSortColumn(sc);
        DataObject slaDO = rUtil.get(sqiSLA);
        logger.log(Level.FINE, " slaDO " + slaDO);
        if (slaDO.containsTable("SLADefinition"))
        {
            Iterator it1 = slaDO.getRows("SLADefinition");
            while (it1.hasNext())
            {
                Row row = (Row) it1.next();
                orderVec.add((Long) row.get("ORDERID"));
            }
        }
        logger.log(Level.FINE, " orderVec " + orderVec);
        int size = orderVec.size();
        order = null;
        if(size > 0)
            order = new Long(size + 1);
        else
            order = new Long(1);
        logger.log(Level.FINE, " order " + order);
        return order;
    }
    
    /**
     * Returns one more than the highest ORDERID among active service SLAs. Returns 1 when there
     * is none or when the query fails, since the exception is only
     * logged.
     */
    private Long getNextOrder()
    {
        Long order = new Long(1);
        try
        {
            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
            Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            slaCrit = slaCrit.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, QueryConstants.EQUAL));
            sqiSLA.setCriteria(slaCrit);
            // Sorting ORDERID descending puts the highest order first, so getFirstValue returns
            // the maximum. A maximum of 7 yields 8.
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), Boolean.FALSE);
            sqiSLA.addSortColumn(sc);
            DataObject slaDO = rUtil.get(sqiSLA);
            if(slaDO.containsTable("SLADefinition"))
            {
                Long curOrd = (Long)slaDO.getFirstValue("SLADefinition", "ORDERID");
                order = curOrd + 1;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while trying to update the sla's order.", e);
        }
        return order;
    }
    
    /**
     * Applies the form's five escalation slots to slaDO in memory: it creates or updates
     * SLAEscalation rows, their mediator rows and EscalateToN recipients, and records escalation
     * actions through SLAUtil. Nothing is written to the database here; addOrUpdateSLA saves the
     * whole DataObject afterwards.
     */
    private void addOrUpdateEsclation(SLADefForm f, DataObject slaDO, boolean isAdd,String slaActionString)throws Exception {
        
        Row escalateToNRow;
        // The action parameter is wrapped in brackets, its first element is read as a string, and
        // that string is parsed again as the array of escalation actions. The parameter is
        // therefore expected to carry a JSON-encoded string that itself holds an array.
        JSONArray slaJson = new JSONArray('['+slaActionString+']');
        JSONArray slaActionValues = new JSONArray(slaJson.getString(0));
        
        // Levels 1-4 are resolution escalations; 5 is the first-response escalation
        for (int i = 1; i<=5 ; i++)
        {
            Long escalateAfterDays = null;
            Long escalateAfterHours = null;
            Long escalateAfterMinutes = null;
            String selected = null;
            String checked = null;
            String notify = null;
            String radioButton = null;
            String escalationType = "SLA";
            int level = i;
            
            // Slot 5 reads the form's slot-0 fields and is stored as type "FR_SLA" with LEVEL 1.
            // Because it shares LEVEL 1 with the first resolution escalation, every lookup must
            // also match ESCALATION_TYPE.
            switch (i)
            {
                case 1:
                    checked = f.getCheckbox1();
                    selected = f.getSelected1();
                    notify = f.getNotifyList1();
                    radioButton = f.getEscalateBefore1();
                    // new Long throws on a null or non-numeric value. Every slot's time fields
                    // must be numeric text, even for slots that are not checked.
                    escalateAfterDays = new Long(f.getEscalateAfterDays1());
                    escalateAfterHours = new Long(f.getEscalateAfterHours1());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                    break;
                case 2:
                    checked = f.getCheckbox2();
                    selected = f.getSelected2();
                    notify = f.getNotifyList2();
                    radioButton = f.getEscalateBefore2();
                    escalateAfterDays = new Long(f.getEscalateAfterDays2());
                    escalateAfterHours = new Long(f.getEscalateAfterHours2());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes2());
                    break;
                    
                case 3:
                    checked = f.getCheckbox3();
                    selected = f.getSelected3();
                    notify = f.getNotifyList3();
                    radioButton = f.getEscalateBefore3();
                    escalateAfterDays = new Long(f.getEscalateAfterDays3());
                    escalateAfterHours = new Long(f.getEscalateAfterHours3());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes3());
                    break;
                    
                case 4:
                    checked = f.getCheckbox4();
                    selected = f.getSelected4();
                    notify = f.getNotifyList4();
                    radioButton = f.getEscalateBefore4();
                    escalateAfterDays = new Long(f.getEscalateAfterDays4());
                    escalateAfterHours = new Long(f.getEscalateAfterHours4());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes4());
                    break;
                    
                case 5:
                    checked = f.getCheckbox0();
                    selected = f.getSelected0();
                    notify = f.getNotifyList0();
                    radioButton = f.getEscalateBefore0();
                    escalateAfterDays = new Long(f.getEscalateAfterDays0());
                    escalateAfterHours = new Long(f.getEscalateAfterHours0());
                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                    escalationType = "FR_SLA";
                    level = 1;
                    break;
            }
            
            // For "before" timing, all three parts are negated before storage. For example, 0
            // days, 2 hours and 30 minutes become 0, -2 and -30; setSLADefFormValues flips them
            // back for display.
            if(radioButton != null && radioButton.equals("escbefore"))
            {
                escalateAfterDays = new Long(-escalateAfterDays.longValue());
                escalateAfterHours = new Long(-escalateAfterHours.longValue());
                escalateAfterMinutes = new Long(-escalateAfterMinutes.longValue());
            }
            logger.log(Level.FINE, " escalateAfterDays " + escalateAfterDays + "\n escalateAfterHours " + escalateAfterHours + "\n escalateAfterMinutes " + escalateAfterMinutes + "\n selected " + selected );
            Vector notifyList = new Vector();
            // selected is the comma-separated list of recipient ids from the form. An empty or
            // null selection leaves notifyList empty, so no EscalateToN rows are added.
            if(selected != null && !selected.equals(""))
                notifyList = strUtil.makeVector(selected, ",");
           
            boolean newRow = true;
            Row slaEscRow = null;
            Row escMediatorRow = null;
            Row slaRow = slaDO.getRow("SLADefinition");
            logger.log(Level.FINE, " slaRow ---> slaRow " + slaRow);
            // On update, the existing escalation is found by SLA id, level and type. If none is
            // found, for example when first response is used for the first time, newRow stays true
            // and a new escalation is built just as on add.
            if (!isAdd)
            {
                Criteria c1 = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), new Long(f.getSlaID()), QueryConstants.EQUAL);
                Criteria c2 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(level), QueryConstants.EQUAL);
                Criteria c3 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, QueryConstants.EQUAL);
                c1 = c1.and(c2).and(c3);
                Iterator it = slaDO.getRows("SLAEscalation", c1);
                if (it.hasNext())
                {
                    slaEscRow = (Row) it.next();
                    newRow = false;
                }
            }
            if (newRow)
            {
                // A new escalation always gets a new mediator row in slaDO. The escalation copies
                // the mediator's ESCALATETOID and the SLA row's SLAID, so the rows are linked
                // inside the DataObject before it is saved.
                escMediatorRow = new Row("EscalateToMediator");
                slaDO.addRow(escMediatorRow);
                logger.log(Level.FINE, " escMediatorRow ---> slaDO " + slaDO);
                slaEscRow = new Row("SLAEscalation");
                slaEscRow.set("SLAID", slaRow.get("SLAID"));
                slaEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                slaEscRow.set("ESCALATION_TYPE", escalationType);
            }
            if (escalateAfterDays != null && !escalateAfterDays.equals(""))
            {
                slaEscRow.set("ESCAFTERDAYS", escalateAfterDays);
            }
            if(escalateAfterHours != null && !escalateAfterHours.equals(""))
            {
                slaEscRow.set("ESCAFTERHOURS", escalateAfterHours);
            }
            if(escalateAfterMinutes != null && !escalateAfterMinutes.equals(""))
            {
                slaEscRow.set("ESCAFTERMINUTES", escalateAfterMinutes);
            }

            // notify is split on " and ", and the escalation goes to the ticket owner when any
            // piece is the owner token, with or without quotes, or when the whole string starts
            // with it. notify must not be null, because split is called on it directly.
            String[] notifyarr = notify.split(" and ");
            if (notifyarr != null && notifyarr.length > 0) {

                int len = notifyarr.length;
                boolean isEscalateToOwner = false;
                for (int in = 0; in < len; ++in) {
                    if ("\"$Ticket Owner\"".equals(notifyarr[in])
                            || "$Ticket Owner".equals(notifyarr[in]) || notify.startsWith("$Ticket Owner")) {
                        isEscalateToOwner = true;
                        break;
                    }
                }
                if (isEscalateToOwner) {
                    slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
                } else {
                    slaEscRow.set("ESCTOTICKETOWNER", Boolean.FALSE);
                }
            }

            slaEscRow.set("LEVEL", new Long(level));
            logger.log(Level.FINE, " checked " + checked);
            // The escalation is enabled only when the slot's checkbox was submitted as "on". Any
            // other value, null included, stores STATUS false.
            boolean isChecked = false;
            if (checked != null && checked.equals("on"))
            {
                slaEscRow.set("STATUS", new Boolean(true));  
                isChecked = true;
            }
            else
            {
                slaEscRow.set("STATUS", new Boolean(false));
            }
            
            // On update, when state rows already exist for this escalation, its actions are
            // updated even if the slot is now unchecked. Otherwise actions are added only for a
            // checked slot. The slot index i is used, 5 for first response, which is what
            // setSLADefFormValues reads back.
            if(!isAdd && slaDO.getRow("SLA_WOStates",new Criteria(Column.getColumn("SLA_WOStates","ESCALATIONID"),slaEscRow.get("ESCALATIONID"),QueryConstants.EQUAL)) != null){
                SLAUtil.getInstance().updateEscalationValues(i,(Long)slaEscRow.get("ESCALATIONID"),slaActionValues,slaDO);
            } else {
                if (isChecked) {
                    SLAUtil.getInstance().addEscalationValues(i,slaEscRow.get("ESCALATIONID"),slaActionValues,slaDO);
                }
            }
            
            // On update, the mediator's existing recipients are removed from the DataObject before
            // the selection is added again. Recipients are replaced, not merged.
            if(!isAdd)
            {
                slaDO.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), slaEscRow.get("ESCALATETOID"), QueryConstants.EQUAL));
            }
            if (notifyList.size() > 0)
            {
                for (int j = 0; j < notifyList.size(); j++)
                {
                    logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                    escalateToNRow = new Row("EscalateToN");
                    // On add, escMediatorRow is always set, because an add never finds an existing
                    // escalation. On update, the escalation row's ESCALATETOID links the
                    // recipients, whether that escalation was loaded or newly built.
                    if(isAdd)
                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    else
                        escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                    
                    // Under an MSP license, id -1 is stored as the account managers' role id in
                    // ORGROLEID. Every other id is stored as a USERID. parseLong throws on a
                    // non-numeric id.
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && Long.parseLong((String) notifyList.get(j)) == -1)
                    {
                        escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
                    }
                    else
                    {
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                    }
                    slaDO.addRow(escalateToNRow);
                }
                logger.log(Level.FINE, " escalateToNRow ---> slaDO " + slaDO);
            }
            if (newRow)
            {
                slaDO.addRow(slaEscRow);
            }
            else
            {
                slaDO.updateRow(slaEscRow);
            }
            logger.log(Level.FINE, " slaEscRow ---> slaDO " + slaDO);
        }
    }
    
    /**
     * Validates and saves one SLA from the form, then returns the div to show. On success it
     * returns the div it was given and clears the form. On any validation or save failure it
     * returns "detView", so the user keeps the entered values together with a failure message.
     */
    private String addOrUpdateSLA(SLADefForm f, HttpServletRequest request, String div, boolean isAdd) throws Exception
    {
        String divToShow = div;
        StringBuffer delBuf = new StringBuffer();
        String userName = HdServiceDeskUtil.getInstance().getLoginName();
        
        Long slaID = null;
        String operation = "add new";
        
        String slaName = f.getSlaName();
        
        if(!isAdd)
        {
            // On update, the SLA id comes from the form, not the request. It is also published as
            // "slaID" so the detail view can show which SLA was being saved.
            slaID = new Long(f.getSlaID());
            operation = "update";
            request.setAttribute("slaID",slaID);
        }
        
        // These parses happen outside the try block below. A null or non-numeric time throws
        // NumberFormatException out of execute instead of producing a page message.
        Long dueByDays = new Long(f.getDueByDays());
        Long dueByHours = new Long(f.getDueByHours());
        Long dueByMinutes = new Long(f.getDueByMinutes());
        Long frDueByDays = new Long(f.getFrDueByDays());
        Long frDueByHours = new Long(f.getFrDueByHours());
        Long frDueByMinutes = new Long(f.getFrDueByMinutes());
        
        String isFrEnabled = "false";
        
        // Hours must be 0 to 23 and minutes 0 to 59 for both the resolution and first-response
        // times. Days are not range-checked. If this check fails, the final else branch reports
        // the error.
        if (!(dueByHours < 0 || dueByHours >= 24 || dueByMinutes < 0 || dueByMinutes >= 60 || 
             frDueByHours < 0 || frDueByHours >= 24 || frDueByMinutes < 0 || frDueByMinutes >= 60)) {
            
            // First response counts as enabled only when one of its parts is positive. Both times
            // are then compared in minutes: resolution of 1 day is 1440, and first response of 8
            // hours is 480, which is accepted. A first response of exactly 1440 is rejected,
            // because it must be strictly shorter.
            if (frDueByDays > 0 || frDueByHours > 0 || frDueByMinutes > 0) {
                isFrEnabled = "true";
                Long frTime = frDueByDays * 24 * 60 + frDueByHours * 60 + frDueByMinutes;
                Long resolutionTime = dueByDays * 24 * 60 + dueByHours * 60 + dueByMinutes;

                if (frTime >= resolutionTime) {
                    divToShow = "detView";
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.frdatelesserror"), true);
                    return divToShow;
                }
            }
            
            String overrideOperatingHours = f.getOverrideOperatingHours();
            if(overrideOperatingHours != null && overrideOperatingHours.equals("on"))
               overrideOperatingHours = "true";
            else
                overrideOperatingHours = "false";
            
            boolean isValidEscalationHrsMins = true;
                       
            // Escalation hours and minutes are range-checked only for checked slots, slot 0
            // included. The parsing still runs for every slot, so unchecked slots must hold
            // numeric text too.
            Long hours = new Long(f.getEscalateAfterHours0());
            Long minutes = new Long(f.getEscalateAfterMinutes0());
            
            if("on".equals(f.getCheckbox0()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) ){
                isValidEscalationHrsMins = false;
            }

            hours = new Long(f.getEscalateAfterHours1());
            minutes = new Long(f.getEscalateAfterMinutes1());
            
            if("on".equals(f.getCheckbox1()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) ){
                isValidEscalationHrsMins = false;
            }
            
            hours = new Long(f.getEscalateAfterHours2());
            minutes = new Long(f.getEscalateAfterMinutes2());
                        
            if("on".equals(f.getCheckbox2()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) ){
                isValidEscalationHrsMins = false;
            }
           
            hours = new Long(f.getEscalateAfterHours3());
            minutes = new Long(f.getEscalateAfterMinutes3());
            
            if("on".equals(f.getCheckbox3()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) ){
                isValidEscalationHrsMins = false;
            }           
                        
            hours = new Long(f.getEscalateAfterHours4());
            minutes = new Long(f.getEscalateAfterMinutes4());
            
            if("on".equals(f.getCheckbox4()) && (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) ){
                isValidEscalationHrsMins = false;
            }
            
            // One invalid checked slot is enough to reject the save. The method returns before any
            // database work, so nothing is written.
            if(!isValidEscalationHrsMins){
                
                divToShow = "detView";
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.notavalid.esc.hr.min"), true);
                return divToShow;
                
            }
            
            String comments = f.getComments();

            String expiryStatus = "Enabled";
            logger.log(Level.INFO, "{0} slaName {1}", new Object[]{operation, slaName});
            logger.log(Level.FINE, " expiryStatus " + expiryStatus + "\n dueByDays " + dueByDays + "\n dueByHours " + dueByHours + "\n dueByMinutes " + dueByMinutes + "\n overrideOperatingHours " + overrideOperatingHours + "\n comments " + comments);
            try
            {
                Row slaRow = null;
                Row slaRow_old = null;
                Long queryID = null;
                DataObject slaDO;
                if (isAdd)
                {
                    // On add, the work-order query is created and saved before the user
                    // transaction begins further down. The rollback in the catch blocks does not
                    // cover it.
                    queryID = createQueryForSLA();
                    slaDO = rUtil.constructDataObject();
                    slaRow = new Row("SLADefinition");

                    delBuf.append("User:" + userName + " trying to add new Service Level Agreement\n");
                    delBuf.append("SLAName:" + slaName + ", Description:" + comments);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 1);
                    logger.log(Level.INFO, "Trying to add new Service Level Agreement by " + userName + ":::: " + delBuf.toString());

                }
                else
                {
                    // On update, the full SLA join is reloaded, so addOrUpdateEsclation can find
                    // and edit the existing escalation, mediator, recipient and state rows in this
                    // DataObject.
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                    slaDO = rUtil.get(sqiSLA);
                    String sname = (String) slaDO.getFirstValue("SLADefinition", "SLANAME");
                    String comm = (String) slaDO.getFirstValue("SLADefinition", "COMMENTS");
                    delBuf.append("User:" + userName + " trying to Update Service Level Agreement\n");
                    delBuf.append("SLAName:" + sname + " ,SLA ID: " + slaID + ", Description:" + comm);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 2);
                    logger.log(Level.INFO, "Trying to Update Service Level Agreement by " + userName + ":::: " + delBuf.toString());
                    
                    request.setAttribute("slaName", (String) slaDO.getFirstValue("SLADefinition", "SLANAME"));
                    slaRow = slaDO.getRow("SLADefinition");
                    slaRow_old = slaDO.getRow("SLADefinition");
                }
                
                slaRow.set("SLANAME", slaName);
                slaRow.set("EXPIRYSTATUS", expiryStatus);
                slaRow.set("DUEBYDAYS", dueByDays);
                slaRow.set("DUEBYHOURS", dueByHours);
                slaRow.set("DUEBYMINUTES", dueByMinutes);
                slaRow.set("FR_DUEBYDAYS", frDueByDays);
                slaRow.set("FR_DUEBYHOURS", frDueByHours);
                slaRow.set("FR_DUEBYMINUTES", frDueByMinutes);
                slaRow.set("IS_FR_ENABLED", Boolean.valueOf(isFrEnabled));
                slaRow.set("OVERRIDEOH", Boolean.valueOf(overrideOperatingHours));
                slaRow.set("OVERRIDEHOLIDAYS", Boolean.valueOf(f.getOverrideHolidays().booleanValue()));
                slaRow.set("OVERRIDEWEEKENDS", Boolean.valueOf(f.getOverrideWeekends().booleanValue()));
                slaRow.set("COMMENTS", comments);
                //Service SLA
                slaRow.set("ISSERVICESLA",true);
                if (isAdd) {
                    // A new SLA takes its order from getOrderID, which counts the existing SLAs.
                    slaRow.set("ORDERID", getOrderID());
                    slaDO.addRow(slaRow);
                } else {
                    String checkIsDeleted = f.getIsDeleted();
                    logger.log(Level.FINEST, "checkIsDeleted : {0}", checkIsDeleted);
                    Boolean isDeleted = false;
                    // isDeleted becomes true only when the form holds exactly "true". Any other
                    // value re-enables or keeps the SLA active.
                    if(checkIsDeleted!=null && checkIsDeleted.equals("true"))
                       isDeleted = Boolean.valueOf(checkIsDeleted);
                    // The old ISDELETED value is read before the new one is set on the row. The
                    // re-enable test below therefore compares the stored state with the requested
                    // one.
                    boolean isDeleted_old = (Boolean)slaRow_old.get("ISDELETED");
                    slaRow.set("ISDELETED",isDeleted);
                    //if the sla is being 'enabled' then should position the sla at the end
                    if(isDeleted_old && !isDeleted)
                    {
                        // getNextOrder counts only active service SLAs, and this SLA is still
                        // marked deleted in the database while that query runs. It lands after the
                        // current highest order: a maximum of 5 gives it 6.
                        slaRow.set("ORDERID", getNextOrder());
                    }
                    slaDO.updateRow(slaRow);
                }
                
                if (isAdd)
                {
                   // On add, the new SLA is linked to the query created above through an
                   // SLA_SelectQuery row in the same DataObject.
                   Row slaSQRow = new Row("SLA_SelectQuery");
                   slaSQRow.set("SLAID", slaRow.get("SLAID"));
                   slaSQRow.set("QUERYID", queryID);
                   slaDO.addRow(slaSQRow);
                }

                String slaActionString = request.getParameter("actionValues");
                addOrUpdateEsclation(f, slaDO, isAdd,slaActionString);
                
                // SLAs without a site must have unique names. If another site-less SLADefinition
                // with the same name exists (on update, other than this SLA itself), a
                // DataAccessException is thrown. The catch below reports it.
                if(slaDO.getValue("SLADefinition", "SITEID", (Criteria)null) == null)
                {
                    Criteria nullDup = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, QueryConstants.EQUAL);
                    nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getValue("SLADefinition", "SLANAME", (Criteria)null), QueryConstants.EQUAL));
                    if(!isAdd)
                    {
                        nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaDO.getValue("SLADefinition", "SLAID", (Criteria)null), QueryConstants.NOT_EQUAL));
                    }
                    if(DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition"))
                    {
                        throw new DataAccessException("Duplicate entry for key");
                    }
                }
                
                // The transaction covers the main write. On add it inserts the whole DataObject.
                // On update it first deletes the SLA's existing SLA_SelectQuery rows, saves a
                // freshly built query, links it, and then applies all row changes with update.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if(isAdd)
                    rUtil.add(slaDO);
                else
                {
                    if(slaDO.containsTable("SLA_SelectQuery"))
                    {
                        rUtil.delete(new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, QueryConstants.EQUAL));
                    }
                    queryID = createQueryForSLA();
                    Row slaSQRow = new Row("SLA_SelectQuery");
                    slaSQRow.set("SLAID", slaRow.get("SLAID"));
                    slaSQRow.set("QUERYID", queryID);
                    slaDO.addRow(slaSQRow);
                    rUtil.update(slaDO);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The form is cleared only after a successful commit. On failure the user's
                // entries stay in the form for correction.
                setFormValuesNull(f);
                if(isAdd)
                {
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                }
                else
                {
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                }
            }
            catch (DataAccessException dae)
            {
                // After the rollback, named error codes are mapped to messages for
                // handleException, with "Default_Message" as the fallback. The failure is also
                // written to the system log, using the SLA name on add and the id on update.
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, " + operation + " SLA.");
                logger.log(Level.SEVERE, " Excpetion while trying to "+operation+" SLA.", dae);
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                int errorCode = dae.getErrorCode();
                // Error code -9999 is replaced by 1001 before handleException chooses the message.
                if(errorCode == -9999)
                    errorCode = 1001;
                sdUtil.handleException(errorCode, request, ht);
                if(isAdd)
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while adding the SLA :"+slaName, dae.toString(), 1, 1);
                else
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while updating the SLA, SLAId: "+slaID, dae.toString(), 1, 2);
                divToShow = "detView";
            }
            catch (Exception dae)
            {
                // Any other exception rolls back and reports the generic add-failure text,
                // including the exception detail, on both add and update.
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, " + operation + " SLA.");
                String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, message, dae);
                HdServiceDeskUtil.addFailureMessage(request, message, true);
                divToShow = "detView";
            }
        }
        else
        {
            // Reached when an hour or minute field of the resolution or first-response time is out
            // of range. Nothing is saved.
            divToShow = "detView";
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.notavalid.hr.min"), true);
        }
        return divToShow;
    }
    
    /**
     * Stores the query from createSelectQuery as a new saved query and returns its QUERYID. The id
     * is read from the row after rUtil.add, so it is the value the add produced.
     */
    private Long createQueryForSLA()throws Exception
    {
        
        SelectQueryImpl sqi = createSelectQuery();	
        DataObject dataobject = rUtil.constructDataObject();
        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
        
        rUtil.add(dataobject);
        return (Long)row.get("QUERYID");
    }
}
