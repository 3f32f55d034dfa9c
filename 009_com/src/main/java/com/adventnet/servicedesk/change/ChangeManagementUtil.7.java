package com.adventnet.servicedesk.change;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeManagementUtil 
{
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	/**
	 * These shared helpers are used without null checks, so they must be assigned before any
	 * method here runs.
	 */
	public static ServiceDeskUtil serviceDeskUtil = null; 
	public static HdServiceDeskUtil hdUtil = null;
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;
	/** Method to get the submission stage values to be copied to a new change*/ 
	public HashMap getSubmissionStageValues(SubmissionForm submissionFormObject,Long changeId,ArrayList udfDetails,Hashtable availableReq) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In submissionstagevalues for changeId"+changeId);
			HashMap values = new HashMap();
			values.put("TITLE", submissionFormObject.getTitle());
			
			if(submissionFormObject.getFullDescription() != null)
			{
				values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());				
			}
			
			/**Check changeType is valid or not*/
			Long changeTypeId = submissionFormObject.getChangeTypeId();
			// Each lookup id below follows one rule: it is copied as a string only when it is a
			// key of the currently active definitions. An inactive id is logged and left out, and
			// a null id is skipped without logging.
			Map changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
		
			if(changeTypeId != null && !changeTypeMap.isEmpty() && changeTypeMap.keySet().contains(changeTypeId))
			{
				values.put("CHANGETYPEID",String.valueOf(changeTypeId));
			}
			
			else if(changeTypeId != null)
			{
				logger.log(Level.INFO,"Change type value is set for not further usage,hence it is not copied ");
			}
			
			/**Check ReasonForChange is valid or not*/
			Long rfcId = submissionFormObject.getRfcId();
			Map reasonForChangeMap = cmQUtil.getActiveReasonForChangeDetails(null);
			
			if(rfcId != null && !reasonForChangeMap.isEmpty() && reasonForChangeMap.keySet().contains(rfcId))
			{
				values.put("REASONFORCHANGEID",String.valueOf(rfcId));
			}
			
			else if(rfcId != null)
			{
				logger.log(Level.INFO," Reason for change value is set for not further usage,hence it is not copied ");
			}
			
			/**Check RiskId is valid or not*/
			Long riskID = submissionFormObject.getRiskId();
			Map riskMap = cmQUtil.getActiveRiskDetails(null);
			
			if(riskID != null && !riskMap.isEmpty() && riskMap.keySet().contains(riskID))
			{
				values.put("RISKID",String.valueOf(riskID));
			}
			
			else if(riskID != null)
			{
				logger.log(Level.INFO," Risk value which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Check PriorityId is valid or not*/
			Long priorityID = submissionFormObject.getPriorityId();
			Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition(null);
			
			if(priorityID != null && !priorityMap.isEmpty() && priorityMap.keySet().contains(priorityID))
			{
				values.put("PRIORITYID",String.valueOf(priorityID));
			}
			
			else if(priorityID != null)
			{
				logger.log(Level.INFO,"Priority value : "+SDUtil.getPriorityName(priorityID, null)+" which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Check ImpactID is valid or not*/
			Long impactID = submissionFormObject.getImpactId();
			Map impactMap = SDUtil.impactDefinition(null);
			if(impactID != null && !impactMap.isEmpty() && impactMap.keySet().contains(impactID))
			{
				values.put("IMPACTID",String.valueOf(impactID));
			}
			
			else if(impactID != null)
			{
				logger.log(Level.INFO,"Impact value : "+SDUtil.getImpactName(impactID, null)+" which is set for not further usage,hence it is not copied ");
			}
			

			/**Check UrgencyID is valid or not*/
			Long urgencyID = submissionFormObject.getUrgencyId();
			Map urgencyMap = SDUtil.urgencyDefinition(null);
			if(urgencyID != null && !urgencyMap.isEmpty() && urgencyMap.keySet().contains(urgencyID))
			{
				values.put("URGENCYID",String.valueOf(urgencyID));
			}
			
			else if(urgencyID != null)
			{
				logger.log(Level.INFO,"Urgency value : "+SDUtil.getUrgencyName(urgencyID, null)+" which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Copy the CSI details to changeSubmission values if the Category,SubCategory and Item id mapping is perfect*/
			copyCSIValues(submissionFormObject,values);

			
			/**Copy the service and asset to ChangeSubmission values*/
			copyAssetServices(submissionFormObject, values);
			
			//Site and group
			
			Long siteId = submissionFormObject.getSiteId();
			AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
			if(siteId != null)
			{
				Boolean isvalid = sdpBridge.isValidSite(siteId);
				if(isvalid)
				{
					values.put("SITEID", String.valueOf(siteId));
				}
				
				else
				{
					logger.log(Level.INFO," Site value "+SDUtil.getSiteName(siteId, null)+" which is set for not further usage,hence  not copied ");
				}
			}						
			
			// Site and group must be settled before copyBasicRoles, which checks the technician
			// against the copied GROUPID.
			Long groupId = submissionFormObject.getGroupId();
			// A group is considered only when no site was given or the site was copied, so a group
			// is never kept alongside a dropped site. With no site, isSGRelated receives a null
			// site id.
			if(groupId != null && ((siteId != null && values.containsKey("SITEID"))|| siteId == null))
			{
				Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
				if(isSGrelated)
				{
					values.put("GROUPID", String.valueOf(groupId));
				}
				
				else
				{
					logger.log(Level.INFO," Group value "+QueueUtil.getInstance().getQueueName(groupId, null)+ "which is set for not further usage,hence  not copied ");
				}
			}
			
			/**Copy the basic roles used to changeSubmission if they are valid checking the site asociations*/						
			copyBasicRoles(submissionFormObject, values,availableReq);				
			/**Copy the additional fields to changeSubmission if their values are still valid*/
			copyAdditionalFields(submissionFormObject, values,udfDetails);
				
			/**The workflow stage and status are reset to Submission / Requested*/			
			values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
			// Stage and status are always taken for Submission / Requested, so a copy restarts at
			// submission whatever stage the old change reached.
			values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
			try
			{
				Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
				SDResourceBundle bnd = new SDResourceBundle(locale);
				values.put("STATUSCOMMENTS",bnd.getString("sdp.change.copy.statuscomments"));
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"Exception while fetching resourcebundle "+e);				
					// A fixed English text stands in when the user's bundle cannot be read, so
					// STATUSCOMMENTS is always present.
					values.put("STATUSCOMMENTS","Error while fetching default statuscomments.kindly update it");
			}
			
			/**Get the values to copy for templates*/
			values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
			
			/**Get the values to copy for workflow*/			
			Long wfId = submissionFormObject.getWorkflowId();
			Map workFlowMap = cmQUtil.getActiveWorkflows(null);
			
			// The workflow is kept only while it is still active; otherwise WFID is absent.
			if(wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId))
			{
				values.put("WFID", String.valueOf(wfId));
			}
						
			// Unlike the other entries, this one is stored as a Long, not a string.
			values.put("OLDCHANGEID",changeId );
			
			return values;
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in change management"+e);
			e.printStackTrace();
			throw e;
		}
	}
	
	/** Method to copy the basic roles of the submission form if they are still valid*/
	private void copyBasicRoles(SubmissionForm submissionFormObject,HashMap values,Hashtable availableReq) throws Exception
	{
		/**Get the values to copy for Site,Group,Technician and Requester*/
		Long groupId = submissionFormObject.getGroupId();
		Long siteId = submissionFormObject.getSiteId();
		AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
		Map roles = null;
		if(submissionFormObject.getBasicRolesDetail() != null)
		{
			roles = submissionFormObject.getBasicRolesDetail();
			Iterator roleIterator = roles.keySet().iterator();
			while(roleIterator.hasNext())
			{
				String key = (String)roleIterator.next();
				Long id = (Long)roles.get(key);
				// This is looked up for every role, though only the technician branch reads it.
				Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
				if(key.equals("TECHNICIANID") && id != null)
				{
					// The technician is checked in this order. If a group was copied, the
					// technician must be related to it. Otherwise, with a site, the technician's
					// sites must include it. Otherwise, with no site, the role key must be in
					// availableReq. Otherwise, with neither site nor group, the technician's sites
					// must include 0.
					if(values.containsKey("GROUPID"))
					{
						if((groupId != null && sdpBridge.isGTRelated(groupId, id)))
						{						
						values.put(key, String.valueOf(roles.get(key)));
						}						
					}
					
					else if((siteId != null && (techSites != null && techSites.containsKey(siteId))))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}
					
					else if((siteId == null) && (availableReq.containsKey(key)))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}
					
					else if(siteId == null && groupId == null)
					{						
						if(techSites.containsKey(0l))
						{
							values.put(key, String.valueOf(roles.get(key)));
						}
						logger.log(Level.INFO," Technician value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");						
					}
				}
				
				/**Check if ChangeManager is valid*/
				else if(key.equals("CHANGEMANAGERID") && id != null)
				{
					// A change manager is kept only while that user still holds the change manager
					// role.
					LinkedHashMap cmHash = (LinkedHashMap)hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
					if((cmHash != null && cmHash.containsKey(id)))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}					
					
					else
					{
						logger.log(Level.INFO," Change Manager value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
					}
				}
				
				else if(id != null && (availableReq.keySet().contains(id)))
				{
					values.put(key, String.valueOf(roles.get(key)));
				}
				
				else
				{
					logger.log(Level.INFO," Requester value "+serviceDeskUtil.getUserName(id)+"which is set for not further usage,hence  not copied ");
				}
			}
		}
		
		// The requester name is kept only with a copied INITIATORID. Otherwise it is blanked, so
		// it never names a requester that was dropped.
		if(values.containsKey("INITIATORID") && submissionFormObject.getReqName()!=null)
			values.put("reqName",String.valueOf(submissionFormObject.getReqName()));
		else
			values.put("reqName","");
	}
	
	/**Method to copy the Asset and Services in the Submission form to the main submission fields*/
	private void copyAssetServices(SubmissionForm submissionFormObject,HashMap values) throws Exception
	{
		if(submissionFormObject.getAssetId() != null)
		{
			// Assets are copied as a string array without any validity check.
			String assetString [] = new String[submissionFormObject.getAssetId().size()];
			Collection<Long> assetsList = submissionFormObject.getAssetId();
			Object [] asset = assetsList.toArray();
			for(int i=0;i<submissionFormObject.getAssetId().size();i++)
			{
				assetString[i] = String.valueOf(asset[i]);
			}
			values.put("ASSETID",assetString);
		}		
		
		if(submissionFormObject.getServiceId() != null)
		{	
			ArrayList<String> serviceArrayList = new ArrayList<String>();
			Collection<Long> servicesList = submissionFormObject.getServiceId();
			Object [] services = servicesList.toArray();
			Long serviceId;
			Map serviceMap = SDUtil.serviceDefinition();
			for(int i=0;i<submissionFormObject.getServiceId().size();i++)
			{
				serviceId = (Long)services[i];
				// Services are filtered against the current service definitions. If every service
				// is dropped, SERVICEID is an empty array.
				if(serviceMap.keySet().contains(serviceId))
				{
					serviceArrayList.add(String.valueOf(services[i]));
				}
				
				else
				{
					logger.log(Level.INFO," ServicesAffected has a value which is set for not further usage,hence  not copied ");
				}
			}
			
			String serviceString[] = new String[serviceArrayList.size()];
			serviceArrayList.toArray(serviceString);
			values.put("SERVICEID",serviceString);
		}		
	}
	
	/**Method to copy additional fields to the ChangeSubmissionForm*/
	private void copyAdditionalFields(SubmissionForm submissionFormObject,HashMap values, List udf_Fields) throws Exception
	{
		// The map must be non-null. Date fields and null values are never copied, and fields that
		// are not UDF_CHAR are copied as they are.
		Map additionalFields = submissionFormObject.getAdditional_fields();
		Set additionalset = additionalFields.keySet();
		Iterator keyIterator = additionalset.iterator();
		while(keyIterator.hasNext())
		{
			String fieldName = String.valueOf(keyIterator.next());
			Object fieldValue = additionalFields.get(fieldName);
			if(!fieldName.startsWith("UDF_DATE") && fieldValue != null)
			{
				if(fieldName.startsWith("UDF_CHAR"))
				{
					// A UDF_CHAR field is copied only when a field detail with the same name
					// exists. For a pick list, the value must still be among the allowed values.
					// The search stops at the first copy.
					Iterator udfIterator = udf_Fields.iterator();
					while(udfIterator.hasNext())
					{
						FieldDetail fd = (FieldDetail)udfIterator.next();
						if(fd.getName().equals(fieldName))
						{
							if(fd.getType().equals("Pick List"))
							{
								List allowedValues = fd.getAllowedValues();
								if(allowedValues.contains(fieldValue))
								{
									values.put(fieldName, String.valueOf(fieldValue));
									break;
								}
								else
								{
									logger.log(Level.INFO," Additional Field Value "+fieldValue+" is set for not further usage,hence not copied ");
								}
							}
							else
							{
								values.put(fieldName, String.valueOf(fieldValue));
								break;
							}
						}
					}
				}
				
				else
				{
					values.put(fieldName, String.valueOf(fieldValue));
				}
			}
		}
	}
	
	/**Method to copy  CSI values(Category,SubCategory,Item IDs) to the ChangeSubmissionForm
	 * if the CategoryId,SubCategoryId and ItemId are valid*/
	private void copyCSIValues(SubmissionForm submissionFormObject,HashMap values) throws Exception
	{
		Long categoryID = submissionFormObject.getCategoryID();
		Long subCategoryID = submissionFormObject.getSubCategoryId();
		Long itemID = submissionFormObject.getItemId();
		AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
		// The three ids are checked as a chain. A sub category needs a copied category and an
		// association with it, and an item needs a copied sub category and an association with
		// that. When a parent is dropped, its children are dropped without being logged.
		Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
		if((categoryID != null && isvalidCat))
		{		
			values.put("CATEGORYID", String.valueOf(categoryID));
			if(subCategoryID != null)
			{
				Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
				if(isCS)
				{
					values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
					if(itemID != null)
					{
						Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
						if(isSI)
						{
							values.put("ITEMID", String.valueOf(itemID));
						}
						
						else
						{
							logger.log(Level.INFO,"Item :"+SDUtil.getItemName(itemID, null)+" which are set for not further usage,hence  not copied ");
							
						}					
					}			
				}
				
				else if(subCategoryID != null)
				{
					logger.log(Level.INFO,"Sub category value : "+SDUtil.getSubCategoryName(subCategoryID, null)+" which are set for not further usage,hence  not copied ");
				}				
			}
		}
		
		else if(categoryID != null)
		{
			logger.log(Level.INFO,"Category value : "+SDUtil.getCategoryName(categoryID, null)+" which is  set for not further usage,hence  not copied ");
			
		}
	}
	
	
	
	/** Method to copy the inline images of a description to the new change and rewrite their paths*/
	public String getModifiedDesc(String description,String moduleName,Long changeID,Long oldChangeId) throws Exception 
	{
		try{
		boolean error = false;
		String modDesc = null;
		// A null description is returned as null.
		if(description != null) {
		// Element 0 is the text before the first image, so the loop starts at 1. Each later
		// element is the body of one img tag.
		String [] descriptionParts = description.split("<img");
		String inline_image = null;
		modDesc = description;
		for(int i=1;i<descriptionParts.length;i++) {
			error = false;
			// "src= " has the same length as src=" (5 characters), so this lands on the first
			// character of the path.
			int srcPosition = descriptionParts[i].indexOf("src=\"")+"src= ".length();
			// Tags closed with " /> are tried first, then tags closed with ">.
			int endPosition = descriptionParts[i].indexOf("\" />");
			if(endPosition==-1){
				endPosition = descriptionParts[i].indexOf("\">");
			}
			String srcPath = descriptionParts[i].substring(srcPosition,endPosition);
			String destPath = new String();
			
			String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
			if(!moduleName.equals("Change")) {
				// For another module, the image name is whatever follows "<moduleName>/" in the
				// path. For example, "inlineimages/Problem/12/a.png" with "Problem" gives
				// "12/a.png", which is copied under Change/<changeID>/PROBLEM.
				int moduleIndex = srcPath.indexOf(moduleName);
				inline_image = srcPath.substring((moduleIndex+1+moduleName.length()));
				destPath = attachmentPathHome+File.separator+"inlineimages"+File.separator+"Change"+File.separator+changeID+File.separator+moduleName.toUpperCase();
			}
			else{
				// For a change, the name is whatever follows "<oldChangeId>/". For example,
				// "inlineimages/Change/7/a.png" with 7 gives "a.png".
				int length=srcPath.indexOf(String.valueOf(oldChangeId));
				inline_image = srcPath.substring((length+String.valueOf(oldChangeId).length()+1));
				destPath = attachmentPathHome+File.separator+"inlineimages"+File.separator+"Change"+File.separator+changeID;
			}
			
			try {
				String sourcePath = attachmentPathHome+File.separator+srcPath;
				// Both paths are checked after canonicalising. The source must resolve under the
				// server home, and the copied file must resolve under the new change's folder. A
				// path that leaves either folder through ".." or a link fails the check. The
				// IOException lands in the catch below, which drops that image tag instead of
				// aborting the whole description.
				if(!isInsideDirectory(new File(attachmentPathHome), new File(sourcePath)) || !isInsideDirectory(new File(destPath), new File(destPath+File.separator+inline_image)))
				{
					throw new IOException("Inline image path is outside the attachment directory : "+srcPath);
				}
				FileGenerator fileGen = new FileGenerator();
				fileGen.createDirectoryOrFile(destPath,"");
				destPath = destPath+ File.separator +inline_image;
				fileGen.copyFile(sourcePath, destPath);
				
				try
        		{
                    // A replication failure is only logged. The copy still counts as done, and the
                    // path is rewritten.
                    ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(destPath));
            		
        		}
            	catch (Exception e)
        		{
            		logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");            		
        			e.printStackTrace();
        		}				
			}
			
			catch(Exception e){
				e.printStackTrace();
				error = true;
			}
			if(error){
				descriptionParts[i].indexOf("<br />");
				// Only a tag written exactly as <img src="path" /> is removed here.
				String sub = "<img src=\""+srcPath+"\" />";
				modDesc = modDesc.replace(sub,"");
				logger.log(Level.FINE,"the modified desc"+modDesc);
			}
			else {
				// The stored path is made relative to the server home, the same base that srcPath
				// was resolved against above.
				destPath = destPath.replace(attachmentPathHome, "");
				modDesc = modDesc.replace(srcPath,destPath);
			}
		}
		} return modDesc;
		}
		
		catch(Exception e)
		{
			throw e;
		}
	}

	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/sd2" from matching a base of "/sd". A
		// target equal to the base itself is not counted as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	
	/** Method to Copy Attachments for the Submission or Planning Stage*/
	private void copyChangeAttachments(ChangeForm changeFormObject,Long changeId, String stage) throws Exception
	{
		try
		{
			ArrayList changeAttachments = new ArrayList();
			SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
			PlanningForm planningFormObject = changeFormObject.getPlanningForm();
			///getting attachments for the modules of the stage
			
				if(!stage.equals("SUBMISSION"))
				{				
					changeAttachments.add(planningFormObject.getImpactdescAttachmentDetails());
					changeAttachments.add(planningFormObject.getRolloutAttachmentDetails());
					changeAttachments.add(planningFormObject.getBackoutAttachmentDetails());
					changeAttachments.add(planningFormObject.getChecklistAttachmentDetails());
				}
				else
				{
					changeAttachments.add(submissionFormObject.getSubmissionAttachmentDetails());
				}

			
			ListIterator iterator = changeAttachments.listIterator();
			while(iterator.hasNext())
			{
				String moduleName = null;
				String error_message=new String();
				String error_content[] = null;
				String error_fileNames[] = null;
				String error_Exceptions[] = null;
				ArrayList changeAttachment = (ArrayList)iterator.next();
					if(changeAttachment.size() > 0)
					{
						ArrayList arrList = new ArrayList();
						ListIterator attachIterator = changeAttachment.listIterator();
						while(attachIterator.hasNext())
						{
							HashMap attachMap = (HashMap)attachIterator.next();
							ArrayList attachList = new ArrayList();
							// The module name from the last attachment in a list is the one passed
							// to copyAttachments.
							moduleName = (String)attachMap.get("attach_module");   
							// Each row holds name, size, path, key, description and module, in
							// that order, and is read by position.
							attachList.add((String)attachMap.get("attach_name"));
							attachList.add(String.valueOf(attachMap.get("attach_size")));
							attachList.add(String.valueOf(attachMap.get("attach_path")));
							attachList.add(String.valueOf(attachMap.get("attach_key")));
							attachList.add(String.valueOf(attachMap.get("attach_description")));
							attachList.add(String.valueOf(attachMap.get("attach_module")));
							arrList.add(attachList);
							logger.log(Level.INFO,"Attachment list"+arrList);
						}
						try
						{
							AttachmentUtil.getInstance().copyAttachments(arrList, System.currentTimeMillis(), moduleName, changeId);
							logger.log(Level.FINE,"Attachment list"+arrList);
							
						}
						catch(Exception e )
						{
							error_message=e.getMessage();
							logger.log(Level.FINE,"In copying attachments for stage "+stage+" is "+e.getMessage());
						}
						// A message containing "=" is read as comma-separated file=exception
						// pairs, as a printed map looks. For example, "{a.png=E1, b.png=E2}" gives
						// names "a.png" and " b.png" and exceptions "=E1" and "=E2}". Only the
						// first name has its brace stripped.
						if(error_message.length()>0 && error_message.contains("="))
						{
							int n = error_message.split(",").length;
							error_content = new String[n];
							error_content = error_message.split(",");
							error_fileNames = new String[n];
							error_Exceptions = new String[n];
							for(int i=0;i<n;i++)
								{
									error_fileNames[i]=error_content[i].substring(0,error_content[i].indexOf("="));
									error_Exceptions[i]=error_content[i].substring(error_content[i].indexOf("="));
									if(error_fileNames[i].charAt(0)=='{')
									{
										error_fileNames[i]=error_fileNames[i].substring(1);
										logger.log(Level.FINE,"File causing exception"+error_fileNames[i]);
									}
								}
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
						else if(error_message.length()>0)
						{
							error_fileNames = new String[1];
							error_Exceptions = new String[1];
							error_fileNames[0]="All Files";
							error_Exceptions[0]=error_message;
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
						else
						{
							// With no error, one-element arrays holding nulls are passed, so the
							// records are still written.
							error_fileNames = new String[1];
							error_Exceptions = new String[1];
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
					}
			}
		}
		
		catch(Exception e)
		{
			throw e;
		}
	}
	
	

	
}
