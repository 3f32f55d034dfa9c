// Stand-in for the repackaged commons-csv sandbox strategy (zr.org.apache.commons.csv.CSVStrategy): delimiter,
// quote and comment characters; '\0' turns comments off.
package zr.org.apache.commons.csv;

import org.apache.commons.csv.CSVFormat;

public class CSVStrategy {
    private final char delimiter;
    private final char encapsulator;
    private final char commentStart;

    public CSVStrategy(char delimiter, char encapsulator, char commentStart) {
        this.delimiter = delimiter;
        this.encapsulator = encapsulator;
        this.commentStart = commentStart;
    }

    CSVFormat toFormat() {
        CSVFormat.Builder builder = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setQuote(encapsulator)
                .setRecordSeparator('\n');
        if (commentStart != '\0') {
            builder.setCommentMarker(commentStart);
        }
        return builder.build();
    }
}
