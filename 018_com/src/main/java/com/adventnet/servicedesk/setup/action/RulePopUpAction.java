/*
 * Struts action that prepares the value picker for one criteria field of a rule. The field code
 * selVal is parsed to an int and mapped to a localized criteria label and, for list-type fields,
 * to a map of choices stored on the request as itemArrayList. Codes starting with UDF are instead
 * looked up in the work order user-defined field metadata. The result is either the forward named
 * by popup, "textBox" or "selectBox", with the label and the caller's element1, element2, from and
 * mode parameters appended as a query string, or, in "forautoaction" mode, the ruleDiv forward
 * with those values in a request attribute.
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

public class RulePopUpAction extends Action
{
	private static Logger logger = Logger.getLogger(RulePopUpAction.class.getName());

	/**
	 * Helper singletons fetched once in the constructor and reused by every call to execute on
	 * this instance.
	 */
	private HdServiceDeskUtil sdUtil = null;
	private AssetUtil assetUtil = null;
	private ActionExecutionUtil actionUtil = null;
	
	public RulePopUpAction() throws Exception{
		assetUtil = AssetUtil.getInstance();    	
		sdUtil = HdServiceDeskUtil.getInstance();
		actionUtil = ActionExecutionUtil.getInstance();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{	
		logger.log(Level.FINE, "Inside RulePopUpAction ......... ");
		RulePopUpForm f=(RulePopUpForm)form;
		String selVal=f.getSelVal();
		logger.log(Level.FINE, " selVal : {0}", selVal);
		String criteria = null;
		String popup = "textBox";
		String critId = request.getParameter("critId");
		String module = request.getParameter("module");
		boolean isArchive = false;
		if("true".equals(request.getParameter("isArchive"))) {
			isArchive = true;
		}
		String element1 = request.getParameter("element1");
		String element2 = request.getParameter("element2");
		String from     = request.getParameter("from");
		String mode     = request.getParameter("mode");
		
		String siteIDStr = request.getParameter("siteID");
		Long siteID = null;
		// A siteID that is absent, "null" or "-1" falls back to the default site; if that lookup
		// throws, the error is logged and siteID stays null, and that null is then passed to the
		// department, queue and technician lookups.
		if ( siteIDStr != null  && !(siteIDStr.equals( "null" )) && !siteIDStr.equals("-1")) {
			siteID = new Long(siteIDStr);
		}
		else {	
		try{
			siteID = ServiceDeskUtil.getInstance().getDefaultSiteId();
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"RulePopUpAction - Unable to get default site id - "+e.getMessage());
				
			}
		}
		// encodeParam turns a missing parameter into the text "null", so all four keys are always
		// present in the appended query string.
		String urlStr = "&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode);
		logger.log(Level.FINE," urlStr "+urlStr);
		try
		{
			// For an empty or missing selVal nothing is looked up; criteria stays null and popup
			// stays textBox.
			if(selVal!=null && !selVal.equals(""))
			{
				int selValInt;
				try
				{
					// Non-numeric codes such as UDF keys parse to 0, which falls outside every
					// numeric range and reaches the UDF branch.
					selValInt = (new Integer(selVal)).intValue();
				}
				catch(Exception e)
				{
					selValInt = 0;
				}
				logger.log(Level.FINE, " selValInt : {0}", selValInt);
									
				Map hash = new Hashtable();
				SDResourceBundle bundle = new SDResourceBundle(request);
			
				// For modules other than request, the module's plugin supplies both the choice map
				// and the label; the numeric branches below still overwrite them for the codes
				// they handle.
				if(module != null && !module.contains("request")){
					Map changeObj = actionUtil.getModuleImpl(module).getValuesForGivenField(selValInt);
					hash = (Map)changeObj.get("values");
					criteria = (String)changeObj.get("criteria");
				}
				Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
				// Codes 1 to 5 are free-text fields and only set a label; 6 to 15 and 49 to 57
				// also fill hash with the choices to offer.
				if(( selValInt > 0 && selValInt < 16) || (selValInt>=49 && selValInt<=57) )
				{
					if(selValInt==1)
					{
						criteria=bundle.getString("sdp.admin.rule.addrule.criteria.sender");
					}
					else if(selValInt==2)
					{
						criteria=bundle.getString("sdp.common.mail.to");
					}
					else if(selValInt==3)
					{
						criteria=bundle.getString("sdp.admin.rule.addrule.criteria.cc");
					}
					else if(selValInt==4)
					{
						criteria=bundle.getString("sdp.requests.common.title");
					}
					else if(selValInt==5)
					{
						criteria=bundle.getString("sdp.requests.common.desc");
					}
					else if(selValInt==6)
					{
						Vector vec =ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()); 
						// The -1 entry is added to the user's sites only for users without
						// restricted access or those holding the ViewRequestsNotInAnySite role.
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
							vec.add(new Long("-1"));  
						}
						hash=ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray()); 
						criteria=bundle.getString("sdp.requests.common.reqname");
					}
					else if(selValInt==7)
					{
						// Archive configuration uses getDepartmentsForArchiveConfig instead of the
						// siteID-scoped department lookup.
						if(!isArchive) {
							hash=sdUtil.getDepartmentsForSLA(siteID);
						}
						else {
							hash=getDepartmentsForArchiveConfig();
						}
						criteria=bundle.getString("sdp.requests.common.dept");
					}
					else if(selValInt==8)
					{
						hash=HdCMDBUtil.getInstance().getAllCIsInUserSite();
						criteria=bundle.getString("sdp.helpdesk.common.cis");
					}
					else if(selValInt==9)
					{
						hash=WorkOrderUtil.getInstance().priorityDefinition();
						criteria=bundle.getString("sdp.requests.common.priority");
					}
					else if(selValInt==10)
					{
						hash=WorkOrderUtil.getInstance().categoryDefinition();
						criteria=bundle.getString("sdp.requests.common.category");
					}
					else if(selValInt==11)
					{
						hash=WorkOrderUtil.getInstance().levelDefinition();
						criteria=bundle.getString("sdp.requests.common.level");
					}
					else if(selValInt==12)
					{
						hash=WorkOrderUtil.getInstance().modeDefinition();
						criteria=bundle.getString("sdp.requests.common.mode");
					}
					else if(selValInt==13)
					{
						hash=WorkOrderUtil.getInstance().statusDefinition();
						criteria=bundle.getString("sdp.requests.common.status");
					}
					else if(selValInt==14)
					{
						hash=QueueUtil.getInstance().getAllQueues(siteID);
						criteria=bundle.getString("sdp.requests.common.queue");
					}
					else if(selValInt==15)
					{
						hash=sdUtil.getAllTechnician(siteID);
						criteria=bundle.getString("sdp.requests.common.technician");
					}
					else if(selValInt==49)
					{
						hash=WorkOrderUtil.getInstance().popupSubCategoryDefinition();
						criteria=bundle.getString("sdp.common.subcategory");
					}
					else if(selValInt==50)
					{
						criteria=bundle.getString("sdp.common.item");
						hash=WorkOrderUtil.getInstance().popupItemDefinition();
					}
					else if(selValInt==51)
					{
						criteria=bundle.getString("sdp.itil.common.urgency");
						hash=SDUtil.urgencyDefinition();
					}
					else if(selValInt==52)
					{
						criteria=bundle.getString("sdp.problem.impact");
						hash=SDUtil.impactDefinition();
					}
					else if(selValInt==53)
					{
						criteria=bundle.getString("sdp.requests.common.requesttype");
						hash=SDUtil.requestTypeDefinition();
					}
					else if(selValInt==54)
					{
						// The site list is filled from the sites available for reference,
						// whether or not a site was resolved.
						{
							SiteUtil siteutil =SiteUtil.getInstance();
							ArrayList list=new ArrayList();
							String site= null;
							// Each referable site is added with its primitive long id autoboxed to
							// a Long key and its site name as the value.
							list = siteutil.getSitesForConfig(5,"refer");
							for(Iterator iterator = list.iterator();iterator.hasNext();)
							{
								long site_id = ((Long)(iterator.next())).longValue();
								site = ServiceDeskUtil.getInstance().getSiteName(site_id);
								hash.put(site_id,site);
								
							}
						}
						criteria=bundle.getString("sdp.requests.common.site");
						logger.log(Level.FINE, "site list : " + hash);
						
					}
					else if(selValInt==55)
					{
						criteria=bundle.getString("sdp.request.serviceaffected");
						hash	=SDUtil.serviceDefinition(null,Boolean.TRUE);
					}
					else if(selValInt==56)
					{
						Vector vec =ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
							vec.add(new Long("-1"));
						}
						hash=ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray()); 
						criteria=bundle.getString("sdp.common.obouser"); 
					}
					else if(selValInt==57)
					{
						criteria=bundle.getString("sdp.admin.requesterDef.vipuser");
						// The VIP choice is a fixed yes/no pair keyed by Boolean with localized
						// labels.
						hash.put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
						hash.put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
					}
				}
				else if(selVal.startsWith("UDF"))
				{
					logger.log(Level.FINE, " udfVec "+udfVec);
					// udfVec is read by position: index 1 holds aliases, 3 column names, 5 field
					// types, 7 a map of column name to pick list values and 8 the selection codes,
					// with the vectors indexed in step per field.
					Vector aliasVec = (Vector)udfVec.get(1);
					Vector columnVec = (Vector)udfVec.get(3);
					Vector fieldTypeVec = (Vector)udfVec.get(5);
					Map colNameVsPickListValues = (Map)udfVec.get(7);
					Vector selValueVec = (Vector)udfVec.get(8);
					logger.log(Level.FINE, " selValInt {0}", selValInt);
					for (int i=0;i<aliasVec .size();i++)
					{
						String tempStr = (String)selValueVec.get(i);
						logger.log(Level.FINE, " tempInt {0}", tempStr);
						String fieldType = (String)fieldTypeVec.get(i);	
						logger.log(Level.FINE, " fieldType {0}", fieldType);
						// The first field whose code matches selVal, ignoring case, supplies the
						// label, and the loop then stops whatever the field type.
						if(tempStr.equalsIgnoreCase(selVal))
						{
							criteria = (String)aliasVec.get(i);
							logger.log(Level.FINE, " criteria {0}", criteria);
							if(fieldType.equals("Pick List"))
							{
								String colName = (String)columnVec.get(i);	
								Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
								if(pickListVec != null && pickListVec.size() > 0){
									String temp = (String)pickListVec.get(0);
									// A leading "-" entry is removed from the pick list vector
									// before its values are offered as choices.
									if(temp != null && temp.equals("-")){
										pickListVec.remove(0);
									}
								}
								popup = "selectBox";
								// In forautoaction mode a pick list still gets a text box,
								// although its choice list is stored on the request.
								if("forautoaction".equals(mode)) {
									popup="textBox";
								}
								if(pickListVec != null && pickListVec.size() > 0) {
									HdServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
								}
								break;
							}
							else if(fieldType.equals("Numeric Field"))
							{
								// Numeric and decimal fields keep the text box but pass the value
								// type to the page through propType.
								urlStr = urlStr+"&propType=long";
								logger.log(Level.FINE," urlStr "+urlStr);
								break; 
							}
							else if(fieldType.equals("Decimal Field"))
							{
								urlStr = urlStr+"&propType=double";
								logger.log(Level.FINE," urlStr "+urlStr);
							}
							break;
						}
					}
				}
				// Every code in these ranges forces the select box, even when hash is empty; codes
				// 101 to 104 can get choices only from the module plugin above. Example: selVal
				// "9" loads the priority map and its label, popup becomes selectBox and the map is
				// stored as itemArrayList.
				if((selValInt >= 6 && selValInt<=15) || (selValInt>=49 && selValInt<=57) || (selValInt>=101 && selValInt<=104) )
				{
					popup = "selectBox";
					if(hash.size() > 0) {
						HdServiceDeskUtil.getAsArrayList(hash, request, "itemArrayList");
					}
				}
				
				logger.log(Level.FINE, " criteria : {0}", criteria);
				
			}
		}
		catch(Exception e)
		{
			// On any failure, criteria and popup keep whatever values they had reached, and the
			// request still goes on to a forward.
			String message = "Error occured while trying to get "+criteria+"list.";
			logger.log(Level.SEVERE,message, e);
		}
		if("forautoaction".equals(mode)) {
			HashMap attrVals = new HashMap();
			attrVals.put("criteria",criteria);
			attrVals.put("critId",critId);
			attrVals.put("selVal",selVal);
			attrVals.put("element1",element1);
			attrVals.put("element2",element2);
			attrVals.put("from",from);
			attrVals.put("mode",mode);
			attrVals.put("popup",popup);
			request.setAttribute("values",attrVals);
			return mapping.findForward("ruleDiv");
		}
		else {
			// The popup name selects the mapped forward. Its path gets the URL-encoded label first
			// and then urlStr, whose parts already begin with '&'; with a null label no query
			// string is added.
			ActionForward af=mapping.findForward(popup);
			String path=af.getPath();
			if(criteria!=null)
			{
				try
				{
					path+="?criteria="+ URLEncoder.encode(criteria, "UTF-8") +urlStr;
				}
				catch (UnsupportedEncodingException use) {
					path+="?criteria="+ criteria +urlStr;
				}
			}
			ActionForward newAF=new ActionForward(path);
			return newAF;
		}
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException use) {
			return "";
		}
	}

	/**
	 * Maps department id to name in id order through the TreeMap. A department whose SITEID is
	 * found among all sites gets ", " and the site name appended, so department 3 "HR" in site
	 * "Main" becomes "HR, Main".
	 */
	private Map getDepartmentsForArchiveConfig() throws Exception {

		TreeMap deptListMap = new TreeMap();

		Map sites = AssetUtil.getInstance().getAllSites();

		DataObject deptDO = AssetUtil.getInstance().getSiteDeptList((Object[]) null);
		// An empty result, or one without DepartmentDefinition rows, returns an empty map.
		if(!deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition")){
			Iterator deptsList = deptDO.getRows("DepartmentDefinition");
			while(deptsList.hasNext())
			{
				Row deptRow = (Row) deptsList.next();
				Long deptId = (Long)deptRow.get("DEPTID");
				String deptName = (String) deptRow.get("DEPTNAME");
				if(deptRow.get("SITEID") != null && sites.get(deptRow.get("SITEID")) != null ){
					deptName = deptName + ", "+ sites.get((deptRow.get("SITEID")));
				}
				deptListMap.put(deptId, deptName);
			}
		}
		return deptListMap;

	}
	
}
