// Stand-in for the repackaged commons-csv sandbox printer (zr.org.apache.commons.csv.CSVPrinter): prints values
// and line ends through Apache Commons CSV in the strategy's format.
package zr.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

public class CSVPrinter {
    private final Writer out;
    private CSVStrategy strategy = new CSVStrategy(',', '"', '\0');
    private org.apache.commons.csv.CSVPrinter printer;

    public CSVPrinter(Writer out) {
        this.out = out;
    }

    public void setStrategy(CSVStrategy strategy) {
        this.strategy = strategy;
        this.printer = null;
    }

    public void print(String value) throws IOException {
        printer().print(value);
    }

    public void println() throws IOException {
        printer().println();
    }

    private org.apache.commons.csv.CSVPrinter printer() throws IOException {
        if (printer == null) {
            printer = new org.apache.commons.csv.CSVPrinter(out, strategy.toFormat());
        }
        return printer;
    }
}
