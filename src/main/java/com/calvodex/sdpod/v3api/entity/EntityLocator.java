package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Finds the entity a v3 path names, and an entity's handler.
 */
public class EntityLocator {

	private EntityLocator() {
	}

	public static APIHandler getEntityHandler(Entity entity) {
		return entity.getHandlerInstance();
	}

	/**
	 * Parses /entity[/id[/field[/id ...]]][/_operation[/param]]. Each field after an id is a field
	 * of the entity before it that refers to another entity; that entity is the next one, with
	 * the path so far as its navigation info. An unknown entity or field, or an id that is not a
	 * number, fails with 4007.
	 */
	public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
		if (path == null) {
			throw new SDPAPIException(4007);
		}
		String[] tokens = path.replaceAll("^/+|/+$", "").split("/+");
		if (tokens.length == 0 || tokens[0].isEmpty()) {
			throw new SDPAPIException(4007);
		}
		URIParseResult result = new URIParseResult();
		result.firstTokenInPath = tokens[0];
		Entity entity = Entity.getByPath("/" + tokens[0]);
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		Long entityId = null;
		NavigationInfo navigationInfo = null;
		int i = 1;
		while (i < tokens.length) {
			String token = tokens[i];
			if (token.startsWith("_")) {
				String operationName = entity.getOperationNameForUrlToken(token);
				result.convenienceOperationName = operationName != null ? operationName : token.substring(1);
				if (i + 1 < tokens.length) {
					result.convenienceOperationParam = tokens[i + 1];
				}
				break;
			}
			if (entityId == null && isId(token)) {
				entityId = Long.valueOf(token);
				i++;
				continue;
			}
			if (entityId == null) {
				throw new SDPAPIException(4007);
			}
			Field field = entity.getFieldByName(token);
			if (field == null || field.getRefEntity() == null) {
				throw new SDPAPIException(4007);
			}
			navigationInfo = new NavigationInfo(entity, entityId, field, navigationInfo);
			entity = field.getRefEntity();
			entityId = null;
			i++;
		}
		result.entity = entity;
		result.entityId = entityId;
		result.navigationInfo = navigationInfo;
		return result;
	}

	private static boolean isId(String token) {
		if (token.isEmpty() || token.length() > 19) {
			return false;
		}
		for (char c : token.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		try {
			Long.parseLong(token);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
