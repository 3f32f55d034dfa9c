package com.calvodex.sdpod.v3api;

/**
 * The response of a module's tab (its metadata): the links that getLinks builds for the tab are
 * kept here, apart from those of the response it stands for, whose data and messages it carries.
 */
public class TabResponse extends EntityOrRelationshipResponse {

	public TabResponse(APIRequest apiRequest, EntityOrRelationshipResponse er) {
		super(er != null ? er.getEntityOrRelationshipName() : apiRequest.entity.getName(), er != null && er.isBulk());
		if (er != null) {
			this.data = er.getData();
			this.messages.addAll(er.getMessages());
			this.etag = er.getETag();
		}
	}
}
