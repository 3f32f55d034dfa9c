/*
 * Handles additional fields (attributes) and, for the account CI type, keeps a matching
 * SDPIntegFieldDetails entry next to each attribute. When an account attribute is added without an
 * SCP license, its table, column and field name are recorded under the "Account" integration
 * module. On delete, the criteria for that entry are built first; the entry is removed only if the
 * parent deleted the attribute. Attributes of other CI types go straight to the parent.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.setup.form.AdditionalFieldForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AccountUDFAction extends AdditionalFieldAction 
{
	private static Logger logger = Logger.getLogger(AccountUDFAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		// Adds nothing to the parent's handling.
		return super.execute(mapping, form, request, response);
	}

	protected Long addCIAttribute(AdditionalFieldForm addFieldForm) throws Exception
	{
		// The parent creates the attribute first, so its id can be used to read back the
		// attribute's column name.
		Long attributeId = super.addCIAttribute(addFieldForm);
		
		// Any failure in the integration step is logged and swallowed, so the new attribute id is
		// still returned.
		try{
			// Returns early only for a non-null CI type that differs from the account type. A null
			// CI type goes on to the integration step.
			if(addFieldForm.getCiType() != null && !CMDBUtil.getInstance().getCITypeId(addFieldForm.getCiType()).equals(AccountUtil.getInstance().getAccountCITypeID())){
				return attributeId;
			}
			MSPServiceDeskUtil.getInstance();
			if(!MSPServiceDeskUtil.isSCPLicense()){
				String attributeColumn = (String) DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),attributeId,QueryConstants.EQUAL), "COLUMNNAME");
				String ciTable = CMDBUtil.getCITypeTableName(CMDBUtil.getInstance().getCITypeId(addFieldForm.getCiType()));
				Long accountIntegModuleId = (Long) DBUtilities.getInstance().getResultObject("SDPIntegModuleDetails", new Criteria(Column.getColumn("SDPIntegModuleDetails", "MODULENAME"),"Account",QueryConstants.EQUAL), "MODULEID");

				Row integSDPAFRow = new Row("SDPIntegFieldDetails");
				integSDPAFRow.set("SDPMODULEID", accountIntegModuleId);
				integSDPAFRow.set("TABLENAME", ciTable);
				integSDPAFRow.set("COLUMNNAME", attributeColumn);
				// DISPLAYVALUE takes the form's field name. deleteAttribute later matches it
				// against the attribute's ATTRIBUTE value.
				integSDPAFRow.set("DISPLAYVALUE", addFieldForm.getFieldName());

				DataObject integFieldDO=ResourcesUtil.getInstance().constructDataObject();
				integFieldDO.addRow(integSDPAFRow);
				ResourcesUtil.getInstance().add(integFieldDO);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception {0}", e);
		}
		return attributeId;

	}

	protected boolean deleteAttribute(Long attributeId, Long ciTypeId) throws Exception
	{
		// Any CI type other than the account type gets only the parent's delete.
		if(!AccountUtil.getInstance().getAccountCITypeID().equals(ciTypeId)){
			return super.deleteAttribute(attributeId, ciTypeId);
		}
		Criteria deleteCriteria = null ;
		try{
			// The attribute's values are read before the parent delete is called, so the criteria
			// describe the attribute as it was.
			DataObject attributeDO = DataAccessUtil.getInstance().get("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL));

			if(attributeDO.containsTable("Attributes")){
				Row attributeRow = attributeDO.getRow("Attributes");
				String attributeColumn = (String)attributeRow.get("COLUMNNAME");
				String displayValue = (String) attributeRow.get("ATTRIBUTE");
				String ciTable = CMDBUtil.getCITypeTableName(ciTypeId);
				Long accountIntegModuleId = (Long) DBUtilities.getInstance().getResultObject("SDPIntegModuleDetails", new Criteria(Column.getColumn("SDPIntegModuleDetails", "MODULENAME"),"Account",QueryConstants.EQUAL), "MODULEID");

				// Four conditions (table, column, integration module, display value) pick out the
				// entry that addCIAttribute wrote.
				deleteCriteria = new Criteria(Column.getColumn("SDPIntegFieldDetails", "TABLENAME"), ciTable, QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "COLUMNNAME"), attributeColumn, QueryConstants.EQUAL));
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "SDPMODULEID"), accountIntegModuleId, QueryConstants.EQUAL));
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "DISPLAYVALUE"), displayValue, QueryConstants.EQUAL));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception {0}", e);
		}
		boolean returnValue = super.deleteAttribute(attributeId, ciTypeId);
		// The integration entry is removed only after the parent reports a successful delete.
		if(returnValue && deleteCriteria != null){
			DataAccessUtil.getInstance().delete(deleteCriteria);
		}
		return returnValue;
	}
}
