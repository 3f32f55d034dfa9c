package com.calvodex.sdpod.v3api.bean;

/**
 * The bean of an entity that has additional fields (udf_fields) or sections of its own.
 */
public class DynamicEntityBean extends EntityBeanObject {
}
