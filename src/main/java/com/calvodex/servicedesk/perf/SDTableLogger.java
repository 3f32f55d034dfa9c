package com.calvodex.servicedesk.perf;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table of figures (its "columns" and the rows of "data", each an array) as text for the logs,
 * under its title, one line a row with the columns padded to the same width.
 */
public class SDTableLogger {

    private final String title;
    private final JSONObject table;

    public SDTableLogger(String title, JSONObject table) {
        this.title = title;
        this.table = table;
    }

    public String getTableContent() {
        JSONArray columns = table.optJSONArray("columns");
        JSONArray data = table.optJSONArray("data");
        int count = columns != null ? columns.length() : 0;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            count = Math.max(count, row == null ? 0 : row.length());
        }
        int[] widths = new int[count];
        measure(columns, widths);
        for (int i = 0; data != null && i < data.length(); i++) {
            measure(data.optJSONArray(i), widths);
        }
        StringBuilder content = new StringBuilder(title).append('\n');
        if (columns != null) {
            append(content, columns, widths);
        }
        for (int i = 0; data != null && i < data.length(); i++) {
            append(content, data.optJSONArray(i), widths);
        }
        return content.toString();
    }

    private static String cell(JSONArray row, int i) {
        return row == null || i >= row.length() || row.isNull(i) ? "" : String.valueOf(row.get(i));
    }

    private static void measure(JSONArray row, int[] widths) {
        for (int i = 0; row != null && i < row.length(); i++) {
            widths[i] = Math.max(widths[i], cell(row, i).length());
        }
    }

    private static void append(StringBuilder content, JSONArray row, int[] widths) {
        for (int i = 0; i < widths.length; i++) {
            String cell = cell(row, i);
            content.append(i == 0 ? "| " : " | ").append(cell);
            for (int pad = cell.length(); pad < widths[i]; pad++) {
                content.append(' ');
            }
        }
        content.append(" |\n");
    }
}
