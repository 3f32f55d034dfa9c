// Stand-in for the Zoho Labs nearest-neighbour input (com.zlabs.ml.algo.clustering.WVCS.WVCSData): a JSON request
// whose "queryList" holds the texts as a JSON array string.
package com.zlabs.ml.algo.clustering.WVCS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zlabs.ml.wrapper.api.data.Data;

public class WVCSData implements Data {
    private final JSONObject data;

    public WVCSData(JSONObject data) {
        this.data = data;
    }

    @Override
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        if (data.has("queryList")) {
            JSONArray list = new JSONArray(data.getString("queryList"));
            for (int i = 0; i < list.length(); i++) {
                texts.add(list.getString(i));
            }
        }
        return texts;
    }
}
