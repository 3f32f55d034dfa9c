// Stand-in for the Zoho Labs ML library's naive Bayes answer (com.zlabs.ml.algo.classification.naivebayes.NBResult).
package com.zlabs.ml.algo.classification.naivebayes;

import java.util.Map;

public class NBResult {
    private final Double label;
    private final Double rulePrediction;
    private final Map probabilityMap;

    public NBResult(Double label, Double rulePrediction, Map probabilityMap) {
        this.label = label;
        this.rulePrediction = rulePrediction;
        this.probabilityMap = probabilityMap;
    }

    public Double getLabel() {
        return label;
    }

    public Double getRulePrediction() {
        return rulePrediction;
    }

    public Map getProbabilityMap() {
        return probabilityMap;
    }
}
