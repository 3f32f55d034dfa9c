package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that build grouping and ticket-detail queries and convert report values.
 */
public class ReportUtil {

    /**
     * Adds the ID and name columns for identifier to the select list and groups on the same
     * columns.
     */
    private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl, String  identifier) throws Exception
	{
		List list = new ArrayList(3); 
		
		if (identifier.equals("Technician"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			
			// Every selected column is also grouped on; the name comes before the ID in the
			// group-by list.
			list.add(Column.getColumn("AaaUser", "FIRST_NAME"));
			list.add(Column.getColumn("AaaUser", "USER_ID"));
		}
		else if (identifier.equals("Category"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			
			
			list.add(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		}
		else if (identifier.equals("Priority"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			
			
			list.add(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition", "PRIORITYID"));
		}
		else if (identifier.equals("Level"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
			
			
			list.add(Column.getColumn("LevelDefinition", "LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition", "LEVELID"));
		}
		else if (identifier.equals("Status"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
			
			list.add(Column.getColumn("StatusDefinition", "STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition", "STATUSID"));
		}
		else if (identifier.equals("Mode"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
			
			
			list.add(Column.getColumn("ModeDefinition", "MODENAME"));
			list.add(Column.getColumn("ModeDefinition", "MODEID"));
		}
		else if (identifier.equals("Impact"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			
			
			list.add(Column.getColumn("ImpactDefinition", "NAME"));
			list.add(Column.getColumn("ImpactDefinition", "IMPACTID"));
		}
		else if (identifier.equals("Urgency"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));
			
			list.add(Column.getColumn("UrgencyDefinition", "NAME"));
			list.add(Column.getColumn("UrgencyDefinition", "URGENCYID"));
		}
		else if (identifier.equals("Type"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));
			
			list.add(Column.getColumn("RequestTypeDefinition", "NAME"));
			list.add(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
		}
		else if (identifier.equals("SLA"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
			
			list.add(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
		}
		else if (identifier.equals("Site"))
		{
			// Site groups on both site IDs as well as the organization name and ID.
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			
			list.add(Column.getColumn("WorkOrder", "SITEID"));
			list.add(Column.getColumn("SiteDefinition", "SITEID"));
			list.add(Column.getColumn("SDOrganization", "NAME"));
			list.add(Column.getColumn("SDOrganization", "ORG_ID"));
		}
		else if (identifier.equals("Stat"))
		{
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
			
			list.add(Column.getColumn("StatusDefinition", "ISPENDING"));
		}
		
		
		// An unknown identifier leaves the list empty, so no grouping column is added.
		GroupByClause gbc = new GroupByClause(list);
		sqlImpl.setGroupByClause(gbc);
		
		
		Range range = new Range(1,0);
		sqlImpl.setRange(range);
		
		return sqlImpl;
	}
    /**
     * Runs a grouped query and maps "name;id" to its ticket count; identifier must use the same
     * names as getGroupByClause, whose select columns are read here.
     */
    private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl, String identifier) 
	{
			
			CVTableModel cvTableModel = null;
			try
			{
							   
				cvTableModel = getTableModel(sqlImpl);
							
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			LinkedHashMap result = new LinkedHashMap();
			
			for ( int i = 0; i < cvTableModel.getRowCount(); i++)
			{
				// Row values are looked up by the column's string form.
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
									
				String val = null;
				String val1 = null;
				Long val2 = new Long(0);
				Integer cnt= new Integer(0);
				
				if (identifier.equals("Technician"))
				{
					val1 = (String)hm.get(Column.getColumn("AaaUser", "FIRST_NAME").toString());
					// A missing name becomes "Not Assigned" and a missing ID prints as "null",
					// e.g. "Not Assigned;null"; getTicketDetails takes the same "null" text as a
					// filter on a null column.
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("AaaUser", "USER_ID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Level"))
				{
					val1 = (String)hm.get(Column.getColumn("LevelDefinition", "LEVELNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("LevelDefinition", "LEVELID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Category"))
				{
					val1 = (String)hm.get(Column.getColumn("CategoryDefinition", "CATEGORYNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("CategoryDefinition", "CATEGORYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Priority"))
				{
					val1 = (String)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Status"))
				{
					val1 = (String)hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("StatusDefinition", "STATUSID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Mode"))
				{
					val1 = (String)hm.get(Column.getColumn("ModeDefinition", "MODENAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("ModeDefinition", "MODEID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Site"))
				{
					val1 = (String)hm.get(Column.getColumn("SDOrganization", "NAME").toString());
					if (val1 == null)
					{
						// Site rows use their own fallback text.
						val1 = "Not in any site";
					}
					val2 = (Long)hm.get(Column.getColumn("SDOrganization", "ORG_ID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Impact"))
				{
					val1 = (String)hm.get(Column.getColumn("ImpactDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("ImpactDefinition", "IMPACTID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Urgency"))
				{
					val1 = (String)hm.get(Column.getColumn("UrgencyDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition", "URGENCYID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("Type"))
				{
					val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition", "NAME").toString());
					if (val1 == null)
					{
						val1 = "Not Assigned";
					}
					val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID").toString());
					val = val1+";"+ val2;
				}
				else if (identifier.equals("SLA"))
				{
					// Keys here are "Violated;true" or "Not Violated;false".
					Boolean  val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates", "ISOVERDUE").toString());
					
					if (!val4)
					{
						val1 = "Not Violated";
					}
					else
					{
						val1 = "Violated";
					}
					val = val1+";"+ val4;
				}
				else if (identifier.equals("Stat"))
				{
					// Keys here are "Pending;true" or "Completed;false".
					Boolean  val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition", "ISPENDING").toString());
					if (!val4)
					{
						val1 = "Completed";
					}
					else
					{
						val1 = "Pending";
					}
					val = val1+";"+ val4;
				}
                                
				
				// The count is read under this literal key, so the query passed in must already
				// select that aggregate.
				cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");
				// A later row with the same key replaces the earlier count but keeps the key's
				// first position.
				result.put(val, cnt);
			}
			return result;
	}
    /**
     * Lists tickets that match the filters in lhm, within the current role restriction.
     */
    public ArrayList getTicketDetails(LinkedHashMap lhm) throws Exception 
   	{
   	  
	   	SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
	   	
	   	// Every filter below is ANDed onto this ISPARENT criterion.
	   	Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);		
	   	
   		// Keys are matched by their string form and unknown keys are ignored; each value is turned
   		// into a string before it is parsed.
   		Set keyVal = lhm.keySet();
   		
   		Iterator iter = keyVal.iterator();
   		
   		String key = null;
   		String value = null;
   		Object obj = null;
   		Object nullObj = null;
   		
		ArrayList resultList = new ArrayList(); 
   		
		Criteria criter = null;
		 
		Criteria siteCrit = null; 
		
		String[] crit3 = null;
		Column dtCol = null;
		while(iter.hasNext())
   		{
   			obj = iter.next();
   			key = obj.toString();
   			value = (lhm.get(obj)).toString();
   			
   			
   			// A "dateCrit" value is "code;filterId" or "code;yyyy/MM/dd;yyyy/MM/dd"; the code
   			// picks the date column.
   			if (key.equals("dateCrit"))
   			{
   				Map map = new LinkedHashMap();
			   	crit3	= value.split(";");
				// A code of "-1" turns the date filter off, and no date criteria are added.
				if(!crit3[0].equals("-1"))
				{
				try {
					if(crit3.length == 2 )
					{
						 // The two-part form maps a filter ID to its name, lowercases it and turns
						 // spaces into underscores before asking DateTime for the from and to
						 // times.
						 String filter_type = getDateFilterTypeName(new Long(crit3[1]));
						 filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
						 Hashtable ht = DateTime.determine_From_To_Times(filter_type);
						 
						 map.put("fromdate",ht.get("date1"));
						 map.put("todate",ht.get("date2"));
					}
					else if(crit3.length == 3 )
					{
					 // The three-part form covers whole days: from 00:00:00 on the first date to
					 // 23:59:59 on the second.
					 String dateStr_1 = crit3[1]+" 00:00:00";
					 String dateStr_2 =crit3[2]+" 23:59:59";
					 Long from = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
					 Long to = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
					 map.put("fromdate",new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
					 map.put("todate",new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			    // Codes: 1 created, 2 responded, 3 due by, 4 completed, 5 resolved.
			    if (crit3[0].equals("2") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
					} 
			    else if (crit3[0].equals("1") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
					}
			    else if (crit3[0].equals("3") )
				 {
			       dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
				 }
			    else if (crit3[0].equals("4") )
				 {
			       dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
				 }
			    else if (crit3[0].equals("5") )
					 {
				       dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
					 }
				// The from and to bounds are ANDed together, then onto the running criteria.
				criter = new Criteria(dtCol, (Long)map.get("fromdate"), 4);
				criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"), 6));
				crit = crit.and(criter);
			   
				}
   			} 
   			
   			if (key.equals("TECH"))
   			{
   				// The text "null" builds a criterion against a null value, so tickets with no
   				// value in that column can be listed; any other value must parse as a Long.
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("LVL"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "LEVELID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "LEVELID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("CAT"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("PRIO"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "PRIORITYID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "PRIORITYID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("STAT"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("MODE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrder", "MODEID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrder", "MODEID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}
			if (key.equals("IMP"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "IMPACTID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "IMPACTID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("URG"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "URGENCYID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "URGENCYID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("TYPE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			if (key.equals("SLA"))
   			{
				// Boolean.valueOf gives TRUE only for "true", ignoring case; every other value
				// filters on FALSE.
				criter = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.valueOf(value), 0);
			   		
			   crit = crit.and(criter);
   			}  
			if (key.equals("SITE"))
   			{
   				if(value.equals("null"))
   				{
				criter = new Criteria(Column.getColumn("WorkOrder", "SITEID"), nullObj, 0);
   				}
   				else
   				{
   				 criter = new Criteria(Column.getColumn("WorkOrder", "SITEID"), new Long(value), 0);
   				}
			   crit = crit.and(criter);
   			}  
			
      	}
   		
		sqlImpl.setCriteria(crit);
		// WorkOrderStates is joined because most filters and the selected columns read from it.
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqlImpl.addJoin(join1);
   		Join join2 = new Join("WorkOrderStates","PriorityDefinition",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},1);
		sqlImpl.addJoin(join2);
   		Join join3 = new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
		sqlImpl.addJoin(join3);
		Join join4 = new Join("WorkOrderStates","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqlImpl.addJoin(join4);
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
   		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
   		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
   		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
  		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
  		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
  		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));

		
        // The role restriction comes from a bridge class loaded by name at runtime and names
        // WorkOrder_Queue, so join4 above must stay; it is ANDed last and the criteria set again
        // so the final query carries both the filters and the restriction.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
		siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
		crit = crit.and(siteCrit);
		sqlImpl.setCriteria(crit);
		
		sqlImpl.setRange(new Range(1,0));
		CVTableModel cvTableModel = null;
		
		Long woID = null;
		String title = null;
		String priority = null;
		String status = null;
		Boolean isServiceReq = null;
		try
		{
			cvTableModel = getTableModel(sqlImpl);
			
			// Each row becomes a map with the keys WORKORDERID, TITLE, PRIORITY, STATUS and
			// ISSERVICEREQ.
			for ( int j = 0; j < cvTableModel.getRowCount(); j++)
			{
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(j));	
				LinkedHashMap tktDtls = new LinkedHashMap();
				woID = (Long)hm.get("WorkOrder.WORKORDERID");
				title = (String)hm.get(Column.getColumn("WorkOrder", "TITLE").toString());
				priority = (String)hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
				status = (String)hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
				isServiceReq = (Boolean)hm.get("WorkOrder.IS_CATALOG_TEMPLATE");
				
				tktDtls.put("WORKORDERID",woID);
				tktDtls.put("TITLE",title);
				tktDtls.put("PRIORITY",priority);
				tktDtls.put("STATUS",status);
				tktDtls.put("ISSERVICEREQ",isServiceReq);
				
				resultList.add(tktDtls);
			}			}
		catch (Exception e)
		{
			// On failure the rows collected so far are returned.
			e.printStackTrace();
		}
		
   		return resultList;
   	}
    public String convertToTimeFormat(String longValue) throws Exception 
	{
		long millies = new Long(longValue).longValue();
		
		// Seconds are dropped and minutes are not padded: 5,400,000 ms gives "1 : 30", 3,900,000
		// ms gives "1 : 5".
		long minutes = (millies / 60000);
		
		long hour = minutes / 60;
		minutes = minutes % 60;
		return new String(hour + " : " + minutes  );
	}
	public String convertBytesToMB(String byteValues) throws Exception
	{
		Long bytes = new Long(byteValues);
		// Integer division truncates: 5,242,880 gives "5 MB", 1,048,575 gives "0 MB".
		return new String(bytes.longValue() / (1024*1024)+" MB");
	}
	public Long convertMBToBytes(String memoryValue) throws Exception
	{
		// Only the exact text "MB" is removed; e.g. "5 MB" gives 5,242,880 bytes.
		String tmp = memoryValue.replaceAll("MB","").trim();
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		return new Long(megabyte*1024*1024);
	}

	public Long convertToMS(String hourminutes) throws Exception
	{
		// The input needs a colon; only the first two parts are read, and trimming lets "1 : 30"
		// from convertToTimeFormat be read back.
		String[] hhmm = hourminutes.split(":");
		
		long hours = new Long(hhmm[0].trim()).longValue();
		long minutes = new Long(hhmm[1].trim()).longValue();
		
		// "1:30" gives 90 minutes, which is 5,400,000 ms.
		minutes = minutes + hours*60;
		
		return new Long(minutes*60000);
	}
    }
