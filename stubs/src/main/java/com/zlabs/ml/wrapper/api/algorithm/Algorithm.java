// Stand-in for the Zoho Labs ML service wrapper's algorithm names (com.zlabs.ml.wrapper.api.algorithm.Algorithm).
package com.zlabs.ml.wrapper.api.algorithm;

public class Algorithm {
    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static Algorithm getAlgorithm(String name) {
        return new Algorithm(name);
    }

    public String getName() {
        return name;
    }
}
