/*
 * Validates tour detail input before the parent validator runs. The language must be among the
 * selected languages, and a language other than en_US also needs localization support. On add, a
 * language that already has an SSP tour is rejected, found by running a list query for tour
 * details.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourEntityValidator extends DefaultEntityValidator {
	
	public TourEntityValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		Set<String> keys = ServiceDeskUtil.getInstance().getSelectedLanguages().keySet();
		String lang = newBean.getString("language");
		APIRequest apirequest = APIContext.getAPIRequest();
		
		// For example, fr_FR fails when localization is unsupported. en_US passes the first test
		// but must still be a selected language.
		if( (!lang.equals("en_US") && !ResourcesUtil.getInstance().isLocalizationSupported()) || !keys.contains(lang)) {
			throw new SDPAPIException("api.invalid.input", 4001, "language");
		}
		
		if(apirequest.operation.equals(EntityOperation.ADD)){
			JSONObject listInfo =  new JSONObject();
			// The criteria read as: module is SSP AND language = the given language.
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "module");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", "SSP");
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "language").put("condition", "=").put("value", lang).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);

			listInfo.put("search_criteria",searchCriteria);
			APIResult apiresult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false, false).result;
			JSONArray tours = apiresult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
			// Any existing match means a duplicate tour for that language. It reuses the same
			// invalid-language error.
			if(tours.length()>0) {
				throw new SDPAPIException("api.invalid.input", 4001, "language");
			}
		}
		
		super.validateAndPreProcess(oldBean, newBean);
	}
}
