/*
 * Uses the default transformer's behaviour for its entity unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ZiaAgentTransformer extends DefaultEntityTransformer {
    public ZiaAgentTransformer(Entity entity) { super(entity); }
}
