/*
 * Serves the criterion-value popup for rule setup: from the form's selector it works out a
 * localized criterion label and, for list-type criteria, the candidate values, then forwards to a
 * text-box or select-box view. Request parameters first fix the site (given or default), the
 * archive and auto-assign flags, and an encoded query suffix. The selector then goes down one of
 * three routes: a module implementation for non-request modules, a fixed chain of numeric codes,
 * or a lookup in user-defined field metadata for values starting with "UDF". Any values found are
 * put on the request as "itemArrayList". In "forautoaction" mode the result goes back as a map
 * under "ruleDiv"; otherwise the popup's forward path gets the criterion and suffix appended.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class is being used to fetch the criterion and their related values
 * 
 */
public class RulePopUpAction extends Action {
	
	private static Logger logger = Logger.getLogger(RulePopUpAction.class.getName());
	/**
	 * The three helper fields are filled from their singletons in the constructor, which passes on
	 * any exception from getInstance.
	 */
	private HdServiceDeskUtil sdUtil = null;
	private AssetUtil assetUtil = null;
	private ActionExecutionUtil actionUtil = null;
	
	public RulePopUpAction() throws Exception {
		assetUtil = AssetUtil.getInstance();
		sdUtil = HdServiceDeskUtil.getInstance();
		actionUtil = ActionExecutionUtil.getInstance();
	}

	/**
	 * Exceptions thrown during the value lookup are logged and swallowed, so a forward is still
	 * returned with whatever criteria and popup were set before the failure.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		
		logger.log(Level.FINE,"Inside RulePopUpAction ......... ");
		
		RulePopUpForm f = (RulePopUpForm) form;
		String selVal = f.getSelVal();	
		logger.log(Level.FINE, " selVal : {0}", selVal);
		
		String criteria = null;
		// Holds the forward name used at the end; it becomes "selectBox" for list-valued criteria
		// and pick-list user fields.
		String popup = "textBox";
		String critId = request.getParameter("critId");
		String module = request.getParameter("module");
		boolean isArchive = false;
		boolean isTechAutoAssign = false;
		boolean showAllSites = false;
		
		if(("true").equals(request.getParameter("isArchive"))){
			isArchive=true;
		}
		if(("true").equals(request.getParameter("isTechAutoAssign"))){
            isTechAutoAssign=true;
        }
		
		// Either flag widens the site list for code 54 to all sites instead of the resolved one.
		if(isTechAutoAssign || isArchive){
		    showAllSites=true;
		}
		
		String element1 = request.getParameter("element1");
		String element2 = request.getParameter("element2");
		String from = request.getParameter("from");
		String mode = request.getParameter("mode");
        String siteIDStr = request.getParameter("siteID");
		String forBR = request.getParameter("forBR");
		Long siteID = null;
        // The literal strings "null" and "-1" count as no site and fall back to the default site
        // id; if that lookup fails, siteID stays null and is passed on as null.
        if(siteIDStr!=null && !siteIDStr.equals("null") && !siteIDStr.equals("-1")) {
          siteID  = new Long(siteIDStr) ;
        }
        else
        {
            try {
               siteID =  ServiceDeskUtil.getInstance().getDefaultSiteId();
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "RulePopUpAction - Unable to get default site id - "+e.getMessage());
            }
        }
		// encodeParam turns a missing parameter into the text "null", so an absent element1 gives
		// "&element1=null".
		String urlStr = "&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode);
		logger.log(Level.FINE, " urlStr "+urlStr);
		try {
			
			// A null or empty selector skips all lookups: the default text box is forwarded and no
			// criteria query is added.
			if(selVal != null && !selVal.equals("")) {
				int selValInt;
				try{
					// Non-numeric selectors such as those starting with "UDF" become 0, which fall
					// outside every numeric range, so only the UDF branch can apply to them.
					selValInt = new Integer(selVal).intValue();
				}
				catch(Exception e){
					selValInt = 0;
				}
				logger.log(Level.FINE, " selValInt : {0}", new Integer(selValInt));
				
				Map hash = new Hashtable();
				SDResourceBundle bundle = new SDResourceBundle(request);
				
				// For non-request modules the module implementation supplies both the values and
				// the label; the numeric chain below can still overwrite both when the code falls
				// in its ranges.
				if(module != null && !module.contains("request")) {
					Map changeObj = actionUtil.getModuleImpl(module).getValuesForGivenField(selValInt);
					hash = (Map)changeObj.get("values");
					criteria = (String)changeObj.get("criteria");
				}
				
				// Fetched for every selector but read only in the UDF branch, which uses positions
				// 1, 3, 5, 7 and 8 of this vector.
				Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
				// Codes 1 to 5 set only a label and stay text boxes; 58 and 59 set request flags;
				// the others load a value map.
				if(((selValInt > 0 && selValInt < 16) || (selValInt >= 49 && selValInt <= 59))) {
					
					if(selValInt == 1) {
						criteria = bundle.getString("sdp.admin.rule.addrule.criteria.sender");
					}
					else if(selValInt == 2) {
						criteria = bundle.getString("sdp.common.mail.to");
					}
					else if(selValInt == 3) {
						criteria = bundle.getString("sdp.admin.rule.addrule.criteria.cc");
					}
					else if(selValInt == 4) {
						criteria = bundle.getString("sdp.requests.common.title");
					}
					else if(selValInt == 5) {
						criteria = bundle.getString("sdp.requests.common.desc");
					}
					else if(selValInt == 6) {
						
						Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
						// Site id -1 is added for unrestricted users or holders of the
						// "ViewRequestsNotInAnySite" role, so requesters outside any site are
						// included.
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
						{
							vec.add(new Long("-1"));
						}
						hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
						criteria = bundle.getString("sdp.requests.common.reqname");
					}
					else if(selValInt == 7) {
						if(!isArchive){
						   hash = sdUtil.getDepartmentsForSLA(siteID);
						}else{
							// In archive mode departments come from every site with the site name
							// added, not from the resolved site alone.
							hash = getDepartmentsForArchiveConfig();
						}
						criteria = bundle.getString("sdp.requests.common.dept");
					}
					else if(selValInt == 8) {
						hash = HdCMDBUtil.getInstance().getAllCIsInUserSite();
						criteria = bundle.getString("sdp.helpdesk.common.cis");
					}
					else if(selValInt == 9) {
						hash = WorkOrderUtil.getInstance().priorityDefinition();
						criteria = bundle.getString("sdp.requests.common.priority");
					}
					else if(selValInt == 10) {
						hash = WorkOrderUtil.getInstance().categoryDefinition();
						criteria = bundle.getString("sdp.requests.common.category");
					}
					else if(selValInt == 11) {
						hash = WorkOrderUtil.getInstance().levelDefinition();
						criteria = bundle.getString("sdp.requests.common.level");
					}
					else if(selValInt == 12) {
						hash = WorkOrderUtil.getInstance().modeDefinition();
						criteria = bundle.getString("sdp.requests.common.mode");
					}
					else if(selValInt == 13) {
						hash = WorkOrderUtil.getInstance().statusDefinition();
						// When the popup serves a business rule ("from" is "rule" and forBR is
						// true), the Closed status is removed from the choices.
						if (from != null && from.equals("rule") && forBR != null && forBR.equalsIgnoreCase("true")) {
							Long closedStatusID = (Long) SDUtil.getStatusNameIdMap().get("Closed");
							hash.remove(closedStatusID);
						}
						criteria = bundle.getString("sdp.requests.common.status");
					}
					else if(selValInt == 14) {
						// Archive and auto-action modes list queues across all sites; otherwise
						// only the resolved site's queues are listed.
						if(isArchive || "forautoaction".equals(mode)){
							hash = QueueUtil.getInstance().getAllQueuesWithSite();
						}else{
							hash = QueueUtil.getInstance().getAllQueues(siteID);
						}
						criteria = bundle.getString("sdp.requests.common.queue");
					}
					else if(selValInt == 15) {
						hash = sdUtil.getAllTechnician(siteID);
						criteria = bundle.getString("sdp.requests.common.technician");
					}
					else if(selValInt == 49) {
						hash = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
						criteria = bundle.getString("sdp.common.subcategory");
					}
					else if(selValInt == 50) {
						criteria = bundle.getString("sdp.common.item");
						hash = WorkOrderUtil.getInstance().popupItemDefinition(); 
					}
					else if(selValInt == 51) {
						criteria = bundle.getString("sdp.itil.common.urgency");
						hash = SDUtil.urgencyDefinition();
					}
					else if(selValInt == 52) {
						criteria = bundle.getString("sdp.problem.impact");
						hash = SDUtil.impactDefinition();
					}
					else if(selValInt == 53) {
						criteria = bundle.getString("sdp.requests.common.requesttype");
						hash = SDUtil.requestTypeDefinition();
					}
					else if(selValInt == 54) {
						
						SiteUtil siteutil = SiteUtil.getInstance();
						ArrayList list = new ArrayList();
						String site = null;
                        if(showAllSites){
                           // -1L asks for sites across all sites when showAllSites is set; each
                           // returned id is then mapped to its site name.
                           list = siteutil.getSitesForConfig(5, "refer", -1L);
                        }else{
                           list = siteutil.getSitesForConfig(5, "refer", siteID);
                        }
			
						for(Iterator iterator = list.iterator(); iterator.hasNext();)
						{
							long site_id = ((Long)iterator.next()).longValue();
							site = ServiceDeskUtil.getInstance().getSiteName(site_id);
							hash.put(site_id,site);
						}
						criteria = bundle.getString("sdp.requests.common.site");						
						logger.log(Level.FINE,"site list : "+hash);
					}
					else if(selValInt == 55) {
						criteria = bundle.getString("sdp.request.serviceaffected");
						hash = SDUtil.serviceDefinition(null,Boolean.TRUE.booleanValue());
					}else if(selValInt == 56) {
						Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
						{
							vec.add(new Long("-1"));
						}
						hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
						criteria = bundle.getString("sdp.common.obouser");
					}else if(selValInt == 57) {
						criteria = bundle.getString("sdp.admin.requesterDef.vipuser");
						// The two entries are keyed by Boolean, so the chosen value is true or
						// false rather than an id.
						hash.put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
						hash.put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
						
					}else if(selValInt == 58) {
						criteria = bundle.getString("sdp.admin.rule.addrule.action.negate.message");
						// Codes 58 and 59 load no values; the views read these request flags, and
						// the popup stays a text box because these codes are outside the
						// select-box ranges.
						request.setAttribute("negateAction","true");
					}else if(selValInt == 59) {
						criteria = bundle.getString("sdp.request.externalaction.executor.run");
						request.setAttribute("scriptAction","true");
					}
				}
				else if(selVal.startsWith("UDF")) {
					logger.log(Level.FINE, " udfVec "+udfVec); 
					// The five vectors run in parallel, indexed by field position i: aliases,
					// column names, field types, a column-to-pick-list map and the selector value
					// of each field.
					Vector aliasVec = (Vector) udfVec.get(1);
					Vector columnVec = (Vector) udfVec.get(3);
					Vector fieldTypeVec = (Vector) udfVec.get(5);
					Map colNameVsPickListValues = (Map) udfVec.get(7);
					Vector selValueVec = (Vector) udfVec.get(8);
					logger.log(Level.FINE, " selValInt {0}", selValInt);
					for(int i=0 ;  i < aliasVec.size() ; i++) {
						
						String tempStr = (String)selValueVec.get(i);
						logger.log(Level.FINE, " tempInt {0}", tempStr);
						String fieldType = (String) fieldTypeVec.get(i);
						logger.log(Level.FINE, " fieldType {0}", fieldType);
						// Matching ignores case, and the first match sets the label and ends the
						// loop whatever its type.
						if(tempStr.equalsIgnoreCase(selVal)) {
							criteria = (String)aliasVec.get(i);
							logger.log(Level.FINE, " criteria {0}", criteria);
							if(fieldType.equals("Pick List")) {
								String colName = (String)columnVec.get(i);
								Vector pickListVec = (Vector) colNameVsPickListValues.get(colName);
								if(pickListVec!=null && pickListVec.size()>0){
                                     String temp = (String) pickListVec.get(0);
                                     // A leading "-" entry is removed from the pick-list vector
                                     // taken from the metadata map before the list is published.
                                     if(temp != null && temp.equals("-")){
                                     	pickListVec.remove(0);
                                     }
                                }
                                popup = "selectBox";
                                // In auto-action mode the pick list is still published, but the
                                // control stays a text box.
                                if("forautoaction".equals(mode)){
                                	popup = "textBox";
                                }
								if(pickListVec != null && pickListVec.size() > 0) {
									HdServiceDeskUtil.getAsArrayList(pickListVec, request, "itemArrayList");
								}
								break;
							}
							else if(fieldType.equals("Numeric Field")) {
								// Numeric and decimal fields add a propType hint to the query
								// (long or double) instead of a value list.
								urlStr += "&propType=long";
								logger.log(Level.FINE, " urlStr "+urlStr);
								break;
							}
							else if(fieldType.equals("Decimal Field")) {
								urlStr += "&propType=double";
								logger.log(Level.FINE, " urlStr "+urlStr);
								break;
							}
							else {
								break;
							}
						}
					}
				}
				
				// Codes 6 to 15, 49 to 57 and module codes 101 to 104 use a select box; the list
				// is published only when the map has entries, so an empty map gives a select box
				// with no item list.
				if(((selValInt >= 6 && selValInt <= 15) || (selValInt >=49 && selValInt <= 57)) || (selValInt >= 101 && selValInt <= 104)) {
					popup = "selectBox";
					if(hash.size() > 0) {
						HdServiceDeskUtil.getAsArrayList(hash, request, "itemArrayList");
					}
				}
				logger.log(Level.FINE, " criteria : {0}", criteria);
			}
		}
		
		catch(Exception e) {
			// criteria may still be null here, in which case the message reads "null".
			String message = "Error occured while trying to get "+criteria+"list.";
			logger.log(Level.SEVERE , message , e);
		}
		
		// Auto-action mode returns all inputs and the chosen popup type as one request attribute
		// to the "ruleDiv" view instead of redirecting to the popup page.
		if("forautoaction".equals(mode)){
			HashMap attrVals = new HashMap();
			attrVals.put("criteria", criteria);
			attrVals.put("critId", critId);
			attrVals.put("selVal", selVal);
			attrVals.put("element1", element1);
			attrVals.put("element2", element2);
			attrVals.put("from", from);
			attrVals.put("mode", mode);
			attrVals.put("popup", popup);
			
			request.setAttribute("values", attrVals);
			return mapping.findForward("ruleDiv");
		}
		
		// The popup name picks the forward; the query suffix is added only when a criterion was
		// found, giving, for example, "?criteria=Priority&element1=...&mode=...".
		ActionForward af = mapping.findForward(popup);
		String path = af.getPath();
		
		if(criteria != null) {
			try {
				path += "?criteria="+URLEncoder.encode(criteria , "UTF-8")+urlStr;
			}
			catch(UnsupportedEncodingException use) {
				// If UTF-8 encoding is unavailable, the label is appended unencoded.
				path += "?criteria="+criteria+urlStr;
			}
		}
		
		ActionForward newAF = new ActionForward(path);
		return newAF;
	} 
	/**
	 * String.valueOf turns null into "null" before encoding; an empty string is returned only if
	 * UTF-8 is not supported.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch(UnsupportedEncodingException use) {
			return "";
		}
	}

	/**
	 * Gets all the departments for Archive config
	 */
	private Map getDepartmentsForArchiveConfig() throws Exception
    {
		// The TreeMap orders departments by ascending id; a department whose site is known gets
		// the site name added, so "HR" in a site named "Site A" becomes "HR, Site A".
		TreeMap deptListMap = new TreeMap();
		Map sites = AssetUtil.getInstance().getAllSites();
		DataObject deptDO = AssetUtil.getInstance().getSiteDeptList((Object[])null);
		String deptName;
		Iterator deptsList;
		Row deptRow;
		Long deptId;
		// An empty result, or one without DepartmentDefinition rows, gives an empty map, which
		// leaves the popup with no item list.
		if(!(deptDO.isEmpty()) && deptDO.containsTable("DepartmentDefinition")) {
			deptsList = deptDO.getRows("DepartmentDefinition");
			while(deptsList.hasNext()){
				deptRow = (Row)deptsList.next();
				deptId = (Long) deptRow.get("DEPTID");
				deptName = (String) deptRow.get("DEPTNAME");
				// A department whose SITEID is null or not among the known sites keeps its bare
				// name.
				if(!(deptRow.get("SITEID")==null) && !(sites.get(deptRow.get("SITEID")) == null)){
				deptName = deptName + ", " + sites.get(deptRow.get("SITEID"));
				}
				deptListMap.put(deptId, deptName);
			}
		}
		return deptListMap;
    }
}
