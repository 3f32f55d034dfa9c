package com.calvodex.servicedesk.imports;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Interface provided to read the choosen Excel and CSV file
 */
public interface ImportFileReader {
    public void close() throws IOException;
    /**
     * Returns the next line's fields; EOFException marks the end.
     */
    public Vector getAllFieldsInLine() throws EOFException, IOException;
}
