/*
 * Builds the link, and for some columns the HTML, shown in one cell of a request list view.
 * renderCell lets the parent transformer render first and then picks a base URL: the trash link,
 * the dependency-association print preview, or the ACTIONLINK of the menu item that
 * initLinkForActionName loaded into actionDataObj. It appends one name=value pair per ACParams row
 * and then adjusts the link by column alias. Results go into the cell's rendered-attribute map
 * (LINK, ACTION_LINK, VALUE, LINK_ATTR, NOLINK). actionDataObj must be set before renderCell
 * reaches the ordinary-link branch or the parameter loop. For Title cells, each row's WOID is
 * added to a per-helpdesk list kept in the request and the session.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class QueryLinkTransformer extends WorkOrderColumnTransformer {

    /**
     * Menu item data for the column's action, set by initLinkForActionName. renderCell reads
     * WebMenuItem.ACTIONLINK and the ACParams rows from it. It is instance state, so it holds
     * whichever action was loaded last.
     */
    DataObject actionDataObj;
    private static Logger logger = Logger.getLogger(QueryLinkTransformer.class.getName());
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

		/**
		 * Adding the source where Request URL is been forwarded. this is to check where
		 * it's been forwarded from (Simple serach , advanced search etc.)...
		 */
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String forwardedFrom = (String) request.getAttribute("forwardedFrom");

		// The parent renders first because later steps read its attributes (LINK_ATTR,
		// ACTUAL_VALUE, NOLINK) and overwrite some of them.
		super.renderCell(tableContext);

		String configuredLink = null;
        String currentView = null;
        boolean fromRequestDepAsso = false;
        if(tableContext.getViewContext().getStateParameter("viewName") != null){
            currentView = tableContext.getViewContext().getStateParameter("viewName").toString().trim();
        }
        // The dependency-association popup is detected only by "AssociateDependency" appearing in
        // the view context's string form.
        if(tableContext.getViewContext().toString().contains("AssociateDependency")){
            fromRequestDepAsso = true;
        }
        
        // The TRASH check comes before the popup check, so a trash view uses the trash link even
        // inside the popup.
        if ((currentView != null) && (currentView.equals("TRASH"))) {
            configuredLink = "/WorkOrder.do?woMode=trashWO";
            logger.log(Level.ALL, "CHANGED TO PRINTVIEW LINK FOR TRASH");
        } /**
         * print view for popup window
         */
        else if(fromRequestDepAsso){
            configuredLink = "/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,history,conversations,resolution,worklog,notes";
        }
        else {
            logger.log(Level.ALL,"Informing the link is ordinary request link");
        
                configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
            }
        
        // The next steps make the base end in '?' or '&' so parameters can be appended directly.
        // For example, "/WorkOrder.do?woMode=trashWO" already has '?' but ends in 'O', so it
        // becomes "/WorkOrder.do?woMode=trashWO&", while "/a.do" becomes "/a.do?".
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        
       if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}

        int lastChar = linkBuf.charAt(linkBuf.length()-1);
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }
        
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            // Without a property name, the column alias from the column configuration decides
            // which per-column branch runs below.
            propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        logger.log(Level.FINE, "propName is "+ propName);
        
        Iterator ite = actionDataObj.getRows("ACParams");
        
        // Each parameter row adds NAME=value&, where value is this row's property named by VALUE.
        // For example, NAME woID with VALUE WOID on request 42 adds "woID=42&", so the link ends
        // in '&' after the loop.
        while(ite.hasNext()) {
            Row webMenuParamDetails = (Row)ite.next();
            linkBuf.append(webMenuParamDetails.get("NAME"));
            linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
        }
        
        if ("NOTIFICATIONSTATUS".equals(propName)) {
			if (forwardedFrom != null
					&& forwardedFrom.equals("advancedsearch")) {
				linkBuf.append("fromAdvSearch=true");
			}

            // The fragment makes the target page open at its conversation section.
            linkBuf.append("#Conversation");
            
            // Outside the popup and archive views, the whole link is replaced by a JavaScript call
            // that opens the conversations dialog. This drops the fromAdvSearch flag and the
            // fragment added above. currentView is URL-encoded and then JS-encoded because it sits
            // in a URL inside a quoted JS string.
            if(!fromRequestDepAsso && !"true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))){
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                String module = "requests";
                configuredLink = "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&currentView="+ XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"&module="+module+"&id="+woid+"&view=conversations','"+woid+"')";
                linkBuf.delete(0, linkBuf.length());
                linkBuf.append(configuredLink);
              }
            
            String hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
            // Only REQ_REPLY gets custom HTML; any other status keeps the VALUE the parent
            // rendered.
            if(hasReply != null && hasReply.equals("REQ_REPLY")){
                // yetToReply stays 0 when UNREPLIEDCOUNT is null, and a count badge is drawn only
                // above 1. For example, 3 unreplied shows "[3]" on advanced search, or a
                // positioned span otherwise.
                int yetToReply=0;
                Integer unRepliedCount = (Integer) tableContext.getAssociatedPropertyValue("UNREPLIEDCOUNT");
                String replyCountStr = "";
                if(unRepliedCount!=null){
                    replyCountStr = unRepliedCount.toString();
                    yetToReply=unRepliedCount;
                }
                SDResourceBundle bnd = new SDResourceBundle(request);
                String convTitle = bnd.getString("sdp.requests.listview.notifications.reqreply.title",new Object[] {replyCountStr});
                StringBuffer valueBuf = new StringBuffer("<a title=\"");
                // Archive or trash views use the plain view-conversation title instead of the
                // reply-count title; && binds tighter than ||, so the TRASH test needs a non-null
                // view.
                if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))||currentView !=null && currentView.equals("TRASH")){
                    convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
                }
                valueBuf.append(convTitle);
                valueBuf.append("\" rel=\"uitooltip\" class=\"replyconv-link\" href=\"");
                valueBuf.append(linkBuf);
                
                
				// On advanced search, the count sits in brackets after the icon span; otherwise it
				// is nested inside the icon span.
				if (forwardedFrom != null
						&& forwardedFrom.equals("advancedsearch")) {
						valueBuf.append("\"><span  rel=\"uitooltip\" class=\"list-sprite icon-sm incoming-conv-icon\" ></span>");
						if(yetToReply > 1){
							valueBuf.append("<span class=\"convcount\">[");
							valueBuf.append(replyCountStr);
							valueBuf.append("]</span>");
						}
				} else {
						valueBuf.append("\"><span  rel=\"uitooltip\" class=\"list-sprite icon-sm incoming-conv-icon\" >");
						if(yetToReply > 1){
							valueBuf.append("<span class=\"convcount wizbg\" style=\"left:13px !important;top:2px\">");
							valueBuf.append(replyCountStr);
							valueBuf.append("</span>");
						}
						valueBuf.append("</span>");
				}
			    
                valueBuf.append("</a>");
                tableContext.getRenderedAttributes().put("VALUE", valueBuf.toString());
            }
        } 
        else if ("EditWorkOrder".equals(propName)) {
			/**
			 * Appending the advanced search flag when forwarded from advanced search
			 */
			if (forwardedFrom != null
					&& forwardedFrom.equals("advancedsearch")) {
				linkBuf.append("fromAdvSearch=true");

			}
        }
        else if("Title".equals(propName)) {
            try {
                // The link normally already ends in '&' from the parameter loop, so this only adds
                // a separator when it does not. If the check throws, the flag is appended with its
                // own leading '&'.
                if(!linkBuf.substring(linkBuf.length()-1).equals("&")){
                            linkBuf.append("&");
                }
                linkBuf.append("fromListView=true");
            }
            catch(Exception e) {
                e.printStackTrace();
                linkBuf.append("&fromListView=true");
            }
			/**
			 * Appending the advanced search flag when forwarded from advanced search
			 */
			if (forwardedFrom != null
					&& forwardedFrom.equals("advancedsearch")) {
				linkBuf.append("&fromAdvSearch=true");

			}
            
            // Keeps the listed request ids in the request and session
            setWOListToSession(tableContext);
            
        }

        
        // Portal id for multi-helpdesk setups
        if("Title".equalsIgnoreCase(propName) && MDHSettings.getInstance().isMDHSetup()) {
        	// This test ignores case, unlike the exact "Title" match above. It adds the current
        	// helpdesk id so the opened request resolves in the same portal.
        	linkBuf.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
        }
        
        // A NOLINK attribute from the parent suppresses the link. When ACTUAL_VALUE exists, the
        // link is stored as ACTION_LINK and any LINK is dropped; otherwise it becomes LINK.
        if(tableContext.getRenderedAttributes().get("NOLINK") == null) {
            if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
                if(tableContext.getRenderedAttributes().containsKey("LINK")){
                    tableContext.getRenderedAttributes().remove("LINK");
                }
                tableContext.getRenderedAttributes().put("ACTION_LINK",linkBuf.toString());
            }else{
                tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
            }
            }
        
        // The notes column overrides the LINK set above with a notes or conversations dialog call.
        // The row id "note"+WOID is added to the link attributes so the dialog can find this row.
        if("SHOWNOTESTOTECH".equals(propName)) {
            String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
            String nID = "note"+woid;    //whose id has to passed to ajax call forthis particular row.
            logger.log(Level.FINE,"notesID is "+ nID);
            String link_attributes_frm_woColTransformer = tableContext.getRenderedAttributes().get("LINK_ATTR").toString();
            // This id-only value stays only in the archived-without-notes branch; the other
            // branches replace it with the parent's attributes plus the id.
            tableContext.getRenderedAttributes().put("LINK_ATTR" , "id="+ nID);
            String module = "requests";
            if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))){
                module = "ArcRequest";
            }
            
            Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
            // Because && short-circuits, hasNotes is unboxed only for archived requests. Those
            // without notes get a greyed icon and NOLINK.
            if(("ArcRequest").equals(module) && !hasNotes) {
                tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' class='list-sprite icon-sm notes-icon grid-icon-off'></span>");
                tableContext.getRenderedAttributes().put("NOLINK","true");
            }
            else if(("ArcRequest").equals(module))  {
                tableContext.getRenderedAttributes().put("LINK_ATTR" , link_attributes_frm_woColTransformer + " id="+ nID);
                tableContext.getRenderedAttributes().put("LINK", "javascript:addNotes('/common/ViewNotesFromList.jsp?mode=getNotes&currentView="+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"&Module="+module+"&ID="+woid+"','"+nID+"')");
            }
            else {
                    tableContext.getRenderedAttributes().put("LINK_ATTR" , link_attributes_frm_woColTransformer + " id="+ nID);
                    tableContext.getRenderedAttributes().put("LINK", "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&currentView="+ XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"&module="+module+"&id="+woid+"&view=notes','"+woid+"')");
            }
        }
        
        // In views whose name contains "POAssociatedWOListView", the Title cell is rebuilt as an
        // HTML-encoded, possibly trimmed subject linking to the print view.
        String viewName = tableContext.getViewContext().getModel().getViewName();
        if(viewName.contains("POAssociatedWOListView") && "Title".equals(propName)){
            String woid= tableContext.getAssociatedPropertyValue("WOID").toString();
            String subject=tableContext.getAssociatedPropertyValue(propName).toString();
            String trimmedVal = subject;
            // The default of 35 applies when the config row or TRIM_LENGTH is missing or cannot be
            // read; the exception is ignored. For example, a 40-character subject becomes its
            // first 35 characters plus "   ...".
            int trimLen=35;
            Row configRow=null;
            try
            {
                configRow = tableContext.getColumnConfigRow();
                Integer tlObj = (Integer) configRow.get("TRIM_LENGTH");
                trimLen = tlObj;
            }
            catch(Exception e){}
            tableContext.getRenderedAttributes().remove("VALUE");
            // VALUE is left empty for trimmed subjects, so only ACTUAL_VALUE and TRIMMED_VALUE
            // carry the text.
            tableContext.getRenderedAttributes().put("VALUE", "");
            if(subject.length() > trimLen) {
                trimmedVal = subject.substring(0, trimLen) + "   ...";
                tableContext.getRenderedAttributes().put("ACTUAL_VALUE", XSSEncoder.getInstance().encodeHTML(subject));
                tableContext.getRenderedAttributes().put("TRIMMED_VALUE", XSSEncoder.getInstance().encodeHTML(trimmedVal));
            }else{
                tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(subject));
            }
            // ACTION_LINK is removed so the print-view LINK is the only link left for this cell.
            tableContext.getRenderedAttributes().remove("ACTION_LINK");
            tableContext.getRenderedAttributes().put("LINK", "javascript:openWOPrintView("+woid+");");
            tableContext.getRenderedAttributes().remove("COMPMSGINV");
        }
    
    }

    /**
     * Loads the menu item data only when the column has an ACTIONNAME; otherwise actionDataObj
     * keeps its previous value.
     */
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow)throws Exception
    {
        if(columnConfigRow.get("ACTIONNAME")!=null){
            String actionName = (String)columnConfigRow.get("ACTIONNAME");
            this.actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
    
    /**
     * A new list is started when the request has none under the helpdesk-specific key, or when the
     * incoming request has a fromListView parameter. The same list object is stored in both the
     * request and the session, so Title rows rendered later append to it in order. For example,
     * WOIDs 5, 7 and 9 give [5, 7, 9].
     */
    private void setWOListToSession(TransformerContext tableContext)
    		throws Exception {
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		@SuppressWarnings("unchecked")
		ArrayList<Long> woIdList = (ArrayList<Long>) request.getAttribute("WOID_LIST_"+helpdeskID);
		boolean hasTrimmedClickedRow = request.getParameter("fromListView")!=null;
		if(woIdList == null || hasTrimmedClickedRow){
		    woIdList = new ArrayList<Long>();
		}

		woIdList.add((Long) tableContext.getAssociatedPropertyValue("WOID"));
		request.setAttribute("WOID_LIST_"+helpdeskID, woIdList);
		request.getSession().setAttribute("WOID_LIST_"+helpdeskID, woIdList);
    }
    
    
}
