/*
 * Manages the images embedded in records. An upload is copied under a random name into a temporary
 * folder for its entity and user below webapps/ROOT/inline. When the record is saved,
 * updateImageURLInData copies each image into a folder under inlineimages whose path
 * constructFilePath builds from the record and its parents, then rewrites the image's reference in
 * the content. Reads resolve a file name through the same constructFilePath, so the upload, move
 * and read must use the same entity, id and navigation. The two static maps decide folder names,
 * key lifetimes and which URL form a moved image gets; the other methods query
 * MediaDetails/FileInfo rows or rewrite /api/v3 image links to point at another record.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InlineImageUtil {

	/**
	 * Created lazily by getInstance; the class has only static fields, so every instance behaves
	 * the same.
	 */
	private static InlineImageUtil inlineImageUtil = null;
	private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());

	/** The URL of getCacheContentURL: /api/v3/<entities>/<id>/images/<content id>. */
	public static final java.util.regex.Pattern INLINE_IMAGE_URL_PATTERN = java.util.regex.Pattern.compile("/api/v3/[a-z0-9_]+/[0-9]+/images/[0-9]+");
	/**
	 * Maps an API entity name to the folder name used in both temporary and permanent paths;
	 * several entities share a folder (orguser, user and technician all use "User"), and a name
	 * missing here is used as its own folder.
	 */
	private static final Map<String, String> IMAGES_DIRECTORY_MAP;
	/**
	 * Ends with a separator and is computed once at class load, so SDDataManager must already know
	 * its root directory by then.
	 */
	public static final String SYS_ROOT_DIR=SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT"+ File.separator;

	/**
	 * Image-key lifetimes in nanoseconds per entity name; isImageAPIUsed also treats any entity
	 * listed here as one whose image fields are served through the API URL form.
	 */
	public static Map<String, Long> entityVsImgExpiryTimeMap;

	static
	{
		IMAGES_DIRECTORY_MAP = new HashMap<String, String>();
		IMAGES_DIRECTORY_MAP.put("orguser", "User");
		IMAGES_DIRECTORY_MAP.put("user", "User");
		IMAGES_DIRECTORY_MAP.put("technician", "User");
		IMAGES_DIRECTORY_MAP.put("request", "WorkOrder");
		IMAGES_DIRECTORY_MAP.put("problem", "Problem");
		IMAGES_DIRECTORY_MAP.put("change", "Change");
		IMAGES_DIRECTORY_MAP.put("product", "product");
		IMAGES_DIRECTORY_MAP.put("request_template", "RequestTemplate");
		IMAGES_DIRECTORY_MAP.put("project_template", "project_template");
		IMAGES_DIRECTORY_MAP.put("milestone_template", "milestone_template");
		IMAGES_DIRECTORY_MAP.put("task_template", "task_template");
		IMAGES_DIRECTORY_MAP.put("project_task_template", "task_template");
		IMAGES_DIRECTORY_MAP.put("request_task_template", "task_template");
		IMAGES_DIRECTORY_MAP.put("project", "project");
		IMAGES_DIRECTORY_MAP.put("milestone", "milestone");
		IMAGES_DIRECTORY_MAP.put("comment", "comment");
		IMAGES_DIRECTORY_MAP.put("project_task", "task");
		IMAGES_DIRECTORY_MAP.put("request_task", "task");
		IMAGES_DIRECTORY_MAP.put("change_task", "task");
		IMAGES_DIRECTORY_MAP.put("problem_task", "task");
		IMAGES_DIRECTORY_MAP.put("general_task", "task");
		IMAGES_DIRECTORY_MAP.put("solution", "Solution");
		IMAGES_DIRECTORY_MAP.put("request_note", "Notes");
		IMAGES_DIRECTORY_MAP.put("release_template", "ReleaseTemplate");

		entityVsImgExpiryTimeMap = new HashMap<>();
		// One minute converts to 60,000,000,000 ns and five minutes to 300,000,000,000 ns;
		// getExpiryTimeForImage adds these to System.nanoTime().
		entityVsImgExpiryTimeMap.put("orguser", TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("user", TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("technician", TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("option", TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("portal", TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("template", TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("module", TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_amenity", TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_criticality", TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("room_layout",TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
		logger.log(Level.INFO,"IMAGES_DIRECTORY_MAP and entityVsImgExpiryTimeMap loaded.");
	}

	public static InlineImageUtil getInstance() {
		if (inlineImageUtil == null) {
			inlineImageUtil = new InlineImageUtil();
		}
		return inlineImageUtil;
	}

	/**
	 * The URL at which the API serves an image kept for a record: for the icon 34 of the module
	 * 12, "/api/v3/modules/12/images/34".
	 */
	public String getCacheContentURL(String entityPluralName, Long entityId, Long contentId) {
		return "/api/v3/" + entityPluralName + "/" + entityId + "/images/" + contentId;
	}

	/**
	 * For "user" at nanoTime 1,000 the result is 60,000,001,000; an unlisted entity gets 0.
	 * System.nanoTime has an arbitrary origin, so the value only compares with nanoTime readings
	 * taken in the same running JVM.
	 */
	public static Long getExpiryTimeForImage(String entityName){
		Long expiryTime = entityVsImgExpiryTimeMap.get(entityName);
		if(expiryTime != null){
			return System.nanoTime() + expiryTime;
		}
		return 0L;
	}

	/**
	 * Builds one EntityMessages per uploaded file, in upload order: a failure mapped from the
	 * upload's error code, or an empty success message after the file is copied to the temporary
	 * folder. The response is named "image" for one file and "images" otherwise.
	 */
	public EntityOrRelationshipResponse uploadImagesToTempFolder(APIRequest apiRequest) throws Exception {

		String fileName = null;
		ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) apiRequest.inputData.getFileList();
		// Slots follow the file order; a failed file in a single-file upload leaves its slot null,
		// so the response data is null.
		JSONObject[] fileObjects = new JSONObject[fileList.size()];
		EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(fileList.size() == 1 ? "image" : "images");
		List<EntityMessages> entityMessagesList = new ArrayList<>();
		for (int index = 0; index < fileList.size(); index++) {
			UploadedFileItem uploadedFileItem = fileList.get(index);
			fileName = uploadedFileItem.getDiskFileItem().getName();
			EntityMessages entityMessages = new EntityMessages();
			if (uploadedFileItem.getException() != null) {
				// All three validation codes give the same invalid-file message, with the file
				// name as its argument.
				if ("INVALID_FILE_EXTENSION".equals(uploadedFileItem.getException().getErrorCode()) ||
						"UNMATCHED_FILE_CONTENT_TYPE".equals(uploadedFileItem.getException().getErrorCode()) ||
						"EMPTY_FILE_NOT_ALLOWED".equals(uploadedFileItem.getException().getErrorCode())) {
					entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.INVALID_FILE.getCode()), new Object[]{fileName});
				}else if ("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(uploadedFileItem.getException().getErrorCode())) {
					entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILE_SIZE_EXCEEDED.getCode()), new Object[]{fileName});
				} else if ("MORE_THAN_MAX_LENGTH".equals(uploadedFileItem.getException().getErrorCode())) {
					entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILE_NAME_EXCEEDS_MAX_LENGTH.getCode()), new Object[]{fileName});
				} else if ("VIRUS_DETECTED".equals(uploadedFileItem.getException().getErrorCode())) {
					// The virus message is a fixed key and carries no file name.
					entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.av.scan.error.message");
				} else {
					// Any other upload error is reported through the exception itself.
					entityMessages.addFailure(uploadedFileItem.getException());
				}
				entityMessagesList.add(entityMessages);
				// With several files, a failed one still gets an object holding only its
				// file_name, so the client can tell which entry failed.
				if(fileList.size() > 1) {
					JSONObject fileObject = new JSONObject();
					fileObject.put("file_name", fileName);
					fileObjects[index] = fileObject;
				}
			} else {
				entityMessages.addMessageObj(new Message());
				entityMessagesList.add(entityMessages);
				// The request's entity name picks the temporary folder and the detected content
				// type is passed through into the returned object.
				fileObjects[index] = getInlineImgTempFolderDetails(apiRequest.entity.getName(),
						uploadedFileItem.getUploadedFile(), fileName, apiRequest.userId,uploadedFileItem.getDetectedContentType());
			}
		}
		// A single file is returned as an object, several as an array.
		if (fileObjects.length == 1) {
			entityOrRelationshipResponse.setData(fileObjects[0]);
		} else {
			entityOrRelationshipResponse.setData(fileObjects);
		}
		entityOrRelationshipResponse.addMessages(entityMessagesList);
		return entityOrRelationshipResponse;
	}
	
	/**
	 * Builds the record's folder path from the innermost entity outward by recursing through the
	 * navigation parents. Each level with a reference field prepends "<dir>/<id>/" (or "<dir>/"
	 * without an id); the outermost level, reached when navInfo is null, also adds a leading
	 * separator. Example with "/" as separator: note 7 under request 5 with path "" gives
	 * "Notes/7/", then the call for request 5 with no further parent gives
	 * "/WorkOrder/5/Notes/7/". With an empty path the result ends in a separator, which callers
	 * rely on to append a file name.
	 */
	public String constructFilePath(NavigationInfo navInfo,Entity entity, Long id, String path) throws SDPAPIException {	
		if (navInfo == null) {
			String entityDir;
			if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName()))
				entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
			else 
				entityDir = entity.getName();
			String entityPath =  File.separator + entityDir;
			if(entityPath.trim().isEmpty()) {
				entityPath = File.separator;
			}
			if (id != null)
				path = entityPath + File.separator + id.toString()+ File.separator + path;
			else
				path = entityPath + File.separator + path;
			return path;
		}
		
		Entity parentEntity = navInfo.getParentEntity();
		Long parentEntityId = navInfo.getParentId();
		Field relField = navInfo.getRefField();
		// Without a reference field this level adds nothing, and the path passes unchanged to the
		// parent.
		if (relField != null) {
			String entityDir;
			if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName())) {
				entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
			}
			else
				entityDir = entity.getName();
			if (id != null){
				path = entityDir + File.separator + id.toString() + File.separator + path;
			}
			else{
				path = entityDir + File.separator + path;
			}
		}
		return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path);
	}

	/**
	 * The image name is passed as the whole data, so on success it is replaced by the new URL. The
	 * result is true only when the API URL form was produced, which needs an entity in
	 * entityVsImgExpiryTimeMap and an image field; a copy that got an /inlineimages/ URL returns
	 * false.
	 */
	public boolean moveImgToPermanentFolder(Entity entity, Long entityId,Field field, NavigationInfo navigationInfo, String imgMame,boolean deleteTempFile) throws Exception {

		String path = updateImageURLInData(imgMame, entity, entityId, field, navigationInfo, new JSONArray().put(imgMame),deleteTempFile);
		return path.startsWith("/api/v3/");
	}

	/**
	 * For each name in images, finds the source file, copies it into the record's permanent
	 * folder, for image fields writes resized copies, and replaces the old reference in data with
	 * the new URL. A name that fails a check or throws is logged and skipped, leaving its
	 * reference in data unchanged.
	 */
	public String updateImageURLInData(String data, Entity entity, Long entityId,Field field, NavigationInfo navigationInfo, JSONArray images,boolean deleteTempFile) throws Exception{
		logger.log(Level.FINE,"Data : {0}, Entity : {1}, Images : {2}, Entity Id : {3}, delete temp : {4}",
				new Object[]{data, entity, images, entityId, deleteTempFile});
		// The temporary folder is per user, so only images the current user uploaded are found
		// there.
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		// Relative record folder, starting and ending with a separator; it is used both for the
		// destination and for the /inlineimages/ URL.
		String constructedFilePath = constructFilePath(navigationInfo, entity, entityId, "");
		String entityName;
		if (IMAGES_DIRECTORY_MAP.containsKey(entity.getName()))
		{
			entityName = IMAGES_DIRECTORY_MAP.get(entity.getName());
		}
		else
		{
			entityName = entity.getName();
		}

		if(images != null){
			List<String> imgUrlsInContent = null;
			// The HTML's image URLs are collected once so each name can be matched to its src.
			if(field.isHtml()){
				imgUrlsInContent = HtmlParser.getInstance().getInlineImageUrls(data);
			}

			for(int i = 0; i < images.length(); i++) {
				try {
					String imageName = images.getString(i);
					String imgUrl = null;
					// Matches the folder getInlineImgTempFolderDetails writes to, so the unique
					// names it returns resolve here.
					String tempDir = SYS_ROOT_DIR+"inline"+File.separator+ entityName + File.separator + userId;
					String tempPath = tempDir + File.separator + imageName;
					File localFile = new File(tempPath);
					// Canonical paths resolve ".." and links, so a name pointing outside the
					// user's temporary folder is skipped.
					if(!isWithinDirectory(localFile, tempDir)){
						logger.log(Level.SEVERE, imageName+": image name does not refer to the temporary image folder");
						continue;
					}
					// A missing temporary file ends the attempt for image fields; HTML fields look
					// for the image among the content's URLs instead.
					if(!localFile.exists()){
						if(field.isImage()){
							logger.log(Level.SEVERE, imageName+": image does not exist in the path for moving to permanent folder");
							continue;
						}else{
							//ForHTML field we are getting multiple image src, So we need to find the respective src and check the existence
							imgUrl = getImageUrl(imgUrlsInContent, imageName);
							if(StringUtils.isEmpty(imgUrl)){
								logger.log(Level.SEVERE, "could not find "+imageName+" in the html content");
								continue;
							}
							// Only images already stored under inlineimages (per the log, template
							// images) are accepted; the URL is appended to the root directory with
							// slashes converted for the platform.
							if(imgUrl.contains("/inlineimages/")){
								tempPath = SDDataManager.getInstance().getRootDir() + (File.separator.equals("/") ? imgUrl : imgUrl.replace("/", File.separator));
								localFile = new File(tempPath);
								if(!isWithinDirectory(localFile, SDDataManager.getInstance().getRootDir() + "inlineimages")){
									logger.log(Level.SEVERE, imageName+": inline image url does not refer to the inline images folder");
									continue;
								}
								if(!localFile.exists()){
									logger.log(Level.SEVERE, imageName+": inline image does not exist in the path for moving to permanent folder");
									continue;
								}
							}else{
								logger.log(Level.SEVERE, imageName+" in html content is not from template");
								continue;
							}
						}
					}

					// mkdirs creates any missing level of the record's path; the copy keeps the
					// source's name, such as the unique name given at upload.
					String finalPath=SDDataManager.getInstance().getRootDir() + "inlineimages" + constructedFilePath;
					File newFilePath = new File(finalPath);
					newFilePath.mkdirs();
					File newFile = new File(finalPath + localFile.getName());
					// The source is copied, not moved; it is removed further down only when
					// deleteTempFile allows.
					FileUtils.copyFile(localFile, newFile);
					logger.log(Level.INFO, "inline image copied from temporary to permanent folder");
					if(field.isImage()) {
						ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(entity.getName());
						if (uploadEntity != null) {
							BufferedImage bufferedImage = ImageIO.read(localFile);
							// Resized copies are named "<first part>_<width>x<height>.<second
							// part>": "ab12.png" with 48x48 becomes "ab12_48x48.png" in the same
							// folder.
							String[] strings = newFile.getName().split("\\.");
							for (int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
								int width = uploadEntity.dimensions[d].width;
								int height = uploadEntity.dimensions[d].height;
								ImageUtil.getInstance().resizeAndWrite(bufferedImage, width, height, finalPath + strings[0] + "_" + width + "x" + height + "." + strings[1]);
							}
						}
					}

					String newUrl;
					// URL built from the current request: reqPath "/users/4" gives
					// "/api/v3/users/4/_images?name=ab12.png"; when the request has no entity id,
					// as for reqPath "/users" with new id 9, the id is added, giving
					// "/api/v3/users/9/_images?name=ab12.png".
					if(isImageAPIUsed(entity.getName()) && field.isImage()) {
						APIRequest apiRequest = APIContext.getAPIRequest();
						newUrl = apiRequest.reqPath;
						if (newUrl == null) {
							newUrl = APIFrameworkUtil.constructPath(navigationInfo, apiRequest.entity, apiRequest.entityId, "", apiRequest.firstTokenInPath, false);
						} else {
							newUrl = newUrl + "/";
						}
						if(apiRequest.entityId == null){
							newUrl = newUrl + entityId + "/";
						}
						newUrl = "/api/v3" + newUrl + "_images?name=" + newFile.getName();
					} else{
						// Static URL "/inlineimages/<record path><name>", always with forward
						// slashes whatever the platform separator.
						newUrl = File.separator + "inlineimages" + constructedFilePath + localFile.getName();
						if(!File.separator.equals("/")) {
							newUrl = newUrl.replace(File.separator, "/");
						}
					}
					// For HTML the src located earlier is reused; if the temporary file existed,
					// the src is found now by name. replaceAll changes every occurrence in data.
					if(field.isHtml()){
						if(imgUrl == null) {
							imgUrl = getImageUrl(imgUrlsInContent, imageName);
						}
						data = data.replaceAll(JSUtil.getEscapedString(imgUrl), JSUtil.getEscapedString(newUrl));
					}else{
						data = data.replaceAll(JSUtil.getEscapedString(imageName), JSUtil.getEscapedString(newUrl));
					}
					// A source that came from inlineimages is never deleted, so permanent template
					// images stay in place.
					if(deleteTempFile && !tempPath.contains(File.separator+"inlineimages"+File.separator)) {
						boolean isDeleted = localFile.delete();
						logger.log(Level.INFO, "temporary image deletion "+(isDeleted ? "is successful" : "failed"));
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while transferring image data", e);
				}
			}
		}
		return data;
	}

	/**
	 * Returns the first URL containing the name as a substring, or null.
	 */
	private String getImageUrl(List<String> imgUrls, String imageName){
		for(String url :imgUrls){
			if(url.contains(imageName)){
				return url;
			}
		}
		return null;
	}

	/**
	 * An entity counts as using the image API exactly when it has an expiry time.
	 */
	private boolean isImageAPIUsed(String entityName) {
		return entityVsImgExpiryTimeMap.get(entityName) != null;
	}

	private boolean isWithinDirectory(File file, String dirPath) throws IOException {
		// Appending the separator stops a sibling with the same prefix from matching, e.g.
		// ".../User/55/x" against ".../User/5", and excludes the directory itself.
		return file.getCanonicalPath().startsWith(new File(dirPath).getCanonicalPath() + File.separator);
	}


	/**
	 * Deletes depth-first, so each subdirectory is emptied before its own delete is tried; the
	 * directory passed in is left in place.
	 */
	private void deleteDirectoryContents(File directory) throws Exception
	{
		File files[] = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectoryContents(file);
			}
			file.delete();
		}
	}

	/**
	 * Removes the record's whole permanent image folder; because constructFilePath nests child
	 * records under their parent's path, the folders of its sub-records go with it. Results of the
	 * deletes are not checked.
	 */
	public void deleteHTMLContent(NavigationInfo navigationInfo,Entity entity,Long id) throws Exception {

		String dirPath = InlineImageUtil.getInstance().constructFilePath(navigationInfo, entity, id, "");

		File directory = new File(SDDataManager.getInstance().getRootDir() + "inlineimages" + dirPath);
		if (directory.exists()) {
			if (directory.isDirectory()) {
				InlineImageUtil.getInstance().deleteDirectoryContents(directory);
			}
			directory.delete();
		}
	}

	/**
	 * Returns false both when the file is absent and when deletion fails.
	 */
	public boolean deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			return file.delete();
		return false;
	}

	 public APIResult getImageResponse(String fileName, Entity entity, Long entityId,NavigationInfo navigationInfo) throws Exception {
		 FileResponse fileResponse = new FileResponse(entity.getName());
		 fileResponse.setFileName(fileName);
		// Same folder that updateImageURLInData copied into, so a name returned there resolves
		// here.
		String dirPath = SDDataManager.getInstance().getRootDir() + "inlineimages" + InlineImageUtil.getInstance().constructFilePath(navigationInfo,entity,entityId,"");
		String filePath = dirPath + fileName;
		File file = new File(filePath);
		// Both the missing file and a name escaping the folder raise the same 4007 error, so the
		// caller cannot tell the two apart.
		if(!file.exists()){
			throw new SDPAPIException(4007);
		}
		// the requested name must not lead outside the entity's image directory
		if(!file.getCanonicalPath().startsWith(new File(dirPath).getCanonicalPath() + File.separator)){
			throw new SDPAPIException(4007);
		}
		fileResponse.setFilePath(file.getCanonicalPath());
		return new APIResult(fileResponse);
	}

	/**
	 * The key that opens a record's images to the user (their links' "key" parameter): the entity's
	 * name, the record's id, the user's id (none: any user) and the key's expiry, comma-separated and
	 * encrypted, as the images operation (DefaultEntityHandler) reads it.
	 */
	public String getImageToken(String entityName, Long entityId, Long userId) {
		// Example plaintext: "request,5,3,<expiry>", or "request,5,,<expiry>" with no user; the
		// expiry is 0 for entities without a lifetime in entityVsImgExpiryTimeMap.
		return SDPAPIUtil.encrypt(entityName + "," + entityId + "," + (userId == null ? "" : userId) + "," + getExpiryTimeForImage(entityName));
	}

	public static void setCookieForNonLoginImageAccess(HttpServletResponse response,String moduleName,Long moduleId){
		// The cookie value is the encryption of "<module>_<id>", e.g. "request_5".
		String encryptedKey = SDPAPIUtil.encrypt(moduleName+"_"+moduleId+"");

		Cookie cookie = new Cookie("imageKey",encryptedKey);
		// Browsers send the cookie only with requests under /inlineimages/.
		cookie.setPath("/inlineimages/");
		cookie.setMaxAge(30); //expires after 30 seconds
		response.addCookie(cookie);
	}

	/**
	 * Copies the uploaded file into SYS_ROOT_DIR/inline/<entity folder>/<userId> under a fresh
	 * random name and describes it as JSON; the source file is left as it is. content-url is the
	 * same location as a web path below webapps/ROOT.
	 */
	public JSONObject getInlineImgTempFolderDetails(String entityName, File file, String fileName, Long userId,String contentTypeDetected)
			throws Exception {
		String uniqueFileName = null;
		fileName=SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		// "Photo.PNG" becomes "<32 hex digits>.png"; a name without a dot gives lastIndexOf -1, so
		// the whole name becomes the extension ("scan" gives "<hex>.scan").
		int dotIdx = fileName.lastIndexOf(".");
		String ext = fileName.substring(dotIdx + 1);
		uniqueFileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + ext.toLowerCase();

		String imagesDirForEntity = entityName;
		if (IMAGES_DIRECTORY_MAP.containsKey(entityName))
			imagesDirForEntity = IMAGES_DIRECTORY_MAP.get(entityName);
		imagesDirForEntity=SecurityUtil.getInstance().removeDirectoryTraversalChars(imagesDirForEntity);
		// Must agree with the temporary folder updateImageURLInData later reads from.
		String filePath = SYS_ROOT_DIR+"inline"+File.separator+imagesDirForEntity + File.separator + userId;
		File imgDir = new File(filePath);
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		File uploadedFile = new File(filePath + File.separator + uniqueFileName);
		FileUtils.copyFile(file, uploadedFile);				
		JSONObject fileObject = new JSONObject();
		// file_name is the original name after traversal characters are removed; unique_file_name
		// is what later calls must pass to find the file.
		fileObject.put("file_name", fileName);
		fileObject.put("unique_file_name", uniqueFileName);
		fileObject.put("content-type", contentTypeDetected);
		fileObject.put("content-url", "/inline/" + imagesDirForEntity + "/" + userId + "/" + uniqueFileName);
		return fileObject;
	}

	/** The MediaDetails rows of the images, each with its file (FileInfo). */
	public DataObject getImageDO(ArrayList<Long> mediaIds) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("MediaDetails"));
		query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
		query.addSelectColumn(Column.getColumn("FileInfo", "*"));
		// The left join keeps media rows that have no FileInfo row; the IN criteria takes all
		// requested ids at once.
		query.addJoin(new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(new Long[0]), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The FileInfo row of the file in the data object, or null. */
	public static Row getFileRow(DataObject mediaDO, Long fileId) throws Exception {
		return mediaDO.getRow("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL));
	}

	/** A stored media path made absolute: a relative one is under the server's home. */
	public static String getAbsolutePath(String path) {
		if (path == null || new File(path).isAbsolute()) {
			return path;
		}
		// Example: "inlineimages/a/../b.png" becomes "<root>/inlineimages/b.png"; null and
		// absolute paths are returned as given.
		return new File(SDDataManager.getInstance().getRootDir(), path).toPath().normalize().toFile().getAbsolutePath();
	}

	/**
	 * The content with the images it links to (/api/v3/&lt;entity&gt;/&lt;id&gt;/images/&lt;id&gt;)
	 * moved to the record of the URL path (as "problems/5/notifications"): each link then reads
	 * the image through that record.
	 */
	public String updateInlineMediaModule(String content, String urlPath, Long userId) {
		if (content == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		// Only the link text is rewritten; no file is touched, and URLs not matching the pattern
		// (lower-case letters, digits, underscore in the name) stay as they are.
		java.util.regex.Matcher matcher = INLINE_IMAGE_URL_PATTERN.matcher(content);
		while (matcher.find()) {
			String url = matcher.group();
			// "/api/v3/requests/5/images/34" with urlPath "problems/5/notifications" becomes
			// "/api/v3/problems/5/notifications/images/34"; userId is only logged.
			String moved = "/api/v3/" + urlPath + url.substring(url.lastIndexOf("/images/"));
			logger.log(Level.FINE, "Inline image {0} of user {1} moved to {2}", new Object[]{url, userId, moved});
			// quoteReplacement makes any "$" or "\" in urlPath literal instead of a group
			// reference.
			matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(moved));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The media (an inline image) as a bean: its id, file id and stored path; null when there is
	 * no such media.
	 */
	public com.calvodex.sdpod.v3api.bean.EntityBeanObject getMediaBean(Long mediaId) throws Exception {
		// getImageDO takes an ArrayList, so the single id is wrapped in one.
		DataObject mediaDO = getImageDO(new ArrayList<>(java.util.Collections.singletonList(mediaId)));
		Row media = mediaDO.getFirstRow("MediaDetails");
		if (media == null) {
			return null;
		}
		Row file = getFileRow(mediaDO, (Long) media.get("FILEID"));
		com.calvodex.sdpod.v3api.bean.EntityBeanObject bean = new com.calvodex.sdpod.v3api.bean.EntityBeanObject();
		bean.put("id", mediaId);
		bean.put("file_id", media.get("FILEID"));
		// path is "" when the media has no FileInfo row or the row has no PATH.
		bean.put("path", file == null || file.get("PATH") == null ? "" : file.get("PATH"));
		return bean;
	}

	/**
	 * Uploads an image file for the entity at the URL ("/requests/images"): it is kept in the
	 * entity's folder of uploaded images, and the answer's data gives its content-url.
	 */
	public EntityOrRelationshipResponse uploadImage(String entityImagesURL, File file, Long userId) throws Exception {
		// "/requests/5/notes/images" loses the trailing "/images" and splits into "", "requests",
		// "5", "notes".
		String[] parts = entityImagesURL.replaceFirst("/images$", "").split("/");
		String entityName = null;
		for (int i = parts.length - 1; i >= 0 && entityName == null; i--) {
			// Walks from the end, skipping empty and numeric segments, so the innermost segment
			// Entity.getByPath resolves names the entity; "notes" is tried before "requests".
			Entity entity = parts[i].isEmpty() || parts[i].matches("[0-9]+") ? null : Entity.getByPath("/" + parts[i]);
			entityName = entity == null ? null : entity.getName();
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("image");
		EntityMessages messages = new EntityMessages();
		// No resolvable segment gives a 4007 failure and no data.
		if (entityName == null) {
			messages.addFailure(new SDPAPIException(4007));
		} else {
			// The file's own name is used, and the content type is whatever Files.probeContentType
			// reports for the path, possibly null.
			response.setData(getInlineImgTempFolderDetails(entityName, file, file.getName(), userId, java.nio.file.Files.probeContentType(file.toPath())));
			messages.addMessageObj(new Message());
		}
		response.addMessages(messages);
		return response;
	}

	/**
	 * The HTML content of the entity's field in the data object, with the images it links to moved
	 * to the record of the URL path (updateInlineMediaModule): the rows of the data object that hold
	 * the content in the field's column and refer to the entity's id (&lt;ENTITY&gt;ID) get it.
	 */
	public static void handleHTMLContent(DataObject dataObject, String entityName, Long entityId, String fieldName, Long userId, String content, String urlPath) throws Exception {
		// Column names come from the names: field "description" of entity "request" gives
		// DESCRIPTION and REQUESTID.
		String contentColumn = fieldName.toUpperCase();
		String idColumn = entityName.toUpperCase() + "ID";
		// The leading slash is dropped because updateInlineMediaModule already puts "/api/v3/"
		// before the path.
		String moved = getInstance().updateInlineMediaModule(content, urlPath.replaceFirst("^/", ""), userId);
		for (Object table : dataObject.getTableNames()) {
			java.util.Iterator<?> rows = dataObject.getRows((String) table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// A row changes only if it has both columns, its id equals entityId (a Long) and
				// its content equals the given content exactly; with null content no row changes.
				if (row.getColumns().contains(contentColumn) && row.getColumns().contains(idColumn) && entityId.equals(row.get(idColumn)) && content != null && content.equals(row.get(contentColumn))) {
					row.set(contentColumn, moved);
					dataObject.updateRow(row);
				}
			}
		}
	}
}
