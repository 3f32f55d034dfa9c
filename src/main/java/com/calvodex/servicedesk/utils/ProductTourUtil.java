/*
 * Reads product tour definitions, each user's tour progress and tour slides from the database and
 * turns them into JSON, and writes slide drafts and slide images back. The tour list and all
 * users' progress rows are each loaded once and kept in CacheUtil under their table name, and
 * later calls filter the cached progress in memory. getUserToursToLoad joins the tour list with
 * one user's progress to choose the tour modules to show. The three public read methods print any
 * exception and return what they had built, an empty array or null.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTourUtil {

	/**
	 * The shared instance, made on the first getInstance call; the class holds no other state.
	 */
	private static ProductTourUtil productTourUtil = null ;
	private ProductTourUtil(){}
	public static ProductTourUtil getInstance(){
		if(productTourUtil == null){
			productTourUtil = new ProductTourUtil();
		}
		return productTourUtil;
	}
	/**
	 * Returns the module names of tours the user has no progress row for, plus unfinished tours
	 * last viewed more than a week ago; empty when no tours exist or a read fails.
	 */
	public JSONArray getUserToursToLoad(Long userId) throws Exception{
		JSONArray tourArray = new JSONArray();

		try{
			JSONArray addedToursArray = getAddedToursJSON();
			int added_tours_len = addedToursArray.length();
			if(added_tours_len > 0){
				DataObject tourProgressObj  =  getTourProgressObject();
				Criteria userCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, QueryConstants.EQUAL);
				// Narrows the cached progress of all users to this user's rows once, so each tour
				// lookup below searches only them; if the progress query failed, tourProgressObj
				// is null and the catch returns the still-empty array.
				DataObject userTourObj = tourProgressObj.getDataObject("TOUR_PROGRESS", userCrit);
				for(int i=0;i < added_tours_len;i++){
					JSONObject tourObj = addedToursArray.getJSONObject(i);
					Long tourId = tourObj.getLong("id");
					String tourModule = tourObj.getString("module");
					Criteria tourCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId, QueryConstants.EQUAL);

					// A null row means the user never opened this tour, so its module is listed at
					// once.
					Row tourProgressRow = userTourObj.getRow("TOUR_PROGRESS", tourCrit);
					if(tourProgressRow != null){
						String tour_state = (String)tourProgressRow.get("TOUR_STATE");
						// The state is compared ignoring case, and a null state counts as
						// unfinished.
						if(!("FINISHED".equalsIgnoreCase(tour_state))){
							Long last_viewed_time = (Long) tourProgressRow.get("VIEWED_TIME");
							// 604800000 ms is 7 × 86,400,000; a tour viewed 8 days ago gives about
							// 691,200,000 and is listed, one viewed 6 days ago is not.
							Long current_time = new Long(System.currentTimeMillis());
							// unfinished tours are shown again once a week has passed
							if((current_time - last_viewed_time) > 604800000L ){
								tourArray.put(tourModule);
							}
						}
					}else{
						tourArray.put(tourModule);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tourArray;
	}
	/**
	 * Returns every TOUR_PROGRESS row of every user, from the cache or a fresh query then cached;
	 * on a failed query it prints the error and returns null, caching nothing, so the next call
	 * queries again.
	 */
	private DataObject getTourProgressObject() throws Exception{
		DataObject tourProgressObj  = (DataObject) CacheUtil.getFromCache("TOUR_PROGRESS");

		if(tourProgressObj == null){
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_PROGRESS"));
				sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "*"));
				tourProgressObj = ResourcesUtil.getInstance().get(sql);
				ArrayList list = new ArrayList(1);
				list.add("TOUR_PROGRESS");
				CacheUtil.addToCache("TOUR_PROGRESS",tourProgressObj, list);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return tourProgressObj;
	}
	/**
	 * Builds one {id, module} object per TOUR_DETAILS row, in the order the data object yields
	 * them; an absent or null data object gives an empty array.
	 */
	private JSONArray getAddedToursJSON() throws Exception{
		JSONArray tourArray = new JSONArray();
		DataObject tourDataObject = getTourDetailsObject();
		if(tourDataObject != null && tourDataObject.containsTable("TOUR_DETAILS")){
			Iterator tourItr = tourDataObject.getRows("TOUR_DETAILS");
			while(tourItr.hasNext()){
				JSONObject tourObj = new JSONObject();
				Row tourRow = (Row) tourItr.next();
				Long tourId = (Long) tourRow.get("TOURID");
				String tourModule = (String) tourRow.get("MODULE");
				tourObj.put("id", tourId);
				tourObj.put("module", tourModule);
				tourArray.put(tourObj);
			}
		}
		return tourArray;
	}
	/**
	 * Same cache-or-query pattern as the progress loader, fetching only the TOURID and MODULE
	 * columns.
	 */
	private DataObject getTourDetailsObject() throws Exception{
		DataObject tourDetailsObj = (DataObject) CacheUtil.getFromCache("TOUR_DETAILS");
		if(tourDetailsObj == null){
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "MODULE"));
				
				tourDetailsObj = ResourcesUtil.getInstance().get(sql);
				ArrayList list = new ArrayList(1);
				list.add("TOUR_DETAILS");
				CacheUtil.addToCache("TOUR_DETAILS",tourDetailsObj, list);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return tourDetailsObj;
	}
	/**
	 * Queried on every call, not cached; every SLIDE_DETAILS row with this TOURID is returned,
	 * ascending by ORDERID.
	 */
	public JSONArray getTourSlideDetails(Long tourId) throws Exception{
		JSONArray slideArray = new JSONArray();
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLIDE_DETAILS"));
			sql.addSelectColumn(Column.getColumn("SLIDE_DETAILS","*"));
			Criteria tourCrit = new Criteria(Column.getColumn("SLIDE_DETAILS","TOURID"),tourId,QueryConstants.EQUAL);
			sql.setCriteria(tourCrit);
			sql.addSortColumn( new SortColumn(Column.getColumn("SLIDE_DETAILS","ORDERID"),true));

			DataObject slideObj = DataAccessUtil.getInstance().get(sql);
			if(slideObj.containsTable("SLIDE_DETAILS")){
				Iterator itr = slideObj.getRows("SLIDE_DETAILS");
				while(itr.hasNext()){

					Row slideRow = (Row) itr.next();
					JSONObject slideJSON = getSlideJSONObj(slideRow);
					slideArray.put(slideJSON);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return slideArray;
	}
	/**
	 * SLIDEID is exposed as "id"; org.json drops a key whose value is null, so null columns are
	 * absent from the object.
	 */
	private JSONObject getSlideJSONObj(Row slideRow) throws Exception{

		JSONObject slideJSON = new JSONObject();
		try{
			slideJSON.put("orderid", (Object) slideRow.get("ORDERID"));
			slideJSON.put("tourid", (Object) slideRow.get("TOURID"));
			slideJSON.put("roles",(Object) slideRow.get("ROLES"));
			slideJSON.put("id", (Object) slideRow.get("SLIDEID"));
			slideJSON.put("slide_settings", (Object) slideRow.get("SLIDE_SETTINGS"));

		}catch(Exception e){
			e.printStackTrace();
		}
		return slideJSON;
	}
	/**
	 * Returns null, not an empty object, when the user has no progress on this tour or a read
	 * fails.
	 */
	public JSONObject getUserTourProgessObj(Long tourId,Long userId) throws Exception{
		JSONObject progressObj = null;

		try{
			DataObject tourProgressObj = getTourProgressObject();

			Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS","TOURID"),tourId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS","USERID"),userId,QueryConstants.EQUAL));

			DataObject userProgressObj = tourProgressObj.getDataObject("TOUR_PROGRESS",crit);

			if(userProgressObj.containsTable("TOUR_PROGRESS")){
				progressObj = new JSONObject();
				// getRow takes the first matching row if there are several.
				Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
				progressObj.put("id", (Object)progressRow.get("PROGRESSID"));
				progressObj.put("duration", (Object)progressRow.get("DURATION"));
				progressObj.put("tour_state", (Object)progressRow.get("TOUR_STATE"));
				progressObj.put("last_slideid", (Object)progressRow.get("LAST_SLIDEID"));
				progressObj.put("tourid", (Object)progressRow.get("TOURID"));
				// Both times go through SDPAPIUtil.getDateTimeObject, so viewed_time and the
				// server's current time come back in the same format.
				progressObj.put("viewed_time", SDPAPIUtil.getDateTimeObject(progressRow.get("VIEWED_TIME")));
				progressObj.put("current_time", SDPAPIUtil.getDateTimeObject(System.currentTimeMillis()));
				// userid holds what getTrimmedUserForAPI returns for the row's user, not the raw
				// id.
				progressObj.put("userid", UserAdminUtil.getInstance().getTrimmedUserForAPI((Long) progressRow.get("USERID"), Boolean.TRUE));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return progressObj;
	}

	/**
	 * Makes the draft of a tour: a copy of each of its published slides, marked as a draft. The
	 * copy of the slide slideId takes the values of slideInput (its order, type, link, settings),
	 * or is left out when the operation is "delete".
	 */
	public void copyPublishedSlidesDraft(Long tourId, Long slideId, JSONObject slideInput, String operation) throws Exception {
		// Published means IS_DRAFT is not TRUE or is NULL; the OR is needed because in SQL a
		// NOT_EQUAL test never matches NULL, and the .or sits inside .and so the tour condition
		// applies to both.
		Criteria published = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "IS_DRAFT"), Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("SLIDE_DETAILS", "IS_DRAFT"), null, QueryConstants.EQUAL)));
		DataObject slides = DataAccessUtil.getInstance().get("SLIDE_DETAILS", published);
		DataObject drafts = ResourcesUtil.getInstance().constructDataObject();
		Iterator rows = slides.getRows("SLIDE_DETAILS");
		while (rows.hasNext()) {
			Row slide = (Row) rows.next();
			// With a null slideId no slide matches, and every published slide is copied unchanged.
			boolean isTheSlide = slideId != null && slideId.equals(slide.get("SLIDEID"));
			if (isTheSlide && "delete".equals(operation)) {
				continue;
			}
			Row draft = new Row("SLIDE_DETAILS");
			// SLIDEID is not copied, so the drafts are new rows and the published rows stay
			// untouched.
			for (String column : new String[] { "TOURID", "ORDERID", "ROLES", "SLIDE_SETTINGS", "LINK", "TYPE", "IS_ENABLED" }) {
				draft.set(column, slide.get(column));
			}
			if (isTheSlide && slideInput != null) {
				// Input keys map to columns, "order" to ORDERID; e.g. {"order":3} changes only the
				// copy's ORDERID to 3, and other columns keep their published values.
				String[][] fields = { { "order", "ORDERID" }, { "slide_settings", "SLIDE_SETTINGS" }, { "link", "LINK" }, { "type", "TYPE" } };
				for (String[] field : fields) {
					if (slideInput.has(field[0])) {
						// A key present with JSON null sets the column to null rather than storing
						// JSONObject.NULL.
						draft.set(field[1], slideInput.isNull(field[0]) ? null : slideInput.get(field[0]));
					}
				}
			}
			draft.set("IS_DRAFT", Boolean.TRUE);
			drafts.addRow(draft);
		}
		// Nothing is written when no rows were made, e.g. a tour whose only slide was deleted.
		if (!drafts.isEmpty()) {
			ResourcesUtil.getInstance().add(drafts);
		}
	}

	/**
	 * Keeps the image of an image slide with the slide: an uploaded file that its link names is
	 * moved from the upload folder to custom/ProductTour/<slide id>/ under the server's home, and
	 * the link points there.
	 */
	public void handleSlideImage(com.calvodex.sdpod.v3api.bean.EntityBeanObject slide, Long slideId) throws Exception {
		// Returns without change unless the slide is of type "image" with a non-null link and a
		// known slideId.
		if (!"image".equals(slide.optString("type")) || slide.isNull("link") || slideId == null) {
			return;
		}
		String link = slide.getString("link");
		// Only the last path segment of the link is used, so ".../upload/pic.png" becomes
		// "pic.png" before traversal characters are stripped.
		String fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(link.substring(link.lastIndexOf('/') + 1));
		// The file is sought in the current user's ProductTour temp folder; if it isn't there, the
		// link is left as it is.
		java.io.File upload = new java.io.File(com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().getTempDir("ProductTour", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId()), fileName);
		if (!upload.isFile()) {
			return;
		}
		String location = "custom" + java.io.File.separator + "ProductTour" + java.io.File.separator + slideId + java.io.File.separator;
		java.io.File target = new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + location, fileName);
		// Creates the per-slide folder; REPLACE_EXISTING overwrites a file of the same name
		// already stored for the slide.
		target.getParentFile().mkdirs();
		java.nio.file.Files.move(upload.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SLIDE_DETAILS");
		query.setCriteria(new Criteria(Column.getColumn("SLIDE_DETAILS", "SLIDEID"), slideId, QueryConstants.EQUAL));
		// The stored link always uses forward slashes, whatever File.separator was used on disk;
		// slide 42 with pic.png gives /custom/ProductTour/42/pic.png.
		query.setUpdateColumn("LINK", "/custom/ProductTour/" + slideId + "/" + fileName);
		ResourcesUtil.getInstance().update(query);
	}
}
