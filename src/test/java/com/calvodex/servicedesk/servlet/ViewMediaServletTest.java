package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * /servlet/ViewMediaServlet: a solution's video reached by its encrypted key (the solution mail's link) is served
 * only when the solution holds it.
 */
class ViewMediaServletTest {

    @Test
    void aVideoIsServedOnlyFromTheSolutionThatHoldsIt() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement add = c.prepareStatement("INSERT INTO Solution (TITLE, DESCRIPTION) VALUES (?, ?) RETURNING SOLUTIONID")) {
            add.setString(1, "Video probe 4471");
            add.setString(2, "<img data-video-id=\"/api/v3/solutions/0/videos/77\">");
            long solution;
            try (ResultSet rs = add.executeQuery()) {
                rs.next();
                solution = rs.getLong(1);
            }
            try {
                String other = Webapp.get("/servlet/ViewMediaServlet?videoKey=" + key("/api/v3/solutions/" + solution + "/videos/78"));
                assertTrue(other.contains("This video is not part of the solution"), other);

                try (PreparedStatement edit = c.prepareStatement("UPDATE Solution SET DESCRIPTION = ? WHERE SOLUTIONID = ?")) {
                    edit.setString(1, "<img data-video-id=\"/api/v3/solutions/" + solution + "/videos/78\">");
                    edit.setLong(2, solution);
                    edit.executeUpdate();
                }
                String own = Webapp.get("/servlet/ViewMediaServlet?videoKey=" + key("/api/v3/solutions/" + solution + "/videos/78"));
                // handed on to the API's media of the solution
                assertTrue(!own.contains("This video is not part of the solution") && own.contains("response_status"), own);
            } finally {
                c.createStatement().executeUpdate("DELETE FROM Solution WHERE SOLUTIONID = " + solution);
            }
        }
    }

    private static String key(String url) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("videoKey", url);
        return URLEncoder.encode(SecurityUtil.getInstance().encryptParamValues(params, -1, 1L), StandardCharsets.UTF_8);
    }
}
