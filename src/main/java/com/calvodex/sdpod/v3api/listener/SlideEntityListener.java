/*
 * Keeps product-tour slide image files in step with slide writes. After any write that has a new
 * bean, ProductTourUtil handles that slide's image. Then, if the old slide had a link, the old
 * image file is deleted from the slide's folder when the slide was deleted or the file name in its
 * link changed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ProductTourUtil;

import java.io.File;

/**
 * Handles WebAPI Slide operation
 */

public class SlideEntityListener implements EntityListener {

	public void beforeDBEvent(EntityEvent event) throws Exception {
		//nothing to do
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.new_beanobj != null) {
			ProductTourUtil.getInstance().handleSlideImage(event.new_beanobj, event.new_beanobj.getId());
		}
		// A JSON null link turns into the string "null", which is treated the same as having no
		// link.
		if (event.old_ro_beanobj != null && event.old_ro_beanobj.has("link") && event.old_ro_beanobj.get("link") != null && !event.old_ro_beanobj.get("link").toString().equals("null")) {
			
			String fileLocation = null;
			String oldImagePath = event.old_ro_beanobj.getString("link");
			// Defaults to the old path. With no new bean the two names match, so only a DELETE
			// removes the file.
			String newImagePath = oldImagePath;
			
			if (event.new_beanobj != null) {
				newImagePath = event.new_beanobj.getString("link");
			}
					
			// Only the last path segment is kept, splitting on "/" first and on the platform
			// separator otherwise; for example, "a/b/c.png" becomes "c.png".
			if (oldImagePath.contains("/")) {
				oldImagePath = oldImagePath.substring(oldImagePath.lastIndexOf("/") + 1);
			}
			else if (oldImagePath.contains(java.io.File.separator)) {
				oldImagePath = oldImagePath.substring(oldImagePath.lastIndexOf(java.io.File.separator) + 1);
			}
			if (newImagePath.contains("/")) {
				newImagePath = newImagePath.substring(newImagePath.lastIndexOf("/") + 1);
			}
			else if (newImagePath.contains(java.io.File.separator)) {
				newImagePath = newImagePath.substring(newImagePath.lastIndexOf(java.io.File.separator) + 1);
			}
			
			oldImagePath = SecurityUtil.getInstance().removeDirectoryTraversalChars(oldImagePath);
			newImagePath = SecurityUtil.getInstance().removeDirectoryTraversalChars(newImagePath);
			
			// The names are compared only after both are reduced to bare file names and stripped
			// of traversal characters.
			if (event.request.operation.equals(EntityOperation.DELETE) || (!oldImagePath.equals(newImagePath))) {
				if ("image".equals(event.old_ro_beanobj.getString("type"))) {			//No I18N
					// Example: an image slide with id 7 and file c.png deletes the file at the
					// root dir plus custom/ProductTour/7/c.png. Slides whose type is not image
					// keep their files.
					fileLocation = "custom" + java.io.File.separator + "ProductTour" + java.io.File.separator + (String.valueOf(event.old_ro_beanobj.getLong("id"))) + java.io.File.separator;		//No I18N
					CommonUtil.getInstance().deleteFile(SDDataManager.getInstance().getRootDir() + fileLocation + oldImagePath);
				}
			}
		}
	
	}
}
