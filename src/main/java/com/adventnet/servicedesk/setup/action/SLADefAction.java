/*
 * Serves the admin screens for SLA definitions as a Struts action: it adds, updates, shows,
 * deletes and reorders definitions, their five escalation slots and the rule that decides which
 * work orders the definition matches. Form fields are written into rows of SLADefinition,
 * SLAEscalation, EscalateToMediator, EscalateToN and SLA_SelectQuery. The matching rule is built
 * from up to twenty form rows into a stored select query over WorkOrder and its joined tables. To
 * show a definition, the stored criteria tree is walked back into per-field vectors kept in
 * instance fields, then turned into display rows on the form. Because those vectors are shared
 * instance state, the method that fills them is synchronized and resets them at the start of every
 * call.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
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
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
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
import org.json.JSONObject;

/**
 * Struts usually keeps one instance of an action per mapping and shares it across requests.
 * Instance fields are therefore shared between threads: the criterion vectors below are only safe
 * to use inside the synchronized setSLADefFormValues.
 */
public class SLADefAction extends Action
{
    /**
     * Fields: one logger for the class, the helper singletons set in the constructor, and a
     * StringUtil used for splitting and joining comma lists in both directions.
     */
    private static Logger logger =  Logger.getLogger(SLADefAction.class.getName());
    private ResourcesUtil rUtil = null;
    private HdServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    private AssetUtil assetUtil = null;
    /**
     * Buckets of criterion values, one per rule field. setSLADefFormValues replaces each with an
     * empty Vector, getCriteriaContents adds the leaf values of the stored criteria tree, and
     * every non-empty bucket becomes one display row through getCriteriaDisplayValues.
     */
    private Vector userVec = null;
    private Vector deptVec = null;
    private Vector ciVec = null;
    private Vector priorityVec = null;
    private Vector urgencyVec = null;
    private Vector impactVec = null;
    private Vector requestTypeVec = null;
    private Vector levelVec = null;
    private Vector supportPlanVec = null;
    private Vector accountVec = null;
	private Vector siteVec = null;
    private Vector categoryVec = null;
    private Vector subcategoryVec = null;
    private Vector itemcategoryVec = null;
    private Vector itServiceVec = null;
    private Vector queueVec = null;
    /**
     * Turns true when getCriteriaContents meets a node with a right child whose operator, trimmed,
     * is "AND"; once true it stays true for the rest of the walk. setSLADefFormValues reads it to
     * set the page's and/or switch and resets it to false before each walk.
     */
    private boolean logicalOper = false;
    private Vector vipVec = null;
    /**
     * execute declares its own local bundle under the same name, so the bundle used for
     * notify-list splitting is the one built from the current request.
     */
    private SDResourceBundle bnd = null;
    
    /**
     * Takes the helper singletons once, when the action instance is built. The constructor
     * declares Exception, so a failure here stops the instance from being created.
     */
    public SLADefAction() throws Exception
    {
		assetUtil=AssetUtil.getInstance();
        sdUtil=HdServiceDeskUtil.getInstance();
        rUtil=ResourcesUtil.getInstance();
    }

    /**
     * Chooses the operation from which form buttons and request parameters are set. The checks run
     * in this order: the add buttons, then the update buttons, then id plus mode (show for edit),
     * then mode=delete, then save-order, edit-order and cancel. Delete writes XML and returns
     * null, the ordering screens forward to "slaOrder", and a failed site check forwards to
     * "AuthError". Every other path falls through to the shared tail, which sets the panel to show
     * and forwards to "slaPage".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	
        // Request-scoped bundle; the add and update paths use its localized "and" word to split
        // the notify display text into separate names.
        SDResourceBundle bnd=new SDResourceBundle(request);
        logger.log(Level.INFO,"Inside SLADefAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin")); 
        SLADefForm f = (SLADefForm) form;
        String updateButton = f.getUpdateButton();
        String updateAndAddNew = f.getUpdateAndAddNew();
        String cancel = f.getCancel();
        String addButton = f.getAddButton();
        String addAndAddNew = f.getAddAndAddNew();
        String saveOrder = f.getSaveOrder();
        String userName = HdServiceDeskUtil.getInstance().getLoginName();
        StringBuffer delBuf = new StringBuffer();
        // Priority and level definitions are sent to the page as JSON arrays under the "priority"
        // and "level" attributes, on every request, whichever operation runs.
        Map priorityValues =  new Hashtable();
        Map levelValues =  new Hashtable();
        JSONArray priorityJson=new JSONArray();
        JSONArray levelJson=new JSONArray();
        priorityValues = WorkOrderUtil.getInstance().priorityDefinition();
        levelValues = WorkOrderUtil.getInstance().levelDefinition();
        
        SLAUtil.getInstance().hashToJson(priorityValues, priorityJson);
        SLAUtil.getInstance().hashToJson(levelValues, levelJson);
        request.setAttribute("priority", priorityJson);
        request.setAttribute("level", levelJson);
        
        logger.log(Level.FINE," updateButton : "+updateButton+" updateAndAddNew : "+updateAndAddNew+
                   " cancel : "+cancel+" addButton : "+addButton+" addAndAddNew : "+addAndAddNew+
                   " saveOrder : "+saveOrder);
        
        sdUtil.getLoggedInUserID(request);
        // Dropdown options for the due-by fields: hours "0".."23" and minutes "0".."59", each
        // option with equal name and id.
        getAsArrayList(24,request,"hoursList");
        getAsArrayList(60,request,"minutesList");
        // "listView" shows the list of SLAs; the branches switch to "detView" to keep the detail
        // panel open, for example after "add and add new", after a successful load for edit, or
        // after a failed save.
        String divToShow = "listView";
        String slaIDStr = request.getParameter("id"); 
        String mode = request.getParameter("mode");
        String editOrder = request.getParameter("editOrder");
        
        if((addButton == null) && (addAndAddNew == null))
        {
            if((updateButton == null) && (updateAndAddNew == null))
            {
                // Showing a definition needs both a non-empty id and a non-empty mode. A
                // non-numeric id makes new Long throw NumberFormatException, and that exception
                // leaves execute.
                if((slaIDStr != null) && (!slaIDStr.equals("")) && (mode != null) && (!mode.equals("")))
                {
                    Long slaID = new Long(slaIDStr);
                    f.setSlaID(slaID.toString());
                    if(mode.equals("edit"))
                    {
                        logger.log(Level.FINE," View SLA");
                        // setSLADefFormValues returns true only when the definition was found and
                        // copied into the form. Otherwise the list view stays and a failure
                        // message has already been added.
                        if(setSLADefFormValues(slaID,f,request))
                        {
                            divToShow = "detView";
                        }
                        // The site checked is the one setSLADefFormValues copied from the stored
                        // row into the form, so this check can only run after the load.
                        if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(f.getSiteId().toString(), "SLA"))
                        {
                        	return mapping.findForward("AuthError");
                        }
                    }
                }
                else if(mode != null)
                {
                    // Delete is answered as XML shaped like <result><STATUS/><MESSAGE/></result>.
                    // The status is 200 when every id was removed, 300 when some were only marked
                    // deleted because they are still referenced, and 400 when an exception stopped
                    // the loop.
                    if(mode.equals("delete"))
                    {
                    	String message = null;
                        String messTemp = null;
                    	String status = null;
                        logger.log(Level.FINE,"inside delete operation1 ");
                        response.setContentType("text/xml");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter pout = response.getWriter();
                        pout.print("<result>");
                        // Each slaID value is deleted on its own. deleteSLA returns null after a
                        // real delete and the SLA name after a soft delete. Names are joined with
                        // " , ". For example, ids 5 and 7 where only 7 ("Gold") is referenced give
                        // "Gold" plus the deleted-state text, with status 300.
                        String sla[] = request.getParameterValues("slaID");
                        Long slaId = null;
                        try
                        {
                        	for(int i=0;i<sla.length;i++){
                        		slaId = new Long(sla[i]);
                        		messTemp=deleteSLA(request, slaId, userName);
                            	if(messTemp!=null){
                            		if(message==null){
                            			message=messTemp;
                            		}
                            		else{
                            			message=message + " , "+messTemp;
                            		}
                            	}
                        	}
                        	if(messTemp==null){
                        		messTemp=message;
                        	}
                        	if(message==null){
                        		message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.deletedsuccess");
                        		status="200";
                        	}
                        	else{
                        		message=message+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.deletedstate");
                        		status="300";
                        	}
                       
                        }
                        catch(Exception e)
                        {
                        	// slaId still holds the id that failed. deleteSLA commits each id in
                        	// its own transaction, so ids handled earlier in the loop stay
                        	// deleted.
                        	message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.unexpectederror")+"\""+slaId+"\"";
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while deleting the SLA Id:"+slaId,e.toString(),1,3);
                            status="400";
                        }
                        // The ampersand is escaped first, so the "&" inside the "&lt;" and "&gt;"
                        // added next is not escaped a second time.
                        message=message.replaceAll("&","&amp;");
                        message=message.replaceAll("<", "&lt;");
                        message=message.replaceAll(">", "&gt;");
                        pout.print("<STATUS>"+status+"</STATUS>");
        				pout.print("<MESSAGE>"+message+"</MESSAGE>");
        				pout.print("</result>");
                        logger.log(Level.FINE,"going out delete operation1 ");
        				pout.close();
        				
                        // A null forward tells Struts that the response is already written, so no
                        // page is rendered.
                        return null;
                    }
                }
                else
                {
                    // colList holds SLA ids in their new order, and the id at position i gets
                    // ORDERID i+1. For example "12,4,9" sets 12→1, 4→2 and 9→3. SLAs missing from
                    // the list keep their old ORDERID. Every definition is loaded, because
                    // createSLASelectQuery(null) sets no criteria.
                    if(saveOrder != null)
                    {
                        // The save flag is cleared on the form so that the next submit of the same
                        // form does not run the reorder again.
                        f.setSaveOrder(null);
                        String colList = f.getColList();
                        Vector colVector = strUtil.makeVector(colList,",");
                        try
                        {
                            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
                            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
                            logger.log(Level.FINE," slaDO "+slaDO);
                            
                            // For each listed id, every loaded row is scanned, and the id is
                            // compared as a string against the row's SLAID.
                            for(int i=0;i<colVector.size();i++)
                            {
                                Iterator it1 = slaDO.getRows("SLADefinition");
                                while(it1.hasNext())
                                {
                                    Row row = (Row)it1.next();
                                    String slaID = ((Long)row.get("SLAID")).toString();
                                    if(slaID.equals((String)colVector.get(i)))
                                    {
                                        logger.log(Level.FINE," slaID "+slaID);
                                        logger.log(Level.FINE," existing order "+((Long)row.get("ORDERID")).toString());
                                        logger.log(Level.FINE," order "+new Long(i+1));
                                        row.set("ORDERID",new Long(i+1));
                                        slaDO.updateRow(row);
                                    }
                                }
                            }
                            logger.log(Level.FINE," slaDO "+slaDO);

                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CHANGE_SLA_ORDER","SLA Order changed ", "", 2, 2);
                            // The whole reordered data object is written in one transaction. If
                            // anything in the try throws, the catch rolls back and shows the
                            // generic organize error.
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            rUtil.getPersistenceRemote().update(slaDO);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                           
                            request.setAttribute("refreshSubview","true");
                            
							HdServiceDeskUtil.addSuccessMessage(request, java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                        }
                        catch (Exception e)
                        {
			   System.out.println("e---->"+e);
                            HdServiceDeskUtil.rollback("Exception while rolling back transaction, SLA hierarchy update.");
                            HdServiceDeskUtil.addFailureMessage(request,java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")),true);
                            logger.log(Level.SEVERE,"Exception while trying to update the sla's order.", e);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CHANGE_SLA_ORDER","Exception while rolling back transaction :",e.toString(), 1, 2);
                        }
                        // The ordering view is rebuilt whether the save worked or failed, so the
                        // page shows what is stored now.
                        getSLAOrderedView(request);
                        return mapping.findForward("slaOrder");
                    }
                    else if((editOrder != null) && (editOrder.equals("true")))
                    {
                        getSLAOrderedView(request);
                        return mapping.findForward("slaOrder");
                    }
                    else if(cancel != null)
                    {
                        setFormValuesNull(f);
                        f.setCancel(null);
                    }
                }
            }
            else
            {
                // Update path. "Update and add new" keeps the detail panel open; a plain update
                // returns to the list.
                if(updateAndAddNew != null)
                {
                    divToShow = "detView";
                }

                logger.log(Level.FINE," Edit SLA");
                // The numeric form fields are parsed before the try block, so a non-numeric value
                // throws NumberFormatException out of execute instead of showing a failure
                // message.
                Long slaID = new Long(f.getSlaID());
                String slaName = f.getSlaName();
                Long dueByDays = new Long(f.getDueByDays());
                Long dueByHours = new Long(f.getDueByHours());
                Long dueByMinutes = new Long(f.getDueByMinutes());
                Long frDueByDays = new Long(f.getFrDueByDays());
                Long frDueByHours = new Long(f.getFrDueByHours());
                Long frDueByMinutes = new Long(f.getFrDueByMinutes());
                // First response counts as enabled when any of its three parts is positive. For
                // example 0 days, 2 hours, 0 minutes gives "true"; all zeros or negatives give
                // "false".
                String isFrEnabled = "false";
                if((frDueByDays <=0) && (frDueByHours <=0) && (frDueByMinutes <=0))
                {
                    isFrEnabled = "false";
                }
                else
                    isFrEnabled = "true";
                String siteId=f.getSiteId();
                DataObject slaBefUpdateDO=null;
                SelectQueryImpl befUpdateSQI=null;
                Criteria crit1=null;
                Criteria crit2=null;
                // A missing site (null, or the text "null") marks a definition that is not tied to
                // one site. The stored row and its matching query are saved before the update so
                // that the settings of referring sites can be updated from them after the commit.
                if(siteId == null || "null".equals(siteId)){
	                crit1=new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);
	                slaBefUpdateDO=AdminOperationalUtil.getInstance().getSLADefintionDO(null, crit1);
	                befUpdateSQI=(SelectQueryImpl)QueryUtil.getSelectQuery((Long)slaBefUpdateDO.getFirstValue("SLA_SelectQuery", "QUERYID"));
				}
                // An HTML checkbox sends "on" when ticked. Anything else, including null, means
                // false.
                String overrideOperatingHours = f.getOverrideOperatingHours();
                if((overrideOperatingHours != null) && (overrideOperatingHours.equals("on")))
                    overrideOperatingHours = "true";
                else
                    overrideOperatingHours = "false";
                String comments = f.getComments();
                String expiryStatus = "Enabled";
                String checkIsDeleted = f.getIsDeleted();
                logger.log(Level.FINEST, "checkIsDeleted : {0}", checkIsDeleted);
                Boolean isDeleted = Boolean.FALSE;
                // Only the exact text "true" marks the definition as deleted. Any other value, for
                // example after a restore, stores FALSE.
                if((checkIsDeleted != null) && (checkIsDeleted.equals("true")))
                    isDeleted = Boolean.valueOf(checkIsDeleted);
                logger.log(Level.FINE," slaName "+slaName);
                logger.log(Level.FINE," expiryStatus "+expiryStatus);
                logger.log(Level.FINE," dueByDays "+dueByDays);
                logger.log(Level.FINE," dueByHours "+dueByHours);
                logger.log(Level.FINE," dueByMinutes "+dueByMinutes);
                logger.log(Level.FINE," overrideOperatingHours "+overrideOperatingHours);
                logger.log(Level.FINE," comments "+comments);
                try
                {
                    // Loads this definition with its escalations, query link, mediators,
                    // recipients and escalation states in one joined fetch. If nothing comes back,
                    // the else branch reports a failure.
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                    DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
                    if(slaDO.containsTable("SLADefinition"))
                    {
                    	
                    	 String sname=(String)slaDO.getFirstValue("SLADefinition", "SLANAME");
                         String comm=(String)slaDO.getFirstValue("SLADefinition", "COMMENTS");
                         delBuf.append("User:" + userName + " trying to Update Service Level Agreement\n");
                 		 delBuf.append("SLAName:" + sname + " ,SLA ID: "+slaID+", Description:" + comm+" ,SiteId"+siteId);
                 		 HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 2);
                 		 logger.log(Level.INFO,"Trying to Update Service Level Agreement by " + userName +  ":::: " + delBuf.toString());
                         
                        request.setAttribute("slaName", (String)slaDO.getFirstValue("SLADefinition", "SLANAME"));
                        Row slaRow = slaDO.getFirstRow("SLADefinition");
                        // A second fetch gives a separate, unchanged copy of the row. slaRow is
                        // edited in place, and the copy keeps the old SITEID and ISDELETED for the
                        // comparisons below.
                        Row slaRow_old = rUtil.getPersistenceRemote().get(sqiSLA).getFirstRow("SLADefinition");
                        slaRow.set("SLANAME",slaName);
                        slaRow.set("EXPIRYSTATUS",expiryStatus);
                        slaRow.set("DUEBYDAYS",dueByDays);
                        slaRow.set("DUEBYHOURS",dueByHours);
                        slaRow.set("DUEBYMINUTES",dueByMinutes);
                        slaRow.set("FR_DUEBYDAYS",frDueByDays);
                        slaRow.set("FR_DUEBYHOURS",frDueByHours);
                        slaRow.set("FR_DUEBYMINUTES",frDueByMinutes);
                        slaRow.set("IS_FR_ENABLED",Boolean.valueOf(isFrEnabled));
                        slaRow.set("OVERRIDEOH",Boolean.valueOf(overrideOperatingHours));
                        slaRow.set("OVERRIDEHOLIDAYS",Boolean.valueOf(f.getOverrideHolidays()));
                        slaRow.set("OVERRIDEWEEKENDS",Boolean.valueOf(f.getOverrideWeekends()));
                        slaRow.set("COMMENTS",comments);
                        // The site is compared with the text "null" because setSLADefFormValues
                        // stores the site in the form by string concatenation, which turns a null
                        // SITEID into "null".
                        if(siteId != null && !"null".equals(siteId))
                        {
                        	slaRow.set("SITEID", new Long(siteId));
                        	
                        }
                        else
                        {
                        	slaRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
                        }
                        //To change the order if the siteid is modified
                        if((((slaRow_old.get("SITEID")== null) && (slaRow.get("SITEID")!= null)) || 
                        		((slaRow_old.get("SITEID")!= null) && (slaRow.get("SITEID")== null)) || 
                        		(slaRow.get("SITEID")!= null && !slaRow_old.get("SITEID").toString().equals(slaRow.get("SITEID").toString()))))
                        {
                            slaRow.set("ORDERID", getNextOrder());
                        }
                        // ISDELETED is unboxed to a primitive, so a null column value would throw
                        // here.
                        boolean isDeleted_old = (boolean)slaRow_old.get("ISDELETED");
                        slaRow.set("ISDELETED",isDeleted);
                        //To change the order if the restored.
                        if((isDeleted_old == true) && (isDeleted == false))
                        {
                            slaRow.set("ORDERID", getNextOrder());
                        }
                        slaDO.updateRow(slaRow);
                        logger.log(Level.FINE," slaDO "+slaDO);

                        String radio1 = f.getEscalateBefore1();
                        String radio2 = f.getEscalateBefore2();
                        String radio3 = f.getEscalateBefore3();
                        String radio4 = f.getEscalateBefore4();
                        String radio0 = f.getEscalateBefore0();

                        // The parameter is wrapped in brackets and parsed. The string form of the
                        // first element is then parsed again to get the array of escalation
                        // actions that SLAUtil reads.
                        String slaActionString = request.getParameter("actionValues");
                        JSONArray slaJson = new JSONArray('['+slaActionString+']');
                        JSONArray slaActionValues = new JSONArray(slaJson.getString(0));

                        // Five escalation slots. i=1..4 are resolution levels of type "SLA" at
                        // level i. i=5 reads the form fields with suffix 0 and is the
                        // first-response escalation, stored as type "FR_SLA" at level 1. Each
                        // slot's row is found by SLAID, LEVEL and ESCALATION_TYPE.
                        for(int i=1;i<=5;i++)
                        {
                            Long escalateAfterDays = null;
                            Long escalateAfterHours = null;
                            Long escalateAfterMinutes = null;
                            String selected = null;
                            String checked = null;
                            String notify = null;
                            String escalationType = "SLA";
                            int level = i;
                            switch(i)
                            {
                            case 1: checked = f.getCheckbox1();
                                    selected = f.getSelected1();
                                    notify = f.getNotifyList1();
                                    escalateAfterDays = new Long(f.getEscalateAfterDays1());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours1());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                                    // "escbefore" stores the time as negative values, meaning
                                    // escalate before the due time. For example, 2 hours before
                                    // gives ESCAFTERHOURS -2. setSLADefFormValues turns negatives
                                    // back into positives and chooses the radio from their sign.
                                    if ((radio1 != null) && (radio1.equals("escbefore"))){
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType="SLA";
                                    break;

                            case 2: checked = f.getCheckbox2();
                                    selected = f.getSelected2();
                                    notify = f.getNotifyList2();
                                    escalateAfterDays = new Long(f.getEscalateAfterDays2());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours2());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes2());
                                    if ((radio2 != null) && (radio2.equals("escbefore"))){
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType="SLA";
                                    break;

                            case 3: checked = f.getCheckbox3();
                                    selected = f.getSelected3();
                                    notify = f.getNotifyList3();
                                    escalateAfterDays = new Long(f.getEscalateAfterDays3());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours3());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes3());
                                    if ((radio3 != null) && (radio3.equals("escbefore"))){
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType="SLA";
                                    break;

                            case 4: checked = f.getCheckbox4();
                                    selected = f.getSelected4();
                                    notify = f.getNotifyList4();
                                    escalateAfterDays = new Long(f.getEscalateAfterDays4());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours4());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes4());
                                    if ((radio4 != null) && (radio4.equals("escbefore"))){
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType="SLA";
                                    break;

                            case 5: checked = f.getCheckbox0();
                                    selected = f.getSelected0();
                                    notify = f.getNotifyList0();
                                    escalateAfterDays = new Long(f.getEscalateAfterDays0());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours0());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                                    if ((radio0 != null) && (radio0.equals("escbefore"))){
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType="FR_SLA"; level = 1;
                                    break;
                            }
                            
                            logger.log(Level.FINE," selected "+selected);
                            Vector notifyList = new Vector();
                            if((selected != null) && (!selected.equals("")))
                                notifyList = strUtil.makeVector(selected,",");
                            Criteria c1 = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                            Criteria c2 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(level), QueryConstants.EQUAL);
                            Criteria c3 = new Criteria(Column.getColumn("SLAEscalation","ESCALATION_TYPE"), escalationType ,QueryConstants.EQUAL);
                            c1 = c1.and(c2).and(c3);
                            Iterator it = slaDO.getRows("SLAEscalation", c1);
                            // The slot's escalation row must already exist. If it is missing,
                            // next() throws and the generic catch below rolls back.
                            Row slaEscRow = (Row) it.next();
                            logger.log(Level.FINE," slaEscRow "+slaEscRow);

                            if((escalateAfterDays != null) && (!escalateAfterDays.equals("")))
                                slaEscRow.set("ESCAFTERDAYS",escalateAfterDays);
                            if((escalateAfterHours != null) && (!escalateAfterHours.equals("")))
                                slaEscRow.set("ESCAFTERHOURS",escalateAfterHours);
                            if((escalateAfterMinutes != null) && (!escalateAfterMinutes.equals("")))
                                slaEscRow.set("ESCAFTERMINUTES",escalateAfterMinutes);

                            // notify is the display text of recipients joined with the localized
                            // "and". The ticket owner flag is set TRUE on the first piece equal to
                            // "$Ticket Owner", with or without quotes, or when the whole text
                            // starts with it. Until a match is found, each piece sets the flag to
                            // FALSE.
                            String[] notifyarr=notify.split(" "+bnd.getString("sdp.admin.common.and")+" ");
                            if(notifyarr!=null && notifyarr.length>0){
	                            int len=notifyarr.length;
	                            for(int in=0;in<len;in++){
		                            if("\"$Ticket Owner\"".equals(notifyarr[in]) || "$Ticket Owner".equals(notifyarr[in])||notify.startsWith("$Ticket Owner"))
		                            {
		                                slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
		                                break;
		                            }
		                            else
		                            {
		                                slaEscRow.set("ESCTOTICKETOWNER", Boolean.FALSE);
		                            }
	                            }
                            }
                            logger.log(Level.FINE," checked "+checked);
                            // A ticked checkbox ("on") enables the escalation; anything else
                            // disables it, but its times and recipients are still saved.
                            if((checked != null) && (checked.equals("on")))
                                slaEscRow.set("STATUS",Boolean.TRUE);
                            else
                                slaEscRow.set("STATUS",Boolean.FALSE);
                            slaDO.updateRow(slaEscRow);


                            // An escalation that already has SLA_WOStates rows gets its action
                            // values updated, whether or not it is enabled. One without such rows
                            // gets new values only when it is enabled.
                            if(slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), slaEscRow.get("ESCALATIONID"),  QueryConstants.EQUAL)) != null) {
                            	SLAUtil.getInstance().updateEscalationValues(i,(Long)slaEscRow.get("ESCALATIONID"),slaActionValues, slaDO);
                            }
                            else if((checked != null) && (checked.equals("on"))) {
                            	SLAUtil.getInstance().addEscalationValues(i,slaEscRow.get("ESCALATIONID"),slaActionValues, slaDO);
                            }
                            
                            logger.log(Level.FINE," slaEscRow ---> slaDO "+slaDO);

                            // Recipients are replaced, not merged. All EscalateToN rows for this
                            // mediator are deleted, then one row is added per id in selected. For
                            // example "3,8" gives two rows, for users 3 and 8. A non-numeric id
                            // throws when parsed.
                            slaDO.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), slaEscRow.get("ESCALATETOID"), QueryConstants.EQUAL));
                            if(notifyList.size() > 0)
                            {
                                for(int j=0;j<notifyList.size();j++)
                                {
                                    logger.log(Level.FINE," USER_ID "+(String)notifyList.get(j));
                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID",slaEscRow.get("ESCALATETOID"));
                                    escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
                                    slaDO.addRow(escalateToNRow);
                                }
                                logger.log(Level.FINE," escalateToNRow ---> slaDO"+slaDO);
                            }
                        }

                        // Everything from here to the commit runs in one user transaction. The old
                        // query link is removed, a new query is stored, and the edited data object
                        // is written.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        
                        if(slaDO.containsTable("SLA_SelectQuery"))
                            rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, QueryConstants.EQUAL));
                        // The matching rule is rebuilt from the form's rows on every update, and
                        // the new QUERYID is linked through a new SLA_SelectQuery row in slaDO.
                        SelectQueryImpl sqi = getSLASelectQuery(f);
                        DataObject dataobject = rUtil.getPersistenceRemote().constructDataObject();
                        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                        rUtil.getPersistenceRemote().add(dataobject);
                        Long queryID = (Long)row.get("QUERYID");
                        Row slaSQRow = new Row("SLA_SelectQuery");
                        slaSQRow.set("SLAID",slaRow.get("SLAID"));
                        slaSQRow.set("QUERYID",queryID);
                        slaDO.addRow(slaSQRow);

                        // For a definition with no site, a second definition with the same name
                        // and no site is checked for by hand, leaving out this definition's own
                        // id. A hit throws DataAccessException, which goes to the duplicate
                        // handling below.
                        if(slaDO.getValue("SLADefinition", "SITEID", (Criteria)null) == null)
                        {
							Criteria nullDup=new Criteria(Column.getColumn("SLADefinition","SITEID"), null, QueryConstants.EQUAL);
							nullDup=nullDup.and(new Criteria(Column.getColumn("SLADefinition","SLANAME"),slaDO.getValue("SLADefinition", "SLANAME", (Criteria)null),QueryConstants.EQUAL));
							nullDup=nullDup.and(new Criteria(Column.getColumn("SLADefinition","SLAID"),slaDO.getValue("SLADefinition", "SLAID", (Criteria)null),QueryConstants.NOT_EQUAL));
							if(DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition"))
							{
								throw new DataAccessException("Duplicate entry for key");
							}
                        }
                        rUtil.getPersistenceRemote().update(slaDO);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        // This runs only when the definition had no site before the update. The
                        // stored settings of the sites that refer to it are then updated from the
                        // pre-update snapshot, the id criteria and a criteria on the old name.
                        // This happens after the commit, outside the transaction.
                        if(slaBefUpdateDO!=null && slaBefUpdateDO.getValue("SLADefinition", "SITEID", (Criteria)null) == null){
                        	crit2=new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaBefUpdateDO.getFirstValue("SLADefinition", "SLANAME"), QueryConstants.EQUAL);
                        	AdminOperationalUtil.getInstance().updateReferedSitesSettings(slaBefUpdateDO,"SLA",crit1,crit2,befUpdateSQI);
                        }
                        // After a successful save the form is cleared, so the next panel starts
                        // empty.
                        setFormValuesNull(f);

                        HdServiceDeskUtil.addSuccessMessage(request, java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    }
                    else
                    {
                        // The definition was not found by id, so nothing is saved and a generic
                        // failure message is shown.
                        String msg =java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                        logger.log(Level.SEVERE,msg);
                        HdServiceDeskUtil.addFailureMessage(request, msg, false);
                    }
                }
                catch(DataAccessException dae){
					HdServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
					logger.log(Level.SEVERE," Exception while trying to update SLA.", dae);
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("ER_DUP_ENTRY", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("ER_NO_REFERENCED_ROW", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("ER_BAD_NULL_ERROR", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					ht.put("Default_Message", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
					// The error code -9999 is changed to 1001 before handleException picks a
					// message. The table maps error names, such as duplicate entry or missing
					// reference, to localized texts, with "Default_Message" as the fallback.
					int errorCode=dae.getErrorCode();
					if(errorCode==-9999)
					{
						errorCode=1001;
					}
					sdUtil.handleException(errorCode,request,ht);
					
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while updating the SLA, SLAId: "+slaID+", SiteId"+siteId,dae.toString(),1,2);
					// On failure the id is kept in the request and the detail panel stays open, so
					// the user can fix the values and submit again.
					request.setAttribute("slaID",slaID);
					divToShow = "detView";
				}
				catch(Exception dae){
					HdServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
					String message =  java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
					logger.log(Level.SEVERE, message,dae);
					HdServiceDeskUtil.addFailureMessage(request,message,true);
					request.setAttribute("slaID",slaID);
					divToShow = "detView";
				}
            }
        }
        else
        {
            // Add path. "Add and add new" keeps the detail panel open for the next entry.
            if(addAndAddNew != null)
            {
                divToShow = "detView";
            }

            logger.log(Level.FINE," Add SLA");
            String slaName = f.getSlaName();
            // As in the update path, these values are parsed outside the try block, so non-numeric
            // form input throws out of execute.
            Long dueByDays = new Long(f.getDueByDays());
            Long dueByHours = new Long(f.getDueByHours());
            Long dueByMinutes = new Long(f.getDueByMinutes());
            Long frDueByDays = new Long(f.getFrDueByDays());
            Long frDueByHours = new Long(f.getFrDueByHours());
            Long frDueByMinutes = new Long(f.getFrDueByMinutes());
            String isFrEnabled = "false";
            if((frDueByDays <=0) && (frDueByHours <=0) && (frDueByMinutes <=0))
            {
                isFrEnabled = "false";
            }
            else
                isFrEnabled = "true";
            String siteId=f.getSiteId();
            String overrideOperatingHours = f.getOverrideOperatingHours();
            if((overrideOperatingHours != null) && (overrideOperatingHours.equals("on")))
                overrideOperatingHours = "true";
            else
                overrideOperatingHours = "false";
            String comments = f.getComments();
            String expiryStatus = "Enabled";
            logger.log(Level.FINE," slaName "+slaName);
            logger.log(Level.FINE," expiryStatus "+expiryStatus);
            logger.log(Level.FINE," dueByDays "+dueByDays);
            logger.log(Level.FINE," dueByHours "+dueByHours);
            logger.log(Level.FINE," dueByMinutes "+dueByMinutes);
            logger.log(Level.FINE," overrideOperatingHours "+overrideOperatingHours);
            logger.log(Level.FINE," comments "+comments);
            
            delBuf.append("User:" + userName + " trying to add new Service Level Agreement\n");
    		delBuf.append("SLAName:" + slaName +  ", Description:" + comments+ ", SiteID:"+siteId);
    		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 1);
    		logger.log(Level.INFO,"Trying to add new Service Level Agreement by " + userName +  ":::: " + delBuf.toString());
    		
            try
            {
                // The matching query is stored first, in its own add call, because its generated
                // QUERYID is needed for the link row built below.
                SelectQueryImpl sqi = getSLASelectQuery(f);
                DataObject dataobject = rUtil.getPersistenceRemote().constructDataObject();
                Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                rUtil.getPersistenceRemote().add(dataobject);
                Long queryID = (Long)row.get("QUERYID");

                DataObject slaDO = rUtil.getPersistenceRemote().constructDataObject();
                // SLAID is read from slaRow after the row is built, and that value ties the link,
                // escalation and mediator rows together inside the same data object before
                // anything is written.
                Row slaRow = new Row("SLADefinition");
                slaRow.set("SLANAME",slaName);
                slaRow.set("EXPIRYSTATUS",expiryStatus);
                slaRow.set("DUEBYDAYS",dueByDays);
                slaRow.set("DUEBYHOURS",dueByHours);
                slaRow.set("DUEBYMINUTES",dueByMinutes);
                slaRow.set("FR_DUEBYDAYS",frDueByDays);
                slaRow.set("FR_DUEBYHOURS",frDueByHours);
                slaRow.set("FR_DUEBYMINUTES",frDueByMinutes);
                slaRow.set("IS_FR_ENABLED",Boolean.valueOf(isFrEnabled));
                slaRow.set("OVERRIDEOH",Boolean.valueOf(overrideOperatingHours));
                slaRow.set("OVERRIDEHOLIDAYS",Boolean.valueOf(f.getOverrideHolidays()));
                slaRow.set("OVERRIDEWEEKENDS",Boolean.valueOf(f.getOverrideWeekends()));
                slaRow.set("COMMENTS",comments);
                slaRow.set("ISSERVICESLA",Boolean.FALSE);
                // getOrderID gives one more than the number of definition rows loaded, so a new
                // definition is placed last. For example, three existing definitions give 4.
                slaRow.set("ORDERID", getOrderID());
                if(siteId != null && !"null".equals(siteId))
                {
                	slaRow.set("SITEID", new Long(siteId));
                }
                else
                {
                	slaRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
                }

                slaDO.addRow(slaRow);
                Row slaSQRow = new Row("SLA_SelectQuery");
                slaSQRow.set("SLAID",slaRow.get("SLAID"));
                slaSQRow.set("QUERYID",queryID);
                slaDO.addRow(slaSQRow);

                String radio1 = f.getEscalateBefore1();
                String radio2 = f.getEscalateBefore2();
                String radio3 = f.getEscalateBefore3();
                String radio4 = f.getEscalateBefore4();
                String radio0 = f.getEscalateBefore0();
                
                String slaActionString = request.getParameter("actionValues");
                JSONArray slaJson = new JSONArray('['+slaActionString+']');
                JSONArray slaActionValues = new JSONArray(slaJson.getString(0));

                for(int i=1;i<=5;i++)
                {
                    Long escalateAfterDays = null;
                    Long escalateAfterHours = null;
                    Long escalateAfterMinutes = null;
                    String selected = null;
                    String checked = null;
                    String notify = null;
                    String escalationType ="SLA";
                    int level = i;

                    switch(i)
                    {
                    case 1: checked = f.getCheckbox1();
                            selected = f.getSelected1();
                            notify = f.getNotifyList1();
                            escalateAfterDays = new Long(f.getEscalateAfterDays1());
                            escalateAfterHours = new Long(f.getEscalateAfterHours1());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                            if ((radio1 != null) && (radio1.equals("escbefore"))){
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType="SLA";
                            break;

                    case 2: checked = f.getCheckbox2();
                            selected = f.getSelected2();
                            notify = f.getNotifyList2();
                            escalateAfterDays = new Long(f.getEscalateAfterDays2());
                            escalateAfterHours = new Long(f.getEscalateAfterHours2());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes2());
                            if ((radio2 != null) && (radio2.equals("escbefore"))){
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType="SLA";
                            break;

                    case 3: checked = f.getCheckbox3();
                            selected = f.getSelected3();
                            notify = f.getNotifyList3();
                            escalateAfterDays = new Long(f.getEscalateAfterDays3());
                            escalateAfterHours = new Long(f.getEscalateAfterHours3());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes3());
                            if ((radio3 != null) && (radio3.equals("escbefore"))){
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType="SLA";
                            break;

                    case 4: checked = f.getCheckbox4();
                            selected = f.getSelected4();
                            notify = f.getNotifyList4();
                            escalateAfterDays = new Long(f.getEscalateAfterDays4());
                            escalateAfterHours = new Long(f.getEscalateAfterHours4());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes4());
                            if ((radio4 != null) && (radio4.equals("escbefore"))){
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType="SLA";
                            break;

                    case 5: checked = f.getCheckbox0();
                            selected = f.getSelected0();
                            notify = f.getNotifyList0();
                            escalateAfterDays = new Long(f.getEscalateAfterDays0());
                            escalateAfterHours = new Long(f.getEscalateAfterHours0());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                            if ((radio0 != null) && (radio0.equals("escbefore"))) {
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType="FR_SLA"; level =1;
                            break;
                    }
                    
                    logger.log(Level.FINE," escalateAfterDays "+escalateAfterDays+" escalateAfterHours "+escalateAfterHours+" escalateAfterMinutes "+escalateAfterMinutes+" selected "+selected);
                    
                    Vector notifyList = new Vector();
                    if((selected != null) && (!selected.equals("")))
                        notifyList = strUtil.makeVector(selected,",");

                    // Each slot gets its own mediator row. Its ESCALATETOID is shared by the
                    // escalation row and by that slot's recipient rows.
                    Row escMediatorRow = new Row("EscalateToMediator");
                    slaDO.addRow(escMediatorRow);
                    logger.log(Level.FINE," escMediatorRow ---> slaDO "+slaDO);

                    Row slaEscRow = new Row("SLAEscalation");
                    slaEscRow.set("SLAID",slaRow.get("SLAID"));
                    slaEscRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
                    slaEscRow.set("ESCALATION_TYPE",escalationType);
                    if((escalateAfterDays != null) && (!escalateAfterDays.equals("")))
                        slaEscRow.set("ESCAFTERDAYS",escalateAfterDays);
                    if((escalateAfterHours != null) && (!escalateAfterHours.equals("")))
                        slaEscRow.set("ESCAFTERHOURS",escalateAfterHours);
                    if((escalateAfterMinutes != null) && (!escalateAfterMinutes.equals("")))
                        slaEscRow.set("ESCAFTERMINUTES",escalateAfterMinutes);
                    
                    
                    //Escalate to ticket owner.
                    String[] notifyarr=notify.split(" "+bnd.getString("sdp.admin.common.and")+" ");
                    if(notifyarr!=null && notifyarr.length>0){
                        int len=notifyarr.length;
                        for(int in=0;in<len;in++){
	                        if("\"$Ticket Owner\"".equals(notifyarr[in]))
                            {
	                            slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
                            }
                        }
                    }
                    slaEscRow.set("LEVEL",new Long(level));
                    logger.log(Level.FINE," checked "+checked);
                    // Action values are added only for enabled slots. Disabled slots still get
                    // their escalation row, times and recipients.
                    if((checked != null) && (checked.equals("on"))){
                       slaEscRow.set("STATUS",Boolean.TRUE);
                       SLAUtil.getInstance().addEscalationValues(i,slaEscRow.get("ESCALATIONID"),slaActionValues, slaDO);
                    }
                        
                    if(notifyList.size() > 0)
                    {
                        for(int j=0;j<notifyList.size();j++)
                        {
                            logger.log(Level.FINE," USER_ID "+(String)notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
                            slaDO.addRow(escalateToNRow);
                        }
                        logger.log(Level.FINE," escalateToNRow ---> slaDO "+slaDO);
                    }
                    slaDO.addRow(slaEscRow);
                    logger.log(Level.FINE," slaEscRow ---> slaDO "+slaDO);
                }
                // Same duplicate check as on update for definitions with no site, by name only,
                // since this definition has no id in the database yet.
                if(slaDO.getValue("SLADefinition", "SITEID", (Criteria)null) == null)
                {
                	Criteria nullDup=new Criteria(Column.getColumn("SLADefinition","SITEID"), null, QueryConstants.EQUAL);
					nullDup=nullDup.and(new Criteria(Column.getColumn("SLADefinition","SLANAME"),slaDO.getValue("SLADefinition", "SLANAME", (Criteria)null),QueryConstants.EQUAL));
					if(DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition"))
					{
						throw new DataAccessException("Duplicate entry for key");
					}
                }
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // add returns the data object as written, and it replaces slaDO so that the SITEID
                // read next comes from the stored row.
                slaDO=rUtil.getPersistenceRemote().add(slaDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // A definition with no site is also copied to the sites that refer to it. It is
                // looked up again by name, and the result is passed to addConfigToReferedSites.
                if(slaDO.getValue("SLADefinition", "SITEID", (Criteria)null) == null){
                	Criteria crit1=new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getFirstValue("SLADefinition", "SLANAME"), QueryConstants.EQUAL);
                	DataObject dob=AdminOperationalUtil.getInstance().getSLADefintionDO(null, crit1);
                	AdminOperationalUtil.getInstance().addConfigToReferedSites(dob,"SLA",crit1);
                }
                HdServiceDeskUtil.addSuccessMessage(request, java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                Long slaID = (Long)slaRow.get("SLAID");
                setFormValuesNull(f);
            }
            catch(DataAccessException dae){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
				logger.log(Level.SEVERE," Excpetion while trying to add new SLA.", dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("ER_NO_REFERENCED_ROW", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("ER_BAD_NULL_ERROR", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				ht.put("Default_Message", java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
				int errorCode=dae.getErrorCode();
				if(errorCode==-9999)
				{
					errorCode=1001;
				}
				sdUtil.handleException(errorCode,request,ht);
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while adding the SLA :"+slaName+" for the SiteID"+siteId,dae.toString(),1,1);	
				divToShow = "detView";
			}
			catch(Exception dae){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
				String message = java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
				logger.log(Level.SEVERE, message,dae);
				HdServiceDeskUtil.addFailureMessage(request,message,true);
				divToShow = "detView";
			}		
        }
        // The panel choice made by the branch above is stored on the form for the page to read.
        f.setDivToShow(divToShow);
        
        try {
            // Loads the custom-view list data for "sla". A failure only adds a message, and the
            // page is still rendered.
            HdAdminUtil.getInstance().setCVToRequest("sla", request);
		} catch (Exception dae) {
			HdServiceDeskUtil.addFailureMessage(request,java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")),true);			
			logger.log(Level.SEVERE," Exception while trying to get the sla's List.", dae);
		}
		
        //To Enable the SLAESCALATION Values based on predefined values from DefaultConfigValue
        try
        {
        	 // A null criteria reads all DefaultConfigValue rows, and the first row alone decides
        	 // the "slaEsc" attribute. If the table is empty, the attribute is not set.
        	 Criteria criteria = null;
			 DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue",criteria);
			 if(dcvDO.containsTable("DefaultConfigValue"))
			 {
				 Row row = dcvDO.getFirstRow("DefaultConfigValue");
				 // ENABLESLAESC is unboxed, so a null value throws and is caught as a
				 // configuration read failure.
				 boolean enableSLAEsc = (Boolean)row.get("ENABLESLAESC");
				 if(enableSLAEsc){
					 request.setAttribute("slaEsc", "ENABLED");
				 }
				 else
				 {
					 request.setAttribute("slaEsc", "DISABLED");
				 }
			 }
        }
        catch(Exception e)
        {
        	 logger.log(Level.SEVERE,"Exception while trying to get values from Default Configuration table", e);
        	 HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enablesla.error"),true);			
        }
        return mapping.findForward("slaPage");
    }

    
    /*
     * while deleting, Sla of any one of the listed sites can be deleted.,
     * while deleting All the corresponding sla sites gets deleted.
     */
    private String deleteSLA(HttpServletRequest request,Long slaID,String userName) throws Exception{

    	// Deletes one definition and returns null. When the delete fails because rows still refer
    	// to the definition, it marks it ISDELETED instead and returns its name, so the caller can
    	// list it as kept. Any other failure is rethrown after a rollback.
    	String message = null;
		String status = null;
    	String sname=null;
    	StringBuffer delBuf=new StringBuffer();
        logger.log(Level.FINE," Delete SLA");
        try
        {
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
            if(slaDO.containsTable("SLADefinition"))
            {
            	// The site check uses the stored SITEID. Concatenating with "" turns a null site
            	// into the text "null" before it is passed to isUserPermittedForSite.
            	if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(slaDO.getFirstValue("SLADefinition", "SITEID")+"", "SLA"))
            	{
            		throw new Exception("User not permitted for the site of SLA Id:"+slaID);
            	}
            	sname=(String)slaDO.getFirstValue("SLADefinition", "SLANAME");
            	String comm=(String)slaDO.getFirstValue("SLADefinition", "COMMENTS");
                delBuf.append("User:" + userName + " trying to delete Service Level Agreement\n");
        		delBuf.append("SLAName:" + sname + " ,Description:" + comm+", SLAId:"+slaID);
        		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", delBuf.toString(), "", 2, 3);
        		logger.log(Level.INFO,"Trying to delete Service Level Agreement by " + userName +  ":::: " + delBuf.toString());
            }
            // The delete is by SLAID in its own transaction. Each call to deleteSLA commits on its
            // own.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().getUserTransaction().commit();
			
			//Link Refering Site delete when default is deleted(deleting the set of referred sites)
			if(slaDO.getFirstValue("SLADefinition", "SITEID") == null){
				Criteria crit=new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getFirstValue("SLADefinition", "SLANAME"), QueryConstants.EQUAL);
				AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"SLA");
			}
        }
        catch(DataAccessException dae)
        {
        	// The name is set before the referenced-row check, so it is returned only if the soft
        	// delete below finishes without throwing.
        	message=sname;
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            String errorString = HdServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
            
            //A referenced SLA is marked as deleted instead of being removed
            if((errorString == null) || (!errorString.equals("ER_ROW_IS_REFERENCED")))
            {
                logger.log(Level.SEVERE," Excpetion while trying to delete SLA.", dae);
                dae.printStackTrace();
                throw dae;
            }
            // Soft delete: the row is loaded again and ISDELETED is set to TRUE through
            // ResourcesUtil.update, without starting a user transaction here.
            try{
                SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
                logger.log(Level.FINE,"The sla details : {0}", slaDO);
                if(slaDO.containsTable("SLADefinition"))
                {
                	Row row = slaDO.getFirstRow("SLADefinition");
                    row.set("ISDELETED", Boolean.TRUE);
                    slaDO.updateRow(row);
                    ResourcesUtil.getInstance().update(slaDO);
                }
            }
            catch(Exception e){
            	logger.log(Level.INFO, "Exception occurred while making ISDELETED true.", e);
            	e.printStackTrace();
                throw e;
            }
        }
        catch(Exception dae)
        {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            dae.printStackTrace();
            throw dae;
        }
		return message;  
    }

   

    
    /**
     * Fills "slaArrayList" with non-deleted, non-service definitions of one site for the ordering
     * screen. A siteID parameter that is missing, "-1" or "null" falls back to the default site.
     * Failures only add a message.
     */
    private void getSLAOrderedView(HttpServletRequest request) throws Exception
    {
        try
        {
            SelectQueryImpl sqiSLA = new SelectQueryImpl(Table.getTable("SLADefinition"));
            sqiSLA.addSelectColumn(Column.getColumn("SLADefinition", "*"));
            // Rows are requested sorted by ORDERID. They then go into a TreeMap keyed by SLAID,
            // whose CompareImpl comparator decides the order handed to the page.
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"),true);
            sqiSLA.addSortColumn(sc);
            sqiSLA.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            String strSiteID = request.getParameter("siteID");

	Long siteID=null;

	if(strSiteID != null && !"-1".equals(strSiteID) && !"null".equals(strSiteID))
	{
		siteID = new Long(strSiteID);
	}
	else
	{
		siteID = ServiceDeskUtil.getInstance().getDefaultSiteId();
	}
	     		request.setAttribute("siteID", siteID);
			 // The site and non-service conditions are ANDed onto the ISDELETED=false criteria set
			 // just above.
			 sqiSLA.setCriteria(sqiSLA.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, QueryConstants.EQUAL)));
            sqiSLA.setCriteria(sqiSLA.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(false), QueryConstants.EQUAL)));
            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
            logger.log(Level.FINE," slaDO "+slaDO);
            Iterator it1 = slaDO.getRows("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, QueryConstants.EQUAL));
            TreeMap hash = new TreeMap(new CompareImpl());
            while(it1.hasNext())
            {
                Row row = (Row)it1.next();
                String slaID = ((Long)row.get("SLAID")).toString();
                String slaName = (String)row.get("SLANAME");
                hash.put(slaID,slaName);
            }
            logger.log(Level.FINE," hash "+hash);

            // The attribute is set only when at least one definition matched, so the page can tell
            // "none" from an empty list.
            if(hash.size() > 0)
                HdServiceDeskUtil.getAsArrayListTM(hash,request,"slaArrayList");
        }
        catch (Exception e)
        {
            HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.fetch.slaorder"),true);
            logger.log(Level.SEVERE,"Exception while trying to change the sla's order.", e);
        }
    }

    /**
     * Builds count options with names and ids "0" to count-1 and stores them as a request
     * attribute. For example, count 3 gives "0","1","2". A count of zero or less sets no
     * attribute.
     */
    private void getAsArrayList(int count,HttpServletRequest request,String arrayName)
    {
        ArrayList arrayList = new ArrayList();
        for(int i=0;i<count;i++)
        {
            String str = new Integer(i).toString();
            CommonListForm f = new CommonListForm();
            f.setName(str);
            f.setId(str);
            arrayList.add(f);
        }
        logger.log(Level.FINE," arrayList "+arrayList);
        if(arrayList.size() > 0)
            request.setAttribute(arrayName,arrayList);
    }

    /**
     * Synchronized because it refills the shared instance vectors and logicalOper. Returns true
     * only when the definition exists; a missing definition or any exception adds a failure
     * message and returns false.
     */
    private synchronized boolean setSLADefFormValues(Long slaID,SLADefForm f,HttpServletRequest request) throws Exception
    {
        request.setAttribute("slaID",slaID);
         logger.log(Level.FINE," Inside setSLADefFormValues ");
        userVec = new Vector();
        deptVec = new Vector();
        ciVec = new Vector();
        priorityVec = new Vector();
        urgencyVec = new Vector();
        impactVec= new Vector();
        requestTypeVec = new Vector();
        categoryVec = new Vector();
        subcategoryVec = new Vector();
        itemcategoryVec = new Vector();
        levelVec = new Vector();
        supportPlanVec = new Vector();
        accountVec = new Vector();
		siteVec = new Vector();
        itServiceVec = new Vector();
        queueVec = new Vector();
        vipVec = new Vector();
        logicalOper = false;
        
        try
        {
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
            JSONArray slaActionValues = new JSONArray();
            if(slaDO.containsTable("SLADefinition"))
            {
            	 Row slaRow = slaDO.getFirstRow("SLADefinition");
            	 
            	 String slaName=(String)slaRow.get("SLANAME");
                 // Concatenating with "" turns a null SITEID into the text "null". The update path
                 // checks for that text to treat the definition as having no site.
                 String siteId=slaRow.get("SITEID")+"";
                 f.setSlaName(slaName);
                 f.setSlaID(slaID.toString());
                 f.setSiteId(siteId);
                 request.setAttribute("slaName", slaName);
                 Boolean isDeleted = (Boolean)slaRow.get("ISDELETED");
                 f.setIsDeleted(isDeleted.toString());
                 if(isDeleted)
                 {
                     request.setAttribute("isDeleted", "true");
                 }
                 // The stored matching rule is split back into display rows. Each leaf of the
                 // criteria tree goes into one bucket by column name, and the and/or switch
                 // follows logicalOper.
                 if(slaDO.containsTable("SLA_SelectQuery"))
                {
                    Long queryID = (Long)slaDO.getFirstValue("SLA_SelectQuery", "QUERYID");
                    logger.log(Level.FINE," queryID "+queryID);
                    SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                    Criteria queryCriteria = sq.getCriteria();
                    logger.log(Level.FINE," queryCriteria "+queryCriteria);
                    if(queryCriteria != null)
                    {
                        getCriteriaContents(queryCriteria);
                        if(logicalOper)
                            request.setAttribute("andor","on");
                        else
                            request.setAttribute("andor","off");
                        // Row numbers are given only to non-empty buckets, in this fixed order:
                        // requester, department, CI, priority, category, subcategory, item, level,
                        // urgency, impact, request type, service, queue, site, VIP. For example,
                        // rules on priority and site give row 1 "4,…" and row 2 "11,…". The codes
                        // are the same ones getRuleCriteria reads back.
                        int rowCount = 1;
                        if(userVec.size() > 0)
                            getCriteriaDisplayValues(userVec,"1",rowCount++,request,f);
                        if(deptVec.size() > 0)
                            getCriteriaDisplayValues(deptVec,"2",rowCount++,request,f);
                        if(ciVec.size() > 0)
                            getCriteriaDisplayValues(ciVec,"3",rowCount++,request,f);
                        if(priorityVec.size() > 0)
                            getCriteriaDisplayValues(priorityVec,"4",rowCount++,request,f);
                        if(categoryVec.size() > 0)
                            getCriteriaDisplayValues(categoryVec,"5",rowCount++,request,f);
			if(subcategoryVec.size() > 0)
                            getCriteriaDisplayValues(subcategoryVec,"7",rowCount++,request,f);
			if(itemcategoryVec.size() > 0)
                            getCriteriaDisplayValues(itemcategoryVec,"8",rowCount++,request,f);
                        if(levelVec.size() > 0)
                            getCriteriaDisplayValues(levelVec,"6",rowCount++,request,f);
                        if(urgencyVec.size() > 0)
                            getCriteriaDisplayValues(urgencyVec,"12",rowCount++,request,f); 
                        if(impactVec.size() > 0)
                            getCriteriaDisplayValues(impactVec,"13",rowCount++,request,f); 
                        if(requestTypeVec.size() > 0)
                            getCriteriaDisplayValues(requestTypeVec,"14",rowCount++,request,f); 
                        if(itServiceVec.size() > 0)
                            getCriteriaDisplayValues(itServiceVec,"15",rowCount++,request,f);
                        if(queueVec.size() > 0)
                        		getCriteriaDisplayValues(queueVec,"16",rowCount++,request,f); 
                        if(siteVec.size() > 0)
                            getCriteriaDisplayValues(siteVec,"11",rowCount++,request,f);
                        if(vipVec.size() > 0)
                           getCriteriaDisplayValues(vipVec,"17",rowCount++,request,f); 
                    }
                }
                // Duration columns are copied to the form only when not null. Otherwise the form
                // keeps its current text.
                Long dueByDays = (Long)slaRow.get("DUEBYDAYS");
                if(dueByDays!=null)
                	f.setDueByDays(dueByDays.toString());
                Long dueByHours = (Long)slaRow.get("DUEBYHOURS");
                if(dueByHours!=null)
                	f.setDueByHours(dueByHours.toString());
                Long dueByMinutes = (Long)slaRow.get("DUEBYMINUTES");
                if(dueByMinutes!=null)
                	f.setDueByMinutes(dueByMinutes.toString());
                Long frDueByDays = (Long)slaRow.get("FR_DUEBYDAYS");
                if(frDueByDays!=null)
                	f.setFrDueByDays(frDueByDays.toString());
                Long frDueByHours = (Long)slaRow.get("FR_DUEBYHOURS");
                if(frDueByHours!=null)
                	f.setFrDueByHours(frDueByHours.toString());
                Long frFueByMinutes = (Long)slaRow.get("FR_DUEBYMINUTES");
                if(frFueByMinutes!=null)
                	f.setFrDueByMinutes(frFueByMinutes.toString());
                // IS_FR_ENABLED and OVERRIDEOH are unboxed. The form uses "on" for ticked and null
                // for unticked, matching how HTML checkboxes post.
                boolean isFrEnabled = (boolean)slaRow.get("IS_FR_ENABLED");
                if(isFrEnabled)
                    f.setFrEnabled("on");
                else
                    f.setFrEnabled(null);
                boolean overrideOperatingHours = (boolean)slaRow.get("OVERRIDEOH");
                if(overrideOperatingHours)
                    f.setOverrideOperatingHours("on");
                else
                    f.setOverrideOperatingHours(null);
                f.setOverrideHolidays((Boolean)slaRow.get("OVERRIDEHOLIDAYS"));
                f.setOverrideWeekends((Boolean)slaRow.get("OVERRIDEWEEKENDS"));
                String comments = (String)slaRow.get("COMMENTS");
                f.setComments(comments);
                if(slaDO.containsTable("SLAEscalation"))
                {
                    // The FR_SLA escalation fills slot 0 of the form. editEscalationValues is
                    // called with index 5, the same index the add and update paths use for that
                    // slot.
                    Criteria crit = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA" , QueryConstants.EQUAL);
                    Row frEsc = slaDO.getRow("SLAEscalation", crit);
                    Boolean ticOwner = (Boolean)frEsc.get("ESCTOTICKETOWNER");
					((Long)frEsc.get("LEVEL")).intValue();
					boolean status = (boolean)frEsc.get("STATUS");
					Vector hash = sdUtil.getNotifyUsers((Long)frEsc.get("ESCALATETOID"));
                    String escUser=null;
                    String userNameStr = null;
					if(hash.size() > 0)
					{
						// escUser is the recipient ids joined by makeString, and the update path
						// later splits it on commas. userNameStr is the users' first names, with
						// "$Ticket Owner" first when that flag is set.
						escUser=strUtil.makeString(hash);
						logger.log(Level.FINE," escUser "+escUser);
                        Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME", hash);
                        if(ticOwner) {
                        	userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        }
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
					}
                    if(hash.size()==0 && ticOwner) {
                        Vector userName = new Vector();
                        userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }
                    Long escalateAfterDays = (Long)frEsc.get("ESCAFTERDAYS");
					Long escalateAfterHours = (Long)frEsc.get("ESCAFTERHOURS");
					Long escalateAfterMinutes = (Long)frEsc.get("ESCAFTERMINUTES");
					long escalateAfterDay=escalateAfterDays;
					long escalateAfterHour=escalateAfterHours;
					long escalateAfterMinute=escalateAfterMinutes;
					// Stored negatives mean "before due". They are shown as positive numbers, and
					// the escbefore/escafter radio is chosen from the original signs below.
					if((escalateAfterDay<0)||(escalateAfterHour<0)||(escalateAfterMinute<0)){
						if(escalateAfterDay<0)
							escalateAfterDays = -escalateAfterDays;
						if(escalateAfterHour<0)
							escalateAfterHours = -escalateAfterHours;
						if(escalateAfterMinute<0)
							escalateAfterMinutes = -escalateAfterMinutes;
					}

                    if(slaDO.containsTable("SLA_WOStates")) {
                    	SLAUtil.getInstance().editEscalationValues(5,(Long)frEsc.get("ESCALATIONID"),slaActionValues, slaDO);
                    }
					// The slot is shown as enabled only when it is active and has at least one
					// recipient or the ticket owner flag. An active slot with neither stays
					// unticked.
					if(status && hash.size() > 0) 
					{

						f.setCheckbox0("on");
						request.setAttribute("checkbox0","on");
						f.setSelected0(escUser);
						f.setNotifyList0(userNameStr);
					}
					if(status && ticOwner) 
					{

						f.setCheckbox0("on");
						request.setAttribute("checkbox0","on");
						f.setSelected0(escUser);
						f.setNotifyList0(userNameStr);
					}

					if((escalateAfterDay>=0)&&(escalateAfterHour>=0)&&(escalateAfterMinute>=0)){
						f.setEscalateBefore0("escafter");
					}
					else {
						f.setEscalateBefore0("escbefore");
					}
					f.setEscalateAfterDays0(escalateAfterDays.toString());
					f.setEscalateAfterHours0(escalateAfterHours.toString());
					f.setEscalateAfterMinutes0(escalateAfterMinutes.toString());
					
				}

                // A separate query, sorted by LEVEL, loads the non-first-response escalations of
                // this SLA. Levels 1 to 4 fill slots 1 to 4, and the switch below ignores any
                // other level.
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
                SortColumn sc = new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"),true);
                sqi.addSortColumn(sc);
                Criteria criteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                Criteria criteria1 = new Criteria(new Column("SLAEscalation","ESCALATION_TYPE"), "FR_SLA" , QueryConstants.NOT_EQUAL);
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"));
				sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"));
				sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCTOTICKETOWNER"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "STATUS"));
                sqi.setCriteria(criteria.and(criteria1));
                DataObject escalateToNDO = rUtil.getPersistenceRemote().get(sqi);
                logger.log(Level.FINE," escalateToNDO "+escalateToNDO);

                Iterator it = escalateToNDO.getRows("SLAEscalation");
				int actualLevel = 1;
                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    Boolean ticOwner = (Boolean)row.get("ESCTOTICKETOWNER");
                    int level = ((Long)row.get("LEVEL")).intValue();
                    boolean status = (boolean)row.get("STATUS");
                    Vector hash = sdUtil.getNotifyUsers((Long)row.get("ESCALATETOID"));
					logger.log(Level.FINE," level "+level);
                    logger.log(Level.FINE," getNotifyUsers "+hash);
						actualLevel ++;
					String escUser=null;
                    String userNameStr = null;
					if(hash.size() > 0)
					{
						escUser=strUtil.makeString(hash);
						logger.log(Level.FINE," escUser "+escUser);
						Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME", hash);
                        if(ticOwner) {
                        	userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        }
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }
                    if(hash.size()==0 && ticOwner) {
                        Vector userName = new Vector();
                        userName.add(new Integer(0).intValue(), "$Ticket Owner");
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \"");
                    }
                    Long escalateAfterDays = (Long)row.get("ESCAFTERDAYS");
					Long escalateAfterHours = (Long)row.get("ESCAFTERHOURS");
					Long escalateAfterMinutes = (Long)row.get("ESCAFTERMINUTES");
					long escalateAfterDay=escalateAfterDays;
					long escalateAfterHour=escalateAfterHours;
					long escalateAfterMinute=escalateAfterMinutes;
					if((escalateAfterDay<0)||(escalateAfterHour<0)||(escalateAfterMinute<0)){
						if(escalateAfterDay<0)
							escalateAfterDays = -escalateAfterDays;
						if(escalateAfterHour<0)
							escalateAfterHours = -escalateAfterHours;
						if(escalateAfterMinute<0)
							escalateAfterMinutes = -escalateAfterMinutes;
					}

                    if(slaDO.containsTable("SLA_WOStates")) {
						SLAUtil.getInstance().editEscalationValues(level,(Long)row.get("ESCALATIONID"),slaActionValues, slaDO);
                    }

                    // Each case repeats the slot 0 handling for its own suffix: checkbox, selected
                    // ids, display names, radio and the absolute times.
                    switch(level)
                    {
                    case 1: 
							if(status && hash.size() > 0) 
							{

								f.setCheckbox1("on");
								request.setAttribute("checkbox1","on");
								f.setSelected1(escUser);
								f.setNotifyList1(userNameStr);
								
							}
							if(status && ticOwner) 
							{

								f.setCheckbox1("on");
								request.setAttribute("checkbox1","on");
								f.setSelected1(escUser);
								f.setNotifyList1(userNameStr);
								
							}

							if((escalateAfterDay>=0)&&(escalateAfterHour>=0)&&(escalateAfterMinute>=0)){
								f.setEscalateBefore1("escafter");
							}
							else {
								f.setEscalateBefore1("escbefore");
							}
							f.setEscalateAfterDays1(escalateAfterDays.toString());
							f.setEscalateAfterHours1(escalateAfterHours.toString());
							f.setEscalateAfterMinutes1(escalateAfterMinutes.toString());
							break;

                    case 2: if(status && hash.size() > 0) 
							{
								f.setCheckbox2("on");
								request.setAttribute("checkbox2","on");
								f.setSelected2(escUser);
								f.setNotifyList2(userNameStr);
							}
							if(status && ticOwner) 
							{
								f.setCheckbox2("on");
								request.setAttribute("checkbox2","on");
								f.setSelected2(escUser);
								f.setNotifyList2(userNameStr);
							}

							if((escalateAfterDay>=0)&&(escalateAfterHour>=0)&&(escalateAfterMinute>=0)){
								f.setEscalateBefore2("escafter");
							}
							else {
								f.setEscalateBefore2("escbefore");
							}
							f.setEscalateAfterDays2(escalateAfterDays.toString());
							f.setEscalateAfterHours2(escalateAfterHours.toString());
							f.setEscalateAfterMinutes2(escalateAfterMinutes.toString());
							break;

                    case 3: if(status && hash.size() > 0) 
							{
								f.setCheckbox3("on");
								request.setAttribute("checkbox3","on");
								f.setSelected3(escUser);
								f.setNotifyList3(userNameStr);
							}
							if(status && ticOwner) 
							{
								f.setCheckbox3("on");
								request.setAttribute("checkbox3","on");
								f.setSelected3(escUser);
								f.setNotifyList3(userNameStr);
							}

							if((escalateAfterDay>=0)&&(escalateAfterHour>=0)&&(escalateAfterMinute>=0)){
								f.setEscalateBefore3("escafter");
							}
							else {
								f.setEscalateBefore3("escbefore");
							}
							f.setEscalateAfterDays3(escalateAfterDays.toString());
							f.setEscalateAfterHours3(escalateAfterHours.toString());
							f.setEscalateAfterMinutes3(escalateAfterMinutes.toString());
							break;

                    case 4: if(status && hash.size() > 0) 
							{
								f.setCheckbox4("on");
								request.setAttribute("checkbox4","on");
								f.setSelected4(escUser);
								f.setNotifyList4(userNameStr);
							}
							if(status && ticOwner) 
							{
								f.setCheckbox4("on");
								request.setAttribute("checkbox4","on");
								f.setSelected4(escUser);
								f.setNotifyList4(userNameStr);
							}

							if((escalateAfterDay>=0)&&(escalateAfterHour>=0)&&(escalateAfterMinute>=0)){
								f.setEscalateBefore4("escafter");
							}
							else {
								f.setEscalateBefore4("escbefore");
							}
							f.setEscalateAfterDays4(escalateAfterDays.toString());
							f.setEscalateAfterHours4(escalateAfterHours.toString());
							f.setEscalateAfterMinutes4(escalateAfterMinutes.toString());	
							break;
					}
                }
                
                // The action values filled by editEscalationValues for every slot go to the page
                // as one JSON array.
                request.setAttribute("actionValues", slaActionValues);
                return true;
            }
            else
            {
                String msg =  java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE,msg);
                HdServiceDeskUtil.addFailureMessage(request, msg, false);
            }
        }
        catch(Exception e){
			String message =  java.text.MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
			logger.log(Level.SEVERE, message,e);
			HdServiceDeskUtil.addFailureMessage(request,message,true);
		}
        return false;
    }

    /**
     * Returns the form to its blank state. The durations are reset to "0" rather than null because
     * the add and update paths parse them with new Long, which throws on null.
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
        f.setFrEnabled(null);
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
        
        // All twenty rule rows are cleared, so getSLASelectQuery builds no criteria from an old
        // submit.
        f.setRowVal1(null);
        f.setRowVal2(null);
        f.setRowVal3(null);
        f.setRowVal4(null);
        f.setRowVal5(null);
        f.setRowVal6(null);
        f.setRowVal7(null);
        f.setRowVal8(null);
        f.setRowVal9(null);
        f.setRowVal10(null);
        f.setRowVal11(null);
        f.setRowVal12(null);
        f.setRowVal13(null);
        f.setRowVal14(null);
        f.setRowVal15(null);
        f.setRowVal16(null);
        f.setRowVal17(null);
        f.setRowVal18(null);
        f.setRowVal19(null);
        f.setRowVal20(null);

    }
	
    /**
     * Recursive walk of a criteria tree. A leaf (no left and no right child) adds its value to the
     * bucket for its column name. An inner node goes down the left side and then the right. For
     * criteria built by getRuleCriteria, a leaf value is the array given to the IN condition.
     */
    private void getCriteriaContents(Criteria customViewCriteria) throws Exception
    {
        Criteria right_criteria=customViewCriteria.getRightCriteria();
        Criteria left_criteria=customViewCriteria.getLeftCriteria();

        if(left_criteria==null && right_criteria==null)
        {
            String name=customViewCriteria.getColumn().getColumnName();
            Object value=customViewCriteria.getValue();
            logger.log(Level.FINE,"getCriteriaContents >>> field name : "+name+" value="+value);
			if (name.equals("REQUESTERID"))
            {
                userVec.add(value);
            }
            else if(name.equals("DEPTNAME"))
            {
                deptVec.add(value);
            }
            else if(name.equals("CIID"))
            {
                ciVec.add(value);
            }
            else if(name.equals("PRIORITYID"))
            {
                priorityVec.add(value);
            }
            else if(name.equals("URGENCYID"))
            {
                urgencyVec.add(value);
            }
            else if(name.equals("IMPACTID"))
            {
                impactVec.add(value);
            }
            else if(name.equals("REQUESTTYPEID"))
            {
                requestTypeVec.add(value);
            }
            else if(name.equals("LEVELID"))
            {
                levelVec.add(value);
            }
            else if(name.equals("CATEGORYID"))
            {
                categoryVec.add(value);
            }
            else if(name.equals("SUBCATEGORYID"))
            {
                subcategoryVec.add(value);
            }
            else if(name.equals("ITEMID"))
            {
                itemcategoryVec.add(value);
            }
            else if(name.equals("SERVICEID"))
            {
                itServiceVec.add(value);
            }
            else if(name.equals("QUEUEID"))
            {
                queueVec.add(value);
            }
            else if(name.equals("ISVIPUSER"))
            {
        	   vipVec.add(value);
            }
	    			// SITEID is checked on its own, after the chain above, and adds to siteVec.
	    			if(name.equals("SITEID"))
	    			{
	    				siteVec.add(value);
	    			}
          
        }
        else if(left_criteria!=null)
           {
                getCriteriaContents(left_criteria);
            }
            // Before the right side is walked, the node's operator is read once while logicalOper
            // is still false. Since getSLASelectQuery joins every rule row with the same operator,
            // one "AND" is enough to describe the whole rule.
            if(right_criteria!=null)
            {
                if(!logicalOper)
                {
                    String logical_operator=customViewCriteria.getOperator();
                    if(logical_operator.trim().equals("AND"))
                        logicalOper=true;
                }
                getCriteriaContents(right_criteria);
            }
    }

    /**
     * Base query for a stored matching rule. It joins WorkOrder to every table whose columns the
     * rule rows can name: states, department, SLA and escalation tables, queue, requester, and CI.
     * The criteria from getSLASelectQuery are put on top of it. Left joins keep work orders that
     * have no SLA, queue, recipients or CI.
     */
    private SelectQueryImpl createSelectQuery() throws Exception
    {
       
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String joinCol11[]={"WORKORDERID"};
        String joinCol12[]={"WORKORDERID"};
        Join join1 = new Join("WorkOrder","WorkOrderStates",joinCol11,joinCol12,Join.INNER_JOIN);
        sqi.addJoin(join1);
		String joinCol13[]={"DEPTID"};
        String joinCol14[]={"DEPTID"};
        Join join12 = new Join("WorkOrder","DepartmentDefinition",joinCol13,joinCol14,Join.INNER_JOIN);
        sqi.addJoin(join12);
        String joinCol21[]={"SLAID"};
        String joinCol22[]={"SLAID"};
        Join join2 = new Join("WorkOrder","SLADefinition",joinCol21,joinCol22,Join.LEFT_JOIN);
        sqi.addJoin(join2);
        String joinCol31[]={"SLAID"};
        String joinCol32[]={"SLAID"};
        Join join3 = new Join("SLADefinition","SLAEscalation",joinCol31,joinCol32,Join.INNER_JOIN);
        sqi.addJoin(join3);
        String joinCol41[]={"SLAID"};
        String joinCol42[]={"SLAID"};
        Join join4 = new Join("SLADefinition","SLA_SelectQuery",joinCol41,joinCol42,Join.INNER_JOIN);
        sqi.addJoin(join4);
        String joinCol51[]={"ESCALATETOID"};
        String joinCol52[]={"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation","EscalateToMediator",joinCol51,joinCol52,Join.INNER_JOIN);
        sqi.addJoin(join5);
        String joinCol61[]={"ESCALATETOID"};
        String joinCol62[]={"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator","EscalateToN",joinCol61,joinCol62,Join.LEFT_JOIN);
        sqi.addJoin(join6);
		
        //For Queue Rule
        String woJoin[] = {"WORKORDERID"};
		String woqueue[] = {"QUEUEID"};
        Join queueJoin = new Join("WorkOrder","WorkOrder_Queue",woJoin,woqueue,Join.LEFT_JOIN);
        sqi.addJoin(queueJoin);
		String joinCol71[]={"REQUESTERID"};
		String joinCol72[]={"USERID"};
		// The requester join supplies SDUser.ISVIPUSER, which is the column for rule code 17.
		Join join7 = new Join("WorkOrder","SDUser",joinCol71,joinCol72,Join.INNER_JOIN);
		sqi.addJoin(join7);
        
        String woci1[]={"WORKORDERID"};
        String woci2[]={"WORKORDERID"};
        Join join10 = new Join("WorkOrder","WorkOrderToCI",woci1,woci2,Join.LEFT_JOIN);
        sqi.addJoin(join10);
        
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
         
        return sqi;
    }

    /**
     * Joined fetch of a definition with its escalations, query link, mediators, recipients and
     * escalation states. A null id sets no criteria and loads every definition. The inner joins
     * mean only definitions with an escalation and a query link are returned.
     */
    private SelectQueryImpl createSLASelectQuery(Long slaID)
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);
        String joinCol11[]={"SLAID"};
        String joinCol12[]={"SLAID"};
        Join join1 = new Join("SLADefinition","SLAEscalation",joinCol11,joinCol12,Join.INNER_JOIN);
        sqi.addJoin(join1);
        String joinCol41[]={"SLAID"};
        String joinCol42[]={"SLAID"};
        Join join4 = new Join("SLADefinition","SLA_SelectQuery",joinCol41,joinCol42,Join.INNER_JOIN);
        sqi.addJoin(join4);
        String joinCol51[]={"ESCALATETOID"};
        String joinCol52[]={"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation","EscalateToMediator",joinCol51,joinCol52,Join.INNER_JOIN);
        sqi.addJoin(join5);
        String joinCol61[]={"ESCALATETOID"};
        String joinCol62[]={"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator","EscalateToN",joinCol61,joinCol62,Join.LEFT_JOIN);
        sqi.addJoin(join6);
        
        String joinCol71[]={"ESCALATIONID"};
        String joinCol72[]={"ESCALATIONID"};
        Join join7 = new Join("SLAEscalation","SLA_WOStates",joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);
        
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));

        if((slaID != null) && (criteria != null))
            sqi.setCriteria(criteria);
        return sqi;

    }

    /**
     * Builds the stored matching query from the twenty rule rows. andor "and" joins rows with AND;
     * anything else joins them with OR. Rows are folded from left to right. For example, row1
     * "4,2,3" and row2 "11,1" with AND give PRIORITYID IN (2,3) AND SITEID IN (1). When no row
     * gives criteria, the query has none.
     */
    private SelectQueryImpl getSLASelectQuery(SLADefForm f) throws Exception
    {
        Criteria queryCriteria = null;
        String comp = f.getAndor();
        boolean isAnd = false;
        if((comp != null) && (comp.equals("and")))
            isAnd = true;

        String val1 = f.getRowVal1();
        String val2 = f.getRowVal2();
        String val3 = f.getRowVal3();
        String val4 = f.getRowVal4();
        String val5 = f.getRowVal5();
        String val6 = f.getRowVal6();
        String val7 = f.getRowVal7();
        String val8 = f.getRowVal8();
        String val9 = f.getRowVal9();
        String val10 = f.getRowVal10();
        String val11 = f.getRowVal11();
        String val12 = f.getRowVal12();
        String val13 = f.getRowVal13();
        String val14 = f.getRowVal14();
        String val15 = f.getRowVal15();
        String val16 = f.getRowVal16();
        String val17 = f.getRowVal17();
        String val18 = f.getRowVal18();
        String val19 = f.getRowVal19();
        String val20 = f.getRowVal20();
        queryCriteria = getRuleCriteria(val1,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val2,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val3,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val4,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val5,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val6,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val7,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val8,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val9,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val10,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val11,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val12,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val13,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val14,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val15,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val16,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val17,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val18,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val19,queryCriteria,isAnd);
        queryCriteria = getRuleCriteria(val20,queryCriteria,isAnd);
        logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
        // The criteria are put on a fresh base query from createSelectQuery each time, so the
        // stored query always carries the full set of joins.
        SelectQueryImpl sqi = createSelectQuery();	
        logger.log(Level.FINE,"QRY XXX = "+RelationalAPI.getInstance().getSelectSQL(sqi));
        sqi.setCriteria(queryCriteria); 
        logger.log(Level.FINE, "constructed query = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
        return sqi;
    }

    /**
     * Parses one rule row of the form "code,value,value…" and returns criteria joined with the
     * incoming criteria using AND or OR. Empty, null or "null" rows, and rows with only one comma
     * item, leave the criteria unchanged.
     */
    private Criteria getRuleCriteria(String str,Criteria criteria,boolean isAnd) throws Exception
    {   
        logger.log(Level.FINE," inside getRuleCriteria  \n str "+str+" \n criteria "+criteria+" \n isAnd "+isAnd);
        Vector vec = new Vector();
        int prop = -1;
        Criteria locCriteria = null;
        Column column = null;
        if((str != null) && (!str.equals("")) && (!str.equals("null")))
        {
			logger.log(Level.FINE," inside if ");
			vec = strUtil.makeVector(str,",");
            logger.log(Level.FINE," vec {0}",vec);
            // With more than one item, the first item is the field code and str is reduced to the
            // text after the first comma. For example "4,2,3" gives prop 4 and str "2,3". A
            // non-numeric code throws NumberFormatException.
            if(vec.size() > 1)
            {
				prop = new Integer((String)vec.get(0));
				vec.remove(0);
                str = str.substring(str.indexOf(",")+1);
			}
			logger.log(Level.INFO,"prop = "+prop);
			logger.log(Level.INFO,"prop = "+vec.size());
			if((prop > 0)&&(vec.size() > 0))
			{
                // The codes match the ones getCriteriaDisplayValues writes and setSLADefFormValues
                // assigns. An unknown code leaves column null, and the row then adds nothing.
                switch(prop)
                {
                case 1: column = Column.getColumn("WorkOrder", "REQUESTERID");
                        break;

                case 2: column = Column.getColumn("DepartmentDefinition", "DEPTNAME");
                        break;
                        
                case 3: column = Column.getColumn("WorkOrderToCI", "CIID");
                		break;

                case 4: column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                        break;

                case 5: column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                        break;

                case 6: column = Column.getColumn("WorkOrderStates", "LEVELID");
                        break;

				case 7: column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
						break;	

				case 8: column = Column.getColumn("WorkOrderStates", "ITEMID");
						break;					

                case 12:column = Column.getColumn("WorkOrderStates", "URGENCYID");
                        break;
                case 13:column = Column.getColumn("WorkOrderStates", "IMPACTID");
						break;
                case 14:column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
						break;
                case 15:column = Column.getColumn("WorkOrder", "SERVICEID");
                        break;  
                        
                case 16:column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                		break;
                case 17:column = Column.getColumn("SDUser", "ISVIPUSER");
                		break;	
                default:
                        break;
                }
               
                // Code 11, the site, is handled outside the switch and maps to WorkOrder.SITEID.
                if(prop == 11){
                	column = Column.getColumn("WorkOrder", "SITEID");
                }

                logger.log(Level.FINE," prop {0}",new Integer(prop));
                logger.log(Level.FINE," column {0}",column);
                logger.log(Level.FINE," vec {0}",vec);

				if(column != null)
				{
                    Criteria c = null;
                    
                    // Values go into the IN condition as the strings split from the row text, for
                    // example ["2","3"]. getCriteriaContents later finds this same array as the
                    // leaf value.
                    c = new Criteria(column,str.split(","),QueryConstants.IN);
                    
					if(locCriteria == null)
						locCriteria = c;
					else
						locCriteria = locCriteria.or(c);
                    logger.log(Level.FINE," c {0}",c);
                    logger.log(Level.FINE," locCriteria {0}",locCriteria);
				}
			}
			// The first row that gives criteria becomes the whole criteria. Later rows are joined
			// on with the operator from isAnd.
			if(locCriteria != null)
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
        logger.log(Level.FINE," criteria {0}",criteria);
        return criteria;
    }

    /**
     * Returns one more than the number of definition rows loaded, or 1 when there are none. The
     * count includes deleted and service definitions, and it is a count, not the highest ORDERID.
     * For example, five rows give 6.
     */
    private Long getOrderID() throws Exception
    {
        Vector orderVec = new Vector();
        SelectQueryImpl sqiSLA = createSLASelectQuery(null);
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"),true);
        sqiSLA.addSortColumn(sc);
        DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
        logger.log(Level.FINE," slaDO "+slaDO);
        if(slaDO.containsTable("SLADefinition"))
        {
            Iterator it1 = slaDO.getRows("SLADefinition");
            while(it1.hasNext())
            {
                Row row = (Row)it1.next();
                orderVec.add((Long)row.get("ORDERID"));
            }
        }
        logger.log(Level.FINE," orderVec "+orderVec);
        int size = orderVec.size();
        Long order = null;
        if(size > 0)
            order = new Long(size+1);
        else
            order = new Long(1);
        logger.log(Level.FINE," order "+order);
        return order;
    }

    /**
     * Writes a rule row's value text and display text into form slot 1 to 20. Any other row number
     * leaves the form unchanged.
     */
    private void setRowValues(int row,String values,String names,SLADefForm f)
    {
        switch(row)
        {
        case 1:
               f.setRowVal1(values);
               f.setRowName1(names);
               break;
        case 2:
               f.setRowVal2(values);
               f.setRowName2(names);
               break;
        case 3:
               f.setRowVal3(values);
               f.setRowName3(names);
               break;
        case 4:
               f.setRowVal4(values);
               f.setRowName4(names);
               break;
        case 5:
               f.setRowVal5(values);
               f.setRowName5(names);
               break;
        case 6:
               f.setRowVal6(values);
               f.setRowName6(names);
               break;
        case 7:
               f.setRowVal7(values);
               f.setRowName7(names);
               break;
        case 8:
               f.setRowVal8(values);
               f.setRowName8(names);
               break;
        case 9:
               f.setRowVal9(values);
               f.setRowName9(names);
               break;
        case 10:
                f.setRowVal10(values);
               f.setRowName10(names);
               break;
        case 11:
                f.setRowVal11(values);
               f.setRowName11(names);
               break;
        case 12:
                f.setRowVal12(values);
               f.setRowName12(names);
               break;
        case 13:
                f.setRowVal13(values);
               f.setRowName13(names);
               break;
        case 14:
                f.setRowVal14(values);
               f.setRowName14(names);
               break;
        case 15:
                f.setRowVal15(values);
               f.setRowName15(names);
               break;
        case 16:
                f.setRowVal16(values);
               f.setRowName16(names);
               break;
        case 17:
                f.setRowVal17(values);
               f.setRowName17(names);
               break;
        case 18:
                f.setRowVal18(values);
               f.setRowName18(names);
               break;
        case 19:
                f.setRowVal19(values);
               f.setRowName19(names);
               break;
        case 20:
                f.setRowVal20(values);
               f.setRowName20(names);
               break;
      }
    }
    
    /**
     * Renumbers ORDERID 1..n over non-deleted, non-service definitions in their current ORDERID
     * order. For example, orders 2, 5, 9 become 1, 2, 3. The update is written without starting a
     * transaction in this method.
     */
    private void reOrderSLAOnDelete()
    {
        try
        {
            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
            Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
            slaCrit = slaCrit.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"),Boolean.FALSE,QueryConstants.EQUAL)); 
            sqiSLA.setCriteria(slaCrit);
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"),true);
            sqiSLA.addSortColumn(sc);
            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
            logger.log(Level.FINE," slaDO "+slaDO);
            
            int i=1;
            Iterator it1 = slaDO.getRows("SLADefinition");
            while(it1.hasNext())
            {
                Row row = (Row)it1.next();
                ((Long)row.get("SLAID")).toString();
                logger.log(Level.FINE," order "+new Long(i));
                row.set("ORDERID",new Long(i++));
                slaDO.updateRow(row);
            }
            logger.log(Level.FINE," slaDO "+slaDO);
            rUtil.getPersistenceRemote().update(slaDO);
        }
        catch (Exception e)
        {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, SLA hierarchy update.");
            logger.log(Level.SEVERE,"Exception while trying to update the sla's order.", e);
        }
    }
    
    /**
     * Returns the highest ORDERID among non-deleted definitions plus one, found by sorting
     * descending and taking the first row. For example, a highest value of 7 gives 8. It returns 1
     * when no definition matches or when the query fails, and the failure is only logged.
     */
    private Long getNextOrder()
    {
        Long order = new Long(1);
        try
        {
            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
            sqiSLA.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"),false);
            sqiSLA.addSortColumn(sc);
            DataObject slaDO = rUtil.getPersistenceRemote().get(sqiSLA);
            if(slaDO.containsTable("SLADefinition"))
            {
                Long curOrd = (Long)slaDO.getFirstValue("SLADefinition", "ORDERID");
                order = curOrd+1;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception while trying to update the sla's order.", e);
        }
        return order;
    }
    
    /**
     * Turns one bucket of criterion values into a display row. It finds the localized field label,
     * looks up display names for the ids, and stores "code,ids" plus a sentence like Label is "A"
     * or "B" into form row rowCount.
     */
    private void getCriteriaDisplayValues(Vector vec,String critCode,int rowCount,HttpServletRequest request,SLADefForm f) throws Exception
    {
        Vector valueVec = new Vector();
        String critName=null;
        if(critCode != null)
        {
            if(critCode.equals("1"))
			{
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname");
                valueVec = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME", vec);
            }
            else if(critCode.equals("2"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.department");
                valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition",null,"DEPTNAME","DEPTNAME", vec);
                // Department names are deduplicated through a HashSet, which drops the order of
                // the names.
                HashSet hash = new HashSet(valueVec);
                valueVec = new Vector(hash);
            } 
            else if(critCode.equals("3"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.ciname");
                valueVec = DBUtilities.getInstance().getResultVector("CI",null,"CIID","CINAME", vec);
            }
            else if(critCode.equals("4"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.priority");
                valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition",null,"PRIORITYID","PRIORITYNAME", vec);
            } 
            else if(critCode.equals("5"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.category");
                valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition",null,"CATEGORYID","CATEGORYNAME", vec);
            }
            else if(critCode.equals("7"))
			{
				critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
				valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition",null,"SUBCATEGORYID","NAME", vec);
			}
			else if(critCode.equals("8"))
			{
				critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
				valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition",null,"ITEMID","NAME", vec);
			}
            else if(critCode.equals("6"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.level");
                valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition",null,"LEVELID","LEVELNAME", vec);
            }
            else if(critCode.equals("12"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.itil.common.urgency");
                valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition",null,"URGENCYID","NAME", vec);
            } 
            else if(critCode.equals("13"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.problem.impact");
                valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition",null,"IMPACTID","NAME", vec);
			} 
            else if(critCode.equals("14"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requesttype");
                valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition",null,"REQUESTTYPEID","NAME", vec);
            }else if(critCode.equals("15"))
    		{
    			critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.serviceaffected");
    			valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "SERVICEID", "NAME", vec);
    		}else if(critCode.equals("16"))
    		{
    			critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.queue");
    			valueVec = DBUtilities.getInstance().getResultVector("QueueDefinition", null, "QUEUEID", "QUEUENAME", vec);
    		}
            if(critCode.equals("11"))
            {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site");
                valueVec = DBUtilities.getInstance().getResultVector("SDOrganization",null,"ORG_ID","NAME", vec);
            }else if(critCode.equals("17"))
    		{
    			  // For the VIP rule, the first bucket entry is the Boolean array from the IN
    			  // condition. Each value is shown as the localized yes or no.
    			  critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser");
    			  Boolean eachVal[]=(Boolean [])vec.get(0);
    			  for(int i=0;i<eachVal.length;i++){
    				  Boolean val=eachVal[i];
    					if(val.equals(Boolean.TRUE)) {
    						valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes"));
    						}
    						else{valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no"));}
    				  
    			  }
    		}
			
        }

		logger.log(Level.FINE," vec "+vec);
		logger.log(Level.FINE," valueVec "+valueVec);
		// Bundle texts can hold "&#39;" for an apostrophe. It is replaced here because the text is
		// put into a quoted display sentence rather than into HTML.
		String nameStr = strUtil.makeSeparatedString(valueVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
        logger.log(Level.FINE," nameStr 111 "+nameStr);
        nameStr = critName.replaceAll("&#39;", "'")+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.is").replaceAll("&#39;", "'")+" \""+nameStr+"\"";
        logger.log(Level.FINE," nameStr 222 "+nameStr);
        // The value text rebuilds the "code,value,…" shape that getRuleCriteria parses, so saving
        // the form again without changes reproduces the same rule.
        String str = critCode+","+strUtil.makeString(vec);
        setRowValues(rowCount,str,nameStr,f); 
    }	
}
