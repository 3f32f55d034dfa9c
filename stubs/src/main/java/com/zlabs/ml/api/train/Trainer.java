// Stand-in for the Zoho Labs ML engine's trainer (com.zlabs.ml.api.train.Trainer). The engine is not rebuilt:
// training checks that the corpus file is there and names a model, which learns nothing (accuracy 0), so every
// query on it predicts nothing.
package com.zlabs.ml.api.train;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zlabs.ml.api.data.DataProcessor;
import com.zlabs.ml.util.MLException;

public class Trainer {
    private static final Logger LOGGER = Logger.getLogger(Trainer.class.getName());

    private final TrainerParameters parameters;
    private ModelDetails modelDetails;

    public Trainer(TrainerParameters parameters) {
        this.parameters = parameters;
    }

    public void train() throws MLException {
        checkData();
        modelDetails = new ModelDetails(UUID.randomUUID().toString(), 0);
        LOGGER.log(Level.INFO, "ML engine not available: model {0} named without training", modelDetails.getModelID());
    }

    public void update() throws MLException {
        checkData();
        modelDetails = new ModelDetails(parameters.getDataProcessor().getModelID(), 0);
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }

    private void checkData() throws MLException {
        DataProcessor data = parameters.getDataProcessor();
        if (data.getDataPath() == null || !new File(data.getDataPath()).isFile()) {
            throw new MLException("Training data not found: " + data.getDataPath());
        }
    }
}
