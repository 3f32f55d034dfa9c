// Stand-in for the Zoho Labs ML service's trainer (com.zlabs.ml.wrapper.api.train.Trainer). The service is not
// rebuilt: training checks that the corpus file is there and names a model that learns nothing (accuracy 0).
package com.zlabs.ml.wrapper.api.train;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.api.data.Data;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.exception.MLException;

public class Trainer {
    private final Algorithm algorithm;

    private Trainer(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Trainer getTrainer(Algorithm algorithm) {
        return new Trainer(algorithm);
    }

    public JSONObject train(TrainerParameters parameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        checkData(parameters.getData());
        return new JSONObject().put("modelId", UUID.randomUUID().toString()).put("Accuracy", 0.0);
    }

    public JSONObject update(TrainerParameters parameters, AlgorithmParameters algorithmParameters, UpdateType type, Storage storage) throws MLException {
        checkData(parameters.getData());
        return new JSONObject().put("modelId", parameters.getModelKey().getModelId()).put("Accuracy", 0.0);
    }

    private void checkData(Data data) throws MLException {
        String path = data instanceof SimpleTextData ? ((SimpleTextData) data).getPath() : null;
        if (path == null || !new File(path).isFile()) {
            throw new MLException("Training data not found for " + algorithm.getName() + ": " + path, null);
        }
    }
}
