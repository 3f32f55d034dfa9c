// Stand-in for the Zoho Labs sentence embedder (com.zlabs.nlp.Vectorize). The ONNX model is not rebuilt: a text's
// vector counts its words hashed into a fixed number of slots, normalised, and texts compare by cosine distance.
package com.zlabs.nlp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Vectorize {
    private static final int DIMENSION = 512;

    public Vectorize(String vocabPath, String modelPath, String tokenizerPath, String classifierPath, boolean classify) {
    }

    public List<ArrayList<Float>> process(List<String> texts) {
        List<ArrayList<Float>> vectors = new ArrayList<>();
        for (String text : texts) {
            float[] counts = new float[DIMENSION];
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    counts[Math.floorMod(word.hashCode(), DIMENSION)]++;
                }
            }
            double norm = 0;
            for (float c : counts) {
                norm += c * c;
            }
            norm = Math.sqrt(norm);
            ArrayList<Float> vector = new ArrayList<>(DIMENSION);
            for (float c : counts) {
                vector.add(norm == 0 ? 0f : (float) (c / norm));
            }
            vectors.add(vector);
        }
        return vectors;
    }

    public double getcosinedistance(ArrayList<Float> a, ArrayList<Float> b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            dot += a.get(i) * b.get(i);
            na += a.get(i) * a.get(i);
            nb += b.get(i) * b.get(i);
        }
        return (na == 0 || nb == 0) ? 1 : 1 - dot / Math.sqrt(na * nb);
    }
}
