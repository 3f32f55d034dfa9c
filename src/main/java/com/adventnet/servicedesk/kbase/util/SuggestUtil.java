/*
 * Finds announcements and solutions that match a request's text, renders them as suggestion
 * content for the requester acknowledgment mail, and counts per month the requests cancelled
 * because of auto-suggestions. getSuggestionsForAckMail is the mail entry point: it checks its
 * gating conditions, builds a search string from the request fields, asks for announcements and
 * solutions with a count of 3 each, and puts their combined markup in place of the
 * $AutoSuggestContent token in a configured template. The only shared state is the lazily created
 * singleton and the monthly AutoSuggestInfo rows, whose read-then-write is serialized on the class
 * lock.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SuggestUtil {
	private static Logger logger = Logger.getLogger(SuggestUtil.class.getName());
	/**
	 * Single shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static SuggestUtil suggestUtil = null;
	/**
	 * Separator placed after each term appended to the suggestion search string.
	 */
	private static String blankSpace = " ";
	
	/**
	 * Returns the cached instance, creating it on first use; null is returned only if construction
	 * throws.
	 */
	public static SuggestUtil getInstance() {
		try {
			if(suggestUtil == null) {
				suggestUtil = new SuggestUtil();
			}
			return suggestUtil;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occured while creating an instance of SuggestUtil:{0}",e);
			return null;
		}
	}
	
	/**
	 * Returns null unless Lucene search is enabled and both the full-text hit list and the
	 * viewability-filtered list are non-empty; in that case the filtered list is returned, and any
	 * exception is logged and also gives null.
	 */
	public ArrayList<Long> getAnnouncementIds(String searchstr, int count, Long userId) {
		logger.log(Level.INFO,"Search string: {0}", searchstr);
		ArrayList<Long> searchresult = null;
		try {
			ArrayList<Long> originallist = new ArrayList<Long>();
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			if(isEnableLucene) {
				Long moduleid = LuceneIndexUtil.getInstance().getSearchModuleID("Announcement");
				originallist = LuceneIndexUtil.getInstance().search(moduleid,searchstr);
				logger.log(Level.FINE,"Announcement list: {0}", originallist);
				if(originallist != null && !originallist.isEmpty()) {
					// Hits are narrowed to the announcements this user may view, with count passed
					// on to the filter, so the result can be shorter than the raw hit list.
					ArrayList<Long> validAnnounceList = AnnouncementUtil.getInstance().getViewableAnnounceIdsForRequester(originallist,count,userId);
					if(validAnnounceList != null && !validAnnounceList.isEmpty()) {
						searchresult = validAnnounceList;
					}
					logger.log(Level.FINE,"Top {0} of the validSet={1}",new Object[]{count,searchresult});
				}
			}
			return searchresult;
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while getting viewable announcement ids for requester {0}",e);
		}
		return searchresult;
	}
	
	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announceids, boolean trimmed) {
		JSONObject announceDetails = AnnouncementUtil.getInstance().getAnnouncementDetails(announceids,trimmed);
		return announceDetails;
	}
	
	/**
	 * Returns a string in all cases: the literal text "null" when nothing is found or an exception
	 * occurs, including a null callfrom, whose equalsIgnoreCase call throws and is caught.
	 */
	public String getSolutionIds(String callfrom, String searchstr, int count, Long userId) {
		logger.log(Level.INFO,"Search string: {0}", searchstr);
		try {
			JSONObject suggestedSolutions = SolutionUtil.getInstance().invokeSearchForSolutionSuggest(searchstr, count,userId);
			logger.log(Level.FINE,"JSON Object received for solutions: {0}", suggestedSolutions);
			if(suggestedSolutions != null && suggestedSolutions.length() > 0) {
				Iterator it = suggestedSolutions.keys();
				// For "submit" in any letter case, only the id of each suggestion is kept, in key
				// iteration order, with repeated ids collapsed by the set; e.g. ids 12, 40, 12
				// yield "[12, 40]".
				if(callfrom.equalsIgnoreCase("submit")) {
					LinkedHashSet topSolutions = new LinkedHashSet();
					while(it.hasNext()) {
						String key = (String)it.next();
						JSONObject currentObj = suggestedSolutions.getJSONObject(key);
						topSolutions.add(currentObj.get("id"));
					}
					logger.log(Level.FINE,"Top {0} of the validSet = {1}",new Object[]{count,topSolutions});
					return topSolutions.toString();
				} 
				// Any other caller gets the whole suggestion JSON as text.
				return suggestedSolutions.toString();
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while getting the Suggested Solution ids {0}",e);
		}
		return "null";
	}
	
	public JSONObject getSolutionDetailsAsJSON(ArrayList solnids,Long userId) {
		logger.log(Level.INFO,"Solution ids: {0}", solnids);
		try {
		JSONObject solutions = SolutionUtil.getInstance().suggestedSolutionsAsJsonObject(solnids,-1,false,false,userId);
		// An empty result is reported as null, the same as a failure, so callers need only a null
		// check.
		if(solutions == null || solutions.length() == 0) {
			return null;
		}
		logger.log(Level.FINE,"Solution JSON={0}",solutions);
		return solutions;
		}catch(Exception e){
		     logger.log(Level.SEVERE,"Exception while getting complete solution details as JSON:{0}",e);
		}
		return null;
	}
	
	/**
	 * Adds one cancellation to the AutoSuggestInfo row for the month of time, given in
	 * milliseconds, creating the row when it is absent; returns true on success and false when any
	 * step throws.
	 */
	public boolean setRequestCancellationTime(Long time, String module) {
		// The select and the later update or insert form one read-modify-write, so the class lock
		// keeps two calls in this JVM from reading the same count and losing an increment.
		synchronized(SuggestUtil.class) {
		try {
			logger.log(Level.INFO,"REQUEST CANCELLED DUE TO AUTO SUGGEST from module="+module+" at "+new Date(time).getTime());
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(time));
			Integer year= cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so a March timestamp gives 2 and is stored as 3.
			Integer month = cal.get(Calendar.MONTH)+1;

			SelectQuery squery = new SelectQueryImpl(Table.getTable("AutoSuggestInfo"));
			squery.addSelectColumn(Column.getColumn("AutoSuggestInfo","ID"));
			squery.addSelectColumn(Column.getColumn("AutoSuggestInfo","ANNOUNCEMENT_COUNT"));
			squery.addSelectColumn(Column.getColumn("AutoSuggestInfo","SOLUTION_COUNT"));
			Criteria c1 = new Criteria(new Column("AutoSuggestInfo","YEAR"),year,QueryConstants.EQUAL);
			Criteria c2 = new Criteria(new Column("AutoSuggestInfo","MONTH"),month,QueryConstants.EQUAL);
			squery.setCriteria(c1.and(c2));
			DataObject dob = DataAccessUtil.getInstance().get(squery);
			// Set to 1 when at least one row exists for the month; if several rows match, the
			// counts from the last row read are used.
			int flag=0;
			Long announcecount = 0L;
			Long solutioncount = 0L;
			if(dob.containsTable("AutoSuggestInfo")) {
				Iterator it = dob.getRows("AutoSuggestInfo");
				while(it.hasNext()) {
					flag=1; //Already present data found so update should be performed
					Row r=(Row) it.next();
					announcecount = (Long)r.get("ANNOUNCEMENT_COUNT");
					solutioncount = (Long)r.get("SOLUTION_COUNT");
					logger.log(Level.INFO,"Present count in database- Announcement Count="+announcecount+" Solution Count="+solutioncount);
				}
			}

			if(flag == 1) {
				UpdateQuery uquery=new UpdateQueryImpl("AutoSuggestInfo");
				// The update uses the same year and month criteria as the select, so it targets
				// the row just read.
				c1 = new Criteria(new Column("AutoSuggestInfo","YEAR"),year,QueryConstants.EQUAL);
				c2 = new Criteria(new Column("AutoSuggestInfo","MONTH"),month,QueryConstants.EQUAL);
				uquery.setCriteria(c1.and(c2));
				// The new absolute value, read count plus one, is written, e.g. 4 becomes 5; a
				// module other than these two sets no column here and inserts a row with only YEAR
				// and MONTH below.
				if(module.equalsIgnoreCase("announcement")) {
					announcecount = announcecount +1;
					uquery.setUpdateColumn("ANNOUNCEMENT_COUNT",announcecount);
				} else if(module.equalsIgnoreCase("solution")) {
					solutioncount = solutioncount +1;
					uquery.setUpdateColumn("SOLUTION_COUNT",solutioncount);
				}
				DataAccessUtil.getInstance().update(uquery);
			} else {
				Row r=new Row("AutoSuggestInfo");
				r.set("YEAR",year);
				r.set("MONTH",month);
				// A new month starts at 1 for the module that triggered the call and 0 for the
				// other counter.
				if(module.equalsIgnoreCase("announcement")) {
					r.set("ANNOUNCEMENT_COUNT",new Long(1));
					r.set("SOLUTION_COUNT",new Long(0));
				} else if(module.equalsIgnoreCase("solution")) {
					r.set("ANNOUNCEMENT_COUNT",new Long(0));
					r.set("SOLUTION_COUNT",new Long(1));
				}
				DataObject dob1 = DataAccessUtil.getInstance().constructDataObject();
				dob1.addRow(r);
				dob1 = DataAccessUtil.getInstance().add(dob1);
			}
			return true;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error occured while persisting AutoSuggest info {0}",e);
			return false;
		}
		}
	}
	/**
	* This method will construct the suggestionContent that need to be incorporated 
	* in the requester acknowledgment mail
	* @param dObject Instance of DataObject that contains the basic request details.
	* @return String contains the suggestions.
	*/
	public String getSuggestionsForAckMail (DataObject dObject){
		try {
			String result = null;
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			String autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled","ShowSuggestionsToRequesters");
			String isService = NotificationStringParser.getInstance().getParsedString(dObject, "IsCatalogTemplate");
			// A missing or non-numeric creator id makes parseLong throw, which is caught below and
			// gives null.
			Long userId = Long.parseLong(NotificationStringParser.getInstance().getParsedString(dObject, "CreatedById"));
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// All four conditions must hold; the config value must be exactly "true" and the
			// catalog flag exactly "false", since these are case-sensitive string comparisons.
			if(isEnableLucene && "true".equals(autoSugg) && "false".equals(isService) && "Requester".equalsIgnoreCase(userType)){
				String searchString = getSearchStringForAckMail (dObject);
				if (searchString != null && !searchString.equals("")) {
					String oboUserId = NotificationStringParser.getInstance().getParsedString(dObject, "OBOUserId");
					// A non-empty OBOUserId replaces the creator's id, so visibility filtering of
					// suggestions uses that user instead.
					if (oboUserId != null && !oboUserId.equals("")){
						userId = Long.parseLong(oboUserId);
					}
					Boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
					String announce = getAnnouncementStringForAckMail (searchString, userId, isHtmlEnabled);
					String soln = getSolutionStringForAckMail (searchString, userId, isHtmlEnabled);
					logger.log(Level.FINE,"announce= {0} \n soln= {1}",new Object[]{announce, soln});
					// When both lookups return null, the result stays null and no suggestion
					// content is added to the mail.
					if(announce != null || soln != null){
						// A missing part becomes empty so concatenation never inserts the text
						// "null".
						announce = announce == null ? "" : announce;		
						soln = soln == null ? "" : soln;
						String suggestTokenDef = GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken","ShowSuggestionsToRequesters");
						// Every occurrence of the token is replaced, announcements first and
						// solutions after; e.g. "See $AutoSuggestContent" with parts "A" and "S"
						// becomes "See AS", and a template without the token leaves result null.
						while(suggestTokenDef.indexOf("$AutoSuggestContent")>=0) {
							int suggestindex = suggestTokenDef.indexOf("$AutoSuggestContent");
							suggestTokenDef = (suggestTokenDef.substring(0,suggestindex)).concat(announce).concat (soln).concat(suggestTokenDef.substring(suggestindex + "$AutoSuggestContent".length(),suggestTokenDef.length()));
							result = suggestTokenDef;
						} //end of while()
						logger.log(Level.INFO,"$AutoSuggest result: {0}", result);
					}
				} // end of if (searchString != null )
			}
			return result;
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occured while constructing suggestion content for requester acknowledgment mail:: {0}",e);
			e.printStackTrace();
		}
		return null;
	}
	
   /**
	* This method will return the string that contains the search string for generating suggestions 
	* to the requester acknowledgment mail
	* @param dObject Instance of DataObject that contains the basic request details.
	* @return String containing the search string for Announcement/Solution search.
	*/
	public String getSearchStringForAckMail (DataObject dObject) {
		try {
			// Terms are appended in a fixed order: category, subcategory and item (each only when
			// non-empty after trimming), then title, then description when enabled.
			String searchString = new String ();
			String csiEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CSI_Include","ShowSuggestionsToRequesters");
			String descEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description_Include","ShowSuggestionsToRequesters");
			// Category fields are included only when the config value is exactly "true".
			if(csiEnabled.equals("true")){
				String[] fields = {"Category", "SubCategory", "Item"};
				for(String currentField : fields){
					String temp = NotificationStringParser.getInstance().getParsedString(dObject, currentField).trim();
					// Empty fields are skipped so they add no extra separators; e.g. "Hardware",
					// "" and "Mouse" with title "Broken" give "Hardware Mouse Broken".
					if(temp != null && !temp.equals("")){
						searchString = searchString.concat(temp).concat(blankSpace);
					}//end of if()
				}//end of for
			}//end of if()
			searchString = searchString.concat(NotificationStringParser.getInstance().getParsedString(dObject, "Title")).concat(blankSpace);
			if(descEnabled.equals("true")) {
				searchString = searchString.concat(NotificationStringParser.getInstance().getParsedString(dObject, "Description"));
			}//end of if()
			// HTML tags from the title or description are removed and outer spaces trimmed before
			// the text is used as a search query.
			searchString = ServiceDeskUtil.getInstance().getHTMLStrippedValue(searchString).trim();
			logger.log(Level.INFO,"SearchString for suggestion search:: {0}" ,searchString);
			return searchString;
		} catch (Exception e){
			logger.log(Level.SEVERE,"Exception occured while constructing the search string for Suggestions search:: {0}", e);
		}
		return null;
	}//end of getSearchStringForAckMail()
	
	/**
	* This method will return the string that contains the Announcements to be included 
	* in the requester acknowledgment mail
	* @param searchString String containing the query string for generating Announcements.
	* @param userId Long containing the UserId of the Requester.
	* @param isHtmlEnabled whether the announcements are formatted as HTML or as plain links
	* @return String containing the Searchresult of Announcements.
	*/
	public String getAnnouncementStringForAckMail (String searchString, Long userId, Boolean isHtmlEnabled){
		try{
			String announce = null;
			// Asks for announcements with a count of 3, already filtered for what this user may
			// view.
			ArrayList<Long> announceIds = getAnnouncementIds(searchString, new Integer(3), userId);
			logger.log(Level.FINE,"Announceids:{0}", announceIds);
			if(announceIds != null && !announceIds.isEmpty()){
				JSONObject announceDetails = getAnnouncementDetailsAsJSON(announceIds, true);
				logger.log(Level.FINE,"AnnounceDetails:{0}", announceDetails);
				// If details come back empty although ids were found, announce stays null and the
				// mail gets no announcement part.
				if(announceDetails != null && announceDetails.length() > 0){
					String proto = HdServiceDeskUtil.getInstance().getScheme();
					String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
					// Absolute links are required because the text is read in a mail client,
					// outside the web application.
					String url = proto + "://" + webAddr;
					announce = new String();
					// Iterating the id list, not the JSON keys, keeps the announcements in the
					// order the search returned them.
					for(int i = 0; i<announceIds.size(); i++){
						// Details are keyed as "key" followed by the id, e.g. id 7 is stored under
						// "key7"; an id without an entry makes the lookup throw, and the method
						// then returns null.
						String key = "key".concat( announceIds.get(i).toString());
						JSONObject announceObj = (JSONObject) announceDetails.get(key);
						Long id = (Long) announceObj.get("id");
						String title = (String) announceObj.get("title");
						String description = (String) announceObj.get("description");
						if(isHtmlEnabled) {
							// HTML mode shows an icon referenced by content id AnnounceIcn, a
							// linked title and the trimmed description.
							announce = announce.concat("<div><table><tr><td><img width='15' height='15' src='cid:AnnounceIcn' style='padding-right:8px;padding-left:8px;'></td><td style='line-height:20px;'><a href='"+url+"/AnnounceView.do?id="+id+"&select=1&from=show'>"+title+"</a><br>"+description+"</td></tr></table></div>");
						}
						else {
							// Plain mode gives one link per line with no title or description.
							announce = announce.concat(url+"/AnnounceView.do?id="+id+"&select=1&from=show"+"\n");
						}
					} // end of for()
				} //end of if (announceDetails != null && announceDetails.length() > 0)
				logger.log(Level.FINE,"Announcement String: {0}", announce);
			} //end if (announceIds != null && !announceIds.isEmpty())
			return announce;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while constructing Announcement string for suggestions:: {0}", e);
		}
		return null;
	}
	
   /**
	* This method will return the string that contains the Solutions to be included 
	* in the requester acknowledgment mail
	* @param searchString String containing the query string for generating Solutions.
	* @param userId Long containing the UserId of the Requester.
	* @param isHtmlEnabled whether the solutions are formatted as HTML or as plain links
	* @return String containing the Searchresult of Solutions.
	*/
	public String getSolutionStringForAckMail (String searchString, Long userId, Boolean isHtmlEnabled) {
		try{
			String soln = null;
			// Unlike the announcement search, the solution search receives the text with a
			// "keyword:" prefix.
			searchString = "keyword:".concat(searchString);
			// A count of 3 is passed along with the user id, as for announcements.
			JSONObject solutionDetails = SolutionUtil.getInstance().invokeSearchForSolutionSuggest(searchString, new Integer(3), userId);
			logger.log(Level.FINE,"SolutionDetails:{0}", solutionDetails);
			if(solutionDetails != null && solutionDetails.length() > 0){
				String proto = HdServiceDeskUtil.getInstance().getScheme();
				String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
				String url = proto + "://" + webAddr;
				soln = new String();
				// Solutions are emitted in the JSON object's key iteration order.
				Iterator solutionIds = solutionDetails.keys();
				while(solutionIds.hasNext()) {
					String key = solutionIds.next().toString();
					JSONObject solutionObj = (JSONObject) solutionDetails.get(key);
					// The id arrives as a string and is parsed to a Long; a non-numeric id throws
					// and the method returns null.
					Long id = Long.parseLong((String) solutionObj.get("id"));
					String title = (String) solutionObj.get("title");
					String description = (String) solutionObj.get("description");
					if(isHtmlEnabled) {
						// Same layout as the announcement block, with the SolnIcn content-id icon
						// and a link to the solution view.
						soln = soln.concat("<div><table><tr><td><img width='13' height='15' src='cid:SolnIcn' style='padding-right:8px;padding-left:8px;'></td><td style='line-height:20px;'><a href='"+url+"/AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+id+"'>"+title+"</a><br>"+description+"</td></tr></table></div>");
					}
					else {
						soln = soln.concat(url+"/AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+id+"\n");
					}
				} // end of while()
				logger.log(Level.FINE,"Solution String: {0}", soln);
			} //end if (solutionDetails != null && solutionDetails.length() > 0)
			return soln;
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception occured while constructing Solution content for suggestions:: {0}", e);
		}
		return null;
	}
}
