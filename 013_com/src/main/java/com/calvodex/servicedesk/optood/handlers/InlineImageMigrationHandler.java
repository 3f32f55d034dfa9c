/*
 * Rewrites image references inside a migrated entity's JSON so they point into a zip archive, and
 * returns the list of image files to pack. processInlineImages picks the entity object from
 * dataJSON by entity name or by the meta entity. For each named HTML field it parses the img tags
 * with jsoup and replaces each src with a "zip:entity/id/n.ext" name. It records either the source
 * path or a file path looked up through EntityMetaDataHandler. Question answer options, service
 * category images and product resource images are rewritten the same way outside HTML, and the
 * number n in each zip name equals the index of its file in the returned list.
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

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static InlineImageMigrationHandler instance = null;
    private static Logger logger = Logger.getLogger(InlineImageMigrationHandler.class.getName());
    private InlineImageMigrationHandler () {
        logger.log(Level.INFO, "InlineImageMigrationHandler instantiated");
    }

    public static InlineImageMigrationHandler getInstance() {
        if (instance == null) {
            instance = new InlineImageMigrationHandler();
        }
        return instance;
    }

    /**
     * Accepts a path with no whitespace that ends in .jpg, .jpeg, .png, .gif or .bmp in any letter
     * case, such as "/inlineimages/a.PNG"; null yields false.
     */
    public static boolean isValidImage(String path) {
        String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";  //for valid image files
        Pattern pattern = Pattern.compile(regex);
        if(path == null) return false;
        Matcher matcher = pattern.matcher(path);
        return matcher.matches();
    }

   /**
    * This method handles migration of  all inline image
    * @param dataJSON
    * @param entityName
    * @param entityId
    * @param HTMLFields
    */
    public ArrayList<String> processInlineImages( JSONObject dataJSON, String entityName, Long entityId, ArrayList<String> HTMLFields ) throws Exception {
        
        logger.log(Level.INFO, "InlineImageMigrationHandler processInlineImages() instantiated");
        
        // The steps below may replace entityJSON for tasks, change_worklog, templates and
        // conversations, and entityJSON stays null when the chosen key is absent.
        JSONObject entityJSON = dataJSON.optJSONObject(entityName); // entityName holds the singular name of the entity
        if("project_task".equals(entityName) || "request_task".equals(entityName)){  // As task is a common entity for project and request , so entityName will be "project_task" or "request_task"
            entityJSON = dataJSON.optJSONObject("task");
        }
        // getJSONObject throws when dataJSON has no meta object, so every call needs one; a
        // missing entity key gives an empty string.
        String keyToFetch = dataJSON.getJSONObject("meta").optString("entity");
        if("change_worklog".equals(keyToFetch)){         //to fetch entityJSON while migrating change_worklog
            entityJSON = dataJSON.optJSONObject(keyToFetch); 
        }
        String HTMLFieldString = "";
        ArrayList<String> imagesToZip = new ArrayList<String>();
        // Answer option and category images belong to the entity, not to a field, so they are
        // collected once.
        boolean entityImagesProcessed = false;

        // Template data nests the entity one level down, so the inner request or change object is
        // used; the template object itself must exist here.
        if (entityName.equals("request_template")) {
            entityJSON = entityJSON.optJSONObject("request");
        }
        if (entityName.equals("change_template")) {
            entityJSON = entityJSON.optJSONObject("change");
        }
        if (entityName.equals("conversation")) {
            entityJSON = dataJSON.optJSONObject("notification");
        }
        if (entityName.equals("archive_conversation")) {
            entityJSON = dataJSON.optJSONObject("archive_notification");
        }
        
        // Position and name variables start fresh for each field; imageidentifer restarts at 0 and
        // is raised to the list size below.
        for(String name :HTMLFields){
            int pos = 0;
            int imageidentifer = 0;
            String subStr = "";
            String fileName = "";
            
            // Fields that are absent or set to JSON null are skipped entirely, including the
            // entity-level image handling further down.
            if ((entityJSON != null) && entityJSON.has(name)) {
                if(entityJSON.get(name) != JSONObject.NULL){

                    // Resolution and the listed change sections keep their HTML inside a nested
                    // object, so the text is read from its content or description key.
                    if ("resolution".equals(name)) {
                        HTMLFieldString = entityJSON.getJSONObject(name).optString("content");
                    } else if (entityName.equals("change") && ("back_out_plan".equals(name) || "roll_out_plan".equals(name) ||
                            "impact_details".equals(name) || "checklist".equals(name) ||
                            "review_details".equals(name) || "close_details".equals(name))) { // description field
                        HTMLFieldString = entityJSON.getJSONObject(name).optString("description");
                    } else if ("question".equals(entityName) || "service_category".equals(entityName) || "product".equals(entityName)) {
                        // Question, category and product fields carry no HTML to scan, so the
                        // empty string skips the inline rewrite and only the entity-level blocks
                        // run.
                        HTMLFieldString = "";
                    } else {
                        HTMLFieldString = entityJSON.optString(name);
                    }

                    // Image links are recognized by either marker; change entities and change
                    // templates use the shorter /inline marker.
                    String inlineImageIndex = "/inlineimages";
                    String inlineImageApiIndex = "/api/v3";
                    if(entityName.equals("change_template") || entityName.equals("change")){
                        inlineImageIndex = "/inline";
                    }
                    
                    if ( (HTMLFieldString.indexOf(inlineImageIndex) != -1 ) || (HTMLFieldString.indexOf(inlineImageApiIndex) != -1)) {
                        HTMLFieldString = HTMLFieldString.trim();
                        // Numbering continues from images collected by earlier fields; for
                        // example, two earlier images make the first image here number 2.
                        if (imagesToZip.size() > 0) {
                            imageidentifer = imagesToZip.size();
                        }
                        // extracts images using jsoup
                        Document descDoc = Jsoup.parse(HTMLFieldString);
                        Elements elements = descDoc.select("img[src]");
                        for (Element element : elements) {

                            try{
                                String finalSrc = element.attr("src");
                                // Marker-style links must pass isValidImage and keep their own
                                // extension, and the src itself is queued. For example, src
                                // "/inlineimages/x.png" for request 42 with identifier 0 gives
                                // "request/42/0.png".
                                if (finalSrc.indexOf(inlineImageIndex) != -1) {    // checks for inlineimage fetched via v1 api
                                    if(isValidImage(finalSrc)){
                                        pos = finalSrc.lastIndexOf('.');
                                        subStr = entityName + "/" + entityId + "/" + imageidentifer + finalSrc.substring(pos);
                                        imagesToZip.add(finalSrc); 
                                    }else{continue;}
                                } else {   // checks for inline image fetched via API v3                           
                                    // Otherwise the text after the last slash must be a numeric
                                    // file id, such as a src ending in /123. Its stored path from
                                    // getFilePath supplies both the queued file and the extension,
                                    // and a non-numeric tail throws, so the catch below skips that
                                    // image.
                                    pos = finalSrc.lastIndexOf("/");
                                    fileName = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(finalSrc.substring(pos + 1)));
                                    subStr = entityName + "/" + entityId + "/" + imageidentifer + fileName.substring(fileName.lastIndexOf('.'));
                                    imagesToZip.add(fileName);
                                }

                                // replaces src value in html
                                String replacedString = HTMLFieldString.replaceFirst(Pattern.quote(finalSrc), Matcher.quoteReplacement("zip:" + subStr));
                                if (replacedString.equals(HTMLFieldString)) {   // src not found as written in the html
                                    // jsoup returns the parsed attribute value, which can differ
                                    // from the raw text, for example when entities are present.
                                    // Dropping the path just queued keeps each list index equal to
                                    // its zip number.
                                    imagesToZip.remove(imagesToZip.size() - 1);
                                    continue;
                                }
                                HTMLFieldString = replacedString;
                                // Advances only after a successful rewrite, so the next image
                                // takes the next list index.
                                imageidentifer++;
                            }catch(Exception ie){
                                ie.printStackTrace();
                                logger.log(Level.INFO, "InlineImageMigrationHandler src->ArrayList[]-->"+element.attr("src"));
                                logger.log(Level.INFO, "Not Valid Inline Image File.Skipped");
                            }
                            
                        }

                        // puts the updated description field value in entityJSON
                        if ("resolution".equals(name)) {  // to add updated resolution content
                            // The rewritten HTML is written back where it was read from, changing
                            // the object held inside dataJSON.
                            entityJSON.getJSONObject(name).put("content", HTMLFieldString);
                        } else if (entityName.equals("change") && ("back_out_plan".equals(name) || "roll_out_plan".equals(name) ||
                                "impact_details".equals(name) || "checklist".equals(name) ||
                                "review_details".equals(name) || "close_details".equals(name))) {  // to add updated description field value for change fields
                            entityJSON.getJSONObject(name).put("description", HTMLFieldString);
                        } else {
                            entityJSON.put(name, HTMLFieldString);
                        }
                    } // end if to check if html is present

                    // to get images from question/answers
                    if ("question".equals(entityName) && !entityImagesProcessed) {
                        if (entityJSON.has("is_image_enabled")) {  // to verify if image is present for answers
                            JSONArray options = entityJSON.getJSONArray("answer_options");
                            for (int option_cnt = 0; option_cnt < options.length(); option_cnt++) {
                                JSONObject option = options.getJSONObject(option_cnt);
                                if (option.has("images")) {
                                    JSONArray optionimages = option.getJSONArray("images");
                                    JSONArray optionimagesNew = new JSONArray();
                                    for (int img_cnt = 0; img_cnt < optionimages.length(); img_cnt++) {
                                        String imgURL = optionimages.getString(img_cnt);
                                        if (imgURL.indexOf(inlineImageApiIndex) != -1) {    // checks for image fetched via API v3
                                            pos = imgURL.lastIndexOf("/");
                                            fileName = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imgURL.substring(pos + 1)));
                                            // The zip number is the list size before adding, which
                                            // is the index the added file receives.
                                            subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + fileName.substring(fileName.lastIndexOf('.'));
                                            imagesToZip.add(fileName);
                                        } else {  // checks for image referenced by file path
                                            // The extension is taken from the last '.' onward.
                                            // For example, "img/q1.png" becomes "question/7/3.png"
                                            // when three images precede it.
                                            pos = imgURL.lastIndexOf('.');
                                            subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(pos);
                                            imagesToZip.add(imgURL);
                                        }
                                        // Each option's images array is rebuilt with zip names in
                                        // the original order and then replaces the old array.
                                        optionimagesNew.put("zip:" + subStr);
                                    }
                                    option.put("images", optionimagesNew);
                                }
                            }
                        }
                    }

                    //to get images from service_catalog
                    if ("service_category".equals(entityName) && !entityImagesProcessed && entityJSON.has("image") && !entityJSON.isNull("image")) {
                        String imageName = entityJSON.optString("image");
                        if (!"".equals(imageName.trim()) && !"null".equals(imageName)) {
                            // The first two characters of the stored value are dropped before it
                            // is checked or queued.
                            imageName = imageName.substring(2);

                            if (imageName.indexOf(inlineImageApiIndex) != -1) {    // checks for image fetched via API v3
                                pos = imageName.lastIndexOf("/");
                                fileName = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imageName.substring(pos + 1)));
                                subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + fileName.substring(fileName.lastIndexOf('.'));
                                imagesToZip.add(fileName);
                            } else {  // checks for image referenced by file path
                                pos = imageName.lastIndexOf('.');
                                subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(pos);
                                imagesToZip.add(imageName);
                            }
                            // The single image value is replaced by its zip name, numbered by list
                            // index as above.
                            entityJSON.put("image", "zip:" + subStr);
                        }
                    }

                    // Set after the first non-null field, so answer and category images are
                    // collected once even when several fields are listed.
                    entityImagesProcessed = true;

                    if (entityName.equals("conversation")) {
                        // Stores the conversation object back under notification, the key it was
                        // read from.
                        dataJSON.put("notification", entityJSON);
                    }

                    // Product images are a JSON array under the field itself, as for the
                    // resource_images field that ProductMigrationHandler lists. They are read only
                    // when resource_images exists, and each URL is rewritten like the question
                    // images.
                    if ("product".equals(entityName)) {
                        if (entityJSON.has(name)) {
                            JSONObject option = new JSONObject();

                            if (entityJSON.has("resource_images")) {
                                JSONArray optionimages = entityJSON.getJSONArray(name);
                                JSONArray optionimagesNew = new JSONArray();
                                for (int img_cnt = 0; img_cnt < optionimages.length(); img_cnt++) {
                                    String imgURL = optionimages.getString(img_cnt);

                                    if (imgURL.indexOf(inlineImageApiIndex) != -1) {    // checks for image fetched via API v3
                                        pos = imgURL.lastIndexOf("/");
                                        fileName = EntityMetaDataHandler.getInstance().getFilePath(Long.parseLong(imgURL.substring(pos + 1)));
                                        subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + fileName.substring(fileName.lastIndexOf('.'));
                                        imagesToZip.add(fileName);
                                    } else {  // checks for image referenced by file path
                                        pos = imgURL.lastIndexOf('.');
                                        subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(pos);
                                        imagesToZip.add(imgURL);
                                    }
                                    optionimagesNew.put("zip:" + subStr);
                                }
                                entityJSON.put(name, optionimagesNew);
                            }
                        }
                    }
                }
            }
        }
        // Holds the queued paths in zip-number order; the list is empty when no image was found.
        return imagesToZip;
    }   

}
