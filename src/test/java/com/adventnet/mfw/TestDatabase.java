package com.adventnet.mfw;

import java.io.File;

/** Opens the local PostgreSQL as the framework start does (creating the schema in an empty database). */
public final class TestDatabase {
    private static boolean opened;

    private TestDatabase() {
    }

    public static synchronized void open() throws Exception {
        if (!opened) {
            Starter.openDatabase(new File(System.getProperty("server.home", "server")));
            opened = true;
        }
    }
}
