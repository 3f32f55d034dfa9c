/*
 * Customises how each cell of the additional-field list is rendered, after the default rendering
 * has filled in its attributes. Edit and alias cells get a dialog link whose page depends on the
 * udfModule parameter, and Delete cells get a deleteUDF call; both carry the row's
 * COLUMNALIASESID. Other columns get a common-field marker, an API-style identifier, or an encoded
 * column name with a table tooltip. checkIfColumnRendererable hides the common-field column for
 * Service and project lists. Both methods take the property name from the context, or from the
 * column configuration's COLUMNALIAS when that is null.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequestAdditionalFieldEditTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(RequestAdditionalFieldEditTransformer.class.getName());
	
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The parent call runs first so getRenderedAttributes already holds the default VALUE that
		// the branches below replace or read.
		super.renderCell(tableContext);
		HttpServletRequest request = tableContext.getViewContext ().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		String propName = tableContext.getPropertyName();
		String module = request.getParameter("udfModule");
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object id = tableContext.getAssociatedPropertyValue("COLUMNALIASESID");
		Boolean isCommon = (Boolean) (tableContext.getAssociatedPropertyValue("IS_COMMON"));
		if (propName == null) {
			propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue(
					"ACColumnConfiguration", "COLUMNALIAS");
		}
		if ("Edit".equals(propName) || "ALIASNAME".equals(propName)) {
			// A missing udfModule makes this call throw; the match ignores case here, unlike in
			// checkIfColumnRendererable.
			if(module.equalsIgnoreCase("Incident")){
				columnProperties.put("LINK","javascript:showURLInDialog('/setup/Incident_add_fields.jsp?id="+id+"','modal=yes,closeOnEscKey=no,closeButton=no,width=1040,height=480,position=absmiddle')");
			}
			else if(module.equalsIgnoreCase("Service")){
				// Without an entityId parameter (or with an empty one) the dialog opens with the service
				// that the session remembers for this helpdesk, else with ServiceId=0.
				String entityIdStr = (request.getParameter("entityId") != null && !request.getParameter("entityId").isEmpty())?request.getParameter("entityId"): (String) request.getSession().getAttribute("ServiceCategoryFilterId_HD_"+MDHThreadLocal.getHelpdesk());
				// An empty or absent value gives service id 0; a non-numeric one makes new Long
				// throw.
				Long entityId = (entityIdStr != null && !entityIdStr.isEmpty())?new Long(entityIdStr): new Long(0);
				columnProperties.put("LINK","javascript:showURLInDialog('/setup/Service_add_fields.jsp?ServiceId="+entityId+"&id="+id+"','modal=yes,closeOnEscKey=no,closeButton=no,width=1040,height=480,position=absmiddle')");
			}
			else{
				// module is URL-encoded because it is placed in the dialog URL's query string,
				// which is in turn inside a JavaScript string.
				columnProperties.put("LINK","javascript:showURLInDialog('/setup/Common_add_fields.jsp?from=admin&id="+id+"&module="+URLEncoder.encode(module, "UTF-8")+"','modal=yes,closeOnEscKey=no,closeButton=no,width=1040,height=480,position=absmiddle')");
			}
		} else if ("Delete".equals(propName)) {
			columnProperties.put("LINK","javascript:deleteUDF("+id+")");
		} else if("ISCOMMON".equals(propName)){
			String commonDispName = bnd.getString("sdp.setup.udf.common");
			// The marker is added only for common fields; otherwise the default VALUE from the
			// parent rendering is kept.
			if(isCommon){
				columnProperties.put("VALUE","<span class=\"common-addinalfild\" title='"+commonDispName+"'></span>");
			}
		} else if("COLUMNALIASESID".equals(propName))
		{
			String fieldTypeStr = (String)(tableContext.getAssociatedPropertyValue("FIELD_TYPE"));
			CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
			// The shown id is the field type's API name joined to the row id, e.g. id 301 becomes
			// that API name followed by "_301".
			columnProperties.put("VALUE",customFieldType.getApiName()+"_"+id);
		}
		else if("COLUMNNAME".equals(propName))
		{
			Object disp_value = columnProperties.get("VALUE");
			// The tooltip reads TABLENAME.COLUMNNAME, taking the column name from the default
			// rendered VALUE.
			String toolTip = (String) tableContext.getAssociatedPropertyValue("TABLENAME")+"."+disp_value;
			// The tooltip is encoded for an attribute and the visible name for HTML body text,
			// since they sit in different contexts.
			disp_value = "<span title="+XSSEncoder.getInstance().encodeHTMLAttribute(toolTip)+">"+XSSEncoder.getInstance().encodeHTML(disp_value.toString())+"</span>";
			columnProperties.put("VALUE",disp_value);
		}
	}
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
		HttpServletRequest request = transCtx.getRequest();
		String propName = transCtx.getPropertyName();
		if (propName == null) {
			propName = (String) ((DataObject) transCtx.getColumnConfiguration()).getFirstValue(
					"ACColumnConfiguration", "COLUMNALIAS");
		}
		String module = request.getParameter("udfModule");
		// Service must match exactly and project in any case; a missing udfModule makes
		// module.equals throw for the ISCOMMON column.
		if("ISCOMMON".equals(propName) && (module.equals("Service")||"project".equalsIgnoreCase(module))){
			return false;
		}
		return true;
	}
}
