package com.calvodex.servicedesk.sdpapi.admin;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.setup.util.ImpactUtil;
import com.calvodex.servicedesk.setup.util.LevelUtil;
import com.calvodex.servicedesk.setup.util.ModeUtil;
import com.calvodex.servicedesk.setup.util.PriorityUtil;
import com.calvodex.servicedesk.setup.util.RequestTemplateUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.setup.util.UrgencyUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIAdminExecutor extends SDPAPIModuleExecutor
{
	
	private static final Logger LOGGER = Logger.getLogger(SDPAPIAdminExecutor.class.getName());

	
	public SDPAPIAdminExecutor(String operationName, Long technicianID){
		super(operationName, technicianID);
	}

	/**
	 * This method is used to validate the given operation and proceed accordingly.
	 * @param inputData - The input content of the request.
	 * @param operationTokenList - URL Tokens.
	 * @param format - The response format.
	 * @return Object detailResponse
	 * @exception SDPAPIException
	 */
	
	public Object performOperation(Object inputData, ArrayList<String> operationTokenList, String format) throws SDPAPIException, Exception
	{
		Object detailResponse = null;
		try
		{
			// Check whether the user is a technician or not.			
			if(!HdServiceDeskUtil.getInstance().isTechnician())
			{
				LOGGER.log(Level.SEVERE, "User does not have permissions to view the admin configurations.");
				throw new SDPAPIException("User does not have permissions to view the admin configurations.");
			}
			
			// Initialise the variable
			String sectionName = "";
			if(operationTokenList.size() >= 1) sectionName = operationTokenList.get(0);	// Get the operation URL path(Section Name)
			
			if(sectionName.equals("status"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/status/1
					// Validate the ID
					Long statusID = validateID(operationTokenList.get(1));
					
					// Get the status details.
					LinkedHashMap outputDataHash = StatusUtil.getInstance().getStatusDetails(statusID);
					LOGGER.log(Level.FINE, "The output data hash for the Status ID: {0} is {1}", new Object[]{statusID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/status
					
					// Get the status details.
					LinkedHashMap outputDataHash = StatusUtil.getInstance().getStatusDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Status is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("level"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/level/1
					// Validate the ID
					Long levelID = validateID(operationTokenList.get(1));
					
					// Get the level details.
					LinkedHashMap outputDataHash = LevelUtil.getInstance().getLevelDetails(levelID);
					LOGGER.log(Level.FINE, "The output data hash for the Level ID: {0} is {1}", new Object[]{levelID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/level
					
					// Get the level details.
					LinkedHashMap outputDataHash = LevelUtil.getInstance().getLevelDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Level is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("mode"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/mode/1
					// Validate the ID
					Long modeID = validateID(operationTokenList.get(1));
					
					// Get the mode details.
					LinkedHashMap outputDataHash = ModeUtil.getInstance().getModeDetails(modeID);
					LOGGER.log(Level.FINE, "The output data hash for the Mode ID: {0} is {1}", new Object[]{modeID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && isURLTokenCountValid(operationTokenList, 1))
				{
					// If the tokens comes like this, admin/mode
					
					// Get the mode details.
					LinkedHashMap outputDataHash = ModeUtil.getInstance().getModeDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Mode is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("impact"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/impact/1
					// Validate the ID
					Long impactID = validateID(operationTokenList.get(1));
					
					// Get the impact details.
					LinkedHashMap outputDataHash = ImpactUtil.getInstance().getImpactDetails(impactID);
					LOGGER.log(Level.FINE, "The output data hash for the Impact ID: {0} is {1}", new Object[]{impactID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/impact
					
					// Get the impact details.
					LinkedHashMap outputDataHash = ImpactUtil.getInstance().getImpactDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Impact is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("urgency"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/urgency/1
					// Validate the ID
					Long urgencyID = validateID(operationTokenList.get(1));
					
					// Get the urgency details.
					LinkedHashMap outputDataHash = UrgencyUtil.getInstance().getUrgencyDetails(urgencyID);
					LOGGER.log(Level.FINE, "The output data hash for the Urgency ID: {0} is {1}", new Object[]{urgencyID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/urgency
					
					// Get the urgency details.
					LinkedHashMap outputDataHash = UrgencyUtil.getInstance().getUrgencyDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Urgency is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("priority"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/priority/1
					// Validate the ID
					Long priorityID = validateID(operationTokenList.get(1));
					
					// Get the priority details.
					LinkedHashMap outputDataHash = PriorityUtil.getInstance().getPriorityDetails(priorityID);
					LOGGER.log(Level.FINE, "The output data hash for the Priority ID: {0} is {1}", new Object[]{priorityID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/priority
					
					// Get the priority details.
					LinkedHashMap outputDataHash = PriorityUtil.getInstance().getPriorityDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Priority is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("category"))
			{	
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/category/1
					// Validate the ID
					Long categoryID = validateID(operationTokenList.get(1));
					
					// Get the category details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getCategoryDetails(categoryID);
					LOGGER.log(Level.FINE, "The output data hash for the Priority ID: {0} is {1}", new Object[]{categoryID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// If the tokens comes like this, admin/category
					
					// Get the category details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getCategoryDetails();
					LOGGER.log(Level.FINE, "The output data hash for the Category is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("subcategory"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/subcategory/1
					// Validate the ID
					Long subCategoryID = validateID(operationTokenList.get(1));
					
					// Get the subcategory details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getSubCategoryDetails(subCategoryID);
					LOGGER.log(Level.FINE, "The output data hash for the Priority ID: {0} is {1}", new Object[]{subCategoryID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 3)) && (operationTokenList.get(1).equalsIgnoreCase("category")))
				{
					// If the tokens comes like this, admin/subcategory/category/1
					// Validate the ID
					Long categoryID = validateID(operationTokenList.get(2));
					
					// Get the subcategory details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getSubCategoryDetailsForCategory(categoryID);
					LOGGER.log(Level.FINE, "The output data hash for the SubCategory is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("item"))
			{
				// Check the operation and proceed accordingly.
				if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/item/1
					// Validate the ID
					Long itemID = validateID(operationTokenList.get(1));
					
					// Get the item details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getItemDetails(itemID);
					LOGGER.log(Level.FINE, "The output data hash for the Priority ID: {0} is {1}", new Object[]{itemID, outputDataHash});
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 3)) && operationTokenList.get(1).equalsIgnoreCase("subcategory"))
				{
					// If the tokens comes like this, admin/item/subcategory/1
					// Validate the ID
					Long subCategoryID = validateID(operationTokenList.get(2));
					
					// Get the item details.
					LinkedHashMap outputDataHash = CSIUtil.getInstance().getItemDetailsForSubCategory(subCategoryID);
					LOGGER.log(Level.FINE, "The output data hash for the Item is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("request_template"))
			{
				if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
					// Get the request template details.
					LinkedHashMap outputDataHash = RequestTemplateUtil.getInstance().getRequestTemplates();
					LOGGER.log(Level.FINE, "The output data hash for the Template is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
				else if((operationName.equalsIgnoreCase("GET")) && (isURLTokenCountValid(operationTokenList, 2)))
				{
					// If the tokens comes like this, admin/request_template/1
					// Validate the ID
					Long templateID = validateID(operationTokenList.get(1));
					
					// Get the request template fields.
					LinkedHashMap outputDataHash = RequestTemplateUtil.getInstance().getRequestTemplateFields(templateID, technicianID);
					LOGGER.log(Level.FINE, "The output data hash for the Template is : {0}", outputDataHash.toString());
					
					// Construct the detailed response.
					detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
			}
			else if(sectionName.equals("supportgroup")){
                                 if((operationName.equalsIgnoreCase("GET_ALL")) && (isURLTokenCountValid(operationTokenList, 1)))
				{
                                     Properties detailsProp = SDPAPIUtil.getInstance().getElementAsProp(inputData,format);
                                    // Get the support group details.
                                    LinkedHashMap outputDataHash = GroupUtil.getInstance().getGroupForSite((String)detailsProp.get("sitename"));
                                    LOGGER.log(Level.FINE, "The output data hash for the Level is : {0}", outputDataHash.toString());

                                    // Construct the detailed response.
                                    detailResponse = super.getDetailsResponse(format, outputDataHash, sectionName);
				}
                                
                        }
			else if(sectionName.equalsIgnoreCase("LICENSE"))
			{
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianID) && isURLTokenCountValid(operationTokenList, 1) ){
					if(operationName.equalsIgnoreCase("LICENSE_INFO")){
						LinkedHashMap outputDataHash = SDPAPIAdminUtil.getInstance().getLicenseUsage();
						 detailResponse = super.getDetailsResponse(format, outputDataHash, "License");
					}else if(operationName.equalsIgnoreCase("APPLY_LICENSE")){
						LinkedHashMap outputDataHash = new LinkedHashMap();
						boolean isApplied = SDPAPIAdminUtil.getInstance().applyLicense((List)inputData);
						
						if(isApplied){
							outputDataHash.put("OPERATIONSTATUS", "Success");
							outputDataHash.put("MESSAGE", "License applied successfully. ");
						}else{
							outputDataHash.put("OPERATIONSTATUS", "Failed");
							outputDataHash.put("MESSAGE", "License applied failed.");
						}

						detailResponse = super.getDetailsResponse(format, outputDataHash, "License");
					}
				}else{
					throw new SDPAPIException("Sorry, don't have access permissions",3016);
				}
				
			}else if(sectionName.equalsIgnoreCase("rebranding")){
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianID)){
					throw new SDPAPIException("Sorry, don't have access permissions",3016);
				}
				if(operationName.equalsIgnoreCase("REBRAND")){
					LinkedHashMap outputDataHash = new LinkedHashMap();
					boolean isRebrand = SDPAPIAdminUtil.getInstance().rebranding((List)inputData);
					
					if(isRebrand){
						outputDataHash.put("OPERATIONSTATUS", "Success");
						outputDataHash.put("MESSAGE", "Rebranded successfully. ");
					}else{
						outputDataHash.put("OPERATIONSTATUS", "Failed");
						outputDataHash.put("MESSAGE", "Rebranding failed.");
					}

					detailResponse = super.getDetailsResponse(format, outputDataHash, "Rebrand");
				}
			}
			
			else
			{
				// If the operation is not supported, throw the exception.
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+operationName+" is not supported.");
			}
		}
		catch(SDPAPIException sdpex)
		{
		    throw (sdpex);
		}
		catch(Exception e)
		{
		    LOGGER.log(Level.SEVERE, "Exception while performing the admin operation.", e);
		    throw e;
		}
		return detailResponse;
	}
	
	/**
	 * This method is used to convert the given ID string to a Long.
	 * @param modID - The ID taken from the URL tokens.
	 * @return Long id
	 * @exception SDPAPIException if the ID is not a valid number.
	 */
	private Long validateID(String modID) throws SDPAPIException
	{
	    try
	    {
			Long id = Long.valueOf(modID);
			return(id);
	    }
	    catch(NumberFormatException e)
	    {
			throw(new SDPAPIException("Invalid ID found, Re-Enter the correct ID to proceed."));
	    }
	}
}
