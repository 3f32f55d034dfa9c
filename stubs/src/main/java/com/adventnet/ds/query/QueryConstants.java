// Stand-in for the framework's query constants (com.adventnet.ds.query.QueryConstants): the comparators
// of a Criteria, with the numbers the code itself uses (0 equal ... 9 not in, 10 starts with,
// 12 contains, 14 between).
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** Matches a pattern where '*' stands for any run of characters. */
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    /** The value is an array or list of two bounds. */
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
}
