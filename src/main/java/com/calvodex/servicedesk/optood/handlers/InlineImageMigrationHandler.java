/*
 * Rewrites links to inline and attached images in one exported entity so they point to numbered
 * files in a zip, and returns the source links in the order they must be packed.
 * processInlineImages first picks the JSON object holding the entity's fields, then for each
 * listed HTML field parses the HTML with Jsoup and swaps matching img src values for zip paths;
 * answer option images, a service category image and product image arrays are renamed the same
 * way. One shared list keeps position k paired with the number k in the zip path. getInstance
 * creates one lazy shared instance, and isValidImage is a static filename check.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class InlineImageMigrationHandler {

    private static InlineImageMigrationHandler instance = null;
    private static Logger logger = Logger.getLogger(InlineImageMigrationHandler.class.getName());

    private InlineImageMigrationHandler(){
        logger.log(Level.INFO, "InlineImageMigrationHandler instantiated");
    }

    public static InlineImageMigrationHandler getInstance() {
        if (instance == null) {
            instance = new InlineImageMigrationHandler();
        }
        return instance;
    }

    /**
     * The whole name must be non-whitespace characters ending in .jpg, .jpeg, .png, .gif or .bmp
     * in any case: pics/a.PNG passes, while my pic.png and a.png?x=1 fail; null returns false.
     */
    public static boolean isValidImage(String fileName) {
        String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
        Pattern p = Pattern.compile(regex);
        if (fileName == null) {
            return false;
        }
        Matcher m = p.matcher(fileName);
        return m.matches();
    }

    public ArrayList<String> processInlineImages(org.json.JSONObject jsonObject, String entityName, Long entityId, ArrayList<String> htmlFields) throws Exception{

        logger.log(Level.INFO, "InlineImageMigrationHandler processInlineImages() instantiated");

        // Chosen by entity name, with overrides below for tasks, change worklogs, templates and
        // conversations; each later override wins.
        org.json.JSONObject entityJSON = jsonObject.optJSONObject(entityName);

        if("project_task".equals(entityName) || "request_task".equals(entityName)){
            entityJSON=jsonObject.optJSONObject("task");
        }

        // meta must be present, as getJSONObject throws when it is missing.
        String keyToFetch = jsonObject.getJSONObject("meta").optString("entity");

        if("change_worklog".equals(keyToFetch)){
            entityJSON = jsonObject.optJSONObject(keyToFetch);
        } 

        String HTMLFieldString = "";

        ArrayList<String> imagesToZip = new ArrayList<String>();
        // Answer option and category images belong to the entity, not to a field, so they are
        // collected once.
        boolean entityImagesProcessed = false;

        // Template fields sit one level down, under request or change.
        if(entityName.equals("request_template")){
            entityJSON = entityJSON.optJSONObject("request");
        }
        if(entityName.equals("change_template")){
            entityJSON = entityJSON.optJSONObject("change");
        }
        if(entityName.equals("conversation")){
            entityJSON = jsonObject.optJSONObject("notification");
        }
        if(entityName.equals("archive_conversation")){
            entityJSON = jsonObject.optJSONObject("archive_notification");
        }

        for (String htmlField : htmlFields) {

            // i is the number for the next zip file; j is the extension start.
            int j = 0;
            int i = 0;
            String finalSrc = "";

            // Absent or JSON-null fields are skipped, and so are the entity-level image steps
            // below until a field is present.
            if(entityJSON!=null && entityJSON.has(htmlField) && entityJSON.get(htmlField)!=org.json.JSONObject.NULL){
                
                // Resolution and the listed change sections keep their HTML in a nested content or
                // description field; question and service category get no HTML scan.
                if("resolution".equals(htmlField)){
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("content");
                }
                else if(entityName.equals("change") && ("back_out_plan".equals(htmlField) || "roll_out_plan".equals(htmlField) || "impact_details".equals(htmlField) || "checklist".equals(htmlField) || "review_details".equals(htmlField) || "close_details".equals(htmlField))){ //No I18N
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
                }
                else if("question".equals(entityName) || "service_category".equals(entityName)){
                    HTMLFieldString = "";
                }
                else{
                    HTMLFieldString = entityJSON.optString(htmlField);
                }

                String inlineImageIndex = "/inlineimages"; //No I18N
                if("change_template".equals(entityName) || "change".equals(entityName)) //No I18N
                {
                    inlineImageIndex = "/inline"; //No I18N
                }

                // Fields without the marker are left untouched.
                if((HTMLFieldString.indexOf(inlineImageIndex)!= -1)){
                    HTMLFieldString = HTMLFieldString.trim();

                    // Continues numbering after images from earlier fields: with three already
                    // listed, this field's first image gets 3.
                    if(imagesToZip.size() > 0){
                        i = imagesToZip.size();
                    }

                    org.jsoup.nodes.Document descDoc = org.jsoup.Jsoup.parse(HTMLFieldString);
                    org.jsoup.select.Elements elements = descDoc.select("img[src]");

                    for (org.jsoup.nodes.Element element : elements) {

                        try {
                            String src = element.attr("src");

                            // Only sources that contain the marker and pass isValidImage are
                            // rewritten.
                            if( (src.indexOf(inlineImageIndex) != -1) && (isValidImage(src)) ){
                                finalSrc = src;

                                j = src.lastIndexOf('.');
                                // Entity, id and number plus the source extension, e.g. request,
                                // 5, number 0 and /inlineimages/a/b.png give request/5/0.png.
                                String subStr = entityName + "/" + entityId + "/" + i + src.substring(j);

                                // replaceFirst reads its first argument as a regular expression,
                                // so it is quoted to match itself.
                                src = Pattern.quote(src);
                                String rewritten = HTMLFieldString.replaceFirst(src,"zip:"+subStr);

                                // An image's position in this list equals the number in its zip
                                // path. Only images whose link was rewritten are listed.
                                if(!rewritten.equals(HTMLFieldString)){
                                    HTMLFieldString = rewritten;
                                    // When two img tags share a src, each replaceFirst hits the
                                    // next unrewritten copy, so they get consecutive numbers and
                                    // the src is listed twice.
                                    imagesToZip.add(finalSrc);

                                    i++;
                                }
                            }

                        } catch (Exception exception) {
                            // A failing image is logged and skipped; the rest of the field is
                            // still processed.
                            exception.printStackTrace();
                            logger.log(Level.INFO, "InlineImageMigrationHandler src->ArrayList[]-->" + element.attr("src"));
                            logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
                        }
                    }

                    // Writes the rewritten HTML back to the place it was read from.
                    if("resolution".equals(htmlField)){
                        entityJSON.getJSONObject(htmlField).put("content",HTMLFieldString);
                    }
                    else if(entityName.equals("change") && ("back_out_plan".equals(htmlField) || "roll_out_plan".equals(htmlField) || "impact_details".equals(htmlField) || "checklist".equals(htmlField) || "review_details".equals(htmlField) || "close_details".equals(htmlField))){ //No I18N
                        entityJSON.getJSONObject(htmlField).put("description",HTMLFieldString);
                    }
                    else{
                        entityJSON.put(htmlField, HTMLFieldString);
                    }
                }

                // Answer option images are numbered from the current list size; only the presence
                // of the is_image_enabled key is checked, not its value.
                if("question".equals(entityName) && !entityImagesProcessed){
                    if(entityJSON.has("is_image_enabled")){
                        JSONArray options = entityJSON.getJSONArray("answer_options");
                        for(int index=0;index<options.length();index++){
                            JSONObject option = options.getJSONObject(index);
                            if(option.has("images")){
                                JSONArray optionimages = option.getJSONArray("images");
                                JSONArray optionimagesNew  = new JSONArray();
                                for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++){
                                    String imgURL = optionimages.getString(imgCnt);

                                    // The extension starts at the last dot here, so "a.b.png"
                                    // keeps ".png".
                                    j = imgURL.lastIndexOf('.');
                                    String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(j);
                                    imagesToZip.add(imgURL);
                                    optionimagesNew.put("zip:"+subStr);
                                }
                                option.put("images",optionimagesNew);
                            }
                        }
                    }
                    
                }

                if("service_category".equals(entityName) && !entityImagesProcessed){
                    if(entityJSON.has("image")&& !entityJSON.isNull("image")){

                        String imageName = entityJSON.optString("image");
                        // Blank names and the literal string null are skipped.
                        if(!"".equals(imageName.trim()) && !"null".equals(imageName)){
                            // Drops the first two characters of the stored name before taking its
                            // extension and listing it.
                            imageName = imageName.substring(2);

                            j = imageName.lastIndexOf('.');
                            String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(j);
                            imagesToZip.add(imageName);
                            entityJSON.put("image","zip:"+subStr);
                        }
                    }
                }

                // Set after the first present field, so question and service category images are
                // handled once however many fields are listed.
                entityImagesProcessed = true;

                if(entityName.equals("conversation")){
                    jsonObject.put("notification", entityJSON);
                }

                // Not guarded by the flag: for each listed field that is present, when
                // resource_images exists, that field's array is renamed.
                if("product".equals(entityName)){
                    if(entityJSON.has(htmlField)){
                        JSONObject options = new JSONObject();
                        if(entityJSON.has("resource_images")){
                            JSONArray optionimages = entityJSON.getJSONArray(htmlField);
                            JSONArray optionimagesNew  = new JSONArray();
                            for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++){
                                String imgURL = optionimages.getString(imgCnt);

                                j = imgURL.lastIndexOf('.');
                                String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(j);
                                imagesToZip.add(imgURL);
                                optionimagesNew.put("zip:"+subStr);
                            }
                            entityJSON.put(htmlField,optionimagesNew);
                        }

                    }
                }
            }

        }     

        // Index k holds the source whose zip name uses number k.
        return imagesToZip;
    }   
}
