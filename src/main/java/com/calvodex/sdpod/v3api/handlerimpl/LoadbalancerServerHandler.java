/*
 * Handles the load-balancer app server entity for the REST API. It changes deletion into a
 * per-status workflow and hides rows marked DELETED from selects. It also adds three convenience
 * operations. "export_configuration" builds a password-protected zip of primary-server details and
 * records its checksum. "import_configuration" checks and unpacks that zip on the secondary
 * machine. "upload" is rejected unless the host runs Windows and load balancing is not yet
 * enabled. Add and delete run with an org-admin flag set on the current thread, and the flag is
 * always cleared afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class LoadbalancerServerHandler extends AdminEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(LoadbalancerServerHandler.class.getName());

	public LoadbalancerServerHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		// The primary server can never be deleted through this handler; only secondary rows pass
		// this check.
		Row rowObj = entityDO.getFirstRow("LoadbalancerAppServerDetails");
		if (rowObj.getBoolean("ISPRIMARY"))
		{
			throw new SDPAPIException("mdh.unsupported.operation", 4001);
		}
		Long serverID = rowObj.getLong("ID");
		String name = rowObj.getString("NAME");
		String ip = rowObj.getString("IP_ADDRESS");
		int port = rowObj.getInt("PORT");
		String status = LoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
				
		// The export record and its attachment are removed before the status is checked, so this
		// also happens for statuses that end in an error or do nothing.
		deleteLoadbalancerExportFile(serverID);
		
		// For these statuses the row is kept and only its STATUSID is set to DELETED (a soft
		// delete). The ISPRIMARY = false term keeps the update from ever touching the primary row.
		if ("CONFIGURED".equals(status) || "SYNC_INPROGRESS".equals(status) || "DISCONNECTED".equals(status)|| "SYNC_FAILED".equals(status))
		{
			UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
			uQuery.setUpdateColumn("STATUSID",LoadbalancerUtil.getInstance().getLoadbalancerStatusID("DELETED"));
			Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), false, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("LoadbalancerAppServerDetails", "ID"), serverID, QueryConstants.EQUAL);
			uQuery.setCriteria(cri);
			ResourcesUtil.getInstance().update(uQuery);
			// Only a DISCONNECTED server also has its local secondary configuration removed;
			// CONFIGURED, SYNC_INPROGRESS and SYNC_FAILED rows are only marked.
			if ("DISCONNECTED".equals(status))
			{
				LoadbalancerUtil.getInstance().removeSecondaryServerConfiguration(ip, port, serverID);
			}
		}	
		else if ("CONNECTED".equals(status))
		{
			Long fromServerID = LoadbalancerUtil.getInstance().getCurrentServerID();
			Long toServerID = rowObj.getLong("ID");
			String scheme = rowObj.getString("PROTOCOL");
			
			// A connected secondary must confirm that it dropped its configuration before anything
			// changes locally. If it does not confirm, the call fails with 4004 and the row stays
			// as it was.
			boolean isRemoved = requestToSecondaryForRemoveConfig(toServerID, fromServerID, scheme, name, port);
			if (!isRemoved)
			{
				LOGGER.log(Level.INFO, "Error occurred while deleting the loadbalancer app server.");
				throw new SDPAPIException(4004);
			}
			
			LoadbalancerUtil.getInstance().removeSecondaryServerConfiguration(ip, port, serverID);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("is_appserver_removed", true);
			// After local cleanup, the removed server is sent a "self_down_mode" notice carrying
			// is_appserver_removed = true.
			LoadbalancerUtil.getInstance().notifyToOtherAppServer("self_down_mode", scheme, name, port, jsonObj, null, false, fromServerID, toServerID);
			
			LoadbalancerUtil.getInstance().removeCustomTrustStoreConfiguration(serverID, rowObj.getString("PROTOCOL"));
			// Only the CONNECTED and NOTCONFIGURED branches delete the row itself. Statuses not
			// named in any branch leave the row untouched without an error.
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
		else if ("NOTCONFIGURED".equals(status))
		{
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
		else if ("DELETED".equals(status))
		{
			throw new SDPAPIException("mdh.unsupported.operation", 4001);
		}
		
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// Soft-deleted servers (status DELETED) are excluded from every select. The filter is
		// ANDed onto any criteria the query already has, or used alone if it has none.
		Long statusId = LoadbalancerUtil.getInstance().getLoadbalancerStatusID("DELETED");
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), statusId, QueryConstants.NOT_EQUAL);
					
		Criteria criteria = query.getCriteria();
		criteria = criteria != null ? criteria.and(cri) : cri;
		query.setCriteria(criteria);
	}
	
	@SuppressWarnings("resource")
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		JSONObject userAuditJSON = new JSONObject();
		userAuditJSON.put("module",apiRequest.entity.getName());
		userAuditJSON.put("entityId",apiRequest.entityId);
		if("export_configuration".equals(apiRequest.convenienceOperationName))
		{
			if (SDDataManager.getInstance().isDemoBuild())
			{
				throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4004);
			}
			LoadbalancerUtil.getInstance().checkLbLicense();
			// The audit entry is written before the isEnabled check, so rejected exports are
			// logged too.
			userAuditJSON.put("action","GET");			
			userAuditJSON.put("name","Export Configuration");			
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditJSON, null);
			
			if (!LoadbalancerUtil.getInstance().isEnabled())
			{
				throw new SDPAPIException("mdh.unsupported.operation", 4001);
			}
			
			Long id = apiRequest.entityId;
			Row primaryRowObj = LoadbalancerUtil.getInstance().getPrimaryServerDetails();
			Row secondaryRowObj = LoadbalancerUtil.getInstance().getServerDetailsByID(id);
			// If either the primary row or the requested row is missing, the export is skipped and
			// the request falls through to super.handleOperation.
			if (primaryRowObj != null && secondaryRowObj != null)
			{
				// Only a NOTCONFIGURED secondary can be exported. Any earlier export for it is
				// deleted first, so each server keeps at most the record written below.
				if (!"NOTCONFIGURED".equals(LoadbalancerUtil.getInstance().getLoadbalancerStatusName(secondaryRowObj.getLong("STATUSID"))))
				{
					throw new SDPAPIException("mdh.unsupported.operation", 4004);
				}
				
				deleteLoadbalancerExportFile(id);
				
				String password= PersistenceUtil.generateRandomPassword();
				JSONObject allDetails = getAllDetails();
				allDetails.put("secondaryID", secondaryRowObj.getString("APPSERVER_ID"));
				allDetails.put("secondaryReceiverPort", secondaryRowObj.getInt("TOMCAT_RECEIVER_PORT"));
				allDetails.put("secondaryHostName", secondaryRowObj.getString("NAME"));
				allDetails.put("secondaryIP", secondaryRowObj.getString("IP_ADDRESS"));
				allDetails.put("secondaryPort", secondaryRowObj.getInt("PORT"));
				Long secondaryID = secondaryRowObj.getLong("ID");
				allDetails.put("serverID", secondaryID);
				// The handshake token links this secondary ID to the primary ID, with 8*60*60 =
				// 28800 passed as the third argument. It is stored encrypted inside the JSON.
				String token = LoadbalancerUtil.getInstance().generateHandshakeToken(secondaryID, primaryRowObj.getLong("ID"), 8*60*60);
				allDetails.put("token", CryptoUtil.encrypt(token)); 
				
				byte[] data = allDetails.toString().getBytes(StandardCharsets.UTF_8);
				ByteArrayOutputStream  zippedData = new ByteArrayOutputStream();
				zippedData.write(data);
				// Closing a ByteArrayOutputStream has no effect. The stream is then replaced by
				// the zipped, password-protected version, whose entry uses the "json" extension.
				zippedData.close();
					
				zippedData = ReportUtil.getInstance().zipTheStream(zippedData, password, "json");
				byte[] mdData = zippedData.toByteArray();
				
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(mdData);
				byte[] digestBytes = md.digest();
				
				//converting the byte array into HexString
				StringBuffer sb = new StringBuffer("");
				for (int i = 0; i < digestBytes.length; i++)
				{
					// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
					// so each byte becomes exactly two characters. For example, 0x0a gives "10a",
					// then "0a". The 32 SHA-256 bytes therefore give a 64-character checksum.
					sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				String checksum = sb.toString();
				
				// The zip is staged under server.home/nginx/temp with a fixed name. The outer
				// finally removes it whether or not the attachment step succeeds.
				File fileObj = new File(System.getProperty("server.home") + File.separator +"nginx"+File.separator+"temp"+File.separator +"loadBalancerConfig.zip");
				try
				{
					fileObj.createNewFile(); 
					FileOutputStream outputStream = null;
					try 
					{
						outputStream = new FileOutputStream(fileObj);
						zippedData.writeTo(outputStream);
					}
					finally
					{
						zippedData.close();
						outputStream.close();
					}
				
					EntityOrRelationshipResponse resp = AttachmentUtil.getInstance().handleAttachments(fileObj, null, null, entity, null, null, ServiceDeskUtil.getInstance().getUserId(), "Load Balancer export file");
					if(!MessageType.SUCCESS.equals(resp.getFinalStatus()))
					{
						LOGGER.log(Level.INFO, "Error occurred while exporting loadbalancer app server details.");
						throw new SDPAPIException(4004);
					}
					
					// If no attachment id comes back, nothing is recorded and control falls
					// through to super.handleOperation.
					Long attachID = ((EntityBeanObject) resp.getData()).optLong("id");
					if (attachID != null) 
					{
						DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
						Row row = new Row("LoadbalancerExportConfiguration");
						// The stored checksum is of the exact zipped bytes. The import side hashes
						// the uploaded file the same way and passes that value on for validation.
						row.set("CHECKSUM_VALUE", checksum);
						row.set("APPSERVER_ID", secondaryID);
						row.set("MODIFIED_TIME", System.currentTimeMillis());
						row.set("ATTACHMENT_ID", attachID);
						dObject.addRow(row);
						DataAccessUtil.getInstance().add(dObject);
						JSONObject respObj = new JSONObject();
						// The random password is returned only in this response and is not stored
						// with the export record.
						respObj.put("file_password", password);
						respObj.put("attachment_id", attachID);
						EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
						er.setData(respObj);
						er.addMessages(new EntityMessages());
						return new APIResult(er);
					}
				}
				finally
				{
					if(fileObj.exists())
					{
						fileObj.delete();
					}
				}
			}
		}
		else if ("import_configuration".equals(apiRequest.convenienceOperationName))
		{
			JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.convenienceOperationName);
			File file = null;
			String fileName = null;
			try
			{
			 	file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(inputData.getLong("attachment_id"), apiRequest.userId);
			 	
			 	if (!file.exists()) 
			 	{
					throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
			 	}
			 	
			 	MessageDigest md = MessageDigest.getInstance("SHA-256");
			 	byte[] byteArray = new byte[1024];
		     	// The uploaded file is hashed in 1024-byte chunks. Only bytesCount bytes of each
		     	// read go into the digest, so a short final read does not add stale buffer
		     	// contents.
		     	int bytesCount = 0; 
		       	try (FileInputStream fis = new FileInputStream(file);)
		       	{
					while ((bytesCount = fis.read(byteArray)) != -1) 
					{ 
						md.update(byteArray, 0, bytesCount); 
		     		}  
		       	}
		       	byte[] bytes = md.digest();
		       		
				//converting the byte array into HexString
				StringBuilder sb = new StringBuilder(); 
	       		for(int i=0; i< bytes.length ;i++) 
	       		{ 
	          		sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1)); 
	       		}
			    
				{
					ZipFile zipFile = new ZipFile(file);
					// Unencrypted archives are refused; a valid export is always
					// password-protected.
					if(!zipFile.isEncrypted())
					{
						throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
					}
					
					// The unzip password arrives RSA-encrypted in the request body and is
					// decrypted before it is applied to the archive.
					String password = SecurityUtil.getInstance().decryptDataWithRSA(inputData.getString("unzippassword"));
					zipFile.setPassword(password.toCharArray());
					
					// entries are extracted into the parent folder of the uploaded file
					String targetDir = file.getParentFile().getCanonicalPath();
					@SuppressWarnings("unchecked")
					List<FileHeader> fileHeaders = zipFile.getFileHeaders();
					for(FileHeader fileHeader : fileHeaders)
					{
						fileName =  fileHeader.getFileName();
						// Every entry's canonical path must start with the target directory plus a
						// separator. A name containing ".." that resolves outside the directory
						// aborts the import before anything is extracted.
						if (!new File(targetDir + File.separator + fileName).getCanonicalPath().startsWith(targetDir + File.separator)) 
						{
							LOGGER.log(Level.WARNING, "Possible zip slip attack in the input zip file.");
							throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
						}
					}
					
					try
					{
						zipFile.extractAll(file.getParent()); 
					}
					catch(Exception ex)
					{
						throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
					}
				}
				
				// fileName still holds the name of the last entry in the header loop, and that
				// entry is the one read as the import JSON.
				fileName = file.getParent() + File.separator + fileName;
				
				JSONObject importData = null;
				try 
				{
					importData = new JSONObject(FileUtils.readFileToString(new File(fileName), StandardCharsets.UTF_8));
				}
				catch(Exception e)
				{
					throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
				}
				
				if(importData != null)
				{
					int currentServerPort = SDInstallUtil.getWebServerPort();
					// The import must run on the machine and web port that were recorded as the
					// secondary at export time; otherwise it is rejected.
					if(!LoadbalancerUtil.getInstance().isSameMachine(importData.optString("secondaryIP")) || (currentServerPort != importData.optInt("secondaryPort")))
					{
						throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
					}
					
					String checksum = sb.toString();
					// Only the presence of the bypass key is tested, not its value. Without it,
					// the primary's clock is compared with this server's.
					if(!inputData.has("bypass_time_difference_validation_between_servers"))
					{
						JSONObject responseObj = LoadbalancerUtil.getInstance().getSecondaryServerTimeDiff(importData, checksum);
						if(responseObj != null)
						{
							if("success".equals(responseObj.getString("status")))
							{
								Long primaryServerTime = responseObj.getLong("primaryServerTime");
								if(primaryServerTime != null)
								{
									// The difference is whole seconds, truncated. For example,
									// 45300 ms gives 45, which returns a "time_diff" response so
									// the caller can confirm. 61000 ms gives 61, which is an
									// error. Under 1000 ms gives 0, so validation goes ahead.
									Long timeDiff = Math.abs(System.currentTimeMillis() - primaryServerTime) / 1000;
									if(timeDiff!= null && timeDiff > 0)
									{
										if(timeDiff >= 60)
										{
											throw new SDPAPIException("lb.time.diff.err.msg", 4001);
										}
										else
										{
											JSONObject respObj = new JSONObject();
											respObj.put("name", "time_diff");
											respObj.put("diff", timeDiff);
											EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
											er.setData(respObj);
											er.addMessages(new EntityMessages());
											return new APIResult(er);
										}
									}
								}
							}
							else if(responseObj.has("file_expired") && responseObj.getBoolean("file_expired"))
							{
								throw new SDPAPIException("lb.import.secondary.file.expired.msg", 4001);
							}
						}
					}
					
					JSONObject respObj = LoadbalancerUtil.getInstance().validateImportConfiguration(importData, checksum);
					
					new File(System.getProperty("server.home")+File.separator+fileName).delete();
					
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
					er.setData(respObj);
					er.addMessages(new EntityMessages());
					return new APIResult(er);
				}
			}
			finally
			{
				// Cleanup and the "ADD" audit entry run on every path, including rejected imports
				// and errors. They reset the primary crypt tag key and remove the temp upload, any
				// password-protected copy and the extracted file.
				LoadbalancerUtil.getInstance().resetPrimaryServerCrypTagKey();
				
				if(file != null && file.exists())
				{
					AttachmentAPIUtil.deleteTmpFile(file);
				}
				
				if(file != null && AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(file.getAbsolutePath()))
				{
					AttachmentAPIUtil.getInstance().deleteAttachmentFile(file.getAbsolutePath());
				}
				
				if (fileName != null)
				{
					AttachmentAPIUtil.getInstance().deleteAttachmentFile(fileName);
				}
				userAuditJSON.put("action","ADD");			
				userAuditJSON.put("name","Import Configuration");			
				UserAuditUtil.getInstance().addUserAuditLogs(userAuditJSON, null);
			}
		}
		else if ("upload".equals(apiRequest.convenienceOperationName))
		{
			// Load-balancer configuration is only allowed when os.name contains "Windows" and load
			// balancing is not already enabled. After these checks the upload itself is left to
			// the parent handler.
			if (System.getProperty("os.name").indexOf("Windows") == -1)
			{
				throw new SDPAPIException("lb.configure.windows.error", new Object[] {ServiceDeskUtil.getInstance().getProductName()}, 4001, (String) null);
			}
			
			if(LoadbalancerUtil.getInstance().isEnabled())
			{
				throw new SDPAPIException("lb.already.configured.msg", 4001);
			}
		}
		
		return super.handleOperation(apiRequest);
	}

	private boolean requestToSecondaryForRemoveConfig(Long toServer, Long fromServer, String httpScheme, String serverName, int port) throws Exception
	{
		// The true argument requests a reply from the secondary. The result is true only when the
		// reply's status is "success" and isremoved is true. A null reply gives false, while a
		// reply with no status key makes getString throw.
		JSONObject respObj = LoadbalancerUtil.getInstance().notifyToOtherAppServer("remove_secondary_server", httpScheme, serverName, port, null, null, true, fromServer, toServer);
		
		if (respObj != null && "success".equals(respObj.getString("status")) && respObj.getBoolean("isremoved")) 
		{
			return true;
		}
		
		return false;
	}
	
	private JSONObject getAllDetails() throws Exception
	{
		// Collects everything a secondary needs to join: the customer config, database URL and
		// credentials, the attachment path, the primary's address, protocol, port and ID, the
		// build number and the load-balancer token. Properties missing from database_params.conf
		// come back null, and org.json drops a key put with a null value.
		JSONObject result = LoadbalancerUtil.getInstance().getCustomerConfig(System.getProperty("server.home")+File.separator+"conf"+File.separator+"customer-config.xml");
		
		Properties prop = new Properties();
		try (FileInputStream fis = new FileInputStream(System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf"))
		{
			prop.load(fis);
		}
		result.put("dbUrl", prop.getProperty("url"));
		result.put("username", prop.getProperty("username"));
		result.put("password", prop.getProperty("password"));
		
		String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
		result.put("attachmentPath", attachmentPath);
		
		Row row = LoadbalancerUtil.getInstance().getPrimaryServerDetails();
		result.put("primary_ip", row.getString("NAME"));
		result.put("primary_request_protocol", row.getString("PROTOCOL"));
		result.put("primary_port", row.getInt("PORT"));
		result.put("primary_id", row.getLong("ID"));
		result.put("primary_buildnumber", GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber"));
		result.put("lb_token", LoadbalancerUtil.getInstance().getLoadbalancerToken());
		
		JSONObject obj = LoadbalancerUtil.getInstance().getClusterDetails();
		// Cluster address and port are added only when cluster details exist.
		if(obj!=null)
		{
			result.put("cluster_ip", obj.get("address"));
			result.put("cluster_port", obj.get("port"));
		}
		
		return result;
	}
	
	private void deleteLoadbalancerExportFile(Long serverID)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("LoadbalancerExportConfiguration", "APPSERVER_ID"), serverID, QueryConstants.EQUAL);
			// Looks up the export record for this server. If one exists, the attachment of the
			// first matching row is deleted, then the rows matching the criterion.
			DataObject dObject = DataAccessUtil.getInstance().get("LoadbalancerExportConfiguration", cri);
			if (dObject.containsTable("LoadbalancerExportConfiguration")) 
			{
				Row rowObj = dObject.getFirstRow("LoadbalancerExportConfiguration");
				Long attachmentID = rowObj.getLong("ATTACHMENT_ID");
				AttachmentUtil.getInstance().deleteAttachments(attachmentID);
				DataAccessUtil.getInstance().delete(cri);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed so a stale export record never blocks a delete or
			// a new export.
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	}
	
	@Override
	public void add(APIRequest apiRequest)
	{
		try
		{
			// The org-admin flag lives on the current thread. The finally block clears it even
			// when super.add throws, so it cannot carry over to later work on a pooled thread.
			MDHThreadLocal.enableOrgAdminOperation();
			super.add(apiRequest);
		}
		finally
		{
			MDHThreadLocal.disableOrgAdminOperation();
		}
	}
	
	@Override
	public APIResult delete(APIRequest apiRequest)
	{
		try
		{
			// Same thread-local bracket as add. The flag is set only for the duration of
			// super.delete, which ends up in handleDelete above.
			MDHThreadLocal.enableOrgAdminOperation();
			return super.delete(apiRequest);
		}
		finally
		{
			MDHThreadLocal.disableOrgAdminOperation();
		}
	}
}
