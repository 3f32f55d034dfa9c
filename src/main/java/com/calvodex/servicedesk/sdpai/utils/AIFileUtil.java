package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.io.File;

/**
 * The training corpus of a training's parameters, written again (after its algorithm changed).
 */
public class AIFileUtil {

    /**
     * Writes the training data to the corpus file (AIUtil's dataset) and answers the file.
     */
    public static File writeDataIntoFile(TrainingParameter trParams) throws Exception {
        AIUtil.getTrainingDataset(trParams, true);
        return new File(trParams.getCorpusPath());
    }
}
