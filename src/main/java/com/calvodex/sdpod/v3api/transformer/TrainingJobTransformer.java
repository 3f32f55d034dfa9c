/*
 * Trims a training job's JSON after the base transform, so optional settings with no value are
 * left out rather than sent as nulls.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class TrainingJobTransformer extends EntityTransformer{
    
    private static final Logger LOGGER= Logger.getLogger(TrainingJobTransformer.class.getName());

    public TrainingJobTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // The cast requires the bean to be a TrainingJob; the getters read from it and the keys
        // are removed from the same object.
        TrainingJob meta = (TrainingJob) entityJson;
        if(meta.getDuration() == null){
            meta.remove("duration");
        }
        // duration_type is also dropped when it is blank, so a value such as "  " is treated like
        // null.
        if(meta.getDurationType() == null || meta.getDurationType().trim().isEmpty()){
            meta.remove("duration_type");
        }
        if(meta.getFromDate() == null){
            meta.remove("from_date");
        }
        if(meta.getToDate() == null){
            meta.remove("to_date");
        }
        if(meta.getRows() == null){
            meta.remove("rows");
        }
    }
}
