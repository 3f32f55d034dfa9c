// Stand-in for the framework's record queries (com.zoho.mickey.ds.Records): a select query's result rows as
// records, by the columns' aliases.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Records {
    public static Query query(SelectQuery query) {
        return new Query(query);
    }

    public static class Query {
        private final SelectQuery query;

        Query(SelectQuery query) {
            this.query = query;
        }

        public Query type(Record.Type type) {
            return this;
        }

        public Stream<Record> stream() {
            List<Record> records = new ArrayList<>();
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                    DataSet result = RelationalAPI.getInstance().executeQuery(query, conn)) {
                while (result.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= result.getColumnCount(); i++) {
                        values.putIfAbsent(result.getColumnName(i), result.getValue(i));
                    }
                    records.add(new Record(values));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Query failed: " + query, e);
            }
            return records.stream();
        }
    }
}
