// Stand-in for the Zoho Labs ML service wrapper's model stores (com.zlabs.ml.wrapper.api.Storage).
package com.zlabs.ml.wrapper.api;

public enum Storage {
    STRATUS
}
