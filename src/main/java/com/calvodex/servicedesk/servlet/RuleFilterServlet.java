package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns id/text JSON pairs for the option list selected by the criteria code.
 */
public class RuleFilterServlet extends HttpServlet {

  private static Logger logger = Logger.getLogger(RuleFilterServlet.class.getName());
  /**
   * Shared by all instances and requests, and only used under an MSP license.
   */
  private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
  private ServiceDeskUtil sdUtil = null;

  /**
   * Processes requests for both HTTP
   * <code>GET</code> and
   * <code>POST</code> methods.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    PrintWriter out = response.getWriter();
    // criteria is required. A code not handled below leaves hash empty and produces "[]".
    String criteria = request.getParameter("criteria");
    String message = "Error occured while trying to get " + criteria + "list.";
    try {
      sdUtil = ServiceDeskUtil.getInstance();
      Map hash = new Hashtable();
      JSONArray Values = new JSONArray();
      if (criteria.equals("6")) {
        Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
        // -1 adds the requesters of requests not in any site. It is included when access is
        // unrestricted or the user holds ViewRequestsNotInAnySite.
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
          vec.add(new Long("-1"));
        }
        hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
      } else if (criteria.equals("9")) {
        hash = WorkOrderUtil.getInstance().priorityDefinition();
      } else if (criteria.equals("11")) {
        hash = WorkOrderUtil.getInstance().levelDefinition();
      } else if (criteria.equals("12")) {
        hash = WorkOrderUtil.getInstance().modeDefinition();
      } else if(criteria.equals("54")){
        // Sites are matched by siteName, at most 50. Under MSP, account 0 with surveyAllAccounts
        // "true" covers every account. Otherwise selectedAccounts must be a comma-separated list
        // of numeric ids, or parsing throws.
        if(!ServiceDeskUtil.getInstance().isMSPLicense())
        {
          hash = sdUtil.getAllMatchingSites(true, 50, request.getParameter("siteName"));
        }
        else{          
          if(request.getParameter("surveyAllAccounts").equals("true")){
            hash=accountUtil.getSiteAccountList(new Long[]{0L}, true, 50, request.getParameter("siteName"), true);
          }
          else{
            String selAccounts=request.getParameter("selectedAccounts");
            ArrayList<Long> selectedAccounts=new ArrayList<Long>();
            for(String accId:selAccounts.split(",")){
              selectedAccounts.add(Long.valueOf(accId));
            }
            hash=accountUtil.getSiteAccountList(selectedAccounts.toArray(new Long[selectedAccounts.size()]), true, 50, request.getParameter("siteName"), true);
          }
         }
        }
      // Entries come out in the map's iteration order, unsorted.
      Iterator i = hash.keySet().iterator();
      while (i.hasNext()) {
        Object id = i.next();
        Object value = hash.get(id);
        JSONObject Val = new JSONObject();
        Val.put("id", id);
        Val.put("text", value);
        Values.put(Val);
      }
      out.print(Values);
    } catch (Exception e) {
      // The message is logged with the exception and the request fails with a server error. The
      // finally block closes the writer either way.
      logger.log(Level.SEVERE, message, e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      out.close();
    }
  }

  /**
   * Handles the HTTP
   * <code>GET</code> method.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Handles the HTTP
   * <code>POST</code> method.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Short description";
  }
 
 
}
