/*
 * Serves admin requests for the priority matrix, a table that maps an impact and urgency pair to a
 * priority. When the PriorityMatrix parameter is present, it adds, updates or deletes one matrix
 * row and writes "success" or an error text as the response body. When techOverride is present
 * instead, it switches the TechOverride setting in GlobalConfig. Otherwise it forwards to the
 * "priorityMatrix" page. The two data branches write straight to the response and return null, and
 * each change is recorded through populateSystemLog using the text gathered in pmBuf.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PriorityMatrixAction extends Action{
	
	private static Logger logger =  Logger.getLogger(PriorityMatrixAction.class.getName());

	/**
	 * The PriorityMatrix parameter is checked first and its branch returns, so a request carrying
	 * both parameters only changes the matrix.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
                throws Exception {
		
		logger.log(Level.INFO, "Inside PriorityDefAction ......... ");
		
		// The expected format is "impact##urgency##priority". For example, "3##2##4" yields
		// impactId 3, urgencyId 2 and priorityId 4.
		String priorityMatrix = request.getParameter("PriorityMatrix");
		String mode 		     = request.getParameter("mode");
		String temp			     = null;
		
		// Holds the audit text for whichever branch runs. Only one branch runs per request, so it
		// never mixes messages.
		StringBuffer pmBuf 	   = new StringBuffer();
		
		PrintWriter pout = response.getWriter();
		response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
		if(priorityMatrix != null){
			
			DataObject pmDO = ResourcesUtil.getInstance().constructDataObject();
			temp = priorityMatrix;
			// The value "-1" performs no change: the writer is closed with an empty body.
			if(!temp.equals("-1")){
				String[] tempArray = temp.split("##");
				try{
					
					// A non-numeric part, or fewer than three parts, throws here and ends in the
					// catch below, so the client receives "Exception Occuered".
					Long impactId   = new Long(tempArray[0]);
					Long urgencyId  = new Long(tempArray[1]);
					Long priorityId = new Long(tempArray[2]);
					
					// Any mode other than "insert" assumes the impact and urgency pair already
					// exists and fetches its row to update or delete.
					if(mode.equals("insert")){
					    pmDO = ResourcesUtil.getInstance().constructDataObject();
					    Row woRow = new Row("PriorityMatrix");
					    woRow.set("IMPACTID", impactId);
					    woRow.set("URGENCYID", urgencyId);
					    woRow.set("PRIORITYID", priorityId);
					    pmDO.addRow(woRow);
					    ResourcesUtil.getInstance().add(pmDO);
					    
					    	pmBuf.append("Priority Definition Added - \n");
					    	pmBuf.append("Impact Id: "+impactId);
					    	pmBuf.append(", Urgency Id: "+urgencyId);
					    	pmBuf.append(", Priority Id: "+priorityId);
					    	
				    	// Insert, delete and update pass 1, 3 and 2 respectively as the last
				    	// argument to populateSystemLog.
				    	HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Priority Matrix", pmBuf.toString(), "", 2, 1);
					    
					    pout.print("success");
					}else{
						// Looks up the matrix row by impactId and urgencyId together. If several
						// rows match, only the first is changed.
						SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
						sql.addSelectColumn(Column.getColumn("PriorityMatrix", "IMPACTID"));
						sql.addSelectColumn(Column.getColumn("PriorityMatrix", "URGENCYID"));
						sql.addSelectColumn(Column.getColumn("PriorityMatrix", "PRIORITYID"));
						Criteria criteria = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"), impactId, QueryConstants.EQUAL);
						Criteria criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"), urgencyId, QueryConstants.EQUAL);
						Criteria criteria2 = criteria.and(criteria1);
						sql.setCriteria(criteria2);
						DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);
						Row row1 = pmDO1.getFirstRow("PriorityMatrix");
						
						// A priority of -1 removes the pair's mapping. For example, "3##2##-1"
						// deletes the row for impact 3 and urgency 2, and the log text omits the
						// priority.
						if(priorityId == -1){
							ResourcesUtil.getInstance().delete(row1);
							
								pmBuf.append("Priority Definition Deleted - \n");
						    	pmBuf.append("Impact Id: "+impactId);
						    	pmBuf.append(", Urgency Id: "+urgencyId);
						    	
						   HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Priority Matrix", pmBuf.toString(), "", 2, 3);
						    
						}else{
							// The row must be marked with updateRow on the same data object before
							// update is called, so that the new priority is persisted.
							row1.set("PRIORITYID", priorityId);
                         	pmDO1.updateRow(row1);
                         	ResourcesUtil.getInstance().update(pmDO1);
                         	
                         		pmBuf.append("Priority Definition Updated - \n");
						    	pmBuf.append("Impact Id: "+impactId);
						    	pmBuf.append(", Urgency Id: "+urgencyId);
						    	pmBuf.append(", Priority Id: "+priorityId);
						    	
						    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Priority Matrix", pmBuf.toString(), "", 2, 2);
                         	
						}
						
						pout.print("success");
						
					} 
					
				}catch(Exception e){
					// Parse and persistence failures both end here: the body gets an error text
					// and a localized failure message is stored in the session.
					System.out.println("ExceptionOccured while inserting the Prioritymatrix"+e);
					pout.print("Exception Occuered");
					HdServiceDeskUtil.getInstance().addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.prioritymatrix.failuremessage"),false);					
				}
				
			}
			
			// Closing the writer completes the XML response. Returning null tells Struts not to
			// forward to any view.
			pout.close();
				
			return null;
		
		}
		
		
		// Only the presence of techOverride matters here; the new setting comes from the "checked"
		// parameter.
		String techOverride = request.getParameter("techOverride");
		
		if(techOverride != null){
			
		try{
			// Fetches the GlobalConfig row whose category is PriorityMatrix and whose parameter is
			// TechOverride.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PriorityMatrix", QueryConstants.EQUAL);			
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TechOverride", QueryConstants.EQUAL);
            Criteria criteria2 = criteria.and(criteria1);		            
            sql.setCriteria(criteria2);		           
            DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);
            Row row1 = pmDO1.getFirstRow("GlobalConfig");
                       
			String checked = request.getParameter("checked");                        
            // A value other than "true" or "false" leaves PARAMVALUE as it was, yet the update,
            // the empty log entry and "success" still follow.
            if(checked.equals("true")){
            	row1.set("PARAMVALUE", "true");
            	pmBuf.append("Tech. override priority matrix enabled: true");
            	
            }else if(checked.equals("false")){
            	row1.set("PARAMVALUE", "false");
            	pmBuf.append("Tech. override priority matrix enabled: false");
            	
            	// Turning the override off also makes the priority field non-editable and
            	// non-mandatory, with INDEX_REQ set to -1, on every Form_Customizer form whose
            	// name matches "WorkOrder_*" with LIKE.
            	UpdateQueryImpl updateQuery = new UpdateQueryImpl("Form_Customizer");
            	Criteria cri1 = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"WorkOrder_*", QueryConstants.LIKE);
                Criteria cri2 = cri1.and(Column.getColumn("Form_Customizer", "FIELD_NAME"), "priority", QueryConstants.EQUAL);
                updateQuery.setCriteria(cri2);
                updateQuery.setUpdateColumn("EDIT", Boolean.valueOf("false"));
                updateQuery.setUpdateColumn("MANDATORY", Boolean.valueOf("false"));
                updateQuery.setUpdateColumn("INDEX_REQ", -1);
                ResourcesUtil.getInstance().update(updateQuery);                
            }
			
            // The GlobalConfig row is saved after the optional form update, in a separate update
            // call.
            pmDO1.updateRow(row1);
        	ResourcesUtil.getInstance().update(pmDO1);
        	     
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Priority Matrix", pmBuf.toString(), "", 2, 2);
            pout.print("success");
            
           } catch (Exception e) {
        	   System.out.println("ExceptionOccured while updating the Globalconfig"+e);
        	   pout.print("Exception Occuered");
        	   HdServiceDeskUtil.getInstance().addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.priorityMatrix.techFailureMessage"),false);        	   
           }
			
			pout.close();
			
			return null;
			
		}
		
		// With neither parameter present, the request is a page view.
		return mapping.findForward("priorityMatrix");
	
	}

}
