package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The framework's id generator of the product: batches kept in SeqGenState, grouped names, ids given explicitly. */
class LongSequenceGeneratorTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void groupedNamesDrawFromOneSequence() throws Exception {
        LongSequenceGenerator project = new LongSequenceGenerator();
        project.init("ProjectTaskTemplate.MAPPINGID");
        LongSequenceGenerator request = new LongSequenceGenerator();
        request.init("RequestTaskTemplate.MAPPINGID");
        assertEquals("TaskTemplateDetails.TEMPLATEID", request.getName());
        long first = (Long) project.nextValue();
        assertEquals(first + 1, (long) (Long) request.nextValue());
        assertEquals(first + 2, (long) (Long) project.nextValue());
    }

    @Test
    void anIdGivenExplicitlyKeepsTheNextOnesAboveIt() throws Exception {
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init("LongSequenceGeneratorTest.ID" + System.nanoTime());
        long first = (Long) generator.nextValue();
        generator.setValue(first + 1000);
        assertTrue((Long) generator.nextValue() > first + 1000);
    }
}
