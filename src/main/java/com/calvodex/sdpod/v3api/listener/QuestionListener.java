/*
 * Keeps the stored images of question answer options in step with the question after it is
 * written, and stops a question that a rule still uses from being deleted. On add or update,
 * images listed on user-given answer options are moved into place; a failure is logged and added
 * as a warning message on the response instead of being thrown. On update, the images and whole
 * image directories recorded for deletion as transient values on the request are removed, and each
 * failure is written to the system log and the logger. beforeDBEvent throws error code 4005 before
 * a delete when the question is referenced by a rule.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionListener implements EntityListener {

    private static Logger logger = Logger.getLogger(QuestionListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if ((EventType.ADD == type) || (EventType.UPDATE == type)) {

            APIRequest apiRequest = event.request;
            QuestionBean questionBean = (QuestionBean) event.new_beanobj;
            ServiceCatalogUtil.OPTIONTYPE optionType = questionBean.getOptionType();

            boolean hasImages = questionBean.getHasImages();

            // Images are moved only when the question has images and the caller supplied
            // answer_options in this request.
            if (hasImages && questionBean.isUserGivenField("answer_options")) {

                JSONArray answerOptions = questionBean.getAnswerOptions();

                // The null check sits in the loop condition, so a missing options array skips the
                // loop.
                for (int i = 0; answerOptions != null && i < answerOptions.length(); i++) {

                    JSONObject option = answerOptions.getJSONObject(i);
                    Long optionId = option.getLong("id");
                    JSONArray images = option.optJSONArray("images");

                    if (images != null && images.length() > 0) {
                        // Each option is handled in its own try block, so one failed move does not
                        // stop the remaining options.
                        try {

                            ImageUtil.getInstance().moveOptionImages(optionId, images, optionType.imageEntity, apiRequest.userId);

                        } catch (Exception e) {

                            logger.log(Level.SEVERE, "Failed to copy images of question option #{0}, due to {1}", new Object[]{optionId, e});

                            // The warning goes into the first entity message group of the
                            // response, so the caller sees the failure as a message instead of an
                            // exception.
                            EntityMessages entityMessages = apiRequest.er.getMessages().get(0);
                            MessageType warningMessageType = MessageType.WARNING;
                            entityMessages.addMessageInEnglish(warningMessageType, "failure in copying images of question option #" + optionId);
                        }
                    }
                }
            }

            if (EventType.UPDATE == type) {

                // Maps option id to the names of images removed from that option; when the request
                // holds no such value, no option images are deleted.
                Map<Long, List<String>> deletedOptionImages = (Map) apiRequest.getTransientValue("deleted_option_images"); // No I18N
                if (deletedOptionImages != null) {

                    for (Map.Entry<Long, List<String>> entry : deletedOptionImages.entrySet()) {
                        Long optionId = entry.getKey();
                        List<String> deletedImages = entry.getValue();
                        try {

                            ImageUtil.getInstance().deleteOptionImages(optionId, deletedImages, optionType.imageEntity);

                        } catch (Exception e) {
                            int action = EventType.ADD == type ? 1 : 2;
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Catalog > Question", "Failed to delete images of question option #" + optionId, e.getMessage(), 1, action);
                            logger.log(Level.SEVERE, "Failed to delete images of question option #{0}, due to {1}", new Object[]{optionId, e});
                        }
                    }
                }

                // Whole image directories to remove are read the same way; each is deleted
                // separately, so one failure does not stop the others.
                List<String> deletedDirectories = (List) apiRequest.getTransientValue("deleted_images_directory"); // No I18N

                for (int i = 0; deletedDirectories != null && i < deletedDirectories.size(); i++) {

                    String directory = deletedDirectories.get(i);
                    try {

                        ImageUtil.getInstance().deleteOptionImageDirectory(directory);

                    } catch (Exception e) {
                        int action = EventType.ADD == type ? 1 : 2;
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Catalog > Question", "Failed to delete image directory" + directory, e.getMessage(), 1, action);
                        logger.log(Level.SEVERE, "Failed to delete image directory #{0}, due to {1}", new Object[]{directory, e});
                    }
                }
            }
        }

    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if (type == EventType.DELETE) {
            QuestionBean quesBean = (QuestionBean) event.old_ro_beanobj;
            // The rule lookup result has rule_types_associated when the question is in use; its
            // message becomes the text of the exception thrown with code 4005.
            JSONObject ruleUsedInfoObject = ServiceCatalogUtil.getInstance().isQuestionUsedinAnyRule(quesBean.getLong("id"));
            if (ruleUsedInfoObject != null && ruleUsedInfoObject.has("rule_types_associated")) {
                throw new SDPAPIException(ruleUsedInfoObject.getString("message"), 4005);
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
