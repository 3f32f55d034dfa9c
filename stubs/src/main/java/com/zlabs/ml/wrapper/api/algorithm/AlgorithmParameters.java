// Stand-in for the Zoho Labs ML service wrapper's algorithm settings (com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters).
package com.zlabs.ml.wrapper.api.algorithm;

public class AlgorithmParameters {
}
