// Stand-in for the Zoho Labs fastText settings (com.zlabs.ml.nlp.fasttext.FasttextParameters), given as JSON.
package com.zlabs.ml.nlp.fasttext;

import org.json.JSONObject;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

public class FasttextParameters extends AlgorithmParameters {
    private final JSONObject parameters;

    public FasttextParameters(JSONObject parameters) {
        this.parameters = parameters;
    }
}
