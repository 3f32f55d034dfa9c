/*
 * Helper singleton for knowledge-base solutions that reads and writes solution data through
 * DataAccessUtil queries. Status names and ids come from the Sol_StatusDefinition table and are
 * cached in CacheUtil. getPopularSolutions uses the "Approved" id from that lookup to filter its
 * query. Other methods, each keyed by one solution id, read linked problems, attachments, the
 * latest comment and approvers, load a solution through a shared joined query, and replace its
 * approver rows. getTrimmedString turns an HTML description into a short plain-text preview.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionDetailsUtil
{

    private static Logger logger = Logger.getLogger(TopicUtil.class.getName());
    /**
     * Lazily created shared instance. getInstance sets it and messageUtil together on the first
     * call, and every later call returns the same object.
     */
    private static SolutionDetailsUtil solutionDetailsUtil= null;
    private static MessageUtil messageUtil = null;
    
    /**
    * @return SolutionDetailsUtil
    * @throws Exception
    *
    * This method is used to get the SolutionDetailsUtil  
    *
    */      
    
    public static SolutionDetailsUtil getInstance() throws Exception
    {
        if(solutionDetailsUtil == null)
            {
                messageUtil = MessageUtil.getInstance();
                solutionDetailsUtil = new SolutionDetailsUtil();
            }
        return solutionDetailsUtil;
    }

    /**
     * @param stringInDB the solution description.
    * @return The solution description trimmed to 100 characters excluding the html tags.
    *
    * This method returns the solution description by trimming it to 100 characters excluding the 
    * html tags 
    */
   
    public String getTrimmedString(String stringInDB)
    {
        String str="";
        // Text with no '<' goes straight to StringUtil. A null input throws NullPointerException
        // here.
        int startTag= stringInDB.indexOf("<");
        if(startTag==-1)
        {
            return (StringUtil.getInstance().getTrimmedString(stringInDB,100));
        }
        // Text before the first tag is kept as it is.
        str+=stringInDB.substring(0,startTag);
        
        
        // Each pass skips one tag, from startTag to its '>', and appends the text up to the next
        // '<'. Example: "ab<b>cd</b>ef" first gives "ab", then "cd" (startTag moves to 7), then
        // "ef" after the last tag, so str ends as "abcdef".
        while(true)
        {
            int endTag=stringInDB.indexOf(">",startTag);
            // An unclosed '<' ends the scan, and the rest of the string, including the partial tag
            // text, is appended.
            if(endTag==-1)
            {
                str+=stringInDB.substring(startTag);
                break;
            }
            int nextStartTag=stringInDB.indexOf("<",endTag);
            
            if(nextStartTag==-1)
            {
                str+=stringInDB.substring(endTag+1,stringInDB.length());
                break;
            }
            
            str+=stringInDB.substring(endTag+1,nextStartTag);
            // The loop stops early once more than 100 plain characters are collected, because the
            // result is cut to 100 anyway.
            if(str.length()>100)
                break;
            else
                startTag=nextStartTag;
           
        }
            
        // The collected text may be longer than 100 characters; StringUtil does the final cut.
        return (StringUtil.getInstance().getTrimmedString(str,100));
        
    }
    
    
    
    /**
     * Returns the STATUSID whose STATUSNAME equals status. All status rows are loaded once and
     * cached under ALL_SOL_STATUS, registered against the Sol_StatusDefinition table. The query
     * built below therefore runs only on a cache miss.
     */
    public Long getSolutionStatusId(String status) throws Exception //No I18n
    {
        Criteria cri = new Criteria(Column.getColumn("Sol_StatusDefinition","STATUSNAME"), status, 0); //No I18n
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Sol_StatusDefinition")); //No I18n
        SortColumn sortCol = new SortColumn(Column.getColumn("Sol_StatusDefinition","STATUSNAME"),true);//No I18n
        sqImpl.addSortColumn(sortCol);
        sqImpl.addSelectColumn(Column.getColumn(null,"*"));
        
        
        DataObject solutionDO = (DataObject) CacheUtil.getFromCache("ALL_SOL_STATUS"); //No i18n
        
        if (solutionDO==null || solutionDO.isEmpty()) 
        {
            solutionDO = DataAccessUtil.getInstance().get(sqImpl);
            // An empty result is not cached, so the table is queried again on the next call.
            if (!solutionDO.isEmpty()) 
            {
                ArrayList tableNames= new ArrayList();
                tableNames.add("Sol_StatusDefinition"); //No I18n
                CacheUtil.addToCache("ALL_SOL_STATUS",solutionDO,tableNames); //No I18n
            }
        }
        // The match by name is made in memory on the cached DataObject with cri, not in SQL.
        return (Long)solutionDO.getValue("Sol_StatusDefinition","STATUSID",cri); //No i18n         
    }
    
    /**
     * Same cached-lookup pattern in the other direction, but under its own cache key,
     * ALL_SOL_STATUSID. The two lookups therefore fill and hold separate copies of the status
     * rows.
     */
    public String getSolutionStatusName(Long statusID) throws Exception
    {
    	Criteria cri = new Criteria(Column.getColumn("Sol_StatusDefinition","STATUSID"), statusID, 0);
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Sol_StatusDefinition"));
        sqImpl.addSelectColumn(Column.getColumn(null,"*"));
        
        DataObject solutionDO = (DataObject) CacheUtil.getFromCache("ALL_SOL_STATUSID"); //No I18n
        
        if (solutionDO==null || solutionDO.isEmpty()) 
        {
            solutionDO = DataAccessUtil.getInstance().get(sqImpl);
            if (!solutionDO.isEmpty()) 
            {
                ArrayList tableNames= new ArrayList();
                tableNames.add("Sol_StatusDefinition"); //No I18n
                CacheUtil.addToCache("ALL_SOL_STATUSID",solutionDO,tableNames); //No I18n
            }
        }
    	
        return (solutionDO.getValue("Sol_StatusDefinition","STATUSNAME",cri).toString()); //No I18n
    }
    /**
    * @param solForm the solution form.
    * @return void
    * @throws Exception
    * This method Increments the hitcount for a Particular Solution 
    */
    
    public void incrementHitCount(SolutionForm solForm) throws Exception
    {
          // Only the form object changes here; this method writes nothing to the database.
          solForm.setViewCount(solForm.getViewCount()+1L);
          solForm.setIsUpdateViewCount();
    }  
    
    /**
     * Collects the PROBLEMID values linked to the solution through both SolutionToResolution and
     * SolutionToWorkAround.
     */
    public ArrayList<Long> getAssociatedProblems(Long solID) throws Exception{
		  SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SolutionToResolution"));
		  sql.addSelectColumn(Column.getColumn("SolutionToResolution", "*"));
		  Criteria cr = new Criteria(Column.getColumn("SolutionToResolution", "SOLUTIONID"), solID,0);
		  sql.setCriteria(cr);
          DataObject daOb1 =DataAccessUtil.getInstance().get(sql);
          // A set is used, so a problem linked through both tables appears once. The returned list
          // follows HashSet iteration, so its order is not fixed.
          HashSet<Long> associatedProblems =  new HashSet<Long>();
          Iterator itr = daOb1.getRows("SolutionToResolution");
          while(itr.hasNext()){
        	  Row probRow =(Row)itr.next();
        	  associatedProblems.add((Long)probRow.get("PROBLEMID"));
          }
            
            // The second lookup reuses sql, cr, daOb1 and itr for the workaround link table.
            sql = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
  		  	sql.addSelectColumn(Column.getColumn("SolutionToWorkAround", "*"));
  		  	cr = new Criteria(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"), solID,0);
  		  	sql.setCriteria(cr);
            daOb1 =DataAccessUtil.getInstance().get(sql);
            itr = daOb1.getRows("SolutionToWorkAround");
            while(itr.hasNext()){
          	  Row probRow =(Row)itr.next();
          	  associatedProblems.add((Long)probRow.get("PROBLEMID"));
                }
            ArrayList<Long> list = new ArrayList<Long>(associatedProblems);
            return list;
	  }
    /**
    * @param count the number of solutions to fetch.
    * @param asc whether to sort by hit count ascending.
    * @return DataObject, or null on failure
    * This method returns the approved public or permitted solutions sorted by hit count 
    */
    public DataObject getPopularSolutions(int count, boolean asc)
	{
		try
		{
			SelectQuery sq =new SelectQueryImpl(Table.getTable("Solution")); //No I18N
			sq.addSelectColumn(Column.getColumn("Solution","SOLUTIONID")); //No I18N
			sq.addSelectColumn(Column.getColumn("Solution","TITLE")); //No I18N
			sq.addSelectColumn(Column.getColumn("Solution","DESCRIPTION"));//No I18N
			Join j = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},"Solution","SolutionInfo",2); //No I18N
			sq.addJoin(j);
			sq.addSortColumn(new SortColumn(Column.getColumn("SolutionInfo","NOOFHITS"),asc)); //No I18N
			// Range(0,count) limits the result to the first count rows of the NOOFHITS-sorted
			// result.
			sq.setRange(new Range(0,count));
            Long approveStatus = getSolutionStatusId("Approved");
			Criteria crt = new Criteria(Column.getColumn("SolutionInfo","ISPUBLIC"),Boolean.valueOf(true),0); //No I18N
			// Solutions without a user-group restriction are open to all. Restricted ones are
			// added only when the logged-in user has groups, by matching SOLUTIONID against the
			// derived column of permitted solutions.
			Criteria tempcrt = new Criteria(Column.getColumn("SolutionInfo","HAS_USER_GROUP"),Boolean.FALSE,0);//No I18N
			ArrayList usergp= UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
			if(usergp !=null && !usergp.isEmpty())
			{
				DerivedColumn dc = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
				tempcrt= tempcrt.or(new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),dc,8)); //No I18N
			}
			// Final filter: public AND (unrestricted OR permitted) AND status Approved. Example: a
			// user with no groups sees only public, approved, unrestricted solutions.
			crt = crt.and(tempcrt);
            crt = crt.and(new Criteria(Column.getColumn("Solution","STATUSID"),approveStatus,0));
			sq.setCriteria(crt);
			return DataAccessUtil.getInstance().get(sq);
		}
		catch(Exception e)
		{
			// Any failure, including the status lookup, is printed and turned into a null return,
			// so callers must check for null.
			e.printStackTrace();
			return null;
		}
	}
    
    public Hashtable getAttachmentDetails(Long solID) throws Exception{
		  // Delegates to AttachmentUtil under the "Solutions" module name.
		  Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions",solID);
		  return attDetails;
	}
    /**
     * Loads one solution with its SolutionInfo, topic and keyword rows through the shared query
     * from getSolutionsSelectQuery. A failed query is logged, and null is returned.
     */
    public DataObject getSolutionDataObject(Long id) throws Exception
    {
        SelectQuery sq = getSolutionsSelectQuery();
        sq.setCriteria(new Criteria(Column.getColumn("Solution","SOLUTIONID"),id,0)); //No i18n
        
        DataObject dobj = null;
        try { 
        dobj = DataAccessUtil.getInstance().get(sq);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occuered"+e);        // No Logging
        }
        return dobj;
    }
    
    /**
     * Shared query used by getSolutionDataObject: Solution is joined to SolutionInfo on
     * SOLUTIONID, to KB_Topics on TOPICID and to Solution_Keywords on SOLUTIONID, and every column
     * of each table is selected. No criteria is set here; callers add their own.
     */
    public SelectQuery getSolutionsSelectQuery() throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution")); //No i18n
         
        Join join = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},2); //No i18n
        sqImpl.addJoin(join);
        Join join1 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[]{"TOPICID"},1); //No i18n
        sqImpl.addJoin(join1);
        Join join6 = new Join("Solution","Solution_Keywords",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},1); //No i18n
        sqImpl.addJoin(join6);
        sqImpl.addSelectColumn(Column.getColumn("Solution","*")); //No i18n
         sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","*")); //No i18n
        sqImpl.addSelectColumn(Column.getColumn("KB_Topics","*")); //No i18n
        sqImpl.addSelectColumn(Column.getColumn("Solution_Keywords","*")); //No i18n
        sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID","SOLUTIONID")); //No i18n
        return sqImpl;
    }
    
    /**
     * Returns at most three values for the newest comment on a solution, in order: the commenter's
     * FIRST_NAME, UPDATEDTIME and COMMENTS.
     */
    public ArrayList getLatestSolutionComment(Long solutionId) throws Exception{
		ArrayList commentshistory = new ArrayList();
		SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("Sol_CommentHistory")); //No i18n
		Join join2 = new Join("Sol_CommentHistory","AaaUser",new String[]{"UPDATEDBY"},new String[]{"USER_ID"},"Sol_CommentHistory","AaaUser",1); //No i18n
    	sqImpl1.addJoin(join2);
    	sqImpl1.addSelectColumn(Column.getColumn("Sol_CommentHistory","*")); //No i18n
        sqImpl1.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); //No i18n
        sqImpl1.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","Comments_By")); //No i18n
        // Sorting by UPDATEDTIME descending makes getFirstValue below pick the latest comment.
        sqImpl1.addSortColumn(new SortColumn(Column.getColumn("Sol_CommentHistory","UPDATEDTIME"),false));//No i18n
        sqImpl1.setCriteria(new Criteria(Column.getColumn("Sol_CommentHistory", "SOLUTIONID"), solutionId, 0)); //No i18n 
        DataObject dobj1 = DataAccessUtil.getInstance().get(sqImpl1);
        String userName = null;	
		Criteria cri ;
		// The name is found through the first comment's UPDATEDBY. When no AaaUser row came back,
		// the name is left out and the list starts with the time. With no comments, the list is
		// empty.
		if(dobj1.containsTable("AaaUser")) 
		{
			cri = new Criteria(Column.getColumn("AaaUser","USER_ID"), dobj1.getFirstValue("Sol_CommentHistory","UPDATEDBY"),0); //No i18n
			userName = (String)(dobj1.getValue("AaaUser","FIRST_NAME",cri)); //No i18n
			commentshistory.add(userName);
		}
		if(dobj1.containsTable("Sol_CommentHistory")) 
		{
			commentshistory.add(dobj1.getFirstValue("Sol_CommentHistory","UPDATEDTIME")); //No i18n
			commentshistory.add(dobj1.getFirstValue("Sol_CommentHistory","COMMENTS")); //No i18n
		}
		return commentshistory;
	}
    
    /**
     * Replaces the approver set. Existing Solution_Approvers rows for the solution are deleted
     * first, then one row per id in the comma-separated userList is inserted in a single add call.
     * Example: "5,9" inserts (solutionId,5) and (solutionId,9).
     */
    public void addApproversToSolution(Long solutionId,String userList) throws Exception
    {
        deletePendingSolutionApprovers(solutionId);
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Vector userIDList= StringUtil.getInstance().makeVector(userList,",");
        for(int i=0; i<userIDList.size();i++)
            {
                // A non-numeric entry throws NumberFormatException here, after the old approvers
                // were already deleted and before anything is inserted.
                Long userID = Long.valueOf((String)userIDList.get(i));
                Row row= new Row("Solution_Approvers");//No I18N
                row.set("SOLUTIONID",solutionId);//No I18N
                // If setting APPROVERID throws, the failure is only logged, and the row is still
                // added.
                try{
		          row.set("APPROVERID",userID);//No I18N
                   }catch(Exception e){logger.log(Level.INFO,"The user does not exist.");}
                dob.addRow(row);
            }
        DataAccessUtil.getInstance().add(dob);
    }
    
    /**
     * Removes every Solution_Approvers row for the solution. The delete call gets only the
     * criteria, whose column names the table.
     */
    public void deletePendingSolutionApprovers(Long solutionId)throws Exception
    {
        Column solutnColumn = new Column("Solution_Approvers","SOLUTIONID");
        Criteria deleteCrit= new Criteria(solutnColumn,solutionId,0);
        DataAccessUtil.getInstance().delete(deleteCrit);
    }
    
    /**
     * Builds an HTML string of approver names. Ids are mapped to names by CommonUtil.getUsertMap,
     * each name is followed by "<br><br>", and the final "<br>" is cut off. Example: names A and B
     * give "A<br><br>B<br>". With no approvers, "-" is returned.
     */
    public String getListOfApprovers(Long solutionId)throws Exception
    {
        String approvers="";
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable("Solution_Approvers"));//No I18N
        sqImpl.addSelectColumn(Column.getColumn("Solution_Approvers","*"));
        Criteria crit = new Criteria(Column.getColumn("Solution_Approvers","SOLUTIONID"),solutionId,0);
        sqImpl.setCriteria(crit);
        ArrayList userList=new ArrayList();
        DataObject dob;
        Iterator itr;
        dob=DataAccessUtil.getInstance().get(sqImpl);
        itr=dob.getRows("Solution_Approvers");
        while(itr.hasNext()){
            Row r=(Row)itr.next();
            userList.add((Long)r.get("APPROVERID"));
        }
        if(!userList.isEmpty()){
        HashMap userMap=CommonUtil.getInstance().getUsertMap(userList);            
        // Name order follows the map's values, so it is not fixed.
        Collection col=userMap.values();
        itr=col.iterator();
        while(itr.hasNext())
            {
                approvers=approvers+itr.next()+"<br><br>";
            }
        }
        if("".equals(approvers))
	return "-";
        return approvers.substring(0,approvers.length()-"<br>".length());
    }
}
