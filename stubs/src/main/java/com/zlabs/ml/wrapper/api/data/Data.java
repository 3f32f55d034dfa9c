// Stand-in for the Zoho Labs ML service wrapper's input (com.zlabs.ml.wrapper.api.data.Data): the texts to query.
package com.zlabs.ml.wrapper.api.data;

import java.util.List;

public interface Data {
    List<String> getTexts();
}
