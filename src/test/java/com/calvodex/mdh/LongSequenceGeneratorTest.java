package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.mfw.TestDatabase;

import org.junit.jupiter.api.Test;

/**
 * The batched sequences of LongSequenceGenerator: a sequence-enabled table's sequence, allocated one value at a time in
 * the default help desk's range, hands out each id once.
 */
class LongSequenceGeneratorTest {

    @Test
    void aSequenceEnabledTableHandsOutEachIdOnce() throws Exception {
        TestDatabase.open();
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init("RequestTaskTemplate.MAPPINGID");
        try {
            assertNotEquals(generator.nextValue(), generator.nextValue());
        } finally {
            generator.remove();
        }
    }
}
