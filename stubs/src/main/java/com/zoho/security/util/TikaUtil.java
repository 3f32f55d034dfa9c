// Stand-in for the security library's content type helper (com.zoho.security.util.TikaUtil): Apache Tika's
// own MIME type registry.
package com.zoho.security.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class TikaUtil {
    public static MimeTypes getMimeTypeDetector() {
        return MimeTypes.getDefaultMimeTypes();
    }

    public static List<MimeType> getSupportedContentTypes() {
        MimeTypes mimeTypes = getMimeTypeDetector();
        List<MimeType> types = new ArrayList<>();
        for (MediaType type : mimeTypes.getMediaTypeRegistry().getTypes()) {
            try {
                types.add(mimeTypes.forName(type.toString()));
            } catch (MimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        return types;
    }
}
