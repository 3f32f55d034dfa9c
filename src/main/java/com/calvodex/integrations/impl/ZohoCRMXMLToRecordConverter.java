/*
 * Converts an XML response into a single record by turning the XML into JSON with org.json XML and
 * copying each FL entry under response.result.recorddetail. Every constructor ignores its
 * arguments, so the converter holds no state.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class ZohoCRMXMLToRecordConverter implements Converter{

	public ZohoCRMXMLToRecordConverter() {
	}
	
	
	public ZohoCRMXMLToRecordConverter(IntegrationContext context) {
	}
	
	
	public ZohoCRMXMLToRecordConverter(IntegrationContext context, String data) {
	}

	@Override
	public RecordHolder getRecords(String response) throws Exception {
		
		JSONObject xmlJSONObj = XML.toJSONObject(response);
		// The FL value must be a JSON array; otherwise getJSONArray throws JSONException.
		JSONArray recordDetails =  xmlJSONObj.getJSONObject("response").getJSONObject("result").getJSONObject("recorddetail").getJSONArray("FL");
		RecordHolder rholder = new RecordHolder();
		RecordImpl rec = new RecordImpl();
		for(int i=0;i<recordDetails.length();i++){
			JSONObject fl = recordDetails.getJSONObject(i);
			// toString keeps non-string content as text, so numeric content 42 is stored as "42".
			rec.put(fl.get("val").toString(), fl.get("content").toString());
		}
		rholder.add(rec);
		return rholder;
	}

}
