/*
 * Turns an encoded rule value such as "13,2,5" (a property id followed by values) and a condition
 * code into a query Criteria, then joins it to a caller-supplied Criteria with AND or OR.
 * getRuleCriteria picks the column and a value type. For the request module it uses a fixed switch
 * on the property id; any other module supplies them through ActionExecutionUtil. Id, int and
 * boolean types become IN or NOT_IN tests directly. String types go to getFilterCriteria, which
 * builds wildcard patterns with getModifiedValue and getComparator. The token -3 marks an empty
 * value and becomes a null test on the column.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDRuleFilterUtil {

	private static Logger logger = Logger.getLogger(SDRuleFilterUtil.class
			.getName());
	private static SDRuleFilterUtil filterUtil = null;

	/**
	 * Condition codes read from the cond string in getFilterCriteria. getRuleCriteria compares the
	 * same codes as the strings "1" to "6": 1, 3, 5 and 6 mean inclusion and 2 and 4 mean
	 * exclusion for non-string columns.
	 */
	private static final long CONTAINS =1;
	private static final long DOES_NOT_CONTAIN =2;
	private static final long IS =3;
	private static final long IS_NOT =4;
	private static final long BEGINS_WITH =5;
	private static final long ENDS_WITH =6;
	/**
	 * Shared instance whose makeVector gives getRuleCriteria the tokens of the rule value, with
	 * "," as the separator argument.
	 */
	private static StringUtil strUtil = new StringUtil();
	
	/**
	 * Returns criteria unchanged when ruleValue is null, empty or the text null, has a single
	 * token, or maps to no column or no supported condition. Otherwise the new condition is
	 * returned alone when criteria is null, or joined to criteria by AND when isAnd is true and by
	 * OR when it is false.
	 */
	public static Criteria getRuleCriteria(String ruleValue, Criteria criteria,
			boolean isAnd, String condVal, String module) throws Exception {
		logger.log(Level.FINE, " inside getRuleCriteria ");
		logger.log(Level.FINE, " str {0}", ruleValue);
		logger.log(Level.FINE, " criteria {0}", criteria);
		logger.log(Level.FINE, " isAnd {0}", new Boolean(isAnd));
		logger.log(Level.FINE, " condVal {0}", condVal);
		Vector vec = new Vector();
		int prop = -1;
		Criteria locCriteria = null;
		Criteria addCriteria = null;
		Column column = null;
		boolean isCommaToBeReplaced = false;
		if (ruleValue != null && !ruleValue.equals("") && !ruleValue.equals("null")) {
			logger.log(Level.FINE, " inside if ");
			vec = strUtil.makeVector(ruleValue, ",");
			logger.log(Level.FINE, " vec {0}", vec);
			// With a single token there is no property id, so prop stays -1 and the prop >= 0
			// check below leaves criteria as given.
			if (vec.size() > 1) {
				try {
					// the first token is the rule property id; a non-numeric one falls back to 0
					prop = new Integer((String) vec.get(0)).intValue();
					vec.remove(0);
					// ruleValue is kept in step with vec so that it holds only the values;
					// "13,2,5" becomes "2,5" with prop 13.
					ruleValue = ruleValue
							.substring(ruleValue.indexOf(",") + 1);
				} catch (Exception e) {
					prop = 0;
				}
			}

			if (prop >= 0 && vec.size() > 0) {
				// Default type; cases 6 and 8 and non-character custom fields keep it and so use
				// the long branch.
				String type = "long";
				if ("request".equalsIgnoreCase(module)) {
					switch (prop) {
					// Sender Email Id
					case 1:
						column = column = Column.getColumn("AaaContactInfo",
								"EMAILID");
						type = "str";
						break;
					// To Email Id
					case 2:
						column = Column.getColumn("WorkOrder_Recipients",
								"RECIPIENT_EMAIL");
						type = "str";
						// Recipient email matches are limited to TO rows. This extra criteria is
						// used only by the string branch, which ANDs it onto the match.
						addCriteria = new Criteria(Column.getColumn(
								"WorkOrder_Recipients", "TO_CC_BCC"), "TO", QueryConstants.EQUAL);
						break;
					// CC Email Id
					case 3:
						column = Column.getColumn("WorkOrder_Recipients",
								"RECIPIENT_EMAIL");
						type = "str";
						addCriteria = new Criteria(Column.getColumn(
								"WorkOrder_Recipients", "TO_CC_BCC"), "CC", QueryConstants.EQUAL);
						break;
					// Requester
					case 6:
						column = Column.getColumn("WorkOrder",
								"REQUESTERID");
						break;
					// Requester Email Ids
					case 58:
						column = Column.getColumn(
								"RequesterEMailIDs",
								"EMAILID");
						type = "str";
						break;
					// VIP User
					case 57:
						column = Column.getColumn("SDUser",
								"ISVIPUSER");
						type = "Boolean";
						break;
					// Urgency
					case 51:
						column = Column.getColumn("WorkOrderStates",
								"URGENCYID");
						type = "int";
						break;
					// Impact
					case 52:
						column = Column.getColumn("WorkOrderStates", "IMPACTID");
						type = "int";
						break;
					// Request Type
					case 53:
						column = Column.getColumn("WorkOrderStates",
								"REQUESTTYPEID");
						type = "int";
						break;
					// Site
					case 54:
						column = Column.getColumn("WorkOrder", "SITEID");
						type = "int";
						break;
					// Service
					case 55:
						column = Column.getColumn("WorkOrder", "SERVICEID");
						type = "int";
						break;
					// Department
					case 7:
						column = Column
								.getColumn("DepartmentDefinition", "DEPTNAME");
						type = "str";
						break;
					// CI
					case 8:
						column = Column.getColumn("WorkOrderToCI", "CIID");
						break;
					// Priority
					case 9:
						column = Column.getColumn("WorkOrderStates",
								"PRIORITYID");
						type = "int";
						break;
					// Category
					case 10:
						column = Column.getColumn("WorkOrderStates",
								"CATEGORYID");
						type = "int";
						break;

					// Level
					case 11:
						column = Column.getColumn("WorkOrderStates", "LEVELID");
						type = "int";
						break;

					// Sub Category
					case 49:
						column = Column.getColumn("WorkOrderStates",
								"SUBCATEGORYID");
						type = "int";
						break;

					// Item
					case 50:
						column = Column.getColumn("WorkOrderStates", "ITEMID");
						type = "int";
						break;
					// Source
					case 12:
						column = Column.getColumn("WorkOrder", "MODEID");
						type = "int";
						break;
					// Status
					case 13:
						column = Column.getColumn("WorkOrderStates", "STATUSID");
						type = "int";
						break;
					// Queue
					case 14:
						column = Column
								.getColumn("WorkOrder_Queue", "QUEUEID");
						type = "int";
						break;
					// Technician
					case 15:
						column = Column.getColumn("WorkOrderStates", "OWNERID");
						type = "int";
						break;
					// Organization
					case 32:
						column = Column.getColumn(
								"AccountDefinition", "ORG_ID");
						type = "int";
						break;
					// Subject
					case 4:
						column = Column
								.getColumn("WorkOrder", "TITLE");
						type = "str";
						break;
					// Description
					case 5:
						column = Column.getColumn("WorkOrderToDescription",
								"FULLDESCRIPTION");
						type = "str";
						break;
					default:
						// A property id without a case names a WorkOrder_Fields column in the next
						// token, which is then removed from vec and ruleValue; "20,UDF_CHAR1,abc"
						// gives column UDF_CHAR1, type str and value "abc". When the id did not
						// parse, prop is 0 and the first token itself is taken as the column.
						String col = (String) vec.get(0);
						vec.remove(0);
						ruleValue = ruleValue.substring(ruleValue.indexOf(",") + 1);
						// A doubled comma in the remaining values marks a literal comma, so the
						// string branch must use the escape-aware split.
						if(ruleValue.contains(",,")){
							isCommaToBeReplaced = true;
						}
						if (col.startsWith("UDF_CHAR")) {
							type = "str";
						}
						column = Column.getColumn("WorkOrder_Fields", col);
						
						break;

					}
				} else{
					//Calling the method of the respective module
					ActionExecutionUtil actionUtil=ActionExecutionUtil.getInstance();
					// The module implementation supplies both the column and the type, under the
					// keys column and type. The value string it receives has the property id
					// already removed.
					HashMap result=actionUtil.getModuleImpl(module).getColumnInfo(prop, ruleValue);
					column=(Column)result.get("column");
					type=(String)result.get("type");
				}

				logger.log(Level.FINE, " type {0}", type);
				logger.log(Level.FINE, " prop {0}", new Integer(prop));
				logger.log(Level.FINE, " column {0}", column);
				logger.log(Level.FINE, " vec {0}", vec);

				// Without a column the rule cannot be applied, so criteria is returned as given.
				if (column != null) {
					Criteria c = null;
					if (type.equals("long")) {
						// For id columns, contains, is, begins with and ends with all mean an
						// exact IN match.
						if (condVal != null
								&& (condVal.equals("1") || condVal.equals("3")
										|| condVal.equals("5") || condVal.equals("6"))) {

							// -3 stands for an empty value
							if (ruleValue.equals("-3")) {
								// For the CI property the null test is made on WorkOrder.CIID
								// instead of the mapped WorkOrderToCI.CIID.
								if (prop == 8) {
									c = new Criteria(Column.getColumn(
											"WorkOrder", "CIID"), null, QueryConstants.EQUAL);
								} else {
									c = new Criteria(column, null, QueryConstants.EQUAL);
								}
							} else if (ruleValue.contains("-3")) {
								// For example, "4,7,-3" becomes IN (4, 7) OR column is null.
								ruleValue = ruleValue.replace(",-3", "");
								c = new Criteria(column, ruleValue.split(","),
										QueryConstants.IN);
								if (prop == 8) {
									c = c
											.or(new Criteria(Column.getColumn(
													"WorkOrder", "CIID"), null,
													QueryConstants.EQUAL));
								} else {
									c = c.or(new Criteria(column, null, QueryConstants.EQUAL));
								}
							} else {
									c = new Criteria(column, ruleValue
											.split(","), QueryConstants.IN);
							}

						} else if (condVal != null
								&& (condVal.equals("2") || condVal.equals("4"))) {

							if (ruleValue.equals("-3")) {
								if (prop == 8) {
									c = new Criteria(Column.getColumn(
											"WorkOrder", "CIID"), null, QueryConstants.NOT_EQUAL);
								} else {
									c = new Criteria(column, null, QueryConstants.NOT_EQUAL);
								}
							} else if (ruleValue.contains("-3")) {
								// Exclusion needs the value to be outside the list and also not
								// null; "4,-3" gives NOT_IN (4) AND column not null.
								ruleValue = ruleValue.replace(",-3", "");
								c = new Criteria(column, ruleValue.split(","),
										QueryConstants.NOT_IN);
								if (prop == 8) {
									c = c
											.and(new Criteria(Column.getColumn(
													"WorkOrder", "CIID"), null,
													QueryConstants.NOT_EQUAL));
								} else {
									c = c.and(new Criteria(column, null, QueryConstants.NOT_EQUAL));
								}
							} else {
									c = new Criteria(column, ruleValue
											.split(","), QueryConstants.NOT_IN);

							}

						}
					} else if (type.equals("int")) {
						if (condVal != null
								&& (condVal.equals("1") || condVal.equals("3")
										|| condVal.equals("5") || condVal.equals("6"))) {
							
								if (ruleValue.equals("-3")) {
									c = new Criteria(column, null, QueryConstants.EQUAL);
								} else if (ruleValue.contains("-3")) {
									// The int path removes the marker from either position, so
									// "-3,4" and "4,-3" both become "4".
									ruleValue = ruleValue.replace(",-3", "");
									ruleValue = ruleValue.replace("-3,", "");
									c = new Criteria(column, ruleValue.split(","), QueryConstants.IN);
									c = c.or(new Criteria(column, null, QueryConstants.EQUAL));
								} else { 
									c = new Criteria(column, ruleValue
											.split(","), QueryConstants.IN);
								}
						} else if (condVal != null
								&& (condVal.equals("2") || condVal.equals("4"))) {

							if (ruleValue.equals("-3")) {
								c = new Criteria(column, null, QueryConstants.NOT_EQUAL);
							} else if (ruleValue.contains("-3")) {
								ruleValue = ruleValue.replace(",-3", "");
								c = new Criteria(column, ruleValue.split(","),
										QueryConstants.NOT_IN);
								c = c.and(new Criteria(column, null, QueryConstants.NOT_EQUAL));
							} else { 
								c = new Criteria(column, ruleValue.split(","),
										QueryConstants.NOT_IN);
							}
						}

					} else if (type.equals("str")) {
						// The escape-aware overload is chosen only when the default branch found a
						// doubled comma.
						if(isCommaToBeReplaced) {
							c = getFilterCriteria(column, ruleValue, condVal,
							addCriteria, true);
						}
						else {
							c = getFilterCriteria(column, ruleValue, condVal,
									addCriteria);

						}
					} else if (type.equals("Boolean")) {
						// Boolean columns support only is and is not. Any other code leaves c
						// null, and criteria is returned unchanged.
						if (condVal != null && condVal.equals("3")) {
							c = new Criteria(column, ruleValue.split(","),
									QueryConstants.IN, false);
						} else if (condVal != null && condVal.equals("4")) {
							c = new Criteria(column, ruleValue.split(","),
									QueryConstants.NOT_IN, false);
						}
					}
					logger.log(Level.FINE, "  CCCCCCCCCCCCCCCCCCCCCCCCCCCCC {0}",
							c);
					logger
							.log(Level.FINE, "  locCriteria {0}", locCriteria);
					if (c != null) {
						logger.log(Level.FINE, "  addCriteria {0}",
								addCriteria);
						logger.log(Level.FINE, " criteria : {0}", c);
						locCriteria = c;
					}
					logger.log(Level.FINE, " locCriteria {0}", locCriteria);
				}
			}
			// A rule that produced no condition leaves criteria untouched, whatever isAnd is.
			if (locCriteria != null) {
				if (criteria != null) {
					if (isAnd) {
						criteria = criteria.and(locCriteria);
					} else {
						criteria = criteria.or(locCriteria);
					}
				} else {
					criteria = locCriteria;
				}
			}

		}
		logger.log(Level.FINE, " criteria {0}", criteria);
		return criteria;
	}

	/*
	 * Function to handle String rules (subject,title,descrption,udf_char fields)
	 */
	
	public static Criteria getFilterCriteria(Column column, String val, String cond, Criteria addCriteria)
	{
		return getFilterCriteria(column, val, cond, addCriteria, false);
	}
	/**
	 * Returns null when cond is null or empty. Long.parseLong throws NumberFormatException for a
	 * non-numeric code. When addCriteria is given, it is ANDed onto the value matches.
	 */
	public static Criteria getFilterCriteria(Column column, String val, String cond, Criteria addCriteria, boolean isCommaToBeReplaced) {
		String[] critVal;
		// The escape-aware split breaks only at a lone comma and swallows any spaces after it. So
		// "a,,b, c" yields "a,,b" and "c", and the loop below turns "a,,b" into "a,b". A plain
		// split drops trailing empty values.
		if(!isCommaToBeReplaced) { critVal = val.split(","); }
		else { critVal = val.split("(?<!,),(?!,) *");
			
			// a doubled comma is an escaped literal comma inside a value
			for(int i=0; i < critVal.length; i++) {
				critVal[i] = critVal[i].trim();
					if(critVal[i].contains(",,")) {
						critVal[i] = critVal[i].replaceAll(",,",",");
					}
			}
		}
		Criteria crt = null;
		Criteria tempCrt = null;

		if (cond != null && !cond.equals("")) {
			long conditionValue = Long.parseLong(cond);
			if (conditionValue == IS) {
				// A value of only the marker -3 becomes a null test on the column.
				if (val.equals("-3")) {
					crt = new Criteria(column, null, QueryConstants.EQUAL);
				} else if (val.contains("-3")) {
					val = val.replace(",-3", "");
					// The marker is dropped from critVal, so "x,-3" gives IN ("x") OR column null,
					// with addCriteria ANDed onto that result when present.
					critVal = removeEmptyMarker(critVal);
					crt = new Criteria(column, critVal, QueryConstants.IN,
							false);
					crt = crt.or(new Criteria(column, null, QueryConstants.EQUAL));
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				} else {
					crt = new Criteria(column, critVal, QueryConstants.IN,
							false);
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				}
			} else if (conditionValue == IS_NOT) {
				if (val.equals("-3")) {
					crt = new Criteria(column, null, QueryConstants.NOT_EQUAL);
				} else if (val.contains("-3")) {
					val = val.replace(",-3", "");
					// This gives NOT_IN of the remaining values AND column not null, so rows with
					// no value are also excluded.
					critVal = removeEmptyMarker(critVal);
					crt = new Criteria(column, critVal, QueryConstants.NOT_IN,
							false);
					crt = crt.and(new Criteria(column, null,
							QueryConstants.NOT_EQUAL));
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				} else {
					crt = new Criteria(column, critVal, QueryConstants.NOT_IN,
							false);
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				}
			} else {
				// Contains, does not contain, begins with, ends with and any other code reach this
				// loop. Each non-blank value becomes a wildcard pattern, compared with the code
				// from getComparator; cond 1 with "net,vpn" gives *net* OR *vpn*.
				for (int i = 0; i < critVal.length; i++) {
					String newValue = getModifiedValue(critVal[i],
							conditionValue);
					if (newValue != null) {
						int comparator = getComparator(conditionValue);
						tempCrt = new Criteria(column, newValue, comparator,
								false);
						if (addCriteria != null) {
							tempCrt = tempCrt.and(addCriteria);
						}
						if (crt == null) {
							crt = tempCrt;
						} else {
							// For does not contain the patterns are ANDed, so a row must avoid
							// every value. The other codes OR them, so any one value can match.
							if (conditionValue == DOES_NOT_CONTAIN) {
								crt = crt.and(tempCrt);
							} else {
								crt = crt.or(tempCrt);
							}
						}
					}
				}
			}

		}
		return crt;
	}

	/**
	 * Returns the values without the empty marker "-3".
	 */
	private static String[] removeEmptyMarker(String[] values) {
		// Only tokens exactly equal to -3 are dropped, and the rest keep their order.
		Vector kept = new Vector();
		for (int i = 0; i < values.length; i++) {
			if (!"-3".equals(values[i])) {
				kept.add(values[i]);
			}
		}
		return (String[]) kept.toArray(new String[kept.size()]);
	}

	/**
	 * Returns null for a blank value so the caller skips it. The blank check trims, but the
	 * pattern keeps the value's own spaces, so " vpn" with begins with gives " vpn*". Ends with,
	 * and any code other than 1, 2 and 5, gets a leading asterisk only.
	 */
	private static String getModifiedValue(String value, long conditionValue) {
		String modifiedValue = null;
		if (!"".equals(value.trim())) {
			if (conditionValue == CONTAINS
					|| conditionValue == DOES_NOT_CONTAIN) {
				modifiedValue = "*"
						+ value
						+ "*";
			} else if (conditionValue == BEGINS_WITH) {
				modifiedValue = value
						+ "*";
			} else {
				modifiedValue = "*" + value;
			}
		}
		return modifiedValue;
	}

	/**
	 * The result is passed straight to the Criteria constructor in getFilterCriteria: 2 for
	 * contains, begins with and ends with, 3 for does not contain, and -1 for any other code.
	 */
	private static int getComparator(long conditionValue) {
		int comparator = -1;
		if (conditionValue == CONTAINS || conditionValue == BEGINS_WITH
				|| conditionValue == ENDS_WITH) {
			comparator = 2;
		} else if (conditionValue == DOES_NOT_CONTAIN) {
			comparator = 3;
		}
		return comparator;
	}
}
