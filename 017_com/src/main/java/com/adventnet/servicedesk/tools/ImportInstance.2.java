package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Checks that the departments and sites named in the backup's property files
 * exist in the current setup, maps their old ids to the new ids, and reads
 * key/value property files.
 */
public class ImportInstance extends RestoreSDBackup {

	/** Old department id vs new department id map. */
	private HashMap<Long, Long> oldVsNewDeptids;
	/** Old site id vs new site id map. */
	private HashMap<Long, Long> oldVsNewSiteids;

	/**
	 * To check whether the given departments exist in this setup only if required.
	 */
	private void preValidateDeptDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
		oldVsNewDeptids = new HashMap<Long, Long>();
		HashMap<String, String> deptDetails = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "department.properties");
		if(deptDetails.size() > 0){
			ArrayList<Long> exportDeptIds = new ArrayList<Long>();
			for (String key : deptDetails.keySet()) {
				// Keys look like "<id>_SiteId" or "<id>_DepartmentName", so the id is the text
				// before the first underscore. The list keeps each id once.
				Long deptId = Long.valueOf(key.split("_")[0]);
				if(!exportDeptIds.contains(deptId)){
					exportDeptIds.add(deptId);
				}
			}
			// In the same setup the ids are unchanged, so each maps to itself without a query.
			if(isDataBackupAndRestoreInSameSetup){
				for (Long id : exportDeptIds) {
					oldVsNewDeptids.put(id, id);
				}
			}else{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
				sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
				int size = exportDeptIds.size();
				int startIndex = 0;
				int endIndex = 0;
				int batchSize = 199;
				HashMap<String,Long> departmentNameVsoldId = new HashMap<String,Long>();
				// Queries at most 199 ids at a time. With 450 ids the batches are 0–199, 199–398
				// and 398–450.
				while(startIndex < size){
					endIndex = startIndex + batchSize;
					if(endIndex > size){
						endIndex = size;
					}
					List<Long> exportDeptmentIds = exportDeptIds.subList(startIndex, endIndex);
					Criteria criteria = null;
					for(Long id : exportDeptmentIds){
						String siteId = deptDetails.get(id + "_SiteId");
						String departmentName = deptDetails.get(id + "_DepartmentName");
						Criteria departmentCri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), departmentName, 0);
						if(siteId != null){
							// Needs oldVsNewSiteids already filled by preValidateSiteDetails, so
							// sites must be validated before departments; a site missing from that
							// map yields a null SITEID criterion.
							departmentCri = departmentCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), oldVsNewSiteids.get(Long.valueOf(siteId)), 0));
							// The key carries the old site id so that equal department names in
							// different sites stay apart.
							departmentNameVsoldId.put(departmentName + "_" + siteId, id);
						}else{
							departmentCri = departmentCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
							departmentNameVsoldId.put(departmentName, id);
						}
						if(criteria == null){
							criteria = departmentCri;
						}else{
							criteria = criteria.or(departmentCri);
						}
					}
					sqImpl.setCriteria(criteria);
					DataObject dObj = DataAccess.get(sqImpl);
					if(dObj.containsTable("DepartmentDefinition")){
						Long siteid = null;
						Iterator it = dObj.getRows("DepartmentDefinition");
						while(it.hasNext()){
							Row rowObj = (Row) it.next(); 
							String departmentName = (String) rowObj.get("DEPTNAME");
							siteid = (Long) rowObj.get("SITEID");
							if(siteid != null){
								for (Long oldSiteId : oldVsNewSiteids.keySet()) {
									if(siteid.equals(oldVsNewSiteids.get(oldSiteId))){
										// Rebuilds the "name_oldSiteId" key used at line 74 by
										// looking up which old site id maps to this row's new site
										// id. Without it, departments of a site would never match.
										departmentName = (departmentName + "_" + oldSiteId);
										break;
									}
								}
							}
							oldVsNewDeptids.put(departmentNameVsoldId.get(departmentName), (Long)rowObj.get("DEPTID"));
						}
					}
					startIndex = startIndex + batchSize;
					if(startIndex > size){
						startIndex = size;
					}
				}
				// Whatever is left had no matching department in this setup and is reported in the
				// exception.
				exportDeptIds.removeAll(oldVsNewDeptids.keySet());
				if(exportDeptIds.size() > 0){
					StringBuffer notFoundDept = new StringBuffer();
					HashMap<String, String> siteIdsVsNames = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "site.properties");
					for (Long id : exportDeptIds) {
						if(deptDetails.get(id + "_SiteId") != null ){
							notFoundDept.append(" Site - " +siteIdsVsNames.get(deptDetails.get(id + "_SiteId").toString())+ "\n\t");
						}
						notFoundDept.append( deptDetails.get(id + "_DepartmentName") + "\n" );
					}
					throw new Exception(" Department not found : \n "+notFoundDept);
				}
			}
		}
	}

	/**
	 * To validate sites if required.
	 */
	private void preValidateSiteDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
		oldVsNewSiteids = new HashMap<Long, Long>();
		HashMap<String, String> siteIdsVsNames = getPropertiesKeyVsVal(SDDataManager.getInstance().getRootDir() + File.separator + "site.properties");
		if(siteIdsVsNames.size() > 0){
			if(isDataBackupAndRestoreInSameSetup){
				for (String id : siteIdsVsNames.keySet()) {
					oldVsNewSiteids.put(Long.valueOf(id), Long.valueOf(id));
				}
			}else{
				ArrayList<Long> exportSiteIds = new ArrayList<Long>();
				for (String id : siteIdsVsNames.keySet()) {
					exportSiteIds.add(Long.valueOf(id));
				}
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sqImpl.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, 2));
				List<String> siteNames = new ArrayList<String>(siteIdsVsNames.values());
				int size = siteNames.size();
				int startIndex = 0;
				int endIndex = 0;
				int batchSize = 199;
				while(startIndex < size){
					endIndex = startIndex + batchSize;
					if(endIndex > size){
						endIndex = size;
					}
					sqImpl.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"),siteNames.subList(startIndex, endIndex).toArray(),8));
					DataObject dObj = DataAccess.get(sqImpl);
					if(dObj.containsTable("SiteDefinition")){
						Long siteId = null;
						Row rowObj;
						Iterator it = dObj.getRows("SiteDefinition");
						while(it.hasNext()){
							rowObj = (Row) it.next();
							siteId = (Long) rowObj.get("SITEID");
							// The name comes from the joined SDOrganization row whose ORG_ID
							// equals this SITEID.
							rowObj = dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),siteId,0));
							// Maps back to the old id by position: exportSiteIds and siteNames
							// come from the keys and values of the same unchanged map, so index i
							// of each belongs to one entry. With duplicate names, indexOf always
							// picks the first.
							oldVsNewSiteids.put(exportSiteIds.get(siteNames.indexOf((String)rowObj.get("NAME"))),siteId);
						}
					}
					startIndex = startIndex + batchSize;
					if(startIndex > size){
						startIndex = size;
					}
				}

				exportSiteIds.removeAll(oldVsNewSiteids.keySet());
				if(exportSiteIds.size() > 0){
					StringBuffer notFoundSites = new StringBuffer();
					for (Long id : exportSiteIds) {
						notFoundSites.append(siteIdsVsNames.get(id.toString()) +"\n");
					}
					throw new Exception("Sites not found \n " + notFoundSites);
				}
			}

		}

	}

	/**
	 * To get the keys and values of the input property file.
	 */
	private HashMap<String, String> getPropertiesKeyVsVal(String path) {
		HashMap<String, String> keyVsValues = new HashMap<String,String>();
		BufferedReader br = null;
		try{
			br = getReaderForFile(path);
			// With no reader the map stays empty, and callers then skip validation.
			if (br != null) {
				String line = br.readLine();
				int eqIdx = 0;
				while (line != null) {
					eqIdx = line.indexOf("=");
					// Splits at the first "=", so a value may itself contain "=". A line with no
					// "=" makes substring throw, and the catch below keeps only the entries read
					// before it.
					keyVsValues.put(line.substring(0, eqIdx), line.substring(eqIdx+1));
					line = br.readLine();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeTheGivenObjects(br);
		}
		return keyVsValues;
	}
}
