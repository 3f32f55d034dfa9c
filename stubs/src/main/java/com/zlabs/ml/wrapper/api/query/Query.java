// Stand-in for the Zoho Labs ML service's query (com.zlabs.ml.wrapper.api.query.Query). Models learn nothing here:
// fastText answers its own no-prediction mark for each text, the nearest-neighbour labeller finds no label.
package com.zlabs.ml.wrapper.api.query;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.exception.MLException;

public class Query {
    private static final String NO_PREDICTION = "NO-PREDITCION";

    private final Algorithm algorithm;

    private Query(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Query getQuery(Algorithm algorithm) {
        return new Query(algorithm);
    }

    public QueryResponse query(QueryParameters parameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        JSONArray results = new JSONArray();
        for (String text : parameters.getData().getTexts()) {
            JSONObject result = new JSONObject().put("query", text);
            if ("fasttext".equalsIgnoreCase(algorithm.getName())) {
                result.put("predictionValue", NO_PREDICTION).put("topResults", new JSONArray());
            }
            results.put(result);
        }
        return new QueryResponse(results);
    }
}
