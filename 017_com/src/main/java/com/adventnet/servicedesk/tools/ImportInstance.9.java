package com.adventnet.servicedesk.tools;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportInstance extends RestoreSDBackup{
	
	private String oldHelpDeskId=null;
	private ExportInstanceUtil exportInstanceUtil=null;
	
	private HashMap<Long,Long> oldVsNewUserids;
	private HashMap<Long,Long> oldVsNewDeptids;
	private HashMap<Long,Long> oldVsNewSiteids;
	private Map<String, Object> oldVsNewCommonData=new HashMap();
	private Map<String, String> tablesVsautoGenValues=new HashMap(0);
	
	private ArrayList<String> existingRoleIds = new ArrayList<String>();
	private ArrayList<String> allowedFieldIdsToChangeValue = new ArrayList<String>();
	private ArrayList<String> allowedRuleCriteriaIdsToChangeValue = new ArrayList<String>();	

	private boolean isITInstance = false;
	
	private static Logger log = Logger.getLogger(ImportInstance.class.getName());
	
	@Override
	protected void restoreTableData(List<String> tables, HashMap dynamicTablesHM, String path, List dynamicTableList, String dbserver, long buffer_size, Statement stmt) throws Exception {
		BufferedReader fileReader = null;
		try {
			DataObject dObject = DataAccess.constructDataObject();
			if (!isITInstance && "1".equalsIgnoreCase(oldHelpDeskId) && dynamicTablesHM == null && !tables.contains("TableDetails")) {
				tables.add("BusinessService");
			}

			ArrayList<String> workorderHistoryColumnNames = new ArrayList<String>(Arrays.asList(new String[] {"SERVICEID", "OWNERID", "REQUESTTYPEID", "TaskID", "PRIORITYID", "IMPACTID", "Chargeid", "STATUSID", "MODEID", "LINKEDWORKORDERID", "EDITING_STATUS", "QUEUEID", "SLAID", "TEMPLATEID", "ITEMID", "COPY", "URGENCYID", "Technicianid", "CATEGORYID", "SUBCATEGORYID", "CLOSURECODEID", "LEVELID", "SITEID", "DEPTID"}));
			for (String table : tables) {
				int fileIdx = 0;
				boolean isRecursive = false;
				String fileName = getExportedFileForTable(table, path, ".sql");
				ArrayList<String> fkColumnDetails[] = new ArrayList[] {exportInstanceUtil.getTableVsCommonDataColumns().get(table), exportInstanceUtil.getMdhTableFKColDetails().get(table)};
				Long autogen = null;
				Long orgRoleAutoGen = null;
				do {
					fileReader = getReaderForFile(fileName);
					String header = "";
					if (fileReader == null) {
						log.log(Level.INFO,"Can't find any row in this table :: " + table);
						break;
					}
					header += fileReader.readLine();
					if (!header.isEmpty() && !("null".equalsIgnoreCase(header))) {

						if (dynamicTablesHM != null && dynamicTableList.contains(table.toLowerCase()) && !("DynamicTables".equalsIgnoreCase(table))) {
							break;
						}
						if (!isRecursive) {
							restoreUtil.writeToLog("\n" + table);
							try {
								restoreUtil.updateStatusFile("updatecurrenttable", table);
							} catch (Exception e) {
								restoreUtil.writeToLog("Exception while trying to update status file : "+e.getMessage());
							}
						}
						Map<String, ArrayList<Long>> columnDetails = new HashMap<>();

						//get columns list from this file without #TABLENAME
						header = header.substring(header.indexOf("(") + 1, header.length());
						header = header.substring(0, header.lastIndexOf(")"));
						processHeaders(header, columnDetails, table.toLowerCase());

						String[] headerColumnNames = null;
						header=header.replaceAll("#HELPDESK|#USER|#DEPT|#SITE|#TECH|#AUTOID|#NUMBER|#SELECTQUERY|#COMMONCOLUMNID","");
						if("postgres".equals(ConnectionUtil.getActiveDBServer())){
							header = header.replaceFirst("OFFSET#OFFSET", "\"OFFSET\"");//OFFSET is a keyword in postgres, so it is quoted
						}
						if (fkColumnDetails[0] != null || fkColumnDetails[1] != null) { //to find some tables where insertion can happen only after changing the foreign key data
							headerColumnNames = header.split(",");
						}

						int pkColIdx = -1;
						String colNames[] = header.split(",");
						String pkColumn = getIdentifierColumn(table);
						for (int i = 0; i < colNames.length; i++) {
							if (colNames[i].equals(pkColumn)) {
								pkColIdx = i;
								break;
							}
						}
						if (headerColumnNames == null) {
							headerColumnNames = header.split(",");
						}

						if ("RuleActionFieldsMap".equalsIgnoreCase(table) || "RuleCriteriaFieldValues".equalsIgnoreCase(table) ) {
							getRuleFormFieldObj();
						}
						if ( (pkColumn != null && (!(MDHSettings.getInstance().isMDHTableForInstanceBackup(table)) || exportInstanceUtil.getSpecialTableVsCriteria().keySet().contains(table))) || "OrgRoles".equalsIgnoreCase(table)) {
							try {
								if(!tablesVsautoGenValues.containsKey(table)){
									Row row = new Row(table);
									DataObject dObj = DataAccess.constructDataObject();
									dObj.addRow(row);
									DataAccess.fillGeneratedValues(dObj);
									tablesVsautoGenValues.put(table, dObj.getFirstValue(table, pkColumn).toString());
								}
								autogen =  Long.valueOf(tablesVsautoGenValues.get(table));
							} catch (Exception e) {
								log.log(Level.INFO,"Unable to generate new max id for the table : " + table + " pkcolumn :" + pkColumn);
							}
							
							// to find max id for orgroles in ITHD to assign ID to the exported (OrgRoles) rows
							if (!isITInstance && "OrgRoles".equalsIgnoreCase(table)) {
								orgRoleAutoGen = getMaxIdForOrgRolesInITHelpdesk();
							}
						}

						header = "INSERT INTO " + table + " ( " + header + " ) VALUES \n";
						String line = fileReader.readLine();
						long bufferSize = 10240, sizeInBytes = 0, completedCharCount = 0, linesAddedInBatch = 0;

						// To update the unique key columns for common table //
						if (exportInstanceUtil.getCommonTableNames().contains(table)) {
							TableDefinition tableObj = (TableDefinition) MetaDataUtil.getTableDefinitionByName(table);
							List<UniqueKeyDefinition> ukdList = tableObj.getUniqueKeys();
							if (ukdList != null && ukdList.size() > 0) {
								UniqueKeyDefinition ukd = ukdList.get(0);
								for (int i=1;i<ukdList.size() && ukd.getColumns().size()!=1;i++) {
									ukd = ukdList.get(i);
								}
								commonTableUKColumns.put (table, new ArrayList<String>(Arrays.asList(new String[] {(String) ukd.getColumns().get(0)})));
							}
						}
						Row newBaseElementRow = null;
						while (line != null || sizeInBytes > 0) {
							long idx = 1;//column index
							if (line != null) {
								StringBuffer value = new StringBuffer();
								value.append("(");
								//remove starting getting table name
								line = line.substring(line.indexOf("(") + 1, line.length());
								String[] columnValues = line.split(",#MDHNUMBERENDSHERE#,")[0].split(",");
								boolean ignoreThisRow = Boolean.FALSE;
								String pkColumnNewValue = "";

								//Rule Field
								boolean replaceRuleFieldValues = true;
								if ("BaseElement".equalsIgnoreCase(table)) {
									newBaseElementRow = new Row(table);
								}
								for (String colValue : columnValues) {
									colValue = colValue.trim();
									if (autogen != null && idx == pkColIdx+1) { //if pk column
										/*
										 * Getting the eligible autogen id for orgrole based on the helpdeskid value. If helpdeskid is 
										 * null then using orgrole autogen iterator else iterating on autogen. 
										 * */
										if (!isITInstance && "OrgRoles".equalsIgnoreCase(table)) {
											String helpdeskValue = columnValues[Arrays.asList(headerColumnNames).indexOf("HELPDESKID")]; // get the HELPDESKID value
											if (helpdeskValue != null && "NULL".equalsIgnoreCase(helpdeskValue.trim())) { // if helpdeskvalue is null then use other helpdesk autogen  
												colValue = String.valueOf(orgRoleAutoGen);
												orgRoleAutoGen++;
											} else {// assign the auto id for other
												colValue = String.valueOf(autogen);
												autogen++;
											}
										} else {
											colValue = String.valueOf(autogen);
											autogen++;
										}
									} else if (!(colValue.equals("NULL"))) { //if not PK column change the foreign key values
										if ("PortalTechnicians".equalsIgnoreCase(table) && "ID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) { // In PT, reuse the PortalUsers id of the mapped user and skip the row if that technician already exists
											String oldId = colValue;
											if ("USERID".equalsIgnoreCase(headerColumnNames[(int) idx])) {
												String userid = columnValues[(int) idx].trim();
												Object newUserId = oldVsNewUserids.get(Long.valueOf(userid));
												Statement smt = null;
												ResultSet rs = null;
												ResultSet technicianRs = null;
												try {
													smt = con.createStatement();
													String query = "SELECT ID FROM PortalUsers WHERE USERID = " + newUserId + " AND HELPDESKID = " +  MDHThreadLocal.getHelpdesk();
													rs = smt.executeQuery(query);
													while(rs.next()) {
														colValue = rs.getString("ID");
													}
													if (colValue != null) {
														query = "SELECT ID FROM PortalTechnicians WHERE ID = " + colValue;
														technicianRs = smt.executeQuery(query);
														if (technicianRs.next()) {
															ignoreThisRow = Boolean.TRUE;
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													closeTheGivenObjects(rs, technicianRs, smt);
												}
												Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
												if (values == null) {
													values = new HashMap<String, String>(1);
												}
												if (!values.containsKey(oldId)) {
													values.put(oldId, colValue);
													oldVsNewCommonData.put(table, values);
												}
											}
										} else if (columnDetails.get("USERIDX").contains(idx)) { // UserIdx columns
											Object newId = oldVsNewUserids.get(Long.valueOf(colValue));
											if(newId == null) {
												newId = getNewDataValueForTable(table, colValue.trim(), headerColumnNames[(int) idx-1], false);// non pk col data       
											}
											colValue = newId.toString();//User table to User table id value change
										} else if (columnDetails.get("SITEIDX").contains(idx)) {
											colValue = oldVsNewSiteids.get(Long.valueOf(colValue)).toString();//Site id value change
										} else if (columnDetails.get("DEPTIDX").contains(idx)) {
											colValue = oldVsNewDeptids.get(Long.valueOf(colValue)).toString();//Department id value change
										} else if (columnDetails.get("PORTALIDX").contains(idx)) {
											colValue = MDHThreadLocal.getHelpdesk().toString();//To change the helpdesk id
										} else {
											Boolean hasDataInParentTable = Boolean.FALSE;
											if (headerColumnNames!=null) {
												String columnName = headerColumnNames[(int) idx-1];
												if ("WorkOrder".equalsIgnoreCase(table) && ("CIID".equalsIgnoreCase(columnName) || "ENCRYPTEDURLID".equalsIgnoreCase(columnName))) {
													colValue = "NULL";
													hasDataInParentTable = Boolean.TRUE;
												} else if ("NotificationToDesc".equalsIgnoreCase(table) && "ATTACHMENTID".equalsIgnoreCase(columnName)) {
													colValue = "NULL";
													hasDataInParentTable = Boolean.TRUE;
												} else if ("AaaRole".equalsIgnoreCase(table) && "SERVICE_ID".equalsIgnoreCase(columnName)) {// Service id of users shouldn't be considered.
													hasDataInParentTable = Boolean.TRUE;
												}
												/* If there is no entry in common table then corresponding entry in other table will not be available so ignoring the row */
												else {
													for (int i=0;i<fkColumnDetails.length;i++) { // to check whether column is fK column
														ArrayList<String> fkCols = fkColumnDetails[i];
														if (fkCols != null && fkCols.contains(columnName)) {
															String ret = getNewDataValueForTable(table, colValue.trim(), columnName, (i==1));
															
															// SDAuthorizedRole entries whose account id has no corresponding value in the Account table are ignored.
															if ("SDAuthorizedRole".equalsIgnoreCase(table) && "ACCOUNT_ID".equalsIgnoreCase(columnName) && ret == null) {
																log.log(Level.INFO,"Can't find the Account id " + table + " " + colValue.trim());
																ignoreThisRow = Boolean.TRUE;
																hasDataInParentTable = Boolean.TRUE;
																break;
															}
															else if (ret != null) {
																colValue = ret;
																hasDataInParentTable = Boolean.TRUE;
																break;
															} else if (!(columnDetails.get("COMMONIDX").contains(idx)) && !("InternalCIType".equalsIgnoreCase(table))) {
																ignoreThisRow = Boolean.TRUE;
																hasDataInParentTable = Boolean.TRUE;
																Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
																if (values != null) {
																	values.remove(columnValues[pkColIdx].trim());
																}
																break;
															}
														}
													}
												}
											}

											if (!hasDataInParentTable) {
												if (columnDetails.get("SEQIDX").contains(idx)) {//SequenceIdx columns
													colValue = getCurrentHelpdeskSequenceId(Long.valueOf(colValue)).toString();//To change the com.adventnet.servicedesk.workorder.SequenceId columns ID
												} else if (columnDetails.get("COMMONIDX").contains(idx)) {//CommonIdx columns
													colValue = getSequenceForCommonColumn(Long.valueOf(colValue), table).toString();//To change the common table columns ID
												} else if (!(columnDetails.get("NORMALIDX").contains(idx)) && Long.valueOf(colValue) <= 100000000L) {
													log.log(Level.INFO,"Can't FIND TYPE but not new ID : " + table +" "+idx);
												}
											}
										}
									}
									
									if ("BaseElement".equalsIgnoreCase(table) && ("CIID".equalsIgnoreCase(headerColumnNames[(int) idx-1]) || "IMPACTID".equalsIgnoreCase(headerColumnNames[(int) idx-1]))) {
										if ("IMPACTID".equalsIgnoreCase(headerColumnNames[(int) idx-1]) && "NULL".equalsIgnoreCase(colValue)) {
											colValue = null;
										}
										newBaseElementRow.set(headerColumnNames[(int) idx-1], colValue);
									} 
									else if("AaaImpliedRole".equalsIgnoreCase(table)) { // Checks whether its ignorable row or not
										String columnName = headerColumnNames[(int) idx-1];
										if("ROLE_ID".equalsIgnoreCase(columnName) && existingRoleIds.contains(colValue)) {
											ignoreThisRow = Boolean.TRUE;
										}
									}
									//Rule Field
									else if ("RuleActionFieldsMap".equalsIgnoreCase(table) && "FIELDID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										if(!allowedFieldIdsToChangeValue.contains(colValue)) {
											replaceRuleFieldValues = false;
										}
									}
									else if ("RuleCriteriaFieldValues".equalsIgnoreCase(table) && "RULECRITERIAID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										if(!allowedRuleCriteriaIdsToChangeValue.contains(colValue)) {
											replaceRuleFieldValues = false;
										}
									}
									
									if (!isITInstance && "BusinessService".equalsIgnoreCase(table) && "CIID".equalsIgnoreCase(headerColumnNames[(int) idx-1])) {
										Row rowObj = new Row(MDHSettings.getInstance().getDynamicTableName("ServicesCI"));
										rowObj.set("CIID" , colValue);
										dObject.addRow(rowObj);
										ignoreThisRow = true;
									}
									if (idx == pkColIdx+1) {
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values == null) {
											values = new HashMap<String, String>(1);
										}
										if (!values.containsKey(columnValues[(int) idx-1].trim())) {
											values.put(columnValues[(int) idx-1].trim(), colValue);
											oldVsNewCommonData.put(table, values);
										}
										pkColumnNewValue = colValue;
									}
									if (ignoreThisRow && !("InternalCIType".equalsIgnoreCase(table))) {
										break;
									}
									value.append(colValue + ",");
									idx++;
								}

								if ("BaseElement".equalsIgnoreCase(table)) { 
									dObject.addRow(newBaseElementRow);
									ignoreThisRow = true;
								}
								
								String[] textColumnValues = line.split(",#MDHNUMBERENDSHERE#,")[1].toString().split(", ##MDH##");
								Criteria criteria = null;
								//Special Handling
								String specialHandlingColumnValue = "";
								String StringValue = null;
								String valueType=null;
								String backupValue=null;

								ArrayList<String> ignoretableList = new ArrayList<String>(Arrays.asList(new String[] {"Scheduled_Task", "Task_Input", "Schedule", "Periodic", "Composite", "Calendar"}));
								int numberindx = (int) idx;
								for (String columnValue : textColumnValues) {
									if (commonTableUKColumns.get(table) != null && commonTableUKColumns.get(table).size() > 0
											&& !(ignoretableList.contains(table))) {
										String columnName = headerColumnNames[(int) idx-1];
										if (commonTableUKColumns.get(table).contains(columnName)) {
											columnValue = columnValue.replaceAll(" ##MDH##","");
											if(headerColumnNames.length == idx) {
												columnValue = columnValue.substring(0, columnValue.length()-2);
											}
											if (!"NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = preProcessTheQuery(", " + columnValue, table, ConnectionUtil.getActiveDBServer());
												columnValue = columnValue.replaceAll(", N'", ", '");
												columnValue = columnValue.replace(", '", "");
												columnValue = columnValue.trim();
												columnValue = columnValue.substring(0, columnValue.length()-1);//to remove the ending single quote
											}
											columnValue = columnValue.trim();
											columnValue = columnValue.replaceAll("''", "'");
											if ("NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = null;
											}
											
											//to get dynamic table name if it is in DynamicTables Table
											if ("DynamicTables".equalsIgnoreCase(table)) {
												String oldColumnValue = columnValue;
												columnValue = getDynamicTableName(columnValue);
												if (oldColumnValue != null && oldColumnValue.equalsIgnoreCase(columnValue)) {
												}
											} else if ("InternalCIType".equalsIgnoreCase(table)) {
												if ((!(isITInstance) && ("IT Service".equalsIgnoreCase(columnValue) || "Business Service".equalsIgnoreCase(columnValue) ))) {//To map IT CITypes to Services while restoring into a non-IT helpdesk
													columnValue = "Services";
												} else if (isITInstance && "Services".equalsIgnoreCase(columnValue)) {//To handle CIType while restoring into an IT helpdesk
													columnValue = "IT Service";
												}
											}
											criteria = (criteria == null) ? new Criteria(Column.getColumn(table, columnName), columnValue, QueryConstants.EQUAL,Boolean.FALSE): criteria.and(new Criteria(Column.getColumn(table, columnName), columnValue, QueryConstants.EQUAL,Boolean.FALSE));
										}
									} else if (specialHandlingColumns.get(table) != null) {
										String columnName = headerColumnNames[(int) idx-1];										
										if(columnName.equalsIgnoreCase(specialHandlingColumns.get(table)) || ("Transition_Mandatefields".equalsIgnoreCase(table) && "OPTIONAL_FIELDS".equalsIgnoreCase(columnName)) || ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_VALUE".equalsIgnoreCase(columnName))){
											columnValue = columnValue.replaceAll(" ##MDH##","");
											if(headerColumnNames.length == idx) {
												columnValue = columnValue.substring(0, columnValue.length()-2);
											}
											if (!"NULL".equalsIgnoreCase(columnValue.trim())) {
												columnValue = preProcessTheQuery(", " + columnValue, table, ConnectionUtil.getActiveDBServer());
												columnValue = columnValue.replaceAll(", N'", ", '");
												columnValue = columnValue.replace(", '", "");
												columnValue = columnValue.trim();
												columnValue = columnValue.substring(0, columnValue.length()-1);//to remove the ending single quote
											}
											specialHandlingColumnValue = columnValue.trim();

											if ("TaskDetails".equalsIgnoreCase(table)) {
												if (!("general".equalsIgnoreCase(specialHandlingColumnValue)) && !("request".equalsIgnoreCase(specialHandlingColumnValue))) {
													ignoreThisRow = Boolean.TRUE;
													Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
													if (values != null) {
														values.remove(columnValues[pkColIdx].trim());
													}
												}
											}//Lifecycle import 
											else if ("Transition_Mandatefields".equalsIgnoreCase(table) && "OPTIONAL_FIELDS".equalsIgnoreCase(columnName)) {
												String lifeCycleJsonStr = specialHandlingColumnValue;
												StringValue = line.split(",#MDHNUMBERENDSHERE#,")[1];
												StringValue = StringValue.replaceAll("##MDH##", "");
												if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim()) && !"Not Assigned".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
													JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
													for (int i =0;i<jsonArray.length();i++ ) {
														try{
															String fieldName = jsonArray.getString(i);
															if (fieldName!=null && fieldName.startsWith("udf_fields.udf_")) {
																String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
																Long.valueOf(columnAliasID);
																String newcolumnAliasID = (String)((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
																String newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
																jsonArray.put(i, newfieldName);
															} 
														} catch (Exception e) {
														} 
													}
													StringValue = StringValue.replace(lifeCycleJsonStr, jsonArray.toString());
												}
											}//Special condition to handle value importing in WFFieldUpdateAction 
											else if ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_NAME".equalsIgnoreCase(columnName)) {
												String filedName=specialHandlingColumnValue;
												backupValue=specialHandlingColumnValue;
												if (filedName!=null) {
													if("technician".equalsIgnoreCase(filedName)) {
														valueType="technician";
													} else if ("group".equalsIgnoreCase(filedName)) {
														valueType="group";
													} else if("site".equalsIgnoreCase(filedName)) {
														valueType="site";
													} else if(filedName.startsWith("udf_fields.udf_")) {
														valueType="additionalFiled";
													}
												}
											}//Special condition to handle value importing in WFFieldUpdateAction field
											else if ("WFFieldUpdateAction".equalsIgnoreCase(table) && "FIELD_VALUE".equalsIgnoreCase(columnName)) {
												String fieldValue=specialHandlingColumnValue;
												String newFieldValue=fieldValue;
												StringValue = line.split(",#MDHNUMBERENDSHERE#,")[1];
												StringValue = StringValue.replaceAll("##MDH##", "");
												try {
													if(fieldValue!=null && !"NULL".equalsIgnoreCase(fieldValue)){												
														if(valueType!=null){
															if("technician".equalsIgnoreCase(valueType)) {
																newFieldValue=oldVsNewUserids.get(Long.valueOf(fieldValue)).toString();
															} else if ("group".equalsIgnoreCase(valueType)) {
																newFieldValue = ((Map<String, String>)oldVsNewCommonData.get("QueueDefinition")).get(fieldValue);
															} else if ("site".equalsIgnoreCase(valueType)) {
																newFieldValue = oldVsNewSiteids.get(Long.valueOf(fieldValue)).toString();
															} 
														} else {
															Long.valueOf(fieldValue);
															newFieldValue=getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
														}
													} else {
														Long.valueOf(fieldValue);
														newFieldValue=getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
													}
												} catch (Exception exp) {
												}
												StringValue = StringValue.replace(fieldValue, newFieldValue);
												valueType=null;
												specialHandlingColumnValue=backupValue;
												backupValue=null;
											}
										}
									}
									idx++;
								}

								if ("OrgRoles".equalsIgnoreCase(table) || "RoleDefinition".equalsIgnoreCase(table)) {
									try {
										String helpdeskValue = columnValues[Arrays.asList(headerColumnNames).indexOf("HELPDESKID")]; // get the HELPDESKID value
										if (helpdeskValue != null && "NULL".equalsIgnoreCase(helpdeskValue.trim())) { //To ignore  rows from orgrole and roledefinition where helpdeskid is null and name is existing.
											criteria = criteria.and(new Criteria(Column.getColumn(table, "HELPDESKID"), null, QueryConstants.EQUAL));
										}  else {
											criteria = null;
										}
									} catch (Exception e) {
										criteria = null;//should allow to enter the new rows to table with helpdeskid
									}
								}
								if (criteria != null) {
									String pkColumnName = headerColumnNames[pkColIdx];
									SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable(table));
									sqlQuery.addSelectColumn(Column.getColumn(table, "*"));
									sqlQuery.setCriteria(criteria);
									DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
									if (dObj.containsTable(table)) {
										Row row = dObj.getFirstRow(table);
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values == null) {
											values = new HashMap<String, String>(1);
										}
										values.put(columnValues[pkColIdx].trim(), row.get(pkColumnName).toString());
										oldVsNewCommonData.put(table, values);
										if("AaaRole".equalsIgnoreCase(table)) {//updating role ids separately for checking role exists or not
											existingRoleIds.add(row.get(pkColumnName).toString());
										} else if ("InternalCIType".equalsIgnoreCase(table)) {
											oldVsNewCommonData.put("CIType", oldVsNewCommonData.get(table));
										}
										ignoreThisRow = Boolean.TRUE;
									}
									else if ("DynamicTables".equalsIgnoreCase(table)) { //ignoring the rows which are based on columns
										ignoreThisRow = Boolean.TRUE;
										Map<String, String> values = ((Map<String, String>) oldVsNewCommonData.get(table));
										if (values != null) {
											values.remove(columnValues[pkColIdx].trim());
										}
									}
								}

								if (ignoreThisRow) {
									if (line != null) {
										line = fileReader.readLine();
									}
									continue;
								}
								line = line.replaceAll("##MDH##","");
								if (inlineImagesTable.containsKey(table)) {
									String specialheaderColumn = specialHandlingColumns.get(table);
									String textColumnValuesStr = "";
									String specialColumnValue = null;
									for (int j=(numberindx-1);j<headerColumnNames.length;j++) {
										if (headerColumnNames[j].equals(specialheaderColumn)) {
											textColumnValuesStr+=",##ENNAREPLACEPANNU##";
											specialColumnValue=textColumnValues[j-(numberindx-1)];
										} else {
											textColumnValuesStr+=","+textColumnValues[j-(numberindx-1)];
										}
									}
									textColumnValuesStr = textColumnValuesStr.replaceFirst(",","");

									if (specialColumnValue != null && !specialColumnValue.equalsIgnoreCase("null")) {
										try {
											for (String entityDetailStr : inlineImagesTable.get(table).split("&&")) {
												String[] entityDetails = entityDetailStr.split("->");
												String entityName=null, matchStr="src=\"/inlineimages/", modifiedValue=null;
												for (int i=0;i<entityDetails.length;i++) {
													entityName=entityDetails[i];
													matchStr+=entityName+"/";
													int index = specialColumnValue.indexOf(matchStr);
													if (index == -1) { // nested row not avaliable
														break;
													}
													index+=matchStr.length();
													Long oldEntityId=Long.valueOf(specialColumnValue.substring(index, specialColumnValue.indexOf("/", index+1)));
													Long newEntityId=getCurrentHelpdeskSequenceId(oldEntityId);
													if ("Notes".equalsIgnoreCase(entityName) || "comment".equalsIgnoreCase(entityName)) {
														newEntityId=Long.valueOf(pkColumnNewValue);
													}
													
													specialColumnValue=specialColumnValue.replaceAll(Pattern.quote(matchStr+oldEntityId), Matcher.quoteReplacement(matchStr+newEntityId));
													matchStr+=newEntityId+"/";	
												}
												
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									if (specialColumnValue == null) {
										specialColumnValue = "";
									}
									value.append(textColumnValuesStr.replaceAll(Pattern.quote("##ENNAREPLACEPANNU##"), Matcher.quoteReplacement(specialColumnValue)).replaceAll(Pattern.quote(" ##MDH##"),""));//Literal special char need we should use Pattern.quote
								} else if("SDeskAttachment".equalsIgnoreCase(table)) {
									String stringColumnValue = line.split(",#MDHNUMBERENDSHERE#,")[1];

									boolean hasValidAttachmentPath = true;
									String attachmentPath = specialHandlingColumnValue;
									boolean isExportFromWindowsMachine = false;
									if (attachmentPath!=null && attachmentPath.contains("fileAttachments")) {//guard clause for non zuluattachment entries.
										try {
											if (attachmentPath.lastIndexOf("\\") != -1) {
												isExportFromWindowsMachine = true;
												attachmentPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\"));
												String moduleName = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\"));
												moduleName = moduleName.substring(0, moduleName.lastIndexOf("\\"));
												moduleName = moduleName.substring(moduleName.lastIndexOf("\\") + 1, moduleName
														.length());
												String workorderId = null;
												if (("Request".equalsIgnoreCase(moduleName) || "note".equalsIgnoreCase(moduleName) || "notification_template".equalsIgnoreCase(moduleName)) && autogen != null) {
													workorderId = String.valueOf(autogen-1);
												}
												if(workorderId == null) {
													workorderId = attachmentPath.substring(attachmentPath.lastIndexOf("\\") + 1, attachmentPath.length());
													workorderId = String.valueOf(getCurrentHelpdeskSequenceId(Long.valueOf(workorderId)));//To change the workorder oldId to the newid
												}
												String tempPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("\\")+1) + workorderId;
												stringColumnValue = stringColumnValue.replace(attachmentPath, tempPath);
											} else if (attachmentPath.lastIndexOf("/") != -1) {
												attachmentPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("/"));
												String moduleName = attachmentPath.substring(0, attachmentPath.lastIndexOf("/"));
												moduleName = moduleName.substring(0, moduleName.lastIndexOf("/"));
												moduleName = moduleName.substring(moduleName.lastIndexOf("/") + 1, moduleName
														.length());
												String workorderId = null;
												if (("Request".equalsIgnoreCase(moduleName) || "note".equalsIgnoreCase(moduleName) || "notification_template".equalsIgnoreCase(moduleName)) && autogen != null) {
													workorderId = String.valueOf(autogen-1);
												}
												if (workorderId == null) {
													workorderId = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1, attachmentPath.length());
													workorderId = String.valueOf(getCurrentHelpdeskSequenceId(Long.valueOf(workorderId)));//To change the workorder oldId to the newid
												}
												String tempPath = attachmentPath.substring(0, attachmentPath.lastIndexOf("/")+1) + workorderId;
												stringColumnValue = stringColumnValue.replace(attachmentPath, tempPath);
											}
										} catch(Exception e) {										
											hasValidAttachmentPath = false;
										}
									}
									String fileseparator = isExportFromWindowsMachine?"\\\\":"/";
									if(!hasValidAttachmentPath) {
										value.append(stringColumnValue);
									} else if("1".equalsIgnoreCase(oldHelpDeskId)) {// the separator is used in a regex replacement, hence the escaped backslashes
										if(!isITInstance) {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)", ".." + fileseparator + "fileAttachments" + fileseparator + MDHThreadLocal.getHelpdesk() + fileseparator) + " "+"\n");
										} else {
											value.append(stringColumnValue);
										}
									} else {
										if(!isITInstance) {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)(\\d+)", ".." + fileseparator +"fileAttachments" + fileseparator + MDHThreadLocal.getHelpdesk()) + " "+"\n");
										} else {
											value.append(stringColumnValue.replaceFirst("..(\\\\|/)fileAttachments(\\\\|/)(\\d+)", ".." + fileseparator+"fileAttachments" + fileseparator) + " "+"\n");
										}
									}
								} else if ("ColumnAliases".equalsIgnoreCase(table) || "UDF_PickListValues".equalsIgnoreCase(table)) {
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(specialHandlingColumnValue),Matcher.quoteReplacement(getDynamicTableName(specialHandlingColumnValue))));
								}
								else if ("Form_Customizer".equalsIgnoreCase(table)) {
									String fieldName = specialHandlingColumnValue;
									String newfieldName = fieldName;
									if (fieldName != null && fieldName.startsWith("udf_")) {
										String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_") + 1, fieldName.length());
										try {
											Long.valueOf(columnAliasID);
											String newcolumnAliasID = (String) ((Map<String, String>) oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
											newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
										} catch (Exception e) {
											e.printStackTrace();
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(fieldName),Matcher.quoteReplacement(newfieldName)));
									}
									else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								} 
								else if ("Template_Customization".equalsIgnoreCase(table)) {
									String customJSON = specialHandlingColumnValue;
									String newCustomJSON = customJSON;
									JSONArray jArray = new JSONArray(customJSON);
									for (int i = 0 ; i < jArray.length() ; i++) {
										JSONArray sectionsArray = jArray.getJSONObject(i).getJSONArray("sections");
										for (int j = 0; j < sectionsArray.length(); j++) {
											JSONArray fieldsArray = sectionsArray.getJSONObject(j).getJSONArray("fields");
											for (int k=0 ; k < fieldsArray.length() ; k++) {
												JSONObject fieldObject = fieldsArray.getJSONObject(k);
												String udfName = fieldObject.getString("name");
												if (udfName.startsWith("udf_")) {
													String columnAliasID = udfName.substring(udfName.lastIndexOf("_") + 1, udfName.length());
													try {
														Long.valueOf(columnAliasID);
														String newcolumnAliasID = (String) ((Map<String, String>) oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
														String newfieldName = udfName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
														fieldObject.put("name", newfieldName);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(customJSON, jArray.toString()));
								} else if ("WFRule".equalsIgnoreCase(table)) {
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject criteriaObj = jsonArray.getJSONObject(i);
											updateSeqValueAndAdditionalFieldName(criteriaObj);
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}//Update id and additional fields in criteria values for rules table
								else if ("RuleDefinition".equalsIgnoreCase(table)) {
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject criteriaObj = jsonArray.getJSONObject(i);
											updateSeqValueAndAdditionalFieldName(criteriaObj);
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}//Update field value in WorkOrderHistoryDiff table.
								else if ("WorkOrderHistoryDiff".equalsIgnoreCase(table)) {
									String columnName = specialHandlingColumnValue;
									if(columnName != null && !"".equalsIgnoreCase(columnName) && !"NULL".equalsIgnoreCase(columnName.trim()) && workorderHistoryColumnNames.contains(columnName)) {//to find special columns
										String textValue = "";
										for (String columnValue : textColumnValues) {
											try {
												String workorderColumnName = headerColumnNames[(numberindx-1)];
												if(("PREV_VALUE".equalsIgnoreCase(workorderColumnName) || "CURRENT_VALUE".equalsIgnoreCase(workorderColumnName)) && columnValue !=null && !"".equalsIgnoreCase(columnValue) && !"NULL".equalsIgnoreCase(columnValue.trim())) {//if columnvalue is avaliable for prevvalue and currentvalue column
													Pattern pattern = Pattern.compile("[^0-9]");
													String numberValueOnly =pattern.matcher(columnValue).replaceAll("");
													if("OWNERID".equals(columnName) || "Technicianid".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewUserids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("SITEID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewSiteids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("DEPTID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,oldVsNewDeptids.get(Long.valueOf(numberValueOnly)).toString());
													} else if ("QUEUEID".equals(columnName)) {
														textValue += columnValue.replace(numberValueOnly,((Map<String, String>) oldVsNewCommonData.get("QueueDefinition")).get(numberValueOnly));
													} else {
														textValue += columnValue.replace(numberValueOnly,getCurrentHelpdeskSequenceId(Long.valueOf(numberValueOnly)).toString());
													}
													textValue += ", ";
												} else {
													textValue += columnValue + ", ";
												}
												textValue = textValue.replace(" ##MDH##", "");
											} catch (Exception e) {
												textValue=null;
											}
											numberindx ++;
										}
										if(textValue!=null){
											textValue = textValue.substring(0, textValue.length()-2);
											textValue = textValue.replaceAll(" ##MDH##", "");
											value.append(textValue + " "+ "\n");
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								}//Special handling for Mandate Fields table
								else if ("Transition_Mandatefields".equalsIgnoreCase(table)) {
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim()) && !"Not Assigned".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONArray jsonArray = new JSONArray(lifeCycleJsonStr); 
										for (int i =0;i<jsonArray.length() ;i++ ) {
											try {
												String fieldName= jsonArray.getString(i);
												if (fieldName!=null && fieldName.startsWith("udf_fields.udf_")) {
													String columnAliasID=fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
													Long.valueOf(columnAliasID);
													String newcolumnAliasID = (String)((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
													String newfieldName = fieldName.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
													jsonArray.put(i, newfieldName);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										value.append(StringValue.replace(lifeCycleJsonStr, jsonArray.toString()));
									} else {
										value.append(StringValue + " "+"\n");
									}
									StringValue=null;
								}//Special condition to handle value importing in WFFieldUpdateAction
								else if ("WFFieldUpdateAction".equalsIgnoreCase(table)) {
									String fieldValue=specialHandlingColumnValue;
									String newFieldValue=fieldValue;
									if(fieldValue!=null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())){
										try {
											if (fieldValue!=null && fieldValue.startsWith("udf_fields.udf_")) {
												String columnAliasID=fieldValue.substring(fieldValue.lastIndexOf("_")+1,fieldValue.length());
												Long.valueOf(columnAliasID);
												String newcolumnAliasID = (String)((Map<String, String>)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID);
												newFieldValue= fieldValue.replaceAll("_" + columnAliasID, "_" + newcolumnAliasID);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										value.append(StringValue.replace(fieldValue, newFieldValue));
									} else {
										value.append(StringValue+ " "+"\n");
									}
									StringValue=null;
								}//Lifecycle based function import 
								else if ("Lifecycle_Drafts".equalsIgnoreCase(table)) {
									String lifeCycleJsonStr = specialHandlingColumnValue;
									if (lifeCycleJsonStr != null && !"".equalsIgnoreCase(lifeCycleJsonStr) && !"NULL".equalsIgnoreCase(lifeCycleJsonStr.trim())) {
										JSONObject jsonObj = new JSONObject(lifeCycleJsonStr);
										jsonObj.put("id", getCurrentHelpdeskSequenceId(Long.valueOf(jsonObj.getString("id"))).toString());

										if (jsonObj.has("nodes")) {
											JSONArray jsonArray = jsonObj.getJSONArray("nodes");
											for (int i =0;i<jsonArray.length() ;i++ ) {
												JSONObject noteJSONObj = jsonArray.getJSONObject(i);
												String entityId=noteJSONObj.getString("entity_id");
												if(entityId!=null && !"".equalsIgnoreCase(entityId) && !"0".equalsIgnoreCase(entityId) && !"-1".equalsIgnoreCase(entityId)){
													noteJSONObj.put("entity_id", getCurrentHelpdeskSequenceId(Long.valueOf(entityId)).toString());
												}
											}
										}

										if (jsonObj.has("transitions")) {
											JSONArray jsonArray = jsonObj.getJSONArray("transitions");
											ArrayList<String> eventNames = new ArrayList<String>(Arrays.asList(new String[] {"before", "during", "after"}));
											for (int i =0;i<jsonArray.length() ;i++ ) {
												JSONObject transitionJSONObj = jsonArray.getJSONObject(i);
												for(String eventName : eventNames) {
													if(transitionJSONObj.has(eventName)) {
														JSONObject eventJSONObj = transitionJSONObj.optJSONObject(eventName);
														String ruleName = eventName +"_rule";
														if (!"before".equalsIgnoreCase(eventName)) {
															ruleName = ruleName + "s";
														}
														if (eventJSONObj != null && eventJSONObj.has(ruleName)) {
															JSONObject eventRuleJSONObj = null;
															JSONArray eventRuleJSONArray = null;
															int length=1;
															try {
																eventRuleJSONArray = eventJSONObj.getJSONArray(ruleName);
																length=eventRuleJSONArray.length();
															} catch (Exception  e) {
																length=1;
															}
															for (int f=0; f< length; f++) {
																if (eventRuleJSONArray != null) {
																	eventRuleJSONObj = eventRuleJSONArray.optJSONObject(f);
																} else {
																	eventRuleJSONObj = eventJSONObj.optJSONObject(ruleName);
																}
																if (eventRuleJSONObj != null && eventRuleJSONObj.has("criteria")) {
																	JSONArray criteriJSONArray = eventRuleJSONObj.optJSONArray("criteria");
																	if(criteriJSONArray!=null) {
																		for (int k =0;k<criteriJSONArray.length() ;k++ ) { 
																			JSONObject criteriaJSONObj = criteriJSONArray.optJSONObject(k);
																			if(criteriaJSONObj!=null){
																				if (criteriaJSONObj.has("values")) {
																					JSONArray valuesJsonArray = criteriaJSONObj.optJSONArray("values");
																					if(valuesJsonArray!=null){
																						for (int l =0;l<valuesJsonArray.length() ;l++ ) { 
																							JSONObject valueObj = valuesJsonArray.optJSONObject(l);
																							if(valueObj!=null){
																								if(valueObj.has("id")) {
																									String id=valueObj.getString("id");
																									if(id!=null){
																										valueObj.put("id", getCurrentHelpdeskSequenceId(Long.valueOf(id)).toString());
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
																if (eventRuleJSONObj != null && eventRuleJSONObj.has("actions")) {
																	JSONArray actionJSONArray = eventRuleJSONObj.optJSONArray("actions");
																	if(actionJSONArray!=null)  {
																		for (int p =0;p<actionJSONArray.length() ;p++ ) {
																			JSONObject actionJSONObj = actionJSONArray.optJSONObject(p);
																			if(actionJSONObj!=null){
																				if (actionJSONObj.has("action")) {
																					JSONObject actionObj = actionJSONObj.optJSONObject("action");
																					if(actionObj !=null){
																						if(actionObj.has("notification_action")){
																							JSONObject notificationObj = actionObj.optJSONObject("notification_action");
																							if(notificationObj != null) {
																								if(notificationObj.has("notification_template")){
																									JSONObject templateObj = notificationObj.optJSONObject("notification_template");
																									if (templateObj != null && templateObj.has("id")) {
																										templateObj.put("id", ((Map<String, String>) oldVsNewCommonData.get("NotificationContent")).get(templateObj.getString("id")));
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
												}//loop for eventNames
											}
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(lifeCycleJsonStr, jsonObj.toString()));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								}
								//Rule Fields
								else if ("RuleActionFieldsMap".equalsIgnoreCase(table)) {
									String fieldValue=specialHandlingColumnValue;
									if(replaceRuleFieldValues && fieldValue != null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())){
										JSONArray FieldMapvalues = new JSONArray(fieldValue);
										ArrayList newFieldMapvalues = new ArrayList();
										boolean hasNonumbericValue = false;
										for(Object FieldMapvalue: FieldMapvalues) {
											try {
												newFieldMapvalues.add('\"'+(getCurrentHelpdeskSequenceId(Long.valueOf((String)FieldMapvalue)).toString())+'\"') ;
											} catch (Exception e) {
												hasNonumbericValue = true;
											}
										}
										if(!hasNonumbericValue) {
											//need to add the new Strings with ""
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldValue, newFieldMapvalues.toString()));
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} else if ("RuleCriteriaFieldValues".equalsIgnoreCase(table)) {
									String fieldValue=specialHandlingColumnValue;
									String newFieldValue=fieldValue;
									if (replaceRuleFieldValues && fieldValue != null && !"".equalsIgnoreCase(fieldValue) && !"NULL".equalsIgnoreCase(fieldValue.trim())) {
										try {
											newFieldValue = getCurrentHelpdeskSequenceId(Long.valueOf(fieldValue)).toString();
										} catch (Exception  e) {
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldValue, newFieldValue));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
									}
								}  
								/*
								 * To handle the Id and other additional parameters inside the scheduleName of the Schedule table 
								 *
								 * */	
								else if ("Schedule".equalsIgnoreCase(table)) { 
									String scheduleName = specialHandlingColumnValue;
									String newScheduleName = scheduleName;
									if (scheduleName != null && !"".equalsIgnoreCase(scheduleName) && !"NULL".equalsIgnoreCase(scheduleName.trim())) {
										try {
											String id = scheduleName.split("ScheduledRequest")[1];
											String additionalValue="";
											if (id.indexOf("_") != -1) {//additional value is available after id along with _
												additionalValue = id.substring(id.indexOf("_"), id.length());
												id = id.split("_")[0];
											}
											String notNeededSchedule= "DELETE_THIS_SCHEDULE" + id;
											id = getCurrentHelpdeskSequenceId(Long.valueOf(id)).toString();
											newScheduleName = "ScheduledRequest" + id + additionalValue + notNeededSchedule;
											DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ScheduledRequest" + id + additionalValue, QueryConstants.EQUAL));										
											DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),newScheduleName, QueryConstants.EQUAL));// deletes the schedule with condition that schedulename contains "DELETE_THIS_SCHEDULE"
										} catch (Exception e) {
											newScheduleName = scheduleName;
										}
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(scheduleName, newScheduleName));
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} 
								else if ("RuleFormField".equalsIgnoreCase(table)) {
									//lifecycle_21_51_2_consolidated_name_UDF_16215
									String fieldName = specialHandlingColumnValue;
									if (fieldName != null && !"".equalsIgnoreCase(fieldName) && !"NULL".equalsIgnoreCase(fieldName.trim())) {
										if (fieldName.contains("_UDF_")) {
											String dynamicTable = getDynamicTableName(fieldName.substring(0, fieldName.lastIndexOf("_UDF_")));
											dynamicTable = dynamicTable +  fieldName.substring(fieldName.lastIndexOf("_UDF_"), fieldName.length());
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, dynamicTable));
										} else if (fieldName.contains("templateTask")) {
											String seqRange = fieldName.split("templateTask")[1];
											seqRange = "templateTask" + getCurrentHelpdeskSequenceId(Long.valueOf(seqRange)).toString();
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, seqRange));									
										} else if (fieldName.contains("RES_") && fieldName.contains("_QUS_")) {
											String newFieldName = "";
											String seqRange = fieldName.split("_QUS_")[0];
											String questingValue = fieldName.split("_QUS_")[1];
											seqRange = seqRange.split("RES_")[1];
											newFieldName = newFieldName + "RES_"+ getCurrentHelpdeskSequenceId(Long.valueOf(seqRange)).toString() + "_QUS_" + getCurrentHelpdeskSequenceId(Long.valueOf(questingValue)).toString();	
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replace(fieldName, newFieldName));									
										} else {										
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " " + "\n");
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " " + "\n");
									}
								}
								else if ("MenuAction".equalsIgnoreCase(table) || "Queue_Email".equalsIgnoreCase(table)) {//to add extra id for entries to avoid primary key constraints.
									String interalName = specialHandlingColumnValue;
									interalName = interalName.replaceAll("''", "'");
									if (!"NULL".equalsIgnoreCase(interalName.trim())) {
										SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable(table));
										sqlQuery.addSelectColumn(Column.getColumn(table, "*"));
										sqlQuery.setCriteria(new Criteria(Column.getColumn(table, "MenuAction".equalsIgnoreCase(table) ?"INTERNAL_NAME":"EMAIL"), interalName, QueryConstants.EQUAL,Boolean.FALSE));
										DataObject dObj = DataAccess.get(sqlQuery);
										if (dObj.containsTable(table)) {
											interalName = interalName.replaceAll("'","''");
											if(interalName.indexOf("_###") > -1) {//To ignore the appended _###id, already if menu action with internal name and ###id is there then it is replaced with the new id;
												interalName = interalName.split("_###")[0];
											}
											if(interalName.length() > 235) {//To restrict the length less than 255 -15 for _###newid
												interalName = interalName.substring(0, 235);
											}
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(interalName), Matcher.quoteReplacement(interalName + "_###" + pkColumnNewValue)));
										} else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} 
								else if ("NotificationContent".equalsIgnoreCase(table)) {
									String notificationType = specialHandlingColumnValue;
									if (!"NULL".equalsIgnoreCase(notificationType.trim())) {
										if (notificationType.contains("BusinessRule_") && !("BusinessRule_EMail".equalsIgnoreCase(notificationType.trim())) && !( "BusinessRule_SMS".equalsIgnoreCase(notificationType.trim()))) {
											String ruleId = notificationType.substring(notificationType.lastIndexOf("_")+1, notificationType.length());
											String newNotificationType = notificationType.substring(0,notificationType.lastIndexOf("_")+1) + getCurrentHelpdeskSequenceId(Long.valueOf(ruleId));
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1].replaceFirst(Pattern.quote(notificationType), Matcher.quoteReplacement(newNotificationType)));
										}  else {
											value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");	
										}
									} else {
										value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
									}
								} else {
									value.append(line.split(",#MDHNUMBERENDSHERE#,")[1] + " "+"\n");
								}

								//removing the comma  in ", );" and generating the query.
								if (value.lastIndexOf(", );") != -1) {
									value = value.deleteCharAt(value.lastIndexOf(", );"));
								}
								stmt.addBatch(header + preProcessTheQuery(value.toString(), table, ConnectionUtil.getActiveDBServer()));
								sizeInBytes += value.capacity();
							}

							if (sizeInBytes > bufferSize || line == null) {
								try {
									stmt.executeBatch();
									con.commit();
								} catch (Exception e) {
									e.printStackTrace();
									// intialising the connection
									closeTheGivenObjects(stmt, con);
									stmt = handleBatchException(e,table,dbserver,completedCharCount,linesAddedInBatch,"",header);
								}
								completedCharCount += sizeInBytes;
								
								sizeInBytes = 0;
								linesAddedInBatch = 0;
							}
							if (line != null) {
								line = fileReader.readLine();
							}
						}
						fileIdx++;
						fileName = getExportedFileForTable(table, path, "_" + fileIdx + ".sql");
						if (new File(fileName).exists()) {
							isRecursive = true;
						}
						else {
							isRecursive = false;
						}
						closeTheGivenObjects(fileReader);
					}
				} while (isRecursive);
				if (autogen!=null && !(autogen.toString().equals(tablesVsautoGenValues.get(table)))) {
					tablesVsautoGenValues.put(table, autogen.toString());
				}
				importUVHIfExists(table, path);
				if (!dObject.isEmpty()) {
					com.adventnet.persistence.DataAccess.add(dObject);
					dObject = DataAccessUtil.getInstance().constructDataObject();
				}							
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(fileReader, stmt);
		}
	}
}
