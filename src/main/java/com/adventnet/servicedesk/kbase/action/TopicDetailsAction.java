/*
 * Serves the solutions tab. It either records the topic the user picked or runs a solution search.
 * execute fills the request with the selectable views, then looks for a search text in the
 * forwardedFromSearch attribute or the raw query string. Without search text it stores the chosen
 * topic id and forwards to the list. With search text it calls invokeSearch. invokeSearch turns
 * the text into a wildcard string (getSearchString, splitWord, getKeyWords), asks Lucene for
 * matching solution ids and leaves a SOLUTIONID IN criteria in request attributes for the search
 * details page.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.kbase.form.SolutionHomeForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopicDetailsAction extends Action{

	/**
	 * Holds the single instance handed out by getInstance, created on its first call.
	 */
	private static TopicDetailsAction topicDetailsAction = null;
	
	private static Logger logger = Logger.getLogger(TopicDetailsAction.class.getName());
	
	public static TopicDetailsAction getInstance() throws Exception{
		if (topicDetailsAction == null){
			topicDetailsAction = new TopicDetailsAction();
		}
		return topicDetailsAction;
	}
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
        logger.log(Level.INFO, "Topic details action invoked.");
        SolutionHomeForm solForm = (SolutionHomeForm)form;
        
        // Keys are view names and values are localized labels. Technicians get four approval-state
        // views in addition to AllSolutions.
        TreeMap viewList = new TreeMap(new CompareImpl());
        viewList.put("AllSolutions", bnd.getString("sdp.solution.listview.allsolutions"));
        if("Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {
        	viewList.put("AllApprovedSolutions", bnd.getString("sdp.solution.listview.approvedsolutions"));
        	viewList.put("Approval_PendingSolutions", bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
        	viewList.put("AllUnApprovedSolutions", bnd.getString("sdp.solution.listview.unapprovedsolutions"));
        	viewList.put("RejectedSolutions", bnd.getString("sdp.solution.listview.rejectedsolutions"));
        }
        request.setAttribute("defaultViews", viewList);
		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
        request.setAttribute("viewName", (String)request.getAttribute("viewName"));
        // With no viewName attribute the form falls back to the AllSolutions view.
        if(request.getAttribute("viewName") != null)
        {
           	solForm.setViewName((String)request.getAttribute("viewName"));
        }
		else
        {
        	solForm.setViewName("AllSolutions");
        }
        // The request attribute takes precedence. Only when it is absent is the raw query string
        // scanned for a parameter whose name starts with forwardedFrom, and the last such
        // parameter wins. For example, "id=3&forwardedFrom=vpn%20setup" yields "vpn setup".
        String forwardedFrom = (String) request.getAttribute("forwardedFromSearch");
        if(forwardedFrom == null){
        	String params[] = null;
        	try {
				if(request.getQueryString() != null) {
					params = request.getQueryString().split("&");
					for(int i=0;i<params.length;i++) {
						if(params[i].startsWith("forwardedFrom")) {
							// A parameter with no "=" value makes split("=")[1] throw. The catch
							// below logs it and keeps whatever value was found before.
							forwardedFrom = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
							logger.log(Level.FINE, "forwardedFrom from URLdecode = "+forwardedFrom);
						}
					}
				}	
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception occurred while Parsing thr request parameters : ", e);
			} 
        }
        
        if(forwardedFrom == null)
        {
	        // No search text and no id: the plain solutions list is shown.
	        if(request.getParameter("id")==null)
	        {
	        	 return mapping.findForward("showSolutionsList"); 
             }
	        else
	        {
	        	Long id = null;
	        	try{
	        		// A non-numeric id is answered with the AuthError forward rather than an
	        		// exception.
	        		id=new Long(request.getParameter("id"));
	        	}
	        	catch(NumberFormatException nfe){
	        		return mapping.findForward("AuthError");			       
	        	}
	        	logger.log(Level.FINEST, "id from the parameter is {0}", id);
	        	// A logged-in user gets the topic saved as a preference, and id 0 clears it.
	        	// Otherwise the id is kept in the session.
	        	if(HdServiceDeskUtil.getInstance().getUserId() != null){
	        	  	if(id!=null)
	        	   	{
	        	   		if(id.longValue()==0L)
		          		{
	        	   			ServiceDeskUtil.getInstance().setUserPreference(request, "PerferedTopicId", null);
		    	       	}
		    	       	else
		    	       	{
		    	       		ServiceDeskUtil.getInstance().setUserPreference(request, "PerferedTopicId", id.toString());
		    	       	}
	        	   	}
	           	}
	        	else{
	        			request.getSession().setAttribute("TopicId", id);
	        	}
	        	solForm.setChooseTopic(id.toString());
	        	request.setAttribute("TopicId",id);
	        }
        	
        }
        else{
        logger.log(Level.INFO,"Forwarded from : {0}",forwardedFrom);
        
        if(forwardedFrom != null ){
        	// Invoke search with the forwarded string
        	logger.log(Level.INFO,"Going to search with string : {0}",forwardedFrom);
        	
        	request.setAttribute("SearchString",forwardedFrom);
        	try {
        		invokeSearch(forwardedFrom,request,null);
        	}catch(Exception e) {
        		logger.log(Level.INFO,"Exception occuered while search"+e);
        	}
        	// The action is recorded with user type 1 for technicians and 2 for everyone else.
        	int userType = 2;
    		if("Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {
    			userType = 1;
    		}
    		StoreActionsUtil.getInstance().storeAction("Search Solution", null, userType);
        }
        }
    	// The topic-id path also ends here; only a missing id returns earlier.
    	return mapping.findForward("showSearchDetails");
		
	}
	
	/**
	 * Worked example: one "two three" four gives [one, "two three", four]. The phrase keeps its
	 * quotes, and every element is lowercased. With an unclosed quote, as in a "b c, the text
	 * after the quote up to the next space is taken without the quote, giving [a, b, c]. Null
	 * input returns null.
	 */
	private List splitWord(String word){
    	
    	/*
    	 * If there are "" in search string, consider the whole string as one element 
    	 * untill another " occurs. All textbetween quotes should be searched as it is.
    	 * 
    	 * All the string inbetween " is considered as one string.
    	 * 
    	 * For example,one two "three four five six" seven,the above method will return 
    	 * the List having the following elements.
    	 * 
    	 * one
    	 * two
    	 * "three four five six"
    	 * seven
    	 */
    	
    	//first of all check whether the search string contains ".
    	if(word==null)
    	{
    		return null;
    	}
    	int index = word.indexOf("\"");
    	List words=new ArrayList();
    	if(index == -1){
    		//" doesnt occur get the keywords in the search string seperated by space.
    		words.addAll(getKeyWords(word));
    	}
    	else{
    		//if index != 0 then seperately take all the keywords between 0 and index.
    		
    		if(index > 0){
	    		String keyWord=word.substring(0,index);
	    		keyWord=keyWord.trim();
	    		if(!keyWord.equals(" ")){
	    			
	    			words.addAll(getKeyWords(keyWord));
	    		}
    		}
    		//" occurs so find the next location of "
    		int nextIndex = 0;
    		
    		// Each pass handles one opening quote. nextIndex ends on the closing quote, or on the
    		// space or end of string used when no closing quote exists.
    		while(index != -1){
	    		nextIndex = word.indexOf("\"",index+1);
	    		if(nextIndex == -1){
	    			// closing " not found, so take the text up to the next space as one keyword.
	    			nextIndex = word.indexOf(" ",index+1);
	    			if(nextIndex == -1){
	    				//no spaces any more
	    				nextIndex = word.length();
	    			}
	    			String keyWord=word.substring(index+1,nextIndex);
	    			if(!keyWord.trim().equals("")){
	    				words.add(keyWord.toLowerCase());
	    			}
	    		}
	    		else{
	    			String keyWord=word.substring(index,nextIndex+1);
	    			if(!keyWord.trim().equals("")){
	    				words.add(keyWord.toLowerCase());
	    			}
	    		}
	    		
	    		
	    		//search for next occurance of "
	    		index = word.indexOf("\"",nextIndex+1);
	    		
	    		if(index != -1){
	    			// A gap of more than one character means plain words sit between the closing
	    			// quote and the next opening quote. Those words are split on whitespace like
	    			// the prefix.
	    			int diff = index - nextIndex;
		    		if(diff > 1){
		    			//take the keywords from last " upto next "
		    			String keyWord = word.substring(nextIndex+1,index);
		    			keyWord=keyWord.trim();
		    			if(!keyWord.equals(" ")){
		    				words.addAll(getKeyWords(keyWord));
		    			}
		    		}
	    		}
    		}
    		
    		// Words after the last quoted part are added here. When nextIndex reached the end of
    		// the string, nothing is left to add.
    		if(nextIndex != -1 && nextIndex != word.length()){
    			String keyWord=word.substring(nextIndex+1,word.length());
    			keyWord=keyWord.trim();
	    		if(!keyWord.equals(" ")){
	    			
	    			words.addAll(getKeyWords(keyWord));
	    		}
    		}
    	}
    	
    	return words;
    }//splitWord ends here
	
	/**
	 * Splits on whitespace with StringTokenizer and lowercases each token. Blank input gives an
	 * empty list.
	 */
	private static List getKeyWords(String word){
		List keyWords = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(word);
		while(tokenizer.hasMoreTokens()){
			String keyWord = tokenizer.nextToken();
			keyWords.add(keyWord.toLowerCase());
		}
		
		return keyWords;
	}
	
    /**
     * Phrases (elements containing a quote) pass through as they are, and other words are wrapped
     * in asterisks, all joined by single spaces. For example, [one, "two three", four] becomes
     * *one* "two three" *four*. An empty word list returns null.
     */
    private String getSearchString(String searchWord){
    	List splitWords = splitWord(searchWord);
    	String searchString = null;
    	
    	for(int i=0;i<splitWords.size();i++){
    		String word = (String)splitWords.get(i);
    		if(searchString != null){
    			//wildcards need not be added if the data is a phrase.(data between ")
    			if(word.indexOf("\"") != -1){
    				searchString = searchString+" "+word;
    			}
    			//wildcards should be added
    			else{
    				searchString = searchString+" *"+word+"*";
    			}
    		}
    		else{
	    		if(word.indexOf("\"") != -1){
	    			searchString = word;
				}
				else{
					searchString = "*"+word+"*";
				}
    			
    		}
    	}
    	logger.log(Level.INFO,"searchString : {0}",searchString);
    	return searchString;
    }
    
	public void invokeSearch(String forwardedFrom, HttpServletRequest request, ViewContext viewCtx)
			throws Exception {
		// The wildcard string is only published as the searchString attribute; Lucene below
		// receives the raw text.
		String searchString = getSearchString(forwardedFrom);
		Long moduleID;
    	HashMap searchoutput = null;
    	boolean isLuceneSearch = false;
    	Criteria criteria = null;
    	ArrayList<String> associatedSolutionIDs = new ArrayList<String>();
    	// Optional list of solution ids supplied by the caller. The ids are converted to strings
    	// for the Lucene search call.
    	ArrayList<Long> associatedSolution = (ArrayList<Long>) request.getAttribute("associatedSolutionIDs");
    	Long start_index = null;
    	Long end_index = null;
    	if(associatedSolution != null && !associatedSolution.isEmpty()) {
    		for(Long id : associatedSolution) {
    			associatedSolutionIDs.add(String.valueOf(id));
    		}
    	}
    	// Paging applies only to JSON requests that carry a view context. _FI is the 1-based first
    	// row and _PL the page length, so _FI=21 and _PL=10 give end_index 30.
    	if(viewCtx != null && "true".equals(request.getParameter("getasjson"))) {
    		start_index = new Long((String)viewCtx.getStateParameter("_FI"));
    		if(start_index != null && start_index > 0L) {
    			end_index = start_index + new Long((String)viewCtx.getStateParameter("_PL")) - 1; // End Index will be equal to start index + total rows per page - 1
        	}
    	}
    	try {
    		moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Solution");
    		boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			if(isEnableLucene == true)
			{
				//search with Lucene
				ArrayList<Long> solutionSearchResultSet = LuceneIndexUtil.getInstance().search(moduleID ,forwardedFrom,associatedSolutionIDs);
				ArrayList<Long> solutionList = new ArrayList<Long>();
				// A null result, a disabled Lucene search or a failure leaves criteria null, and
				// that null is what the SearchCriteria attribute receives.
				if(solutionSearchResultSet != null)
				{
					// The page is cut out here only when the start lies within the result count
					// and the license is not MSP. Otherwise every returned id goes into the
					// criteria.
					if(end_index != null && end_index > 0L && start_index <= solutionSearchResultSet.size() && !ServiceDeskUtil.getInstance().isMSPLicense()) {
						// The end is clamped to the result size. With 25 hits, start 21 and end
						// 30, endCount is 25, indices 20 to 24 are copied and rowCount is 5.
						int startCount = start_index.intValue(),endCount = (end_index <= solutionSearchResultSet.size()) ? end_index.intValue() : solutionSearchResultSet.size();
						for(int i = startCount - 1; i < endCount; i++) {
							solutionList.add(solutionSearchResultSet.get(i));
						}
						// The criteria already holds just this page, so the view is reset to show
						// it from row 1 with exactly rowCount rows.
						viewCtx.setStateParameter("_FI", new Long(1).toString());//Set the default start page
						Long rowCount = new Long(endCount) - new Long(startCount)+1;
						viewCtx.setStateParameter("_PL", rowCount.toString());//Set the total number of rows to display per page
						criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionList.toArray(), QueryConstants.IN);
						viewCtx.setStateParameter("_SB", "SOLUTIONID");//Sorting the resultant list based on solutionid(Asc)
						viewCtx.setStateParameter("_SO", "A");
					}
					else
					{
						criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionSearchResultSet.toArray(), QueryConstants.IN);
					}	
					isLuceneSearch = true;
				}
				
			}
		} catch (Exception e) {
			// On failure the user sees a localized failure message, and the attributes below are
			// still set.
			logger.log(Level.SEVERE,"Unable search the Solutions : ",e);
			HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.viewtopic.failure.search"), true);
		}
		request.setAttribute("SearchText",forwardedFrom);
		request.setAttribute("searchString",searchString);
		request.setAttribute("SearchCriteria",criteria);
	}
	/**
	 * Returns the criteria of the given query.
	 */
	protected Criteria getSearchCriteria(SelectQuery sqImpl, HttpServletRequest request) throws Exception {
		return sqImpl.getCriteria();
	}
	
	

}
