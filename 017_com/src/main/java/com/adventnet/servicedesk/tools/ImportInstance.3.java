package com.adventnet.servicedesk.tools;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHUsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImportInstance extends RestoreSDBackup{
/**
 * Keyed by table name. The "AaaAccount" entry maps an old account id string to the account id
 * string to use in this instance.
 */
private Map<String, Object> oldVsNewCommonData = new HashMap<>();
   // Matches user records from a backup's user.properties file against the users present in the current
   // instance, mapping old user ids to new ones and checking that every user can be found.
   private void preValidateUserDetails(boolean isDataBackupAndRestoreInSameSetup) throws Exception{
        // Rebuilt on every call. Old id 1 always maps to new id 1, so that user never has to be
        // matched.
        oldVsNewUserids = new HashMap<>();
        oldVsNewUserids.put(1L, 1L);
        BufferedReader br = getReaderForFile(SDDataManager.getInstance().getRootDir()+File.separator+"user.properties");
        if(br != null) {
            HashMap<String, String> userDetails = new HashMap<String, String>();
            HashMap<String, Long> userLoginDetails = new HashMap<String, Long>();
            ArrayList<Long> userIds = new ArrayList<Long>();
            String line = br.readLine();

            while(line != null) {
                // Lines without '=' are skipped. The key ends at the first '=', so a value may
                // itself contain '='.
                if(line.indexOf("=") != -1) {
                    String key = line.substring(0, line.indexOf("="));
                    String value = line.substring(line.indexOf("=")+1);
                    userDetails.put(key, value);
                    // Keys look like "<id>_<Field>". A prefix that is not a number throws
                    // NumberFormatException and aborts the whole validation.
                    if(!userIds.contains(Long.valueOf(key.split("_")[0]))) {
                        userIds.add(Long.valueOf(key.split("_")[0]));
                    }
                }
                line = br.readLine();
            }
            br.close();

            // When restoring into the same setup, every old id maps to itself. The only check is
            // that each id still has a PortalUsers row.
            if(isDataBackupAndRestoreInSameSetup) {

                for(Long id : userIds) {
                    oldVsNewUserids.put(id, id);
                }

                // Ids are queried in batches of 199. For example, 450 ids give the ranges [0,199),
                // [199,398) and [398,450).
                int size = userIds.size(), startIndex = 0, endIndex = 0, batchSize = 199;
                SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("PortalUsers"));
                sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));

                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    Criteria criteria = new Criteria(Column.getColumn("PortalUsers","USERID"), userIds.subList(startIndex, endIndex).toArray(), 8);
                    sqImpl.setCriteria(criteria);
                    DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                    if(dObj.containsTable("PortalUsers")) {
                        Iterator it = dObj.getRows("PortalUsers");
                        while(it.hasNext()) {
                            Row rowObj = (Row)it.next();
                            userIds.remove((Long)rowObj.get("USERID"));
                        }
                    }
                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
                // Id 1 is already mapped to itself, so it is never reported as missing.
                userIds.remove(Long.valueOf(1L));

                // The user whose FIRST_NAME is $DEPT_HEAD$ is not expected to have a PortalUsers
                // row, so it is excluded from the missing list.
                Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0);
                DataObject dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
                if(dObject.containsTable("AaaUser")) {
                    Row rowObj = dObject.getFirstRow("AaaUser");
                    if(rowObj != null) {
                        userIds.remove((Long)rowObj.get("USER_ID"));
                    }
                }
                // The same exclusion applies to the "Zia" user, which is identified by both
                // FIRST_NAME and CREATEDTIME.
                userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", 0);
                userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 0));
                dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
                if(dObject.containsTable("AaaUser")) {
                    Row rowObj = dObject.getFirstRow("AaaUser");
                    if(rowObj != null) {
                        userIds.remove((Long)rowObj.get("USER_ID"));
                    }
                }

                if(userIds.size()>0) {
                    String infoMessage = "\n\n";
                    for(Long id : userIds) {
                        infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                    }
                    // Any id left here has no PortalUsers row. The message lists the old id, first
                    // name, email and login name taken from the backup file.
                    throw new Exception("Users are not found in this instance "+infoMessage);
                }

                // This merges into entries already present rather than replacing them. In this
                // branch each old account id maps to itself.
                Map<String,String> values = (Map <String,String>) oldVsNewCommonData.get("AaaAccount");
                if(values == null) {
                    values = new HashMap<String, String>(1);
                }
                for (Long oldUserId : oldVsNewUserids.keySet()) {
                    if(!values.containsKey(userDetails.get(oldUserId+"_AccountId"))) {
                        values.put(userDetails.get(oldUserId+"_AccountId"),userDetails.get(oldUserId+"_AccountId"));
                    }
                }
                oldVsNewCommonData.put("AaaAccount",values);
                return;
            }
            // Different setup: old ids are matched to new ones in three passes, each over only the
            // ids still unmatched. The passes are login name plus domain, then email, then first
            // name.
            int size = userIds.size(), startIndex = 0, endIndex = 0, batchSize = 199;
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            while (startIndex < size) {
                endIndex = startIndex+batchSize;
                if(endIndex>size) {
                    endIndex = size;
                }
                Criteria criteria = null, userCri;
                // Users without a login name add no condition. If no user in a batch has one, the
                // criteria stays null and the query is skipped.
                for (Long userid : userIds.subList(startIndex, endIndex)) {
                    String loginName = userDetails.get(userid+"_LoginName");
                    if(loginName != null) {
                        userCri = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0); //No I18N
                        String domainName = userDetails.get(userid+"_DomainName");
                        if(domainName != null) {
                            userCri = userCri.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                            // The key "name#domain" has to match the key built from the AaaLogin
                            // row in the lookup below.
                            userLoginDetails.put(loginName+"#"+domainName, userid);
                        }
                        if(criteria == null) {
                            criteria = userCri;
                        } else {
                            criteria = criteria.or(userCri);
                        }
                    }
                }
                if(criteria != null) {
                    sqImpl.setCriteria(criteria);
                    DataObject dObj = DataAccess.get(sqImpl);
                    if(dObj.containsTable("AaaUser")) {
                        Long userId = null, oldUserId;
                        Iterator it = dObj.getRows("AaaUser");
                        while(it.hasNext()) {
                            Row rowObj = (Row)it.next();
                            userId = (Long)rowObj.get("USER_ID");
                            rowObj = dObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
                            if(rowObj != null) {
                                oldUserId = userLoginDetails.get((String)rowObj.get("NAME")+"#"+(String)rowObj.get("DOMAINNAME"));
                                // Each new user id is taken by at most one old id; the first match
                                // wins.
                                if(!oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(oldUserId, userId);
                                }
                            }
                        }
                    }
                }
                startIndex += 199;
                if(startIndex>size) {
                    startIndex = size;
                }
            }
            // Ids matched by login are dropped here, so only the rest go to the email pass.
            userIds.removeAll(oldVsNewUserids.keySet());

            if(userIds.size()>0) {
                size = userIds.size();
                startIndex = 0;
                endIndex = 0;
                batchSize = 199;
                sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
                sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
                sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));

                HashMap<String, Long> userEmailDetails = new HashMap<String, Long>();
                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    ArrayList<String> emailIds = new ArrayList<String>();
                    for (Long userid : userIds.subList(startIndex, endIndex)) {

                        String email = userDetails.get(userid+"_EmailId");
                        if(email != null && !"".equals(email.trim())) {
                            emailIds.add(email);
                            // Keys are lower-cased because the lookup below lower-cases the stored
                            // EMAILID. If two old users share an email ignoring case, the later
                            // one overwrites the earlier.
                            userEmailDetails.put(email.toLowerCase(), userid);
                        }

                    }
                    if(emailIds.size()>0) {
                        sqImpl.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), 8));
                        DataObject dObj = DataAccess.get(sqImpl);
                        if(dObj.containsTable("AaaUser")) {
                            Long userId = null, contactInfoId = null;
                            Iterator it = dObj.getRows("AaaUser");
                            while(it.hasNext()) {
                                Row rowObj = (Row)it.next();
                                userId = (Long)rowObj.get("USER_ID");
                                contactInfoId = (Long)dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0)).get("CONTACTINFO_ID");
                                rowObj = dObj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, 0));
                                // An email match is accepted only when the backup file has no
                                // login name under this same id and the new id is not already
                                // taken.
                                if(rowObj != null && userDetails.get(userId+"_LoginName") == null && !oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(userEmailDetails.get(((String)rowObj.get("EMAILID")).toLowerCase()), userId);
                                }
                            }
                        }
                    }

                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
            }
            // Ids matched by email are dropped, so only the rest go to the first-name pass.
            userIds.removeAll(oldVsNewUserids.keySet());
            if(userIds.size()>0) {
                size = userIds.size();
                startIndex = 0;
                endIndex = 0;
                batchSize = 199;
                sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

                HashMap<String, Long> userNameDetails = new HashMap<String, Long>();
                while (startIndex < size) {
                    endIndex = startIndex+batchSize;
                    if(endIndex>size) {
                        endIndex = size;
                    }
                    ArrayList<String> userNames = new ArrayList<String>();
                    for (Long userid : userIds.subList(startIndex, endIndex)) {

                        String userName = userDetails.get(userid+"_FirstName");
                        if(userName != null && !"".equalsIgnoreCase(userName)) {
                            userNames.add(userName);
                            // If two old users share a first name ignoring case, the later one
                            // wins this map.
                            userNameDetails.put(userName.toLowerCase(), userid);
                        }
                    }
                    if(userNames.size()>0) {
                        sqImpl.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userNames.toArray(), 8));
                        DataObject dObj = DataAccess.get(sqImpl);
                        if(dObj.containsTable("AaaUser")) {
                            Long userId = null;
                            Iterator it = dObj.getRows("AaaUser");
                            while(it.hasNext()) {
                                Row rowObj = (Row)it.next();
                                userId = (Long)rowObj.get("USER_ID");
                                // A first-name match is accepted only when the backup file has
                                // neither a login name nor an email under this id, and the new id
                                // is not already taken.
                                if(userDetails.get(userId+"_LoginName") == null && userDetails.get(userId+"_EmailId") == null && !oldVsNewUserids.values().contains(userId)) {
                                    oldVsNewUserids.put(userNameDetails.get(((String)rowObj.get("FIRST_NAME")).toLowerCase()), userId);
                                }
                            }
                        }
                    }

                    startIndex += 199;
                    if(startIndex>size) {
                        startIndex = size;
                    }
                }
            }
            userIds.removeAll(oldVsNewUserids.keySet());
            if(userIds.size()>0) {
                String infoMessage = "\n\n";
                for(Long id : userIds) {
                    infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                }
                // Reaching past this point means every old id in the file has a new id.
                throw new Exception("Users not Found in this setup"+infoMessage);
            }
            // The full list is used for querying. The copy shrinks to the mapped new ids that lack
            // a PortalUsers row, leaving out id 1 and the two special users.
            List<Long> newUserIds = new ArrayList<Long>(oldVsNewUserids.values());
            List<Long> newUserIdsCopy = new ArrayList<Long>(oldVsNewUserids.values());
            newUserIdsCopy.remove(Long.valueOf(1L));
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0);
            DataObject dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")) {
                Row rowObj = dObject.getFirstRow("AaaUser");
                if(rowObj != null) {
                    newUserIdsCopy.remove((Long)rowObj.get("USER_ID"));
                }
            }
            userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", 0);
            userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 0));
            dObject = DataAccessUtil.getInstance().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")) {
                Row rowObj = dObject.getFirstRow("AaaUser");
                if(rowObj != null) {
                    newUserIdsCopy.remove((Long)rowObj.get("USER_ID"));
                }
            }
            size = newUserIds.size();
            startIndex = 0;
            endIndex = 0;
            batchSize = 199;
            sqImpl = new SelectQueryImpl(Table.getTable("PortalUsers"));
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));

            while (startIndex < size) {
                endIndex = startIndex+batchSize;
                if(endIndex>size) {
                    endIndex = size;
                }
                Criteria criteria = new Criteria(Column.getColumn("PortalUsers","USERID"), newUserIds.subList(startIndex, endIndex).toArray(), 8);
                sqImpl.setCriteria(criteria);
                DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("PortalUsers")) {
                    Iterator it = dObj.getRows("PortalUsers");
                    while(it.hasNext()) {
                        Row rowObj = (Row)it.next();
                        newUserIdsCopy.remove((Long)rowObj.get("USERID"));
                    }
                }
                startIndex += 199;
                if(startIndex>size) {
                    startIndex = size;
                }
            }
            // userIds is empty at this point because the check above threw otherwise. It now
            // collects only the old ids whose new user has no PortalUsers row.
            if(newUserIdsCopy.size()>0) {
                for(Long oldUserId : oldVsNewUserids.keySet()) {
                    if(newUserIdsCopy.contains(oldVsNewUserids.get(oldUserId))) {
                        userIds.add(oldUserId);
                    }
                }
                if(userIds.size()>0) {
                    String infoMessage = "\n\n";
                    for(Long id : userIds) {
                        infoMessage = infoMessage + "OldUserid : "+id+" \t"+" FirstName : "+userDetails.get(id+"_FirstName")+" \t"+ " EMail : "+userDetails.get(id+"_EmailId")+" \t"+" Login Name : " +userDetails.get(id+"_LoginName") + "\n";
                    }
                    throw new Exception("Users are not found in this instance "+infoMessage);
                }
            }

            Map<String,String> values = (Map <String,String>) oldVsNewCommonData.get("AaaAccount");
            if(values == null) {
                values = new HashMap<String, String>(1);
            }
            // Each old account id is mapped to the account of the first mapped user found under
            // it. If getAccountId returns null, nothing is written for that account.
            for (Long oldUserId : oldVsNewUserids.keySet()) {
                if(!values.containsKey(userDetails.get(oldUserId+"_AccountId"))) {
                    Long accountId = MDHUsers.getInstance().getAccountId(oldVsNewUserids.get(oldUserId));
                    if(accountId != null){
                       values.put(userDetails.get(oldUserId+"_AccountId"),String.valueOf(accountId));
                       oldVsNewCommonData.put("AaaAccount",values);
                    }
                }
            }
        }
    }
    /**
     * Returns null when the file does not exist. The caller then does no matching, and only the 1
     * to 1 mapping remains. The file is read as UTF-8.
     */
    protected BufferedReader getReaderForFile(String path) throws UnsupportedEncodingException, FileNotFoundException{
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

    }

/**
 * Maps the old user id from the backup to the user id in this instance. It is filled by
 * preValidateUserDetails.
 */
private HashMap<Long,Long> oldVsNewUserids;
}
