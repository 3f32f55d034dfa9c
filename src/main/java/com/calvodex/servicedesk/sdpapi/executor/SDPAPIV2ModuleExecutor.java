package com.calvodex.servicedesk.sdpapi.executor;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modules built on this class implement the form-based performOperation. Every hook below returns
 * an empty or fixed default, so a module overrides only the ones it needs.
 */
public abstract class SDPAPIV2ModuleExecutor extends SDPAPIModuleExecutor{

    public SDPAPIV2ModuleExecutor(String operationName, Long technicianID){
        super(operationName, technicianID);
    }

    /**
     * The token-list entry point from the base class does nothing here and always returns null.
     */
    @Override
    public  Object performOperation( Object inputData, ArrayList<String> urlTokenList,String format) throws SDPAPIException,  Exception { return null; }

    public abstract Object performOperation( SDPAPIForm apiForm) throws SDPAPIException,  Exception ;

	
    /**
    * Mapping of Response Parameter Name to Request Parameter Name. Can be used for handling POP responses. For example
    * JobTitle to Job Title as in Request Parameter (JobTitle) and Response (Job Title)
    * @return 
    * @throws java.lang.Exception 
    */
    public Map getClientToServerParamMappings() throws Exception{
        // A new empty map on each call, so no parameter is renamed by default.
        return new HashMap();
    }

    /**
    * Unlike the getClientToServerParamMappings, which has a restriction of single mapping per section, this list of response mappings can be used 
    * for multiple mappings under one section when the response parameter differs from request parameter
    * For instance, if there are roles (Service Desk Operator & Service Desk Administrator) in users, when fetching responses only under available_roles key , the response from 
    * database will not be processed otherwise
    * 
    * Example :
    * Input :
    * HashMap listParamMap = new HashMap();
    * List mapping1 = new ArrayList(); mapping1.add("available_roles");mapping1.add("Role1");
    * listParamMap.put("username", mapping1);
    * List mapping2 = new ArrayList(); mapping2.add("available_roles");mapping2.add("Role2");
    * listParamMap.put("employeeid", mapping2);
    * Output :
    * 
    * {@code
    *   <list status="success">
    *    <available_roles>
    *     <Role1>Service Desk Operator</Role1>
    *     <Role2>Service Desk Administrator</Role2>
    *    </available_roles>
    *   </list>
    *  }
    * @return 
    * @throws java.lang.Exception 
    */
    public Map getListClientToServerParamMappings() throws Exception{
        // Empty by default: no multi-value response mappings.
        return new HashMap();
    }

    /**
    * Map in which the request parameter to be replaced is put as Key and the list of parameters to be substituted as Value
    * @return 
    * @throws java.lang.Exception 
    */
    public Map getRequestParamMapping() throws Exception{
        return new HashMap();
    }

    /**
    * Map in which start date, upto which case can occur is put as Key and the list of end dates/Due Date as Value
    * @return 
    * @throws java.lang.Exception 
    */
    public Map getDateComparisonMap() throws Exception{
        // SDPAPIValidations passes this map to the date cross-check for add and update operations;
        // with the default, that check receives an empty map.
        return new HashMap();
    }

	
    /**
    * Map in which the request parameter name is put as Key and its field type is put as Value
    * @return 
    * @throws java.lang.Exception 
    */
    public Map getFieldTypeMap() throws Exception{
        // Passed to the type validation for add and update operations.
        return new HashMap();
    }

	
    /**
    * List containing all the mandatory request parameters
    * @return 
    * @throws java.lang.Exception 
    */
    public List getMandatoryInputFields() throws Exception{
        // Passed to the mandatory check for add and update operations; empty by default.
        return new ArrayList();
    }

    /**
    * Returns the list of all valid refer entities for the module
    * @return 
    * @throws java.lang.Exception 
    */
    public List getReferEntitiesList() throws Exception{
        return new ArrayList();
    }

    /**
    * If true (default behaviour), processes the URL for error handling.
    * @return 
    * @throws java.lang.Exception 
    */
    public boolean isURLCheckRequired() throws Exception{
        // Modules override this to return false.
        return true;
    }

    /**
    * Returns the list of request parameters that cannot be edited later
    * @return 
    * @throws java.lang.Exception 
    */
    public List getNonEditableFields() throws Exception{
        return new ArrayList();
    }
	
    /**
     * Empty by default: the module adds no operations of its own.
     */
    public List getModuleSpecificOperations() throws Exception{
        return new ArrayList();
    }
	
    /**
    * String used for quoting values of a request parameter in the response
    * @return 
    * @throws java.lang.Exception 
    */
    public String getSingularModuleName() throws Exception{
        // Empty string by default.
        return "";
    }

    /**
    * Returns if the http request layer is required to flow the request. If set to true, httpRequest object in the {@link SDPAPIModuleExecutor} is set.
    * @return 
    * @throws java.lang.Exception 
    */
    public boolean getIsHttpLayerRequired() throws Exception{
        // False by default, so the HTTP request is not required.
        return false;
    }
	
	
}
