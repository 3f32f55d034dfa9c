// Stand-in for the Zoho Labs ML service wrapper's update kinds (com.zlabs.ml.wrapper.api.UpdateType).
package com.zlabs.ml.wrapper.api;

public enum UpdateType {
    INPLACE
}
