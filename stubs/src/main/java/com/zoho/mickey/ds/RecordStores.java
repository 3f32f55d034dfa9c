// Stand-in for the framework's record store builders (com.zoho.mickey.ds.RecordStores).
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordStores {
    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Index> indexes = new ArrayList<>();

        public Builder addIndex(Index[] indexes) {
            this.indexes.addAll(Arrays.asList(indexes));
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore(indexes);
        }
    }
}
