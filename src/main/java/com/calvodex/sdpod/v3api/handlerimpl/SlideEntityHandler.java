/*
 * Handles slide convenience operations. Enable and disable replace the input with a bean holding
 * only is_enabled and run edit. Reorder bulk-updates slide_detail from the input's slide_details.
 * When the tour has no draft yet, reorder first marks the tour as a draft, copies its published
 * slides into drafts, lists those drafts, and remaps each input slide id to its draft id. Any
 * other operation goes to the inherited handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideEntityHandler extends DefaultEntityHandler{

	public SlideEntityHandler(Entity entity){
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
		
		String convenienceOperationName = apiRequest.convenienceOperationName;
		
		// The operation name is compared with equals directly, so a convenience operation name is
		// expected here.
		if(convenienceOperationName.equals("enable"))
		{
			// The fresh bean holds only is_enabled, so the edit changes that field alone, whatever
			// else the request sent.
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled",true);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("disable"))
		{
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled",false);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("reorder"))
		{
			APIResult apiresult;
			// The navigation parent id is the tour, which is fetched to read has_draft and its
			// published slide list.
			Long tourId = apiRequest.navigationInfo.getParentId();
			apiresult  = SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, false, false, false, null).result;
			JSONObject tour = apiresult.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
			// The input_data parameter is a JSON array whose first element is a JSON string;
			// slide_details is read from that string.
			JSONArray inputData = new JSONObject(new JSONArray(apiRequest.inputData.getParams().get("input_data")).getString(0)).getJSONArray("slide_details");
			// Draft creation and id remapping happen only when the tour has no draft yet;
			// otherwise the input ids are used unchanged.
			if(!tour.getBoolean("has_draft"))
			{	
				JSONObject input_data = new JSONObject();
				input_data.put("has_draft", true);
				
				HashMap operations= new HashMap();
				operations.put("convenienceOperationName", "tour_creating_draft_edit");
				
				// Sets has_draft true on the tour before the published slides are copied into
				// drafts.
				SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, apiRequest.reqPath, input_data, null, false, false, false, false, null, false, false);
				
				ProductTourUtil.getInstance().copyPublishedSlidesDraft(tourId, null, null, "");
				
				// Lists the tour's slides where is_draft is true, sorted by order ascending, 50
				// rows per page.
				JSONObject listInfo = new JSONObject();
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "is_draft");	
				searchCriteria.put("condition", "is");	
				searchCriteria.put("values", true);
					
				listInfo.put("sort_field", "order");
				listInfo.put("sort_order", "A");			
				
				JSONArray child_cri = new JSONArray();
					
				JSONObject tourObj = new JSONObject();					
				tourObj.put("id", tourId);
				
				child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tourObj).put("logical_operator", "AND"));
				searchCriteria.put("children", child_cri);
				
				listInfo.put("search_criteria", searchCriteria);
				listInfo.put("row_count", 50);
				
				JSONArray resultJSON = new JSONArray();
				int startCount = 0;
				JSONArray page;
				// start_index is 1-based, and paging continues while a page comes back full.
				// Example: 120 drafts are read at starts 1, 51 and 101, and stopping follows the
				// 20-row page; with exactly 100 drafts, a third call returns 0 rows and ends the
				// loop.
				do
				{
					listInfo.put("start_index", startCount + 1);
					APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false, false).result;
					page = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
					for(int p=0;p<page.length();p++)
					{
						resultJSON.put(page.get(p));
					}
					startCount += page.length();
				}
				while(page.length() >= 50);
			
				int resultlen = resultJSON.length();
				// Each input slide takes the id of the draft copied from it, the draft with the
				// slide's order (a copy keeps the order), and all drafts are read page by page. Only
				// as many inputs as there are drafts are kept. Example: 3 drafts and 5 input slides
				// keep inputs 0–2, while inputs 3–4 are left out of the update.
				if(resultlen > inputData.length())	
				{
					resultlen= inputData.length();
				}
				// A tour slide's orderid is matched against a draft's order, taking the first
				// match. An input slide whose id or order has no match keeps its own id.
				JSONArray slides = tour.getJSONArray("slide_details");
				for(int it=0;it<resultlen;it++)
				{
					JSONObject slide = inputData.getJSONObject(it);
					for(int s=0;s<slides.length();s++)
					{
						if(slides.getJSONObject(s).optLong("id")==slide.optLong("id"))
						{
							for(int d=0;d<resultJSON.length();d++)
							{
								if(resultJSON.getJSONObject(d).optLong("order")==slides.getJSONObject(s).optLong("orderid"))
								{
									slide.put("id", resultJSON.getJSONObject(d).getLong("id"));
									break;
								}
							}
							break;
						}
					}
				}
				// Trims the input by removing at index resultlen until only the first resultlen
				// slides remain.
				while(inputData.length() > resultlen)
				{
					inputData.remove(resultlen);
				}
			}
			
			// Returns the bulk-update result directly, as the reorder's response.
			apiresult = SDPAPIUtil.invokeBulkUpdateAPI("slide_detail", null, inputData, null, false, false, false, false, null, false, false).result;
			return apiresult;
		}
		// Every operation other than enable, disable and reorder uses the inherited handling.
		return super.handleOperation(apiRequest);
		
	}
	
}
