/*
 * Keeps dashboard pages consistent when they are saved. Before an add, last_updated_time is copied
 * from created_time. After a delete, widget entries that no remaining dashboard structure
 * references are removed. After an add or update that selects a page, that page becomes the one
 * selected page. After a delete, or an update that changes the preview, the old preview image file
 * is removed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CreatorDashboardListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Checks the request operation, not the event type that afterDBEvent uses.
		if (event.request.operation.equals(EntityOperation.ADD)) {
			event.new_beanobj.put("last_updated_time", event.new_beanobj.get("created_time"));
		}  
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		boolean isAddOper = EventType.ADD.equals(event.getType());
		boolean isDelOper = EventType.DELETE.equals(event.getType());
		// On add, the id is read from the input bean (optLong gives 0 if it is absent). Otherwise
		// it comes from the request's entityId.
		Long entityId = isAddOper ? event.request.inputData.getBeanObjectInInput().optLong("id") : event.request.entityId;
		if(isDelOper) {
			String content = event.old_ro_beanobj.optString("structure");
			ArrayList<String> snippets = new ArrayList();
			// Splitting on the htmlViewId=" marker leaves the text before the first marker as the
			// first piece, which is dropped next. For example, a structure holding htmlViewId="12"
			// and htmlViewId="34" gives the ids 12 and 34 once each piece is cut at its first
			// quote.
			snippets = new ArrayList<>(Arrays.asList(content.split("htmlViewId=\"")));
			snippets.remove(0);
			Iterator ite = snippets.iterator();
			while(ite.hasNext()) {
				String snippet = ite.next().toString();
				snippet = snippet.substring(0,snippet.indexOf("\""));
				// Because this runs after the delete, a match means some other dashboard structure
				// still contains the same view id.
				Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),"htmlViewId=\""+snippet+"\""  , QueryConstants.CONTAINS, false);
				DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", snippetSelectedCri);
				// No CreatorDashboard table in the result means no row matched, so the widget
				// entry is deleted.
				if(!dobj.containsTable("CreatorDashboard")){
					SelfServiceUtil.getInstance().deleteWidgetEntryZC(snippet);
				}
			}
		} else {
			boolean inputSelected = event.new_beanobj.optBoolean("is_selected");
        	// On add there is no old bean, so the page counts as not yet selected.
        	boolean alreadySelected = (!isAddOper) ? event.old_ro_beanobj.optBoolean("is_selected") : false;
				// Only a change from not selected to selected triggers unselection. An update from
				// false to true runs it; true to true and any change to false do not.
				boolean changeSelected = (inputSelected) ? !alreadySelected : false;
				if(changeSelected) {
				unselectOtherPages(entityId, event.request.userId);
			}
		}
		// On delete, or on an update that changes the preview, without a convenience operation,
		// the old preview image is removed. Its name is stripped of traversal characters before it
		// is joined to the preview directory.
		String oldPreview = isAddOper ? null : event.old_ro_beanobj.optString("preview_file");
		// The default passed to optString is oldPreview, so a new bean with no preview_file counts
		// as unchanged. On add, oldPreview is null, and the isAddOper test stops evaluation before
		// equals.
		if(event.request.convenienceOperationName == null && 
				!isAddOper && (isDelOper || !oldPreview.equals(event.new_beanobj.optString("preview_file", oldPreview)))) {
			String fileToDelete = event.old_ro_beanobj.optString("preview_file");
			fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
			// An empty name after stripping deletes nothing.
			if(fileToDelete != null && !fileToDelete.equals("")) {
				String filePath = CreatorDashboardHandler.getPreviewImagesPath();
				File oldFile = new File(filePath+File.separator+fileToDelete);
				if(oldFile.exists()) {
					oldFile.delete();
				}
			}
		}
	}	

	/**
	 * Also sets the ZC_BUILDER_ENABLED flag and drops this helpdesk's cached requester homepage.
	 * It then loads the pages that are selected or are the kept page, clears one other selected
	 * page and selects the kept page.
	 */
	void unselectOtherPages(Long pageToPreserve, Long updateBy) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "true"); 
		String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
        ServiceDeskUtil.zcRequesterHompage.remove(helpdeskId);
		
		String tableName = "CreatorDashboard";
		
		Criteria selectedCri= new Criteria(Column.getColumn(tableName, "ISSELECTED"),true, QueryConstants.EQUAL,false);
		Criteria toSelectCri= new Criteria(Column.getColumn(tableName, "ID"),pageToPreserve,QueryConstants.EQUAL, false);
		Criteria allCri = selectedCri.or(toSelectCri);
		
		Criteria unselectCri= new Criteria(Column.getColumn(tableName, "ID"),pageToPreserve,QueryConstants.NOT_EQUAL, false);
		unselectCri = unselectCri.and(new Criteria(Column.getColumn(tableName, "ISSELECTED"),true, QueryConstants.EQUAL, false));
			
		DataObject dobj = DataAccessUtil.getInstance().get(tableName, allCri);
		
		Row toSelectPage = dobj.getRow(tableName,toSelectCri);
		// The unselect criteria exclude the kept page, so this row is another selected page if one
		// exists.
		Row toUnselectPage = dobj.getRow(tableName,unselectCri);
			
		Long updateTime = System.currentTimeMillis();
		
		if(toUnselectPage != null) {
			toUnselectPage.set("ISSELECTED",false);
			toUnselectPage.set("LASTUPDATEDTIME",updateTime);
			toUnselectPage.set("LASTUPDATEDBY",updateBy);		
		}
		
		toSelectPage.set("ISSELECTED",true);
		// Set one millisecond later than the unselected page, so the newly selected page has the
		// latest update time.
		toSelectPage.set("LASTUPDATEDTIME",updateTime+1);
		toSelectPage.set("LASTUPDATEDBY",updateBy);		
		
		ResourcesUtil.getInstance().update(dobj);
	}
	
}
