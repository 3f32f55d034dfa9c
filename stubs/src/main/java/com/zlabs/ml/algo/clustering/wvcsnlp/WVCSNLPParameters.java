// Stand-in for the Zoho Labs nearest-neighbour labelling settings (com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters).
package com.zlabs.ml.algo.clustering.wvcsnlp;

import java.util.List;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

public class WVCSNLPParameters extends AlgorithmParameters {
    private int nearestNeighbours;
    private String usecaseName;
    private double distanceThreshold;
    private List<String> requiredLabels;

    public void setNearestNeighbours(int nearestNeighbours) {
        this.nearestNeighbours = nearestNeighbours;
    }

    public void setUsecaseName(String usecaseName) {
        this.usecaseName = usecaseName;
    }

    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public void setRequiredLabels(List<String> requiredLabels) {
        this.requiredLabels = requiredLabels;
    }
}
