/*
 * Struts action for solution operations reached from a problem. It picks a handler by the
 * submitaction parameter and forwards to the view name that handler returns. Creating a new
 * solution is handled locally: it checks the CreateSolutions role, confirms the problem has a
 * resolution row, and prefills a solution form with the problem title. Adding, editing and
 * updating are delegated to the solution utility. Whenever the outcome is showSolution, the
 * problem's UPDATEDTIME is stamped with the current time before forwarding.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProblemSolutionAction  extends CommonAction
{
	private static Logger logger = Logger.getLogger(ProblemSolutionAction.class.getName());
	private static MessageUtil messageUtil = null;
	

public ProblemSolutionAction()
{
	
}

@Override
public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest req,HttpServletResponse response) throws Exception
{
		// The tab label is resolved from the request's resource bundle so the page header is
		// localized.
		req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.problem.problems"));
	    SDRequestWrapper request = new SDRequestWrapper(req);
	    String submitAction = request.getParameter("submitaction");
	    // An unrecognized submitaction keeps this default and sends the user to the home page.
	    String returnTo = "showHomePage";
	    // Matching ignores case, so new and NEW both select the local handler.
	    if(submitAction.equalsIgnoreCase("new")){
	    	returnTo = newResolution(request);
	    }else if(submitAction.equalsIgnoreCase("addSolution")){
	    	returnTo = SolutionUtil.getInstance().addSolution(request);
	    }else if(submitAction.equalsIgnoreCase("edit")){
	    	returnTo = SolutionUtil.getInstance().editSolution(request);
	    }else if(submitAction.equalsIgnoreCase("updateSolution")){
	    	returnTo = SolutionUtil.getInstance().updateSolution(request);
	    }
	    if("showSolution".equalsIgnoreCase(returnTo)){
		    // problemID must parse as a number here. A missing or malformed value throws from the
		    // Long constructor after the chosen handler has already run.
		    Long problemID = new Long(request.getParameter("problemID"));
		    UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");
		    updateQuery.setCriteria(new Criteria(Column.getColumn("Problem","PROBLEMID"),problemID,QueryConstants.EQUAL));
		    updateQuery.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
		    DataAccessUtil.getInstance().update(updateQuery);
	    }
		return mapping.findForward(returnTo);
		
}
/**
 * Returns showAddSolutionForm whenever the role check passes, even if the lookup threw; in that
 * case an error message is attached and no SolutionForm attribute is set. Only an empty query
 * result returns showSolution, which also triggers the timestamp update in execute.
 */
private String newResolution(SDRequestWrapper request)throws Exception{
	
	      if(request.isUserInRole("CreateSolutions")){
	      	 try
	 	      {
	 	    	SolutionForm solForm = new SolutionForm();
	 	    	Long problemID = new Long(request.getParameter("problemID"));
	 	    	solForm.setProblemID(problemID);
	 	    	
	 	    	//Checking if problem actually exists.
	 	    	Row row = new Row("Problem");
	 	    	row.set("PROBLEMID",problemID);
	 	    	DataObject woDO = ResourcesUtil.getInstance().constructDataObject();
	 	    	if(problemID != null){
	 	    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
	 				sql.addSelectColumn(Column.getColumn("Problem","*"));
	 				sql.addSelectColumn(Column.getColumn("ProblemResolution","*"));
	 		 		Criteria cr = new Criteria(Column.getColumn("Problem","PROBLEMID"), problemID, QueryConstants.EQUAL);
	 		 		// Because of the inner join, a problem that exists but has no
	 		 		// ProblemResolution row also yields an empty result and is reported as no
	 		 		// data.
	 		 		Join resolJoin = new Join("Problem","ProblemResolution",new String[] {"PROBLEMID"},new String[] {"PROBLEMID"},Join.INNER_JOIN);
	 		 		sql.setCriteria(cr);
	 		 		sql.addJoin(resolJoin);
	 		 		woDO = DataAccessUtil.getInstance().get(sql);
	 	    	}
	 	    	if(woDO.isEmpty()){
	 	    		MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.solutions.newsolution.resolution.failure.nodata"));
	 	    		return "showSolution";
	 	    	}
	 	    	
	 	    	// The title is copied into the new SolutionForm, which is stored under the
	 	    	// SolutionForm request attribute for the forwarded view.
	 	    	if(woDO.containsTable("Problem")){
	 	  		  String title1 = (String)woDO.getFirstValue("Problem", "TITLE");
	 		      solForm.setTitle(title1);
	 		      request.setAttribute("SolutionForm", solForm);
	 	    	}
	 	      }catch (Exception e)
	 	      {
	 	    	  MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.solutions.newsolution.resolution.failure.defaulterror"));
	 	    	  logger.log(Level.SEVERE,"Exception while fetching the request details : ",e);
	 	      }
	        return "showAddSolutionForm";
      }else{
      	// Users without the role get an error message and the home page, and no query is run.
      	MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.solutions.errormessage.cannotAdd"));
      	return "showHomePage";
      }
	
}

}
