/*
 * Turns the ticket-related headers of an incoming mail into a Properties map of ServiceDesk column
 * names and values, looking up database IDs where a header names a record. getProcessedHeaders
 * walks the headers and maps each name that starts with "ticket" through getServiceDeskNotation,
 * which tries fixed names first and then custom-field aliases from ColumnAliases. Priority and
 * workstation values are resolved to IDs through getTableName, getColumnName and getServiceDeskID.
 * Category, subcategory, item and group names are only collected during the walk and resolved
 * afterwards, so the category chain and the technician-to-queue check do not depend on header
 * order. The methods are static and synchronized, so calls share one lock on the class, and
 * failures surface as a RuntimeException.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailInterpreter
{
    /**
     * Lazily created instance handed out by getHandle; the class has no instance fields, so the
     * handle gives nothing beyond the static methods.
     */
    private static MailInterpreter mi;
    
    private static Logger logger = Logger.getLogger(MailInterpreter.class.getName());
    
    private MailInterpreter()
    {
        
    }
    
    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized MailInterpreter getHandle()
    {
        if (mi == null)
        {
            mi = new MailInterpreter();
        }
        return mi;
    }
    
    /**
     * Takes header names mapped to String values; only keys beginning with lowercase "ticket" are
     * considered and all others are ignored. The result holds keys such as CATEGORYID, PRIORITYID,
     * TECHNICIANID, QUEUEID or a custom column name, with database IDs or, for custom fields, the
     * trimmed header text.
     */
    public static synchronized Properties getProcessedHeaders(LinkedHashMap allHeaders)
    {
        try
        {
        	// Names held back until every header has been seen, then resolved in the order
        	// category, subcategory, item, with group resolved on its own.
        	String category = null;
                String subCategory = null;
                String item = null;
                String group = null;

            Properties headerProps = new Properties();

            Set keySet = allHeaders.keySet();
            Iterator keyItr = keySet.iterator();
            while(keyItr.hasNext())
            {
                String headerName = (String)keyItr.next();
                String headerValue = (String)allHeaders.get(headerName);

                // Both sides are trimmed before matching, so " ticketPriority " with value " High
                // " is handled as ticketPriority with High.
                if (headerName != null)
                    headerName = headerName.trim();

                if (headerValue != null)
                    headerValue = headerValue.trim();
                
                logger.log(Level.INFO,"HeaderName : {0}, headerValue : {1}",new Object[]{headerName,headerValue});
                
                // The prefix check is case-sensitive while the name mapping below ignores case, so
                // "TicketPriority" is skipped but "ticketPRIORITY" maps to PRIORITYID.
                if(headerName.startsWith("ticket"))
                {
                    // The technician is handled apart because its value is a user name resolved by
                    // HdServiceDeskUtil, not by the table lookups of getServiceDeskID; an
                    // unresolved user leaves TECHNICIANID unset.
                    if(headerName.equalsIgnoreCase("ticketTechnician"))
                    {
                        headerName = getServiceDeskNotation(headerName);
                        Object userId = HdServiceDeskUtil.getInstance().getUserID(headerValue);
                        if(userId != null)
                        {
                            headerProps.put(headerName,userId);
                        }
                        continue;
                    }
                    logger.log(Level.INFO,"THE HEADER NAME 111 IS :::::: {0}",headerName);

                    headerName = getServiceDeskNotation(headerName);
                    
                    // These four are not stored yet; if a mapped name repeats, the later header's
                    // value replaces the earlier one.
                    if(headerName.equalsIgnoreCase("CATEGORYID"))
                    {
                    	category = headerValue;
                        continue;
                    }
                    if(headerName.equalsIgnoreCase("SUBCATEGORYID"))
                    {
                    	subCategory = headerValue;
                        continue;
                    }

                    if(headerName.equalsIgnoreCase("ITEMID"))
                    {
                    	item = headerValue;
                        continue;
                    }

                    if(headerName.equalsIgnoreCase("QUEUEID"))
                    {
                    	group = headerValue;
                        continue;
                    }

                    // An empty notation means a bare "ticket" header or a name with no matching
                    // custom-field alias, so the header is dropped.
                    if (headerName.equals(""))
                        continue;
                    
                    logger.log(Level.INFO,"The modified header is :::::: {0}",headerName);
                    
                    // No lookup table means the name is a custom-field column, and the raw value
                    // is stored. Only PRIORITYID and WORKSTATIONID reach the lookup, since
                    // CATEGORYID was taken above. Example: ticketPriority: High becomes PRIORITYID
                    // set to the ID of the PriorityDefinition row whose PRIORITYNAME is like High;
                    // with no match the key is left out.
                    if (getTableName(headerName).equals(""))
                    {
                        headerProps.put(headerName, headerValue);                        
                    }
                    else
                    {
                        Object obj = getServiceDeskID(headerName, headerValue);
                        if (obj != null)
                            headerProps.put(headerName, obj);
                    }
                }                
            }
            Object categoryId = null;
            	Object subcategoryId = null;
            	Object itemId = null;
            	Object groupId = null;
	        Criteria c;
	        Criteria cc;
	        Criteria cc1;
	        Column column;
		DBUtilities dbUtils = DBUtilities.getInstance();
		// Each level is looked up by name among rows with ISDELETED false and, below category,
		// under the parent ID just found. A subcategory is therefore ignored when its category is
		// not found, and an item when its subcategory is not found.
		if (category != null && !category.equals("")) {
            column = new Column("CategoryDefinition","CATEGORYNAME");
		    c = new Criteria(column,category,QueryConstants.LIKE);
   		    cc = c;
		    column = new Column("CategoryDefinition","ISDELETED");
		    c = new Criteria(column,new Boolean(false),QueryConstants.EQUAL);
		    cc = cc.and(c);
  		    categoryId = dbUtils.getResultObject("CategoryDefinition",cc,"CATEGORYID");
		    if(categoryId != null){
		    	headerProps.put("CATEGORYID",categoryId);
			if(subCategory != null && !subCategory.equals("")){
			    column = new Column("SubCategoryDefinition","NAME");
			    c = new Criteria(column,subCategory,QueryConstants.LIKE);
			    cc = c;
			    column = new Column("SubCategoryDefinition","CATEGORYID");
			    c = new Criteria(column,categoryId,QueryConstants.EQUAL);
			    cc = cc.and(c);
			    column = new Column("SubCategoryDefinition","ISDELETED");
			    c = new Criteria(column,new Boolean(false),QueryConstants.EQUAL);
			    cc = cc.and(c);
			    subcategoryId = dbUtils.getResultObject("SubCategoryDefinition",cc,"SUBCATEGORYID");
			    if(subcategoryId  != null){
			    	headerProps.put("SUBCATEGORYID",subcategoryId);
				if(item != null && !item.equals("")){
				    column = new Column("ItemDefinition","NAME");
				    c = new Criteria(column,item,QueryConstants.LIKE);
				    cc = c;
				    column = new Column("ItemDefinition","SUBCATEGORYID");
				    c = new Criteria(column,subcategoryId,QueryConstants.EQUAL);
				    cc = cc.and(c);
				    column = new Column("ItemDefinition","ISDELETED");
			            c = new Criteria(column,new Boolean(false),QueryConstants.EQUAL);
				    cc = cc.and(c);
				    itemId = dbUtils.getResultObject("ItemDefinition",cc,"ITEMID");
				    if(itemId != null){
				    	headerProps.put("ITEMID",itemId);
				    }
			    }
			}
               }
            }
        }

	// The queue is found by QUEUENAME alone. When a technician was resolved, QUEUEID is kept only
	// if Queue_Technician links that technician to the queue; otherwise the queue is dropped while
	// TECHNICIANID stays.
	if(group != null && !group.equals("")){
            column = new Column("QueueDefinition","QUEUENAME");
            c = new Criteria(column,group,QueryConstants.LIKE);
            groupId = dbUtils.getResultObject("QueueDefinition",c,"QUEUEID");
	    if(groupId != null){
		    Object techId  = headerProps.get("TECHNICIANID");
		    if(techId != null){
			 column = new Column("Queue_Technician","QUEUEID");
                	 cc = new Criteria(column,groupId,QueryConstants.EQUAL);
			 column = new Column("Queue_Technician","TECHNICIANID");
                	 cc1 = new Criteria(column,techId,QueryConstants.EQUAL);
			 cc = cc.and(cc1);
  			 groupId = dbUtils.getResultObject("Queue_Technician",cc,"QUEUEID");
			 if(groupId != null){
		    	  	headerProps.put("QUEUEID",groupId);
			 }
	 	    }else {
	    	     		headerProps.put("QUEUEID",groupId);
            	    }
                }
            }
            logger.log(Level.FINE, "Header properties : {0}", headerProps);
            return headerProps;
        }

        catch(Exception e)
        {
            // Any failure, including a database error, is rethrown unchecked, so callers never
            // receive a partial map.
            logger.log(Level.SEVERE, "Exception occured while trying to parse mail headers in MailInterpreter");
            throw new RuntimeException(e.getMessage(), e);
        }

    }
    
    /**
     * Maps a "ticket" header name to a WorkOrder column name, or to "" when the header cannot be
     * used. The seven fixed names match ignoring case. Any other name loses its first six
     * characters and the rest is looked up as a custom-field alias: ticketBuilding becomes
     * Building and returns the COLUMNNAME stored for that alias.
     */
    private static synchronized String getServiceDeskNotation(String headerName)
    {
        try
        {
            /**
             * HANDLING STATIC PROPERTIES
             */
            if(headerName.equalsIgnoreCase("ticketCategory"))
            {
                return "CATEGORYID";
            }
            if(headerName.equalsIgnoreCase("ticketPriority"))
            {
                return "PRIORITYID";
            }
            if(headerName.equalsIgnoreCase("ticketTechnician"))
            {
                return "TECHNICIANID";
            }
            if(headerName.equalsIgnoreCase("ticketWorkStationID"))
            {
                return "WORKSTATIONID";
            }
            if(headerName.equalsIgnoreCase("ticketSubcategory"))
            {
                return "SUBCATEGORYID";
            }
            if(headerName.equalsIgnoreCase("ticketItem"))
            {
                return "ITEMID";
            }
            if(headerName.equalsIgnoreCase("ticketGroup"))
            {
                return "QUEUEID";
            }
            // REMOVING THE 'TICKET' FROM THE HEADER NAME
            headerName = headerName.substring("ticket".length(),headerName.length());
            
            // The length of the string headerName is zero if the header starts only with the word 'ticket'
            if(headerName.equals(""))
            {
                return "";
            }
            
            /**
             * TRYING TO HANDLE CUSTOM FIELDS
             */
            String columnName = getCustomFieldColumnName(headerName);
            // A missing alias row gives null, which is turned into "" so that callers test only
            // for the empty string.
            if((columnName == null) || (columnName.equals("")))
            {
                return "";
            }
            return columnName;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occured while trying to get the ServiceDesk Notation for the incoming ticket header in MailInterpreter");
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * This method must check the WorkOrder_Fields ColumnAliases Table for the column name.
     */
    private static synchronized String getCustomFieldColumnName(String headerName)
    {
        try
        {
            logger.log(Level.FINE, "WITHIN GET CUSTOMFIELDCOLUMNNAME :::::: {0}", headerName);
            
            Criteria criteria;
            String tableName = "ColumnAliases";
            String columnName = "ALIASNAME";
            Column column;
            String mappedColumnName = "";
            
            column = Column.getColumn(tableName, columnName);
            // Both conditions must hold: ALIASNAME like the alias and TABLENAME like
            // WorkOrder_Fields; the matching row's COLUMNNAME is the result.
            criteria = new Criteria(column, headerName, QueryConstants.LIKE, false);
            
            columnName = "TABLENAME";
            Criteria criteria1 = new Criteria(Column.getColumn(tableName, columnName), "WorkOrder_Fields", QueryConstants.LIKE, false);
            criteria = criteria.and(criteria1);
            
            logger.log(Level.FINE, "RETURNING CRITERIA ::: {0}", criteria);
            
            DBUtilities dbUtils = DBUtilities.getInstance();
            mappedColumnName = (String)dbUtils.getResultObject(tableName, criteria, "COLUMNNAME");
            
            logger.log(Level.FINE, "RETURNING COLUMNNAME ::: {0} ", mappedColumnName);
            
            return mappedColumnName;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occured while trying to parse mail headers");
            throw new RuntimeException("Exception in MailInterpreter", ex);
        }
		
    }
    
    /**
     * Looks up the ID for a header value. The table and the searched name column come from
     * getTableName and getColumnName, and the mapped header name itself is the column read back:
     * WORKSTATIONID is read from the NetworkInfo row whose IPADDRESS is like the value.
     */
    private static  synchronized Object getServiceDeskID(String headerName, String headerValue)
    {
        try
        {
            System.out.println("WITHIM GET SERVICEDESK ID ::::::" + headerName);
            
            String tableName = "";
            
            Criteria criteria;
            
            tableName = getTableName(headerName);
            
            String name = getColumnName(headerName);
            
            Column column = Column.getColumn(tableName, name);
            criteria = new Criteria(column, headerValue, QueryConstants.LIKE, false);
            
            logger.log(Level.FINE, "RETURNING CRITERIA ::: {0}", criteria);
            DBUtilities dbUtils = DBUtilities.getInstance();
            Object serviceDeskId = dbUtils.getResultObject(tableName, criteria, headerName);
            
            logger.log(Level.FINE, "RETURNING SERVICEDESKID ::: {0}", serviceDeskId );
            
            return serviceDeskId;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occured while trying to parse mail headers");
            throw new RuntimeException("Exception in MailInterpreter", ex);
        }
	
    }
    
    /**
     * getTableName and getColumnName must list the same names. getProcessedHeaders calls
     * getServiceDeskID only when this returns a non-empty table, and that lookup searches the
     * column from getColumnName. Other names give "" and are stored as raw values.
     */
    private static synchronized String getTableName(String headerName)
    {
        if(headerName.equalsIgnoreCase("CATEGORYID"))
        {
            return "CategoryDefinition";
        }
        if(headerName.equalsIgnoreCase("PRIORITYID"))
        {
            return "PriorityDefinition";
        }
        if(headerName.equalsIgnoreCase("WORKSTATIONID"))
        {
            return "NetworkInfo";
        }
        return "";
    }
    
    /**
     * Gives the name column searched in the table that getTableName returns for the same header
     * name.
     */
    private static synchronized String getColumnName(String headerName)
    {
        if(headerName.equalsIgnoreCase("CATEGORYID"))
        {
            return "CATEGORYNAME";
        }
        if(headerName.equalsIgnoreCase("PRIORITYID"))
        {
            return "PRIORITYNAME";
        }
        if(headerName.equalsIgnoreCase("WORKSTATIONID"))
        {
            return "IPADDRESS";
        }
        return "";
    }
    
}
