package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportInstance extends RestoreSDBackup {

	private Long startRange = null;

	private HashMap<Long, Long> oldVsNewUserids;

	private HashMap<Long, Long> oldVsNewSiteids;

	private List<Long> allocatedStartSequences = null;

	private List<Long> oldHelpdeskallocatedEndSequences = new ArrayList<Long>();

	private Map<String, Object> oldVsNewCommonData = new HashMap<String, Object>();

	private Map<String, ArrayList<String>> childVsParentRefNullableMDH = new HashMap<String, ArrayList<String>>();

	private LinkedList<String> nullbleMDHTables = new LinkedList<>();
	
	private boolean isITInstance = false;
	private  static Logger log = Logger.getLogger(ImportInstance.class.getName());

	private void processSelectQueryCommonData() throws Exception {
		Statement statement = null;
		ResultSet rs = null;
		try{
			if(new File(SDDataManager.getInstance().getRootDir() + File.separator + "selectquery_data.xml").exists()) {
				DataObject dObj = Xml2DoConverter.transform(SDDataManager.getInstance().getRootDir() + File.separator + "selectquery_data.xml");
				if(dObj.containsTable("SelectQuery")) {
					statement= con.createStatement();
					String tableNamesText = dObj.getTableNames().toString();
					// Builds the IN list from the table names, turning "[A, B]" into 'A','B'. The
					// ORDER BY TABLE_ORDER puts parent tables before child tables, so each
					// parent's old-to-new id map exists before its children are read.
					rs = statement.executeQuery("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME IN ('"+tableNamesText.substring(1,tableNamesText.length()-1).replaceAll(",( )*", "','")+"') ORDER BY TABLE_ORDER");
					String key, pkColumn;
					DataObject newDo;
					Row row, newRow;
					Iterator<Row> it;
					Map<String, String> values;
					TableDefinition tDef;
					while (rs.next()) {
						key = rs.getString("TABLE_NAME");
						it = dObj.getRows(key);
						while (it.hasNext()) {
							row = (Row)it.next();
							pkColumn = getIdentifierColumn(key);
							newRow = new Row(key);
							newDo = DataAccess.constructDataObject();
							values = (Map<String, String>)oldVsNewCommonData.get(key);
							// The old-to-new map is only created for tables that have an
							// identifier column. Line 176 only writes to it under the same
							// condition.
							if (pkColumn != null && values == null) {
								values = new HashMap<String, String>();
								oldVsNewCommonData.put(key, values);
							}
							String tableAliasName;
							TableDefinition tableObj;
							ColumnDefinition columnDefinition;
							tDef = MetaDataUtil.getTableDefinitionByName(key);
							for(String col : row.getColumns()) {
								ColumnDefinition cDef = tDef.getColumnDefinitionByName(col).getParentColumn();
								// A numeric column with a parent column is a foreign key. Its
								// value is replaced with the new key already recorded for the root
								// parent table, which table ordering guarantees was processed
								// first.
								if(cDef != null && cDef.getDataType().matches("BIGINT|INTEGER")){//Since col is FK refering to uuv created table get the pk value in that table and update
									cDef = getOriginalParent(cDef);
									newRow.set(col, ((Map<String, String>)oldVsNewCommonData.get(cDef.getTableName())).get(row.get(col).toString()));//We would have processed it already.
								} else if(("SelectTable".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col) || "TABLENAME".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("JoinTable".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("JoinColumns".equalsIgnoreCase(key)) && ("TABLEALIAS".equalsIgnoreCase(col))) {
									newRow.set(col, getDynamicTableName((String) row.get(col)));
								}else if(("RelationalCriteria".equalsIgnoreCase(key) && ("VALUE".equalsIgnoreCase(col) || "TABLEALIAS".equalsIgnoreCase(col)))) {
									if("TABLEALIAS".equalsIgnoreCase(col)){
										String dynamicTableName = getDynamicTableName((String) row.get(col));
										newRow.set(col, dynamicTableName);
									} else {

										//Map id values of the criteria column to the ids of the current helpdesk
										tableAliasName = getDynamicTableName((String) row.get("TABLEALIAS"));
										tableObj = MetaDataUtil.getTableDefinitionByName(tableAliasName);
										columnDefinition = null;
										if(tableObj != null) {
											columnDefinition = tableObj.getColumnDefinitionByName((String) row.get("COLUMNNAME"));
										}
										if(tableObj != null && columnDefinition != null && columnDefinition.getDataType().matches("BIGINT|INTEGER")){
											columnDefinition = getOriginalParent(columnDefinition);
											String value = (String) row.get(col);
											String newValue = "";
											if(value != null) {
												try {
													// Multi-valued criteria look like "!%%!5!%%!7".
													// Splitting gives ["", "5", "7"], and dropping the
													// leading empty element leaves the ids 5 and 7.
													if (value.contains("!%%!")) {
														String[] id = value.split("!%%!");
														id = Arrays.copyOfRange(id, 1, id.length);
														if("WorkOrderToCI".equalsIgnoreCase(columnDefinition.getTableName())){
															newValue="!%%!"+0;
														} else
															for (String i : id) {

																if ("AaaUser".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + oldVsNewUserids.get(Long.valueOf(i)).toString());
																} else if ("SDOrganization".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + oldVsNewSiteids.get(Long.valueOf(i)).toString());
																} else if ("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
																	newValue += ("!%%!" + Long.valueOf(i).toString());
																} else {
																	// Ids not owned by users, sites or queues are
																	// shifted into the current helpdesk's sequence
																	// range.
																	newValue += ("!%%!" + getCurrentHelpdeskSequenceId(Long.valueOf(i)).toString());
																}
															}
													} else {
														if("AaaUser".equalsIgnoreCase(columnDefinition.getTableName())){
															newValue = oldVsNewUserids.get(Long.valueOf(value)).toString();
														} else if("SDOrganization".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = oldVsNewSiteids.get(Long.valueOf(value)).toString();
														} else if("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = Long.valueOf(value).toString();
														} else if("WorkOrderToCI".equalsIgnoreCase(columnDefinition.getTableName())) {
															newValue = 0+"";
														} else {
															newValue = getCurrentHelpdeskSequenceId(Long.valueOf(value)).toString();
														}
													}
												} catch (Exception e1) {
													log.log(Level.INFO,"Error while parsing the select query object");
													newValue = value;
												}
											}else {
												newValue = null;
											}
											// The marker is appended even when the value is null.
											if("QueueDefinition".equalsIgnoreCase(columnDefinition.getTableName())) {
												newValue = newValue + "ChangeQueueDefinitionValue";
											}
											newRow.set(col, newValue);
										} else {
											newRow.set(col, row.get(col));
										}
									}
								} else  if(!col.equals(pkColumn)) {
									newRow.set(col, row.get(col));
								}
							}
							newDo.addRow(newRow);
							newDo = DataAccess.add(newDo);
							if(pkColumn != null) {
								values.put(row.get(pkColumn).toString(), newDo.getFirstRow(key).get(pkColumn).toString());
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			closeTheGivenObjects(rs,statement);
		}
	}

	/**
	 * Follows parent columns up to the column that has no parent, which is the column that owns
	 * the id values.
	 */
	private ColumnDefinition getOriginalParent(ColumnDefinition cDef) {
		if(cDef.getParentColumn() == null) {
			return cDef;
		} else {
			return getOriginalParent(cDef.getParentColumn());
		}
	}

	/**
	 * Prefers a primary key column that has a UVG name. If there is none, a single-column key is
	 * used. A composite key with no UVG column, or a table with no primary key, gives null.
	 */
	private String getIdentifierColumn(String table) throws MetaDataException {
		TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(table);
		PrimaryKeyDefinition pkdefinition = tdef.getPrimaryKey();
		if(pkdefinition == null){
			return null;
		}
		for(String pkColumn : pkdefinition.getColumnList()) {
			if(tdef.getColumnDefinitionByName(pkColumn).UVGName() != null) {
				return pkColumn;
			}
		}
		if(pkdefinition.getColumnList().size() == 1) {
			for(String pkColumn : pkdefinition.getColumnList()) {
				if(tdef.getColumnDefinitionByName(pkColumn).UVGName() == null) {
					return pkColumn;
				}
			}
		}
		return null;
	}

	private String updateNullableMDHCriteria(String table, String columnName) throws Exception {
		String parentTableName = null;
		if (childVsParentRefNullableMDH.containsKey(table)) {
			parentTableName = childVsParentRefNullableMDH.get(table).get(0);
		}
		if (parentTableName == null) {
			return null;
		}

		// Only the first foreign key to the parent, and the first column of that key, are used.
		ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition) ((ForeignKeyDefinition) MetaDataUtil.getForeignKeys(table, parentTableName).get(0)).getForeignKeyColumns().get(0);
		if (columnName == null) {
			columnName = fkcd.getLocalColumnDefinition().getColumnName();
		}

		if (nullbleMDHTables.contains(parentTableName)) {

			// Limits the child column to the parent keys visible to the current helpdesk.
			return columnName + " IN (" + 
					MDHSettings.getInstance()
					.updateHelpdeskCriteriaForReport("SELECT " + parentTableName + "." + fkcd
							.getReferencedColumnDefinition()
							.getColumnName()
							+ " FROM "
							+ parentTableName) + ")";
		}
		updateNullableMDHCriteria(parentTableName, columnName);

		return null;
	}

	private Long getCurrentHelpdeskSequenceId(final Long id) throws Exception {
		// Null, zero and negative ids are not shifted.
		if (id == null || id.equals(0) || id == 0 || id < 0) {
			return id;
		}

		// add calculations for finding the diff in exporting and importing
		// help desk and adjust the id with new range.
		int i = 0;
		// Each old end sequence that the id reaches or passes moves it into the next allocated
		// block. The index i counts these blocks.
		if (oldHelpdeskallocatedEndSequences.size() > 1 && id >= oldHelpdeskallocatedEndSequences.get(0)) {
			loadAllocatedStartSequenceRange();
			for (Long endrange : oldHelpdeskallocatedEndSequences) {
				if (id >= endrange) {
					i++;
					// When the current helpdesk has fewer blocks than the id needs, one more start
					// sequence is allocated and the ranges are reloaded.
					if(allocatedStartSequences.size() < i+1) {
						MDHSettings.getInstance().addNewStartSequenceForInstanceBackup(MDHThreadLocal.getHelpdesk());
						allocatedStartSequences = null;
						loadAllocatedStartSequenceRange();
						startRange = null;
					}
					continue;
				} else if (id < endrange) {
					break;
				}
			}
		}
		if (startRange == null) {
			Map<Long, Long> ranges = MDHSettings.getInstance().getAllowedRange(MDHThreadLocal.getHelpdesk());
			startRange = ranges.keySet().iterator().next();
		}

		if(i >0) {
			startRange = allocatedStartSequences.get(i);
		} else {
			if (allocatedStartSequences != null) {
				startRange = allocatedStartSequences.get(0);
			}
		}
		// Only the offset inside a 100000000-wide block is kept, and it is placed at the start of
		// the target block. For example, id 300000123 with startRange 500000001 gives 500000001 -
		// 1 + 123 = 500000123.
		Long roundUprange = id/100000000; 
		roundUprange = roundUprange*100000000;
		return startRange - 1 + (id - roundUprange);
	}

	private Map<String, Long> commonColumnVsSeqIds = new HashMap<String, Long>();

	private Long getSequenceForCommonColumn(final Long id, String tableName) throws Exception {
		if (id == null || id.equals(0) || id == 0 || id < 0) {
			return id;
		}
		Map<String, String> values = (Map<String, String>) oldVsNewCommonData.get(tableName);
		if(values == null) {
			values = new HashMap<String, String>(1);
		}
		// After the first lookup for a table, each call hands out the next number after the last
		// one returned. This does not touch the database.
		if(commonColumnVsSeqIds.containsKey(tableName)) {
			Long seqId = commonColumnVsSeqIds.get(tableName)+1;
			commonColumnVsSeqIds.put(tableName, seqId);//last key
			if(!values.containsKey(String.valueOf(id))) {
				values.put(String.valueOf(id), String.valueOf(seqId));
				oldVsNewCommonData.put(tableName, values);
			}
			return seqId;
		} else {
			MetaDataUtil.getTableDefinitionByName(tableName);
			String columName = getIdentifierColumn(tableName);
			if (columName != null) {
				ResultSet rs = null;
				Statement stmt = null;
				Connection  con = null;
				try {
					con = RelationalAPI.getInstance().getConnection();
					stmt = con.createStatement();
					// The MAX is limited to the current helpdesk's rows. An empty table gives a
					// MAX of 0, so the first id handed out is 1.
					String query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT MAX("+columName+") AS MAX FROM "+tableName);
					rs = stmt.executeQuery(query);
					Long maxPKColumnValue = null;
					if (rs.next()) {
						maxPKColumnValue = rs.getLong("max")+1;
						commonColumnVsSeqIds.put(tableName, maxPKColumnValue);
						if(!values.containsKey(String.valueOf(maxPKColumnValue))) {
							values.put(String.valueOf(id), String.valueOf(maxPKColumnValue));
							oldVsNewCommonData.put(tableName, values);
						}		
						return rs.getLong("max")+1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					closeTheGivenObjects(rs, stmt, con);
				}
			}else {
				log.log(Level.INFO,"No UVG found for table "+tableName);

			}
		}
		// Returned when the table has no identifier column, the query fails, or no row comes back.
		return null;
	}

	private void processHeaders(final String header, final Map<String, ArrayList<Long>> columnDetails, final String tableName) {
		// The entries form pairs of header type and index-list key. AUTOID and TECH both feed
		// SEQIDX.
		final String[] detailsVskey = { "HELPDESK", "PORTALIDX", "USER", "USERIDX", "DEPT", "DEPTIDX", "SITE", "SITEIDX", "AUTOID", "SEQIDX",
				"NUMBER", "NORMALIDX", "SELECTQUERY", "QUERYIDX", "TECH", "SEQIDX", "COMMONCOLUMNID", "COMMONIDX" };
		// Every index list is created empty first, so lookups by key never return null.
		for (int i = 1; i < detailsVskey.length; i += 2) {
			columnDetails.put(detailsVskey[i], new ArrayList<Long>(0));
		}
		long idx = 0;
		// Header entries look like "name#TYPE", and positions count from 1. For example,
		// "A,B#USER,C#AUTOID" gives USERIDX [2] and SEQIDX [3].
		for (String colName : header.split(",")) {
			String[] colDetails = colName.split("#");
			idx += 1;
			if (colDetails.length > 1) {
				String columndetail = colDetails[1];
				if (colDetails.length > 2) {
					log.log(Level.INFO,"COLUMN LENGTH IS MORE THAN 2 : " + header);
				}
				for (int i = 0; i < detailsVskey.length; i += 2) {
					if (detailsVskey[i].equals(columndetail)) {
						columnDetails.get(detailsVskey[i + 1]).add(idx);
					}
				}
			}
		}
	}

	private void importUVHIfExists(String table, String path) throws Exception {
		BufferedReader br = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			br = getReaderForFile(getExportedFileForTable(table, path, "_UVH.txt"));
			if (br == null) {
				log.log(Level.INFO,"NO UVH file exists for table " + table);
			} else {

				Map<String, String> oldVsNewConfFileIds = (Map<String, String>) oldVsNewCommonData.get("ConfFile"); //No I18N
				if (oldVsNewConfFileIds == null) {
					stmt = con.createStatement();
					oldVsNewConfFileIds = new HashMap<String, String>(1);
					final String query = "SELECT * FROM ConfFile";
					rs = stmt.executeQuery(query);
					String url;
					while(rs.next()) {
						url = rs.getString("URL");
						// Keys are the URL from "conf" onward. A URL that does not contain "conf"
						// throws an exception here. When a URL repeats, the first FILEID is kept.
						url = url.substring(url.indexOf("conf"), url.length());
						if(!oldVsNewConfFileIds.containsKey(url)) {
							oldVsNewConfFileIds.put(url, rs.getString("FILEID"));
							oldVsNewCommonData.put("ConfFile", oldVsNewConfFileIds);
						}
					}
				}

				String line;
				StringBuffer confFiledata= new StringBuffer();
				while ((line = br.readLine()) != null) {
					confFiledata.append(line);
				}

				JSONObject confFileObj = new JSONObject(confFiledata.toString());

				ps = con.prepareStatement("UPDATE UVHValues SET GENVALUES = ? WHERE FILEID = ? AND PATTERN = ? AND TABLE_NAME = ?");
				Map<String, String> oldIdVsNewAutoId = (Map<String, String>) oldVsNewCommonData.get(table);
				// With no id map for this table there is nothing to remap. Returning here also
				// skips updateSeqGenState.
				if(oldIdVsNewAutoId == null) {
					return;
				}
				for(Object key : confFileObj.keySet()) {

					String fileURL = key.toString();
					int firstIndex = fileURL.indexOf("/");
					int secondIndex  = fileURL.indexOf("/", firstIndex+1);

					if(isITInstance){
						// Keeps the path up to its second slash plus the file name.
						// "conf/a/b/x.xml" becomes "conf/a/x.xml". Other instances also insert
						// dynamic_config_files and the helpdesk, giving
						// "conf/a/dynamic_config_files/<helpdesk>/x.xml".
						fileURL = fileURL.substring(0,secondIndex)+fileURL.substring(fileURL.lastIndexOf("/"), fileURL.length());
					}
					else{
						fileURL = fileURL.substring(0,secondIndex)+"/dynamic_config_files/"+MDHThreadLocal.getHelpdesk()+fileURL.substring(fileURL.lastIndexOf("/"), fileURL.length());
					}
					JSONArray tempArr =  confFileObj.getJSONArray(key.toString());

					if(oldVsNewConfFileIds != null && oldVsNewConfFileIds.get(fileURL) != null){
						JSONObject tempObj;
						for(int i=0; i<tempArr.length(); i++){
							tempObj = tempArr.getJSONObject(i);
							// Only generated values that have a new id are updated. Files with no
							// matching ConfFile entry are skipped.
							if(oldIdVsNewAutoId.get(tempObj.getString("GENVALUES")) != null){
								//Update UVG values
								ps.setLong(1, Long.valueOf(oldIdVsNewAutoId.get(tempObj.getString("GENVALUES"))));
								ps.setLong(2, Long.valueOf(oldVsNewConfFileIds.get(fileURL)));
								ps.setString(3, tempObj.getString("PATTERN"));
								ps.setString(4, table);
								ps.addBatch();
							}
						}
					}
				}
				ps.executeBatch();
			}
			updateSeqGenState(table);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(br, ps, rs, stmt);
		}
	}

}
