/*
 * Holds constants shared by the migration: a batch size, an attachment zip size limit, and Integer
 * status codes for entities, zip files, the migration run and release state. The status codes are
 * plain numbers, so any stored value must match these exact integers.
 */
package com.calvodex.servicedesk.optood.util;

public interface OPtoODConstants {

	public static final Integer BATCH_SIZE = 10;
	public static final long ATTACHMENT_ZIP_SIZE = 48000000;
	
	/**
	 * Codes rise from 1 to 4 as an entity moves from not started, through in progress and zipped,
	 * to completed.
	 */
	public static class EntityStatus {
		public static final Integer YET_TO_START = 1 ;
		public static final Integer IN_PROGRESS = 2 ;
		public static final Integer ZIP_CREATED = 3 ;
		public static final Integer COMPLETED = 4 ;
	}
	
	public static class ZIPStatus{
		public static final Integer CREATED = 1 ;
		public static final Integer UPLOADED = 2 ;
		public static final Integer PROCESSED = 3 ;
	}

	/**
	 * The run status codes start at 0 for not running, unlike the entity and zip codes, which
	 * start at 1.
	 */
	public static class MigrationStatus{
		public static final Integer NOT_RUNNING = 0 ;
		public static final Integer RUNNING = 1 ;
		public static final Integer PAUSED = 2 ;
		public static final Integer RESUMED = 3 ;
		public static final Integer RE_RUNNING = 4 ;
	}
	
	public static class ODReleaseStatus{
		public static final Integer NOT_RELEASED = 0 ;
		public static final Integer RELEASED = 1 ;
	}
	
}
