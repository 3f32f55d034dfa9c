/*
 * Builds the list query that shows which requests are linked to a solution, or which solutions are
 * linked to a request. fetchAndCacheSelectQuery reads the submit action from the apiForm request
 * attribute: associatedArcRequests builds on archived tables, any other action on active work
 * orders. Each builder adds joins and columns, then sets a criteria that requires a technician
 * with the ViewSolutions and ViewRequests roles. When a builder fails it sets a criteria matching
 * no rows and rethrows, and the caller records the error on the form but still returns the query.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionToRequestListViewController extends SDTableRetrieverAction
{
     private static Logger logger = Logger.getLogger(SolutionToRequestListViewController.class.getName());
     private static MessageUtil messageUtil = MessageUtil.getInstance();
     /**
      * Created on the first getInstance call and reused afterwards.
      */
     private static SolutionToRequestListViewController solutionToRequestListViewController = null;

     public static SolutionToRequestListViewController getInstance() throws Exception
     {
          if(solutionToRequestListViewController == null)
          {
               solutionToRequestListViewController = new SolutionToRequestListViewController();          
          }
          return solutionToRequestListViewController;
     }
     

    
    /**
     * Returns the query built for the view after it passes through RelationalAPI.getModifiedQuery,
     * and marks the form's entity as solution_to_request.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        //clear the cached column objects so they are rebuilt for this query
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
        // The apiForm attribute must be set on the request; its module executor gives the submit
        // action that picks the archive or the active builder.
        SDPAPIForm apiForm = (SDPAPIForm)viewCtx.getRequest().getAttribute("apiForm");
        String submitAction = apiForm.getModuleExecutor().getSubmitAction();
        apiForm.setEntity("solution_to_request");
        SelectQuery sqImpl = null;
        try {                                    
            if(submitAction.equals("associatedArcRequests")) {
                sqImpl = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
                getArchiveSelectQuery(viewCtx, sqImpl);
            }
            else {
                sqImpl = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());
                getActiveSelectQuery(viewCtx, sqImpl);
            }
        }
        catch (Exception e) {
            // A ServiceDeskException adds a status with code "0" to the form; any other error is
            // printed and logged. Either way the query is still returned, and after a failed
            // permission check it carries the no-match criteria.
            if (e instanceof ServiceDeskException)
                apiForm.addOperationStatus("0", ((ServiceDeskException)e).getStatusMessageForm());
            else
                {
                 	e.printStackTrace();
                    logger.log(Level.INFO, "Exception in get_all operation of solution to request association ---> " + e.getMessage());
                    
                }
        }
        SelectQuery modifiedQuery = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
       
        return modifiedQuery;
    }
    
    /**
     * Joins archived work orders to archived solution links (inner) and then to Solution (left),
     * so a link row is kept even when its solution row is missing. It selects every link column
     * plus solution title, description and work order title.
     */
    private void getArchiveSelectQuery(ViewContext viewCtx,SelectQuery sqImpl)throws Exception{
    	Long userID = ServiceDeskUtil.getInstance().getUserId();

        Criteria criteria = null;        
      
        Join join1 =new Join("Arc_WorkOrder","Arc_SolutionToRequest",
                                   new String[]{"WORKORDERID"},
                                   new String[]{"REQUESTID"},
                                   "Arc_WorkOrder","Arc_SolutionToRequest",
                                Join.INNER_JOIN);
        
        sqImpl.addJoin(join1);
        

        Join join2 =new Join("Arc_SolutionToRequest","Solution",
                                   new String[]{"SOLUTIONID"},
                                   new String[]{"SOLUTIONID"},
                                   "Arc_SolutionToRequest","Solution",
                                Join.LEFT_JOIN);
        
        sqImpl.addJoin(join2);
        
        sqImpl.addSelectColumn(Column.getColumn("Arc_SolutionToRequest","*"));
        sqImpl.addSelectColumn(new Column("Solution", "TITLE", "SolutionTitle"));
        sqImpl.addSelectColumn(new Column("Solution", "DESCRIPTION", "SolutionDesc"));
        sqImpl.addSelectColumn(new Column("Arc_WorkOrder", "TITLE", "WorkOrderTitle"));
                           
           
         try
            {     
              // All three checks must pass; otherwise a not-authorized exception is thrown and
              // handled by the catch below.
              if ( HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") &&
                  HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") && 
                   HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")   ) 
                  {
                    // solutionID is required here; if it is missing or not numeric, the Long
                    // constructor throws and the catch below applies.
                    Long solutionID = new Long(viewCtx.getRequest().getParameter("solutionID"));
                    
                    criteria = new Criteria(Column.getColumn("Arc_SolutionToRequest", "SOLUTIONID"),solutionID , QueryConstants.EQUAL);                     
                    
                    // The technician scope criteria is ANDed in only when it is not null.
                    Criteria siteArcCriteria=ProjectRequestAssociationUtil.getInstance().getTechnicianScopeCriteria(userID);
                    if(siteArcCriteria !=null)
                    {
                       criteria=criteria.and(siteArcCriteria);
                    }
                          
                  }
              else
                {
                     logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
                     throw messageUtil.constructNotAuthorizedSDException();
                }
           }
         catch (Exception ex) {
                
                // Any failure in the block leaves the query matching MAPPINGID -1, the same
                // no-match criteria used for inaccessible requests, and then rethrows to the
                // caller.
                criteria = new Criteria(Column.getColumn("Arc_SolutionToRequest","MAPPINGID"), -1, QueryConstants.EQUAL);                     
                sqImpl.setCriteria(criteria);
                throw ex;
          }
         sqImpl.setCriteria(criteria);
    }

    /**
     * Same shape as the archive builder but on active tables. WorkOrder is aliased wo, and the
     * site restriction criteria below refers to that alias.
     */
    private void getActiveSelectQuery(ViewContext viewCtx,SelectQuery sqImpl)throws Exception{
    	 Long userID = ServiceDeskUtil.getInstance().getUserId();

         Criteria criteria = null;
         String status = null;
              
         Join join1 =new Join("WorkOrder","SolutionToRequest",
                                    new String[]{"WORKORDERID"},
                                    new String[]{"REQUESTID"},
                                    "wo","SolutionToRequest",
                                 Join.INNER_JOIN);
         
         sqImpl.addJoin(join1);
         
         Join join2 =new Join("SolutionToRequest","Solution",
                                    new String[]{"SOLUTIONID"},
                                    new String[]{"SOLUTIONID"},
                                    "SolutionToRequest","Solution",
                                 Join.LEFT_JOIN);
         
         sqImpl.addJoin(join2);
         
         sqImpl.addSelectColumn(Column.getColumn("SolutionToRequest","*"));
         sqImpl.addSelectColumn(new Column("wo", "TITLE", "WorkOrderTitle"));
         sqImpl.addSelectColumn(new Column("Solution", "TITLE", "SolutionTitle"));
         sqImpl.addSelectColumn(new Column("Solution", "DESCRIPTION", "SolutionDesc"));
          try
             {     
               if ( HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") &&
                   HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") && 
                    HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")   ) 
                   {
                      // A requestID parameter takes precedence: the list then shows the solutions
                      // linked to that request, not the requests linked to a solution.
                      if(viewCtx.getRequest().getParameter("requestID") != null)
                      {
                             Long requestID = new Long(viewCtx.getRequest().getParameter("requestID"));
                            // The request must be viewable and must not be in trash or archive; if
                            // any check fails the criteria matches no rows and no error is raised.
                            if(SolutionAssociationUtil.getInstance().isRequestViewable(requestID) &&
                                    !SolutionAssociationUtil.getInstance().isTrashRequest(requestID) &&
                                    !SolutionAssociationUtil.getInstance().isArchiveRequest(requestID) )
                            {
                                  criteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), requestID , QueryConstants.EQUAL);
                            }
                            else
                            {
                                  // request not accessible: match no rows
                                  criteria = new Criteria(Column.getColumn("SolutionToRequest","MAPPINGID"), -1, QueryConstants.EQUAL);
                            }
                      }
                      else
                       {
                             // With no requestID, solutionID is required, and the site restriction
                             // is ANDed in only when it is not null.
                             Long solutionID = new Long(viewCtx.getRequest().getParameter("solutionID"));
                             criteria= new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"),solutionID , QueryConstants.EQUAL);
                              Criteria siteCriteria=ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userID,"wo");
                              if(siteCriteria!=null)
                              {
                                criteria=criteria.and(siteCriteria);
                              }
                       }
                       
                   }
               else
                 {
                      logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
                      throw messageUtil.constructNotAuthorizedSDException();
                 }
            }
          catch (Exception ex) {
                 
                 criteria = new Criteria(Column.getColumn("SolutionToRequest","MAPPINGID"), -1, QueryConstants.EQUAL);                     
                 sqImpl.setCriteria(criteria);
                 throw ex;
           }
          sqImpl.setCriteria(criteria);
    }
     /**
      * The view title is the product name from SDDataManager, whatever the view context holds.
      */
     public String getTitle(ViewContext vc){
    	 return SDDataManager.getInstance().getProductName();
     }
}
