// Stand-in for the framework's row range (com.adventnet.ds.query.Range): rows from a 1-based start index
// (0 also means the first row), at most the given number of them (0 for all).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    @Override
    public String toString() {
        return "[" + startIndex + ", " + numberOfObjects + "]";
    }
}
