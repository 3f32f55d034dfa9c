/*
 * Adjusts cells of the list built by CommonListController after the default rendering has run: the
 * NAME link carries the forwardTo value on to the edit page, and rows flagged ISDELETED are shown
 * in gray.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

public class EditDetailsTransformer extends SDDefaultTransformer{

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        if("NAME".equals(propName)){
            Object obj = columnProperties.get("LINK");
            String link = obj.toString();
            // The encoded value is appended straight after the existing link text, so that link
            // must already end where a new query parameter can begin.
            link = link+"forwardTo="+XSSEncoder.getInstance().encodeURL(tableContext.getViewContext().getRequest().getParameter("forwardTo"));
            columnProperties.put("LINK", link);
        }
        Boolean isDeleted = (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
        if(isDeleted){
            columnProperties.put("CSSCLASS", "fontgray");
        }
    }
}
