// Stand-in for the Zoho Labs ML library's model details (com.zlabs.ml.api.train.ModelDetails): id and accuracy.
package com.zlabs.ml.api.train;

public class ModelDetails {
    private final String modelID;
    private final double accuracy;

    public ModelDetails(String modelID, double accuracy) {
        this.modelID = modelID;
        this.accuracy = accuracy;
    }

    public String getModelID() {
        return modelID;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
