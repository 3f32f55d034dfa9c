/*
 * Validates question entities and their answer options on add and update, on top of the parent
 * validator's checks. preProcess reads the diff: it clears the options when the type is now text
 * and leaves transient markers when cost or images are switched off. validate rejects fields a
 * text question cannot carry and requires options for other types. In some cases it also walks
 * every option, checking required keys, database existence, order range and uniqueness. For
 * predefined options it fills a missing id, cost or images from the stored row and lists the
 * filled keys in system_inserted_keys, changing the bean's option objects in place.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionValidator extends DefaultEntityValidator
{
    public QuestionValidator(Entity entity)
    {
        super(entity);
    }
    
    @Override
    public boolean validate (Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // The parent's result is what this method returns; the checks below only end the call
        // early by throwing.
        boolean validInput = super.validate(diff, currentBean, apiRequest);
        
        QuestionBean questionBean = (QuestionBean) currentBean;
        String type = questionBean.getType();
        EntityOperation oper = apiRequest.operation;
        
        this.checkInvalidFields(questionBean);
        this.doMandatoryCheck(questionBean, diff);
        
        // Because && binds tighter than ||, options are checked when a non-text question was sent
        // answer_options. They are also checked on update when has_cost or has_images changed and
        // is now true, so turning cost on without resending options still checks the bean's
        // options for a positive cost.
        if (!"text".equals(type) && questionBean.isUserGivenField("answer_options") 
                || (EntityOperation.UPDATE.equals(oper) && ((diff.containsKey("has_cost") && questionBean.getHasCost()) || (diff.containsKey("has_images") && questionBean.getHasImages()))))   //TO Validate options in update scenario also
        {
            validateAnswerOptions(questionBean, oper);
        }
        
        return validInput;
    }
    
    @Override
    public void preProcess (Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        QuestionBean questionBean = (QuestionBean) currentBean;
        
        // With a null diff nothing is changed.
        if (diff != null) {
            if (diff.containsKey("type")) {
                if ("text".equals(questionBean.getType())) {
                    // Text questions carry no options, so switching the type to text empties them.
                    questionBean.setAnswerOptions(new JSONArray());
                }         
            }
            if (diff.containsKey("has_cost")) {
                if (!questionBean.getHasCost()) {
                    // Only a change to false leaves the marker; turning cost on sets nothing here.
                    questionBean.setTransientValue("has_cost_disabled",true);
                }
            }
            if (diff.containsKey("has_images")) {
                if (!questionBean.getHasImages()) {
                    questionBean.setTransientValue("has_images_disabled",true);
                }
            }
        }
    }
    
    private void checkInvalidFields(QuestionBean questionBean) throws SDPAPIException
    {
        String questionType = questionBean.getType();
        
        // Any of these four fields sent for a text question fails with 4001, naming the first one
        // found in array order.
        if ("text".equals(questionType)) {
            String[] fields = {"product_type", "answer_options", "has_images", "has_cost"};
            for (int i = 0; i < fields.length; i++) {
                if (questionBean.isUserGivenField(fields[i])) {
                    throw new SDPAPIException(4001, fields[i]);
                }
            }
        }
    }
    
    private void doMandatoryCheck (EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws SDPAPIException
    {
        QuestionBean questionBean = (QuestionBean) currentBean;
        JSONArray answerOptions = questionBean.getAnswerOptions();
        
        // Null and empty arrays both fail, whether the options were just sent or already on the
        // bean.
        if (!"text".equals(questionBean.getType()) && (answerOptions == null || answerOptions.length() == 0)) {
            throw new SDPAPIException(4012, "answer_options");
        }
        // Changing product_type requires options to be resent, so that they are looked up again
        // under the new product type filter in getReferEntityRow.
        if (diff != null && diff.containsKey("product_type")) {
            if (!questionBean.isUserGivenField("answer_options")) {
                throw new SDPAPIException(4012, "answer_options");
            }
        }
    }
    
    private void validateAnswerOptions (QuestionBean questionBean, EntityOperation oper) throws Exception
    {
        JSONArray answerOptions = questionBean.getAnswerOptions();
        
        // With no options, the limit, per-option, cost and image checks are all skipped.
        if (answerOptions != null && answerOptions.length() > 0) {
            checkForOptionsMaxLimit(questionBean);
            // These lists hold the names or ids and the orders seen so far in this pass, for the
            // two uniqueness checks.
            List<Object> processedOptions = new ArrayList<>(answerOptions.length());
            List<Integer> processedOptionsOrder = new ArrayList<>(answerOptions.length());
            
            for (int i = 0; i < answerOptions.length(); i++) {
                JSONObject option = answerOptions.getJSONObject(i);
                
                // The mandatory check runs first because the validity check may write id and name
                // into the option. Uniqueness runs after, so a predefined option given by name is
                // compared by its resolved id. For example, one option naming an item and another
                // giving that item's id collide with 4008.
                doMandatoryCheckForOptions(questionBean, option, oper);
                doValidityCheckForOptions(questionBean, option, oper);
                doUniqueCheckForOptions(questionBean, option, processedOptions);
                doUniqueCheckForOptionsOrder(questionBean, option, processedOptionsOrder);
            }
            
            // These run after the loop because the validity check may have filled cost or images
            // from stored rows.
            doMandatoryCheckForOptionsCost(questionBean);
            doMandatoryCheckForOptionsImages(questionBean);
        }
    }
    
    private void doMandatoryCheckForOptions (QuestionBean questionBean, JSONObject option, EntityOperation oper) throws Exception
    {
        // A manual option without a name always fails on add. On update it passes only when an id
        // is given, since the name is then loaded from the stored row.
        if (questionBean.isManualOption() && !option.has("name"))       //mandatory check fails for name in manual type
        {
            if (EntityOperation.ADD.equals(oper) || !option.has("id")) {
                throw new SDPAPIException(4012, "answer_options.name");
            }
        }
        // Each option needs an id or a name to be identified by.
        if (!option.has("id") && !option.has("name")) {
            throw new SDPAPIException(4012, "answer_options.id");
        } 
        // Names made only of whitespace are rejected as invalid, not missing.
        if (option.has("name") && "".equals(option.getString("name").trim())) {
            throw new SDPAPIException(4001, "answer_options.name");
        } 
        // Only presence is checked here; the range check comes in doValidityCheckForOptions.
        if (!option.has("order")) {
            throw new SDPAPIException(4012, "answer_options.order");
        } 
    }
    
    private void doValidityCheckForOptions (QuestionBean questionBean, JSONObject option, EntityOperation oper) throws Exception
    {
        Row optionRow;
        JSONArray systemInsertedKeys;
        
        // On update, a manual option given by id must already belong to this question.
        if (EntityOperation.UPDATE.equals(oper) && questionBean.isManualOption() && option.has("id")) {
            Long optionId = option.optLong("id");
            optionRow = ServiceCatalogUtil.getInstance().getManualOptionRow(questionBean.getId(), optionId);
            if (optionRow == null) {
                throw new SDPAPIException(4001, "answer_options");
            }
            if (!option.has("name")) {
                // A missing name is copied from the stored OPTIONS column and marked as system
                // inserted.
                option.put("name", (String)optionRow.get("OPTIONS"));
                option.put("system_inserted_keys", new JSONArray().put("name"));
            }
        }
        else {
            // Manual options on add, or manual options without an id, need no lookup.
            if (!questionBean.isManualOption()){    //Checking only for Predefined type of options
                optionRow = getReferEntityRow(questionBean, option);
                if (optionRow == null) {
                    throw new SDPAPIException(4001, "answer_options");
                }
                
                // The id is overwritten with the row's primary key, so an option matched by name
                // leaves with its numeric id.
                Long optionId = (Long) optionRow.get(questionBean.getOptionType().refPKColumn);
                option.put("id", optionId);
                systemInsertedKeys = new JSONArray();
                
                // The row's cost is copied only if positive, but the key is marked either way. For
                // example, a stored COST of 0.0 adds no cost yet sets system_inserted_keys to
                // ["cost"].
                if (questionBean.getHasCost() && !option.has("cost")) {   //Fetching the cost value if user not given for some of the option
                    Double cost = (Double) optionRow.get("COST");
                    if (Double.compare(cost, 0.0) > 0) {
                        option.put("cost", cost);
                    }
                    systemInsertedKeys.put("cost");
                }
                // The stored IMAGES value is turned into a JSON array for this option id.
                if (questionBean.getHasImages() && !option.has("images")) {   //Fetching the images array if user not given for some of the option
                    String images = (String)optionRow.get("IMAGES");
                    option.put("images", ServiceCatalogUtil.getInstance().getOptionImagesAsArray(questionBean.getOptionType().imageEntity, images, optionId));
                    systemInsertedKeys.put("images");
                }
                if (systemInsertedKeys.length() > 0) {
                    option.put("system_inserted_keys", systemInsertedKeys);
                }
            }
        }
        
        // optInt yields 0 for a missing or non-numeric order, which fails the range. With 3
        // options only 1, 2 and 3 pass.
        Integer order = option.optInt("order");
        if (!(order >= 1 && order <= questionBean.getAnswerOptions().length())) {
            throw new SDPAPIException(4001, "answer_options.order");
        }
        // Cost and images are filled above only when their flag is on, so these errors come only
        // from user-given keys.
        if (!questionBean.getHasCost() && option.has("cost")) {
            throw new SDPAPIException(4001, "answer_options.cost");
        }
        if (!questionBean.getHasImages() && option.has("images")) {
            throw new SDPAPIException(4001, "answer_options.images");
        }
    }
    
    private void doUniqueCheckForOptions (QuestionBean questionBean, JSONObject option, List<Object> processedOptions) throws Exception
    {
        // Manual options are compared by exact, untrimmed name and predefined ones by numeric id.
        Object uniqueValue = questionBean.isManualOption() ? option.optString("name") : option.optLong("id");
        
        if (processedOptions.contains(uniqueValue)) {
            throw new SDPAPIException(4008, "answer_options");
        }
        processedOptions.add(uniqueValue);
    }
    
    /**
     * Together with the 1..n range check, distinct orders mean the orders form a permutation of
     * 1..n. For example, orders 1, 3, 3 fail at the second 3.
     */
    private void doUniqueCheckForOptionsOrder (QuestionBean questionBean, JSONObject option, List<Integer> processedOrder) throws Exception
    {
        Integer order = option.optInt("order");
        if (processedOrder.contains(order)) {
            throw new SDPAPIException(4008, "answer_options.order");
        }
        processedOrder.add(order);
    }
    
    private void checkForOptionsMaxLimit (QuestionBean questionBean) throws Exception
    {
        // The limit depends on the question type.
        int optionsMaxLimit = ServiceCatalogUtil.getInstance().getMaxLimitForQuestionOption(questionBean.getType());
        JSONArray answerOptions = questionBean.getAnswerOptions();
        int optionsInputLength = answerOptions.length();

        // Select questions are limited only when images are on; every other type is always
        // limited.
        if (!"select".equals(questionBean.getType())) {
            if (optionsInputLength > optionsMaxLimit) {
                throw new SDPAPIException(16000, "answer_options");
            }
        }
        else {
            if (questionBean.getHasImages() && optionsInputLength > optionsMaxLimit) {
                throw new SDPAPIException(16000, "answer_options");
            }
        }
    }
    
    private void doMandatoryCheckForOptionsCost(QuestionBean questionBean) throws SDPAPIException
    {
        // At least one option needs a positive cost. optDouble treats a missing or non-numeric
        // cost as 0.0, so costs 0, 0 and 5 pass and all zeros fail.
        if (questionBean.getHasCost()) {
            boolean costGiven = false;
            Double cost;
            
            JSONArray answerOptions = questionBean.getAnswerOptions();
            for (int i = 0; i < answerOptions.length(); i++) {
                JSONObject option = answerOptions.getJSONObject(i);
                cost = option.optDouble("cost", 0.0);
                if (cost != null && Double.compare(cost, 0.0) > 0) {
                    costGiven = true;
                    break;
                }
            }
            if (!costGiven) {
                throw new SDPAPIException(4012, "answer_options.cost");
            }
        }
    }
    
    private void doMandatoryCheckForOptionsImages(QuestionBean questionBean) throws SDPAPIException
    {
        // At least one option must carry a non-empty images array; the loop scans every option
        // without stopping early.
        if (questionBean.getHasImages()) {
            boolean imagesGiven = false;
            
            JSONArray answerOptions = questionBean.getAnswerOptions();
            for (int i = 0; i < answerOptions.length(); i++) {
                JSONObject option = answerOptions.getJSONObject(i);
                JSONArray images = option.optJSONArray("images");
                if (images != null && images.length() > 0) {
                    imagesGiven = true;
                }
            }
            if (!imagesGiven) {
                throw new SDPAPIException(4012, "answer_options.images");
            }
        }
    }
    
    private Row getReferEntityRow(QuestionBean questionBean, JSONObject option) throws Exception
    {
        ServiceCatalogUtil.OPTIONTYPE optionType = questionBean.getOptionType();
        DataObject refEntityDao = null;
        
        Object valueToValidate = null;
        String columnToCompare = null;
        
        Row returnRow;
        // When both keys are present, the id is used and the name is ignored.
        if (option.has("id")) {
            valueToValidate = option.opt("id");
            columnToCompare = optionType.refPKColumn;
        }
        else if (option.has("name")) {
            valueToValidate = option.opt("name");
            columnToCompare = optionType.nameColumn;
        }
        
        // If neither key is set, the value stays Java null. JSONObject.NULL.equals treats that
        // like an explicit JSON null, so null is returned and the caller throws 4001.
        if (!JSONObject.NULL.equals(valueToValidate)) {
            Criteria matchCrit = new Criteria(Column.getColumn(optionType.refTable, columnToCompare),valueToValidate,QueryConstants.EQUAL);
            // Product options are searched among all components, and narrowed by product type when
            // one is set. All other predefined options are searched in the software data.
            if (questionBean.isProductOption()) {
                refEntityDao = AssetUtil.getInstance().getAllComponentsDO();

                Long productTypeId = questionBean.getProductType().getId();
                
                // -1 means no specific product type, so products of all types match
                if (!productTypeId.equals(-1L)) {
                    matchCrit = matchCrit.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),productTypeId,QueryConstants.EQUAL));
                }
            }
            else {
                refEntityDao = AssetUtil.getInstance().getSoftwareDO(false);
            }
            // The result is the refTable row in the loaded data object that matches the criteria,
            // or null when none does, which the caller rejects.
            returnRow = refEntityDao.getRow(optionType.refTable, matchCrit);
        }
        else {
            returnRow = null;
        }
        return returnRow;
    }
}
