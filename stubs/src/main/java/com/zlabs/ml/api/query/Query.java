// Stand-in for the Zoho Labs ML engine's query (com.zlabs.ml.api.query.Query). Models learn nothing here, so a
// classifier query predicts nothing; the mail cleaner hands each mail back as it came.
package com.zlabs.ml.api.query;

import com.zlabs.ml.api.datapoint.DataPoint;
import com.zlabs.ml.api.train.ModelDetails;

public class Query {
    private final QueryParameters parameters;
    private final DataPoint input;

    public Query(QueryParameters parameters, DataPoint input) {
        this.parameters = parameters;
        this.input = input;
    }

    public ModelDetails getModelDetails() {
        return parameters == null ? null : new ModelDetails(parameters.getModelID(), 0);
    }

    public Object getQueryResult() {
        if (input != null) {
            return new com.zlabs.ml.textanalysis.emailcontentcleaner.QueryResult(input);
        }
        return new com.zlabs.ml.algo.classification.naivebayes.QueryResult();
    }
}
