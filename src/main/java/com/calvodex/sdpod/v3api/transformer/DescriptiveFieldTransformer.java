package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/*Is an abstract base for all descriptive field transformer classes*/
public abstract class DescriptiveFieldTransformer extends EntityTransformer {

      /**
       * Only forwards the entity; this class declares no other members.
       */
      public DescriptiveFieldTransformer(Entity entity) {
             super(entity);
      }



}
