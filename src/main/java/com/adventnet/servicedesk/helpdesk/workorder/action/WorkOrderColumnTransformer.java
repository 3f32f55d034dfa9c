/*
 * Turns request list rows into HTML, one column at a time. checkIfColumnRendererable hides columns
 * by module, permission, user type and UDF alias, and reloads the approval map, UDF aliases and
 * user type on each call. renderHeader labels the header and, for six columns, loads data for the
 * whole page into instance maps keyed by WOID. renderCell reads those maps and writes VALUE, LINK,
 * LINK_ATTR and CSSCLASS. The page's WOID list is shared between headers through the ACC_IDS
 * servlet request attribute. getDueByTime, constructTimeDiff, isNearByDueByTime and
 * getOverDueMessage turn due, response and completion times into the SLA and status tooltips.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Renders the request list view columns: localized headers, icon columns, SLA and status tooltips,
 * and trash and requester-view variants.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(WorkOrderColumnTransformer.class.getName());

    /**
     * Maps a UDF column alias to its display label. It is filled by init and read both for UDF
     * headers and to hide UDF columns that have no alias. Both uses dereference it directly, so
     * init must have succeeded before any UDF column is checked or rendered.
     */
    private HashMap udfAliases;

    /**
     * Approval status id to status name, loaded by init. renderCell compares the names with
     * Pending Approval, Approved and Denied to choose a localized tooltip, and shows any other
     * name as it is.
     */
    private HashMap apprStMap;

    /**
     * Set by initCellRendering from the current user. The edit, status and FCR logic call
     * equalsIgnoreCase on it, so initCellRendering must run before those columns are checked or
     * rendered.
     */
    private String userType = null;

    /**
     * A list rather than a set, so every title cell rendered for a catalog-template request
     * appends its WOID. The whole list is placed on the servlet request as serviceReqIds.
     */
    private ArrayList serviceReqIds = new ArrayList();

    /**
     * WOIDs of the current page in table row order, taken either from a scan of the table model or
     * from the ACC_IDS attribute. renderHeader passes this list to every batch lookup, so the maps
     * below cover exactly these rows.
     */
    private ArrayList requestIds = new ArrayList();

    /**
     * Task counts per work order id, filled in renderHeader for the TASKS column.
     */
    private HashMap requestIdHash = new HashMap();

    /**
     * Pending-dependency flag per work order id, filled in renderHeader for the DEPENDENCY column.
     */
    private HashMap depRequestHash = new HashMap();
    /**
     * Description per WOID for the title tooltip, filled when the TITLE header renders. A WOID
     * missing from the map is shown with an empty description.
     */
    private HashMap<Long, String> requestDescHash = new HashMap();
    /**
     * Link comment per WOID, filled for the HASLINKEDREQUEST header and appended to the linked-to
     * tooltip when present.
     */
    private HashMap<Long, String> linkCommentsHash = new HashMap();
    /**
     * On-hold schedule per WOID, filled for the Status or STATUSNAME header. renderCell reads
     * SCHEDULEDTIMEINFORMAT, CHANGESTATUSID and USERID from each entry.
     */
    private HashMap<Long, JSONObject> onHoldSchedulerHash = new HashMap();
    /**
     * Shared by all instances. encodeHTML is used for text placed between tags, and
     * encodeHTMLAttribute for text placed inside quoted attributes.
     */
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();

    /**
     * Ignores the context and points the inherited theme directory at the sd theme.
     */
    public void setThemeDir(TransformerContext context) throws Exception {
        themeDir = "/themes/sd";
    }

    /**
     * Loads the approval status names and UDF aliases. On failure the exception is only logged and
     * the fields keep their previous values, which are null on first use.
     */
    private synchronized void init() {
        // synchronized only serialises calls on this instance. Both loads run again on every call,
        // so later calls pick up changed aliases or status names.
        try {
            // If this call throws, the alias load below is skipped as well, so udfAliases also
            // keeps its previous value.
            this.apprStMap = ApprovalUtil.getApprStatusMap();
            this.udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
        } catch (Exception udfexp) {
            logger.log(Level.INFO, "Exception occured while getting an instance of workorderutil" + udfexp);
        }
    }

    /**
     * Runs the parent setup first, then caches the user type. checkIfColumnRendererable calls this
     * for every column it checks, so userType is refreshed each time.
     */
    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        super.initCellRendering(context);
        this.userType = HdServiceDeskUtil.getInstance().getUserType();

    }

    /**
     * Sets the header label and swaps the headers of icon columns for spacers. For TASKS, TITLE,
     * HASLINKEDREQUEST, Status, STATUSNAME and DEPENDENCY it also loads per-request data for the
     * whole page into the instance maps that renderCell reads.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // When the context gives no property name, the COLUMNALIAS of the column configuration is
        // used instead, so every comparison below works on the alias.
        if (propName == null) {
            DataObject colConfigDO = (DataObject) tableContext.getColumnConfiguration();
            propName = (String) colConfigDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        String dispName = tableContext.getDisplayName();

        // UDF headers take their label from the alias map and are HTML-encoded. Other headers
        // treat the display name as a resource key and keep the raw name when the key is missing.
        if (propName.indexOf("UDF") >= 0) {
            // A UDF alias missing from the map gives null here, and the header then keeps the name
            // already set on the context.
            dispName = (String) this.udfAliases.get(propName);
            if (dispName != null) {
                ((DefaultTransformerContext) tableContext).setDisplayName(xssEncoder.encodeHTML(dispName));
            }
        } else {
            try {
              ((DefaultTransformerContext) tableContext).setDisplayName(bnd.getString(dispName));
            } catch(Exception ex) {
                logger.log(Level.FINE,"Error !!!. Table header value not found for key - "+dispName);
            }
        }

        // VALUE is read back from the context so that it holds whichever label was set above. The
        // checks that follow may still overwrite it with a spacer image.
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());

        // Icon-only columns get a 16 px spacer in place of a text header.
        if ("SHOWNOTESTOTECH".equals(propName) || "NOTIFICATIONSTATUS".equals(propName) || "EditWorkOrder".equals(propName) || "APPR_STATUSID".equals(propName)) {
            tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
        }
        // Only these six columns need per-request data, so only they scan the table model. TASKS
        // and DEPENDENCY are matched exactly, while the others ignore case.
        if ("TASKS".equals(propName) || "TITLE".equalsIgnoreCase(propName) || "HASLINKEDREQUEST".equalsIgnoreCase(propName)|| "Status".equalsIgnoreCase(propName) || "STATUSNAME".equalsIgnoreCase(propName) || "DEPENDENCY".equals(propName)) {
            if("TASKS".equals(propName)){
            tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
            }
            // The casts require a TableViewModel backed by a CVTableModelImpl. Any other model
            // throws ClassCastException here.
            CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel) tableContext.getViewContext().getViewModel()).getTableModel();

            logger.log(Level.FINE, "View model : {0}", tableImpl);
            int rowCount = tableImpl.getRowCount();
            int colCount = tableImpl.getColumnCount();
            int i = 0;
            // Used as the WOID column index only when no column is named WOID.
            int woidPosition = 4;
            Object obj1;
            String colName;

            // ACC_IDS holds the WOID column of every row for the current servlet request. Only the
            // first qualifying header builds it, and the later headers of the same page reuse it
            // instead of rescanning the table model.
            if (request.getAttribute("ACC_IDS") == null) {
                requestIds = new ArrayList();
                // The first column named WOID wins, and the loop stops there. With no such column
                // the default index of 4 is read instead.
                for (i = 0; i < colCount; i++) {
                    colName = (String) tableImpl.getColumnName(i);
                    if ("WOID".equals(colName)) {
                        woidPosition = i;
                        break;
                    }
                }

                logger.log(Level.FINE, "Row count is : {0}", rowCount);
                if (rowCount > 0) {
                    for (i = 0; i < rowCount; i++) {
                        tableImpl.getRow(i);
                        // Values are added as returned, nulls included, so requestIds keeps
                        // exactly one entry per row in row order.
                        obj1 = (Object) tableImpl.getValueAt(i, woidPosition);

                        logger.log(Level.FINE, " workorder at row  {0} is {1}", new Object[]{i, obj1});
                        requestIds.add(obj1);
                    }
                }
                request.setAttribute("ACC_IDS", requestIds);
            } else {
                // The cast relies on ACC_IDS having been stored as an ArrayList by the branch
                // above, earlier in the same servlet request.
                requestIds = (ArrayList) request.getAttribute("ACC_IDS");
            }

            // Each lookup map below is filled while the header is rendered and read by renderCell
            // for every row of that column, so the header must render before its cells. With no
            // rows the maps keep their previous contents.
            if (rowCount > 0) {
                if ("TASKS".equals(propName)) {
                    // Each lookup replaces its map outright, so entries from an earlier page do
                    // not mix with this page's rows.
                    requestIdHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIds);
                } else if ("DEPENDENCY".equals(propName)) {
                    depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIds);
                } else if ("TITLE".equalsIgnoreCase(propName)) {
                    // Descriptions come from one IN query over the WorkOrder table, through
                    // getDescriptionForRequestIDs.
                    requestDescHash = getDescriptionForRequestIDs(requestIds);
                } else if("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
                    linkCommentsHash = WorkOrderUtil.getInstance().getLinkCommentsForListView(requestIds);
                }else if(propName.equalsIgnoreCase("Status") || propName.equalsIgnoreCase("STATUSNAME")){
                    onHoldSchedulerHash = WorkOrderUtil.getInstance().getOnHoldSchedule(requestIds);
                }
            }
        }
        // This runs after the generic VALUE assignment so the linked-request header shows the
        // search icon spacer instead of a text label.
        if("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
        tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" class=\"associatedlink-search\" width=\"16\" height=\"1\">");
        }
    }

    /**
     * Fills the rendered attributes for one cell, choosing a branch by propName. Icon and lookup
     * columns produce their own output. Every other column runs through the parent renderer first
     * and is then rewritten by column-specific checks. Afterwards ACTUAL_VALUE is copied to
     * TRIMMED_VALUE, and in the requester view a template check may replace the whole cell.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        SDResourceBundle bnd = new SDResourceBundle(request);
        String apprTitle = "";
        // The default notrash keeps the many TRASH comparisons below from ever working on null.
        String trashCheck = "notrash";
        // Only the viewName value "TRASH" marks the trash view. Many branches below then drop
        // links and tooltips.
        if(tableContext.getViewContext().getStateParameter("viewName")!=null)
        trashCheck = tableContext.getViewContext().getStateParameter("viewName").toString();

        if (propName == null) {
            DataObject colConfigDO = (DataObject) tableContext.getColumnConfiguration();
            propName = (String) colConfigDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.FINE, "renderCell >>> propName is "+propName);

        // The English status names from the approval map are swapped for localized help text. Any
        // other name is shown as it is.
        if ("APPR_STATUSID".equals(propName)) {
            // The cast requires a Long. A null, zero or negative id renders a blank cell without
            // calling the parent renderer.
            Long apprStatusId = (Long) tableContext.getAssociatedPropertyValue("APPR_STATUSID");
            if (apprStatusId != null && apprStatusId > 0) {
                // An id missing from apprStMap gives null. The title attribute is then left out,
                // but the icon with class APPR_ plus the id is still drawn.
                String appmsg = (String) apprStMap.get(apprStatusId);
                if ("Pending Approval".equalsIgnoreCase(appmsg)) {
                    appmsg = bnd.getString("sdp.request.listview.help.pending");
                } else if ("Approved".equalsIgnoreCase(appmsg)) {
                    appmsg = bnd.getString("sdp.request.listview.help.approved");
                } else if ("Denied".equalsIgnoreCase(appmsg)) {
                    appmsg = bnd.getString("sdp.request.listview.help.rejected");
                }
                if (appmsg != null) {
                    apprTitle = "title='" +appmsg+ "'";
                }
                // The parent renderer runs first, so the VALUE set on the next line replaces
                // whatever it produced.
                super.renderCell(tableContext);
                columnProperties.put("VALUE", "<img class='APPR_"+apprStatusId+"' src='/images/spacer.gif' rel='uitooltip' "+apprTitle+">");
            } else {
                columnProperties.put("VALUE", "&nbsp;");
            }
        } else if ("NOTIFICATIONSTATUS".equals(propName)) {
            String hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
            // Only TECH_REPLY shows the active conversation icon. Any other value, null included,
            // gets the off icon and no link.
            if (hasReply != null && hasReply.equals("TECH_REPLY")) {
                super.renderCell(tableContext);
                String convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
                // Quotes are replaced because the text goes into a single-quoted HTML attribute.
                convTitle = convTitle.replaceAll("\"", "&quot;");
                convTitle = convTitle.replaceAll("'", "&rsquo;");
                columnProperties.put("LINK_ATTR", "title='"+convTitle+"' rel='uitooltip' class='list-sprite icon-sm outgoing-conv-icon'");
                // VALUE is emptied because the icon comes from the link's class in LINK_ATTR.
                columnProperties.put("VALUE","");
            } else {
                String noReplyIconTitle = bnd.getString("sdp.requests.listview.notifications.noconv.title");
                noReplyIconTitle = noReplyIconTitle.replaceAll("\"", "&quot;");
                noReplyIconTitle = noReplyIconTitle.replaceAll("'", "&rsquo;");
                columnProperties.put("VALUE", "<span title='"+noReplyIconTitle+"' rel='uitooltip' class='list-sprite icon-sm outgoing-conv-icon-off'></span>");
                columnProperties.put("NOLINK", "true");
            }
        } else if ("TASKS".equalsIgnoreCase(propName)) {

            // A WOID with no entry in requestIdHash, including any row when the TASKS header had
            // no rows to load, falls through to the no-task branch below.
            Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
            // The task array holds pending, closed, pending-for-owner and closed-for-owner counts,
            // in that order.
            Long[] tasks = (Long[]) requestIdHash.get(woId);
            if (tasks != null) {
                String title = "";
                Long pending = tasks[0];
                Long closed = tasks[1];
                // All four counts are unboxed in the comparisons, so none may be null. For
                // example, pending 2 and closed 3 give a total of 5, and the tooltip lists total
                // 5, pending 2 and completed 3, each followed by a line break. The owner lines are
                // added only when their counts are non-zero.
                Long total = pending + closed;
                if (total > 0) {
                    title = title + bnd.getString("sdp.request.listview.tasks.total", new Object[]{total}) + "<br>";
                }
                if (pending > 0) {
                    title = title + bnd.getString("sdp.request.listview.tasks.pending", new Object[]{pending}) + "<br>";
                }
                if (closed > 0) {
                    title = title + bnd.getString("sdp.request.listview.tasks.completed", new Object[]{closed}) + "<br>";
                }
                Long pendingOwner = tasks[2];
                if (pendingOwner > 0) {
                    title = title + bnd.getString("sdp.request.listview.tasks.pendingowner", new Object[]{pendingOwner}) + "<br>";
                }
                Long closedOwner = tasks[3];
                if (closedOwner > 0) {
                    title = title + bnd.getString("sdp.request.listview.tasks.completedowner", new Object[]{closedOwner});
                }

                logger.log(Level.FINE, "Pending : {0}, Completed : {1}, Pending owner : {2}, Completed Owner : {3}", new Object[]{pending, closed, pendingOwner, closedOwner});
                logger.log(Level.FINE, "Tool tip is : {0}", title);

                // This starting class is always replaced, because the three branches below cover
                // every case.
                String iconClass = "list-sprite icon-sm task-icon grid-icon-off";
                // Pending tasks for the owner take precedence over other pending tasks, and no
                // pending tasks means the complete icon.
                if (pendingOwner > 0) {
                    iconClass = "list-sprite icon-sm task-pending-tech-icon";
                } else if (pending > 0) {
                    iconClass = "list-sprite icon-sm task-pending-icon";
                } else {
                    iconClass = "list-sprite icon-sm task-complete-icon";
                }
               // In the trash this branch sets no VALUE, LINK or LINK_ATTR, so the cell has no
               // task link or tooltip.
               if(!trashCheck.equals("TRASH")){
                   // The dialog is shorter when the request has exactly one task.
                   int height=450;
                   // For example, one pending and zero closed tasks give a total of 1 and the 350
                   // px dialog, while any other total keeps 450 px.
                   if(total==1){
                       height=350;
                   }
                   columnProperties.put("VALUE","");
                columnProperties.put("LINK", "javascript:void(0)");
                // The dialog URL carries the request id, and the localized task list title becomes
                // the dialog title. The width is fixed at 750 and the height comes from the step
                // above.
                columnProperties.put("LINK_ATTR", "title =\'"+title+"\' rel='uitooltip' class=\'"+iconClass+"\' onclick=\'javascript:showURLInDialog(\"/TasksForRequest.do?requestId="+tableContext.getAssociatedPropertyValue("WOID").toString()+"\",\"title="+bnd.getString("sdp.request.listview.tasklist")+",closeButton=yes,position=absmiddle,width=750,height="+height+"\")'");
                }
            } else {
                String title = bnd.getString("sdp.request.listview.tasks.notask");
                if(!trashCheck.equals("TRASH")){
                columnProperties.put("VALUE", "<span title =\'"+title+"\' rel='uitooltip' class='list-sprite icon-sm task-icon grid-icon-off'></span>");
                }  else {
                columnProperties.put("VALUE", "<span src='/images/spacer.gif' title =' ' ></span>");
                }
            }
        } else if ("DEPENDENCY".equalsIgnoreCase(propName)) {
            Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
            String title = "";
            // A row counts as having dependencies only if the DEPENDENCY header's lookup returned
            // an entry for it. Even such rows show the plain image in the trash.
            if (this.depRequestHash.containsKey(woId) && !trashCheck.equals("TRASH")) {
                String iconClass = "dependency-completed";
                title = bnd.getString("sdp.requests.listview.dependency.completed");
                // The stored flag is true when some dependent request is still pending.
                Boolean hasPendingDepRequests = (Boolean) this.depRequestHash.get(woId);
                // The stored flag is unboxed, so the lookup must store a non-null Boolean for
                // every key it returns.
                if(hasPendingDepRequests) {
                    iconClass = "dependency-pending";
                    title = bnd.getString("sdp.requests.listview.dependency.pending");
                }
                columnProperties.put("VALUE", "<img src='/images/spacer.gif' rel='uitooltip' title =\'"+title+"\' class='"+iconClass+"'>");
                // The dependencies page opens in a separate window sized 1300 by 600, with this
                // request's id as EntityId and request as the module.
                columnProperties.put("LINK", "javascript:NewWindow('/RequestDependencies.do"+"?Module=request&EntityId="+tableContext.getAssociatedPropertyValue("WOID").toString()+"','RequestDependencies', '1300', '600','yes','center')");
            } else{
                title = bnd.getString("sdp.requests.listview.dependency.nodependents");
                if(!trashCheck.equals("TRASH")){
                    columnProperties.put("VALUE", "<img src='/images/spacer.gif' rel='uitooltip' title =\'"+title+"\' class='reqdependency ui-opacity5'>");
                }  else {
                    columnProperties.put("VALUE", "<img src='/images/spacer.gif' title =' ' >");
                } 

            }
        }else if ("SHOWNOTESTOTECH".equals(propName)) {
            // hasNotes is unboxed in the if below, so SHOWNOTESTOTECH must not be null when this
            // column is shown.
            Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
            String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
            // In trash and archive views the notes title is fixed, and notes are editable only
            // outside the trash.
            if (trashCheck.equals("TRASH") || "true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {
                   addNotesTitle = "View Notes ";
            }
            addNotesTitle = addNotesTitle.replaceAll("\"", "&quot;");
            addNotesTitle = addNotesTitle.replaceAll("'", "&rsquo;");
            String isNotesEditable ="yes";
            if (trashCheck.equals("TRASH")) {
                   isNotesEditable = "no";
            }
            // Both branches open the same notes dialog with the same editable flag. They differ
            // only by the extra grid-icon-off class when the request has no notes.
            if (hasNotes) {
                super.renderCell(tableContext);
                columnProperties.put("VALUE", "");
                columnProperties.put("LINK", "javascript:showURLInDialog('/common/ViewNotesFromList.jsp?Module=Request&ID="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&isNotesEditable="+isNotesEditable+"','width=350px')");
                columnProperties.put("LINK_ATTR","title ='"+ addNotesTitle+"'  rel='uitooltip' class='list-sprite icon-sm notes-icon'");
            } else {
                super.renderCell(tableContext);
                columnProperties.put("VALUE", "");
                columnProperties.put("LINK", "javascript:showURLInDialog('/common/ViewNotesFromList.jsp?Module=Request&ID="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&isNotesEditable="+isNotesEditable+"','width=350px')");
                columnProperties.put("LINK_ATTR","title ='"+ addNotesTitle+"'  rel='uitooltip' class='list-sprite icon-sm notes-icon grid-icon-off'");
            }
        } else if (propName.indexOf("UDF_DOUBLE") >= 0) {
            // A null number leaves the cell without calling the parent renderer.
            Double value = (Double) tableContext.getAssociatedPropertyValue(propName);
            if (value != null) {
                super.renderCell(tableContext);
                // Only a non-null value reaches the formatter, and its result replaces the VALUE
                // the parent produced.
                String data = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(value);
                columnProperties.put("VALUE", data);
            }
        } else if ("PROJECTID".equals(propName)) {
            Long projectId = (Long) tableContext.getAssociatedPropertyValue("PROJECTID");
            if (projectId != null) {
                // The project link needs both the ViewRequests and ViewProject permissions and is
                // never shown in the trash. Otherwise a non-null project leaves VALUE unset.
                if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), "ViewRequests") && ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null)) {
                    if (projectId != null && !trashCheck.equals("TRASH")) {
                    columnProperties.put("VALUE", constructProjectTitle(tableContext, projectId));
                    }
                }
            } else {
                columnProperties.put("VALUE","-");
            }

        } else {
            // Every column not handled above reaches this point, so the parent renderer always
            // runs before the column-specific rewrites that follow.
            super.renderCell(tableContext);
            Boolean isRead = (Boolean) tableContext.getAssociatedPropertyValue("ISREAD");
            // Unread requests are bolded only for their owner, or for everyone when there is no
            // owner.
            if (isRead != null && isRead == false) {
                Long ownerId = (Long) tableContext.getAssociatedPropertyValue("OWNERID");
                Long currentUserId = HdServiceDeskUtil.getInstance().getUserId();
                // For example, an unread request owned by user 7 is bold only when user 7 views
                // the list, while an unread request with no owner is bold for every viewer.
                if ((currentUserId != null && currentUserId.equals(ownerId)) || ownerId == null) {
                    String cssClass = (String) columnProperties.get("CSSCLASS");
                    // An existing class list is kept, and fontBlackBold is appended after it.
                    if (cssClass != null && !cssClass.trim().equals("")) {
                        cssClass = cssClass + "  fontBlackBold";
                    } else {
                        cssClass = "fontBlackBold";
                    }
                    columnProperties.put("CSSCLASS", cssClass);
                }
            }
            // Only LINK_ATTR is set here. The link target is left as the parent renderer produced
            // it, and the tooltip and icon class are cleared in the trash.
            if (propName.equals("EditWorkOrder")) {
                String editWOTitle=bnd.getString("sdp.requests.newrequest.editrequest");
                editWOTitle = editWOTitle.replaceAll("\"", "&quot;");
                editWOTitle = editWOTitle.replaceAll("'", "&rsquo;");
                if (!trashCheck.equals("TRASH")) {
                    columnProperties.put("LINK_ATTR", "title='"+ editWOTitle+"' noheader='false'  rel='uitooltip' class='common-sprite icon-sm common-edit-icon1'");
                } else {
                    columnProperties.put("LINK_ATTR", "");
                }
            } else if (propName.equals("TemplateType")) {
                // TemplateType is unboxed, so it must be non-null whenever this column is shown.
                // checkIfColumnRendererable hides it while the service catalog module is off.
                Boolean isCatalogTemplate =(Boolean)tableContext.getAssociatedPropertyValue("TemplateType");
                String templateTypeTitle;
                String templateTypeClass;
                if(isCatalogTemplate){
                    templateTypeTitle = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                    templateTypeClass = "req-sprite service-req-icon";
                }else{
                    templateTypeTitle = bnd.getString("sdp.requests.view.incidentrequest");
                    templateTypeClass = "req-sprite incident-req-icon";
                }
                columnProperties.put("VALUE", "<span title='"+templateTypeTitle+"' rel='uitooltip' class='"+templateTypeClass+"'></span>");
                // Column value as an icon
            } else if ("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
                
                // linkComment is null when the HASLINKEDREQUEST header loaded no comment for this
                // request. The linked-to tooltip then carries only the id.
                Long workordid = (Long) tableContext.getAssociatedPropertyValue("WOID");
                String linkComment = linkCommentsHash.get(workordid);
                String linkTitle = bnd.getString("sdp.request.listview.linkrequest.haslink.tooltip");
                // hasLinkedRequest is unboxed in the if below, so HASLINKEDREQUEST must not be
                // null.
                Boolean hasLinkedRequest = (Boolean) tableContext.getAssociatedPropertyValue("HASLINKEDREQUEST");
                // True means other requests link to this one, so the cell offers the dialog that
                // removes the link. Otherwise it shows the request this one links to, if
                // checkLinkInfo accepts it.
                if (hasLinkedRequest) {
                String popupTitle = bnd.getString("sdp.requests.view.linkedfrom.linked");
                String yesString = bnd.getString("sdp.request.listview.linkrequest.linkedfrom.yes");
                Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
                if (!trashCheck.equals("TRASH")) {
                    columnProperties.put("VALUE", "<a href='javascript:void(0)' onclick=\"showURLInDialog('/RemoveRequestLink.do?parentId=" + woId + "&fromParent=true&actionFrom=ListView',' position=relative, top=50,right=400, title=" +  popupTitle + "');\" title='" + linkTitle + "' rel='uitooltip'>"+yesString+"</a>");
                }else{
                    columnProperties.put("VALUE", "<b  title='" +linkTitle + "' rel='uitooltip'>"  + yesString+ "</b>");
                }
            } else {
                    Long linkedId = (Long) tableContext.getAssociatedPropertyValue("LINKEDWORKORDERID");
                    // Because of short-circuit evaluation, checkLinkInfo is called only for
                    // non-trash rows that have a linked id.
                    if (!trashCheck.equalsIgnoreCase("TRASH") && linkedId != null && WorkOrderUtil.getInstance().checkLinkInfo(linkedId)) {
                        // The link comment is HTML-encoded before it enters the tooltip, and the
                        // whole tooltip is attribute-encoded once more below.
                        linkTitle = bnd.getString("sdp.request.listview.linkrequest.linkedto.tooltip", new Object[] {  linkedId+"" +(linkComment !=null?"\n"+xssEncoder.encodeHTML(linkComment):"")});
                        columnProperties.put("VALUE", "<a href='/WorkOrder.do?woMode=viewWO&woID=" +linkedId + "' title='" + xssEncoder.encodeHTMLAttribute(linkTitle) + "' rel='uitooltip'>" + linkedId + "</a>");
                    }else{
                        StringBuilder sb = new StringBuilder();
                        linkTitle = bnd.getString("sdp.request.listview.linkrequest.nolinkedfrom.tooltip");
                        String noString = bnd.getString("sdp.request.listview.linkrequest.linkedwith.no");
                        // The No text uses the cell's own CSSCLASS, so the bold style added above
                        // for unread requests carries into it.
                        sb.append("<table border='0' cellspacing='0' cellpadding='0'><tr><td rel='uitooltip' title=\"");
                        sb.append(linkTitle).append("\" class=\"").append(columnProperties.get("CSSCLASS")).append("\">"+noString+"</td></tr></table>");
                        columnProperties.put("VALUE", sb.toString());
                    }
                }
                // For different link rendering
            }

            // Both Title and TITLE match here, like the case-insensitive TITLE header check that
            // loaded requestDescHash.
            if (propName.equalsIgnoreCase("Title")) {
                // toString is called on WOID, so every row must have one.
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                // The id is parsed back to a Long so that it matches the Long keys that
                // getDescriptionForRequests stores.
                String desc = requestDescHash.get(Long.valueOf(woid));
                Boolean hasAttachment = (Boolean) tableContext.getAssociatedPropertyValue("HASATTACHMENT");
                if (desc == null) {
                    desc = "";
                }
                String cat = getCategoryValue(tableContext);
                if (cat == null) {
                    cat = "-";
                }
                String origTitle = (String) tableContext.getAssociatedPropertyValue(propName);
                // The title text is encoded before the spacer image is prepended, so the image is
                // the only raw markup in VALUE. A null title is left as null and later prints as
                // the text null.
                String title = origTitle != null ? xssEncoder.encodeHTML(origTitle) : origTitle;
                if (hasAttachment != null && hasAttachment) {
                    title = "<img src='/images/spacer.gif' class='attachment' align='absmiddle'>"+title;
                } else {
                    // For example, the title Printer down without an attachment becomes the 15 px
                    // spacer followed by Printer down. The tooltip below keeps only the text after
                    // the first '>'.
                    title = "<img src='/images/spacer.gif' width='15' align='absmiddle'>"+title;
                }
                columnProperties.put("VALUE", title);
                // Both spellings of the template id column are tried, TemplateId first.
                Long templateId= (Long) tableContext.getAssociatedPropertyValue("TemplateId");
                if(templateId == null){
                  templateId= (Long) tableContext.getAssociatedPropertyValue("TEMPLATEID");  
                }

                boolean isCatalogTemplate = false;
                // Under an MSP license the catalog flag comes from the row. Otherwise it is looked
                // up from the template id.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    // Under MSP, IS_CATALOG_TEMPLATE must be present in the row, because toString
                    // is called on it.
                    isCatalogTemplate = Boolean.valueOf(tableContext.getAssociatedPropertyValue("IS_CATALOG_TEMPLATE").toString());
                }else{
                    isCatalogTemplate=ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                }
                if(isCatalogTemplate){
                    // serviceReqIds builds up across all rows rendered by this instance and is
                    // republished on the servlet request after each title cell.
                    serviceReqIds.add(tableContext.getAssociatedPropertyValue("WOID"));
                }
                request.setAttribute("serviceReqIds", serviceReqIds);

                // The tooltip is built as HTML lines: request id, category, title and description,
                // then the deletion details in the trash. The whole string is attribute-encoded
                // once at the end.
                String dispTitle = "<b>"+bnd.getString("sdp.requests.common.requestid")+" : </b>";
                dispTitle += tableContext.getAssociatedPropertyValue("WOID").toString()+"<br>";
                dispTitle += "<b>"+bnd.getString("sdp.requests.common.category")+" :</b> "+cat+" <br>";
                dispTitle += "<b>"+bnd.getString("sdp.requests.common.title")+" :</b> ";
                // This removes the spacer image prepended above, leaving the encoded title text.
                dispTitle += title.substring(title.indexOf('>') + 1);
                dispTitle += " <br>";
                dispTitle += "<b>"+bnd.getString("sdp.requests.common.desc")+" :</b> ";
                dispTitle += xssEncoder.encodeHTML(desc);
                dispTitle += " <br>";
                if(trashCheck.equals("TRASH")){
                    logger.log(Level.INFO,"TRASHED REQUEST . TITLE EXTENDED FOR "+woid);
                    // Trashed requests add who deleted them and when, read from
                    // WORKORDERDELETEHISTORY.
                    Criteria crit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"),Long.valueOf(Long.parseLong(woid)),QueryConstants.EQUAL);
                    DataObject dobj = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",crit);
                    if(dobj!=null){
                        Row drow = dobj.getRow("WORKORDERDELETEHISTORY");
                        if(drow !=null){                   
                            dispTitle +="<b>";
                            dispTitle +=bnd.getString("sdp.requests.common.deletedon");
                            dispTitle +=": </b>";
                            // DELETEDDATE is formatted for the current user, with N/A as the
                            // fallback. DELETEDBY must be present, since toString is called on it.
                            dispTitle +=SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)drow.get("DELETEDDATE"),"N/A");
                            dispTitle +=" <br><b>";
                            dispTitle +=bnd.getString("sdp.requests.common.deletedby");
                            dispTitle +=": </b>";
                            dispTitle +=xssEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(drow.get("DELETEDBY").toString()))));
                            logger.log(Level.INFO,"TITLE EXTENTION DONE FOR TRASHED REQUEST "+woid);
                        }              
                    }
                }
                // Encoding the assembled tooltip once lets it carry its bold and line-break markup
                // inside a single-quoted attribute.
                columnProperties.put("LINK_ATTR", "noheader='false' rel='uitooltip-track' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");
            }

            if ("SLA".equals(propName)) {
              // WOID is passed to getDueByTime, which stores it in the returned map.
              String woId = tableContext.getAssociatedPropertyValue("WOID").toString();
              String dueByString = "";
              String dueByTimeTrimmed = "-";
              String cssClass = "";
              Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
              // A status that stops the clock and is pending shows no due time at all.
              if (woStatusId != null && HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId)
                      && HdServiceDeskUtil.getInstance().getIsPending(woStatusId)) {
                dueByString = "";
              } else {
                  Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
                  // 0 and -1 mean no due time, just like null, so such rows keep the dash.
                  if (dueByTime != null && dueByTime != 0 && dueByTime != -1) {
                      HashMap SLATimeInfo = getDueByTime(dueByTime, woId, tableContext, bnd);
                      dueByString = (String) SLATimeInfo.get("dueByTime");
                      dueByTimeTrimmed = (String) SLATimeInfo.get("dueByTimeTrimmed");
                      boolean isNearBy = (boolean) SLATimeInfo.get("isNearBy");
                      boolean isCompleted = (boolean) SLATimeInfo.get("isCompleted");
                      boolean isOverDue = (tableContext.getAssociatedPropertyValue("ISOVERDUE") != null) ? (boolean) tableContext
                              .getAssociatedPropertyValue("ISOVERDUE") : false;
                      // An empty gap means the due time is within the current minute, so it is
                      // styled as danger like an overdue request.
                      if (isOverDue || dueByString.isEmpty() || dueByString.equals("")) {
                          cssClass = "text-danger";
                      }
                      // The full and trimmed gaps go through the same rules, so both get the same
                      // prefix. For example, an open request that is not overdue, with the gap 1
                      // day 2 hours, gets the due-in text followed by that gap in both forms.
                      dueByString = getOverDueMessage(dueByString, isCompleted, isNearBy, isOverDue, bnd);
                      dueByTimeTrimmed = getOverDueMessage(dueByTimeTrimmed, isCompleted, isNearBy, isOverDue, bnd);
                      // An empty message, such as for a request completed before its due time,
                      // falls back to "-" with no tooltip.
                      if (dueByString.isEmpty() || dueByTimeTrimmed.isEmpty()) {
                          dueByString = "";
                          dueByTimeTrimmed = "-";
                      }
                  }
              }
              // With no tooltip text the span leaves out the title attribute entirely rather than
              // carrying an empty one.
              if (dueByString.isEmpty()) {
                  dueByString = "<span rel='uitooltip' class='" + cssClass + "'>" + dueByTimeTrimmed + "</span>";
              } else {
                  dueByString = "<span rel='uitooltip' title='" + dueByString + "' class='" + cssClass + "'>" + dueByTimeTrimmed + "</span>";
              }
              columnProperties.put("VALUE",dueByString);
            }
            // When OnBehalfOf is set, VALUE stays as the parent renderer produced it. Only a null
            // or empty value becomes a dash.
            if ("OnBehalfOf".equals(propName)) {
                String oboUser=(String)tableContext.getAssociatedPropertyValue("OnBehalfOf");
                if(oboUser==null || oboUser.equals("")){
                    columnProperties.put("VALUE","-");
                }
            }
            if ("OWNER_NAME".equals(propName)) {
                String owner_name=(String)tableContext.getAssociatedPropertyValue("OWNER_NAME");
                if(owner_name==null || owner_name.equals("")){
                    columnProperties.put("VALUE",bnd.getString("sdp.requests.common.unAssign"));
                }
            }
            if ("Owner".equals(propName)) {
                String owner = (String) tableContext.getAssociatedPropertyValue("Owner");
                String ownerActualValue="";
                String woID = tableContext.getAssociatedPropertyValue("WOID").toString();
                // The owner the list shows, by request: a pick up or assignment from the list checks that it still is.
                HashMap techIdMap = (HashMap) request.getSession().getAttribute("TECHID_MAP");
                if (techIdMap == null) {
                    techIdMap = new HashMap();
                    // Storing the new map in the session on first use lets every later Owner cell
                    // of that session add to the same map.
                    request.getSession().setAttribute("TECHID_MAP", techIdMap);
                }
                // OWNERID is stored as text through String.valueOf, so an unassigned row is stored
                // as the string null.
                techIdMap.put(woID, String.valueOf(tableContext.getAssociatedPropertyValue("OWNERID")));
                if(owner==null || owner.equals("")){
                    // The localized unassigned label is compared again below to decide whether
                    // VALUE has to be written outside the assign-dialog case.
                    owner = bnd.getString("sdp.requests.common.unAssign");
                }
                // Only on RequestsView, outside the trash and with AssigningTechnician permission
                // does the owner become an assign dialog. The full name is then taken from
                // ACTUAL_VALUE, which is removed so it is not copied to TRIMMED_VALUE below.
                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician") && !trashCheck.equals("TRASH") && ("RequestsView".equals(tableContext.getViewContext().toString()))){
                if(columnProperties.get("ACTUAL_VALUE") != null){
                owner = (String) columnProperties.remove("ACTUAL_VALUE");
                }
                owner="<div class='text-combobox' title='"+xssEncoder.encodeHTMLAttribute(owner)+"'" +
                        " onclick=\"showURLInDialog('AssignOwner.do?woID="+woID+"&srcFrom=WOListView&technician="+tableContext.getAssociatedPropertyValue("OWNERID")+"','width=250,position=relative, title=' + getMessageForKey('sdp.requests.viewrequest.assigntitle'))\""
                        + ">"+"<i></i>"+ owner+"</div>";
                columnProperties.put("VALUE", owner);
                }else if(owner.equals(bnd.getString("sdp.requests.common.unAssign"))){
                    columnProperties.put("VALUE", owner);
                }
            }
             if ("TemplateName".equals(propName)) {
                // The template name is looked up by id for every cell rather than read from the
                // row.
                Long templateId = (Long) tableContext.getAssociatedPropertyValue("TemplateId");
                String templateName = WOTemplateUtil.getInstance().getTemplateName(templateId);
                logger.log(Level.FINE, "templateId : " + templateId + " :: templateName :" + templateName);
                 if (templateName!=null && !"".equals(templateName)) {
                    columnProperties.put("VALUE",xssEncoder.encodeHTML(templateName));
                }else{
                    columnProperties.put("VALUE",bnd.getString("sdp.requests.common.unAssign"));
                }                 
            }
            if (propName.equals("Technician timer")) {
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                columnProperties.put("VALUE", "<div id='timericon-request"+woid+"' requestid='"+woid+"' class='wlt-div' groupid='req-timerIcon' ><img src='images/spacer.gif' width='16' height='19' title='Start Timer' class='wlt-icon wlt-start'> <span class='wlt-tech-count'></span></div>");
            }
            if (propName.equals("Priority") || propName.equals("PRIORITYNAME")) {
                // The untrimmed ACTUAL_VALUE is preferred and removed, so the copy to
                // TRIMMED_VALUE after rendering does not happen for priority cells.
                String priName = (String)columnProperties.get("VALUE");
                if(columnProperties.get("ACTUAL_VALUE") != null){
                priName = (String) columnProperties.remove("ACTUAL_VALUE");
                columnProperties.remove("ACTUAL_VALUE");
                }
                String priColor = (String) tableContext.getAssociatedPropertyValue("PriorityColor");
                String pri_col = "<span class='arrowBG' style='background:"+priColor+"'></span>";
                // A missing priority, or one without a colour, draws the marker without a border.
                if (priName==null || priName.equals("-")){
                    priName = "-";
                    pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
                }
                if (priColor==null || priColor.equals("")) {
                    pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
                }
                // A two-cell table keeps the colour marker in a fixed 12 px column beside the
                // priority name, and the name cell reuses the row's CSSCLASS.
                StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td nowrap width='12'>");
                tableFix.append(pri_col);
                tableFix.append("</td>").append("<td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>").append("&nbsp;").append(priName);
                tableFix.append("</td>");
                tableFix.append("</tr></table>");
                columnProperties.put("VALUE",tableFix);
            }
            // Account manager icons are added only under MSP and only for technician viewers. The
            // VIP icon is applied in every case.
            if (propName.equals("Requester") || propName.equals("REQUESTER_NAME") || "OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)) {
                if (ServiceDeskUtil.isMSPLicense()) {
                    Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
                    Boolean isAccMgr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId);
                    if (isAccMgr != null && isAccMgr && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                        String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
                        reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, isAccMgr);
                        tableContext.getRenderedAttributes().put("VALUE", reqName);
                }
                }
                // This runs for all four requester-type columns whatever the license, after any
                // account manager icon has been added.
                UserAdminUtil.getInstance().setVIPIconWithName(tableContext, propName);
            }
            if (propName.equals("Status") || propName.equals("STATUSNAME")) {
                String statusName = (String) columnProperties.get("VALUE");
                if(columnProperties.get("ACTUAL_VALUE") != null){
                statusName = (String) columnProperties.remove("ACTUAL_VALUE");
                columnProperties.remove("ACTUAL_VALUE");
                }
                // isFCR stays false when ISFCR is null.
                boolean isFCR = Boolean.FALSE;
                if (tableContext.getAssociatedPropertyValue("ISFCR") != null) {
                    isFCR = (Boolean) tableContext.getAssociatedPropertyValue("ISFCR");
                }
                // An EDITING_STATUS of 1 marks an incomplete edit. Any other value, or null,
                // counts as complete.
                boolean incompleteEditing = (tableContext.getAssociatedPropertyValue("EDITING_STATUS") != null) && tableContext.getAssociatedPropertyValue("EDITING_STATUS").toString().equals("1") ? true : false;
                String appendOverDueIcon = "";
                String incomplete = "<span class='mandatory'>&nbsp; *</span>";
                String showInfo;
                String SLADueByToolTip = "-";
                String FRDueByToolTip = "-";
                String statusToolTip = "";
                Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
                Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
                String workOrderID = tableContext.getAssociatedPropertyValue("WOID").toString();
                boolean isOverDue = (tableContext.getAssociatedPropertyValue("ISOVERDUE") != null) ? (boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE") : false;
                boolean isFrOverDue = (tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") != null) ? (boolean) tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") : false;
                boolean isNearBy = false;
                Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
                // Due and response tooltips are skipped for a pending status that stops the clock,
                // and all overdue flags then come only from the row.
                if(woStatusId == null || !(HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId) && HdServiceDeskUtil.getInstance().getIsPending(woStatusId))){
                    // getDueByTime is called even when DueBy is unset, because the completion,
                    // response and near-by flags come from it.
                    HashMap timeInfo = getDueByTime(dueByTime,workOrderID,tableContext,bnd);
                    boolean isCompleted = (boolean) timeInfo.get("isCompleted");
                    boolean isResponded = (boolean) timeInfo.get("isResponded");
                    isNearBy = (boolean) timeInfo.get("isNearBy");
                    String dueByString = "";
                    String frDueString = "";
                    if (dueByTime != null && dueByTime != 0 && dueByTime != -1) {
                        dueByString = (String) timeInfo.get("dueByTime");
                        // For example, an open request not overdue with the gap 3 hours gets the
                        // due-in text followed by that gap. A request completed before its due
                        // time keeps the gap "-", gets an empty message and adds no resolution
                        // line.
                        SLADueByToolTip = getOverDueMessage(dueByString,isCompleted,isNearBy,isOverDue,bnd);
                    }
                    if (frDueTime != null && frDueTime != 0 && frDueTime != -1) {
                        frDueString = (String) timeInfo.get("frDueTime");
                        // A request completed without any response reports the response as not
                        // done.
                        if (isCompleted && !isResponded) {
                            FRDueByToolTip = bnd.getString("sdp.admin.response.not.done");
                        } else if (frDueString.equals("") && !isCompleted && !isResponded) {
                            // An empty gap means the response is due within the current minute,
                            // which reads as on due.
                            FRDueByToolTip = bnd.getString("sdp.requests.view.ondue");
                        } else if (!frDueString.equals("")) {
                            if(isFrOverDue) {
                                if(!isCompleted && !isResponded) {
                                    FRDueByToolTip = bnd.getString("sdp.requests.view.delayby")+" "+frDueString;
                                } else {
                                    FRDueByToolTip = bnd.getString("sdp.requests.view.delayedby")+" "+frDueString;
                                }
                            } else {
                                if(!isResponded && !isCompleted) {
                                    FRDueByToolTip = bnd.getString("sdp.requests.view.duein")+" "+frDueString;
                                }
                            }
                        }
                    }
                }
                // The tooltip holds at most two lines: the response status first, then the
                // resolution status, joined by <br>.
                if(!FRDueByToolTip.equals("-") && !FRDueByToolTip.isEmpty()) {
                    statusToolTip = bnd.getString("sdp.request.listview.tooltip.responsestatus") +" : "+FRDueByToolTip;
                }
                if (!SLADueByToolTip.equals("-") && !SLADueByToolTip.isEmpty()) {
                    if(!statusToolTip.equals(""))
                        statusToolTip+= "<br>";
                    statusToolTip += bnd.getString("sdp.request.listview.tooltip.resolutionstatus")+" : " + SLADueByToolTip;
                }
                // Two icon slots are always emitted, response then resolution, so status names
                // line up across rows.
                if(isOverDue && isFrOverDue) {
                    appendOverDueIcon = "<span class='list-sprite icon-sm fr-overdue-icon'></span><span class='list-sprite icon-sm flag-warning-icon'></span>";
                }else if (isOverDue) {
                    // isOverDue is checked before isNearBy, so a row with an overdue resolution
                    // never shows the info flag.
                    appendOverDueIcon = "<span class='icon-sm'></span><span class='list-sprite icon-sm flag-warning-icon'></span>";
                }else if(isFrOverDue && isNearBy) {
                    appendOverDueIcon = "<span class='list-sprite icon-sm fr-overdue-icon'></span><span class='list-sprite icon-sm flag-info-icon'></span>";
                }else if (isNearBy) {
                    appendOverDueIcon = "<span class='icon-sm'></span><span class='list-sprite icon-sm flag-info-icon'></span>";
                }else if(isFrOverDue) {
                    appendOverDueIcon = "<span class='list-sprite icon-sm fr-overdue-icon'></span><span class='icon-sm'></span>";
                }else {
                    appendOverDueIcon = "<span class='icon-sm'></span><span class='icon-sm'></span>";
                }
                StringBuilder tableFix = null;
                if (incompleteEditing) {
                    // EDITORID is compared with equals for requesters, so it must be present
                    // whenever EDITING_STATUS is 1.
                    Long edId = (Long)tableContext.getAssociatedPropertyValue("EDITORID");
                    String editorName =ServiceDeskUtil.getInstance().getUserName(edId);
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                    // A requester who is the editor gets the "needs update" text. Everyone else is
                    // shown the editor's name.
                    if (!userType.equalsIgnoreCase("technician") && edId.equals(loggedInUserId)) {
                        showInfo = bnd.getString("sdp.requests.viewrequest.needsupdate");
                    } else {
                        // The editor name is HTML-encoded before it is placed into the message,
                        // and the finished message is then attribute-encoded.
                        showInfo = MessageFormat.format(bnd.getString("sdp.requests.viewrequest.technician"), xssEncoder.encodeHTML(editorName));
                        showInfo = xssEncoder.encodeHTMLAttribute(showInfo);
                    }
                    // The editor line and the status tooltip share one title attribute, separated
                    // by <br>.
                    tableFix = new StringBuilder("<span class='icons-cell' rel='uitooltip' title='"+showInfo+"<br>"+statusToolTip+"'>");
                } else {
                    tableFix = new StringBuilder("<span class='icons-cell' rel='uitooltip' title='" +statusToolTip+ "'>");
                }
                tableFix.append(appendOverDueIcon);
                tableFix.append(statusName);
                tableFix.append("</span>");
                // The first-call-resolution icon is shown only to technicians.
                boolean dispFCRIcon = (isFCR && userType.equalsIgnoreCase("technician")) ? true : false;
                if(dispFCRIcon) {
                    tableFix.append("<span class='list-sprite icon-sm first-call-resolution-icon ml5' rel='uitooltip' title='" + bnd.getString("sdp.requests.viewrequest.fcrmarked") + "'>");
                    tableFix.append("</span>");
                }
                Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
                JSONObject onHoldScheduleJSON = onHoldSchedulerHash.get(woId);
                boolean isActiveRequest = (tableContext.getAssociatedPropertyValue("ISPARENT") != null) ? (boolean) tableContext.getAssociatedPropertyValue("ISPARENT") : false;
                // The on-hold schedule icon appears only for technicians, on rows whose ISPARENT
                // is true, and only when all three schedule fields are present.
                if (isActiveRequest && onHoldScheduleJSON!= null && !onHoldScheduleJSON.isNull("SCHEDULEDTIMEINFORMAT") && !onHoldScheduleJSON.isNull("CHANGESTATUSID") && !onHoldScheduleJSON.isNull("USERID") && userType.equalsIgnoreCase("technician")) {
                    String onHoldSchedule = bnd.getString("sdp.workorder.onholdschedule.operation", new Object[]{onHoldScheduleJSON.get("CHANGESTATUSID").toString(),onHoldScheduleJSON.get("SCHEDULEDTIMEINFORMAT").toString(),onHoldScheduleJSON.get("USERID").toString()});
                    tableFix.append("<span rel='uitooltip' class='list-sprite icon-sm schedule-info-icon' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(onHoldSchedule)+"'></span>");
                }
                if (incompleteEditing) {
                    // The red asterisk comes after all the icons, so it closes the cell for an
                    // incomplete edit.
                    tableFix.append(incomplete);
                }
                columnProperties.put("VALUE", tableFix.toString());
            }
            if ("Group".equals(propName)) {
            // Group starts from the parent's VALUE. Without the assign permission, outside
            // RequestsView or in the trash, it is written back unchanged.
            String group = (String)columnProperties.get("VALUE");
            String groupActualValue ="";
            String woID = tableContext.getAssociatedPropertyValue("WOID").toString();
            // The same assign dialog as the owner column, gated by the same conditions.
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician") && !trashCheck.equals("TRASH") && ("RequestsView".equals(tableContext.getViewContext().toString()))){
            if(columnProperties.get("ACTUAL_VALUE") != null){
            group = (String) columnProperties.remove("ACTUAL_VALUE");
            }
            // Group cells open the same AssignOwner page as owner cells, passing the row's current
            // OWNERID as the technician.
            group="<div class='text-combobox' title='"+xssEncoder.encodeHTMLAttribute(group)+"'" +
                    " onclick=\"showURLInDialog('AssignOwner.do?woID="+woID+"&srcFrom=WOListView&technician="+tableContext.getAssociatedPropertyValue("OWNERID")+"','width=250,position=relative, title=' + getMessageForKey('sdp.requests.viewrequest.assigntitle'))\""
                    + ">" +"<i></i>"+ group+"</div>";
            }
            columnProperties.put("VALUE", group);
            }
        }
        // Whatever full value remains after rendering becomes the trimmed value as well.
        if (columnProperties.containsKey("ACTUAL_VALUE")) {
            columnProperties.put("TRIMMED_VALUE", (String)columnProperties.get("ACTUAL_VALUE"));
        }

        // In the requester view, columns the request's template does not allow are replaced with
        // "Not-Auth". Owner and "Sub Category" are first renamed to the names the template check
        // uses.
        if (tableContext.getViewContext().toString().equals("RequesterReqView")) {
            // TemplateId must be present in this view, because toString is called on it.
            String templateID = (tableContext.getAssociatedPropertyValue("TemplateId")).toString();
            if (propName.equals("Owner")) {
                propName = "Technician";
            }
            if (propName.equals("Sub Category")) {
                propName = "SubCategory";
            }
            // templateColRenderable decides per template and column name. A rejected column also
            // loses its full and trimmed values, so none of the hidden text remains.
            if (!WOTemplateUtil.getInstance().templateColRenderable(templateID, propName)) {
                columnProperties.put("VALUE", "Not-Auth");
                columnProperties.remove("TRIMMED_VALUE");
                columnProperties.remove("ACTUAL_VALUE");
            }
        }

    }

    /**
     * Delegates to getDescriptionForRequests on the WorkOrder table.
     */
    public HashMap<Long, String> getDescriptionForRequestIDs(ArrayList requestIds) throws Exception {
        return getDescriptionForRequests(requestIds, "WorkOrder");
    }

    /**
     * Returns the row's Category value or null. The title tooltip shows null as a dash.
     */
    public String getCategoryValue(TransformerContext tableContext) {
        String cat = (String) tableContext.getAssociatedPropertyValue("Category");
        return cat;
    }

    /**
     * Also loads the approval map, UDF aliases and user type that the header and cell rendering
     * read. Because of that it runs again for every column checked.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        init();
        initCellRendering(tableContext);
        // The alias comes from the column configuration row, so every check below compares aliases
        // rather than property names.
        String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        try {
            // If either module check throws, the exception is logged and the remaining checks
            // still run, so the column may then be shown.
            if (!(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))) {
                if ("Urgency".equalsIgnoreCase(propName) || "Impact".equalsIgnoreCase(propName) || "URGENCYNAME".equalsIgnoreCase(propName) || "IMPACTNAME".equalsIgnoreCase(propName)) {
                    return false;
                }
            }
            if (!(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())) {
                if ("TemplateType".equalsIgnoreCase(propName)) {
                    return false;
                }
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if PROBLEM module is enabled .", e);
        }
        // A technician sees the edit column only with ModifyRequests. If the permission lookup
        // throws, the column is shown.
        if ("EditWorkOrder".equalsIgnoreCase(propName) && userType.equalsIgnoreCase("technician")) {
            try {
                if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyRequests")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception while fetching permission for the user.", e1);
                return true;
            }
        }
        // A UDF column is shown only if it has an alias, so UDF columns without a configured alias
        // are hidden.
        if (propName.indexOf("UDF") >= 0) {
            if (udfAliases.containsKey(propName)) {
                return true;
            } else {
                return false;
            }
        }
        // Requesters never see the notification and notes columns. Technicians and any other user
        // type do.
        if ("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName)) {
            if ("Requester".equalsIgnoreCase(userType)) {
                return false;
            }
        }
        if ("TASKS".equalsIgnoreCase(propName)) {
            if ("Requester".equalsIgnoreCase(userType)) {
                return false;
            }else if(!WorkOrderUtil.getInstance().canShowTaskCount()){
            return false;
            }
            else {
                return true;
            }
        } else if ("DEPENDENCY".equalsIgnoreCase(propName)) {
            if ("Requester".equalsIgnoreCase(userType)) {
                return false;
            } else {
                return true;
            }
        } else if ("LINKEDWORKORDERID".equalsIgnoreCase(propName)) {
            // LINKEDWORKORDERID is always hidden as a column, though the HASLINKEDREQUEST cell
            // still reads its value from the row.
            return false;
        }else if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){            
            if("PROJECTID".equalsIgnoreCase(propName)){
                return false;
            }
        }

        // Any column not rejected above is shown.
        return true;
    }

    /**
     * Builds a link to the project's view page, with a localized tooltip. The link text is the
     * cell's own property value, while projectId is used only in the URL.
     */
    private String constructProjectTitle(TransformerContext tableContext, Long projectId) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        String link = "/ProjectAction.do?submitaction=ViewProject&projectid=" + projectId;
        Long value = (Long) tableContext.getPropertyValue();
        String returnStr = "<a href='" + link + "' rel='uitooltip' title='" + bnd.getString("sdp.requests.projectdialog.associatedproject") + "'>" + value + "</a>";
        return returnStr;
    }

    /**
     * Formats dueByTime minus endTime, both in milliseconds, as days and hours, or as hours and
     * minutes when the gap is under a day. isTrimmed swaps the full unit words for the short unit
     * keys, with no space between number and unit.
     */
    public String constructTimeDiff(Long dueByTime, Long endTime, SDResourceBundle bnd, Boolean isTrimmed) throws Exception {
        String diffString = "";
        // The difference is truncated to whole minutes first. For example, 95,400,000 ms gives
        // 1590 minutes, so days = 1, hours = 26 % 24 = 2 and minutes = 30. Because days is
        // non-zero, minutes are dropped and the result reads "1 day 2 hours".
        Long timeDiff = (dueByTime - endTime) / 60000;
        // Long division truncates toward zero, so a past-due gap of -1590 minutes gives -1, -2 and
        // -30. Math.abs below prints these the same as a future gap, and the caller picks the
        // wording ("due in", "delayed by").
        Long days = timeDiff / (60 * 24);
        Long hours = (timeDiff / 60) % 24;
        Long minutes = timeDiff % 60;
        // A gap under one minute yields timeDiff 0 and an empty string. Callers read the empty
        // string as "on due", so it must stay empty rather than "0 minutes".
        if (timeDiff != 0) {
            // Minutes are shown only when the gap is under a day.
            if (days != 0) {
                if(isTrimmed) {
                    diffString += Math.abs(days)+bnd.getString("sdp.requests.view.short.day");
                } else {
                    // Singular is used for exactly 1 and plural for anything larger, after the
                    // sign is dropped.
                    if (Math.abs(days) > 1) {
                        diffString += Math.abs(days)+" "+bnd.getString("sdp.requests.view.days");
                    } else {
                        diffString += Math.abs(days)+" "+bnd.getString("sdp.requests.view.day");
                    }
                }
                if (hours != 0) {
                    if(isTrimmed) {
                        diffString += " "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
                    } else {
                        if (Math.abs(hours) > 1) {
                            diffString += " "+Math.abs(hours) + " "+bnd.getString("sdp.requests.view.hours");
                        } else {
                            diffString += " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
                        }
                    }
                }
            } else {
                // Under a day the string starts with a space. For example, 90 minutes gives " 1
                // hour 30 minutes", and 45 minutes gives " 45 minutes".
                if (hours != 0) {
                    if(isTrimmed) {
                        diffString += " "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
                    } else {
                        if (Math.abs(hours) > 1) {
                            diffString += " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hours");
                        } else {
                            diffString += " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
                        }
                    }
                }
                // With whole hours and no minutes, for example 120 minutes, nothing is added here
                // and the result is " 2 hours".
                if (minutes != 0) {
                    if(isTrimmed) {
                        diffString += " "+Math.abs(minutes)+bnd.getString("sdp.requests.view.short.minute");
                    } else {
                        if (Math.abs(minutes) > 1) {
                            diffString += " "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minutes");
                        } else {
                            diffString += " "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minute");
                        }
                    }
                }
            }
        }
        return diffString;
    }

    /**
     * Builds the resolution (DueBy) and first-response (FR_DUETIME) gap strings for one row. It
     * also reports isCompleted, isResponded and isNearBy. Times of null, 0 or -1 count as unset
     * and leave the matching strings at "-".
     */
    public HashMap getDueByTime(Long dueByTime, String workOrderId, TransformerContext tableContext, SDResourceBundle bnd) throws Exception {
        // The returned map always holds all seven keys below plus WOID, so callers can unbox the
        // three flags without null checks.
        HashMap timeInfo = new HashMap();
        timeInfo.put("WOID",workOrderId);
        String dueByString = "-";
        String frDueString = "-";

        String dueByStringTrimmed = "-";
        String frDueStringTrimmed = "-";
        // The response due time and the completed, responded and resolved times are read from the
        // row here rather than passed in.
        Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
        Long completedTime = (Long) tableContext.getAssociatedPropertyValue("CompletedTime");
        Long respondedTime = (Long) tableContext.getAssociatedPropertyValue("RespondedTime");
        Long resolvedTime =  (Long) tableContext.getAssociatedPropertyValue("ResolvedTime");
        boolean isCompleted = false;
        boolean isResponded = false;
        boolean isNearBy = false;
        long currentSystemTime;
        // The resolution gap is measured to the resolved time, then the completed time, and only
        // otherwise to now. A closed request therefore shows a fixed delay instead of one that
        // keeps growing.
        if (resolvedTime !=null && resolvedTime != 0 && resolvedTime != -1) {
            currentSystemTime = resolvedTime;
            isCompleted = true;
        } else if (completedTime !=null && completedTime != 0 && completedTime != -1) {
            currentSystemTime = completedTime;
            isCompleted = true;
        } else {
            currentSystemTime = System.currentTimeMillis();
            isCompleted = false;
        }
        if (dueByTime != null && dueByTime != 0 && dueByTime != -1) {
            // A request that finished before its due time matches neither branch, so its strings
            // stay "-". getOverDueMessage then yields an empty message for it.
            if (dueByTime > currentSystemTime && !isCompleted) {
                // CreatedDate is unboxed in isNearByDueByTime, so it must be present for open
                // requests with a future due time.
                Long createdTime = (Long) tableContext.getAssociatedPropertyValue("CreatedDate");
                // For example, a due time 90 minutes from now gives " 1 hour 30 minutes" in full
                // form and the short-unit form for the trimmed string.
                dueByString = constructTimeDiff(dueByTime, currentSystemTime, bnd, false);
                dueByStringTrimmed = constructTimeDiff(dueByTime, currentSystemTime, bnd, true);
                // isNearBy is only set while the request is open and not yet due.
                if (isNearByDueByTime(dueByTime, createdTime, currentSystemTime)) {
                    isNearBy = true;
                }
            } else if (dueByTime <= currentSystemTime) {
                // A past due time, including a request finished after its due time, yields the
                // overdue gap. constructTimeDiff drops its sign, and isOverDue in the caller
                // chooses the wording.
                dueByString = constructTimeDiff(dueByTime, currentSystemTime, bnd, false);
                dueByStringTrimmed = constructTimeDiff(dueByTime, currentSystemTime, bnd, true);
            }
        }
        // The response gap uses its own reference time, the responded time or now, and is
        // independent of resolution.
        if (respondedTime != null && respondedTime != 0 && respondedTime != -1) {
            currentSystemTime = respondedTime;
            isResponded = true;
        } else {
            currentSystemTime = System.currentTimeMillis();
            isResponded = false;
        }
        if (frDueTime != null && frDueTime != 0 && frDueTime != -1) {
            // This mirrors the resolution rules: a request responded to before its response due
            // time matches neither branch and keeps "-".
            if (frDueTime > currentSystemTime && !isResponded) {
                frDueString = constructTimeDiff(frDueTime, currentSystemTime, bnd, false);
                frDueStringTrimmed = constructTimeDiff(frDueTime, currentSystemTime, bnd, true);
            } else if (frDueTime <= currentSystemTime) {
                frDueString = constructTimeDiff(frDueTime, currentSystemTime, bnd, false);
                frDueStringTrimmed = constructTimeDiff(frDueTime, currentSystemTime, bnd, true);
            }
        }
        // The flags are autoboxed into the map, and callers cast them back to boolean.
        timeInfo.put("isCompleted",isCompleted);
        timeInfo.put("isResponded",isResponded);
        timeInfo.put("isNearBy",isNearBy);
        timeInfo.put("dueByTime",dueByString);
        timeInfo.put("frDueTime",frDueString);
        timeInfo.put("dueByTimeTrimmed",dueByStringTrimmed);
        timeInfo.put("frDueTimeTrimmed",frDueStringTrimmed);
        return timeInfo;
    }
    /**
     * True once more than 70% of the created-to-due window has passed. For example, created 0 and
     * due 1,000,000 ms gives a threshold of 700,000 ms. The window is divided by 100 before
     * multiplying, so up to 99 ms of the window is lost to truncation. All three arguments are
     * unboxed, so none may be null.
     */
    public boolean isNearByDueByTime(Long dueByTime, Long createdTime,Long currentTime) {
        boolean isNearByTime = false;
        Long nearByTime = ((dueByTime - createdTime) / 100) * 70 + createdTime;
        // The comparison is strict, so a current time exactly at the threshold is not yet near by.
        if (currentTime > nearByTime) {
            isNearByTime = true;
        }
        return isNearByTime;
    }
    /**
     * Turns a gap string into the tooltip text. An empty gap on an open request means "on due".
     * Near-by wins over overdue while the request is open. A completed request that was not
     * overdue gets an empty message.
     */
    public String getOverDueMessage(String dueByString, Boolean isCompleted,Boolean isNearBy, Boolean isOverDue, SDResourceBundle bnd) throws Exception {
        // For example, the gap "1 day" with isNearBy false, isOverDue true and isCompleted false
        // gives the delay-by text followed by "1 day". The same gap with isCompleted true gives
        // the delayed-by text.
        String retString ="";
        // The empty check comes first because constructTimeDiff returns an empty string for a gap
        // under one minute.
        if(dueByString.equals("") && !isCompleted) {
            retString = bnd.getString("sdp.requests.view.ondue");
        }else if(!dueByString.equals("")) {
            // Near by is only ever set for open requests in getDueByTime, so it gives the due-in
            // wording even when isOverDue is true.
            if(isNearBy && !isCompleted) {
               retString = bnd.getString("sdp.requests.view.duein")+" "+dueByString;
            }else if(isOverDue) {
                if(isCompleted) {
                    retString = bnd.getString("sdp.requests.view.delayedby")+" "+dueByString;
                }else {
                    retString = bnd.getString("sdp.requests.view.delayby")+" "+dueByString;
                }
            }else if(!isCompleted){
                // An open request that is neither near by nor overdue still gets the due-in text.
                // A completed request that reaches this point returns an empty string.
                retString = bnd.getString("sdp.requests.view.duein")+" "+dueByString;
            }
        }
        return retString;
    }
    /**
     * Fetches descriptions for the given work order ids with a single IN query. Ids with no row
     * are absent from the map, and callers treat a missing description as empty.
     */
    public HashMap<Long, String> getDescriptionForRequests(ArrayList requestIds, String workorderTable) throws Exception {
        // The table name is a parameter, so the same query serves any table that has WORKORDERID
        // and DESCRIPTION columns.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(workorderTable));
        sql.addSelectColumn(Column.getColumn(workorderTable, "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn(workorderTable, "DESCRIPTION"));
        // The id list is turned into an array of whatever objects the table model returned and
        // used as the IN values.
        Criteria woCriteria = new Criteria(Column.getColumn(workorderTable, "WORKORDERID"), requestIds.toArray(), QueryConstants.IN);
        sql.setCriteria(woCriteria);
        HashMap<Long,String> requestDescHash = new HashMap();
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if (woDO != null) {
            Iterator itr = woDO.getRows(workorderTable);
            while (itr.hasNext()) {
                Row woRow = (Row) itr.next();
                // HashMap put means a repeated WORKORDERID keeps the last description read.
                requestDescHash.put((Long)woRow.get("WORKORDERID"), (String)woRow.get("DESCRIPTION"));
            }
        }
        return requestDescHash;
    }
}
