/*
 * A Struts action for project request search: it trims the form's search text and escapes its
 * angle brackets, stores the text and the request type as request attributes, and forwards to the
 * "requestSearchProjView" mapping.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.project.form.SearchPRForm;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchPRAction extends Action
{

    private static Logger logger = Logger.getLogger(SearchPRAction.class.getName());
   
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
     {
      logger.entering("SearchPRAction","execute",new Object[]{mapping, form, request, response});    //No I18N   
        String forwardTo = null;
        SearchPRForm sform=(SearchPRForm)form;
        String searchText=sform.getSearchText();
        String reqType=sform.getReqType();
        
        if(searchText!=null)
        {
        searchText=searchText.trim();
        // Replacing < and > with entities lets the text be shown on the page as literal characters
        // rather than markup.
        searchText=searchText.replace("<","&lt;");//No I18N
        searchText=searchText.replace(">","&gt;");//No I18N
        }
        // The attribute is set from the form value, so it stays null when the form has no search
        // text.
        request.setAttribute("searchText",searchText);  // No I18n 
        if(searchText==null){
         searchText=request.getParameter("searchText");   
        }
        request.setAttribute("reqType",reqType);  // No I18n 
        logger.log(Level.FINE,"Module :reqType Project Request Configuration ListView{0}",reqType); //No I18N
        logger.log(Level.FINE,"Module :searchText Project Request Configuration ListView{0}",searchText); //No I18N
        // The forward name must exist in the action mapping; if it is missing, findForward returns
        // null and af.getPath() below fails.
        forwardTo="requestSearchProjView";//No I18N
        String projID = request.getParameter("PROJECTID");
        ActionForward af=mapping.findForward(forwardTo);
        String path = af.getPath();
        path = path+"?PROJECTID="+projID+"&TYPE="+reqType;
        logger.log(Level.FINE,"forwardedFrom : setAttribute : {0}",searchText);//No I18N
        // Returns the mapping's forward, whose path has no PROJECTID or TYPE query added.
        return mapping.findForward(forwardTo);
   }
}
