package com.calvodex.servicedesk.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;

/**
 * The valve of conf/server.xml around every request: a transaction that the request left open is rolled back, so its
 * writes are not kept.
 */
class SDPStuckThreadDetectionValveTest {
    private static volatile javax.transaction.Transaction leftOpen;

    @Test
    void aTransactionLeftOpenByARequestIsRolledBack() throws Exception {
        TestDatabase.open();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/valve-test").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = Starter.addWebapp(tomcat, new File("server"));
        FilterDef leaky = new FilterDef();
        leaky.setFilterName("leavesATransactionOpen");
        leaky.setFilter((Filter) (request, response, chain) -> {
            try {
                DataAccess.getTransactionManager().begin();
                WritableDataObject globalConfig = new WritableDataObject();
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "ValveTest");
                row.set("PARAMETER", "left open");
                globalConfig.addRow(row);
                DataAccess.add(globalConfig);
                leftOpen = DataAccess.getTransactionManager().getTransaction();
            }
            catch (Exception e) {
                throw new javax.servlet.ServletException(e);
            }
            chain.doFilter(request, response);
        });
        context.addFilterDef(leaky);
        FilterMap everything = new FilterMap();
        everything.setFilterName("leavesATransactionOpen");
        everything.addURLPattern("/*");
        context.addFilterMapBefore(everything);
        tomcat.start();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/no/page").openConnection();
            http.getResponseCode();
            try {
                leftOpen.commit(); // what a later use of the thread's transaction would keep, had it not been rolled back
            }
            catch (Exception ended) {
                // rolled back already
            }
            assertTrue(DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ValveTest", QueryConstants.EQUAL)).isEmpty());
        }
        finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ValveTest", QueryConstants.EQUAL));
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void aResponseSentBeforeTheRollbackReachesTheClientWhole() throws Exception {
        TestDatabase.open();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/valve-test").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = Starter.addWebapp(tomcat, new File("server"));
        FilterDef answers = new FilterDef();
        answers.setFilterName("answersThenLeavesATransactionOpen");
        answers.setFilter((Filter) (request, response, chain) -> {
            response.getWriter().print("sent");
            response.flushBuffer();
            try {
                DataAccess.getTransactionManager().begin();
            }
            catch (Exception e) {
                throw new javax.servlet.ServletException(e);
            }
        });
        context.addFilterDef(answers);
        FilterMap everything = new FilterMap();
        everything.setFilterName("answersThenLeavesATransactionOpen");
        everything.addURLPattern("/*");
        context.addFilterMapBefore(everything);
        tomcat.start();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/no/page").openConnection();
            assertEquals("sent", new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
