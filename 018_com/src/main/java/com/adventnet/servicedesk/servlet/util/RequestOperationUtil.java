/*
 * Turns HTTP request parameters into help desk request data and back again.
 * setRequestDetailsinProperty copies the parameters into a Properties object, and
 * setPropertyDetailsToForm maps those properties onto a WorkOrderForm for an add or an edit. For
 * reading, generateGetDetails or getAllWorkorders turn a stored work order DataObject into an
 * ordered LinkedHashMap, which generateXMLOutput or generateXMLOutputForView then write as XML.
 * The form mapping follows the field details that getTemplateFields returns for the chosen
 * template, and names given by the caller (technician, requester, site, group, category, priority
 * and similar) are resolved to database IDs through lookup helpers here and in other utility
 * singletons. On edit the literal NULL asks for a field to be cleared, which is stored as "0";
 * mandatory fields left unset are collected and written to the system log.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come from getInstance, which may hand back a registered subclass. The protected
 * methods setRequesterAndSite, setAssetIDToForm, getRequesterID and addSiteToRequestDetails are
 * the points such a subclass can override to change requester, site and asset handling. The class
 * keeps no per-call state beyond the cached instance and the logger, so results pass between
 * methods through arguments such as the Properties, the form, the template map and the output map.
 */
public class RequestOperationUtil
{  
    
    /**
     * Cached singleton, written once by getInstance while it holds the class lock; it stays null
     * until the first getInstance call.
     */
    private static RequestOperationUtil requestOperationUtil = null;
    /**
     * Protected rather than private so that a subclass, which getInstance may load by key, can
     * call it.
     */
    protected RequestOperationUtil()
    {
        
    }
    
    /**
     * Synchronized so that two threads making the first call cannot both build an instance. The
     * first call asks ServiceDeskUtil for a class registered under the REQUESTOPERATION_UTIL key,
     * and the cast requires that class to extend RequestOperationUtil. When the lookup gives null
     * the base class is created instead, and later calls return the cached object without any
     * lookup.
     */
    public synchronized static RequestOperationUtil getInstance()  throws Exception
    {
        if (null == requestOperationUtil) {
            ServiceDeskUtil.getInstance();
            requestOperationUtil = (RequestOperationUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTOPERATION_UTIL", null);
            if (requestOperationUtil == null)
            {
                requestOperationUtil = new RequestOperationUtil();
            }
        }
        return requestOperationUtil;
    }
    
    private static Logger logger = Logger.getLogger(RequestOperationUtil.class.getName());
    public static final String STRING_EMPTY = "";
    /**
     * The literal text callers send to ask that a field be cleared; most checks here compare it
     * case-sensitively.
     */
    public static final String STRING_NULL = "NULL";
    /**
     * The ID written to the form when a cleared field must be stored as empty, as when priority,
     * level or technician is set to NULL during an edit.
     */
    public static final String STRING_ZERO = "0";
    /**
     * OPERATIONSTATUS and MESSAGE name the two entries that generateXMLOutputForView writes first
     * and keeps out of its Details block; STRING_SUCCESS and STRING_FAILURE are the values stored
     * under OPERATIONSTATUS.
     */
    public static final String STRING_OPERATIONSTATUS = "OPERATIONSTATUS";
    public static final String STRING_SUCCESS = "Success";
    public static final String STRING_FAILURE = "Failure";
    public static final String STRING_MESSAGE = "MESSAGE";
    /**
     * Property key holding the work order ID; setWorkLogProperty reads it with exactly this case
     * when it links a work log to its request.
     */
    public static final String STRING_WORKORDERID = "workOrderID";

    /**
     * Returns the value of returnColumn from tableName for the row whose columnName matches the
     * value, as given back by DBUtilities.getResultObject. A null or empty value returns null
     * without running a query. Any failure, including a returnColumn whose value is not a String
     * and so fails the cast, is logged and also returns null. Example: ("PriorityDefinition",
     * "PRIORITYID", "2", "PRIORITYNAME") looks up priority 2 and returns its name.
     */
    public String getNameForID(String tableName,String columnName,String value,String returnColumn)
    {
        String serviceDeskName = null;
        if(value!=null && !value.equals(STRING_EMPTY))
        {
            try
            {
                // The value is trimmed first, so spaces around the caller's text do not take part
                // in the match.
                Criteria criteria = new Criteria(new Column(tableName,columnName),value.trim(),0);
                serviceDeskName = (String) DBUtilities.getInstance().getResultObject(tableName,criteria,returnColumn);
            }    
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Exception for the column {0} while fetching the id for the value : {1} ",new Object[]{columnName, value});
                logger.log(Level.SEVERE,"Exception trace : ",e);
            }
        }
        return serviceDeskName;
    }
    
    /**
     * Overload for values read from DataObject rows; generateGetDetails casts its arguments to
     * Object so this version is the one chosen. A non-null value is turned into text with
     * String.valueOf, so a Long 5 becomes "5", and is then handled by the String version. The
     * empty-string check here only matches a value that is itself an empty String.
     */
    public String getNameForID(String tableName,String columnName,Object value,String returnColumn)
    {
        if(value!=null && !value.equals(STRING_EMPTY))
        {
            return getNameForID(tableName, columnName, String.valueOf(value), returnColumn);
        }
        return null;
    }
    
    /**
     * Finds the USER_ID of an ACTIVE user whose FIRST_NAME matches the trimmed name, with the
     * query joining AaaUser to SDUser on USER_ID = USERID and SDUser to HelpDeskCrew on USERID =
     * TECHNICIANID. When several users match, the first value in the result is returned. A null or
     * empty name skips the query and returns null; any exception is logged and null is returned.
     */
    public Object getTechIdWithName(String name)
    {
        Object serviceDeskId = null;
        try
        {
            if (name != null && !name.equals("")) {
                SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
                sq.addSelectColumn(new Column("AaaUser", "USER_ID"));

                Join j1 = new Join("AaaUser", "SDUser",
                        new String[] { "USER_ID" }, new String[] { "USERID" },
                        2);
                sq.addJoin(j1);

                Join j2 = new Join("SDUser", "HelpDeskCrew", new String[] { "USERID" }, new String[] { "TECHNICIANID" }, 2);
                sq.addJoin(j2);

                Criteria c1 = new Criteria(new Column("AaaUser", "FIRST_NAME"), name.trim(), 2, false);
                Criteria c2 = new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", 2, false);
                c1 = c1.and(c2);
                sq.setCriteria(c1);

                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote()
                        .get(sq);
                serviceDeskId = dObj.getFirstValue("AaaUser", "USER_ID");
            }
        }    
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while fetching tech id for name : "+name, e);
        }
        return serviceDeskId;
    }
    
    /**
     * Resolves a site name to its ORG_ID by querying SDOrganization joined with SiteDefinition on
     * ORG_ID = SITEID, matching the trimmed NAME and requiring SiteDefinition.ISDELETED to be
     * false. The technician branch of setPropertyDetailsToForm calls it with values that are
     * neither empty nor NULL. Exceptions are logged and leave the result null.
     */
    public Object getSiteIdForName(String name)
    {
        Object serviceDeskId = null;
        try
        {
            if (name != null && !name.equals("")) {
                SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
                sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
                sq.addSelectColumn(new Column("SiteDefinition", "*"));

                Join j1 = new Join("SDOrganization", "SiteDefinition",
                        new String[] { "ORG_ID" }, new String[] { "SITEID" },
                        2);
                sq.addJoin(j1);

                Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), name.trim(), 2, false);
                c1 = c1.and(new Criteria(new Column("SiteDefinition", "ISDELETED"), Boolean.FALSE,
                        0));
                sq.setCriteria(c1);

                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote()
                        .get(sq);
                // When the result holds no SDOrganization table, as happens when no site matches,
                // the ID stays null instead of being read from an empty DataObject.
                if (dObj.containsTable("SDOrganization") == true) {
                    serviceDeskId = dObj.getFirstValue("SDOrganization", "ORG_ID");
                }
            } else if (name.equals(STRING_NULL)) {
                serviceDeskId = STRING_ZERO;
            }
        }    
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while fetching site id for site name : "+name, e);
        }
        return serviceDeskId;
    }
    
    /**
     * Reverse of getSiteIdForName: the id is turned into trimmed text, matched against
     * SDOrganization.ORG_ID with SiteDefinition joined on ORG_ID = SITEID, and the NAME of the
     * first returned row is given back. A null id returns null; exceptions are logged and also
     * return null.
     */
    public String getSiteNameForID(Object id)
    {
        String serviceDeskName = null;
        try
        {
            if(id != null)
            {
                SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
                sq.addSelectColumn(new Column("SDOrganization","ORG_ID"));
                sq.addSelectColumn(new Column("SDOrganization","NAME"));
                Join j1 = new Join("SDOrganization","SiteDefinition",new String[]{"ORG_ID"},new String[]{"SITEID"},2);
                sq.addJoin(j1);
                Criteria c1 = new Criteria(new Column("SDOrganization","ORG_ID"),String.valueOf(id).trim(),0);
                sq.setCriteria(c1);
                
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                serviceDeskName = (String)dObj.getFirstValue("SDOrganization","NAME");
            }    
        }    
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while fetching site id for site id : "+id, e);
        }
        return serviceDeskName;
    }
    
    /**
     * Parses reqID as a Long and, when WorkOrderUtil.checkTrash returns true for it, calls
     * workorderDelete and returns true. When checkTrash returns false the request is logged as
     * already being in trash and false is returned. A non-numeric reqID, or a failure in either
     * call, is logged and rethrown, so callers see the exception instead of false.
     */
    public boolean deleteRequest(String reqID) throws Exception
    {
        try
        {
            Long woID = new Long(reqID);
            if( WorkOrderUtil.getInstance().checkTrash(woID))
            {
                WorkOrderUtil.getInstance().workorderDelete(woID);
                return true;
            }
            else
            {
                logger.log(Level.INFO,"Workorder is already deleted to trash  -- "+woID);    
            }
        }     
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to delete request.",e);
            throw e;
        }
        return false;
    }
    
    /**
     * Writes the map as an XML response shaped as operation, then operationstatus and message,
     * then a Details element holding one propname element with a key attribute for each remaining
     * entry. The remaining entries follow in the map's insertion order, with each key lowercased
     * and both key and value passed through replaceSPLChar. A null map writes a single MESSAGE
     * element instead. The writer is closed at the end, so nothing more can be written to this
     * response; errors are logged and rethrown.
     */
    public void generateXMLOutputForView(HttpServletRequest request, HttpServletResponse response, LinkedHashMap hashOutput) throws Exception
    {
        try
        {
            // Content type and character encoding are set before getWriter is called, because the
            // servlet writer takes its encoding from the response at that moment.
            response.setHeader("Content-Type", "text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<operation>");
            if(hashOutput!=null)
            {
            // These two values are printed without replaceSPLChar, and a missing key prints the
            // text null because of string concatenation.
            pout.print("<operationstatus>"+hashOutput.get(STRING_OPERATIONSTATUS)+"</operationstatus>");
            pout.print("<message>"+hashOutput.get(STRING_MESSAGE)+"</message>");
            pout.print("<Details>");
                Iterator i = hashOutput.keySet().iterator();
                while(i.hasNext())
                {
                    String key = (String)i.next();
                    Object hashValue = hashOutput.get(key);
                    String value = null;
                    if(hashValue!=null)
                    {
                        value = String.valueOf(hashValue);
                    }

                    // Status and message were already printed above, so they are left out of
                    // Details here.
                    if(key.equals(STRING_MESSAGE) || key.equals(STRING_OPERATIONSTATUS))
                    {
                    //do nothing for the keys operationstatus and message
                    }
                    else
                    {    
                        pout.print("<propname key='"+ServiceDeskUtil.getInstance().replaceSPLChar(key.toLowerCase())+"'>"+ServiceDeskUtil.getInstance().replaceSPLChar(value)+"</propname>");
                    }    
                }
            pout.print("</Details>");
            }
            else
            {
                pout.print("<MESSAGE>Error while retreving details.No Data available to show</MESSAGE>");
            }
            pout.print("</operation>");
            pout.close();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to generate xml.",e);
            throw e;
        }
    }

    /**
     * Writes each map entry as its own element named after the lowercased key, in insertion order,
     * inside one operation root; for example {OPERATIONSTATUS=Failure, MESSAGE=Invalid Workorder
     * ID} produces an operationstatus element followed by a message element. Keys must be Strings
     * because of the cast. Both element names and values pass through replaceSPLChar. A null map
     * writes a fixed MESSAGE element, and errors are logged and rethrown.
     */
    public void generateXMLOutput(HttpServletRequest request, HttpServletResponse response, LinkedHashMap hashOutput) throws Exception
    {
        try
        {
            response.setHeader("Content-Type", "text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<operation>");
            if(hashOutput!=null)
            {
                Iterator i = hashOutput.keySet().iterator();
                while(i.hasNext())
                {
                    String key = (String)i.next();
                    Object hashValue = hashOutput.get(key);
                    String value = null;
                    if(hashValue!=null)
                    {
                        value = String.valueOf(hashValue);
                    }
                    String elementName = ServiceDeskUtil.getInstance().replaceSPLChar(key.toLowerCase());
                    pout.print("<"+elementName+">"+ServiceDeskUtil.getInstance().replaceSPLChar(value)+"</"+elementName+">");
                }
            }
            else
            {
                pout.print("<MESSAGE>Error in operation.No Data available to show</MESSAGE>");
            }
            pout.print("</operation>");
            pout.close();
        }    
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to generate xml.",e);
            throw e;
        }
    }
    
    /**
     * Formats epoch milliseconds with the pattern dd MMM yyyy, HH:mm:ss in the JVM's default time
     * zone and locale. Null, 0 and -1 are treated as no date and return null, so 0 does not print
     * the epoch. A new SimpleDateFormat is built on each call, so no instance of that
     * non-thread-safe class is shared between threads.
     */
    public String convertLongToDate(Long datevalue) throws Exception
    {
        if(datevalue!=null && datevalue.longValue()!=0L && datevalue.longValue()!=-1L)
        {
            return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(datevalue.longValue()));
        }
        return null;
    }
   
    /**
     * Returns the keys of hm whose value equals value, joined with commas in the map's iteration
     * order, or an empty string when none match. For example {a=1, b=2, c=1} with value 1 gives
     * a,c or c,a depending on the HashMap order. The first matching key is cast to String; later
     * keys are appended through string concatenation.
     */
    public String getKeyFromValue(HashMap hm, Object value){
	String key ="";
	for(Object val:hm.keySet())
	{
            if(hm.get(val).equals(value))
            {
                if(key.equals(""))
                {
                    key =(String)val;
                }
                else
                {
                    key = key+","+val;
                }
            }
        } 
	return key;
    }
    
    /**
     * Reconciles the category, subcategory and item on the form with the CSI model returned by
     * WorkOrderUtil.getCSIModel. It first clears children that lack a parent, then, when any of
     * the three is set, looks the IDs up in the model and clears everything from the first level
     * that does not fit. On add a cleared value is null; on edit it is "0". The three values are
     * written back at the end, and an exception is printed and leaves the form as it was.
     */
    public void CheckCSIMap(WorkOrderForm form, boolean isAdd)
    {
        try
	{
		String category = form.getCategory();
            	String subCategory = form.getSubCategory();
            	String item = form.getItem();
                        
                boolean isCatCompatible = false;
                boolean isSubCatCompatible = false;
                boolean isItemCompatible = false;
            
            if(isAdd)//During Add request
            {
                // Add: without a category both children are dropped, and without a subcategory the
                // item is dropped, so an item is not kept without its parents.
                if(category !=null && !category.equals(""))
                {
                    if(subCategory == null || subCategory.equals(""))
                    {
                        item = null;
                    }
                }
                else
                {
                    subCategory = null;
                    item = null;
                }
            }
            else//During Edit request
            {
                // Edit: the same rule with "0" as the empty marker. Example: category "0",
                // subcategory "7" and item "9" all become "0". When the category is missing, a
                // null subcategory or item stays null here.
                if(category!=null &&!category.equals("0"))
                {
                    if(subCategory==null || subCategory.equals("0"))
                    {
                        item = "0" ;
                    }
                }
                else
                {
                    if(subCategory!=null)
                    {
                        subCategory = "0" ;
                    }
                    if(item !=null)
                    {
                        item = "0" ;
                    }
                }
            }
            
            // The model is read when at least one of the three holds a real ID, that is neither
            // null, empty nor "0"; otherwise the values from the step above are written back
            // unchanged.
            if( (category!=null && !category.equals("") && !category.equals("0")) || (subCategory!=null && !subCategory.equals("") && !subCategory.equals("0")) || (item!=null && !item.equals("") && !item.equals("0")))
            {
                JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
                if(csiJSON != null)
                {
                    // The model is a JSON object keyed by category ID; element 1 of each
                    // category's array is an object keyed by subcategory ID, and element 1 of each
                    // subcategory's array is an object keyed by item ID. The three flags record
                    // whether each level was found under its parent.
                    Iterator catIterator = csiJSON.keys();
                    while (catIterator.hasNext()) {
                        String catId = (String) catIterator.next();
                        if (catId.equals(category)) {
                            isCatCompatible = true;
                            JSONArray catArr = csiJSON.getJSONArray(catId);
                            JSONObject subCatJsonObject = catArr.getJSONObject(1);
                            Iterator subCatIterator = subCatJsonObject.keys();
                            while (subCatIterator.hasNext()) {
                                String subCatId = (String) subCatIterator.next();
                                if (subCatId.equals(subCategory)) {
                                    isSubCatCompatible = true;
                                    JSONArray subCatArr = subCatJsonObject.getJSONArray(subCatId);
                                    JSONObject itemJsonObject = subCatArr.getJSONObject(1);
                                    Iterator itemIterator = itemJsonObject.keys();
                                    while (itemIterator.hasNext()) {
                                        String itemId = (String) itemIterator.next();
                                        if (itemId.equals(item)) {
                                            isItemCompatible = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Outcome by the first failing level: an unknown category clears all three, a
                    // known category with a subcategory not under it clears subcategory and item,
                    // and a known subcategory with an item not under it clears the item. Example
                    // on add: category "3" found but subcategory "8" absent under it leaves
                    // subcategory and item null.
                    if(isCatCompatible)//Category exists in the CSI model
                    {
                        if(!isSubCatCompatible)//SubCategory does not belong to the category
                        {
                            if(isAdd)//During Add request
                            {
                                subCategory = null;
                                item = null;
                            }
                            else//During Edit request
                            {
                                subCategory = "0" ;
                                item = "0" ;
                            }
                        }
                        else if(!isItemCompatible)//Item does not belong to the subcategory
                        {
                            if(isAdd)//During Add request
                            {
                                item = null;
                            }
                            else//During Edit request
                            {
                                item = "0" ;
                            }
                        }
                    }
                    else                                //Category does not exist in the CSI model
                    {
                        if(isAdd)//During Add request
                        {
                            category = null;
                            subCategory = null;
                            item = null;
                        }
                        else//During Edit request
                        {
                            category = "0" ;
                            subCategory = "0" ;
                            item = "0" ;
                        }
                    }
                }
            }
            form.setCategory(category);
            form.setSubCategory(subCategory);
            form.setItem(item);
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
    }
    
    /**
     * Builds the user search query from the map's name, email and isTech entries; isTech must hold
     * a Boolean, because unboxing a missing value throws before the try block. Name and email each
     * add a condition on AaaUser.FIRST_NAME and AaaContactInfo.EMAILID, combined with and when
     * both are present. When neither is present null is returned, so no search without a name or
     * email is built. The result is also limited to SDUser.STATUS ACTIVE and sorted on FIRST_NAME.
     */
    public SelectQuery getUserSQL(HashMap userMap) throws Exception
    {
        String name = (String) userMap.get("name");
        String email = (String) userMap.get("email");
        boolean isTech = (Boolean) userMap.get("isTech");

        SelectQuery sq = null;
        try
        {
            Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            Criteria criteria1 = null;
            Criteria criteria2 = null;
            Criteria criteria = null;
            if (name != null && !name.equals("")) {
                criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, false);
            }
            if (email != null && !email.equals("")) {
                criteria2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false);
            }
            if (criteria1 != null && criteria2 != null) {
                criteria = criteria1.and(criteria2);
            } else if (criteria1 != null) {
                criteria = criteria1;
            } else if (criteria2 != null) {
                criteria = criteria2;
            }
            if (criteria == null) {
                return null;
            }
            
            if (criteria != null) {
                c1 = c1.and(criteria);
            }
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            String[] joinCol3 = {"USER_ID"};
            String[] joinCol4 = {"CONTACTINFO_ID"};
            String[] joinCol5 = {"CONTACTINFO_ID"};
            // The query joins AaaUser to SDUser, optionally to HelpDeskCrew, and through
            // AaaUserContactInfo to AaaContactInfo so the email condition has a table to apply to.
            sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
            sq.addJoin(j);
            // With isTech true the HelpDeskCrew join on USERID = TECHNICIANID is added, which is
            // how a technician search differs from a requester search.
            if (isTech) {
                Join j3 = new Join("SDUser", "HelpDeskCrew", new String[]{"USERID"}, new String[]{"TECHNICIANID"}, 2);
                sq.addJoin(j3);
            }
            Join j1 = new Join("AaaUser", "AaaUserContactInfo", joinCol1, joinCol3, 2);
            sq.addJoin(j1);
            Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol4, joinCol5, 2);
            sq.addJoin(j2);
            sq.setCriteria(c1);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), Boolean.TRUE));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return sq;
    }
    
    /**
     * Runs the query from getUserSQL through DataAccessUtil.get and returns the DataObject; any
     * exception is printed and null is returned, which getUserID treats as no match.
     */
    public DataObject getUserDO(HashMap userMap) throws Exception {
        DataObject userDO = null;
        try
        {
            SelectQuery sq = this.getUserSQL(userMap);
            userDO = DataAccessUtil.getInstance().get(sq);
        
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return userDO;
    }
    
    /**
     * Runs the user search and writes the outcome back into the same map, which is also returned.
     * hasMultipleRows records whether more than one AaaUser row matched. From the row given by
     * getRow, USER_ID is stored as text and name is replaced with the stored FIRST_NAME, so its
     * case may change. When nothing matches, USER_ID is left as it was, so callers check both
     * containsKey and the value. Exceptions are printed and the map is returned as it stands.
     */
    public HashMap getUserID(HashMap userMap)
    {
        
        try
        {
            String name = (String) userMap.get("name");
            String email = (String) userMap.get("email");
            boolean isTech = (Boolean) userMap.get("isTech");
            logger.log(Level.FINE, "Inside getUserID and name is {0},email is {1} isTech is {2}", new Object[]{name, email, isTech});
            DataObject userDO = this.getUserDO(userMap);
            logger.log(Level.FINE, "Inside getUserID and do is {0} ", userDO);
            if (userDO != null) {
                Row row = null;
                Iterator itr = null;
                if (userDO.containsTable("AaaUser")) {
                    row = userDO.getRow("AaaUser");
                    itr = userDO.getRows("AaaUser");
                    int rowCount = 0;
                    // The loop only counts rows; the row used for the IDs was already taken above
                    // with getRow.
                    while (itr.hasNext()) {
                        Row userRow = (Row) itr.next();
                        rowCount++;
                    }
                    if (rowCount > 1) {
                        userMap.put("hasMultipleRows", true);
                    } else {
                        userMap.put("hasMultipleRows", false);
                    }
                }
                if (row != null) {
                    String user_ID = String.valueOf((Long) row.get("USER_ID"));
                    name = (String) row.get("FIRST_NAME");
                    logger.log(Level.FINE, "Inside servicedesk util getUserID and user_ID is {0} ,name is{1} ", new Object[]{user_ID, name});
                    userMap.put("USER_ID", user_ID);
                    userMap.put("name", name);
                }

            }
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return userMap;
    }
    
    /**
     * Two-pass lookup that leaves its result in the caller's map under USER_ID, since getUserID
     * changes and returns the same map object. Pass one searches by name and email together; when
     * no USER_ID results, name is blanked and a second search runs on email alone. Example: name
     * Ann with an email whose owner is stored under another first name fails pass one, is found by
     * pass two, and name then holds the stored first name. Exceptions are printed and the map
     * keeps what was written so far.
     */
    public void getUserIDForName(HashMap userMap) 
    {
        String id = null;
        try 
        {
            //Step 1: Check with name and email
            String name = (String) userMap.get("name");
            // Name and email are kept in locals so the given name can be restored after the
            // email-only pass has blanked it.
            String email = (String) userMap.get("email");
            // A missing isTech makes this unboxing throw, so the method ends in the catch block
            // before any search runs.
            boolean isTech = (Boolean) userMap.get("isTech");
            //Criteria Step 1
            userMap = this.getUserID(userMap);
            if(userMap.containsKey("USER_ID"))
            {
                id = (String)userMap.get("USER_ID");
            }
            //Step 2: Check only with email
            if (id == null || id.equals("")) 
            {
                // Blanking name instead of removing it makes getUserSQL skip the name condition
                // and keep only the email one. With a null email the second pass repeats the first
                // search.
                if (email != null) 
                {
                    userMap.put("name", "");
                }    
                //Criteria Step 2
                userMap = this.getUserID(userMap);
                if(userMap.containsKey("USER_ID"))
                {
                    id = (String)userMap.get("USER_ID");
                }
                //Step 3: Restore the given name when no user was found
                if (id == null || id.equals("")) 
                {
                    userMap.put("name", name);
                    
                }
            
            }
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Hook left empty in this class. setPropertyDetailsToForm calls it under isMSPLicense and then
     * reads Long values under siteId and accountId from the same Properties, so with this body
     * those are whatever the Properties held before the call, or null when absent.
     */
    protected void setRequesterAndSite(Properties requestProp) {
        
    }
    
    /**
     * Hook that turns the asset text into configuration item IDs with
     * WorkOrderToCIUtil.getIDsForCINames and stores them as the form's selected CIs. Null or empty
     * text leaves the form unchanged, and siteID is not read in this body.
     */
    protected void setAssetIDToForm(WorkOrderForm wof, String keyvalue , Long siteID) throws Exception
    {
        logger.log(Level.FINE,"Inside aet req and asset is {0}",keyvalue);
        if(keyvalue!=null && !"".equals(keyvalue))
        {
            String selectedCIs = WorkOrderToCIUtil.getInstance().getIDsForCINames(keyvalue);
            wof.setSelectedCIs(selectedCIs);
        }
    }
    
    /**
     * Builds a GetRequestDetails request for an existing work order and delegates to the
     * Properties version. Because the operation is GetRequestDetails, that version does not use
     * reqTemplate and resolves the template again from workOrderID. A failure, such as a null
     * template ID that makes toString throw, is logged and returns null.
     */
    public HashMap getTemplateFields(String woID)
    {
        try
        {
           Properties prop = new Properties();
           prop.setProperty("workOrderID", woID);
           prop.setProperty("operation", "GetRequestDetails");
           prop.setProperty("reqTemplate", WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID).toString());
           return getTemplateFields(prop);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Inside getTemplateFields and exception caught is ",ex);
        }
        return null;
    }
    
    /**
     * Chooses a template ID for the request and returns a map from field name to FieldDetail for
     * the fields the template shows, plus the chosen ID under TEMPLATE_ID. The template name is
     * taken from reqtemplate, then requesttemplate, then reqTemplate, using the case-sensitive
     * Properties keys. The operation decides both the template source and the field mode: view for
     * GetRequestDetails or GET_REQUEST, edit for updates, and null for add unless the memo is XLS
     * Import. Exceptions are logged and the map built so far is returned, which may be empty.
     */
    public HashMap getTemplateFields(Properties requestProp) {
        HashMap templateHash = new HashMap();
        String reqtemplate = requestProp.getProperty("reqtemplate") != null ? requestProp.getProperty("reqtemplate") : requestProp.getProperty("requesttemplate");
        if (reqtemplate == null) {
            reqtemplate = requestProp.getProperty("reqTemplate");
        }
        String commandStr = requestProp.getProperty("operation");
        try {
            Object requestTemplateID = null;
            String uType = HdServiceDeskUtil.getInstance().getUserType();
            ArrayList<FieldDetail> fdList = new ArrayList<FieldDetail>();

            HdServiceDeskUtil.getInstance().getUserId();
            // A named template is looked up for operations other than GetRequestDetails,
            // UpdateRequest and EditRequest, so an add can pick its template by name while those
            // three operation names keep the template stored on the work order.
            if (reqtemplate != null && !reqtemplate.equals("") && !commandStr.equalsIgnoreCase("GetRequestDetails") && !commandStr.equalsIgnoreCase("UpdateRequest") && !commandStr.equalsIgnoreCase("EditRequest")) {
                Object serviceDeskId = null;
                serviceDeskId = APIUtil.getInstance().getIdForKey("RequestTemplate_List", "TEMPLATENAME",
                        reqtemplate, "TEMPLATEID");
                // For requesters the named template is dropped unless it is listed in
                // templateDefinition or the user may use its parent service, and the default
                // template is then used instead.
                if (uType.equals("Requester") && serviceDeskId != null) {
                    Long tempServiceID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), serviceDeskId, 0), "PARENT_SERVICE");
                    boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(tempServiceID, (Long) serviceDeskId);
                    if (!WorkOrderUtil.getInstance().templateDefinition().containsKey((Long) serviceDeskId) && !canUseService) {
                        serviceDeskId = null;
                    }
                }

                if (serviceDeskId != null) {
                    requestTemplateID = serviceDeskId;
                    logger.log(Level.FINE, "Inside getTemplateFields & reqtemplate [not null] id  is : {0}", requestTemplateID);
                }
            } else if (commandStr.equalsIgnoreCase("AddRequest") || commandStr.equalsIgnoreCase("ADD_REQUEST")) {
                requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            } else if (commandStr.equalsIgnoreCase("EditRequest") || commandStr.equalsIgnoreCase("UpdateRequest") || commandStr.equalsIgnoreCase("EDIT_REQUEST") || commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")) {
                requestTemplateID = (Object) (WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestProp.getProperty("workOrderID")));
            }
            // Final fallback, reached for an unknown template name, a template denied to a
            // requester, or an operation name that matched no branch above.
            if (requestTemplateID == null) {
                requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }

            // Catalog templates take their field details from ServiceTemplateUtil and others from
            // WOTemplateUtil; the work order ID and a mode are passed when editing or viewing.
            Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) requestTemplateID);

            if (commandStr != null) {
                if (commandStr.equalsIgnoreCase("AddRequest") || commandStr.equalsIgnoreCase("ADD_REQUEST")) {
                    // An XLS Import memo on add reads the plain template fields in edit mode,
                    // whether or not the template is a catalog one.
                    if ("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) {
                        fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null, "edit", null);
                    } else if (isCatalogTemplate) {
                        fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null, null, null);
                    } else {
                        fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null, null, null);
                    }
                } else if (commandStr.equalsIgnoreCase("UpdateRequest") || commandStr.equalsIgnoreCase("EditRequest") || commandStr.equalsIgnoreCase("EDIT_REQUEST")) {
                    if (isCatalogTemplate) {
                        fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, (String) requestProp.getProperty("workOrderID"), "edit", (Long) null);
                    } else {
                        fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, (String) requestProp.getProperty("workOrderID"), "edit", (Long) null);
                    }
                } else if (commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")) {
                    if (isCatalogTemplate) {
                        fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, (String) requestProp.getProperty("workOrderID"), "view", (Long) null);
                    } else {
                        fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, (String) requestProp.getProperty("workOrderID"), "view", (Long) null);
                    }
                }
            } else {
                logger.log(Level.FINE, "Inside getTemplateFields and command is null");
            }
            // Fields at position -1 are not placed on the template and are left out, except
            // RESOLUTION, which is kept, and STATUSID, which is kept when viewable for a get
            // operation or editable for any other. Example: a STATUSID field at position -1 that
            // is not editable during EditRequest is left out, so setPropertyDetailsToForm then
            // ignores a status parameter.
            if (fdList != null) {
                Iterator<FieldDetail> fdIter = fdList.iterator();
                while (fdIter.hasNext()) {
                    FieldDetail fd = fdIter.next();
                    if (fd.getPosition() != -1) {
                        templateHash.put(fd.getName(), fd);
                    } else {
                        if (fd.getName().equals("RESOLUTION")) {
                            templateHash.put(fd.getName(), fd);
                        } else if (fd.getName().equals("STATUSID")) {
                            if (commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")) {
                                if (fd.getViewable()) {
                                    templateHash.put(fd.getName(), fd);
                                }
                            } else {
                                if (fd.getEditable()) {
                                    templateHash.put(fd.getName(), fd);
                                }
                            }
                        }
                    }
                }
            }

            // TEMPLATE_ID is added after the fields, so an exception before this line returns a
            // map without it.
            templateHash.put("TEMPLATE_ID", requestTemplateID);
            logger.log(Level.FINE, "Inside getTemplateFields and templateHash at end is {0}", templateHash);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inside getTemplateFields and exception thrown is ", ex);
        }
        return templateHash;
    }
    
    /**
     * Maps the request properties onto wof for an add (isAdd true) or an edit. It loads the
     * template fields and walks the properties once, applying those whose key matches a known name
     * case-insensitively and, for most fields, whose template holds that field. It then resolves
     * CSI, technician, requester, callback URL and group, sets user-defined fields, reconciles the
     * CSI values and fills catalog resource answers. Mandatory fields left unset are written to
     * the system log. Exceptions are printed and rethrown; the returned map is created empty in
     * this body.
     */
    public LinkedHashMap setPropertyDetailsToForm(Properties requestProp, WorkOrderForm wof, boolean isAdd) throws Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String uType = HdServiceDeskUtil.getInstance().getUserType();
        try {
            HashMap templateHash = this.getTemplateFields(requestProp);
            // With no template fields the method returns at once; the new WorkOrderForm goes to
            // the local parameter only, so the caller's form keeps its previous contents.
            if (templateHash == null || templateHash.size() == 0) {
                wof = new WorkOrderForm();
                logger.log(Level.FINE, "Inside setRequestDetails &  templateHash is null");
                return hashOutput;
            }

            // The template ID is written as text to the form and also read back as the Long that
            // getTemplateFields put under TEMPLATE_ID.
            wof.setReqTemplate(String.valueOf(templateHash.get("TEMPLATE_ID")));
            
            Long templateId = (Long)templateHash.get("TEMPLATE_ID");
            Boolean isServiceTemplate = false;
            // For catalog templates the parent service is recorded on the form; setWorkOrderUDF
            // later uses that service ID to decide whether the GUDF fields are filled, and the
            // service property in the loop is then ignored.
            if(ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){
                isServiceTemplate = true;
                Long serviceId = null;
                serviceId = ServiceTemplateUtil.getInstance().getParentService(templateId);
                wof.setRequestServiceId(serviceId);
            }
            // The template's tasks are fetched as one string and stored on the form.
            wof.setTmplTaskId(TemplateTaskUtils.getInstance().getTemplateTasksAsString(String.valueOf(templateHash.get("TEMPLATE_ID"))));
            logger.log(Level.FINE, "Inside setRequestDetails & templateHash at end  is : {0}", templateHash);
            String tableName = "";

            String group = null;
            String subcategory = null;
            String item = null;
            Long mspSiteId = null;
            Long mspAccountId = null;
            ServiceDeskUtil.getInstance();
            // Under isMSPLicense the site and account come from setRequesterAndSite instead of a
            // site parameter, and the site key in the loop below does nothing under that license.
            if (ServiceDeskUtil.isMSPLicense()) {
                setRequesterAndSite(requestProp);
                mspSiteId = (Long) requestProp.get("siteId");
                mspAccountId = (Long) requestProp.get("accountId");
                wof.setSiteID(String.valueOf(mspSiteId));
            }
            // Display names of mandatory fields left unset; they are joined into one log message
            // at the end.
            ArrayList toFill = new ArrayList();
            // Properties enumeration order is not defined, so a branch below cannot rely on
            // another key having been handled first; group is therefore only recorded in the loop
            // and resolved after it, once the site is known.
            Enumeration e = requestProp.keys();
            while (e.hasMoreElements()) {
                String keyname = (String) e.nextElement();
                String keyvalue = requestProp.getProperty(keyname);
                logger.log(Level.FINE, "Key name : {0}, key value : {1}", new Object[]{keyname, keyvalue});
                // title is applied whether or not the template has TITLE, while subject needs the
                // TITLE field. On add an empty or NULL value falls back to the template's default
                // title, and with neither the field is listed as Subject; on edit NULL lists
                // Subject and leaves the current title. Example on add: an empty subject with a
                // template default of Printer issue sets the title to Printer issue.
                if (keyname.equalsIgnoreCase("title") || (keyname.equalsIgnoreCase("subject") && templateHash.containsKey("TITLE"))) {
                    logger.log(Level.FINE, "Inside subject and title at start is {0}", keyvalue);
                    FieldDetail fd = (FieldDetail) templateHash.get("TITLE");
                    if (isAdd) {
                        if (((fd != null && fd.getValue() != null && !fd.getValue().equals("")))
                                || (((keyvalue != null && !keyvalue.equals("") && !keyvalue.equals("NULL"))))) {
                            if ((fd != null && fd.getValue() != null && !fd.getValue().equals("")) && (keyvalue == null || keyvalue.equals("") || keyvalue.equals("NULL"))) {
                                keyvalue = (String) fd.getValue();
                            }
                        } else {
                            toFill.add("Subject");
                        }
                    } else {
                        if (keyvalue.equals("NULL")) {
                            toFill.add("Subject");
                        }
                    }
                    logger.log(Level.FINE, "Inside subject and title at end is {0}", keyvalue);
                    if (keyvalue != null && !keyvalue.equals("") && !keyvalue.equals("NULL")) {
                        wof.setTitle(keyvalue);
                    }
                } else if (keyname.equalsIgnoreCase("description") && templateHash.containsKey("DESCRIPTION")) {
                    logger.log(Level.FINE, "Inside description at start is {0}", keyvalue);
                    FieldDetail fd = (FieldDetail) templateHash.get("DESCRIPTION");
                    if (keyvalue != null && !keyvalue.equals("") && !keyvalue.equals("NULL")) {
                        String description = keyvalue.toString();
                        description = description.replaceAll("\n", "<br />");
                        description = description.replaceAll("\r", " ");
                        wof.setDescription(description);
                    } else {
                        // On add an empty value takes the template's default description, stored
                        // without the line-break conversion; on edit NULL stores "0" as the
                        // description.
                        if (isAdd && !(fd.getValue() == null || fd.getValue().equals("")) && (keyvalue == null || keyvalue.trim().equals(""))) {
                            keyvalue = (String) fd.getValue();
                        }

                        if ((keyvalue != null && !keyvalue.equals("")) && (keyvalue != null && !keyvalue.equals("NULL"))) {
                            wof.setDescription(keyvalue);
                        } else if (!isAdd && keyvalue.equals("NULL")) {
                            wof.setDescription(STRING_ZERO);
                        }

                        logger.log(Level.FINE, "description in getDescription form is{0}", wof.getDescription());
                    }
                } else if (keyname.equalsIgnoreCase("resolution") && templateHash.containsKey("RESOLUTION") && uType.equals("Technician") & ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) {
                    FieldDetail fd = (FieldDetail) templateHash.get("RESOLUTION");
                    String resolution = null;
                    if ((keyvalue != null && !keyvalue.equals("")) && (keyvalue != null && !keyvalue.equals("NULL"))) {
                        resolution = keyvalue;
                        resolution = resolution.replaceAll("\n", "<br />");
                        resolution = resolution.replaceAll("\r", " ");
                        wof.setResolution(resolution);
                    } else if ((fd.getValue() != null && !fd.getValue().equals("")) && (keyvalue == null || keyvalue.trim().equals(""))) {
                        wof.setResolution((String) fd.getValue());
                    }
                } else if (keyname.equalsIgnoreCase("priority") && templateHash.containsKey("PRIORITYID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("PRIORITYID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setPriority(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Priority");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().priorityDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setPriority(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Priority");
                    }
                } else if (keyname.equalsIgnoreCase("level") && templateHash.containsKey("LEVELID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("LEVELID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setLevel(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Level");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().levelDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setLevel(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Level");
                    }
                } else if (keyname.equalsIgnoreCase("status") && templateHash.containsKey("STATUSID")) {
                    logger.log(Level.FINE, "Inside set req details and status is {0}", keyvalue);
                    Object serviceDeskId = null;
                    boolean statusBool = false;
                    boolean closeBool = false;
                    boolean resolveBool = false;
                    serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().statusDefinition(), keyvalue);
                    if (serviceDeskId != null && HdServiceDeskUtil.getInstance().getStatusID("Open").equals((Long) serviceDeskId) && !isAdd) {
                        boolean canOpen = this.canReopenRequest((String) requestProp.get("workOrderID"), String.valueOf(serviceDeskId));
                        logger.log(Level.INFO, "Inside set req details and canOpen is {0}", canOpen);
                        if (!canOpen) {
                            serviceDeskId = null;
                        }
                    } else if (serviceDeskId != null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                        closeBool = ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest");
                        resolveBool = ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest");
                        if (closeBool == false) {
                            serviceDeskId = null;
                        } else if ("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) {
                            String resolvedDate = requestProp.getProperty("resolveddate");
                            String completedDate = requestProp.getProperty("completeddate");
                            if (resolveBool && (resolvedDate != null && !"".equals(resolvedDate))) {
                                wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(resolvedDate));
                                if (completedDate != null && !"".equals(completedDate)) {
                                    wof.setCompletedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                                }
                            } else {
                                if (resolveBool) {
                                    wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                                }
                                wof.setCompletedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                            }
                        }
                    } else if (serviceDeskId != null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
                        resolveBool = ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest");
                        if (resolveBool == false) {
                            serviceDeskId = null;
                        } else if ("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) {
                            String date = requestProp.getProperty("resolveddate");
                            wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(date));
                        }
                    } else if (serviceDeskId != null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Onhold"))) {
                        statusBool = ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer");
                        if (statusBool == false) {
                            serviceDeskId = null;
                        }
                    }
                    logger.log(Level.INFO, "Inside set req details and statusid at end is {0}", serviceDeskId);
                    if (serviceDeskId != null) {
                        wof.setStatus(String.valueOf(serviceDeskId));
                    }
                } else if (keyname.equalsIgnoreCase("mode") && templateHash.containsKey("MODEID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("MODEID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setModeID(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Mode");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setModeID(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Mode");
                    }
                } else if (keyname.equalsIgnoreCase("urgency") && templateHash.containsKey("URGENCYID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("URGENCYID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setUrgency(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Urgency");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.urgencyDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setUrgency(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Urgency");
                    }
                } else if (keyname.equalsIgnoreCase("impact") && templateHash.containsKey("IMPACTID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("IMPACTID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setImpact(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Impact");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.impactDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setImpact(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Impact");
                    }
                } else if ((keyname.equalsIgnoreCase("impactDetails") || keyname.equalsIgnoreCase("impact details")) && templateHash.containsKey("IMPACTDETAILS")) {
                    FieldDetail fd = (FieldDetail) templateHash.get("IMPACTDETAILS");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setImpactDetails("-");
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("ImpactDetails");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        wof.setImpactDetails(keyvalue);
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("ImpactDetails");
                    }
                } else if ((keyname.equalsIgnoreCase("requesttype") || keyname.equalsIgnoreCase("request type")) && templateHash.containsKey("REQUESTTYPEID")) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("REQUESTTYPEID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setRequestType(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Request Type");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.requestTypeDefinition(), keyvalue);
                        if (serviceDeskId != null) {
                            wof.setRequestType(String.valueOf(serviceDeskId));
                        }
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Request Type");
                    }
                } else if (keyname.equalsIgnoreCase("site")) {
                    ServiceDeskUtil.getInstance();
                    if (!ServiceDeskUtil.isMSPLicense()) {
                        FieldDetail fd = (FieldDetail) templateHash.get("SITEID");
                        if (uType.equals("Requester")) {
                            if (fd != null && fd.getValue() != null) {
                                wof.setSiteID(String.valueOf(fd.getValue()));
                            } else {
                                String siteID = String.valueOf((Object) ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId()));
                                if (!siteID.equals("-1")) {
                                    wof.setSiteID(siteID);
                                }
                            }
                        } else if (uType.equals("Technician")) {
                            if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                                wof.setSiteID(STRING_ZERO);
                            } else {
                                Object serviceDeskId = null;
                                if (keyvalue != null && (!keyvalue.equals(STRING_NULL) && !keyvalue.equals(""))) {
                                    serviceDeskId = this.getSiteIdForName(keyvalue);
                                }
                                if (serviceDeskId != null) {
                                    wof.setSiteID(String.valueOf(serviceDeskId));
                                }
                            }
                        }
                    }
                } else if (keyname.equalsIgnoreCase("group") && templateHash.containsKey("GROUPID")) {
                    FieldDetail fd = (FieldDetail) templateHash.get("GROUPID");
                    if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                        wof.setGroup(STRING_ZERO);
                        if (fd.getMandatory() && keyvalue.equals("NULL")) {
                            toFill.add("Group");
                        }
                    } else if (keyvalue != null && !keyvalue.equals("")) {
                        group = keyvalue.trim();
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Group");
                    }
                } else if (keyname.equalsIgnoreCase("asset") && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    logger.log(Level.FINE, "Inside aet req and asset is {0}", keyvalue);
                    this.setAssetIDToForm(wof, keyvalue, mspSiteId);
                } else if ((keyname.equalsIgnoreCase("createddate") || keyname.equalsIgnoreCase("created date")) && templateHash.containsKey("CREATEDDATE")) {
                    if (keyvalue != null && !(keyvalue.equals("NULL") || keyvalue.equals(""))) {
                        String createdTime = "";
                        if ("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) {
                            createdTime = APIUtil.getInstance().parseXLSDateValue(keyvalue.toString());
                            wof.setCreatedTime(createdTime);
                        } else {
                            createdTime = APIUtil.getInstance().convertDateToLong(keyvalue.toString());
                            wof.setCreatedTime(createdTime);
                        }
                    }
                } else if ((keyname.equalsIgnoreCase("duebytime") || keyname.equalsIgnoreCase("DueByDate")) && templateHash.containsKey("DUEBYDATE")) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && (keyvalue != null && !(keyvalue.equals("NULL") || keyvalue.equals("")))) {
                        wof.setDueByDate(APIUtil.getInstance().convertDateToLong(keyvalue.toString()));
                    }
                } else if ((keyname.equalsIgnoreCase("frduebytime") || keyname.equalsIgnoreCase("Response DueBy Time")) && templateHash.containsKey("FR_DUETIME")) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && (keyvalue != null && !(keyvalue.equals("NULL") || keyvalue.equals("")))) {
                        wof.setFrDueByDate(APIUtil.getInstance().convertDateToLong(keyvalue.toString()));
                    }
                } else if (keyname.equalsIgnoreCase("memo")) {
                    wof.setMemo(keyvalue.toString());
                } else if (keyname.equalsIgnoreCase("service") && templateHash.containsKey("SERVICE")) {
                    if (!isServiceTemplate) {//Only non catalog templates take the service from the input; catalog templates take it from the template.
                        Object serviceDeskId = null;
                        FieldDetail fd = (FieldDetail) templateHash.get("SERVICE");
                        if (keyvalue != null && (keyvalue.equals("NULL") && isAdd == false)) {
                            wof.setIncidentService(STRING_ZERO);
                            if (fd.getMandatory() && keyvalue.equals("NULL")) {
                                toFill.add("Service");
                            }
                        } else if (keyvalue != null && !keyvalue.equals("")) {
                            // Service names are matched against the active service map, so an
                            // inactive or unknown service leaves the form unchanged.
                            serviceDeskId = SDUtil.getInstance().getKeyForValueFromMap(ServiceCatalogUtil.getInstance().getActiveServiceMap(), keyvalue);
                            if (serviceDeskId != null) {
                                wof.setIncidentService(String.valueOf(serviceDeskId));
                            }
                        } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                            toFill.add("Service");
                        }
                    }
                } else if (keyname.equalsIgnoreCase("interestedParty") && templateHash.containsKey("EMAILCC")) {
                    logger.log(Level.FINE, "API : Setting the email CC value to form : " + keyvalue);
                    if (keyvalue != null && (!keyvalue.equals("NULL") && !keyvalue.equals(""))) {
                        wof.setEmailCC(keyvalue);
                    }
                } else if (keyname.equalsIgnoreCase("editor") && templateHash.containsKey("EDITORID")) {
                    if (keyvalue != null && (!keyvalue.equals("NULL") && !keyvalue.equals(""))) {
                        Long editorId = HdServiceDeskUtil.getInstance().getUserID(keyvalue);
                        if (editorId != null) {
                            wof.setEditor(editorId.toString());
                            wof.setEditorName(keyvalue);
                        }
                    }
                } else if (keyname.equalsIgnoreCase("serviceapprovers") && templateHash.containsKey("APPROVERS")) {
                    if(isAdd){                                              //Only for Add Request
                        if (keyvalue != null && (!keyvalue.equals("NULL") && !keyvalue.equals(""))) {
                            wof.setApprovers(keyvalue.toString());
                        }
                    }
                }
            }
            // CSI values are read directly from the category, subcategory and item properties,
            // which the loop above does not handle, so these keys must be sent in lowercase.
            this.populateCSIValues(requestProp, templateHash, wof, toFill, isAdd);
            // Technician is set when technician or technicianemail is given and the template has
            // TECHNICIANID. Technicians lacking AssigningTechnician may not assign, while other
            // user types pass this check. NULL stores "0" on add and edit alike, and lists
            // Technician when it is mandatory and the email is also NULL. Otherwise the two-pass
            // name and email lookup runs for technicians, and an unknown user leaves the form
            // unchanged.
            if ((requestProp.containsKey("technician")|| requestProp.containsKey("technicianemail")) && templateHash.containsKey("TECHNICIANID")) {
                boolean canAssignTech = true;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician") == false && uType.equals("Technician")) {
                    canAssignTech = false;
                }
                if (canAssignTech) {
                    Object serviceDeskId = null;
                    FieldDetail fd = (FieldDetail) templateHash.get("TECHNICIANID");
                    String technician = requestProp.getProperty("technician");
                    String technicianEmail = requestProp.getProperty("technicianemail");
                    if (STRING_NULL.equals(technician)) {
                        wof.setTechnician(STRING_ZERO);
                        if (fd.getMandatory() && technician.equals("NULL") && STRING_NULL.equals(technicianEmail)) {
                            toFill.add("Technician");
                        }
                    } else if ((technician != null && !technician.equals("")) || (technicianEmail != null && !technicianEmail.equals(""))) {
                        HashMap userMap = new HashMap();
                        userMap.put("name", technician);
                        userMap.put("email", technicianEmail);
                        userMap.put("isTech", true);
                        this.getUserIDForName(userMap);
                        serviceDeskId = userMap.get("USER_ID");
                    } else if (isAdd && fd.getMandatory() && fd.getValue() == null) {
                        toFill.add("Technician");
                    }
                    if (serviceDeskId != null) {
                        wof.setTechnician(String.valueOf(serviceDeskId));
                    }
                }
            }
            // A requester user files for themself, so the requester parameters are ignored and the
            // current user is used. For others the lookup runs when a name or email is given, or
            // on any edit. When no user is found but a name was given, users holding
            // AddingRequester create a new requester if an email is also given, or otherwise get
            // an ID from checkForUser. With no name or email on add, Requester is listed and the
            // current user is used.
            if (requestProp.containsKey("requester") || requestProp.containsKey("requesteremail")) {
                if (uType.equals("Requester")) {
                    //Requester - User so ignore the requester and from the user identity itself the requester details will be fetched.
                    wof.setReqID(String.valueOf(userID));
                    wof.setReqName(HdServiceDeskUtil.getInstance().getUserName());
                } else {
                    HashMap userMap = new HashMap();
                    String requester = requestProp.getProperty("requester");
                    String requesterEmail = requestProp.getProperty("requesteremail");
                    String reqID = null;
                    logger.log(Level.INFO, "requester is " + requester);
                    if ((requester != null && !requester.equals("") && !requester.equals(STRING_NULL)) || (requesterEmail != null && !requesterEmail.equals("")) || !isAdd) {

                        userMap.put("name", requester);
                        userMap.put("email", requesterEmail);
                        userMap.put("isTech", false);
                        userMap.put("siteId", mspSiteId);
                        userMap.put("accountId", mspAccountId);
                        reqID = this.getRequesterID(userMap, requestProp);
                        if (reqID != null) {
                            wof.setReqID(reqID);
                        } else {
                            if (requester != null && !requester.equals("") && !requester.equals(STRING_NULL)) {
                                if (ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester")) {
                                    if (requesterEmail != null && !requesterEmail.equals("") && !requesterEmail.equals(STRING_NULL)) {
                                        Long newUserID = HdServiceDeskUtil.getInstance().addNewUser(requester, requesterEmail);
                                        wof.setReqID(newUserID.toString());
                                    } else {
                                        ServiceDeskUtil.getInstance();
                                        if (ServiceDeskUtil.isMSPLicense()) {
                                            // Under isMSPLicense checkForUser also receives the
                                            // site read earlier, so the name is matched with that
                                            // site.
                                            wof.setReqID(WorkOrderUtil.getInstance().checkForUser(null, requester, mspSiteId));
                                        } else {
                                            wof.setReqID(WorkOrderUtil.getInstance().checkForUser(null, requester));
                                        }
                                    }
                                }
                            }
                        }
                        // The name written is the one left in userMap, which the lookup may have
                        // replaced with the stored first name.
                        wof.setReqName((String) userMap.get("name"));
                    } else {
                        toFill.add("Requester");
                        if (isAdd) {
                            wof.setReqID(String.valueOf(userID));
                            wof.setReqName(HdServiceDeskUtil.getInstance().getUserName());
                        }
                    }
                }
            }
            
            // The callback URL is stored unless it is empty or the word null in any case.
            if(requestProp.containsKey("callbackurl")) {
                String callbackURL = requestProp.getProperty("callbackurl");
                if(!"".equals(callbackURL) && !"null".equalsIgnoreCase(callbackURL)){
                    wof.setCallbackURL(callbackURL);
                }
            }

            // The group is looked up by QUEUENAME together with a site ID from getReferedSiteID. A
            // real site on the form is used directly; on edit with no site on the form, the site
            // stored on the work order is used, and a site of "0" passes null. Example: an edit
            // that sends group Network but no site resolves the queue under the request's current
            // site. An unknown group leaves the form unchanged.
            if (group != null) {
                tableName = "QueueDefinition";
                Criteria c1 = new Criteria(new Column(tableName, "QUEUENAME"), group, 2, false);
                Long siteID = null;
                if (wof.getSiteID() != null && !wof.getSiteID().equals("") && !wof.getSiteID().equals("0")) {
                    siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(wof.getSiteID()), 4);
                } else {
                    Long reqSiteID = null;
                    if (isAdd == false) {
                        if (wof.getSiteID() == null) {
                            reqSiteID = this.getRequestSiteID((String) requestProp.get("workOrderID"));
                        } else if (!wof.getSiteID().equals("0")) {
                            reqSiteID = new Long(wof.getSiteID());
                        } else if (wof.getSiteID().equals("0")) {
                            reqSiteID = null;
                        }
                    }

                    siteID = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, 4);
                }
                Criteria c2 = new Criteria(new Column(tableName, "SITEID"), siteID, 0);
                c1 = c1.and(c2);
                Object serviceDeskId = DBUtilities.getInstance().getResultObject(tableName, c1, "QUEUEID");
                logger.log(Level.INFO, "Group id for {1} is {0}", new Object[]{serviceDeskId, group});
                if (serviceDeskId != null) {
                    wof.setGroup(String.valueOf(serviceDeskId));
                }
            }

            // User-defined fields are set after the core fields so that getRequestServiceId, set
            // above for catalog templates, decides whether the GUDF setters run.
            wof = this.setWorkOrderUDF(requestProp, wof, templateHash);
            
            // CheckCSIMap runs after populateCSIValues to check the resolved IDs against the CSI
            // model and clear a subcategory or item that does not belong under its parent.
            this.CheckCSIMap(wof, isAdd);
            
            // Resource answers exist for catalog templates, whose template ID locates the
            // resources.
            if(isServiceTemplate){
                handleResourceInfo(requestProp, wof, templateId);
            }
            
            // Each new name is put in front, so toFill [Subject, Priority, Group] gives the
            // message Group , Priority , Subject. Add and update are logged with different final
            // arguments.
            if (toFill.size() > 0) {
                String msg = "";
                for (int i = 0; i < toFill.size(); i++) {
                    if (i == 0) {
                        msg = (String) toFill.get(i);
                    } else {
                        msg = ((String) toFill.get(i)) + " , " + msg;
                    }
                }
                if (isAdd) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Servlet API", "Mandatory Fields not filled during " + "Add Request" + " is  :" + msg, "", 3, 1);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Servlet API", "Mandatory Fields not filled during " + "Update Request" + " is  :" + msg, "", 3, 2);
                }
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            throw ex;
        }
        return hashOutput;
    }
    
    /**
     * Collects answers to catalog resource questions into one flat array on the form. For each
     * resource whose lowercased title names a request property, that property is parsed as a JSON
     * object mapping lowercased question text to an array of answers. Each answered question adds
     * an entry resourceId:qid followed by its answers. Example: resource id 5, question qid 2,
     * options [yes, no] with referenceBy "0" and answer YES give 5:2 then yes. Errors, including
     * malformed JSON or a question lacking answerType, options or referenceBy, are printed and
     * rethrown.
     */
    private void handleResourceInfo(Properties requestProp, WorkOrderForm wof, Long templateId) throws Exception{
        try{
            JSONObject resourcesJSON = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
            if(resourcesJSON.has("resources")){
                JSONArray resourceDetArray = resourcesJSON.getJSONArray("resources");
                ArrayList<String> resourceInfo = new ArrayList<String>();
                int resSize = 0;
                for(int i=0;i<resourceDetArray.length();i++){
                    if(!resourceDetArray.isNull(i)){
                        JSONObject resObject = (JSONObject)resourceDetArray.get(i);
                        if(resObject.has("title") && requestProp.containsKey(resObject.getString("title").toLowerCase())){
                            JSONObject resDetObject = new JSONObject(requestProp.getProperty(resObject.getString("title").toLowerCase()));
                            if(resDetObject != null){
                                if(resObject.has("questions")){
                                    JSONArray questionsList = resObject.getJSONArray("questions");
                                    for(int j=0;j<questionsList.length();j++){
                                        if(!questionsList.isNull(j)){
                                            JSONObject quesObject = questionsList.getJSONObject(j);
                                            if(quesObject.has("question") && resDetObject.has(quesObject.getString("question").toLowerCase())){
                                                String answerType = quesObject.getString("answerType");
                                                JSONArray answerOptions = quesObject.getJSONArray("options");
                                                String referenceBy = quesObject.getString("referenceBy");
                                                JSONArray answerArray = resDetObject.getJSONArray(quesObject.getString("question").toLowerCase());
                                                if(resObject.has("id") && quesObject.has("qid")){
                                                    resourceInfo.add(resObject.getString("id").concat(":").concat(quesObject.getString("qid")));
                                                    for(int k=0;k<answerArray.length();k++){
                                                        if(!answerArray.isNull(k)){
                                                            // Text answers are stored as given; a NULL answer in
                                                            // any case becomes the text null; other answers are
                                                            // matched case-insensitively against the options and
                                                            // replaced by the option's text. With referenceBy
                                                            // other than "0" each option is a pair, matched on
                                                            // its element 1 and stored as its element 0; an
                                                            // answer that matches no option adds nothing.
                                                            if(answerType.equals("text")){
                                                                resourceInfo.add(answerArray.getString(k));
                                                            }
                                                            else{
                                                                if(answerArray.getString(k).equalsIgnoreCase(STRING_NULL)){
                                                                    resourceInfo.add("null");
                                                                }
                                                                else{
                                                                    for(int optionIndex=0;optionIndex<answerOptions.length();optionIndex++){
                                                                            if(referenceBy.equals("0")){
                                                                                if(answerOptions.getString(optionIndex).equalsIgnoreCase(answerArray.getString(k))){
                                                                                    resourceInfo.add(answerOptions.getString(optionIndex));
                                                                                }
                                                                            }
                                                                            else{
                                                                                JSONArray productAnsArray = answerOptions.getJSONArray(optionIndex);
                                                                                if(productAnsArray.getString(1).equalsIgnoreCase(answerArray.getString(k))){
                                                                                    resourceInfo.add(productAnsArray.getString(0));
                                                                                }
                                                                            }
                                                                    }
                                                                }
                                                            }												
                                                        }												
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }	
                    }
                }
                
                // The array is set when the service resources have a resources entry; otherwise
                // the form's resource info is left as it was.
                wof.setResourcesInfo(resourceInfo.toArray(new String[resourceInfo.size()]));
            }
		}
		catch (Exception ex) {
			ex.printStackTrace();
                    throw ex;
		}
    }
    
    /**
     * Copies each request parameter into a Properties object with its value trimmed. getParameter
     * returns the first value of a parameter sent several times, so later values are dropped. Keys
     * keep the case the client sent: the form mapping matches most keys case-insensitively, but
     * getProperty calls such as those for category or technician need the exact lowercase key.
     * Exceptions are printed and the properties gathered so far are returned.
     */
    public Properties setRequestDetailsinProperty(HttpServletRequest request) throws Exception
    {
        Properties requestProp = new Properties();
        try
        {
            Enumeration en = request.getParameterNames();
            while(en.hasMoreElements())
            {
                String keyname = (String) en.nextElement();
                String keyvalue = request.getParameter(keyname);
                requestProp.setProperty(keyname,keyvalue.trim());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return requestProp;
    }

    /**
     * Copies user-defined field values from the request onto the form. The class whose name
     * contains UDFForm is searched in the form's class and up to two superclasses, because the
     * GUDF setters are found reflectively on that class with getDeclaredMethod. Template keys
     * containing UDF_ are read by the field's display name, normalised by type and stored in a map
     * set on the form. The GUDF setters run when the form has a request service ID. Exceptions are
     * printed and the form is returned.
     */
    public WorkOrderForm setWorkOrderUDF(Properties requestProp,WorkOrderForm form,HashMap templateHash) throws Exception
    {
        try
        {
            Class udfClass = null;
            String udfName = null;
            
            String formName = "UDFForm";
            if(form.getClass().getName().indexOf(formName) >= 0)
            {
                        udfClass = form.getClass();
            }
            else if(form.getClass().getSuperclass().getName().indexOf(formName)>=0)
            {
                        udfClass = form.getClass().getSuperclass();
            }
            else if (form.getClass().getSuperclass().getSuperclass().getName().indexOf(formName)>=0)
            {
                        udfClass = form.getClass().getSuperclass().getSuperclass();
            }
            
            Class[] param_types = {Class.forName("java.lang.String")};
            Object[] param_values = new Object[1];
            
            ArrayList udfColumns = new ArrayList();
            // udfColumns gets the single prefix GUDF_ for catalog requests and stays empty
            // otherwise, so each of the four slot loops below runs zero or one time.
            if (form.getRequestServiceId() != null) {
                udfColumns.add("GUDF_");
            }
            
            HashMap udfMap = new HashMap();
            Set keyset = templateHash.keySet();
            Iterator it = keyset.iterator();
            while (it.hasNext())
            {
                String key =  it.next().toString();                
                // indexOf matches UDF_ anywhere in the key, so GUDF_ keys and table-prefixed keys
                // such as WorkOrder_Fields_UDF_CHAR1 are included as well.
                if (key.indexOf("UDF_") >= 0)
                {
                    FieldDetail fd = (FieldDetail) templateHash.get(key);
                    String udfValue = this.getUDFValueForKey(requestProp, fd.getDisplayName());
                    // A pick-list value that is not among the allowed values becomes null and is
                    // stored in the map as null.
                    if (fd.getType().equals("Pick List")) 
                    {
                        ArrayList allowedValues = fd.getAllowedValues();
                        if (!allowedValues.contains(udfValue)) 
                        {
                            udfValue = null;
                        }
                    } 
                    // The test passes for any non-empty value, including NULL. Dates are
                    // converted, a long that does not parse becomes empty, a double goes through
                    // validateDecimalValue, and a remaining NULL becomes empty. Example: abc under
                    // a UDF_LONG key is stored as an empty string, and -0012.345 under UDF_DOUBLE
                    // as -12.34.
                    if (udfValue != null && (!udfValue.equals("") || udfValue.equals(STRING_NULL))) 
                    {
                        if (key.indexOf("UDF_DATE") >= 0) 
                        {
                            udfValue = APIUtil.getInstance().convertDateToLong(udfValue.toString());
                        } 
                        else if (key.indexOf("UDF_LONG") >= 0) 
                        {
                            try 
                            {
                                Long.parseLong(udfValue.toString());
                            } 
                            catch (Exception ex) 
                            {
                                udfValue = STRING_EMPTY;
                            }
                        } 
                        else if (key.indexOf("UDF_DOUBLE") >= 0) 
                        {
                            try 
                            {
                                udfValue = this.validateDecimalValue(udfValue.toString());
                            }
                            catch (Exception ex) 
                            {
                                udfValue = STRING_EMPTY;
                            }
                        }

                        if (udfValue.equals(STRING_NULL)) 
                        {
                            udfValue = STRING_EMPTY;
                        }
                    }

                    udfMap.put(key, udfValue);
                }
            }
            form.setWorkOrderUDFMap(udfMap);
            
            for(int u=0;u<udfColumns.size();u++){
                // CHAR slots 1 to 24: the template key carries the prefix, as in GUDF_CHAR3, and
                // the setter called is setGUDF_CHAR3 on the UDFForm class. A NULL value reaches
                // the setter as an empty string.
                for (int i = 1; i <= 24; i++) //UDF_CHAR 24
                {
                    logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and condition 1 is {0}", templateHash.containsKey("UDF_CHAR" + i));
                    if (templateHash.containsKey(udfColumns.get(u) + "CHAR" + i)) 
                    {
                        FieldDetail fd = (FieldDetail) templateHash.get(udfColumns.get(u) + "CHAR" + i);
                        udfName = "GUDF_CHAR" + i;
                        String udfValue = this.getUDFValueForKey(requestProp, fd.getDisplayName());
                        if (fd.getType().equals("Pick List")) 
                        {
                            ArrayList allowedValues = fd.getAllowedValues();
                            if (!allowedValues.contains(udfValue)) 
                            {
                                udfValue = null;
                            }
                        } 
                        if (udfValue != null) 
                        {
                            logger.log(Level.FINE, " Inside setWorkOrderUDF() loop condition 2 is {0}", requestProp.containsKey(fd.getDisplayName()));
                            param_values[0] = udfValue;
                            if (param_values[0] != null && (!param_values[0].equals("") || param_values[0].equals(STRING_NULL))) {
                                logger.log(Level.FINE, " Inside setWorkOrderUDF() param_values[0] is not null ");
                                param_values[0] = param_values[0].toString();
                                if (param_values[0].equals(STRING_NULL)) {
                                    param_values[0] = STRING_EMPTY;
                                }
                                udfClass.getDeclaredMethod("set" + udfName, param_types).invoke(form, param_values);
                            }
                        }
                    }
                }
            }
            
            for(int u=0;u<udfColumns.size();u++){
                // LONG slots 1 to 8: a value that Long.parseLong rejects is passed as an empty
                // string, so the setter receives either valid long text or empty text.
                for(int i=1;i<=8;i++)    //UDF_LONG 8
                {
                    if(templateHash.containsKey( udfColumns.get(u) + "LONG"+i))
                    {
                        FieldDetail fd = (FieldDetail)templateHash.get(udfColumns.get(u) + "LONG"+i);
                        String udfValue = this.getUDFValueForKey(requestProp,fd.getDisplayName());
                        udfName = "GUDF_LONG"+i;
                        if(udfValue!=null)
                        {      
                            param_values[0] = (String)udfValue;
                            if(param_values[0]!=null && (!param_values[0].equals(STRING_EMPTY) || param_values[0].equals(STRING_NULL)))
                            {
                                param_values[0] = param_values[0].toString();

                                if(param_values[0].equals(STRING_NULL))
                                    param_values[0] = STRING_EMPTY;

                                if(!param_values[0].equals(STRING_EMPTY))
                                {
                                    try
                                    {
                                        Long.parseLong(param_values[0].toString());
                                    }
                                    catch(Exception ex)
                                    {
                                        param_values[0] = STRING_EMPTY;
                                    }

                                }
                                udfClass.getDeclaredMethod("set"+udfName,param_types).invoke(form, param_values);                    
                            }
                        }        
                    }
                }
            }
            
            for(int u=0;u<udfColumns.size();u++){
                // DOUBLE slots 1 to 8: values go through validateDecimalValue, which returns an
                // empty string for input it rejects.
                for(int i=1;i<=8;i++)                        //UDF_DOUBLE 8
                {
                    if(templateHash.containsKey(udfColumns.get(u) +"DOUBLE"+i))
                    {
                        FieldDetail fd = (FieldDetail)templateHash.get(udfColumns.get(u)+"DOUBLE"+i);
                        String udfValue = this.getUDFValueForKey(requestProp,fd.getDisplayName());
                        udfName = "GUDF_DOUBLE"+i;
                        if(udfValue!=null)
                        {     
                            param_values[0] = (String)udfValue;
                            if(param_values[0]!=null && (!param_values[0].equals(STRING_EMPTY) || param_values[0].equals(STRING_NULL)))
                            {
                                param_values[0] = param_values[0].toString();
                                if(param_values[0].equals(STRING_NULL))
                                    param_values[0] = STRING_EMPTY;

                                if(!param_values[0].equals(STRING_EMPTY))
                                {
                                    try
                                    {
                                        param_values[0] = this.validateDecimalValue(param_values[0].toString());
                                    }
                                    catch(Exception ex)
                                    {
                                        param_values[0] = STRING_EMPTY;
                                    }

                                }
                                udfClass.getDeclaredMethod("set"+udfName,param_types).invoke(form, param_values);
                            }
                        }        
                    }
                }
            }
            
            for(int u=0;u<udfColumns.size();u++){
                // DATE slots 1 to 8: the text is converted with convertDateToLong before the
                // setter is called, with no NULL-to-empty step in this loop.
                for(int i=1;i<=8;i++)                               //UDF_DATE 8
                {
                    if(templateHash.containsKey(udfColumns.get(u)+"DATE"+i))
                    {
                        FieldDetail fd = (FieldDetail)templateHash.get(udfColumns.get(u)+"DATE"+i);
                        String udfValue = this.getUDFValueForKey(requestProp,fd.getDisplayName());
                        udfName = "GUDF_DATE"+i;
                        if(udfValue!=null)
                        {      
                            param_values[0] = (String)udfValue;
                            if(param_values[0]!=null && (!param_values[0].equals(STRING_EMPTY) || param_values[0].equals(STRING_NULL)))
                            {
                                param_values[0] = param_values[0].toString();
                                param_values[0] = APIUtil.getInstance().convertDateToLong(param_values[0].toString());
                                udfClass.getDeclaredMethod("set"+udfName,param_types).invoke(form, param_values);
                            }
                        }        
                    }
                }
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and form.getudfchar1 is {0}", form.getUDF_CHAR1());
        return form;
    }
    
    /**
     * Normalises a decimal given as text to at most two fraction digits, or returns an empty
     * string when it rejects the input. A leading - is kept and a leading + dropped, leading zeros
     * are removed from the rest, and the rest must parse as a double and have an integer part of 1
     * to 13 characters. Fraction digits past two are cut off, not rounded. Example: -0012.345
     * becomes 12.345, splits into 12 and 345, and is returned as -12.34.
     */
    public String validateDecimalValue(String decimal){
                 String trimmedVal = decimal.trim();
                 String actualValue = STRING_EMPTY;
                 String appendStr =STRING_EMPTY;
                if(trimmedVal.startsWith("-")){
                    appendStr = "-";
                    String [] actVal = trimmedVal.split("-");
                    actualValue = actVal[1];
                }
                else if(trimmedVal.startsWith("+")){
                    String [] actVal = trimmedVal.split("\\+");
                    actualValue = actVal[1];
                }
                else{
                    actualValue = trimmedVal;
                }
                //Leading zeros of the integer part are stripped, unless the integer part is zero itself.
                    actualValue = actualValue.replaceFirst("^0+(?!$)", "");
                 // Text that Double.parseDouble rejects, such as 12a, is recorded in the error log
                 // and returns an empty string.
                 try{
                    Double.parseDouble(actualValue);
                } catch( Exception e){
                    actualValue = STRING_EMPTY;
                    String msg = "Exception wile processing the given decimal input "+decimal;
                    try {
                        HdServiceDeskUtil.getInstance().populateErrorLog("Request", msg, "");
                    } catch (Exception ex) {
                        Logger.getLogger(RequestOperationUtil.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return actualValue;
                }
                String[] intValue = actualValue.split("\\.");
                // An integer part longer than 13 characters, such as one of 14 digits, is
                // rejected.
                if(intValue[0] == null || STRING_EMPTY.equals(intValue[0]) || intValue[0].length() > 13){//DecimalPrecision
                    actualValue = STRING_EMPTY;
                    logger.log(Level.INFO, "Given decimal value {0} is not proper and hence not setting the decimal value ",(intValue[0]));
                    return actualValue;
                }
		if(intValue.length > 1){
                    // A one-digit fraction is kept as it is, so 1.5 stays 1.5; longer fractions
                    // keep their first two digits.
                    if(intValue[1].length() == 1 ){
                    intValue[1] = intValue[1].substring(0,1);
                    }else{
                    intValue[1] = intValue[1].substring(0,2);
                    }
                    return  appendStr+intValue[0]+"."+intValue[1];
                }else{
                return  appendStr+intValue[0];
                }
               }
    
    /**
     * Reads the GlobalConfig PARAMVALUE for category SERVLETAPI and parameter ISENABLED and parses
     * it with Boolean.valueOf, so true in any case enables the API; other text, a missing row or
     * an exception gives false.
     */
    public boolean isServletAPIEnabled()
	   {
		String isEnabled = "false";
		try
		{
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVLETAPI", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", 0));
            DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            if(!globalConfigDO.isEmpty())
            {
			isEnabled = (String)globalConfigDO.getFirstValue("GlobalConfig", "PARAMVALUE");
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
                return Boolean.valueOf(isEnabled);
	}
    
    /**
     * Fills hashOutput with the details of one work order from its personality DataObject, in the
     * order the XML writers will print them. An empty DataObject gives a Failure status. Otherwise
     * the template fields decide which optional entries appear, stored IDs are turned into names,
     * and times stay as epoch milliseconds except user-defined dates, which convertLongToDate
     * formats. A first extra argument of ForActionPlugIn skips the access check; a failed check
     * clears the map down to a Failure status and message.
     */
    public void generateGetDetails(DataObject personalityDO, LinkedHashMap hashOutput, String woId, String... varArg) throws ServletException,Exception
    {
        HashMap templateHash = null;
        if(personalityDO.isEmpty())
        {
            logger.log(Level.INFO,"No Data Object is available for the WorkOrderID {0}",woId);
            hashOutput.put(STRING_OPERATIONSTATUS, STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "No details is available for WorkOrderID: " + woId);
        }
        else
        {
            hashOutput.put(STRING_OPERATIONSTATUS, STRING_SUCCESS);
            hashOutput.put(STRING_MESSAGE,"WorkOrder Details Retrieved Successfully for the WorkOrderID: " + woId);

            String serviceTableName = null;
            if (personalityDO.containsTable("WorkOrder")) {
                Row woRow = personalityDO.getFirstRow("WorkOrder");
                hashOutput.put("WORKORDERID", woRow.get("WORKORDERID"));
                // The template fields are looked up by work order ID, and the state, queue and UDF
                // sections further down read this map, so they rely on the WorkOrder table being
                // present.
                templateHash = this.getTemplateFields(woRow.get("WORKORDERID").toString());
                hashOutput.put("REQUESTER", ServiceDeskUtil.getInstance().getUserName((Long) woRow.get("REQUESTERID")));
                if (templateHash.containsKey("CREATEDBYID")) {
                    hashOutput.put("CREATEDBY", ServiceDeskUtil.getInstance().getUserName((Long) woRow.get("CREATEDBYID")));
                }
                if (templateHash.containsKey("CREATEDTIME")) {
                    hashOutput.put("CREATEDTIME", (Long) woRow.get("CREATEDTIME"));
                }
                if (templateHash.containsKey("DUEBYTIME")) {
                    hashOutput.put("DUEBYTIME", (Long) woRow.get("DUEBYTIME"));
                }
                // The first response due time is output twice, as RESPONSEDUEBYTIME and as
                // FR_DUETIME.
                if (templateHash.containsKey("FR_DUETIME")) {
                    hashOutput.put("RESPONSEDUEBYTIME", (Long) woRow.get("FR_DUETIME"));
                }
                if (templateHash.containsKey("FR_DUETIME")) {
                    hashOutput.put("FR_DUETIME", (Long) woRow.get("FR_DUETIME"));
                }
                hashOutput.put("RESPONDEDTIME", (Long) woRow.get("RESPONDEDTIME"));
                hashOutput.put("RESOLVEDTIME", (Long) woRow.get("RESOLVEDTIME"));
                hashOutput.put("COMPLETEDTIME", (Long) woRow.get("COMPLETEDTIME"));
                hashOutput.put("SHORTDESCRIPTION", (String) woRow.get("DESCRIPTION"));
                WorkOrderUtil.getInstance();
                // Time spent is stored in milliseconds and turned into display text by
                // WorkOrderUtil.getDisplayTime.
                hashOutput.put("TIMESPENTONREQ", WorkOrderUtil.getDisplayTime((Long) woRow.get("TIMESPENTONREQ")));
                String titleContent = ServiceDeskUtil.getInstance().getHTMLStrippedValue((String) woRow.get("TITLE"));
                hashOutput.put("SUBJECT", titleContent);
                if (templateHash.containsKey("TEMPLATEID")) {
                    hashOutput.put("REQUESTTEMPLATE", this.getNameForID("RequestTemplate_List", "TEMPLATEID", woRow.get("TEMPLATEID").toString(), "TEMPLATENAME"));
                }
                if (templateHash.containsKey("MODEID")) {
                    hashOutput.put("MODE", this.getNameForID("ModeDefinition", "MODEID", (Object) woRow.get("MODEID"), "MODENAME"));
                }
                if (templateHash.containsKey("SLAID")) {
                    hashOutput.put("SLA", this.getNameForID("SLADefinition", "SLAID", (Object) woRow.get("SLAID"), "SLANAME"));
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    ArrayList<String> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCINames(personalityDO);
                    String assetVal = "";
                    // List.toString gives [a, b]; removing the brackets leaves a, b as the ASSET
                    // value, and an empty list gives an empty string.
                    if (ciList.size() > 0) {
                        String temp = ciList.toString();
                        assetVal = temp.substring(1, temp.length() - 1);
                    }
                    hashOutput.put("ASSET", assetVal);
                }
                hashOutput.put("DEPARTMENT", this.getNameForID("DepartmentDefinition", "DEPTID", (Object) woRow.get("DEPTID"), "DEPTNAME"));
                hashOutput.put("IS_CATALOG_TEMPLATE", woRow.get("IS_CATALOG_TEMPLATE"));
                // addSiteToRequestDetails may write SITE, and the next line writes SITE again from
                // getSiteNameForID; putting an existing key into a LinkedHashMap replaces its
                // value but keeps its first position.
                this.addSiteToRequestDetails(hashOutput, woRow);
                hashOutput.put("SITE", this.getSiteNameForID(woRow.get("SITEID")));
                hashOutput.put("ISVIPUSER", isVipUser((Long)woRow.get("REQUESTERID")));
                Long siteID = 0L;
                if (woRow.get("SITEID") != null) {
                    siteID = (Long) woRow.get("SITEID");
                }
                boolean permissionGranted = false;

                if (varArg.length > 0 && "ForActionPlugIn".equals(varArg[0])) {
                    permissionGranted = true;
                } else {
                    permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission((Long) woRow.get("WORKORDERID"), personalityDO);
                }

                // The map is cleared before the failure entries are put, so none of the details
                // gathered above reach the response.
                if (permissionGranted == false) {
                    hashOutput.clear();
                    hashOutput.put("OPERATIONSTATUS", "Failure");
                    hashOutput.put("MESSAGE", "User does not have enough privelage to perform the operation");
                    return;
                }
                
                if (templateHash.containsKey("SERVICE")) {
                    hashOutput.put("SERVICE", this.getNameForID("ServiceDefinition", "SERVICEID", (Object) woRow.get("SERVICEID"), "NAME"));
                }
                // The service's table name is kept for reading that service's user-defined fields
                // further down.
                if (woRow.get("SERVICEID") != null) {
                    serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
                }
            }
            if (personalityDO.containsTable("WorkOrderStates")) {
                Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
                if (templateHash.containsKey("CATEGORYID")) {
                    hashOutput.put("CATEGORY", this.getNameForID("CategoryDefinition", "CATEGORYID", (Object) wosRow.get("CATEGORYID"), "CATEGORYNAME"));
                }
                if (templateHash.containsKey("SUBCATEGORYID")) {
                    hashOutput.put("SUBCATEGORY", this.getNameForID("SubCategoryDefinition", "SUBCATEGORYID", (Object) wosRow.get("SUBCATEGORYID"), "NAME"));
                }
                if (templateHash.containsKey("ITEMID")) {
                    hashOutput.put("ITEM", this.getNameForID("ItemDefinition", "ITEMID", (Object) wosRow.get("ITEMID"), "NAME"));
                }
                // The technician's login name is "-" when the request has no owner.
                if (templateHash.containsKey("OWNERID")) {
                    hashOutput.put("TECHNICIAN", ServiceDeskUtil.getInstance().getUserName((Long) wosRow.get("OWNERID")));
                    String supportRepLoginName = "-";
                    Long ownerId = (Long) wosRow.get("OWNERID");
                    if (ownerId != null) {
                        supportRepLoginName = (String) HdServiceDeskUtil.getInstance().getLoginNameFor(ownerId.toString());
                    }
                    hashOutput.put("TECHNICIAN_LOGINNAME", supportRepLoginName);
                }
                if (templateHash.containsKey("STATUSID")) {
                    hashOutput.put("STATUS", this.getNameForID("StatusDefinition", "STATUSID", (Object) wosRow.get("STATUSID"), "STATUSNAME"));
                }
                if (templateHash.containsKey("PRIORITYID")) {
                    hashOutput.put("PRIORITY", this.getNameForID("PriorityDefinition", "PRIORITYID", (Object) wosRow.get("PRIORITYID"), "PRIORITYNAME"));
                }
                if (templateHash.containsKey("LEVELID")) {
                    hashOutput.put("LEVEL", this.getNameForID("LevelDefinition", "LEVELID", (Object) wosRow.get("LEVELID"), "LEVELNAME"));
                }
                if (templateHash.containsKey("IMPACTID")) {
                    hashOutput.put("IMPACT", this.getNameForID("ImpactDefinition", "IMPACTID", (Object) wosRow.get("IMPACTID"), "NAME"));
                }
                if (templateHash.containsKey("URGENCYID")) {
                    hashOutput.put("URGENCY", this.getNameForID("UrgencyDefinition", "URGENCYID", (Object) wosRow.get("URGENCYID"), "NAME"));
                }
                if (templateHash.containsKey("IMPACTDETAILS")) {
                    hashOutput.put("IMPACTDETAILS", wosRow.get("IMPACTDETAILS"));
                }
                if (templateHash.containsKey("REQUESTTYPEID")) {
                    hashOutput.put("REQUESTTYPE", this.getNameForID("RequestTypeDefinition", "REQUESTTYPEID", (Object) wosRow.get("REQUESTTYPEID"), "NAME"));
                }
                if (templateHash.containsKey("EDITORID")) {
                    hashOutput.put("EDITOR", ServiceDeskUtil.getInstance().getUserName((Long) wosRow.get("EDITORID")));
                }
                // Closure code and closure comments are output whatever the template holds.
                hashOutput.put("CLOSURECODE", this.getNameForID("RequestClosureCode", "CLOSURECODEID", (Object) wosRow.get("CLOSURECODEID"), "NAME"));
                hashOutput.put("CLOSURECOMMENTS", wosRow.get("CLOSURECOMMENTS"));
                if (templateHash.containsKey("EMAILCC")) {
                    String emailCC = (String) wosRow.get("EMAIL_CC");
                    hashOutput.put("INTERESTEDPARTY", emailCC);
                }
                // The unreplied count is read as an Integer and output under YETTOREPLYCOUNT.
                hashOutput.put("YETTOREPLYCOUNT", (Integer) wosRow.get("UNREPLIEDCOUNT"));
            }
            if (personalityDO.containsTable("WorkOrder_Queue")) {
                Row woQueueRow = personalityDO.getFirstRow("WorkOrder_Queue");
                if (templateHash.containsKey("QUEUEID")) {
                    hashOutput.put("GROUP", this.getNameForID("QueueDefinition", "QUEUEID", (Object) woQueueRow.get("QUEUEID"), "QUEUENAME"));
                }
            } else {
                hashOutput.put("GROUP", null);
            }
            if (personalityDO.containsTable("WorkOrderToDescription")) {
                Row woDescRow = personalityDO.getFirstRow("WorkOrderToDescription");
                String desc = (String) woDescRow.get("FULLDESCRIPTION");
                if (desc == null) {
                    desc = "";
                }
                hashOutput.put("DESCRIPTION", desc);
            }
            // Work order user-defined fields are output under each field's display name, for
            // columns present in the template under WorkOrder_Fields_ plus the column name;
            // UDF_DATE columns with a value are formatted by convertLongToDate.
            if (personalityDO.containsTable("WorkOrder_Fields")) {
                Row woUDFRow = personalityDO.getFirstRow("WorkOrder_Fields");
                Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields");
                if (udfVector.size() > 0) {
                    Vector columnVec = (Vector) udfVector.get(3);
                    Iterator columnIter = columnVec.iterator();
                    while (columnIter.hasNext()) {
                        String column = (String) columnIter.next();
                        if (templateHash.containsKey("WorkOrder_Fields_" + column)) {
                            FieldDetail fd = (FieldDetail) templateHash.get("WorkOrder_Fields_" + column);
                            if (column.indexOf("UDF_DATE") >= 0 && woUDFRow.get(column) != null) {
                                hashOutput.put(fd.getDisplayName(), this.convertLongToDate((Long) woUDFRow.get(column)));
                            } else {
                                hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
                            }
                        }
                    }
                }
            }
            // Fields of the request's service table use template keys prefixed with the table name
            // and are read from that table's first row; CHAR slots 1 to 24, LONG 1 to 12, DOUBLE 1
            // to 8 and DATE 1 to 11 are checked.
            if (personalityDO.containsTable(serviceTableName)) {
                Row woUDFRow = personalityDO.getFirstRow(serviceTableName);
                for (int i = 1; i <= 24; i++) {
                    if (templateHash.containsKey(serviceTableName + "_UDF_CHAR" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get(serviceTableName + "_UDF_CHAR" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("UDF_CHAR" + i));
                    }
                }
                for (int i = 1; i <= 12; i++) {
                    if (templateHash.containsKey(serviceTableName + "_UDF_LONG" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get(serviceTableName + "_UDF_LONG" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("UDF_LONG" + i));
                    }
                }
                for (int i = 1; i <= 8; i++) {
                    if (templateHash.containsKey(serviceTableName + "_UDF_DOUBLE" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get(serviceTableName + "_UDF_DOUBLE" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("UDF_DOUBLE" + i));
                    }
                }
                for (int i = 1; i < 12; i++) {
                    String udfVal = "UDF_DATE" + i;
                    if (templateHash.containsKey(serviceTableName + "_UDF_DATE" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get(serviceTableName + "_UDF_DATE" + i);
                        if (woUDFRow.get("UDF_DATE" + i) != null) {
                            hashOutput.put(fd.getDisplayName(), this.convertLongToDate((Long) woUDFRow.get("UDF_DATE" + i)));
                        } else {
                            hashOutput.put(fd.getDisplayName(), woUDFRow.get("UDF_DATE" + i));
                        }
                    }
                }
            }
            
            // Catalog fields use GUDF_ keys in ServiceCatalog_Fields with the same slot ranges as
            // the service table above, and non-null dates are formatted.
            if (personalityDO.containsTable("ServiceCatalog_Fields")) {
                Row woUDFRow = personalityDO.getFirstRow("ServiceCatalog_Fields");
                for (int i = 1; i <= 24; i++) {
                    if (templateHash.containsKey("GUDF_CHAR" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get("GUDF_CHAR" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("GUDF_CHAR" + i));
                    }
                }
                for (int i = 1; i <= 12; i++) {
                    if (templateHash.containsKey("GUDF_LONG" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get("GUDF_LONG" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("GUDF_LONG" + i));
                    }
                }
                for (int i = 1; i <= 8; i++) {
                    if (templateHash.containsKey("GUDF_DOUBLE" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get("GUDF_DOUBLE" + i);
                        hashOutput.put(fd.getDisplayName(), woUDFRow.get("GUDF_DOUBLE" + i));
                    }
                }
                for (int i = 1; i < 12; i++) {
                    String udfVal = "GUDF_DATE" + i;
                    if (templateHash.containsKey("GUDF_DATE" + i)) {
                        FieldDetail fd = (FieldDetail) templateHash.get("GUDF_DATE" + i);
                        if (woUDFRow.get("GUDF_DATE" + i) != null) {
                            hashOutput.put(fd.getDisplayName(), this.convertLongToDate((Long) woUDFRow.get("GUDF_DATE" + i)));
                        } else {
                            hashOutput.put(fd.getDisplayName(), woUDFRow.get("GUDF_DATE" + i));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Resolves category, subcategory and item names into IDs as a chain: a subcategory is looked
     * up with the resolved category ID and an item with the resolved subcategory ID, and a level
     * is skipped when its parent is missing or "0". On add an empty value takes the template
     * default or, when mandatory without one, is listed in toFill; on edit NULL stores "0". The
     * final step clears children of a missing parent, with null on add and "0" on edit, before the
     * three values are set on the form.
     */
    public void populateCSIValues(Properties prop,HashMap templateHash,WorkOrderForm wof,ArrayList toFill,boolean isAdd) throws Exception
    {
        String category = prop.getProperty("category");
        String subCategory = prop.getProperty("subcategory");
        String item = prop.getProperty("item");
        String categoryID = null;
        String subCategoryID = null;
        String itemID = null;
        
        if (templateHash.containsKey("CATEGORYID")) 
        {
            Object serviceDeskId = null;
            FieldDetail fd = (FieldDetail) templateHash.get("CATEGORYID");
            // Edit with NULL clears the category to "0", which also skips the subcategory and item
            // lookups below; the final step then sets both to "0".
            if (category != null && (category.equals(STRING_NULL) && isAdd == false)) {
                categoryID = STRING_ZERO;
                if (fd.getMandatory() && category.equals(STRING_NULL)) {
                    toFill.add("Category");
                }
            } else if (category != null && !category.equals("")) {
                serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);
                if (serviceDeskId != null) {
                    categoryID = String.valueOf(serviceDeskId);
                }
            } else if (isAdd) {
                if (fd.getMandatory() && fd.getValue() == null) {
                    toFill.add("Category");
                } else if (fd.getValue() != null) {
                    categoryID = String.valueOf(fd.getValue());
                }
            }
        }

        if (categoryID != null && !categoryID.equals("0") && templateHash.containsKey("SUBCATEGORYID")) 
        {
            Object serviceDeskId = null;
            FieldDetail fd = (FieldDetail) templateHash.get("SUBCATEGORYID");
            if (subCategory != null && (subCategory.equals(STRING_NULL) && isAdd == false)) {
                subCategoryID = STRING_ZERO;
                if (fd.getMandatory() && subCategory.equals(STRING_NULL)) {
                    toFill.add("SubCategory");
                }
            } else if (subCategory != null && !subCategory.equals("")) {
                serviceDeskId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, Long.valueOf(categoryID));
                if (serviceDeskId != null) {
                    subCategoryID = String.valueOf(serviceDeskId);
                }
            } else if (isAdd) {
                if (fd.getMandatory() && fd.getValue() == null) {
                    toFill.add("SubCategory");
                } else if (fd.getValue() != null) {
                    subCategoryID = String.valueOf(fd.getValue());
                }
            }
        }

        if (subCategoryID != null && !subCategoryID.equals("0") && templateHash.containsKey("ITEMID")) 
        {
            Object serviceDeskId = null;
            FieldDetail fd = (FieldDetail) templateHash.get("ITEMID");
            if (item != null && (item.equals(STRING_NULL) && isAdd == false)) {
                itemID = STRING_ZERO;
                if (fd.getMandatory() && item.equals(STRING_NULL)) {
                    toFill.add("Item");
                }
            } else if (item != null && !item.equals("")) {
                serviceDeskId = WorkOrderUtil.getInstance().getItemIDForItemName(item, Long.valueOf(subCategoryID));
                if (serviceDeskId != null) {
                    itemID = String.valueOf(serviceDeskId);
                }
            } else if (isAdd) {
                if (fd.getMandatory() && fd.getValue() == null) {
                    toFill.add("Item");
                } else if (fd.getValue() != null) {
                    itemID = String.valueOf(fd.getValue());
                }
            }
        }

        // Example on add: category Hardware resolves but subcategory Mouse does not, so the item
        // is set to null. On edit with no category parameter, all three are set to null on the
        // form.
        if (isAdd) {
            if (categoryID != null) {
                if (subCategoryID == null) {
                    itemID = null;
                }
            } else {
                subCategoryID = null;
                itemID = null;
            }
        } else //During Edit request
        {
            if (categoryID != null && categoryID.equals("0")) {
                subCategoryID = "0";
                itemID = "0";
            } else if (categoryID != null && ( subCategoryID == null || subCategoryID.equals("0"))) {
                itemID = "0";
            }
        }
        wof.setCategory(categoryID);
        wof.setSubCategory(subCategoryID);
        wof.setItem(itemID);
    }
    
    /**
     * Returns the SITEID stored on the work order, read from its personality DataObject; a
     * non-numeric ID or other failure is logged and returns null, which setPropertyDetailsToForm
     * then passes to getReferedSiteID.
     */
    public Long getRequestSiteID(String woID)
    {
        try
        {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality( new Long(woID));
            Row woRow = woDO.getFirstRow("WorkOrder");
            Long reqSiteID = (Long)woRow.get("SITEID");
            return reqSiteID;
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception caught in getRequestSiteID is ",ex);
        }
        return null;
    }
    /**
     * Loads the work order's personality DataObject for generateGetDetails; a non-numeric ID
     * throws NumberFormatException to the caller.
     */
    public DataObject getWorkOrderDOforID(String woID) throws Exception
    {
        DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality( new Long(woID));
        return personalityDO;
    }
    
    /**
     * Builds a work log for a request. Start and end come, in rising priority, from an existing
     * log named by requestCostID, then executedtime, then starttime; endtime sets the end, which
     * defaults to now. When hours or minutes are given, time spent is computed from them and the
     * missing end or start is derived; otherwise time spent is end minus start. Example: workhours
     * 1, workminutes 30 and a start S give 3600000 + 1800000 = 5400000 ms spent and an end of S +
     * 5400000.
     */
    public WorkLogForm setWorkLogProperty(Properties requestProp,WorkLogForm chargesForm, HashMap hashOutput) throws Exception
    {
        String workHours = requestProp.getProperty("workhours");
        String workMinutes = requestProp.getProperty("workminutes");
        String startTime = null;
        String endTime = null;
        String timeSpent = "0";
        // When requestCostID is given, the existing log replaces chargesForm and supplies the
        // starting start and end; if loading fails, the exception is printed and the passed form
        // is used.
        if (requestProp.getProperty("requestCostID") != null && !requestProp.getProperty("requestCostID").equals("")) 
        {
            try{
                String reqChargeID = requestProp.getProperty("requestCostID");
                if(reqChargeID!=null)
                {
                    chargesForm = WorkLogUtil.getInstance().viewWorkLog(new Long(reqChargeID));
                    startTime = String.valueOf(chargesForm.getTs_starttime());
                    endTime = String.valueOf(chargesForm.getTs_endtime());
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if (requestProp.getProperty("executedtime") != null && !requestProp.getProperty("executedtime").equals("")) {
            startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("executedtime"));
        }
        if (requestProp.getProperty("starttime") != null && !requestProp.getProperty("starttime").equals("")) {
            startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("starttime"));
        }
        if (requestProp.getProperty("endtime") != null && !requestProp.getProperty("endtime").equals("")) {
            endTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("endtime"));
        }
        // A missing or "0" end time becomes the current time, so a log with only a start ends now.
        if (endTime == null || STRING_ZERO.equals(endTime)) {
            endTime = String.valueOf(System.currentTimeMillis());
        }
        chargesForm.setAssociatedEntity("request");
        chargesForm.setAssociatedEntityID(requestProp.getProperty(STRING_WORKORDERID));
        String technician = requestProp.getProperty("technician");
        String technicianEmail = requestProp.getProperty("technicianemail");
        HashMap userMap = new HashMap();
        userMap.put("name", technician);
        userMap.put("email", technicianEmail);
        userMap.put("isTech", true);
        // The technician goes through the same two-pass lookup as in the request mapping; when
        // nobody is found the current user is recorded.
        this.getUserIDForName(userMap);
        String technicianId = null;
        if (((String) userMap.get("USER_ID")) == null) {
            technicianId = ServiceDeskUtil.getInstance().getUserId().toString();
        } else {
            technicianId = (String) userMap.get("USER_ID");
        }
        chargesForm.setTechnicianid(technicianId);
        chargesForm.setDescription(requestProp.getProperty("description"));
        // Hours and minutes both given as "0" count as not given, so the start and end times must
        // then decide the time spent.
        if ((workHours != null && !STRING_ZERO.equals(workHours)) || (workMinutes != null && !STRING_ZERO.equals(workMinutes))) {

            if (workHours != null) {
                // Hours and minutes are turned into milliseconds, 3600000 per hour and 60000 per
                // minute.
                timeSpent = String.valueOf((new Long(workHours)).longValue() * 60 * 60 * 1000);
            } else {
                workHours = STRING_ZERO;
            }
            if (workMinutes != null) {
                timeSpent = String.valueOf(new Long(timeSpent).longValue() + (new Long(workMinutes)).longValue() * 60 * 1000);
            } else {
                workMinutes = STRING_ZERO;
            }
            // With a start, the end is moved to start plus the given time; without one, the start
            // is set to the end minus it.
            if (startTime != null && !STRING_ZERO.equals(startTime)) {
                endTime = String.valueOf(new Long(startTime).longValue() + (new Long(workHours)).longValue() * 60 * 60 * 1000
                        + (new Long(workMinutes)).longValue() * 60 * 1000);
            } else {
                startTime = String.valueOf(Long.valueOf(endTime).longValue() - (new Long(workHours)).longValue() * 60 * 60 * 1000
                        - (new Long(workMinutes)).longValue() * 60 * 1000);
            }
        } else if (startTime != null && !STRING_ZERO.equals(startTime)) {
            // Without hours or minutes the end must be after the start; otherwise, or with no
            // start at all, SDPAPIUtil.logAndThrowAPIException is called with the message.
            if (new Long(endTime) > new Long(startTime)) {
                timeSpent = String.valueOf(new Long(endTime).longValue() - new Long(startTime).longValue());
            } else {
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Provide End Time or it should be greater than Start Time");
            }
        } else {
            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Time taken to Resolve or Start Time is mandatory field");
        }
        chargesForm.setTimespent(new Long(timeSpent));
        if (startTime != null) {
            chargesForm.setTs_starttime(startTime);
        }
        if (endTime != null) {
            chargesForm.setTs_endtime(endTime);
        }
        // othercost and cost both set the other charge and cost is applied second, so it wins when
        // both are present; negative values are skipped and non-numeric text makes
        // Double.parseDouble throw.
        if (requestProp.getProperty("othercost") != null && !requestProp.getProperty("othercost").equals("")) {
            double otherCost = Double.parseDouble(requestProp.getProperty("othercost"));
            if (otherCost >= 0) {
                chargesForm.setOther_charge(String.valueOf(otherCost));
            }
        }
        if (requestProp.getProperty("cost") != null && !requestProp.getProperty("cost").equals("")) {
            double otherCost = Double.parseDouble(requestProp.getProperty("cost"));
            if (otherCost >= 0) {
                chargesForm.setOther_charge(String.valueOf(otherCost));
            }
        }
        return chargesForm;
    }
    
    
    /**
     * Returns false without writing anything when checkTrash returns false. A non-numeric ID, or
     * an exception from checkTrash, writes a Failure response with the message Invalid Workorder
     * ID and returns false, so the response is already closed in that case. True means the ID
     * parsed and checkTrash returned true.
     */
    public boolean isValidWorkOrderID(String woID,HttpServletRequest request,HttpServletResponse response,LinkedHashMap hashOutput) throws Exception
    {
        try
        {
            if(!WorkOrderUtil.getInstance().checkTrash(Long.valueOf(woID)))
            {
        	return false;
            }
            Long.parseLong(woID);
        }
        catch(Exception ex)
        {
            hashOutput.put(STRING_OPERATIONSTATUS, STRING_FAILURE);
            hashOutput.put(STRING_MESSAGE, "Invalid Workorder ID");
            this.generateXMLOutput(request, response, hashOutput);
            return false;
        }
        return true;
    }
    /**
     * Returns false only when the target status is Open, the request's current status is not
     * pending, and the user lacks the ReOpeningRequest role; every other case, including a work
     * order with no WorkOrderStates row, returns true.
     */
    public boolean canReopenRequest(String woId,String statId) throws Exception
    {
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woId));
        if(!woDO.isEmpty() && woDO.containsTable("WorkOrderStates"))
        {
            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            Long statusID = (Long)wosRow.get("STATUSID");
            logger.log(Level.INFO,"HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) is "+HdServiceDeskUtil.getInstance().getStatusStopClock(statusID));
            logger.log(Level.INFO,"HdServiceDeskUtil.getInstance().getIsPending(statusID) is "+HdServiceDeskUtil.getInstance().getIsPending(statusID));
            if(!(HdServiceDeskUtil.getInstance().getIsPending(statusID))  && new Long(statId).equals(HdServiceDeskUtil.getInstance().getStatusID("Open")))
            {
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("ReOpeningRequest"))
                    return false;
            }    
        }    
        return true;
    }
    /**
     * Scans the properties for a key equal to udfKey ignoring case and returns the first value
     * found in the table's iteration order, or null when none matches. Example: display name Asset
     * Tag finds a parameter sent as asset tag. Each call walks the keys from the start.
     */
    public  String getUDFValueForKey(Properties requestProp, String udfKey) throws Exception
    {
                for (Object propKey : requestProp.keySet())
                {
                    String key = (String) propKey;
                    if (udfKey.equalsIgnoreCase(key))
                    {
                        String value = (String) requestProp.get(key);
                        return value;
                    }
                }
		return null;
    }
    /**
     * Hook for the requester lookup. This version ignores requestProp, runs the two-pass name and
     * email search and returns USER_ID as text or null; userMap's name may be replaced with the
     * stored first name.
     */
    protected String getRequesterID(HashMap userMap, Properties requestProp)
    {
            this.getUserIDForName(userMap);
            String reqID = (String) userMap.get("USER_ID");
            return reqID;
    }
    /**
     * Fills hashOutput, after its status and message entries, with one nested LinkedHashMap per
     * row of the wo table, keyed by the work order ID as a Long. Technician, priority, status and
     * the overdue flag come from the wos row with the same WORKORDERID. An empty DataObject still
     * reports Success, with a message that no requests are available.
     */
    public void getAllWorkorders(DataObject personalityDO, LinkedHashMap hashOutput) throws DataAccessException,Exception
    {
        if(personalityDO.isEmpty())
        {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "No Requests available ");
        }
        else
        {
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "WorkOrder Details Retrieved Successfully");
        if(personalityDO.containsTable("wo"))
        {
            Iterator itr = personalityDO.getRows("wo");
            while(itr.hasNext())
            {
                Row woRow = (Row)itr.next();
                LinkedHashMap workorderIDHash = new LinkedHashMap();
                Long woID = (Long)woRow.get("WORKORDERID");
                workorderIDHash.put("WORKORDERID", woID.longValue());
                workorderIDHash.put("REQUESTER", ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("REQUESTERID")));
                workorderIDHash.put("CREATEDBY", ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("CREATEDBYID")));
                workorderIDHash.put("CREATEDTIME", (Long)woRow.get("CREATEDTIME"));
                if(woRow.get("DUEBYTIME")!=null)
                {    
                    workorderIDHash.put("DUEBYTIME", (Long)woRow.get("DUEBYTIME"));
                }
                String titleContent = ServiceDeskUtil.getInstance().getHTMLStrippedValue((String)woRow.get("TITLE"));
                workorderIDHash.put("SUBJECT", titleContent);
                if(personalityDO.containsTable("wos"))
                {    
                    // The wos row is picked from the same DataObject by this work order's ID, so
                    // each state row lines up with its own work order.
                    Row wosRow = personalityDO.getRow("wos", new Criteria(Column.getColumn("wos", "WORKORDERID"), woID,0));
                    workorderIDHash.put("TECHNICIAN", ServiceDeskUtil.getInstance().getUserName((Long)wosRow.get("OWNERID")));
                    workorderIDHash.put("PRIORITY",this.getNameForID("PriorityDefinition","PRIORITYID",(Object)wosRow.get("PRIORITYID"), "PRIORITYNAME") );
                    workorderIDHash.put("STATUS",this.getNameForID("StatusDefinition","STATUSID",(Object)wosRow.get("STATUSID"), "STATUSNAME") );
                    workorderIDHash.put("ISOVERDUE", wosRow.get("ISOVERDUE").toString());
                }    
                hashOutput.put(woID, workorderIDHash);
            }    
        }
        }    
        
    }
    /**
     * Hook that adds SITE from the work order's SITEID; generateGetDetails writes SITE again right
     * after calling it.
     */
    protected void addSiteToRequestDetails(LinkedHashMap hashOutput,Row woRow) throws Exception
    {
        hashOutput.put("SITE", this.getSiteNameForID(woRow.get("SITEID")));
    }
    
    /**
     * Reads SDUser.ISVIPUSER for the user and returns Yes when it is true and No when it is false.
     */
    public String isVipUser(Long userID) throws Exception{
        String isVipUser = "No";
        Boolean isVip = (Boolean)DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser","USERID"),userID,0),"ISVIPUSER");
        if(isVip){
            isVipUser = "Yes";
        }
        return isVipUser;
    }
}
