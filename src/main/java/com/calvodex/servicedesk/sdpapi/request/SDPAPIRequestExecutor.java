/*
 * Serves the request module of the API: performOperation picks a branch by the inherited
 * operationName string. Each branch checks the URL token count through isURLTokenCountValid and
 * the caller's roles or rights on the request, then calls SDPAPIRequestUtil to read or change
 * requests, notes, work logs, resolutions, conversations and related data. When format equals
 * "json" in any letter case, most branches return a JSON string; otherwise they build result and
 * details elements, wrap them in an operation element and hand the text to convertToDocument,
 * while a few branches leave the format choice to the inherited getDetailsResponse. The inherited
 * operationName, technicianID, httpRequest and requestURL are read throughout. Failures leave as
 * an SDPAPIException, either the original one or a new one wrapping any other exception.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Extends SDPAPIModuleExecutor, from which it takes the operation name, the technician ID, the
 * HTTP request, the request URL, the token-count check, getDetailsResponse and convertToDocument;
 * each instance is bound to the operation name given to its constructor.
 */
public class SDPAPIRequestExecutor extends SDPAPIModuleExecutor
	{
		/**
		 * Most branches log refusals and failures at SEVERE, intermediate maps at FINE or FINEST
		 * and some final responses at INFO.
		 */
		private static Logger logger = Logger.getLogger(SDPAPIRequestExecutor.class.getName());
		
		/**
		 * Hands both values to the superclass, where the branches below read them back as
		 * operationName, which selects the branch, and technicianID, which is passed into result
		 * elements and into several SDPAPIRequestUtil calls.
		 */
		public SDPAPIRequestExecutor(String operationName, Long technicianID)
			{
				super(operationName, technicianID);
			}

		/**
		 * Runs the operation named at construction. inputData is the body as a String for most
		 * operations and a List for ADD_ATTACHMENT; urlTokenList carries the request ID at index 0
		 * and, for note, work log, conversation, notification and menu operations, a child ID at
		 * index 2. A format of "json" in any case selects the JSON reply in most branches; any
		 * other value, including null, gives the XML form. The result is a JSON string, whatever
		 * convertToDocument or getDetailsResponse produces, or null.
		 */
		@SuppressWarnings("unchecked")
		public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception
			{
				// Filled only by branches that log the response before returning it: GET_REQUESTS
				// and the conversation, notification, attachment and field lookups; the other
				// branches return their reply directly.
				Object detailResponse = null;
				try 
					{
						// Logged at FINEST so the selected operation can be traced before any
						// check runs.
						logger.log(Level.FINEST, "operationName:: " + operationName);
						
						// Stays null when inputData is not a String, as with the attachment List,
						// so branches that need a body see none; despite its name it also holds
						// the JSON body when format is json.
						String inputXML = null;
						if(inputData instanceof String)
							{
								inputXML = (String) inputData;
							}
						
						// A non-empty token list has its first token validated as a request ID
						// here, before the operation is matched and before any role check;
						// operations called with no tokens, such as GET_REQUESTS, GET_SITES or
						// GET_REQUEST_FILTERS, skip it. An exception from validateRequest passes
						// through the catch clauses below.
						if(urlTokenList.size() > 0 )
							{
								String requestID = urlTokenList.get(0);
								SDPAPIRequestUtil.getInstance().validateRequest(requestID);
							}
						
						// Both names share one branch and read a single request ID from the URL;
						// SEARCH_REQUESTS is refused outright for non-technicians, while
						// GET_REQUEST relies only on the ViewRequests role check below.
						if(operationName.equals("GET_REQUEST") || operationName.equals("SEARCH_REQUESTS"))
							{
								if(operationName.equals("SEARCH_REQUESTS") && !HdServiceDeskUtil.getInstance().isTechnician())
									{
										logger.log(Level.SEVERE,"Users does not have permissions to search requests");
										throw new SDPAPIException("Users does not have permissions to search requests");
									}
								// When isURLTokenCountValid rejects the list for a count of 1,
								// control skips to the null return after this block and no error
								// is raised here.
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										
										// Viewing needs the ViewRequests role; without it the
										// SDPAPIException below is thrown directly.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												// Looks the request up by its String ID; a null or
												// empty map counts as a failed lookup and becomes an
												// SDPAPIException below.
												LinkedHashMap outputDataHash =  SDPAPIRequestUtil.getInstance().getRequestDetails(requestID);
												logger.log(Level.FINE,"The output data hash "+outputDataHash);
												
												if(outputDataHash != null && outputDataHash.size() > 0)
													{
														// The JSON reply is built from the same map and then
														// passed with the request ID through
														// getResourceInfoInJSON, whose returned text is what
														// gets sent; the notes and work log URI parts are
														// added only in the XML form.
														if(format != null && format.equalsIgnoreCase("json"))
															{
																String returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseString(outputDataHash, "Request details fetched successfully");
																returnXmlString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(requestID,returnXmlString);
																return returnXmlString;
															}
														
														// XML details are joined in a fixed order: the
														// request fields in NEW style, the resource info,
														// then the notes and work log URI elements built
														// from the inherited requestURL; the whole run is
														// wrapped once as the details element.
														StringBuffer reqDetailsElement = new StringBuffer();
														reqDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(outputDataHash, "NEW"));
														reqDetailsElement.append(SDPAPIRequestUtil.getInstance().getResourceInfo(requestID));
														reqDetailsElement.append(SDPAPIRequestUtil.getInstance().getNotesURIElement(requestURL));
														reqDetailsElement.append(SDPAPIRequestUtil.getInstance().getWorkLogURIElement(requestURL));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(reqDetailsElement.toString());
														
														// The result element is placed before the details
														// element, and both go inside the operation element
														// named after operationName before convertToDocument
														// is called.
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														logger.log(Level.FINE, "The xmlBuff string to convert to xml "+xmlBuff);
														
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
												else
													{
														logger.log(Level.SEVERE, "Error when getting request details for request "+requestID);
														// Thrown directly, so it leaves through the first
														// catch clause unchanged rather than being wrapped a
														// second time.
														throw new SDPAPIException("Error when getting request details for request - "+requestID);
													}
											}
										else
											{
												logger.log(Level.SEVERE, "Technician does not have permissions to view requests");
												throw new SDPAPIException("Technician does not have permissions to view requests");
											}
									}
								// Reached only when the token count check fails.
								return null;
							}
						else if(operationName.equals("GET_REQUESTS"))
							{
								// Takes no URL tokens; the listing criteria come from the body,
								// which is required.
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												if(inputXML == null)
													{
														// If logAndThrowAPIException returned normally,
														// getElementAsProp below would receive a null body.
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for get all requests");
													}
												LinkedHashMap outputDataHash =  null;
												// Unlike the other branches, which pick the JSON or
												// XML parser themselves, this call receives the
												// format and parses the body according to it.
												Properties detailsProp = SDPAPIUtil.getInstance().getElementAsProp(inputXML, format);
												// The filter permission check runs only when the
												// body names a filterby value; with no filterby key,
												// or an empty Properties, the listing goes straight
												// to getRequestDetails. A filterby value for which
												// searchRequestFiltersAccess returns false raises
												// the exception below, while the same body without
												// filterby does not.
												if (detailsProp != null && detailsProp.size() > 0 && detailsProp.get("filterby") != null)
													{
														String filterby = detailsProp.get("filterby").toString();
														if(!SDPAPIRequestUtil.getInstance().searchRequestFiltersAccess(filterby))
															{
																logger.log(Level.SEVERE,"Technician/User does not have permissions to view this request filter");
																throw new SDPAPIException("Technician/User does not have permissions to view this request filter");
															}
													}
												// This overload takes the parsed Properties, in
												// contrast to the String-ID lookup used by
												// GET_REQUEST.
												outputDataHash =  SDPAPIRequestUtil.getInstance().getRequestDetails(detailsProp);
												// getDetailsResponse in the superclass builds the
												// reply in the requested format, so this branch has
												// no JSON or XML split of its own.
												detailResponse = super.getDetailsResponse(format, outputDataHash, operationName);
												logger.log(Level.INFO, "Request details : {0}", detailResponse);
												return detailResponse;
											}
										else
											{
												logger.log(Level.SEVERE, "Technician does not have permissions to view requests");
												throw new SDPAPIException("Technician does not have permissions to view requests");
											}
									}
								return null;
							}
						else if(operationName.equals("ADD_REQUEST"))
							{
								// Creation takes no URL tokens and needs the CreateRequests role.
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests"))
											{
												((SDHttpRequestWrapper) httpRequest).initFileUpload("request");
												// The file upload on the wrapped HTTP request is
												// started just above, before this body check, so the
												// wrapper has been set up by the time
												// getFaileAttachmentsMessage reads it in either
												// format path; an httpRequest that is not an
												// SDHttpRequestWrapper fails that cast with
												// ClassCastException, which the general catch wraps.
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for creating request");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// JSON input is read from its Details element and
														// passed through setResourceInfonInProps, whose
														// returned Properties are used from here on.
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "Details");
														detailsProp = SDPAPIRequestUtil.getInstance().setResourceInfonInProps(detailsProp);
														
														// addRequest receives the raw HTTP request along
														// with the details; a null result means nothing was
														// created and is reported as an error below.
														Properties woProp = SDPAPIRequestUtil.getInstance().addRequest(httpRequest,detailsProp,operationName);
														if(woProp != null)
															{
																// The new request's WORKORDERID, read from woProp as
																// a String, is used to fetch the stored request, so
																// the JSON reply shows the saved record rather than
																// the submitted fields.
																LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails((String)woProp.get("WORKORDERID"));
																String result = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Request details added successfully.");
																String attachMessage = SDPAPIRequestUtil.getInstance().getFaileAttachmentsMessage(((SDHttpRequestWrapper) httpRequest));
																// When an attachment message exists, the JSON text
																// is parsed back and the message is stored as
																// attachment_status inside the result object of the
																// operation object; this relies on
																// getJSONResponseString producing that nesting, and
																// another shape raises a JSONException that the
																// general catch wraps.
																if(attachMessage != null)
																	{
																		JSONObject returnJson = new JSONObject(result);
																		((JSONObject)((JSONObject)returnJson.get("operation")).get("result")).put("attachment_status", attachMessage);
																		result = returnJson.toString();
																	}
																return result;
															}
														else
															{
																SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Request not added");
															}
														return null;
													}
												else
													{
														// The XML path reads the Details element of the
														// parsed document and goes straight to addRequest,
														// without the setResourceInfonInProps step of the
														// JSON path.
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														Properties woProp = SDPAPIRequestUtil.getInstance().addRequest(httpRequest,detailsProp,operationName);
														// Here an empty woProp also counts as failure, and
														// both null and empty end in a null return without
														// an error.
														if(woProp != null && woProp.size() > 0 )
															{
																// woProp is rendered twice, once in OLD style and
																// once in NEW style, each wrapped in its own details
																// element; both follow the result element in the
																// reply.
																StringBuffer addDetailsElement = new StringBuffer();
																addDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(woProp, "OLD"));
																String detailElement = SDPAPIUtil.getInstance().wrapDetailsElement(addDetailsElement.toString());
																
																StringBuffer newDetailsElementBuff = new StringBuffer();
																newDetailsElementBuff.append(SDPAPIUtil.getInstance().convertToElements(woProp, "NEW"));
																String newDetailElement = SDPAPIUtil.getInstance().wrapDetailsElement(newDetailsElementBuff.toString());
																String attachMessage = SDPAPIRequestUtil.getInstance().getFaileAttachmentsMessage(((SDHttpRequestWrapper) httpRequest));
																String resultElement = null;
																// With an attachment message, the longer
																// getResultElement form adds it as an
																// attachment_status entry; in both forms the
																// technician argument is null here, whereas most
																// branches pass technicianID.
																if(attachMessage != null)
																	{
																		resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request added successfully", 200, null, "attachment_status", attachMessage);
																	}
																else
																	{
																		resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request added successfully", 200, null);
																	}
																StringBuffer xmlBuff = new StringBuffer();
																xmlBuff.append(resultElement);
																xmlBuff.append(detailElement);
																xmlBuff.append(newDetailElement);
																
																String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
																return convertToDocument(returnXmlString);
															}
														return null;
													}
											}
										else
											{
												// Reached when the caller lacks CreateRequests; if
												// this call returns normally the branch ends with
												// null.
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to add request");
											}
									}
								return null;
							}
						else if(operationName.equals("EDIT_REQUEST"))
							{
								// Edits need one URL token; permission is decided per request by
								// isUserCanModifyRequest rather than by a role, and new Long
								// throws NumberFormatException for a non-numeric ID, which the
								// general catch wraps.
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										if(HdServiceDeskUtil.getInstance().isUserCanModifyRequest(new Long(requestID)))
											{
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for editing request");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "Details");
														detailsProp = SDPAPIRequestUtil.getInstance().setResourceInfonInProps(detailsProp);
														// updateRequest reports success as a Boolean, which
														// the if below unboxes.
														Boolean isUpdated = SDPAPIRequestUtil.getInstance().updateRequest(requestID,detailsProp,operationName);
														// On success the stored request is read back so the
														// reply carries its current fields; on failure the
														// JSON reply comes from getJSONResponseForUpdate
														// with false, not from an exception.
														if(isUpdated)
															{
																LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(requestID);
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Request details edited successfully.");
															}
														else
															{ 
																return SDPAPIJSONUtil.getInstance().getJSONResponseForUpdate(false, requestID);
															}
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														Boolean isUpdated = SDPAPIRequestUtil.getInstance().updateRequest(requestID,detailsProp,operationName);
														String resultElement = "";
														// The XML reply carries only a result element:
														// Success with code 200 or Failed with code 3001,
														// and no details.
														if(isUpdated)
															{
																resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request "+requestID+" successfully edited", 200, technicianID);
															}
														else
															{
																resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Failed", "Failed to edit request "+requestID, 3001, technicianID);
															}
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "User does not have permission to update request - "+requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("DELETE_REQUEST"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										// Needs the DeleteRequests role; the deletion happens
										// before the format is inspected, so the format only
										// shapes the confirmation.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests"))
											{
												SDPAPIRequestUtil.getInstance().deleteRequest(requestID);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														return SDPAPIJSONUtil.getInstance().getJSONResponseForDelete(requestID);
													}
												String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request deleted successfully.", 200, technicianID);
												String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												logger.log(Level.SEVERE, "Technician does not have permissions to delete requests");
												throw new SDPAPIException("Technician does not have permissions to delete requests");
											}
									}
								return null;
							}
						else if(operationName.equals("CLOSE_REQUEST"))
							{
								// Closing needs one URL token; the body is optional.
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										// The refusal applies only to technicians lacking
										// ClosingRequest. For a caller whose isTechnician is false
										// the whole condition is false regardless of roles, so the
										// close goes ahead.
										if(!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to close request - "+requestID);
											}
										else
											{
												// A null or empty body leaves this Properties empty,
												// and closeRequest still runs with it.
												Properties detailsProp = new Properties();
												
												if(format != null && format.equalsIgnoreCase("json"))
													{
														if(inputXML != null && !"".equals(inputXML))
															{
																// The JSON path reads a lowercase details element
																// while the XML path reads Details.
																detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
															}
														LinkedHashMap closeRequest = SDPAPIRequestUtil.getInstance().closeRequest(requestID,technicianID,detailsProp);
														// In JSON form a null or empty map from closeRequest
														// is reported as an error; on success the closed
														// request is fetched again for the reply.
														if(closeRequest !=  null && closeRequest.size() > 0)
															{
																LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(requestID);
																
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Request closed successfully.");
															}
														else
															{
																SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Request not closed");
															}
														return null;
													}
												else
													{
														if(inputXML != null && !"".equals(inputXML))
															{
																detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
															}
														// The XML path ignores the map closeRequest returns
														// and reports success unless an exception was
														// raised.
														SDPAPIRequestUtil.getInstance().closeRequest(requestID,technicianID,detailsProp);
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request closed successfully.", 200, technicianID);
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
									}
								return null;
							}
						else if(operationName.equals("GET_NOTE"))
							{
								// Needs three tokens: the request ID at index 0 and the note ID at
								// index 2; index 1 is not read.
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										String noteID = urlTokenList.get(2);
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												// The note is looked up by request, note and
												// technician; a null or empty result is reported as
												// missing, at INFO rather than SEVERE level.
												Properties noteProp = SDPAPIRequestUtil.getInstance().getNoteDetails(requestID,noteID,technicianID);
												if(noteProp != null && noteProp.size() > 0)
													{
														// JSON returns the note Properties as they are; the
														// XML form first renames their fields through
														// getNotesFieldsConvertedElement, then wraps the
														// result with wrapNoteElement, wrapNotesElement and
														// wrapDetailsElement in that order, passing null as
														// the note wrapper's second argument.
														if(format != null && format.equalsIgnoreCase("json"))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(noteProp, "Notes retreived properly");
															}
														StringBuffer noteDetailsElement = new StringBuffer();
														String convertedStr = SDPAPIRequestUtil.getInstance().getNotesFieldsConvertedElement(noteProp);
														String noteDetailsStr = SDPAPIRequestUtil.getInstance().wrapNoteElement(convertedStr, null);
														noteDetailsElement.append(SDPAPIRequestUtil.getInstance().wrapNotesElement(noteDetailsStr));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(noteDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Note details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
												else
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.INFO, "No notes with ID "+noteID+" present in request "+requestID);
													}
												return null;
											}
										else
											{
												logger.log(Level.SEVERE, "Technician does not have permissions to get note for request - " +requestID);
												throw new SDPAPIException("Technician does not have permissions to get note for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("GET_NOTES"))
							{
								// Listing needs two tokens, with the request ID at index 0.
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												// The caller's technician status is passed to
												// getAllNotesDetails together with the request ID.
												TreeMap notesMap = SDPAPIRequestUtil.getInstance().getAllNotesDetails(requestID,HdServiceDeskUtil.getInstance().isTechnician());
												logger.log(Level.FINEST, "GET_NOTES - notesMap {0}", notesMap);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// A null or empty notes map is not an error in
														// either format: JSON replies with empty Properties
														// and a no-notes message, XML with a lone result
														// element and no details.
														if((notesMap != null) &&(notesMap.size() > 0))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(notesMap, "Notes retreived properly");
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(new Properties(), "No Notes present for request : "+requestID);
													}
												StringBuffer notesDetailsElement = new StringBuffer();
												StringBuffer xmlBuff = new StringBuffer();
												if((notesMap != null) &&(notesMap.size() > 0))
													{
														// The notes are rendered by convertToNotesElement
														// using requestURL, then wrapped as notes and as
														// details.
														String notesDetailsStr = SDPAPIRequestUtil.getInstance().convertToNotesElement(notesMap,requestURL);
														notesDetailsElement.append(SDPAPIRequestUtil.getInstance().wrapNotesElement(notesDetailsStr.toString()));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(notesDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Notes details fetched successfully.", 200, technicianID);
														
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
													}
												else
													{
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "No Notes present for request : "+requestID, 200, technicianID);
														xmlBuff.append(resultElement);
													}
												
												String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												logger.log(Level.SEVERE, "Technician does not have permissions to get notes for request - " +requestID);
												throw new SDPAPIException("Technician does not have permissions to get notes for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("DELETE_NOTE"))
							{
								// Deleting a note needs three tokens, with the note ID at index 2.
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										String noteID = urlTokenList.get(2);
										// Deleting a note needs ModifyRequests for every caller,
										// not only technicians; the delete runs before the format
										// is checked.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												SDPAPIRequestUtil.getInstance().deleteNote(requestID,noteID);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// getJSONResponse takes the request ID, an action
														// word and an entity name; other branches call it
														// with words such as edit, pick, assign, repli or
														// failed.
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "delete","Note");
													}
												else
													{
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Note deleted successfully.", 200, technicianID);
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to delete note for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("ADD_NOTE"))
							{
								// Adding a note needs two tokens; the new note's ID is assigned by
								// addNote, not taken from the URL.
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
										// As with closing, only technicians are held to the
										// ModifyRequests role; other callers may add notes without
										// it.
										if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to add note for request - " +requestID);
											}
										else
											{
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for adding note");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "note");													
														// addNote returns the new note's ID; null or -1
														// marks a failed insert.
														Long noteID = SDPAPIRequestUtil.getInstance().addNote(requestID,detailsProp,technicianID);
														
														if(noteID == null || noteID == -1)
															{
																SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Note not added for request - "+requestID);
															}
														// After an insert the note is read back by its new
														// ID, so the JSON reply shows the stored note.
														Properties noteProp = SDPAPIRequestUtil.getInstance().getNoteDetails(requestID,noteID.toString(),technicianID);
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(noteProp, "Note added successfully");
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Note");
														Long noteID = SDPAPIRequestUtil.getInstance().addNote(requestID,detailsProp,technicianID);
														// In XML form a failed insert is not reported as an
														// error; it falls through to the null return at the
														// end of the branch.
														if(noteID != null && noteID != -1)
															{
																String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Note added successfully for request "+requestID, 200, technicianID);
																String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
																return convertToDocument(returnXmlString);
															}
													}
											}
									}
								return null;
							}
						else if(operationName.equals("EDIT_NOTE"))
							{
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										String noteID = urlTokenList.get(2);
										// Editing a note needs ModifyRequests for every caller;
										// the note ID comes from index 2.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for editing note");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "note");
														
														// The outcome of updateNote is not inspected; unless
														// it throws, the reply reports the edit as done.
														SDPAPIRequestUtil.getInstance().updateNote(requestID,noteID,detailsProp,technicianID);
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "edit","Note");
													}
												else
													{
														// The XML body is read from a Note element, matching
														// the lowercase note element the JSON path uses.
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Note");
														SDPAPIRequestUtil.getInstance().updateNote(requestID,noteID,detailsProp,technicianID);
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Note "+noteID+" successfully edited for request "+requestID, 200, technicianID);
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to edit note for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("ADD_WORKLOG"))
							{
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
										// Work logs are stored through the request charge calls,
										// keyed by the request ID at index 0, and need
										// ModifyRequests.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for adding work log");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "worklog");
														// The ID returned by addRequestCharge is put into
														// the reply under worklogid and also written into
														// the message text.
														Long workLogID = SDPAPIRequestUtil.getInstance().addRequestCharge(requestID,detailsProp,technicianID);
														Properties prop = new Properties();
														prop.put("worklogid", workLogID);
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(prop, "Worklog "+workLogID+" added succesfuuly for request "+requestID);
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Worklog");
														Long workLogID = SDPAPIRequestUtil.getInstance().addRequestCharge(requestID,detailsProp,technicianID);
														// In XML form only a non-null ID other than -1
														// yields a success document; otherwise the branch
														// returns null without an error.
														if(workLogID != null && workLogID != -1)
															{
																String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work Log added successfully for request "+requestID, 200, technicianID);
																String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
																return convertToDocument(returnXmlString);
															}
														return null;
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to add worklog for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("EDIT_WORKLOG"))
							{
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										// The work log ID is the token at index 2 and is passed on
										// as a String.
										String workLogID = urlTokenList.get(2);
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												if(inputXML == null)
													{
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data for editing work log");
													}
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "worklog");
														// The outcome of updateRequestCharge is not
														// inspected, so both formats report success unless
														// it throws.
														SDPAPIRequestUtil.getInstance().updateRequestCharge(requestID,workLogID,detailsProp,technicianID);
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "edit","Worklog");
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Worklog");
														SDPAPIRequestUtil.getInstance().updateRequestCharge(requestID,workLogID,detailsProp,technicianID);
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work Log "+workLogID+" successfully edited for request "+requestID, 200, technicianID);
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to edit work log for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("DELETE_WORKLOG"))
							{
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										String workLogID = urlTokenList.get(2);
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{		
												// The work log is deleted before the format is
												// checked; the reply is only a confirmation.
												SDPAPIRequestUtil.getInstance().deleteWorkLog(requestID,workLogID);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "delete", "Worklog");
													}
												String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work Log deleted successfully.", 200, technicianID);
												String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement, operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permission to delete work log for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("GET_WORKLOG"))
							{
								if(isURLTokenCountValid(urlTokenList, 3))
									{
										String requestID = urlTokenList.get(0);
										String workLogID = urlTokenList.get(2);
										// Reading a single work log needs both ViewRequests and
										// technician status, stricter than the ViewRequests-only
										// check of GET_NOTE.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												Properties workLogProp = SDPAPIRequestUtil.getInstance().getWorkLogDetails(requestID,workLogID);
												logger.log(Level.FINEST, "GET_WORKLOG - workLogProp {0}", workLogProp);
												if(workLogProp != null && workLogProp.size() > 0)
													{
														// Called on workLogProp before the format split, so
														// any change it makes to the map applies to both
														// replies.
														SDPAPIRequestUtil.getInstance().replaceWorkLogClientKeys(workLogProp);
														if(format != null && format.equalsIgnoreCase("json"))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(workLogProp, "Worklog retreived properly");
															}
														StringBuffer workLogDetailsElement = new StringBuffer();
														// The XML form renames fields through
														// getWLFieldsConvertedElement and then wraps the
														// result with wrapWorkLogElement,
														// wrapWorkLogsElement and wrapDetailsElement in that
														// order.
														String convertedStr = SDPAPIRequestUtil.getInstance().getWLFieldsConvertedElement(workLogProp);
														String workLogDetailsStr = SDPAPIRequestUtil.getInstance().wrapWorkLogElement(convertedStr, null);
														workLogDetailsElement.append(SDPAPIRequestUtil.getInstance().wrapWorkLogsElement(workLogDetailsStr));
														
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(workLogDetailsElement.toString());
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work log details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														String returnXmlString = SDPAPIXMLUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
												else
													{
														// A null or empty work log is an error here, unlike
														// the listing branch, which treats an empty map as a
														// success.
														SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No work log present for request - " +requestID);
													}
												return null;
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get note for request - " +requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("GET_WORKLOGS"))
							{
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
										// Same rule as GET_WORKLOG: ViewRequests plus technician
										// status.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												TreeMap workLogsMap = SDPAPIRequestUtil.getInstance().getAllWorkLogDetails(requestID);
												logger.log(Level.FINEST, "GET_WORKLOGS - workLogsMap {0}", workLogsMap);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// An empty or null map still replies in JSON with
														// empty Properties and a no-work-logs message.
														if((workLogsMap != null) &&(workLogsMap.size() > 0))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponseString(workLogsMap, "Worklogs retreived properly");
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(new Properties(), "No work logs present for request - "+requestID);
													}
												StringBuffer xmlBuff = new StringBuffer();
												if((workLogsMap != null) &&(workLogsMap.size() > 0))
													{
														StringBuffer workLogsDetailsElement = new StringBuffer();
														// convertToworkLogsElement renders the map entries
														// using requestURL before they are wrapped as work
														// logs and details.
														String workLogsDetailsStr = SDPAPIRequestUtil.getInstance().convertToworkLogsElement(workLogsMap,requestURL);
														workLogsDetailsElement.append(SDPAPIRequestUtil.getInstance().wrapWorkLogsElement(workLogsDetailsStr));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(workLogsDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work log details fetched successfully.", 200, technicianID);
														
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
													}
												else
													{
														// An empty or null map still gives a Success result
														// with the same message as the filled case, only
														// without a details element.
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Work log details fetched successfully.", 200, technicianID);
														xmlBuff.append(resultElement);
													}
												
												String returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get work logs for request - "+requestID);
											}
									}
								else
									{
										// Unlike most branches, a bad token count here is reported
										// through logAndThrowAPIException instead of a silent null
										// return.
										SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get work logs for request - ");
									}
								return null;
							}
						else if(operationName.equals("GET_RESOLUTION"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												// The resolution comes back as a map; an empty or
												// null map gives a success reply saying no
												// resolution exists rather than an error.
												LinkedHashMap resultionTable = SDPAPIRequestUtil.getInstance().getRequestResolution(requestID);
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														if((resultionTable != null) && (resultionTable.size() > 0))
															{
																returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseString(resultionTable, "Resolution retreived properly");
																return returnXmlString;
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(new Properties(), "No resolution present for request - "+requestID);
													}
												
												StringBuffer xmlBuff = new StringBuffer();
												if((resultionTable != null) && (resultionTable.size() > 0))
													{
														StringBuffer workLogsDetailsElement = new StringBuffer();
														// The resolution map is rendered in OLD style,
														// whereas request details use NEW style.
														workLogsDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(resultionTable,"OLD"));
														
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(workLogsDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Resolution fetched successfully.", 200, technicianID);
														
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
													}
												else
													{
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "No Resolution present for request - "+requestID, 200, technicianID);
														xmlBuff.append(resultElement);
													}
												returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get resolution for request - "+requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("ADD_RESOLUTION") || operationName.equals("EDIT_RESOLUTION"))
							{
								// Adding and editing share one path and the same
								// addEditRequestResolution call; the operation name only changes
								// the wording of the reply.
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
									
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												// The word feeds both replies: JSON gets add or edit
												// as is, while the XML message appends ed, so add
												// gives "Resolution added successfully." and edit
												// gives "Resolution edited successfully."
												String operation = "add";
												if(operationName.equals("EDIT_RESOLUTION"))
													{
														operation = "edit";
													}
												String returnXmlString =null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// The JSON body is read from a lowercase resolution
														// element, and the XML path below reads the same
														// lowercase name.
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "resolution");
														SDPAPIRequestUtil.getInstance().addEditRequestResolution(requestID,detailsProp);
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, operation,"Resolution");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "resolution");
														SDPAPIRequestUtil.getInstance().addEditRequestResolution(requestID,detailsProp);
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Resolution "+operation+"ed successfully.", 200, technicianID);
														
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to add resolution for request - "+requestID);
											}
									}
								return null;
							}
						else if(operationName.equals("GET_REQUEST_FILTERS"))
							{
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
											{
												String returnXmlString = null;
												// Filters take no URL tokens and no body; the
												// TreeMap from getRequestFilters goes to a
												// filter-specific JSON helper, or to
												// convertToFilterElement and wrapFiltersElement for
												// XML.
												TreeMap filterMap = SDPAPIRequestUtil.getInstance().getRequestFilters();
												if(format != null && format.equalsIgnoreCase("json"))
													{
														if((filterMap != null) &&(filterMap.size() > 0))
															{
																return SDPAPIJSONUtil.getInstance().getFilterJSONResponseString(filterMap, "Request Filters retreived properly");
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponseString(new Properties(), "No Request Filters present");
														
													}
												else
													{
														StringBuffer xmlBuff = new StringBuffer();
														if((filterMap != null) &&(filterMap.size() > 0))
															{
																StringBuffer filterElement = new StringBuffer();
																String filterDetailsStr = SDPAPIRequestUtil.getInstance().convertToFilterElement(filterMap);
																filterElement.append(SDPAPIRequestUtil.getInstance().wrapFiltersElement(filterDetailsStr));
																String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(filterElement.toString());
																
																String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request Filters fetched successfully.", 200, technicianID);
																
																xmlBuff.append(resultElement);
																xmlBuff.append(detailsElement);
															}
														else
															{
																// An empty filter map still replies with the
																// ordinary success message, without details.
																String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request Filters fetched successfully.", 200, technicianID);
																xmlBuff.append(resultElement);
															}
														
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get the filters for request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("PICKUP_REQUEST"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												// Pickup goes through assignRequest with the pickup
												// mode and null for the two remaining arguments; the
												// returned status string decides the reply.
												String status = SDPAPIRequestUtil.getInstance().assignRequest(requestID,"pickup",null,null);
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// Any status other than assign_Failure or
														// tech_NotInSite, compared ignoring case, counts as
														// success; for example TECH_NOTINSITE fails while
														// any other text succeeds. A null status raises
														// NullPointerException, which the general catch
														// wraps.
														if(!status.equalsIgnoreCase("assign_Failure") && !status.equalsIgnoreCase("tech_NotInSite"))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "pick", "Request");
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "failed", "Request");
													}
												String returnXmlString = null;
												String resultElement = null;
												if(!status.equalsIgnoreCase("assign_Failure") && !status.equalsIgnoreCase("tech_NotInSite"))
													{
														resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request picked up successfully.", 200, technicianID);
													}
												else
													{
														// Failures use the Failed status and code 3001, as a
														// failed edit does.
														resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Failed", "Failed to picked up request.", 3001, technicianID);
													}
												returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to pick up request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("ASSIGN_REQUEST"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// The assignment target comes from the body's
														// details element; checkTechGrpAssignOperation
														// returns a status judged by the same two failure
														// values as pickup.
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														String status = SDPAPIRequestUtil.getInstance().checkTechGrpAssignOperation(detailsProp,requestID);
														if(!status.equalsIgnoreCase("assign_Failure") && !status.equalsIgnoreCase("tech_NotInSite"))
															{
																return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "assign", "Request");
															}
														return SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "failed", "Request");
													}
												// The XML path reads Details from the parsed
												// document and otherwise mirrors the JSON path.
												Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
												String status = SDPAPIRequestUtil.getInstance().checkTechGrpAssignOperation(detailsProp,requestID);
												String returnXmlString = null;
												String resultElement = null;
												if(!status.equalsIgnoreCase("assign_Failure") && !status.equalsIgnoreCase("tech_NotInSite"))
													{
														resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request assigned successfully.", 200, technicianID);
													}
												else
													{
														resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Failed", "Failed to assign request.", 3001, technicianID);
													}
												returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
												return convertToDocument(returnXmlString);
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to assign the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("GET_TECHNICIAN_GROUPS"))
							{
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										// Listing groups needs ViewRequests and technician status;
										// the site name comes from the body.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														// The JSON reply is built from the whole Hashtable,
														// including any totalRows entry, while the XML path
														// removes that key first.
														Hashtable groups = SDPAPIRequestUtil.getInstance().getGroupForSite((String) detailsProp.get("sitename"));
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseForTechnicians(groups, "Technicians listed successfuly", "Groups");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														StringBuffer reqDetailsElement = new StringBuffer();
														Hashtable groups = SDPAPIRequestUtil.getInstance().getGroupForSite((String) detailsProp.get("sitename"));
														// totalRows is dropped so it is not rendered as one
														// of the group elements.
														groups.remove("totalRows");
														reqDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(groups, "NEW"));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(reqDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Requester details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														logger.log(Level.FINE, "The xmlBuff string to convert to xml "+xmlBuff);
														
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to assign the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("GET_TECHNICIANS"))
							{
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														// Technicians are listed by the body's groupid and
														// sitename, read as Strings; Properties.get gives
														// null for either one if it is absent.
														Hashtable techList = SDPAPIRequestUtil.getInstance().getTechnicianList( (String) detailsProp.get("groupid"), (String) detailsProp.get("sitename") );
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseForTechnicians(techList, "Technicians listed successfuly","Technician");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														Hashtable techList = SDPAPIRequestUtil.getInstance().getTechnicianList( (String) detailsProp.get("groupid"), (String) detailsProp.get("sitename") );
														techList.remove("totalRows");
														
														StringBuffer reqDetailsElement = new StringBuffer();
														reqDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(techList, "NEW"));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(reqDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Technician details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														logger.log(Level.FINE, "The xmlBuff string to convert to xml "+xmlBuff);
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to assign the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("GET_REQUESTERS"))
							{
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && HdServiceDeskUtil.getInstance().isTechnician())
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														// noofrows is parsed with Integer.parseInt, so a
														// missing or non-numeric value raises
														// NumberFormatException, which the general catch
														// wraps; searchstring and sitename are passed on as
														// read.
														Hashtable allRequesters = SDPAPIRequestUtil.getInstance().getMatchingUsers((String) detailsProp.get("searchstring"), (String) detailsProp.get("sitename"), Integer.parseInt( (String) detailsProp.get("noofrows")) );
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseForTechnicians(allRequesters, "Requesters listed successfully", "Requester");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														Hashtable allRequesters = SDPAPIRequestUtil.getInstance().getMatchingUsers((String) detailsProp.get("searchstring"), (String) detailsProp.get("sitename"), Integer.parseInt( (String) detailsProp.get("noofrows")) );
														allRequesters.remove("totalRows");
														
														StringBuffer reqDetailsElement = new StringBuffer();
														// Requesters are rendered by requesterToElements
														// rather than the generic convertToElements used for
														// groups, technicians and sites.
														reqDetailsElement.append(SDPAPIUtil.getInstance().requesterToElements(allRequesters));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(reqDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Requester details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														logger.log(Level.FINE, "The xmlBuff string to convert to xml "+xmlBuff);
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to assign the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("REPLY_REQUEST"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);
										// Replying needs ModifyRequests; the request ID comes from
										// index 0.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														// setProperty replaces any woID the body supplied,
														// so replyRequest acts on the request named in the
														// URL.
														detailsProp.setProperty("woID", requestID);
														SDPAPIRequestUtil.getInstance().replyRequest(detailsProp);
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponse( requestID, "repli", "Request");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														
														detailsProp.setProperty("woID", requestID);
														SDPAPIRequestUtil.getInstance().replyRequest(detailsProp);
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request replied succesfully.", 200, technicianID);
														
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to reply the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("GET_SITES"))
							{
								if(isURLTokenCountValid(urlTokenList, 0))
									{
										// Listing sites needs ModifyRequests and reads neither a
										// body nor a token.
										if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														// getSite is called in each format path; JSON keeps
														// any totalRows entry and XML removes it.
														Hashtable siteMap = SDPAPIRequestUtil.getInstance().getSite();
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponseForTechnicians(siteMap, "Technicians listed successfuly", "Site");
														return returnXmlString;
													}
												else
													{
														Hashtable siteMap = SDPAPIRequestUtil.getInstance().getSite();
														siteMap.remove("totalRows");
														StringBuffer reqDetailsElement = new StringBuffer();
														reqDetailsElement.append(SDPAPIUtil.getInstance().convertToElements(siteMap, "NEW"));
														String detailsElement = SDPAPIUtil.getInstance().wrapDetailsElement(reqDetailsElement.toString());
														
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Requester details fetched successfully.", 200, technicianID);
														StringBuffer xmlBuff = new StringBuffer();
														xmlBuff.append(resultElement);
														xmlBuff.append(detailsElement);
														
														logger.log(Level.FINE, "The xmlBuff string to convert to xml "+xmlBuff);
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(xmlBuff.toString(), operationName);
														return convertToDocument(returnXmlString);
													}
											}
										else
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to assign the request - ");
											}
									}
								return null;
							}
						else if(operationName.equals("ADD_CONVERSATION"))
							{
								if(isURLTokenCountValid(urlTokenList, 2))
									{
										String requestID = urlTokenList.get(0);
										// Only non-technicians may add a conversation; any
										// technician is refused regardless of roles.
										if(HdServiceDeskUtil.getInstance().isTechnician())
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "User does not have permissions to add conversation to the request ");
											}
										else
											{
												String returnXmlString = null;
												if(format != null && format.equalsIgnoreCase("json"))
													{
														Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
														// The URL's request ID overrides any woID in the
														// body before addConversation runs.
														detailsProp.setProperty("woID", requestID);
														SDPAPIRequestUtil.getInstance().addConversation(detailsProp);
														returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponse( requestID, "conversation add", "Request");
														return returnXmlString;
													}
												else
													{
														Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
														detailsProp.setProperty("woID", requestID);
														SDPAPIRequestUtil.getInstance().addConversation(detailsProp);
														String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request conversation added succesfully.", 200, technicianID);
														
														returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
														return convertToDocument(returnXmlString);
													}
											}
									}
								return null;
							}
						else if(operationName.equals("GET_CONVERSATION"))
							{
								 if (isURLTokenCountValid(urlTokenList, 3))
                                	{
                                        // IDs here are checked and converted to Long by
                                        // validateID, whereas the note and work log branches pass
                                        // the raw token Strings.
                                        Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));
                                        Long conversationID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(2));
                                        
                                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
                                        {
                                            LinkedHashMap conversationHash = SDPAPIRequestUtil.getInstance().getRequestConversation(requestID, conversationID);
                                            logger.log(Level.FINEST, "GET_CONVERSATION - The conversation hash {0}", conversationHash);
                                    
                                            // Status and message are written into the same map
                                            // that carries the conversation fields; a null result
                                            // is replaced by a new map so the Failed status can
                                            // still be sent.
                                            if (conversationHash != null && !conversationHash.isEmpty()) 
                                            	{
                                                    conversationHash.put("OPERATIONSTATUS", "Success");
                                                    conversationHash.put("MESSAGE", "Conversation details fetched successfully");
                                            	}
                                            else 
	                                            {
	                                                if (conversationHash == null) { conversationHash = new LinkedHashMap(); }
	                                                conversationHash.put("OPERATIONSTATUS", "Failed");
	                                                conversationHash.put("MESSAGE", "Conversation details not fetched");
	                                            }
                                            
                                            // getDetailsResponse in the superclass turns the map
                                            // into a reply in the requested format.
                                            detailResponse = super.getDetailsResponse(format, conversationHash, operationName);
                                        }
                                        else
                                        	{
                                        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get conversation for request - "+requestID);
                                        	}
                                        // If logAndThrowAPIException returned normally,
                                        // detailResponse would still be null here and that null
                                        // would be returned.
                                        logger.log(Level.INFO,"GET_CONVERSATION response : {0}", detailResponse);
                                        
                                        return detailResponse;
                                    }
                                 return null;
							}
						else if(operationName.equals("GET_CONVERSATIONS"))
                            {
                                if (isURLTokenCountValid(urlTokenList, 2))
                               	{
                                    Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));

                                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) 
                                    {
                                        LinkedHashMap conversationHash = SDPAPIRequestUtil.getInstance().getRequestConversation(requestID);
                                        logger.log(Level.FINEST,"GET_CONVERSATIONS - The conversation hash {0}",conversationHash);

                                        if (conversationHash != null && !conversationHash.isEmpty()) 
                                        {
                                            conversationHash.put("OPERATIONSTATUS", "Success");
                                            conversationHash.put("MESSAGE", "Conversation details fetched successfully");
                                        }
                                        else 
                                        {
                                            if (conversationHash == null) { conversationHash = new LinkedHashMap(); }
                                            // An empty or null result counts as Success here,
                                            // whereas GET_CONVERSATION reports a missing
                                            // conversation as Failed.
                                            conversationHash.put("OPERATIONSTATUS", "Success");
                                            conversationHash.put("MESSAGE", "No Conversation present for request : "+requestID);
                                        }
                                        detailResponse = super.getDetailsResponse(format, conversationHash, operationName);
                                    }
                                    else 
                                    {
                                        SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Technician does not have permissions to get conversations for request - " + requestID);
                                    }
                                    
                                    logger.log(Level.INFO, "GET_CONVERSATIONS response : {0}",detailResponse);
                                    return detailResponse;
                                }
                                return null;
                            }
						else if(operationName.equals("ADD_ATTACHMENT"))
                            {
                                if (isURLTokenCountValid(urlTokenList, 2)) 
                                    {
                                        // Attachment uploads take inputData as a List, so inputXML
                                        // plays no part; an input that is not a List fails the
                                        // cast, and the general catch wraps it.
                                        boolean isAttached = false;
                                        LinkedHashMap attachmentHash = null;
                                        Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));

                                        // Permission is decided per request by
                                        // isUserCanModifyRequest, as in EDIT_REQUEST.
                                        if (HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestID)) 
                                            {
                                                attachmentHash = new LinkedHashMap();
                                                isAttached = SDPAPIRequestUtil.getInstance().addAttachment((List) inputData, requestID,technicianID);
                                                logger.log(Level.FINE, "Attachment in request", isAttached);
                                                
                                                // A false result from addAttachment is not an
                                                // exception: it is returned as a Failed status with
                                                // its message.
                                                if (isAttached) 
                                                	{
	                                                    attachmentHash.put("OPERATIONSTATUS", "Success");
	                                                    attachmentHash.put("MESSAGE", "Attachments added successfully");
                                               		}
                                                else 
	                                                {
	                                                    attachmentHash.put("OPERATIONSTATUS", "Failed");
	                                                    attachmentHash.put("MESSAGE", "Unable to add attachments");
	                                               	}
                                                
                                                detailResponse = super.getDetailsResponse(format, attachmentHash, operationName);
                                            }
                                        else
	                                        {
	                                            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to add attachments for request - " + requestID);
	                                        }
                                        
                                        logger.log(Level.INFO, "ADD_ATTACHMENT response : {0}",detailResponse);
                                        
                                        return detailResponse;
                                    }
                                return null;
                            }
						else if(operationName.equals("GET_REQUEST_FIELDS"))
							{
								if(isURLTokenCountValid(urlTokenList, 1))
									{
										String requestID = urlTokenList.get(0);

										if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) 
                                        {
                                            // Fields are read for the request and the technician;
                                            // a null map would raise NullPointerException at the
                                            // toString in the log call, which the general catch
                                            // wraps.
                                            LinkedHashMap outputDataHash = SDPAPIRequestUtil.getInstance().getRequestFields(requestID,technicianID);
                                            logger.log(Level.FINE, "The output data hash for the Template is : {0}", outputDataHash.toString());
                                    
                                            detailResponse = super.getDetailsResponse(format, outputDataHash, operationName);
                                        }
                                        else 
                                        {
                                            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Technician does not have permissions to get conversation for request - " + requestID);
                                        }
                                        
                                        logger.log(Level.INFO, "GET_REQUEST_FIELDS response : {0}", detailResponse);
                                        return detailResponse;
									}
								return null;
							}
						else if(operationName.equals("GET_NOTIFICATION"))
                            {
                                if (isURLTokenCountValid(urlTokenList, 3)) 
                                    {
                                        Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));
                                        Long notificationID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(2));
                                        
                                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) 
                                        {
                                            // Same pattern as GET_CONVERSATION: a null or empty
                                            // lookup becomes a Failed status in a new or the
                                            // existing map.
                                            LinkedHashMap notificationHash = SDPAPIRequestUtil.getInstance().getRequestNotification(requestID, notificationID);
                                            logger.log(Level.FINEST, "GET_NOTIFICATION - The Notification hash {0}", notificationHash);
                                    
                                            if (notificationHash != null && !notificationHash.isEmpty()) 
	                                            {
	                                                notificationHash.put("OPERATIONSTATUS", "Success");
	                                                notificationHash.put("MESSAGE", "Notification details fetched successfully");
	                                            }
                                            else 
	                                            {
	                                                if (notificationHash == null) { notificationHash = new LinkedHashMap(); }
	                                                notificationHash.put("OPERATIONSTATUS", "Failed");
	                                                notificationHash.put("MESSAGE", "Notification details not fetched");
	                                            }
                                            
                                            detailResponse = super.getDetailsResponse(format, notificationHash, operationName);
                                        }
                                        else
                                        	{
                                        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to get conversation for request - "+requestID);
                                        	}
                                        logger.log(Level.INFO, "GET_NOTIFICATION response : {0}",detailResponse);
                                        
                                        return detailResponse;
                                    }
                                return null;
                            }
						else if(operationName.equals("GET_NOTIFICATIONS"))
							{
								if (isURLTokenCountValid(urlTokenList, 2)) 
								{
									Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));
	
									if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
										LinkedHashMap notificationHash = SDPAPIRequestUtil.getInstance().getRequestNotification(requestID);
										logger.log(Level.FINE, "GET_NOTIFICATIONS The Notification hash {0}",notificationHash);
	
										// An empty map still reports Success, with a message
										// saying no notifications exist for the request.
										if (notificationHash != null && !notificationHash.isEmpty()) {
											notificationHash.put("OPERATIONSTATUS", "Success");
											notificationHash.put("MESSAGE", "Notification details fetched successfully");
										} else {
											notificationHash.put("OPERATIONSTATUS", "Success");
											notificationHash.put("MESSAGE", "No Notification present for request : "+requestID);
										}
	
										detailResponse = super.getDetailsResponse(format,notificationHash, operationName);
	
									} else {
										SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,
												"Technician does not have permissions to get conversations for request - " + requestID);
									}
	
									logger.log(Level.INFO, "GET_NOTIFICATIONS response : {0}",detailResponse);
	
									return detailResponse;
								}
								return null;
							}
						else if(operationName.equals("GET_ALL_CONVERSATIONS"))
							{
								if (isURLTokenCountValid(urlTokenList, 2)) 
									{
										Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));

										if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) 
											{
												// getAllRequestConversations receives the validated
												// Long ID; an empty result is a Success with a
												// no-conversation message.
												LinkedHashMap conversationHash = SDPAPIRequestUtil.getInstance().getAllRequestConversations(requestID);
												logger.log(Level.FINEST,"GET_ALL_CONVERSATIONS - The conversation hash {0}",conversationHash);

												if (conversationHash != null && !conversationHash.isEmpty()) 
													{
														conversationHash.put("OPERATIONSTATUS", "Success");
														conversationHash.put("MESSAGE", "Conversation details fetched successfully");
													}
												else 
													{
														conversationHash.put("OPERATIONSTATUS", "Success");
														conversationHash.put("MESSAGE", "No Conversation present for request : "+requestID);
													}
												detailResponse = super.getDetailsResponse(format, conversationHash, operationName);
											}
	
										else 
											{
												SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Technician does not have permissions to get conversations for request - " + requestID);
											}

										logger.log(Level.INFO, "GET_ALL_CONVERSATIONS response : {0}",detailResponse);

										return detailResponse;
										}
								return null;
							}
						
						else if (operationName.equals("MENU_ACTION"))
							{
								// Menu actions need the request ID at index 0 and the menu ID at
								// index 2, both validated as Longs; there is no role check, only
								// the allowed-menu test below.
								if (isURLTokenCountValid(urlTokenList, 3)) 
								{
									Long requestID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(0));
									Long menuID = SDPAPIUtil.getInstance().validateID(urlTokenList.get(2));
									// The allowed menus are resolved against the request's template
									Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID.toString());
									// The template ID reaches getAllowedMenus under the TEMPLATEID
									// key, with Request as the module.
									HashMap additionalProps = new HashMap();
									additionalProps.put("TEMPLATEID", templateId);
									JSONObject allowedMenusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request",additionalProps);
									
									// The allowed menus are keyed by menu ID as text, so for menu
									// ID 42 the key "42" must be present; otherwise the call is
									// refused.
									if(allowedMenusJSON.has(menuID.toString()))
										{
											JSONObject menuJSON = RequestActionExecutionUtil.getInstance().getMenuDetails(menuID);
											
											// The menu details are extended with the module name
											// and with the request ID as itemid before being
											// passed to invokeAction.
											menuJSON.put("module","Request");
											menuJSON.put("itemid", requestID);
											
											JSONObject responseJSON = ActionExecutionUtil.getInstance().invokeAction(menuJSON);
											// The operation key is removed and result is
											// lowercased, so Success is returned as success;
											// getString throws a JSONException when result is
											// missing, which the general catch wraps.
											responseJSON.remove("operation");
											responseJSON.put("result", responseJSON.getString("result").toLowerCase());

											logger.log(Level.INFO, "MENU_ACTION response : {0}", responseJSON);
											
											// The reply is JSON text whatever format was asked
											// for.
											return responseJSON.toString();
										}
									else
										{
											SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to invoke external menu for request - "+requestID);
										}
								}
								return null;
							}
						
						else
							{
								// Any operation name not matched above lands here.
								SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+operationName+" is not supported.");
								return null;
							}
					}
				catch(SDPAPIException sdpex)
					{
						throw sdpex;
					}
				catch(Exception e)
					{
						// Any other exception is logged with its stack trace and rethrown as an
						// SDPAPIException that keeps only its message; for example new Long("abc")
						// in EDIT_REQUEST would yield Error when performing - EDIT_REQUEST - For
						// input string: "abc".
						logger.log(Level.SEVERE, "Error when performing "+operationName, e);
						throw new SDPAPIException("Error when performing - "+operationName+" - "+e.getMessage());
					}
			}

	}
