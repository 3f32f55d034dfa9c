// Stand-in for the framework's generated-value setting (com.adventnet.db.persistence.metadata.UniqueValueGeneration):
// the sequence that gives a column its values.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {
    private String generatorName;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}
