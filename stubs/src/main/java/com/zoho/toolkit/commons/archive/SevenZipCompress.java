// Stand-in for the toolkit's compress operation (com.zoho.toolkit.commons.archive.SevenZipCompress): what a
// folder is packed into, and how.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZipCompress {
    public enum Method { LZMA, LZMA2, PPMD, BZIP2, COPY }

    public enum Level {
        Store(0), Fastest(1), Fast(3), Normal(5), Maximum(7), Ultra(9);

        final int value;

        Level(int value) {
            this.value = value;
        }
    }

    final Path archiveFile;
    final Path baseDirectory;
    final Method method;
    final Level level;
    final int threads;
    final boolean encryptHeader;
    final String password;

    private SevenZipCompress(Builder builder) {
        archiveFile = builder.archiveFile;
        baseDirectory = builder.baseDirectory;
        method = builder.method;
        level = builder.level;
        threads = builder.threads;
        encryptHeader = builder.encryptHeader;
        password = builder.password;
    }

    public static class Builder {
        private Path archiveFile;
        private Path baseDirectory;
        private Method method = Method.LZMA2;
        private Level level = Level.Normal;
        private int threads = 1;
        private boolean encryptHeader;
        private String password;

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory) {
            this.baseDirectory = baseDirectory;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder noOfThreads(int threads) {
            this.threads = threads;
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder encryptHeader(boolean encryptHeader) {
            this.encryptHeader = encryptHeader;
            return this;
        }

        /** 7-Zip takes any extension, so there is nothing to validate. */
        public Builder validateExtension(boolean validate) {
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public SevenZipCompress build() {
            return new SevenZipCompress(this);
        }
    }
}
