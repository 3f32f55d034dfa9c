// Stand-in for the Zoho Labs ML library's algorithms (com.zlabs.ml.api.train.Algorithm).
package com.zlabs.ml.api.train;

public enum Algorithm {
    NAIVE_BAYES_CLASSIFICATION, DOC2VEC_CLASSIFIER, EMAIL_CONTENT_CLEANER
}
