/*
 * Adds Desktop Central customer data to the software-package data object. The base object is built
 * by FormUtil and then merged with package-to-customer mappings fetched over HTTP from the Desktop
 * Central servlet, which receives the list of account names and returns XML that is turned into a
 * DataObject. updateDCSoftwareInfo builds that merged object and then replaces the stored
 * DCSoftwareInfo rows with it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MSPDCFormUtil extends FormUtil{
	
	
	private static MSPDCFormUtil util = null;
	
	/**
	 * Creates the shared instance lazily on the first call and returns the same instance
	 * afterwards.
	 */
	public static MSPDCFormUtil getInstance() throws Exception {
		if(util == null) {
			util = new MSPDCFormUtil();
		}
		
		return util;
	}
	
	@Override
	public DataObject getSWPackageDO(Hashtable softwareDetails)  throws Exception{
		DataObject dataObject = super.getSWPackageDO(softwareDetails);
		dataObject  = fetchCustomerData(dataObject);
		return dataObject;
	}
	
	private DataObject fetchCustomerData(DataObject dataObject) throws Exception {
		DataObject swPackageToCustomerDO = getSoftwaresToCustomerMappingsFromDC();
		// The remote mappings are merged into the locally built object, so a failed fetch throws
		// and no object is returned.
		dataObject.merge(swPackageToCustomerDO);
		return dataObject;
	}
	
	/**
	 * To get software packages and the customers associated with it
	 * @return
	 * @throws Exception
	 */
	private DataObject getSoftwaresToCustomerMappingsFromDC() throws Exception
	{
		// Building URL to get SW packages with customers of particular DC server
		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		// The request names the action and carries the API key as query parameters on the
		// configured servlet URL.
		servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl, "action", "fetchPackagesToCustomers");
		servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
		
		int dcBuild = DCUtil.getInstance().getDCBuildNumber();
		// Servers whose build number is below 100105 also get the account names as a query
		// parameter, in addition to the POST body sent to every server.
		if(dcBuild<100105)
		{
			servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl, "accountNames", getAccountName());
		}
		// Mask the API key before printing the URL
		System.out.println("url is"+((apiKey != null && !apiKey.isEmpty()) ? servletUrl.replace(apiKey, "****") : servletUrl));
		HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
		List<String> list = new ArrayList<String>(accountMap.values());
		// The body is a JSON array of account names only, such as ["A","B"]; the account ids are
		// not sent.
		JSONArray customerArray = new JSONArray(list);
		String customerArr = customerArray.toString();
		
		URL conn_url = new URL(servletUrl);
		String contentType = "text/xml; charset=\"UTF-8\"";
		// The trailing true flags are passed on to DCCommonUtil, and the request body is written
		// right after this connection is created.
		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url,contentType,true,true,true);
		if(customerArr!=null){
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
			try {
				wr.write(customerArr);
				wr.flush();
			} finally {
				wr.close();
			}
		}
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		DOMSource source = new DOMSource(doc);
		StringWriter xmlAsWriter = new StringWriter();
		StreamResult result = new StreamResult(xmlAsWriter);
		// The parsed DOM is written back to a string by an identity transformer, so that
		// Xml2DoConverter can read it from an InputSource.
		TransformerFactory.newInstance().newTransformer().transform(source, result);
		StringReader xmlReader = new StringReader(xmlAsWriter.toString());
		InputSource inputSource = new InputSource(xmlReader);
		return Xml2DoConverter.transform(inputSource);
		
	}
	
	private String getAccountName() throws Exception
	{
		HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
		Iterator itr = accountMap.keySet().iterator();
		// Joins the names with commas and no trailing comma, in HashMap order. For example,
		// {1:"A",2:"B"} gives "A,B", and no accounts gives "".
		StringBuffer accountNames = new StringBuffer("");
		while(itr.hasNext())
		{
			String value = (String)accountMap.get(itr.next());
			accountNames.append(value);
			if(itr.hasNext())
			{
				accountNames.append(",");
			}
		}
		return accountNames.toString();

	}
	
	
	public LinkedHashMap getSoftwareList() throws Exception {
		DataObject softwareDO = super.getSoftwareListDOFromDB();
		return super.getSoftwareListFromDO(softwareDO);
	}
	
	public void updateDCSoftwareInfo(Hashtable softwareDetails)  throws Exception{
		// The fresh data object is built before existing DCSoftwareInfo rows are deleted, and
		// then added.
		DataObject dataObject = getSWPackageDO(softwareDetails);
		// Every row whose SOFTWAREID is not 0 is deleted. Rows with SOFTWAREID 0 stay and sit
		// alongside the added data.
		Criteria delCrit = new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"), new Integer(0), QueryConstants.NOT_EQUAL);
		ResourcesUtil.getInstance().delete(delCrit);
		ResourcesUtil.getInstance().add(dataObject);
	}
	
	

}
