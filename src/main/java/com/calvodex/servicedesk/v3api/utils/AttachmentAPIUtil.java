package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;

/**
 * The attachments of the v3 API: where their files are kept (paths relative to the server's bin
 * folder, as the product stores them), their SDeskAttachment rows, the password-protected zip
 * copies made under the help desk's AttachmentAuthConfig key, and files uploaded to an entity.
 */
public class AttachmentAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(AttachmentAPIUtil.class.getName());
	/** The content URL of an attachment, as the forms give it: /api/v3/attachments/<id>. */
	public static final java.util.regex.Pattern ATTACHMENT_URL_PATTERN = java.util.regex.Pattern.compile("/api/v3/attachments/[0-9]+");

	private static AttachmentAPIUtil instance = null;

	public static synchronized AttachmentAPIUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AttachmentAPIUtil();
		}
		return instance;
	}

	/**
	 * A stored attachment path made absolute: relative paths ("../fileAttachments/...") are read
	 * from the server's bin folder.
	 */
	public String getAbsolutePath(String path)
	{
		if (path == null || new File(path).isAbsolute())
		{
			return path;
		}
		File bin = new File(System.getProperty("server.home", "server"), "bin");
		return new File(bin, path).toPath().normalize().toFile().getAbsolutePath();
	}

	/**
	 * The password-protected zip copy of an attachment file.
	 */
	public String getPasswordProtectedFileName(String filePath)
	{
		return filePath + ".zip";
	}

	/** Whether the attachment is kept as its password-protected zip copy. */
	public boolean isPasswordProtectedZipFileExist(String filePath)
	{
		return new File(getPasswordProtectedFileName(filePath)).exists();
	}

	/**
	 * The AttachmentAuthConfig id the current help desk protects its attachments with; null when
	 * it has none.
	 */
	public Long getAuthenticationIDForHelpDesk() throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ESMSecureAttachmentConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		DataObject dataObject = ResourcesUtil.getInstance().get("ESMSecureAttachmentConfig", criteria);
		if (!dataObject.containsTable("ESMSecureAttachmentConfig"))
		{
			return null;
		}
		return dataObject.getFirstRow("ESMSecureAttachmentConfig").getLong("AUTHENTICATIONID");
	}

	/**
	 * The key of that AttachmentAuthConfig row; null when there is none.
	 */
	public String getSecureAttachmentPassword(Long authenticationID) throws Exception
	{
		if (authenticationID == null)
		{
			return null;
		}
		DataObject dataObject = ResourcesUtil.getInstance().get("AttachmentAuthConfig", new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), authenticationID, QueryConstants.EQUAL));
		if (!dataObject.containsTable("AttachmentAuthConfig"))
		{
			return null;
		}
		return dataObject.getFirstRow("AttachmentAuthConfig").getString("AUTHENTICATIONKEY");
	}

	/**
	 * Unpacks the password-protected zip copy of the file beside it; false when there is no zip
	 * copy (the file is kept plain).
	 */
	public Boolean unzipPasswordProtectedAttachment(String filePath, Long authenticationID) throws Exception
	{
		File zip = new File(getPasswordProtectedFileName(filePath));
		if (!zip.exists())
		{
			return false;
		}
		ZipFile zipFile = new ZipFile(zip);
		if (zipFile.isEncrypted())
		{
			String password = getSecureAttachmentPassword(authenticationID);
			if (password == null)
			{
				throw new SDPAPIException(4002);
			}
			zipFile.setPassword(password);
		}
		zipFile.extractAll(new File(filePath).getParent());
		return true;
	}

	/**
	 * Deletes the file; true when it is gone.
	 */
	public boolean deleteAttachmentFile(String filePath)
	{
		File file = new File(filePath);
		return !file.exists() || file.delete();
	}

	public boolean deleteAttachmentFile(File file)
	{
		return deleteAttachmentFile(file.getPath());
	}

	/**
	 * The file that an upload kept as the attachment (its SDeskAttachment row); throws when there
	 * is no such attachment.
	 */
	public File getUploadedTmpFile(long attachmentId, Long userId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
		if (!dataObject.containsTable("SDeskAttachment"))
		{
			throw new SDPAPIException(4007, "attachment_id");
		}
		return new File(getAbsolutePath(dataObject.getFirstRow("SDeskAttachment").getString("ATTACHMENTPATH")));
	}

	/**
	 * The text of a description kept as an attachment file (UTF-8); its password-protected copy is
	 * unpacked for the read and the unpacked file deleted after. Empty when there is no such file.
	 */
	public String readDescriptionAsAttachment(Long attachmentId) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(attachmentId);
		DataObject dataObject = getSDeskAttachmentAsDO(ids);
		if (!dataObject.containsTable("SDeskAttachment"))
		{
			return "";
		}
		Row row = dataObject.getFirstRow("SDeskAttachment");
		String filePath = getAbsolutePath(row.getString("ATTACHMENTPATH"));
		boolean unpacked = isPasswordProtectedZipFileExist(filePath) && unzipPasswordProtectedAttachment(filePath, row.getLong("AUTHENTICATIONID"));
		try
		{
			File file = new File(filePath);
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
		}
		finally
		{
			if (unpacked)
			{
				deleteAttachmentFile(filePath);
			}
		}
	}

	/**
	 * The SDeskAttachment rows of those ids.
	 */
	public DataObject getSDeskAttachmentAsDO(ArrayList<Long> attachmentIds) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(new Long[0]), QueryConstants.IN);
		return DataAccessUtil.getInstance().get("SDeskAttachment", criteria);
	}

	/**
	 * Keeps the files uploaded with the call as attachments of the entity (under
	 * fileAttachments/&lt;entity&gt;[/&lt;id&gt;]), one SDeskAttachment row each, and answers
	 * their ids, names and sizes.
	 */
	public APIResult handleAttachments(InputData inputData, NavigationInfo navigationInfo, Entity entity) throws Exception
	{
		List<?> files = inputData.getFileList();
		if (files == null || files.isEmpty())
		{
			throw new SDPAPIException(4001);
		}
		JSONObject[] attachments = new JSONObject[files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			UploadedFileItem file = (UploadedFileItem) files.get(i);
			attachments[i] = toJSON(keepAttachment(file.getUploadedFile(), file.getFileName(), entity, inputData.getEntityId()), new JSONObject());
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("attachments");
		response.setData(attachments);
		return new APIResult(response);
	}

	/**
	 * Keeps one file (named fileName, else by its own name) as an attachment of the entity's
	 * record; the answer holds the attachment (id, name, size) as a bean of the entity.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, String fileName, NavigationInfo navigationInfo, Entity entity, Long entityId, Field attachmentField, Long userId, String description) throws Exception
	{
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(attachmentField != null ? attachmentField.getName() : "attachment");
		EntityMessages messages = new EntityMessages();
		try
		{
			if (file == null || !file.isFile())
			{
				throw new SDPAPIException(4001, "file");
			}
			EntityBeanObject bean = new EntityBeanObject();
			bean.setEntity(entity);
			response.setData(toJSON(keepAttachment(file, fileName, entity, entityId), bean));
			messages.addMessageObj(new Message());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Attachment " + file + " could not be kept", e);
			messages.addFailure(e);
		}
		response.addMessages(messages);
		return response;
	}

	/**
	 * Copies the attachments of those ids (their files and SDeskAttachment rows) as attachments
	 * of the entity's record; the answer holds the copies (id, name, size) in the order of the ids,
	 * or the failure.
	 */
	public APIResult handleAttachments(List<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId, String fieldName) throws Exception
	{
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(fieldName);
		EntityMessages messages = new EntityMessages();
		try
		{
			JSONObject[] copies = new JSONObject[attachmentIds.size()];
			for (int i = 0; i < copies.length; i++)
			{
				copies[i] = toJSON(keepAttachment(getUploadedTmpFile(attachmentIds.get(i), userId), null, entity, entityId), new JSONObject());
			}
			response.setData(copies);
			messages.addMessageObj(new Message());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Attachments " + attachmentIds + " could not be copied", e);
			messages.addFailure(e);
		}
		response.addMessages(messages);
		return new APIResult(response);
	}

	private Row keepAttachment(File source, String fileName, Entity entity, Long entityId) throws Exception
	{
		String name = new File(fileName != null ? fileName : source.getName()).getName();
		String folder = ".." + File.separator + "fileAttachments" + File.separator + (entity != null ? entity.getName() : "common");
		if (entityId != null)
		{
			folder = folder + File.separator + entityId;
		}
		File directory = new File(getAbsolutePath(folder));
		directory.mkdirs();
		String storedName = name;
		for (int n = 1; new File(directory, storedName).exists() || isPasswordProtectedZipFileExist(new File(directory, storedName).getPath()); n++)
		{
			storedName = n + "_" + name;
		}
		Files.copy(source.toPath(), new File(directory, storedName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("ATTACHMENTNAME", name);
		row.set("ATTACHMENTPATH", folder + File.separator + storedName);
		row.set("ATTACHMENTSIZE", source.length());
		// An upload for no record yet (an import's file) is the user's, for the entity's module.
		row.set("ATTACHEDBY", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
		row.set("MODULE", entity != null ? entity.getName() : null);
		row.set("IS_ENTITY_ASSOCIATED", entityId != null);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
		return row;
	}

	private JSONObject toJSON(Row row, JSONObject json)
	{
		return json.put("id", String.valueOf(row.get("ATTACHMENTID"))).put("name", row.get("ATTACHMENTNAME")).put("size", String.valueOf(row.get("ATTACHMENTSIZE")));
	}

	/** The names a kept attachment file may have: no path separators, reserved or control characters. */
	private static final java.util.regex.Pattern FILENAME_PATTERN = java.util.regex.Pattern.compile("[^\\\\/:*?\"<>|\\p{Cntrl}]{1,255}");

	public java.util.regex.Pattern getFilenameRegex()
	{
		return FILENAME_PATTERN;
	}

	/**
	 * Keeps the content as an uploaded attachment of no record yet (under fileAttachments/upload,
	 * its SDeskAttachment row not associated), attached by the user; returns its id.
	 */
	public Long addUploadedAttachment(String fileName, byte[] content, Long userId) throws Exception
	{
		String name = new File(fileName).getName();
		String folder = ".." + File.separator + "fileAttachments" + File.separator + "upload" + File.separator + System.nanoTime();
		File directory = new File(getAbsolutePath(folder));
		directory.mkdirs();
		Files.write(new File(directory, name).toPath(), content);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("ATTACHMENTNAME", name);
		row.set("ATTACHMENTPATH", folder + File.separator + name);
		row.set("ATTACHMENTSIZE", (long) content.length);
		row.set("ATTACHEDBY", userId);
		row.set("IS_ENTITY_ASSOCIATED", Boolean.FALSE);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
		return (Long) row.get("ATTACHMENTID");
	}

	/**
	 * A copy of the attachment's file, in a folder of its own under the system's temporary
	 * folder, to be read and then given to deleteTmpFile.
	 */
	public File getUploadedTmpFile(Long attachmentId) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(attachmentId);
		DataObject dataObject = getSDeskAttachmentAsDO(ids);
		if (!dataObject.containsTable("SDeskAttachment"))
		{
			throw new SDPAPIException(4007, "attachment");
		}
		Row row = dataObject.getFirstRow("SDeskAttachment");
		File directory = Files.createTempDirectory("attachment").toFile();
		File copy = new File(directory, row.getString("ATTACHMENTNAME"));
		Files.copy(new File(getAbsolutePath(row.getString("ATTACHMENTPATH"))).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	/**
	 * The rule that an uploaded file must meet, from the attachment settings: not empty, at most
	 * the largest attachment's size, its extension not refused by the black or white list (unless
	 * all files are allowed). The request is null for a file that an integration received.
	 */
	public com.adventnet.iam.security.UploadFileRule getUploadFileRule(javax.servlet.http.HttpServletRequest request, String fileName, String fieldName, boolean allowAllFiles) throws Exception
	{
		com.adventnet.servicedesk.utils.ServiceDeskUtil sdUtil = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance();
		String blackOrWhite = sdUtil.getAttachmentConfigParamValue("BlackList_Or_WhiteList");
		String extensions = sdUtil.getAttachmentConfigParamValue("FileExtensions");
		String[] disallowedExtensions = null;
		if (!allowAllFiles && blackOrWhite != null && !blackOrWhite.isEmpty() && extensions != null && !extensions.isEmpty()
				&& sdUtil.validateFileExtension(fileName, extensions) != "WHITELIST".equalsIgnoreCase(blackOrWhite))
		{
			disallowedExtensions = new String[] {fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()};
		}
		com.adventnet.iam.security.UploadFileRule uploadFileRule = new com.adventnet.iam.security.UploadFileRule(fieldName, "type_restriction",
				Long.parseLong(sdUtil.getFileAttachmentSize()) * 1024, null, disallowedExtensions, null);
		uploadFileRule.setAllowEmptyFile(false);
		return uploadFileRule;
	}

	/** A new folder of its own under the system's temporary folder, for a file being received. */
	public String getUniqueAttachmentTempDirectory() throws java.io.IOException
	{
		return Files.createTempDirectory("attachment").toFile().getAbsolutePath();
	}

	/** Deletes an uploaded file once it has been read (a copy made by getUploadedTmpFile with its folder). */
	public static boolean deleteTmpFile(File file) throws java.io.IOException
	{
		Files.deleteIfExists(file.toPath());
		File directory = file.getParentFile();
		if (directory != null && directory.getName().startsWith("attachment"))
		{
			Files.deleteIfExists(directory.toPath());
		}
		return !file.exists();
	}

	/** The module that attachments of the entity are kept under: the entity's name. */
	public static String getModuleName(Entity entity, NavigationInfo navigationInfo)
	{
		return entity.getName();
	}

	/** Associates uploaded attachments with a module, attached by the user. */
	public void updateAttachmentModule(ArrayList<Long> attachmentIds, String module, Long userId) throws Exception
	{
		DataObject dataObject = getSDeskAttachmentAsDO(attachmentIds);
		java.util.Iterator rows = dataObject.getRows("SDeskAttachment");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			row.set("MODULE", module);
			row.set("ATTACHEDBY", userId);
			row.set("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
			dataObject.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * Keeps the attachment's file only as its password-protected zip (the key of the help desk's
	 * secure attachment setting), noting that setting on its row; a help desk without one keeps it
	 * plain.
	 */
	public void makePasswordProtectedAttachment(String filePath, Long attachmentId) throws Exception
	{
		Long authenticationID = getAuthenticationIDForHelpDesk();
		String password = getSecureAttachmentPassword(authenticationID);
		File file = new File(filePath);
		if (password == null || !file.isFile())
		{
			return;
		}
		ZipFile zipFile = new ZipFile(getPasswordProtectedFileName(filePath));
		net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_AES);
		parameters.setAesKeyStrength(net.lingala.zip4j.util.Zip4jConstants.AES_STRENGTH_256);
		parameters.setPassword(password);
		zipFile.addFile(file, parameters);
		deleteAttachmentFile(file);
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(attachmentId);
		DataObject dataObject = getSDeskAttachmentAsDO(ids);
		if (dataObject.containsTable("SDeskAttachment"))
		{
			Row row = dataObject.getFirstRow("SDeskAttachment");
			row.set("AUTHENTICATIONID", authenticationID);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}
}
