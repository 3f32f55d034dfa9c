package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Holds the SQL Server report helpers. Nothing here is kept between calls; each call opens and
 * closes its own connection.
 */
public class ReportUtil {

	/**
	 * Builds the SQL Server helper views and functions used by the reports,
	 * picks the right script for the database version, and runs each one
	 * after dropping any older copy.
	 */
	public void createMSSQLFunctions() throws Exception {
		// The view holds the server's current local-minus-UTC offset in seconds, so at UTC+05:30
		// dd is 19800. from_unixtime adds it and unix_timestamp subtracts it, so the two stay
		// inverse: from_unixtime(0) gives 05:30 on the epoch day, and unix_timestamp of that
		// string gives 19800 - 19800 = 0. The offset is read at call time, so every value is
		// shifted by today's offset, whatever date it holds.
		String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd"; //No I18N
		String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint) RETURNS DATETIME AS BEGIN RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00') END"; //No I18N
		// The argument must be a string the server can cast to DATETIME under its date settings;
		// otherwise the call fails with a conversion error. It is limited to 25 characters.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25)) RETURNS bigint AS BEGIN RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff) END"; //No I18N
		// In SQL Server a scalar user function must be called with its schema, as dbo.HOUR, so it
		// does not clash with the built-in name.
		String hour = "CREATE FUNCTION HOUR (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(hh,@dateValue) END"; //No I18N
		String minute = "CREATE FUNCTION MINUTE (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(mi,@dateValue) END"; //No I18N
		// The result is always CONVERT style 107, a month-name date in at most 12 characters. The
		// @format argument does not change the output.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25)) RETURNS NVARCHAR(12) AS BEGIN RETURN CONVERT(NVARCHAR(12),@date,107) END"; //No I18N

		// Each detail function only returns rows whose helpdesk id matches the HELPDESKID key in
		// SESSION_CONTEXT. That key must be set on the calling connection before the report query
		// runs; without it nothing matches and the result is NULL.
		String driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID WHERE WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// The GC...Details functions put labelled fields on separate CRLF lines. The upper-case
		// GC...INFO functions below emit one LF-separated line per row, with ';' between fields,
		// so anything that splits them relies on that order of fields.
		String softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000)       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";

		// The network, processor, memory, disk, drive, physical drive, printer, port and USB
		// scripts all key on WORKSTATIONID = @ID and return VARCHAR(2000). The Details scripts
		// above return NVARCHAR(2000).
		String newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";
		String processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		String usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))RETURN @result END";

		// Contract rows are keyed on CONTRACTDETAILS.RESOURCEID and filtered by the helpdesk id of
		// MAINTENANCECONTRACT. The vendor name comes from SDORGANIZATION through VENDORDEFINITION.
		String contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+SDORGANIZATION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// Cost rows are keyed on RESOURCECOST.RESOURCEID. Cost and date are cast to VARCHAR(200)
		// before they are joined with ';'.
		String resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";
		// Software rows are filtered by SOFTWARELIST.helpdeskid, not by RESOURCES. Type and
		// category come through SOFTWARELIST.
		String softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END";

		// The script set is chosen from the server's major version, because SESSION_CONTEXT only
		// exists from major version 13.
		String dbVersion = DBUtilities.getInstance().getDbVersion();
		// With no version string the major version stays 10, which takes the context_info branch
		// below.
		Long sqlVersion = 10L;
		if (dbVersion != null) {
			// The first two characters of the version string are read as the major version, so
			// "15.0.2000" gives 15 and "13.0.5026" gives 13. Those two characters must be digits
			// for parseLong to succeed.
			sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
		}
		//Below major version 13 SESSION_CONTEXT is not available, so the helpdesk id is read from context_info
		if (sqlVersion < 13) {
			// In this branch the helpdesk id is read from context_info of the current session
			// (@@SPID). The caller must have set CONTEXT_INFO to that id on the same connection,
			// or no row matches.
			driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) RETURNS NVARCHAR(2000) AS BEGIN DECLARE @result NVARCHAR(2000)       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	  //No I18N
			newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";
			processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	//No I18N
			harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
			printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";//No I18N
			portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";//No I18N
			usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)RETURN @result END";//No I18N
			contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+SDORGANIZATION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID LEFT JOIN SDORGANIZATION ON SDORGANIZATION.ORG_ID=VENDORDEFINITION.VENDORID WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";	//No I18N
			resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";							//No I18N
			softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
		}

		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			// A single connection and statement are used for every drop and create, in the order
			// below.
			conn = DBUtilities.getInstance().getConnection("Get SQL columns"); //No I18N
			stmt = conn.createStatement();

			// Every object gets its own try, so a failed drop or create is printed and the loop
			// goes on with the next one. If the create fails after the drop succeeded, that
			// function stays absent until the next run.
			try {
				// The IF EXISTS guard lets this run repeatedly, since CREATE FUNCTION fails when
				// the name is already taken. The check matches on the name in sysobjects only.
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails"); //No I18N
				stmt.executeUpdate(softwareDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails"); //No I18N
				stmt.executeUpdate(processorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails"); //No I18N
				stmt.executeUpdate(keyboardDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails"); //No I18N
				stmt.executeUpdate(monitorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails"); //No I18N
				stmt.executeUpdate(driveDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The view is recreated ahead of from_unixtime and unix_timestamp, which read dd from
			// it on every call.
			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff"); //No I18N
				stmt.executeUpdate(dateDiff);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime"); //No I18N
				stmt.executeUpdate(fromUnixTime);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp"); //No I18N
				stmt.executeUpdate(unixTimeStamp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR"); //No I18N
				stmt.executeUpdate(hour);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE"); //No I18N
				stmt.executeUpdate(minute);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT"); //No I18N
				stmt.executeUpdate(dateformat);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO"); //No I18N
				stmt.executeUpdate(newtowkinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO"); //No I18N
				stmt.executeUpdate(processorinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}

			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO"); //No I18N
				stmt.executeUpdate(memorymoduleinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}

			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO"); //No I18N
				stmt.executeUpdate(harddiskinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO"); //No I18N
				stmt.executeUpdate(driveinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO"); //No I18N
				stmt.executeUpdate(physicaldriveinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO"); //No I18N
				stmt.executeUpdate(printerinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO"); //No I18N
				stmt.executeUpdate(portinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO"); //No I18N
				stmt.executeUpdate(usbinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS"); //No I18N
				stmt.executeUpdate(contractdetails);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST"); //No I18N
				stmt.executeUpdate(resourcecost);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO"); //No I18N
				stmt.executeUpdate(softwareinfo);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before the connection on every path, including after a
			// rethrow.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}

}
