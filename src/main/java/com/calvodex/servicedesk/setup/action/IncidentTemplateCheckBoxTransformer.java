/*
 * Renders the checkbox column of the request template list. After the parent transformer builds
 * the cell, it replaces the checkbox with a disabled one for the template named "Default Request"
 * and for any template linked to a robo task, so those rows cannot be selected.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentTemplateCheckBoxTransformer extends SDCheckBoxTransformer{
    private static Logger logger = Logger.getLogger(IncidentTemplateCheckBoxTransformer.class.getName());
    
    public IncidentTemplateCheckBoxTransformer () {
        
    }
    
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id=tableContext.getAssociatedPropertyValue("TEMPLATEID");
        Long templateId = (Long)id;
        Object roboTaskId=tableContext.getAssociatedPropertyValue("ROBOTASKID");
        Long roboId = (Long)roboTaskId;
        String tempName = (String) tableContext.getAssociatedPropertyValue("TEMPLATENAME");
        String propName = tableContext.getPropertyName();
        // When the column has no property name, its configured COLUMNALIAS is used instead to
        // identify the checkbox column.
        if(propName == null)
        {
            propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.INFO, "Inside CheckBox Transformer : {0}",propName);
        if("CheckBox".equals(propName))
        {
            // the default template and robo task templates cannot be selected
            if ("Default Request".equals(XSSEncoder.getInstance().decodeHTML(tempName)) || roboId != null)
            {
                logger.log(Level.INFO, "Matched templateId , inside if ");
                // This overwrites the checkbox built by the parent but keeps the template id as
                // its value.
                columnProperties.put("VALUE", "<input type=\"checkbox\" name=\"checkbox\" value=" + templateId + " disabled=\"disabled\"></input>");
            }
        } 
    }
}
