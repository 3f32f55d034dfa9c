/*
 * Renders the FullName column of a technician list as a link that calls addSelectedUser with the
 * row's user id, name and email. The name and email are HTML-decoded and then JavaScript-encoded
 * so they fit inside the single-quoted script arguments.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Logger;

/**
 * 
 * This Transformer is used for link in index
 */
public class AllTechColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(AllTechColumnTransformer.class.getName());

    /**
     * Only the FullName column is changed. VALUE keeps the raw property value, while the link
     * carries the decoded-then-encoded copies and a literal false as the last argument.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        if (("FullName").equals(propName)) {
            String fullName = XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("FullName"));
            String email = XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("Email"));
            tableContext.getRenderedAttributes().put("VALUE", (String) tableContext.getAssociatedPropertyValue("FullName"));
            tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser('" + tableContext.getAssociatedPropertyValue("USER_ID") + "','" + XSSEncoder.getInstance().encodeJS(fullName) + "','" + XSSEncoder.getInstance().encodeJS(email) + "','" + false + "')");
        }
    }
}
