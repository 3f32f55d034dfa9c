/*
 * Renders the request list-view table: localized header labels, per-cell HTML fragments such as
 * icons, links and tooltips, and the decision whether a column appears at all.
 * checkIfColumnRendererable runs init and initCellRendering, which load the approval-status map,
 * the UDF alias map and the current user type that the render methods later read. For the task,
 * dependency, title, linked-request and status columns, renderHeader collects every WOID on the
 * current page and fetches per-request data into instance maps in one batch. renderCell then looks
 * those maps up by the row's WOID, so a column's header must be rendered before its cells. In the
 * trash view most cells lose their links and edit icons.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * One instance keeps the page-level lookup maps between the header pass and the cell passes, so
 * its state reflects the most recent header rendered for each prefetch column.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer{

    private static Logger logger = Logger.getLogger(WorkOrderColumnTransformer.class.getName());
    /**
     * Maps a UDF column alias to the label shown in the header; filled by init and also used by
     * checkIfColumnRendererable to hide UDF columns that have no entry.
     */
    private HashMap udfAliases;
    /**
     * Maps an approval status id (Long) to its status name, which renderCell compares against
     * "Pending Approval", "Approved" and "Denied"; filled by init.
     */
    private HashMap apprStMap;
    /**
     * Set by initCellRendering and compared case-insensitively against "technician" and
     * "Requester" to choose tooltips and hide columns.
     */
    private String userType=null;
    /**
     * Collects the WOIDs of rows whose template is a service-catalog template while Title cells
     * render; the same list is republished as the "serviceReqIds" request attribute on each Title
     * cell.
     */
    private ArrayList serviceReqIds = new ArrayList();
    /**
     * WOIDs of every row on the page, rebuilt by renderHeader for each prefetch column and passed
     * to the batch lookups.
     */
    private ArrayList requestIds = new ArrayList();
    /**
     * Keyed by WOID; each value is a Long[] that renderCell reads as four counts: pending,
     * completed, pending for the owner and completed for the owner.
     */
    private HashMap requestIdHash = new HashMap();  //to have the tasks for the corresponding request
    /**
     * Keyed by WOID; a Boolean that is true when the request still has pending dependent requests.
     * A missing key means the request has no dependencies.
     */
    private HashMap depRequestHash = new HashMap(); // to have the dependency status
    /**
     * WOID to request description, used only in the Title tooltip; a missing entry becomes an
     * empty description.
     */
    private HashMap<Long,String> requestDescHash = new HashMap<>();
    /**
     * WOID to the comment of the request link, appended to the "linked to" tooltip when present.
     */
    private HashMap<Long,String> linkCommentsHash = new HashMap<>();
    /**
     * WOID to the on-hold schedule JSON that the Status cell reads its SCHEDULEDTIMEINFORMAT,
     * CHANGESTATUSID and USERID keys from.
     */
    private HashMap<Long,JSONObject> onHoldSchedulerHash = new HashMap<>();
    

    /**
     * Ignores the context and always points themeDir at "/themes/sd".
     */
    public void setThemeDir(TransformerContext tc) throws Exception {
        themeDir = "/themes/sd";
    }

    /**
     * Reloads both lookup maps on every call from checkIfColumnRendererable. It is synchronized,
     * so concurrent column checks on one instance do not interleave the two assignments.
     */
    private synchronized void init() {
        try {
            apprStMap = ApprovalUtil.getApprStatusMap();
            udfAliases=WorkOrderUtil.getInstance().getUDFAliasesMap(false);
        }
        catch(Exception udfexp) {
            // A failure is only logged. Any field not yet assigned keeps its previous value, which
            // is null on a first failed call.
            logger.log(Level.INFO,"Exception occured while getting an instance of workorderutil"+udfexp);
        }
    }
   
    /**
     * Runs the base setup first, then caches the user type that renderCell and
     * checkIfColumnRendererable compare against.
     */
    public void initCellRendering(TransformerContext tableContext) throws Exception {
        super.initCellRendering(tableContext);
        this.userType = HdServiceDeskUtil.getInstance().getUserType();
    }


    /**
     * Builds the header label, replaces it with a blank spacer image for icon-only columns, and
     * for the task, dependency, title, linked-request and status columns gathers the page's WOIDs
     * and fills the matching lookup map for renderCell.
     */
    public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);

        HttpServletRequest request = tableContext.getViewContext().getRequest();

        String propName = tableContext.getPropertyName();
        String dispName = tableContext.getDisplayName();
        SDResourceBundle bnd=new SDResourceBundle(request);

        // Without a property name the column alias from the column configuration is used, so later
        // comparisons always work on an alias string.
        if(propName==null) {
            DataObject colDo = (DataObject) tableContext.getColumnConfiguration();
            propName = (String)colDo.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        dispName = tableContext.getDisplayName();
        // Any alias containing "UDF" takes its label from udfAliases. With no alias entry, the
        // framework's display name stays in place.
        if(propName.indexOf("UDF") >=0){
            dispName = (String) udfAliases.get(propName);
            if(dispName!=null){
                ((DefaultTransformerContext) tableContext).setDisplayName(dispName);
            }
        }
        else{
            // Other columns treat the display name as a resource-bundle key. If the lookup throws,
            // the unlocalized name stays and the miss is logged only at FINE.
            try{
                ((DefaultTransformerContext)tableContext).setDisplayName(bnd.getString(dispName));
            }
            catch(Exception ex){
                logger.log(Level.FINE, "Error !!!. Table header value not found for key - "+dispName);
            }
        }
        // VALUE gets the final label first; the icon-column checks below may overwrite it.
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());

        // These columns show only icons in their cells, so their header is a 16-pixel spacer image
        // instead of text.
        if("SHOWNOTESTOTECH".equals(propName) || "NOTIFICATIONSTATUS".equals(propName) || "EditWorkOrder".equals(propName) || "APPR_STATUSID".equals(propName)){
            tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
        }
        // Only these columns need per-row data beyond the row itself, so only they pay for
        // scanning the table model and making a batch lookup.
        if("TASKS".equals(propName) || "TITLE".equalsIgnoreCase(propName) || "HASLINKEDREQUEST".equalsIgnoreCase(propName) || "Status".equalsIgnoreCase(propName) || "STATUSNAME".equalsIgnoreCase(propName) || "DEPENDENCY".equals(propName)){
            if("TASKS".equals(propName)) {
                tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
            }
            // A fresh list for every qualifying header keeps the batch lookup limited to the rows
            // on the current page.
            requestIds = new ArrayList();
                    CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel)tableContext.getViewContext().getViewModel()).getTableModel();
                    logger.log(Level.FINE, "View model : {0}",tableImpl);
                    int rowCount = tableImpl.getRowCount();
                    int colCount = tableImpl.getColumnCount();
                    // Falls back to column index 4 when no column is named "WOID". The loop stops
                    // at the first match.
                    int woidPosition=4;
                    for(int i=0;i<colCount;i++){
                        String colName = tableImpl.getColumnName(i);
                        if("WOID".equals(colName)) {
                            woidPosition=i;
                            break;
                        }
                    }
                    logger.log(Level.FINE, "Row count is : {0}",rowCount);
                    // On an empty page no lookup runs, and the map for this column keeps whatever
                    // an earlier render left in it.
                    if(rowCount > 0){
                        for(int i=0;i<rowCount;i++){
                            tableImpl.getRow(i);
                            Object woIdValue = tableImpl.getValueAt(i, woidPosition);
                            logger.log(Level.FINE, " workorder at row  {0} is {1}",new Object[]{i,woIdValue});
                            requestIds.add(woIdValue);
                        }
                        if("TASKS".equals(propName)) {
                            // Exactly one map is refreshed per header, chosen by propName, so each
                            // prefetch column fills only its own data.
                            requestIdHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIds);
                        }
                        else if("DEPENDENCY".equals(propName)) {
                            depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIds);
                        }
                        else if("TITLE".equalsIgnoreCase(propName)){
                        	requestDescHash = WorkOrderUtil.getInstance().getDescriptionForRequests(requestIds);
                        }
                        else if ("HASLINKEDREQUEST".equalsIgnoreCase(propName)){
                        	linkCommentsHash = WorkOrderUtil.getInstance().getLinkCommentsForListView(requestIds);
                        }
                        else if(propName.equalsIgnoreCase("Status") || propName.equalsIgnoreCase("STATUSNAME")) {
                            onHoldSchedulerHash = WorkOrderUtil.getInstance().getOnHoldSchedule(requestIds);
                        }
                    }
            }

        // The linked-request header ends as a spacer carrying the associatedlink-search class,
        // overriding the localized label set above.
        if("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
                tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" class=\"associatedlink-search\" width=\"16\" height=\"1\">");
        }
    }

    /**
     * Writes the cell's rendered attributes (VALUE, LINK, CSSCLASS, NOLINK, COMPMSGINV) by
     * branching on the column alias. Icon columns build their markup directly; every other column
     * first gets the base rendering and is then adjusted. A final pass masks columns the request's
     * template does not allow in the requester view.
     */
    public void renderCell(TransformerContext tableContext) throws Exception {

        HttpServletRequest request = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        SDResourceBundle bnd=new SDResourceBundle(request);
        
        String apprTitle="";
        // Only the exact value "TRASH" changes behaviour below; with no "viewName" state
        // parameter, the default "notrash" behaves like any non-trash view.
        String trashCheck = "notrash";
        if(tableContext.getViewContext().getStateParameter("viewName")!=null){
            trashCheck = tableContext.getViewContext().getStateParameter("viewName").toString();
        }
        // The same alias fallback as in renderHeader, so both methods agree on which branch a
        // column takes.
        if(propName==null) {
            DataObject colDo = (DataObject) tableContext.getColumnConfiguration();
            propName = (String)colDo.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        } 
        logger.log(Level.FINE,"renderCell >>> propName is "+propName);

        // An id of zero or less, or none at all, gives a blank cell. Otherwise the icon class is
        // "APPR_" plus the id, and the tooltip is the localized form of the status name from
        // apprStMap.
        if("APPR_STATUSID".equals(propName)) {
            Long apprStatusId = (Long) tableContext.getAssociatedPropertyValue("APPR_STATUSID");
            if(apprStatusId!=null && apprStatusId>0) {               
                String appmsg=(String)apprStMap.get(apprStatusId);
                if("Pending Approval".equalsIgnoreCase(appmsg)){
                     appmsg=bnd.getString("sdp.request.listview.help.pending");
                }
                else if ("Approved".equalsIgnoreCase(appmsg)){
                     appmsg=bnd.getString("sdp.request.listview.help.approved");
                }
                else if ("Denied".equalsIgnoreCase(appmsg)){
                     appmsg=bnd.getString("sdp.request.listview.help.rejected");
                }
               // A status id missing from apprStMap gives a null message, and the icon is then
               // rendered without a title attribute.
               if(appmsg!=null) {
                    apprTitle="title='"+appmsg+"'";
                }
               // The base rendering runs before VALUE is overwritten, so the other attributes it
               // sets stay on the cell.
               super.renderCell(tableContext);
               columnProperties.put("VALUE","<img class='APPR_"+apprStatusId+"' src='/images/spacer.gif' "+apprTitle+">");
            }
            else {
                columnProperties.put("VALUE","&nbsp;");
            }
        }
        else if("NOTIFICATIONSTATUS".equals(propName)) {
           String hasReply=(String)tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
           // Only "TECH_REPLY" shows the reply icon. Any other value, null included, shows the
           // no-reply icon and sets NOLINK to "true" so that cell carries no link.
           if(hasReply!=null && hasReply.equals("TECH_REPLY")){
                super.renderCell(tableContext);
                String convTitle=bnd.getString("sdp.requests.listview.notifications.viewconv.title");
                    // Double quotes become &quot; and single quotes become &rsquo; so the
                    // localized text cannot end the single-quoted title attribute it is placed in.
                    convTitle=convTitle.replaceAll("\"", "&quot;");
                    convTitle=convTitle.replaceAll("'","&rsquo;");
                columnProperties.put("VALUE","<img src='/images/spacer.gif' title='"+convTitle+"'class='replyicon'>");
            }
            else {
       
                String noReplyIconTitle=bnd.getString("sdp.requests.listview.notifications.noconv.title");
                    noReplyIconTitle=noReplyIconTitle.replaceAll("\"","&quot;");
                    noReplyIconTitle=noReplyIconTitle.replaceAll("'","&rsquo;");
                columnProperties.put("VALUE", "<img src='/images/spacer.gif'title='"+noReplyIconTitle+"' class='noreplyicon'>");
                columnProperties.put("NOLINK","true");
            }
        }else if("TASKS".equalsIgnoreCase(propName)) {
                         // A WOID missing from requestIdHash falls to the "no task" branch.
                         // Otherwise the tooltip lists only the non-zero counts, one per line.
                         Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
                         Long[] tasks = (Long[])requestIdHash.get(woId);
                         if(tasks != null){
                             String title="";
                             Long pending = tasks[0];
                             Long closed = tasks[1];
                             // Example: pending 2 and completed 3 give total 5, so the tooltip
                             // reads the total-5, pending-2 and completed-3 lines. With no owner
                             // counts the icon is tasks-inprogress.
                             Long total = pending + closed;
                             if (total > 0l){
                                 title = title + bnd.getString("sdp.request.listview.tasks.total",new Object[]{total}) + "\n";
                             }
                             if(pending > 0l){
                                 title = title + bnd.getString("sdp.request.listview.tasks.pending",new Object[]{pending}) + "\n";
                             }
                             if(closed > 0l){
                                 title = title + bnd.getString("sdp.request.listview.tasks.completed",new Object[]{closed}) + "\n";
                             }
                             Long pendingOwner = tasks[2];
                             if(pendingOwner > 0l) {
                                 title = title + bnd.getString("sdp.request.listview.tasks.pendingowner",new Object[]{pendingOwner}) + "\n";
                             }
                             Long closedOwner = tasks[3];
                             if(closedOwner > 0l) {
                                 title = title + bnd.getString("sdp.request.listview.tasks.completedowner",new Object[]{closedOwner});
                             }
                             logger.log(Level.FINE, "Pending : {0}, Completed : {1}, Pending owner : {2}, Completed Owner : {3}",new Object[]{pending,closed,pendingOwner,closedOwner});
                             logger.log(Level.FINE, "Tool tip is : {0}",title);
                             // Icon priority: any pending task for the owner gives tasks-assigned,
                             // otherwise any pending task gives tasks-inprogress, otherwise
                             // tasks-completed. That last case includes an array whose counts are
                             // all zero, which also leaves the tooltip empty.
                             String iconClass = "no-tasks";
                             if(pendingOwner>0l){
                                 iconClass = "tasks-assigned";
                             }
                             else if(pending > 0l){
                                 iconClass = "tasks-inprogress" ;
                             }
                             else{
                                 iconClass = "tasks-completed";
                             }
                             // In the trash view a request with tasks gets neither icon nor popup
                             // link from this branch.
                             if(!trashCheck.equals("TRASH")){
                                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + title + "' class='"+iconClass+"'>");
                                columnProperties.put("LINK","javascript:NewWindow('/TasksForRequest.do?requestId=" + tableContext.getAssociatedPropertyValue("WOID").toString() + "','TaskListView', '750', '350','yes','center')");
                             }
                         }
                         else{
                            // With no task data the cell shows the no-tasks icon, or an untitled
                            // spacer in the trash view; in both cases no link is set.
                            String title=bnd.getString("sdp.request.listview.tasks.notask");
                            if(!trashCheck.equals("TRASH")){
                                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + title + "' class='no-tasks'>");
                            }
                            else{
                                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title =' ' >");
                            }
                         }
                     }else if("DEPENDENCY".equalsIgnoreCase(propName)) {
                         Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
                         String title = "";
                         // The dependency icon and its popup link appear only for requests found
                         // in depRequestHash outside the trash view. The stored Boolean switches
                         // the icon and tooltip from completed to pending.
                         if(depRequestHash.containsKey(woId) && !trashCheck.equals("TRASH")){
                            String iconClass = "dependency-completed";
                            title = bnd.getString("sdp.requests.listview.dependency.completed");
                            Boolean hasPendingDepRequests = (Boolean) depRequestHash.get(woId);
                            if(hasPendingDepRequests) {
                                iconClass = "dependency-pending";
                                title = bnd.getString("sdp.requests.listview.dependency.pending");
                            }
                            columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + title + "' class='"+iconClass+"'>");
                            columnProperties.put("LINK","javascript:NewWindow('/RequestDependencies.do?Module=request&EntityId=" + tableContext.getAssociatedPropertyValue("WOID").toString() + "','RequestDependencies', '1300', '600','yes','center')");
                         }
                         else{
                            // Requests without dependencies, and all rows in the trash view, take
                            // this branch; only non-trash rows get the faded reqdependency icon.
                            title = bnd.getString("sdp.requests.listview.dependency.nodependents");
                            if(!trashCheck.equals("TRASH")){
                                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + title + "' class='reqdependency ui-opacity5'>");
                            }
                            else{
                                columnProperties.put("VALUE", "<img src='/images/spacer.gif' title =' ' >");
                            }
                         }
                     }
        else if("SHOWNOTESTOTECH".equals(propName)) {
           // Both outcomes open the same notes dialog for the row's WOID; only the icon class
           // differs. In the trash view the tooltip becomes the fixed "View Notes " and the dialog
           // is opened with isNotesEditable=no.
           Boolean hasNotes=(Boolean)tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");

               String addNotesTitle=bnd.getString("sdp.requests.notes.addnotes.title");
               if(trashCheck.equals("TRASH")){
                   addNotesTitle="View Notes ";
               }
               addNotesTitle=addNotesTitle.replaceAll("\"","&quot;");
               addNotesTitle=addNotesTitle.replaceAll("'","&rsquo;");
           String isNotesEditable="yes";
           if(trashCheck.equals("TRASH")){
               isNotesEditable="no";
           }
            if(hasNotes) {
               super.renderCell(tableContext);
               columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + addNotesTitle + " ' class='notesicon'>");
               columnProperties.put("LINK","javascript:showURLInDialog('/common/ViewNotesFromList.jsp?Module=Request&ID="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&isNotesEditable="+isNotesEditable+"','width=350px')");
            }
           else{
               super.renderCell(tableContext);
               columnProperties.put("VALUE", "<img src='/images/spacer.gif' title ='" + addNotesTitle + " 'class='nonotesicon'>");
               columnProperties.put("LINK","javascript:showURLInDialog('/common/ViewNotesFromList.jsp?Module=Request&ID="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&isNotesEditable="+isNotesEditable+"','width=350px')");
           }

        }
        else if(propName.indexOf("UDF_DOUBLE") >=0){

            // The value is formatted with the shared decimal formatter. For a null value this
            // branch writes nothing and skips the base rendering.
            Double value = (Double)tableContext.getAssociatedPropertyValue(propName);

            if(value!=null) {
                super.renderCell(tableContext);
                String data = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(value);
                columnProperties.put("VALUE",data);
            }
        }
        else if("PROJECTID".equals(propName)){
            // A project link is shown only when the user holds ViewRequests and may view that
            // project, and only outside the trash view. A permitted user's null project shows "-",
            // while a denied user's cell gets no VALUE here.
            SDRequestWrapper reqWrapper = new SDRequestWrapper(request);
            Long projectId = (Long)tableContext.getAssociatedPropertyValue("PROJECTID");
            if(projectId != null) {
        	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(),"ViewRequests") && ProjectPermissionUtil.getInstance().isUserPermittedTo(reqWrapper, "ViewProject", projectId, HdServiceDeskUtil.getInstance().getUserId())){
                    if(projectId != null && !trashCheck.equals("TRASH")){
                        columnProperties.put("VALUE", constructProjectTitle(tableContext,projectId));
                    }
                }
            }
            else{
                columnProperties.put("VALUE", "-");
            }
        }
        else {

            // Each text column gets the base rendering first. The alias checks that follow are
            // mostly independent ifs, so one cell can pass more than one adjustment.
            super.renderCell(tableContext);
            Boolean isRead = (Boolean)tableContext.getAssociatedPropertyValue("ISREAD");
            // An unread request is shown in bold when the current user owns it or it has no owner.
            // fontBlackBold is appended to any existing CSS class rather than replacing it.
            if(isRead!=null && !isRead) 
            {
                Long ownerId = (Long)tableContext.getAssociatedPropertyValue("OWNERID");
                Long currentUserId = HdServiceDeskUtil.getInstance().getUserId();
                if((currentUserId!=null && currentUserId.equals(ownerId)) || ownerId==null) {
                    String cssClass = (String)columnProperties.get("CSSCLASS");
                    if(cssClass!=null && !(cssClass.trim()).equals("")) {
                        cssClass = cssClass+"  fontBlackBold";
                    }
                    else {
                        cssClass = "fontBlackBold";
                    }
                    columnProperties.put("CSSCLASS", cssClass);
                }
            }

            // Outside the trash view the edit column shows the escaped, localized edit icon;
            // inside it, a bare spacer.
            if (propName.equals("EditWorkOrder")){
                    String editWOTitle=bnd.getString("sdp.requests.newrequest.editrequest");
                    editWOTitle=editWOTitle.replaceAll("\"","&quot;");
                    editWOTitle=editWOTitle.replaceAll("'","&rsquo;");
               if(!trashCheck.equals("TRASH")){
                    columnProperties.put("VALUE", "<img src='/images/spacer.gif' title='"+editWOTitle+"' class='editicon'>");
               }
               else{
                   columnProperties.put("VALUE", "<img src='/images/spacer.gif'>");
               }
            }
            else if("HASLINKEDREQUEST".equalsIgnoreCase(propName)){
                // Three outcomes: a request flagged as linked shows a "yes" that opens the
                // remove-link dialog, or plain bold text in the trash view; an unflagged request
                // pointing at a valid linked request shows that request's id as a link; otherwise
                // a plain "no" is shown.
                Long workordid = (Long) tableContext.getAssociatedPropertyValue("WOID");
                String linkComment = linkCommentsHash.get(workordid);
               String linkTitle=bnd.getString("sdp.request.listview.linkrequest.haslink.tooltip");
               Boolean hasLinkedRequest = (Boolean)tableContext.getAssociatedPropertyValue("HASLINKEDREQUEST");
               if(hasLinkedRequest) {
                   String popupTitle = bnd.getString("sdp.requests.view.linkedfrom.linked");
                   String yesString=bnd.getString("sdp.request.listview.linkrequest.linkedfrom.yes");
                   Long woId=(Long) tableContext.getAssociatedPropertyValue("WOID");
                   if(!trashCheck.equals("TRASH")) {
                       columnProperties.put("VALUE", "<a href='#' onclick=\"showURLInDialog('/RemoveRequestLink.do?parentId="+woId+"&fromParent=true&actionFrom=ListView',' position=relative, top=50,right=400, title="+popupTitle+"')\" title='"+linkTitle+"'>"+yesString+"</a>");
                   }
                   else{
                       columnProperties.put("VALUE", "<b  title='"+linkTitle+"'>"+yesString+"</b>");
                   }
               }
                   
               else {
                   Long linkedId=(Long )tableContext.getAssociatedPropertyValue("LINKEDWORKORDERID");
                   // The linked id must exist and pass checkLinkInfo before it is linked. Its
                   // tooltip carries the id and, when present, the escaped link comment on a new
                   // line.
                   if(!trashCheck.equalsIgnoreCase("TRASH") && linkedId!=null && WorkOrderUtil.getInstance().checkLinkInfo(linkedId)){
                       linkTitle=bnd.getString("sdp.request.listview.linkrequest.linkedto.tooltip",new Object[]{linkedId+""+(linkComment!=null?"\n"+StringUtil.getEscapedStringForForm(linkComment):"")});
                       columnProperties.put("VALUE", "<a href='/WorkOrder.do?woMode=viewWO&woID="+linkedId+"' title='"+linkTitle+"'>"+linkedId+"</a>");
                   }
                   else{
                       StringBuilder sb = new StringBuilder();
                            linkTitle=bnd.getString("sdp.request.listview.linkrequest.nolinkedfrom.tooltip");
                       String noString=bnd.getString("sdp.request.listview.linkrequest.linkedwith.no");
                       sb.append("<table border='0' cellspacing='0' cellpadding='0'><tr>");
                       // The "no" cell reuses the CSSCLASS already set, so the unread-bold styling
                       // applied above is kept.
                       sb.append("<td title=\"").append(linkTitle).append("\" class=\"").append(columnProperties.get("CSSCLASS")).append("\">"+noString+"</td>");                                                
                       sb.append("</tr></table>");
                       columnProperties.put("VALUE", sb.toString());
                   }
               }
                   
           }

            // Builds the trimmed title shown in the cell and a longer tooltip holding request id,
            // category, title and description, plus deletion details in the trash view.
            if(propName.equalsIgnoreCase("Title")) {
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                String desc = requestDescHash.get(Long.valueOf(woid));
                Boolean hasAttachment = (Boolean)tableContext.getAssociatedPropertyValue("HASATTACHMENT");
                if(desc == null){
                    desc = "";
                }
                desc=StringUtil.getEscapedStringForForm(desc);
                String cat = (String) tableContext.getAssociatedPropertyValue("Category");
                if(cat==null) {
                    cat = "-";
                }
                String origTitle = (String)tableContext.getAssociatedPropertyValue(propName);
                origTitle=StringUtil.getEscapedStringForForm(origTitle);

                String title = null;
                String dispTitle = "&lt;b&gt;"+ bnd.getString("sdp.requests.common.requestid")+" :&lt;/b&gt; ";
                dispTitle = dispTitle+tableContext.getAssociatedPropertyValue("WOID").toString()+" &lt;br&gt;";
                dispTitle = dispTitle+"&lt;b&gt;"+ bnd.getString("sdp.requests.common.category")+" :&lt;/b&gt; "+cat+" &lt;br&gt;";
                dispTitle = dispTitle+"&lt;b&gt;"+ bnd.getString("sdp.requests.common.title")+" :&lt;/b&gt; ";

                title = origTitle;
                // If the window just before the trim point holds "&#", the limit grows by 3 so a
                // numeric entity is less likely to be cut. Example: max 50 and a 60-character
                // title check characters 43 to 50; finding "&#" raises max to 53.
                int max = getTrimLengthForScreenWidth(tableContext);

                if(origTitle.length() >max +2) {
                    String temp = origTitle.substring(max-7,max+1);
                    if(temp.indexOf("&#")!=-1) {
                        max = max+3;
                    }
                }

                // Rows may expose the template id under either alias, so "TemplateId" is tried
                // first and "TEMPLATEID" second.
                Long templateId = (Long)tableContext.getAssociatedPropertyValue("TemplateId");
                if(templateId==null){
                    templateId=(Long)tableContext.getAssociatedPropertyValue("TEMPLATEID");
                }

                boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                title = StringUtil.getInstance().getUnHTMLTrimmedString(origTitle,max);

                if(isCatalogTemplate){
                    serviceReqIds.add(tableContext.getAssociatedPropertyValue("WOID"));
                }
  							// The attribute is reset on each Title cell, so after the last row it
  							// holds every catalog-template WOID collected so far.
  							request.setAttribute("serviceReqIds",serviceReqIds);
                // Rows without an attachment get a 15-pixel spacer where the attachment icon would
                // sit, so titles stay aligned.
                if(hasAttachment!=null && hasAttachment){
                    title = "<img src='/images/spacer.gif' class='attachment' align='absmiddle'>"+title;
                }
                else{
                    title = "<img src='/images/spacer.gif' width='15' align='absmiddle'>"+title;
                }
                columnProperties.put("VALUE",title);

                // The tooltip uses a fixed limit of 130, raised to 133 when characters 123 to 130
                // contain "&#", with the same entity guard as the cell title.
                int max1 = 130;
                if(origTitle.length() >132) {
                    String temp1 = origTitle.substring(123,131);
                    if(temp1.indexOf("&#")!=-1) {
                        max1 = 133;
                    }
                }
                title = StringUtil.getInstance().getUnHTMLTrimmedString(origTitle,max1);
                // dispTitle carries entity-escaped tags such as &lt;b&gt; that become real tags
                // once the title attribute is decoded. Title and description text are escaped one
                // level further, so their own &lt; and &gt; stay literal characters.
                title = title.replaceAll("&lt;","&amp;lt;");
                title = title.replaceAll("&gt;","&amp;gt;");

                desc = desc.replaceAll("&lt;","&amp;lt;");
                desc = desc.replaceAll("&gt;","&amp;gt;");
                dispTitle = dispTitle+title;
                dispTitle = dispTitle+" &lt;br&gt;";
                dispTitle = dispTitle+"&lt;b&gt;"+ bnd.getString("sdp.requests.common.desc")+" :&lt;/b&gt; ";
                dispTitle = dispTitle+desc;
                dispTitle = dispTitle+" &lt;br&gt;";
                // For trashed requests the deletion record for this WOID adds the deletion time,
                // formatted for the current user with "N/A" as fallback, and the deleting user's
                // name.
                if(trashCheck.equals("TRASH")){
                    logger.log(Level.INFO, "TRASHED REQUEST . TITLE EXTENDED FOR "+woid);
                    Criteria crit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), Long.parseLong(woid), 0);
                    DataObject dobj = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", crit);
                    if(dobj!=null){
                        Row drow = dobj.getRow("WORKORDERDELETEHISTORY");
                        if(drow!=null){
                             dispTitle=dispTitle+" &lt;b&gt;";
                             dispTitle=dispTitle+bnd.getString("sdp.requests.common.deletedon");
                             dispTitle=dispTitle+": &lt;/b&gt;";
                             dispTitle=dispTitle+SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)drow.get("DELETEDDATE"), "N/A");
                             dispTitle=dispTitle+" &lt;br&gt;";
                             dispTitle=dispTitle+" &lt;b&gt;";
                             dispTitle=dispTitle+bnd.getString("sdp.requests.common.deletedby");
                             dispTitle=dispTitle+": &lt;/b&gt;";
                             dispTitle=dispTitle+ServiceDeskUtil.getInstance().getUserName(Long.parseLong(drow.get("DELETEDBY").toString()));
                             logger.log(Level.INFO, "TITLE EXTENTION DONE FOR TRASHED REQUEST "+woid);
                        }
                    }
                }

                    // After quote escaping the whole tooltip goes into COMPMSGINV as an id and
                    // title attribute pair rather than into VALUE.
                    dispTitle=dispTitle.replaceAll("\"","&quot;");
                    dispTitle=dispTitle.replaceAll("'","&rsquo;");
                    columnProperties.put("COMPMSGINV","id='tooltip' title='"+dispTitle+"'");
            }
            // An empty or missing on-behalf-of user shows "-".
            if("OnBehalfOf".equals(propName)) {
                String oboUser=(String)tableContext.getAssociatedPropertyValue("OnBehalfOf");
                if(oboUser==null || oboUser.equals("")) {
                    columnProperties.put("VALUE","-");
                }
            }

            // A request with no owner shows the localized "unassigned" text.
            if("Owner".equals(propName)) {
                String owner=(String)tableContext.getAssociatedPropertyValue("Owner");
                if(owner==null || owner.equals("")) {
                    columnProperties.put("VALUE",bnd.getString("sdp.requests.common.unAssign"));
                }
            }
            // The template name is looked up by TemplateId and escaped. An empty or missing name
            // falls back to the "unassigned" text.
            if("TemplateName".equals(propName)) {
                Long templateId = (Long)tableContext.getAssociatedPropertyValue("TemplateId");
                String  templateName=WOTemplateUtil.getInstance().getTemplateName(templateId);
                logger.log(Level.FINE, "templateId : "+templateId+" :: templateName :"+templateName);
                if(templateName==null || "".equals(templateName)) {
                    columnProperties.put("VALUE",bnd.getString("sdp.requests.common.unAssign"));
                }else{
                    columnProperties.put("VALUE",StringUtil.getEscapedStringForForm(templateName));
                }
            }

            // Shows the priority as a two-cell table: a colour swatch from PriorityColor, then the
            // name in the cell's CSS class.
            if(propName.equals("Priority") || propName.equals("PRIORITYNAME")){
                String priName = (String)columnProperties.get("VALUE");
                // When the base rendering trimmed the value, the trimmed text is shown and both
                // trim keys are removed, because VALUE is about to be replaced with markup.
                if(columnProperties.get("ACTUAL_VALUE") != null){
                    priName = (String)columnProperties.remove("TRIMMED_VALUE");
                    columnProperties.remove("ACTUAL_VALUE");
                }
                String priColor = (String)tableContext.getAssociatedPropertyValue("PriorityColor");
                if(priColor != null){
                    priColor = StringUtil.getEscapedStringForForm(priColor);
                }
                String pri_col = "<span class='arrowBG' style='background:"+ priColor +"'></span>";

                // A missing priority or "-" shows "-", and a swatch without a colour drops its
                // border, so an empty priority shows no visible swatch.
                if(priName == null || priName.equals("-")){
                    priName = "-";
                    pri_col = "<span class='arrowBG' style='background:"+ priColor +";border:none;'></span>";
                }
                if(priColor == null || priColor.equals("")){
                    pri_col = "<span class='arrowBG' style='background:"+ priColor +";border:none;'></span>";
                }
                StringBuilder tableFix=new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'>");
                tableFix.append("<tr><td nowrap width='12'>");
                tableFix.append(pri_col);
                tableFix.append("</td>");
                tableFix.append("<td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>");
                tableFix.append("&nbsp;").append(priName);
                tableFix.append("</td>");
                tableFix.append("</tr></table>");
                columnProperties.put("VALUE",tableFix);
            }

            // Requester and on-behalf-of columns, under either alias, are passed to the VIP-icon
            // helper after their text is final.
            if ( propName.equals("Requester") || propName.equals("REQUESTER_NAME") || "OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)){
                UserAdminUtil.getInstance().setVIPIconWithName(tableContext, propName);        
            }
            // Shows the status as a table: an SLA icon cell, then the status name, an optional
            // on-hold schedule icon and an optional incomplete-edit asterisk.
            if(propName.equals("Status") || propName.equals("STATUSNAME")){
                String statusName = (String)columnProperties.get("VALUE");
                if(columnProperties.get("ACTUAL_VALUE") != null){
                    statusName = (String)columnProperties.remove("TRIMMED_VALUE");
                    columnProperties.remove("ACTUAL_VALUE");
                }
                // A missing flag counts as false, so only an explicit true marks the request as
                // overdue or as needing its edits completed.
                boolean isOverDue = ((tableContext.getAssociatedPropertyValue("ISOVERDUE") != null) && ((Boolean)tableContext.getAssociatedPropertyValue("ISOVERDUE")));
                boolean isFrOverDue = ((tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") != null) && ((Boolean)tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE")));
                boolean incompleteEditing = ((tableContext.getAssociatedPropertyValue("EDITING_STATUS")!=null) && tableContext.getAssociatedPropertyValue("EDITING_STATUS").toString().equals("1"));
                String appendOverDueIcon = "";
                String incomplete = "<span class='mandatory'>&nbsp; *</span>";
                // Both SLA breaches give the combined icon, and a single breach gives its own
                // icon. With neither, a plain spacer keeps the 27-pixel column width.
                if(isOverDue && isFrOverDue){
                    appendOverDueIcon = "<img src='/images/spacer.gif' class='overdue-rspn-icon' hspace='2' alt='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.frslaoverdue"))+"' title='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.frslaoverdue"))+"' align='absmiddle'>";
                }
                else if(isOverDue){
                    appendOverDueIcon = "<img src='/images/spacer.gif' class='overdue-icon' hspace='2' alt='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.slaoverdue"))+"' title='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.slaoverdue"))+"' align='absmiddle'>";
                }else if(isFrOverDue){
                    appendOverDueIcon = "<img src='/images/spacer.gif' class='rspn-icon' hspace='2' alt='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.froverdue"))+"' title='"+StringUtil.getEscapedStringForForm(bnd.getString("sdp.request.listview.froverdue"))+"' align='absmiddle'>";
                }
                else {
                    appendOverDueIcon = "<img src='/images/spacer.gif' hspace='2' >";
                }
                StringBuilder tableFix = null;
                if(incompleteEditing){
                    Long woid=(Long)tableContext.getAssociatedPropertyValue("WOID");
                    Long edId=(Long)tableContext.getAssociatedPropertyValue("EDITORID");
                    String editorName=ServiceDeskUtil.getInstance().getUserName(edId);
                    Long loggedInUserId=ServiceDeskUtil.getInstance().getUserId();
                    String showInfo=null;
                    // A non-technician who is the editor is told the request needs their update.
                    // Everyone else sees a message naming the editor, and it goes into the table's
                    // title attribute.
                    if(!userType.equalsIgnoreCase("technician") && edId.equals(loggedInUserId))
                    showInfo=bnd.getString("sdp.requests.viewrequest.needsupdate");
                    else 
                     showInfo=MessageFormat.format(bnd.getString("sdp.requests.viewrequest.technician"),editorName);
                    tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable' title='"+StringUtil.getEscapedStringForForm(showInfo)+"'>");
                    tableFix.append("<tr><td nowrap width='27'>");
                }
                else{
                    tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td nowrap width='27'>");
                }
                tableFix.append(appendOverDueIcon);
                tableFix.append("</td>");
                tableFix.append("<td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>");
                tableFix.append(statusName);
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                JSONObject onHoldScheduleJSON = onHoldSchedulerHash.get(woId);
                boolean isActiveRequest = ((tableContext.getAssociatedPropertyValue("ISPARENT") != null) && ((Boolean)tableContext.getAssociatedPropertyValue("ISPARENT")));
                //Status onHold
                if(isActiveRequest && onHoldScheduleJSON!= null && !onHoldScheduleJSON.isNull("SCHEDULEDTIMEINFORMAT") && !onHoldScheduleJSON.isNull("CHANGESTATUSID") && !onHoldScheduleJSON.isNull("USERID") && userType.equalsIgnoreCase("technician")){
                    String onHoldSchedule = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[]{onHoldScheduleJSON.get("CHANGESTATUSID").toString(),onHoldScheduleJSON.get("SCHEDULEDTIMEINFORMAT").toString(),onHoldScheduleJSON.get("USERID").toString()});
                    onHoldSchedule = StringUtil.getEscapedStringForForm(onHoldSchedule); 
                    tableFix.append("</td><td nowrap><img src='/images/spacer.gif' class='schedule-info' hspace='5' style='height:12px;width:13px' title=\""+onHoldSchedule+"\">");
                }
                // The red asterisk marks an incomplete edit; the same flag set the table's tooltip
                // above.
                if(incompleteEditing){
                    tableFix.append(incomplete);
                }
                tableFix.append("</td></tr></table>");
                columnProperties.put("VALUE",tableFix.toString());
            }

        }

        // In the requester view every column, icon columns included, is checked against the
        // request's template. Owner and "Sub Category" are renamed to the template's field names,
        // and a denied column shows "Not-Auth" with its trim keys removed.
        if(tableContext.getViewContext().toString().equals("RequesterReqView")){
           String templateID = tableContext.getAssociatedPropertyValue("TemplateId").toString();
           if(propName.equals("Owner")){
               propName = "Technician";
           }
           if(propName.equals("Sub Category")){
               propName = "SubCategory";
           }
           if(!WOTemplateUtil.getInstance().templateColRenderable(templateID,propName)){
               columnProperties.put("VALUE","Not-Auth");
               columnProperties.remove("TRIMMED_VALUE");
               columnProperties.remove("ACTUAL_VALUE");
           }
        }
    }


    /**
     * Decides whether a column appears for the current user. It also runs init and
     * initCellRendering, so the alias map, approval map and user type are reloaded before any
     * header or cell of the view is rendered.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {

        this.init();
        initCellRendering(tableContext);

            String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");

           try {
             // While the problem module is disabled, the urgency, request-type and impact columns
             // are hidden under either alias. If the module check throws, the error is logged and
             // the other rules decide.
             if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") &&
                     ( "Urgency".equalsIgnoreCase(propName) || "RequestType".equalsIgnoreCase(propName) || "Impact".equalsIgnoreCase(propName)
                            || "URGENCYNAME".equalsIgnoreCase(propName) || "IMPACTNAME".equalsIgnoreCase(propName) || "REQUESTTYPE".equalsIgnoreCase(propName) )){
                 return false;
             } 
           }
           catch (Exception e) {
               logger.log(Level.SEVERE, "Exception while checking if PROBLEM module is enabled .",e);
           }
    
           // A technician sees the edit column only with ModifyRequests; if the permission check
           // throws, the column is shown. Other user types fall through to the remaining rules and
           // end with true.
           if("EditWorkOrder".equalsIgnoreCase(propName)){
               if(userType.equalsIgnoreCase("technician")) {
                   try {
                       boolean permittedUser =  ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(),"ModifyRequests");
                       if(permittedUser){
                           return true;
                       }
                       return false;
                    }
                   catch(Exception permissionEx){
                       logger.log(Level.SEVERE, "Exception while fetching permission for the user.",permissionEx);
                       return true;
                   }
               }
           }
           //Render a UDF column only if it has an alias
           if(propName.indexOf("UDF")>=0){
                if(udfAliases.containsKey(propName)){
                     return true;
                }
                return false;
           }
           else if("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName)){
            // Users of type "Requester" never see the notification, notes, task or dependency
            // columns.
            if("Requester".equalsIgnoreCase(userType)){
                return false;
            }
          }else if("TASKS".equalsIgnoreCase(propName)){
              if("Requester".equalsIgnoreCase(userType)){
                  return false;
              }else if(!WorkOrderUtil.getInstance().canShowTaskCount()){
                  return false;
              }
          }else if("DEPENDENCY".equalsIgnoreCase(propName)){
              if("Requester".equalsIgnoreCase(userType)){
                  return false;
              }
          }
          else if("LINKEDWORKORDERID".equalsIgnoreCase(propName)){
              // The linked id is never a column of its own; renderCell reads it as a row property
              // when building the linked-request cell.
              return false;
          }
        return true;
    }


    /**
     * Builds the anchor to the project view. The URL uses projectId, while the link text is the
     * cell's own property value and the tooltip is the localized associated-project label.
     */
    private String constructProjectTitle(TransformerContext tableContext,Long projectId) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd=new SDResourceBundle(request);
        String link = "/ProjectAction.do?submitaction=ViewProject" + "&projectid=" +projectId;
        Long value = (Long)tableContext.getPropertyValue();
        String returnStr = "<a href='"+link+"' title='"+bnd.getString("sdp.requests.projectdialog.associatedproject")+"'>"+value+"</a>";
return returnStr;

    }
}
