/*
 * Rejects non-draft slides sent by a client. For add and update requests whose raw input has an
 * embed slide_detail, it also reduces the embed link to a bare iframe. The src attribute is pulled
 * from the submitted markup and must be an http or https URL made of a fixed character set. It
 * then replaces the bean's link inside a new iframe tag, so any other attributes of the original
 * markup are dropped.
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

public class SlideEntityValidator  extends DefaultEntityValidator{
    public SlideEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Only client requests are held to drafts; other callers may save a slide with is_draft
        // false.
        if (!newBean.getBoolean("is_draft") && apiRequest.requestPolicy.fromClient )
        {
            throw new SDPAPIException("api.invalid.input", 4001, "is_draft");
        }

        EntityOperation operation = apiRequest.operation;
        if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))
        {
            // Type and link are read from the request input rather than from newBean, so only
            // values sent in this request are checked.
            JSONObject inputDataObject=apiRequest.inputData.getInputJSON();

            if(inputDataObject!=null && inputDataObject.has("slide_detail") && inputDataObject.getJSONObject("slide_detail").has("type"))
            {
                String slide_type =  inputDataObject.getJSONObject("slide_detail").getString("type");

                if(slide_type != null && slide_type.equals("embed"))
                {
                    String embedLink=inputDataObject.getJSONObject("slide_detail").optString("link", null);
                    if(embedLink== null || embedLink == "" || embedLink.isEmpty())
                    {
                        throw new SDPAPIException(4001, "link");
                    }

                    Pattern regex=Pattern.compile("src=\\\"([^\\\"]+)\\\"");
                    Matcher iframeMatcher=regex.matcher(embedLink);
                    // Only the first double-quoted src attribute in the markup is used.
                    String src=iframeMatcher.find() ? iframeMatcher.group(1) : null;

                    if(src== null || src == "" || src.isEmpty())
                    {
                        throw new SDPAPIException(4001, "link");
                    }

                    Pattern urlRegex=Pattern.compile("^(https?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&amp;%\\$#_@]*)?$");
                    Matcher urlMatcher=urlRegex.matcher(src);

                    if(!urlMatcher.matches())
                    {
                        throw new SDPAPIException(4001, "link");
                    }
                   newBean.put("link", "<iframe src=\""+ src+"\"> </iframe>");
                }
            }
        }
    }
}
