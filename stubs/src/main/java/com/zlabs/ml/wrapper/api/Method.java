// Stand-in for the Zoho Labs ML service wrapper's request kinds (com.zlabs.ml.wrapper.api.Method).
package com.zlabs.ml.wrapper.api;

public enum Method {
    QUERY
}
