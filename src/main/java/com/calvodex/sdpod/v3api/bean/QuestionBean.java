/*
 * Wraps a service catalog question, derives a form field key from its type and id, and classifies
 * its answer options by the linked product type. getOptionType chooses manual, product or software
 * options. Each is...Option check calls it again, so every check repeats any asset lookup.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import org.json.JSONArray;

public class QuestionBean extends DynamicEntityBean {

	public String getQuestion() {
		return optString("question");
	}
	
	/**
	 * Stores the derived key under field_key. When the id is null, the stored key is null.
	 */
	public void setFieldKey() {
		put("field_key",getFieldKey());
	}
	
	/**
	 * Builds qstn_<type>_<id> and renames checkbox to check. For example, type checkbox with id 12
	 * gives qstn_check_12.
	 */
	private String getFieldKey() {
		Long id = getId();
		if(id != null) {
			String type = getType();
			if("checkbox".equals(type)) {
				type = "check";
			}
			
			return "qstn_"+type+"_"+id.toString();
		}
		return null;
	}
	
	public String getType() {
		return this.optString("type");
	}
	
	public ProductTypeBean getProductType() {
		return (ProductTypeBean) getEntityBeanObject("product_type");
	}
	
	public void setProductType(ProductTypeBean productType) {
		put("product_type", productType);
	}
	
	public boolean getHasCost() {
		return optBoolean("has_cost");
	}
	
	public boolean getHasImages() {
		return optBoolean("has_images");
	}

	public JSONArray getAnswerOptions() {
		return optJSONArray("answer_options");
	}

	public void setAnswerOptions(JSONArray answerOptions) {
		put("answer_options" , answerOptions);
	}
	
	public void setAssociatedResCount(String count) {
		put("associated_resources_count" , count);
	}
	
	/**
	 * No product type means manual options, and product type id -1 means product. Any other id is
	 * looked up by name: it counts as software when it equals, ignoring case, the asset module's
	 * edited name for Software, and as product otherwise.
	 */
	public ServiceCatalogUtil.OPTIONTYPE getOptionType() throws Exception {
		ServiceCatalogUtil.OPTIONTYPE referenced = null ;
		ProductTypeBean productType = getProductType();
		if(productType == null) {
			referenced = ServiceCatalogUtil.OPTIONTYPE.MANUAL;
		}
		else {
				Long productTypeId = productType.getId();
			if(!productTypeId.equals(-1l)) {
				AssetUtil assetUtil = AssetUtil.getInstance();
				
				String productTypeName = (String) assetUtil.getAllComponentTypeAsMap().get(productTypeId);
				boolean isSoftware = productTypeName.equalsIgnoreCase(assetUtil.getEditedProductType("Software"));
				referenced = isSoftware ? ServiceCatalogUtil.OPTIONTYPE.SOFTWARE : ServiceCatalogUtil.OPTIONTYPE.PRODUCT;
			}
			else {
				referenced = ServiceCatalogUtil.OPTIONTYPE.PRODUCT;
			}
		}
		return referenced;
	}
	
	/**
	 * Calls getOptionType afresh, so it can throw whatever that method throws.
	 */
	public boolean isManualOption() throws Exception {
		if(getOptionType() == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
			return true;
		}
		return false;
	}
	
	public boolean isProductOption() throws Exception {
		if(getOptionType() == ServiceCatalogUtil.OPTIONTYPE.PRODUCT) {
			return true;
		}
		return false;
	}
	
	public boolean isSoftwareOption() throws Exception {
		if(getOptionType() == ServiceCatalogUtil.OPTIONTYPE.SOFTWARE) {
			return true;
		}
		return false;
	}
	
	public boolean getIsDeleted() {
		return optBoolean("deleted");
	}
}
