// Stand-in for the Zoho Labs ML library's naive Bayes settings (com.zlabs.ml.algo.classification.naivebayes.AlgorithmParameters).
package com.zlabs.ml.algo.classification.naivebayes;

public class AlgorithmParameters {
    private int minTokenLength;
    private boolean testModel;
    private String stopwordPath;

    public AlgorithmParameters setMinTokenLength(int minTokenLength) {
        this.minTokenLength = minTokenLength;
        return this;
    }

    public AlgorithmParameters setTestModel(boolean testModel) {
        this.testModel = testModel;
        return this;
    }

    public AlgorithmParameters setStopwordPath(String stopwordPath) {
        this.stopwordPath = stopwordPath;
        return this;
    }
}
