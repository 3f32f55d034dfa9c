package com.calvodex.sdpod.v3api.bean;

/**
 * A kind of link between two records (association_type): its name seen from the source ("depends
 * on") and from the destination, its inverse name ("depended on by").
 */
public class AssociationTypeBean extends EntityBeanObject {

	public String getName() {
		return optString("name", null);
	}

	public String getInverseName() {
		return optString("inverse_name", null);
	}
}
