// Stand-in for the Zoho Labs ML library's trainer input (com.zlabs.ml.api.train.TrainerParameters).
package com.zlabs.ml.api.train;

import com.zlabs.ml.api.data.DataProcessor;

public class TrainerParameters {
    private final DataProcessor dataProcessor;

    public TrainerParameters(DataProcessor dataProcessor) {
        this.dataProcessor = dataProcessor;
    }

    public DataProcessor getDataProcessor() {
        return dataProcessor;
    }
}
