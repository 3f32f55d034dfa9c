// Stand-in for the Zoho Labs ML library's naive Bayes result (com.zlabs.ml.algo.classification.naivebayes.QueryResult):
// the predictions by query string, none from the stand-in engine.
package com.zlabs.ml.algo.classification.naivebayes;

import java.util.LinkedHashMap;

public class QueryResult extends com.zlabs.ml.algo.classification.doc2vec.QueryResult {
    public LinkedHashMap<String, NBResult> getPredictionMap() {
        return new LinkedHashMap<>();
    }
}
