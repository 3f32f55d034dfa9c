// Stand-in for the Zoho Labs ML service wrapper's model name (com.zlabs.ml.wrapper.api.ModelKey): algorithm,
// owner and model id.
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

public class ModelKey {
    private final Algorithm algorithm;
    private final String owner;
    private final String modelId;

    public ModelKey(Algorithm algorithm) {
        this(algorithm, null, null);
    }

    public ModelKey(Algorithm algorithm, String owner, String modelId) {
        this.algorithm = algorithm;
        this.owner = owner;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getModelId() {
        return modelId;
    }
}
