/*
 * Reads and maintains which user groups are linked to four kinds of record: request templates,
 * solutions, announcements and service catalog templates. Each method picks the mapping table and
 * key column from the module name. The listing methods return id-to-name TreeMaps, and
 * handleUserGroups compares the submitted ids with the stored ones, then calls addUserGroups and
 * removeUserGroups. Group membership comes from matching a user's DataObject against each group's
 * stored query criterion; the no-arg getUserGroupList caches those criteria and
 * getUserGroupsForUser reads them, so the list must be loaded first. getCriteria with its helpers
 * builds Criteria from API field indexes, condition numbers and comma-separated values.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.CriteriaRuleBeanObject;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Transformers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupUtil {
    private static Logger logger = Logger.getLogger(UserGroupUtil.class.getName());
    /**
     * The single shared instance, set once by getInstance and returned to every later caller.
     */
    private static UserGroupUtil util = null;
    /**
     * Synchronized so that concurrent first calls create only one instance. The utility registry
     * may supply its own instance under "USERGROUP_UTIL"; a plain UserGroupUtil is built only when
     * it supplies none.
     */
    public static synchronized UserGroupUtil getInstance()throws Exception{
        if(util == null ){
            HdServiceDeskUtil.getInstance();
            util = (UserGroupUtil)HdServiceDeskUtil.getUtilClassInstance("USERGROUP_UTIL", null);
            if(util == null){
                util = new UserGroupUtil();
            }
        }
       return util;
    }
    /**
     * Selects every column of every user group, sorted by NAME ascending, with no filter.
     */
    public SelectQueryImpl getUserGroupsListToRequestQuery() throws Exception{
        SelectQueryImpl sqiUG = new SelectQueryImpl(Table.getTable("UserGroups"));
        sqiUG.addSelectColumn(Column.getColumn("UserGroups","*"));
        SortColumn sc = new SortColumn(Column.getColumn("UserGroups","NAME"),Boolean.TRUE);
        sqiUG.addSortColumn(sc);
        return sqiUG;
    }


    /**
     * An empty result leaves the request untouched, so the "UserGroupsList" attribute is only set
     * when there is at least one group to offer.
     */
    public void setUserGroupsListToRequest(HttpServletRequest request,String templateId,String module) throws Exception{
        TreeMap hash = this.getUserGroupList(templateId,module);
        if(hash.size() > 0){
            HdServiceDeskUtil.getAsArrayListTM(hash,request,"UserGroupsList");
        }
    }


    /**
     * Returns the groups still available to link: all groups minus those already mapped to the
     * given record. For example, all groups {1:A, 2:B, 3:C} with group 2 already mapped gives
     * {1:A, 3:C}.
     */
    public TreeMap getUserGroupList(String templateId,String module) throws Exception{
            SelectQueryImpl sqiUG = getUserGroupsListToRequestQuery();
            DataObject ugDO = DataAccessUtil.getInstance().get(sqiUG);
            logger.log(Level.FINE," ugDO "+ugDO);
            TreeMap hash = getUGFromDO(ugDO);
            TreeMap selectedHash = new TreeMap();
            // With no templateId, or a blank one, nothing is excluded and every group is returned.
            if(templateId != null && !templateId.trim().equals("")){
                try{
                    // A non-numeric id or a failed lookup is logged and swallowed, so selectedHash
                    // stays empty and the full list is returned.
                    selectedHash = this.getSelectedUserGroupsList(Long.valueOf(Long.parseLong(templateId)),module);
                }catch(Exception e){
                  logger.log(Level.SEVERE,"Exception in setUserGroupsListToRequest",e);
                }
            }
            // Removing through keySet() removes the entries from hash itself, comparing by the id
            // strings that getUGFromDO uses as keys.
            hash.keySet().removeAll(selectedHash.keySet());
            logger.log(Level.FINE," hash "+hash);
            return hash;
         }
    /**
     * Like setUserGroupsListToRequest, this sets the "SelectedUserGroupsList" attribute only when
     * the record has at least one mapped group.
     */
    public void setSelectedUserGroupsListToRequest(HttpServletRequest request,Long templateId,String module) throws Exception{

        TreeMap hash = this.getSelectedUserGroupsList(templateId,module);
        logger.log(Level.FINE," hash "+hash);
        if(hash.size() > 0){
            HdServiceDeskUtil.getAsArrayListTM(hash,request,"SelectedUserGroupsList");
        }

    }
    /**
     * Builds the query for groups mapped to one record. module must be "RequestTemplate",
     * "Solution", "Announcement" or "ServiceCatalog" to choose the mapping table and its key
     * column.
     */
    public SelectQueryImpl getSelectUserGroupQuery(Long templateId,String module,String mode) throws Exception {
        String tableName = null;
        String columnName = null;
        if("RequestTemplate".equals(module)){
            tableName = "TemplateUGMapping";
            columnName = "TEMPLATEID";
        }
        else if("Solution".equals(module)){
            tableName = "SolutionUGMapping";
            columnName = "SOLUTIONID";
        }else if("Announcement".equals(module)){
            tableName = "AnnouncementUGMapping";
            columnName = "ANNOUNCEID";
        }else if("ServiceCatalog".equals(module)){
            tableName = "ServiceUserGroupMapping";
            columnName = "SERVICETEMPLATEID";
        }
        SelectQueryImpl sqiUG = new SelectQueryImpl(Table.getTable("UserGroups"));
        // The join links UserGroups.ID to the mapping table's USERGROUPID. The criterion on the
        // mapping table's key column drops every group without a matching mapping row, so only
        // mapped groups come back.
        Join ugJoin = new Join("UserGroups",tableName,new String[]{"ID"},new String[]{"USERGROUPID"},Join.LEFT_JOIN);
        sqiUG.addJoin(ugJoin);
        sqiUG.addSelectColumn(Column.getColumn("UserGroups","*"));
        sqiUG.addSelectColumn(Column.getColumn(tableName,"*"));
        SortColumn sc = new SortColumn(Column.getColumn("UserGroups","NAME"),Boolean.TRUE);
        sqiUG.addSortColumn(sc);
        // templateId is the key of whichever record the module names: a template, solution,
        // announcement or service template.
        sqiUG.setCriteria(new Criteria(Column.getColumn(tableName, columnName), templateId, QueryConstants.EQUAL));
        return sqiUG;
    }
    public TreeMap getSelectedUserGroupsList(Long templateId,String module) throws Exception{
        return getSelectedUserGroupsList(templateId,module,null);
    }
    /**
     * Returns the mapped groups as id string to name, in the same map form as getUGFromDO, so the
     * result can be compared key for key with getUserGroupList.
     */
    public TreeMap getSelectedUserGroupsList(Long templateId,String module,String mode) throws Exception{
            SelectQueryImpl sqiUG = getSelectUserGroupQuery(templateId,module,mode);
            DataObject ugDO = DataAccessUtil.getInstance().get(sqiUG);
            logger.log(Level.FINE," ugDO "+ugDO);
            return getUGFromDO(ugDO);
    }

        /**
         * Reads only the UserGroups rows of the DataObject. Mapping-table rows fetched by the join
         * are ignored.
         */
        public TreeMap getUGFromDO(DataObject ugDO)throws Exception {
        Iterator it1 = ugDO.getRows("UserGroups");
        // Keys are the group ids converted to String, and values are the group names. Ordering
        // comes from CompareImpl rather than natural String order.
        TreeMap hash = new TreeMap(new CompareImpl());

        while(it1.hasNext()){
            Row row = (Row) it1.next();
            // ID is cast to Long and NAME to String, so the DataObject must carry the full
            // UserGroups columns, as both query builders select them.
            String ugId = ((Long)row.get("ID")).toString();
            String ugName = (String)row.get("NAME");
            hash.put(ugId, ugName);
        }

        return hash;
   }

     /**
      * Saves the group links for one record. rtDO must hold the record's row in its base table
      * (RequestTemplate_List, SolutionInfo or Announcement), from which the key is read. mode
      * "add" inserts all submitted ids, and mode "edit" applies only the difference from what is
      * stored.
      */
     public void handleUserGroups(DataObject rtDO,String[] userGroups,String mode,String module) throws Exception{
         String tableName = null;
         String columnName = null;
         String ugtableName = null;
         String ugcolumnName = null;
         if("RequestTemplate".equals(module)){
            ugtableName = "TemplateUGMapping";
            ugcolumnName = "TEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
         }
         else if("Solution".equals(module)){
            ugtableName = "SolutionUGMapping";
            ugcolumnName = "SOLUTIONID";
            tableName = "SolutionInfo";
            columnName = "SOLUTIONID";
         }else if("Announcement".equals(module)){
            ugtableName = "AnnouncementUGMapping";
            ugcolumnName = "ANNOUNCEID";
            tableName = "Announcement";
            columnName = "ANNOUNCEID";
         }else if("ServiceCatalog".equals(module)){
            ugtableName = "ServiceUserGroupMapping";
            ugcolumnName = "SERVICETEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
         }
        // The same base table serves both RequestTemplate and ServiceCatalog, with TEMPLATEID as
        // the key, because service templates live in RequestTemplate_List.
        Row rtlist = rtDO.getRow(tableName);
        if(userGroups != null && userGroups.length > 0){
           // Collecting into a Set drops duplicate ids in the submitted array, so each group is
           // inserted at most once.
           Set selectedUserGroups = new HashSet(10);
           for(int i=0;i<userGroups.length;i++){selectedUserGroups.add(userGroups[i]);}
          logger.log(Level.FINE,"handleUserGroups >> selected usergroups are "+selectedUserGroups);

           if("add".equals(mode)){
              addUserGroups(selectedUserGroups,rtDO,module);
           }else if("edit".equals(mode)){
               // In edit mode the record already exists, so its key can be read from the row and
               // used to look up the stored links.
               Long templateId = (Long)rtlist.get(columnName);
               // get the ids of existing usergroups
                Set oldUserGroups = null;
                HdServiceDeskUtil.getInstance();
                // Both branches produce the set of group id strings currently mapped. The non-MSP
                // branch copies the key set into a new HashSet before it is used.
                if(HdServiceDeskUtil.isMSPLicense())
                {
                    oldUserGroups = getSelectedUserGroupsList(templateId,module,"edit").keySet();
                }
                else
                {
                    oldUserGroups = new HashSet(getSelectedUserGroupsList(templateId,module).keySet());
                }
               // Set difference in both directions. For example, stored {1,2,3} and submitted
               // {2,4} give toDelete {1,3} and toAdd {4}; group 2 is left untouched.
               Set toDelete = new HashSet(oldUserGroups);
               toDelete.removeAll(selectedUserGroups);
               Set toAdd = new HashSet(selectedUserGroups);
               toAdd.removeAll(oldUserGroups);
               // New links are written before the old ones are removed. A failed removal is only
               // printed, so the additions already made stay in place.
               if(toAdd.size()>0) {
                  logger.log(Level.INFO,"handleUserGroups >> usergroups to be added "+toAdd);
                  addUserGroups(toAdd,rtDO,module);
               }
               if(toDelete.size()>0){
                  logger.log(Level.INFO,"handleUserGroups >> usergroups to be removed "+ toDelete );
                  try {
                      removeUserGroups(templateId,toDelete,module);
                  }catch(Exception e){
                      e.printStackTrace();
                  }
               }
           }
         }else{
             // A null or empty selection in edit mode unlinks every group from the record. In add
             // mode it writes nothing.
             if("edit".equals(mode)){
                  Long templateId = (Long)rtlist.get(columnName);
                  logger.log(Level.FINE,"removing all usergroups for service "+templateId);
                  // Passing null as the collection makes removeUserGroups delete on the record key
                  // alone.
                  removeUserGroups(templateId,null,module);
             }
         }
     }
     /**
      * Inserts one mapping row per group id for the record in rtDO, taking the record key from its
      * base-table row. Ids may be Long or String, since each is parsed from toString(); a
      * non-numeric id throws NumberFormatException before anything is written.
      */
     public void addUserGroups(Collection userGroups, DataObject rtDO, String module) throws Exception{
          logger.log(Level.FINE,"in addUserGroups for "+userGroups);
          String tableName = null;
          String columnName = null;
          String ugtableName = null;
          String ugcolumnName = null;
          if("RequestTemplate".equals(module)){
            ugtableName = "TemplateUGMapping";
            ugcolumnName = "TEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
         }
         else if("Solution".equals(module)){
            ugtableName = "SolutionUGMapping";
            ugcolumnName = "SOLUTIONID";
            tableName = "SolutionInfo";
            columnName = "SOLUTIONID";
         }else if("Announcement".equals(module)){
            ugtableName = "AnnouncementUGMapping";
            ugcolumnName = "ANNOUNCEID";
            tableName = "Announcement";
            columnName = "ANNOUNCEID";
         }else if("ServiceCatalog".equals(module)){
            ugtableName = "ServiceUserGroupMapping";
            ugcolumnName = "SERVICETEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
         }
         Row rtlist = rtDO.getRow(tableName);
         Long templateId = (Long)rtlist.get(columnName);
         // All rows are collected in one fresh DataObject and written with a single add call after
         // the loop.
         DataObject ugDO = DataAccessUtil.getInstance().constructDataObject();
         for(Object userGroup : userGroups){
              Long ugId = new Long(userGroup.toString());
              Row ugRow = new Row(ugtableName);
               ugRow.set(ugcolumnName,templateId);
               ugRow.set("USERGROUPID",ugId);
               ugDO.addRow(ugRow);
               logger.log(Level.FINE,"new ServiceUserGroupMapping row added: \n"+ugRow);
         }
            System.out.println("Add User Group"+ugDO);
         ResourcesUtil.getInstance().add(ugDO);
     }

     /**
      * Deletes mapping rows for one record. A null collection removes every group linked to the
      * record, and a collection limits the delete to those group ids.
      */
     public void removeUserGroups(Long templateId, Collection userGroups, String module) throws Exception{
        String tableName = null;
        String columnName = null;
        String ugtableName = null;
        String ugcolumnName = null;
        if("RequestTemplate".equals(module)){
            ugtableName = "TemplateUGMapping";
            ugcolumnName = "TEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
        }else if("Solution".equals(module)){
            ugtableName = "SolutionUGMapping";
            ugcolumnName = "SOLUTIONID";
            tableName = "SolutionInfo";
            columnName = "SOLUTIONID";
         }else if("Announcement".equals(module)){
            ugtableName = "AnnouncementUGMapping";
            ugcolumnName = "ANNOUNCEID";
            tableName = "Announcement";
            columnName = "ANNOUNCEID";
         }else if("ServiceCatalog".equals(module)){
            ugtableName = "ServiceUserGroupMapping";
            ugcolumnName = "SERVICETEMPLATEID";
            tableName = "RequestTemplate_List";
            columnName = "TEMPLATEID";
         }
       // A null key returns before any delete is built, so no criterion is ever issued without the
       // record-key condition.
       if(templateId == null) {
           logger.log(Level.FINE,"ugID is null. returning from removeUserGroups.");
           return;
       }

       Criteria delCrit =  null;

       // For example, record 42 with groups {"5","9"} deletes rows where the key column equals 42
       // and USERGROUPID is IN (5, 9).
       if(userGroups != null){
          delCrit = new Criteria(Column.getColumn(ugtableName, ugcolumnName),templateId,QueryConstants.EQUAL);    // NO I18N
          List<Long> ugToRemove = new ArrayList<Long>(10);
          for(Object userGroup : userGroups){
              ugToRemove.add(new Long(userGroup.toString()));
          }
          // Ids are parsed from toString(), so Long and String entries both work, and a
          // non-numeric entry throws before the delete runs.
          delCrit = delCrit.and(new Criteria(Column.getColumn(ugtableName,"USERGROUPID"),ugToRemove.toArray(new Long[0]),QueryConstants.IN));
       }else{
          delCrit =  new Criteria(Column.getColumn(ugtableName, ugcolumnName),templateId,QueryConstants.EQUAL); // NO I18N
       }
       ResourcesUtil.getInstance().delete(delCrit);
    }

    /**
    * Gets the usergroups of the logged in user.
    * @return ArrayList List of usergroups if the user is a requester, else null.
    */
    public ArrayList<Long> getUserGroupsForLoggedInUser() {
        // Only requesters get a list. For any other user type the method returns null, which is
        // different from an empty list.
        Long loggedInUser = null;
        try {
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            // If fetching the user type or id throws, the error is logged and loggedInUser stays
            // null, and that null is passed on to getUserGroupsForUser.
            if(!"Requester".equals(userType)) {
                return null;
            }
            loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Unable to get user permission",e);
        }
        return getUserGroupsForUser(loggedInUser);
    }


    /**
    * This method returns the ArrayList of usergroups matching the given user.
    * @param userId Long
    * @return ArrayList
    */
    public ArrayList<Long> getUserGroupsForUser(Long userId) {
        // A user with no cached DataObject is logged and the matching still runs, with userDo left
        // null.
        DataObject userDo = null;
        try {
            userDo = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            if(userDo == null) {
                throw new Exception("Invalid user id : "+userId);
            }
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.FINE,"Unable to get usersDo from cache");
        }
        // The no-arg getUserGroupList also fills the USERGROUP_CRITERIA cache, so calling it here
        // ensures the criteria lookups below can find entries.
        ArrayList<Long> userGroupsList = getUserGroupList();
        ArrayList <Long> validUserGroups = new ArrayList<Long>(50);
        try {
            for(int i=0;i<userGroupsList.size();i++) {
                Long ugId = userGroupsList.get(i);
                // A group whose record has no QUERYID has no cached criterion, so it is never
                // matched and never returned.
                Criteria c = (Criteria)CacheUtil.getFromCache("USERGROUP_CRITERIA",ugId);
                if(c != null && HdServiceDeskUtil.matches(userDo,c)) {
                    validUserGroups.add(ugId);
                }
            }
        } catch(Exception e) {
            logger.log(Level.FINE,"Unable to get logged in user id");
            e.printStackTrace();
        }
        return validUserGroups;
    }
    
    /**
     * Splits delimitedString on delimiter, keeping delimiters inside container-quoted sections.
     * Each piece is trimmed and empty pieces are dropped. For example, a,"b,c",d gives [a, b,c,
     * d].
     */
    private String[] getFinalArray(String delimitedString, char delimiter, char container) {
    
    ArrayList aL = new ArrayList();
    StringBuffer sb = new StringBuffer();
    boolean inQuotes = false;       // Whether inside a quoted section or not
    int len = delimitedString.length();         // Length of the string
    for (int i=0; i<len; i++) {     // for each charcter

      char c = delimitedString.charAt(i);      // Get ith character
      
      // A container character only opens or closes a quoted section when it is the first character
      // or touches a delimiter. Anywhere else it is kept as a literal character; for example, x"y
      // stays as x"y.
      if (c == container) {         // If the character is a quote

        char before = ' ';      // Character before
        char after = ' ';       // Character after

        if (i == 0) {           // If quote is the first char
          inQuotes = !inQuotes; // toggle inQuotes
        } else { 
          // A container as the final character ends the scan. Whatever has been gathered in sb is
          // still added after the loop, so "x" yields x.
          if (i == (len-1)) {   // If quote is the last char then break
            break;
          } else {
            if (i>0) {
              before = delimitedString.charAt(i-1); // Get the character before
            }
            if (i < (len-1)) {
              after = delimitedString.charAt(i+1); // Get the character after
            }
          
            // Reaching a quote next to a delimiter flushes the current piece, so text collected
            // before the quote is not merged into the quoted value.
            if (before == delimiter || after == delimiter) { // If next to a delimiter
              if (!sb.toString().trim().equals("")) {        // Then add what's build so far to the arraylist
                aL.add(sb.toString().trim() );
              }
              sb = new StringBuffer();                       // Reset the StringBuffer
              inQuotes = !inQuotes;                          // Toggle inQuotes
            } else {
              // If not next to delimiter then possibly embedded doublequote
              // Do not toggle inQuotes and append the char to StringBuffer sb
              sb.append(c);
            }
          }
         }
      } else {
        if (inQuotes) {         // If inside a quote, append to sb
          sb.append(c);
        } else if (c == delimiter) { // Encountered next element
            if (!sb.toString().trim().equals("")) {
                aL.add(sb.toString().trim() );    // Add to arraylist
            }
            sb = new StringBuffer();    // reset the StringBuffer
        } else {
          sb.append(c);         // Else append to sb
        }
      }
    }
    // Adds the text after the last delimiter. Without this step the final value, such as d in
    // a,b,d, would be lost.
    if (!sb.toString().trim().equals("") ) {
      aL.add(sb.toString().trim() );        // Add last element
    }
    
    return (String[])aL.toArray(new String[aL.size()]);   // Return the split elements in the form of an array
  }
 
   /**
    * Builds the criterion for one condition and joins it to criteria. condition 1 and 2 compare
    * against the list of values. 3 and 4 wrap each value as *v*, 5 uses v*, and 6 uses *v, with
    * one criterion per value ORed together (ANDed for 4). For example, condition 5 with "ab,cd" gives ab* OR
    * cd*. A non-numeric condition throws. If the column is unknown or the condition is
    * unrecognised, criteria is returned unchanged.
    */
   public Criteria getCriteria(String criteriaIndexString, 
                               String condition, 
                               Criteria criteria, 
                               String relation, 
                               String condVal)throws Exception {
        logger.log(Level.FINE, " inside getCriteria ");
        logger.log(Level.FINE, " str {0}", criteriaIndexString);
        logger.log(Level.FINE, " criteria {0}", criteria);
        logger.log(Level.FINE, " relation {0}", relation);
        logger.log(Level.FINE, " condVal {0}", condVal);

        // Splitting respects double quotes, so a value such as "Sales, East" stays one entry. The
        // values marked none are then removed to form dupvalueA for the IN and NOT_IN lists.
        String valueA[] = getFinalArray(condVal,',','"');
        List<String> strList = new ArrayList();
        for(String str1 : valueA){
            if(str1 != null && !str1.equalsIgnoreCase("none")){
                strList.add(str1);
            }
        }
        String dupvalueA[] = strList.toArray(new String[0]);
        Criteria locCriteria = null;
        Column column = getColumn(criteriaIndexString);
        boolean m_NOT = false;
        // The condition is parsed before the column is checked, so a non-numeric condition throws
        // even when the field index is unknown.
        int con = Integer.parseInt(condition.trim());
        if(column != null) {
            
            switch (con) {
                case 1:
                    // none stands for an empty value. For condition 1, a single none gives column
                    // = null. For example, "none,HR" gives column = null OR column IN (HR).
                    if (condVal.equalsIgnoreCase("none")) {
                      locCriteria = new Criteria(column, null, QueryConstants.EQUAL, m_NOT);
                    } else {
                      for (int j = 0; j < valueA.length; j++) {
                        // The loop only records that a none entry exists. It never compares the
                        // other values.
                        if (valueA[j].equalsIgnoreCase("none")) {
                          locCriteria = new Criteria(column, null, QueryConstants.EQUAL, m_NOT);
                        }
                      }
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, dupvalueA, QueryConstants.IN, m_NOT);
                      } else {
                        locCriteria = locCriteria.or(new Criteria(column, dupvalueA, QueryConstants.IN, m_NOT));
                      }
                    }
                    break;
                  case 2:
                    // Condition 2 mirrors condition 1 with negation. For example, "none,HR" gives
                    // column != null AND column NOT IN (HR).
                    if (condVal.equalsIgnoreCase("none")) {
                      locCriteria = new Criteria(column, null, QueryConstants.NOT_EQUAL, m_NOT);
                    } else {
                      for (int k = 0; k < valueA.length; k++) {
                        if (valueA[k].equalsIgnoreCase("none")) {
                          locCriteria = new Criteria(column, null, QueryConstants.NOT_EQUAL, m_NOT);
                        }
                      }
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, dupvalueA, QueryConstants.NOT_IN, m_NOT);
                      } else {
                        locCriteria = locCriteria.and(new Criteria(column, dupvalueA, QueryConstants.NOT_IN, m_NOT));
                      }
                    }
                    break;

                  default:
                    break;
                }
              }
              // Pattern conditions loop over every split value, not the none-filtered list. Only
              // condition 4 combines its parts with AND, so a row must match none of the patterns.
              if (column != null) {
                for (int i = 0; i < valueA.length; i++) {
                  switch (con) {
                    case 3:
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, "*" + valueA[i] + "*", QueryConstants.LIKE, m_NOT);
                      } else {
                        locCriteria = locCriteria.or(new Criteria(column, "*" + valueA[i] + "*", QueryConstants.LIKE, m_NOT));
                      }
                      break;
                    case 4:
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, "*" + valueA[i] + "*", QueryConstants.NOT_LIKE, m_NOT);
                      } else {
                        locCriteria = locCriteria.and(new Criteria(column, "*" + valueA[i] + "*", QueryConstants.NOT_LIKE, m_NOT));
                      }
                      break;
                    case 5:
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, valueA[i] + "*", QueryConstants.LIKE, m_NOT);
                      } else {
                        locCriteria = locCriteria.or(new Criteria(column, valueA[i] + "*", QueryConstants.LIKE, m_NOT));
                      }
                      break;
                    case 6:
                      if (locCriteria == null) {
                        locCriteria = new Criteria(column, "*" + valueA[i], QueryConstants.LIKE, m_NOT);
                      } else {
                        locCriteria = locCriteria.or(new Criteria(column, "*" + valueA[i], QueryConstants.LIKE, m_NOT));
                      }
                      break;                           
                    
                    default:
                      break;
                  }
                }
              }

        // relation "0" joins this condition to earlier ones with AND, and any other value uses OR.
        // For example, with criteria A, a new condition B and relation "1", the result is A OR B.
        boolean and = false;
        if (relation.equals("0")) {
           and = true;
        }

        // With no earlier criteria, this condition's criterion becomes the whole result, and
        // relation is not used.
        if (locCriteria != null) {
          if (criteria != null) {
              if (and) {
                criteria = criteria.and(locCriteria);
              } else {
                criteria = criteria.or(locCriteria);
              }
            } else {
                criteria = locCriteria;
            }
      }
      return criteria;
   }
  
    /** The API's names of the criteria fields (index 1 to 5 of getColumn) and conditions (1 to 6 of getCriteria). */
    private static final String[] CRITERIA_FIELDS = {"department", "department.site", "email_id", "jobtitle", "name"};
    /**
     * Position i in each array stands for index i+1, so the order must stay in step with the cases
     * of getColumn and getCriteria.
     */
    private static final String[] CRITERIA_CONDITIONS = {"is", "is not", "contains", "not contains", "starts with", "ends with"};

    /**
     * The indexes that getCriteria takes, by the names the API gives: the fields, the conditions,
     * and the logical operators AND ("0") and OR ("1").
     */
    public HashMap<String, String> getCriteriaKeysToIdMap() {
        // For example, "jobtitle" maps to "4", "starts with" to "5" and "OR" to "1". Field names
        // and condition names are distinct strings, so the two loops never overwrite each other's
        // keys.
        HashMap<String, String> keys = new HashMap<String, String>();
        for (int i = 0; i < CRITERIA_FIELDS.length; i++) {
            keys.put(CRITERIA_FIELDS[i], String.valueOf(i + 1));
        }
        for (int i = 0; i < CRITERIA_CONDITIONS.length; i++) {
            keys.put(CRITERIA_CONDITIONS[i], String.valueOf(i + 1));
        }
        keys.put("AND", "0");
        keys.put("OR", "1");
        return keys;
    }

    /**
     * Each user group's criteria, as the API shows them (the conditions read from its stored
     * query), by the group's id.
     */
    public HashMap<Long, JSONArray> getUserGroupCriteria() throws Exception {
        // Fetches every UserGroups row with no filter and builds one entry per group.
        HashMap<Long, JSONArray> groups = new HashMap<Long, JSONArray>();
        DataObject groupsDO = DataAccessUtil.getInstance().get("UserGroups", (Criteria) null);
        Iterator rows = groupsDO.getRows("UserGroups");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            CriteriaRuleBeanObject rule = new CriteriaRuleBeanObject();
            // A group with no stored query adds no "criteria" key to the rule. A stored query with
            // no criterion is recorded as JSONObject.NULL instead.
            if (row.get("QUERYID") != null) {
                Criteria criteria = QueryUtil.getSelectQuery((Long) row.get("QUERYID")).getCriteria();
                rule.put("criteria", criteria == null ? JSONObject.NULL : criteria);
            }
            // The rule bean turns the stored Criteria into the API's JSONArray form, keyed by the
            // group's Long id.
            groups.put((Long) row.get("ID"), rule.getAsCriteria("criteria"));
        }
        return groups;
    }

    /**
     * The rows of UserGroupMapping: each user (USERID) in each group (USERGROUPID).
     */
    public List<Record> getUserGroupMappingRecords() throws Exception {
        // Fetches every mapping row with no filter, so the result covers all users in all groups.
        DataObject mappingDO = DataAccessUtil.getInstance().get("UserGroupMapping", (Criteria) null);
        return mappingDO.getRowsAsStream("UserGroupMapping").map(Transformers.rowToRecord()).collect(Collectors.toList());
    }

    /**
     * The API's name of the criteria field on column; null for another column.
     */
    public String getCriteriaFieldKey(Column column) {
        // Compares by table alias and column name against the five field columns from getColumn.
        // For example, Column SDUser.JOBTITLE matches index 4 and gives "jobtitle".
        for (int i = 0; i < CRITERIA_FIELDS.length; i++) {
            Column fieldColumn = getColumn(String.valueOf(i + 1));
            if (fieldColumn.getTableAlias().equals(column.getTableAlias()) && fieldColumn.getColumnName().equals(column.getColumnName())) {
                return CRITERIA_FIELDS[i];
            }
        }
        return null;
    }

    /**
     * Maps a field index string to its column: 1 department name, 2 site name, 3 email, 4 job
     * title, 5 first name. Any other number gives null, and a non-numeric string throws
     * NumberFormatException.
     */
    private Column getColumn(String criteriaIndexString){
      Column column = null;
      logger.log(Level.FINE, (new StringBuffer("CRITERIA :: ")).append(criteriaIndexString).toString());
        if(criteriaIndexString == null)
          return column;
        int cr = Integer.parseInt(criteriaIndexString.trim());
        switch (cr) {
        case 1:
            column = Column.getColumn("DepartmentDefinition", "DEPTNAME");
            break;
  
        case 2:
            column = Column.getColumn("SDOrganization", "NAME");
            break;
  
        case 3:
            column = Column.getColumn("AaaContactInfo", "EMAILID");
            break;
  
        case 4:
            column = Column.getColumn("SDUser", "JOBTITLE");
            break;
  
        case 5:
            column = Column.getColumn("AaaUser", "FIRST_NAME");
            break;
        }
        return column;
    }

    /**
     * Clears HAS_USER_GROUP on the base-table records whose only group is ugId. It reads ugId's
     * mapping rows, so it must run while those rows still exist.
     */
    public void updatehasUserGroup(Long ugId , String baseTableName,String tableName , String columnName ) throws Exception{
        DataObject soldaob = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,"USERGROUPID"),ugId,QueryConstants.EQUAL)); 
        if(soldaob.containsTable(tableName)){
            Iterator solIter = soldaob.get(tableName,columnName);
            ArrayList solArray = new ArrayList();
            while(solIter.hasNext()){
                solArray.add(solIter.next());
            }
            // Finds the records among solArray that are also mapped to some other group; those
            // records keep their flag.
            Criteria solcrt = new Criteria(Column.getColumn(tableName,"USERGROUPID"),ugId,QueryConstants.NOT_EQUAL);
            solcrt = solcrt.and(new Criteria(Column.getColumn(tableName,columnName),solArray.toArray(),QueryConstants.IN));
            DataObject solrmdaob = DataAccessUtil.getInstance().get(tableName,solcrt);
            if(solrmdaob.containsTable(tableName)){
                Iterator solrmIter = solrmdaob.get(tableName,columnName);
                ArrayList solrmArray = new ArrayList();
                while(solrmIter.hasNext()){
                    solrmArray.add(solrmIter.next());
                }
                // For example, group 7 mapped to records 10 and 11, with 11 also mapped to group
                // 8, leaves only 10 to update.
                for(int i=0;i<solrmArray.size();i++){
                    solArray.remove(solrmArray.get(i));
                }
            }
            // Service mappings key templates by SERVICETEMPLATEID, but the base table keys them by
            // TEMPLATEID, so the column name is swapped before the update.
            if(columnName.equals("SERVICETEMPLATEID")){
                columnName = "TEMPLATEID";
            }
            // No update is issued when every record still has another group.
            if(!solArray.isEmpty()){
                UpdateQuery uquery = new UpdateQueryImpl(baseTableName);
                uquery.setCriteria(new Criteria(Column.getColumn(baseTableName,columnName),solArray.toArray(),QueryConstants.IN));
                uquery.setUpdateColumn("HAS_USER_GROUP", false);                
                ResourcesUtil.getInstance().update(uquery);
            }
        }
    }
    
    /**
     * Same result as getUserGroupList: all groups minus those already mapped to the record.
     */
    public TreeMap getUserGroupListForXLSImport(String templateId,String module) throws Exception{
          return getUserGroupList(templateId,module);
        }
     
    /**
     * Returns each solution id mapped to an ArrayList of its group ids. Solutions with no mapping
     * rows have no entry.
     */
    public Map getSolutionsUserGroupsList(List solutionIDs) throws Exception{
        Map returnMap = new HashMap();
        Criteria crit =  new Criteria(Column.getColumn("SolutionUGMapping","SOLUTIONID"),solutionIDs.toArray(),QueryConstants.IN);
        DataObject dob = DataAccessUtil.getInstance().get("SolutionUGMapping",crit);
        if(dob.containsTable("SolutionUGMapping")){
            Iterator iter = dob.getRows("SolutionUGMapping");
            while(iter.hasNext()){
                Row row = (Row)iter.next();
                Long solutionID = (Long)row.get("SOLUTIONID");
                Long userGroupID = (Long)row.get("USERGROUPID");
                // The list taken from the map is the same object that is put back, so the remove
                // and put leave the map unchanged apart from the added id.
                if(returnMap.containsKey(solutionID)){
                    ArrayList userGroupIDs = (ArrayList)returnMap.get(solutionID);
                    userGroupIDs.add(userGroupID);
                    returnMap.remove(solutionID);
                    returnMap.put(solutionID,userGroupIDs);
                }
                else{
                    ArrayList userGroupIDs = new ArrayList();
                    userGroupIDs.add(userGroupID);
                    returnMap.put(solutionID,userGroupIDs);
                }
            }
        }
        return returnMap;
    }
    
    /**
     * Passing a null record id skips the exclusion step, so every user group is returned, keyed by
     * Long id with its name.
     */
    public Map getUserGroupAllowedValues(SDPAPIForm apiForm) throws Exception{
        Map returnMap = new HashMap();
        TreeMap userGroups = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
        Set set = userGroups.entrySet();
        Iterator iter = set.iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry)iter.next();
            // The map keys are id strings, so each one is parsed back into a Long.
            returnMap.put(new Long(entry.getKey()+""),entry.getValue().toString());
    }
        return returnMap;
    }
    
    /**
     * Looks the name up case-insensitively among all groups. The first match in the map's order
     * wins, and null means no group has that name.
     */
    public Long getUserGroupID(String userGroupName) throws Exception{
           Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
           Long userGroupID = null;
           // Each call reloads the whole group list from the database; no cache is used.
           for (Object entry : userGroupsMap.entrySet()) {
             if(userGroupName.equalsIgnoreCase((String)((Map.Entry)entry).getValue())){
                     userGroupID = new Long((String)((Map.Entry)entry).getKey());
                     break;
             }
         }
       return userGroupID;
    }
    
    /**
     * Returns the group's name, or null when no group has that id. userGroupID must not be null,
     * since its toString() is called.
     */
    public String getUserGroupName(Long userGroupID) throws Exception{
        Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
        String userGroupName = null;
        for (Object entry : userGroupsMap.entrySet()) {
             if(userGroupID.toString().equalsIgnoreCase((String)((Map.Entry)entry).getKey())){
                     userGroupName = (String)((Map.Entry)entry).getValue();
                     break;
             }
         }
       return userGroupName;
        
    }
    
    /**
     * Returns {"id", "name"} for the group, or null when the id is null or matches no group.
     */
    public JSONObject getUserGroupAsJson(Long userGroupID) throws Exception{
        JSONObject userGroupObj = null;
        if(userGroupID != null){
            Map userGroupsMap = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
            for (Object entry : userGroupsMap.entrySet()) {
                // Ids are unique map keys, so at most one entry matches even though the loop does
                // not break.
                if(userGroupID.toString().equalsIgnoreCase((String)((Map.Entry)entry).getKey())){
                        userGroupObj = new JSONObject();
                        userGroupObj.put("id", userGroupID);
                        userGroupObj.put("name", (String)((Map.Entry)entry).getValue());
                }
            }
        }
         return userGroupObj;
         
    }
    
    /**
     * The user groups allowed for a service template on the MSP edition: those of the accounts the
     * template is configured for (ServiceTemplateAccountConfig, UserGroupsAccMapping).
     */
    public List<Long> getAllowedUserGroupsForTemplate(com.calvodex.sdpod.v3api.APIRequest apiRequest, Long templateId) throws Exception {
        // The inner join keeps only the group-account rows whose account is configured for the
        // template, giving the groups of those accounts.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
        sq.addJoin(new Join("UserGroupsAccMapping", "ServiceTemplateAccountConfig", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ServiceTemplateAccountConfig", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        DataObject ugDo = DataAccessUtil.getInstance().get(sq);
        List<Long> allowed = new ArrayList<Long>();
        Iterator it = ugDo.getRows("UserGroupsAccMapping");
        while (it.hasNext()) {
            allowed.add((Long) ((Row) it.next()).get("USERGROUPID"));
        }
        return allowed;
    }

    /**
     * Returns the IDs of all user groups and fills the cache on first use. Each group's stored
     * query criterion, where it has a query, is cached under USERGROUP_CRITERIA, keyed by group ID. The list itself is
     * cached only after every criterion, so a cached list means its criteria were cached in the
     * same pass. On any failure this returns null.
     */
    public ArrayList<Long> getUserGroupList(){
        // A cached list is returned as is. Only a cache miss queries the database.
        ArrayList<Long> userGroupsList = null;
        try {
            Object userGroupsListObj = CacheManager.getCacheRepository().getFromCache("USERGROUPS_LIST");
            if(userGroupsListObj == null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
                sq.addSelectColumn(Column.getColumn("UserGroups","ID"));
                sq.addSelectColumn(Column.getColumn("UserGroups","QUERYID"));
                DataObject ugDo = DataAccessUtil.getInstance().get(sq);
                Iterator it = ugDo.getRows("UserGroups");
                ArrayList<Long> uList = new ArrayList<Long>();
                // The table list passed with each cache entry. It names UserGroups for both the
                // per-group criteria and the list.
                ArrayList tList = new ArrayList(1);
                tList.add("UserGroups");
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    Long ugId = (Long)r.get("ID");
                    uList.add(ugId);
                    Long queryId = (Long)r.get("QUERYID");
                    // Groups without a stored query are still listed but get no criterion entry,
                    // so getUserGroupsForUser never matches them.
                    if(queryId != null) {
                        SelectQuery ugSq = QueryUtil.getSelectQuery(queryId);
                        CacheUtil.addToCache("USERGROUP_CRITERIA",ugId,ugSq.getCriteria(),tList);
                    }
                }
                userGroupsList = uList;
                // The list is cached only after the loop finishes. If a query load throws, no list
                // is cached, so the next call rebuilds it.
                CacheUtil.addToCache("USERGROUPS_LIST",uList,tList);
            } else {
                userGroupsList = (ArrayList)userGroupsListObj;
            }
        } catch(Exception e) {
            logger.log(Level.FINE,"Unable to add usersDo into cache");
        }
     return userGroupsList;
     
    }
}
