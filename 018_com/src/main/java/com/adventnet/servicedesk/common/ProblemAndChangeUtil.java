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

public class ProblemAndChangeUtil
    {
        
        private static ProblemAndChangeUtil pcUtil = null;
        private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
    
        private ResourcesUtil rUtil = null;
        private DataAccessUtil dataAcc =  null;

        private ProblemAndChangeUtil() throws Exception{
            rUtil = ResourcesUtil.getInstance();
            dataAcc = DataAccessUtil.getInstance();
        }

        /**
         * Built on first call. If the constructor throws, pcUtil stays null and the next call
         * tries again.
         */
        public static ProblemAndChangeUtil getInstance() throws Exception {
            if (pcUtil == null) {
                 pcUtil = new ProblemAndChangeUtil();
            }
            return pcUtil;
        }
    
        /**
         * Orders dates ascending. A null date throws NullPointerException. Being an inner class,
         * it needs an enclosing ProblemAndChangeUtil instance.
         */
        public class DateComparator implements Comparator<Date> {

        @Override
        public int compare(Date date1, Date date2) {
            return date1.compareTo(date2);
        }
        }

        public void addAaaUserToSQL(
            SelectQuery sql,
            String userColumn,
            String mainTableName,
            String referenceTableAlias)
        {
            sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USER_ID"));
            sql.addSelectColumn(Column.getColumn(referenceTableAlias, "FIRST_NAME", referenceTableAlias + "_FIRST_NAME"));
            // The alias names both the joined AaaUser copy and its columns. AaaUser can therefore
            // be joined several times under different aliases. FIRST_NAME comes back as, for
            // example, "NotesOwner_FIRST_NAME".
            sql.addJoin(new Join(mainTableName, "AaaUser", new String[]{userColumn}, new String[]{"USER_ID"}, mainTableName, referenceTableAlias, 1));
        }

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

            Join attachJoin = new Join(mainTable, mappingTable, new String[]{colName}, new String[]{mappingColName}, 1);
            Join attachFileJoin = new Join(mappingTable, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);

            // mappingTable is joined to mainTable before SDeskAttachment is joined to
            // mappingTable. The second join refers to the first.
            sql.addJoin(attachJoin);
            sql.addJoin(attachFileJoin);
        }

        public void addHistoryToSQL(SelectQuery sql, String mainTable, String hisTable, String colName){
            sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
            sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));
            sql.addSelectColumn(Column.getColumn(hisTable, "DESCRIPTION"));
            // colName must exist under the same name in both mainTable and hisTable.
            Join historyJoin = new Join(mainTable,hisTable,new String[]{colName},new String[]{colName},1);
            sql.addJoin(historyJoin);
        }
    
        public static void addHistoryDiffToSQL(SelectQuery sql, String mainTable, String diffTable, String colName){
            sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYID"));
            sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYDIFFID"));
            sql.addSelectColumn(Column.getColumn(diffTable, "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn(diffTable, "PREV_VALUE"));
            sql.addSelectColumn(Column.getColumn(diffTable, "CURRENT_VALUE"));
            Join historyDiffJoin = new Join(mainTable,diffTable,new String[]{colName},new String[]{colName},1);
            sql.addJoin(historyDiffJoin);
        }

        public void addUDFFields (String tableName, String pkColumn, Object pkValue,HttpServletRequest request,DataObject srcObject) throws Exception{
            HashMap keyVals = populateToHashMap(request);
            addUDFFields(tableName,pkColumn,pkValue,keyVals,srcObject);
        }
    
            /**
             * Builds one row for tableName keyed by pkColumn = pkValue, with one column per
             * ColumnAliases row. The row is added to srcObject even when no aliases exist, holding
             * only the key. A field absent from keyVals is set to null.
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

                        // Matching uses indexOf, so any column name containing UDF_DATE is
                        // converted. Null, "" and "-1" skip the date parse. Values for these
                        // columns must be Strings or the cast throws.
                        if(fieldName.indexOf("UDF_DATE")>=0 && (fieldValue != null && !fieldValue.equals("") && !fieldValue.equals("-1"))){
                            long crTime = DateTime.dateInLong((String)fieldValue);
                            fieldValue = (Object) new Long(crTime);
                        }
                        else if(fieldName.indexOf("UDF_LONG")>=0 && (fieldValue != null && !fieldValue.equals(""))){
                            fieldValue = new Long((String)fieldValue);
                        }
                        // This runs after the numeric conversions, so it only clears values still
                        // held as Strings. "-1" and "0" mean no pick-list choice.
                        if(fieldType.equals("Pick List") &&  ("-1".equals(fieldValue) || "0".equals(fieldValue))) {
                                fieldValue = null;
                        }
                        if(fieldValue != null && "".equals(fieldValue)) {
                                fieldValue = null;
                        }
                        udfRow.set(fieldName,fieldValue);
                    }
                }
                srcObject.addRow(udfRow);
            }


        public void setValueToRow(Row row, HttpServletRequest req,String colName,String comp, String type) throws Exception{
            // Wraps the single request parameter so the map-based overload applies the same rules.
            HashMap <String,String>keyVals = new HashMap <String,String>(1);
            keyVals.put(colName, req.getParameter(colName));
            setValueToRow(row,keyVals,colName,comp,type);
        }
    
        /**
         * The value is written only when it is non-null, differs from comp and is not "0". Integer
         * parses it, and Long parses it unless it is "-1". Any other type stores the raw String.
         * Non-numeric text for Integer or Long throws NumberFormatException.
         */
        public void setValueToRow(Row row, HashMap <String,String> keyVals,String colName,String comp, String type) throws Exception{
                final String STRING_ZERO = "0";
                String value = (String)keyVals.get(colName);
                if(value != null && !value.equals(comp) && !value.equals(STRING_ZERO)){
                    Object val = value;
                    if(type.equals("Integer")){
                        val = new Integer(value);
                    }
                    else if(type.equals("Long") && (value != null && !value.equals(STRING_ZERO)) && !value.equals("-1")){
                        val = new Long(value);
                    }
                    row.set(colName,val);
                }
                // For Boolean only presence counts: any non-null value, even "0", ends as TRUE,
                // and a missing one as FALSE. This overwrites any String written just above.
                if(type.equals("Boolean")) {
                    if(value == null) {
                        row.set(colName,Boolean.FALSE);
                    }
                    else {
                        row.set(colName,Boolean.TRUE);
                    }
                }
    
            }

        public void addNotesToSQL(SelectQuery sql, Long id, String mappingTable, String columnName){
           sql.addSelectColumn(Column.getColumn("SDPNotes","*"));
           sql.addSelectColumn(Column.getColumn( mappingTable,"NOTESID"));
           sql.addSelectColumn(Column.getColumn(mappingTable,columnName));
           // The join starts from mappingTable, so the query's base table must be mappingTable or
           // already joined to it.
           Join notesJoin1 = new Join(mappingTable,"SDPNotes",new String[]{"NOTESID"},new String[]{"NOTESID"},1);
           sql.addJoin(notesJoin1);
        }

        /**
         * Null or zero returns defaultValue without a lookup.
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
            // mainColumnName is recorded only when the table is present. Otherwise only key is
            // set, to defaultValue.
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
            // Same contract as checkAndAddDetail, with a Boolean default.
            if (dataObject.containsTable(tableName)) {
                details.put(mainColumnName, mainColumnValue);
                details.put(key, dataObject.getFirstValue(tableName, columnName));
            }
            else {
                details.put(key, defaultValue);
            }
        }


        public DataObject getNote(Long notesId) throws Exception {
            Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"),notesId, 0);
            return DataAccessUtil.getInstance().get("SDPNotes",crit);
        }

        //Returns a list whose first entry is the note text and second entry is the public flag.
        public ArrayList getNoteData(Long notesId) throws Exception {
                ArrayList noteData = new ArrayList(2);
                DataObject noteDO = getNote(notesId);
                Row noteRow = noteDO.getRow("SDPNotes");
                noteData.add(noteRow.get("DESCRIPTION"));
                noteData.add(noteRow.get("ISPUBLIC"));
                return noteData;
        }

        public List getNotesFor(Long id, String module) throws Exception {
            return getNotesFor(id, module, null);
        }


        /**
         * Request and ArcRequest read the workorder note tables. "Change", in any case, reads
         * change notes, and every other module reads problem notes. userID is used only to format
         * Change dates; other modules format with the current user.
         */
        public List getNotesFor(Long id, String module, Long userID) throws Exception {
             ArrayList list = new ArrayList();   
            
                logger.log(Level.FINE,"module is {0}  Id is {1}", new Object[]{module, id});
        if (module.equalsIgnoreCase("Request")){
            // This can return null, because getNotesForWorkorder returns null on failure.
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
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
                    addNotesToSQL(sql,id,mappingTable,colName);
                    addAaaUserToSQL(sql,"USERID","SDPNotes","NotesOwner");
                    sql.setCriteria(new Criteria(Column.getColumn(mappingTable,colName),new Long(id),0));
                    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                    if (dataObject.containsTable("SDPNotes")) {
                        Iterator hist = dataObject.getRows("SDPNotes");
                        while (hist.hasNext()) {
                            Row curRow = (Row) hist.next();
                            ArrayList mainList = new ArrayList();
                            mainList.add(curRow);
                            String desc = (String)curRow.get("DESCRIPTION");
                            if (desc != null) {
                                // Replacing "\r\n" before "\n" matters: the other order would turn
                                // "a\r\nb" into "a\r<br>b", while this order gives "a<br>b".
                                desc = desc.replaceAll("\r\n", "<br>");
                                desc = desc.replaceAll("\n", "<br>");
                            }
                            // Owners from all notes share the NotesOwner alias in one DataObject,
                            // so each note's owner is picked by its USERID.
                            Criteria crit1 = new Criteria(Column.getColumn("NotesOwner", "USER_ID"), curRow.get("USERID"), 0);
                            Row userRow = dataObject.getRow("NotesOwner", crit1);
                            HashMap map = new HashMap();
                            map.put("USERID", curRow.get("USERID"));
                            map.put("USERNAME", userRow.get("FIRST_NAME"));
                            if("Change".equalsIgnoreCase(module)) {
                                 map.put("RECORDEDDATE", ChangeManagementUtil.getInstance().getTimeAsString(userID , (Long) curRow.get("RECORDEDDATE")));
                            }
                            else {
                                map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) curRow.get("RECORDEDDATE"), "N/A"));
                            }
                            map.put("DESCRIPTION", desc);
                            map.put("NOTESID", curRow.get("NOTESID"));
                            // ISPUBLIC must be non-null here; unboxing a null throws
                            // NullPointerException.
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
         * Returns an empty list when the workorder has no notes, and null after logging any
         * exception.
         */
        public List getNotesForWorkorder(Long woid) {
        ArrayList list = new ArrayList();
        try{
            Criteria notesForWO = new Criteria(Column.getColumn("Notes","WORKORDERID"),woid,0);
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
                 * Unlike the workorder variant, this returns null both when no rows exist and on
                 * any exception.
                 */
                public List getNotesForArcWorkorder(Long woid) {
                    ArrayList list = null;
                    try{
                        Criteria notesForArcWO = new Criteria(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"),woid,0);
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



        public Long addWorkorderNote(Long woid,HttpServletRequest request) {
           try{
             String noteText = (String)request.getParameter("notesText");
             // A missing or blank notesText returns null without writing anything.
             if(noteText == null || noteText.trim().equals("")){
                 return null;
             }

             DataObject dataObject = new WritableDataObject();
            Row notesRow = new Row("Notes");
            notesRow.set("NOTESTEXT",noteText);
            notesRow.set("NOTESDATE",System.currentTimeMillis());
            notesRow.set("USERID",HdServiceDeskUtil.getInstance().getUserId());
            notesRow.set("WORKORDERID",woid);
            // Only the parameter's presence matters, not its value.
            if (request.getParameter("isPublic") != null) {
                    notesRow.set("ISPUBLIC",new Boolean(true));
                } else {
                    notesRow.set("ISPUBLIC",new Boolean(false));
                }
            dataObject.addRow(notesRow);
            
            Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woid,0);
            DataObject wosDO = DataAccessUtil.getInstance().get("WorkOrderStates",wosCrit);
            // SHOWNOTESTOTECH is updated before the note itself is added. It therefore stays true
            // if the add below throws.
            wosDO.set("WorkOrderStates","SHOWNOTESTOTECH",new Boolean(true));
            ResourcesUtil.getInstance().update(wosDO);
            
            ResourcesUtil.getInstance().add(dataObject);
            // NOTESID is read back from the same DataObject after the add.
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
         * A null userID falls back to the current user. Request goes to the workorder path, which
         * ignores userID. Only the exact, case-sensitive "Change" picks the change tables; every
         * other module writes to Problem.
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
                    Criteria crit = new Criteria(Column.getColumn(mainTable, columnName), value, 0);
                    uql.setCriteria(crit);
                    uql.setUpdateColumn("NOTESPRESENT", new Boolean(t));
                    // NOTESPRESENT is written by its own update before the note is added. If the
                    // later add throws, the flag stays set.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
                    WritableDataObject dataObject = new WritableDataObject();

                    /*Make the notes row live and initialize the row*/

                    Row notesRow = new Row("SDPNotes");
                    notesRow.set("DESCRIPTION", request.getParameter("notesText"));
                    notesRow.set("RECORDEDDATE", System.currentTimeMillis());
                    notesRow.set("USERID", userID);
                    // Notes added through this path are always public.
                    notesRow.set("ISPUBLIC", new Boolean(t));

                    /*make the mapping row for the particular ID */

                    Row mappingRow = new Row(mappingTable);
                    mappingRow.set(columnName, value);
                    // The mapping row copies NOTESID from the notes row before either is added, so
                    // one add stores both with matching keys. The history diff below copies
                    // HISTORYID the same way.
                    mappingRow.set("NOTESID", notesRow.get("NOTESID"));
                    dataObject.addRow(notesRow);
                    dataObject.addRow(mappingRow);

                    /*make a History element for the operation*/
                    Row historyRow = createHistoryRow(value, userID, "ADD", module);
                    dataObject.addRow(historyRow);
                    // The diff records the note under "Note", with an empty previous value and the
                    // note text as the current value.
                    dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "Note", "", request.getParameter("notesText"), module));
                    ResourcesUtil.getInstance().add(dataObject);
                    return (Long) dataObject.getFirstValue("SDPNotes", "NOTESID");
            
        }
}
