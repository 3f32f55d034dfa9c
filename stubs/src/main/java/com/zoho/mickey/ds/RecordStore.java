// Stand-in for the framework's record store (com.zoho.mickey.ds.RecordStore): records kept in memory, for a
// cache.
package com.zoho.mickey.ds;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecordStore implements Serializable {
    private final List<Index> indexes;
    private final List<Record> records = new CopyOnWriteArrayList<>();

    RecordStore(List<Index> indexes) {
        this.indexes = indexes;
    }

    public void addAll(Supplier<Stream<Record>> source) {
        try (Stream<Record> stream = source.get()) {
            records.addAll(stream.collect(Collectors.toList()));
        }
    }

    public Stream<Record> stream() {
        return records.stream();
    }
}
