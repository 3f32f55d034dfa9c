/*
 * Handles organization records for the admin screens: creating one from a submitted form, deleting
 * one by ID, and reading the per-account login logos for a login URI. Creation builds five related
 * rows in one DataObject and stores them with a single ResourcesUtil.add call. Deletion and logo
 * lookup catch their own exceptions and report the outcome through their return value instead of
 * throwing. All work goes through the singleton from getInstance, whose ResourcesUtil is fixed at
 * construction.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.OrgDefForm;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

public class MspAdminOperationalUtil
{
	private static Logger logger = Logger.getLogger(MspAdminOperationalUtil.class.getName());
	/**
	 * Used by addOrgnizationInfo. deleteOrganization instead calls ResourcesUtil.getInstance
	 * directly each time.
	 */
	private ResourcesUtil persistenceRemote = null;
	private static MspAdminOperationalUtil mspOPUtil = null;
	
	  /**
	   * Default Constructor of the class
	   * 
	   * @exception Exception
	   */
	private MspAdminOperationalUtil() throws Exception
	{
		persistenceRemote = ResourcesUtil.getInstance();
	}
	   /**
	   * instance of MspAdminOperationalUtil class
	   *
	   * @return MspAdminOperationalUtil
	   * @exception  Exception
	   */
	
	public synchronized static MspAdminOperationalUtil getInstance() throws Exception
	{
		// The method is synchronized, so only one instance is created. If the constructor throws,
		// the field stays null and a later call retries.
		if(mspOPUtil == null)
			mspOPUtil = new MspAdminOperationalUtil();
		return mspOPUtil;
	}
	  /**
	   * add a new organization.
	   *
	   * @param form actionform instance of OrgDefForm
	   * 
	   * @return DataObject for the added organizaton details
	   * @exception Exception
	   */
	
	public DataObject addOrgnizationInfo(ActionForm form)throws Exception
	{
		logger.log(Level.INFO,"Inside addOrganizationInfo() ...");
		// The form must be an OrgDefForm; any other ActionForm fails here with a
		// ClassCastException before any row is built.
		OrgDefForm f =(OrgDefForm) form;
	
		String organizationName = f.getOrganizationName();
		logger.log(Level.FINEST,"organizationName .. {0}",organizationName);	
	
		String organizationDesc = f.getOrganizationDesc();
		logger.log(Level.FINEST,"organizationDesc .. {0}",organizationDesc);	
		
		String doorNumber = f.getDoorNumber();
		logger.log(Level.FINEST,"doorNumber .. {0}",doorNumber);	
		
		String street = f.getStreet();
		logger.log(Level.FINEST,"street .. {0}",street);	
		
		String landmark = f.getLandmark();
		logger.log(Level.FINEST,"landmark .. {0}",landmark);	
		
		String city = f.getCity();
		logger.log(Level.FINEST,"city .. {0}",city);
		
		String postalCode = f.getPostalCode();
		logger.log(Level.FINEST,"postalCode .. {0}",postalCode);
		
		String state= f.getState();
		logger.log(Level.FINEST,"state .. {0}",state);
		
		String country = f.getCountry();
		logger.log(Level.FINEST,"country .. {0}",country);
		
		String organizationEmail = f.getOrganizationEmail();
		logger.log(Level.FINEST,"organizationEmail .. {0}",organizationEmail);
		
		String organizationPhone= f.getOrganizationPhone();
		logger.log(Level.FINEST,"organizationPhone .. {0}",organizationPhone);
		
		String organizationFax= f.getOrganizationFax();
		logger.log(Level.FINEST,"organizationFax .. {0}",organizationFax);
		
		String organizationUrl = f.getOrganizationUrl();
		logger.log(Level.FINEST,"organizationUrl .. {0}",organizationUrl);
		
		String olSubmit = f.getOrganizationLogoSubmit();
		boolean imageSelect =f.getImageSelect();
		logger.log(Level.FINEST,"organizationLogoSubmit .. {0}",olSubmit);

		StringBuffer orgBuf = new StringBuffer();
		orgBuf.append("Organizational Details ::");
		orgBuf.append("OrganizationName:"+organizationName+",");
		orgBuf.append("Desc:"+organizationDesc+",");
		orgBuf.append("Door No:"+doorNumber+",");
		orgBuf.append("Street:"+street+",");
		orgBuf.append("Landmark:"+landmark+",");
		orgBuf.append("City:"+city+",");
		orgBuf.append("PostalCode:"+postalCode+",");
		orgBuf.append("State:"+state+",");
		orgBuf.append("Country:"+country+",");
		orgBuf.append("OrgEmai:"+organizationEmail+",");
		orgBuf.append("OrgPhone:"+organizationPhone+",");
		orgBuf.append("OrgFax:"+organizationFax+",");
		orgBuf.append("OrgUrl:"+organizationUrl+",");
		orgBuf.append("Logo:"+olSubmit+",");
		orgBuf.append("IsImageSelect:"+imageSelect);

		// The update button value is only logged. This method always builds new rows and never
		// looks up an existing organization.
		String updateButton = f.getUpdateButton();
		logger.log(Level.INFO,"updateButton : {0}",updateButton);	
		
		DataObject addCatgDO = null;
		// Every row goes into this one DataObject, so the organization, its address, its contact
		// info and the two link rows are stored by a single add call.
		DataObject dobj1 = persistenceRemote.constructDataObject();
		Row r_org = new Row("SDOrganization");
		r_org.set("NAME",organizationName);
		r_org.set("CREATEDTIME",new Long(System.currentTimeMillis()));
		r_org.set("DESCRIPTION", organizationDesc);
		dobj1.addRow(r_org);
		
		Row r_address = new Row("AaaPostalAddress");
		r_address.set("DOOR_NO",doorNumber);
		r_address.set("STREET",street);
		r_address.set("CITY",city);
		r_address.set("LANDMARK",landmark);
		r_address.set("POSTALCODE",postalCode);
		r_address.set("STATE",state);
		r_address.set("COUNTRY",country);
		dobj1.addRow(r_address);
		
		// The link row copies whatever ORG_ID and POSTALADDR_ID the new rows hold before add is
		// called. This is why the organization and address rows are created and populated first.
		Row r_org_address = new Row("SDOrgPostalAddr");
		r_org_address.set("ORG_ID",r_org.get("ORG_ID"));
		r_org_address.set("POSTALADDR_ID",r_address.get("POSTALADDR_ID"));
		dobj1.addRow(r_org_address);
		
		Row r_contact = new Row("AaaContactInfo");
		r_contact.set("EMAILID",organizationEmail);
		r_contact.set("LANDLINE",organizationPhone);
		r_contact.set("FAX",organizationFax);
		r_contact.set("WEB_URL",organizationUrl);
		dobj1.addRow(r_contact);
		
		// This row links the organization to its contact info in the same way, reading
		// CONTACTINFO_ID from the unsaved contact row.
		Row r_org_contact = new Row("SDOrgContactInfo");
		r_org_contact.set("ORG_ID",r_org.get("ORG_ID"));
		r_org_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
		dobj1.addRow(r_org_contact);
		
		// The DataObject returned by add is passed straight back to the caller.
		addCatgDO = persistenceRemote.add(dobj1);
		return addCatgDO;
	}
	  /**
	   * delete organization.
	   *
	   * @param request  HttpServletRequest
	   * @param orgID organisation ID
	   * @return "Success" or "Fail"
	   */
	public String deleteOrganization(HttpServletRequest request,Long orgID) {
		String message = null;
		try {
			// Deletes every row where SDOrganization.ORG_ID equals orgID.
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgID, QueryConstants.EQUAL));
			// The success message is added only when the delete did not throw. On failure the
			// request gets no message and only "Fail" tells the caller.
			HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.deleteholiday.success"));
			message = "Success";

		} catch(Exception e) {
			// Any exception, including one from the resource-bundle lookup after the delete, turns
			// into "Fail". The stack trace is printed and nothing is rethrown.
			message = "Fail";
			e.printStackTrace();
		}
		return message;
	}
	  /**
	   * Customization for logo.
	   *
	   * @param loginString domainName
	   * @return Hashtable
	   */
	public  Hashtable getLoginInfo(String loginString)
	{
		Hashtable defHash = null;
	    try {

			String table = "AccountDefinition";
		    Column col = Column.getColumn(table,"LOGIN_URI");
		    // Matches AccountDefinition rows whose LOGIN_URI equals loginString.
		    Criteria crit = new Criteria(col,loginString , QueryConstants.EQUAL,false);

		    DataObject serverDO = DataAccessUtil.getInstance().get(table,crit);

			// With no matching row the table is absent and null is returned. A caller must treat
			// null as "no account for this login URI".
			if(serverDO.containsTable(table))
			{
				defHash = new Hashtable();
				serverDO.getFirstRow(table);
				// Only the first matching row is read. If several accounts share the URI, the
				// others are ignored.
				Long accid = (Long) serverDO.getFirstValue(table,"ORG_ID");
				String limg = (String) serverDO.getFirstValue(table,"LOG_LOGO");
				String himg = (String) serverDO.getFirstValue(table,"HEAD_LOGO");

				// ACC_ID is always put, while LOG_IMG and HEAD_IMG are added only when the column
				// is non-null. A caller must check each logo key before using it.
				defHash.put("ACC_ID",accid);
				if(limg != null) defHash.put("LOG_IMG",limg);
				if(himg != null) defHash.put("HEAD_IMG",himg);
		}
	   } catch(Exception ex) {
			ex.printStackTrace();
		}
			// If an exception is caught after defHash was created, the partly filled table is
			// returned; if it happened earlier, null is returned.
			return defHash;
	}


}
