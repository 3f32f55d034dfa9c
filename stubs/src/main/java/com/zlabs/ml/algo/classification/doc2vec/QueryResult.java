// Stand-in for the Zoho Labs ML library's doc2vec result (com.zlabs.ml.algo.classification.doc2vec.QueryResult):
// the predictions by query string, none from the stand-in engine.
package com.zlabs.ml.algo.classification.doc2vec;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryResult {
    public Map getPredictionMap() {
        return new LinkedHashMap<>();
    }

    public Map getDetailedResultMap() {
        return new LinkedHashMap<>();
    }
}
