// Stand-in for the framework's metadata exception (com.adventnet.db.persistence.metadata.MetaDataException).
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
