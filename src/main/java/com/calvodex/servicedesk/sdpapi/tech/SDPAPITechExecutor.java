/*
 * Answers technician list requests for the older API. performOperation first rejects callers who
 * are not technicians, then accepts only GET_ALL when isURLTokenCountValid approves the tokens for
 * a count of zero. It turns the input into Properties according to format, and the groupid and
 * sitename values filter TechnicianUtil's list, which the base class renders as a Technician
 * response. Any other operation is logged and raised as an SDPAPIException.
 */
package com.calvodex.servicedesk.sdpapi.tech;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.setup.util.TechnicianUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPITechExecutor extends SDPAPIModuleExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(SDPAPITechExecutor.class.getName());

	public SDPAPITechExecutor(String operationName, Long technicianID) {
		super(operationName, technicianID);
	}

	public Object performOperation(Object inputData, ArrayList<String> operationTokenList, String format) throws SDPAPIException, Exception
	{
		Object detailResponse = null;
		try
		{
			if(!HdServiceDeskUtil.getInstance().isTechnician())
			{
				LOGGER.log(Level.SEVERE, "User does not have permissions to view the technician details.");
				throw new SDPAPIException("User does not have permissions to view the technician details.");
			}
			String technicianID = "";
			if(operationTokenList.size()>=1)
			{
				technicianID = operationTokenList.get(0);
			}
			if(operationName.equalsIgnoreCase("GET_ALL") && isURLTokenCountValid(operationTokenList, 0))
			{
				Properties detailsProp = SDPAPIUtil.getInstance().getElementAsProp(inputData,format);
				// A missing groupid or sitename key passes null to getTechnicianList, because
				// Properties.get returns null for absent keys.
				LinkedHashMap outputDataHash = TechnicianUtil.getInstance().getTechnicianList((String)detailsProp.get("groupid"),(String)detailsProp.get("sitename"));
				LOGGER.log(Level.FINE, "The output data hash for the Status is : {0}", outputDataHash.toString());
				detailResponse = super.getDetailsResponse(format, outputDataHash, "Technician");
			}
			else
			{
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Operation " + operationName + " is not supported.");
			}
		}
		catch(SDPAPIException sdpex)
		{
			throw sdpex;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return detailResponse;
	}

}
