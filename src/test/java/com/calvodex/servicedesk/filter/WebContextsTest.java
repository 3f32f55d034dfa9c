package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The contexts of conf/server.xml beside the root one: /custom (the home's custom folder, behind CustomURLFilter) and
 * /sd (the pages reached without a sign-in, the solutions behind NonLoginFilter).
 */
class WebContextsTest {

    @Test
    void theCustomFoldersImagesAreOpenToAllAndItsOtherFilesToTheSignedInOnly() throws Exception {
        File images = new File("server/custom/customimages");
        File logo = new File(images, "WebContextsTest.gif");
        File other = new File("server/custom/WebContextsTest.txt");
        boolean madeImages = images.mkdirs();
        Files.writeString(logo.toPath(), "GIF89a");
        Files.writeString(other.toPath(), "notes");
        try {
            assertEquals("200 GIF89a", Webapp.call("GET", "/custom/customimages/WebContextsTest.gif"));
            assertEquals("302 /", Webapp.call("GET", "/custom/WebContextsTest.txt").replaceFirst("http://[^/]*", ""));

            Webapp.Session admin = new Webapp.Session(null);
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            assertEquals("200 notes", admin.send("GET", "/custom/WebContextsTest.txt", null));
        }
        finally {
            logo.delete();
            other.delete();
            if (madeImages) {
                images.delete();
            }
        }
    }

    @Test
    void aFileInAFolderNamedAfterTheImagesIsStillForTheSignedInOnly() throws Exception {
        File folder = new File("server/custom/img_0_0");
        File other = new File(folder, "WebContextsTest.txt");
        boolean madeFolder = folder.mkdirs();
        Files.writeString(other.toPath(), "notes");
        try {
            assertEquals("302 /", Webapp.call("GET", "/custom/img_0_0/WebContextsTest.txt").replaceFirst("http://[^/]*", ""));
        }
        finally {
            other.delete();
            if (madeFolder) {
                folder.delete();
            }
        }
    }

    @Test
    void aSolutionWithoutSignInIsShownOnlyWhenTheKnowledgeBaseOpensIt() throws Exception {
        String solution = "/sd/AddSolution.sd?submitaction=viewsolution&solutionID=1";
        String refused = Webapp.call("GET", solution);
        assertTrue(refused.startsWith("302 ") && refused.endsWith("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege"), refused);

        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
        try {
            String shown = Webapp.call("GET", solution);
            assertTrue(shown.startsWith("200 ") && !shown.contains("AuthError"), shown);
        }
        finally {
            GlobalConfigUtil.getInstance().deleteGlobalconfigRow("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
        }
    }
}
