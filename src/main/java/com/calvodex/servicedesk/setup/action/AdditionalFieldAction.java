package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.setup.form.AdditionalFieldForm;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The CMDB's additional fields of a CI type: operation "add" adds the form's field to the form's CI type
 * (a text column UDF_CHAR&lt;n&gt; of the type's table, its Attributes row and CITypeAttribute mapping),
 * "delete" deletes the attribute attributeId of the CI type ciTypeId (its column too); then "success".
 */
public class AdditionalFieldAction extends Action
{
	private static Logger logger = Logger.getLogger(AdditionalFieldAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		String operation = request.getParameter("operation");
		if ("add".equals(operation)) {
			addCIAttribute((AdditionalFieldForm) form);
		} else if ("delete".equals(operation)) {
			deleteAttribute(Long.valueOf(request.getParameter("attributeId")), Long.valueOf(request.getParameter("ciTypeId")));
		}
		return mapping.findForward("success");
	}

	/** Adds the field to its CI type; answers the attribute's id. */
	protected Long addCIAttribute(AdditionalFieldForm addFieldForm) throws Exception
	{
		Long ciTypeId = CMDBUtil.getInstance().getCITypeId(addFieldForm.getCiType());
		String tableName = CMDBUtil.getCITypeTableName(ciTypeId);
		int index = 1;
		while (new Row(tableName).getColumns().contains("UDF_CHAR" + index)) {
			index++;
		}
		String columnName = "UDF_CHAR" + index;
		DynamicColumnUtil.addColumn(tableName, columnName, "CHAR", 250);
		DataObject attributeDO = ResourcesUtil.getInstance().constructDataObject();
		Row attribute = new Row("Attributes");
		attribute.set("ATTRIBUTE", addFieldForm.getFieldName());
		attribute.set("COLUMNNAME", columnName);
		attributeDO.addRow(attribute);
		Row mapping = new Row("CITypeAttribute");
		mapping.set("ATTRIBUTEID", attribute.get("ATTRIBUTEID"));
		mapping.set("CITYPEID", ciTypeId);
		attributeDO.addRow(mapping);
		attributeDO = ResourcesUtil.getInstance().add(attributeDO);
		logger.log(Level.INFO, "Added the field {0} to the CI type {1}", new Object[] {addFieldForm.getFieldName(), addFieldForm.getCiType()});
		return (Long) attributeDO.getFirstValue("Attributes", "ATTRIBUTEID");
	}

	/** Deletes the attribute of the CI type and its column; false when the type has no such attribute. */
	protected boolean deleteAttribute(Long attributeId, Long ciTypeId) throws Exception
	{
		Criteria attributeCrit = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
		Row attribute = DataAccessUtil.getInstance().get("Attributes", attributeCrit).getFirstRow("Attributes");
		Criteria mappingCrit = new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, QueryConstants.EQUAL));
		if (attribute == null || DataAccessUtil.getInstance().get("CITypeAttribute", mappingCrit).isEmpty()) {
			return false;
		}
		DataAccessUtil.getInstance().delete(mappingCrit);
		DataAccessUtil.getInstance().delete(attributeCrit);
		CMDBUtil.getInstance().deleteColumn(CMDBUtil.getCITypeTableName(ciTypeId), (String) attribute.get("COLUMNNAME"));
		return true;
	}
}
