/*
 * Builds the click-through link for a request list-view cell, on top of the work order column
 * rendering. renderCell first lets the parent render the cell. It then picks a base link: the
 * trash view, the dependency-association view, or the menu action loaded by initLinkForActionName.
 * To that it appends one name=value pair per menu parameter row, and adds markup or flags that
 * depend on the column's property name. The link lands in the rendered attributes as LINK or
 * ACTION_LINK. For title cells, setWOListToSession also gathers each row's WOID into a list kept
 * in both the request and the session.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class QueryLinkTransformer extends WorkOrderColumnTransformer {

    /**
     * Filled by initLinkForActionName and read by renderCell for the base link and the parameter
     * rows, so the ordinary-link branch needs it loaded before rendering.
     */
    DataObject actionDataObj;
    private static Logger logger = Logger.getLogger(QueryLinkTransformer.class.getName());

   @Override
   public void renderCell(TransformerContext tableContext) throws Exception {
         HttpServletRequest request = tableContext.getViewContext().getRequest();
 	 String forwardedFrom = (String)request.getAttribute("forwardedFrom");
         // The parent renders first so that attributes it sets, such as ACTUAL_VALUE or NOLINK,
         // can be checked and overridden further down.
         super.renderCell(tableContext);
         String configuredLink = null,currentView = null;
         boolean fromRequestDepAsso = false;
         if (tableContext.getViewContext().getStateParameter("viewName") != null) {
            currentView = tableContext.getViewContext().getStateParameter("viewName").toString().trim();
         }  
	     // The view context's string form naming AssociateDependency selects the print-view link
	     // used when associating requests.
	     if(tableContext.getViewContext().toString().equals("AssociateDependency")) {
	        fromRequestDepAsso = true;
	     }
        //link for Trash
            if(currentView != null && currentView.equals("TRASH")) {
	           configuredLink = "/WorkOrder.do?woMode=trashWO";
	           logger.log(Level.ALL, "CHANGED TO PRINTVIEW LINK FOR TRASH");
            }
	    else if(fromRequestDepAsso)
        {
	         configuredLink = "/WorkOrder.do?woMode=printWO&From=AssociateRequest";
        }
            else {
            logger.log(Level.ALL, "Informing the link is ordinary request link");
            configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
            }
         StringBuilder linkBuf = new StringBuilder(configuredLink);
          // Makes the link ready for direct appending: "/WorkOrder.do" becomes "/WorkOrder.do?",
          // "/x?a=1" becomes "/x?a=1&", and a link already ending in '?' or '&' is left unchanged.
          if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
          }         
        int lastChar = linkBuf.charAt((linkBuf.length() - 1));
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }
        String propName = tableContext.getPropertyName();
        // Without a property name, the column alias from the column configuration serves as the
        // key for the branches below.
        if(propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        logger.log(Level.FINE, "propName is "+propName);
        // Each parameter row adds PARAMNAME=value&, where the value is the row's property named by
        // PARAMVALUE. For example, PARAMNAME woID with PARAMVALUE WOID and a WOID of 42 gives
        // "woID=42&".
        Iterator ite = actionDataObj.getRows("WebMenuParamDetails");
        while (ite.hasNext()) {
            Row webMenuParamDetails = (Row) ite.next();
            linkBuf.append(webMenuParamDetails.get("PARAMNAME"));
            linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("PARAMVALUE"))).append('&');
         }
        if("NOTIFICATIONSTATUS".equals(propName))
        {
        	// The advanced-search flag is appended before the #Conversation fragment, because
        	// anything after '#' is not part of the query string.
        	if(forwardedFrom != null && forwardedFrom.equals("advancedsearch")) {
        		linkBuf.append("fromAdvSearch=true");
        	}
                linkBuf.append("#Conversation");
                String hasReply = (String)tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
                // Only a REQ_REPLY status replaces VALUE with an icon link titled with the pending
                // count. A bracketed badge appears only above one: a count of 3 shows "[3]", a
                // count of 1 shows the icon alone, and a null count gives an empty title argument
                // and no badge.
                if(hasReply != null && hasReply.equals("REQ_REPLY")) {
                 Integer unRepliedCount=(Integer) tableContext.getAssociatedPropertyValue("UNREPLIEDCOUNT"); 
                 int yetToReply = 0;
                 String replyCountStr="";
                 if(unRepliedCount!=null)
                 {
                     replyCountStr  = unRepliedCount.toString();
                     yetToReply = unRepliedCount;
                 }
                 SDResourceBundle bnd = new SDResourceBundle(request);
                 String convTitle = bnd.getString("sdp.requests.listview.notifications.reqreply.title", new Object[]{replyCountStr});
                 StringBuffer valueBuf = new StringBuffer("<a title=\"");
                 valueBuf.append(convTitle);
                 valueBuf.append("\" class=\"replyconv-link\" href=\"");
                 valueBuf.append(linkBuf);
                 valueBuf.append("\"><img src=\"/images/spacer.gif\" class=\"reqreplyicon\">");
                 if(yetToReply>1)
                 {        
                             
                  valueBuf.append("<span class=\"reply-count\">[");
                  valueBuf.append(replyCountStr);
                  valueBuf.append("]</span>");                             
                 }       
                 valueBuf.append("</a>");
                 tableContext.getRenderedAttributes().put("VALUE", valueBuf.toString());
                }
        }
        else if("EditWorkOrder".equals(propName))
        {
        	if(forwardedFrom != null && forwardedFrom.equals("advancedsearch")) {
        		linkBuf.append("fromAdvSearch=true");
        	}
        }
        else if("Title".equals(propName))
        {
            // Looks up the cached GlobalConfig row with CATEGORY Navigation and PARAMETER
            // DisplayStatus; a PARAMVALUE of "true" in any letter case appends fromListView=true.
            DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"Navigation",0,false);
            Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"DisplayStatus",0,false);
            crt1 = crt1.and(crt2);
            Row r1 = daob.getRow("GlobalConfig",crt1);
            if(r1 != null)
            {
                String value = (String) r1.get("PARAMVALUE");
                if("true".equalsIgnoreCase(value))
                {
                    linkBuf.append("&fromListView=true");
                }
            }
            // This append happens whatever the configuration row holds.
            linkBuf.append("&fromListView=true");
        	if(forwardedFrom != null && forwardedFrom.equals("advancedsearch")) {
        		linkBuf.append("&fromAdvSearch=true");
        	}
            // Each rendered title cell records its row's WOID, building up the list of requests
            // shown.
            setWOListToSession(tableContext);
        }
        
        // A NOLINK attribute suppresses the link. When ACTUAL_VALUE is present, the link goes to
        // ACTION_LINK and any LINK is dropped, so the cell carries one of the two, not both.
        if(tableContext.getRenderedAttributes().get("NOLINK") == null){
            if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
                if (tableContext.getRenderedAttributes().containsKey("LINK")) {
                    tableContext.getRenderedAttributes().remove("LINK");
                }
                tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());        
            } 
            else { 
                tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());        
            }
        }
        if("SHOWNOTESTOTECH".equals(propName)) {
            // The element id "note" plus WOID is passed to addNotes as its second argument so the
            // script can locate this cell.
            String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
            String nID = "note" + woid;
            logger.log(Level.FINE, "notesID is " + nID);
            tableContext.getRenderedAttributes().put("LINK_ATTR", "id="+nID);        
            String module = "Request";
            if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {  // Archive module: notes are viewed from the archived requests
            	module = "ArcRequest";
            }
            Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
            // An archived request without notes gets a disabled icon and NOLINK. Every other case
            // overwrites LINK with an addNotes call, and a null view is sent as the text "null" by
            // String.valueOf.
            if("ArcRequest".equals(module) && !hasNotes) {// For ArcRequest, only view, so the notes icon should be disabled if there are no notes for that id.
                tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' class='nonotesicon'>");        
                tableContext.getRenderedAttributes().put("NOLINK", "true");        
            }
            else {
                String encodedView = URLEncoder.encode(String.valueOf(currentView), "UTF-8");
                tableContext.getRenderedAttributes().put("LINK", "javascript:addNotes('/common/ViewNotesFromList.jsp?&currentView="+encodedView+"&Module="+module+"&ID="+woid+"','"+nID+"')");
            }
         }
            String viewName= tableContext.getViewContext().getModel().getViewName();
            // Title cells in POAssociatedWOListView open the print view in script and show a
            // trimmed subject instead of the normal link.
            if("POAssociatedWOListView".equals(viewName) && "Title".equals(propName)) {
                String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
                String subject = tableContext.getAssociatedPropertyValue(propName).toString();
                String trimmedVal = subject;
                int trimLen = 35;
                Row configRow = null;
                // The trim length defaults to 35, and any failure reading TRIM_LENGTH keeps that
                // default. A 40-character subject then becomes its first 35 characters plus "
                // ...".
                try {
                configRow = tableContext.getColumnConfigRow();
                Integer tlObj = (Integer)configRow.get("TRIM_LENGTH");
                trimLen = (int)tlObj;    
                }
                catch(Exception e){}
                
                if(subject.length()>trimLen){
                trimmedVal = subject.substring(0,trimLen)+"   ...";
            
                }
                // ACTION_LINK is removed so the LINK set here is the one used; ACTUAL_VALUE and
                // TRIMMED_VALUE carry the full and shortened subject while VALUE is emptied.
                tableContext.getRenderedAttributes().remove("ACTION_LINK");
                tableContext.getRenderedAttributes().put("LINK","javascript:openWOPrintView("+woid+");");
                tableContext.getRenderedAttributes().remove("VALUE");
                tableContext.getRenderedAttributes().put("VALUE","");
                tableContext.getRenderedAttributes().remove("COMPMSGINV");
                tableContext.getRenderedAttributes().put("ACTUAL_VALUE",subject);
                tableContext.getRenderedAttributes().put("TRIMMED_VALUE",trimmedVal);
            
            }
  }

    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
        // A column without ACTIONNAME leaves actionDataObj as it was from any earlier call.
        if (columnConfigRow.get("ACTIONNAME") != null) {
            String actionName = (String) columnConfigRow.get("ACTIONNAME");
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
    /**
     * Stores the WO ids of a list view in the request and the session.
     */
    private void setWOListToSession(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        ArrayList woIdList = (ArrayList) request.getAttribute("WOID_LIST");
        // A new list starts when none is in the request yet or when the request carries a
        // fromListView parameter; otherwise this row's WOID joins the existing list, and the same
        // list object is stored in the request and the session.
        if (woIdList == null || request.getParameter("fromListView")!=null) {
            woIdList = new ArrayList();
        }
        woIdList.add((Long) tableContext.getAssociatedPropertyValue("WOID"));
        request.setAttribute("WOID_LIST", woIdList);
        request.getSession().setAttribute("WOID_LIST", woIdList);
    }
}
