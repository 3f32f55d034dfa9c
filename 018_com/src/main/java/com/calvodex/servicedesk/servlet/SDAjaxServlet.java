/*
 * Answers AJAX GET requests for the service desk UI, choosing a branch from the module, search,
 * from and action parameters. With a non-empty search it does one of three things: it looks up an
 * id linked to a work order through getMappedID or getOwnerID; for Technician users with the
 * ModifyRequests role it swaps a conversation's visibility; or, for the same users, it detaches
 * work orders from a change, problem or project. With from set instead, it returns solution or
 * announcement suggestions and then returns early. The admin branch saves the auto-suggest token.
 * Every other path prints requestedId, and any exception is only printed to standard error.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDAjaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(SDAjaxServlet.class.getName());

    @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
			// text/xml is the default; the JSON branches switch the content type to
			// application/json before they write anything.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");

			String action = request.getParameter("action");
            String module = request.getParameter("module");
            String search = request.getParameter("search");
            String from = request.getParameter("from");
            String tokenValue = request.getParameter("tokenValue");
            // Starting at 0 means a request that matches no branch, or a swapconverse call, still
            // gets a body of "0". A lookup that finds no row prints "null" instead.
            Long requestedId = 0L;
            // Only the solution getIds, solution getDetails and announcement getIds branches check
            // this for null; announcement getDetails does not use it.
            Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

			if (module != null && !module.trim().equals("")) {
				logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
				if (search != null && !search.trim().equals("")) {
					logger.log(Level.FINE, "SDAjaxServlet>>> Search :" + search);
					// Here search is the work order id. Each module value picks a mapping table
					// keyed by WORKORDERID and the id column to return from it. An unrecognised
					// module leaves requestedId at 0.
					if (action != null && action.trim().equals("getRequestedID")) {
						logger.log(Level.FINE, "SDAjaxServlet>>> action :" + action);
						if (module.equalsIgnoreCase("change")) {
							requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("causedbychange")) {
							requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("problem")) {
							requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcproblem")) {
							requestedId = getMappedID("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcchange")) {
							requestedId = getMappedID("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("arccausedbychange")) {
							requestedId = getMappedID("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("survey")) {
							requestedId = getMappedID("SurveyPerRequest", "WORKORDERID", "SURVEYID", search);
						} else if (module.equalsIgnoreCase("request")) {
							// For the request module, the result is the work order's OWNERID from
							// WorkOrderStates rather than a column from a mapping table.
							requestedId = getOwnerID(search);
						} else if(module.equalsIgnoreCase("project")){
							requestedId = getMappedID("WOToProjects","WORKORDERID","PROJECTID",search);
						}else if (module.equalsIgnoreCase("arcwoproject")) {
							requestedId = getMappedID("Arc_WOToProjects", "WORKORDERID", "PROJECTID", search);
						}
					} else if (action != null && action.trim().equals("swapconverse") && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
						String columnName = "CONVERSATIONID";
						logger.log(Level.FINE, "SDAjaxServlet>>> Swap Converse");
						String tableName = request.getParameter("type");
						String isPublic = request.getParameter("isPublic");
						// The type parameter names the table to update. Notification rows are
						// keyed by NOTIFICATIONID and every other type by CONVERSATIONID, so type
						// must be present.
						if (tableName.equalsIgnoreCase("Notification")) {
							columnName = "NOTIFICATIONID";
						}
						ConversationUtil.getInstance().updateSwapConverse(tableName, isPublic, columnName,search);
						// The history entry is written after the swap, and new Long(search)
						// requires search to be numeric.
						ConversationUtil.getInstance().createHistoryForConv(tableName, Boolean.parseBoolean(isPublic), new Long(search),request.getParameter("woID"));
					}else if (action != null && action.trim().equals("detach") && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
						logger.log(Level.INFO, "SDAjaxServlet>>> detach mappedId");
						// getParameter returns only the first search value, but this array holds
						// all of them. For search=5&search=7, the change linked to work order 5 is
						// found, and both 5 and 7 are dissociated from it.
						String[] incidents = request.getParameterValues("search");
						if (module.equalsIgnoreCase("change")) {
							requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
							// Dissociation is skipped when the work order has no mapping row.
							if (requestedId != null) CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
						} else if (module.equalsIgnoreCase("causedbychange")) {
							requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
							if (requestedId != null) CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
						} else if (module.equalsIgnoreCase("problem")) {
							requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
							if (requestedId != null) ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId());
						}else if(module.equalsIgnoreCase("project")){
							logger.log(Level.FINE, "SDAjaxSevlet inside projecct module check and dissociation is completed{0}",search);
							requestedId=getMappedID("WOToProjects","WORKORDERID","PROJECTID",search);
							logger.log(Level.FINE, "SDAjaxSevlet requestedId{0}", requestedId);
							// Unlike the change and problem cases, only the single search work
							// order is detached here, not the whole incidents array.
							ProjectRequestAssociationUtil.getInstance().disassociateProjectToRequestInDB(requestedId, new Long[]{Long.valueOf(search)});
						}						
					}
				}else if (from != null && !from.trim().equals("")) {
                   // This branch is reached only when search is empty. The action is compared
                   // case-insensitively, and an unmatched module or action writes an empty body.
                   if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getIds")) {
                      String searchstr  =  request.getParameter("searchstr");
                      if (searchstr != null && !searchstr.trim().equals("")){
                              if(loggedInUser!=null){
                                   // getSolutionIds returns its ids as a string. The literal text
                                   // "null" means nothing matched, and then nothing is written.
                                   String result =  SuggestUtil.getInstance().getSolutionIds(from, searchstr, new Integer(3), loggedInUser);
                                   logger.log(Level.FINE, result);
                                   if(!result.equals("null")){
                                   // When from is submit, the ids are expanded into a details JSON
                                   // object; for any other from value the raw id string is written
                                   // as is.
                                   if(from.equalsIgnoreCase("submit")){
                                       JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(result),loggedInUser);
                                       logger.log(Level.FINE, details.toString());
                                       response.setContentType("application/json");
                                       response.getWriter().print(details);
                                   }else{
                                       response.getWriter().write(result);
                                   }
                                   }
                                   
                                }
                      }
                   }else if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getDetails")){
                            String solnids = request.getParameter("solnids");
                            logger.log(Level.FINE, "solnids: {0}",solnids);
                            if(solnids!=null && !solnids.trim().equals("")){
                               if(loggedInUser!=null){
                                   JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(solnids),loggedInUser);
                                   logger.log(Level.FINE, details.toString());
                                   response.setContentType("application/json");
                                   response.getWriter().print(details);
                                }
                             }                        
                   }else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getIds")) {
                      String searchstr  =  request.getParameter("searchstr");  
                      if (searchstr != null && !searchstr.trim().equals("")){
                          if(loggedInUser!=null){ 
                              ArrayList<Long> result =  SuggestUtil.getInstance().getAnnouncementIds(searchstr, new Integer(3), loggedInUser);
                              logger.log(Level.FINE, "{0}",result);
                              // A null or empty list of announcement ids writes an empty body.
                              if(result != null && !result.isEmpty()){
                                  JSONObject details=null;
                                  // A submit request passes false as the second argument and every
                                  // other from value passes true.
                                  if(from.equalsIgnoreCase("submit")){
                                       details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result,false);
                                  }else{
                                       details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result,true);
                                  }
                                  response.setContentType("application/json");
                                  response.getWriter().print(details);
                              }
                          }
                        
                      }
                   }else if(module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getDetails")){
                            String announceids = request.getParameter("announceids");
                            if(announceids!=null && !announceids.trim().equals("")){
                               // getDetails always passes false, and unlike the solution branch it
                               // does not require a logged-in user id.
                               JSONObject details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(getIdsAsArrayList(announceids),false);
                                logger.log(Level.FINE, details.toString());
                                response.setContentType("application/json");
                                response.getWriter().print(details);
                             }
                                             
                   }else if((module.equalsIgnoreCase("solution") || module.equalsIgnoreCase("announcement"))&& action.equalsIgnoreCase("noteTime")){
                       // currenttime must parse as a long. The reply body is the literal true or
                       // false returned by setRequestCancellationTime.
                       Long currenttime = Long.parseLong(request.getParameter("currenttime"));
                       boolean result=SuggestUtil.getInstance().setRequestCancellationTime(currenttime,module);
                       logger.log(Level.FINE, "Time noted:{0}", Boolean.toString(result));
                       response.getWriter().write(Boolean.toString(result));
                   }
                   // Returning here keeps requestedId from being appended after the JSON or text
                   // already written.
                   return;
				}else if(module.equalsIgnoreCase("admin") && action!=null && action.trim().equals("saveAutoSuggestToken")){
                    // result starts as the SDAdmin role check, so a caller without that role gets
                    // "false" and nothing is saved.
                    boolean result = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                    try{
                        if(result){
                            // The one-argument URLDecoder.decode uses the platform default
                            // charset.
                            tokenValue = URLDecoder.decode(tokenValue);
                            logger.log(Level.FINE, "tokenValue: {0}",tokenValue);
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AutoSuggestToken","ShowSuggestionsToRequesters",tokenValue);
                        }
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
                        result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;
                }
            }
            PrintWriter out = response.getWriter();
            out.print(requestedId);
            out.close();
			logger.log(Level.INFO, "SDAjaxSevlet process is completed");
		} catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * Reads the rows of tableName whose mapColumn equals search and returns reqColumn from the
     * first row, converted through its string form to a Long. It returns null when no row matches.
     * For example, ("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", "42") yields the
     * PROBLEMID of the first row with WORKORDERID 42.
     */
    private Long getMappedID(String tableName, String mapColumn, String reqColumn, String search) throws Exception {
        logger.log(Level.INFO, "Inside getting the " + reqColumn + " for " + mapColumn + " from " + tableName);
        DataObject mappedFieldsDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, mapColumn), search, QueryConstants.EQUAL));
        // The returned DataObject holds no rows for the table when the criteria matched nothing.
        if (mappedFieldsDO.containsTable(tableName)) {
            Row rowMappedField = mappedFieldsDO.getFirstRow(tableName);
            return new Long(rowMappedField.get(reqColumn).toString());
        }
        return null;
    }

    /**
     * Selects only WORKORDERID and OWNERID for the given work order and returns OWNERID from the
     * first row, or null when the work order is not found.
     */
    private Long getOwnerID(String workorderID) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        DataObject woDO = DataAccessUtil.getInstance().get(sqi);
        if (woDO.containsTable("WorkOrderStates")) {
           Iterator iter = woDO.getRows("WorkOrderStates");
           if( iter.hasNext()){
              Row row = (Row)iter.next();
              Long ownerID = (Long) row.get("OWNERID");
              return ownerID;
           }
        }
        return null;
    }
    
    /**
     * Turns "4,9" or "[4, 9]" into a list of Longs, 4 and 9. Brackets are stripped only when both
     * are present, and each part is trimmed before parsing. An empty string, a blank part or a
     * non-numeric part throws NumberFormatException.
     */
    private ArrayList getIdsAsArrayList(String ids){
        if(ids.startsWith("[") && ids.endsWith("]")){
              ids = ids.substring(1, ids.length()-1);
        }
        String idParts[] = ids.split(",");
        // The Long array is typed as Object[], so the raw ArrayList returned holds Long elements.
        java.lang.Object idObjects[] = new Long[idParts.length];
        for(int i=0;i<idParts.length;i++){
            idObjects[i] = Long.parseLong(idParts[i].trim());
        }
        return new ArrayList<>(Arrays.asList(idObjects));        
    }
}
