// Stand-in for the toolkit's 7-Zip entry (com.zoho.toolkit.commons.archive.SevenZip): the archiver and the
// builders of compress and extract operations.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {
    /** The archiver that runs the 7za program of that folder, or 7z from the path when it has none. */
    public static SevenZipArchiver archiverBaseDir(Path baseDir) {
        return new SevenZipArchiver(baseDir);
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    public static SevenZipExtract.Builder extractBuilder() {
        return new SevenZipExtract.Builder();
    }
}
