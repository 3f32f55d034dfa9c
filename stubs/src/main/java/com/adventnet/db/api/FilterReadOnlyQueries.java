// Stand-in for the framework's read-only query check (com.adventnet.db.api.FilterReadOnlyQueries): a single SELECT (or WITH)
// statement that, its literals and comments left aside, names no statement that writes.
package com.adventnet.db.api;

import java.util.regex.Pattern;

public class FilterReadOnlyQueries {
    private static final Pattern WRITES = Pattern.compile(
            "\\b(INSERT|UPDATE|DELETE|MERGE|DROP|ALTER|CREATE|TRUNCATE|EXEC|EXECUTE|GRANT|REVOKE|INTO|CALL|COPY)\\b",
            Pattern.CASE_INSENSITIVE);

    public static boolean isReadOnly(String query) {
        if (query == null) {
            return false;
        }
        String text = query.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\n]*", " ")
                .replaceAll("'([^']|'')*'", "''").trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        String upper = text.toUpperCase();
        return (upper.startsWith("SELECT") || upper.startsWith("WITH")) && !text.contains(";") && !WRITES.matcher(text).find();
    }
}
