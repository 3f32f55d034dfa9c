/*
 * Holds the string constants shared by the API layer: operation names, module action keys, request
 * parameter names and response status labels. Each is a public static final String initialised
 * with a literal, so the compiler copies its value into every class that uses it, and a changed
 * value only takes effect in callers that are recompiled. The servlet in this document passes GET,
 * ADD, UPDATE and DELETE to a form as its operation name and may switch GET to GET_ALL. It
 * compares them with equals, so every value here is matched with its exact case.
 */
package com.calvodex.servicedesk.sdpapi.util;

/**
 * All members are static, so callers read them through the class name. No constructor is declared,
 * so the default public one exists, but an instance adds nothing.
 */
public class SDPAPIConstants
{                                                                          
                                                                           
	/**
	 * These three values are lowercase words and match only input written the same way.
	 */
	public final static String COPY 	             			= "copy";		//No I18N	
	public final static String EXPIRED   					= "expired"; 	//No I18N
	public final static String ACTIVE 						= "active"; 	//No I18N
                                                                        
	/**
	 * The four status labels are capitalised words, unlike the lowercase action keys further down,
	 * so any comparison against them must keep that case.
	 */
	public final static String FAILED		   				= "Failed";      //response attributor No I18N
	public final static String SUCCESS		   				= "Success";     //response attributor No I18N
	public final static String INFO		   		   	        = "Info";  	     //response attributor No I18N                              
	public final static String WARNING		  			    = "Warning";     //response attributor No I18N                                      
	 
	public final static String DETAILS_ELEMENT  	        = "Details"; 	 //response attributor No I18N
	                        		    	                                 
	/**
	 * In this group and the Notes and Worklog groups each value spells out its constant's name
	 * exactly, in upper case.
	 */
	public final static String GET_REQUEST			    	= "GET_REQUEST";
	public final static String DELETE_REQUEST		    	= "DELETE_REQUEST";
	public final static String CLOSE_REQUEST		    	= "CLOSE_REQUEST";
	public final static String GET_REQUESTS				    = "GET_REQUESTS";                    
                                                                        
	public final static String EDIT_REQUEST			    	= "EDIT_REQUEST";
	public final static String ADD_REQUEST               	= "ADD_REQUEST";
                                                                        
	// Notes Modules                                                    
                                                                        
    public final static String GET_NOTE			        	= "GET_NOTE";
    public final static String GET_NOTES			        = "GET_NOTES";
    public final static String DELETE_NOTE	            	= "DELETE_NOTE";
    public final static String ADD_NOTE	                	= "ADD_NOTE";
    public final static String EDIT_NOTE	            	= "EDIT_NOTE";
	                                                                     
	// Worklog                                                           
                                                                        
	public final static String GET_WORKLOG		        	= "GET_WORKLOG";
    public final static String GET_WORKLOGS				    = "GET_WORKLOGS";
    public final static String DELETE_WORKLOG	        	= "DELETE_WORKLOG";
    public final static String ADD_WORKLOG	            	= "ADD_WORKLOG";
    public final static String EDIT_WORKLOG	            	= "EDIT_WORKLOG";
                                                                        
    /**
     * The servlet uses ADD, UPDATE and DELETE as the operation names for POST, PUT and DELETE.
     * Their values are lowercase, while GET below is "GET", so an operation name alone does not
     * follow one casing rule. ADD and UPDATE are the operations that require an input body.
     */
    public final static String ADD 		 	                = "add";		 //No I18N
	public final static String UPDATE 		                = "update";		 //No I18N
	public final static String DELETE         	            = "delete";		 //No I18N
    public final static String READ         	            = "read";		 //No I18N
	public final static String COUNT    	         	    = "count";		 //No I18N
    /**
     * The value "list" differs from the constant name, so code searching for "lists" as a value
     * will not find it.
     */
    public final static String LISTS    	         	    = "list";        //No I18N
	public final static String LISTCIS    	         	    = "cilist";	     //No I18N
	public final static String CICOUNT			            = "cicount";	 //No I18N
	/**
	 * PARAMETER, PARAMNAME and PARAMVALUE hold the same strings as RESOURCE_PARAM,
	 * RESOURCE_PARAM_NAME and RESOURCE_PARAM_VALUE, so equals cannot tell the two groups apart.
	 */
	public final static String PARAMETER		            = "parameter";	 //No I18N
	public final static String PARAMNAME		            = "name";        //No I18N
	public final static String PARAMVALUE		            = "value";	     //No I18N
	                                                                     
	//Modules                                                            
	public final static String AUTHENTICATE        			= "AUTHENTICATE";
                                                                        
    public final static String ADD_RESOLUTION             	= "ADD_RESOLUTION";
    public final static String EDIT_RESOLUTION            	= "EDIT_RESOLUTION";
    public final static String DELETE_RESOLUTION          	= "DELETE_RESOLUTION";
	                                                                     
	public final static String PICKUP_REQUEST  	      	 	= "PICKUP_REQUEST";
	public final static String ASSIGN_REQUEST			    = "ASSIGN_REQUEST";
	public final static String REPLY_REQUEST	     	    = "REPLY_REQUEST";
	public final static String CHANGE_STATUS_REQUEST	 	= "CHANGE_STATUS_REQUEST";
	public final static String SEARCH_REQUESTS				= "SEARCH_REQUESTS";
	public final static String GET_TECHNICIANS			    = "GET_TECHNICIANS";
	public final static String GET_REQUESTERS			    = "GET_REQUESTERS";
	public final static String GET_RESOLUTION			    = "GET_RESOLUTION";
	public final static String GET_REQUEST_FILTERS        	= "GET_REQUEST_FILTERS";
	public final static String GET_TECHNICIAN_GROUPS      	= "GET_TECHNICIAN_GROUPS";
	public final static String GET_SITES                  	= "GET_SITES";
	/**
	 * The value is mixed case with an underscore, unlike the upper-case module constants around
	 * it.
	 */
	public final static String ROLES_CHANGED				= "Roles_Changed";
	/**
	 * The value "all" is lowercase and is a different string from GET_ALL's "GET_ALL".
	 */
	public final static String ALL					    	= "all"; 		//No I18N   

	/**
	 * doGet passes this as the operation name. When a GET carries fewer URL tokens than it needs,
	 * the servlet renames the operation to GET_ALL.
	 */
	public final static String GET			            	= "GET";		 //No I18N
	/**
	 * The servlet writes no response for a GET_ALL in its final stage unless the form's skip flag
	 * is set. It routes GET_ALL to the list dispatcher when the module has a list mapping.
	 */
	public final static String GET_ALL			        	= "GET_ALL";      //No I18N
	public final static String EDIT			            	= "EDIT";         //No I18N                                                                      
	 
		                  
//	Request Modules Params                                                
                                                                         
	public final static String LEVEL				    	= "level";   //No I18N
	public final static String STATUS				    	= "status";	 //No I18N
	public final static String MODE				        	= "mode";	 //No I18N                         
	public final static String IMPACT				    	= "impact";	 //No I18N
	public final static String URGENCY				    	= "urgency"; //No I18N 
	public final static String PRIORITY			        	= "priority";//No I18N
	public final static String CATEGORY			        	= "category";//No I18N
	public final static String SUBCATEGORY				   	= "subcategory"; //No I18N
	public final static String ITEM				        	= "item"; //No I18N
	
	/**
	 * The conversation and notification constants follow the same rule as the other operation
	 * names: each value equals its constant's name.
	 */
	public final static String GET_CONVERSATION          	= "GET_CONVERSATION"; 
	public final static String GET_CONVERSATIONS         	= "GET_CONVERSATIONS";
	public final static String GET_NOTIFICATION          	= "GET_NOTIFICATION"; 
	public final static String GET_NOTIFICATIONS         	= "GET_NOTIFICATIONS";
	public final static String GET_ALL_CONVERSATIONS     	= "GET_ALL_CONVERSATIONS";

	public final static String ADD_CONVERSATION		      	= "ADD_CONVERSATION";   

	/**
	 * Unlike the upper-case operation names near it, this value is lowercase.
	 */
	public final static String REQUEST_TEMPLATE		      	= "request_template";   //No I18N
	public final static String ADD_ATTACHMENT		      	= "ADD_ATTACHMENT";
	
//	divider for the supportgroup key                                      
                                                                         
	public final static String SUPPORTGROUP		 		 	= "supportgroup";	 //No I18N
	/**
	 * Both values are upper case and equal their constants' names.
	 */
	public final static String GET_REQUEST_FIELDS			= "GET_REQUEST_FIELDS";
	public final static String VALIDATE_KEY					= "VALIDATE_KEY";
	
	// Constants for Resource API
	public final static String RESOURCE		 		 		= "resource";	
	public final static String RESOURCE_TITLE 				= "title";
	public final static String RESOURCE_PARAM		 		= "parameter";	
	public final static String RESOURCE_PARAM_NAME 			= "name";
	public final static String RESOURCE_PARAM_VALUE 		= "value";  //No I18N  
	
	/**
	 * License API Constants
	 */
	public final static String LICENSE						= "LICENSE";
	public final static String APPLY_LICENSE				= "APPLY_LICENSE";
	public final static String LICENSE_INFO					= "LICENSE_INFO";
	
	
	/**
	 * SSP Settings
	 */
	public final static String SSP_SETTINGS					= "SSP_SETTINGS";
	
	
	/**
	 * Change Trigger Constants
	 */
	public final static String CHG_TRIGGER_UPDATE_ROLES	= "UPDATE_ROLES";

	
	/**
	 * Approval Operation Constants
	 */
	public final static String ADD_APPROVAL				= "ADD_APPROVAL";
	public final static String ADD_APPROVAL_STAGE		= "ADD_APPROVAL_STAGE";
}
