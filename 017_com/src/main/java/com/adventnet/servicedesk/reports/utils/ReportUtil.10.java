package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

public class ReportUtil {
	
	/**
	 * Makes sure the report SQL functions exist for MSSQL and returns true. It never returns
	 * false: it either returns TRUE or throws. The cache is checked first, then the
	 * ReportModuleConfiguration row for MSSQLDB/FUNCTIONS.
	 */
	public boolean isSQLFunctionsAlreadyCreated() throws Exception{
		// A null result means nothing is cached under this key yet, so the configuration table
		// decides.
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository().getFromCache("MSFUNCTIONCREATED", new ArrayList(), true);
		if(isCreated == null){
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "MSSQLDB", 0);
			cri=cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
			DataObject dObj = (DataAccessUtil.getInstance()).get("ReportModuleConfiguration",cri);
			Row reportConfigRow = dObj.getRow("ReportModuleConfiguration");
			// A missing row counts as false. Boolean.valueOf gives true only for "true" in any
			// letter case; any other text counts as false. A row that exists must carry a non-null
			// PARAMVALUE, or toString throws.
			Boolean paramValue = reportConfigRow != null ? Boolean.valueOf(reportConfigRow.get("PARAMVALUE").toString()) : false;
			if (paramValue) {
				isCreated = Boolean.TRUE;
				CacheManager.getCacheRepository().addToCache("MSFUNCTIONCREATED", isCreated, new ArrayList());
			} else {
				// The functions are created before the flag row is written. If creation throws,
				// the flag stays unset and the next call tries again.
				createMSSQLFunctions();
				Boolean isAdd = false;
				// isAdd decides whether the row and the MDHSettings call use the add path or the
				// update path. The two must stay paired.
				if (reportConfigRow == null) {
					reportConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				// CATEGORY and PARAMETER only change a new row; an existing row already matched
				// these values in the criteria.
				reportConfigRow.set("CATEGORY", "MSSQLDB");
				reportConfigRow.set("PARAMETER", "FUNCTIONS");
				reportConfigRow.set("PARAMVALUE", "TRUE");
				if(isAdd){
					dObj.addRow(reportConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				}
				else {
					dObj.updateRow(reportConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				// TRUE is returned but not cached on this path. The next call reads the row just
				// written and caches it then.
				isCreated = Boolean.TRUE;
			}
		}
		return isCreated;
	}

	/**
	 * Same flow as the MSSQL check, under the POSTGRESQLDB category and its own cache key.
	 */
	public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception{
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED", new ArrayList(), true);
		if (isCreated == null) {
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB", 0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
			DataObject dObj = (DataAccessUtil.getInstance()).get("ReportModuleConfiguration", cri);
			Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = globalConfigRow != null ? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()) : false;
			if (paramValue) {
				isCreated = Boolean.TRUE;
				CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList());
			} else {
				// A failure on a single function is only printed, so the flag is still written as
				// TRUE. Only a failure to get the connection or statement throws out of here.
				createPOSTGRESQLFunctions();
				Boolean isAdd = false;
				if (globalConfigRow == null) {
					globalConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}

				globalConfigRow.set("CATEGORY", "POSTGRESQLDB");
				globalConfigRow.set("PARAMETER", "FUNCTIONS");
				globalConfigRow.set("PARAMVALUE", "TRUE");
				if (isAdd) {
					dObj.addRow(globalConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(globalConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				isCreated = Boolean.TRUE;
			}
		}
		return isCreated;
	}
	
	// Drops and recreates each report helper function; a failure on one function does not stop the others.
	private void createPOSTGRESQLFunctions() throws Exception{
		// to_timestamp returns a timestamp with time zone, and the cast drops the zone in the
		// session time zone. In a UTC session, from_unixtime(0) gives 1970-01-01 00:00:00.
		String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
		// EXTRACT(EPOCH) reads the zoneless timestamp as UTC, and ::bigint rounds to whole
		// seconds. For example, 1970-01-02 00:00:00 gives 86400.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
		// HOUR and MINUTE return only that field as double precision; a time of 14:30 gives 14 and
		// 30.
		String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
		String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
		// The text argument is never used; the format is always 'Mon DD, YYYY'. The doubled single
		// quotes escape the pattern inside the single-quoted body.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";
		// Every GC function reads the helpdesk id from the session setting sdp.helpdeskid.
		// current_setting raises an error if that setting is not defined, so callers must set it
		// first. The WHERE test on the joined table drops rows with no matching RESOURCES row,
		// even though the join is LEFT. Any null field makes the whole || string null, and
		// array_to_string skips nulls, so such a row is left out. With no matching rows, the
		// function returns null. Java turns \n into a real newline before the SQL sees it, so the
		// output has one distinct line per row. The $$ quoting lets the bodies hold single quotes
		// without doubling them. A capacity of 2147483648 shows as "2 GB".
		String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		// This function filters on SoftwareList.helpdeskid, not RESOURCES. Software rows with no
		// list entry are therefore dropped.
		String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String newtowkinfo="CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.ISDHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String processorinfo= "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String memorymoduleinfo="CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;"; 
	    String harddiskinfo="CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String driveinfo="CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String physicaldriveinfo="CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
	    String printerinfo="CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
	    String portinfo="CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String usbinfo="CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    // This function is keyed by CONTRACTDETAILS.RESOURCEID and filtered on the contract's
	    // helpdesk, not the resource's.
	    String contractdetails="CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||SDORGANIZATION.NAME||';'|| MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String resourcecost="CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n') FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
	    String softwareinfo="CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n') FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = (Statement)conn.createStatement();
			// CREATE FUNCTION has no OR REPLACE, so each drop must come first. The drop's argument
			// types must match the create exactly, or the old function stays and the create fails.
			// Each pair has its own try so that one failure does not skip the rest.
			try{
				stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
				stmt.executeUpdate(fromUnixTime);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
				stmt.executeUpdate(unixTimeStamp);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists hour(timestamp)");
				stmt.executeUpdate(hour);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists minute(timestamp)");
				stmt.executeUpdate(minute);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
				stmt.executeUpdate(dateformat);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
				stmt.executeUpdate(driveDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
				stmt.executeUpdate(monitorDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
				stmt.executeUpdate(keyboardDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");	
				stmt.executeUpdate(processorDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
				stmt.executeUpdate(softwareDetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
				stmt.executeUpdate(newtowkinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
				stmt.executeUpdate(processorinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
				stmt.executeUpdate(memorymoduleinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
				stmt.executeUpdate(harddiskinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
				stmt.executeUpdate(driveinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
				stmt.executeUpdate(physicaldriveinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
				stmt.executeUpdate(printerinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
				stmt.executeUpdate(portinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
				stmt.executeUpdate(usbinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
				stmt.executeUpdate(contractdetails);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
				stmt.executeUpdate(resourcecost);
				}catch(Exception e){
				e.printStackTrace();
				}
			try{
				stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
				stmt.executeUpdate(softwareinfo);
				}catch(Exception e){
				e.printStackTrace();
				}
			} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before the connection it came from.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	
	}
	
}
