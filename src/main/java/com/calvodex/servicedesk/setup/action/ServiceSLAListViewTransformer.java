/*
 * Formats cells of the service SLA list after the parent transformer has filled each cell's
 * attribute map. The link, value or CSS class is overridden depending on the column being
 * rendered. The name and Edit cells link to the edit page for the row's SLAID. The DUEBYDAYS and
 * FR_DUEBYDAYS cells show a localized days, hours and minutes string built from the row's
 * associated values. Rows flagged deleted have a grey class added to the SLANAME and DUEBYDAYS
 * cells. The FR_ values it reads are selected by ServiceSLAListViewController.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ServiceSLAListViewTransformer extends SDDefaultTransformer {
        
        private static Logger logger = Logger.getLogger(ServiceSLAListViewTransformer.class.getName());
        
        @Override
        public void renderCell(TransformerContext tableContext) throws Exception {
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            // The bundle is built from the request and supplies the unit labels appended to the
            // due-by values below.
            SDResourceBundle bnd = new SDResourceBundle(request);

            super.renderCell(tableContext);
            String propName = tableContext.getPropertyName();  
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object id = tableContext.getAssociatedPropertyValue("SLAID");
            String cssClass = null;
            // A column bound to no property falls back to its configured COLUMNALIAS, so it can
            // still be matched by name below.
            if (propName == null) {
                propName = (String) ((DataObject) tableContext.getColumnConfiguration())
                                .getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }  
            // The grey class is appended to any class the parent set, so "bold" becomes "bold
            // fontgray". It is only applied in the SLANAME and DUEBYDAYS branches.
            if ((Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")){
            	cssClass = (String) columnProperties.get("CSSCLASS");
            	if(cssClass!=null) {
            		cssClass = cssClass + " fontgray";
            	}else {
            		cssClass = "fontgray";
            	}
            }
            if("SLANAME".equals(propName))
            {
                // Both the name and Edit cells open the edit form for this row's SLAID.
                columnProperties.put("LINK","ServiceSLA.do?task=serviceSLA&mode=edit&id="+id);
                if(cssClass != null) {
                    columnProperties.put("CSSCLASS",cssClass);
                }
            }
            else if("Edit".equals(propName))
            {
                columnProperties.put("LINK","ServiceSLA.do?task=serviceSLA&mode=edit&id="+id);
            }
            else if("DUEBYDAYS".equals(propName))
            {
                Object day = tableContext.getAssociatedPropertyValue("DUEBYDAYS");
                Object hours = tableContext.getAssociatedPropertyValue("DUEBYHOURS");
                Object minutes = tableContext.getAssociatedPropertyValue("DUEBYMINUTES");
                // Example: days 2, hours 4 and minutes 30 render as 2 with the days label, then 4
                // with the hours label, then 30 with the minutes label, separated by single
                // spaces.
                columnProperties.put("VALUE",day.toString()+bnd.getString("sdp.admin.sla.addsla.days")+" "+ hours.toString()+  bnd.getString("sdp.common.hrs") +" "+ minutes.toString() + bnd.getString("sdp.common.mins"));
                if(cssClass != null) {
                    columnProperties.put("CSSCLASS",cssClass);
                }
            }
            else if("FR_DUEBYDAYS".equals(propName))
            {
                Long frday = (Long) tableContext.getAssociatedPropertyValue("FR_DUEBYDAYS");
                Long frhours = (Long) tableContext.getAssociatedPropertyValue("FR_DUEBYHOURS");
                Long frminutes = (Long) tableContext.getAssociatedPropertyValue("FR_DUEBYMINUTES");
                Boolean isFrEnabled = ((Boolean) tableContext.getAssociatedPropertyValue("IS_FR_ENABLED")).booleanValue();
                // The first-response text is built in the same shape as the DUEBYDAYS value, but
                // from the FR_ columns.
                String value = frday.toString()+bnd.getString("sdp.admin.sla.addsla.days")+" "+ frhours.toString()+  bnd.getString("sdp.common.hrs") +" "+ frminutes.toString() + bnd.getString("sdp.common.mins");
               
                // When all three parts are zero the cell is left empty instead of showing a zero
                // time. The Long values are unboxed for these comparisons with 0.
                if(frday == 0 && frhours ==0 && frminutes ==0)
                {
                    value ="";                    
                }
                columnProperties.put("VALUE", value);
            }
            
    }
}
