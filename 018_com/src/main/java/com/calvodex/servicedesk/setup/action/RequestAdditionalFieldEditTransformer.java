/*
 * Adds edit/delete links and a "common" icon to cells of a list of additional fields. The default
 * rendering runs first, and then the cell's column is identified. When the context gives no
 * property name, the column alias from the column configuration is used instead. Edit and
 * alias-name cells get an edit link, and Delete cells get a delete link, both built around the
 * row's COLUMNALIASESID. ISCOMMON cells get a titled span when the row's IS_COMMON flag is true.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequestAdditionalFieldEditTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(RequestAdditionalFieldEditTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext)
			throws Exception {
		super.renderCell(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd=new SDResourceBundle(request);
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object id = tableContext.getAssociatedPropertyValue("COLUMNALIASESID");
		Boolean isCommon=(Boolean)tableContext.getAssociatedPropertyValue("IS_COMMON");
		// Some columns arrive without a property name, so the alias stored in the column
		// configuration decides which branch below applies.
		if (propName == null) {
			DataObject configDO = (DataObject) tableContext.getColumnConfiguration();
			propName = (String)configDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		if ("Edit".equals(propName) ||"ALIASNAME".equals(propName)) {
			// Both the Edit column and the alias-name column open the same editor, e.g. id 7
			// yields "javascript:editModuleUDF(7)".
			columnProperties.put("LINK", "javascript:editModuleUDF("+id+")");
		}
		else if ("Delete".equals(propName)) {
				columnProperties.put("LINK", "javascript:deleteUDF("+id+")");
		}
		else if("ISCOMMON".equals(propName)){
			String commonDispName=bnd.getString("sdp.setup.udf.common");

			// Only true rows get the icon markup; for other rows the value from the default
			// rendering stays as it is.
			if(isCommon){
				columnProperties.put("VALUE", "<span class=\"common-addinalfild\" title='"+commonDispName+"'></span>");

			}

		}

	}

}
