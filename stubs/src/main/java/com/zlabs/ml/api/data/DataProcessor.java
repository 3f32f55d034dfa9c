// Stand-in for the Zoho Labs ML library's training data description (com.zlabs.ml.api.data.DataProcessor): the
// corpus file, its delimiter, and the algorithm for a new model or the model to update.
package com.zlabs.ml.api.data;

import com.zlabs.ml.api.train.Algorithm;

public class DataProcessor {
    private final Algorithm algorithm;
    private final String modelID;
    private final String dataPath;
    private final String delimiter;

    private DataProcessor(Algorithm algorithm, String modelID, String dataPath, String delimiter) {
        this.algorithm = algorithm;
        this.modelID = modelID;
        this.dataPath = dataPath;
        this.delimiter = delimiter;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getModelID() {
        return modelID;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public static class TrainerBuilder {
        private final Algorithm algorithm;
        private String dataPath;
        private String delimiter;

        public TrainerBuilder(Algorithm algorithm) {
            this.algorithm = algorithm;
        }

        public TrainerBuilder setDelimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        public TrainerBuilder setDataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public DataProcessor build() {
            return new DataProcessor(algorithm, null, dataPath, delimiter);
        }
    }

    public static class UpdateBuilder {
        private final String modelID;
        private String dataPath;

        public UpdateBuilder(String modelID) {
            this.modelID = modelID;
        }

        public UpdateBuilder setDataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public DataProcessor build() {
            return new DataProcessor(null, modelID, dataPath, null);
        }
    }
}
