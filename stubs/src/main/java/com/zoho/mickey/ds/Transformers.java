// Stand-in for the framework's record converters (com.zoho.mickey.ds.Transformers).
package com.zoho.mickey.ds;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Transformers {
    public static Function<Row, Record> rowToRecord() {
        return row -> {
            Map<String, Object> values = new HashMap<>();
            for (String column : row.getColumns()) {
                values.put(column, row.get(column));
            }
            return new Record(values);
        };
    }
}
