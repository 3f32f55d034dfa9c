/*
 * Sets the links in the user group definition list after the parent transformer has filled each
 * cell's attributes. The NAME cell and the Edit cell both link to the edit page of the group whose
 * ID is in the row.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserGroupsDefEditTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(UserGroupsDefEditTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The parent call comes first because it fills the attribute map whose LINK is overwritten
        // below.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id = tableContext.getAssociatedPropertyValue("ID");
        // A null property name falls back to the COLUMNALIAS in the column configuration, so a
        // column bound to no property can still match by name.
        if (propName == null) {
            propName = (String) ((DataObject) tableContext.getColumnConfiguration())
                            .getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
                
           
        if ("NAME".equals(propName)){
            // The row's ID becomes userGroupId. Matching is case-sensitive, so only columns named
            // exactly NAME or Edit get this link.
            columnProperties.put("LINK","UserGroupsDef.do?mode=edit&userGroupId="+id);                

        }
        else if ("Edit".equals(propName)) {
            columnProperties.put("LINK","UserGroupsDef.do?mode=edit&userGroupId="+id);
        }
    }
}
