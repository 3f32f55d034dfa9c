package com.calvodex.servicedesk.security;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

/**
 * Cluster-wide flag recording that the application observed an HTTP
 * {@code X-Forwarded-For} header on at least one inbound request.  Used to
 * surface a one-time admin hint when XFF-bearing traffic appears while no
 * external proxy has been acknowledged.
 */
public final class XffSeenFlag {

	/** JVM-local cache; read from the shared ExternalCache on each check. */
	private static volatile boolean seen;

	/* Cluster-wide cache key shared by every application instance,
	 built from the enclosing class name */
	private static final String XFFSEENFLAG_ISSEEN = XffSeenFlag.class.getSimpleName().toUpperCase() + "_XFFSEENFLAG";

	/**
	 * The cache key is built from the class's simple name, so renaming the class changes the key.
	 */
	private XffSeenFlag() {
	}

	/**
	 * Record that XFF has been observed on an inbound request.  Writes the value
	 * to the shared cache so every application instance sees it; subsequent
	 * calls on this instance are no-ops.
	 */
	  public static void markSeen() {
		// Check-then-set is not atomic. Two threads may both write, but the value written is the
		// same.
		if (! seen) {
			seen = true;
			// Only the local field guards this write. After a reset elsewhere, this instance
			// writes again only once isSeen has pulled false from the cache.
			ExternalCacheRepositoryImpl.getInstance().addToCache(XFFSEENFLAG_ISSEEN, seen);
		}
	}

	/**
	 * Returns whether XFF has been observed on an inbound request,
	 * checking the shared cache first.
	 *
	 * @return {@code true} once at least one XFF request has been seen
	 */
	  public static boolean isSeen() {

		// When there is no cache entry, the local value stands.
		Object seen_obj = ExternalCacheRepositoryImpl.getInstance().getFromCache(XFFSEENFLAG_ISSEEN);
        if (seen_obj != null) {
			seen = (Boolean)seen_obj;
        }
		return seen;
	}

	/**
     * Clears the flag in both the local cache and the shared cache.
	 */
	public static void reset() {
		seen = false;
		// False is written rather than removed, so other instances read false on their next
		// isSeen.
		ExternalCacheRepositoryImpl.getInstance().addToCache(XFFSEENFLAG_ISSEEN, seen);
	}
}
