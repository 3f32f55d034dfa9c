/*
 * When both navigation info and additional info are supplied, copies a non-empty replies array
 * from the additional info onto the comment JSON. In every other case this method leaves the
 * entity unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;

public class CommentTransformer extends EntityTransformer {
    public CommentTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
        if(navigationInfo!=null && additionalInfo!=null){
            // A replies value that is not a JSONArray would fail this cast. An empty array is
            // treated the same as no replies.
            JSONArray replies = additionalInfo.get("replies")!=null ? (JSONArray) additionalInfo.get("replies") : null;
            if(replies!=null && replies.length()>0) {
            	entityJSON.put("replies", replies);
            }
        }
    }
}
