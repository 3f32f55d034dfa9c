/*
 * Rewrites an image slide's link on GET responses and copies the result into slide_settings. The
 * file name is the text after the last forward slash, or after the last backslash when the path
 * has no forward slash.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.util.Map;

public class SlideDetailsTransformer extends EntityTransformer {
	
	
	public SlideDetailsTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,
			Map additionalInfo, NavigationInfo navigationInfo) throws Exception {		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navigationInfo);		
		EntityOperation operation = APIContext.getAPIRequest().operation;
		if(operation == EntityOperation.GET) {
			// String.valueOf prints JSON null as null, so null links are left untouched; type must
			// be present or getString throws.
			if(entityJSON.has("link") && !String.valueOf(entityJSON.get("link")).equals("null") && "image".equals(entityJSON.getString("type"))) {
				String path = entityJSON.getString("link");
				String fileName;
				if(path.contains("/")) {
				fileName =  path.substring(path.lastIndexOf("/") + 1, path.length());}
				else {
					fileName =  path.substring(path.lastIndexOf("\\") + 1, path.length());
				}
				// Example with a slash separator: a/images/x.png becomes images/x.png, while
				// up/y.png on slide 5 becomes ..\custom/ProductTour/5/y.png.
				if(path.contains("images/"))
				{	String finalLocation="images";
					 entityJSON.put("link",finalLocation+File.separator+fileName);
				}
				else
				{
	             String finalLocation="custom"+File.separator+"ProductTour"+File.separator+String.valueOf(entityJSON.getLong("id"))+File.separator;
				entityJSON.put("link", "..\\"+finalLocation+fileName);
				}
			    // Serialized after the link rewrite, so slide_settings carries the new link.
			    entityJSON.put("slide_settings", entityJSON.toString());
				
		}
		}
		}
      
}
