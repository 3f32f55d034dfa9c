// Stand-in for the Zoho Labs sentence detector's result (com.zlabs.ml.textanalysis.sentencedetection.QueryResult):
// each text's sentences, one a line, keyed by the text.
package com.zlabs.ml.textanalysis.sentencedetection;

import java.util.LinkedHashMap;

public class QueryResult {
    private final LinkedHashMap<String, String> resultMap;

    public QueryResult(LinkedHashMap<String, String> resultMap) {
        this.resultMap = resultMap;
    }

    public LinkedHashMap<String, String> getResultMap() {
        return resultMap;
    }
}
