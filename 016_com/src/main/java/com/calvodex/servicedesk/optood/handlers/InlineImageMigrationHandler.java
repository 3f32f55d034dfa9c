/*
 * Rewrites image references inside migrated entity JSON to "zip:" paths and collects the source of
 * each image so the caller can package them. processInlineImages picks the entity object out of
 * the export JSON by entity name and meta entity. For each listed field it rewrites img tags in
 * HTML, and for questions, service categories and products it also rewrites option images, the
 * category image and product icons. Sources given as API URLs are resolved to file paths through
 * EntityMetaDataHandler by their trailing numeric id. The number in each zip name counts from zero
 * across all fields of one call.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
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
    
    public static InlineImageMigrationHandler getInstance(){
        // Creates the instance on the first call; later calls return the same object.
        if(instance == null){
            instance = new InlineImageMigrationHandler();
        }
        return instance;
    }

    /**
     * Checks whether the given name ends with a supported image extension.
     */
    public static boolean isValidImage(String fileName) {
        // Whole-string match: no whitespace, then a dot and jpg, jpeg, png, gif or bmp, where (?i)
        // makes only the extension case-insensitive. "/inlineimages/a.PNG" passes, while "a b.png"
        // and "a.png?x=1" fail.
        String regex ="([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
		Pattern p =  Pattern.compile(regex);
		if (fileName == null) {
            return false;
        }
		Matcher m = p.matcher(fileName);
        return m.matches();
    }
    public ArrayList<String> processInlineImages(JSONObject jsonObject,String entityName, Long entityId,  ArrayList<String> HTMLFieldNames) throws Exception{
        logger.log(Level.INFO, "InlineImageMigrationHandler processInlineImages() instantiated");
        // Most entities keep their data under a key equal to entityName; the checks below override
        // that for tasks, change worklogs, templates and conversations.
        JSONObject entityJSON = jsonObject.optJSONObject(entityName);
        if("project_task".equals(entityName) || "request_task".equals(entityName)){
            entityJSON = jsonObject.optJSONObject("task");
        }
        // meta is required: getJSONObject throws if it is missing, even for entities whose
        // handling never uses its entity value.
        String keyToFetch = jsonObject.getJSONObject("meta").optString("entity");
        if("change_worklog".equals(keyToFetch)){
            entityJSON = jsonObject.optJSONObject(keyToFetch);
        }
        int srcCnt = 0;
        String HTMLFieldString = "";
        ArrayList<String> imagesToZip = new ArrayList<>();
        boolean optionImagesDone = false;
        // Template entities nest the real record one level deeper, under request or change inside
        // the template object.
        if(entityName.equals("request_template")){
            entityJSON = entityJSON.optJSONObject("request");
        }
        if(entityName.equals("change_template")){
            entityJSON = entityJSON.optJSONObject("change");
        }
        if(entityName.equals("conversation")){
            entityJSON = jsonObject.optJSONObject("notification");
        }
        if(entityName.equals("archive_conversation")) {
            entityJSON = jsonObject.optJSONObject("archive_notification");
        }
        // Fields that are absent or JSON null are skipped; each field's text is rewritten and
        // written back to the same place it was read from.
        for(String htmlField : HTMLFieldNames){
            int imgSrcIndex = 0; 
            int imgCountseq = 0;
            String finalSrc = "";
            String filePath = "";
            if(entityJSON != null && entityJSON.has(htmlField) && entityJSON.get(htmlField) != JSONObject.NULL){
               if("resolution".equals(htmlField)){
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("content");
                }
                else if(entityName.equals("change") && ("back_out_plan".equals(htmlField) || "roll_out_plan".equals(htmlField) || "impact_details".equals(htmlField)|| "checklist".equals(htmlField)|| "review_details".equals(htmlField)|| "close_details".equals(htmlField))){
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
                }
                else if("question".equals(entityName) || "service_category".equals(entityName)){
                    // Questions and service categories get no HTML scan; their images are handled
                    // by the dedicated blocks further down.
                    HTMLFieldString = "";
                }
                else{
                    HTMLFieldString = entityJSON.optString(htmlField);
                }
                String imgSrcKey= "/inlineimages";
                String imgSrcKeyApi= "/api/v3";
                // Change entities use "/inline" as the marker, which also matches "/inlineimages".
                if(entityName.equals("change_template") || entityName.equals("change")){
                    imgSrcKey= "/inline";
                }
                // Fields without either marker skip parsing and are left unchanged.
                if(HTMLFieldString.indexOf(imgSrcKey)!=-1 || HTMLFieldString.indexOf(imgSrcKeyApi)!=-1){                    
                    HTMLFieldString = HTMLFieldString.trim();
                    //Continue image numbering from the images already collected for earlier fields.
                    if (imagesToZip.size() > 0) {
                        imgCountseq = imagesToZip.size();
                    }
                    // Jsoup is used only to list img src values; the rewrite is done on the
                    // original string, so the rest of the HTML keeps its exact text.
                    Document descDoc = Jsoup.parse(HTMLFieldString);
                    Elements elements = descDoc.select("img[src]");
                    for(Element element : elements){

                        try{
                            String src = element.attr("src");
                            String subStr;
                            // Marker URLs keep their own extension; every other src, including
                            // /api/v3 URLs, is treated as ending in a numeric attachment id.
                            // Example: entity request, id 7, seq 2, src "/inlineimages/x/a.jpg"
                            // becomes "zip:request/7/2.jpg".
                            if(src.indexOf(imgSrcKey)!=-1){
                                if(!InlineImageMigrationHandler.isValidImage(src)){
                                    // Invalid names are skipped without using up a sequence
                                    // number.
                                    continue;
                                }
                                finalSrc =src;
                                imgSrcIndex = src.lastIndexOf('.');
                                subStr = entityName +"/"+entityId+"/"+imgCountseq+src.substring(imgSrcIndex);
                                //Quote src since it is used as a regex below
                                src = Pattern.quote(src);
                                imagesToZip.add(finalSrc);
                            }
                            
                            else{
                                srcCnt = src.lastIndexOf("/");
                                filePath = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(src.substring(srcCnt + 1)));
                                subStr = entityName +"/"+entityId+"/"+imgCountseq+filePath.substring(filePath.lastIndexOf('.'));
                                imagesToZip.add(filePath);
                                src = Pattern.quote(src);
                            }
                            // replaceFirst with a quoted pattern swaps only the first literal
                            // occurrence, so two img tags with the same src are rewritten one
                            // after another, each with its own number and its own list entry.
                            HTMLFieldString = HTMLFieldString.replaceFirst(src, "zip:"+subStr);
                            imgCountseq++;
                        }catch (Exception exception){
                            exception.printStackTrace();
                            logger.log(Level.INFO,"InlineImageMigrationHandler src->ArrayList[]-->"+element.attr("src"));
                            logger.log(Level.INFO,"Not Valid Inline Image File.Skipped");                
                        }                     
                    }
                    if("resolution".equals(htmlField)){
                        entityJSON.getJSONObject(htmlField).put("content", HTMLFieldString);
                    }
                    else if(entityName.equals("change") && ("back_out_plan".equals(htmlField) || "roll_out_plan".equals(htmlField) || "impact_details".equals(htmlField)|| "checklist".equals(htmlField)|| "review_details".equals(htmlField)|| "close_details".equals(htmlField))){
                        entityJSON.getJSONObject(htmlField).put("description", HTMLFieldString);
                    }
                    else{
                        entityJSON.put(htmlField,HTMLFieldString);
                    }  
                }
                // Option images are replaced in place by zip paths. Exceptions here are not caught
                // and propagate out of the method. For non-API URLs the extension starts at the
                // last '.', so "a.b.png" yields ".png".
                if("question".equals(entityName) && entityJSON.has("is_image_enabled") && !optionImagesDone){
                    optionImagesDone = true;
                    JSONArray options = entityJSON.getJSONArray("answer_options");
                    for(int index = 0; index < options.length(); index++){
                        JSONObject option = options.getJSONObject(index);
                        if(option.has("images")){
                            JSONArray optionimages =option.getJSONArray("images");
                            JSONArray optionimagesNew =new JSONArray();
                            for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++){
                                String imgURL = optionimages.getString(imgCnt);
                                if(imgURL.indexOf(imgSrcKeyApi)!=-1){
                                    srcCnt = imgURL.lastIndexOf("/");
                                    filePath = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imgURL.substring(srcCnt + 1)));
                                    // Numbered by the list size before the add, so
                                    // "zip:question/3/4.png" names the fifth collected source.
                                    finalSrc = entityName +"/"+entityId+"/"+imagesToZip.size()+filePath.substring(filePath.lastIndexOf('.'));
                                    imagesToZip.add(filePath);
                                }
                                else{
                                    srcCnt = imgURL.lastIndexOf('.');
                                    finalSrc = entityName +"/"+entityId+"/"+imagesToZip.size()+imgURL.substring(srcCnt);
                                    imagesToZip.add(imgURL);
                                }

                                optionimagesNew.put("zip:"+finalSrc);
                            }
                            option.put("images",optionimagesNew);
                        }
                    }
                }
                //Service Category
                if("service_category".equals(entityName) && entityJSON.has("image")&&!entityJSON.isNull("image")){
                    String imageName = entityJSON.optString("image");
                    // Blank values and the literal text "null" are skipped; otherwise the first
                    // two characters are dropped before the value is read as a URL or path.
                    if(!"".equals(imageName.trim()) && !"null".equals(imageName)){
                        imageName = imageName.substring(2);
                        if(imageName.indexOf(imgSrcKeyApi)!=-1){
                            srcCnt = imageName.lastIndexOf("/");
                            filePath = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imageName.substring(srcCnt + 1)));
                            finalSrc = entityName +"/"+entityId+"/"+imagesToZip.size()+filePath.substring(filePath.lastIndexOf('.'));
                            imagesToZip.add(filePath);
                        }
                        else{
                            srcCnt = imageName.lastIndexOf('.');
                            finalSrc = entityName +"/"+entityId+"/"+imagesToZip.size()+imageName.substring(srcCnt);
                            imagesToZip.add(imageName);
                        }
                        entityJSON.put("image", "zip:"+finalSrc);
                    }
                }
                // Stores the entity object back under notification after each processed field.
                if(entityName.equals("conversation")){
                    jsonObject.put("notification", entityJSON);
                }
                //Product Icon
                if("product".equals(entityName) && entityJSON.has("product_icon") && (entityJSON.get("product_icon") instanceof String)){
                    String optionImages = entityJSON.getString("product_icon");
                    JSONArray optionimages =new JSONArray(optionImages);
                    JSONArray optionimagesNew =new JSONArray();
                    for(int imgCnt = 0;imgCnt < optionimages.length(); imgCnt++){
                        JSONObject imgURL = optionimages.getJSONObject(imgCnt);
                        if(imgURL.has("id")){
                            filePath = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imgURL.getString("id")));
                            finalSrc = entityName +"/"+entityId+"/"+imagesToZip.size()+filePath.substring(filePath.lastIndexOf('.'));
                            imagesToZip.add(filePath);
                            optionimagesNew.put("zip:"+finalSrc);
                        }
                    }
                    entityJSON.put("product_icon",optionimagesNew);
                }
                
            }
            
        }
        // Sources in collection order: file paths for id-based images, and the original src or URL
        // text otherwise.
        return imagesToZip;
        
    }

}
