/*
 * Abstract subtype of the default entity transformer that only forwards its entity to the parent
 * constructor.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public abstract class DescriptiveFieldTransformer extends DefaultEntityTransformer{

	public DescriptiveFieldTransformer(Entity entity) {
		super(entity);
	}
}
