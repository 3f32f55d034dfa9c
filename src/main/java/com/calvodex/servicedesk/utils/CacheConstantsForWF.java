package com.calvodex.servicedesk.utils;

/**
 * The cache segments the workflow builder keeps its lookups under (the dynamic key of
 * CacheUtil's entries).
 */
public class CacheConstantsForWF {

    public enum CacheSegment {
        ADMIN_CONF
    }
}
