// Stand-in for the Zoho Labs ML library's doc2vec settings (com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters).
package com.zlabs.ml.algo.classification.doc2vec;

public class AlgorithmParameters {
    private int dimension;
    private boolean cleanData;
    private boolean testModel;
    private String outputCol;

    public AlgorithmParameters setDimension(int dimension) {
        this.dimension = dimension;
        return this;
    }

    public AlgorithmParameters setCleanData(boolean cleanData) {
        this.cleanData = cleanData;
        return this;
    }

    public AlgorithmParameters setTestModel(boolean testModel) {
        this.testModel = testModel;
        return this;
    }

    public AlgorithmParameters setOutputCol(String outputCol) {
        this.outputCol = outputCol;
        return this;
    }
}
