// Stand-in for the Zoho Labs mail cleaner's result (com.zlabs.ml.textanalysis.emailcontentcleaner.QueryResult):
// records and answers numbered from 1. The cleaning model is not rebuilt: each mail comes back unchanged.
package com.zlabs.ml.textanalysis.emailcontentcleaner;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zlabs.ml.api.datapoint.DataPoint;

public class QueryResult {
    private final Map<Integer, DataPoint> dataMap = new LinkedHashMap<>();
    private final Map<Integer, ECCResult> resultMap = new LinkedHashMap<>();

    public QueryResult(DataPoint input) {
        dataMap.put(1, input);
        resultMap.put(1, new ECCResult(input.getContent()));
    }

    public Map<Integer, DataPoint> getDataMap() {
        return dataMap;
    }

    public Map<Integer, ECCResult> getResultMap() {
        return resultMap;
    }
}
