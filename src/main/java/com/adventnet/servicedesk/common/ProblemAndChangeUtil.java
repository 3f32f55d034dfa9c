/*
 * Shared helper for problem and change records, with a few paths for requests, that turns request
 * parameters and database rows into rows, queries, display lists and notifications. Query helpers
 * add joins and select columns to a SelectQuery the caller owns. Note, owner and inline-edit
 * methods change records and write a history row plus history diff rows into the same DataObject,
 * so that one add or update persists them together. getHistory and getHistoryByProp read those
 * rows back and turn stored ids into display names, and change histories also merge CAB decisions.
 * Callers obtain the single instance through getInstance, which keeps the ResourcesUtil and
 * DataAccessUtil handles, and many methods pick change tables when the module argument is "Change"
 * and problem tables otherwise.
 */
package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.regex.Pattern;
import java.util.regex.Matcher;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import com.calvodex.servicedesk.change.CMApproval;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import java.util.LinkedHashMap;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import java.util.Vector;
import com.calvodex.servicedesk.change.CMSubmission;
import java.util.HashSet;
import java.util.Enumeration;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import org.json.JSONObject;
import com.adventnet.servicedesk.util.CacheUtil;

public class ProblemAndChangeUtil
    {
        
        /**
         * Single shared instance, created by the first getInstance call and returned to every
         * later caller. inlineUpdateOnBasicFields reads this field directly, which works because
         * an instance method can only run after getInstance has assigned it.
         */
        private static ProblemAndChangeUtil pcUtil = null;
        private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
    
        /**
         * Handles fetched once in the constructor. rUtil supplies the persistence used by
         * sendNotification and dataAcc the lookup in checkSiteRestriction, while most other
         * methods call the getInstance methods of these utilities again.
         */
        private ResourcesUtil rUtil = null;
        private DataAccessUtil dataAcc =  null;

        /**
         * Private, so instances come only from getInstance. If either utility lookup throws, the
         * exception leaves getInstance before pcUtil is assigned, so the next getInstance call
         * tries again.
         */
        private ProblemAndChangeUtil() throws Exception{
            rUtil = ResourcesUtil.getInstance();
            dataAcc = DataAccessUtil.getInstance();
        }

        /**
         * Returns the one shared instance, constructing it on the first call; later calls skip
         * construction because pcUtil is already set.
         */
        public static ProblemAndChangeUtil getInstance() throws Exception {
            if (pcUtil == null) {
                 pcUtil = new ProblemAndChangeUtil();
            }
            return pcUtil;
        }
    
        /**
         * Orders Date keys by their natural time order, so the TreeMap built in getHistory yields
         * entries oldest first. Being an inner class, it is instantiated through an enclosing
         * ProblemAndChangeUtil, which getHistory supplies as this.
         */
        public class DateComparator implements Comparator<Date> {

        @Override
        public int compare(Date date1, Date date2) {
            return date1.compareTo(date2);
        }
        }

        /**
         * Adds a left join from mainTableName.userColumn to AaaUser under the alias
         * referenceTableAlias, and selects that alias's USER_ID and FIRST_NAME, the latter under
         * the column alias referenceTableAlias + "_FIRST_NAME". The left join keeps main rows
         * whose user column is empty or unmatched. getNotesFor calls it with ("USERID",
         * "SDPNotes", "NotesOwner") and then finds each note's author among the NotesOwner rows of
         * the result. mainTableName must already be part of the query.
         */
        public void addAaaUserToSQL(
            SelectQuery sql,
            String userColumn,
            String mainTableName,
            String referenceTableAlias)
        {
            sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USER_ID"));
            sql.addSelectColumn(Column.getColumn(referenceTableAlias, "FIRST_NAME", referenceTableAlias + "_FIRST_NAME"));
            sql.addJoin(new Join(mainTableName, "AaaUser", new String[]{userColumn}, new String[]{"USER_ID"}, mainTableName, referenceTableAlias, Join.LEFT_JOIN));
        }

        /**
         * Adds two left joins, mainTable to mappingTable on colName = mappingColName and
         * mappingTable to SDeskAttachment on ATTACHMENTID. It selects the attachment columns and
         * every mapping column. Because both joins are left joins, main rows without attachments
         * still come back.
         */
        public void addSDeskAttachmentToSQL(
            SelectQuery sql,
            String mainTable,
            String mappingTable,
            String colName,
            String mappingColName)
        {
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
            sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
            sql.addSelectColumn(Column.getColumn(mappingTable, "*"));

            // The second join starts from mappingTable, which the first join brings into the
            // query, so the two joins are added in this order.
            Join attachJoin = new Join(mainTable, mappingTable, new String[]{colName}, new String[]{mappingColName}, Join.LEFT_JOIN);
            Join attachFileJoin = new Join(mappingTable, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.LEFT_JOIN);

            sql.addJoin(attachJoin);
            sql.addJoin(attachFileJoin);
        }

        /**
         * Left-joins hisTable to mainTable on a column with the same name on both sides, for
         * example PROBLEMID. It selects the history columns that getHistory reads: owner, time,
         * operation and description.
         */
        public void addHistoryToSQL(SelectQuery sql, String mainTable, String hisTable, String colName){
            sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));
            sql.addSelectColumn(Column.getColumn(hisTable, "DESCRIPTION"));
            Join historyJoin = new Join(mainTable,hisTable,new String[]{colName},new String[]{colName},Join.LEFT_JOIN);
            sql.addJoin(historyJoin);
        }
    
        /**
         * Static, unlike its neighbours. It joins the diff table to whatever table is passed as
         * mainTable on a column of the same name. getHistory passes the history table and
         * HISTORYID, which chains main record to history to diff rows in one query.
         */
        public static void addHistoryDiffToSQL(SelectQuery sql, String mainTable, String diffTable, String colName){
            sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYID"));
            sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYDIFFID"));
            sql.addSelectColumn(Column.getColumn(diffTable, "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn(diffTable, "PREV_VALUE"));
            sql.addSelectColumn(Column.getColumn(diffTable, "CURRENT_VALUE"));
            Join historyDiffJoin = new Join(mainTable,diffTable,new String[]{colName},new String[]{colName},Join.LEFT_JOIN);
            sql.addJoin(historyDiffJoin);
        }

        /**
         * Flattens the request through populateToHashMap, so values arrive as single strings
         * except for the few keys stored as arrays. It then fills the UDF row through the
         * map-based overload.
         */
        public void addUDFFields (String tableName, String pkColumn, Object pkValue,HttpServletRequest request,DataObject srcObject) throws Exception{
            HashMap keyVals = populateToHashMap(request);
            addUDFFields(tableName,pkColumn,pkValue,keyVals,srcObject);
        }
    
            /**
             * Builds one row of tableName keyed by pkColumn = pkValue and sets a column for every
             * ColumnAliases entry configured for that table, taking each value from keyVals by
             * column name. The row is only added to srcObject; the caller persists it. With no
             * aliases configured, the row carries just the key. Example: alias UDF_LONG1 with
             * value "25" becomes Long 25, and a Pick List alias with value "-1" is stored as null.
             */
            public void addUDFFields (String tableName,String pkColumn,Object pkValue,HashMap keyVals,DataObject srcObject) throws Exception{
                DataObject obj = getColumnAliases(tableName);
                Row udfRow = new Row(tableName);
                udfRow.set(pkColumn,pkValue);
                if(obj.containsTable("ColumnAliases")) {
                    Iterator udfFields = obj.getRows("ColumnAliases");
                    while(udfFields.hasNext()){
                        Row field = (Row)udfFields.next();
                        String fieldName = (String)field.get("COLUMNNAME");
                        String fieldType = (String)field.get("FIELD_TYPE");
                        Object fieldValue = keyVals.get(fieldName);

                        // Date columns are recognised by UDF_DATE in the column name. A non-empty
                        // value other than "-1" is parsed by DateTime.dateInLong into milliseconds
                        // and stored as a Long.
                        if(fieldName.indexOf("UDF_DATE")>=0 && (fieldValue != null && !fieldValue.equals("") && !fieldValue.equals("-1"))){
                            long crTime = DateTime.dateInLong((String)fieldValue);
                            fieldValue = new Long(crTime);
                        }
                        else if(fieldName.indexOf("UDF_LONG")>=0 && (fieldValue != null && !fieldValue.equals(""))){
                            fieldValue = new Long((String)fieldValue);
                        }
                        // For pick lists, "-1" and "0" are the no-selection values and clear the
                        // column.
                        if(fieldType.equals("Pick List") &&  ("-1".equals(fieldValue) || "0".equals(fieldValue))) {
                                fieldValue = null;
                        }
                        // A blank string of any type is stored as null, so an emptied field clears
                        // the column instead of saving an empty string.
                        if(fieldValue != null && "".equals(fieldValue)) {
                                fieldValue = null;
                        }
                        udfRow.set(fieldName,fieldValue);
                    }
                }
                srcObject.addRow(udfRow);
            }


        /**
         * Reads the single request parameter named colName into a one-entry map and applies the
         * map-based rules; a missing parameter gives a null value.
         */
        public void setValueToRow(Row row, HttpServletRequest req,String colName,String comp, String type) throws Exception{
            HashMap <String,String>keyVals = new HashMap <String,String>(1);
            keyVals.put(colName, req.getParameter(colName));
            setValueToRow(row,keyVals,colName,comp,type);
        }
    
        /**
         * Copies keyVals[colName] into row only when it is present, differs from the caller's skip
         * value comp and is not "0", converting it to Integer or Long when type says so. Example:
         * with comp "-1" and type "Long", "42" is stored as Long 42, while a missing value, "-1"
         * or "0" leaves the column unchanged. Boolean columns follow the presence rule below
         * instead.
         */
        public void setValueToRow(Row row, HashMap <String,String> keyVals,String colName,String comp, String type) throws Exception{
                final String STRING_ZERO = "0";
                String value = keyVals.get(colName);
                if(value != null && !value.equals(comp) && !value.equals(STRING_ZERO)){
                    Object val = value;
                    // new Integer throws NumberFormatException for non-numeric text, and the
                    // exception propagates to the caller with the row unchanged.
                    if(type.equals("Integer")){
                        val = new Integer(value);
                    }
                    else if(type.equals("Long") && (value != null && !value.equals(STRING_ZERO)) && !value.equals("-1")){
                        val = new Long(value);
                    }
                    row.set(colName,val);
                }
                // Boolean columns work by checkbox presence: any non-null value, even "0" or comp,
                // sets TRUE, and a missing value sets FALSE. This overrides whatever the block
                // above stored.
                if(type.equals("Boolean")) {
                    if(value == null) {
                        row.set(colName,Boolean.FALSE);
                    }
                    else {
                        row.set(colName,Boolean.TRUE);
                    }
                }
    
            }

        /**
         * Selects every SDPNotes column plus the mapping table's NOTESID and owner column, and
         * left-joins SDPNotes on NOTESID. The query must be rooted at mappingTable, and the caller
         * sets the criteria that limit it to one record, as getNotesFor does.
         */
        public void addNotesToSQL(SelectQuery sql, Long id, String mappingTable, String columnName){
           sql.addSelectColumn(Column.getColumn("SDPNotes","*"));
           sql.addSelectColumn(Column.getColumn( mappingTable,"NOTESID"));
           sql.addSelectColumn(Column.getColumn(mappingTable,columnName));
           Join notesJoin1 = new Join(mappingTable,"SDPNotes",new String[]{"NOTESID"},new String[]{"NOTESID"},Join.LEFT_JOIN);
           sql.addJoin(notesJoin1);
        }

        /**
         * Null and zero both count as no time and return defaultValue without formatting; any
         * other value is formatted for the session user through SDUtil.
         */
        public String getTimeAsString(Long time, String defaultValue) throws Exception {
            if(time == null || time == 0){
                return defaultValue;
            }
            return SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), time, defaultValue);
        }


        /**
         *  Method to populate hashmap for include pages given a dataobject and
         *  table name that may be present or not.
         *
         * @param  dataObject
         * @param  details
         * @param  tableName
         * @param  mainColumnName
         * @param  mainColumnValue
         * @param  columnName
         * @param  key
         * @param  defaultValue
         * @exception  Exception
         */

        public void checkAndAddDetail(
            DataObject dataObject,
            HashMap details,
            String tableName,
            String mainColumnName,
            Object mainColumnValue,
            String columnName,
            String key,
            String defaultValue)
                throws Exception
        {
            // When the table is in the DataObject, both the main column value and the first row's
            // columnName value go into details. When it is absent, only key is written, with
            // defaultValue, and mainColumnName is left out of the map.
            if (dataObject.containsTable(tableName)) {
                details.put(mainColumnName, mainColumnValue);
                details.put(key, dataObject.getFirstValue(tableName, columnName));
            }
            else {
                details.put(key, defaultValue);
            }
        }

        /**
         *  Method to populate hashmap for include pages given a dataobject and
         *  table name that may be present or not. It is the boolean version of the method.
         *
         * @param  dataObject
         * @param  details
         * @param  tableName
         * @param  mainColumnName
         * @param  mainColumnValue
         * @param  columnName
         * @param  key
         * @param  defaultValue
         * @exception  Exception
         */

        public void checkAndAddBooleanDetail(
            DataObject dataObject,
            HashMap details,
            String tableName,
            String mainColumnName,
            Object mainColumnValue,
            String columnName,
            String key,
            Boolean defaultValue)
                throws Exception
        {
            // Same logic as checkAndAddDetail; only the type of the default differs, so a missing
            // table puts a Boolean default under key.
            if (dataObject.containsTable(tableName)) {
                details.put(mainColumnName, mainColumnValue);
                details.put(key, dataObject.getFirstValue(tableName, columnName));
            }
            else {
                details.put(key, defaultValue);
            }
        }


        /**
         * Loads the SDPNotes row with this NOTESID on its own, without mapping or user rows.
         */
        public DataObject getNote(Long notesId) throws Exception {
            Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"),notesId, QueryConstants.EQUAL);
            return DataAccessUtil.getInstance().get("SDPNotes",crit);
        }

        //Returns a list whose first entry is the note text and second entry is the public flag.
        public ArrayList getNoteData(Long notesId) throws Exception {
                // Capacity two because the list always holds the description and then the public
                // flag, in that order, and callers read them by position.
                ArrayList noteData = new ArrayList(2);
                DataObject noteDO = getNote(notesId);
                Row noteRow = noteDO.getRow("SDPNotes");
                noteData.add(noteRow.get("DESCRIPTION"));
                noteData.add(noteRow.get("ISPUBLIC"));
                return noteData;
        }

        /**
         * The two-argument form passes a null user id, which only affects how change note dates
         * are formatted.
         */
        public List getNotesFor(Long id, String module) throws Exception {
            return getNotesFor(id, module, null);
        }


        /**
         * Module is matched ignoring case. "Request" and "ArcRequest" go to the work order note
         * readers, whose lists are returned as they are. "Change" reads ChangeToNotes by CHANGEID,
         * and any other value reads ProblemToNotes by PROBLEMID. Each returned map holds USERID,
         * USERNAME, RECORDEDDATE, DESCRIPTION, NOTESID and SCOPE.
         */
        public List getNotesFor(Long id, String module, Long userID) throws Exception {
             ArrayList list = new ArrayList();   
            
                logger.log(Level.FINE,"module is {0}  Id is {1}", new Object[]{module, id});
        if (module.equalsIgnoreCase("Request")){
            list = (ArrayList)getNotesForWorkorder(id);
            return list;
        } 
                if (module.equalsIgnoreCase("ArcRequest")){
                        list = (ArrayList) getNotesForArcWorkorder(id);
                        return list;
                } 
                String mappingTable = "ProblemToNotes";
                String colName = "PROBLEMID";
                if("Change".equalsIgnoreCase(module)) {
                    mappingTable = "ChangeToNotes";
                    colName = "CHANGEID";
                }
                    // The query is rooted at the mapping table, joined to SDPNotes and to AaaUser
                    // under the alias NotesOwner, and limited to the given record id.
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
                    addNotesToSQL(sql,id,mappingTable,colName);
                    addAaaUserToSQL(sql,"USERID","SDPNotes","NotesOwner");
                    sql.setCriteria(new Criteria(Column.getColumn(mappingTable,colName),new Long(id),QueryConstants.EQUAL));
                    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                    if (dataObject.containsTable("SDPNotes")) {
                        Iterator hist = dataObject.getRows("SDPNotes");
                        while (hist.hasNext()) {
                            Row curRow = (Row) hist.next();
                            ArrayList mainList = new ArrayList();
                            mainList.add(curRow);
                            String desc = (String)curRow.get("DESCRIPTION");
                            // Line breaks become <br> for HTML display. \r\n is replaced before
                            // \n, so "a\r\nb" becomes "a<br>b" with one tag; the reverse order
                            // would produce "a\r<br>b".
                            if (desc != null) {
                                desc = desc.replaceAll("\r\n", "<br>");
                                desc = desc.replaceAll("\n", "<br>");
                            }
                            // The author row is found among the NotesOwner rows of the same result
                            // by matching USER_ID to the note's USERID, so no extra query is made
                            // per note.
                            Criteria crit1 = new Criteria(Column.getColumn("NotesOwner", "USER_ID"), curRow.get("USERID"), QueryConstants.EQUAL);
                            Row userRow = dataObject.getRow("NotesOwner", crit1);
                            HashMap map = new HashMap();
                            map.put("USERID", curRow.get("USERID"));
                            map.put("USERNAME", userRow.get("FIRST_NAME"));
                            // Change dates use ChangeManagementUtil formatting for userID, which
                            // is null when the two-argument overload was used. Other modules
                            // format for the session user with "N/A" as the fallback.
                            if("Change".equalsIgnoreCase(module)) {
                                 map.put("RECORDEDDATE", ChangeManagementUtil.getInstance().getTimeAsString(userID , (Long) curRow.get("RECORDEDDATE")));
                            }
                            else {
                                map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) curRow.get("RECORDEDDATE"), "N/A"));
                            }
                            map.put("DESCRIPTION", desc);
                            map.put("NOTESID", curRow.get("NOTESID"));
                            // ISPUBLIC is unboxed into a primitive, then turned into the display
                            // scope "Public" or "Private".
                            boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                            if (isPublic) {
                                map.put("SCOPE", "Public");
                            } else {
                                map.put("SCOPE", "Private");
                            }

                            list.add(map);
                        }
                    }
            return list;
        }

        /**
         * Reads the work order's rows from the Notes table directly and resolves each author name
         * with a separate getUserName call. Returns an empty list when the work order has no
         * notes, and null after logging when any step throws.
         */
        public List getNotesForWorkorder(Long woid) {
        ArrayList list = new ArrayList();
        try{
            Criteria notesForWO = new Criteria(Column.getColumn("Notes","WORKORDERID"),woid,QueryConstants.EQUAL);
            DataObject dataObject = DataAccessUtil.getInstance().get("Notes",notesForWO);
             if (dataObject.containsTable("Notes")) {
                        Iterator hist = dataObject.getRows("Notes");
                        logger.log(Level.FINE,"Notes for workorder : "+hist);
                        while (hist.hasNext()) {
                            Row curRow = (Row) hist.next();
                            HashMap map = new HashMap();
                            map.put("USERNAME",HdServiceDeskUtil.getInstance().getUserName((Long)curRow.get("USERID")));
                            map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) curRow.get("NOTESDATE"), "N/A"));
                            map.put("DESCRIPTION", curRow.get("NOTESTEXT"));
                            map.put("NOTESID", curRow.get("NOTESID"));
                            logger.log(Level.FINE,"getting note "+curRow.get("NOTESID"));
                            boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                            if (isPublic) {
                                map.put("SCOPE", "Public");
                            } else {
                                map.put("SCOPE", "Private");
                            }

                            list.add(map);
                        }
                    }
            
              logger.log(Level.FINE,"returning list {0}",list);
              return list;
        }
        catch(Exception gnfw){
            logger.log(Level.SEVERE,"Exception occured while getting notes for workorder "+woid,gnfw);
            return null;
            }
        }

                /**
                 * Archived counterpart of getNotesForWorkorder, reading Arc_WorkOrder_Notes. Here
                 * the list is created only once the table is found, so the result is null both
                 * when the work order has no archived notes and when an exception is caught.
                 */
                public List getNotesForArcWorkorder(Long woid) {
                    ArrayList list = null;
                    try{
                        Criteria notesForArcWO = new Criteria(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"),woid,QueryConstants.EQUAL);
                        DataObject dataObject = DataAccessUtil.getInstance().get("Arc_WorkOrder_Notes",notesForArcWO);
                         if (dataObject.containsTable("Arc_WorkOrder_Notes")) {
                                    list = new ArrayList();
                                    Iterator hist = dataObject.getRows("Arc_WorkOrder_Notes");
                                    logger.log(Level.FINE,"Notes for arc workorder : "+hist);
                                    while (hist.hasNext()) {
                                        Row curRow = (Row) hist.next();
                                        HashMap map = new HashMap();
                                        map.put("USERNAME",HdServiceDeskUtil.getInstance().getUserName((Long)curRow.get("USERID")));
                                        map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) curRow.get("NOTESDATE"), "N/A"));
                                        map.put("DESCRIPTION", curRow.get("NOTESTEXT"));
                                        map.put("NOTESID", curRow.get("NOTESID"));
                                        logger.log(Level.FINE,"getting note "+curRow.get("NOTESID"));
                                        boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                                        if (isPublic) {
                                            map.put("SCOPE", "Public");
                                        } else {
                                            map.put("SCOPE", "Private");
                                        }
                                        list.add(map);
                                    }
                                }

                          logger.log(Level.FINE,"returning list {0}",list);
                        
                    }
                    catch(Exception gnfw){
                        logger.log(Level.SEVERE,"Exception occured while getting notes for Arc workorder "+woid,gnfw);
                        }
                    return list;
                }



        /**
         * Returns null for a missing or blank notesText before touching the database. Otherwise it
         * sets SHOWNOTESTOTECH on the work order's WorkOrderStates row, then adds the note and
         * returns the new NOTESID. The flag update is issued first, so it stays in effect even if
         * the note add then throws and null is returned.
         */
        public Long addWorkorderNote(Long woid,HttpServletRequest request) {
           try{
             String noteText = request.getParameter("notesText");
             if(noteText == null || noteText.trim().equals("")){
                 return null;
             }

             DataObject dataObject = new WritableDataObject();
            Row notesRow = new Row("Notes");
            notesRow.set("NOTESTEXT",noteText);
            notesRow.set("NOTESDATE",System.currentTimeMillis());
            notesRow.set("USERID",HdServiceDeskUtil.getInstance().getUserId());
            notesRow.set("WORKORDERID",woid);
            // The note is public when an isPublic parameter is present at all, whatever its value.
            if (request.getParameter("isPublic") != null) {
                    notesRow.set("ISPUBLIC",new Boolean(true));
                } else {
                    notesRow.set("ISPUBLIC",new Boolean(false));
                }
            dataObject.addRow(notesRow);
            
            Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woid,QueryConstants.EQUAL);
            DataObject wosDO = DataAccessUtil.getInstance().get("WorkOrderStates",wosCrit);
            wosDO.set("WorkOrderStates","SHOWNOTESTOTECH",new Boolean(true));
            ResourcesUtil.getInstance().update(wosDO);
            
            ResourcesUtil.getInstance().add(dataObject);
            // The new id is read back from the same DataObject that was passed to add.
            return (Long)dataObject.getFirstValue("Notes","NOTESID");
           
           }
          catch(Exception awon){
              logger.log(Level.SEVERE,"Ecxeption occured while adding notes for workorder "+woid,awon);
              return null;
            }
        }

        public Long addNote(Long value, HttpServletRequest request, String module) throws Exception {
            return addNote(value, request, module, null);
        }

        /**
         * Request notes go straight to addWorkorderNote, which takes its author from the session,
         * so userID is not used on that path. For problems and changes, the parent is first
         * flagged NOTESPRESENT through a direct update query. Then a note row, a mapping row, a
         * history row and a history diff row are added together in one call. The exact string
         * "Change" selects the change tables here, whereas getNotesFor ignores case.
         */
        public Long addNote(Long value, HttpServletRequest request, String module, Long userID) throws Exception {
                boolean t = true;
                if(userID == null)
                    userID = HdServiceDeskUtil.getInstance().getUserId();
                if (module.equalsIgnoreCase("Request")){
                                return addWorkorderNote(value,request);
                            } 
                
                    String mainTable = "Problem";
                    String mappingTable = "ProblemToNotes";
                    String columnName = "PROBLEMID";
                    if("Change".equals(module)) {
                        mainTable = "ChangeDetails";
                        mappingTable = "ChangeToNotes";
                        columnName = "CHANGEID";
                    }
                    /*Mark the parent record as having notes */
                    UpdateQueryImpl uql = new UpdateQueryImpl(mainTable);
                    Criteria crit = new Criteria(Column.getColumn(mainTable, columnName), value, QueryConstants.EQUAL);
                    uql.setCriteria(crit);
                    uql.setUpdateColumn("NOTESPRESENT", new Boolean(t));
                    ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
                    WritableDataObject dataObject = new WritableDataObject();

                    /*Make the notes row live and initialize the row*/

                    Row notesRow = new Row("SDPNotes");
                    notesRow.set("DESCRIPTION", request.getParameter("notesText"));
                    notesRow.set("RECORDEDDATE", System.currentTimeMillis());
                    notesRow.set("USERID", userID);
                    // Notes added here are always public; ISPUBLIC is not taken from the request
                    // on this path.
                    notesRow.set("ISPUBLIC", new Boolean(t));

                    /*make the mapping row for the particular ID */

                    Row mappingRow = new Row(mappingTable);
                    mappingRow.set(columnName, value);
                    // The mapping row takes the NOTESID value the new note row holds before
                    // persisting. This links the two rows, so the single add below stores them
                    // together.
                    mappingRow.set("NOTESID", notesRow.get("NOTESID"));
                    dataObject.addRow(notesRow);
                    dataObject.addRow(mappingRow);

                    /*make a History element for the operation*/
                    Row historyRow = createHistoryRow(value, userID, "ADD", module);
                    dataObject.addRow(historyRow);
                    // The diff records the note under column "Note", with an empty previous value
                    // and the new text as current; getHistory shows it under the note label.
                    dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "Note", "", request.getParameter("notesText"), module));
                    ResourcesUtil.getInstance().add(dataObject);
                    return (Long) dataObject.getFirstValue("SDPNotes", "NOTESID");
            
        }

	/**
	 * <p>
	 	* Used this method to create row of specified history Table if the module is Problem will create Row of ProblemHistory
	 	*if the module is Change will create Row of ChangeHistory . <br>This is a generic method and can be called for ProblemHistory
	 	*as well as ChangeHistory.This is determined by the module parameter.
	 	*Values are set for PROBLEMID/CHANGEID,OPERATIONOWNERID,OPERATIONTIME and OPERATION in History Table.
	 * </p>
	 * @param id PROBLEMID or CHANGEID.
	 * @param userId user who performs the operation.
	 * @param updateType which operation is performed like ADD,DELETE,UPDATE.
	 * @param module Problem or Change.
	 * @return historyRow Returns row of history table that contains information of user and operation.
	 * @throws Exception
	 */
	public Row createHistoryRow(Long id,Long userId,String updateType, String module) throws Exception
	{
		// Uses problem history unless module is exactly "Change". HISTORYID is not set here.
		// Callers read it from the returned row right away to link diff rows, then add both rows
		// to the DataObject they persist.
		String historyTable = "ProblemHistory";
		String colName = "PROBLEMID";
		if("Change".equals(module))
		{
			historyTable = "ChangeHistory";
			colName = "CHANGEID";
		}
		Row historyRow = new Row(historyTable);
		historyRow.set(colName,id);
		historyRow.set("OPERATIONOWNERID",userId);
		historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",updateType);
		return historyRow;
	}
	/**
	 * Only builds the row; the caller adds it next to its history row. Values are stored as given.
	 * getHistory later treats an empty string or the text "NULL" as no value and parses id columns
	 * back to Long.
	 */
	public Row createHistoryDiffRow(Object historyId,String columnName,String prevValue,String currentValue, String module)
	{
		String diffTable = "ProblemHistoryDiff";
		
		if("Change".equals(module)){
			diffTable = "ChangeHistoryDiff";
		}
		Row updatedRow = new Row(diffTable);
		updatedRow.set("HISTORYID",historyId);
		updatedRow.set("COLUMNNAME",columnName);
		updatedRow.set("PREV_VALUE", prevValue);
		updatedRow.set("CURRENT_VALUE",currentValue);
		return updatedRow;
	}
	public void updateNote(Long notesId,HttpServletRequest request, String module,Long id) throws Exception
	{
		// A null user id makes the full overload use the session user.
		updateNote(notesId,  request,  module, id,null);
	}
	/**
	 * Loads the note, keeps its old description for the history diff, and applies the new text and
	 * time. It throws before anything is saved when the editor is not the note's author. The note
	 * update, history row and diff row are then persisted by one update call.
	 */
	public void updateNote(Long notesId,HttpServletRequest request, String module,Long id,Long userID) throws Exception
	{
		if(userID ==null){
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject dataObject = getNote(notesId);
		Row notesRow = dataObject.getRow("SDPNotes");
		String prevValue = (String)notesRow.get("DESCRIPTION");
		notesRow.set("DESCRIPTION", request.getParameter("notesText"));
		notesRow.set("RECORDEDDATE",new Long(System.currentTimeMillis()));
		// This check must stay before USERID is reassigned below, because it compares against the
		// stored author still held in the row.
		if(!userID.equals(notesRow.get("USERID")))
		{
			logger.log(Level.SEVERE, "ECODE-006: Update Note :User does not have permission to edit others' notes"+notesId);
			throw new Exception("ECODE-006: Update Note :User does not have permission to edit others' notes");
		}
		notesRow.set("USERID",userID);
		// As in addWorkorderNote, the public flag follows only whether isPublic was sent.
		if(request.getParameter("isPublic") != null){
			notesRow.set("ISPUBLIC",new Boolean(true));
		}
		else{
			notesRow.set("ISPUBLIC",new Boolean(false));
		}
		Row historyRow = createHistoryRow(id,userID,"UPDATE",module);
		dataObject.addRow(historyRow);
		dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,request.getParameter("notesText"),module));
		// updateRow marks the changed note row, so the single update saves it along with the new
		// history rows.
		dataObject.updateRow(notesRow);
		ResourcesUtil.getInstance().update(dataObject);
	}
	public void deleteNote(Long notesId,Long id, HttpServletRequest request, String module) throws Exception
	{
		deleteNote(notesId,id, request, module,null);
	}
	/**
	 * Only the author may delete; a mismatch throws before anything is written. The history row
	 * and a diff from the old text to empty are saved first, through an update of the fetched note
	 * DataObject. Then the note is removed by a delete criteria on NOTESID. Afterwards getNotesFor
	 * runs again, and when no notes remain the parent's NOTESPRESENT flag is reset to false.
	 */
	public void deleteNote(Long notesId,Long id, HttpServletRequest request, String module,Long userID) throws Exception
	{
		if(userID ==null)
		{
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject noteDO = getNote(notesId);
		Row notesRow = noteDO.getRow("SDPNotes");
		if(!userID.equals(notesRow.get("USERID")))
		{
			logger.log(Level.SEVERE, "ECODE-007: Delete Note :User does not have permission to delete others' notes"+notesId);
			throw new Exception("ECODE-007: Delete Note :User does not have permission to delete others' notes");
		}
		String prevValue = (String)noteDO.getFirstValue("SDPNotes","DESCRIPTION");
		Row historyRow = createHistoryRow(id,userID,"DELETE",module);
		noteDO.addRow(historyRow);
		noteDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,"",module));
		ResourcesUtil.getInstance().getPersistenceRemote().update(noteDO);
		Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"),notesId , QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
		String tableName = "Problem";
		String mappingTable = "ProblemToNotes";
		String columnName = "PROBLEMID";
		if("Change".equals(module))
		{
			tableName = "ChangeDetails";
			mappingTable = "ChangeToNotes";
			columnName = "CHANGEID";
		}
		// The two-argument getNotesFor matches the module ignoring case, while this method picked
		// its tables with an exact "Change" comparison.
		List list =  getNotesFor(id, module);
		if(list.size()==0)
		{
			UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
			Criteria ucrit = new Criteria(Column.getColumn(tableName,columnName) , id , QueryConstants.EQUAL);
			uql.setCriteria(ucrit);
			uql.setUpdateColumn("NOTESPRESENT", new Boolean(false));
			ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
		}
	}
	public List getNotificationDetails(Long problemId, String module) throws Exception
	{
		return getNotificationDetails(problemId,module,null);
	}
	/**
	 * The inner join to the mapping table keeps only notifications of this problem or change.
	 * Recipients, sender and description come through left joins, and rows are sorted by
	 * notification date, oldest first. Each map holds NOTID, SENDERID, NOTIFICATIONTITLE,
	 * NOTIFICATIONDESCRIPTION, NOTIFICATIONDATE and SENDERNAME, plus one entry per recipient type.
	 */
	public List getNotificationDetails(Long problemId, String module,Long userID) throws Exception
	{
		String mappingTable = "Notify_Problem";
		String columnName  = "PROBLEMID";
		if("Change".equalsIgnoreCase(module))
		{
                        mappingTable = "Notify_Change";
                        columnName  = "CHANGEID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notification"));
		sql.addSelectColumn(Column.getColumn("Notification","*"));
		sql.addSelectColumn(Column.getColumn("NotificationToDesc","*"));
		sql.addSelectColumn(Column.getColumn(mappingTable,"*"));
		sql.addSelectColumn(Column.getColumn("Notification_Recipients","*"));
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		Join prJoin = new Join("Notification",mappingTable,new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN);
		sql.addJoin(prJoin);
		Join reJoin = new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(reJoin);
		Join userJoin = new Join("Notification","AaaUser",new String[]{"SENDERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sql.addJoin(userJoin);
		Join descJoin = new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(descJoin);
		sql.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"),true)); // Asc Order
		sql.setCriteria(new Criteria(Column.getColumn(mappingTable,columnName),problemId,QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		ArrayList notList = new ArrayList();
		Iterator iter = dataObject.getRows("Notification");
		while(iter.hasNext())
		{
			Row currentRow = (Row)iter.next();
			Long notId = (Long)currentRow.get("NOTIFICATIONID");
			// Recipient and description rows of this notification are picked out of the joined
			// result by NOTIFICATIONID, without a further query.
			Criteria crit = new Criteria(Column.getColumn("Notification_Recipients","NOTIFICATIONID" ), notId,QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID" ), notId,QueryConstants.EQUAL);
			Row descRow = dataObject.getRow("NotificationToDesc",crit2);
			HashMap notDetails = new HashMap();
			notDetails.put("NOTID",notId);
			notDetails.put("SENDERID",currentRow.get("SENDERID"));
			notDetails.put("NOTIFICATIONTITLE",currentRow.get("NOTIFICATIONTITLE"));
			// Concatenating with an empty string turns a null description into the text "null".
			String desc = descRow.get("DESCRIPTION") + "";
			notDetails.put("NOTIFICATIONDESCRIPTION",desc);
			if("Change".equalsIgnoreCase(module))
			{
				notDetails.put("NOTIFICATIONDATE",ChangeManagementUtil.getInstance().getTimeAsString(userID,((Long)currentRow.get("NOTIFICATIONDATE"))));
			}
			else
			{
				notDetails.put("NOTIFICATIONDATE",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),((Long)currentRow.get("NOTIFICATIONDATE")), " "));
			}
			Iterator reRows = dataObject.getRows("Notification_Recipients",crit);
			while(reRows.hasNext())
			{
				Row curRow = (Row)reRows.next();
				// Recipient addresses are keyed by their TO_CC_BCC value, so the map gets entries
				// such as TO and CC. When two recipients share a type, the later one replaces the
				// earlier.
				String type = (String)curRow.get("TO_CC_BCC");
				notDetails.put(type,curRow.get("RECIPIENT_EMAIL"));
			}
			Criteria crit1 = new Criteria(Column.getColumn("AaaUser","USER_ID" ), currentRow.get("SENDERID"),QueryConstants.EQUAL);
			Row userRow = dataObject.getRow("AaaUser",crit1);
			notDetails.put("SENDERNAME",userRow.get("FIRST_NAME"));
			notList.add(notDetails);
		}
		return notList;
	}

	public Long sendNotification(Long problemId, String toAddress, 
									 String title, String subject, 
									 Long senderId, String ccAddress,
									 String notType, String module) throws Exception
	{
		// Mode defaults to "E-Mail", which also allows HTML mail when that is enabled.
		return sendNotification(problemId, toAddress, title, subject,  senderId, ccAddress,notType, module, "E-Mail");
	}
	
	/**
	 * Builds a Notification row, its NotificationToDesc row, a mapping row to the problem or
	 * change, and the recipient rows. It then sends the mail, stores the returned message id,
	 * persists everything in one add and returns the new NOTIFICATIONID. It returns null with
	 * nothing stored or sent when the address check yields null, and null after logging when any
	 * step throws. For changes, the stored title and description have the key segment of links
	 * replaced, while the mail gets the original text.
	 */
	public Long sendNotification(Long problemId, String toAddress, 
									 String title, String subject, 
									 Long senderId, String ccAddress,
									 String notType, String module, String mode) throws Exception
	{
		try
		{
			DataObject notifyDO = rUtil.getPersistenceRemote().constructDataObject();
			long currentTime = System.currentTimeMillis();
			Row notifyRow = new Row("Notification");
			notifyRow.set("NOTIFICATIONDESCRIPTION","");
			if(module.equals("Change")) {
				// the stored title keeps the link without its key value
				String titleLnk =new String(title);
				// The stored title replaces the 41 characters starting at "&KEY=" (the marker plus
				// 36 more) with "&KEY=$". Pattern.quote makes the cut-out text match literally,
				// the replacement "\\$" produces a literal dollar sign, and every occurrence of
				// that text is replaced.
				int ix = titleLnk.indexOf("&KEY=");
				if(ix != -1)
				{
					String key =titleLnk.substring(ix, (ix +41));
				    titleLnk = titleLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow.set("NOTIFICATIONTITLE", titleLnk);
			}
			else
			{
				notifyRow.set("NOTIFICATIONTITLE",title);
			}
			notifyRow.set("NOTIFICATIONDATE",new Long(currentTime));
			notifyRow.set("SENDERID",senderId);
			notifyRow.set("NOTIFICATIONTYPE",notType);
			notifyDO.addRow(notifyRow);
			Row notifyRow1 = new Row("NotificationToDesc");
			notifyRow1.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			if(module.equals("Change")) {
				String subLnk= new String(subject);
				int ix = subLnk.indexOf("&KEY=");
				if(ix != -1)
				{
					String key =null;
					String check = null;
					try {
						// check holds the 36 characters after "&KEY=". If the text is too short,
						// the substring throws, check stays null and the shorter form below is
						// used.
						check =  subLnk.substring(ix+5, (ix +41));
						
					} catch(Exception e) {
						logger.log(Level.WARNING,"Its old Key and its current time millis!!"+e.getMessage());
						
					}
					// A hyphen in check selects a 41-character segment (marker plus 36); otherwise
					// 19 characters (marker plus 14) are replaced. Example: "&KEY=" followed by 14
					// digits at the very end of the text makes the 36-character substring fail, so
					// those 19 characters become "&KEY=$".
					if((check != null) && (check.indexOf("-") != -1)) {
						key =subLnk.substring(ix, (ix +41));
					} else {
						key =subLnk.substring(ix, (ix +19));
					}
				    subLnk = subLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow1.set("DESCRIPTION", subLnk);
			} else
			{
				notifyRow1.set("DESCRIPTION", subject);
			}
			notifyDO.addRow(notifyRow1);
			String tableName = "Notify_Problem";
			String colName = "PROBLEMID";
			if("Change".equals(module))
			{
				tableName = "Notify_Change";
				colName = "CHANGEID";
			}
			Row mappingRow = new Row(tableName);
			mappingRow.set(colName,problemId);
			mappingRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			notifyDO.addRow(mappingRow);
			// HdServiceDeskUtil may rewrite the address list for this notification type and mode.
			// A null result stops here, before any row is stored or any mail is sent.
			toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notType, mode);
			if(toAddress == null)
				return null;
			Row toRow = new Row("Notification_Recipients");
			toRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			toRow.set("RECIPIENT_EMAIL",toAddress);
			toRow.set("TO_CC_BCC","TO");
			notifyDO.addRow(toRow);
			// A CC recipient row is stored only when the CC address differs from the TO address,
			// but ccAddress is passed to the mailer unchanged in both cases.
			if((ccAddress != null) && (!ccAddress.equals(toAddress)))
			{
				Row ccRow = new Row("Notification_Recipients");
				ccRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
				ccRow.set("RECIPIENT_EMAIL",ccAddress);
				ccRow.set("TO_CC_BCC","CC");
				notifyDO.addRow(ccRow);
			}

			String messageId = null;
			// The HTML content type is used when HTML notifications are enabled and the mode is
			// not SMS; otherwise the plain overload of sendMailNotification is called.
			if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && !mode.equals("SMS") )
			{
				messageId  = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject,ccAddress, "text/html");
			}
			else
			{
				messageId  = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject, ccAddress);
			}
			// The message id is set on the row before persisting, so it is stored with the
			// notification. updateRow marks the change inside the not yet persisted DataObject.
			if(messageId != null)
			{
				notifyRow.set("MESSAGEID", messageId);
				notifyDO.updateRow(notifyRow);
			}
			// The add returns the persisted DataObject, and the new NOTIFICATIONID is read from
			// it. The message id is then cached with the send time.
			notifyDO = ResourcesUtil.getInstance().getPersistenceRemote().add(notifyDO);
			MailUtilities.getInstance().addToMessageIdCache(messageId,new Long(currentTime));
			return (Long)notifyDO.getFirstValue("Notification","NOTIFICATIONID");
		}
    	catch(Exception e)
    	{	
    		logger.log(Level.SEVERE,e.getMessage());
    		e.printStackTrace();	
    		return null;
	    }
	}

	public ArrayList getHistory(String problemID, String module, HttpServletRequest request) throws Exception 
	{
		// Passes a null user id, which affects only change date formatting.
		return getHistory(problemID,module,request,null);
	}

    /**
     * Returns one entry per history row, oldest first. Each entry is a list of a details map
     * (USER_NAME, USER_ID, DATE, OPERATION, DESCRIPTION) and a list of diff lists. A diff list
     * normally holds a label, the previous and current display values, and finally the raw column
     * name. Stored ids are turned into names through lookup tables loaded once before the loop.
     * For changes, CAB decisions are merged in. problemID must be numeric, since it is parsed with
     * new Long.
     */
    public  ArrayList getHistory(String problemID, String Module, HttpServletRequest request, Long userID) throws Exception {
		String mainTable = "Problem";
		String hisTable = "ProblemHistory";
		String hisDiffTable = "ProblemHistoryDiff";
        String colName = "PROBLEMID";
		
		if("Change".equals(Module)) {
			mainTable = "ChangeDetails";
			hisTable = "ChangeHistory";
			hisDiffTable = "ChangeHistoryDiff";
            colName = "CHANGEID";
		}
		
        // Labels come from the resource bundle for the request's locale.
        SDResourceBundle bnd = new SDResourceBundle(request);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(mainTable));
        selectQueryImpl.addSelectColumn(Column.getColumn(mainTable, "*"));
        // One query brings the record, its history rows and their diff rows: main table to history
        // on the id column, then history to diff on HISTORYID.
        addHistoryToSQL(selectQueryImpl, mainTable,hisTable,colName);
        addHistoryDiffToSQL(selectQueryImpl,hisTable,hisDiffTable,"HISTORYID");
        selectQueryImpl.setCriteria(new Criteria(Column.getColumn(mainTable, "" +colName), new Long(problemID), QueryConstants.EQUAL));
        
		// Only change histories add a sort column; for both modules the final order comes from the
		// TreeMap keyed by operation time.
		if("Change".equals(Module)) { 
			SortColumn sc = new SortColumn(Column.getColumn("ChangeHistory", "OPERATIONTIME"), true);
		    selectQueryImpl.addSortColumn(sc);
		}

        DataObject notesDO = DataAccessUtil.getInstance().get(selectQueryImpl);

        HashMap udfValues = getUDFFieldNames(Module);

        // Every lookup table needed to name ids is loaded once here, so the loop below does only
        // map lookups. For changes, the status table is replaced by change statuses, and newStages
        // holds the change stage names read for WFSTAGEID; it stays empty for problems.
        Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition(null, true);
        Hashtable stages = SDUtil.stageDefinition(null, true);
        Hashtable status = WorkOrderUtil.getInstance().statusDefinition(null, true);
        Hashtable newStages = new Hashtable();
        Map cmcocrMap = new HashMap();
        if ("Change".equals(Module)) {
            newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
            status = new Hashtable(ChangeAdminUtil.getInstance().getAllStatusDefinition());
            // cmcocrMap holds configured display names under INITIATOR, CHANGEMANAGER and
            // TECHNICIAN; when it is empty, the fixed bundle labels are used below.
            cmcocrMap = ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
        }
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        HdServiceDeskUtil.getInstance().getAllUser();
        Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null, true);
        Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null, true);
		Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null, true);
        ReadOnlyMap<Long, String> changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
        Hashtable technicianNames = HdServiceDeskUtil.getInstance().getAllUser(true);
        Hashtable<Long, String> impactDefinition = SDUtil.impactDefinition(null, true);
        Hashtable serviceDefinition = SDUtil.serviceDefinition(null, true);

        Hashtable queue= QueueUtil.getInstance().getAllQueues();
        HashMap site= (HashMap) ServiceDeskUtil.getInstance().getAllSite();
        ReadOnlyMap risks = ChangeAdminUtil.getInstance().getAllRiskDetails();
        HashMap roleids = ChangeAdminUtil.getInstance().getAllChangeRoles(true);
        ReadOnlyMap<Long, String> reasonsDisplayMap = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
        
ArrayList list = new ArrayList();
        // Entries are keyed by their operation time through DateComparator, which puts the list in
        // chronological order when map.values() is read at the end.
        TreeMap map = new TreeMap(new DateComparator());

        // Without history rows the map stays empty, and for changes only CAB entries can then
        // appear.
        if(notesDO.containsTable(hisTable)) {
            for (Iterator hItr = notesDO.getRows(hisTable); hItr.hasNext(); ) {
                ArrayList histEntry =  new ArrayList();
                HashMap histDetails =  new HashMap();
                Row hisRow = (Row)hItr.next();
                histDetails.put("USER_NAME", SDUtil.getUserName((Long) hisRow.get("OPERATIONOWNERID"), " "));
                histDetails.put("USER_ID", hisRow.get("OPERATIONOWNERID"));
                histDetails.put("DATE",(Long) hisRow.get("OPERATIONTIME"));
                // The Date key is built from the same milliseconds stored under DATE in the
                // details map.
                Date hisDate = new Date((Long) hisRow.get("OPERATIONTIME"));
                histDetails.put("OPERATION",hisRow.get("OPERATION"));
                histDetails.put("DESCRIPTION",hisRow.get("DESCRIPTION"));
                String operation = (String) hisRow.get("OPERATION");
                ArrayList histDiffDetails = new ArrayList();
                Criteria diffCrit = new Criteria(Column.getColumn(hisDiffTable, "HISTORYID"), hisRow.get("HISTORYID"), QueryConstants.EQUAL);
                // Diff rows of this history row are picked out of the joined result by HISTORYID.
                for (Iterator dItr = notesDO.getRows(hisDiffTable, diffCrit); dItr.hasNext(); ) {
                    Row dRow = (Row)dItr.next();
                    ArrayList diffDetails = new ArrayList();
                    String colName1 = (String) dRow.get("COLUMNNAME");
                    String preVal = (String) dRow.get("PREV_VALUE");
                    		// The literal text "NULL" in a stored value counts as empty, like an
                    		// empty string.
                    		if("NULL".equals(preVal)) {
                    				preVal = "";
                    			}
                    String currentVal = (String) dRow.get("CURRENT_VALUE");
                    	if("NULL".equals(currentVal)) {
                    		currentVal = "";
                    	}
                    	
                    
                    // For id columns, an empty value shows the localized none label, and any other
                    // value is parsed to Long and looked up. An id missing from the table adds
                    // null as the display value.
                    if("CATEGORYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.requests.common.category"));
                            if(preVal.equals("")){
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) categories.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            } else {
                                diffDetails.add((String) categories.get(new Long(currentVal)));
                                }
                        } 
		    else if("STAGEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.change.old.status"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) stages.get(new Long(preVal)));
			    }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) stages.get(new Long(currentVal)));
			    }
                        }
		    else if("WFSTAGEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.admin.change.stage"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));}
                            else {
                                diffDetails.add((String) newStages.get(new Long(preVal)));
			    }
                            if(currentVal.equals(""))
					        {
                                diffDetails.add(bnd.getString("sdp.common.none"));}
                            else
					{
                                diffDetails.add((String) newStages.get(new Long(currentVal)));}
                        } 
		    else if("SERVICEID".equals(colName1)) {
                            // Services show an empty string rather than the none label when unset.
                            diffDetails.add(bnd.getString("sdp.itil.common.serviceaffected"));
                            if(preVal.equals("")) {
                                diffDetails.add("");
                            } else {
                                diffDetails.add((String) serviceDefinition.get(new Long(preVal)));
                                }
                            if(currentVal.equals("")) {
                                diffDetails.add("");
                            } else {
                                diffDetails.add((String) serviceDefinition.get(new Long(currentVal)));
				}
			}
		    else if("ASSETID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.header.asset"));
                            // Asset names come from AssetUtil with one lookup per value, instead
                            // of a preloaded table.
                            if(preVal.equals("") || preVal.equals("NULL")) {
		    			diffDetails.add("");
				} else {
				diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(preVal)));
                            }
                            if(currentVal.equals("") || currentVal.equals("NULL")) {
		    			diffDetails.add("");
				} else {
                               diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(currentVal)));
			    }
                        } 
		else if("CHANGETYPEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.changetype"));
                            if(preVal.equals("")) {
				diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                        	diffDetails.add(changeTypes.get(new Long(preVal)));
	 		    }
                            if(currentVal.equals("")) {
				diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(changeTypes.get(new Long(currentVal)));
			    }
                        } 
		else if("IMPACTID".equals(colName1)) {
                diffDetails.add(bnd.getString("sdp.problem.impact"));
                if(preVal.equals(""))
                    diffDetails.add(bnd.getString("sdp.common.none"));
                else
                    diffDetails.add(impactDefinition.get(new Long(preVal)));
                if(currentVal.equals(""))
                    diffDetails.add(bnd.getString("sdp.common.none"));
                else
                    diffDetails.add(impactDefinition.get(new Long(currentVal)));
            }  
		else if("SUBCATEGORYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.common.subcategory"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(subcategories.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(subcategories.get(new Long(currentVal)));}
                        } else if("ITEMID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.common.item"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(items.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(items.get(new Long(currentVal))); }
                        } else if("WFSTATUSID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.status"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(status.get(new Long(preVal)));
			    }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(status.get(new Long(currentVal)));}
                        } 
		else if("PRIORITYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.requests.common.priority"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(priorities.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(priorities.get(new Long(currentVal)));}
                        }  
		else if("URGENCYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.urgency"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(urgencies.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(urgencies.get(new Long(currentVal)));}
                        } 
		    else if("Technician".equals(colName1) || "OWNERID".equals(colName1) || "TECHNICIANID".equals(colName1)|| "INITIATORID".equals(colName1)||"ORIGINATORID".equals(colName1) || "CHANGEMANAGERID".equals(colName1)) {
                            if("INITIATORID".equals(colName1))
			    			{
				 	    		// For changes, the initiator label uses the configured INITIATOR
				 	    		// display name when cmcocrMap has entries; problems use the
				 	    		// requested-by label.
				 	    		if(Module.equals("Change"))
				 	    		{
				 	    			if(cmcocrMap.isEmpty())
				 	    			{
                                    diffDetails.add(bnd.getString("sdp.change.rfc.changerequester"));
					 	    		}
					 	    		else
					 	    		{
				 	    				diffDetails.add(cmcocrMap.get("INITIATOR"));
					 	    		}
                                }
				 	    		else
				 	    		{
                                    diffDetails.add(bnd.getString("sdp.change.details.requestedby"));
                                }
				 	    	}
				 	    	else if("ORIGINATORID".equals(colName1))
				 	    	{
				 	    		diffDetails.add(bnd.getString("sdp.itil.common.reportedby"));
				 	    	}
				 	    	else if("CHANGEMANAGERID".equals(colName1))
				 	    	{
				 	    		if(cmcocrMap.isEmpty())
				 	    		{
				 	    			diffDetails.add(bnd.getString("sdp.admin.changemanager"));
				 	    		}
				 	    		else
				 	    		{
				 	    			diffDetails.add(cmcocrMap.get("CHANGEMANAGER"));
				 	    		}
				 	    	}
								else if(Module.equals("Change") && "TECHNICIANID".equals(colName1))
							{
                                if(cmcocrMap.isEmpty()) {
                                    diffDetails.add(bnd.getString("sdp.change.rfc.changeowner"));
                                } else {
                                    diffDetails.add(cmcocrMap.get("TECHNICIAN"));}
							}
                            else
			 	    		{
                                diffDetails.add(bnd.getString("sdp.requests.common.technician"));
							}
                            if(preVal.equals("") || preVal.equals("None")) {
                                diffDetails.add(bnd.getString("sdp.common.unAssign")); }
                            else { 
                                diffDetails.add(technicianNames.get(new Long(preVal)));}
                            if(currentVal.equals("") || currentVal.equals("None"))
					{diffDetails.add(bnd.getString("sdp.common.unAssign")); }
                            else { 
					diffDetails.add(technicianNames.get(new Long(currentVal)));
					}
                        }
						else if(colName1.indexOf("ROLEID")!= -1)
						{
                            int ix = colName1.indexOf("_");
													Long id = new Long(colName1.substring(ix + 1));
													if(preVal.equals("") || preVal.equals("None"))
													{
														diffDetails.add(roleids.get(id));
														StringBuilder usersList = new StringBuilder();
														StringTokenizer strTz = new StringTokenizer(currentVal,",");
						while(strTz.hasMoreTokens()) {
                            String userId = strTz.nextToken();
							if(userId!=null && !userId.trim().equals(""))
														        usersList.append(technicianNames.get(new Long(userId))+",");
						}
                                                diffDetails.add("");
						diffDetails.add(usersList.toString());
                            }
			    					else if(currentVal.equals("") || currentVal.equals("None")) {
							diffDetails.add(roleids.get(id));
                            StringBuilder usersList = new StringBuilder();
                            StringTokenizer strTz = new StringTokenizer(preVal,",");
						while(strTz.hasMoreTokens()) {
                            String userId = strTz.nextToken();
							if(userId!=null && !userId.trim().equals(""))
														        usersList.append(technicianNames.get(new Long(userId))+",");
						}
						diffDetails.add(usersList.toString());
						diffDetails.add("");
					}
                        }
						else if("CAB_MEMBER".equals(colName1)) {
                            diffDetails.add(" ");
							diffDetails.add(technicianNames.get(new Long(currentVal)));
							if("ADD".equals(operation)) {
                                diffDetails.add(bnd.getString("sdp.itil.propview.addedtoCAB"));
                            }
							else if("UPDATE".equals(operation)) {
                                diffDetails.add(bnd.getString("sdp.change.history.send.for.approval"));
                            }
								else {
                                diffDetails.add(bnd.getString("sdp.itil.propview.removedCAB"));
                            }
						}
						else if ("REPORTEDTIME".equals(colName1) || "DUEBYTIME".equals(colName1)|| "SCHEDULEDSTARTTIME".equals(colName1) || "SCHEDULEDENDTIME".equals(colName1)|| "CLOSEDTIME".equals(colName1)||"COMPLETEDTIME".equals(colName1)||"CREATEDTIME".equals(colName1) || colName1.indexOf("UDF_DATE")>=0 || "DT_STARTTIME".equals(colName1) || "DT_ENDTIME".equals(colName1) || "CHANGE_REVIEW_DATE".equals(colName1)) {
                            if("REPORTEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.details.reporteddate"));
                            }else if ("DUEBYTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.details.duebydate"));
                            } else if ("SCHEDULEDSTARTTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.common.scheduledstarttime"));
                            } else if ("SCHEDULEDENDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.scheduledendtime"));
                            }                            
                            else if ("CLOSEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.problem.details.closeddate"));
                            } else if ("COMPLETEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.completedtime"));
                            } else if ("CREATEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.createdtime"));
                            }		
                            
			    			else if(colName1.equals("CHANGE_REVIEW_DATE"))
			    			{
			    				diffDetails.add(bnd.getString("sdp.change.review.edit.nextschedule.forhistory"));
			    			}
			    			else if("DT_STARTTIME".equals(colName1))
							{
			    				if(hisRow.get("DESCRIPTION")!= null)
			    				{
			    					diffDetails.add(bnd.getString("sdp.changedetails.history.starttime.dt")+" \""+hisRow.get("DESCRIPTION").toString()+"\" ");
			    				}
			    				else
			    				{
			    					diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
			    				}
							}
			    			else if("DT_ENDTIME".equals(colName1))
							{
			    				if(hisRow.get("DESCRIPTION")!= null)
			    				{
			    					diffDetails.add(bnd.getString("sdp.changedetails.history.endtime.dt")+" \""+hisRow.get("DESCRIPTION").toString()+"\" ");
			    				}
			    				else
			    				{
			    					diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.endtime"));
			    				}
							}
                            else if ( colName1.indexOf("UDF_DATE")>=0 ) {
                                diffDetails.add(udfValues.get(colName1));
                            }
                            else {
                                diffDetails.add(colName1);
                            }
                            // An empty stored time is passed to the formatter as 0 rather than
                            // skipped.
                            if(preVal == null || preVal.equals(""))
                                preVal = "0";
                            if(currentVal == null || currentVal.equals(""))
                                currentVal = "0";
                            if("Change".equalsIgnoreCase(Module)) {
                                diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(preVal)));
                                diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(currentVal)));
                            } else {
                                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(preVal), "N/A"));
                                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(currentVal), "N/A"));
                            }
                        }
                        else if (colName1.indexOf("UDF_")>=0) {
                            // additional fields without a known name are left out of the history
                            if(udfValues.get(colName1) == null) {
                                // continue skips the rest of this diff, including the raw column
                                // name appended at the end, so nothing for that column is added to
                                // histDiffDetails.
                                continue;
                            }
                            // Other UDF columns show their alias and the stored previous and
                            // current text, with the none label for empty values. This branch
                            // reads PREV_VALUE and CURRENT_VALUE from the row again rather than
                            // using preVal and currentVal.
                            diffDetails.add(udfValues.get(colName1));
                            String prevVal = (String) dRow.get("PREV_VALUE");
                            if(prevVal != null && !prevVal.equals("")) {
                                diffDetails.add(dRow.get("PREV_VALUE"));
                            } else {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            }

                            prevVal = (String) dRow.get("CURRENT_VALUE");
                            if(prevVal != null && !prevVal.equals("")) {
                                diffDetails.add(dRow.get("CURRENT_VALUE"));
                            } else {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                        }
                        else if("SITEID".equals(colName1)){
                			diffDetails.add(bnd.getString("sdp.requests.common.site"));
                			if(preVal != null && !preVal.equals("")) {
                				diffDetails.add((String) site.get(new Long(preVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                			if(currentVal != null && !currentVal.equals("")) {
                				diffDetails.add((String) site.get(new Long(currentVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                		}
                		else if("GROUPID".equals(colName1)){
                			diffDetails.add(bnd.getString("sdp.common.queue"));
                			if(preVal != null && !preVal.equals("")) {
                				diffDetails.add((String) queue.get(new Long(preVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                			if(currentVal != null && !currentVal.equals("")) {
                				diffDetails.add((String) queue.get(new Long(currentVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                		} else if("RISKID".equals(colName1)) {
                    // Risk ids resolve through the read-only risk map from ChangeAdminUtil.
                    diffDetails.add(bnd.getString("sdp.admin.change.risk"));
					if(preVal.equals("")) {
                        diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
                        diffDetails.add((String) risks.get(new Long(preVal)));
					}
                    if(currentVal.equals("")) {
                        diffDetails.add(bnd.getString("sdp.common.none"));                    
					} else {
                        diffDetails.add((String) risks.get(new Long(currentVal)));
					}
				}
				else if ("REASONFORCHANGEID".equals(colName1)) {
					// Reason-for-change ids resolve through the read-only reasons map.
					diffDetails.add(bnd.getString("sdp.change.changedetails.reasonforchange"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(reasonsDisplayMap.get(new Long(preVal)));
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(reasonsDisplayMap.get(new Long(currentVal)));
					}
				}
				else if ("ISEMERGENCY".equals(colName1)) {
					// Emergency and retrospective flags are shown as their stored text, with the
					// none label when empty.
					diffDetails.add(bnd.getString("sdp.change.rfc.emergency"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(preVal);
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(currentVal);
					}
				}
				else if ("ISRETROSPECTIVE".equals(colName1)) {
					diffDetails.add(bnd.getString("sdp.change.rfc.retrospective"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(preVal);
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(currentVal);
					}
				}
				else if ("WFID".equals(colName1)) {
					// Workflow names are fetched from ChangeAdminUtil using the stored id string
					// as given, without parsing it.
					diffDetails.add(bnd.getString("sdp.changeform.choose.workflow"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(ChangeAdminUtil.getInstance().getWorkFlowName(preVal));
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(ChangeAdminUtil.getInstance().getWorkFlowName(currentVal));
				    }
                } 
		else if ("TEMPLATEID".equals(colName1)) {
                            // Template names are looked up per value, with the id parsed to Long.
                            diffDetails.add(bnd.getString("sdp.changeform.choose.template"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            } else {
                                diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(preVal)));
                            }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                           } else {
                                diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(currentVal)));
                                }
                        } else if ("PROJECTID".equals(colName1)) {
                            // Project diffs carry no label and pair a title with its id. A
                            // non-empty current value gives [null, null, {title, id}]; otherwise a
                            // non-empty previous value gives [null, {title, id}, null]; when both
                            // are empty, nothing is added before the raw column name. A value that
                            // does not parse is logged at FINE, and the list keeps whatever was
                            // added before the failure.
                            diffDetails.add(null);// no label for the project column
				if(!currentVal.equals(""))
                                {
				try{
                                diffDetails.add(null);// no previous project
					Object[] ob = new Object[2];
					Long currid = new Long(currentVal); 
					String proTitle = ProjectUtil.getInstance().getProjectTitle(currid);
					ob[0] = proTitle;
					ob[1] = currid;
					diffDetails.add(ob);
				}
				catch(Exception e){
					logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: " + currentVal);
				}
                               }
                                else if(!preVal.equals(""))
                                {
					try{
					Object[] ob = new Object[2];
					Long previd = new Long(preVal);
					String proTitle = ProjectUtil.getInstance().getProjectTitle(previd);
					ob[0] = proTitle;
					ob[1] = previd;
				        diffDetails.add(ob);	
					diffDetails.add(null);// no current project
 					}
					catch(Exception e){
						logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: " + preVal);
					}	
				}
                        } else if (colName1.startsWith("ATT_Change_")) {
					// Attachment diffs use the third underscore-separated part as the label key:
					// "ATT_Change_ROLLOUTPLAN" yields "ROLLOUTPLAN" and the rollout label, and
					// unknown parts get the generic change label. The previous value always shows
					// none and the current value its raw text.
					String value =colName1.split("_")[2];
					if(value.equals("IMPACTDESC"))
					{
						diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
					}
					else if(value.equals("ROLLOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.rollout"));
					}
					else if(value.equals("BACKOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.backout"));
					}
					else if(value.equals("CHECKLIST"))
					{
						diffDetails.add(bnd.getString("sdp.change.checklist"));
					}
					else if(value.equals("REVIEW"))
					{
						diffDetails.add(bnd.getString("sdp.change.review"));
					}
					else
					{
						diffDetails.add(bnd.getString("sdp.home.dashboard.change"));
					}
					
					diffDetails.add(bnd.getString("sdp.common.none"));
					diffDetails.add(currentVal);
				}
				else if(colName1!=null && colName1.startsWith("SLA_ESC_NOTIF_")) {
					// SLA escalation notices show two blank columns and the name of the user whose
					// id is the current value.
					diffDetails.add(" ");
					diffDetails.add(" ");
					diffDetails.add(technicianNames.get(new Long(currentVal)));
				}
				else 
				{
                    // Text columns get a label when known and otherwise their raw name. Every
                    // column in this branch then adds the raw previous value (none when empty) and
                    // the raw current value.
                    if (colName1.equals("TITLE")) {
                        diffDetails.add(bnd.getString("sdp.common.title"));
					}
					else if(colName1.equals("DESCRIPTION") || colName1.equals("FULL_DESCRIPTION"))
				    {
                        diffDetails.add(bnd.getString("sdp.common.description"));
					}
					else if(colName1.equals("RESOLUTION"))
					{
						diffDetails.add(bnd.getString("sdp.change.resolutiontab"));
					}
					else if(colName1.equals("IMPACTDESC"))
					{
						diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
					}
					else if(colName1.equals("ROOTCAUSE"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.rootcause"));
					}
					else if(colName1.equals("SYMPTOMS"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.symptoms"));
					}
					else if(colName1.equals("WORKAROUND"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.workaround"));
					}
					else if(colName1.equals("ROLLOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.rollout")); 
					}
					else if(colName1.equals("BACKOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.backout"));
					}
					else if(colName1.equals("CHECKLIST"))
					{
						diffDetails.add(bnd.getString("sdp.change.checklist"));
					}
					else if(colName1.equals("REVIEW"))
					{
						diffDetails.add(bnd.getString("sdp.change.review"));
					}
                        else if ( colName1.equals("Note") )
                    {
                        diffDetails.add(bnd.getString("sdp.common.note"));
                    } else if("DT_DESC_DEL".equals(colName1)) {
                        // A removed downtime gets its label only when the operation is DELETE;
                        // otherwise no label is added here.
                        if ("DELETE".equals(operation)) {
                            diffDetails.add(bnd.getString("sdp.changedetails.history.removed.dt"));
                        }
                    } else if (colName1.equals("DT_DESC")) {
                        if (hisRow.get("DESCRIPTION") != null) {
                            diffDetails.add(bnd.getString("sdp.change.downtime") + " \""+hisRow.get("DESCRIPTION").toString() +"\" ");
                        } else {
                            diffDetails.add(bnd.getString("sdp.change.downtime")); 
                        }
					} else if ("SLAID".equals(colName1)) {
						// SLA names are looked up per value through ChangeSLAUtil.
						diffDetails.add(bnd.getString("sdp.change.sla.title"));
                        if(preVal.equals("")) {
                            diffDetails.add(bnd.getString("sdp.common.none"));
						} else {
                            diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(preVal)));
						}
                        if(currentVal.equals("")) {
                            diffDetails.add(bnd.getString("sdp.common.none"));    
						} else {
                            diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(currentVal)));    
						}
                    } else if ("ISOVERDUE".equals(colName1)) {
						diffDetails.add(bnd.getString("sdp.change.listview.slaoverdue"));
                        if(preVal != null && !preVal.equals("")) {
                            diffDetails.add(preVal);
						} else {
                            diffDetails.add(bnd.getString("sdp.common.none"));
						}
                        if(currentVal != null && !currentVal.equals("")) {
                            diffDetails.add(currentVal);
						} else {
                            diffDetails.add(bnd.getString("sdp.common.none"));
                        }
                    } else {
					// any other column is shown by its raw name
                        diffDetails.add(colName1);
				}
                        String prevVal = (String) dRow.get("PREV_VALUE");
                        if(prevVal == null || prevVal.equals("")) {
                            prevVal = bnd.getString("sdp.common.none");}
                        diffDetails.add(prevVal);
                        diffDetails.add(dRow.get("CURRENT_VALUE"));
                    }
                        // The raw column name is always the last element, after label and values,
                        // so every diff list ends with the column it describes.
                        diffDetails.add(colName1);
                    histDiffDetails.add(diffDetails);
                }
                histEntry.add(histDetails);
                histEntry.add(histDiffDetails);
                map.put(hisDate,histEntry);
            }
        }
        // Only change histories merge CAB decisions. They go into the same time-keyed map and so
        // interleave with the other entries.
        if(Module.equals("Change")){
		 	addChangeCABHistory(map, problemID);
		 }
		 // The values come out in key order, giving the chronological list.
		 list = new ArrayList(map.values());
        return list;
    }	

    /**
     * Each CAB record is a list of user id, decision time, decision code and a fourth value copied
     * as is. Code 2 adds the recommended key and code 3 the rejected key, both as untranslated
     * resource keys; any other code adds no key. The entry uses operation ADD and a diff list
     * ending in "CABHISTORY", keyed by the decision time.
     */
    private void addChangeCABHistory(TreeMap map, String changeId) throws Exception{
        Long changeIdL = new Long(changeId);
        ArrayList cabHis = CMApproval.getInstance().getCABRecommendationHistory(changeIdL);
        Iterator<ArrayList> itr = cabHis.iterator();
        while(itr.hasNext()){
            ArrayList data = itr.next();
            String userName = SDUtil.getUserName((Long)data.get(0)," ");
            HashMap histDetails = new HashMap();
            histDetails.put("USER_NAME",userName);
            histDetails.put("USER_ID",data.get(0));
            histDetails.put("DATE",data.get(1));
            histDetails.put("OPERATION","ADD");
            Date cabDate = new Date((Long)data.get(1));
            ArrayList histDiffDetails = new ArrayList();
            ArrayList diffDetails = new ArrayList();
            diffDetails.add(userName);
            if(data.get(2).equals(2L)){
            diffDetails.add("sdp.change.history.cab.recommended.on");
            }
            else if(data.get(2).equals(3L)){
                diffDetails.add("sdp.change.history.cab.rejected.on");
            }
            diffDetails.add(data.get(3));
            diffDetails.add("CABHISTORY");
            histDiffDetails.add(diffDetails);
            // mainList has the same two-part shape as getHistory's entries: details map first,
            // diff lists second.
            ArrayList mainList = new ArrayList(); //screen purpose
            mainList.add(histDetails);
            mainList.add(histDiffDetails);            
            map.put(cabDate,mainList);
        }
    }
    
    /**
     * This method getHistoryByProp returns a HashMap. The keys which are returned in the
     * HistoryMap are the ColumnNames in the HistoryDiff Table. The values which
     * are returned in the HistoryMap. The values are a list which are  in nested structure. So it should be iterated carefully.
     * @param module, itemId
     * @return HashMap
     * @exception Exception
     */
    public HashMap getHistoryByProp(String module,Long itemId)throws Exception{
        // Change tables are the default; only a module equal to "Problem" selects the problem
        // tables.
        String hisTable = "ChangeHistory";
        String hisDiffTable = "ChangeHistoryDiff";
        String pkColumn = "CHANGEID";
        if(module != null && "Problem".equals(module)){
            module = "Problem";
            hisTable = "ProblemHistory";
            hisDiffTable = "ProblemHistoryDiff";
            pkColumn = "PROBLEMID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hisTable));
        sql.addSelectColumn( Column.getColumn(hisTable,"HISTORYID"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATIONOWNERID"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATIONTIME"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATION"));

        sql.addSelectColumn(Column.getColumn(hisDiffTable,"HISTORYDIFFID"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"PREV_VALUE"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"CURRENT_VALUE"));
        // The inner join drops history rows that have no diff rows. Sorting by column name and
        // then HISTORYID keeps each column's list in HISTORYID order.
        sql.addJoin(new Join(hisTable,hisDiffTable,new String[]{"HISTORYID"},new String[]{"HISTORYID"},Join.INNER_JOIN));
        sql.addSortColumn(new SortColumn(Column.getColumn(hisDiffTable,"COLUMNNAME"),true));
        sql.addSortColumn(new SortColumn(Column.getColumn(hisTable,"HISTORYID"),true));
        sql.setCriteria(new Criteria(Column.getColumn(hisTable,pkColumn),new Long(itemId.longValue()),QueryConstants.EQUAL));
        HashMap propsMap = new HashMap();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dHis = null;
        try{
            conn = relapi.getConnection();
            // Runs through a raw connection instead of DataAccessUtil, so the rows come as a
            // DataSet read by position.
            dHis = relapi.executeQuery(sql,conn);
            // Positions follow the select order above: 1 HISTORYID, 2 OPERATIONOWNERID, 3
            // OPERATIONTIME, 4 OPERATION, 5 HISTORYDIFFID, 6 COLUMNNAME, 7 PREV_VALUE, 8
            // CURRENT_VALUE. Adding or moving a select column shifts these indexes.
            while(dHis.next()){
                Long ownerId = (Long)dHis.getValue(2);
                Long time =  (Long)dHis.getValue(3);
                String oper = (String)dHis.getValue(4);
                String columnName = (String)dHis.getValue(6);
                String prev = (String)dHis.getValue(7);
                String curr = (String)dHis.getValue(8);
                // The text "NULL" counts as empty, as in getHistory.
                if("NULL".equals(prev)){ //no i18n
                    prev="";
                }
                if("NULL".equals(curr)){//no i18n
                    curr="";
                }                
                // Changes are grouped by column name, and each column's list gains one map per
                // diff row.
                ArrayList colList = (ArrayList)propsMap.get(columnName);
                if(colList == null){
                    colList = new ArrayList();
                    propsMap.put(columnName,colList);
                }
                HashMap hisData = new HashMap();
                hisData.put("OPERATIONOWNERID",ownerId);
                hisData.put("OPERATIONTIME",time);
                hisData.put("OPERATION",oper);
                hisData.put("PREV_VALUE",prev);
                hisData.put("CURRENT_VALUE",curr);
                colList.add(hisData);
            }
        }catch(Exception hisEx){
            logger.log(Level.SEVERE,"Exception occured while getting History for "+module+"ID "+itemId,hisEx);
            throw hisEx;
        }
        finally{
            try{
                if(conn!=null){
                    conn.close();
                }
                if(dHis!=null){
                    dHis.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        // Any module other than "Problem" also gets the CAB decisions, under the CABHISTORY key.
        if(!"Problem".equals(module)){
            addChangeCABHistoryPropView(propsMap,itemId);
        }
        return propsMap;
    }
    
    /**
     * Builds one map per CAB record with OPERATIONOWNERID, OPERATIONTIME, OPERATION "ADD" and a
     * DECISION list. That list holds the user name, the recommended or rejected resource key for
     * codes 2 and 3, and the record's fourth value. The key is added to propsMap only when at
     * least one record exists.
     */
    private void addChangeCABHistoryPropView(HashMap propsMap,Long changeId)throws Exception{
        ArrayList cabHis = new ArrayList();
        ArrayList allHis = CMApproval.getInstance().getCABRecommendationHistory(changeId);
        Iterator<ArrayList> itr = allHis.iterator();
        while(itr.hasNext()){
            ArrayList data = itr.next();
            HashMap histDetails = new HashMap();
            histDetails.put("OPERATIONOWNERID",data.get(0));
            histDetails.put("OPERATIONTIME",data.get(1));
            histDetails.put("OPERATION","ADD");
            ArrayList diffDetails = new ArrayList();
            String userName = SDUtil.getUserName((Long)data.get(0)," ");
            diffDetails.add(userName);
            if(data.get(2).equals(2L)){
                diffDetails.add("sdp.change.history.cab.recommended.on");
            }
            else if(data.get(2).equals(3L)){
                diffDetails.add("sdp.change.history.cab.rejected.on");
            }
            diffDetails.add(data.get(3));
            histDetails.put("DECISION",diffDetails);
            cabHis.add(histDetails);
        }
        if(!cabHis.isEmpty()){
            propsMap.put("CABHISTORY",cabHis);//no i18n
        }
    }
  
    /**
      Used to get the UDF Column names for the given problem.
      @param put the module name as parameter (i.e) Problem, Change
      @exception Exception 
    **/

     public HashMap getUDFFieldNames(String module) throws Exception
     {
     	String tableName = "Problem_Fields";
	if(module.equals("Change")){
	tableName = "Change_Fields";
	}
     	DataObject obj =  getColumnAliases(tableName);
     	Iterator iter =  obj.getRows("ColumnAliases");
     	HashMap udfFields = new HashMap();
     	while(iter.hasNext())
     	{
     		Row current = (Row)iter.next();
     		udfFields.put((String)current.get("COLUMNNAME"),(String)current.get("ALIASNAME"));
     	}
     	return udfFields;
     }
    
	    /**
	     * Used to assign the problem/change to the given owner.
	     * For a change, the owner must belong to the change's group.
	     * @param problemId, ownerId, and module as parameter
	     * @return boolean
	     * @exception Exception 
	     */
     public boolean assignOwner(Long problemId, Long ownerId, String module,DataObject dataObject) throws Exception{
        NotificationUtil.getInstance();
        DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping",new Criteria(Column.getColumn("UserSiteMapping","USERID"),ownerId,QueryConstants.EQUAL));//no i18n
        Iterator itr = dob.get("UserSiteMapping","SITEID");//no i18n
        ArrayList assocSites = new ArrayList();
        while(itr.hasNext()){
            Object siteIdObj = itr.next();
            // A null site in the user's mappings is recorded as 0, the same value used below for a
            // record without a site, so the two can match in the contains check.
            if(siteIdObj == null){
                siteIdObj = 0l;
            }
            assocSites.add(siteIdObj);
        }
        Hashtable assocGroup = new Hashtable();
        assocGroup = QueueUtil.getInstance().getQueuesOfTech(ownerId);
        
         String mainTable = "Problem";
                String columnName = "PROBLEMID";
                if(module.equals("Change")){
                    mainTable = "ChangeDetails";
                    columnName = "CHANGEID";
                }
                // The record row must already be in dataObject; the method reads and changes it
                // there rather than loading it.
                Row probRow = dataObject.getRow(mainTable);
                Long prevId = null;
                Long siteId = null;
                Long groupId = null;
                if(module.equals("Change")){
                    prevId = (Long) probRow.get("TECHNICIANID");
                    groupId = (Long) probRow.get("GROUPID");
                }else{ 
                   prevId = (Long) probRow.get("OWNERID");
                }
                // A record without a site is treated as site 0, matching the 0 recorded for null
                // user site mappings.
                siteId = (Long) probRow.get("SITEID");
                 if(siteId == null){
                    siteId = 0l;
                 }
                // Returns early only when both ids are present and equal; assigning null over a
                // null owner still proceeds and writes history.
                if(!(ownerId != null && prevId!=null && prevId.equals(ownerId))){
                    if(module.equals("Change") || module.equals("Problem")){
                        // A group id of 0 counts as no group, so no membership check is made.
                        if(module.equals("Change") && groupId!=null && groupId!=0 && !assocGroup.keySet().contains(groupId)){
                            return false;
                         }
                         if(ServiceDeskUtil.getInstance().isSiteEnabled() && !assocSites.contains(siteId)){
                            return false;
                         }
                     }        
                   if(module.equals("Change")){
                       probRow.set("TECHNICIANID",ownerId);
                   }
                   else{
                       probRow.set("OWNERID", ownerId);
                   }
                }else{
                    return true;
                }
                dataObject.updateRow(probRow);
                String prevIdStr = "";
                if(prevId != null){
                    prevIdStr= prevId.toString();
                }
                //Creating Problem History
                Row historyRow = createHistoryRow(problemId, HdServiceDeskUtil.getInstance().getUserId(),"UPDATE",module);
                dataObject.addRow(historyRow);
                //Creating Problem History Diff
                if(ownerId == null){
                    dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Technician",prevIdStr ,"None",module));
                }
                else{
                     dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Technician" ,prevIdStr, ownerId.toString(),module));
                }
                // The updated DataObject replaces the local one and is what the notification below
                // fills placeholders from.
                dataObject = ResourcesUtil.getInstance().update(dataObject);    
        // For changes, the thread-local change details are reset after the save. The new owner is
        // passed to notifyRoles under the ChangeOwner role id, and deleteNonLoginKeys gets the
        // previous owner when there was one. No assignment notification is sent on this path.
        if(module.equals("Change")){
            ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
            HashMap<Long,ArrayList> addedUsers = new java.util.HashMap<Long,ArrayList>();
            java.util.ArrayList<Long> removedUsers = new java.util.ArrayList<Long>();
            java.util.ArrayList user = new java.util.ArrayList();
            user.add(ownerId);
            if(prevId != null){
                removedUsers.add(prevId);
            }
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
            ChangeManagementUtil.getInstance().notifyRoles(addedUsers, problemId);
            ChangeManagementUtil.getInstance().deleteNonLoginKeys(problemId, removedUsers);
            return true;
        }
        if(ownerId != null){
        assignOwnerNotification(problemId,ownerId,module,dataObject);
        }
        return true;
    }
     
     /**
      * Request-taking overload; the request is not used and the call is forwarded.
      */
     public void assignOwnerNotification(Long problemId,Long ownerId,HttpServletRequest request,String module,DataObject dataObject)throws Exception{
        assignOwnerNotification(problemId,ownerId,module,dataObject);
    }
     
    /**
     * Saves dataObject first. Then, for each of the e-mail and SMS assignment types that is
     * enabled, it loads the template, resolves the owner's address for that channel, fills
     * placeholders from dataObject and replaces the record link. It sends through sendNotification
     * with sender id 1 and the type PR_NOT_TECH or CH_NOT_TECH. No mail goes out when the owner
     * has no address for the channel, or when outgoing mail is not configured, which is logged as
     * a warning.
     */
    public void assignOwnerNotification(Long problemId,Long ownerId,String module,DataObject dataObject) throws Exception{
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ArrayList notTypes = new ArrayList();
        notTypes.add("ProblemAssigned"); //No I18N
        notTypes.add("ProblemAssigned_SMS"); //No I18N
        String notInd = "PR_NOT_TECH";
        ArrayList replaceList = nUtil.getReplaceListForProblem();
        if(module.equals("Change")){
            notTypes = new ArrayList();
            notTypes.add("ChangeAssigned"); //No I18N
            notTypes.add("ChangeAssigned_SMS"); //No I18N
            notInd = "CH_NOT_TECH";
            replaceList = nUtil.getReplaceListForChange();
        }
       ResourcesUtil.getInstance().update(dataObject);
        for(int count=0;count<notTypes.size();count++){
            String notType = (String)notTypes.get(count);
            if(nUtil.isNotificationEnabled(notType)){
                DataObject notDO = nUtil.getNotificationDetails(notType);
                Row notRow = notDO.getRow("NotificationContent");
                String toId = null;
                String type = "E-Mail";  //No I18N
                // Types containing _SMS after their first character use the owner's SMS address
                // and SMS mode; the others use the e-mail address.
                if((notType).indexOf("_SMS")>0){
                    toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"SMS");
                    type = "SMS";  //No I18N
                }
                else{
                    toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");  //No I18N
                }
                logger.log(Level.INFO, "In problem sent notifictaion and notType is {0}",notType);
                if(toId!=null && !toId.equals("")){
                    String title = (String) notRow.get("SUBJECT");
                    String subject = (String) notRow.get("CONTENT");
                    title = nUtil.getReplacedString(title, dataObject, replaceList);
                    title = replaceLink(title,problemId,module);
                    subject = nUtil.getReplacedString(subject, dataObject, replaceList);
                    subject = replaceLink(subject,problemId, module);
                    if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                    sendNotification(problemId, toId, title, subject, new Long(1), null, notInd, module, type);
                    }else{
                   logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                    }
                }    
            }
        }
    }

    /**
     * Replaces every $ProblemLink placeholder, or $ChangeLink for changes, with an absolute detail
     * page address built from the configured scheme and web address plus the record id. Example:
     * for change 42 the placeholder becomes scheme + "://" + web address +
     * "/ChangeDetails.do?CHANGEID=42". The pattern escapes the dollar sign, and the built address
     * is used as the replacement text.
     */
    public String replaceLink(String text,Long itemId,String module)throws Exception{
        logger.log(Level.INFO, "URL is===="+HdServiceDeskUtil.getInstance().getScheme());
        String url  = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
        String toReplace = "ProblemLink";
        if("Change".equals(module)){
            url  = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";	
            toReplace = "ChangeLink";
        }
        url = url+itemId;
        text = text.replaceAll("\\$"+toReplace,url);
        return text;
	}    



     
     /**
     *	Method to get DropDown Values
     *	@param FieldName,module, request, fieldValue
     */

     public ArrayList getDropDownFor(String fieldName, String module,HttpServletRequest request,String value)throws Exception
     {
	// Most branches ask HdServiceDeskUtil.getAsArrayList to store the options in the request
	// attribute "list", and the method returns that attribute at the end. UDF_CHAR fields build
	// their options from the configured pick list values, with the value as both name and id. An
	// unknown field name returns whatever "list" attribute the request already holds.
	ArrayList fields = new ArrayList();
	Long valAsLong = null;
	// value is parsed as the current selection for non-UDF_CHAR fields unless it is null, empty or
	// "-"; other non-numeric text throws NumberFormatException.
	if(value != null && !value.equals("") && !value.equals("-") && fieldName.indexOf("UDF_CHAR")<0){
		valAsLong = new Long(value);
	}
     	if(fieldName.equals("STATUSID"))
     	{

        	HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(valAsLong),request,"list");
     	}
     	else if(fieldName.equals("STAGEID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("IMPACTID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("PRIORITYID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("CATEGORYID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("SUBCATEGORYID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition(valAsLong),request,"list");
     	}
	else if(fieldName.equals("ITEMID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition(valAsLong),request,"list");
     	}

	else if(fieldName.equals("LEVELID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(valAsLong),request,"list");
     	}

	else if(fieldName.equals("MODEID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(valAsLong),request,"list");
     	}

        else if(fieldName.equals("SERVICEID"))
        {
            // Services, technicians, urgencies and change types are listed in full, without
            // passing the current value.
            HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(null,true),request,"list");

	}

        else if(fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID"))
     	{
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(),request,"list");	
     	}
        
        else if(fieldName.equals("URGENCYID"))
        {
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(),request,"list");
        }

        else if(fieldName.equals("CHANGETYPEID"))
        {
            ChangeAdminUtil.getInstance();
            HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getAllChangeTypeDefinition(),request,"list");
        }
        
	else if(fieldName.indexOf("UDF_CHAR") >=0)
	{
		// The alias table name is module + "_Fields", for example "Change_Fields".
		DataObject obj = getColumnAliases(module+"_Fields");
		Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),fieldName,QueryConstants.EQUAL);
		Iterator vals = obj.getRows("UDF_PickListValues",crit);
		while(vals.hasNext())
			{
			Row vl = (Row)vals.next();
			CommonListForm listForm = new CommonListForm();
			listForm.setName((String)vl.get("VALUE"));
			listForm.setId((String)vl.get("VALUE"));
			fields.add(listForm);
			}
		request.setAttribute("list",fields);

	}

        fields = (ArrayList) request.getAttribute("list");
        return fields;
     }
     
     /**
      * Returns the column named by type from the record's resolution row. "Problem", in any case,
      * reads ProblemResolution, and every other module reads ChangeResolution. id must be numeric.
      */
     public String getResolutionInfo(String module, String id,String type)throws Exception{
        String resolution ="";
        String tableName = "ChangeResolution";
        String columnName = "CHANGEID";
        if(module.equalsIgnoreCase("Problem")){
            tableName="ProblemResolution";
            columnName = "PROBLEMID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn( Column.getColumn(tableName,"*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName,columnName),new Long(id),QueryConstants.EQUAL));//no i18n
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        Row resolRow = dataObject.getRow(tableName);
        resolution = (String)resolRow.get(type);
        return resolution;
    }
    
    /**
     * Keys are field names, and values are arrays of owning table, localized label and a
     * changeNotificationSelection script call naming the field and related fields. The
     * LinkedHashMap keeps insertion order: category fields, module fields, urgency to service,
     * asset when the Assets module is enabled, tasks and work log only when from is "Close", then
     * every UDF.
     */
    public LinkedHashMap getFieldsForCloseSetUp(String module,String from,HttpServletRequest request) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        LinkedHashMap fields =  new LinkedHashMap();
        String tableName="Problem";
        String assMapTable="ProblemToAsset";
        String servMapTable="ProblemToService";
            if("Change".equals(module)){
                tableName="ChangeDetails";
                assMapTable="ChangeToAsset";
                servMapTable="ChangeToService";
            }
            fields.put("CATEGORYID",new String[]{tableName,bnd.getString("sdp.requests.common.category"),"changeNotificationSelection('CATEGORYID', null, new Array('ITEMID', 'SUBCATEGORYID'))"});
            fields.put("SUBCATEGORYID",new String[]{tableName,bnd.getString("sdp.common.subcategory"),"changeNotificationSelection('SUBCATEGORYID', new Array('CATEGORYID'), new Array('ITEMID'))"});
            fields.put("ITEMID",new String[]{tableName,bnd.getString("sdp.common.item"),"changeNotificationSelection('ITEMID', new Array('CATEGORYID', 'SUBCATEGORYID'))"});
            // Resolution and root cause are listed only for problems; review, rollout, backout and
            // change type only for changes.
            if("Problem".equals(module)){
                
                fields.put("RESOLUTION",new String[]{"ProblemResolution",bnd.getString("sdp.problem.resolutiontab"),"changeNotificationSelection('RESOLUTION')"});
                fields.put("ROOTCAUSE",new String[]{"ProblemResolution",bnd.getString("sdp.problem.rootcause"),"changeNotificationSelection('ROOTCAUSE')"});
            
            }
            if("Change".equals(module)){
                fields.put("REVIEW",new String[]{"ChangeResolution",bnd.getString("sdp.change.review"),"changeNotificationSelection('REVIEW')"});
                fields.put("ROLLOUTPLAN",new String[]{"ChangeResolution",bnd.getString("sdp.change.rollout"),"changeNotificationSelection('ROLLOUTPLAN')"});
                fields.put("BACKOUTPLAN",new String[]{"ChangeResolution",bnd.getString("sdp.change.backout"),"changeNotificationSelection('BACKOUTPLAN')"});
                fields.put("CHANGETYPEID",new String[]{tableName,bnd.getString("sdp.home.globalview.changetype"),"changeNotificationSelection('CHANGETYPEID')"});
            }
            fields.put("URGENCYID",new String[]{tableName,bnd.getString("sdp.itil.common.urgency"),"changeNotificationSelection('URGENCYID')"});
            fields.put("PRIORITYID",new String[]{tableName,bnd.getString("sdp.requests.common.priority"),"changeNotificationSelection('PRIORITYID')"});
            fields.put("IMPACTID",new String[]{tableName,bnd.getString("sdp.problem.impact"),"changeNotificationSelection('IMPACTID')"});
            fields.put("SERVICEID",new String[]{servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeNotificationSelection('SERVICEID')"});
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                fields.put("ASSETID",new String[]{assMapTable,bnd.getString("sdp.header.asset"),"changeNotificationSelection('ASSETID')"});
            }
            if("Close".equals(from)){                
                fields.put("TASKS",new String[]{"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeNotificationSelection('TASKS')"});
                fields.put("WORKLOG",new String[]{"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeNotificationSelection('WORKLOG')"});
            }            
            // UDFs are appended last, keyed by column name with their alias as label, and name
            // module + "_Fields" as the owning table.
            HashMap map = getInstance().getUDFFieldNames(module);
            Iterator keys = map.keySet().iterator();
            while(keys.hasNext()){
                String key = (String)keys.next();
                fields.put(key,new String[]{module+"_Fields",(String)map.get(key),"changeNotificationSelection('"+key+"')"});
            }            
            return fields;
    }
    
     public ArrayList checkManFields(String module,DataObject doab,HttpServletRequest request) throws Exception{
         SDResourceBundle bnd = new SDResourceBundle(request);
         return checkManFields(module, doab, bnd);
     }
    
    /**
     * Reads the fields marked mandatory for the module's close form and returns the localized
     * names of those still empty in doab; an empty list means nothing is missing. Module-specific
     * checks run first, then the shared checks, which both modules go through.
     */
    public ArrayList checkManFields(String module,DataObject doab,SDResourceBundle bnd) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
            sql.addSelectColumn(Column.getColumn("Form_Customizer","*"));
            String tableName="Problem";
            String assMapTable="ProblemToAsset";
            String servMapTable="ProblemToService";
            String formNameMan="CloseProblem_Man";
            String pkColName="PROBLEMID";
            String udfName="Problem";
            String udfTable="Problem_Fields";
            if("Change".equals(module)){
                tableName="ChangeDetails";
                assMapTable="ChangeToAsset";
                servMapTable="ChangeToService";
                formNameMan="CloseChange_Man";
                pkColName="CHANGEID";
                udfName="Change";
                udfTable="Change_Fields";
            }
            Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),formNameMan,QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
            // The main record row must be present; its id drives the separate solution, task and
            // work log lookups.
            Row idRow  = doab.getRow(tableName);
            Long Id = (Long)idRow.get(pkColName);
            Iterator iter = manDo.getRows("Form_Customizer");
            ArrayList<String> list = new ArrayList<String>();
            HashMap<String, String> udfFields = getInstance().getUDFFieldNames(udfName);
            while(iter.hasNext()){
                Row curRow = (Row)iter.next();
                String fieldName = (String)curRow.get("FIELD_NAME");
                // MANDATORY is unboxed, so each Form_Customizer row is expected to carry it.
                boolean selected = (Boolean)curRow.get("MANDATORY");
                if(selected){

                    if("Problem".equals(module)){
                        if(fieldName.equals("RESOLUTION")){
                            // The problem resolution text comes from the stored solution through
                            // ProblemManagementUtil rather than from doab; a missing map or an
                            // empty description counts as missing.
                            HashMap resolMap = ProblemManagementUtil.getInstance().getSolDetails("Solution", Id);
                            if(resolMap != null){
                                String res = (String)resolMap.get("DESCRIPTION");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.problem.resolutiontab"));
                                }
                            }
                            else{
                                 list.add(bnd.getString("sdp.problem.resolutiontab"));
                            }
                        }
                        else if(fieldName.equals("ROOTCAUSE")){
                            // A problem's root cause and impact live in ProblemResolution; when
                            // doab has no such rows, the field counts as missing.
                            if(doab.containsTable("ProblemResolution")){
                                String res = (String)doab.getFirstValue("ProblemResolution","ROOTCAUSE");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.problem.rootcause"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.problem.rootcause"));
                            }
                        }

                        else if(fieldName.equals("IMPACTID")){
                            if(doab.containsTable("ProblemResolution")){
                                if(doab.getFirstValue("ProblemResolution","IMPACTID") == null){
                                    list.add(bnd.getString("sdp.change.impact"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.impact"));
                            }
                        }

                    }
                    if("Change".equals(module)){
                        if(fieldName.equals("REVIEW")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","REVIEW");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.review"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.review"));
                            }
                        }
                        else if(fieldName.equals("ROLLOUTPLAN")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","ROLLOUTPLAN");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.rollout"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.rollout"));
                            }
                        }
                        else if(fieldName.equals("BACKOUTPLAN")){
                            if(doab.containsTable("ChangeResolution")){
                                String res = (String)doab.getFirstValue("ChangeResolution","BACKOUTPLAN");
                                if(res == null || res.equals("")){
                                    list.add(bnd.getString("sdp.change.backout"));
                                }
                            }
                            else{
                                list.add(bnd.getString("sdp.change.backout"));
                            }
                            }
                        else if (fieldName.equals("IMPACTID")){
                            // For changes, the impact id sits on ChangeDetails itself.
                            if(doab.getFirstValue(tableName,"IMPACTID") == null){
                                list.add(bnd.getString("sdp.problem.impact"));
                            }
                        }
                    }
                    if(fieldName.equals("CATEGORYID")){
                        if(doab.getFirstValue(tableName,"CATEGORYID") == null){
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    }
                    else if(fieldName.equals("SUBCATEGORYID")){
                        if(doab.getFirstValue(tableName,"SUBCATEGORYID") == null){
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    }
                    else if(fieldName.equals("ITEMID")){
                        if(doab.getFirstValue(tableName,"ITEMID") == null){
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    }
                    else if(fieldName.equals("STATUSID")){
                        if(doab.getFirstValue(tableName,"STATUSID") == null){
                            list.add(bnd.getString("sdp.itil.common.status"));
                        }
                    }
                    else if(fieldName.equals("PRIORITYID")){
                        if(doab.getFirstValue(tableName,"PRIORITYID") == null){
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    }
                    else if(fieldName.equals("URGENCYID")){
                        if(doab.getFirstValue(tableName,"URGENCYID") == null){
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    }
                    else if(fieldName.equals("STAGEID")){
                        if(doab.getFirstValue(tableName,"STAGEID") == null){
                            list.add("Stage");
                        }
                    }
                    else if(fieldName.equals("CHANGETYPEID")){
                        if(doab.getFirstValue(tableName,"CHANGETYPEID") == null){
                            list.add(bnd.getString("sdp.itil.common.changetype"));
                        }
                    }
                    else if(fieldName.equals("DUEBYTIME")){
                        // Time fields count as missing when null or not positive, so a stored 0
                        // fails the check.
                        if(doab.getFirstValue(tableName,"DUEBYTIME") == null || (Long)doab.getFirstValue(tableName,"DUEBYTIME") <= 0 ){
                            list.add("Due by Time");
                        }
                    }
                    else if(fieldName.equals("CLOSEDTIME")){

                        if(doab.getFirstValue(tableName,"CLOSEDTIME") == null || (Long)doab.getFirstValue(tableName,"CLOSEDTIME") <= 0 ){
                            list.add("Closed Time");
                        }
                    }
                    else if(fieldName.equals("SCHEDULEDSTARTTIME")){
                        if(doab.getFirstValue(tableName,"SCHEDULEDSTARTTIME") == null || (Long)doab.getFirstValue(tableName,"SCHEDULEDSTARTTIME") <=0 ){
                            list.add("ScheduledStartTime");
                        }
                    }
                    else if(fieldName.equals("SCHEDULEDENDTIME")){
                        if(doab.getFirstValue(tableName,"SCHEDULEDENDTIME") == null || (Long)doab.getFirstValue(tableName,"SCHEDULEDENDTIME") <=0 ){
                            list.add("ScheduledEndTime");
                        }
                    }
                    else if(fieldName.equals("COMPLETEDTIME")){
                        if(doab.getFirstValue(tableName,"COMPLETEDTIME") == null || (Long)doab.getFirstValue(tableName,"COMPLETEDTIME") <=0 ){
                            list.add("Completed Time");
                        }
                    }
                    // Assets and services are judged by whether doab holds mapping rows, not by a
                    // query.
                    if(fieldName.equals("ASSETID")){
                        if(!doab.containsTable(assMapTable)){
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    if(fieldName.equals("SERVICEID")){
                        if(!doab.containsTable(servMapTable)){
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    }
                    else if(fieldName.equals("TASKS")){
                        String taskTableName="ProblemToTaskDetails";
                        if("Change".equals(module)){
                            taskTableName="ChangeToTaskDetails";
                        }
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails","*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName,"*"));
                        Join jn = new Join("TaskDetails",taskTableName,new String[] {"TASKID"}, new String[] {"TASKID"},Join.INNER_JOIN);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName,pkColName),Id,QueryConstants.EQUAL);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);                        
                        if(tasksDO.containsTable("TaskDetails")){
                            list.add("Tasks");
                        }                    
                    }
                    else if(fieldName.equals("WORKLOG")){
                            // WORKLOG is reported when WorkLogUtil finds no work log for the
                            // record.
                            boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                            if(!isWorkLogAdded){
                                list.add("WORKLOG");
                            }
                    } 
                    else if(fieldName.indexOf("UDF_CHAR")>=0){
                        if(doab.containsTable(udfTable)){
                            String val = (String)doab.getFirstValue(udfTable, fieldName);
                            if(val == null || val.equals("")){
                                list.add(udfFields.get(fieldName));
                            }
                        }
                        else{
                            list.add(udfFields.get(fieldName));
                        }
                    }  
                    else if(fieldName.indexOf("UDF_DATE")>=0){
                        if(doab.getFirstValue(udfTable, fieldName) == null || (Long)doab.getFirstValue(udfTable, fieldName) <=0 ){
                            list.add(udfFields.get(fieldName));
                        }                        
                    }    
                    else if(fieldName.indexOf("UDF_LONG")>=0){
                        if(doab.getFirstValue(udfTable, fieldName) == null){
                            list.add(udfFields.get(fieldName));
                        }                        
                    }
                }
            }
            return list;
    }
    
    /**
     * Returns option key mapped to fixed English text for the options switched on for the module's
     * close form, reusing the MANDATORY flag as the on switch. Only the four keys tested below are
     * recognized, whichever module's form is read.
     */
    public HashMap checkOptFields(String module,DataObject doab) throws Exception{
            String formNameOpt="CloseProblem_Opt";
            if("Change".equals(module)){
                formNameOpt="CloseChange_Opt";
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
            sql.addSelectColumn(Column.getColumn("Form_Customizer","*"));
            Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),formNameOpt,QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject optDO = DataAccessUtil.getInstance().get(sql);
            Iterator opts = optDO.getRows("Form_Customizer");
            HashMap optList = new HashMap();
            while(opts.hasNext()){
                Row curRow = (Row)opts.next();
                String fieldName = (String)curRow.get("FIELD_NAME");
                boolean selected = (Boolean)curRow.get("MANDATORY");
                if(selected){
                    if(fieldName.equals("PR_NOT_TECH")){
                            optList.put("PR_NOT_TECH","Email technicians working on incidents associated with this problem.");
                    }
                    else if(fieldName.equals("PR_NOT_REQ")){
                            optList.put("PR_NOT_REQ","Email all requesters affected by this problem.");
                    }
                    else if(fieldName.equals("CopyResolution")){
                            optList.put("CopyResolution","Copy problem resolution to all associated incidents");
                    }
                    else if(fieldName.equals("CloseIncidents")){
                            optList.put("CloseIncidents","Close all associated Incidents.");
                    }
                    
                }
            }
            
            return optList;
    }
    
    /**
     * Returns one list per UDF: alias, value, column name, field type, plus the pick list options
     * for Pick List fields. With a record row present, its value is used, and an unset column
     * becomes null even when a default exists; without one, the configured default is used. A null
     * value becomes Long 0 for Date/Time fields and "-" otherwise. Example: an unset UDF_DATE1
     * gives [alias, 0, "UDF_DATE1", "Date/Time Field"].
     */
    public ArrayList getUDFValues(String module,  DataObject dataObject,HttpServletRequest request) throws Exception{
            String mappingTable="Problem_Fields";
            if(module.equals("Change")){
                mappingTable="Change_Fields";
            }
            DataObject obj =  getColumnAliases(mappingTable);
            Row udfRow=null;
            if(dataObject != null){
                udfRow = dataObject.getRow(mappingTable);
            }
        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while(iter.hasNext()){
            Row current = (Row)iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String)current.get("COLUMNNAME");
            String type = (String)current.get("FIELD_TYPE"); 
            Object val = current.get("DEFAULT_VALUE");
            if(udfRow != null){
                if(udfRow.get(columnName) != null){
                    val=udfRow.get(columnName);
                }
                else{
                    val = null;
                }
            }
            if(val == null){
                if(type.equals("Date/Time Field")){
                            val = new Long(0);
                }
                else if(type.equals("Numeric Field")){
                       val = "-"; //No I18N
                }
                else{
                        val = "-";
                }
            }
            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);           
            if(type.equals("Pick List")){
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName,QueryConstants.EQUAL);
                Iterator vals = obj.getRows("UDF_PickListValues",crit);
                ArrayList list = new ArrayList();
                while(vals.hasNext()){
                    Row vl = (Row)vals.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String)vl.get("VALUE"));
                    listForm.setId((String)vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);            
        }
        return udfFields;
    }

	/**
	 * Builds read-only FieldDetail entries from the prepared details map. Change and problem each
	 * have their own fixed set, site appears only when sites are enabled, and the UDF lists from
	 * getUDFValues are appended in order. Id keys hold the ids, and the matching name keys hold
	 * the display text.
	 */
	public ArrayList getFieldDetails(HashMap detailsRow,
			ArrayList udfFields, HttpServletRequest request, String module)
			throws Exception {

		ArrayList fields = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(request);

		if (module.equals("Change")) {

			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), detailsRow
					.get("CATEGORYID"), (String) detailsRow.get("CATEGORY"),
					true));
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), detailsRow
					.get("PRIORITYID"), (String) detailsRow.get("PRIORITY"),
					true));
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), detailsRow
					.get("SUBCATEGORYID"), (String) detailsRow.get("SUBCATEGORY"),
					true));
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), detailsRow
					.get("URGENCYID"), (String) detailsRow.get("URGENCY"),
					true));
			  fields.add(new FieldDetail("ITEMID", bnd
					  .getString("sdp.common.item"), detailsRow
					  .get("ITEMID"), (String) detailsRow.get("ITEM"),
					  true));
			fields.add(new FieldDetail("CHANGETYPEID", bnd
					.getString("sdp.home.globalview.changetype"), detailsRow
					.get("CHANGETYPEID"), (String) detailsRow.get("CHANGETYPE"),
					true));
			fields.add(new FieldDetail("STAGEID", bnd
					.getString("sdp.requests.common.status"), detailsRow
					.get("STAGEID"), (String) detailsRow.get("STAGE"), true));
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), detailsRow
					.get("IMPACTID"), (String) detailsRow.get("IMPACT"), true));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
			fields.add(new FieldDetail("SITEID", bnd
					.getString("sdp.requests.common.site"), detailsRow
					.get("SITEID"), (String) detailsRow.get("SITE"), true));
			}
			fields.add(new FieldDetail("TECHNICIANID", bnd
					.getString("sdp.requests.common.technician"), detailsRow
					.get("TECHNICIANID"), (String) detailsRow
					.get("TECHNICIAN"), true));
			fields.add(new FieldDetail("INITIATORID", bnd
					.getString("sdp.change.details.requestedby"), detailsRow
					.get("INITIATORID"), (String) detailsRow.get("INITIATOR"),
					true));
			fields.add(new FieldDetail("CREATEDTIME", bnd
					.getString("sdp.change.createdtime"), detailsRow
					.get("CREATEDTIME"), " ", true));
			fields.add(new FieldDetail("SCHEDULEDSTARTTIME", bnd
					.getString("sdp.common.scheduledstarttime"), detailsRow
					.get("SCHEDULEDSTARTTIME"), " ", true));
			fields.add(new FieldDetail("COMPLETEDTIME", bnd
					.getString("sdp.change.completedtime"), detailsRow
					.get("COMPLETEDTIME"), " ", true,"Date/Time Field", null));
			fields.add(new FieldDetail("SCHEDULEDENDTIME", bnd
					.getString("sdp.change.scheduledendtime"), detailsRow
					.get("SCHEDULEDENDTIME"), " ", true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), detailsRow
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), detailsRow
					.get("ASSETID"), " ", true));
			fields.add(new FieldDetail("APPRSTATUS", bnd
					.getString("sdp.approve.apprstatus"), detailsRow
					.get("APPR_STATUSID"), (String) detailsRow.get("APPRSTATUS"),
					true));
		} else {

			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), detailsRow
					.get("CATEGORYID"), (String) detailsRow.get("CATEGORY"),
					true));
			fields.add(new FieldDetail("STATUSID", bnd
					.getString("sdp.requests.common.status"), detailsRow
					.get("STATUSID"), (String) detailsRow.get("STATUS"), true));
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), detailsRow
					.get("SUBCATEGORYID"), (String) detailsRow.get("SUBCATEGORY"),
					true));
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), detailsRow
					.get("URGENCYID"), (String) detailsRow.get("URGENCY"),
					true));
			fields.add(new FieldDetail("ITEMID", bnd
					.getString("sdp.common.item"), detailsRow
					.get("ITEMID"), (String) detailsRow.get("ITEM"),
					true));
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), detailsRow
					.get("PRIORITYID"), (String) detailsRow.get("PRIORITY"),
					true));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), detailsRow
						.get("SITEID"), (String) detailsRow.get("SITE"), true));
			}
			fields.add(new FieldDetail("OWNERID", bnd
					.getString("sdp.requests.common.technician"), detailsRow
					.get("OWNERID"), (String) detailsRow.get("TECHNICIAN"),
					true));
			fields.add(new FieldDetail("ORIGINATORID", bnd
					.getString("sdp.itil.common.reportedby"), detailsRow
					.get("ORIGINATORID"), (String) detailsRow
					.get("ORIGINATORNAME"), true));
			fields.add(new FieldDetail("REPORTEDTIME", bnd
					.getString("sdp.problem.details.reporteddate"), detailsRow
					.get("REPORTEDTIME"), " ", true));
			fields.add(new FieldDetail("DUEBYTIME", bnd
					.getString("sdp.problem.details.duebydate"), detailsRow
					.get("DUEBYTIME"), " ", true));
			fields.add(new FieldDetail("CLOSEDTIME", bnd
					.getString("sdp.problem.details.closeddate"), detailsRow
					.get("CLOSEDTIME"), " ", true));
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), detailsRow
					.get("IMPACTID"), (String) detailsRow.get("IMPACT"), true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), detailsRow
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), detailsRow
					.get("ASSETID"), " ", true));
			
			//knownerror field
			fields.add(new FieldDetail("KNOWNERROR", bnd
					.getString("sdp.problem.knownerror"), detailsRow
					.get("KNOWNERROR"), (String) detailsRow.get("KNOWNERROR"), true));
		}

		// UDF lists are read by position: 0 alias, 1 value, 2 column, 3 type, 4 options. Date/Time
		// values are cast to Long, which getUDFValues supplies as 0 for an unset date.
		if (udfFields != null) {
			for (int cnt = 0; cnt < udfFields.size(); cnt++) {

				ArrayList dets = (ArrayList) udfFields.get(cnt);

				if (dets.get(3).toString().equals("Pick List")) {
					fields
							.add(new FieldDetail((String) dets.get(2), (String) dets
									.get(0), dets.get(1).toString(), dets.get(1)
									.toString(), true, dets.get(3).toString(),
									(ArrayList) dets.get(4)));
				} else if (dets.get(3).toString().equals("Date/Time Field")) {
					fields.add(new FieldDetail((String) dets.get(2),
							(String) dets.get(0), (Long) dets.get(1), dets.get(1)
									.toString(), true, dets.get(3).toString(), null));
				} else {
					fields.add(new FieldDetail((String) dets.get(2),
							(String) dets.get(0), dets.get(1).toString(), dets.get(1)
									.toString(), true, dets.get(3).toString(), null));
				}
			}
		}

		return fields;
	}

	// FOR EDIT
	public ArrayList getFieldDetailsForEdit(HashMap dets,
			ArrayList udfFields, HttpServletRequest req, String module)
			throws Exception {

		ArrayList fields = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(req);
		WorkOrderUtil wUtil = WorkOrderUtil.getInstance();

		Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();

		if (module.equals("Change")) {
			HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long) dets
					.get("CATEGORYID")), req, "ListValues");
			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), dets
					.get("CATEGORYID"), (String) dets.get("CATEGORY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long) dets
					.get("PRIORITYID")), req, "ListValues");
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), dets
					.get("PRIORITYID"), (String) dets.get("PRIORITY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), dets
					.get("SUBCATEGORYID"), (String) dets.get("SUBCATEGORY"), true,
					"Pick List", (ArrayList) null));		

			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long) dets
					.get("URGENCYID")), req, "ListValues");
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), dets.get("URGENCYID"),
					(String) dets.get("URGENCY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			 fields.add(new FieldDetail("ITEMID", bnd
					 .getString("sdp.common.item"), dets
					 .get("ITEMID"), (String) dets.get("ITEM"), true,
					 "Pick List",
					 (ArrayList) null));

				HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getInstance()
					.getActiveChangeTypeDefinition((Long) dets.get("CHANGETYPEID")), 
					req, "ListValues");
			fields.add(new FieldDetail("CHANGETYPEID", bnd
					.getString("sdp.home.globalview.changetype"), dets
					.get("CHANGETYPEID"), (String) dets.get("CHANGETYPE"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition((Long) dets
					.get("STAGEID")), req, "ListValues");
			fields.add(new FieldDetail("STAGEID", bnd
					.getString("sdp.requests.common.status"), dets
					.get("STAGEID"), (String) dets.get("STAGE"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition((Long) dets
					.get("IMPACTID")), req, "ListValues");
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), dets.get("IMPACTID"),
					(String) dets.get("IMPACT"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			// The site list for change edits is the logged-in user's sites, with a default entry
			// 0.
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				HashMap siteMap = (HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
					HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues",(long) 0);
					fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), dets.get("SITEID"),
						(String) dets.get("SITE"), true,
						"Pick List",
						(ArrayList) req.getAttribute("ListValues")));
			}
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance()
					.getAllTechnician(), req, "ListValues");
			 fields.add(new FieldDetail("TECHNICIANID", bnd
					.getString("sdp.requests.common.technician"), dets
					.get("TECHNICIANID"), (String) dets.get("TECHNICIAN"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			// The requested-by field is shown without options; when no initiator is set, both id
			// and name are left empty.
			if (dets.get("INITIATORID") != null) {
				fields.add(new FieldDetail("INITIATORID", bnd
						.getString("sdp.change.details.requestedby"), dets
						.get("INITIATORID"), (String) dets.get("INITIATOR"), true));
			} else {
				fields.add(new FieldDetail("INITIATORID", bnd
						.getString("sdp.change.details.requestedby"), null, "",
						true));
			}

			fields.add(new FieldDetail("CREATEDTIME", bnd
					.getString("sdp.change.createdtime"), dets
					.get("CREATEDTIME"), " ", true));
			fields.add(new FieldDetail("SCHEDULEDSTARTTIME", bnd
					.getString("sdp.common.scheduledstarttime"), dets
					.get("SCHEDULEDSTARTTIME"), " ", true));
			fields.add(new FieldDetail("COMPLETEDTIME", bnd
					.getString("sdp.change.completedtime"), dets
					.get("COMPLETEDTIME"), " ", true,"Date/Time Field", null));
			fields.add(new FieldDetail("SCHEDULEDENDTIME", bnd
					.getString("sdp.change.scheduledendtime"), dets
					.get("SCHEDULEDENDTIME"), " ", true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), dets
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), dets.get("ASSETID"),
					" ", true));

			fields.add(new FieldDetail("APPRSTATUS", bnd
					.getString("sdp.approve.apprstatus"), dets
					.get("APPR_STATUSID"), (String) dets.get("APPRSTATUS"), true));

		}

		else {
			// problem view
			HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long) dets
					.get("CATEGORYID")), req, "ListValues");
			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), dets
					.get("CATEGORYID"), (String) dets.get("CATEGORY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(wUtil.statusDefinition((Long) dets
					.get("STATUSID")), req, "ListValues");
			fields.add(new FieldDetail("STATUSID", bnd
					.getString("sdp.requests.common.status"), dets
					.get("STATUSID"), (String) dets.get("STATUS"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), dets
					.get("SUBCATEGORYID"), (String) dets.get("SUBCATEGORY"), true,
					"Pick List", (ArrayList) null));		

			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long) dets
					.get("URGENCYID")), req, "ListValues");
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), dets.get("URGENCYID"),
					(String) dets.get("URGENCY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			 fields.add(new FieldDetail("ITEMID", bnd
					 .getString("sdp.common.item"), dets
					 .get("ITEMID"), (String) dets.get("ITEM"), true,
					 "Pick List",
					 (ArrayList) null));

			HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long) dets
					.get("PRIORITYID")), req, "ListValues");
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), dets
					.get("PRIORITYID"), (String) dets.get("PRIORITY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				// Unlike the change branch, the problem's current site is added to the user's site
				// map in place; a null or "-1" site id is not added.
				HashMap siteMap = (HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
				// keep the problem's current site selectable even if the user is not assigned to it
				if(siteMap !=null && !siteMap.containsKey(dets.get("SITEID")) && dets.get("SITEID") != null && !"-1".equals(dets.get("SITEID").toString())){
					siteMap.put(dets.get("SITEID"), dets.get("SITE"));
				}
				HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues",(long) 0);
				fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), dets.get("SITEID"),
						(String) dets.get("SITE"), true,
						"Pick List",
						(ArrayList) req.getAttribute("ListValues")));
			}

			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance()
					.getAllTechnician(), req, "ListValues");
			 fields.add(new FieldDetail("OWNERID", bnd
					.getString("sdp.requests.common.technician"), dets
					.get("OWNERID"), (String) dets.get("TECHNICIAN"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			if (dets.get("ORIGINATORID") != null) {
				fields.add(new FieldDetail("ORIGINATORID", bnd
						.getString("sdp.itil.common.reportedby"), dets
						.get("ORIGINATORID"), (String) dets.get("ORIGINATORNAME"),
						true));
			} else {
				fields.add(new FieldDetail("ORIGINATORID", bnd
						.getString("sdp.itil.common.reportedby"), dets
						.get("ORIGINATORID"), "", true));
			}

			fields.add(new FieldDetail("REPORTEDTIME", bnd
					.getString("sdp.problem.details.reporteddate"), dets
					.get("REPORTEDTIME"), " ", true));
			fields.add(new FieldDetail("DUEBYTIME", bnd
					.getString("sdp.problem.details.duebydate"), dets
					.get("DUEBYTIME"), " ", true));
			fields.add(new FieldDetail("CLOSEDTIME", bnd
					.getString("sdp.problem.details.closeddate"), dets
					.get("CLOSEDTIME"), " ", true));
			// Problem impact options are loaded without the current impact id, unlike the change
			// branch.
			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), req,
					"ListValues");
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), dets.get("IMPACTID"),
					(String) dets.get("IMPACT"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), dets
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), dets.get("ASSETID"),
					" ", true));
		}// end of else

		if (udfFields != null) {

			for (int cnt = 0; cnt < udfFields.size(); cnt++) {

				ArrayList details = (ArrayList) udfFields.get(cnt);

				if (details.get(3).toString().equals("Pick List")) {
					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), details.get(1).toString(),
							details.get(1).toString(), true, details.get(3)
									.toString(), (ArrayList) details.get(4)));

				} else if (details.get(3).toString().equals("Date/Time Field")) {
					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), (Long) details.get(1),
							details.get(1).toString(), true, details.get(3)
									.toString(), null));

				} else {

					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), details.get(1).toString(),
							details.get(1).toString(), true, details.get(3)
									.toString(), null));
				}// else
			}// udf for
		}
		return fields;

	}
    
    //search module related method

    /**
     * Builds the search criteria for PROBLEM and CHANGE: the search string is
     * matched (case-insensitively, as a wildcard pattern) against the labels and
     * values of the related tables, and additionally against the id when the
     * search string is numeric.
     * 
     * Module attribute is used to differanciate a PROBLEM and CHANGE.
     * For search In Problems it uses Problem,ProblemOrginator, ProblemOwner,
     * ProblemResolution, PriorityDefinition, StatusDefinition as many tables.
     * For search In Change it uses ChangeDetails,ChangeOriginator, ChangeOwner,
     * ChangeResolution, PriorityDefinition, ApprovalStatusDefinition as many tables. 
     * 
     * @param module "Problem" or "Change"
     * @param searchStr text to search for
     * @return the combined criteria
     */
    public Criteria getSearchCriteria(String module,String searchStr)
    {

        Criteria idCrit = null;
        Criteria categoryCrit = null;
        Criteria priorityCrit = null;
        Criteria originatorCrit  = null;
        Criteria ownerCrit = null;
        Criteria statusCrit = null;
        Criteria typeOrWorkaroundCrit = null;
        Criteria resolutionCrit = null;
        Criteria impactCrit = null;
        Criteria itemCrit = null;
        Criteria titleCrit = null;
        Criteria descriptionCrit = null;
        Criteria subCategoryCrit = null;
        Criteria urgencyCrit = null;
        Criteria udfChar1Crit = null;
        Criteria udfChar2Crit = null;
        Criteria udfChar3Crit = null;
        Criteria udfChar4Crit = null;
        Criteria udfChar5Crit = null;
        Criteria udfChar6Crit = null;
        Criteria udfChar7Crit = null;
        Criteria udfChar8Crit = null;
        Criteria udfChar9Crit = null;
        Criteria udfChar10Crit = null;
        Criteria udfChar11Crit = null;
        Criteria udfChar12Crit = null;
        Criteria changeTypeCrit = null;
        Criteria changeImpactCrit = null;
        Criteria stageCrit = null;
        Criteria rolloutPlanCrit = null;
        Criteria backoutPlanCrit = null;
        Criteria checklistCrit = null;
        Criteria reviewCrit = null;
        Criteria impactDescCrit = null;
        Criteria templateCrit = null;
        Criteria workflowCrit = null;
        Criteria orgCrit = null;
        Criteria stageDisplayCrit = null;
        Criteria statusDisplayCrit = null;
        Criteria riskCrit = null;
        Criteria managerCrit = null;
        Criteria queueCrit = null;
        
        String mainTable = "Problem";
        String mainColumn = "PROBLEMID";
        String udfTable = "Problem_Fields";
        String impactAlias = "IMPACTNAME";
        String itemAlias = "ITEMNAME";
        String subCatAlias = "SUBCATEGORYNAME";
        String resolutionTable = "ProblemResolution";
        
        if(module.equals("Change"))
        {
            mainTable = "ChangeDetails";
            mainColumn = "CHANGEID";
            udfTable = "Change_Fields";
            impactAlias = "IMPACT";
            itemAlias = "ITEM";
            subCatAlias = "SUBCATEGORY";
            resolutionTable = "ChangeResolution";
        }
        
        // A search text that parses as a whole number also matches the record id exactly;
        // non-numeric text is only logged.
        try{
            //Checking for the search string is Numeric or not( Problem and change Id could be numeric).
            Long problemId = new Long(searchStr);
            idCrit = new Criteria(Column.getColumn(mainTable,mainColumn),problemId,QueryConstants.EQUAL);
        }catch(Exception nume) {
            logger.log(Level.INFO,"Search is not numeric. {0}",searchStr);
        }
        
        // Surrounding stars make every text criterion a contains match, so "disk" becomes
        // "*disk*". The final false argument makes these LIKE matches ignore case.
        searchStr = "*"+searchStr+"*";
        if(module.equals("Problem"))
        {
            // Problem and change criteria name columns through the aliases of their own search
            // queries, for example ORIGINATORNAME versus INITIATOR. The query these criteria go
            // into must therefore contain every table and alias named here.
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), searchStr, QueryConstants.LIKE,false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), searchStr, QueryConstants.LIKE,false);
            originatorCrit = new Criteria(Column.getColumn("ProblemOriginator", "FIRST_NAME", "ORIGINATORNAME"), searchStr, QueryConstants.LIKE,false);
            ownerCrit = new Criteria(Column.getColumn("ProblemOwner", "FIRST_NAME", "OWNERNAME"), searchStr, QueryConstants.LIKE,false);
            statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), searchStr, QueryConstants.LIKE,false);
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ProblemResolution", "WORKAROUND"), searchStr, QueryConstants.LIKE,false);
        }
        else // searching in change
        {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME", "CATEGORY"), searchStr, QueryConstants.LIKE,false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME", "PRIORITY"), searchStr, QueryConstants.LIKE,false);
            originatorCrit = new Criteria(Column.getColumn("ChangeOriginator", "FIRST_NAME", "INITIATOR"), searchStr, QueryConstants.LIKE,false);
            ownerCrit = new Criteria(Column.getColumn("ChangeOwner", "FIRST_NAME", "TECHNICIAN"), searchStr, QueryConstants.LIKE,false);
            statusCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME","APPR_STATUS"), searchStr, QueryConstants.LIKE,false);
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME","CHANGETYPE"), searchStr, QueryConstants.LIKE,false);
            changeTypeCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME","CHANGETYPE"), searchStr, QueryConstants.LIKE,false);
            changeImpactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME","IMPACT"), searchStr, QueryConstants.LIKE,false);
            stageCrit = new Criteria(Column.getColumn("StageDefinition", "NAME","STAGE"), searchStr, QueryConstants.LIKE,false);
            rolloutPlanCrit = new Criteria(Column.getColumn(resolutionTable, "ROLLOUTPLAN"), searchStr, QueryConstants.LIKE,false);
            backoutPlanCrit = new Criteria(Column.getColumn(resolutionTable, "BACKOUTPLAN"), searchStr, QueryConstants.LIKE,false);
            checklistCrit = new Criteria(Column.getColumn(resolutionTable, "CHECKLIST"), searchStr, QueryConstants.LIKE,false);
            reviewCrit = new Criteria(Column.getColumn(resolutionTable, "REVIEW"), searchStr, QueryConstants.LIKE,false);
            impactDescCrit = new Criteria(Column.getColumn(resolutionTable, "IMPACTDESC"), searchStr, QueryConstants.LIKE,false);
            templateCrit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), searchStr, QueryConstants.LIKE,false);
            workflowCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "NAME"), searchStr, QueryConstants.LIKE,false);
            orgCrit = new Criteria(Column.getColumn("AaaOrg", "NAME"), searchStr, QueryConstants.LIKE,false);
            stageDisplayCrit = new Criteria(Column.getColumn("Change_StageDefinition", "DISPLAYNAME"), searchStr, QueryConstants.LIKE,false);
            statusDisplayCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"), searchStr, QueryConstants.LIKE,false);
            riskCrit = new Criteria(Column.getColumn("RiskDefinition", "NAME"), searchStr, QueryConstants.LIKE,false);
            managerCrit = new Criteria(Column.getColumn("ChangeManager", "FIRST_NAME"), searchStr, QueryConstants.LIKE,false);
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QueueName"), searchStr, QueryConstants.LIKE,false);
        }
        resolutionCrit = new Criteria(Column.getColumn(resolutionTable, "RESOLUTION"), searchStr, QueryConstants.LIKE,false);
        impactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME",impactAlias), searchStr, QueryConstants.LIKE,false);
        itemCrit = new Criteria(Column.getColumn("ItemDefinition", "NAME",itemAlias), searchStr, QueryConstants.LIKE,false);
        titleCrit = new Criteria(Column.getColumn(mainTable, "TITLE"), searchStr, QueryConstants.LIKE,false);
        descriptionCrit = new Criteria(Column.getColumn(mainTable, "DESCRIPTION"), searchStr, QueryConstants.LIKE,false);
        subCategoryCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "NAME",subCatAlias), searchStr, QueryConstants.LIKE,false);
        urgencyCrit = new Criteria(Column.getColumn("UrgencyDefinition", "NAME","URGENCY"), searchStr, QueryConstants.LIKE,false);
        udfChar1Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR1"), searchStr, QueryConstants.LIKE,false);
        udfChar2Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR2"), searchStr, QueryConstants.LIKE,false);
        udfChar3Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR3"), searchStr, QueryConstants.LIKE,false);
        udfChar4Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR4"), searchStr, QueryConstants.LIKE,false);
        udfChar5Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR5"), searchStr, QueryConstants.LIKE,false);
        udfChar6Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR6"), searchStr, QueryConstants.LIKE,false);
        udfChar7Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR7"), searchStr, QueryConstants.LIKE,false);
        udfChar8Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR8"), searchStr, QueryConstants.LIKE,false);
        udfChar9Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR9"), searchStr, QueryConstants.LIKE,false);
        udfChar10Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR10"), searchStr, QueryConstants.LIKE,false);
        udfChar11Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR11"), searchStr, QueryConstants.LIKE,false);
        udfChar12Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR12"), searchStr, QueryConstants.LIKE,false);
        
        //Finding the collective criteria.
        Criteria theCrit = categoryCrit;
            // All criteria are OR-ed, so a record matches when any one field contains the text.
            // The id match joins last, and only when it was set.
            theCrit = theCrit.or(priorityCrit);
            theCrit = theCrit.or(originatorCrit);
            theCrit = theCrit.or(ownerCrit);
            theCrit = theCrit.or(statusCrit); 
            theCrit = theCrit.or(typeOrWorkaroundCrit);
            theCrit = theCrit.or(resolutionCrit);
            theCrit = theCrit.or(impactCrit);
            theCrit = theCrit.or(itemCrit);
            theCrit = theCrit.or(titleCrit);
            theCrit = theCrit.or(descriptionCrit);
            theCrit = theCrit.or(subCategoryCrit);
            theCrit = theCrit.or(urgencyCrit);
            theCrit = theCrit.or(udfChar1Crit);  
            theCrit = theCrit.or(udfChar2Crit);
            theCrit = theCrit.or(udfChar3Crit);
            theCrit = theCrit.or(udfChar4Crit);
            theCrit = theCrit.or(udfChar5Crit);
            theCrit = theCrit.or(udfChar6Crit);
            theCrit = theCrit.or(udfChar7Crit);
            theCrit = theCrit.or(udfChar8Crit);
            theCrit = theCrit.or(udfChar9Crit);
            theCrit = theCrit.or(udfChar10Crit);
            theCrit = theCrit.or(udfChar11Crit);
            theCrit = theCrit.or(udfChar12Crit);
            if(module.equals("Change"))
            {
                theCrit = theCrit.or(changeTypeCrit);
                theCrit = theCrit.or(changeImpactCrit);
                theCrit = theCrit.or(stageCrit);
                theCrit = theCrit.or(rolloutPlanCrit);
                theCrit = theCrit.or(backoutPlanCrit);
                theCrit = theCrit.or(checklistCrit);
                theCrit = theCrit.or(reviewCrit);
                theCrit = theCrit.or(impactDescCrit);
                theCrit = theCrit.or(templateCrit);
                theCrit = theCrit.or(workflowCrit);
                theCrit = theCrit.or(orgCrit);
                theCrit = theCrit.or(stageDisplayCrit);
                theCrit = theCrit.or(statusDisplayCrit);
                theCrit = theCrit.or(riskCrit);
                theCrit = theCrit.or(managerCrit);
                theCrit = theCrit.or(queueCrit);
            }
            
            if(idCrit != null)
            {
                theCrit = theCrit.or(idCrit);
            }
           
            return theCrit;
    }
    
    /**
     * Replaces every non-breaking space character (code 160) with "&nbsp;"
     * @param desc - String to be parsed
     * @return String - parsed string
     * @throws Exception
     */
    public String getModifiedDescription(String desc)throws Exception
       {
           // Copies desc character by character, writing "&nbsp;" for code 160 and the character
           // itself otherwise. For example, "a" + (char)160 + "b" becomes "a&nbsp;b".
           int length = desc.length();
           StringBuffer buffer = new StringBuffer();
           for(int i=0;i<length; i++)
           {
               char ch = desc.charAt(i);
               int num = ch;
               if(num == 160)
               {
                   buffer.append("&nbsp;");
               }
               else
               {
                   buffer.append(ch);
               }
           }
           return buffer.toString();
       }
   

    
    /*
	 * If site details has to be considered, use this function to get the
	 * site restriction criteria on the SITEID column of the given table alias
	 * for the given operator ("IN" or "NOT_IN"). Returns null when no
	 * restriction applies.
	 */
	 
	public  Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception
	{
                Credential cred = AuthenticationUtil.getUserCredential();
                // Returns null, meaning no filter, when there is no credential, for users with
                // SDAdmin, when sites are disabled, or when the user lacks the "Restrict site
                // access" role.
                if ( cred  == null || (cred != null && (cred.containsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isSiteEnabled() || !cred.containsRole("Restrict site access")))){
                        return null;
                }
                Object nullObj = null;
                cred.getRoles();
                
                Criteria siteCriteria=null;
                // noSiteCrit matches rows whose SITEID is null.
                Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.EQUAL);

                
                // Handle pre-defined technician roles
                if (cred.containsRole("ViewAssociatedSiteData")){
                    // Users who see their associated sites get IN over their mapped site ids, or
                    // for NOT_IN the complement plus rows without a site. With no mapped site, or
                    // an operator other than these two, siteCriteria stays null here.
                    Vector v = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                    // Removes the first null entry of the cached vector before the ids are unboxed
                    // into the long array.
                    v.remove(nullObj);
                    long[] siteIds = new long[v.size()];
                    for(int i=0;i<v.size();i++){
                        siteIds[i] = ((Long)v.elementAt(i)).longValue();	
                    }
                    if (v.size()!= 0){
                        if(oper != null && "IN".equals(oper))
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, QueryConstants.IN);
                        }
                        else if("NOT_IN".equals(oper))
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, QueryConstants.NOT_IN);
                            siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.EQUAL));
                        }
                    }
                }
                // Users who also see records without a site get those rows added by OR for IN, or
                // excluded by AND for NOT_IN. Example with sites 3 and 5: IN gives SITEID IN (3,5)
                // OR SITEID IS NULL, and NOT_IN gives (SITEID NOT IN (3,5) OR SITEID IS NULL) AND
                // SITEID IS NOT NULL. With no site criteria yet, the null-site test stands alone.
                // A restricted user with neither role gets null.
                if (cred.containsRole("ViewRequestsNotInAnySite")){
                    if(siteCriteria!=null){
                        if(oper != null && "IN".equals(oper)) //IN operator
                        {
                            siteCriteria = siteCriteria.or(noSiteCrit);
                        }
                        else if("NOT_IN".equals(oper)) //NOT IN operator
                        {
                            siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.NOT_EQUAL));
                        }
                    }
                    else{
                        if(oper != null && "IN".equals(oper)) //IN operator
                        {
                            siteCriteria = noSiteCrit;
                        }
                        else if("NOT_IN".equals(oper)) //NOT IN operator
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.NOT_EQUAL);
                        }
                    }
                }
                logger.log(Level.INFO,"siteCriteria >> " + siteCriteria);
                return siteCriteria;
                
	}
	
	public  Criteria getSiteRestrictionCriteria(Long userID, String tableAlias) throws Exception{
            // Shortcut for the IN form.
            return getSiteRestrictionCritWithOper(userID, tableAlias, "IN");
	}
        
	public String getSiteDetails(String itemId, String tableAlias) throws Exception {
		// Returns null when sites are disabled; otherwise the record's site id as text, or null
		// when the record has no site.
		if (!ServiceDeskUtil.getInstance().isSiteEnabled())
			return null;
		ArrayList siteGroupList = getSiteAndGroupDetails(itemId, tableAlias);
		return (String) siteGroupList.get(0);
	}
        
        /**
         * Returns [site id, group id] as strings, each null when unset; only ChangeDetails carries
         * a group. Change rows come through CMSubmission and problem rows through a direct lookup;
         * these are the only two aliases handled.
         */
        public ArrayList getSiteAndGroupDetails(String itemId, String tableAlias) throws Exception {
            ArrayList siteGroupList = new ArrayList(2);
            String site = null;
            String group = null;
            Criteria crit = null;
            DataObject dataObject =null;
            
            if (tableAlias != null && tableAlias.equals("ChangeDetails"))
		dataObject = CMSubmission.getInstance().getChangeDetailsTable(Long.valueOf(itemId));
            else if (tableAlias != null && tableAlias.equals("Problem")) {
		crit = new Criteria(Column.getColumn(tableAlias, "PROBLEMID"), itemId, QueryConstants.EQUAL);
                dataObject = DataAccessUtil.getInstance().get(tableAlias, crit);
            }
            Row row = dataObject.getRow(tableAlias);
                    
            /*SITE ID*/
            Long siteID = (Long)row.get("SITEID");
            if(siteID != null)
                site = siteID.toString();
            // Position 0 is always the site and position 1 the group, so getSiteDetails reads
            // index 0.
            siteGroupList.add(site);
            Long groupID = null;
           
            /*GROUP ID*/
            if (tableAlias != null && tableAlias.equals("ChangeDetails")){
               groupID = (Long)row.get("GROUPID");
            }
            if(groupID != null)
                group = groupID.toString();
            siteGroupList.add(group);
            return siteGroupList;
        }
        
        /*
        * Returns a Vector of the ids of the existing assets of the problem or change
        * that fall within the technician's site restriction.
        * id - problem or change id
        * module - "Problem" or otherwise change
        */ 
	   public Vector getSiteAssetsForTech(Long id, String module ,String oper) throws Exception {
       	    
	   Vector assetVec = new Vector();
       	    String baseTable= "ChangeDetails" ;
       	    String assetTable = "ChangeToAsset";
       	    String baseColumn = "CHANGEID";
       	    
       	   // Any module other than "Problem" uses the change tables.
       	   if(module != null && module.equals("Problem")){
       		    baseTable = "Problem";
       		    assetTable = "ProblemToAsset";
       		    baseColumn = "PROBLEMID";
       	    }           
       	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
      	    Join assetJoin = new Join(baseTable, assetTable, new String[]{baseColumn}, new String[]{baseColumn},Join.LEFT_JOIN);
      	    sql.addJoin(assetJoin);
       	    Join resLocation=new Join(assetTable,"ResourceLocation",new String[]{"ASSETID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
       	    sql.addJoin(resLocation);
       	    sql.addSelectColumn(Column.getColumn(assetTable,"*"));
       	    sql.addSelectColumn(Column.getColumn(baseTable,"*"));
       	    sql.addSelectColumn(Column.getColumn("ResourceLocation","*"));
       	    Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, QueryConstants.EQUAL);
       	    Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
       	    // The site restriction applies to the asset's ResourceLocation row. For NOT_IN with no
       	    // restriction, the method returns an empty vector; for IN with no restriction, every
       	    // asset of the record is returned.
       	    Criteria siteCrit = getSiteRestrictionCritWithOper(loggedUser, "ResourceLocation", oper);
                if(siteCrit==null && "NOT_IN".equals(oper))
                {
                    return assetVec;
                }
                if ( crit != null && siteCrit != null)
                {
                    crit = crit.and(siteCrit);
                }
       	    sql.setCriteria(crit);
       	    
       	    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
       	    if (dataObject.containsTable(assetTable)) {
       	    		Iterator iter = dataObject.getRows(assetTable);
       	    		while (iter.hasNext()) {
       	    			Row assetRow = (Row)iter.next();
       	    			
       	    			// Only assets whose name AssetUtil can resolve are kept.
       	    			String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
       	    			if (assetName != null ) {
                                    assetVec.add((Long)assetRow.get("ASSETID"));
       	    			}
       	    		}
       	    	}
       	    
       	    return assetVec;
	   }
            
        public boolean checkSiteRestriction(String tableAlias, Long id) throws Exception {
                // Uses the logged-in user and no preloaded change DataObject.
                return checkSiteRestriction(tableAlias, id, null, null);
        }

        public boolean checkSiteRestriction(String tableAlias, Long id, Long userID) throws Exception {
           return checkSiteRestriction(tableAlias, id, userID, null);
        }
        
        /**
         * checkSiteRestriction
         * 
         * Used to check the logged-in user with the corresponding change/problem that
         * clicked/access by the logged-in user. 
         * 
         * 
         * @param tableAlias
         * @param id
         * @param userID
         * @param dObj
         * @return
         * @throws java.lang.Exception
         */
        public boolean checkSiteRestriction(String tableAlias, Long id, Long userID,DataObject dObj) throws Exception {
            // Returns false for an empty alias, and true whenever no site criteria applies, which
            // includes any alias other than ChangeDetails or Problem. Otherwise the record is
            // matched with its id criteria AND-ed to the site criteria, and a found row grants
            // access.
            if(userID == null){
                    Credential cred = AuthenticationUtil.getUserCredential();
                    userID = cred.getUserId();
            }
            Criteria siteCrit = null;
            Criteria crit = null;
             if(tableAlias==null || tableAlias.isEmpty()) {
                 return false;
             }
             if(tableAlias!= null && "ChangeDetails".equals(tableAlias)){               
                 crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, QueryConstants.EQUAL);
                 // Change criteria come from ChangeManagementUtil and cover both site and group;
                 // problem criteria cover sites for userID.
                 siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
             }
             else if(tableAlias!= null && "Problem".equals(tableAlias)){
                 crit = new Criteria(Column.getColumn("Problem","PROBLEMID"),id,QueryConstants.EQUAL);
                 siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
             }
             if(siteCrit == null)
             {
                 return true;
             }
             crit = crit.and(siteCrit);
             Row siteRow = null;
             // Changes are matched in memory against dObj or the thread-local change details, not
             // through a new query; problems are queried with the combined criteria.
             if(tableAlias.equals("ChangeDetails")){
                 if(dObj == null){
                     //For change, row will be in threadlocal so using threadlocal
                     DataObject chgDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(id); 
                     siteRow = chgDO.getRow(tableAlias, crit);
                 }
                 else{
                     siteRow = dObj.getRow(tableAlias, crit);
                 }
             }
             else{
                 DataObject newDO = dataAcc.get(tableAlias,crit);
                 siteRow  = newDO.getRow(tableAlias);
             }
             // The row is missing when the record falls outside the site criteria. Access to a
             // change is then granted only if the id is among the change ids associated with the
             // user. The warning is logged even when that check succeeds.
             if ( siteRow == null )
             {
                 HashSet changeIds = ChangeManagementUtil.getInstance().getChangeIdsSetAssociatedWithUser(null);
                 Boolean isIdPresent = "ChangeDetails".equals(tableAlias) && changeIds.contains(id);
                 logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician tried to view problem/change " + id
                         + ", but the same is not in the scope of his/her roles.");
                 return isIdPresent;
            }
            return true;
        }
    
    /*
     *  Copies the request parameters into a hashmap; the listed multi-valued
     *  parameters are stored as arrays
     */ 

    HashMap populateToHashMap(HttpServletRequest request) {
        // Each parameter becomes one string, except SERVICEID, ASSETID and the attachment keys
        // attach, attSize, att_desc and toBeDeleted, which keep all their values as String arrays.
        HashMap keyVals = new HashMap();
        Enumeration en = request.getParameterNames();
        while(en.hasMoreElements()){
            String key = (String)en.nextElement();
            if (key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted")){
                keyVals.put(key, request.getParameterValues(key));
            }
            else {
                keyVals.put(key, request.getParameter(key));
            }
        }
        return keyVals;
    }
    /**
     * Joins the change to its assets and returns their ids joined by semicolons, so assets 11 and
     * 12 give "11;12". Returns null when the change has no asset rows.
     */
    public String getChangeAssets(Long changeId) throws Exception
    {
        Long assetId;
        Iterator iter;
        Row assetRow;
        String wsId = null;

        DataObject dataObject;

        SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ChangeDetails"));

        Join join1 = new Join("ChangeDetails","ChangeToAsset", 
                                     new String[]{"CHANGEID"},
                                         new String[]{"CHANGEID"}, Join.LEFT_JOIN);
        sql.addJoin(join1);

        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

     Criteria crit = new Criteria (Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);

        sql.setCriteria(crit);
        dataObject = DataAccessUtil.getInstance().get(sql);

        if (dataObject.containsTable("ChangeToAsset"))
        {
            iter  = dataObject.getRows("ChangeToAsset");
            while(iter.hasNext())
            {
                assetRow = (Row) iter.next();

                assetId = (Long) assetRow.get("ASSETID");

                if (wsId != null && wsId != "")
                {
                    wsId = wsId + ";" + assetId;
                }
                else
                {
                    wsId = assetId.toString();
                }
            }
            if (wsId != null && wsId.endsWith(";"))
            {
                wsId= wsId.substring(0,wsId.length()-1);
            }
        }
        return wsId;
    }

    /**
     * Splits old and new id lists. Ids in both go to Nochange and ids only in oldList go to
     * Removed. Added is newList itself after the shared ids are removed from it, so the caller's
     * newList is changed. Example: old [1,2,3] and new [2,4] give Nochange [2], Removed [1,3],
     * Added [4]. With old [2,2] and new [2], the first 2 goes to Nochange and the second, no
     * longer in newList, to Removed.
     */
    public HashMap getDifferenceMap(List oldList,List newList)
    {
        List nochangeList = new ArrayList();
        List addedList    = new ArrayList();
        List removedList  = new ArrayList();

        HashMap diffMap = new HashMap();

        for(int i=0;i< oldList.size();i++)
        {
           // contains and remove compare with equals, so Long values match by number; elements are
           // cast to Long.
           if (newList.contains(oldList.get(i)))
           {
                nochangeList.add((Long)oldList.get(i));
                newList.remove((Long)oldList.get(i));

           }
           else
           {
               removedList.add((Long)oldList.get(i));
           }
        }
        diffMap.put("Nochange",nochangeList);
        diffMap.put("Removed",removedList);
        diffMap.put("Added",newList);

        return diffMap;
    }

    /**
     * Adjusts the CMDB usage counters of the services and assets linked to a problem or change,
     * only when CMDB is enabled. module must be lower-case "problem" or "change" here, unlike the
     * capitalized names elsewhere. Each applicable operation moves every linked service and asset
     * counter by one under the module's name.
     */
    public void updateCMDB(String module,String operation,DataObject dataObject) throws Exception
    {
        if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
        {
        List<Long> services= new ArrayList<Long>();
        List<Long> assets= new ArrayList<Long>();
        if(module.equals("problem"))
        {
            Long statusID=(Long)dataObject.getFirstValue("Problem","STATUSID");
            if (dataObject.containsTable("ProblemToService")){
                    Iterator itr = dataObject.getRows("ProblemToService");
                    while(itr.hasNext()){
                            Row servRow = (Row)itr.next();
                            services.add((Long)servRow.get("SERVICEID"));
                    }
            }
            if (dataObject.containsTable("ProblemToAsset")){
                    Iterator itr = dataObject.getRows("ProblemToAsset");
                    while(itr.hasNext()){
                            Row assRow = (Row)itr.next();
                            assets.add((Long)assRow.get("ASSETID"));
                    }
            }
            // For problems, creation counts up only when the status is pending, closing counts
            // down unconditionally, and deletion counts down only while the status is still
            // pending.
            if(operation.equals("CreateProblem"))
            {
                if (((!services.isEmpty()) || (!assets.isEmpty())) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
                            }
                     }
                }

            }
            else if(operation.equals("CloseProblem"))
            {
                if ((!services.isEmpty()) || (!assets.isEmpty())){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                            }
                     }
                }

            }
            else if(operation.equals("DeleteProblem"))
            {
                 if (((!services.isEmpty()) || (!assets.isEmpty())) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                     if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                            }
                     }
                     if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                            }
                     }
                }
            }

        }

        if(module.equals("change"))
        {
            Long statusId = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
            // Changes use the Completed and Canceled statuses of the Close stage as the closed
            // states. Creation counts up and deletion counts down only when the change is in
            // neither state; closing always counts down.
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
            if (dataObject.containsTable("ChangeToService")){
                    Iterator itr = dataObject.getRows("ChangeToService");
                    while(itr.hasNext()){
                            Row servRow = (Row)itr.next();
                            services.add((Long)servRow.get("SERVICEID"));
                    }
            }
            if (dataObject.containsTable("ChangeToAsset")){
                    Iterator itr = dataObject.getRows("ChangeToAsset");
                    while(itr.hasNext()){
                            Row assRow = (Row)itr.next();
                            assets.add((Long)assRow.get("ASSETID"));
                    }
            }
            if(operation.equals("CreateChange"))
            {
                if (!statusId.equals(compStId) && !statusId.equals(cnclStId)){
                    if (!services.isEmpty()){
                        for(Long service :services){
                                HdCMDBUtil.getInstance().incrementCount(service, "Change", "service");
                        }
                    }
                    if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().incrementCount(asset, "Change", "asset");
                            }
                    }
                }
            }
            else if(operation.equals("CloseChange"))
            {
                    if ((!services.isEmpty()) || (!assets.isEmpty())){
                            if (!services.isEmpty()){
                                    for(Long service :services){
                                            HdCMDBUtil.getInstance().decrementCount(service, "Change", "service");
                                    }
                            }
                            if (!assets.isEmpty()){
                                    for(Long asset :assets){
                                            HdCMDBUtil.getInstance().decrementCount(asset, "Change", "asset");
                                    }
                            }
                    }
            }
            else if(operation.equals("DeleteChange"))
            {
                if (!statusId.equals(compStId) && !statusId.equals(cnclStId)){
                    if (!services.isEmpty()){
                            for(Long service :services){
                                    HdCMDBUtil.getInstance().decrementCount(service, "Change", "service");
                            }
                    }
                    if (!assets.isEmpty()){
                            for(Long asset :assets){
                                    HdCMDBUtil.getInstance().decrementCount(asset, "Change", "asset");
                            }
                    }
                }
            }
        }
      }
    }
        /**
     * This method is used to check whether a particular record is available or not with the corresponding row of the table.
     * @ param tableAlias, id
     * @ return boolean
     **/

     public boolean isDetailAvailable(String tableAlias,Long id) throws Exception
     {
        // Returns true when the ChangeDetails or Problem row with this id exists. It returns false
        // with a warning logged when the row does not exist, and false for a null or empty alias.
        Criteria crit = null;
        DataObject newDO = null;
        Row row = null;
        if(tableAlias != null && !tableAlias.isEmpty())
        {
            if(tableAlias != null && "ChangeDetails".equals(tableAlias)){
                crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, QueryConstants.EQUAL);
            }
            else if(tableAlias != null && "Problem".equals(tableAlias)){
                crit = new Criteria(Column.getColumn("Problem", "PROBLEMID"), id, QueryConstants.EQUAL);
            }

            newDO = DataAccessUtil.getInstance().get(tableAlias, crit);
            row = newDO.getRow(tableAlias);

            if(row == null)
            {
                logger.log(Level.WARNING,"UNAUTHORISED ACCESS."+id+" for "+tableAlias+" not available in database");
                return false;
            }
            else
            {
                return true;
            }
        }
        else
            return false;
    }

    public HashMap<String, String> composeNotificationMail(String module, String notType, Long itemIdNotif, Long userID) throws Exception   
    {
        // Loads the record through NotificationFactory's query and fills the subject and content
        // templates of notType using the change placeholder list regardless of module. It then
        // replaces the record link and substitutes $Submitter with the user's name.
        // Matcher.quoteReplacement keeps a dollar sign or backslash in the name literal. Returns
        // SUBJECT and DESCRIPTION.
        SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, itemIdNotif);

        DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);

        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notType);

        String content = NotificationStringParser.getInstance().getContentConfiguration(notType);

        subject = NotificationUtil.getInstance().getReplacedString(subject, dObject,NotificationUtil.getInstance().getReplaceListForChange());        
        subject = NotificationUtil.getInstance().replaceLink(subject, new Long(itemIdNotif.longValue()), module);

        content = NotificationUtil.getInstance().getReplacedString(content,dObject,NotificationUtil.getInstance().getReplaceListForChange());        
        content = NotificationUtil.getInstance().replaceLink(content, new Long(itemIdNotif.longValue()), module);

        String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
        content = content.replaceAll("\\$Submitter", Matcher.quoteReplacement(userName));

        HashMap mailContent = new HashMap();
        mailContent.put("SUBJECT", subject);
        mailContent.put("DESCRIPTION", content);
        return mailContent;
    }

    /**
     * Inline update of basic fields of Problem/Change/Request
     */
    public void inlineUpdateOnBasicFields(Long itemId,String module,String field,HashMap<String,Object> fieldValue)throws Exception{
    	// Edits one field of a problem, change or request and records the edit as one history row
    	// with diff rows. Field groups take separate paths: category, subcategory and item
    	// together; group, technician and site together; services; assets; change type; and any
    	// other column, converted by its posted type. For changes, state taken before the edit
    	// feeds the automation trigger, and SLA is re-applied when an SLA-relevant field or a
    	// scheduled time changed. Exceptions are printed and rethrown.
    	try{
    		logger.log(Level.INFO,"UpdateField.jsp >>> ITEMID = "+itemId+"  MODULE = "+module+"  FIELD = "+field);
    		String tableName = "WorkOrder";
    		String mainColumn = "WORKORDERID";
    		String resTable = null;
                String techColumn = null;
                DataObject dataObject = null,oldDO = null;
                AccessTheChange cmAcc = AccessTheChange.getInstance();
                JSONObject oldJSON = new JSONObject();
                DataObject newChgDOForTrig = null;
                Object prevFieldValue = null, newFieldValue = null;
                boolean hasSSTChanged = false, hasSETChanged = false, hasSiteChanged = false, hasSLAFieldsChanged = false, hasServicesChanged = false ;
                Long currentSLA = null;
    		if("Change".equals(module)){
    			tableName = "ChangeDetails";
                        resTable = "ChangeResolution";
    			mainColumn = "CHANGEID";
                        techColumn = "TECHNICIANID";
    			// UDF fields live in the module's _Fields table, so the query and update below
    			// target that table.
    			if(field.indexOf("UDF") >= 0){
    				tableName = "Change_Fields";
    			}
                        // Change edits load the full change DataObject and keep a cloned copy and
                        // a JSON view with roles, read for the session user, as the before-state
                        // for the automation trigger.
                        dataObject = cmAcc.getChangeDO(itemId.toString());
                        oldDO = (DataObject)dataObject.clone();
                        ArrayList fields_required = new ArrayList<>();
                        fields_required.add("roles");
                        JSONObject returnJSON = ChangeAPI.getInstance().getChange(itemId, fields_required, ServiceDeskUtil.getInstance().getUserId());
                        oldJSON = (JSONObject) returnJSON.get("change");

                        Row changeRow = dataObject.getRow("ChangeDetails");

                        // The value before the edit is kept for the SLA check at the end;
                        // category, subcategory and item are all compared through CATEGORYID.
                        if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
                            prevFieldValue = changeRow.get("CATEGORYID");
                        }
                        else if(field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID")) {
                            prevFieldValue = changeRow.get(field);
                        }
                        // The current SLA id is passed to applySLAForChange at the end.
                        currentSLA = (Long)dataObject.getRow("ChangeDetails").get("SLAID");
    		}
    		else if("Problem".equals(module)){
    			tableName = "Problem";
                        resTable = "ProblemResolution";
    			mainColumn = "PROBLEMID";
                        techColumn = "OWNERID";
    			if(field.indexOf("UDF") >= 0){
    				tableName = "Problem_Fields";
    			}
                        dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
    		}
    		else if("Request".equals(module)){
    			tableName = "WorkOrder";
    			if(field.indexOf("UDF") >= 0){
    				tableName = "WorkOrder_Fields";
    			}
    		}
    		// The record is re-read with its resolution row left-joined; requests have no
    		// resolution table and use WORKORDERID.
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
    		sql.addSelectColumn(Column.getColumn(tableName,"*"));
                if(resTable != null)
                {
                sql.addSelectColumn(Column.getColumn(resTable,"*"));
                sql.addJoin(new Join(tableName,resTable,new String[]{mainColumn},new String[]{mainColumn},Join.LEFT_JOIN));
                }
    		Criteria columnCrit = new Criteria(Column.getColumn(tableName,mainColumn),itemId,QueryConstants.EQUAL);
    		sql.setCriteria(columnCrit);
    		DataObject reqDO = DataAccessUtil.getInstance().get(sql);

                // One history row, with operation "Update", is created per call and added to
                // whichever DataObject the chosen path saves.
                Row histRow = getInstance().createHistoryRow(itemId, HdServiceDeskUtil.getInstance().getUserId(), "Update", module);
                if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")){
                	Object prevCat = reqDO.getFirstValue(tableName,"CATEGORYID");
                	Object prevSubCat = reqDO.getFirstValue(tableName,"SUBCATEGORYID");
              		Object prevItem = reqDO.getFirstValue(tableName,"ITEMID");
                	String catId = (String)fieldValue.get("CATEGORYID");
                	String subCatId = (String)fieldValue.get("SUBCATEGORYID");
                	String cs_itemId = (String)fieldValue.get("CS_ITEMID");
                	// Unset values are compared as "-1", so a posted "-1" counts as no change, and
                	// a changed value records "" in place of "-1" as the previous value. A posted
                	// "-1" or "0" clears the column. Example: no category before and "7" posted
                	// records "" to "7" and stores Long 7.
                	if(prevCat == null){
                		prevCat = "-1";
                	}
                	if(prevSubCat == null){
                		prevSubCat = "-1";
                	}
                	if(prevItem == null){
                		prevItem = "-1";
                	}
                	reqDO.addRow(histRow);
                	if(!prevCat.toString().equals(catId)){
                		if(prevCat.equals("-1")){prevCat = "";}
                		if(catId.equals("-1") || catId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "CATEGORYID", prevCat.toString(), "", module));
                			reqDO.set(tableName,"CATEGORYID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "CATEGORYID", prevCat.toString(), catId.toString(), module));
                			reqDO.set(tableName,"CATEGORYID", new Long(catId));
                		}
                	}
                	// Subcategory and item change only when their parameters were sent.
                	if(subCatId != null && !prevSubCat.toString().equals(subCatId)){
                		if(prevSubCat.equals("-1")){prevSubCat = "";}
                		if(subCatId.equals("-1") || subCatId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SUBCATEGORYID", prevSubCat.toString(), "", module));
                			reqDO.set(tableName,"SUBCATEGORYID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SUBCATEGORYID", prevSubCat.toString(), subCatId.toString(), module));
                			reqDO.set(tableName,"SUBCATEGORYID", new Long(subCatId));
                		}
                	}
	               	if(cs_itemId != null && !prevItem.toString().equals(cs_itemId)){
                		if(prevItem.equals("-1")){prevItem = "";}
                		if(cs_itemId.equals("-1") || cs_itemId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "ITEMID", prevItem.toString(), "", module));
                			reqDO.set(tableName,"ITEMID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "ITEMID", prevItem.toString(), cs_itemId.toString(), module));
                			reqDO.set(tableName,"ITEMID", new Long(cs_itemId));
                		}
                	}
                        // The saved DataObject is kept as the after-state for the change trigger.
                        newChgDOForTrig = ResourcesUtil.getInstance().update(reqDO);
                }
                else if(field.equals("GROUPID") || field.equals(techColumn) || field.equals("SITEID")){
                	Object prevSite = reqDO.getFirstValue(tableName,"SITEID");
                	Object prevTech = reqDO.getFirstValue(tableName,techColumn);
                        Object prevGroup = null;
                        String groupId = null;
                        if("Change".equals(module)){
                            prevGroup = reqDO.getFirstValue(tableName,"GROUPID"); // handled for change module
                            groupId = (String)fieldValue.get("GROUPID");
                            logger.log(Level.FINE,"Group values on spot edit prevgroup "
                                                                            +prevGroup+" current group"+groupId);
                        }
                	String siteId = (String)fieldValue.get("SITEID");
                	// The new owner arrives under TECHNICIANID for both modules and is written to
                	// techColumn, which is OWNERID for problems.
                	String techId = (String)fieldValue.get("TECHNICIANID");
                	if(prevSite == null){
                		prevSite = "-1";
                	}
                	if(prevTech == null){
                		prevTech = "-1";
                	}
                        if(prevGroup == null){ // handled for change module
                            prevGroup = "-1";
                        }
                	reqDO.addRow(histRow);
                	// Sites are handled only when site support is enabled. Before the site is set,
                	// the new site, or null when it is cleared, is passed to
                	// TaskScopeUtils.modifyGroupTechOnSiteChange with the lower-case module name.
                	// A cleared site records null as the current diff value.
                	if(ServiceDeskUtil.getInstance().isSiteEnabled() && !prevSite.toString().equals(siteId)){
                            if(siteId != null || prevSite != null || (siteId != null && siteId.equals(prevSite))) {
                                Long tempSite = null;
                                if(siteId != null && !siteId.equals("-1") && !siteId.equals("0") && !siteId.equals("")) {
                                    tempSite = new Long(siteId);
                                }
                                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(tempSite, itemId, module.toLowerCase());
                            }
                            if(prevSite.equals("-1")){prevSite = "";}
                            if(siteId.equals("-1") || siteId.equals("0")){
                                    reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SITEID", prevSite.toString(), null, module));
                                    reqDO.set(tableName,"SITEID", null);
                            }else{
                                    reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SITEID", prevSite.toString(), siteId.toString(), module));
                                    reqDO.set(tableName,"SITEID", new Long(siteId));
                            }
                	}
                	if(techId != null && !prevTech.toString().equals(techId)){
                		if(prevTech.equals("-1")){prevTech = "";}
                		if("-1".equals(techId) || "0".equals(techId)){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), techColumn, prevTech.toString(), "", module));
                			reqDO.set(tableName,techColumn, null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), techColumn, prevTech.toString(), techId.toString(), module));
                			reqDO.set(tableName,techColumn, new Long(techId));
                                }
                        }
                        // Group changes apply only to changes, since groupId stays null otherwise;
                        // a posted "-1" clears the group.
                        if(groupId != null && !prevGroup.toString().equals(groupId)){ // handled for change module
                            if("-1".equals(prevGroup)){
                                prevGroup = "";
                            }
                            if("-1".equals(groupId)){
                                reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "GROUPID", prevGroup.toString(), "", module));
                                reqDO.set(tableName,"GROUPID",null);
                            }
                            else{
                                reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "GROUPID", prevGroup.toString(), groupId.toString(), module));
                                reqDO.set(tableName,"GROUPID", new Long(groupId));
                            }
                        }
                        ResourcesUtil.getInstance().update(reqDO);
                        // Only an actual new owner triggers the assignment notification. Problems
                        // reload their DataObject after the save, so the notification sees the new
                        // owner.
                        if(techId != null && !prevTech.toString().equals(techId) && !"-1".equals(techId) && !"0".equals(techId)){
                            if("Problem".equals(module)){
                                dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
                            }
                            pcUtil.assignOwnerNotification(itemId,new Long(techId),module,dataObject);
                        }
                }
                else if(field.equals("SERVICEID")){
                    // SERVICEID arrives as a String array of ids.
                    String[] values = (String[])fieldValue.get("SERVICEID");
                    if("Change".equals(module)){
                        List<Long> currentSerList = new ArrayList<>();
                        List<Long> newSerList = new ArrayList<>();
                        // CMSubmission fills the before and after service lists and reports
                        // whether services changed, which later forces SLA re-application.
                        hasServicesChanged = CMSubmission.getInstance().updateServiceDetails(dataObject,values,itemId,currentSerList,newSerList);
                        newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
                            Long currentStatus = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
                            HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList,newSerList);
                            cmAcc.updateCMDB(currentStatus, currentStatus, serviceDiffMap, null, Boolean.TRUE.equals(dataObject.getFirstValue("ChangeDetails","ISEMERGENCY")));
                        }
                    }
                    // Problem counters are computed before the save. The asset lists before and
                    // after are the same, so every asset lands in Nochange, and the pending flag
                    // is passed as both the old and the new status.
                    if("Problem".equals(module)){
                        Boolean isStatPending = false;
                        HashMap serviceDiffMap = new HashMap();
                        HashMap assetDiffMap = new HashMap();
                        boolean cmdbEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
                        if(cmdbEnabled){
                            Long statID = (Long) dataObject.getFirstValue("Problem", "STATUSID") ;
                            isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
                            List<Long>  servicesBeforeEdit  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                            List<Long>   assetsBeforeEdit   = ProblemManagementUtil.getInstance().getFieldValuesAsList( "assets", dataObject);
                            List<Long> servicesAfterEdit = new ArrayList<>();
                            List<Long> assetsAfterEdit = new ArrayList(assetsBeforeEdit);
                            if(values!=null){
                                for(int i=0;i<values.length;i++){
                                    servicesAfterEdit.add(new Long(values[i]));
                                }
                            }
                            serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
                            assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
                        }
                        ProblemManagementUtil.getInstance().updateServiceDetails(dataObject,values,itemId,null);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(cmdbEnabled)
                        {
                            ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
                        }
                    }
                }
                else if(field.equals("ASSETID")){
                    String[] values = (String[])fieldValue.get("ASSETID");
                    if("Change".equals(module)){
                        List<Long> currentAssetList = new ArrayList<>();
                        List<Long> newAssetList = new ArrayList<>();
                        // Change asset edits fill before and after asset lists, and CMDB counters
                        // move by their difference with the status unchanged.
                        cmAcc.updateAssetDetails(dataObject,values,itemId,currentAssetList,newAssetList);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
                        {
                            Long currentStatus = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
                            HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList,newAssetList);
                            cmAcc.updateCMDB(currentStatus, currentStatus, null, assetDiffMap, Boolean.TRUE.equals(dataObject.getFirstValue("ChangeDetails","ISEMERGENCY")));
                        }
                    }
                    if("Problem".equals(module)){
                        Boolean isStatPending = false;
                        HashMap serviceDiffMap = new HashMap();
                        HashMap assetDiffMap = new HashMap();
                        boolean cmdb = HdServiceDeskUtil.getInstance().isCMDBEnabled();
                        if(cmdb){
                            Long statID = (Long) dataObject.getFirstValue("Problem", "STATUSID") ;
                            isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
                            List<Long>  servicesBeforeEdit  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                            List<Long>   assetsBeforeEdit   = ProblemManagementUtil.getInstance().getFieldValuesAsList( "assets", dataObject);
                            List<Long> assetsAfterEdit = new ArrayList<>();
                            List<Long> servicesAfterEdit = new ArrayList(servicesBeforeEdit);
                            if(values!=null){
                                for(int i=0;i<values.length;i++){
                                    assetsAfterEdit.add(new Long(values[i]));
                                }
                            }
                            serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
                            assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
                        }
                        ProblemManagementUtil.getInstance().updateAssetDetails(dataObject,values,itemId,null);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(cmdb)
                        {
                            ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
                        }
                    }
                }
                else if(field.equals("CHANGETYPEID")){
                	// A change type of "-1" or "0" clears the column, and "-1" is then normalized
                	// to "0" for isPreApprovalReset. That check compares the old and new type ids,
                	// and its result goes to updateApprovalDetails before the save.
                	String val = (String)fieldValue.get("CHANGETYPEID");
                        Object prevValue = dataObject.getFirstValue(tableName,field);
		        dataObject.addRow(histRow);
                        if(!(val.equals("-1") || val.equals("0"))){
                            dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, (prevValue == null) ? "" : prevValue.toString(), val, module));
                            dataObject.set(tableName,"CHANGETYPEID", new Long(val));
                        }
                        else{
                            dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, (prevValue==null)?"":prevValue.toString(), "", module));
                            if(val.equals("-1")){
                            	val = "0";
                            }
                            dataObject.set(tableName,"CHANGETYPEID", null);
                        }
                	boolean isPreApprovalReset = cmAcc.isPreApprovalReset((prevValue == null ? null : prevValue.toString()), val);
                        HdServiceDeskUtil.getInstance().getUserId();
                        Row changeRow = dataObject.getRow("ChangeDetails");
                        ChangeManagementUtil.getInstance().updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
                        newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
                }
                else{
                	// A problem's impact lives in ProblemResolution, so the lookup and update
                	// switch to that table.
                	if(field.equals("IMPACTID") && module.equals("Problem")){
                            tableName = "ProblemResolution";
                        }
                        Object prevValue = reqDO.getFirstValue(tableName,field);
                	if(prevValue == null){
                		prevValue = "";
                	}
                        Object value = null;
                        // The new value is converted by OTHERFIELDTYPE. Long parses non-blank
                        // text, and String keeps the text. Date parses text into milliseconds, or
                        // keeps "0" for empty, "0" and "-1".
                        String val = (String)fieldValue.get("OTHERFIELDVALUE");
                        String type = (String)fieldValue.get("OTHERFIELDTYPE");
                        value = val;
                        if(type != null){
                            if(type.equals("Long")){
                            	if(!val.trim().equals("")){
                            		value = new Long(val);
                            	}else{
                            		value = null;
                            	}
                            }else if(type.equals("String")){
                            	value = new String(val);
                            }else if(type.equals("Date")){
    				if(val == null || val.equals("") || val.equals("0") || val.equals("-1")){
    					value = "0";
    				} else{
                                    long crTime = DateTime.dateInLong(val);
                                    value = new Long(crTime);
    				}
                            }
                        }	
                        // Outside dates and UDF_LONG columns, "-1" and "0" mean cleared: type Long
                        // with value "0" becomes null, whereas a UDF_LONG field keeps 0.
                        if((type == null || !type.equals("Date")) && (!(field.indexOf("UDF_LONG") >= 0))
                                    && value != null && (value.toString().equals("-1") || value.toString().equals("0"))){
                                    value = null;
                        }
                        // Requester fields arrive as an id and a name. Unless both are empty,
                        // WorkOrderUtil.checkForUser resolves them to a user id, using the posted
                        // site when given. A site id that is not a number sets the value to null.
                        if((field.equals("INITIATORID") || field.equals("ORIGINATORID")) && (("Change".equals(module)) || "Problem".equals(module))){
                            String reqId = (String)fieldValue.get("REQUESTERID");
                            String reqName = (String)fieldValue.get("REQUESTERNAME");
                            String siteIdStr = (String)fieldValue.get("SITEID");
                            boolean userEmpty = false;
                            if((reqId == null && reqName.equals("")) || ((reqId != null && reqId.equals("")) && reqName.equals("") )){
                                userEmpty = true;
                            }
                            if(!userEmpty){
                                Long rId = null;
                                if(reqId != null && !reqId.equals("")){
                                    rId = new Long(reqId);
                                }
                                if(siteIdStr != null && !siteIdStr.equals("null")) {
                                    try{
                                        value = WorkOrderUtil.getInstance().checkForUser(rId,reqName,new Long(siteIdStr));
                                    } catch(NumberFormatException nfe) {
                                        logger.log(Level.SEVERE, nfe.getMessage()+" at checkforuser() uid::"+reqId+" uname::"+reqName+" siteid:"+siteIdStr);
                                        value = null;
                                    }
                                } else {
                                    value = WorkOrderUtil.getInstance().checkForUser(rId,reqName);
                                }
                                if(value != null){
                                    value = new Long(value.toString());
                                }
                            }
                        }
                        // With CMDB enabled, a problem status edit moves the counters of all
                        // linked services and assets by the change in pending state between the
                        // old and new status, passing the lists as Nochange. For changes, the maps
                        // are built but no counter call is made.
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled() && (field.equals("STATUSID") || field.equals("STAGEID"))){
                            List<Long> servicesNochange = new ArrayList<>();
                            List<Long> assetsNochange =  new ArrayList<>();
                            Boolean isOldStatusPending = false;
                            Boolean isNewStatusPending = false;
                            Long oldStatusId=null ;
                            Object val1 = reqDO.getFirstValue(tableName, field);
							oldStatusId = new Long(val1.toString());
                            if(module.equals("Problem"))
                            {
                                servicesNochange  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                                assetsNochange    = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
                                isOldStatusPending  = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                                isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(new Long (val));
                            }
                            HashMap servicesMap = new HashMap();
                            servicesMap.put("Nochange", servicesNochange);
                            HashMap assetsMap = new HashMap();
                            assetsMap.put("Nochange", assetsNochange);
                            if(module.equals("Problem"))
                            {
                                ProblemManagementUtil.getInstance().changesInCounter(isOldStatusPending, isNewStatusPending, servicesMap, assetsMap);
                            }
                        }
                        // The retrospective flag is stored as a Boolean parsed from the posted
                        // text.
                        if(module.equals("Change") && field.equals("ISRETROSPECTIVE")) {
                            value = Boolean.valueOf(val);
                        }
                        reqDO.set(tableName,field,value);
                        reqDO.addRow(histRow);
                        // A diff is recorded when a value is set, with its converted form as
                        // current, or when a previously filled value is cleared, with an empty
                        // current value. Clearing an already empty field adds no diff.
                        if(type != null && type.equals("Date")){
                        	if((prevValue != null && !prevValue.toString().equals("") && !prevValue.toString().equals("0")) && (val.equals("-1") || val.equals("0") || val.equals(""))){
                        		reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), "", module));
                        	}else if(!(val.equals("-1") || val.equals("0") || val.equals(""))){
                                	reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), value.toString(), module));
                        	}
                        }
                        else{
                        	if(prevValue != null && !prevValue.toString().equals("") && (val.equals("-1") || val.equals("0") || val.equals(""))){
					reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), "", module));
				}else if(!(val.equals("-1") || val.equals("0") || val.equals(""))){
                                	reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), value.toString(), module));
				}
			}
                        reqDO = ResourcesUtil.getInstance().update(reqDO);

                        // Problem owner edits made through this generic path also send the
                        // assignment notification.
                        if((field.equals("OWNERID") || field.equals("TECHNICIANID")) && !(value == null)  && !value.equals("-1") && "Problem".equals(module)){
                            dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
                            getInstance().assignOwnerNotification(itemId,new Long(value.toString()),module,dataObject);
                        }
                }
                // Change post-processing runs automation with the before and after states, drops
                // the thread-local change cache, reloads the change for SLA matching and compares
                // the field's old and new values. A difference in category, impact, change type or
                // risk, or a service change, sets the SLA-field flag. Scheduled start or end
                // changes set their own flags, and any set flag re-applies SLA.
                if("Change".equals(module)){
                	ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChgDOForTrig,oldDO  ,itemId,"Edit","change", oldJSON);
                        ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
                        DataObject dObj = CMQueryUtil.getInstance().getChangeDOForSLAMatching(itemId);
                        if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
                            field = "CATEGORYID";
                        }
                        if(!field.equals("SERVICEID")) {
                            newFieldValue = dObj.getRow("ChangeDetails").get(field);
                        }
                        
                        if((prevFieldValue == null && newFieldValue != null) || (prevFieldValue != null && newFieldValue == null) || (prevFieldValue != null && newFieldValue != null && !prevFieldValue.toString().equals(newFieldValue.toString()))) {
                            if(field.equals("CATEGORYID") || field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID")) {
                                hasSLAFieldsChanged = true;
                            }
                            else if(field.equals("SCHEDULEDSTARTTIME")) {
                                hasSSTChanged = true;
                            }
                            else if (field.equals("SCHEDULEDENDTIME")) {
                                hasSETChanged = true;
                            }
                        }
                        hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged ;
                        if(hasSLAFieldsChanged || hasSSTChanged || hasSETChanged) {
                            dObj = ChangeManagementUtil.getInstance().applySLAForChange(dObj, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA);
                        }
                }
    	}catch(Exception e){
    		// The exception is printed here and rethrown unchanged to the caller.
    		e.printStackTrace();
    		throw e;
    	}
   	}

    /**
     * Returns the ColumnAliases rows of one table with their pick list values left-joined on table
     * and column name. The result is cached under COLUMNALIASES_PROB_CHANGE keyed by the table
     * name. On a cache miss it queries and stores the result, so later callers receive the cached
     * DataObject.
     */
    public DataObject getColumnAliases(String moduleTableName) throws Exception {
    	List tableNames = new ArrayList();
    	tableNames.add("ColumnAliases");
    	tableNames.add("UDF_PickListValues");
    	DataObject dObj = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, tableNames, true);
    	if(dObj == null) {
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	    	sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
	    	sql.addSelectColumn(Column.getColumn("UDF_PickListValues","*"));
	    	sql.addJoin(new Join("ColumnAliases","UDF_PickListValues", new String[]{"TABLENAME","COLUMNNAME"}, new String[]{"TABLENAME","COLUMNNAME"},Join.LEFT_JOIN));
	    	Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),moduleTableName,QueryConstants.EQUAL);
	    	sql.setCriteria(criteria);
	    	dObj = DataAccessUtil.getInstance().get(sql);
	    	CacheUtil.addToCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, dObj, tableNames);
    	}
    	return dObj;
    }

    /**
     * Like addAaaUserToSQL, but joins SDUser under the alias and selects USERID and ISVIPUSER.
     */
    public void addSdUserToSQL(SelectQuery sql,String userColumn,String mainTableName , String referenceTableAlias)throws Exception{
    	sql.addSelectColumn(Column.getColumn(referenceTableAlias,"USERID"));
    	sql.addSelectColumn(Column.getColumn(referenceTableAlias,"ISVIPUSER"));
    	Join smajoin = new Join(mainTableName,"SDUser",new String[]{userColumn},new String[]{"USERID"},mainTableName,referenceTableAlias,Join.LEFT_JOIN);
    	sql.addJoin(smajoin);
    }
}
