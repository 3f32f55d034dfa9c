// Stand-in for the Zoho Labs ML service wrapper's text input (com.zlabs.ml.wrapper.api.data.SimpleTextData): a
// corpus file for training or the texts of a query.
package com.zlabs.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

public class SimpleTextData implements Data {
    private final String path;
    private final List<String> texts;

    public SimpleTextData(String path) {
        this.path = path;
        this.texts = new ArrayList<>();
    }

    public SimpleTextData(List<String> texts) {
        this.path = null;
        this.texts = texts;
    }

    public String getPath() {
        return path;
    }

    @Override
    public List<String> getTexts() {
        return texts;
    }
}
