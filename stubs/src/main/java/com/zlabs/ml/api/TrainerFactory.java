// Stand-in for the Zoho Labs ML library's trainer factory (com.zlabs.ml.api.TrainerFactory).
package com.zlabs.ml.api;

import com.zlabs.ml.api.train.Trainer;
import com.zlabs.ml.api.train.TrainerParameters;

public class TrainerFactory {
    public static Trainer getTrainer(TrainerParameters parameters,
            com.zlabs.ml.algo.classification.naivebayes.AlgorithmParameters algorithmParameters) {
        return new Trainer(parameters);
    }

    public static Trainer getTrainer(TrainerParameters parameters,
            com.zlabs.ml.algo.classification.doc2vec.AlgorithmParameters algorithmParameters) {
        return new Trainer(parameters);
    }
}
