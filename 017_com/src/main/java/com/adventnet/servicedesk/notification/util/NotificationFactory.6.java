package com.adventnet.servicedesk.notification.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFactory {

    private Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    public DataObject getNotificationDetails(String notificationName) throws Exception {
        HashMap<String, HashMap> notificationMap = updateNotificationCache();
        // A cache miss falls back to the database only for business-rule names. The result is not
        // added to the cache, so each call queries again. Any other unknown name returns null.
        if (!notificationMap.get("notificationDetails").containsKey(notificationName) && (notificationName.contains("BusinessRule_EMail_") || notificationName.contains("BusinessRule_SMS_"))) {
            //If not found in cache and it is a business rule notification, get it from the database.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
            sql.setCriteria(Dynacrit);

            DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
            // ESCALATETOID comes from the first content row. When present, the escalation users
            // are merged into the same DataObject.
            Long escId = (Long) notificationDO.getFirstValue("NotificationContent", "ESCALATETOID");
            logger.log(Level.FINEST, "NotificationDO for Businessrule from DB:{0}", notificationDO);
            if (escId != null) {
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));

                Join escJoin = new Join("AaaUser", "EscalateToN", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
                sqlImpl.addJoin(escJoin);

                Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long(escId), 0);
                sqlImpl.setCriteria(crit);
                DataObject usersDO = DataAccessUtil.getInstance().get(sqlImpl);
                notificationDO.merge(usersDO);
                logger.log(Level.FINEST, "NotificationDO for Businessrule from DB after userDO merge:{0}", notificationDO);

            }
            // With no content row, escId is null and nothing is merged, so an empty result becomes
            // null.
            if (notificationDO.isEmpty()) {
                return null;
            }
            return notificationDO;
        }
        return (DataObject) notificationMap.get("notificationDetails").get(notificationName);
    }

    /**
     * Returns null when the notification has no details.
     */
    public String getNotificationConfigEntry(String notifType, String column) throws Exception {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifType);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);

        }
        return returnStr;
    }

    public String getSubjectConfiguration(String notifType) throws Exception {
        return this.getNotificationConfigEntry(notifType, "SUBJECT");

    }

    public String getContentConfiguration(String notifType) throws Exception {
        return this.getNotificationConfigEntry(notifType, "CONTENT");
    }

    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        DataObject availableTemplates;
        String subject = null;
        String description = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Join join = new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, //No I18N
                new String[]{"NOTIFICATIONCONTENTID"}, 1); //No I18N

        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), templateName, 0, false); //No I18N
        cri = cri.and(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.TRUE, 0);  //No I18N

        sql.setCriteria(cri);
        availableTemplates = DataAccessUtil.getInstance().get(sql);

        if (availableTemplates.containsTable("NotificationTemplate")) //No I18N
        {

            // Keys are kept in reverse order so a longer variable is replaced before any shorter
            // one it starts with. For example, "$NameX" comes before "$Name", so "$Name" cannot
            // eat the front of "$NameX".
            SortedMap<String, String> templateVariables = new TreeMap<String, String>(Collections.reverseOrder());
            Row row = null;

            for (Iterator it = availableTemplates.getRows("NotificationTemplate"); it.hasNext();) {  //No I18N
                row = (Row) it.next();

                // Stored as "table:column:isDate" and split on ':' later. A table or column name
                // containing ':' would shift the fields.
                templateVariables.put((String) row.get("VARIABLENAME"), row.get("TABLENAME") + ":" + row.get("COLUMNNAME") + ":" + row.get("ISDATECOLUMN")); //No I18N
            }

            String additionalTableName = null;
            if ("Contract_Notification".equals(templateName)) {
                additionalTableName = "Contract_Fields";
            } else if ("Purchase_Notification".equals(templateName) || "POPendingApprovalNotification".equals(templateName) || "POApprovedNotification".equals(templateName) || "PORejectedNotification".equals(templateName) || "POCanceledNotification".equals(templateName) || "PORejectedNotificationForSRT".equals(templateName) || "POPartiallyReceivedNotificationForSRT".equals(templateName) || "POReceivedNotificationForSRT".equals(templateName) || "POCanceledNotificationForSRT".equals(templateName)) {
                additionalTableName = "PurchaseOrder_Fields";
            } else if ("PROpenNotification".equals(templateName) || "PRPendingApprovalNotification".equals(templateName) || "PRApprovedNotification".equals(templateName) || "PRRejectedNotification".equals(templateName) || "PRCloseNotification".equals(templateName) || "PRCancelNotification".equals(templateName) || "PRReceivedNotification".equals(templateName) || "PRPartiallyReceivedNotification".equals(templateName) || "PROverdueNotification".equals(templateName)) {
                additionalTableName = "PurchaseRequest_Fields";
            }
            if (additionalTableName != null) {
                DataObject dObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), additionalTableName, 0, false));
                // The aliases are looked up under "PurchaseRequest_Fields", but the values are
                // read from the "udf_fields" table of dObj. The rename must stay after the lookup.
                if ("PurchaseRequest_Fields".equals(additionalTableName)) {
                    additionalTableName = "udf_fields";
                }
                if (dObject.containsTable("ColumnAliases")) {
                    Row tempRow = null;
                    String columnName = null;
                    String dollarVariable = "$";
                    for (Iterator ad = dObject.getRows("ColumnAliases"); ad.hasNext();) {  //No I18N
                        tempRow = (Row) ad.next();
                        columnName = (String) tempRow.get("COLUMNNAME");
                        // Columns whose name contains "UDF_DATE" are flagged as dates so they go
                        // through the date formatting below.
                        if (columnName.indexOf("UDF_DATE") < 0) {
                            // Alias variables share the sorted map, so they also get longest-first
                            // replacement. An alias with the same name overrides a
                            // NotificationTemplate variable.
                            templateVariables.put(dollarVariable + columnName, additionalTableName + ":" + columnName + ":" + "false");
                        } else {
                            templateVariables.put(dollarVariable + columnName, additionalTableName + ":" + columnName + ":" + "true");
                        }
                    }
                }
            }


            if (availableTemplates.containsTable("NotificationContent")) //No I18N
            {
                subject = (String) availableTemplates.getFirstValue("NotificationContent", "SUBJECT"); //No I18N
                description = (String) availableTemplates.getFirstValue("NotificationContent", "CONTENT"); //No I18N

                for (Iterator it1 = templateVariables.keySet().iterator(); it1.hasNext();) {
                    String templateVariable = (String) it1.next();
                    logger.log(Level.INFO, "TEMPLATE VARIABLE : {0}", templateVariable);

                    String[] tableDetails = templateVariables.get(templateVariable).split(":"); //No I18N

                    String tableName = tableDetails[0];
                    String columnName = tableDetails[1];
                    String isDateColumn = tableDetails[2];
                    logger.log(Level.INFO, "tableName : " + tableName + " \n columnName : " + columnName + " \n isDateColumn : " + isDateColumn);

                    if (dObj.containsTable(tableName)) {
                        // for Multiple Rows
                        Object templateValue = null;
                        // One row gives its value directly. Several rows are joined with "<br>",
                        // so rows "A" and "B" give "A<br>B". A table with no rows leaves the value
                        // null, and it becomes "-".
                        if (dObj.size(tableName) == 1) {
                            templateValue = dObj.getFirstValue(tableName, columnName);
                        } else {
                            Row tempRow = null;
                            for (Iterator its = dObj.getRows(tableName); its.hasNext();) {
                                tempRow = (Row) its.next();
                                if (templateValue != null) {
                                    templateValue = templateValue + "<br>" + tempRow.get(columnName);
                                } else {
                                    templateValue = tempRow.get(columnName);
                                }
                            }
                        }

                        if (templateValue == null) {
                            templateValue = "-";
                        }

                        // replaceAll takes a regex, where a bare "$" means end of input. The
                        // leading "$" is escaped so that "$Subject" becomes the pattern
                        // "\$Subject".
                        templateVariable = "\\$" + templateVariable.substring(1, templateVariable.length());

                        // Date columns hold epoch milliseconds. A positive value is formatted for
                        // the current user, and zero or a negative value shows as "-".
                        if ("true".equals(isDateColumn) && !"-".equals(templateValue)) {
                            Long dateLongValue = new Long(templateValue.toString());
                            if (dateLongValue > 0) {
                                templateValue = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) templateValue, "N/A");
                            } else {
                                templateValue = "-";
                            }
                        } else if (templateVariable.indexOf("RequestedItems") >= 0) {
                            templateValue = getRequestedItemsDetail(dObj);
                        }

                        logger.log(Level.FINE, "TEMPLATE VALUE = {0}", templateValue); //No I18N

                        // The value goes in as a regex replacement string. A "$" or "\" in it can
                        // make replaceAll throw. The catch then leaves subject and description
                        // unchanged for this variable and moves on to the next.
                        try {
                            if (templateVariable.indexOf("RequestedItems") >= 0) {
                                subject = subject.replaceAll(templateVariable, templateValue.toString());
                                description = description.replaceAll(templateVariable, templateValue.toString());
                            } else {
                                subject = subject.replaceAll(templateVariable, templateValue.toString());
                                description = description.replaceAll(templateVariable, templateValue.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        logger.log(Level.INFO, "TEMPLATE VARIABLE VALUE NOT FOUND !!!");
                        try {
                            templateVariable = "\\$" + templateVariable.substring(1, templateVariable.length());
                            subject = subject.replaceAll(templateVariable, ""); //No I18N
                            description = description.replaceAll(templateVariable, ""); //No I18N
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Subject and description are read only when the template has NotificationTemplate rows. A
        // missing or disabled template, or one with no variable rows, therefore returns null.
        if ((subject != null) && (description != null)) {
            String[] notificationContent = {subject, description};
            return notificationContent;
        } else {
            return null;
        }
    }

    private String getRequestedItemsDetail(DataObject dObj) throws Exception {
        Row rowObj;
        StringBuffer buffer = new StringBuffer();
        if (dObj.containsTable("requested_items")) {
            // Item name and description are HTML-encoded. The numeric columns are appended as they
            // are. With no requested_items table, an empty string is returned.
            buffer.append("<table style='background-color: #E8E8E8;' cellspacing='1' width='100%'><tbody><tr style='height:30px;'><th width='25%'><nobr>Item Name</nobr></th><th width='30%'><nobr>Description</nobr></th><th align='center' width='10%'><nobr>Quantity</nobr></th><th align='center' width='10%'><nobr>Received</nobr></th><th align='right' width='15%'><nobr>Estimated cost&nbsp;</nobr></th><th align='right' width='10%'><nobr>Total&nbsp;</nobr></th></tr>");
            for (Iterator it = dObj.getRows("requested_items"); it.hasNext();) {
                rowObj = (Row) it.next();
                buffer.append("<tr style='padding-left: 3px;height: 32px;background-color: #FFF;'>");
                buffer.append("<td align='center'>" + XSSEncoder.getInstance().encodeHTML((String) rowObj.get("ITEMNAME")) + "</td>");
                buffer.append("<td align='center'>" + (rowObj.get("DESCRIPTION") == null ? "-" : XSSEncoder.getInstance().encodeHTML((String) rowObj.get("DESCRIPTION"))) + "</td>");
                buffer.append("<td align='center'>" + rowObj.get("QUANTITY") + "</td>");
                buffer.append("<td align='center'>" + rowObj.get("RECEIVED") + "</td>");
                buffer.append("<td align='right'>" + rowObj.get("ESTIMATED_COST") + "</td>");
                // The total is quantity times estimated cost, for example 3.0 * 12.5 = 37.5. Both
                // must be non-null Doubles.
                buffer.append("<td align='right'>" + ((Double) rowObj.get("QUANTITY")) * ((Double) rowObj.get("ESTIMATED_COST")) + "</td></tr>");
            }
            buffer.append("</table>");
        }
        return buffer.toString();
    }

    public void updateNotificationContent(String notifType, String subject, String content) throws Exception {
        DataObject notifContEditDO = this.getNotificationDetails(notifType);
        // The row is read before cloning and the update goes through the clone, which is then
        // persisted. notifType must resolve to cached details, or this throws a
        // NullPointerException.
        Row notifContRow = notifContEditDO.getRow("NotificationContent");
        notifContEditDO = (DataObject) notifContEditDO.clone();
        notifContRow.set("SUBJECT", subject);
        notifContRow.set("CONTENT", content);
        notifContEditDO.updateRow(notifContRow);
        ResourcesUtil.getInstance().update(notifContEditDO);
    }
       public String getNotificationConfigEntry(Long notifId, String column) throws Exception {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifId);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);

        }
        return returnStr;
    }
    public DataObject getNotificationDetails(Long notificationID) throws Exception {
        HashMap<String, HashMap> notificationMap = updateNotificationCache();
        // Lookup by id uses the cache only and returns null when the id is not cached.
        return (DataObject) notificationMap.get("notificationIDVsDetails").get(notificationID);
    }
    
    public Long persistMailNotificationJSON(JSONObject jsonObject, String notificationType, String module, Long moduleId) throws Exception {
        String senderName = null;
        String bccAddress = null;
        String subject = null;
        String htmlMailcontent = null;
        String messageID = null;
        String fromAddress = null;
        String toAddress = null;
        String ccAddress = null;
        String inlineImageReplacedContent = null;
        boolean hasInLine = false;
        String attachmentName = null;
        String attachmentsize = null;
        HashMap<String, Integer> fileSizeMap = new HashMap<String, Integer>();
        JSONObject inlineMap = null;
        JSONObject fileHash = null;
        JSONObject modifiedMap = null;
        JSONObject inlineIdNameMapper = null;
        JSONArray fileNamesVec = null;
        Long sentDate = null;
        Long notificationId = null;
        Long fromId = null;
        Long toId = null;
        // The folder is chosen by an exact, case-sensitive match on "Release". The same folder is
        // used for storing, validating and deleting temp files and for inline image URLs.
        String sourceFolder = ("Release".equals(module) ? "ReleaseNotifications" : "Notifications"); //No I18N
        try {
            senderName = jsonObject.getString("sender_name");
            fromAddress = jsonObject.getString("from_address");
            toAddress = jsonObject.getString("to_address");
            ccAddress = jsonObject.getString("cc_address");
            bccAddress = jsonObject.getString("bcc_address");
            subject = jsonObject.getString("subject");
            sentDate = jsonObject.getLong("sent_date");
            htmlMailcontent = jsonObject.getString("mail_content");
            hasInLine = jsonObject.getBoolean("has_inline");
            fileHash = (JSONObject) jsonObject.get("attachment_filename_vs_stream");
            fileNamesVec = jsonObject.getJSONArray("attachment_list");
            messageID = jsonObject.getString("message_id");
            inlineImageReplacedContent = htmlMailcontent;
                        
            // "Not Provided" in the JSON means no address and is stored as null.
            if("Not Provided".equals(ccAddress)){
                ccAddress = null;
            }
            if("Not Provided".equals(bccAddress)){
                bccAddress = null;
            }
            try {

               // fromId names the per-sender temp folder. If the lookup fails, it stays null.
               fromId = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String filesWithInvalidExtension = "";
            String filesWithInvalidContentType = "";
            String emptyFiles = "";
            String message = "";
            if (fileNamesVec.length() != 0) {
                String storeLocation = null; //No I18N
                StringBuilder attchSizeBuilder = new StringBuilder();
                StringBuilder attchNameBuilder = new StringBuilder();
                BufferedInputStream attchBufferedInputStream = null;
                for (int i = 0; i < fileNamesVec.length(); i++) {
                    String fileName = (String) fileNamesVec.get(i);
                    try {
                        attchBufferedInputStream = (BufferedInputStream) fileHash.get(fileName);
                        fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);
                        int fileSize = AttachmentUtil.getInstance().storeAttachmentInTemp(fileName, fromId, attchBufferedInputStream, sourceFolder);
                        int validFile = AttachmentUtil.getInstance().validateFile(fileName, ResourcesUtil.getUserDir() + File.separator + "Attachments" + File.separator + sourceFolder + File.separator + fromId.toString());
                        // Codes 1, 2 and 3 reject the file as restricted extension, restricted
                        // content type or empty. Only files with any other code are kept in
                        // fileSizeMap.
                        if (validFile == 1) {
                            // The identity test matches only while the variable still holds the
                            // initial "" literal, which is until the first name is assigned.
                            if (filesWithInvalidExtension == "") {
                                filesWithInvalidExtension = fileName;
                            } else {
                                filesWithInvalidExtension = filesWithInvalidExtension + ", " + fileName;
                            }
                        } else if (validFile == 2) {
                            if (filesWithInvalidContentType == "") {
                                filesWithInvalidContentType = fileName;
                            } else {
                                filesWithInvalidContentType = filesWithInvalidContentType + ", " + fileName;
                            }
                        } else if (validFile == 3) {
                            if (emptyFiles == "") {
                                emptyFiles = fileName;
                            } else {
                                emptyFiles = emptyFiles + ", " + fileName;
                            }
                        } else {
                            fileSizeMap.put(fileName, fileSize);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The stream is closed for every file, whether storing it succeeded or
                        // failed.
                        if(attchBufferedInputStream != null){
                            try{
                                attchBufferedInputStream.close();
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                    if (!("".equals(filesWithInvalidExtension))) {
                        message = message + filesWithInvalidExtension + " - File(s) dropped as their extension is restricted. \n";
                    }
                    if (!("".equals(filesWithInvalidContentType))) {
                        message = message + filesWithInvalidContentType + " - File(s) dropped as their contenttype is restricted. \n";
                    }
                    if (!("".equals(emptyFiles))) {
                        message = message + emptyFiles + " - File(s) dropped as they are empty files. \n";
                    }
                // Names and sizes are appended in the same iteration, so their positions match.
                // For example, {a.txt=120, b.pdf=3400} gives "a.txt,b.pdf" and "120,3400", in
                // HashMap order. If every file was rejected, both are empty strings. If there were
                // no attachments, both stay null.
                for (String fileName : fileSizeMap.keySet()) {
                    Integer fileSize = fileSizeMap.get(fileName);
                    attchNameBuilder.append(fileName);
                    attchSizeBuilder.append(fileSize.toString());
                    attchNameBuilder.append(",");
                    attchSizeBuilder.append(",");
                }
                // Drops the trailing comma left by the loop above.
                if(attchNameBuilder.length() > 1){
                    attchNameBuilder.deleteCharAt(attchNameBuilder.length() - 1);
                }
                attachmentName = attchNameBuilder.toString();
                if (attchSizeBuilder.length() > 1) {
                    attchSizeBuilder.deleteCharAt(attchSizeBuilder.length() - 1);
                }
                attachmentsize = attchSizeBuilder.toString();
            }
            try{
            notificationId = populateNotificationWithModule(fromId, subject, htmlMailcontent, notificationType, messageID, toAddress, ccAddress, attachmentName, attachmentsize, module, moduleId, null);
            // The system log entry is written only when at least one file was dropped.
            if (!"".equals(message)) {
                message = message + "Module: Change Conversation \nModule id: " + notificationId;
                ServiceDeskUtil.getInstance().populateSystemLog("Mail Fetching", "File Restriction", message, "", 2, 0);
            }
        }
            catch(Exception e){
                // Persisting failed, so the temp copies of accepted attachments are deleted before
                // rethrowing. The rethrown exception reaches the outer catches:
                // DataAccessException and SQLException propagate, anything else is swallowed and
                // null is returned.
                if(!fileSizeMap.isEmpty()){
                for (String fileName : fileSizeMap.keySet()) {
                        AttachmentUtil.getInstance().deleteFromTemp(fileName, sourceFolder, fromId);
                    }
                }
                e.printStackTrace();
                throw e;
            }
            // Inline images are stored under the new notification id, so this has to run after
            // populateNotificationWithModule. For example, a cid key "cid:img1" with id 42 becomes
            // "/inlineimages/Notifications/42/img1.png". String.replace matches the key literally,
            // not as a regex.
            if (hasInLine) {
                inlineMap = (JSONObject) jsonObject.get("inline_filename_vs_stream");
                inlineIdNameMapper = (JSONObject) jsonObject.get("inline_cid_vs_filename");
                if (inlineIdNameMapper.length() != 0) {
                    Iterator<String> iter = inlineIdNameMapper.keys();
                    AttachmentUtil.getInstance().storeInlineImages(inlineMap, notificationId, sourceFolder);
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String inlineImageName = (String) inlineIdNameMapper.getString(key);
                        inlineImageReplacedContent = inlineImageReplacedContent.replace(key, "/inlineimages/" + sourceFolder + "/" + notificationId.toString() + "/" + inlineImageName);
                    }
                    // Release notifications keep their description in a separate table. This match
                    // ignores case.
                    String moduleNotifcationDescTable = "NotificationToDesc";
                    if ("Release".equalsIgnoreCase(module)) {
                        moduleNotifcationDescTable = "ReleaseNotificationToDesc";
                    }
                    UpdateQueryImpl updateDescription = new UpdateQueryImpl(moduleNotifcationDescTable);
                    updateDescription.setUpdateColumn("DESCRIPTION", inlineImageReplacedContent);
                    updateDescription.setCriteria(new Criteria(new Column(moduleNotifcationDescTable, "NOTIFICATIONID"), notificationId, 0));
                    DataAccessUtil.getInstance().update(updateDescription);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "JSON not in required format.");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch(DataAccessException e){
            e.printStackTrace();
            throw e;
        }
        catch(SQLException e){
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        return notificationId;
    }
    
     public DataObject getDefaultSetOfConversationDO(String module, Long moduleId, boolean needSystemNotification,boolean isAscending) throws Exception {
        // Returns the first 20 conversations, starting at offset 0.
        return this.getGivenRangeOfConversationDO(module,moduleId, new Long(0), new Long(20),needSystemNotification, isAscending);
    }
}
