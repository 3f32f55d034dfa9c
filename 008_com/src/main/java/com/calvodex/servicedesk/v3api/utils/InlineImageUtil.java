/*
 * Stores uploaded inline images under the web root, then moves the images an entity's HTML refers
 * to into a permanent inlineimages tree and rewrites their URLs in that HTML.
 * uploadImagesToTempFolder copies each upload into a per-entity, per-user folder and returns a
 * content-url for it. A later call to updateImageURLInData takes those URLs, checks where they
 * resolve, copies each file to the folder built by constructFilePath, swaps the URL in the data
 * and clears the temp folder. deleteHTMLContent removes that same permanent folder, found by the
 * same path rule.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InlineImageUtil {
    /**
     * Singleton instance, created on the first getInstance call.
     */
    private static InlineImageUtil inlineImageUtil = null;
    private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
    /**
     * Maps API entity names to directory names under inlineimages, e.g. "request" to "WorkOrder";
     * a name missing from the map is used as its own directory name.
     */
    private static final Map<String, String> IMAGES_DIRECTORY_MAP = new HashMap<>();
    /**
     * Web root under the server root dir; the inline and inline_tmp temp folders and every
     * content-url path resolve under it.
     */
    public static final String SYS_ROOT_DIR = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + File.separator;
    static {
        IMAGES_DIRECTORY_MAP.put("request", "WorkOrder");
        IMAGES_DIRECTORY_MAP.put("problem", "Problem");
        IMAGES_DIRECTORY_MAP.put("change", "Change");
        IMAGES_DIRECTORY_MAP.put("product", "Product");
        IMAGES_DIRECTORY_MAP.put("request_template", "RequestTemplate");
        IMAGES_DIRECTORY_MAP.put("project_template", "ProjectTemplate");
        IMAGES_DIRECTORY_MAP.put("milestone_template", "MilestoneTemplate");
        IMAGES_DIRECTORY_MAP.put("task_template", "TaskTemplate");
    }

    /**
     * Builds the instance on the first call and returns that same one on later calls.
     */
    public static InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * Copies each uploaded file into SYS_ROOT_DIR/inline/<entity>/<userId>/ under a random name.
     * It builds one JSON object and one EntityMessages per file, in upload order. The response is
     * keyed "image" for a single file and "images" otherwise.
     */
    public EntityOrRelationshipResponse uploadImagesToTempFolder(APIRequest apiRequest) throws Exception {
        String fileName=null;
        String uniqueFileName = null;
        String filePath=SYS_ROOT_DIR+"inline"+File.separator+apiRequest.entity.getName()+File.separator+apiRequest.userId;
        File mkdir=new File(filePath);
        // Creates the whole folder chain if it is missing; an existing folder is left as is.
        mkdir.mkdirs();
        ArrayList<UploadedFileItem> fileList=(ArrayList<UploadedFileItem>) apiRequest.inputData.getFileList();
        // Indexed like fileList, so data entry i always describes file i.
        JSONObject[] fileObjects = new JSONObject[fileList.size()];
        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(fileList.size() == 1 ? "image" :"images");
        List<EntityMessages> entityMessagesList = new ArrayList<>();
        for(int index=0;index<fileList.size();index++){
            UploadedFileItem uploadedFileItem=fileList.get(index);
            fileName = uploadedFileItem.getDiskFileItem().getName();
            EntityMessages entityMessages = new EntityMessages();
            if(uploadedFileItem.getException()!=null) {
                // Maps known validation error codes to localized messages: a bad extension, a
                // mismatched content type or an empty file use 4401, an oversize file uses 4403,
                // and too long a name uses 4404. Any other error is reported from the exception
                // itself.
                if ("INVALID_FILE_EXTENSION".equals(uploadedFileItem.getException().getErrorCode()) || "UNMATCHED_FILE_CONTENT_TYPE".equals(uploadedFileItem.getException().getErrorCode()) || "EMPTY_FILE_NOT_ALLOWED".equals(uploadedFileItem.getException().getErrorCode())) {
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(4401), new Object[]{fileName});
                } else if ("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(uploadedFileItem.getException().getErrorCode())) {
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(4403), new Object[]{fileName});
                } else if ("MORE_THAN_MAX_LENGTH".equals(uploadedFileItem.getException().getErrorCode())) {
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(4404), new Object[]{fileName});
                } else {
                    entityMessages.addFailure(uploadedFileItem.getException());
                }
                entityMessagesList.add(entityMessages);
                // In a multi-file upload the failed slot still gets its file_name so the array
                // lists every file. A single failed file leaves slot 0 null, and that null becomes
                // the response data.
                if(fileList.size() > 1) {
                    JSONObject fileObject = new JSONObject();
                    fileObject.put("file_name", fileName);
                    fileObjects[index] = fileObject;
                }
            }
            else{
                File file=uploadedFileItem.getUploadedFile();
                // The extension is the text after the last dot, lower-cased, e.g. "Logo.PNG" gives
                // "<32 hex chars>.png". With no dot, lastIndexOf gives -1 and the whole name
                // becomes the extension.
                int dotIdx=fileName.lastIndexOf(".");
                String ext=fileName.substring(dotIdx+1, fileName.length());
                // Removing the hyphens from the random UUID leaves 32 hex characters, so repeated
                // uploads of the same file name by the same user get distinct disk names.
                uniqueFileName = UUID.randomUUID().toString().replaceAll("-", "")+"."+ext.toLowerCase();
                File uploadedFile=new File(filePath + File.separator + uniqueFileName);
                FileUtils.copyFile(file,uploadedFile);
                JSONObject fileObject = new JSONObject();
                fileObject.put("file_name",fileName);
                fileObject.put("unique_file_name",uniqueFileName);
                fileObject.put("content-type",uploadedFileItem.getDetectedContentType());
                // The URL mirrors the folder on disk relative to the web root, e.g.
                // /inline/request/42/<name>.png. This is the form updateImageURLInData takes as
                // input.
                fileObject.put("content-url","/inline/"+apiRequest.entity.getName()+"/"+apiRequest.userId+"/"+uniqueFileName); //No I18N
                // An empty Message marks this file as a success, which keeps the message list
                // aligned with the files.
                entityMessages.addMessageObj(new Message());
                entityMessagesList.add(entityMessages);
                fileObjects[index] = fileObject;
            }
        }
        // One file yields a bare object; zero or several files yield the array.
        if(fileObjects.length == 1){
            entityOrRelationshipResponse.setData(fileObjects[0]);
        }
        else{
            entityOrRelationshipResponse.setData(fileObjects);
        }
        entityOrRelationshipResponse.addMessages(entityMessagesList);
        return entityOrRelationshipResponse;
    }
    /**
     * Builds the directory of an entity's images relative to inlineimages by walking up the
     * navigation chain, prepending "<dir>/<id>/" at each level. Example: a "task" with id 7 under
     * request 5 with path "" first gives "task/7/". The recursion then reaches the request with no
     * navigation info and gives "/WorkOrder/5/task/7/". The trailing separator lets callers append
     * a file name directly.
     */
    private String constructFilePath(NavigationInfo navInfo, Entity entity, Long id, String path) throws SDPAPIException {
        if (navInfo == null) {
            String entityDir;
            if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName())) {
                entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
            } else {
                entityDir = entity.getName();
            }
            String entityPath = File.separator + entityDir;
            if(entityPath.trim().isEmpty()){
                entityPath = File.separator;
            }
            // A null id leaves out the id segment, giving "/<dir>/" followed by the path.
            if(id != null) {
                path = entityPath + File.separator + id.toString() + File.separator + path;
            }
            else{
                path = entityPath + File.separator + path;
            }
            return path;
        } else {
            Entity parentEntity = navInfo.getParentEntity();
            Long parentEntityId = navInfo.getParentId();
            Field relField = navInfo.getRefField();
            // With no reference field this level adds nothing, and only the parent levels
            // contribute.
            if (relField != null) {
                String entityDir;
                if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName())) {
                    entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
                } else {
                    entityDir = entity.getName();
                }
                if(id != null) {
                    path = entityDir + File.separator + id.toString() + File.separator + path;
                }
                else{
                    path = entityDir + File.separator + path;
                }
            }
            // The recursion ends once a level has no grandparent info, which is handled by the
            // navInfo == null branch.
            return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path);
        }
    }
    /**
     * For each URL in images, resolves the file on disk and checks where it lies. It copies the
     * file into inlineimages plus the constructed path, logs a replication event, and replaces the
     * URL in data with the new one. The rewritten data is returned; with null images the data
     * comes back unchanged.
     */
    public String updateImageURLInData(String data, Entity entity, Long entityId, NavigationInfo navigationInfo, JSONArray images, boolean deleteTempFile, boolean isCreatedFromTemplate) throws Exception {
        logger.log(Level.FINE, "Data : {0}, Entity : {1}, Images : {2}, Module : {3}, Entity Id : {4}, delete temp : {5}, isCreatedFromTemplate : {6}", new Object[]{data, entity, images, entityId, deleteTempFile, isCreatedFromTemplate});
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Once set, this stays true for the rest of the loop, so no later temp file and not the
        // temp folder are deleted.
        boolean copyFailed = false;
        String constructedFilePath = constructFilePath(navigationInfo, entity, entityId, "");
        String entityName;
        if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName())) {
            entityName = IMAGES_DIRECTORY_MAP.get(entity.getName());
        } else {
            entityName = entity.getName();
        }
        if (images !=null) {
            for (int i = 0; i < images.length(); i++) {
                String inputFileUrl = images.getString(i);
                String tempFilePath;
                // Entities created from a template may refer to images already in the permanent
                // store (/inlineimages/ URLs), which resolve against the server root, not the web
                // root.
                if(isCreatedFromTemplate  && inputFileUrl.contains("/inlineimages/")){
                    tempFilePath = SDDataManager.getInstance().getRootDir();
                }
                else {
                    tempFilePath = SYS_ROOT_DIR;
                }
                String baseDir = tempFilePath;
                // Converts the URL to platform separators before appending it, e.g. on Windows
                // "/inline/request/42/a.png" becomes "\inline\request\42\a.png".
                tempFilePath = tempFilePath + (File.separator.equals("/") ? inputFileUrl :  inputFileUrl.replace("/",  File.separator)); //No I18N
                String finalPath = SDDataManager.getInstance().getRootDir() + "inlineimages" + constructedFilePath;
                File localFile = new File(tempFilePath);
                // True when the canonical file lies under either upload temp folder.
                boolean inTempDir = isInsideDirectory(new File(SYS_ROOT_DIR + "inline"), localFile) || isInsideDirectory(new File(SYS_ROOT_DIR + "inline_tmp"), localFile); //No I18N
                // Skips a URL that resolves outside its base dir, e.g. through "..". Unless it is
                // a template image under /inlineimages/, it also skips one outside inline and
                // inline_tmp. A skipped URL stays unchanged in data.
                if (!isInsideDirectory(new File(baseDir), localFile) || (!(isCreatedFromTemplate && inputFileUrl.contains("/inlineimages/")) && !inTempDir)) {
                    logger.log(Level.SEVERE, "Image path outside of base directory : {0}", inputFileUrl); //No I18N
                    continue;
                }
                File newFilePath = new File(finalPath);
                newFilePath.mkdirs();
                // Keeps the temp file's unique name; finalPath already ends with a separator.
                File newFile = new File(finalPath + localFile.getName());
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(localFile);
                    outputStream = new FileOutputStream(newFile);
                    byte[] bufr = new byte[1024];
                    int count;
                    // Copies in 1024-byte chunks; count is the number of bytes actually read, so
                    // the last, partial chunk is written exactly.
                    while ((count = inputStream.read(bufr, 0, 1024)) != -1) {
                        outputStream.write(bufr, 0, count);
                    }
                    // A replication failure is only logged: the copy still counts as done and the
                    // URL is still rewritten.
                    try
                    {
                        ReplMasterModule.logCreateEvent(2 , ReplicationUtil.pathFromInlineImagesDir(finalPath)+localFile.getName());
                    }
                    catch(Exception ex)
                    {
                        logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");
						ex.printStackTrace();
                    }
                    String newUrl = File.separator + "inlineimages" + constructedFilePath + localFile.getName(); //No I18N
                    if (!File.separator.equals("/")) {
                        newUrl = newUrl.replace(File.separator, "/");
                    }
                    // Swaps every occurrence of the old URL in data; both URLs pass through
                    // JSUtil.getEscapedString first, so matching works on their escaped forms.
                    data = data.replaceAll(JSUtil.getEscapedString(inputFileUrl), JSUtil.getEscapedString(newUrl));
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE, "Exception while transferring image data",ex);
                    copyFailed = true;
                }
                finally
                {
                    if(inputStream != null)
                    {
                        inputStream.close();
                    }
                    if(outputStream != null)
                    {
                        outputStream.close();
                    }
                }
                // Deletes only temp copies; files already under /inlineimages/ stay, since the
                // template still refers to them.
                if (deleteTempFile && !copyFailed) {
                    //delete temp file
                    if (!inputFileUrl.contains("/inlineimages/")) { //No I18N
                        localFile.delete();
                    }
                }
            }
        }
        // Removes the current user's whole temp folder for this entity; MSP licenses use
        // inline_tmp instead of inline.
        if (deleteTempFile && !copyFailed) {
            if (entityName != null) {
                //delete whole temp folder
                String tempFilePath;
                if (ServiceDeskUtil.isMSPLicense()) {
                    tempFilePath = SYS_ROOT_DIR + "inline_tmp" + File.separator + entityName + File.separator + userId.toString() + File.separator;  //No I18N
                } else {
                    tempFilePath = SYS_ROOT_DIR + "inline" + File.separator + entityName + File.separator + userId.toString() + File.separator;  //No I18N
                }
                File dirPath = new File(tempFilePath);
                if (dirPath.exists()) {
                    // Contents go first because File.delete does not remove a non-empty directory.
                    deleteDirectoryContents(dirPath);
                    dirPath.delete();
                }
            }
        }
        if(images ==null) {
            logger.log(Level.FINE, "no inline images added. returning data : "+ data);
        }
        return data;
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. The trailing separator stops
     * "/root/inline" from matching "/root/inline_tmp/a.png", and the base folder itself does not
     * count as inside.
     */
    private boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Depth-first: each subdirectory is emptied before it is deleted, and the given directory
     * itself is kept.
     */
    private void deleteDirectoryContents(File directory) throws Exception {
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
    }

    /**
     * Removes the entity's permanent image folder, built the same way as in updateImageURLInData.
     * A plain file at that path is deleted directly.
     */
    public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id) throws Exception {
        String dirPath = getInstance().constructFilePath(navigationInfo,entity, id, "");
        File directory = new File(SDDataManager.getInstance().getRootDir() + "inlineimages" + dirPath);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                getInstance().deleteDirectoryContents(directory);
            }
            directory.delete();
        }
    }
}
