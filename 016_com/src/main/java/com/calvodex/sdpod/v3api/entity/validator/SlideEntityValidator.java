/*
 * Refuses client requests that would save a slide as not a draft. On add or update it also
 * normalises embed slides: the input link must contain a src="..." attribute whose value matches
 * an http or https URL pattern. The bean's link is then replaced with a bare iframe wrapping only
 * that URL, and the parent's preprocessing runs last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SlideEntityValidator extends DefaultEntityValidator {
    public SlideEntityValidator(Entity entity) {
        super(entity);
    }

    
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
		// Client requests must send is_draft as true; only non-client callers may save a non-draft
		// slide.
		if (!newBean.getBoolean("is_draft") && apiRequest.requestPolicy.fromClient) {
			throw new SDPAPIException("api.invalid.input", 4001, "is_draft");
		}
		
		 EntityOperation operation = apiRequest.operation;
	       if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) { 
            // Type and link are read from the raw input JSON as the caller sent it, not from the
            // bean.
            JSONObject inputDataObject = apiRequest.inputData.getInputJSON();
          
            if(inputDataObject != null && inputDataObject.has("slide_detail") && inputDataObject.getJSONObject("slide_detail").has("type")) {
                String slide_type = inputDataObject.getJSONObject("slide_detail").getString("type");
            
                if( slide_type != null && slide_type.equals("embed") ) {
                    // A missing link defaults to null here, so it fails with 4001 just like an
                    // empty one.
                    String embedLink = inputDataObject.getJSONObject("slide_detail").optString("link", null);
                    if(embedLink == null || embedLink == "" || embedLink.isEmpty()) {
                        throw new SDPAPIException(4001, "link");
                    }
                    Pattern regex = Pattern.compile("src=\\\"([^\\\"]+)\\\"");
                    Matcher iframeMatcher = regex.matcher(embedLink);

                    // A link without a src attribute is invalid
                    if(!iframeMatcher.find()) {
                        throw new SDPAPIException(4001, "link");
                    }
                    String src = iframeMatcher.group(1);
                    
                    if(src == null || src == "" || src.isEmpty()) {
                        throw new SDPAPIException(4001, "link");
                    }

                     // Only http or https is accepted, followed by a host made of letters, digits,
                     // dot, hyphen or underscore and a path of the listed characters. A space or
                     // another scheme makes the match fail.
                     Pattern urlRegex = Pattern.compile("^(https?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&amp;%\\$#_@]*)?$");
                     Matcher urlMatcher = urlRegex.matcher(src);
                 
                     if(urlMatcher.matches()) {
                        // The new iframe keeps only src, so other attributes of the input tag,
                        // such as width, are dropped.
                        newBean.put("link", "<iframe src=\"" + src + "\"> </iframe>");
                     }else {
                        throw new SDPAPIException(4001, "link");
                     }

                }

            }
	       }
		// The parent runs after the link is rewritten and for every operation, including those
		// skipped above.
		super.validateAndPreProcess(oldBean, newBean);
   	}
}
