package com.calvodex.sdpod.v3api.etag;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ETags the API last gave for an entity (or one of its operations): a client that sends it
 * back in If-None-Match gets 304 while the entity is unchanged. A change of the entity forgets it.
 */
public final class ETagStore {

	private static final Map<String, String> TAGS = new ConcurrentHashMap<>();

	private ETagStore() {
	}

	private static String key(Entity entity, Long id, String operation) {
		return entity.getName() + "/" + id + (operation == null ? "" : "/_" + operation);
	}

	/**
	 * Keeps the ETag given for the entity (and operation; null for the entity itself).
	 */
	public static void putETag(Entity entity, Long id, String operation, String etag) {
		if (entity != null && etag != null && !etag.isEmpty()) {
			TAGS.put(key(entity, id, operation), etag);
		}
	}

	/**
	 * Forgets the ETags of the entity, after it changed.
	 */
	public static void invalidate(Entity entity, Long id) {
		if (entity != null) {
			String prefix = entity.getName() + "/" + id;
			TAGS.keySet().removeIf(key -> key.equals(prefix) || key.startsWith(prefix + "/"));
		}
	}

	public static boolean isETagValid(Entity entity, Long id, String etag) {
		return isETagValid(entity, id, null, etag);
	}

	/**
	 * Whether the ETag a client sends is the one last given for the entity and operation.
	 */
	public static boolean isETagValid(Entity entity, Long id, String operation, String etag) {
		if (entity == null || etag == null || etag.isEmpty()) {
			return false;
		}
		return etag.equals(TAGS.get(key(entity, id, operation)));
	}
}
