// Stand-in for the Zoho Labs ML library's input record (com.zlabs.ml.api.datapoint.DataPoint).
package com.zlabs.ml.api.datapoint;

public abstract class DataPoint {
    public abstract String getContent();
}
