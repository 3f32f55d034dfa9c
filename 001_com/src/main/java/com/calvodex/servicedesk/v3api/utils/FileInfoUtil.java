/*
 * Provides file helpers for the API layer: it builds unique storage paths for uploaded attachments
 * and media, issues and checks encrypted file-access tokens, flags files linked to an entity
 * record as deleted, and password-protects a stored attachment. To build a path,
 * constructFilePathWithUniqueName hands its relative path to
 * checkAndUpdateUniqueFileNameGivenRelativePath, which resolves the leading ".." against the
 * attachment or server home folder and then uses checkAndUpdateFileName to avoid clashes on disk.
 * Tokens from getFileToken are read back by isValidToken, so both must keep the comma order
 * entity, id, user, expiry. Deletion first gathers ids through the recursive getFileIds and
 * getEntityIds pair, then updates rows in batches.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

public class FileInfoUtil {
    private static FileInfoUtil fileInfoUtil = null;

    public static final String HOME_DIR = SDDataManager.getInstance().getRootDir();
    /**
     * Renders the nested folder part of a path, month-year then day then hour, each level split by
     * the platform separator; SimpleDateFormat is not thread-safe, so every use locks on this
     * object.
     */
    public static final SimpleDateFormat SDFDATE = new SimpleDateFormat("MMMyyyy" + File.separator + "dd" + File.separator + "HH");
    private static final Logger LOGGER = Logger.getLogger(FileInfoUtil.class.getName());

    /**
     * Entities whose media files are stored directly under their own name, without the
     * portal-based prefix; it is filled once by the static block below and used only when the file
     * is not an attachment.
     */
    public static final List<String> ESM_DIRECTORY_ENTITIES = new ArrayList<>();

    /**
     * Caps how many ids go into one query's criteria; lists longer than this are split into
     * several queries.
     */
    private static final int QUERY_BATCH_COUNT = 500;

    /**
     * Keeps only dynamic fields whose display type equals the name of the attachment custom-field
     * type; getFileIds uses it to add attachment-type additional fields to the fields it scans.
     */
    private static final Predicate<? super Field> ATTACHMENT_FIELD_FILTER = dynamicField -> dynamicField.getDisplayType().equals(CustomModuleConstants.CustomFieldType.ATTACHMENT.getFieldName());


    static {
        ESM_DIRECTORY_ENTITIES.add("user");
        ESM_DIRECTORY_ENTITIES.add("technician");
        ESM_DIRECTORY_ENTITIES.add("orguser");
        ESM_DIRECTORY_ENTITIES.add("portal");
        ESM_DIRECTORY_ENTITIES.add("organization_detail");
    }

    public static FileInfoUtil getInstance() {
        if (fileInfoUtil == null) {
            fileInfoUtil = new FileInfoUtil();
        }
        return fileInfoUtil;
    }

    /**
     * check and update the file name if given file name is available in the given path.
     */
    public static String checkAndUpdateFileName(String path, String fileName) throws Exception {
        // Traversal characters are stripped before the name is compared or returned, so the result
        // can never differ from the input only by those characters.
        String updatedFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        try {
            File directory = new File(path);
            File[] files = directory.listFiles();
            ArrayList<String> fileNameList = new ArrayList<String>();
            // If the path is not a readable directory, listFiles gives null and the cleaned name
            // is returned unchanged.
            if (files != null) {
                for (File file : files) {
                    fileNameList.add(file.getName().toLowerCase());
                }
                // The comparison is case-insensitive because every listed name and the candidate
                // are lowercased.
                if (fileNameList != null && fileNameList.size() > 0 && fileNameList.contains(updatedFileName.toLowerCase())) {
                    // Splits at the last dot, so "a.tar.gz" keeps "a.tar" as the base and ".gz" as
                    // the extension; a name with no dot gets its counter appended at the end.
                    int attIndex = updatedFileName.lastIndexOf(".");
                    String name = updatedFileName;
                    String ext = "";
                    if (attIndex != -1) {
                        name = updatedFileName.substring(0, attIndex);
                        ext = updatedFileName.substring(attIndex);
                    }
                    int i = 1;
                    // Each pass rebuilds the candidate from the original base: if "report.pdf" and
                    // "report(1).pdf" both exist, the loop tries "report(1).pdf", then settles on
                    // "report(2).pdf".
                    while (fileNameList.contains(updatedFileName.toLowerCase())) {
                        updatedFileName = name + "(" + i + ")" + ext;
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets whatever name was reached so far
            // rather than an exception.
            LOGGER.log(Level.SEVERE, "Exception while checking and updating the file name", e);
        }
        return updatedFileName;
    }

    /**
     * to update the file with unique name.
     */
    private static String checkAndUpdateUniqueFileNameGivenRelativePath(String path, String fileName) {
        String updatedFileName = fileName;
        try {
            String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
            if (!new File(attachmentPath).exists()) {
                attachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
            }
            // The pattern is a literal dot followed by any one character, so for paths built by
            // constructFilePathWithUniqueName it swaps the leading ".." for the absolute base
            // folder.
            path = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPath));
            String ext = FilenameUtils.getExtension(fileName);
            // A random UUID with its hyphens removed gives 32 hex characters, and the original
            // extension is kept in lower case; for example "Photo.PNG" becomes a hex name ending
            // in ".png".
            String uniqueFileName = RegExUtils.replaceAll(UUID.randomUUID().toString(), "-", "") + "." + ext.toLowerCase();
            // The clash check still runs on the absolute folder, in case the random name already
            // exists there.
            updatedFileName = checkAndUpdateFileName(path, uniqueFileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating UUID filename", e);
        }
        return updatedFileName;
    }

    /**
     * Builds a relative path under the attachment or media folder, dated by the current time,
     * ending with a unique file name that keeps the given file's extension.
     */
    public static String constructFilePathWithUniqueName(String entityName, String fileName, boolean isAttachment) throws Exception {
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String constructedPath;
        long currentTimeMS = System.currentTimeMillis();
        String datePath;
        // Holds the shared formatter's lock only for the format call.
        synchronized (SDFDATE) {
            datePath = SDFDATE.format(currentTimeMS);
        }

        // Only non-attachment files of the listed directory entities skip the portal-based prefix;
        // attachments of those same entities still get it.
        if (!isAttachment && ESM_DIRECTORY_ENTITIES.contains(entityName)) {
            constructedPath = entityName + File.separator + datePath + File.separator;
        } else {
            constructedPath = ServiceDeskUtil.getInstance().getPortalBasedPath() + entityName + File.separator + datePath + File.separator;
        }
        String entityFolder = isAttachment ? "fileAttachments" : "mediaFiles";
        // For example, a media file of entity "user" yields
        // "../mediaFiles/user/<MMMyyyy>/<dd>/<HH>/" before the file name; the ".." is resolved to
        // an absolute folder only when clashes are checked.
        String filePath = ".." + File.separator + entityFolder + File.separator + constructedPath;
        String updatedFileName = checkAndUpdateUniqueFileNameGivenRelativePath(filePath, fileName);
        return filePath + updatedFileName;
    }

    public boolean isValidToken(String key, String entityName, Long entityID) throws SDPAPIException {
        return this.isValidToken(key, entityName, entityID, null);
    }

    public boolean isValidToken(String key, NavigationInfo navigationInfo) throws SDPAPIException {
        return this.isValidToken(key, null, null, navigationInfo);
    }

    /**
     * Returns true only when the token names the requested entity and id (or a match in the
     * navigation chain), has not expired, and, if it carries a user id, that id is the current
     * thread's user; an empty key gives false without an exception.
     */
    private boolean isValidToken(String key, String entityName, Long entityID, NavigationInfo navInfo) throws SDPAPIException {
        boolean isAuthorized = false;
        if (StringUtils.isNotEmpty(key)) {
            String paramValue = SDPAPIUtil.decrypt(key);
            // String.split drops trailing empty parts, so a token whose expiry part is empty
            // decodes with expiry left at 0 and counts as expired.
            String[] params = paramValue.split(",");
            // Fewer than two parts means no entity id could be present, and this is rejected with
            // an exception rather than a false result.
            if (params.length < 2) {
                LOGGER.log(Level.SEVERE, "Insufficient values in the image token for authorisation");
                throw new SDPAPIException(4001);
            }
            long expiryTime = 0L;
            Long userIdInParam = null;
            String entityInParam = null;
            Long entityIdInParam = null;

            for (int i = 0; i < params.length; i++) {
                String value = params[i];
                // Empty parts, such as a missing entity id or user id written as ",,", are
                // skipped, so those slots stay null; a non-numeric part makes Long.parseLong throw
                // NumberFormatException.
                if (!StringUtils.isEmpty(value)) {
                    switch (i) {
                        case 0:
                            entityInParam = value;
                            break;
                        case 1:
                            entityIdInParam = Long.parseLong(value);
                            break;
                        case 2:
                            userIdInParam = Long.parseLong(value);
                            break;
                        case 3:
                            expiryTime = Long.parseLong(value);
                            break;
                        // Any non-empty fifth or later part is rejected, which keeps the payload
                        // at the four positions written by getFileToken.
                        default:
                            LOGGER.log(Level.SEVERE, "Invalid param present in the image token");
                            throw new SDPAPIException(4001);
                    }
                }
            }
            boolean isTokenExpired = (expiryTime < System.currentTimeMillis());
            boolean isValidToken;
            // An explicit entity and id take priority over navigation info, and an explicit
            // request with neither yields an invalid token.
            if (entityName != null && entityID != null) {
                isValidToken = entityName.equals(entityInParam) && entityID.equals(entityIdInParam);
            } else if (navInfo != null) {
                isValidToken = isValidToken(entityInParam, entityIdInParam, navInfo);
            } else {
                isValidToken = false;
            }
            if (isValidToken && !isTokenExpired) {
                // A user id in the token binds it to that user: a different current user raises an
                // exception instead of simply returning false.
                if (userIdInParam != null) {
                    if (!userIdInParam.equals(MDHThreadLocal.getUserId())) {
                        throw new SDPAPIException(4002);
                    }
                    isAuthorized = true;
                } else {
                    isAuthorized = true;
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "Given token is invalid");
        }
        return isAuthorized;
    }

    /**
     * Compares the token's entity name and id with the parent at each level, then moves to the
     * grandparent, stopping on a match, at the top of the chain, or after six levels.
     */
    private boolean isValidToken(String entityInParam, Long entityIdInParam, NavigationInfo navigationInfo) {
        boolean isValidToken = false;
        // Walk up the navigation hierarchy, at most 6 levels
        for (int i = 0; i < 6; i++)
        {
            // A null id in the token matches only a level whose parent id is also null; otherwise
            // the ids must be equal as Long values.
            if (entityInParam.equals(navigationInfo.getParentEntity().getName()) && ((entityIdInParam == null && entityIdInParam == navigationInfo.getParentId()) || (entityIdInParam != null && entityIdInParam.equals(navigationInfo.getParentId())))) {
                isValidToken = true;
                break;
            } else if (navigationInfo.getGrandParentInfo() == null) {
                break;
            }
            navigationInfo = navigationInfo.getGrandParentInfo();
        }
        return isValidToken;
    }

    /**
     * Token payload is "entity,entityId,userId,expiryTime", encrypted.
     */
    public String getFileToken(String entity, Long entityId, Long userId, Long expirytime) {
        // For example, ("request", 5L, null, null) produces "request,5,," followed by an expiry
        // one day from now, and empty slots keep each value at its fixed position for
        // isValidToken.
        String paramValue = entity + ",";    // No I18N
        if (entityId == null) {
            paramValue += ",";  // No I18N
        } else {
            paramValue += entityId + ",";   // No I18N
        }
        if (userId == null) {
            paramValue += ","; // No I18N
        } else {
            paramValue += userId + ","; // No I18N
        }
        if (expirytime == null) {
            expirytime = getDefaultExpiryTimeForFileToken();
        }
        paramValue += expirytime;
        return SDPAPIUtil.encrypt(paramValue);
    }

    public static Long getDefaultExpiryTimeForFileToken(){
        // The default lifetime is one day, which is 86,400,000 milliseconds after the current
        // time.
        return System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    }

    /**
     * Only sets the ISDELETED flag on the media and attachment rows reached from the record; no
     * file is removed from disk here.
     */
    public void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        ArrayList<Long> mediaIds = new ArrayList<Long>();
        ArrayList<Long> attachmentsIds = new ArrayList<Long>();

        this.getFileIds(new ArrayList<Long>(Arrays.asList(id)), entity, mediaIds, attachmentsIds);

        if (!mediaIds.isEmpty()) {
            // For 1,200 ids this sends three updates covering positions 0 to 499, 500 to 999 and
            // 1,000 to 1,199.
            for (int i = 0; i < mediaIds.size(); i += QUERY_BATCH_COUNT) {
                List<Long> batch = mediaIds.subList(i, Math.min(mediaIds.size(), i + QUERY_BATCH_COUNT));
                UpdateQuery s = new UpdateQueryImpl("MediaDetails");
                Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), batch.toArray(), 8);
                s.setCriteria(c);
                s.setUpdateColumn("ISDELETED", true);
                DataAccessUtil.getInstance().update(s);
            }
        }

        if (!attachmentsIds.isEmpty()) {
            for (int i = 0; i < attachmentsIds.size(); i += QUERY_BATCH_COUNT) {
                List<Long> batch = attachmentsIds.subList(i, Math.min(attachmentsIds.size(), i + QUERY_BATCH_COUNT));
                UpdateQuery s = new UpdateQueryImpl("SDeskAttachment");
                Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), batch.toArray(), 8);
                s.setCriteria(c);
                s.setUpdateColumn("ISDELETED", true);
                DataAccessUtil.getInstance().update(s);
            }
        }
    }
    
    public void markAssociatedFilesAsDeleted(Long id, String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        markAssociatedFilesAsDeleted(id, entity);
    }

    /**
     * Fills the two caller-owned lists rather than returning a result, so ids found at every depth
     * of the recursion collect in the same lists.
     */
    protected void getFileIds(ArrayList<Long> entityIds, Entity entity, ArrayList<Long> mediaIds, ArrayList<Long> attachmentIds) throws Exception {
        List<Field> fields = new ArrayList<Field>(EntityFields.getRefEntityFields(entity));
        fields.addAll(AdditionalFieldUtil.getDynamicFields(entity, ATTACHMENT_FIELD_FILTER, "ATTACHMENT_FIELDS").values());

        for (Field field : fields) {
            // Image or video fields contribute media ids and are checked first, so such a field is
            // never also treated as an attachment or a sub-entity.
            if (InlineImageUtil.isImageOrVideoField(field)) {
                mediaIds.addAll(this.getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else if (!field.isDummyColumn() && (field.getRefEntity() != null && field.getRefEntity() == Entity.getByName("attachment") || field.getRefEntity().isDescendantOf(Entity.getByName("attachment")))) {
                attachmentIds.addAll(this.getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else if (field.isStandaloneCRUD() || field.isAddRefEntityEnabled() && "after".equals(field.getAddRefEntity())) {
                // A field with no table cannot be queried and is skipped.
                if (field.getTableName() == null) continue;
                ArrayList<Long> subentityIds = this.getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity);
                if (subentityIds.isEmpty()) continue;
                this.getFileIds(subentityIds, field.getRefEntity(), mediaIds, attachmentIds);
            }
        }
    }

    /**
     * Uses the same resolution as the private unique-name helper: the attachment folder if it
     * exists, otherwise the server home folder, put in place of the leading "..".
     */
    protected String getUploadPath(String path) throws Exception {
        String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
        String finalPath = "";
        if (new File(attachmentPath).exists()) {
            finalPath = attachmentPath;
        } else {
            finalPath = ServiceDeskUtil.getInstance().getServerHomeDir();
        }
        return path.replaceFirst("\\..", Matcher.quoteReplacement(finalPath));
    }

    /**
     * Returns the values of columnName from tableName for rows whose criteria column holds one of
     * the given entity ids, querying in batches of QUERY_BATCH_COUNT.
     */
    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds, String tableName, String columnName, String critColumnName, Entity entity) throws Exception {
        // When the table lacks the entity's identifier column, the column that refers to the
        // entity's table is looked up from metadata instead.
        if (!new Row(tableName).getColumns().contains(critColumnName)) {
            critColumnName = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), tableName, entity);
        }
        // If no linking column can be found, the result is an empty list, which callers treat as
        // having nothing to follow.
        if (critColumnName == null || tableName == null || columnName == null) {
            return new ArrayList<Long>();
        }
        ArrayList<Long> ids = new ArrayList<Long>();

        for (int i = 0; i < entityIds.size(); i += QUERY_BATCH_COUNT) {
            List<Long> batch = entityIds.subList(i, Math.min(entityIds.size(), i + QUERY_BATCH_COUNT));
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            // The criteria column is selected as well, along with the column whose values are
            // collected.
            sq.addSelectColumn(Column.getColumn(tableName, critColumnName));
            Criteria c = new Criteria(Column.getColumn(tableName, critColumnName), batch.toArray(), 8);
            sq.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator it = dob.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row)it.next();
                ids.add(r.getLong(columnName));
            }
        }
        return ids;
    }

    /**
     * Function to update the authentication id of the given file.
     * @param fileId Id of the file
     * @param authenticationID - authentication id to store for the file
     */
    public static void updateAuthenticationIdForFile(Long fileId , Long authenticationID) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("FileInfo");
        updateQuery.setCriteria(new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, 0));
        updateQuery.setUpdateColumn("AUTHENTICATIONID", authenticationID);
        // The update is passed to MDHSettings.updateAllHelpdeskData instead of running directly
        // through DataAccessUtil.
        MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
    }

    /*
     *@param filePath - Path of the file attachment whose password protection needs to be updated
     *@param fileID - fileID of the DB entry which has to set with authentication ID.
     *Function to make any file attachment as password protected file.
     */
    public  static void makeFileAttachmentPasswordProtected(String filePath, Long fileID) throws Exception {
        boolean update = false;
        Map.Entry<File, Long> pathVsAuthID = null;
        try {
            // The returned entry pairs the file that was produced with the authentication id to
            // store for it.
            pathVsAuthID = AttachmentAPIUtil.getInstance().makePasswordProtectedAttachment(filePath);
            Long authID = pathVsAuthID.getValue();
            updateAuthenticationIdForFile(fileID, authID);
            update = true;
        }
        finally {
            // If storing the id in the database fails after the file was produced, that file is
            // deleted so no protected copy stays on disk without a matching row; the exception
            // still reaches the caller, and nothing is deleted if producing the file failed.
            if(!update) {
                if (pathVsAuthID != null) {
                    AttachmentUtil.getInstance().deleteAttachmentFile(pathVsAuthID.getKey().getAbsolutePath());
                }
            }
        }
    }

}
