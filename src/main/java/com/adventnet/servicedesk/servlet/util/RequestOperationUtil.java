/*
 * Turns servlet API parameters into a WorkOrderForm or WorkLogForm, and turns stored work-order
 * data back into XML. setRequestDetailsinProperty copies the HTTP parameters into a Properties
 * object. getTemplateFields resolves a request template into a map of field name to FieldDetail.
 * setPropertyDetailsToForm walks the properties against that map, turns display names into ids
 * through definition lookups, and fills the form; populateCSIValues and CheckCSIMap then keep
 * category, subcategory and item consistent. On the read side, generateGetDetails and
 * getAllWorkorders fill a LinkedHashMap that generateXMLOutputForView or generateXMLOutput prints.
 * Across the class, a cleared field is null when adding and "0" when editing, and the caller's
 * literal "NULL" asks for a field to be cleared.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 * Has only static fields and no per-request state: every method works from its arguments and
 * platform lookups, so the one instance handed out by getInstance can serve every caller.
 */
public class RequestOperationUtil {

    /**
     * Set once by getInstance. It holds either a configured subclass or a plain
     * RequestOperationUtil.
     */
    private static RequestOperationUtil requestOperationUtil = null;

    /**
     * Returns the singleton instance, preferring a configured override class
     */
    public static synchronized RequestOperationUtil getInstance() throws Exception{
        // The check runs inside a synchronized static method, so concurrent first callers cannot
        // create two instances.
        if(requestOperationUtil == null){
            // The returned value is discarded; the call only makes sure ServiceDeskUtil has its
            // instance before it is asked for a configured class.
            ServiceDeskUtil.getInstance();
            // A class registered under "REQUESTOPERATION_UTIL" replaces this one. It must extend
            // RequestOperationUtil, or the cast throws ClassCastException out of getInstance.
            requestOperationUtil = (RequestOperationUtil)ServiceDeskUtil.getUtilClassInstance("REQUESTOPERATION_UTIL", null);
            // With no configured class the base implementation is used.
            if(requestOperationUtil == null) {
            	requestOperationUtil = new RequestOperationUtil();
            }
        }
        return requestOperationUtil;
    }

    private static Logger logger = Logger.getLogger(RequestOperationUtil.class.getName());

    public static final String STRING_EMPTY = "";

    /**
     * The text a caller sends to ask for a field to be cleared. It is compared as a string and is
     * not a Java null; on edit it usually makes the form field STRING_ZERO.
     */
    public static final String STRING_NULL = "NULL";

    /**
     * Written into id fields of the form on update to mean "no value", as opposed to null, which
     * on add means "not supplied".
     */
    public static final String STRING_ZERO = "0";

    /**
     * generateXMLOutputForView writes this key and STRING_MESSAGE as their own elements and leaves
     * them out of the Details list.
     */
    public static final String STRING_OPERATIONSTATUS = "OPERATIONSTATUS";

    public static final String STRING_SUCCESS = "Success";

    public static final String STRING_FAILURE = "Failure";

    public static final String STRING_MESSAGE = "MESSAGE";

    /**
     * Property key that holds the work order id in the request Properties. Several lookups parse
     * its value as a Long.
     */
    public static final String STRING_WORKORDERID = "workOrderID";

    /**
     * Protected so a configured subclass can be created by getInstance; other code goes through
     * getInstance.
     */
    protected RequestOperationUtil(){

    }
    /**
     *@param tableName ,columnName,value
     *@return String
     * Function used to get the name from the column-value passed as the parameter
     */

    public String getNameForID(String tableName, String columnName, String value, String returnColumn) {
        // Returns null without querying when value is null or empty. The value is trimmed and
        // matched with EQUAL on columnName, and returnColumn of the first match is cast to String.
        // Any failure, including a non-String column value, is logged inside the try and also
        // gives null.
        String serviceDeskName = null;
        if ( ( value != null ) && ( !value.equals(RequestOperationUtil.STRING_EMPTY) ) ) {
            try {
                Criteria criteria = new Criteria(new Column(tableName, columnName), value.trim(), QueryConstants.EQUAL);
                serviceDeskName = (String) DBUtilities.getInstance().getResultObject(tableName, criteria, returnColumn);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception for the column {0} while fetching the id for the value : {1} ", new Object[]{columnName, value});
                logger.log(Level.SEVERE, "Exception trace : ", e);
            }
        }
        return serviceDeskName;
    }

    /**
     * Object overload used by generateGetDetails for raw row values. A Long 5 becomes "5" through
     * String.valueOf and goes to the String overload, which Java picks for String arguments as the
     * more specific match. Null skips the query and returns null.
     */
    public String getNameForID(String tableName, String columnName, Object value, String returnColumn) {
        if ( ( value != null ) && ( !value.equals(RequestOperationUtil.STRING_EMPTY))) {
            return getNameForID(tableName, columnName, String.valueOf(value), returnColumn);
        }
        return null;
    }

    /**
     *@param name
     *@return Object
     * Finds the user id of an active technician matching the given name
     */

    public Object getTechIdWithName(String name) {
        // Returns the USER_ID of the first row whose FIRST_NAME matches the trimmed name with LIKE
        // and whose SDUser STATUS is "ACTIVE". Null or empty names, and any exception, give null.
        Object serviceDeskId = null;
        try {
            if ( (name != null) && (!name.equals(RequestOperationUtil.STRING_EMPTY)) ){
                SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
                sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
                // Both joins are inner, so only users with an SDUser row and a HelpDeskCrew row
                // (technicians) can match.
                Join j1 = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
                sq.addJoin(j1);

                Join j2 = new Join("SDUser", "HelpDeskCrew", new String[]{"USERID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN);
                sq.addJoin(j2);
                
                Criteria c1 = new Criteria(new Column("AaaUser","FIRST_NAME"),name.trim(), QueryConstants.LIKE, false);
                Criteria c2 = new Criteria(new Column("SDUser","STATUS"), "ACTIVE", QueryConstants.LIKE,false);
                // Criteria.and returns the combined criteria, so the result has to be reassigned.
                c1 = c1.and(c2);
                sq.setCriteria(c1);

                DataObject dObj = ResourcesUtil.getInstance().get(sq);
                serviceDeskId = dObj.getFirstValue("AaaUser","USER_ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching tech id for name : "+ name, e);
        }
        return serviceDeskId;
    }

    /**
     *@param name
     *@return Object
     * Finds the site id for the given site name
     */
    public Object getSiteIdForName(String name){
        // Looks up the ORG_ID of a site whose NAME matches the trimmed name with LIKE. Null is
        // returned for an empty name, for no match, and for any exception; a null name reaches
        // name.equals in the else branch and is logged through the catch.
        Object serviceDeskId = null;
        try{
            if (name!=null && !name.equals(RequestOperationUtil.STRING_EMPTY)){
                SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
                sq.addSelectColumn(new Column("SDOrganization","ORG_ID"));
                // Joining SiteDefinition on ORG_ID = SITEID limits the result to organisations
                // that are sites, and ISDELETED = false below leaves out deleted ones.
                sq.addSelectColumn(new Column("SiteDefinition","*"));   //NO I18N
                Join j1 = new Join("SDOrganization","SiteDefinition",new String[]{"ORG_ID"},new String[]{"SITEID"},Join.INNER_JOIN);
                sq.addJoin(j1);

                Criteria c1 = new Criteria(new Column("SDOrganization","NAME"),name.trim(), QueryConstants.LIKE, false);
                c1 = c1.and(new Criteria(new Column("SiteDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));    //NO I18N

                sq.setCriteria(c1);

                DataObject dObj = ResourcesUtil.getInstance().get(sq);
                // An empty result has no SDOrganization table, so the id stays null.
                if(dObj.containsTable("SDOrganization")) {
                	serviceDeskId = dObj.getFirstValue("SDOrganization", "ORG_ID");	//NO I18N
                }
            } else if(name.equals(RequestOperationUtil.STRING_NULL)){
                serviceDeskId="0";  //NO I18N
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception while fetching site id for site name : "+ name, e);
        }
        return serviceDeskId;
    }

    /**
     *@param Object
     *@return String
     * Finds Site Name for Site Id
     */

    public String getSiteNameForID(Object id) {
        // Returns the NAME of the site whose ORG_ID equals the trimmed string form of id; a Long
        // 12 is matched as "12". A null id, no match or an exception gives null.
        String serviceDeskName = null;
        try {
            if (id != null) {
            	SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
            	sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));	//NO I18N
            	sq.addSelectColumn(new Column("SDOrganization", "NAME"));	//NO I18N
            	Join j1 = new Join("SDOrganization","SiteDefinition",new String[]{"ORG_ID"},new String[]{"SITEID"},Join.INNER_JOIN);	//NO I18N
            	sq.addJoin(j1);
            	Criteria c1 = new Criteria(new Column("SDOrganization", "ORG_ID"), String.valueOf(id).trim(), QueryConstants.EQUAL);	//NO I18N
            	sq.setCriteria(c1);
            	DataObject dObj = ResourcesUtil.getInstance().get(sq);
            	serviceDeskName = (String) dObj.getFirstValue("SDOrganization", "NAME");	//NO I18N
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching site id for site id : "+ id, e);
        }
        return serviceDeskName;
    }

    /**
     *Function which helps in deleting the workorder
     *@param reqID
     *@return boolean
     * @throws java.lang.Exception
     */

    public boolean deleteRequest(String reqID) throws Exception{
        // A non-numeric reqID throws NumberFormatException, which is logged and rethrown. The
        // return value tells the caller whether a delete happened.
        try {
            Long woID = new Long(reqID);
			// checkTrash returning true leads to deletion; false is logged as already moved to
			// trash, and no delete is attempted.
			if(WorkOrderUtil.getInstance().checkTrash(woID)){
				WorkOrderUtil.getInstance().workorderDelete(woID);
				return true;
			} else {
				logger.log(Level.INFO, "Workorder is already deleted to trash  -- "+woID);
				return false;
			}
        } catch (Exception e){
            logger.log(Level.SEVERE, " Exception while trying to delete request.",e);
            throw e;
        }
    }

    /**
     *To generate the XML output in the view request format
     */

    public void generateXMLOutputForView(HttpServletRequest request, HttpServletResponse response, LinkedHashMap hashOutput) throws Exception{
        // Writes an <operation> document: the OPERATIONSTATUS and MESSAGE values as
        // <operationstatus> and <message>, then every other entry as <propname key='lowercased
        // key'>value</propname> inside <Details>. Keys and values go through encodeXML. The writer
        // is closed at the end, so nothing more can be written to the response.
        try {
            // Header and writer encoding are both set to UTF-8 before getWriter, which is when the
            // writer's charset is fixed.
            response.setHeader("Content-Type", "text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<operation>");
            if(hashOutput!=null) {
                pout.print("<operationstatus>"+XSSEncoder.getInstance().encodeXML(hashOutput.get(RequestOperationUtil.STRING_OPERATIONSTATUS)== null?null:hashOutput.get(RequestOperationUtil.STRING_OPERATIONSTATUS).toString())+"</operationstatus>");
                pout.print("<message>"+XSSEncoder.getInstance().encodeXML(hashOutput.get(RequestOperationUtil.STRING_MESSAGE)== null?null:hashOutput.get(RequestOperationUtil.STRING_MESSAGE).toString())+"</message>");

                pout.print("<Details>");    //NO I18N
                // Entries come out in insertion order because a LinkedHashMap is iterated, so
                // callers control element order by the order of their puts. Keys are cast to
                // String.
                Iterator i = hashOutput.keySet().iterator();
                while(i.hasNext()) {
                    String key = (String) i.next();

                    Object hashValue = hashOutput.get(key);
                    String value = null;

                    if(hashValue!=null) {
                        value = String.valueOf(hashValue);
                    }
                    // These two were already printed above the Details block and must not appear
                    // twice.
                    if ( (!key.equals(RequestOperationUtil.STRING_MESSAGE)) && (!key.equals(RequestOperationUtil.STRING_OPERATIONSTATUS))) {
                        pout.print("<propname key='" + XSSEncoder.getInstance().encodeXML(key.toLowerCase())+"'>"+XSSEncoder.getInstance().encodeXML(value)+"</propname>");    //NO I18N
                    }
                }
                pout.print("</Details>");   //NO I18N
            }else{
                // A null map still yields a well-formed <operation> element with a fixed message.
                pout.print("<MESSAGE>Error while retreving details.No Data available to show</MESSAGE>");  //NO I18N
            }
            pout.print("</operation>"); //NO I18N
            pout.close();
        } catch (Exception e){
            logger.log(Level.SEVERE, " Exception while trying to generate xml.",e);
            throw e;
        }
    }
    /**
     *To generate the XML output  the other operations
     */
    public void generateXMLOutput(HttpServletRequest request, HttpServletResponse response, LinkedHashMap hashOutput) throws Exception{
        // Unlike generateXMLOutputForView, each entry becomes an element named after its
        // lowercased, encoded key, with no Details wrapper. For example OPERATIONSTATUS=Failure
        // produces <operationstatus>Failure</operationstatus>. The writer is closed afterwards.
        try {
            response.setHeader("Content-Type", "text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            pout.print("<operation>");  //NO I18N
            if(hashOutput!=null) {

                Iterator i = hashOutput.keySet().iterator();
                while(i.hasNext()) {
                    String key = (String) i.next();
                    Object hashValue = hashOutput.get(key);
                    String value = null;

                    if(hashValue!=null) {
                        value = String.valueOf(hashValue);
                    }
                        pout.print("<" + XSSEncoder.getInstance().encodeXML(key.toLowerCase())+">"+XSSEncoder.getInstance().encodeXML(value)+"</"+XSSEncoder.getInstance().encodeXML(key.toLowerCase())+">");  //NO I18N
                }
            }else{
                pout.print("<MESSAGE>Error in operation.No Data available to show</MESSAGE>");  //NO I18N
            }

            pout.print("</operation>"); //NO I18N
            pout.close();
        } catch (Exception e){
            logger.log(Level.SEVERE, " Exception while trying to generate xml.",e); //NO I18N
            throw e;
        }
    }
    /**
     *Function used to convert the long value to date format
     *@param datevalue
     *@return String
     */
    public String convertLongToDate(Long datevalue) throws Exception{
        // Null, 0 and -1 are treated as "no date" and give null. Other values are formatted as "dd
        // MMM yyyy, HH:mm:ss" in the JVM's default time zone and locale, since the formatter is
        // built without either.
        if(datevalue!=null && datevalue!=0l && datevalue!=-1l) {
            // A new SimpleDateFormat per call, so concurrent callers never share a formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
            return sdf.format(new Date(datevalue));
        }
        return null;
    }

    /**
     *Function used to find the hashMap values (for that one or more keys) for the given value
     *@param hm HashMap Object,value Object
     *@return String
     */
    public String getKeyFromValue(HashMap hm, Object value) {
        // Joins, with commas, every key whose value equals the given value, in the map's iteration
        // order. For {a=1, b=2, c=1} and value 1 the result holds a and c, for example "a,c"; no
        // match gives "". Keys must be Strings for the first cast, and a null map value throws
        // NullPointerException at equals.
        String key = RequestOperationUtil.STRING_EMPTY;
        for (Object val : hm.keySet()) {
            if (hm.get(val).equals(value)) {
                if(key.equals(RequestOperationUtil.STRING_EMPTY)){
                    key = (String) val;
                } else {
                    key = key + "," + val;
                }
            }
        }
        return key;
    }

    /**
     * Checks the form's category, subcategory and item ids against the CSI model and clears any
     * level the model does not contain. Clearing uses null when isAdd is true and "0" otherwise.
     * Exceptions are printed and swallowed, and then the setters at the end are not reached, so
     * the form keeps its earlier values.
     */
    public void CheckCSIMap(WorkOrderForm form, boolean isAdd){
        try{
            String category = form.getCategory();
            String subCategory = form.getSubCategory();
            String item = form.getItem();
            boolean isCatCompatible = false;
            boolean isSubCatCompatible = false;
            boolean isItemCompatible = false;

            // On add, a subcategory without a category, or an item without a subcategory, is
            // dropped first. For example category "" with subCategory "7" leaves both subCategory
            // and item null.
            if(isAdd){
                if(category!=null && !category.equals("")){
                    if(subCategory==null || subCategory.equals("")){
                        item=null;
                    }
                }
                else{
                    subCategory=null;
                    item=null;
                }
            }
            else{
                // On edit, "0" is the empty marker. With no category, subcategory and item become
                // "0" only when they were non-null.
                if(category!=null && !category.equals("0")){
                    if(subCategory==null || subCategory.equals("0")){
                        item="0";
                    }
                }
                else{
                    if(subCategory!=null){
                        subCategory="0";
                    }
                    if(item!=null){
                        item="0";
                    }
                }
            }


            // Because && binds tighter than ||, this reads as: category set, or subcategory set,
            // or item set, where "set" means neither empty nor "0". The model is consulted only
            // when at least one level has a real id.
            if(category!= null && ( !category.equals("") && !category.equals("0") )|| ( subCategory!= null && !subCategory.equals("") && !subCategory.equals("0") )|| ( item != null && !item.equals("") && !item.equals("0" ) )){

                // The model's top-level keys are category ids. Each holds a JSONArray whose
                // element 1 is an object keyed by subcategory ids, and each of those holds an
                // array whose element 1 is keyed by item ids. Ids are compared as strings, so
                // category "12" must equal the key "12".
                JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
                if(csiJSON != null){
                    Iterator i1 = csiJSON.keys();
                    while(i1.hasNext()){
                        String catId = (String)i1.next();
                        if(catId.equals(category)){
                            isCatCompatible = true;
                            JSONArray catArr = csiJSON.getJSONArray(catId);
                            JSONObject subCatJsonObject = catArr.getJSONObject(1);
                            Iterator i2 = subCatJsonObject.keys();
                            while(i2.hasNext()){
                                String subCatId = (String)i2.next();
                                if(subCatId.equals(subCategory)){
                                    isSubCatCompatible = true;
                                    JSONArray subCatArr = subCatJsonObject.getJSONArray(subCatId);
                                    JSONObject itemJsonObject = subCatArr.getJSONObject(1);
                                    Iterator i3 = itemJsonObject.keys();
                                    while(i3.hasNext()){
                                        String itemId = (String)i3.next();
                                        if(itemId.equals(item)){
                                            isItemCompatible = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Results: an unknown category clears all three levels; a known category with
                    // an unknown subcategory clears subcategory and item; a known pair with an
                    // unknown item clears only the item.
                    if(isCatCompatible){
                        if(!isSubCatCompatible){
                            if(isAdd){
                                subCategory= null;
                                item= null;
                            }else{
                                subCategory = "0";
                                item = "0";
                            }

                        } else if(!isItemCompatible){
                            if(isAdd){
                                item=null;
                            }else{
                                item = "0";
                            }
                        }
                    } else{
                        if(isAdd){
                            category = null;
                            subCategory = null;
                            item = null;
                        }else{
                            category = "0";
                            subCategory = "0";
                            item = "0";
                        }

                    }
                }
            }
            // Written back even when the model was null, so the normalisation done above still
            // applies.
            form.setCategory(category);
            form.setSubCategory(subCategory);
            form.setItem(item);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns SelectQuery to get the requesters
     */

    public SelectQuery getUserSQL(HashMap userMap) throws Exception{
        // Reads "name", "email" and the Boolean "isTech" from userMap. isTech is unboxed outside
        // the try, so a missing value throws NullPointerException to the caller.
        String name = (String) userMap.get("name");
        String email = (String) userMap.get("email");
        boolean isTech = (Boolean) userMap.get("isTech");

        SelectQuery sq = null;
        try{
            Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            Criteria criteria1 = null ;
            Criteria criteria2 = null ;
            Criteria criteria = null ;
            // Without "requesterid", FIRST_NAME and EMAILID are matched with EQUAL and ANDed when
            // both are given. When neither is given the method returns null and builds no query.
            if(!userMap.containsKey("requesterid")){
            if(name!=null && !name.equals(""))
            {
                criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name,QueryConstants.EQUAL,false);
            }
            if(email!=null && !email.equals(""))
            {
                criteria2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email,QueryConstants.EQUAL,false);
            }
            if(criteria1 != null && criteria2 != null){
                criteria = criteria1.and(criteria2);
            }
            else if(criteria1 != null){
                criteria = criteria1;
            }
            else if(criteria2 != null){
                criteria = criteria2;
            }
            if(criteria == null){
                return null;
            }
            if(criteria != null){
                c1 = c1.and(criteria);
            }
            } else {
                // A "requesterid" entry replaces the name and email match with a direct USER_ID
                // match, but the ACTIVE status condition still applies.
                c1 = c1.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userMap.get("requesterid"), QueryConstants.EQUAL));
            }
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};

            String[] joinCol3 = {"USER_ID"};
            String[] joinCol4 = {"CONTACTINFO_ID"};
            String[] joinCol5 = {"CONTACTINFO_ID"};


            // All joins are inner. A match therefore needs an SDUser row, an AaaUserContactInfo
            // row and an AaaContactInfo row, and users without contact info are never returned.
            // Rows are sorted on FIRST_NAME.
            sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));

            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));



            Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
            sq.addJoin(j);

            // The extra join to HelpDeskCrew limits the result to technicians.
            if(isTech) {
                Join j3 = new Join("SDUser","HelpDeskCrew",new String[]{"USERID"},new String[]{"TECHNICIANID"},Join.INNER_JOIN);
                sq.addJoin(j3);
            }

            Join j1 = new Join("AaaUser", "AaaUserContactInfo", joinCol1,joinCol3,Join.INNER_JOIN);
            sq.addJoin(j1);

            Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol4,joinCol5,Join.INNER_JOIN);
            sq.addJoin(j2);

            sq.setCriteria(c1);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),Boolean.TRUE));

        } catch(Exception ex){
            // A failure is printed and whatever sq holds at that point is returned, which may be
            // null.
            ex.printStackTrace();
        }

        return sq;
    }

//to get DO for the SelectQuery
    public DataObject getUserDO(HashMap userMap) throws Exception{
        // Runs the query from getUserSQL. Any exception, including one raised when no query could
        // be built, is printed, and null is returned.
        DataObject userDO = null;
        try{
            SelectQuery sq = getUserSQL(userMap);
            userDO = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.INFO,"userDO = "+userDO);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return userDO;
    }

    /**
     * Updates userMap in place and returns it. It adds "hasMultipleRows" (true when more than one
     * AaaUser row matched), "USER_ID" as a String, and replaces "name" with the stored FIRST_NAME.
     * For example a lookup by email alone ends with "name" holding that user's first name.
     */
    public HashMap getUserID(HashMap userMap){
        try{
            String name = (String) userMap.get("name");
            String email = (String) userMap.get("email");
            boolean isTech = (Boolean) userMap.get("isTech");

            logger.log(Level.FINE,"Inside getUserID and name is {0},email is {1} isTech is {2}", new Object[]{name, email, isTech});

            DataObject userDO = getUserDO(userMap);
            logger.log(Level.FINE,"Inside getUserID and do is {0} ", userDO);
            if(userDO!=null){
                Row row = null;
                Iterator itr=null;
                if(userDO.containsTable("AaaUser")){
                    
                    // getRow takes one AaaUser row for the id; the loop below walks all rows only
                    // to count them.
                    row = userDO.getRow("AaaUser");
                    itr = userDO.getRows("AaaUser");
                    int rowCount=0;
                    while(itr.hasNext()){
                        Row userRow = (Row)itr.next();
                        rowCount++;
                    }
                    if(rowCount>1){
                        userMap.put("hasMultipleRows", true);
                    }
                    else{
                        userMap.put("hasMultipleRows", false);
                    }
                }
                // With no AaaUser table, row stays null and no USER_ID key is added; callers test
                // for that key.
                if(row != null){
                    String user_ID = String.valueOf((Long)row.get("USER_ID"));
                    name =(String) row.get("FIRST_NAME");
                    logger.log(Level.FINE,  "Inside servicedesk util getUserID and user_ID is {0} ,name is{1} ", new Object[]{user_ID, name});
                    userMap.put("USER_ID", user_ID);
                    userMap.put("name", name);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return userMap;
    }

    /**
     * Results land in the caller's map, because getUserID changes the same map object. The first
     * lookup uses both name and email. If it finds no USER_ID and an email is present, the name is
     * blanked so the second lookup matches by email alone; for example a requester whose stored
     * first name differs from the supplied name is still found by email. If that also fails, the
     * original name is put back.
     */
    public void getUserIDForName(HashMap userMap){
        String id = null;
        try{
            //5 cases to be handled for name
            String name = (String) userMap.get("name");
            String email = (String) userMap.get("email");
            boolean isTech = (Boolean) userMap.get("isTech");


            //1)both email & name are  null
            //2)name null but email not null
            //3)email null but name not null
            //4)email not null but name not found
            //5)name found

            userMap = getUserID(userMap);
            if(userMap.containsKey("USER_ID")){
                id = (String)userMap.get("USER_ID");
            }

            if(id==null || id.equals(""))
            {
                // getUserSQL treats an empty name as absent, so blanking it turns the next query
                // into an email-only match.
                if(email!=null)
                    userMap.put("name","");
                userMap = getUserID(userMap);
                if(userMap.containsKey("USER_ID")){
                    id = (String)userMap.get("USER_ID");
                }
                if(id==null || id.equals("")){
                    userMap.put("name",name);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Empty in this class. When isMSPLicense() is true, setPropertyDetailsToForm calls it before
     * it reads "siteId" and "accountId" from the properties and checks "canAdd", so an override
     * can provide those keys there.
     */
    protected void setRequesterAndSite(Properties requestProp) {
    }
    
    /**
     * Blank or null asset text leaves the form unchanged. The form's requester id is parsed with
     * new Long, so it must already be numeric. Under the MSP license the requester is set before
     * the property loop that calls this, while without it the requester is set after that loop.
     */
    protected void setAssetIDToForm(WorkOrderForm wof, String keyvalue, Long siteID) throws Exception {
    	logger.log(Level.FINE,"Inside aet req and asset is {0}", keyvalue);
        if ((keyvalue != null) && !"".equals(keyvalue))
        {
        	String selectedCIs = WorkOrderToCIUtil.getInstance().getIDsForCINames(keyvalue,siteID, new Long(wof.getReqID()));
        	wof.setSelectedCIs(selectedCIs);
        }
    }
  
    /**
     * Builds properties with operation GetRequestDetails, so the template is taken from the work
     * order itself. The "reqTemplate" value set here is not used to pick the template for that
     * operation. Any exception, including a work order with no template, gives null.
     */
    public HashMap getTemplateFields(String woID){
    	try
    	{
    		Properties prop = new Properties();
    		prop.setProperty("workOrderID", woID); //NO I18N
    		prop.setProperty("operation", "GetRequestDetails");	//NO I18N
    		prop.setProperty("reqTemplate", WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID).toString());	//NO I18N
    		return getTemplateFields(prop);
    	}
    	catch(Exception ex)
    	{
    		logger.log(Level.SEVERE, "Inside getTemplateFields and exception caught is ",ex);
    		return null;
    	}
    }
    
    /**
     * Returns a map of field name to FieldDetail for the chosen template, plus "TEMPLATE_ID"
     * holding the template id. Exceptions are logged, and whatever has been collected so far
     * (usually an empty map) is returned. A null "operation" throws at the first equalsIgnoreCase
     * that runs, which ends in that catch.
     */
    public HashMap getTemplateFields(Properties requestProp){
    	
    HashMap templateHash = new HashMap();
    // Template name keys are tried in this order: "reqtemplate", then "requesttemplate", then
    // "reqTemplate".
    String reqtemplate= (requestProp.getProperty("reqtemplate") != null)?requestProp.getProperty("reqtemplate"):requestProp.getProperty("requesttemplate");	//NO I18N
    	if(reqtemplate == null) {
    		   reqtemplate = requestProp.getProperty("reqTemplate");	//NO I18N
    	}
    String commandStr = requestProp.getProperty("operation");	//NO I18N
    try
    {
    	Object requestTemplateID = null;
    	String uType = HdServiceDeskUtil.getInstance().getUserType();
        ArrayList<FieldDetail> fdList = new ArrayList<FieldDetail>();
        Long techId = HdServiceDeskUtil.getInstance().getUserId();
    	// A template name is honoured for every operation except GetRequestDetails, UpdateRequest
    	// and EditRequest (compared ignoring case). EDIT_REQUEST is not excluded and so enters
    	// this branch.
    	if((reqtemplate!=null && !reqtemplate.equals("")) && (!commandStr.equalsIgnoreCase("GetRequestDetails") && (!commandStr.equalsIgnoreCase("UpdateRequest"))) && (!commandStr.equalsIgnoreCase("EditRequest"))) //NO I18N
    	{
			// Template name to TEMPLATEID through the RequestTemplate_List table.
			Object serviceDeskId = APIUtil.getInstance().getIdForKey("RequestTemplate_List", "TEMPLATENAME", reqtemplate, "TEMPLATEID");	//NO I18N
			if(serviceDeskId != null) {
				Long tempServiceID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), serviceDeskId, QueryConstants.EQUAL), "PARENT_SERVICE");	//NO I18N
				boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(tempServiceID, (Long)serviceDeskId);
				// The named template is dropped unless it is in templateDefinition or the current
				// user can use its parent service; when dropped, the default template is used
				// below.
				if(!WorkOrderUtil.getInstance().templateDefinition().containsKey((Long)serviceDeskId)  && !canUseService){
					serviceDeskId = null;
				}
			}
			if(serviceDeskId!=null){
				requestTemplateID=serviceDeskId;
				logger.log(Level.FINE, "Inside getTemplateFields & reqtemplate [not null] id  is : {0}", requestTemplateID);
			}
    		// For EDIT_REQUEST on a service request, the work order's stored template replaces the
    		// named one.
    		if(reqtemplate != null && commandStr.equalsIgnoreCase("EDIT_REQUEST") ){
				boolean isCatalog = ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID)));
    				if(isCatalog){
    					requestTemplateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID));
    				}
    		}
		} else if(commandStr.equalsIgnoreCase("AddRequest") || commandStr.equalsIgnoreCase("ADD_REQUEST")){ //NO I18N
			// Add with no usable template name falls back to the default template.
			requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
		}else if(commandStr.equalsIgnoreCase("EditRequest") || commandStr.equalsIgnoreCase("UpdateRequest") || commandStr.equalsIgnoreCase("EDIT_REQUEST") || commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")){ //NO I18N
			// Edit, update and read operations without a template name use the work order's stored
			// template, found through the "workOrderID" property.
			requestTemplateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID));
		}
		
		if( requestTemplateID == null ){
			//Set Default Template if template is missing
			requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
		}

		//Checking whether the template selected is a Service tasks
		Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)requestTemplateID);

		// A request carrying an "isEmail" property cannot use a catalog template: it is switched
		// to the default template and a system log entry is written.
		if(isCatalogTemplate && (requestProp.getProperty("isEmail") != null)) {
			requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			isCatalogTemplate = false;
			ServiceDeskUtil.getInstance().populateSystemLog("Mail_processing", "Request", "Service Request cannot be created via email", "ServiceTemplateFound", 2, 1);
		}
		
    // The source of field details depends on the template kind: ServiceTemplateUtil for catalog
    // templates, WOTemplateUtil otherwise. The mode is "edit" for updates and "view" for reads. An
    // "XLS Import" memo always uses the WOTemplateUtil "edit" list, even for a catalog template.
    if(commandStr != null)
    {   
    	if(commandStr.equalsIgnoreCase("AddRequest") || commandStr.equalsIgnoreCase("ADD_REQUEST")) //NO I18N
    	{
    		if("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) { //NO I18N
    			fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null, "edit", null);	//NO I18N
    		} else if(isCatalogTemplate) {
    			fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null,null,null); 
    		} else {
    			fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, null,null,null);
    		}
    	}
		else if(commandStr.equalsIgnoreCase("EditRequest") || commandStr.equalsIgnoreCase("UpdateRequest") || commandStr.equalsIgnoreCase("EDIT_REQUEST")) //NO I18N
    	{
   			if(isCatalogTemplate) {
   				fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID), "edit", null);	//NO I18N
   			} else {
   				fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID), "edit", null);
   			}
    	}
		else if(commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")) //NO I18N
    	{
   			if(isCatalogTemplate) {
   				fdList = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID), "view", null);	//NO I18N
   			} else {
   				fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, requestTemplateID, uType, requestProp.getProperty(RequestOperationUtil.STRING_WORKORDERID), "view", null);	//NO I18N
   			}
    	}
    }else{
    	logger.log(Level.FINE,"Inside getTemplateFields and command is null");
    	}

			// Fields with position -1 are not on the template layout and are dropped, with two
			// exceptions. RESOLUTION is always kept. STATUSID is kept when it is viewable on reads
			// or editable otherwise; for example a STATUSID at -1 that is editable on
			// UpdateRequest is kept.
			if(fdList!=null)
			{
				Iterator<FieldDetail> fdIter = fdList.iterator();
				while(fdIter.hasNext())
				{
					FieldDetail fd = fdIter.next();
					if(fd.getPosition() != -1) 
					{
						templateHash.put(fd.getName(), fd);
					}
					else if (fd.getName().equals("RESOLUTION")){
						templateHash.put(fd.getName(), fd);
					}	else if (fd.getName().equals("STATUSID")){
							if(commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST")){
								if(fd.getViewable()){
									templateHash.put(fd.getName(), fd);
								}
							}else{
								if(fd.getEditable()){
									templateHash.put(fd.getName(), fd);
								}
							}
				}
			}
			}
            // TEMPLATE_ID shares the map with field names, so code that iterates the map has to
            // skip it; setWorkOrderUDF does so by taking only keys containing "UDF_".
            templateHash.put("TEMPLATE_ID", requestTemplateID);	//NO I18N
            logger.log(Level.FINE,"Inside getTemplateFields and templateHash at end is {0}", templateHash);
    } catch(Exception ex)
    {
    	logger.log(Level.SEVERE, "Inside getTemplateFields and exception thrown is ",ex);
    }
    
    return templateHash;
   }


    /**
     * The four field names that getSLAActionFieldsForTemplate may return. The set is filled once,
     * when the class is loaded, and not changed afterwards.
     */
    private static HashSet slaActionfields = null;     
    static {
      slaActionfields= new HashSet();
      slaActionfields.add("GROUPID");   //NO I18N
      slaActionfields.add("TECHNICIANID");  //NO I18N
      slaActionfields.add("PRIORITYID");    //NO I18N
      slaActionfields.add("LEVELID");   //NO I18N
    }

    /**
     * Returns the subset of the four SLA action fields that sit on the template's Technician
     * layout at a position of 0 or more. For example PRIORITYID at 3 and GROUPID at -1 give
     * {PRIORITYID}. A null or empty detail list gives an empty set.
     */
    public HashSet getSLAActionFieldsForTemplate(Long templateID,boolean isCatalogTemplate) throws Exception{
        HashSet fields = new HashSet();
       ArrayList fdList;
       if(isCatalogTemplate) { 
            fdList = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, "Technician");    //NO I18N
       } else {
            fdList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID, "Technician");    //NO I18N
       }
        if(fdList!=null && !fdList.isEmpty()){
        for(int index = 0 ; index < fdList.size(); index++ ){
                FieldDetail fd = (FieldDetail)fdList.get(index);                
                String fieldName=fd.getName(); 
                Integer pos = fd.getPosition();
                if(pos!=null && pos>= 0 && slaActionfields.contains(fieldName) ){ 
                    fields.add(fieldName);
                    }
            }
        }
      return fields;
    }

/**
 *@param requestProp,WorkOrderForm form,boolean isAdd,String optional means either new request added or edited/updated
 */

    public LinkedHashMap setPropertyDetailsToForm(Properties requestProp, WorkOrderForm wof, boolean isAdd, String... varArg) throws Exception{

    	// The returned map is created empty and nothing here adds to it; the results go into wof.
    	// Unfilled mandatory fields are written to the system log and do not stop the method,
    	// while exceptions are printed and rethrown.
    	LinkedHashMap hashOutput = new LinkedHashMap();
    	Long userID = HdServiceDeskUtil.getInstance().getUserId();
    	String uType = HdServiceDeskUtil.getInstance().getUserType();
    	boolean isFromCustomTrigger=false;
        try{
        	// "ForActionPlugIn" as the first extra argument marks a call from a custom trigger,
        	// which skips the status permission checks below.
        	if(varArg.length > 0 && "ForActionPlugIn".equals(varArg[0])){ //NO I18N
        		isFromCustomTrigger=true;	
        	}
        	HashMap templateHash = getTemplateFields(requestProp);
        	// With no template fields the method returns at once. The new form is only a local
        	// assignment, so the caller's form is left untouched.
        	if(templateHash == null || templateHash.size() == 0) {
        		wof = new WorkOrderForm();
        		logger.log(Level.FINE, "Inside setRequestDetails & " + " templateHash is null");
        		return hashOutput;
        	}
            wof.setReqTemplate(String.valueOf(templateHash.get("TEMPLATE_ID")));	//NO I18N
            
            Long templateId = (Long)templateHash.get("TEMPLATE_ID");
            
            Boolean isServiceTemplate = false; 
            
            // For a catalog template the parent service is stored on the form. isServiceTemplate
            // also makes the "service" key be ignored and runs handleResourceInfo at the end.
            if(ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){   
            	isServiceTemplate = true;
            	Long serviceId = null;                 
            	serviceId = ServiceTemplateUtil.getInstance().getParentService(templateId);
                wof.setRequestServiceId(serviceId);
            }
            wof.setTmplTaskId(TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(String.valueOf(templateHash.get("TEMPLATE_ID"))));	//NO I18N

     	   logger.log(Level.FINE, "Inside setRequestDetails & templateHash at end  is : {0}", templateHash);

        	String tableName="";
            String group=null;
            String subcategory=null;
            String item=null;
            Long mspSiteId = null;
			Long mspAccountId = null;
			
			// Under the MSP license the hook runs first. A "canAdd" property aborts with a plain
			// Exception, which the catch rethrows. "siteId" and "accountId" must be stored as Long
			// objects, or the casts throw ClassCastException.
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				setRequesterAndSite(requestProp);
				if(requestProp.containsKey("canAdd")) { //NO I18N
					throw new Exception();
				}
				mspSiteId=(Long)requestProp.get("siteId"); //NO I18N
				mspAccountId=(Long)requestProp.get("accountId"); //NO I18N
				wof.setSiteID(String.valueOf(mspSiteId));
			}
			

            // Requesters, other than MSP users with the SDAccountManager role, get the template's
            // default site or, failing that, their own site. "-1" from getRequesterSite leaves the
            // site unset.
            if(uType.equals("Requester") && !(ServiceDeskUtil.getInstance().isMSPLicense()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
            	
            	FieldDetail fd = (FieldDetail)templateHash.get("SITEID"); //NO I18N
            	if(fd!=null && fd.getValue()!=null) {
					wof.setSiteID(String.valueOf(fd.getValue()));
				} else {
					String siteID = String.valueOf(ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId()));
					if(!siteID.equals("-1")) { //NO I18N
						wof.setSiteID(siteID);	//NO I18N
					}
				}
            }
                
                // Collects display names of mandatory fields left empty. They are only logged at
                // the end, and the form is still filled and returned.
                ArrayList toFill = new ArrayList();
 
                // Under the MSP license the requester is resolved before the property loop;
                // otherwise after the technician step below.
                if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                	setRequesterIdtoForm(wof, requestProp, isAdd, toFill);
                }
                
                //while editing or adding a request id will come in requestProp.while updating nothing will come in the requestProp
                //for editing/adding a request
                Enumeration e = requestProp.keys();
                // Properties enumerate in hash order, not request order, so each key is handled on
                // its own. Group names are therefore only stored in the loop and resolved after
                // it, once the site is final. Keys are compared ignoring case.
                while(e.hasMoreElements())
                {
                	String keyname = (String) e.nextElement();
                	String keyvalue = requestProp.getProperty(keyname);
                	logger.log(Level.FINE,"Key name : {0}, key value : {1}",new Object[]{keyname,keyvalue}); 
                    // "title" is always handled, and "subject" only when TITLE is on the template.
                    // On add, a missing or "NULL" value takes the template default, and with
                    // neither the field goes to toFill. On edit, "NULL" is only reported: the
                    // guard below never sets "NULL", so the title keeps its value.
                    if(keyname.equalsIgnoreCase("title") || (keyname.equalsIgnoreCase("subject") && templateHash.containsKey("TITLE"))) { //NO I18N 
                    	logger.log(Level.FINE, "Inside subject and title at start is {0}", keyvalue);
                    	FieldDetail fd = (FieldDetail)templateHash.get("TITLE"); //NO I18N
                    	if(isAdd)
                    	{
                    		if((fd != null && fd.getValue() != null && !fd.getValue().equals("")) || (keyvalue != null && !keyvalue.equals("") && !keyvalue.equals(RequestOperationUtil.STRING_NULL)))	//NO I18N
                    		{
                    			if(fd != null && fd.getValue() != null && !fd.getValue().equals("")  && (keyvalue == null || keyvalue.equals("") || keyvalue.equals(RequestOperationUtil.STRING_NULL))) //NO I18N
                    			{
                    				keyvalue = (String) fd.getValue();
                    			}
                    		}
                    		else
                    		{
                    			toFill.add("Subject");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue.equals(RequestOperationUtil.STRING_NULL))
                    	{
                    		toFill.add("Subject");	//NO I18N
                    	}
                    	logger.log(Level.FINE, "Inside subject and title at end is {0}", keyvalue);
                    	if(keyvalue!=null && !keyvalue.equals("") && !keyvalue.equals(RequestOperationUtil.STRING_NULL))	//NO I18N
                    	{
                    		wof.setTitle(keyvalue);
                    	}
                    }
                    else if(keyname.equalsIgnoreCase("description") && templateHash.containsKey("DESCRIPTION")) //NO I18N
                    {
                    	logger.log(Level.FINE, "Inside description at start is {0}", keyvalue);
                    	FieldDetail fd = (FieldDetail)templateHash.get("DESCRIPTION"); //NO I18N
                    	if(keyvalue!=null && !keyvalue.equals(""))
                    	{
                    		String description = keyvalue.toString();
                    		description = description.replaceAll("\n","<br />");
                    		description = description.replaceAll("\r"," ");
                             wof.setDescription(description);
                    	}
                    	else if(isAdd)
                    	{
                    		if(fd.getValue() != null && !fd.getValue().equals("")  && (keyvalue == null || keyvalue.trim().equals(""))) //NO I18N
                    		{
                    			keyvalue = (String) fd.getValue();
                    		}
                    		if (keyvalue != null && !keyvalue.equals("") && !keyvalue.equals(RequestOperationUtil.STRING_NULL)) //NO I18N
                    		{
                    			wof.setDescription(keyvalue);
                    		}
                        } else if(!isAdd){
                            if(keyvalue.equals(RequestOperationUtil.STRING_NULL)){
                                wof.setDescription(RequestOperationUtil.STRING_ZERO);
                            }
                        }
                    	logger.log(Level.FINE, "description in getDescription form is{0}", wof.getDescription());
                    }
                    else if(keyname.equalsIgnoreCase("resolution") && templateHash.containsKey("RESOLUTION") && uType.equals("Technician") & ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) //NO I18N
                    {
                    	FieldDetail fd = (FieldDetail)templateHash.get("RESOLUTION"); //NO I18N
                    	String resolution = null;
                    	if (keyvalue != null && !keyvalue.equals("") && !keyvalue.equals(RequestOperationUtil.STRING_NULL)) { //NO I18N
            				resolution = keyvalue;
            				resolution = resolution.replaceAll("\n","<br />");
            				resolution = resolution.replaceAll("\r"," ");
                    		 wof.setResolution(resolution);
                    	}
                    	else if(fd.getValue() != null && !fd.getValue().equals("")  && (keyvalue == null || keyvalue.trim().equals(""))) {	//NO I18N
                    		wof.setResolution((String)fd.getValue());
                    	}
                    }
                    else if(keyname.equalsIgnoreCase("priority") && templateHash.containsKey("PRIORITYID")) //NO I18N
                    {
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("PRIORITYID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(RequestOperationUtil.STRING_NULL) && !isAdd){ //NO I18N
                    		wof.setPriority(STRING_ZERO);
                    		if(fd.getMandatory() && keyvalue.equals(RequestOperationUtil.STRING_NULL)){
                    			toFill.add("Priority");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals("")) //NO I18N
                    	{
                    		// getKeyForValue is a reverse lookup from display name to id. For
                    		// example, if priorityDefinition maps id 2 to "High", the value "High"
                    		// sets priority "2".
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().priorityDefinition(), keyvalue);
                    		if(serviceDeskId != null)
                    		{
                    			wof.setPriority(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Priority");	//NO I18N
                    	}
                    }
                    else if(keyname.equalsIgnoreCase("level") && templateHash.containsKey("LEVELID")) //NO I18N
                    {
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("LEVELID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setLevel(STRING_ZERO);
		                    	if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
		                    		toFill.add("Level");	//NO I18N
		                    	}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().levelDefinition(), keyvalue);
                    		if(serviceDeskId != null)
                    		{
                    			wof.setLevel(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Level");	//NO I18N
                    	}
                    }
                    else if(keyname.equalsIgnoreCase("status")) //NO I18N
                    {
                    	logger.log(Level.FINE, "Inside set req details and status is {0}", keyvalue);
                    	boolean statusBool = false;
                    	boolean closeBool = false;
                    	boolean resolveBool = false;
                    	Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().statusDefinition(), keyvalue);
                    	// Reopening is checked only on edit, by comparing the current and target
                    	// statuses in canReopenRequest. The work order id property must then be
                    	// numeric.
                    	if(!isFromCustomTrigger && serviceDeskId != null && (HdServiceDeskUtil.getInstance().getStatusID("Open").equals((Long)serviceDeskId)) && !isAdd	) //NO I18N
                        {
                            boolean canOpen = canReopenRequest((String)requestProp.get(RequestOperationUtil.STRING_WORKORDERID),String.valueOf(serviceDeskId));
                            logger.log(Level.INFO, "Inside set req details and canOpen is {0}", canOpen);
                            if(!canOpen){
                                serviceDeskId = null;
                            }
                            
                        }
                    	else if(!isFromCustomTrigger && serviceDeskId != null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) //NO I18N
                        ) //closed
                        {
                            // Closing needs the ClosingRequest role. ResolvingRequest is read as
                            // well, because an XLS import may also set the resolved time.
                            closeBool = ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"); //NO I18N
                            resolveBool = ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"); //NO I18N
                            
                            if(!closeBool){
                                serviceDeskId = null;
                            }else if("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))){ //NO I18N   
                                //XLS context, we will pick resolved date and completed date from props.
                                String resolvedDate = requestProp.getProperty("resolveddate"); //NO I18N
                                String completedDate = requestProp.getProperty("completeddate"); //NO I18N
                            
                                // XLS close with the resolving role and a resolved date: the
                                // resolved time comes from "resolveddate" and the completed time
                                // from "completeddate" when present. Otherwise the completed time,
                                // and the resolved time too when the role allows, come from
                                // "completeddate".
                                if(resolveBool && (resolvedDate!=null && !"".equals(resolvedDate))){
                                    //user can resolve and resolved date is available,
                                    //picking resolved time from resolved date.
                                    wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(resolvedDate));
                                    if(completedDate!=null && !"".equals(completedDate)){
                                        wof.setCompletedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                                    }
                                }else{
                                    //user cannot resolve or resolved date is not available on the XLS,
                                    //resolved time = completedTime
                                    if(resolveBool){
                                        wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                                    }
                                    wof.setCompletedTime(APIUtil.getInstance().parseXLSDateValue(completedDate));
                                }
                            }
                        } else if(!isFromCustomTrigger && serviceDeskId != null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")))//resolved	 //NO I18N
                        {
                            // Resolving needs the ResolvingRequest role. XLS imports also take the
                            // resolved time from "resolveddate".
                            resolveBool = ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"); //NO I18N
                            if(!resolveBool){
                                serviceDeskId = null;
                            }else if("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))){ //NO I18N
                                //we pick resolved time here.
                                String date = requestProp.getProperty("resolveddate"); //NO I18N
                                wof.setResolvedTime(APIUtil.getInstance().parseXLSDateValue(date));
                            }
                        } else if(!isFromCustomTrigger && serviceDeskId!= null && serviceDeskId.equals(HdServiceDeskUtil.getInstance().getStatusID("Onhold"))) //onhold   //NO I18N
                        {
                            // Moving to Onhold needs the DisablingStopTimer role.
                            statusBool = ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer");    //NO I18N
                            if(!statusBool){
                                serviceDeskId = null;
                            }
                            
                        } else if(!isFromCustomTrigger && serviceDeskId != null && !HdServiceDeskUtil.getInstance().getIsPending((Long)serviceDeskId)){
                            wof.setCompletedTime(APIUtil.getInstance().parseXLSDateValue(requestProp.getProperty("completeddate")));	//NO I18N
                        }
                    	logger.log(Level.INFO, "Inside set req details and statusid at end is {0}", serviceDeskId);
                   
                        if(serviceDeskId != null)
                    		{
                    			wof.setStatus(String.valueOf(serviceDeskId));
                    		}
                    }
                    else if(keyname.equalsIgnoreCase("mode") && templateHash.containsKey("MODEID")) //NO I18N
                    {
                    	// Same handling as priority, against modeDefinition.
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("MODEID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setModeID(STRING_ZERO);
                    		if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
                    			toFill.add("Mode");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(), keyvalue);
                    		if(serviceDeskId != null)
                    		{
                    			wof.setModeID(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Mode");	//NO I18N
                    	}
                    }
                    else if(keyname.equalsIgnoreCase("urgency") && templateHash.containsKey("URGENCYID")) //NO I18N
                    {
                    	// Same handling as priority, against the static urgency definition in
                    	// SDUtil; impact and request type below follow this too.
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("URGENCYID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setUrgency(STRING_ZERO);
                    		if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
                    			toFill.add("Urgency");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.urgencyDefinition(), keyvalue);	//NO I18N
                    		if(serviceDeskId != null)
                    		{
                    			wof.setUrgency(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Urgency");	//NO I18N
                    	}
                    } 
                    else if(keyname.equalsIgnoreCase("impact") && templateHash.containsKey("IMPACTID")) //NO I18N
                    {
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("IMPACTID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setImpact(STRING_ZERO);
                    		if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
                    			toFill.add("Impact");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.impactDefinition(), keyvalue);	//NO I18N
                    		if(serviceDeskId != null)
                    		{
                    			wof.setImpact(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Impact");	//NO I18N
                    	}
                    }
                    else if((keyname.equalsIgnoreCase("impactDetails")||keyname.equalsIgnoreCase("impact details")) && templateHash.containsKey("IMPACTDETAILS")) //NO I18N
                    {
                    	FieldDetail fd = (FieldDetail)templateHash.get("IMPACTDETAILS"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setImpactDetails("-");	//NO I18N
                    		if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
                    			toFill.add("ImpactDetails");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		wof.setImpactDetails(keyvalue.toString());
                    	}
                        else{
                    		if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    		{
                    			toFill.add("ImpactDetails");	//NO I18N
                    		}
                    	}
                    }
                    else if((keyname.equalsIgnoreCase("requesttype") || keyname.equalsIgnoreCase("request type")) && templateHash.containsKey("REQUESTTYPEID")) //NO I18N
                    {
                    	Object serviceDeskId = null;
                    	FieldDetail fd = (FieldDetail)templateHash.get("REQUESTTYPEID"); //NO I18N
                    	if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
                    		wof.setRequestType(STRING_ZERO);
                    		if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
                    			toFill.add("Request Type");	//NO I18N
                    		}
                    	}
                    	else if(keyvalue != null && !keyvalue.equals(STRING_EMPTY)) //NO I18N
                    	{
                    		serviceDeskId = SDUtil.getInstance().getKeyForValue(SDUtil.requestTypeDefinition(), keyvalue);	//NO I18N
                    		if(serviceDeskId != null)
                    		{
                    			wof.setRequestType(String.valueOf(serviceDeskId));
                    		}
                    	}
                    	else if(isAdd && fd.getMandatory() && fd.getValue() == null)
                    	{
                    		toFill.add("Request Type");	//NO I18N
                    	}
                    }
					else if( keyname.equalsIgnoreCase("site") ) { //NO I18N
						//Site modifications												
						if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
							FieldDetail fd = (FieldDetail)templateHash.get("SITEID"); //NO I18N
							if(uType.equals("Requester")){								
								if(fd!=null && fd.getValue()!=null) {									
									wof.setSiteID(String.valueOf(fd.getValue()));	//NO I18N																																					
								} else {
									String siteID = String.valueOf(ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId()));	//NO I18N	
									if(!siteID.equals("-1")) { //NO I18N
										wof.setSiteID(siteID);	//NO I18N
									}
								}								
							} else if(uType.equals("Technician")) {								
								if( ( keyvalue != null ) && ( keyvalue.equals(STRING_NULL) ) && ( !isAdd ) ) {
									wof.setSiteID("0");	//NO I18N
								} else{	
									Object serviceDeskId = null;
									if ((keyvalue != null) && !keyvalue.equals(STRING_NULL) && !keyvalue.equals(STRING_EMPTY) ) {
										serviceDeskId = getSiteIdForName(keyvalue);
									}
									if(serviceDeskId != null) {	
										wof.setSiteID(String.valueOf(serviceDeskId));									
									}
								}
							}
						}
					}
					else if( keyname.equalsIgnoreCase("group") && templateHash.containsKey("GROUPID")) { //NO I18N
						FieldDetail fd = (FieldDetail)templateHash.get("GROUPID");//NO I18N
						if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
							wof.setGroup(STRING_ZERO);
							if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
								toFill.add("Group");	//NO I18N
							}
						}
						else if( ( keyvalue != null ) && ( !keyvalue.equals(STRING_EMPTY)) ) { //NO I18N
							group=keyvalue.trim();
						}
						else{
							if(isAdd && fd.getMandatory() && fd.getValue() == null)
							{
								toFill.add("Group");	//NO I18N
							}
						}
					}
					else if(keyname.equalsIgnoreCase("asset") && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) { //NO I18N
					    logger.log(Level.FINE,"Inside aet req and asset is {0}", keyvalue);
					    setAssetIDToForm(wof, keyvalue, mspSiteId);
					} else if ( (keyname.equalsIgnoreCase("createddate")) || (keyname.equalsIgnoreCase("created date")) ) { //NO I18N
						// XLS imports parse the date with parseXLSDateValue, all others with
						// convertDateToLong. "NULL" and empty values are ignored, so a created
						// time cannot be cleared.
						if(keyvalue != null && !keyvalue.equals(STRING_NULL) && !keyvalue.equals(STRING_EMPTY)) {
							String createdTime="";
							//checking for XLS import case
							if("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo"))) { //NO I18N
                                createdTime=APIUtil.getInstance().parseXLSDateValue(keyvalue.toString());
								wof.setCreatedTime(createdTime);
							} else {
								createdTime = APIUtil.getInstance().convertDateToLong(keyvalue.toString());
								wof.setCreatedTime(createdTime);
							}
                        }
                    } else if ( ((keyname.equalsIgnoreCase("duebytime")) || (keyname.equalsIgnoreCase("DueByDate"))) && templateHash.containsKey("DUEBYDATE") ) { //NO I18N
                        // Due-by time needs the ModifyingDueTime role and DUEBYDATE on the
                        // template. Both key spellings match because keys are compared ignoring
                        // case.
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && (keyvalue != null && !keyvalue.equals(STRING_NULL) && !keyvalue.equals(STRING_EMPTY))){	//NO I18N
							wof.setDueByDate(APIUtil.getInstance().convertDateToLong(keyvalue.toString()));
						}
                    }
					else if((keyname.equalsIgnoreCase("frduebytime") || keyname.equalsIgnoreCase("Response DueBy Time"))&& templateHash.containsKey("FR_DUETIME")) { //NO I18N
						// Same rule for the first-response due time, gated by FR_DUETIME on the
						// template.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && (keyvalue != null && !keyvalue.equals(STRING_NULL) && !keyvalue.equals(STRING_EMPTY))){ //NO I18N
							wof.setFrDueByDate(APIUtil.getInstance().convertDateToLong(keyvalue.toString()));
						}
					}

					else if(keyname.equalsIgnoreCase("memo")){ //NO I18N
					     // Besides being stored, the memo value "XLS Import" is what several
					     // branches test to detect an import.
					     wof.setMemo(keyvalue.toString());
					} 
					else if(keyname.equalsIgnoreCase("fcr")){ //NO I18N
					     // Boolean.valueOf gives true only for "true", in any case; every other
					     // value, including "yes" or "1", gives false.
					     wof.setCheckFCR(Boolean.valueOf(keyvalue));
					}
					else if( keyname.equalsIgnoreCase("service") && templateHash.containsKey("SERVICE") ) { //NO I18N
						// Catalog templates take their service from the template itself, so a
						// "service" key is ignored for them. Otherwise the name is resolved
						// against the active service map.
						if(!isServiceTemplate){							
							Object serviceDeskId = null;
							FieldDetail fd = (FieldDetail)templateHash.get("SERVICE");//NO I18N
							if(keyvalue != null && keyvalue.equals(STRING_NULL) && !isAdd){
								wof.setIncidentService(STRING_ZERO);
									if(fd.getMandatory() && keyvalue.equals(STRING_NULL)){
										toFill.add("Service");	//NO I18N
									}
							}
							else if( ( keyvalue != null ) && ( !keyvalue.equals(STRING_EMPTY) ) ) {									
								serviceDeskId = SDUtil.getInstance().getKeyForValueFromMap(ServiceCatalogUtil.getInstance().getActiveServiceMap(), keyvalue);
								if(serviceDeskId != null) {
									wof.setIncidentService(String.valueOf(serviceDeskId));	//NO I18N
								}
							} 
							else {
								if(isAdd && fd.getMandatory() && fd.getValue() == null) {
									toFill.add("Service");	//NO I18N
								}
							}
						}
					}
					else if ( ( keyname.equalsIgnoreCase("interestedParty") ) &&  ( templateHash.containsKey("EMAILCC") ) ) { //NO I18N	
						// The interested-party list is stored as given; "NULL" and empty values
						// leave it unchanged.
						logger.log(Level.FINE, "API : Setting the email CC value to form : " + keyvalue);	
						if( ( keyvalue != null ) && ( !keyvalue.equals(STRING_NULL) ) && ( !keyvalue.equals(STRING_EMPTY)) ) {	
							wof.setEmailCC(keyvalue);	
						}	
					}
					else if ( (keyname.equalsIgnoreCase("editor")) && (templateHash.containsKey("EDITORID")) ) { //NO I18N
						if( ( keyvalue != null ) && ( !keyvalue.equals(STRING_NULL) ) && ( !keyvalue.equals(STRING_EMPTY)) ) {
							// A name is turned into a user id. Both id and name are set only when
							// the lookup succeeds.
							Long editorId = HdServiceDeskUtil.getInstance().getUserID(keyvalue);
							if(editorId != null) {
								wof.setEditor(editorId.toString());
								wof.setEditorName(keyvalue);
							}
						}
					}
					else if ( (keyname.equalsIgnoreCase("serviceapprovers")) && (templateHash.containsKey("APPROVERS")) ) { //NO I18N
						//not applied under the MSP license
						if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
							if(isAdd) {
								if(( keyvalue != null ) && ( !keyvalue.equals(STRING_NULL) ) && ( !keyvalue.equals(STRING_EMPTY)) ) {
									wof.setApprovers(keyvalue.toString());								
								}
							}
					}
					}
					else if(keyname.equalsIgnoreCase("chat_type")){ //NO I18N
						// The comparison is exact and case-sensitive; "Dropped" maps to 1 and any
						// other value to 2.
						if("Dropped".equals(keyvalue)) { //NO I18N
							wof.setReqChatType(1); 
                    }
                        else{
							wof.setReqChatType(2);
                        }
                    }
                }

                //setting the category, sub category and item values
				populateCSIValues(requestProp, templateHash, wof, toFill, isAdd);

                //Assigning TECHNICIAN as per permissions
                if((requestProp.containsKey("technician") || requestProp.containsKey("technicianemail")) && templateHash.containsKey("TECHNICIANID")) //NO I18N
                {
                	// Technicians without the AssigningTechnician role cannot assign; other user
                	// types are not restricted here. "NULL" writes "0" and is reported as
                	// mandatory-missing only when no technician email is given either. A name or
                	// email is resolved with isTech true through getUserIDForName, and an
                	// unresolved one leaves the technician unchanged.
                	boolean canAssignTech = true;
                	if(!ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
                		if(uType.equals("Technician")) { //NO I18N
                			canAssignTech = false;
                    }
                	}

                	if(canAssignTech) {
	                	Object serviceDeskId = null;
	                	FieldDetail fd = (FieldDetail)templateHash.get("TECHNICIANID"); //NO I18N
	                	String technician = requestProp.getProperty("technician");	//NO I18N
	                	String technicianEmail = requestProp.getProperty("technicianemail");//NO I18N
	                	if(STRING_NULL.equals(technician)) {
	                    	wof.setTechnician(STRING_ZERO);
	                    	if(fd.getMandatory() && technician.equals(STRING_NULL) && (technicianEmail == null || STRING_NULL.equals(technicianEmail))) {
	                    		toFill.add("Technician");	//NO I18N
	                    	}
	                	}
	                	else if((technician!=null && !technician.equals("")) || (technicianEmail != null && !technicianEmail.equals(""))) { //NO I18N
	                		HashMap userMap = new HashMap();
	                		userMap.put("name", technician);	//NO I18N
		   					userMap.put("email", technicianEmail);	//NO I18N
		   					userMap.put("isTech", true);	//NO I18N
		                	getUserIDForName(userMap);
		                	serviceDeskId = userMap.get("USER_ID");	//NO I18N
	                	}
	                	else if(isAdd && fd.getMandatory() && fd.getValue() == null){
	                    	toFill.add("Technician");	//NO I18N
	                	}
	                	if(serviceDeskId != null){
	                    	wof.setTechnician(String.valueOf(serviceDeskId));
	                	}
                	}
                }
                // Outside the MSP license the requester is resolved only now, after the loop and
                // the technician step.
                if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
					setRequesterIdtoForm(wof, requestProp, isAdd, toFill);
				}
				// A callback URL of "" or "NULL" (any case) is ignored.
				if( requestProp.containsKey("callbackurl")) { //NO I18N
					String callbackURL = requestProp.getProperty("callbackurl"); //NO I18N
					if(!"".equals(callbackURL) && !STRING_NULL.equalsIgnoreCase(callbackURL)) {
						wof.setCallbackURL(callbackURL);
					}
				}

                // The group is matched by QUEUENAME with LIKE among groups that are not deleted,
                // restricted to the site that getReferedSiteID returns for the request's site.
                if(group!=null) {
					tableName = "QueueDefinition";	//NO I18N
                    	Criteria c1 = new Criteria(new Column(tableName,"QUEUENAME"),group,QueryConstants.LIKE,false);	//NO I18N
    					c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));	//NO I18N
    					Long siteID=null;
						// A site on the form other than "" or "0" is used directly.
						if( ( wof.getSiteID() != null ) && ( !wof.getSiteID().equals(STRING_EMPTY) ) && ( !wof.getSiteID().equals(STRING_ZERO) ) ){
							siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(wof.getSiteID()), 4);
						}
    					else {
						Long reqSiteID = null;
	                    	// On edit with no site on the form, the stored work order's site is
	                    	// used; a site of "0" passes null to getReferedSiteID. On add with no
	                    	// site, null is passed as well.
	                    	if(!isAdd) {
							if(wof.getSiteID() == null) {
                      			reqSiteID = getRequestSiteID((String)requestProp.get(STRING_WORKORDERID));
							} else if(!wof.getSiteID().equals(STRING_ZERO)) {
								reqSiteID =  new Long(wof.getSiteID());
                            } else if(wof.getSiteID().equals(STRING_ZERO)){
                            	reqSiteID = null;
                            }
                        }
						siteID = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, 4);
                        }
                    	Criteria c2 = new Criteria(new Column(tableName,"SITEID"),siteID, QueryConstants.EQUAL);	//NO I18N
                    	c1 = c1.and(c2);
                    	// The first matching QUEUEID wins; an unknown group name leaves the form's
                    	// group unchanged.
                    	Object serviceDeskId = DBUtilities.getInstance().getResultObject(tableName,c1,"QUEUEID");	//NO I18N
                	logger.log(Level.INFO,"Group id for {1} is {0}", new Object[]{serviceDeskId, group});
					if(serviceDeskId != null) {
						wof.setGroup(String.valueOf(serviceDeskId));
                    	}
                	}
             
                //Setting the UDF values
                wof = setWorkOrderUDF(requestProp, wof, templateHash);
                
                
                // Runs after populateCSIValues and the UDF step, so the ids it checks are the
                // final ones; combinations missing from the model are cleared.
                CheckCSIMap(wof, isAdd);
                
                // Resource answers exist only for catalog templates.
                if(isServiceTemplate){   
                	handleResourceInfo(requestProp,wof,templateId);
                }
                
                if(toFill.size()>0){
                	String msg = "";
                	// Each later name is put in front of the message, so the list comes out
                	// reversed: [Subject, Priority, Group] gives "Group , Priority , Subject".
                	for(int i=0;i<toFill.size();i++){
                		if(i==0){
                    		msg=(String)toFill.get(i);
                    	}
                    	else{
                    		msg=((String)toFill.get(i))+" , "+msg;
                    	}
                	}
                	// The two log calls differ in their text and in their last argument, depending
                	// on add or update.
                	if(isAdd){
                		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Servlet API", "Mandatory Fields not filled during Add Request is  :"+msg,"",3,1);    //NO I18N
                	}
					else {
                		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Servlet API", "Mandatory Fields not filled during Update Request is  :"+msg,"",3,2);    //NO I18N
                	}
                }
     
        }catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
        return hashOutput;
    }
    
    /**
     * Flattens answers to service resources into one string array. For each answered question it
     * adds "resourceId:qid" followed by the matching answers. Resources and questions without data
     * are skipped, and JSON errors are printed and rethrown.
     */
    private void handleResourceInfo(Properties requestProp,WorkOrderForm wof, Long templateId)throws Exception{
    	try{
    	JSONObject resourcesJSON =  ServiceCatalogUtil.getInstance().getServiceResources(templateId);
        // Without a "resources" entry the form's resource info is not touched.
        if(resourcesJSON.has("resources")){    
        	JSONArray resourceDetArray = resourcesJSON.getJSONArray("resources");
        	ArrayList<String> resourceInfo = new ArrayList<String>();
        	int resSize = 0;
        	for(int i=0; i<resourceDetArray.length(); i++) {
                if(resourceDetArray.isNull(i)){    
                        continue;
                }
                JSONObject resObject = (JSONObject)resourceDetArray.get(i);
                // A resource is answered only when its lowercased title is a property key, so a
                // resource titled "Hardware" is read from the "hardware" property.
                if(resObject.has("title") && requestProp.containsKey(resObject.getString("title").toLowerCase())) //NO I18N
                {
	                // The property value must be JSON object text; other text throws
	                // JSONException.
	                JSONObject resDetObject = new JSONObject(requestProp.getProperty(resObject.getString("title").toLowerCase()));
	                if(resDetObject != null && resObject.has("questions")) { //NO I18N
	                	 JSONArray questionsList = resObject.getJSONArray("questions");
	                     for(int j=0; j<questionsList.length(); j++) {
	                         if(questionsList.isNull(j)){    
	                                 continue;
	                         }
	                         JSONObject quesObject = questionsList.getJSONObject(j);
	                         if(quesObject.has("question")){    //NO I18N
	                         String question = quesObject.getString("question").toLowerCase();    //NO I18N
	                             // Questions are looked up by their lowercased text among the
	                             // answer object's keys, so those keys must be lowercase to match.
	                             if(resDetObject.has(question)) {
		                             String answerType = quesObject.getString("answerType"); //NO I18N
		                             JSONArray answerOptions = quesObject.getJSONArray("options"); //NO I18N
		                             String referenceBy = quesObject.getString("referenceBy");    //NO I18N
		                             JSONArray answerArray = resDetObject.getJSONArray(question);
		                             if(resObject.has("id") && quesObject.has("qid")) {
		                            	 resourceInfo.add( resObject.getString("id").concat(":").concat(quesObject.getString("qid")));
		                            	 for(int k=0; k<answerArray.length(); k++) {
		            					     if(answerArray.isNull(k)){    
		            					             continue;
		            					     }
				                         // Text answers are added as given. A "NULL" answer
				                         // becomes "null".
				                         if(answerType.equals("text")){
				                         	resourceInfo.add(answerArray.getString(k));
				                         }
				                         else if(answerArray.getString(k).equalsIgnoreCase("NULL")){    //NO I18N    
		             				    resourceInfo.add("null");	//NO I18N    
				                         }
				                         else{
				                         	for(int a=0; a<answerOptions.length(); a++) {
				                         		// With referenceBy "0" the options are plain strings
				                         		// matched ignoring case. Otherwise each option is an
				                         		// array [value, label]: a label matching the answer
				                         		// adds the value. For example options
				                         		// [["11","Laptop"]] and answer "laptop" add "11".
				                         		if(referenceBy.equals("0")){         //NO I18N
				                                     if(answerOptions.getString(a).equalsIgnoreCase(answerArray.getString(k))){
				                                     	resourceInfo.add(answerOptions.getString(a));
				                                     }
				                                  }else{
				                                     JSONArray productAnsArray = answerOptions.getJSONArray(a);
				                                     if((productAnsArray.getString(1)).equalsIgnoreCase(answerArray.getString(k))){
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
        // The whole array is set in one call, so any earlier resource info on the form is
        // replaced.
        wof.setResourcesInfo(resourceInfo.toArray(new String[resourceInfo.size()]));
        }} catch(Exception ex){
          ex.printStackTrace();
          throw ex;
        }
    }

    
    /**
     * getParameter returns the first value of a multi-valued parameter, so later values are lost.
     * Values are trimmed. Exceptions are printed, and whatever was copied so far is returned.
     */
    public Properties setRequestDetailsinProperty(HttpServletRequest request) throws Exception{
    	Properties requestProp = new Properties();
    	try{
    	//property is set with all the parameters of the request
    	Enumeration en = request.getParameterNames();
           String keyname = null;
           String keyvalue = null;
           while(en.hasMoreElements()){
               keyname = (String)en.nextElement();
               keyvalue = request.getParameter(keyname);
               requestProp.setProperty(keyname, keyvalue.trim());
           }
           } catch(Exception ex){
          ex.printStackTrace();
        }
        return requestProp;
    }
     
    /**
     * For every template key containing "UDF_", reads the property named after the field's display
     * name (ignoring case), checks it against the field type and puts it in the UDF map. Any
     * exception is printed and the UDF map is then not set on the form.
     */
    public WorkOrderForm setWorkOrderUDF(Properties requestProp, WorkOrderForm form, HashMap templateHash) throws Exception{
        try{
            HashMap udfMap = new HashMap();
            Set keyset = templateHash.keySet();
            // The maximum number of multi-select options comes from global config; a non-numeric
            // value makes parseInt throw and aborts the whole UDF step.
            int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));	//NO I18N
            for(Iterator it = keyset.iterator(); it.hasNext();){
                String key = it.next().toString();
                if(key.indexOf("UDF_") >= 0){	//NO I18N
                    FieldDetail fd = (FieldDetail)templateHash.get(key);
                    String udfValue = getUDFValueForKey(requestProp,fd.getDisplayName());
					
					if( fd.getType().equals("MultiSelect")){ //NO I18N
						ArrayList allowedValues = fd.getAllowedValues();
						//choice field logic to filter out invalid values and to set the allowed options only.
						if((udfValue!=null && !udfValue.equals("") && !udfValue.equals("NULL"))){ //NO I18N
							// A multi-select value must be JSON array text. Allowed options are
							// joined with ";", and one allowed option too many discards them all.
							// With allowed [A,B,C] and a limit of 2: ["A","X","B"] gives "A;B";
							// ["A","B","C"] clears the buffer at C and gives null.
							JSONArray values = new JSONArray(udfValue);
							StringBuffer valueBuffer = new StringBuffer();
							int validOptionCount = 0;
							for(int i=0;i<values.length();i++){
								if(allowedValues.contains(values.getString(i))){
									if(validOptionCount < maxOptions4MultiSelect) {
										valueBuffer.append(values.getString(i)).append(";");
										validOptionCount++;
									} else {
										valueBuffer.delete(0,valueBuffer.length());
										break;
									}
								}
							}
							// Dropping the trailing delimiter.
							if(valueBuffer.length() > 1){
								udfValue = valueBuffer.toString().substring(0,valueBuffer.length()-1);
							} else {
								udfValue = null;
							}
						}
					}
                    if( fd.getType().equals("Pick List")){ //NO I18N
						ArrayList allowedValues = fd.getAllowedValues();

						//choice field logic to filter out invalid values and to set the allowed options only.
						if(!allowedValues.contains(udfValue)){
							udfValue = null;
						}
					}
                    // A non-empty value is converted by type. UDF_DATE goes through
                    // convertDateToLong. UDF_LONG must parse as a long, or it becomes "".
                    // UDF_DOUBLE goes through validateDecimalValue.
                    if(udfValue!=null && (!udfValue.equals("") || udfValue.equals("NULL"))){ //NO I18N
                        if(key.indexOf("UDF_DATE")>=0){ //NO I18N
                            udfValue = APIUtil.getInstance().convertDateToLong(udfValue.toString());
                        }else if(key.indexOf("UDF_LONG")>=0){ //NO I18N
                            try{
                                long longUDF = Long.parseLong(udfValue.toString());
                            }catch(Exception ex){
                                udfValue="";
                            }
                        }else if(key.indexOf("UDF_DOUBLE")>=0){ //NO I18N
                            try{
                                udfValue = this.validateDecimalValue(udfValue.toString());
								
                            }catch(Exception ex){
                                udfValue="";
                            }
                        }
                        // "NULL" becomes "", the form's marker for clearing a UDF.
                        if(udfValue.equals("NULL")){ //NO I18N
                            udfValue = "";
                        }
                    }
                    // Every UDF field on the template gets an entry, null when the property was
                    // absent or rejected.
                    udfMap.put(key, udfValue);
                }
            }
            form.setWorkOrderUDFMap(udfMap);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and form.getudfchar1 is {0}", form.getUDF_CHAR1());
        return form;
    }
    
	/**
	 * Sets work-log UDFs by reflection. The positional vector from getUserDefinedFields holds
	 * alias names at index 1, columns at 3, field types at 5, a column-to-pick-list map at 7 and
	 * setter suffixes at 8. For each field with a property value, the setter "set" + suffix is
	 * called with that value. Any exception is printed, and fields after the failing one are
	 * skipped.
	 */
	public WorkLogForm setWorkLogUDF(Properties requestProp, WorkLogForm form) throws Exception{
        try{
            Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkLog_Fields"); //NO I18N
            String displayName = null;
            String formName = null;
            String fieldType = null;
            String columnName = null; 
            
            if(udfVector.size()>0){
                Vector aliasNameVec = (Vector) udfVector.get(1);
                Vector columnVec = (Vector) udfVector.get(3);
                Vector fieldTypeVec = (Vector)udfVector.get(5);
                Vector udfFormNameVec = (Vector)udfVector.get(8);
                Map colNameVsPickListValues = (Map)udfVector.get(7);

                // The setter is looked up with a single Object parameter, so the form must declare
                // one with that signature.
                Class params[] = new Class[1];
                params[0] = new Object().getClass();
				Object param_values[] = new Object[1];
                for(int i=0;i<aliasNameVec.size();i++){
					displayName = (String)aliasNameVec.get(i);
					fieldType = (String)fieldTypeVec.get(i);
                	columnName = (String)columnVec.get(i);
                    List pickList = (List)colNameVsPickListValues.get(columnName);
                    String udfValue = getUDFValueForKey(requestProp,displayName);
                    // The pick-list check runs first for "Pick List" fields, so pickList is read
                    // only for them; a value outside the list is skipped.
                    if((udfValue!=null) && !( "Pick List".equals(fieldType) && !pickList.contains(udfValue) ) ){ //NO I18N
                   		formName = "set"+((String)udfFormNameVec.get(i));
                   		param_values[0] = udfValue;
                   		// The string "null" is passed to the setter as a Java null.
                   		if(param_values[0] != null && "null".equals(param_values[0].toString())) {
                            	param_values[0] = null;
                        }
						SDFormUtil.getInstance().getFormMethod(form.getClass(),formName,params).invoke(form,param_values);
			    	}
                }     
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and form.getudfchar1 is {0}", form.getUdfName1());
        return form;
    }

   	/**
   	 * Converts the given string to decimal value by validating the length of integer,decimal value and supported format
   	 * @param decimal string
   	 * @return decimal string value
   	 */
    public String validateDecimalValue(String decimal){
    	// Cleans a decimal string. The sign is kept, except that "+" is dropped. Leading zeros are
    	// removed, the integer part may have at most 13 characters, and the fraction is cut (not
    	// rounded) to two digits. For example "-007.456" gives "-7.45" and "+12" gives "12".
    	// Invalid input gives "".
    	String trimmedVal = decimal.trim();
   		String actualValue="";
   		String appendStr="";
   		//check for - value...
   		if(trimmedVal.startsWith("-")){  //NO I18N
   			appendStr="-";  //NO I18N
    		// Splitting "-007.456" on "-" gives ["", "007.456"], so element 1 is the unsigned
    		// number.
    		String [] actVal = trimmedVal.split("-"); //No I18N
    		actualValue=actVal[1];
		}
	   	else if(trimmedVal.startsWith("+")){ //NO I18N
			// "+" is a regex metacharacter and must be escaped for split.
			String [] actVal = trimmedVal.split("\\+"); //No I18N
			actualValue=actVal[1];
		}
	   	else{
	   		actualValue= trimmedVal;
		}

		//removing the starting zeros  
		actualValue = actualValue.replaceFirst("^0+(?!$)", "");  //NO I18N

   		//check that doesn't contain alphabets or special chars
   		try{	
   			// parseDouble serves only as a check; the parsed value is not used. Failures are
   			// written to the error log and give "".
   			double checkValue=Double.parseDouble(actualValue);   			
   		}catch(Exception e){
   			actualValue ="";
			String msg = "Exception wile processing the given decimal input "+ decimal; //NO I18N
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Request", msg, "");	 //NO I18N
			}catch (Exception ex) {
				Logger.getLogger(RequestOperationUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
   			return actualValue;
	}
    		
    	String [] intValue=actualValue.split("\\."); //NO I18N
    	//check that value doesn't exceed the specified length	
    	if(intValue[0] != null && !"".equals(intValue[0]) && intValue[0].length()<=13){ //NO I18N
			//Allowing only two decimal values
			if(intValue.length>1){
				// One fraction digit is kept as it is; longer fractions are cut, so "1.239" gives
				// "1.23".
				if(intValue[1].length()==1){
					intValue[1] = intValue[1].substring(0,1);
				}else{
					intValue[1] = intValue[1].substring(0,2);
				}
				return appendStr+intValue[0]+"."+intValue[1]; //NO I18N
			}else
				return appendStr+intValue[0];
		}else{
			actualValue="";
			logger.log(Level.INFO,"Given decimal value {0} is not proper and hence not setting the decimal value ",intValue[0]);
		}
		return actualValue;

	}
    
    
    /**
     * True only when the GlobalConfig row SERVLETAPI/ISENABLED has the PARAMVALUE "true" (any
     * case). No row, a null value or an exception gives false.
     */
    public boolean isServletAPIEnabled(){
    	String isEnabled = "false";
    	try{
    		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVLETAPI", QueryConstants.EQUAL);	//NO I18N
    		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL));	//NO I18N
    		DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);	//NO I18N
    		if(!globalConfigDO.isEmpty()){
    			isEnabled = (String)globalConfigDO.getFirstValue("GlobalConfig", "PARAMVALUE");	//NO I18N
    		}
    	}catch(Exception ex){
        	ex.printStackTrace();
    	}
    	return Boolean.valueOf(isEnabled);
    }

    /**
     * Fills hashOutput with a work order's details for XML output. Status and message go in first,
     * then the fields the work order's template exposes. The access check comes after most fields
     * are collected, and on denial the map is cleared. UDF values are keyed by the field's display
     * name.
     */
    public void generateGetDetails(DataObject personalityDO,LinkedHashMap hashOutput,String woId,String... varArg) throws ServletException,Exception {  
    	HashMap templateHash = null;
    	if (personalityDO.isEmpty()){
    		logger.log(Level.INFO, "No Data Object is available for the WorkOrderID {0}",woId);
    		hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
    		hashOutput.put(STRING_MESSAGE,"No details is available for WorkOrderID: "+woId);//NO I18N
		}else{
    		hashOutput.put(STRING_OPERATIONSTATUS, RequestOperationUtil.STRING_SUCCESS);
    		hashOutput.put(STRING_MESSAGE, "WorkOrder Details Retrieved Successfully for the WorkOrderID: "+woId);
    		String serviceTableName = null;
    		if (personalityDO.containsTable("WorkOrder")){ 
    			Row woRow = personalityDO.getFirstRow("WorkOrder");
    			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
    			hashOutput.put("WORKORDERID", woRow.get("WORKORDERID")); //NO I18N
				// Which optional fields appear depends on the work order's stored template, loaded
				// in read mode.
				templateHash = getTemplateFields(woRow.get("WORKORDERID").toString()); //NO I18N
    			hashOutput.put("REQUESTER",ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("REQUESTERID"))); //NO I18N
				if( templateHash.containsKey("CREATEDBYID") ){
					hashOutput.put("CREATEDBY",ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("CREATEDBYID"))); //NO I18N
				}
				if( templateHash.containsKey("CREATEDTIME") ){
					hashOutput.put("CREATEDTIME",(Long)woRow.get("CREATEDTIME")); //NO I18N
				}
				if( templateHash.containsKey("DUEBYTIME") ){
					hashOutput.put("DUEBYTIME",(Long)woRow.get("DUEBYTIME")); //NO I18N
				}
				// The first-response due time is written under both RESPONSEDUEBYTIME and
				// FR_DUETIME.
				if( templateHash.containsKey("FR_DUETIME") ){
					hashOutput.put("RESPONSEDUEBYTIME",(Long)woRow.get("FR_DUETIME")); //NO I18N
				}
				if( templateHash.containsKey("FR_DUETIME") ){
					hashOutput.put("FR_DUETIME",(Long)woRow.get("FR_DUETIME")); //NO I18N
				}
    			// These times are written as raw Long values whatever the template says;
    			// convertLongToDate is applied only to UDF dates.
    			hashOutput.put("RESPONDEDTIME",(Long)woRow.get("RESPONDEDTIME")); //NO I18N
    			hashOutput.put("RESOLVEDTIME",(Long)woRow.get("RESOLVEDTIME")); //NO I18N
    			hashOutput.put("COMPLETEDTIME",(Long)woRow.get("COMPLETEDTIME")); //NO I18N
    			hashOutput.put("SHORTDESCRIPTION", (String)woRow.get("DESCRIPTION")); //NO I18N
				hashOutput.put("TIMESPENTONREQ",WorkOrderUtil.getInstance().getDisplayTime((Long)woRow.get("TIMESPENTONREQ")));	//NO I18N
    			
				String titleContent = (String)woRow.get("TITLE"); //NO I18N
				hashOutput.put("SUBJECT",titleContent); //NO I18N
				if( templateHash.containsKey("TEMPLATEID") ){
					hashOutput.put("REQUESTTEMPLATE",getNameForID("RequestTemplate_List","TEMPLATEID",(woRow.get("TEMPLATEID")).toString(),"TEMPLATENAME")); //NO I18N
				}
				if( templateHash.containsKey("MODEID") ){
					hashOutput.put("MODE",getNameForID("ModeDefinition","MODEID",(Object)woRow.get("MODEID"),"MODENAME")); //NO I18N
				}
				if( templateHash.containsKey("SLAID") ){
					hashOutput.put("SLA",getNameForID("SLADefinition","SLAID",(Object)woRow.get("SLAID"),"SLANAME")); //NO I18N
				}

				if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
					// ArrayList.toString gives "[a, b]", and cutting the brackets leaves "a, b";
					// no assets gives "".
					ArrayList<String> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCINames(personalityDO);
					String assetVal = "";
					if(ciList.size()>0){
						String temp = ciList.toString();
						assetVal = temp.substring(1,temp.length()-1);
					}
					hashOutput.put("ASSET",assetVal);//NO I18N
				}

				hashOutput.put("DEPARTMENT",getNameForID("DepartmentDefinition","DEPTID",(Object)woRow.get("DEPTID"),"DEPTNAME")); //NO I18N
				// The approval status id is compared with the ids of four named statuses; an id
				// matching none of them leaves the APPR_STATUSID key out.
				if(ApprovalUtil.getInstance().getApprStatusId("Pending Approval").equals(wosRow.get("APPR_STATUSID"))) {	//NO I18N
				hashOutput.put("APPR_STATUSID","Pending Approval"); //NO I18N
				}
				else if(ApprovalUtil.getInstance().getApprStatusId("Approved").equals(wosRow.get("APPR_STATUSID"))) {	//NO I18N
					hashOutput.put("APPR_STATUSID","Approved"); //NO I18N
				}
				else if(ApprovalUtil.getInstance().getApprStatusId("Denied").equals(wosRow.get("APPR_STATUSID"))) {	//NO I18N
							hashOutput.put("APPR_STATUSID","Denied"); //NO I18N
						}
				else if(ApprovalUtil.getInstance().getApprStatusId("To Be Sent").equals(wosRow.get("APPR_STATUSID"))) {	//NO I18N
					hashOutput.put("APPR_STATUSID","To Be Sent"); //NO I18N
				}
				// A missing editor is written as the string "null", so the key is always present.
				if(wosRow.get("EDITORID")==null){
					hashOutput.put("EDITORID","null");
				}
				else{
					hashOutput.put("EDITORID",wosRow.get("EDITORID").toString()); //NO I18N
				}
				hashOutput.put("EDITING_STATUS",wosRow.get("EDITING_STATUS").toString()); //NO I18N

				hashOutput.put("IS_CATALOG_TEMPLATE",woRow.get("IS_CATALOG_TEMPLATE")); //NO I18N

				// Protected hook that puts the site name under SITE.
				addSiteToRequestDetails(hashOutput, woRow);		
    			
    			hashOutput.put("SITE", getSiteNameForID(woRow.get("SITEID"))); //NO I18N
				hashOutput.put("ISVIPUSER",isVipUser((Long)woRow.get("REQUESTERID"))); //NO I18N
				boolean permissionGranted = false;
				Long siteID = 0l;//NO I18N
				if(woRow.get("SITEID") != null) //NO I18N
					siteID = (Long)woRow.get("SITEID");	//NO I18N
				
                //ignore permission for trigger
				if(varArg.length > 0 && "ForActionPlugIn".equals(varArg[0])) { //NO I18N
					permissionGranted = true;
				} else {
				       permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission((Long)woRow.get("WORKORDERID"), personalityDO);
				}
				
				// Clears every field collected so far, so the response carries only the failure
				// status and message.
				if(!permissionGranted){ //No I18N
					hashOutput.clear();
					hashOutput.put(STRING_OPERATIONSTATUS, RequestOperationUtil.STRING_FAILURE);
	                   hashOutput.put(STRING_MESSAGE, "User does not have enough privelage to perform the operation");	//NO I18N
					return;
				}
				if( templateHash.containsKey("SERVICE") ) {
					hashOutput.put("SERVICE",getNameForID("ServiceDefinition","SERVICEID",woRow.get("SERVICEID"),"NAME")); //NO I18N
		}
				if( (woRow.get("SERVICEID") != null) ) {
				// Names the service-specific UDF table read further down; it stays null when the
				// work order has no service.
				serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long)woRow.get("SERVICEID"));
			}
    		}

    		if (personalityDO.containsTable("WorkOrderStates")){ 
    			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
    			if( templateHash.containsKey("CATEGORYID") ){
					hashOutput.put("CATEGORY",getNameForID("CategoryDefinition","CATEGORYID",(Object)wosRow.get("CATEGORYID"),"CATEGORYNAME")); //NO I18N
    			}
				if( templateHash.containsKey("SUBCATEGORYID") ){
					hashOutput.put("SUBCATEGORY",getNameForID("SubCategoryDefinition","SUBCATEGORYID",(Object)wosRow.get("SUBCATEGORYID"),"NAME")); //NO I18N
    			}
				if( templateHash.containsKey("ITEMID") ){
					hashOutput.put("ITEM",getNameForID("ItemDefinition","ITEMID",(Object)wosRow.get("ITEMID"),"NAME")); //NO I18N
    			}
				// TECHNICIAN_LOGINNAME defaults to "-" when no owner is assigned.
				if( templateHash.containsKey("OWNERID") ){
					hashOutput.put("TECHNICIAN",ServiceDeskUtil.getInstance().getUserName((Long)wosRow.get("OWNERID"))); //NO I18N
					String supportRepLoginName = "-";//NO I18N
					Long ownerId = (Long)wosRow.get("OWNERID");
					if(ownerId!=null){						
						supportRepLoginName = HdServiceDeskUtil.getInstance().getLoginNameFor(ownerId.toString());//NO I18N
					}
					hashOutput.put("TECHNICIAN_LOGINNAME",supportRepLoginName); 
				}
				if( templateHash.containsKey("STATUSID") ){
					hashOutput.put("STATUS",getNameForID("StatusDefinition","STATUSID",(Object)wosRow.get("STATUSID"),"STATUSNAME")); //NO I18N
				}
				if( templateHash.containsKey("PRIORITYID") ){
					hashOutput.put("PRIORITY",getNameForID("PriorityDefinition","PRIORITYID",(Object)wosRow.get("PRIORITYID"),"PRIORITYNAME")); //NO I18N
				}
				if( templateHash.containsKey("LEVELID") ){
					hashOutput.put("LEVEL",getNameForID("LevelDefinition","LEVELID",(Object)wosRow.get("LEVELID"),"LEVELNAME")); //NO I18N
		}
	
				if( templateHash.containsKey("IMPACTID") ){
					hashOutput.put("IMPACT",getNameForID("ImpactDefinition","IMPACTID",(Object)wosRow.get("IMPACTID"),"NAME")); //NO I18N
				}		
				if( templateHash.containsKey("URGENCYID") ){
					hashOutput.put("URGENCY",getNameForID("UrgencyDefinition","URGENCYID",(Object)wosRow.get("URGENCYID"),"NAME")); //NO I18N
				}		
				if( templateHash.containsKey("IMPACTDETAILS") ){
					hashOutput.put("IMPACTDETAILS",wosRow.get("IMPACTDETAILS")); //NO I18N
				}
				if( templateHash.containsKey("REQUESTTYPEID") ){
					hashOutput.put("REQUESTTYPE",getNameForID("RequestTypeDefinition","REQUESTTYPEID",(Object)wosRow.get("REQUESTTYPEID"),"NAME")); //NO I18N
				}
				if( templateHash.containsKey("EDITORID") ){
					hashOutput.put("EDITOR",ServiceDeskUtil.getInstance().getUserName((Long)wosRow.get("EDITORID"))); //NO I18N
				}
				// Approval status is shown to technicians, or to anyone when the approval tab
				// setting is "true".
				if( HdServiceDeskUtil.getInstance().getUserType().equals("Technician") || "true".equals(ServiceDeskUtil.getInstance().getShowApprovalTab()) ){
					hashOutput.put("APPROVAL_STATUS",getNameForID("ApprovalStatusDefinition","STATUSID",(Object)wosRow.get("APPR_STATUSID"),"STATUSNAME")); //NO I18N
				}
				hashOutput.put("CLOSURECODE",getNameForID("RequestClosureCode","CLOSURECODEID",(Object)wosRow.get("CLOSURECODEID"),"NAME")); //NO I18N
				hashOutput.put("CLOSURECOMMENTS",wosRow.get("CLOSURECOMMENTS")); //NO I18N
				hashOutput.put("FCR",wosRow.get("ISFCR")); //NO I18N
				if( templateHash.containsKey("EMAILCC") ){
				String emailCC = (String)wosRow.get("EMAIL_CC");
					hashOutput.put("INTERESTEDPARTY",emailCC); //NO I18N
		}
				hashOutput.put("YETTOREPLYCOUNT",(Integer)wosRow.get("UNREPLIEDCOUNT")); //NO I18N
    		}

           // With no queue row, GROUP is still put as null so the key is present. With a queue
           // row, GROUP appears only when QUEUEID is on the template.
           if (personalityDO.containsTable("WorkOrder_Queue")){ 
               Row woQueueRow = personalityDO.getFirstRow("WorkOrder_Queue");
				if( templateHash.containsKey("QUEUEID") ){
					hashOutput.put("GROUP",getNameForID("QueueDefinition","QUEUEID",(Object)woQueueRow.get("QUEUEID"),"QUEUENAME")); //NO I18N
               }
			} else{
               hashOutput.put("GROUP",null); //NO I18N
           }
		if (personalityDO.containsTable("WorkOrderToDescription")){ 
    			Row woDescRow = personalityDO.getFirstRow("WorkOrderToDescription");
    			String desc = (String)woDescRow.get("FULLDESCRIPTION"); //NO I18N
    			// A missing full description is written as "" rather than null.
    			if(desc==null){
    				desc="";
    			}
    			hashOutput.put("DESCRIPTION", desc); //NO I18N
    		}

           // Template keys for these columns are the table name, "_" and the column. A stored
           // value "A;B" is split into the JSON array ["A","B"], and an empty value gives [].
           if (personalityDO.containsTable("WorkOrder_Multi_Fields")){
                Row woUDFRow = personalityDO.getFirstRow("WorkOrder_Multi_Fields");
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields"); //NO I18N
                    if(udfVector.size()>0){
						Vector columnVec = (Vector) udfVector.get(3);
						Iterator columnIter = columnVec.iterator();

                        while(columnIter.hasNext()){
							String column = (String) columnIter.next();
							if(templateHash.containsKey("WorkOrder_Multi_Fields"+"_"+column)){
								FieldDetail fd = (FieldDetail)templateHash.get("WorkOrder_Multi_Fields"+"_"+column); //NO I18N
								 
								JSONArray selectedValues = new JSONArray();
								
								if(woUDFRow.get(column) != null && !woUDFRow.get(column).equals("") ){
									String[] values = woUDFRow.get(column).toString().split(";");   //No I18N
									for(int i=0;i<values.length;i++){
										selectedValues.put(values[i]);
									}
								}
								
								hashOutput.put(fd.getDisplayName(), selectedValues);
							}
						} 
					}
			}

           if (personalityDO.containsTable("WorkOrder_Fields")){
                Row woUDFRow = personalityDO.getFirstRow("WorkOrder_Fields");
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields"); //NO I18N
                    if(udfVector.size()>0){
						Vector columnVec = (Vector) udfVector.get(3);
						Iterator columnIter = columnVec.iterator();

                        while(columnIter.hasNext()){
							String column = (String) columnIter.next();
							if(templateHash.containsKey("WorkOrder_Fields"+"_"+column)){
								FieldDetail fd = (FieldDetail)templateHash.get("WorkOrder_Fields"+"_"+column); 
								
								// Date UDFs are formatted with convertLongToDate; other columns
								// are written as stored.
								if(column.indexOf("UDF_DATE")>=0 && woUDFRow.get(column)!=null) //NO I18N
								{
									hashOutput.put(fd.getDisplayName(), convertLongToDate((Long)woUDFRow.get(column)));
								} else {
									hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
								}
							}
						} 
					}
			}

           // Same handling for the service's own UDF table, whose name was found above.
           if (personalityDO.containsTable(serviceTableName)){
                Row woUDFRow = personalityDO.getFirstRow(serviceTableName);
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(serviceTableName);

                    if(udfVector.size()>0){
						Vector columnVec = (Vector) udfVector.get(3);
						Iterator columnIter = columnVec.iterator();

                        while(columnIter.hasNext()){
							String column = (String) columnIter.next();
							if(templateHash.containsKey(serviceTableName+"_"+column)){
								FieldDetail fd = (FieldDetail)templateHash.get(serviceTableName+"_"+column); //NO I18N
								
								if(column.indexOf("UDF_DATE")>=0 && woUDFRow.get(column) != null){ //NO I18N
									hashOutput.put(fd.getDisplayName(), convertLongToDate((Long)woUDFRow.get(column)));
								} else {
									hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
								}
							}
						} 
					}
			}
		 if (personalityDO.containsTable("ServiceCatalog_Fields")){
                Row woUDFRow = personalityDO.getFirstRow("ServiceCatalog_Fields"); //NO I18N
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("ServiceCatalog_Fields"); //NO I18N
                    if(udfVector.size()>0){
						Vector columnVec = (Vector) udfVector.get(3);
						Iterator columnIter = columnVec.iterator();

                        while(columnIter.hasNext()){
							String column = (String) columnIter.next();
							// Unlike the other UDF tables, ServiceCatalog_Fields columns are
							// looked up in the template by bare column name.
							if(templateHash.containsKey(column)){
								FieldDetail fd = (FieldDetail)templateHash.get(column); 
								
								if(column.indexOf("UDF_DATE")>=0  && woUDFRow.get(column)!=null) //NO I18N
								{
									hashOutput.put(fd.getDisplayName(), convertLongToDate((Long)woUDFRow.get(column)));
								} else {
									hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
								}
							}
						} 
					}
			}
	}

    }

    /**
     * Turns category, subcategory and item names into ids top-down: each level is looked up only
     * under its parent's resolved id. An unknown name leaves that id null without a toFill entry.
     * All three form fields are then overwritten, with null included.
     */
    public void populateCSIValues(Properties prop,HashMap templateHash,WorkOrderForm wof,ArrayList toFill,boolean isAdd)throws Exception{
    	String category = prop.getProperty("category");
		String subCategory = prop.getProperty("subcategory");
		String item = prop.getProperty("item");
		String categoryID = null;
		String subCategoryID = null;
		String itemID = null;

            	// On edit, "NULL" gives "0". A name is resolved through categoryDefinition. On
            	// add, an empty value takes the template default, or is reported when mandatory.
            	if( templateHash.containsKey("CATEGORYID") ){
            		Object serviceDeskId = null;
    				FieldDetail fd = (FieldDetail)templateHash.get("CATEGORYID"); //NO I18N
                	if(( category != null) && ( category.equals(STRING_NULL)) && !isAdd){
						categoryID = STRING_ZERO;
    					if(fd.getMandatory() && category.equals(STRING_NULL)){
        					toFill.add("Category");	//NO I18N
    					}
					}
					else if( ( category != null ) && ( !category.equals(STRING_EMPTY) )) {
    					serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);
    					if(serviceDeskId != null)
    					{
							categoryID = String.valueOf(serviceDeskId);
						}
					} 
					else {
						if(isAdd){
                        	if(fd.getMandatory() && fd.getValue() == null) {
                            	toFill.add("Category");	//NO I18N
                    }
                	else if(fd.getValue()!= null) {
								categoryID = String.valueOf(fd.getValue());
                        }
                		}
                	}
            	}

				// A subcategory needs a resolved category other than "0"; its name is resolved
				// within that category id.
				if( ( categoryID != null ) && (! categoryID.equals(STRING_ZERO) )  && templateHash.containsKey("SUBCATEGORYID") ){
					Object serviceDeskId = null;
                	FieldDetail fd = (FieldDetail)templateHash.get("SUBCATEGORYID"); //NO I18N

					if(( subCategory != null) && ( subCategory.equals(STRING_NULL)) && !isAdd){
						subCategoryID = STRING_ZERO;
    					if(fd.getMandatory() && subCategory.equals(STRING_NULL)){
        					toFill.add("SubCategory");	//NO I18N
                    	}
                	}
					else if( ( subCategory != null ) && ( !subCategory.equals(STRING_EMPTY) ) ) {
    					serviceDeskId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, Long.valueOf(categoryID));
    					if(serviceDeskId != null){	
							subCategoryID = String.valueOf(serviceDeskId);
                    }
                	}
					else {
						if(isAdd)
	                	{
							if(fd.getMandatory() && fd.getValue() == null) {
    							toFill.add("SubCategory");	//NO I18N
            	    }
    						else if(fd.getValue() != null) {	
								subCategoryID = String.valueOf(fd.getValue());
	                }
    					}
                	}
            	}

            	// An item likewise needs a resolved subcategory other than "0" and is resolved
            	// within it.
            	if( ( subCategoryID != null ) && ( !subCategoryID.equals(STRING_ZERO) ) && templateHash.containsKey("ITEMID") ) {
            		Object serviceDeskId = null;
                	FieldDetail fd = (FieldDetail)templateHash.get("ITEMID"); //NO I18N

					if(( item != null) && ( item.equals(STRING_NULL)) && !isAdd) {	
						itemID = STRING_ZERO;
						if(fd.getMandatory() && item.equals(STRING_NULL)) {
							toFill.add("Item");	//NO I18N
                    }
                	}
					else if( ( item != null ) && ( !item.equals(STRING_EMPTY) ) )
                	{
						serviceDeskId = WorkOrderUtil.getInstance().getItemIDForItemName(item, Long.valueOf(subCategoryID));
    					if(serviceDeskId != null)
    					{
							itemID = String.valueOf(serviceDeskId);
						}
					}
					else {
						if(isAdd)
						{
								if(fd.getMandatory() && fd.getValue() == null)
            	    {
								toFill.add("Item");	//NO I18N
            	    }
    						else if(fd.getValue() != null)
	                {	
								itemID = String.valueOf(fd.getValue());
	                }
    					}	                
                	}
            	}
				
				// Final consistency. On add, no category drops subcategory and item, and no
				// subcategory drops the item. On edit, category "0" forces all three to "0", and a
				// category with no subcategory or "0" forces item "0".
				if(isAdd) {
                if(categoryID != null)  {
						if( subCategoryID == null) {
							itemID = null;
						} 
                }
            	else {
						subCategoryID = null;
						itemID = null;
                		}
				} 
                		else {
					if(categoryID != null && categoryID.equals(STRING_ZERO)){
						subCategoryID = STRING_ZERO;
						itemID = STRING_ZERO;
					} else if( categoryID != null && ( subCategoryID == null || subCategoryID.equals(STRING_ZERO) ) ) {
						//category is some value and subcategory is zero or empty for the same case item must be 0
						itemID = STRING_ZERO;
					}	
                	}

				wof.setCategory(categoryID);
				wof.setSubCategory(subCategoryID);
				wof.setItem(itemID);
	}

	/**
	 * Returns the stored work order's SITEID. A non-numeric id or any lookup failure is logged and
	 * gives null.
	 */
	public Long getRequestSiteID(String woID){
		try{
			DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			Row woRow = woDO.getFirstRow("WorkOrder");	//NO I18N
			Long reqSiteID = (Long)woRow.get("SITEID"); //NO I18N
			return reqSiteID;
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception caught in getRequestSiteID is ",ex);
		}
		return null;
	}
        
        /**
         * A non-numeric woID throws NumberFormatException to the caller.
         */
        public DataObject getWorkOrderDOforID(String woID)throws Exception{
            DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
            return personalityDO;
        }


         /**
          * Builds a work log for the request. Start and end come from an existing log when
          * "requestCostID" is given; "executedtime" and then "starttime" replace the start, and
          * "endtime" replaces the end. A missing end becomes the current time. The technician
          * defaults to the current user, and the cost goes into the other charge.
          */
         public WorkLogForm setWorkLogProperty(Properties requestProp,WorkLogForm chargesForm,HashMap hashOutput)throws Exception{

             String workHours = requestProp.getProperty("workhours");	//NO I18N
             String workMinutes = requestProp.getProperty("workminutes");	//NO I18N
             String startTime = null;
             String endTime = null;
             String timeSpent = "0";//NO I18N
             if( (requestProp.getProperty("requestCostID") != null ) && ( !requestProp.getProperty("requestCostID").equals(STRING_EMPTY)) ){
            try{
                String reqChargeID = requestProp.getProperty("requestCostID");
                if(reqChargeID != null){
						// Loading an existing log replaces the passed form; a failure is printed
						// and the passed form is kept.
						chargesForm = WorkLogUtil.getInstance().viewWorkLog(new Long(reqChargeID));
						startTime = String.valueOf(chargesForm.getTs_starttime());
						endTime = String.valueOf(chargesForm.getTs_endtime());
                    }
            } catch(Exception e){
                e.printStackTrace();
            }

                 }
           if(requestProp.getProperty("executedtime") != null && !requestProp.getProperty("executedtime").equals("")){	//NO I18N
           	startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("executedtime"));	//NO I18N
            }
            // When both "executedtime" and "starttime" are sent, "starttime" wins because it is
            // applied second.
            if(requestProp.getProperty("starttime") != null && !requestProp.getProperty("starttime").equals("")){	//NO I18N
           	startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("starttime"));	//NO I18N
            }
            if(requestProp.getProperty("endtime") != null && !requestProp.getProperty("endtime").equals("")){	//NO I18N
           	endTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("endtime"));	//NO I18N
            }
            // A missing or "0" end time becomes the current time, so spent time can be computed
            // from a start alone.
            if(endTime == null || "0".equals(endTime)) {	//NO I18N
                endTime = String.valueOf(System.currentTimeMillis());
           }
            //handle time spent values
             chargesForm.setAssociatedEntity("request");	//NO I18N
             chargesForm.setAssociatedEntityID(requestProp.getProperty(STRING_WORKORDERID));
             String technician=requestProp.getProperty("technician");	//NO I18N
             String technicianEmail = requestProp.getProperty("technicianemail");	//NO I18N
             HashMap userMap = new HashMap();
             userMap.put("name", technician);	//NO I18N
			userMap.put("email", technicianEmail);	//NO I18N
			userMap.put("isTech", true);	//NO I18N
			// The technician is resolved by name or email. When neither matches, the current user
			// is recorded.
			getUserIDForName(userMap);
             String technicianId=null;
             if (((String)userMap.get("USER_ID")) == null)
            {
               technicianId = ServiceDeskUtil.getInstance().getUserId().toString();
           }
             else
             {
				technicianId = (String) userMap.get("USER_ID");	//NO I18N
            }
             chargesForm.setTechnicianid(technicianId);
             chargesForm.setDescription(requestProp.getProperty("description")); //NO I18N

             // Reads as (hours set and not "0") or (minutes set and not "0"). Hours and minutes
             // take precedence over start and end.
             if( ( workHours != null ) && !"0".equals(workHours) || ( workMinutes != null ) && !"0".equals(workMinutes) ) { //NO I18N
				 if(workHours != null) {
					 // Spent time is hours × 3,600,000 + minutes × 60,000 ms. For example "1" and
					 // "30" give 5,400,000; with minutes alone the sum starts from "0".
					 timeSpent = String.valueOf(new Long(workHours).longValue() * 60 * 60 * 1000);
				 } else {
					 workHours = "0";	//NO I18N
				 }
				 if(workMinutes != null){
					timeSpent = String .valueOf(new Long(timeSpent).longValue() + (new Long(workMinutes).longValue() * 60 * 1000));
				 } else {
					 workMinutes = "0";	//NO I18N
				 }				
				 if ( ( startTime != null ) && ( !"0".equals(startTime) ) ) { //NO I18N
					// With a known start, the end is recomputed as start plus duration, replacing
					// any given end. Without a start, the start is set to end minus duration.
					endTime = String.valueOf(new Long(startTime).longValue() + (new Long(workHours).longValue() * 60 * 60 * 1000) + (new Long(workMinutes).longValue() * 60 * 1000));
				}
				else {
					startTime = String.valueOf(Long.valueOf(endTime).longValue() - (new Long(workHours).longValue() * 60 * 60 * 1000) - (new Long(workMinutes).longValue() * 60 * 1000));					
				}
            }else if(startTime != null && !"0".equals(startTime)){	//NO I18N
           // Without hours or minutes, spent time is end minus start. The comparison is strict, so
           // equal times are reported through logAndThrowAPIException.
           if(new Long(endTime).longValue() > new Long(startTime).longValue()) {
				timeSpent = String .valueOf(new Long(endTime).longValue() - new Long(startTime).longValue());
			} else {
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Provide End Time or it should be greater than Start Time");	//NO I18N
            }
            }else{
            	SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Time taken to Resolve or Start Time is mandatory field");	//NO I18N
            }
                 chargesForm.setTimespent(new Long(timeSpent));
                 if(startTime!=null){
               	 chargesForm.setTs_starttime(startTime);
                 }
                 if(endTime!=null){
               	 chargesForm.setTs_endtime(endTime);
           }
            // "othercost" and "cost" both set the other charge, and "cost" wins when both are
            // present. Negative amounts are ignored, and non-numeric ones throw
            // NumberFormatException.
            if((requestProp.getProperty("othercost") != null && !requestProp.getProperty("othercost").equals(""))){	//NO I18N
                 double otherCost = Double.parseDouble(requestProp.getProperty("othercost")); //NO I18N
				if(otherCost >= 0) {
                    chargesForm.setOther_charge(String.valueOf(otherCost));
                 }
           }
            if((requestProp.getProperty("cost") != null && !requestProp.getProperty("cost").equals(""))){	//NO I18N
                 double otherCost = Double.parseDouble(requestProp.getProperty("cost")); //NO I18N
				if(otherCost >= 0) {
                    chargesForm.setOther_charge(String.valueOf(otherCost));
            	}
            }
              // Work-log UDFs are applied last, after the time and cost fields.
              chargesForm=setWorkLogUDF(requestProp,chargesForm);           
           return chargesForm;
        }

      /**
       * Returns false for an id that checkTrash rejects. A non-numeric id makes this method write
       * a failure XML itself and close the response, so the caller must not write to the response
       * again.
       */
      public boolean isValidWorkOrderID(String woID,HttpServletRequest request,HttpServletResponse response,LinkedHashMap hashOutput)throws Exception{
           try{
				if(!WorkOrderUtil.getInstance().checkTrash(Long.valueOf(woID))){
					return false;
           }else{
               long reqID = Long.parseLong(woID);
                return true;
           }
            }catch(Exception ex){
            	hashOutput.put("OPERATIONSTATUS",RequestOperationUtil.STRING_FAILURE); //NO I18N
            	hashOutput.put("MESSAGE","Invalid Workorder ID");	//NO I18N
               generateXMLOutput(request,response,hashOutput);
           }
            return false;
        }


      /**
       * Returns false only when the work order is in a status that getIsPending reports as not
       * pending, the target status is pending, and the user lacks ReOpeningRequest. For example
       * Closed to Open without the role is refused. A work order with no state data returns true.
       */
      public boolean canReopenRequest(String woId,String statId) throws Exception{
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woId));
            if(woDO.isEmpty() || !woDO.containsTable("WorkOrderStates")){ //NO I18N
                return true;
            }
            Row wosRow = woDO.getFirstRow("WorkOrderStates");	//NO I18N
            Long statusID = (Long)wosRow.get("STATUSID"); //NO I18N
           
            logger.log(Level.INFO,"HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) is "+HdServiceDeskUtil.getInstance().getStatusStopClock(statusID));
            logger.log(Level.INFO,"HdServiceDeskUtil.getInstance().getIsPending(statusID) is "+HdServiceDeskUtil.getInstance().getIsPending(statusID));

            if(!HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getIsPending(new Long(statId))){ //It is a completed status
           
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("ReOpeningRequest")){  //NO I18N
                    return false;
                }
            }
            return true;
        }

   /**
    * Matches display names ignoring case, because request parameter names may differ in case. The
    * first match in hash order wins, and none gives null.
    */
   public String getUDFValueForKey(Properties requestProp,String udfKey) throws Exception{
        //udf Field names are NOT CASE SENSITIVE
        for (Iterator it = requestProp.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (udfKey.equalsIgnoreCase(key)) {
                String value = (String) requestProp.get(key);
                return value;
            }
        }
        return null;
    }

   /**
    * requestProp is not read here; the id comes from getUserIDForName's USER_ID entry, or null
    * when no user matched.
    */
   protected String getRequesterID(HashMap userMap, Properties requestProp) {
   	getUserIDForName(userMap);
   	String reqID = (String)userMap.get("USER_ID");	//NO I18N
   	return reqID;
   }

   /**
    * Builds one nested map per row of the "wo" table, keyed by the Long work order id, after the
    * status and message. Technician, priority, status and overdue data come from the "wos" row
    * with the same WORKORDERID.
    */
   public void getAllWorkorders(DataObject personalityDO,LinkedHashMap hashOutput)throws DataAccessException,Exception{

    	// An empty result still reports success, with a "No Requests available" message.
    	if (personalityDO.isEmpty()){
    		hashOutput.put("OPERATIONSTATUS","Success");
    		hashOutput.put("MESSAGE","No Requests available ");
		}else{
    		hashOutput.put("OPERATIONSTATUS", "Success");	//NO I18N
    		hashOutput.put("MESSAGE", "WorkOrder Details Retrieved Successfully");	//NO I18N
    		if (personalityDO.containsTable("wo")){ 

    			Iterator itr = personalityDO.getRows("wo"); //NO I18N
    			while(itr.hasNext()){
    				Row woRow = (Row)itr.next();
    				LinkedHashMap workorderIDHash = new LinkedHashMap();
    				Long woID = (Long)woRow.get("WORKORDERID"); //NO I18N
    				workorderIDHash.put("WORKORDERID",woID.longValue()); //NO I18N
    				workorderIDHash.put("REQUESTER",ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("REQUESTERID"))); //NO I18N
    				workorderIDHash.put("CREATEDBY",ServiceDeskUtil.getInstance().getUserName((Long)woRow.get("CREATEDBYID"))); //NO I18N
    				workorderIDHash.put("CREATEDTIME",(Long)woRow.get("CREATEDTIME")); //NO I18N
    				// DUEBYTIME is added only when set, so the key may be missing for some work
    				// orders.
    				if(woRow.get("DUEBYTIME") != null){
						workorderIDHash.put("DUEBYTIME",(Long)woRow.get("DUEBYTIME")); //NO I18N
    			}
					String titleContent = (String)woRow.get("TITLE"); //NO I18N
	    		
					workorderIDHash.put("SUBJECT",titleContent); //NO I18N

    				if (personalityDO.containsTable("wos")){ 
    					Row wosRow = personalityDO.getRow("wos",new Criteria(Column.getColumn("wos","WORKORDERID"),woID,QueryConstants.EQUAL)); //NO I18N
    					workorderIDHash.put("TECHNICIAN",ServiceDeskUtil.getInstance().getUserName((Long)wosRow.get("OWNERID"))); //NO I18N
    					workorderIDHash.put("PRIORITY",getNameForID("PriorityDefinition","PRIORITYID",(Object)wosRow.get("PRIORITYID"),"PRIORITYNAME")); //NO I18N
    					workorderIDHash.put("STATUS",getNameForID("StatusDefinition","STATUSID",(Object)wosRow.get("STATUSID"),"STATUSNAME")); //NO I18N
    					workorderIDHash.put("ISOVERDUE",wosRow.get("ISOVERDUE").toString()); //NO I18N
    				}
    				hashOutput.put(woID, workorderIDHash);   				

    			}
    		}
    	}
   }

   /**
    * To add the Site value in the request output
 * @param hashOutput
 * @param woRow
 * @throws Exception
 */
protected void addSiteToRequestDetails(LinkedHashMap hashOutput, Row woRow)
		throws Exception {		
    		// Puts the site's name, from getSiteNameForID, under SITE; a null SITEID gives null.
    		hashOutput.put("SITE", getSiteNameForID(woRow.get("SITEID"))); //NO I18N		
}

/**
 * Returns "Yes" if the requester is a VIP user and "No" otherwise.
 * @param userID
 * @return
 * @throws Exception
 */
public String isVipUser(Long userID) throws Exception{
	// Reads ISVIPUSER from SDUser for the user and maps true to "Yes" and false to "No".
	String  isVipUser= "No";
	Boolean isVip = (Boolean)DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL), "ISVIPUSER");	//NO I18N
	if(isVip){
		isVipUser = "Yes";
	}
	return isVipUser;
}

/**
 * Sets the requester on the form when any requester property is present. Requesters, other than
 * MSP account managers, always become the requester themselves. Others are looked up; if no one
 * matches and the name is given, the AddingRequester role lets a new user be created when an email
 * is present, or checkForUser is used otherwise. With no usable requester on add, the current user
 * is used and "Requester" goes to toFill.
 */
private void setRequesterIdtoForm(WorkOrderForm wof, Properties requestProp, boolean isAdd, ArrayList toFill) throws Exception {
	
	Long userID = HdServiceDeskUtil.getInstance().getUserId();
	String uType = HdServiceDeskUtil.getInstance().getUserType();
	Long mspSiteId = null;
	Long mspAccountId = null;
	// "", "NULL" and "null" give no site, in any case. The last one matters because String.valueOf
	// of a null Long, as written earlier under the MSP license, is "null".
	mspSiteId = (wof.getSiteID() == null || wof.getSiteID().equals(STRING_EMPTY) || STRING_NULL.equalsIgnoreCase(wof.getSiteID())) ? null : Long.valueOf(wof.getSiteID());
	mspAccountId=(Long)requestProp.get("accountId"); //NO I18N
	
	if(requestProp.containsKey("requester") || requestProp.containsKey("requesteremail")|| requestProp.containsKey("requesterid")) //NO I18N
    {	
		if(!(uType.equals("Requester") && !( ServiceDeskUtil.getInstance().isMSPLicense()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") ) ) ) {
			HashMap userMap = new HashMap();
			String requester = requestProp.getProperty("requester");	//NO I18N
			String requesterEmail = requestProp.getProperty("requesteremail");	//NO I18N
			String reqID = null;
			logger.log(Level.INFO,"requester is "+requester);
			
			// On edit this condition is always true, so the else branch runs only on add.
			if( ( requester!=null && !requester.equals("") && !requester.equals(RequestOperationUtil.STRING_NULL) ) || (requesterEmail != null && !requesterEmail.equals("") ) || (requestProp.containsKey("requesterid")) || !isAdd) { //NO I18N	//NO I18N
				userMap.put("name", requester);	//NO I18N
			userMap.put("email", requesterEmail);	//NO I18N
				userMap.put("isTech", false);	//NO I18N
				userMap.put("siteId", mspSiteId);	//NO I18N
				userMap.put("accountId", mspAccountId);	//NO I18N
				if( (requestProp.containsKey("requesterid")) ) { //NO I18N
					userMap.put("requesterid", requestProp.getProperty("requesterid"));	//NO I18N
				}
				reqID = getRequesterID(userMap, requestProp);
	
			// A resolved id wins; creating a user is tried only when the lookup found nobody.
			if( reqID != null ) {
				wof.setReqID(reqID);
				} else if( requester!=null && !requester.equals("") && !requester.equals(RequestOperationUtil.STRING_NULL)  && ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester") ) { //NO I18N
					// Creating a user needs an email as well as a name; without one, checkForUser
					// handles the name, and under the MSP license it also gets the site.
					if( ( requesterEmail != null ) && ( !requesterEmail.equals(STRING_EMPTY) ) && !requesterEmail.equals(RequestOperationUtil.STRING_NULL) ){ //NO I18N
					Long newUserID = HdServiceDeskUtil.getInstance().addNewUser(requester, requesterEmail, mspSiteId);
						logger.log(Level.FINE,"New User with Name:{0} Email:{1} is created in Site:{2}", new Object[]{requester, requesterEmail, mspSiteId});
		   		wof.setReqID(newUserID.toString());
					} else {
						if(ServiceDeskUtil.getInstance().isMSPLicense() ) {   			
							wof.setReqID(WorkOrderUtil.getInstance().checkForUser(new Long("-1"), requester,mspSiteId));	//NO I18N
						}
						else {
							wof.setReqID(WorkOrderUtil.getInstance().checkForUser(null,requester)); 
						}
													
					}				
				}
				// After a successful lookup "name" holds the stored first name; otherwise it holds
				// the supplied name.
				wof.setReqName((String) userMap.get("name"));	//NO I18N
			} else {
				toFill.add("Requester");	//NO I18N
			if(isAdd) {
					wof.setReqID(String.valueOf(userID));
					wof.setReqName(HdServiceDeskUtil.getInstance().getUserName());
				}		
	}
		}else {
			// Requesters, other than MSP account managers, cannot file for someone else: their own
			// id and name replace any supplied requester.
			wof.setReqID(String.valueOf(userID));
			wof.setReqName(HdServiceDeskUtil.getInstance().getUserName());
	    }
	}
}
}
