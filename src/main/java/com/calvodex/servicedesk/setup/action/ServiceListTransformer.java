/*
 * Adjusts cells in a service list view after the parent transformer has filled in each cell's
 * rendered attributes. The LINK of the NAME, EDIT and unnamed columns is stored back as a string.
 * The NAME and DESCRIPTION cells of rows flagged deleted get a grey style.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceListTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(ServiceListTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The parent call must run first, because it fills the rendered attribute map that the
        // steps below read and overwrite.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        logger.log(Level.FINE,"column name :"+propName);
        Boolean isdeleted = (Boolean) tableContext.getAssociatedPropertyValue("ISDELETED");
        HashMap columnProperties = tableContext.getRenderedAttributes();
        logger.log(Level.FINE,"columnProperties are "+columnProperties);
        // NAME is matched case-sensitively but EDIT case-insensitively, and a null property name
        // also takes this branch.
        if ("NAME".equals(propName) || "EDIT".equalsIgnoreCase(propName) || propName == null) {
             Object obj = columnProperties.get("LINK");
             String link=obj.toString();
             columnProperties.put("LINK", link );
            }
            // ISDELETED comes from the row, so both the NAME and DESCRIPTION cells of a deleted
            // row are styled, and fontGray replaces any class the parent set.
            if (isdeleted && ("NAME".equals(propName) || "DESCRIPTION".equals(propName)) ) {
                columnProperties.put("CSSCLASS", "fontGray");
            }
    }
    }
