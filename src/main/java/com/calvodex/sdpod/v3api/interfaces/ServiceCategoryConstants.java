/*
 * Holds the string keys shared by service category code: the JSON field names of a category and of
 * its templates, keys that flag whether templates are present, and the fallback "Others" category
 * with its icon paths.
 */
package com.calvodex.sdpod.v3api.interfaces;

public interface ServiceCategoryConstants {
	
	final String ID = "id";
	final String NAME = "name";
	final String DESCRIPTION = "description";
	final String STATUS = "status";
	final String CIID = "ciid";
	final String IS_DELETED = "is_deleted";
	final String SORT_INDEX = "sort_index";
	final String IMAGE = "image";
	
	final String TEMPLATES = "templates";
	final String REQUEST_TEMPLATES = "request_templates";
	final String IS_SERVICE_TEMPLATE = "is_service_template";

	final String OTHERS_CATEGORY = "Others";
	/**
	 * The fallback icon lies inside the folder named by CATEGORY_BASE_URL; both paths are
	 * relative.
	 */
	final String OTHERS_CATEGORY_IMAGE = "../custom/serviceicons/scat-ico-file.gif";
	final String CATEGORY_BASE_URL = "../custom/serviceicons/";
	
	final String HAS_INCIDENT_TEMPLATES = "hasIncidentTemplates";
	final String HAS_SERVICE_TEMPLATES = "hasServiceTemplates";
	final String HAS_TEMPLATES = "hasMergedTemplates";
}
