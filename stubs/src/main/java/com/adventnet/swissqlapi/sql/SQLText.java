// Part of the SQL library stand-in (com.adventnet.swissqlapi): writes expression vectors back as SQL text.
package com.adventnet.swissqlapi.sql;

import java.util.Collection;

public class SQLText {
    /** The elements' texts separated by spaces, with none after "(" nor before ")" and ",". */
    public static String join(Collection<?> elements) {
        StringBuilder sql = new StringBuilder();
        String previous = null;
        for (Object element : elements) {
            if (element == null) {
                continue;
            }
            String text = element instanceof Collection ? join((Collection<?>) element) : element.toString();
            if (text.isEmpty()) {
                continue;
            }
            if (previous != null && !previous.endsWith("(") && !text.equals(")") && !text.equals(",")) {
                sql.append(' ');
            }
            sql.append(text);
            previous = text;
        }
        return sql.toString();
    }
}
