/*
 * Rewrites image references in an exported entity's JSON to "zip:" placeholders and returns the
 * stored file paths to pack. processInlineImages first picks the entity sub-object from the entity
 * name and meta.entity. For each listed HTML field it parses the HTML with Jsoup and swaps each
 * matching img src for "zip:<entity>/<id>/<index><ext>", appending the source path to the returned
 * list. Question answer options, service category icons and product icons are then rewritten the
 * same way. Each placeholder index is the list position its path is added at, so placeholders and
 * list entries line up by index.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageMigrationHandler {

	private static InlineImageMigrationHandler instance = null;
	private static Logger logger = Logger.getLogger(InlineImageMigrationHandler.class.getName());
	
	private InlineImageMigrationHandler() {
		logger.log(Level.INFO, "InlineImageMigrationHandler instantiated");
	}
	
	/**
	 * Lazily creates the one shared instance on the first call and returns it afterwards.
	 */
	public static InlineImageMigrationHandler getInstance () {
		if(instance == null) {
			instance = new InlineImageMigrationHandler();
		}
		return instance;
	}
	
	/**
	 * Requires the whole value to have no whitespace and to end in .jpg, .jpeg, .png, .gif or
	 * .bmp, in any case. For example "/inlineimages/a.PNG" passes, while "/inlineimages/a.png?x=1"
	 * fails; null returns false.
	 */
	public static boolean isValidImage(String value) {
		String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
		Pattern p = Pattern.compile(regex);
		if(value==null)
			return false;
		Matcher m = p.matcher(value);
		return m.matches();
	}
	
	/**
	 * Splits on both '/' and '\' and rejects the path if any trimmed segment is exactly "..". For
	 * example "/a/../b.png" is rejected but "/a/..b.png" is accepted.
	 */
	private static boolean isWithinBaseFolder(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Edits jsonObject in place and returns the source paths in placeholder-index order. Fields
	 * that are missing, null or hold no image marker are left unchanged.
	 */
	public ArrayList<String> processInlineImages(JSONObject jsonObject, String entityName, Long entityId, ArrayList<String> htmlFields) throws Exception {
		logger.log(Level.INFO,"InlineImageMigrationHandler processInlineImages() instantiated");
		// The entity object is normally keyed by entityName, but the three task kinds share the
		// "task" key.
		JSONObject entityJSON = jsonObject.optJSONObject(entityName);
		
		if("project_task".equals(entityName) || "request_task".equals(entityName) || "problem_task".equals(entityName)) {
			entityJSON = jsonObject.optJSONObject("task");
		}
		
		// Throws if "meta" is absent, since getJSONObject is used here. Worklog entities are then
		// looked up under meta.entity rather than entityName.
		String keyToFetch = jsonObject.getJSONObject("meta").optString("entity");
		
		if("change_worklog".equals(keyToFetch)) {
			entityJSON = jsonObject.optJSONObject(keyToFetch);
		}
		if("release_worklog".equals(keyToFetch)) {
			entityJSON = jsonObject.optJSONObject(keyToFetch);
		}
		
		String HTMLFieldString = "";
		ArrayList<String> imagesToZip = new ArrayList<String>();
		
		// Template entities keep their fields one level down, for example request_template inside
		// "request". Conversations and notes use differently named keys.
		if(entityName.equals("request_template")) {
			entityJSON = entityJSON.optJSONObject("request");
		}
		if(entityName.equals("change_template")) {
			entityJSON = entityJSON.optJSONObject("change");
		}
		if(entityName.equals("release_template")) {
			entityJSON = entityJSON.optJSONObject("release");
		}
		if(entityName.equals("conversation")) {
			entityJSON = jsonObject.optJSONObject("notification");
		}
		if(entityName.equals("archive_conversation")) {
			entityJSON = jsonObject.optJSONObject("archive_notification");
		}
		if(entityName.equals("change_note")) {
			entityJSON = jsonObject.optJSONObject("note");
		}
		if(entityName.equals("release_note")) {
			entityJSON = jsonObject.optJSONObject("note");
		}
		
		for (String htmlField : htmlFields) {
			// i is the placeholder index for the current image, and j is the position of the last
			// '.' or '/' used to cut the extension or file id.
			int i=0, j=0;
			String finalSrc = "";
			String filePath = "";
			// A dotted field such as "analysis.root_cause" counts as present when its prefix
			// "analysis" is a non-null key.
			if((entityJSON!=null) && ((entityJSON.has(htmlField) && entityJSON.get(htmlField)!=JSONObject.NULL) || (entityJSON.has(htmlField.split("\\.")[0]) && entityJSON.get(htmlField.split("\\.")[0])!=JSONObject.NULL) ) ) {
				Set<String> validHtmlFieldsForChange = new HashSet<>(Arrays.asList("back_out_plan", "roll_out_plan", "impact_details", "checklist", "review_details", "close_details", "uat_details", "release_details"));
				Set<String> validHtmlFieldsForRelease = new HashSet<>(Arrays.asList("back_out_plan", "roll_out_plan", "impact_details", "checklist", "close_details"));
				// Resolution HTML sits under "content", and the listed change or release fields
				// keep theirs under "description". Other fields are plain strings.
				if("resolution".equals(htmlField)) {
					HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("content");
				} else if ((entityName.equals("change")) && validHtmlFieldsForChange.contains(htmlField)) {
					HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
				} else if ((entityName.equals("release")) && validHtmlFieldsForRelease.contains(htmlField)) {
					HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
				} else if("question".equals(entityName) || "service_category".equals(entityName)) {
					/**
					 * Do nothing for question and service category; their images are handled separately below
					 */
					HTMLFieldString="";
				} else if("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))) {
					// For a problem's dotted field, the part after the dot is read from the
					// sub-object. If the sub-object is absent, the whole dotted name is tried as a
					// flat key.
					String subEntityName = htmlField.split("\\.")[0];
					if(entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
						HTMLFieldString = entityJSON.getJSONObject(subEntityName).optString(htmlField.split("\\.")[1]);
					} else {
						HTMLFieldString = entityJSON.optString(htmlField);
					}
				} else {
					HTMLFieldString = entityJSON.optString(htmlField);
				}
				// Local images are recognised by this path marker and API images by "/api/v3".
				// Change and release entities use "/inline", which also matches "/inlineimages"
				// paths.
				String inlineImageIndex = "/inlineimages";
				String inlineImageApiIndex = "/api/v3";
				if(entityName.equals("change_template")||entityName.equals("change")) {
					inlineImageIndex = "/inline";
				}
				if(entityName.equals("release_template")||entityName.equals("release")) {
					inlineImageIndex = "/inline";
				}
				// Only HTML containing one of the markers is parsed and written back.
				if(HTMLFieldString.contains(inlineImageIndex) || HTMLFieldString.contains(inlineImageApiIndex)) {
					HTMLFieldString = HTMLFieldString.trim();
					// Indexing continues from the list size so that images from an earlier field
					// keep their numbers. For example, two description images take 0 and 1, and
					// the first resolution image takes 2.
					if(imagesToZip.size()>0) {
						i = imagesToZip.size();
					}
					
					Document descDoc = Jsoup.parse(HTMLFieldString);
					Elements elements = descDoc.select("img[src]");
					
					for (Element element : elements)
					{
						try
						{
							String src = element.attr("src");
							String subStr = "";
							// For src "/inlineimages/wo/5/a.png", entity "request" and id 12 at
							// i=0, the placeholder becomes "request/12/0.png". A src failing the
							// extension or ".." check is left as is.
							if (src.contains(inlineImageIndex)) {
								if (!isValidImage(src) || !isWithinBaseFolder(src)) {
									continue;
								}
								finalSrc = src;
								j=src.lastIndexOf('.');
								subStr = entityName + "/" + entityId + "/" + i + src.substring(j);
								// src is used as a regex in replaceFirst below, so it is quoted
								// to match literally. finalSrc keeps the unquoted path
								// for the zip list.
								src = Pattern.quote(src);
								imagesToZip.add(finalSrc);
							}
							else if (src.contains(inlineImageApiIndex)) {
								// The API URL ends in a numeric file id, and the extension comes
								// from the stored path that getFilePath returns. A non-numeric id
								// throws, which the catch below turns into a skipped image.
								j=src.lastIndexOf("/");
								filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(src.substring(j + 1)));
								subStr = entityName + "/" + entityId + "/" + i + filePath.substring(filePath.lastIndexOf('.'));
								imagesToZip.add(filePath);
							}
							else {
								continue;
							}
							// Replaces the first remaining occurrence. Earlier matches were
							// already turned into "zip:" text, so a repeated src reaches its next
							// occurrence.
							HTMLFieldString = HTMLFieldString.replaceFirst(src, "zip:"+subStr);
							// The index advances only after a successful replacement.
							i++;
						}
						catch(Exception exception)
						{
							exception.printStackTrace();
							logger.log(Level.INFO, "InlineImageMigrationHandler src->ArrayList[]-->" + element.attr("src"));
							logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
						}
					}
					// Writes the rewritten HTML back to the same place it was read from. A dotted
					// problem field whose sub-object was absent is not written back.
					if("resolution".equals(htmlField)) {
						entityJSON.getJSONObject(htmlField).put("content",HTMLFieldString);
					}else if("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))) {
						String subEntityName = htmlField.split("\\.")[0];
						if(entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
							entityJSON.getJSONObject(subEntityName).put(htmlField.split("\\.")[1], HTMLFieldString);
						}
					}else if ((entityName.equals("change")) && validHtmlFieldsForChange.contains(htmlField)) {
						entityJSON.getJSONObject(htmlField).put("description", HTMLFieldString);
					}
					else if ((entityName.equals("release")) && validHtmlFieldsForRelease.contains(htmlField)) {
						entityJSON.getJSONObject(htmlField).put("description", HTMLFieldString);
					}
					else {
						entityJSON.put(htmlField,HTMLFieldString);
					}
				}
				// Answer option images are plain URL strings, and each array is rebuilt with the
				// placeholder in place of each URL. The index is the current list size.
				if ("question".equals(entityName) && entityJSON.has("is_image_enabled")) { 
					JSONArray options = entityJSON.getJSONArray("answer_options");
					/**
					 * Iterating answer_options array. get("images") is json array. Iterate to get images
					 * replace with zip:
					 */
					for(int index=0; index<options.length(); index++){
						JSONObject option = options.getJSONObject(index);
						if(option.has("images")){
							JSONArray optionimages = option.getJSONArray("images");
							JSONArray optionimagesNew = new JSONArray();
							for(int imgCnt=0; imgCnt<optionimages.length(); imgCnt++){
								String subStr = "";
								String imgURL = optionimages.getString(imgCnt);
								if(imgURL.contains(inlineImageApiIndex)) {									
									j = imgURL.lastIndexOf('/');
									filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.substring(j + 1)));
									// Unless the path contains "mediaFiles", its first two
									// characters are dropped before it is listed and its extension
									// is taken.
									filePath = filePath.contains("mediaFiles") ? filePath : filePath.substring(2);
									subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
									imagesToZip.add(filePath);								
								} else {
									// URLs with a ".." segment are copied unchanged and not added
									// to the list.
									if (!isWithinBaseFolder(imgURL)) {
										optionimagesNew.put(imgURL);
										continue;
									}
									// The extension starts at the first '.', so "/img/a.b.png"
									// yields ".b.png".
									j = imgURL.indexOf('.');									
									subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(j);
									imagesToZip.add(imgURL);
								}
								optionimagesNew.put("zip:"+subStr);
							}
							option.put("images", optionimagesNew);
						}
					}
				}
				
				// The icon's content-url picks the source: API URLs are resolved through the
				// icon's id, and other values are treated as paths under webapps/ROOT. The
				// placeholder goes into "image".
				if("service_category".equals(entityName) && entityJSON.has("icon_name") && !entityJSON.isNull("icon_name")) {
					String imageName="";
					try
					{
						imageName =  entityJSON.optJSONObject("icon_name").optString("content-url");
						String subStr;
						
						if (!imageName.trim().isEmpty() && !"null".equals(imageName) && imageName.contains(inlineImageApiIndex)) {
							EntityMetaDataHandler.getInstance();
							filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(entityJSON.optJSONObject("icon_name").optString("id")));
							subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
							// Paths containing "custom" are listed without their first two
							// characters, although the extension is taken from the full path.
							imagesToZip.add(filePath.contains("custom") ? filePath.substring(2) : filePath);
						} else {
							if (!isWithinBaseFolder(imageName)) {
								// Thrown only to reach the catch below, which logs it and leaves
								// "image" unset.
								throw new IllegalArgumentException("Not a valid image path: " + imageName);
							}
							imageName = "webapps" + File.separator + "ROOT" + imageName;
							j=imageName.lastIndexOf('.');
							subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(j);
							imagesToZip.add(imageName);
						}
						entityJSON.put("image","zip:"+subStr);
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
						logger.log(Level.INFO, "InlineImageMigrationHandler imagesToZip->ArrayList[]-->" + imagesToZip);
						logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
					}
				}
				
				// The notification object was edited in place; this puts it back under the same
				// "notification" key.
				if (entityName.equals("conversation")) {
					jsonObject.put("notification", entityJSON);
				}
				// The product_icon string is parsed as a JSON array of objects. Entries without "id"
				// are dropped. The array is written back in place of the string, so this check
				// will not match that value again.
				if("product".equals(entityName) && entityJSON.has("product_icon") && (entityJSON.get("product_icon") instanceof String)) {
					String subStr = "";
					String optionImages = entityJSON.getString("product_icon");
					JSONArray optionimages = new JSONArray(optionImages);
					JSONArray optionimagesNew = new JSONArray();
					for(int imgCnt=0; imgCnt<optionimages.length(); imgCnt++){
						JSONObject imgURL = optionimages.getJSONObject(imgCnt);
						if(imgURL.has("id")) {
							// The id is a string and is parsed to a long; the index is the list
							// size before the path is added.
							filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.getString("id")));
							subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
							imagesToZip.add(filePath);
							optionimagesNew.put("zip:"+subStr);
						}
					}
					entityJSON.put("product_icon", optionimagesNew);
				}
			}
		}
		// Holds the paths from every field and special case, in placeholder-index order.
		return imagesToZip;
	}	
}
