/*
 * Decides whether content may be shown, based on where the server is. It takes the server time
 * zone from global config, or else the JVM default, which it then stores. It maps that zone to a
 * country, and the country to its regions, through two database tables with a cache in front of
 * each. The regions and country are then tested against include and exclude lists. The static
 * helpers format, parse and build calendars in a user's stored time zone, and build UTC or IST
 * time strings.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeZoneUtil {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static TimeZoneUtil timeZoneUtil = null;
	private static final Logger LOGGER = Logger.getLogger(TimeZoneUtil.class.getName());
	/**
	 * Compared by exact String equals against the COUNTRYNAME read for the server zone, so
	 * spelling and case must match the table values.
	 */
	private static String[] salesIQTimeZoneAllowedList = {"United States", "United Kingdom", "Australia", "India"};
	
	private TimeZoneUtil(){
		LOGGER.log(Level.FINE, "TimeZoneUtil class has been instantiated");
	}

	public static TimeZoneUtil getInstance(){
		if(timeZoneUtil==null){
			timeZoneUtil = new TimeZoneUtil();
		}
		return timeZoneUtil;
	}

	/**
	 * Returns the stored Server_Timezone, or the JVM default zone ID when none is stored.
	 */
	public String retrieveTimeZone(){
		String zoneName = null;
		try{
			zoneName = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		}
		catch(Exception e){	
			LOGGER.log(Level.SEVERE, "Unable to fetch Server_Timezone from GLOBALCONFIG table in the method retrieveTimeZone: {0}", e.getMessage());
		}
		finally{
			// The finally block runs both after a successful read and after a failed one, so a
			// config error also falls back to the default zone. That default is written back so
			// later calls read the same value.
			if(zoneName == null || zoneName.equals("")){
				zoneName = TimeZone.getDefault().getID();
				try{
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", zoneName);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE, "Unable to set Server_Timezone into GLOBALCONFIG table in the method retrieveTimeZone: {0}", e.getMessage());
				}
			}
		}
		return zoneName;
	}

	/**
	 * Returns COUNTRYNAME from the row whose ZONENAME equals zoneName. Returns null when no row
	 * matches or the query throws.
	 */
	public String retrieveCountryDB(String zoneName){
		String countryName = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ZoneCountryMappingDefinition"));
			sq.addSelectColumn(Column.getColumn("ZoneCountryMappingDefinition", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("ZoneCountryMappingDefinition", "ZONENAME"), zoneName, QueryConstants.EQUAL));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			// getRow takes the first matching row, so if several rows share a zone, only one
			// country is used.
			if(dataObject.containsTable("ZoneCountryMappingDefinition")){
				Row row = dataObject.getRow("ZoneCountryMappingDefinition");
				countryName = (String)row.get("COUNTRYNAME");
			}
		}
		catch(DataAccessException d){
			LOGGER.log(Level.SEVERE, "DataAccessException thrown in the method retrieveCountryDB: {0}", d.getMessage());
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception thrown in the method retrieveCountryDB: {0}", e.getMessage());
		}
		return countryName;
	}

	/**
	 * The cache key does not include zoneName, so once a country is cached it is returned for any
	 * zone passed in.
	 */
	public String retrieveCountry(String zoneName){
		String countryName = null;
		try{
			countryName = (String) CacheUtil.getFromCache("ZONE_COUNTRY_MAPPING");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Unable to fetch Server Country from cache in the method retrieveCountry: {0}", e.getMessage());
		}
		finally{
			// An empty or missing cached value falls through to the database, and that result is
			// cached even when it is null.
			if(countryName == null || countryName.equals("")){
				countryName = retrieveCountryDB(zoneName);
				try{
					CacheUtil.addToCache("ZONE_COUNTRY_MAPPING", countryName, null);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE, "Unable to set Server Country into cache in the method retrieveCountry: {0}", e.getMessage());
				}
			}
		}
		return countryName;
	}

	/**
	 * Collects the REGIONNAME of every row for this country. It returns an empty list when none
	 * match.
	 */
	public ArrayList<String> retrieveRegionsDB(String countryName){
		ArrayList<String> regionNames = null;
		try{
			// The list exists before the query, but a failed query returns null so that
			// retrieveRegions treats it as a miss.
			regionNames = new ArrayList<String>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CountryRegionMappingDefinition"));
			sq.addSelectColumn(Column.getColumn("CountryRegionMappingDefinition", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("CountryRegionMappingDefinition", "COUNTRYNAME"), countryName, QueryConstants.EQUAL));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			Iterator iter = dataObject.getRows("CountryRegionMappingDefinition");
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				regionNames.add((String)row.get("REGIONNAME"));
			}
		}
		catch(DataAccessException d){
			LOGGER.log(Level.SEVERE, "DataAccessException thrown in the method retrieveRegionsDB: {0}", d.getMessage());
			regionNames = null;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception thrown in the method retrieveRegionsDB: {0}", e.getMessage());
			regionNames = null;
		}
		return regionNames;
	}

	/**
	 * Uses one fixed cache key, like retrieveCountry, so the cached list is returned whatever
	 * countryName is. Only null counts as a miss, so a cached empty list is kept and used.
	 */
	public ArrayList<String> retrieveRegions(String countryName){
		ArrayList<String> regionNamesList = null;
		try{
			regionNamesList = (ArrayList<String>) CacheUtil.getFromCache("COUNTRY_REGION_MAPPING");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Unable to fetch Server Regions from cache in the method retrieveRegions: {0}", e.getMessage());
		}
		finally{
			if(regionNamesList == null){
				regionNamesList = retrieveRegionsDB(countryName);
				try{
					CacheUtil.addToCache("COUNTRY_REGION_MAPPING", regionNamesList, null);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE, "Unable to set Server Regions into cache in the method retrieveRegions: {0}", e.getMessage());
				}
			}
		}
		return regionNamesList;
	}

	/**
	 * A null include list means no restriction, so the result is true. Null regions with a
	 * non-null list give false. Otherwise it is true if any region equals any entry; for example,
	 * regions [Europe] against include [Asia, Europe] gives true.
	 */
	public Boolean checkRegionIncludeList(ArrayList<String> regionNames, ArrayList<String> regionIncludeArray){
		if(regionIncludeArray==null){
			return true;
		}
		if(regionNames==null){
			return false;
		}
		for(String region: regionNames){
			for(int i=0;i<regionIncludeArray.size();i++){
				if(region.equals(regionIncludeArray.get(i))){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null exclude list excludes nothing. A null country counts as excluded, so an unmapped
	 * server is hidden whenever an exclude list is given.
	 */
	public Boolean checkCountryExcludeList(String countryName, ArrayList<String> countryExcludeList){
		if(countryExcludeList==null){
			return false;
		}
		if(countryName==null){
			return true;
		}
		for(int i=0;i<countryExcludeList.size();i++){
			if(countryName.equals(countryExcludeList.get(i))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Chains the lookups: zone, then country, then regions. Regions are looked up only when a
	 * country was found, so an unknown country reaches the list checks with null regions.
	 */
	public Boolean isDisplayable(ArrayList<String> regionIncludeList, ArrayList<String> countryExcludeList){
		ArrayList<String> regionNames = null;
		String zoneName = retrieveTimeZone();
		String countryName = retrieveCountry(zoneName);
		if(countryName != null){
			regionNames = retrieveRegions(countryName);
		}
		// A first region of "ALL" returns true before either list is consulted, so country
		// exclusions do not apply to it.
		if(regionNames!=null && !regionNames.isEmpty() && regionNames.get(0).equals("ALL")){
			return true;
		}
		// Shown only when included by region and not excluded by country. For example, regions
		// [Asia] with include [Asia] and exclude [India], for the country India, gives false.
		Boolean isIncludedInRegionList = checkRegionIncludeList(regionNames, regionIncludeList);
		if(isIncludedInRegionList){
			Boolean isExcludedInCountryList = checkCountryExcludeList(countryName, countryExcludeList);
			if(isExcludedInCountryList){
				return false;
			}
			else{
				return true;
			}
		}
		else{
			return false;
		}
	}

	/**
	 * A positive value formats that instant in UTC; zero or a negative value formats the current
	 * time in IST instead. Fields are not zero padded, so seven minutes prints as 7. A null
	 * argument throws NullPointerException when it is unboxed for the comparison.
	 */
	public static String getTimeAsString(Long timeInMilliSeconds) {
		String currentTimeString = null;
		if(timeInMilliSeconds > 0){
			TimeZone timezone = TimeZone.getTimeZone("UTC");
			Calendar calendar = Calendar.getInstance(timezone);
			calendar.setTimeInMillis(timeInMilliSeconds);
			currentTimeString=calendar.get(Calendar.DAY_OF_MONTH)+"-"+calendar.getDisplayName(calendar.MONTH, Calendar.SHORT, Locale.US)+"-"+calendar.get(Calendar.YEAR)+" "+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
		}
		else{
			TimeZone timezone = TimeZone.getTimeZone("IST");
			Calendar calendar = Calendar.getInstance(timezone);
			currentTimeString=calendar.get(Calendar.DAY_OF_MONTH)+"-"+calendar.getDisplayName(calendar.MONTH, Calendar.SHORT, Locale.US)+"-"+calendar.get(Calendar.YEAR)+" "+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
		}
		return currentTimeString;
	}
	
	public Long getCurrentTimeInISTMillis(){
		TimeZone serverTimezone = TimeZone.getDefault();
		TimeZone timeZone = TimeZone.getTimeZone("IST");
		// shift the current time from the server's offset to the IST offset
		Long presentTime = new Date().getTime();
		// With the server at UTC (offset 0) and IST at +5:30, 19,800,000 ms are added. The result
		// is therefore a shifted millisecond value, not the current instant.
		Long currentDateTime = presentTime - serverTimezone.getOffset(presentTime) + timeZone.getOffset(presentTime);
		return currentDateTime;
	}
	
	/**
	 * True only when the server's mapped country exactly matches an allowed entry. An unmapped
	 * zone gives false.
	 */
	public Boolean checkSalesIQTimeZoneVisibility(){
		String serverTimezone = retrieveTimeZone();
		String serverCountryName = retrieveCountry(serverTimezone);
		if(serverCountryName==null){
			return false;
		}
		for(int i=0;i<salesIQTimeZoneAllowedList.length;i++){
			if(serverCountryName.equals(salesIQTimeZoneAllowedList[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the user lookup throws or returns null, the formatter keeps the JVM default zone.
	 */
	public static String getDatePersonalized(Long millisecond, String format, Long userID){
		DateFormat formatter = new SimpleDateFormat(format);
		String timeZone = null;
		try{
			timeZone = ResourcesUtil.getInstance().getUserTimeZone(userID);	
		}	
		catch(Exception e)	
		{	
			e.printStackTrace();	
		}	
		if(timeZone != null){
			// An unrecognised zone ID makes TimeZone.getTimeZone return GMT rather than failing.
			TimeZone tz  = TimeZone.getTimeZone(timeZone);
			formatter.setTimeZone(tz);
		}
		return formatter.format(new Date(millisecond));
	}

	/**
	 * Parses date with the same user zone rules as getDatePersonalized. A ParseException from
	 * parse propagates to the caller, so the -1 value is never returned.
	 */
	public static Long getMilliSecondsPersonalized(String date,String format, Long userID) throws Exception{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		String timeZone = null;
		try{
			timeZone = ResourcesUtil.getInstance().getUserTimeZone(userID);	
		}	
		catch(Exception e)	
		{	
			e.printStackTrace();	
		}	
		if(timeZone != null){
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		} 
		Long millisecond = -1L;
		millisecond =  formatter.parse(date).getTime();
		return millisecond;
	}

	/**
	 * The calendar starts at the current time in the given locale. Setting the user's zone changes
	 * the zone its fields are read in, not the instant.
	 */
	public static Calendar getCalendarPersonalized(Locale locale, Long userID){
		Calendar calendar = new GregorianCalendar(locale);
		String timeZone = null;
		try{
			timeZone = ResourcesUtil.getInstance().getUserTimeZone(userID);	
		}	
		catch(Exception e)	
		{	
			e.printStackTrace();	
		}	
		if(timeZone != null){
			calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return calendar;
	}
		
}
