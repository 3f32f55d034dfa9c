/*
 * Rewrites image references inside exported entity JSON so that they point at zip entries, and
 * collects the source paths of those images for zipping. A lazily created single instance exposes
 * processInlineImages. That method picks the entity object, reads each listed HTML field, and
 * parses the field with Jsoup. Each qualifying img src is replaced with "zip:entity/id/index.ext",
 * and either the source path or a path resolved through EntityMetaDataHandler.getFilePath is
 * appended to the returned list. Question option images, service category images and product icons
 * are handled separately. isValidImage and hasNoParentSegment filter which sources are accepted.
 */
package com.calvodex.servicedesk.optood.handlers;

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

public class InlineImageMigrationHandler{


/**
 * Created on the first getInstance call and returned on every later call.
 */
private static  InlineImageMigrationHandler instance=null;
private static Logger logger=Logger.getLogger(InlineImageMigrationHandler.class.getName());

private InlineImageMigrationHandler(){
	logger.log(Level.INFO,"InlineImageMigrationHandler instantiated");
}

public static InlineImageMigrationHandler getInstance(){
	if(instance==null){
		instance=new InlineImageMigrationHandler();
	}
	return instance;
}

/**
 * Returns true only for non-null text with no whitespace that ends in .jpg, .jpeg, .png, .gif or
 * .bmp in any letter case, because matches() needs the whole string to fit. For example
 * "/inlineimages/a.PNG" passes but "a.png?v=1" fails.
 */
public static boolean isValidImage(String text){


String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";

Pattern p = Pattern.compile(regex);

if (text == null) {
	return false;
}

Matcher m = p.matcher(text);

return m.matches();

}

/**
 * Splits on both slash kinds and rejects any segment that is exactly "..". For example
 * "img/../x.png" gives false, while "a..b.png" gives true.
 */
private static boolean hasNoParentSegment(String path){
	for(String segment : path.split("[/\\\\]")){
		if(("..").equals(segment)){
			return false;
		}
	}
	return true;
}



//purpose: processes the inline images in a jsonObject and replaces the src with zip url.
	// extract the inline image urls and adds the images into a list for zipping This process is only done for a specified list of fields 
	// and if the fields of a Current entity contains inline images 
//Input: jsonObject, entity name, entityId, list of fields to be checked for inline images
// Output: returns the list of inline images extracted from the jsonObject 

public  ArrayList<String> processInlineImages(JSONObject jsonObject,String entityName,Long entityId,ArrayList<String> htmlFields ) throws Exception{
	logger.log(Level.INFO,"InlineImageMigrationHandler processInlineImages() instantiated");
	// Task-like entities store their data under "task", and a meta entity of change_worklog
	// overrides the choice again. getJSONObject throws when "meta" is absent.
	JSONObject entityJSON =jsonObject.optJSONObject(entityName);
	if(("project_task").equals(entityName) || ("request_task").equals(entityName) || ("problem_task").equals(entityName)){
		entityJSON=jsonObject.optJSONObject("task");
	}
	String keyToFetch = jsonObject.getJSONObject("meta").optString("entity");
	if(("change_worklog").equals(keyToFetch)){
		entityJSON=jsonObject.optJSONObject(keyToFetch);
	}
	// These working variables are shared across all fields of the loop, so each field relies on
	// them being reassigned before use.
	int pos=0;
	int imageIndex=0;
	String HTMLFieldString="";
	String inlineImageIndex="/inlineimages";
	String inlineImageApiIndex="/api/v3";
	ArrayList<String> imagesToZip= new ArrayList<>();
	String finalSrc="";
	String subStr="";
	String imageName="";
	String filePath="";
	JSONArray optionimagesNew ;

	

				// Template entities nest the real record one level down, and conversation, archive
				// and note entities read from a different top-level key.
				if(entityName.equals("request_template"))
				{
					entityJSON =  entityJSON.optJSONObject("request");
					
				}
				if(entityName.equals("change_template"))
				{
					entityJSON =  entityJSON.optJSONObject("change");
					
				}
                
                if(entityName.equals("conversation"))
				{
					entityJSON =  jsonObject.optJSONObject("notification");
					
				}
                
                if(entityName.equals("archive_conversation"))
                entityJSON =  jsonObject.optJSONObject("archive_notification");
                
				if(entityName.equals("change_note"))
				{
					entityJSON =  jsonObject.optJSONObject("note");
					
				}

	for(String htmlField : htmlFields)
	{
		// A field is processed when its full name, or the part before its first dot, is present
		// and non-null. For example "a.b" passes when "a" is present.
		if(entityJSON!=null && ((entityJSON.has(htmlField) && entityJSON.get(htmlField)!=JSONObject.NULL) || (entityJSON.has(htmlField.split("\\.")[0]) && entityJSON.get(htmlField.split("\\.")[0])!=JSONObject.NULL )))

		{
		
			// For change entities these fields hold an object whose "description" carries the
			// HTML.
			Set<String> validHtmlFieldsForChange = new HashSet<String>(Arrays.asList("back_out_plan", "roll_out_plan","impact_details", "checklist", "review_details","close_details","uat_details","release_details"));
			if(("resolution").equals(htmlField)){
				HTMLFieldString= entityJSON.getJSONObject(htmlField).optString("content");
			}else if((entityName.equals("change"))&& validHtmlFieldsForChange.contains(htmlField)){
				HTMLFieldString= entityJSON.getJSONObject(htmlField).optString("description");
			}else if(("question").equals(entityName) || ("service_category").equals(entityName)){
				// An empty string makes the marker check below fail, so only the image blocks
				// further down apply to these entities.
				HTMLFieldString = "";
			}else if(("problem").equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))){
				String subEntityName=htmlField.split("\\.")[0];
				if(htmlField.contains(".") && entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)){
					HTMLFieldString= entityJSON.getJSONObject(subEntityName).optString(htmlField.split("\\.")[1]);
				} else{
					HTMLFieldString = entityJSON.optString(htmlField);
				}
			}else{
				HTMLFieldString = entityJSON.optString(htmlField);
			}
			
			// Reset for each field because change entities mark inline images with "/inline"
			// instead.
			inlineImageIndex="/inlineimages";
			inlineImageApiIndex = "/api/v3";
			if(entityName.equals("change_template") || entityName.equals("change")){
				inlineImageIndex="/inline";
			}
			if(HTMLFieldString.indexOf(inlineImageIndex)!=-1 || HTMLFieldString.indexOf(inlineImageApiIndex)!=-1)
			{	
				HTMLFieldString = HTMLFieldString.trim();
				// Numbering continues from the images already collected, so names produced from
				// different fields do not collide.
				if(imagesToZip.size()>0)
				{
					imageIndex=imagesToZip.size();
					
				}
				Document descDoc = Jsoup.parse(HTMLFieldString);
				Elements elements = descDoc.select("img[src]");
				for (Element element : elements) 
				{
						try
						{
							String src = element.attr("src");
							// A src carrying the marker is used as a path directly. Any other src
							// is taken to end in a numeric id resolved by getFilePath, and a
							// non-numeric tail throws and is caught below.
							if(src.indexOf(inlineImageIndex)!=-1)
							{
								if(isValidImage(src) && hasNoParentSegment(src)){
									finalSrc=src;
									pos=src.lastIndexOf('.');
									// For example entity "request", id 42, index 3 and src
									// "/inlineimages/x/pic.png" give "request/42/3.png".
									subStr=entityName+"/"+entityId+"/"+imageIndex+src.substring(pos);
									// quote src since it is used as a regex below
									src = Pattern.quote(src);
									imagesToZip.add(finalSrc);
								} else{
									continue;
								}
								
							}
							else
							{
								pos=src.lastIndexOf("/");
								EntityMetaDataHandler.getInstance();
								filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(src.substring(pos+1)));
								subStr=entityName+"/"+entityId+"/"+imageIndex+filePath.substring(filePath.lastIndexOf('.'));
								imagesToZip.add(filePath);
								src = Pattern.quote(src);

							}
							
							// Only the first occurrence is replaced, so repeated identical sources
							// each take the next index in turn.
							HTMLFieldString=HTMLFieldString.replaceFirst(src, "zip:"+subStr);
							imageIndex++;
						}
						catch(Exception exception)
						{
							exception.printStackTrace(); 
							logger.log(Level.INFO,"InlineImageMigrationHandler src->ArrayList[]-->"+element.attr("src"));	
							logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
							
						}	
						
				}
				// Writes the rewritten HTML back to the place it was read from. For a dotted
				// problem field whose sub-object is missing or null, nothing is written.
				if(("resolution").equals(htmlField)){
					entityJSON.getJSONObject(htmlField).put("content", HTMLFieldString);
				}else if(("problem").equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))){
					String subEntityName=htmlField.split("\\.")[0];
					if(htmlField.contains(".") && entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)){
						entityJSON.getJSONObject(subEntityName).put(htmlField.split("\\.")[1], HTMLFieldString);
					} else if(!htmlField.contains(".")){
						entityJSON.put(htmlField, HTMLFieldString);
					}
				}else if((entityName.equals("change"))&& validHtmlFieldsForChange.contains(htmlField)){
					entityJSON.getJSONObject(htmlField).put("description", HTMLFieldString);
				}else{
					entityJSON.put(htmlField, HTMLFieldString);
				}
			}
			// Rebuilds each answer option's images array with zip names, using the current list
			// size as the index. Non-API URLs containing ".." are dropped from the new array.
			if(("question").equals(entityName) && entityJSON.has("is_image_enabled"))
			{
				JSONArray options  = entityJSON.getJSONArray("answer_options");
				for( int index=0; index<options.length(); index++){
					JSONObject option = options.getJSONObject(index);
					if(option.has("images")){
						JSONArray optionimages = option.getJSONArray("images");
						JSONArray optionimagesNew2 = new JSONArray();
						for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++)
						{
							String imgURL = optionimages.getString(imgCnt);
							String subStr2;
							if(imgURL.indexOf(inlineImageApiIndex)!=-1){
								pos=imgURL.lastIndexOf("/");
								EntityMetaDataHandler.getInstance();
								filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.substring(pos+1)));
								subStr2=entityName+"/"+entityId+"/"+imagesToZip.size()+filePath.substring(filePath.lastIndexOf('.'));
								imagesToZip.add(filePath);
							}else{
								if(!hasNoParentSegment(imgURL)){
									logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
									continue;
								}
								pos=imgURL.lastIndexOf('.');
								subStr2=entityName+"/"+entityId+"/"+imagesToZip.size()+imgURL.substring(pos);
								imagesToZip.add(imgURL);
							}
							optionimagesNew2.put("zip:"+subStr2);
						}
						option.put("images", optionimagesNew2);	
					}
				}
			}
			// The first two characters of the stored image are removed before use. Blank values
			// and the literal "null" are skipped.
			if(("service_category").equals(entityName) && entityJSON.has("image") && !entityJSON.isNull("image")){
				imageName = entityJSON.optString("image");
				if(!("").equals(imageName.trim()) && !("null").equals(imageName) && hasNoParentSegment(imageName.substring(2))){
					imageName=imageName.substring(2);
					// For example an image value whose tail after the last slash is numeric is
					// resolved through getFilePath, and otherwise the extension is taken from the
					// value itself.
					if(imageName.indexOf(inlineImageApiIndex)!=-1){
						pos=imageName.lastIndexOf("/");
						EntityMetaDataHandler.getInstance();
						filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imageName.substring(pos+1)));
						subStr=entityName+"/"+entityId+"/"+imagesToZip.size()+filePath.substring(filePath.lastIndexOf('.'));
						imagesToZip.add(filePath);
					}else{
						pos=imageName.lastIndexOf('.');
						subStr=entityName+"/"+entityId+"/"+imagesToZip.size()+imageName.substring(pos);
						imagesToZip.add(imageName);
					}
					
					entityJSON.put("image", "zip:"+subStr);
				}

			}
            // Stores the notification object back under its key.
            if(entityName.equals("conversation"))
            {
                jsonObject.put("notification",entityJSON);
            }
			// product_icon arrives as JSON array text of objects. Only objects with an "id" are
			// kept, and the string is replaced by an array of zip names.
			if(("product").equals(entityName) && entityJSON.has("product_icon") && entityJSON.get("product_icon") instanceof String){
				
				String optionImages = entityJSON.getString("product_icon");
				JSONArray optionimages = new JSONArray(optionImages);
				optionimagesNew = new JSONArray();
				for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++)
				{
					JSONObject imgURL = optionimages.getJSONObject(imgCnt);
						if(imgURL.has("id")){
							String filePathNew = "";
							EntityMetaDataHandler.getInstance();
							filePathNew = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.getString("id")));
							subStr=entityName+"/"+entityId+"/"+imagesToZip.size()+filePathNew.substring(filePathNew.lastIndexOf('.'));
							imagesToZip.add(filePathNew);
							optionimagesNew.put("zip:"+subStr);
						}
				}
				entityJSON.put("product_icon", optionimagesNew);
			}
		}
		
	}
	
	// Empty when no listed field held a qualifying image.
	return imagesToZip;
}
}
