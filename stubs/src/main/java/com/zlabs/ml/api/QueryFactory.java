// Stand-in for the Zoho Labs ML library's query factory (com.zlabs.ml.api.QueryFactory).
package com.zlabs.ml.api;

import com.zlabs.ml.api.query.Query;
import com.zlabs.ml.api.query.QueryParameters;
import com.zlabs.ml.api.train.Algorithm;
import com.zlabs.ml.textanalysis.emailcontentcleaner.AlgorithmParameters;

public class QueryFactory {
    public static Query getQuery(QueryParameters parameters) {
        return new Query(parameters, null);
    }

    public static Query getQuery(Algorithm algorithm, AlgorithmParameters parameters) {
        return new Query(null, parameters.getInput());
    }
}
