// Stand-in for the Zoho Labs ML service wrapper's trainer input (com.zlabs.ml.wrapper.api.train.TrainerParameters).
package com.zlabs.ml.wrapper.api.train;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.data.Data;

public class TrainerParameters {
    private final Data data;
    private final ModelKey modelKey;

    public TrainerParameters(Data data, ModelKey modelKey) {
        this.data = data;
        this.modelKey = modelKey;
    }

    public Data getData() {
        return data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }
}
