/*
 * Decorates cells of the request template list after default rendering. For rows that are not
 * deleted, the name gets icons marking the default template and robo task templates. For deleted
 * rows, the name, comments, first name and show-to-requester cells are greyed out through the
 * "fontgray" class. In every row, the Edit and name cells link to the template's edit page, and
 * the show-to-requester flag is shown as a localized yes or no.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class IncidentTemplateEditTransformer extends SDDefaultTransformer
{
    private static Logger logger = Logger.getLogger(IncidentTemplateEditTransformer.class.getName());
    
    public IncidentTemplateEditTransformer() 
   {
    }

    public void renderCell(TransformerContext tableContext) throws Exception
    {
        super.renderCell(tableContext);
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd= new SDResourceBundle(req); 
        String propName = tableContext.getPropertyName();
        String mode = "edit";
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id=tableContext.getAssociatedPropertyValue("TEMPLATEID");
        String tempName = (String)tableContext.getAssociatedPropertyValue("TEMPLATENAME");
        Long templateId = (Long)id;
        Object roboTaskId=tableContext.getAssociatedPropertyValue("ROBOTASKID");
        Long roboId = (Long)roboTaskId;
	Boolean isDeleted = (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
	Boolean showToRequester = (Boolean)tableContext.getAssociatedPropertyValue("SHOWTOREQUESTER");
        // The text the parent already rendered is kept, and icons are only added in front of it.
        Object valueobj = columnProperties.get("VALUE");
        String valuestr = valueobj.toString();
	String cssclass = (String)columnProperties.get("CSSCLASS");
        if(propName == null)
        {
            propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
	// A null ISDELETED value cannot be unboxed here and throws.
	if(!isDeleted){
	if("TEMPLATENAME".equals(propName))
        {
            if ("Default Request".equals(XSSEncoder.getInstance().decodeHTML(tempName)))
            {
                valuestr ="<img border=\"0\" src=\"/images/default-request-icon.gif\" title=\"Default Template\"> </img>"+valuestr;
                columnProperties.put("VALUE", valuestr);
            }
              // This check is separate from the default-name check, so both icons can apply. The
              // robo icon is prefixed last and so appears first, for example as robo icon, default
              // icon, then the name.
              if(roboId !=null)
                {
                valuestr ="<img border=\"0\" src=\"/images/Robo-Template_1.gif\" title=\"Robo Task Template\"> </img>"+valuestr;
                columnProperties.put("VALUE", valuestr);              
                }
        } 
	}
	else{
	if("TEMPLATENAME".equals(propName) || "COMMENTS".equals(propName) || "FIRST_NAME".equals(propName) || "SHOWTOREQUESTER".equals(propName)){
		// The new class is appended to an existing non-blank class with two spaces between them.
		// For example, "row" becomes "row  fontgray".
		if (cssclass != null && !cssclass.trim().equals("")) {
                       cssclass += "  fontgray";
                   } else {
                       cssclass = "fontgray";
                   }
		}
		// For deleted rows this runs for every column, putting back the original class on columns
		// that were not greyed out.
		columnProperties.put("CSSCLASS",cssclass);
	}
	if("Edit".equals(propName))
        {
            // The raw TEMPLATEID value goes into the query string, and the template name is
            // decoded and then attribute-encoded before it is placed in the icon title.
            String link="/RequestTemplate.do?mode="+mode+"&id="+id+"";
            valuestr ="<img border=\"0\" src=\"/images/editicon.gif\" title=\"Edit request template "+XSSEncoder.getInstance().encodeHTMLAttribute(XSSEncoder.getInstance().decodeHTML(tempName))+"  \"> </img>"+valuestr;
            columnProperties.put("VALUE", valuestr);
            columnProperties.put("LINK", link);
        }
        if ("TEMPLATENAME".equals(propName))
        {
	    String link="/RequestTemplate.do?mode="+mode+"&id="+id+"";
            columnProperties.put("LINK", link);
        }

	if("SHOWTOREQUESTER".equals(propName))
        {
	 if (showToRequester) {
	 columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.yes"));
	  } 
	 else{
	 columnProperties.put("VALUE",bnd.getString("sdp.admin.settings.no"));
	     }
	 }
    
    }
}
