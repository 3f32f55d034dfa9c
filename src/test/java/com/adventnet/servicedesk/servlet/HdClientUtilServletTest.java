package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The web client's utility calls (/servlet/HdClientUtilServlet of web.xml, by their command). */
class HdClientUtilServletTest {

    private static boolean hasColumn(String table, String column) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement query = c.prepareStatement("SELECT 1 FROM information_schema.columns WHERE table_name = lower(?) AND column_name = lower(?)")) {
            query.setString(1, table);
            query.setString(2, column);
            try (ResultSet row = query.executeQuery()) {
                return row.next();
            }
        }
    }

    @Test
    void aRequestsAdditionalFieldIsAddedAsAColumnAndDeletedAgain() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=udf");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "Rack" + System.nanoTime();
        Criteria byName = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), name, QueryConstants.EQUAL);
        try {
            String added = admin.send("POST", "/servlet/HdClientUtilServlet", "sdpcsrfparam=udf&command=addUdf&module=requests&aliasName=" + name
                    + "&type=Single+Line&dataType=CHAR&length=100&description=Where&pickUpList=%7B%7D&defaultValue=&encryptField=false");
            // no reports integration holds the Request module: its sync is left out and the add answers success
            assertTrue(added.contains("status: 'success'"), added);
            DataObject alias = DataAccess.get("ColumnAliases", byName);
            assertTrue(alias.containsTable("ColumnAliases"), name);
            String column = (String) alias.getFirstValue("ColumnAliases", "COLUMNNAME");
            assertEquals("WorkOrder_Fields", alias.getFirstValue("ColumnAliases", "TABLENAME"));
            assertTrue(column.startsWith("UDF_CHAR") && hasColumn("WorkOrder_Fields", column), column);

            admin.send("POST", "/servlet/HdClientUtilServlet", "sdpcsrfparam=udf&command=deleteUDF&Field_module=Incident&module=requests&columnAliasID="
                    + alias.getFirstValue("ColumnAliases", "COLUMNALIASESID"));
            assertTrue(!DataAccess.get("ColumnAliases", byName).containsTable("ColumnAliases") && !hasColumn("WorkOrder_Fields", column), column);
        } finally {
            DataAccess.delete(byName);
        }
    }

    @Test
    void aCheckBoxFieldLivesInTheMultiTableAndIsCounted() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=udf");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "Tick" + System.nanoTime();
        Criteria byName = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), name, QueryConstants.EQUAL);
        try {
            admin.send("POST", "/servlet/HdClientUtilServlet", "sdpcsrfparam=udf&command=addUdf&module=requests&aliasName=" + name
                    + "&type=CheckBox&dataType=CHAR&length=100&description=&pickUpList=%7B%7D&defaultValue=&encryptField=false");
            DataObject alias = DataAccess.get("ColumnAliases", byName);
            String column = (String) alias.getFirstValue("ColumnAliases", "COLUMNNAME");
            assertEquals("WorkOrder_Multi_Fields", alias.getFirstValue("ColumnAliases", "TABLENAME"));
            String count = admin.send("POST", "/servlet/HdClientUtilServlet", "sdpcsrfparam=udf&command=getUDFCount&Field_module=Incident");
            assertTrue(count.matches("(?s).*\"CheckBox\":[1-9].*"), count);

            admin.send("POST", "/servlet/HdClientUtilServlet", "sdpcsrfparam=udf&command=deleteUDF&Field_module=Incident&module=requests&columnAliasID="
                    + alias.getFirstValue("ColumnAliases", "COLUMNALIASESID"));
            assertTrue(!hasColumn("WorkOrder_Multi_Fields", column) && !hasColumn("SWorkOrder_Multi_Fields", column), column);
        } finally {
            DataAccess.delete(byName);
        }
    }

    @Test
    void theExportedViewIsFetchedFromThisServerAndNotFromTheRequestsHostName() throws Exception {
        TestDatabase.open();
        Map<String, String> parameters = Map.of("exportPDFFrom", "TaskDependencies", "module", "project", "entityid", "7");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> parameters.get(args[0]);
                    case "getScheme" -> "http";
                    case "getServerName" -> "helpdesk.example.com";
                    case "getServerPort" -> 80;
                    default -> null;
                });
        assertEquals(ServiceDeskUtil.getInstance().getScheme() + "://localhost:" + ServiceDeskUtil.getInstance().getPort()
                + "/TaskDependencies.do?module=project&entityid=7&requestFrom=exportPDF", new HdClientUtilServlet().getURLForView(request));
    }
}
