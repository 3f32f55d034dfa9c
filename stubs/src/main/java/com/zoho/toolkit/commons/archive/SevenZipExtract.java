// Stand-in for the toolkit's extract operation (com.zoho.toolkit.commons.archive.SevenZipExtract): which
// archive, where to, and which entries.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipExtract {
    final Path archiveFile;
    final Path destination;
    final int threads;
    final String password;
    final List<String> includes;
    final List<String> excludes;

    private SevenZipExtract(Builder builder) {
        archiveFile = builder.archiveFile;
        destination = builder.destination;
        threads = builder.threads;
        password = builder.password;
        includes = builder.includes;
        excludes = builder.excludes;
    }

    public static class Builder {
        private Path archiveFile;
        private Path destination;
        private int threads = 1;
        private String password;
        private List<String> includes = new ArrayList<>();
        private List<String> excludes = new ArrayList<>();

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        public Builder noOfThreads(int threads) {
            this.threads = threads;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder entriesToInclude(List<String> includes) {
            this.includes = includes;
            return this;
        }

        public Builder entriesToExclude(List<String> excludes) {
            this.excludes = excludes;
            return this;
        }

        public SevenZipExtract build() {
            return new SevenZipExtract(this);
        }
    }
}
