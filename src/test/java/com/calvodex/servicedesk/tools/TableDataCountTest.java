package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Mains;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The table count tool, run from the server's bin folder: the rows of each table that TableDetails lists. */
class TableDataCountTest {

    @Test
    void writesTheRowCountOfEachListedTable(@TempDir Path home) throws Exception {
        TestDatabase.open();
        FileUtils.copyDirectory(new File(System.getProperty("server.home", "server"), "conf"), home.resolve("conf").toFile());
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("logs"));
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM TableDetails WHERE TABLE_ID = 990601");
            st.executeUpdate("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (990601, 'SDTableCountProbe', true, 990601)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS SDTableCountProbe (ID BIGINT)");
            st.executeUpdate("DELETE FROM SDTableCountProbe");
            st.executeUpdate("INSERT INTO SDTableCountProbe VALUES (1), (2), (3)");
            try {
                Mains.Result run = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.calvodex.servicedesk.tools.TableDataCount");

                assertTrue(run.output.contains("Table Data Count application executed successfully"), run.output);
                String html = new String(Files.readAllBytes(home.resolve("logs/TableDataCount.html")), StandardCharsets.UTF_8);
                assertTrue(html.contains("<td>SDTableCountProbe\t</td><td>3\t</td>"), html);
            } finally {
                st.executeUpdate("DELETE FROM TableDetails WHERE TABLE_ID = 990601");
                st.executeUpdate("DROP TABLE SDTableCountProbe");
            }
        }
    }
}
