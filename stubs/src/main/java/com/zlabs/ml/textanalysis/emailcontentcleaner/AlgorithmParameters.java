// Stand-in for the Zoho Labs mail cleaner's settings (com.zlabs.ml.textanalysis.emailcontentcleaner.AlgorithmParameters).
package com.zlabs.ml.textanalysis.emailcontentcleaner;

import java.util.Set;

import com.zlabs.ml.api.datapoint.DataPoint;
import com.zlabs.ml.util.Utils;

public class AlgorithmParameters {
    private DataPoint input;
    private Set<Utils.Stage> stages;

    public AlgorithmParameters setInput(DataPoint input) {
        this.input = input;
        return this;
    }

    public AlgorithmParameters setStages(Set<Utils.Stage> stages) {
        this.stages = stages;
        return this;
    }

    public DataPoint getInput() {
        return input;
    }
}
