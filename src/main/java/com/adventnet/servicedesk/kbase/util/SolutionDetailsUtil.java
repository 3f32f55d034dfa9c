/*
 * Helper methods for knowledge-base solutions, built on the query classes and run through
 * DataAccessUtil for reads and ResourcesUtil for writes. Status lookups load the whole
 * Sol_StatusDefinition table into CacheUtil and filter it in memory. getLatestSolutionComment
 * returns a three-slot list, and constructRecentComment turns that list into HTML.
 * addApproversToSolution first clears the existing approvers through
 * deletePendingSolutionApprovers and then inserts the new set. The only shared state is the single
 * instance and the logger.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionDetailsUtil {
	
    /**
     * Records are logged under the TopicUtil class name, not this class.
     */
    private static Logger logger = Logger.getLogger(TopicUtil.class.getName());
    private static SolutionDetailsUtil solutionDetailsUtil = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static SolutionDetailsUtil getInstance() throws Exception {
        if (solutionDetailsUtil == null) {
            solutionDetailsUtil = new SolutionDetailsUtil();
        }
        return solutionDetailsUtil;
    }

    /**
     * Strips tag markup and trims the remaining text to 100 characters with StringUtil. For
     * "ab<b>cd</b>ef", text before the first tag gives "ab". The loop then adds "cd" between tags,
     * and the tail after the last '>' adds "ef", giving "abcdef". A null argument throws
     * NullPointerException at the first indexOf.
     */
    public String getTrimmedString(String stringInDB) {
        String str = "";
        int startTag = stringInDB.indexOf("<");
        // With no tag at all, the whole string is trimmed as it is.
        if (startTag == -1) {
        	return com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString(stringInDB, 100);
        }
        str = str + stringInDB.substring(0, startTag);
        int endTag;
        int nextStartTag;
        while (true) {
            endTag = stringInDB.indexOf(">", startTag);
            // A '<' with no closing '>' is dropped, and everything after it is kept as text. For
            // example, "a<b" becomes "ab".
            if (endTag == -1) {
                return com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString(str + stringInDB.substring(startTag + 1), 100);
            }
            nextStartTag = stringInDB.indexOf("<", endTag);
            if (nextStartTag == -1) {
                break;
            }
            str = str + stringInDB.substring(endTag + 1, nextStartTag);
            // Stops scanning once more than 100 characters are collected, because the trim would
            // discard the rest anyway.
            if (str.length() > 100) {
            	return com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString(str, 100);
            }
            startTag = nextStartTag;
        }
        // Appends the text after the final '>'. endTag still holds that position when the loop
        // breaks.
        str = str + stringInDB.substring(endTag + 1, stringInDB.length());
        return com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString(str, 100);
    }
    
    /**
     * Finds a status id by exact name. The criteria filter the cached table rather than go into
     * the query, so the sort only orders the fetched rows.
     */
    public Long getSolutionStatusId(String status) throws Exception{
        Criteria cri=new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"),status,QueryConstants.EQUAL);
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Sol_StatusDefinition"));
    	SortColumn sortCol=new SortColumn(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"),true);
    	sqImpl.addSortColumn(sortCol);
        sqImpl.addSelectColumn(Column.getColumn(null, "*"));
        // The whole status table is cached under ALL_SOL_STATUS and tied to Sol_StatusDefinition.
        // An empty result is not cached, so each later call queries again.
        DataObject solutionDO = (DataObject) CacheUtil.getFromCache("ALL_SOL_STATUS");
        if(solutionDO == null || solutionDO.isEmpty()){
            solutionDO = DataAccessUtil.getInstance().get(sqImpl);
            if(!solutionDO.isEmpty()){
            	ArrayList tableNames = new ArrayList();
            	tableNames.add("Sol_StatusDefinition");
                CacheUtil.addToCache("ALL_SOL_STATUS", solutionDO,tableNames);
            }
        }
        return (Long)solutionDO.getValue("Sol_StatusDefinition", "STATUSID", cri);
    }
    
    /**
     * Reverse lookup from id to name. It uses the ALL_SOL_STATUSID cache through
     * getSolutionStatusFromCache.
     */
    public String getSolutionStatusName(Long statusID) throws Exception{
		Criteria statusCrit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"),statusID,QueryConstants.EQUAL);
		return (String) getSolutionStatusFromCache(statusCrit, "STATUSNAME");
    }

    /**
     * This method returns the corresponding statusID for the statusName provided
     * @param statusName
     */
    public Long getSolutionStatusID(String statusName) throws Exception{
    	// Unlike getSolutionStatusId, this criteria passes a fourth false argument and reads a
    	// separate cache key.
    	Criteria statusCrit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"),statusName,QueryConstants.EQUAL,false);
    	return (Long) getSolutionStatusFromCache(statusCrit, "STATUSID");
    }
    
    /**
     * Loads the full status table once into the ALL_SOL_STATUSID cache. It then returns the value
     * of selectColumn from the row that matches cri, so callers choose both the filter and the
     * returned column.
     */
    private Object getSolutionStatusFromCache(Criteria cri, String selectColumn) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Sol_StatusDefinition"));
        sqImpl.addSelectColumn(Column.getColumn(null, "*"));
        DataObject solutionDO = (DataObject) CacheUtil.getFromCache("ALL_SOL_STATUSID");
        if(solutionDO == null || solutionDO.isEmpty()){
            solutionDO = DataAccessUtil.getInstance().get(sqImpl);
            if(!solutionDO.isEmpty()){
            	ArrayList tableNames = new ArrayList();
            	tableNames.add("Sol_StatusDefinition");
                CacheUtil.addToCache("ALL_SOL_STATUSID", solutionDO,tableNames);
            }
        }
        return solutionDO.getValue("Sol_StatusDefinition", selectColumn, cri);
    }

    /**
     * Returns null for a null id. Otherwise it returns an object with "id" and "name", with the
     * name resolved through the status cache.
     */
    public JSONObject getSolutionStatusAsJson(Long statusId) throws Exception {
		JSONObject statusObj = null;
		if(statusId!=null) {
			statusObj = new JSONObject();
			statusObj.put("id", statusId);
			statusObj.put("name", getSolutionStatusName(statusId));
		}
		return statusObj;
	}

    public void incrementHitCount(SolutionForm solForm) throws Exception {
        Long solutionId = solForm.getSolutionID();
        UpdateQuery uQuery = new UpdateQueryImpl("SolutionInfo");
        // The increment is written as NOOFHITS + 1 inside the update itself, so the stored count
        // is never read first. The INTEGER type tells the query layer how to treat the expression.
        Column oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn("SolutionInfo", "NOOFHITS"), 1);
    	oper.setType(Types.INTEGER);
        uQuery.setUpdateColumn("NOOFHITS", oper);
        uQuery.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().update(uQuery);
        // Mirrors the database change on the form and marks the form's view count as updated, so
        // it matches the stored value without a reload.
        solForm.setViewCount(solForm.getViewCount()+1L);
        solForm.setIsUpdateViewCount();
    }

	/**
	 * Collects problem ids linked to the solution as a resolution and as a workaround.
	 */
	public ArrayList<Long> getAssociatedProblems(Long solID) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SolutionToResolution"));
        sql.addSelectColumn(Column.getColumn("SolutionToResolution", "*"));
        Criteria cr = new Criteria(Column.getColumn("SolutionToResolution", "SOLUTIONID"), solID, QueryConstants.EQUAL);
        sql.setCriteria(cr);
        DataObject daOb1 = DataAccessUtil.getInstance().get(sql);
        // The set merges a problem linked both ways into one entry. The returned list therefore
        // has no duplicates, and its order follows the HashSet.
        HashSet<Long> associatedProblems = new HashSet<Long> ();
		Iterator itr = daOb1.getRows("SolutionToResolution");
		while(itr.hasNext()){
			Row probRow = (Row)itr.next();
			associatedProblems.add((Long)probRow.get("PROBLEMID"));
		}
		
		sql = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
        sql.addSelectColumn(Column.getColumn("SolutionToWorkAround", "*"));
        cr = new Criteria(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"), solID, QueryConstants.EQUAL);
		sql.setCriteria(cr);
        daOb1 = DataAccessUtil.getInstance().get(sql);
		itr = daOb1.getRows("SolutionToWorkAround");
		while(itr.hasNext()){
			Row probRow = (Row)itr.next();
			associatedProblems.add((Long)probRow.get("PROBLEMID"));
		}
		
		ArrayList<Long> list = new ArrayList<Long>(associatedProblems);
		return list;
	}
    
    /**
     * Returns up to count approved solutions ordered by hit count, ascending when asc is true.
     * Only the id, title and description columns are read.
     */
    public DataObject getPopularSolutions(int count,boolean asc) {
        try{
        SelectQuery sq=new SelectQueryImpl(Table.getTable("Solution"));
        sq.addSelectColumn(Column.getColumn("Solution","SOLUTIONID"));
        sq.addSelectColumn(Column.getColumn("Solution","TITLE"));
        sq.addSelectColumn(Column.getColumn("Solution","DESCRIPTION"));
        Join j=new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},"Solution","SolutionInfo",Join.INNER_JOIN);
        sq.addJoin(j);
        sq.addSortColumn(new SortColumn(Column.getColumn("SolutionInfo","NOOFHITS"),asc));
        sq.setRange(new Range(0,count));
        
        Long approveStatus = getSolutionStatusId("Approved");
		// A solution qualifies only if it is public, has approved status, and either has no user
		// group or appears in the subquery of solutions permitted to the logged-in user's groups.
		// The subquery is added only when the user has groups.
		Criteria crt = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"),true,QueryConstants.EQUAL);
		Criteria tempcrt = new Criteria(Column.getColumn("SolutionInfo","HAS_USER_GROUP"),false,QueryConstants.EQUAL);
		ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		if(usergp != null && !usergp.isEmpty()){
			DerivedColumn dc = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
			tempcrt = tempcrt.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"),dc,QueryConstants.IN));
		}
		crt = crt.and(tempcrt);
		crt=crt.and(new Criteria(Column.getColumn("Solution", "STATUSID"),approveStatus,QueryConstants.EQUAL));
        sq.setCriteria(crt);
        
        return DataAccessUtil.getInstance().get(sq);
        }
        catch(Exception e){e.printStackTrace();}
        return null;
    }
    
    /**
     * Delegates to AttachmentUtil under the "Solutions" module key.
     */
    public Hashtable getAttachmentDetails(Long solID)throws Exception{
    	Hashtable attDetails =AttachmentUtil.getInstance().getAttachments("Solutions",solID);
    	return attDetails;
    }
    
    /**
     * A failed query is logged at INFO and returns null. An exception while building the query
     * still propagates.
     */
    public DataObject getSolutionDataObject(Long id) throws Exception{
		SelectQuery sq = getSolutionsSelectQuery();
		sq.setCriteria(new Criteria(Column.getColumn("Solution" , "SOLUTIONID"), id, QueryConstants.EQUAL));
		DataObject dobj = null;
		try{
			dobj = DataAccessUtil.getInstance().get(sq);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception occuered" +e);
		}
		return dobj;
	}
    
    /**
     * The inner join drops solutions without a SolutionInfo row. The left joins keep solutions
     * that have no topic or no keywords. Callers add their own criteria, as getSolutionDataObject
     * does.
     */
    public SelectQuery getSolutionsSelectQuery() throws Exception{
	  	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
	  	Join join = new Join("Solution","SolutionInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"},Join.INNER_JOIN);
	  	sqImpl.addJoin(join);
		Join join1 = new Join("Solution","KB_Topics", new String[] {"TOPICID"}, new String[] {"TOPICID"},Join.LEFT_JOIN);
	  	sqImpl.addJoin(join1);
	  	Join join6 = new Join("Solution","Solution_Keywords", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"},Join.LEFT_JOIN);
	  	sqImpl.addJoin(join6);
	  	sqImpl.addSelectColumn(Column.getColumn("Solution", "*"));
	  	sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
	  	sqImpl.addSelectColumn(Column.getColumn("KB_Topics", "*"));
	  	sqImpl.addSelectColumn(Column.getColumn("Solution_Keywords", "*"));
	  	sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID", "SOLUTIONID"));
	  	return sqImpl;
   }
    
	/**
	 * Reads a solution's comment history joined to the user who wrote each entry, sorted newest
	 * first. The first history row is the latest comment.
	 */
	public ArrayList getLatestSolutionComment(Long solutionId)throws Exception
	{
		ArrayList commentshistory = new ArrayList();
		
		SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("Sol_CommentHistory"));
		
	  	Join join2 = new Join("Sol_CommentHistory","AaaUser", new String[] {"UPDATEDBY"}, new String[] {"USER_ID"},"Sol_CommentHistory","AaaUser" ,Join.LEFT_JOIN);
	  	sqImpl1.addJoin(join2);
	  	
		sqImpl1.addSelectColumn(Column.getColumn("Sol_CommentHistory", "*"));
	  	sqImpl1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	  	sqImpl1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Comments_By"));
	  	sqImpl1.addSortColumn(new SortColumn(Column.getColumn("Sol_CommentHistory", "UPDATEDTIME"), false));
		sqImpl1.setCriteria(new Criteria(Column.getColumn("Sol_CommentHistory","SOLUTIONID"), solutionId, QueryConstants.EQUAL));
  	  			
		DataObject dobj1 = DataAccessUtil.getInstance().get(sqImpl1);
		
		String userName1=null;
		
		// The list holds the author name, then the time, then the comment text. The name is null
		// when no AaaUser row came back, so constructRecentComment still reads index 2 as the
		// comment.
		if(dobj1.containsTable("AaaUser"))
		{
			// Looks up the first name of the user in UPDATEDBY of the first history row. Because
			// the join is a left join, the AaaUser table may be absent, leaving the name null.
			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"),dobj1.getFirstValue("Sol_CommentHistory", "UPDATEDBY"),QueryConstants.EQUAL);
		            	
		    userName1 = (String)dobj1.getValue("AaaUser", "FIRST_NAME", cri);
		}
		// With no history the list stays empty, and constructRecentComment then returns "-".
		if(dobj1.containsTable("Sol_CommentHistory"))
		{
			commentshistory.add(userName1);
        	commentshistory.add(dobj1.getFirstValue("Sol_CommentHistory", "UPDATEDTIME"));
        	commentshistory.add(dobj1.getFirstValue("Sol_CommentHistory", "COMMENTS"));
		}
		return commentshistory;
	}
	
	/**
	 * Replaces the solution's approvers with the comma-separated user ids in userList; for
	 * example, "12,15" stores two rows. Existing approvers are deleted before parsing, so a
	 * non-numeric id throws NumberFormatException after that delete and before any insert.
	 */
	public void addApproversToSolution(Long solutionId, String userList) throws Exception {
		deletePendingSolutionApprovers(solutionId);
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Vector userIDList = StringUtil.getInstance().makeVector(userList, ",");
		long userID;
		for (int i = 0; i < userIDList.size(); i++) {
			 userID = Long.valueOf((String) userIDList.get(i)).longValue();
			Row row = new Row("Solution_Approvers");
			row.set("SOLUTIONID", solutionId);
			// If setting the approver id fails, only a log line is written, and the row is still
			// added without it.
			try
			{
				row.set("APPROVERID", userID);
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"The user does not exist.");
			}
			dob.addRow(row);
		}
		ResourcesUtil.getInstance().add(dob);
	}
	
	/**
	 * Deletes every Solution_Approvers row for the solution, not only pending ones.
	 */
	public void deletePendingSolutionApprovers(Long solutionId) throws Exception {
    	Column solutnColumn = new Column("Solution_Approvers","SOLUTIONID");
    	Criteria deleteCrit = new Criteria(solutnColumn,solutionId,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(deleteCrit);
    }

	/**
	 * Builds an HTML list of approver names, each HTML-encoded and followed by two breaks. It
	 * returns "-" when there are none.
	 */
	public String getListOfApprovers(Long solutionId) throws Exception{
		String approvers = "";
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution_Approvers"));
		sqImpl.addSelectColumn(Column.getColumn("Solution_Approvers", "*"));
  		Criteria crit = new Criteria(Column.getColumn("Solution_Approvers", "SOLUTIONID"),solutionId,QueryConstants.EQUAL);
  		sqImpl.setCriteria(crit);
  		ArrayList userList = new ArrayList();
  		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
        Iterator itr = dob.getRows("Solution_Approvers");
        Row r;
		while(itr.hasNext()){
			r = (Row)itr.next();
			userList.add((Long)r.get("APPROVERID"));
		}
		if(!userList.isEmpty()) {
			// Names come from the map's values, so their order follows the map, not the stored
			// rows.
			HashMap userMap = CommonUtil.getInstance().getUsertMap(userList);
			Collection col =  userMap.values();
			itr = col.iterator();
			while(itr.hasNext()){
				approvers += XSSEncoder.getInstance().encodeHTML(String.valueOf(itr.next()))+"<br><br>";
			}
		}
		if("".equals(approvers)){
			return "-";
		}
		// Removes one trailing "<br>". For approvers A and B this gives "A<br><br>B<br>".
		return approvers.substring(0, approvers.length()-"<br>".length());
    }
	
	/**
	 * Turns the latest comment into display HTML, using the current user's resource bundle for the
	 * label text.
	 */
	public String constructRecentComment(ArrayList recentComment) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String commentStr;
		// Index 2 holds the comment text when the list from getLatestSolutionComment has a
		// comment.
		if(recentComment.size() > 2 ){
			commentStr = (String)recentComment.get(2);
			if(commentStr!= null && !commentStr.trim().equals("")){
				// The comment is encoded before the keys are replaced. This escapes user text
				// while keeping the inserted <br> and <strong> tags as markup.
				commentStr = XSSEncoder.getInstance().encodeHTML(commentStr);
				// Each resource key stored in the comment is replaced with its localized text. The
				// attachment keys also start on a new bolded line.
				commentStr = commentStr.replace("sdp.kbase.comment.saveandapprove", bnd.getString("sdp.kbase.comment.saveandapprove"));
				commentStr = commentStr.replace("sdp.solutions.attachments.deletedby", "<br><br><strong>"+ bnd.getString("sdp.solutions.attachments.deletedby") +"</strong>");
				commentStr = commentStr.replace("sdp.solutions.attachments.addedby", "<br><br><strong>"+ bnd.getString("sdp.solutions.attachments.addedby") +"</strong>");
				return commentStr;
			}
		}
		// Returns "-" when there are fewer than three entries or the comment is blank.
		return "-";
	}
	
	/**
	 * Returns the ids of solutions whose TOPICID equals topicId, in the order the rows come back.
	 * The list is empty when none match.
	 */
	public ArrayList getSolutionsForTopic(Long topicId) throws Exception
	 {
		 ArrayList solList = new ArrayList();
		 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
		 sqImpl.addSelectColumn(Column.getColumn("Solution", "*"));
		 sqImpl.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"), topicId, QueryConstants.EQUAL));
		 DataObject solDO = DataAccessUtil.getInstance().get(sqImpl);
		 Iterator it = solDO.getRows("Solution");
		 while(it.hasNext())
		 {
			 Row r = (Row)it.next();
			 solList.add((Long)r.get("SOLUTIONID"));
		 }
		 return solList;
	 }
}
