package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a v3 path names: the entity, its id, the parents it stands under, and the convenience
 * operation ("/requests/4/_close" names the operation "close"; "/requests/4/_images/a.png" the
 * operation "images" with the parameter "a.png").
 */
public class URIParseResult {

	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	/**
	 * The first token of the path ("requests").
	 */
	public String firstTokenInPath;
}
